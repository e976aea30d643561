package com.ca.usm.workflow.util;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.ix.ix;
import com.ca.usm.util.WebUtil;
import com.ca.usm.util.seeddata.SeedDataImporter;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.webservices.WebserviceException;
import com.ca.www.itpam.ImportFileParam;
import com.ca.www.itpam.ItpamServiceSoap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the content pack in this order: seed data, catalog services, process objects, then global
 * dataset configuration.
 */
public class ITPAMLoadHelper {

	/**
	 * Log instance
	 */
	private static final Log log = LogFactory.getLog(ITPAMLoadHelper.class);

	/** Runtime system locale */
	private static final String SYS_LOCALE = WebUtil.getChosenLocale(new Locale(System.getProperty("user.language"))).getSupportedLanguageLocale().toString();

	/** CA Process Automation  Content Pack path including processes, custom scripts and seeding data*/
	private static final String CONTENT_PACK_PATH = System.getProperty("usm.home") + File.separator + ("catalog") + File.separator + ("content") + File.separator + ("itpam") + File.separator + ("contentpack"); 
	
	/** Content pack object directory containing process .xml files */
	private static final File OBJECTS_DIR_FILE = new File(CONTENT_PACK_PATH + File.separator + ("processes"));
	
	/** Content pack scripts directory with scripts used in the workflow */
	private static final String SCRIPTS_DIR = CONTENT_PACK_PATH + File.separator + ("scripts");

	/** xml file name which contains rule details for creation of output variables **/
	private static final String SD_RULE = SCRIPTS_DIR + File.separator + ("usm_rule_msp.xml");
	
	/** xml file name which contains rule condition details for migration of Rule's condition details **/
	private static final String SD_RULE_CONDITION = SCRIPTS_DIR + File.separator + ("usm_rule_condition_msp.xml");

	/** xml file name which contains rule action details **/
	private static final String SD_RULE_ACTION = SCRIPTS_DIR + File.separator + ("usm_rule_action.xml");

	/** properties file name **/
	private static final String SD_PROPERTIES = SetupConfiguration.PRODUCT_CONFIG_PATH;
	
	/** new properties flag **/
	private static final String SD_NEW_PROPERTIES_FLAG = "-n";
	
	/** CA Process Automation Services directory containing .xml file  */
	private static final String IX_SERVICES_DIR = CONTENT_PACK_PATH + File.separator + ("services");
	
	/** CA Service Catalog  Services import file name */
	private static final String IX_CATALOG_SERVICES = IX_SERVICES_DIR + File.separator + ("CatalogServices") + "_" + (SYS_LOCALE.toLowerCase()) + ".xml";

	// IX parameters
	private static final String IX_IMPORT = "import";
	private static final String IX_OFFERING_RATEPLAN = "offeringrateplan";
	private static final String IX_FILE_FLAG = "-f";
	private static final String INTERNAL_FLAG = "-internal";
	
	/**
	 * Both default to false, so load() imports objects without making them current or available to
	 * operators.
	 */
	private boolean impVerCurrent = false;
	private boolean oprAvailable = false;

	/**
	 * Accumulates across importObjects calls on the same instance and is never cleared.
	 */
	private ArrayList<String> objectsNameslist = new ArrayList<String>();


	private ItpamServiceSoap itpamServiceStub = null;
	private ITPAMWebserviceManager itpam = null;
	/**
	 * Default group used by the no-argument constructor and so by load().
	 */
	private String groupName = "itpam";

	public ITPAMLoadHelper(){
	}

	public ITPAMLoadHelper(boolean ver, boolean opr, String groupName) {
		this.impVerCurrent = ver;
		this.oprAvailable = opr;
		this.groupName = groupName;
	}
	
	/**
	 * Returns "success" only when the object import and configure() both succeed, otherwise "".
	 * Seed data and services are imported first whatever happens later.
	 */
	public String load(){
		String confirmMsg = "";

		try {
			importSeedData();
			importServices();
			
			// configure() runs only after the object import reports success.
			if(importObjects(OBJECTS_DIR_FILE).equals("success") && configure()){
				confirmMsg = "success";
			}
			
		} catch (Exception e) {
			log.error("Exception occurred while loading CA Process Automation content" +	e.getMessage(), e);
		}
		
		return confirmMsg;
	}
	
	public static void importSeedData(){
		 // The -n flag is followed by the properties path, then the three rule files, then
		 // -internal.
		 String args[] = {SD_NEW_PROPERTIES_FLAG, SD_PROPERTIES, SD_RULE, SD_RULE_CONDITION, SD_RULE_ACTION, INTERNAL_FLAG};
		SeedDataImporter.main(args);
	}

	public void importServices() {
		// Exceptions are logged and discarded, so load() goes on to the process import.
		try {
			String[] argsv = { IX_IMPORT, IX_OFFERING_RATEPLAN, IX_FILE_FLAG, IX_CATALOG_SERVICES, INTERNAL_FLAG };
			ix ixObject = new ix();
			ixObject.performImportExport(argsv);
		} catch (Exception e) {
			log.error("Error occured during import of catalog services", e);
		}
	}


	/** Imports all .xml object files found in the given directory and its subdirectories
	 * @param objDir
	 *
	 */
	public String importObjects(File objDir) throws WebserviceException{
		// Returns "success" once every file is imported, or null if the directory does not exist.
		// A failure on any file stops the remaining files and is rethrown as WebserviceException.
		String flowState = null;
		try {
			// create an instance of ITPAMWebserviceManager
			itpam = new ITPAMWebserviceManager("USV",	"INSTALLED_DEFAULT", groupName);

			if(objDir.exists()){
				// Fills objectsNameslist, which the loop below walks. It must run first.
				findObjectsNames(objDir);
				itpamServiceStub = itpam.getItpamServiceStub();

				// create an object of ImportFileParam type
				ImportFileParam importFileParam = setImportFileParam();

				for(int i = 0; i < objectsNameslist.size(); i++){
					log.info("Importing process " + objectsNameslist.get(i));
					FileInputStream fis = new FileInputStream(new File(objectsNameslist.get(i)));
					Source objectSource = new StreamSource(fis);
					
					try {
						itpamServiceStub.importObject(importFileParam, objectSource);
					} finally {
						fis.close();
					}
								
					// When PKI is on, the auth is replaced with the EEM auth after each file. Only
					// the first file uses the auth set in setImportFileParam.
					if (itpam.isPKIEnabled()){
						importFileParam.setAuth(itpam.getAuthObjectForEEM());
					}
				}
				
				log.info("Successfully imported CA Process Automation Objects.");
				flowState = "success";
			}
			return flowState;
		} catch (Exception e) {
			log.error("Error occured during import of objects", e);
			throw new WebserviceException(e);
		}
	}

	private void findObjectsNames(File dir) {
		// The filter recurses into subdirectories while listing, so their files are added before
		// this directory's own .xml files.
		String[] objectsNames = dir.list(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (file.isDirectory()){
					findObjectsNames(file);
					return false;
				}
				else {
					return name.toLowerCase().endsWith(".xml");
				}
			}
		});
		for (String obj : objectsNames){
			objectsNameslist.add(dir + File.separator + obj);
		}
	}
	
	/** set parameters for ImportFileParam for importing
	 * @return
	 */
	private ImportFileParam setImportFileParam() throws Exception{
		ImportFileParam importFileParam = new ImportFileParam();
		importFileParam.setAuth(itpam.getAuthObject());
		// Objects are imported at the root folder.
		importFileParam.setImportLocation(File.separator);
		// Make imported objects current version?
		importFileParam.setIsSetCurrent(impVerCurrent);
		// Make imported objects available to operators?
		importFileParam.setIsMakeAvailable(oprAvailable);
		return importFileParam;
	}
	
	private boolean configure(){
		ITPAMConfigHelper itpamConfig = new ITPAMConfigHelper("USV", "INSTALLED_DEFAULT", groupName);
		return itpamConfig.configure();
	}
	
	/** Command-line arguments for importing processes in CA Process Automation
	 * if first arg is "loadProcesses", load processes; if it is "load", load all
	 * 1. <input path to processes folder> - directory which
	 *  contains the process .xml files
	 * 2. <(y/n) - Set imported objects as current versions> - whether to
	 * set the imported processes as current versions
	 * 3. <(y/n) - Make available to operators> - whether to make 
	 * processes available to the operator
	 * 4. <CA Process Automation configuration name>
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// Needs exactly five arguments. Only a lowercase "y" enables a flag, so "Y" counts as no.
		// The fifth argument is the configuration name turned into a group name.
		if(args.length == 5 && args[0].equalsIgnoreCase("loadprocesses")){
			try{
				boolean ver = args[2].equals("y")?true:false;
				boolean opr = args[3].equals("y")?true:false;
				String pam_groupName = Configuration.createGroupName("itpam",args[4]);
				ITPAMLoadHelper itapmLoader = new ITPAMLoadHelper(ver, opr, pam_groupName);
				itapmLoader.importObjects(new File(args[1]));
			} catch(WebserviceException e){
				log.error("Error occured during import of processes", e);
				// Import errors exit with status 1. Success returns without calling exit.
				System.exit(1);
			}
		} else if (args.length>0 && args[0].equalsIgnoreCase("load")){
			ITPAMLoadHelper itapmLoader = new ITPAMLoadHelper();
			itapmLoader.load();
			System.exit(0);
		}
	}
	
	public String loadProcesses(String processesDir,boolean isCurrentVersion, boolean isOperatorAvailable,
			String pamConfig) throws WebserviceException {
		String pam_groupName = Configuration.createGroupName("itpam",pamConfig);
		// A fresh loader is used, so this instance's flags and file list are untouched.
		ITPAMLoadHelper itpamLoader = new ITPAMLoadHelper(isCurrentVersion, isOperatorAvailable, pam_groupName);
		return itpamLoader.importObjects(new File(processesDir));
	}
}
