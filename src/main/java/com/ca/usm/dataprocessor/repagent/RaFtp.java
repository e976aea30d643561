/*
 * Downloads XML and CSV files from the configured FTP site into the agent's data folder. getFiles
 * reads the listing of the FTP root and treats the last whitespace-separated token of each line as
 * a file name. It queues each .xml or .csv name that has no local copy yet, then calls getFile for
 * the XML names followed by the CSV names. getFile writes a file only when its name resolves
 * inside the data folder. Every error is logged and swallowed, so a failed download never stops
 * the caller.
 */
package com.ca.usm.dataprocessor.repagent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RaFtp {
        private static final Log log = LogFactory.getLog(RaFtp.class);
                
        /**
         * Download the xml and csv files from the ftp site that are not yet in the data folder
         */
        public static void getFiles() {
                // Names queued for download, kept as separate lists so that all XML files are
                // fetched before any CSV file.
                Vector m_XML_getFiles = new Vector();
                Vector m_CSV_getFiles = new Vector();
                String m_URLSpec = null;
                String m_DataFolder = "";

                try {
                    m_DataFolder = RaUtil.getAgentHome() + RaUtil.DATA_FOLDER;
                    m_URLSpec = "ftp://" + RaUtil.getConfig().getProperty("ftp.user", "") + ":" + RaUtil.getConfig().getProperty("ftp.password", "") + "@" + RaUtil.getConfig().getProperty("ftp.host", "") + "/";
                        
                    URL url = new URL(m_URLSpec);
                    // open the connection and get an input stream
                    URLConnection urlc = url.openConnection();
                    // Reading the directory URL returns the server's listing as text, which is
                    // read one line at a time.
                    InputStream is = urlc.getInputStream();
                    // read from the input stream with a buffered reader
                    BufferedReader in = new BufferedReader( new InputStreamReader( is ) );
                    String inputLine = "";
                    String fname = "";
                    String localFile = "";
                    File fio = null;

                    try {
                    while ((inputLine = in.readLine()) != null) {
                        // the file name is the last token of the listing line
                        StringTokenizer st = new StringTokenizer(inputLine, " \t\n\r");
                        // Keeps only the last token; e.g. "-rw-r--r-- 1 u g 512 a.xml" yields
                        // "a.xml".
                        while (st.hasMoreTokens())
                            fname = st.nextToken();
                        // indexOf > 0 requires ".xml" after the first character, so "a.xml" and
                        // "a.xml.bak" match while a name that starts with ".xml" does not.
                        if(fname.indexOf(".xml") > 0) {
                            localFile = m_DataFolder + fname;
                            fio = new File(localFile);
                            // Only the presence of a local file is checked, so a remote file that
                            // changed is not downloaded again once a local copy exists.
                            if(!fio.exists())
                                m_XML_getFiles.add(fname);
                        }else if(fname.indexOf(".csv") > 0){
                            localFile = m_DataFolder + fname;
                            fio = new File(localFile);
                            if(!fio.exists())                                
                                m_CSV_getFiles.add(fname);                                
                        }
                    }
                    } finally {
                        in.close();
                        is.close();
                    }

                    // get files
                    for (int i = 0; i < m_XML_getFiles.size(); i++){
                        // Each name is appended to the directory URL that ends with "/", giving
                        // the full path of the file.
                        getFile(m_URLSpec, (String)(m_XML_getFiles.get(i)));                               
                    }

                    for (int i = 0; i < m_CSV_getFiles.size(); i++){
                        getFile(m_URLSpec, (String)(m_CSV_getFiles.get(i)));
                    }

                } catch ( MalformedURLException ex ) {
                   log.error(ex.getMessage(), ex);
                } catch ( IOException ex ) {
                   log.error(ex.getMessage(), ex);
                } catch (Exception ex) {
                   log.error(ex.getMessage(), ex);
                }    
        }
        
        /**
         * Copies one remote file line by line into the data folder, overwriting any local file of
         * the same name.
         */
        public static void getFile(String url_spec, String filename){
            try {
                // A name that resolves outside the data folder, such as "../x.xml", is skipped
                // before any connection is opened.
                if (!isInsideFolder(RaUtil.getAgentHome() + RaUtil.DATA_FOLDER, filename)) {
                    log.warn("Skipping the file '" + filename + "': it does not resolve inside the data folder");
                    return;
                }
                URL url = new URL(url_spec + filename);
                // open the connection and get an input stream
                URLConnection urlc = url.openConnection();
                InputStream is = urlc.getInputStream();
                // read from the input stream with a buffered reader
                BufferedReader in = new BufferedReader( new InputStreamReader( is ) );
                String inputLine = "";

                try {
                // The output file is opened only after the input stream succeeds, so a failed
                // fetch creates no local file.
                BufferedWriter out = new BufferedWriter( new FileWriter( RaUtil.getAgentHome() + RaUtil.DATA_FOLDER + filename ) );
                try {
                // readLine drops each line terminator and newLine writes the platform one, so line
                // endings change and the text passes through the default charset.
                while ((inputLine = in.readLine()) != null) {
                    out.write(inputLine);
                    out.newLine();
                }

                out.flush();
                } finally {
    			out.close();
                }
                } finally {
                    in.close();
                    is.close();
                }

            } catch ( MalformedURLException ex ) {
                log.error(ex.getMessage(), ex);
            } catch ( IOException ex ) {
                log.error(ex.getMessage(), ex);
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }

        /**
         * Both paths are made canonical, so ".." segments and symbolic links are resolved before
         * they are compared.
         */
        private static boolean isInsideFolder(String folder, String name) throws IOException {
            File base = new File(folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // Appending the separator requires a real child path: a sibling folder named "data2"
            // does not match "data", and the folder itself does not match either.
            return target.getPath().startsWith(base.getPath() + File.separator);
        }
        
}
