package com.ca.usm.dataprocessor.repagent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RaUtil {
	private static final String AgentRoot_FOLDER 	= File.separator + "repagent";
	public static final String CFG_FOLDER 			= File.separator + "config" + File.separator;
	public static final String DATA_FOLDER 			= File.separator + "data" + File.separator;
	public static final String SCRIPT_FOLDER 		= File.separator + "scripts" + File.separator;
	private static final Log log = LogFactory.getLog(RaUtil.class);
	
	private static final String REPAGENT_CFG = "repagent.cfg";
	private static final String LOADLIST_LOG = "repldhis.log";
	private static Properties m_pCfgProps = null;
	private static Properties m_pHistory  = null;
	private static FileWriter	m_fLoadList = null;
        private static String m_RepAgentHome = null;

	public static Properties getConfig() throws Exception {
		if (m_pCfgProps == null) {
			// Read the properties file named by the config.file system property
			// or the default name.
			FileInputStream fis = 
				new FileInputStream(System.getProperty("config.file", REPAGENT_CFG));
			m_pCfgProps = new Properties();
			m_pCfgProps.load(fis);
			fis.close();
		}

		return m_pCfgProps;
	}

        public static String getAgentHome() throws Exception {
            if (m_RepAgentHome == null) {
                m_RepAgentHome = System.getProperty("usm.home");
                
                if (m_RepAgentHome == null)
                    m_RepAgentHome = System.getenv("USM_HOME");
                if (m_RepAgentHome == null) {
                    log.error("Please set USM_HOME Envirenment Variable for Repository Agent");
                    throw new Exception("USM_HOME for Repository Agent");
                }
                m_RepAgentHome = m_RepAgentHome + AgentRoot_FOLDER;
            }
            return m_RepAgentHome;
	}
        
	/**
	 * Read the load history file to get the list of loaded files and the
	 * respective last change timestamps
	 */
	public static Properties getHistory() throws Exception {
		if (m_pHistory == null) {
			m_pHistory = new Properties();

			try{
				FileReader fr = new FileReader(RaUtil.getAgentHome() 
					+ CFG_FOLDER + getConfig().getProperty("history.file", LOADLIST_LOG));
				BufferedReader br = new BufferedReader(fr);

				String sLine = null;
				while ((sLine = br.readLine())!= null) {
					// remove leading/trailing white spaces
					sLine = sLine.trim();
					// skip comment line
					if (sLine.startsWith("#")) continue;

					int iIdx = sLine.indexOf('=');
					if (iIdx == -1) {
						// invalid line, ignore
						log.warn("invalid line: " + sLine);
						continue;
					}
					try {
						Long lObj = Long.valueOf(sLine.substring(iIdx + 1).trim());
						m_pHistory.put(sLine.substring(0, iIdx).trim(), lObj);
					} catch (Exception ex) {
						// Just log the error and continue to the next line
						log.warn("Invalid historical record: sLine=" + sLine + ". Ignore it");
					}
				}
				br.close();
				fr.close();
			} catch (Exception e) {
				// File not found, just note it and assume no previous record
				log.warn("The history file: " + LOADLIST_LOG + " not found, or load the file failed. " +
					" assume nothing has been loaded previously.");
			}
		}

		return m_pHistory;
	}

	/**
	 * Add a new load entry to the history file so that the file will not be re-loaded 
	 * unless it is just updated.
	 */
	public static void addHistory(String sFname, long lTs) throws Exception {
		getHistory().put(sFname, lTs);
		if (m_fLoadList == null) {
			// Open the load history for append
			m_fLoadList = new FileWriter(RaUtil.getAgentHome() 
				+ CFG_FOLDER + getConfig().getProperty("history.file", LOADLIST_LOG), true);
		}
		m_fLoadList.write(sFname + "=" + lTs + "\r\n");
		m_fLoadList.flush();
	}

	public static void closeHistory() throws Exception {
		if (m_fLoadList != null)
			m_fLoadList.close();
	}

	public static void usage() {
		System.out.println("Usage: java -jar dataprocessor.jar {start | stop}\n");
		System.out.println("where: start    - start the process");
		System.out.println("       stop     - stop the process");
	}
}
