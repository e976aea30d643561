/*
 * Runs as a repository agent, started or stopped from the command line. "start" loads the
 * configuration, builds the upload URL and schedules runTask on a repeating timer. Each run first
 * refreshes the task list from the config file and uploads each listed file, or each file under a
 * listed directory, whose timestamp differs from the load history. It then optionally pulls new
 * files from the FTP site into the data folder. Finally it imports every XML profile found there.
 * The task list and upload URL are held in fields that start() and getFileList() set before
 * runTask reads them.
 */
package com.ca.usm.dataprocessor.repagent;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.dataprocessor.repagent.DataMediationHelper.DMBrightStorImport;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixProcessor;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AgentMain {
	private static final Log log = LogFactory.getLog(AgentMain.class);
        
	/**
	 * Default task-list file name, used when the "upload.list.file" property is absent.
	 */
	private static final String TASKLIST_CFG = "reptasks.cfg";
	/**
	 * Used as the default for both the initial pause and the repeat interval: 900000 ms is 15
	 * minutes.
	 */
	private static final String DEFAULT_INTERVAL = "900000";

        /**
         * Last-modified time of the task list when it was last read; static, while the parsed list
         * below is per instance.
         */
        private static long	m_lTaskListTs  = 0;
	private static File	m_fTaskList    = null;
	/**
	 * Parsed task list, rebuilt by getFileList whenever it is null or the file's timestamp has
	 * changed.
	 */
	private Vector<FileObject> 		m_vFileList    = null;

	/** Servlet URL */
        private String mViewURL = "";
	private Properties mConfigProp = null;
	/**
	 * True when "ftp.host" is set to a non-blank value, which makes runTask call RaFtp.getFiles.
	 */
	private boolean m_FTPSetUp = false;

        /**
         * One task-list entry: a table id, a file or directory path and an optional parameter, all
         * sent with each upload.
         */
        private class FileObject {

		private String	    m_sTableId   = null;
		private String      m_sFileName	= null;
		private String      m_sParam		= "";
                private File	    m_fFile	    = null;

                /**
                 * Parses a line of the form "id,path[,param]". StringTokenizer skips empty tokens,
                 * so "T1,,x" gives path "x". A line with fewer than two tokens makes nextToken
                 * throw, and getFileList then fails.
                 */
                public FileObject(String line) throws Exception {
                        StringTokenizer stkn = new StringTokenizer(line, ",");
			m_sTableId = stkn.nextToken();
                        m_sFileName = stkn.nextToken();
			if (stkn.hasMoreTokens()) {
				m_sParam = stkn.nextToken();
			}
                        m_fFile = new File(m_sFileName);
                }

		/**
		 * Used for the children of a listed directory, so that each child keeps the parent entry's
		 * id and parameter.
		 */
		public FileObject(String sTblId, String sParam, File file) throws Exception {
			m_sTableId = sTblId;
			m_sFileName = file.getPath();
			m_sParam = sParam;
			m_fFile = file;
		}

		public String id() {
			return m_sTableId;
		}
		public String name() {
			return m_sFileName;
		}
		public String param() {
			return m_sParam;
		}
                public File file() {
                        return m_fFile;
                }
        }

	/**
         * Main program.  Accept a single parameters
         * @param args
         */
        public static void main(String args[]) {
                try{
			AgentMain am = new AgentMain();
                        // Exactly one argument is accepted; anything else prints the usage text.
                        if (args.length != 1) {
				RaUtil.usage();
			} else if (args[0].equalsIgnoreCase("start")) {
				am.start();
			} else if (args[0].equalsIgnoreCase("stop") && args.length == 1) {
				am.stop();
			} else {
				RaUtil.usage();
			}
                } catch (Exception e) {
			log.error("The agent failed " + e.getMessage(), e);
		}
        }

        /**
         * Read configuration file to get list of local files to be loaded
         */
        private void getFileList() throws Exception {
		try {
			// The task-list File is built once and kept in a static field, so a later change to
			// "upload.list.file" has no effect on it.
			if (m_fTaskList == null) {
				m_fTaskList = new File(RaUtil.getAgentHome() 
					+ RaUtil.CFG_FOLDER + mConfigProp.getProperty("upload.list.file", TASKLIST_CFG));
			}

			// lastModified returns 0 when the file is missing, so that case still counts as a
			// change if a list was read before.
			long lTs = m_fTaskList.lastModified();
			// Example: the list was read at time 1000 and the file is edited to 2000, so the
			// timestamps differ and the list is rebuilt.
			if (m_vFileList == null || m_lTaskListTs != lTs) {
				log.debug("read configuration file to get task list");
				FileReader fr = new FileReader(RaUtil.getAgentHome() 
					+ RaUtil.CFG_FOLDER + mConfigProp.getProperty("upload.list.file", TASKLIST_CFG));
				BufferedReader br = new BufferedReader(fr);
				try {
				String sLine = null;
				// The list is replaced only after the file opens, so a failed open leaves the
				// previous list in place.
				m_vFileList = new Vector<FileObject>();
				while ((sLine = br.readLine())!= null) {
					m_vFileList.add(new FileObject(sLine));
				}
				} finally {
				br.close();
				fr.close();
				}
			}
                        // The timestamp is stored only after a successful read, so a failed read
                        // is retried on the next run.
                        if (m_lTaskListTs != lTs) {
				m_lTaskListTs = lTs;
                        }
		} catch (Exception e) {
			log.error("Read configuration file failed. " + e.getMessage(), e);
			throw e;
		}
        }

        /**
         * Start processing
         */
        private void start() throws Exception {
		log.info ("Starting repository agent ...");
		try {
			// start must run before any timer task, because getFileList and the upload path both
			// need mConfigProp.
			mConfigProp = RaUtil.getConfig();
			mViewURL = mConfigProp.getProperty("usm.url", "http://localhost:8080");
			// The default applies only when "usm.url" is absent; a key present with an empty value
			// reaches this check and stops startup.
			if(mViewURL.equals("")){
				log.error("Error in reading view URL...Task is not set!");
				return;
			}
                        mViewURL = mViewURL + "/" + SystemInstall.getSystemInstall().getServletName();
                        // When a non-blank proxy host is configured, the URL built so far is
                        // replaced by Util.getServerURL().
                        String proxyHostName = new Configuration().getConfigurationObject("USV", "INSTALLED_DEFAULT", "proxyconfiguration", "hostname").getValue();
                        if (proxyHostName != null && !proxyHostName.trim().isEmpty()) {
                            mViewURL = Util.getServerURL();
                        }
			log.info("URL - " + mViewURL);
			// Both values are parsed as milliseconds; a non-numeric value throws
			// NumberFormatException and start fails.
			long lInit = Long.parseLong(mConfigProp.getProperty("init.pause.ms", DEFAULT_INTERVAL));
			long lItvl = Long.parseLong(mConfigProp.getProperty("repeat.interval.ms", DEFAULT_INTERVAL));
                        if (mConfigProp.getProperty("ftp.host", "").trim().equals("")) {
                            m_FTPSetUp = false;
                        } else {
                            m_FTPSetUp = true;
                        }
			log.info("initializing, pause=" + lInit + "(ms)" +", repeat interval=" + lItvl + "(ms)");

			// define timer task
			Timer tr = new Timer(false);
			// The timer thread is not a daemon, so it keeps the JVM alive after main returns;
			// schedule runs the task first after lInit ms and then with a fixed delay of lItvl ms
			// between runs.
			TimerTask task = new TimerTask() {
				public void run() {
					runTask();
				}
			};

			//Start the task
			tr.schedule(task, lInit, lItvl);
			log.info("The task has been scheduled");
		} catch (Exception e) {
			log.error("Repository agent failed. " + e.getMessage(), e);
			throw e;
		}
        }

        /**
         * Stop processing
         */
	private void stop() throws Exception {
		// Closes the history writer only if addHistory has opened it in this same JVM.
		RaUtil.closeHistory();
	}

	/**
	 * Upload the listed files, fetch files from the ftp site if configured
	 * and import the profiles found in the data folder
	 */

        private void runTask() {
                log.trace("Start scanning the files and directories");
		try {
			// Uploads come first and the FTP download comes next, so files fetched by the download
			// are imported within the same run.
			getFileList();
			for (int i = 0; i < m_vFileList.size(); i++) {
				FileObject fo = m_vFileList.get(i);
				// A missing entry is skipped with a warning, while the other entries are still
				// processed.
				if (!fo.file().exists()) {
					log.warn("the file '" + fo.name() + "' does not exist");
					continue;
				}

				uploadFile(fo);
			}
                        
                        // Downloads go into the data folder that is scanned for XML profiles just
                        // below.
                        if (m_FTPSetUp) {
                            log.debug("Start downloading files from the ftp site...");
                            RaFtp.getFiles();
                            log.debug("Downloading is done");
                        }
                        //**** Data Mediation process ****
                        
                        String dataFolder = RaUtil.getAgentHome() + RaUtil.DATA_FOLDER;
                        
                        //import xml file
                        
                        NameFilter nf = new NameFilter("xml");
                        File dir = new File(dataFolder);
                        // Only names accepted by the "xml" NameFilter are returned; they are
                        // joined to dataFolder, which already ends with a separator.
                        String[] xmlFiles = dir.list(nf);
                        // This check guards only the debug message; the import loop below runs for
                        // any count, including zero.
                        if (xmlFiles.length > 0)
                            log.debug("Start importing profiles...");
                        
                        	String file = "";
				ix.initialize();
				
				for (int i = 0; i < xmlFiles.length; i++){
                                        
					// A new plugin and property map are obtained for each file, so no import
					// settings carry over from one file to the next.
					ixProcessor ixProc = ix.getPlugin("ixdatamediationprofile");					
					HashMap props = new HashMap();
					props.put("parsedfieldorder", ixProc.getFields());
                                        file = dataFolder + xmlFiles[i];
					log.info("Checking..." + file);
					props.put("f", file);
					props.put("format", "XML");
					File in = new File(file);
					if (file != null && file.length() > 0) {
						in = new File(file);
						if (!in.canRead()){
							log.warn("Cannot read '" + file + "'");
						} else {
							// When the file is readable, "f" is replaced by its canonical path;
							// otherwise it keeps the joined path.
							props.put("f", in.getCanonicalPath());
						}
					}
                                        
                                        boolean rc = false;
                                        //create import object
                                        DMBrightStorImport bsImp = new DMBrightStorImport();
                                        // read Usage XML header and get information from the XML header (profile name)
                                        bsImp.setBSDataFileXML(in);
                                        // If the header names a profile, the DMBrightStorImport
                                        // path is used; if the related CSV already exists, the
                                        // import is skipped and rc stays false. Files whose header
                                        // cannot be read go to the ixutil import instead.
                                        if(bsImp.readBSUsageHeader()){
                                            
                                            //skip the import if the related data csv file already exists
                                            if (bsImp.existBSDataFileCSV()){
                                                log.info("The related data cvs file exists for the file : " + file);
                                            } else{
                                            	//import xml data and write into csv data file 
                                                rc = bsImp.readBSDataFile();
						//populate tables
						bsImp.writeDataToCSV();
						// Runs after writeDataToCSV, even when readBSDataFile returned false.
						bsImp.defineProfileUsageData();
                                            }
                                            
                                            if (!rc)
                                                log.debug("Cannot import the profile : '" + file + "'");
                                        }else{
                                            	// import ixutil repository
                                    		IXUtilReport report = ixProc.importFile(props);
                                    
                                    		// A null report is only logged at debug level, and the
                                    		// loop continues with the next file.
                                    		if (report == null) {
                                    			log.debug("Cannot ixutil import the profile : '" + file + "'");
                                                                                                   
                                    		}
                                        }
				}
                        
		} catch (Exception e) {
			log.error("Run task failed. " + e.getMessage(), e);
		}
	}

        /**
         * Upload the file or its sub-directories/files to the server
         */
       	private void uploadFile(FileObject fo) throws Exception {
		try {
			// Directories are walked recursively; any path that is neither a file nor a directory
			// is silently ignored.
			if (!fo.file().isFile()) {
				if (fo.file().isDirectory()) {
					File[] aFile = fo.file().listFiles();
					if (aFile != null) {
						for (int i = 0; i < aFile.length; i++) {
							// Each child is handled by a recursive call, so nested directories are
							// uploaded at any depth with the parent's id and parameter.
							uploadFile(new FileObject(fo.id(), fo.param(), aFile[i]));
						}
					}
				}
				return;
			}

			// The history maps a path to the lastModified value recorded at its last successful
			// upload; an unknown path maps to 0.
			Long lObj = (Long) RaUtil.getHistory().get(fo.name());
			long lTs = (lObj == null) ? 0 : lObj.longValue();
			// Example: the history holds 1700 and the file still reports 1700, so it is skipped;
			// after an edit it reports 1800 and is uploaded again.
			if (lTs == fo.file().lastModified()) {
				return;
			}

                        if (!fo.file().canRead()) {
				return;
                        }
			log.info("Uploading the file: " + fo.name() + " ...");

			// A new client is made for each file, and its connection manager is shut down in the
			// finally block below.
			HttpClient client = new DefaultHttpClient();
			try {
			HttpPost post   = new HttpPost(mViewURL);
			post.getParams().setBooleanParameter(
				"http.protocol.expect-continue", true);
			
			String artifact = null;
			
			try {
			    // Failure to get the artifact is caught as any Throwable and ends this upload; the
			    // finally block still shuts the client down.
			    artifact = EiamAuthHelper.createEiamDefaultCertArtifact();
			} catch(Throwable th) {
				log.error("Error in getting default certificate..." + th.getMessage(),th);
				return;
			}

			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("eiamArtifact", new StringBody(artifact));
			reqEntity.addPart("b2b", new StringBody("yes"));
			reqEntity.addPart("Node", new StringBody("icguinode.dprepagentupload"));
			// The six "Args" parts are sent in a fixed order: table id, bare file name, empty
			// string, description, parameter and "1".
			reqEntity.addPart("Args", new StringBody(fo.id()));
			reqEntity.addPart("Args", new StringBody(fo.file().getName()));
			reqEntity.addPart("Args", new StringBody(""));
			reqEntity.addPart("Args", new StringBody("Uploaded by RepAgent"));
			reqEntity.addPart("Args", new StringBody(fo.param()));
			reqEntity.addPart("Args", new StringBody("1"));
			// the file is the last argument of the upload
			reqEntity.addPart(fo.name(), new FileBody(fo.file()));

			post.setEntity(reqEntity);

			HttpResponse response = client.execute(post);
			// Only status 200 counts as success; any other status writes no history, so the same
			// file is tried again on the next run.
			if (response.getStatusLine().getStatusCode() == 200) {
				log.info("'" + fo.name() + "' has been uploaded successfully.");
				EntityUtils.consume(response.getEntity());
				// Records the file's timestamp at this moment, which is the value compared on
				// later runs.
				RaUtil.addHistory(fo.name(), fo.file().lastModified());
			}else {
				log.error("Upload file '" + fo.name() + "' failed with response code:" +response.getStatusLine().getStatusCode());
				log.error("HTML Response:" + EntityUtils.toString( response.getEntity() ) );
			}
			} finally {
				client.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			log.error("Failed to upload file..."+ e.getMessage(), e);
		}
        }

}
