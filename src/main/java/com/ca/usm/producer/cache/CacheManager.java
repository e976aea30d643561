package com.ca.usm.producer.cache;

import com.ca.usm.producer.CLPUtil;
import com.ca.usm.producer.GuiNode;
import com.ca.usm.producer.LaunchPad;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

/**
 * <code>CacheManager</code> caches UI nodes, localized XML documents and
 * the paths of customized files.
 * 
 */
public class CacheManager {
	
	private static final Log log = LogFactory.getLog(CacheManager.class);
	
	private WPFEngine eng = null;
	
	//Store the file path of all the customized files in filestore.
	public static volatile Set<String> cachedCustomFilePath = null;
	
	/**
	 * Filestore root without its trailing separator. It is static, so it is shared by all
	 * instances and computed once.
	 */
	private static String fileSharePath = null;

	/*
	 * This Map stores the UI nodes such as LaunchPads and GuiNodes.
	 * We update this table at application start up time and as and when a
	 * node is requested that is not yet cached.
	 */
	private static Map<String, Object> m_nodeTable = new ConcurrentHashMap<String, Object>();

	/*
	 * This Map stores the localization XML data keyed by XSL transformation and locale,
	 * so the localized file does not have to be looked up again each time.
	 */
	private static Map<String, Vector<Object>> m_localeTable = new ConcurrentHashMap<String, Vector<Object>>();

	 /**
	  * Create new <code>CacheManager</code>
	  * 
	  * @param eng
	  */
	 public CacheManager(WPFEngine eng)
	 {
		 super();	    
		 this.eng = eng; 
	 }

	 /**
	  * Initialize and caching the ICNodes och individual locale XML
	  * files
	  * Cache the LaunchPads. GUI Forms and Grids are cached on demand
	  */	 
	 public void initialize() throws Exception
	 {
		 log.debug("Initializing CacheManager...");

		 //cache the launch node and individual locale XML file
		 cacheNodes(this.eng.getWebrootLocation());
	 } // End of init()

	 /**
	  * Un-Initialize CacheManager
	  */	 
	 public void uninitialize()
	 {
		 //  Nothing to unregister here
	 }// End of uninit()


	/**
	 * Build the launchpads and Localized XML files
	 * @param webroot The folder path for the application
	 */
	public void cacheNodes(String webroot) {

		try
		{

			log.debug(("Initializing the XML Localization look-up table. Please wait.."));
			/*
			 * Load the LaunchPads from DB
			 */
			Vector launchnodeIter =  LaunchPad.getLaunchPads();
			LaunchPad lObj = null;
			String lName = null;

			for(int i=0; i<launchnodeIter.size(); i++)
			{
				lObj = (LaunchPad) launchnodeIter.elementAt(i);
				// Keys take the form "type.id", e.g. "iclaunchpad.launch". getNode and
				// updateNodeTable build the same form.
				lName = "iclaunchpad" + "." + lObj.getLaunchPadID();
				m_nodeTable.put(lName, lObj);
			}

			// Am done with the launchPads. Set the enumerator to null
			launchnodeIter = null;

			// Start loading individual locale XML for the launch and pad launchpads.
			// This is what we have to do during startup.
			Vector lCheckNodes = new Vector();
			// Only the launch and pad launchpads get locale XML preloaded, and only for "icusen".
			// Everything else loads on demand in getLocalizationDF.
			lCheckNodes.addElement("iclaunchpad" + "." + "launch");
			lCheckNodes.addElement("iclaunchpad" + "." + "pad");

			for(int i=0; i<lCheckNodes.size();i++)
			{
				lObj = (LaunchPad) m_nodeTable.get((String) lCheckNodes.elementAt(i));

				if (lObj != null)
				{

					String xslTransformation = lObj.getXSLTransformation();
					if (xslTransformation != null && !xslTransformation.equalsIgnoreCase("")) {        
						Vector xmlVec = CLPUtil.getLocaleXML(webroot, "icusen", xslTransformation);

						if(xmlVec != null)
							m_localeTable.put(xslTransformation+""+"icusen", xmlVec);
					}
				} // if (lObj != null)

			} // for(i=0; i<lCheckNodes.size();i++)

		}
		catch (Exception ex)
		{
			// The first failure stops the loop. Entries put before it stay.
			log.error("Exception occurred while initializing launchpad table.", ex);
		}
	}

	/**
	 * Update the internal node table with the given object type and id.
	 * @param objectType The given type name
	 * @param objID		The given object ID
	 * @param lRefresh	Should this node be refreshed
	 */
	public void updateNodeTable(String objectType, String objID, boolean lRefresh)
	{
		try
		{
			Object gObj = null;

			if(lRefresh)
			{
				/*
				 * Load the GuiNode or LaunchPad from DB and put it into nodeTable
				 */
				if(objectType.equals("icguinode"))
					gObj = GuiNode.getGuiNode(objID, true);
				else
					gObj = LaunchPad.getLaunchPad(objID, true);

				// A null load leaves any existing entry in place. Exceptions are swallowed, so
				// getNode then returns null.
				if(gObj != null)
				{
					m_nodeTable.remove(objectType + "." + objID);
					m_nodeTable.put(objectType + "." + objID, gObj);
				}	
			} 

		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Get the GuiNode/LaunchPad based on the object type and ID
	 * @param objectType The given object Type
	 * @param objectID 	The given object Id
	 * @return the object
	 */
	public Object getNode(String objectType, String objectID)
	{
		// A miss triggers one database load. Any objectType other than "icguinode" is loaded as a
		// LaunchPad.
		Object gObj = m_nodeTable.get(objectType + "." + objectID);
		if(gObj == null)
		{
			log.debug("Node not found in cache. Updating cache with: " + objectType + "." + objectID);
			updateNodeTable(objectType, objectID, true);
			gObj = m_nodeTable.get(objectType + "." + objectID);
		}
		return gObj;
	}

    /**
     * Get the localized data <code>Document</code> for the given
     * XSL transformation and user locale.
     * 
     * @param webroot
     *            The folder path for the application
     * @param userlocale
     *            User locale
     * @param xslt
     *            XSL transformation
     * 
     * @return   Localized data <code>Document</code>
     */
    public Document getLocalizationDF(String webroot, String userlocale, String xslt) {

		Document localeDF = null;

		try
		{
			log.trace("In getLocalizationDF(): Getting localized XML file for " + xslt + " under locale: " + userlocale);
			Long timeStamp = CLPUtil.getTimeStamp(webroot, userlocale, xslt);

			String hashKey = xslt + userlocale;
			Vector v = m_localeTable.get(hashKey);

			Long time= new Long(-1);
			if(v != null)
				time = (Long)v.elementAt(0);

			// Reloads when there is no entry or the file's timestamp differs from the cached one.
			// The Longs are compared with equals.
			if (v == null || !timeStamp.equals(time))
			{
				Vector l = CLPUtil.getLocaleXML(webroot, userlocale, xslt);

				// A missing or too-short vector leaves localeDF null, so nothing is cached and
				// null is returned.
				try {
					localeDF = (Document)l.elementAt(1);
				}
				catch (Exception ex)
				{
					//Do nothing. If default exception is thrown then 
					//this will retry for default en. i.e. root.xml
				}


				// Only a loaded document is cached. A failed reload leaves the older entry in
				// place.
				if(localeDF != null)
				{	
					synchronized(m_localeTable){
						if(v != null && !timeStamp.equals(time)) {
							//if file has been modified (i.e. timestamp no longer same), remove it
							m_localeTable.remove(hashKey);
						}
						m_localeTable.put(hashKey, l);
					}
				}
			} 
			else 
			{
				localeDF = (Document)v.elementAt(1);
			}
		}
		catch (Exception ex)
		{
			log.error("Exception occurred while getting localized file.", ex);
		}

		return localeDF;
	}

    public static String getCustomWebRoot()
    {
	   	if (fileSharePath == null)
		{
			try 
			{
				String tmpPath = Util.getFileStoreRootPath();
				// Drops the trailing separator, e.g. "/data/fs/" becomes "/data/fs". If this fails
				// the field stays null and the next call retries.
				fileSharePath = tmpPath.substring(0, tmpPath.length() - File.separator.length()); 
			} catch (Exception e) {
				log.error("Exception checking if customization is present", e);
			}
		}
		
		return fileSharePath;
    }

	
   /**
	* This method is to check whether any customization is present for the launcher or 
	* application file specified. It returns the location of the file from the
	* customization folder instead of WEB-ROOT(if any).
	*
	* @param webRoot
	* @param browser
	*		- this is the directory path for web browser skin. If customization is not based on 
	* 		 browser, override this parameter to null and use only path
	* @param path
	*		- this is the path beyond webroot. It can be null as well, in which case only the browser
	*		  path will be considered to check for a customization.
	* 
	* @return the location of customized file if present or null.
	*/
   public static String getCustomIfPresent(String webRoot, String browser, String path)
   {
		String custFilePath = null;
		
		String customDirPath = null;
		
		String filePath = null;
		
		// A webRoot of "." skips the lookup and returns null.
		if (!webRoot.equalsIgnoreCase("."))
		{
			filePath = webRoot;
			
	  		fileSharePath = getCustomWebRoot();
	   		
			if(browser != null) 
			{
				new File(webRoot).toURI().toString();
				// File.toURI ends with "/" only when the directory exists, so "custom/" attaches
				// correctly only then. Example: file:/data/fs/custom/ie/a.xsl.
				filePath =  new File(fileSharePath).toURI().toString();
			  	filePath = filePath + "custom/" + browser;
			  	if(path != null) filePath = filePath + "/" + path;
			}
			else
			{
				// webRoot must contain "/custom". The rest from there is appended to the filestore
				// root, e.g. ".../custom/explorer/a.xsl" becomes "/data/fs/custom/explorer/a.xsl".
				int custIndex = webRoot.indexOf("/custom");
				if(custIndex==-1) return null;
			
				String relativePath = webRoot.substring(custIndex);
				filePath = fileSharePath + relativePath;
				filePath = new File(filePath).toURI().toString();
			}
			
			//Replace all O.S type of separators with '/'
			//to handle customized icons
	    	filePath = filePath.replace(File.separator, "/");
	    			
			// Scans filestore/custom once. Files added later are not seen until
			// clearCustomFilePath resets the set.
			Set<String> customFiles = cachedCustomFilePath;
			if (customFiles == null)
			{
				customFiles = new HashSet<String>();
				customDirPath = new File(fileSharePath) + "/custom";
				//Replace all O.S type of separators with '/'
				//to handle customized icons
				customDirPath = customDirPath.replace(File.separator, "/");
						
				File customDir = null;
	    		try 
	    		{
	    			customDir = new File(customDirPath);
	    		}
	    		catch (Exception uriExc)
	    		{
	    			log.error("Exception occurred while getting customized file hence default is rendered.", uriExc);
	    		}
	    		
				populateCustomFileList(customDir, customFiles); 
				cachedCustomFilePath = customFiles;
	    	}
			
			// Now we have cached the custom file list, either it is from a previous call or this call
			// check if the file named exist in the custom file list
			
			if (customFiles.size() != 0)
			{
				if (customFiles.contains(filePath))
				{
					custFilePath = filePath;
				}
				// If the file path is null at this point, look for the custom file in explorer
				// folder as our logic is based on file extensions
				if (custFilePath == null && (path != null && path.endsWith("xsl")))
				{
					filePath = new File(fileSharePath).toURI().toString() + "custom/explorer/" + path;
					//Replace all O.S type of separators with '/'
					filePath = filePath.replace(File.separator, "/");
					if (customFiles.contains(filePath))
					{
						custFilePath = filePath;
					}
				}
			}
		}

	  	return custFilePath;
  }
   
   /**
    * Keyed by the absolute path of the scanned directory and cleared by
    * clearCustomFilePath, so the next scan after it reads from disk.
    */
   static HashMap<String, Set<String>> customFileListCache = new HashMap<String, Set<String>>();
  
   /** 
    * Recursively find the files under customized folder. The directory structure follows the webroot
    * folder. Currently it is used for figuring out if the data to be published has any customized file.
    * 
    */
    private static synchronized void populateCustomFileList(File customDir, Set<String> cachedCustomFilePath)
    {
	    // A missing directory adds nothing and caches nothing.
	    if (customDir.exists())
		{
	    if (customFileListCache.containsKey(customDir.getAbsolutePath())){
	    	cachedCustomFilePath.addAll(customFileListCache.get(customDir.getAbsolutePath()));
	    	return;
	    }
	    
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(File pathname)
				{
					boolean accept = false;
					
					// We accept only directories, XMLs and XSLs for customization. Jar files, 
					// Images, CSS, Java Scripts will not be part of customization
					String fileName = pathname.getName();
					// Accepts directories and ".xml"/".xsl" in all-lower or all-upper case only,
					// so ".Xml" is skipped.
					if (pathname.isDirectory() || 
							fileName.endsWith(".xml") ||
							fileName.endsWith(".XML") ||
							fileName.endsWith(".xsl") ||
							fileName.endsWith(".XSL"))
					{
						accept = true;
					}
					return accept;
				}
			};

			File[] fileList = customDir.listFiles(fileFilter);
			for (File fileName : fileList)
			{
				if (fileName.isDirectory())
				{
					// store the file path into cachedCustomFilePath
					populateCustomFileList(fileName, cachedCustomFilePath);
				}
				else
				{
					// if the file name, add the file to cachedCustomFilePath set
					cachedCustomFilePath.add(fileName.toURI().toString());
				}
			}
			
			// The whole shared set is copied, so a subdirectory's entry also holds files its
			// caller collected earlier.
			Set<String> files = new HashSet<String>(cachedCustomFilePath.size());
			files.addAll(cachedCustomFilePath);
			customFileListCache.put(customDir.getAbsolutePath(), files);
	    }
   }

   
   /** 
    * Return fileSharePath
    */
   public static String getFileStoreLocation(){
   return fileSharePath;
   }
     
   /**
    * Reset the contents of the cachedCustomFilePath. This set should only be reset when a customized
    * file is added or deleted.
    */
   public void clearCustomFilePath()
   {
	   // The next getCustomIfPresent call rebuilds the set from disk.
	   synchronized (CacheManager.class) {
		   customFileListCache.clear();
	   }
	   cachedCustomFilePath = null;
   }
   
   /**
    * Clears the local map containing all the localized xml files.
    */
   public void clearLocaleTable() {
	   // Also drops the entries preloaded at startup. They reload on demand.
	   m_localeTable.clear();
   }   

   /**
    * Helper Method to check if a file accessed from the web browser has been
    * customized. We cache all the files under
    * customized directory the first time we encounter a directory.
    * 
    * @param dir
    *            Directory in which we need to lookup customized file.
    * @param file
    *            The file which has to be looked up in the folder.
    * 
    * @return File path name if found in the customize directory or return null.
    */
   public static String getBrowserFileIfPresent(String dir, String file)
   {
	   String filePathAsString = null;
	   
	   File filePath = null;
	   
	   Set<String> cachedFilePath = null;
	   
	   // If either of the arguments are null then return null.
	   if (dir != null && file != null)
	   {
		   // Converted to URI form so it matches the stored set entries.
		   filePath = new File(dir + File.separator + file);
		   // Convert to a URI string before matching the file path
		   filePathAsString = filePath.toURI().toString();
		   
		   cachedFilePath = getFileListCache(dir);
		   
		   if (!cachedFilePath.contains(filePathAsString))
		   {
			   filePathAsString = null;
		   }
	   }
	   
	   return filePathAsString;
   }
   
   /**
    * Get the cached file paths for the given directory, populating them if not yet cached.
    * 
    * @param dirPath
    * @return Set of cached file path
    */
   private static Set<String> getFileListCache(String dirPath)
   {
	   Set<String> cachedFilePath = null;
	   
	   File path = new File(dirPath);
	   
		// fileSharePath must already be set by getCustomWebRoot. Matching directories use the
		// shared custom set, or a scan of the whole filestore root when that set is null.
		if (dirPath.contains(fileSharePath))
	    {
		   cachedFilePath = cachedCustomFilePath;
		   
		   // The given directory pattern path is updated with the filestore directory
		   // which is used for populating the list of the files from the directory.
		   path = new File(fileSharePath);
	    }	   
	
	   // A freshly built set is not kept in cachedCustomFilePath. Repeat calls rely on
	   // customFileListCache.
	   if (cachedFilePath == null)
	   {
		   cachedFilePath = new HashSet<String>();
		  
		   populateCustomFileList(path, cachedFilePath); 
	   }
	   
	   return cachedFilePath;
   }

}
