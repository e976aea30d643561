package com.ca.usm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/******************************************************************************
 * Description:
 *    Utility class to deal with file operations
 *****************************************************************************/

public class FileUtils {

    /****************** Static data ***************************************************************/

    /**
     * Logging facility.
     */
    private static final Log         log                = LogFactory.getLog(FileUtils.class);


    /****************** Constructors **************************************************************/

    /**
     * Private constructor to prevent instances of this class.
     */
    private FileUtils() {

    }

    /**************************************************************************
     * Load properties given a property file name & the class. This method
     * first tries to load the file from the path in the system property named
     * fileName, or else from the usm.home directory. If not found there, it
     * tries to load from JAR. For loading the property file from JAR the class
     * is required.
     * @param fileName, name of the property file without path.
     * @param path, relative path of the property file w.r.t class.
     * @param clazz, the calling class which will be used for loading the
     * property from a JAR file.
     * @return A Properties object
     *****************************************************************************************/
    public static Properties loadAsProperties(String fileName, String path,
                                              Class<?> clazz) {

        Properties props = new Properties();

        try {

            InputStream stream = null;

            // The lookup order is a system property named after the file giving its full path,
            // then usm.home/fileName, then path plus fileName relative to clazz, then the root of
            // clazz's class loader, then the context class loader; the first source found wins.
            String pFile = System.getProperty(fileName);

            if (pFile == null) {

                String home = System.getProperty("usm.home");

                if (home != null) {
                    pFile = home + File.separator + fileName;
                }
            }

            // When pFile is null or the file is missing, the constructor throws; the exception is
            // dropped so the classpath lookups can run.
            try {
                stream = new FileInputStream(pFile);
            } catch (Exception e) {

            }

            // load properties from the package
            if (stream == null && clazz != null) {

                // path is joined directly to fileName, so it needs its own trailing separator, as
                // in conf/ plus app.properties.
                stream =
                    clazz.getResourceAsStream(path +
                                              fileName);
            }

            // load properties from root of JAR
            if (stream == null && clazz != null) {
                stream =
                    clazz.getClassLoader().getResourceAsStream(fileName);
            }

            // load properties from root of context class loader
            if (stream == null) {
                stream =
                    Thread.currentThread().getContextClassLoader().
                    getResourceAsStream(fileName);
            }

            if (stream != null) {
                try {
                    props.load(stream);
                } finally {
                    stream.close();
                }
            }

        } catch (IOException e) {
            log.error("Failed to load properties :" + fileName + ": Error Msg:" +
                      e.getMessage());
        }

        // Returns an empty Properties object when no source is found or reading fails, never null.
        return props;
    }
    /******************************************************************************
     * Custom method to write the string to file
     *
     * @param the file, file where string is written
     * @param the string, the string to be written
     * @param append, boolean, Specifies whether the data has to be appended to the
     * existing file or not. Nothing is written if the file is not writable.
     *
     * @exception IOException
    ******************************************************************************/
    public static void writeStringToFile(File file, String string, boolean append)
        throws java.io.IOException {

        // File.canWrite is false for a file that does not exist, so this writes only to existing
        // files and otherwise returns without error.
        if (string == null || file == null || !file.canWrite()) {
            return;
        }

        FileWriter out = new FileWriter(file.getPath(), append);

        try {
            if (string != null) {

                out.write(string);
                // Every call ends the text with the platform line separator, so repeated appending
                // calls produce one line each.
                out.write(System.getProperty("line.separator"));
            }

            out.flush();
        } finally {
            out.close();
        }

    } // end writeStringToFile

    /**************************************************************************
     * Store the properties in the file fileName in fileLocation as UTF-8.
     * This overwrites the specified properties file with the information
     * in the properties parameter.
     * @param properties, the properties to store.
     * @param fileLocation, directory of the property file.
     * @param fileName, name of the property file without path.
     *****************************************************************************************/
    public static void writeToFile(Properties properties, String fileLocation, String fileName) {

            try{
                File file = new File(fileLocation, fileName);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    OutputStreamWriter osw = new OutputStreamWriter(out, "UTF-8");
                    // Overwrites the whole file; even with a null comment, store writes a timestamp
                    // comment line first.
                    properties.store(osw, null);
                    osw.close();
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                log.error("Failed to store properties :" + fileName + ": Error Msg:" +
                          e.getMessage());
            }
    }

    /**************************************************************************
     * Read the properties from the specified UTF-8 properties file. The file
     * name is tried first on its own, then in fileLocation.
     * @param fileLocation, directory of the property file.
     * @param fileName, name of the property file.
     * @return the properties read, empty if the file is not found.
     *****************************************************************************************/
    public static Properties readFile(String fileLocation, String fileName)  {
        
        Properties l10nValues = new Properties(); 
        try {
            // fileName is tried first as given, relative to the working directory or absolute, and
            // only then under fileLocation.
            File file = new File(fileName);
            if (!file.exists()) {
                file = new File(fileLocation, fileName); 
            }
            if (file.exists()) {
                FileInputStream inStream = new FileInputStream(file);
                try {
                    InputStreamReader isw = new InputStreamReader(inStream, "UTF-8");
                    l10nValues.load(isw);
                } finally {
                    // load leaves the underlying stream open, so it is closed here.
                    inStream.close();
                }
            }
        } catch (IOException e) {
            log.error("Failed to load properties :" + fileName + ": Error Msg:" +
                      e.getMessage());
        } catch (IllegalArgumentException e) {
            log.error("Failed to load properties :" + fileName + ": Error Msg:" +
                      e.getMessage());
        }        
        return l10nValues;
    }
}
