package com.ca.usm.common;

import com.ca.usm.util.Util;
import com.ca.usm.validator.FileMetadataValidator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Manages files in the FileStore.
 */
public class FileStore
{
  /** The logger for the class */
  private static final Log log = LogFactory.getLog (FileStore.class);

  /** Esapi property file */
  private static final String ESAPI_PROP_PATH = System.getProperty ("usm.home") + "/view/conf/ESAPI.properties";

  /** The esapi properties */
  static Properties prop = new Properties ();

  /** top level directory for file upload */
  private static File fileStoreImagesDir;

  static
  {
    BufferedReader reader = null;
    try
    {
      // A failure here is only logged, and prop stays empty.
      reader = new BufferedReader (new InputStreamReader (new FileInputStream (ESAPI_PROP_PATH)));
      prop.load (reader);
    }
    catch (IOException e)
    {
      log.error ("Error while loading ESAPI.properties", e);
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close ();
        }
        catch (IOException e)
        {
          log.error ("Error while closing ESAPI.properties", e);
        }
      }
    }
    // Set lazily by getFileStoreImageDir.
    fileStoreImagesDir = null;
  }

  /**
   * Method to upload images given imagefile
   * 
   * @param imagePath
   * @param imageFile
   * @param image
   * @return fileList
   * @throws Exception
   */
  public ArrayList<Object> uploadImages (String imagePath, String imageFile, byte[] image)
    throws Exception
  {
    File fileStoreImagesDir = getFileStoreImageDir ();
    File selectedDir = new File (fileStoreImagesDir, imagePath);

    // Validation runs before anything is written. A rejected file throws an Exception with no
    // message.
    if (!validateFile (imageFile, image))
    {
      log.error ("Exception while validating the file");
      throw new Exception ();
    }

    // An empty name or empty content writes nothing, but the directory is still listed.
    if (imageFile != null && imageFile.length () > 0 && image != null && image.length > 0)
    {
      FileOutputStream fo = null;
      try
      {
        if (log.isDebugEnabled ())
        {
          log.debug ("Creating file: " + imageFile + " in directory " + imagePath);
        }
        File file = new File (selectedDir, imageFile);
        // Canonical paths resolve "..", so a name like ../x cannot write outside the images
        // directory.
        if (!isWithinImageDir (file))
        {
          log.error ("File " + imageFile + " in directory " + imagePath + " is outside the FileStore images directory");
          throw new Exception ();
        }
        fo = new FileOutputStream (file);
        fo.write (image);
      }
      finally
      {
        if (fo != null)
        {
          fo.close ();
        }
      }
    }

    return listImages (imagePath);
  }

  /**
   * List all images and subdirectories in the given imagePath
   * 
   * @param imagePath
   *          The path (relative to filestore Images dir) from which files and /
   *          or directories are listed
   * @return A list consisting of image files in the given imagePath and
   *         subdirectories in the given imagePath
   */
  public ArrayList<Object> listImages (String imagePath)
    throws Exception
  {

    ArrayList<String> files = new ArrayList<String> ();
    ArrayList<String> dirs = new ArrayList<String> ();

    try
    {
      if (log.isTraceEnabled ())
        log.trace ("In listImages, imagePath" + imagePath);

      File fileStoreImagesDir = getFileStoreImageDir ();
      File selectedDir = new File (fileStoreImagesDir, imagePath);

      // This throw is caught below, so the caller gets empty lists instead of an error.
      if (!isWithinImageDir (selectedDir))
      {
        throw new Exception (imagePath + " is outside the FileStore images directory");
      }

      // listFiles returns null for a path that is missing or is not a directory. The resulting
      // exception is caught below, and the lists are returned as far as they were filled.
      File fs[] = selectedDir.listFiles ();

      for (int i = 0; i < fs.length; ++ i)
      {
        File f = fs[i];

        // Files carry the imagePath prefix, while directories are bare names. The _deleted
        // directory is hidden.
        if (f.isFile ())
          files.add (imagePath + "/" + f.getName ());
        else if (f.isDirectory() && !f.getName().equals("_deleted"))
        {
          dirs.add (f.getName ());
        }
      }

      // don't add ".." if we are listing the
      // Images directory in the FileStore
      if (isFSImageDirectory (selectedDir) == false)
      {
        dirs.add ("..");
      }

      Collections.sort (files);
      Collections.sort (dirs);

      if (log.isTraceEnabled ())
        log.trace ("Done listImages");
    }
    catch (Exception ex)
    {
      log.error ("Exception listing Filestore images.", ex);
    }

    // The result is always three entries: directory names, file paths, then the raw
    // approved-extensions property.
    ArrayList<Object> fileList = new ArrayList<Object> (3);

    fileList.add (dirs);
    fileList.add (files);
    fileList.add (prop.getProperty ("HttpUtilities.ApprovedUploadImageExtensions"));
    return fileList;
  }

  /**
   * Prevent escaping out of the FileStore Images dir by trying relative paths.
   * Take the given FS relative path and validate it. If it is valid (does not
   * escape out of the Images dir), return a relative path <em>relative to the
   * Images directory</em>. If it is <em>not</em> valid, return the path to the
   * FileStore Images directory.
   * 
   * @param path
   *          relative to the FileStore Images directory.
   * @return a string containing relative path (to the imagePath)
   * @throws Exception
   */
  public String getValidImagePath (String path)
    throws Exception
  {
    if (path == null)
      path = "";
    // The trailing slash is added so that File treats path as a directory under the images root.
    if (!path.endsWith ("/"))
      path = path + "/";

    File fileStoreImagesDir = getFileStoreImageDir ();
    File dir = new File (fileStoreImagesDir, path);

    String fsImageDirCanonicalPath = fileStoreImagesDir.getCanonicalPath ();
    String dirCanonicalPath = fsImageDirCanonicalPath;

    // A path that is not an existing directory falls back to the images root.
    if (dir.isDirectory ())
    {
      dirCanonicalPath = dir.getCanonicalPath ();

      // dirCanonicalPath has to be a superset of fsImageDir
      if (!isWithinImageDir (dir))
      {
        // otherwise, revert to root of Images dir.
        dirCanonicalPath = fsImageDirCanonicalPath;
      }
    }

    // reject paths that still contain traversal sequences
    if (dirCanonicalPath.contains ("..\\") || dirCanonicalPath.contains ("../")
        || dirCanonicalPath.contains (URLEncoder.encode ("../", "UTF-8"))
        || dirCanonicalPath.contains (URLEncoder.encode ("..\\", "UTF-8")))
    {
      log.error ("Path contains ..\\ or ../");
      throw new Exception (dirCanonicalPath + " contains ..\\ or ../");
    }

    // The + 1 drops the separator. For example, root /fs/images and dir /fs/images/a/b give "a/b".
    String relativePath = (dirCanonicalPath.equals (fsImageDirCanonicalPath)) ? ""
        : dirCanonicalPath.substring (fsImageDirCanonicalPath.length () + 1);
    
    // Windows separators are converted so that callers always see forward slashes.
    relativePath = relativePath.replace("\\", "/");
    return relativePath;
  }

  /**
   * Determine if the given directory corresponds to the FileStore Images
   * directory.
   * 
   * @param dir
   * @return true if it is the FileStore Images dir.
   * @throws Exception
   */
  public boolean isFSImageDirectory (File dir)
    throws Exception
  {
    File fileStoreImagesDir = getFileStoreImageDir ();
    String fsImageDirCanonicalPath = fileStoreImagesDir.getCanonicalPath ();

    String dirCanonicalPath = dir.getCanonicalPath ();

    // The comparison ignores case.
    if (dirCanonicalPath.equalsIgnoreCase (fsImageDirCanonicalPath))
    {
      return true;
    }

    return false;
  }
  
  /**
   * Validate the selected file for upload for 
   * malicious contents and extension.
   * 
   * @param imageFile - the file name
   * @param image - the file contents
   * @return boolean 
   */
  public boolean validateFile(String imageFile, byte[] image)
  {
    // Only the last segment after either / or \ is validated, e.g. "a/b\c.png" becomes "c.png".
    String[] fparts = imageFile.split ("[\\/\\\\]");
    String filename = fparts [fparts.length - 1];
    // A comma-separated list; the spaces around each comma are dropped.
    List<String> items = Arrays.asList (prop.getProperty ("HttpUtilities.ApprovedUploadImageExtensions").split ("\\s*,\\s*"));
    
    // Both checks always run, and failing either one makes the result false.
    boolean isValid = true;
    if (!ESAPI.validator ().isValidFileName ("upload", filename, items, false))
    {
      log.warn ("Ignoring the file as user is trying to upload the file with invalid extension. " + filename);
      isValid = false;
    }
    
    // check the content of the file for malicious data
    try
    {
      // the content has to match the file extension
      String fileExtension = filename.substring(filename.lastIndexOf(".") + 1);
      InputStream is = new ByteArrayInputStream(image);
      if(!FileMetadataValidator.getInstance ().validateContent (is, fileExtension))
      {
        log.warn ("Ignoring the file as the user is trying to upload the malicious content. " + filename);
        isValid = false;
      }
    }
    catch (Exception e)
    {
      log.error("Exception occurred while reading the file content", e);
      isValid = false;
    }
    
    return isValid;
  }

  /**
   * Determine if the given file lies within the FileStore Images directory.
   * 
   * @param f - the file or directory to check
   * @return true if it is the Images dir or located below it
   * @throws IOException
   */
  private boolean isWithinImageDir (File f)
    throws IOException
  {
    String base = getFileStoreImageDir ().getCanonicalPath ();
    String path = f.getCanonicalPath ();
    // The separator is appended so that a sibling such as /fs/images2 does not count as inside
    // /fs/images.
    String prefix = base.endsWith (File.separator) ? base : base + File.separator;
    return path.equals (base) || path.startsWith (prefix);
  }

  /**
   * gets the filestore image directory 
   * @return the File object of the filestore images directory
   */
  public File getFileStoreImageDir ()
  {
    if (fileStoreImagesDir == null)
    {
      String documentRoot = Util.getFileStoreRootPath();
      // No separator is inserted, so the root path must already end with one.
      String fileStoreImagesPath = documentRoot + "images";
      fileStoreImagesDir = new File (fileStoreImagesPath);
    }
    return fileStoreImagesDir;
  }
  
}
