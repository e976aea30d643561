/*
 * Imports a content pack zip, either from the command line through main or from a UI in two phases
 * through startImport and continueImport. startImport writes the bytes to a temporary zip and
 * extracts it. It then records, for each ContentPackObjectType, whether files of that type exist,
 * and either returns a prompt payload or runs each present type's invoker: one ix import per file,
 * a PAM process load, or a copy into the file store. continueImport takes the kept directory name
 * and encoded user choices, builds ix argument vectors per object, adds defaults for found types
 * the user left out, runs the same invokers and deletes the directory. Results go back as a list
 * of maps, each tagged under the empty-string key, with "result" 0 to 3 mirrored in exitCode; the
 * fields currrentObjectFilesPath and pamConfig carry state between methods of one instance.
 */
package com.ca.usm.contentpack.views;

import com.ca.usm.common.Configuration;
import com.ca.usm.contentInterface.DefaultPlugin;
import com.ca.usm.contentpack.util.ContentPackEnum;
import com.ca.usm.contentpack.util.ContentPackException;
import com.ca.usm.contentpack.util.ContentPackImportUtil;
import com.ca.usm.contentpack.util.ContentPackObjectInvokerType;
import com.ca.usm.contentpack.util.ContentPackObjectType;
import com.ca.usm.ix.ix;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WebserviceException;
import com.ca.usm.workflow.util.ITPAMLoadHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * This class is used to initialize content pack import.
 * 
 *
 */
public class ContentPackImport extends DefaultPlugin {

	/**
	 * Logger for the file.
	 */
	private static final Log log = LogFactory.getLog(ContentPackImport.class);
	
	private static final String XML_EXTENSION = ".xml";

	/**
	 * Object names in the same form as ContentPackObjectType.getObjName() values; PROCESS, PLUGIN
	 * and SERVICE are compared against those values below to pick special handling.
	 */
	private static final String EVENT = "event";

	private static final String FORM = "form";

	private static final String IMAGE = "image";

	private static final String OFFERING = "offering";

	private static final String RATEPLAN = "rateplan";

	private static final String PLUGIN = "plugin";

	private static final String POLICY = "policy";

	private static final String POSTSCRIPT = "postscript";

	private static final String PRESCRIPT = "prescript";

	private static final String PROCESS = "process";

	private static final String REPORT = "report";

	private static final String SERVICE = "service";
	
	/**
	 * "import" is the first token of an ix argument vector and "-internal" follows the object
	 * name.
	 */
	private static final String IMPORT_FLAG = "import";
	
	private static final String INTERNAL_FLAG = "-internal";
	
	/**
	 * Validation outcomes from validateExistingObjects: DENY fails the import, USERINPUT_REQ makes
	 * startImport return a prompt payload instead of importing, and ALLOW imports at once.
	 */
	private static final int ALLOW = 1;

	private static final int USERINPUT_REQ = 2;

	private static final int DENY = 3;
	
	/**
	 * Keys of each per-type details map built by buildObjectsInfo: "exists" holds the string
	 * "true" or "false", "files" the found paths, and "pam_configurations" the configuration names
	 * for processes.
	 */
	private static final String CHECK_IF_EXISTS = "exists";

	private static final String FILES_INFO = "files";

	private static final String PAM_CONFIGURATIONS = "pam_configurations";

	/**
	 * Command-line option letters: -h prints help, -f takes the zip path and -d takes the tenant
	 * or business unit id.
	 */
	private static final String HELP_ARG = "h";

	private static final String FILE_PATH = "f";

	private static final String DOMAIN = "d";
	
	/*
	 * Various possibilities of the exit code during zip import
	 */
	private static final int EXIT_WITH_SUCCESS = 0;
	/**
	 * Negative codes are set only by main; startImport and continueImport set 2 or 3 on failure,
	 * the same numbers they put under "result".
	 */
	private static final int EXIT_WITH_INCORRECT_FILE = -1;
	private static final int EXIT_WITH_INCORRECT_DOMAIN = -2;
	private static final int EXIT_WITH_ERROR_PARSING_ARGS = -3;
	private static final int EXIT_WITH_UNKNOWN_ERROR = -4;

	/**
	 * Appended as "-pam_configuration" to every ix command at continue; the PAM branch of
	 * handleObjectsInvocationsAtContinue overwrites it when that flag is followed by a value, so
	 * the new name stays in effect for objects handled later by the same instance.
	 */
	private String pamConfig = "itpam";

	private ContentPackImportUtil importUtil = new ContentPackImportUtil();

	/**
	 * Scratch list filled by findObjects; each caller replaces it with a new list just before a
	 * scan and reads it right after, so files found for one object type are not mixed with
	 * another's.
	 */
	private List<String> currrentObjectFilesPath = new ArrayList<String>();
	
	/**
	 * Starts at EXIT_WITH_INCORRECT_FILE and becomes 0 only when startImport reaches its import
	 * branch; a prompt outcome leaves it at -1.
	 */
	private int exitCode;

	public ContentPackImport() {
		//default exit code
		this.exitCode = EXIT_WITH_INCORRECT_FILE;
	}
	
	/**
	 * Parses -h, -f and -d, reads the whole zip into memory and runs startImport with the override
	 * forced to "true", so types that ask for user input are imported without prompting while a
	 * denied type still fails. Every path that gets past the help branch ends in System.exit with
	 * the matching code.
	 */
	public static void main(String[] args) {
		log.info("Importing Content Pack through Command Line...");
		log.debug("Arguments " + args);
		try{
			Options options = new Options();
            options.addOption(HELP_ARG, false, "Help for Contentpack CLI");
            options.addOption(FILE_PATH, true,
                    "Path of the Content Pack zip");
            options.addOption(DOMAIN, true,
                    "Tenant ID/Business Unit for which the Content Pack has to be imported");

            BasicParser parser = new BasicParser();
            CommandLine cl = parser.parse(options, args);
            // With no options at all, help is printed and main returns without calling
            // System.exit.
            if( cl.hasOption(HELP_ARG) || cl.getOptions().length == 0) {
                HelpFormatter f = new HelpFormatter();
                f.printHelp("Contentpack", options);
            } else {
                String filePath = null;
                String overrideChoice = null;
                String domain = null;
            	filePath = cl.getOptionValue("f");
            	if(Util.isEmpty(filePath)) {
            		log.error("File is mandatory. Exit(-1) with error.");
            		// System.exit ends the JVM here, so the domain check and the import never run
            		// without a path.
            		System.exit(EXIT_WITH_INCORRECT_FILE);
            	}
            	
            	domain = cl.getOptionValue("d");
            	if(Util.isEmpty(domain)) {
            		log.error("Domain is mandatory. Exit(-2) with error.");
            		System.exit(EXIT_WITH_INCORRECT_DOMAIN);
            	}
            	
            	// Always "true" on the command line, which makes startImport skip the user-input
            	// step.
            	overrideChoice = "true";
            	     
            	log.info("filePath: " + filePath + "overrideChoice: " + overrideChoice + "domain: " + domain);
            	
            	// Get byte array for content pack zip file
            	byte[] data = getFileByteArray(filePath);
		 		log.trace("File Data fetched.");
		 		ContentPackImport imp = new ContentPackImport();
		 		//Disabling publishing of JMS events
		 		System.setProperty("usm.jmsevents.disable", "true");
		 		imp.startImport(data, overrideChoice, domain);
		 		// Any nonzero code, such as 2 or 3 from startImport, becomes the process exit
		 		// status.
		 		if(imp.getExitCode() != EXIT_WITH_SUCCESS){
		 			log.info("Content import failed with error code " + imp.getExitCode());
		 			System.exit(imp.getExitCode());
		 		}
		 		log.info("Content import successful.");
                System.exit(EXIT_WITH_SUCCESS);
                
            }
		} catch (IOException e) {
			// An IOException, for example one rethrown by getFileByteArray, maps to -1.
			log.error("Incorrect file path provided.");
			System.exit(EXIT_WITH_INCORRECT_FILE);
		} catch (ParseException e) {
			log.error("Unable to parse the command line arguments.");
			System.exit(EXIT_WITH_ERROR_PARSING_ARGS);
		} catch (Exception e) {
			// Other failures end with -4; exceptions inside startImport are caught there and
			// reported through the exit code instead of reaching this block.
			log.error("Error in importing content pack.");
			System.exit(EXIT_WITH_UNKNOWN_ERROR);
		}
		
	}

	/**
	 * The returned list always ends with the "info" map: result 0 means imported, 1 means user
	 * input is needed, 2 means a ContentPackException with its "result_code", and 3 means any
	 * other exception. For result 1 the list first holds a "file_info" map with the extracted
	 * directory name and the objects info map, and that directory is kept on disk for
	 * continueImport. The temporary zip is deleted in every case, and the extracted directory in
	 * all cases except the prompt.
	 */
	public Object startImport(byte[] fileContent, String overrideChoice, String domainId) {
		ArrayList<Object> content = new ArrayList<Object>();
		Map<String, Object> objectsInfo = new HashMap<String, Object>();
		HashMap<String, Object> info = new HashMap<String, Object>();
		File zipFile = null;
		File extractedDir = null;
		// The empty-string key tags each result map with its kind, here "info".
		info.put("", "info");
		try {
			int validationCode = ALLOW;
			//Create a temp zip
			zipFile = importUtil.createTempZip(fileContent);
			//Extract the files
			if (zipFile != null) {
				extractedDir = importUtil.extractZip(zipFile);
			}
			//Build the object map
			if (extractedDir != null) {
				objectsInfo = buildObjectsInfo(extractedDir);
			}
			// Needs an entry for every ContentPackObjectType in objectsInfo, which
			// buildObjectsInfo provides.
			validationCode = validateExistingObjects(objectsInfo);
			// DENY is checked before the override, so an override of "true" cannot import a pack
			// that holds a denied type.
			if (validationCode == DENY) {
				throw new ContentPackException(ContentPackEnum.DENIED_OBJECTS);
			}
			// override content pack if override choice is set to true
			if(overrideChoice.equals("true")){
				validationCode = ALLOW;
			}
			// Read before the branch so that "cpid" is reported both for the prompt and for the
			// import; it is null if the properties file cannot be read.
			String contentPackID = getContentPackId(importUtil.getContentPackPropertiesParentPath(extractedDir));
			if (validationCode == USERINPUT_REQ) {
				HashMap<String, Object> fileInfo = new HashMap<String, Object>();
				fileInfo.put("", "file_info");
				fileInfo.put("name", extractedDir.getName());
				content.add(fileInfo);
				content.add(objectsInfo);
				// The directory stays in place; continueImport later finds it by the name stored
				// in "file_info" and removes it.
				info.put("result", 1);
			} else {
				// Runs before the deletion because the handlers read the object files from the
				// extracted directory.
				handleObjectsInvocationsAtStart(extractedDir, objectsInfo, domainId, info);
				importUtil.deleteResource(extractedDir);
				info.put("result", 0);
				this.setExitCode(EXIT_WITH_SUCCESS);
			}
			info.put("cpid", contentPackID);
		} catch (ContentPackException cpe) {
			log.error(cpe.getMessage(), cpe);
			info.put("result", 2);
			this.setExitCode(2);
			info.put("result_code", cpe.getErrorCode());
			importUtil.deleteResource(extractedDir);
		} catch (Exception ex) {
			log.error("Exception occurred while importing contentpack file from UI", ex);
			info.put("result", 3);
			this.setExitCode(3);
			importUtil.deleteResource(extractedDir);
		} finally {
			importUtil.deleteResource(zipFile);
		}

		content.add(info);
		return content;
	}

	/**
	 * Extracts the content pack ID from the contentpack.properties file
	 * @param extractDir
	 * @return contentPackID
	 */
	private String getContentPackId(String extractDir) {
		Properties contentPackProperties = new Properties();
		// Callers pass the directory that holds contentpack.properties, which may be below the
		// extraction root.
		String contentProps = extractDir + File.separator + "contentpack.properties";
		try {
			FileInputStream fis = new FileInputStream(contentProps);
			try {
				contentPackProperties.load(fis);
			} finally {
				// Closing in finally releases the file even when load throws.
				fis.close();
			}
		} catch (FileNotFoundException e) {
			log.error("Content pack properties file not found - " + contentProps);
			return null;
		} catch (IOException e) {
			log.error("Error reading the content pack properties file - " + contentProps);
			return null;
		} catch (Exception e) {
			log.error("Error getting the contnet pack properties ID");
			return null;
		}
		
		// Trimming drops whitespace around the id in the properties file.
		return contentPackProperties.getProperty("contentpack.id").trim();
	}

	/**
	 * Second phase of a prompted import: dirName is the name returned in "file_info", objsCmdArgs
	 * encodes the user's per-object arguments and objsExistsInfo encodes which types were found.
	 * Commands are built for each object and run, and the directory is deleted whatever the
	 * outcome. The result map matches startImport's except that result 1 never occurs.
	 */
	public Object continueImport(String dirName, String objsExistsInfo,
			String objsCmdArgs, String domainId) {

		ArrayList<Object> content = new ArrayList<Object>();
		HashMap<String, Object> info = new HashMap<String, Object>();
		File contentPackDir = null;
		info.put("", "info");
		try {
			// Only a single name component is accepted, so a value such as "../x" or "a/b" ends
			// with result 3 before any directory lookup.
			if (!isPlainDirName(dirName)) {
				throw new IllegalArgumentException("Invalid content pack directory name: " + dirName);
			}
			contentPackDir = importUtil.getContentPackDir(dirName);
			// Explicit user commands are built first; default commands are then added only for
			// found types with no entry, so user arguments are never replaced.
			Map<String, Vector<String>> cmdsMap = buildCommandsAtContinue(
					objsCmdArgs, domainId);
			cmdsMap = buildAnyPendingIXCommandsAtContinue(cmdsMap,
					objsExistsInfo, domainId);
			Vector<String> cmdVec = null;
			String currentObjName = null;
			Iterator<String> cmdsItr = cmdsMap.keySet().iterator();
			// HashMap iteration gives no fixed order, so objects are handled in no set sequence.
			while (cmdsItr.hasNext()) {
				currentObjName = cmdsItr.next();
				cmdVec = cmdsMap.get(currentObjName);
				handleObjectsInvocationsAtContinue(currentObjName,
						contentPackDir, cmdVec, info);
			}
			info.put("result", 0);
			info.put("cpid", getContentPackId(importUtil.getContentPackPropertiesParentPath(contentPackDir)));
		} catch (ContentPackException cpe) {
			log.error(cpe.getMessage(), cpe);
			info.put("result", 2);
			this.setExitCode(2);
			info.put("result_code", cpe.getErrorCode());
		} catch (Exception ex) {
			log.error("Exception occurred while continuing import of contentpack file from UI", ex);
			info.put("result", 3);
			this.setExitCode(3);
		} finally {
			importUtil.deleteResource(contentPackDir);
		}

		content.add(info);
		return content;
	}

	/**
	 * Checks that the given name is a single directory name
	 * without any path elements.
	 * @param dirName
	 * @return true if the name denotes one directory entry
	 */
	private static boolean isPlainDirName(String dirName) {
		// Example: "pack1" passes; "../pack1" fails because getName returns "pack1"; "a\\b" fails
		// on the backslash check even where File treats a backslash as an ordinary character.
		if (Util.isEmpty(dirName) || ".".equals(dirName) || "..".equals(dirName)) {
			return false;
		}
		return dirName.equals(new File(dirName).getName())
				&& dirName.indexOf('/') == -1 && dirName.indexOf('\\') == -1;
	}

	/**
	 * For each ContentPackObjectType, scans the type's folder under the directory that holds
	 * contentpack.properties, or that directory itself when the folder name is "*", and records
	 * whether matching files exist and their paths. Every type gets an entry, so later lookups by
	 * type name always find a map. Processes also get the PAM configuration names read from the
	 * "USV" group's "itpam" subgroups.
	 */
	private Map<String, Object> buildObjectsInfo(File dir) throws Exception {
		File contentPackPropertiesFile = importUtil
				.getContentPackPropertiesFile(dir);
		Map<String, Object> objectsInfo = new HashMap<String, Object>();
		String propertiesParentPath = contentPackPropertiesFile.getParent();
		objectsInfo.put("", "objects_info");
		Map<String, Object> objectsDetails = null;
		ContentPackObjectType[] contentPackObjectList = ContentPackObjectType.values();
		for (ContentPackObjectType objType : contentPackObjectList) {
			boolean isObjectFileExists = false;
			String directoryToBeVerified = propertiesParentPath;
			if (!objType.getFolderName().equals("*")) {
				directoryToBeVerified = propertiesParentPath + File.separator + objType.getFolderName();
			}
			// Reset before each type's scan, because findObjects only ever adds to the list.
			currrentObjectFilesPath = new ArrayList<String>();
			isObjectFileExists = findObjects(new File(directoryToBeVerified), objType.getFileType());
			objectsDetails = new HashMap<String, Object>();
			if (isObjectFileExists && currrentObjectFilesPath.size() > 0) {
				objectsDetails.put(CHECK_IF_EXISTS, "true");
				objectsDetails.put(FILES_INFO, currrentObjectFilesPath);
				if (objType.getObjName().equals(PROCESS)) {
					Configuration config = new Configuration();
					List<String> pamConfigs = config.querySubGroupsInfo("USV",
							"itpam").get("itpam");
					objectsDetails.put(PAM_CONFIGURATIONS, pamConfigs);
				}
			} else {
				objectsDetails.put("exists", "false");
			}
			objectsInfo.put(objType.getObjName(), objectsDetails);
		}
		return objectsInfo;
	}

	
	/**
	 * Finds and adds the objects of the specified type
	 * from the Content pack zip
	 * @param dir
	 * @param fType
	 * @return boolean value indicating whether file is exists or not
	 */
	private boolean findObjects(File dir, String fType) {
		// Keeps names that end with fType, comparing the lowercased name, so ".xml" keeps
		// "Offer.XML". Subdirectories are not listed themselves but scanned recursively, and their
		// matches go into the shared list with their own paths. When fType is "directory" every
		// entry, file or folder, is listed without recursion. The result reflects the whole shared
		// list, so matches from nested scans count too.
		final String fileType = fType;
		String[] objects = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File file = new File(dir, name);
				if (!fileType.equals("directory")) {
					if (file.isDirectory()) {
						findObjects(file, fileType);
						return false;
					} else {
						return name.toLowerCase().endsWith(fileType);
					}
				} else {
					return true;
				}
			}
		});
		// list() returns null when the folder is absent from the pack
		if (objects != null) {
			for (String obj : objects) {
				// Example: dir "/tmp/cp/forms" and entry "a.xml" give "/tmp/cp/forms/a.xml" on a
				// system that uses "/" as separator.
				currrentObjectFilesPath.add(dir + File.separator + obj);
			}
		}
		if (currrentObjectFilesPath.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Takes the strongest status over the present types: any "deny" wins at once and ends the
	 * loop, otherwise a single "userinputrequired" gives USERINPUT_REQ, and other statuses leave
	 * the code as it is. Example: forms marked "userinputrequired" and services marked "allow",
	 * both present, give 2.
	 */
	private int validateExistingObjects(Map<String, Object> objectsInfo) throws Exception {
		int validationCode = ALLOW;
		for (ContentPackObjectType objType : ContentPackObjectType.values()) {
			if ((((Map<String, String>) objectsInfo.get(objType.getObjName()))
					.get(CHECK_IF_EXISTS)).equals("true")) {
				if (objType.getValidateStatus().equals("deny")) {
					validationCode = DENY;
					break;
				} else if (objType.getValidateStatus().equals(
						"userinputrequired")) {
					validationCode = USERINPUT_REQ;
				}
			}
		}
		return validationCode;
	}

	/**
	 * Handles the present types in enum order: IX runs one ix import per file with "-contentpack"
	 * and the properties directory appended, PAM loads the processes folder with
	 * "INSTALLED_DEFAULT" and both flags false, and FILECOPY copies the type's folder into the
	 * file store. A WebserviceException from PAM becomes PAM_IMPROPER_INTEGRATION and an unknown
	 * invoker INCORRECT_COMMAND; the first failure stops all remaining types.
	 */
	private void handleObjectsInvocationsAtStart(File extractedDir,
			Map<String, Object> objectsInfo, String domainId, HashMap<String, Object> info)
			throws Exception {
		Vector<String> ixCmdVec;
		Vector<Vector<String>> ixCmdsVec;
		Iterator<Vector<String>> ixCmdsVecItr;
		List<String> resultNotes = new ArrayList<String>();
		for (ContentPackObjectType objType : ContentPackObjectType.values()) {
			if ((((Map<String, String>) objectsInfo.get(objType.getObjName()))
					.get(CHECK_IF_EXISTS)).equals("true")) {
				ContentPackObjectInvokerType currentObjInvocationType = objType
						.getInvocationType();
				switch (currentObjInvocationType) {
				case IX:
					ixCmdsVec = modifyIXCommandWithFileInfo(objType
							.getObjName(), extractedDir, buildIXCommandAtStart(
							objectsInfo, objType.getObjName(), domainId));
					ixCmdsVecItr = ixCmdsVec.iterator();
					while (ixCmdsVecItr.hasNext()) {
						ixCmdVec = ixCmdsVecItr.next();
						// The array is two slots longer than the vector, which toArray copies into
						// its start. Example: a base of 5 arguments plus "-f" and a path is 7
						// elements, so the array has 9 and slots 7 and 8 take "-contentpack" and
						// the directory.
						String cmdArgs[] = ixCmdVec
								.toArray(new String[ixCmdVec.size() + 2]);
						cmdArgs[ixCmdVec.size()] = "-contentpack";
						cmdArgs[ixCmdVec.size() + 1] = importUtil.getContentPackPropertiesParentPath(extractedDir);
						ix ixObject = new ix();
						ixObject.performImportExport(cmdArgs);
					}
					break;
				case PAM:
					// This local hides the field, so loads at start always use "INSTALLED_DEFAULT"
					// whatever the field holds.
					String pamConfig = "INSTALLED_DEFAULT";
					String processesDirPath = importUtil.getContentPackPropertiesParentPath(extractedDir)
							+ File.separator + objType.getFolderName();
					ITPAMLoadHelper itpamLoader = new ITPAMLoadHelper();
					try {
						itpamLoader.loadProcesses(processesDirPath, false,
								false, pamConfig);
					} catch (WebserviceException wse) {
						throw new ContentPackException(
								ContentPackEnum.PAM_IMPROPER_INTEGRATION);
					}
					break;
				case FILECOPY:
					File srcDir = new File(importUtil.getContentPackPropertiesParentPath(extractedDir)
							+ File.separator + objType.getFolderName());
					// The folder name is joined to the file store root with no separator added.
					File destDir = new File(Util.getFileStoreRootPath()
							+ objType.getFolderName());
					org.apache.commons.io.FileUtils.copyDirectory(srcDir,
							destDir);
					if (objType.getObjName().equals(PLUGIN)) {
						// Copying plugins adds a restart-required note to the result map.
						resultNotes.add(ContentPackEnum.PLUGINS_EXIST_RESTART_REQUIRED.getCode());
						info.put("result_notes", resultNotes);
					}
					break;
				default:
					throw new ContentPackException(
							ContentPackEnum.INCORRECT_COMMAND);
				}
			}
		}

	}

	/**
	 * Handles one object name: finds its enum entry and runs the same three invokers with the
	 * user's command vector. IX also appends "-pam_configuration" with the current field value,
	 * and PAM reads its flags from cmdVec. A name that matches no type does nothing.
	 */
	private void handleObjectsInvocationsAtContinue(String currentObjName,
			File contentPackDir, Vector<String> cmdVec,	HashMap<String, Object> info) throws Exception {
		Vector<String> ixCmdVec; //NOSONAR. Vector is thread safe.
		Vector<Vector<String>> ixCmdsVec; //NOSONAR. Vector is thread safe.
		Iterator<Vector<String>> ixCmdsVecItr;
		List<String> resultNotes = new ArrayList<String>(); //NOSONAR. Used to add more notes to the result JSON data 
		for (ContentPackObjectType objType : ContentPackObjectType.values()) {
			if (currentObjName.equals(objType.getObjName())) {
				ContentPackObjectInvokerType currentObjInvocationType = objType
						.getInvocationType();
				switch (currentObjInvocationType) {
				case IX:
					ixCmdsVec = modifyIXCommandWithFileInfo(
							objType.getObjName(), contentPackDir, cmdVec);
					ixCmdsVecItr = ixCmdsVec.iterator();
					while (ixCmdsVecItr.hasNext()) {
						ixCmdVec = ixCmdsVecItr.next();
						String cmdArgs[] = ixCmdVec
								.toArray(new String[ixCmdVec.size() + 4]);
						cmdArgs[ixCmdVec.size()] = "-contentpack";
						cmdArgs[ixCmdVec.size() + 1] = importUtil.getContentPackPropertiesParentPath(contentPackDir);
						cmdArgs[ixCmdVec.size() + 2] = "-pam_configuration";
						cmdArgs[ixCmdVec.size() + 3] = pamConfig;
						ix ixObject = new ix();
						ixObject.performImportExport(cmdArgs);
					}
					break;
				case PAM:
					Iterator<String> cmdVecItr = null;
					String currentProcessArg;
					boolean isCurrentVersion = false;
					boolean isOperatorAvailable = false;
					cmdVecItr = cmdVec.iterator();
					// "-object_version" and "-custom_object_available" are bare switches that set
					// true flags; "-pam_configuration" takes the next token as the configuration
					// name and stores it in the field, so later IX commands of this instance use
					// it too.
					while (cmdVecItr.hasNext()) {
						currentProcessArg = cmdVecItr.next();
						if (currentProcessArg.equals("-object_version")) {
							isCurrentVersion = true;
						} else if (currentProcessArg
								.equals("-custom_object_available")) {
							isOperatorAvailable = true;
						} else if (currentProcessArg
								.equals("-pam_configuration")) {
							pamConfig = cmdVecItr.next();
						}
					}
					String propertiesParentPath = importUtil.getContentPackPropertiesFile(contentPackDir).getParent();
					String processesDirPath = propertiesParentPath
							+ File.separator + objType.getFolderName();
					ITPAMLoadHelper itpamLoader = new ITPAMLoadHelper();
					try {
						itpamLoader.loadProcesses(processesDirPath,
								isCurrentVersion, isOperatorAvailable,
								pamConfig);
					} catch (WebserviceException wse) {
						throw new ContentPackException(
								ContentPackEnum.PAM_IMPROPER_INTEGRATION);
					}
					break;
				case FILECOPY:
					File srcDir = new File(importUtil.getContentPackPropertiesParentPath(contentPackDir)
							+ File.separator + objType.getFolderName());
					File destDir = new File(Util.getFileStoreRootPath()
							+ objType.getFolderName());
					org.apache.commons.io.FileUtils.copyDirectory(srcDir,
							destDir);
					if (objType.getObjName().equals(PLUGIN)) {
						resultNotes.add(ContentPackEnum.PLUGINS_EXIST_RESTART_REQUIRED.getCode());
						info.put("result_notes", resultNotes);
					}
					break;
				default:
					throw new ContentPackException(
							ContentPackEnum.INCORRECT_COMMAND);
				}
				// Ends the enum loop once the named type has been handled.
				break;
			}
		}
	}
	
	/**
	 * For a present type, produces for example [import, form, -internal, -domain, <domainId>],
	 * with "-include_permissions" appended for services; an absent type gives an empty vector.
	 */
	private Vector<String> buildIXCommandAtStart(Map<String, Object> objectsInfo,
			String objectName, String domainId) {
		Vector<String> ixCmdVec = new Vector<String>();
		if ((((Map<String, String>) objectsInfo.get(objectName))
				.get(CHECK_IF_EXISTS)).equals("true")) {
			ixCmdVec.add(IMPORT_FLAG);
			ixCmdVec.add(objectName);
			ixCmdVec.add(INTERNAL_FLAG);
			ixCmdVec.add("-domain");
			ixCmdVec.add(domainId);
			// Add the flag to import permissions of service.
			if (SERVICE.equals(objectName)) {
				ixCmdVec.add("-include_permissions");
			}
		}
		return ixCmdVec;
	}

	/**
	 * Turns the user's argument string into one vector per object. A token with '|' is a group
	 * split by Util.getSubArgs, with the object name first; "import" sets the import flag and any
	 * other token sets the internal flag, and each flag affects only groups that come after it. A
	 * new name closes the previous vector, while a repeat of the same name keeps adding to it.
	 * Process groups get no prefix, only their own arguments, which the PAM handler reads. On
	 * error the map is returned as far as it was built.
	 */
	private Map<String, Vector<String>> buildCommandsAtContinue(
			String args, String domainId) {
		Map<String, Vector<String>> cmdMap = new HashMap<String, Vector<String>>();
		try {
			boolean importFlagExists = false;
			boolean internalFlagExists = false;
			String objName = "";
			Vector<String> cmdArgVec = Util.getArgs(args);
			Vector<String> objFlagVec = null;
			Vector<String> parsedArgVec = new Vector<String>();
			for (int i = 0; i < cmdArgVec.size(); i++) {
				// If some flag contains | inside it.
				if (cmdArgVec.elementAt(i).indexOf('|') != -1) {
					objFlagVec = Util.getSubArgs(cmdArgVec.elementAt(i));
					if (!objFlagVec.elementAt(0).equals(objName)) {
						if (!Util.isEmpty(objName)) {
							// The name check keeps the empty initial objName from being stored as
							// an entry here.
							cmdMap.put(objName, parsedArgVec);
							parsedArgVec = new Vector<String>();
						}

						objName = objFlagVec.elementAt(0);
						if(!objName.equals(ContentPackObjectType.PROCESS.getObjName())) {
							if (importFlagExists) {
								parsedArgVec.add(IMPORT_FLAG);
							}

							parsedArgVec.add(objFlagVec.elementAt(0));

							if (internalFlagExists) {
								parsedArgVec.add(INTERNAL_FLAG);
							}

							parsedArgVec.add("-domain");
							parsedArgVec.add(domainId);
						}
					}
					for (int j = 1; j < objFlagVec.size(); j++) {
						// A sub-argument containing ':' adds two entries, Util.getArgName and
						// Util.getArgValue of it; other sub-arguments are copied unless they equal
						// the object name.
						if (objFlagVec.elementAt(j).indexOf(':') != -1) {
							parsedArgVec
									.add(Util.getArgName(objFlagVec.elementAt(j)));
							parsedArgVec.add(Util.getArgValue(objFlagVec
									.elementAt(j)));
						} else if (!objFlagVec.elementAt(j).equals(objName)) {
							parsedArgVec.add(objFlagVec.elementAt(j));
						}
					}
				} else if (cmdArgVec.elementAt(i).equals(IMPORT_FLAG)) {
					importFlagExists = true;
				} else {
					internalFlagExists = true;
				}
			}
			// Stores the last group; with no groups at all this stores an empty vector under "",
			// which matches no type, so the continue handler ignores it.
			cmdMap.put(objName, parsedArgVec);
		} catch (Exception ex) {
			log.error("Error occurred while building necessary input for ixutil commands during contentpackimport process");
		}

		return cmdMap;
	}

	/**
	 * Splits each sub-argument of objsExistsInfo with Util.getArgName and Util.getArgValue into a
	 * type name and an existence value. For every IX type marked "true" with no command yet, a
	 * default [import, name, -internal, -domain, id] is added. PAM and FILECOPY types get no
	 * default, so they run only when objsCmdArgs names them. On error the map is returned as far
	 * as it was built.
	 */
	private Map<String, Vector<String>> buildAnyPendingIXCommandsAtContinue(
			Map<String, Vector<String>> cmdsMap, String objsExistsInfo,
			String domainId) {
		Vector<String> objFlagVec = Util.getSubArgs(objsExistsInfo);
		Iterator<String> objFlagVecItr = objFlagVec.iterator();
		String currentObjectInObjectsExistsInfo = "";
		String currentObjectExistsInfo = "";
		Map<String, String> objectsExistsInfo = new HashMap<String, String>();

		try {
			while (objFlagVecItr.hasNext()) {
				currentObjectExistsInfo = objFlagVecItr.next();
				objectsExistsInfo.put(Util.getArgName(currentObjectExistsInfo),
						Util.getArgValue(currentObjectExistsInfo));
			}
			Iterator<String> objectsExistsInfoKeyItr = objectsExistsInfo
					.keySet().iterator();
			while (objectsExistsInfoKeyItr.hasNext()) {
				currentObjectInObjectsExistsInfo = objectsExistsInfoKeyItr
						.next();
				if (objectsExistsInfo.get(currentObjectInObjectsExistsInfo)
						.equals("true")) {
					for (ContentPackObjectType objType : ContentPackObjectType.values()) {
						if (currentObjectInObjectsExistsInfo
								.equals(objType.getObjName())) {
							if (objType.getInvocationType().equals(
									ContentPackObjectInvokerType.IX)) {
								if (cmdsMap.get(currentObjectInObjectsExistsInfo) == null) {
									Vector<String> cmdArgVec = new Vector<String>();
									cmdArgVec.add(IMPORT_FLAG);
									cmdArgVec.add(objType.getObjName());
									cmdArgVec.add(INTERNAL_FLAG);
									cmdArgVec.add("-domain");
									cmdArgVec.add(domainId);
									cmdsMap.put(objType.getObjName(), cmdArgVec);
								}
							}
							// Stops searching once the name has matched a type, whether or not a
							// command was added.
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			log.error("Problem with building ixutil command by using objsExistsInfo");
		}
		return cmdsMap;
	}

	/**
	 * Rescans the type's folder and returns one copy of the base vector per file found, each with
	 * "-f" and that path added, leaving the base vector unchanged. No files, or no matching type,
	 * gives an empty result, so no ix call is made. On error the vectors built so far are
	 * returned.
	 */
	private Vector<Vector<String>> modifyIXCommandWithFileInfo(
			String objName, File dir, Vector<String> ixCmdVec) {
		Vector<Vector<String>> ixCmdsVec = new Vector<Vector<String>>(); //NOSONAR. Vector is thread safe.
		try {
			Vector<String> currentixCmdVec = null;
			String propertiesParentPath = importUtil.getContentPackPropertiesFile(dir)
					.getParent();
			for (ContentPackObjectType objType : ContentPackObjectType.values()) {
				if (objName.equals(objType.getObjName())) {
					boolean objectExists = false;
					currrentObjectFilesPath = new ArrayList<String>();
					objectExists = findObjects(new File(propertiesParentPath, objType.getFolderName()), objType.getFileType());
					if (objectExists && currrentObjectFilesPath.size() > 0) {
						Iterator<String> objectsListItr = currrentObjectFilesPath.iterator();
						while (objectsListItr.hasNext()) {
							// one command per file, each built from the base command
							currentixCmdVec = new Vector<String>(ixCmdVec);
							currentixCmdVec.add("-f");
							currentixCmdVec.add((objectsListItr.next()));
							ixCmdsVec.add(currentixCmdVec);
						}
					}
					break;
				}
			}
		} catch (Exception ex) {
			log.error("Error occurred while modifying IX commands with files info");
		}
		return ixCmdsVec;
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	/**
	 * Reads the given file into a byte array.
	 * @param filePath
	 * @return the file content
	 * @throws IOException
	 */
	private static byte[] getFileByteArray(String filePath) throws IOException {
		FileInputStream fileInputStream = null;
		File file = new File(filePath);
		// The buffer is sized from the file length before opening, so the file must fit in an int
		// length. Read errors are logged and rethrown.
		byte[] bFile = new byte[(int) file.length()];
		try {
			// convert file into array of bytes
			fileInputStream = new FileInputStream(file);
			fileInputStream.read(bFile);
			fileInputStream.close();
		} catch (IOException e) {
			log.error("Error reading the file: " + filePath);
			e.printStackTrace();
			throw e;
		} finally {
			// The try block may already have closed the stream; closing a FileInputStream again
			// has no effect.
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
		return bFile;
	}
}
