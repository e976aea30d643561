package com.ca.usm.contentpack.util;

import com.ca.usm.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for content pack zip related operations
 *
 */
public class ContentPackImportUtil {

    private static final Log log = LogFactory.getLog(ContentPackImportUtil.class);

    private static final String CONTENTPACK_PROPERTIES = "contentpack.properties";
    private static final String IMPORT_FILE_PREFIX = "contentpack_";
    private static final String ZIP_EXTENSION = ".zip";

    /**
     * Holds the last match found by setContentPackPropertiesPath. It is never reset, so on the
     * same instance a later search that finds nothing keeps the earlier path.
     */
    private String contentPackPropertiesPath = "";

    /**
     * Returns the root directory path of content packs in file store
     *
     * @return content packs root directory path
     */

    public static String getContentPacksPath() {
        // No separator is added, so the file store root path must already end with one, or
        // "contentpacks" is joined onto its last segment.
        return Util.getFileStoreRootPath() + "contentpacks";
    }

    private String getContentPackPropertiesPath() {
        return contentPackPropertiesPath;
    }

    /**
     * Traverses the given parent directory recursively in order to extract path of 'contentpack.properties' file.
     * Sets the path of properties file if it is found under zip file.
     *
     * @param dir parent directory which contains extracted zip file
     */
    private void setContentPackPropertiesPath(File dir) {
        // The filter is used for its side effect: each subdirectory is searched while listing and
        // is never returned itself. A parent's own check runs after its children are visited, so a
        // shallower match overwrites a deeper one.
        String[] propertiesFileNames = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);
                if (file.isDirectory()) {
                    // recursively traverse path for the properties file
                    setContentPackPropertiesPath(file);
                    return false;
                } else {
                    return name.equals(CONTENTPACK_PROPERTIES);
                }
            }
        });

        // Only a file directly in this directory counts here; matches in subdirectories were
        // already recorded by the recursion.
        if (propertiesFileNames.length == 1) {
            contentPackPropertiesPath = dir + File.separator + propertiesFileNames[0];
        }
    }

    /**
     * Finds 'contentpack.properties' file under the given extracted content pack directory
     * @param contentPackDir root directory of extracted content pack
     * @return 'contentpack.properties' file
     * @throws Exception Unable to find contentpack.properties file
     */
    public File getContentPackPropertiesFile(File contentPackDir) throws Exception {
        File extractedDir = contentPackDir;
        File contentPackPropertiesFile = null;
        // Throws rather than returning null when no properties file is found anywhere under the
        // directory.
        setContentPackPropertiesPath(extractedDir);
        if (!Util.isEmpty(getContentPackPropertiesPath())) {
            contentPackPropertiesFile = new File(getContentPackPropertiesPath());
        } else {
            throw new Exception("Unable to find " + CONTENTPACK_PROPERTIES + " file");
        }
        return contentPackPropertiesFile;
    }

    /**
     * Returns the parents path of given 'contentpack.properties' file
     * @param contentPackDir root directory of extracted zip
     * @return properties file parent path
     * @throws Exception Unable to find contentpack.properties file
     */
    public String getContentPackPropertiesParentPath(File contentPackDir) throws Exception {
        // This is the directory holding the properties file, which may lie below the extraction
        // root, e.g. when all zip contents sit under one top folder.
        return getContentPackPropertiesFile(contentPackDir).getParent();
    }

    /**
     * Builds and returns root directory of to be created content pack from name
     * @param dirName file store directory name
     * @return content pack root path
     */
    public File getContentPackDir(String dirName) {
        return new File(getContentPacksPath(), dirName);
    }

    /**
     * Creates temporary zip file of content pack from byte array
     * @param fileContent zip file in byte array form
     * @return temporary zip file of content pack
     * @throws Exception if an error occurs during zip file creation
     */
    public File createTempZip(byte[] fileContent) throws Exception {
        File file = null;
        try {
            File dir = new File(getContentPacksPath());
            if (!dir.exists())
                dir.mkdirs();
            // createTempFile picks a unique name such as contentpack_12345.zip, so concurrent
            // imports do not collide. extractZip relies on the four-character .zip suffix.
            file = File.createTempFile(IMPORT_FILE_PREFIX, ZIP_EXTENSION, dir);
            FileOutputStream fo = new FileOutputStream(file);
            try {
                fo.write(fileContent);
            } finally {
                fo.close();
            }

        } catch (Exception ex) {
            log.error("Unable to create temp file for contentpack import");
            // Logged, then rethrown unchanged, so callers still see the original exception type.
            throw ex;
        }
        return file;
    }

    /**
     * Extracts given zip file to the folder named with its own name.
     * @param file content pack zip file
     * @return root directory of extracted content pack zip
     * @throws Exception if an error occurs during zip file extraction
     */
    public File extractZip(File file) throws Exception {
        ZipFile zipFile = null;
        File tempContentPackDir = null;
        try {
            zipFile = new ZipFile(file);
            // Drops the last four characters, e.g. contentpacks/contentpack_123.zip extracts into
            // contentpacks/contentpack_123.
            String zipFilePath = file.getPath().substring(0, file.getPath().length() - 4); // remove .zip
            tempContentPackDir = new File(zipFilePath);
            tempContentPackDir.mkdir();
            // The trailing separator stops the prefix test from accepting a sibling that shares
            // the name, e.g. contentpack_123x beside contentpack_123.
            String canonicalDirPath = tempContentPackDir.getCanonicalPath() + File.separator;
            Enumeration zipFileEntries = zipFile.entries();
            while (zipFileEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();
                // Entry names are resolved against the extraction directory. The canonical check
                // that follows catches names with .. segments, e.g. ../../x.txt.
                File destinationFilePath = new File(zipFilePath, entry.getName());
                // skip entries that would be written outside of the extraction directory
                if (!destinationFilePath.getCanonicalPath().startsWith(canonicalDirPath)) {
                    log.warn("Skipping zip entry outside of target directory: " + entry.getName());
                    continue;
                }
                // Zips need not list directory entries before their files, so file entries also
                // create their parent folders.
                if (entry.isDirectory()) {
                    destinationFilePath.mkdirs();
                    continue;
                } else {
                    destinationFilePath.getParentFile().mkdirs();
                }
                // Copies in 1 KB chunks. read may return fewer bytes than asked, so only bytesRead
                // bytes are written each time.
                byte[] buffer = new byte[1024];
                BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                try {
                    FileOutputStream fos = new FileOutputStream(destinationFilePath);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
                    try {
                        int bytesRead;
                        while ((bytesRead = bis.read(buffer, 0, 1024)) != -1) {
                            bos.write(buffer, 0, bytesRead);
                        }
                        bos.flush();
                    } finally {
                        bos.close();
                    }
                } finally {
                    bis.close();
                }
            }

        } catch (ZipException zipEx) {
            log.error("Error occurred while trying to open zip file for reading");
            throw zipEx;
        } catch (IOException ioEx) {
            log.error("Error occurred during I/O operation while trying to read zip file");
            throw ioEx;
        } finally {
            // Runs on both success and failure. Files already extracted before an exception remain
            // on disk.
            if (zipFile != null)
                zipFile.close();
        }
        return tempContentPackDir;
    }

    /**
     * Deletes content pack specific temporary resources which are zip file and directories that are created during import
     * @param fileToBeDeleted either file to be deleted or directory
     */
    public void deleteResource(File fileToBeDeleted) {
        // Never throws. Failure is only logged, and a null argument is ignored without logging.
        boolean deletionStatus = false;

        if (fileToBeDeleted != null) {
            if (fileToBeDeleted.isDirectory()) {
               deletionStatus = deleteDirectory(fileToBeDeleted);
            } else {
               deletionStatus = fileToBeDeleted.delete();
            }

            if (deletionStatus) {
                log.info("Temporary resources with following path is successfully deleted: " + fileToBeDeleted.getPath());
            } else {
                log.error("Unable to delete temporary resource with following path: " + fileToBeDeleted.getPath());
            }
        }
    }

    /**
     * Deletes directory recursively with all files under it from the content pack field store
     * @param directory directory which will be deleted with its files
     * @return returns the status of deletion
     */
    public boolean deleteDirectory(File directory) {

        // Return false if directory is null
        if (directory == null) {
            return false;
        }
        // Return true if directory doesn't exist
        if (!directory.exists()) {
            return true;
        }

        // A plain file is refused with false. Use deleteResource or File.delete for single files.
        if (!directory.isDirectory()) {
            return false;
        }

        // list() returns null if the directory cannot be read. Then only the final delete is
        // tried, which fails on a non-empty directory.
        String[] list = directory.list();

        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File entry = new File(directory, list[i]);

                if (entry.isDirectory()) {
                    // Stops at the first failure. Files already removed stay removed, and the rest
                    // of the tree is left in place.
                    if (!deleteDirectory(entry)) {
                        return false;
                    }
                } else {
                    if (!entry.delete()) {
                        return false;
                    }
                    log.debug("File with following path is successfully deleted: " + entry.getPath());
                }
            }
        }
        // Succeeds only once every child is gone, since File.delete refuses a non-empty directory.
        if (directory.delete()) {
            log.debug("Directory with following path is successfully deleted: " + directory.getPath());
            return true;
        } else {
            return false;
        }
    }

}
