package com.ca.usm.reporting;

import com.ca.usm.common.Constants;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.reporting.ContentEngine.CGenReport;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EIAMSecurityHandle;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class contains utility functions used by report objects
 */
public class ReportUtil 
{
	private static final Log log = LogFactory.getLog(ReportUtil.class);
	
	public final static char FRONT_SLASH_CHAR = '/';
	public final static char BACK_SLASH_CHAR = '\\';
	private static final String UTF8 = "UTF-8";
	private static final String m_delimiter = ",";
	private static final String m_varIdentifier = "%";
	
	/**
	 * Returns the default delimiter for arguments to functions.
	 **/
	public static String getDefaultDelimiter() 
	{
		return(m_delimiter);
	}


	/**
	 * Returns the variable identifier.
	 **/
	public static String getVariableIdentifier() 
	{
		return(m_varIdentifier);
	}

	/** 
	 * Get individual arguments from a string, with given delimiter.
	 * 
	 * @param str String to get the arguments from
	 * @param delim Delimiter string to identify argements in str.
	 * @return Vector String vector containing individual arguments. 
	 *                It is guaranteed to be non-null.
	 **/
	public static Vector<String> getArgs(String str, String delim) 
	{
		Vector<String> args = new Vector<String>();
		// An empty or null string gives an empty vector. Otherwise a trailing or doubled delimiter
		// yields empty elements: "a,,b" gives a, "", b.
		if ((str == null) || (str.length() == 0)) {
			return args;
		}
	    int dLen = delim.length();
		int index = str.indexOf(delim);
		while(index != -1)
	    {
	         String arg = str.substring(0, index);
	         args.addElement(arg);
	         str = str.substring(index + dLen);
			 index = str.indexOf(delim);
	     }
		 args.addElement(str);
		 return args;
	}

	 /*
     * This method will replace each occurrence of a string within
     * another string with a third string. This version does a default
	 * case-sensitive replace (ignoreCase = false).
     * @param original The original string for doing replace from
     * @param find The string to be found and replaced within the original string
     * @param replace The string which will be the replacement used in the original string
     * @return original, with all cases of string found which were replaced with replace string 
     */
    public static String ReplaceString(String original, String find, String replace)
    {
		return ReplaceString(original, find, replace, false);
    }


	 /*
     * Added ignoreCase parameter which replaces te passed string regardless 
	 * of case match.
     * @param original The original string for doing replace from
     * @param find The string to be found and replaced within the original string
     * @param replace The string which will be the replacement used in the original string
	 * @param ignoreCase Do case-insensitive replace if true. 
     * @return original, with all cases of string found which were replaced with replace string 
     */
    public static String ReplaceString(String original, String find, String replace, boolean ignoreCase)
    {
         if (original==null || find==null || replace==null) return original;
         StringBuffer originalBuffer = new StringBuffer(original);
         int findLength = find.length();
         int differenceLength = findLength - replace.length();
         int difference = 0;
		 // Both lowercase copies are made even for a case-sensitive call; only the branch chosen
		 // below uses them.
		 String origL = original.toLowerCase();
		 String findL = find.toLowerCase();
		 int index = -1;
		 if(ignoreCase){
         	index = origL.indexOf(findL,0);
		 }else{
         	index = original.indexOf(find,0);
		 }
         while (index != -1) {
              // Matches are searched in the unchanged original, so each index must be shifted by
              // the net length change of earlier replacements. Example: "aXbXc", find "X", replace
              // "YY" gives a change of -1 per match; the second match at 3 lands at 4 in the
              // buffer.
              int indexBuffer = index - difference;
              originalBuffer.replace(indexBuffer, indexBuffer + findLength, replace);
              difference += differenceLength;
			  if(ignoreCase){
	              // The search resumes after the whole match, so overlapping matches are not
	              // replaced and replacement text is never rescanned.
	              index = origL.indexOf(findL, index + findLength);
			  }else{
	              index = original.indexOf(find, index + findLength);
			  }
         }
         return originalBuffer.toString();

    }

	/*
	* Tokenize the input line and return a vector. Takes care of text qualifier and quotes.
	* If there is a mismatch at begin and end of quotes, an error message is 
	* logged and the tokens before the mismatch are returned.
	* @param str input line
	* @param delimiter delimiter between tokens
	* @param textQualifier qualifier character for each token
	* @param uniqueTokens flag for unique tokens. Only one copy of the token is added. 
	* @param treatConsecutiveDelimiterAsOne When set to true, consecutive delimiters will be treated as one.
	*        The delimiter string is treated as one string and not as a collection of characters. That is, if 
	*        ", " (comma and space) is specified delimiter, one and only that sequence is treated as the delimiter.
	* 		The value of TRUE is recommended. When set to TRUE, any tokens which are blank - between two consecutive delimiters,
	*        between a delimiter and the end/beginning of the line - are skipped.  
	* @param trimSpaces When set to true, spaces are trimmed before each token from the front and back.
	* @throws Exception 
	*/
	public static Vector getTokens(String str, String delimiter, String textQualifier, 
									boolean uniqueTokens, boolean treatConsecutiveDelimiterAsOne, 
									boolean trimSpaces) throws Exception
	{
		return getTokens(str, delimiter, textQualifier, uniqueTokens, treatConsecutiveDelimiterAsOne, trimSpaces, null);
	}


	/*
	* Tokenize the input line and return a vector. Takes care of text qualifier and quotes.
	* If there is a mismatch at begin and end of quotes, an error message is 
	* logged and the tokens before the mismatch are returned.
	* @param str input line
	* @param delimiter delimiter between tokens
	* @param textQualifier qualifier character for each token
	* @param uniqueTokens flag for unique tokens. Only one copy of the token is added. 
	* @param treatConsecutiveDelimiterAsOne When set to TRUE, consecutive delimiters will be treated as one.
	*        The delimiter string is treated as one string and not as a collection of characters. That is, if 
	*        ", " (comma and space) is specified delimiter, one and only that sequence is treated as the delimiter.
	* 		The value of TRUE is recommended. When set to TRUE, any tokens which are blank - between two consecutive delimiters,
	*        between a delimiter and the end/beginning of the line - are skipped.
	* @param trimSpaces When set to TRUE, spaces are trimmed before each token from the front and back.
	* @param br Buffered reader to get extra lines when processing for multiline strings. When passed as null, 
	*        processing is exactly the same as the function with 6 parameters(no buffered reader).
	* @throws Exception 
	*/
	public static Vector getTokens(String str, String delimiter, String textQualifier, 
									boolean uniqueTokens, boolean treatConsecutiveDelimiterAsOne, 
									boolean trimSpaces, BufferedReader br) throws Exception
	{
		Vector tokens = new Vector();
		String tok = "";
		boolean endToken = false;
		int s=0,e=0;
		int deliLen = delimiter.length();
		if (str == null) {
			return tokens;
		}
		if(textQualifier==null || textQualifier.length()==0){
			textQualifier = "\"";	
		}

		while (!endToken) {
			tok = str.substring(s);

			if (tok.startsWith(textQualifier)) {
				// The first later qualifier always ends the token; there is no escape for a
				// qualifier inside quoted text.
				e = str.indexOf(textQualifier, s+1);
				if(e<0){
					//No closing quote was found on this line.
					if(br==null){
						//return line at end.
						e = str.length();
					}else{
						//for multiline, continue reading lines till closing quote is found
						String row = null;
						int e1 = -1;
						// Lines are appended with no line separator between them, and reading
						// stops at the first line that holds a qualifier.
						while(e1<0 && (row = br.readLine())!=null){
							e1 = row.indexOf(textQualifier, 0);
							str += row;
						}
						e = str.indexOf(textQualifier, s+1);
					}
					// On mismatched qualifiers the tokens found so far are returned and the rest
					// of the line is dropped.
					if(e<0){
						//Mismatched quotes, stop tokenizing.
						log.info("Error mismatch quotes: " + str + " at position:" + s);
						endToken = true;
						continue;
					}
				}

				// Text between the closing qualifier and the next delimiter is discarded. Example:
				// "ab"x,c gives ab and c.
				tok = str.substring(s+1, e);        //get data

				e = str.indexOf(delimiter, e);        //get delimiter

				//adjust offsets
				s = e + deliLen;
				// s is set before this check; once endToken is true the loop stops, so the bad
				// offset is never used.
				if (e < 0) {
					endToken = true;
					e = str.length();
				}
			} else {
				//Normal case. Collect tokens till delimiter found.
				e = str.indexOf(delimiter, s);              //get next delimiter
				// A line ending in a delimiter runs one more pass with s at the end, which yields
				// an empty final token.
				if (e < 0) {
					endToken = true;
					e = str.length();
				}
				tok = str.substring(s, e);

				//adjust offset
				s = e + deliLen;
			}
			// The empty check runs before trimming, so a token of only spaces is kept as "" when
			// trimSpaces is set.
			if(tok.length()==0 && treatConsecutiveDelimiterAsOne){
				//skip if this token is empty
				continue;
			}
			if(trimSpaces){
				tok = tok.trim();
			}
			// The uniqueness test uses the trimmed value, so " a" and "a" count as one token when
			// trimming.
			if(uniqueTokens){
				if(!tokens.contains(tok)){
					tokens.addElement(tok);
				}
			}else{
				tokens.addElement(tok);
			}

		}

		return tokens;
	}

	
	/**
     * Utility routine that converts a DBObject to a Hashtable
     *
     * @param obj A valid DBObject to convert
     * @return A Hashtable object if conversion was successful otherwise a null value
     */
    public static Hashtable convertDBObjToHT(DBObject obj)
    {
        try
        {
			Hashtable ht = new Hashtable();
			// The data class is stored under the empty-string key, so a field named "" would
			// overwrite it.
			ht.put("",obj.getDataClass());
			Iterator iter = obj.fields();

			while(iter.hasNext()){
				String name = (String)iter.next();
				Object value = obj.get(name);
				// Hashtable rejects null values, so one null field makes the whole conversion
				// return null.
				ht.put(name,value);
			}
			return ht;
		}
        catch(Exception e)
		{
			log.error("Exception constucting the Hashtable.",e);
        	return null;
        }
    }	
    
	/** 
	 * Flag to indicate how an server ip should be set (either 
	 * by host name or IP address. 
	**/
	private static boolean m_useIP = false;

	/**
	 * Sets flag to get server info from host name or IP address.
	 * If parameter is same as what is currently set, the server
	 * information is not reset.
	 *
	 * @param useIP When set to true, server info is retrieved based on
	 *                      Host address. This is needed to generate links
	 *				  using IP address(Ex: PDF files which are viewed from an
	 *                      external browser should have links with IP address ).
	 *                      Else, host name is used.
	 * 
	 **/
	public static synchronized void setUseIP(boolean useIP) 
	{
		if (m_useIP == useIP) {
			return;
		}
		m_useIP = useIP;
		// Clearing the cache makes the next getServerInfo call rebuild it with the new host
		// setting.
		m_serverInfo = null;

	}
	
	
	/** Stores where the server is running. **/
	private static Properties m_serverInfo = null;

	/**
	 * Gets information about where the current server
	 * (where this repository is stored) is running.
	 * @return Properties Server information
	 * */
	public static synchronized Properties getServerInfo() 
	{
		// The result is cached; it is rebuilt only after setUseIP changes the flag.
		if(m_serverInfo == null){                                                        
			try{
				int k;
				String hostName = null;
				// The new object is cached before it is filled, so if a later step throws, the
				// partly filled object stays cached and is returned.
				m_serverInfo = new Properties();
				SystemInstall sysInstObj = SystemInstall.getSystemInstall();
				hostName = sysInstObj.getHostName();
				if (m_useIP) {
		            InetAddress address = InetAddress.getLocalHost();
		            String ip = address.getHostAddress();
	                m_serverInfo.setProperty("host_name", ip);
				} else { 
	                m_serverInfo.setProperty("host_name", hostName);
				}

				String portNo = null;
				portNo = (new Integer(sysInstObj.getPortNo())).toString();
	            m_serverInfo.setProperty("port_no", portNo );
				m_serverInfo.setProperty("web_root", SystemInstall.getWebRoot());
				String servlet = sysInstObj.getServletName();
                m_serverInfo.setProperty("servlet", servlet);
				// Keeps the text up to and including the last '/'. Example: "/a/b/srv" gives
				// "/a/b/"; with no '/' the path is "".
				k = servlet.lastIndexOf("/");
                String servletPath = servlet.substring(0, k + 1);
                m_serverInfo.setProperty("servlet_path", servletPath );
                m_serverInfo.setProperty("servlet_name", servlet.substring(k + 1));
			}catch(Exception ignore){
				log.error("Exception getting server info",ignore);
			}
		}
        return(m_serverInfo);
	}
	

	/** 
	 * Convert string to integer. A error value of -1 is 
 	 * returned if there is an error while converting.
	 *
	 * @param strNumber Integer string to convert to integer
	 * @return integer Integer value
	**/
	public static int getInteger(String strNumber) {
		return getInteger (strNumber, -1);
	}

	/** 
	 * Convert string to integer, and pass the value of a return code
	 * to be used if an error is caught.
	 * This method allows the programmer to pass an alternative return value in case of failure.
	 *
	 * @param strNumber Integer string to convert to integer
	 * @param errorValue Int value of an error return value to be returned on error.
	 * @return integer Integer value
	**/
	public static int getInteger(String strNumber, int errorValue) 
	{
		// The error value is returned unchanged for null or unparsable input; a genuine value
		// equal to it cannot be told apart.
		int iRet=errorValue;
		try{
			// Parsing as a double accepts decimals and truncates toward zero: "3.9" gives 3,
			// "-2.5" gives -2. Values past the int range clamp to Integer.MAX_VALUE or MIN_VALUE,
			// and "NaN" gives 0.
			iRet = new Double(strNumber).intValue();
		}catch(Exception e){
			
		}
		return iRet;
	}

	/**
	 * Checks whether a string is null or empty
	 * @param s String to be checked
	 * @return true	if string is empty or null
	 * 		   false otherwise.
	 **/
	public static boolean isEmpty(String s) 
	{ 
	   if ( s == null || s.length() == 0 ) { 
		   return true; 
	   }
	   return false; 
	}  

	
	/**
	 * Check if the ID is valid. That is, one which does
	 * *NOT* contain any of the special characters like ':', '[',']','{','}','(',')'
	 * etc. 
	 * @param id String	ID which must be checked. If there is *any*
	 * special character, the ID is considered to be invalid.
	 * Allowed characters are A-Z, a-z, 0-9, - and _
	 * @return True if the ID is valid, false if ID contains a forbidden character.
	 * */
	public static boolean isValidID(String id) 
	{
	  	boolean isValid=true;
	  	StringCharacterIterator si = new StringCharacterIterator(id);
	  	// An empty string has no characters to reject, so it counts as valid. Only ASCII letters,
	  	// digits, '-' and '_' pass.
	  	for (char ch=si.first(); ch != CharacterIterator.DONE && isValid; ch=si.next()) {
		  	if (ch == '_'
				|| ch == '-'
			  	|| (ch >= 'A' && ch <='Z') // A - Z
			  	|| (ch >= 'a' && ch <='z') //a - z 
			  	|| (ch >= '0' && ch <='9')) {    //0-9
                // We got a valid character. Continue till we find invalid char
		  	}else{
				isValid=false;
		  	}	
	  	}
	  	return isValid;
	}
	
 
	/** 
	 * get a unique objectname. 
	 * @param tblName COLUMN name of the table 
	 * @param objName Object name.
	 * @return String Unique ID. This ID is of the form "objectName_<very_large_uid>"
	**/

	private static String getUID(String tblName, String objName)
	{
		String uID = "";
		int id=-1;
		try{
			CommonDB db = CommonDB.getDB();
			id = db.getNextObjectID(tblName);
		}catch(Exception ignore){
			log.error("Exception getting UID",ignore);
		}
		// If fetching the next number fails, id stays -1 and the result ends in "_-1".
		uID = objName + "_" + Integer.toString(id);
		return uID;
	}
	
	/** 
	 * Checks if this object name is unique for this class, and if not, 
	 * returns a unique name. Allowed characters are
	 * A-Z, a-z, 0-9, - and _
	 * @param className  Class name of the object name.
	 * @param id Provide an ID. If ID is empty, a unique ID 
	 * of the form "_<very_large_id>" is returned. If ID is not valid, a new ID
	 * is generated. If not, unique ID is checked and a new ID is returned if ID is not unique.
	 * @return String unique ID for this object type
	 */
	public static String getUniqueID(String className, String id)
	{
	  	if ( id == null || className == null || id.length() == 0 ) {
		  return ( getUID(className, "") );
	  	}
	  	char[] REMOVE_CHAR = {'!', ' ', '#', '$', '%', '&', '\'', '(', ')',
							  '*', '+', ',', '-', '/', ':', ';', '<', '?',
							  '[', '\\', ']', '^', '`', '{', '|', '}'
	 						};
	     // '-' is replaced too, although isValidID accepts it. Characters not in this list, such
	     // as '.', '@' or non-ASCII letters, survive and make the ID invalid.
	     for ( int i = 0; i < REMOVE_CHAR.length; i++ )
		 	id = id.replace(REMOVE_CHAR[i], '_');

	  	// Spaces are already turned into '_' above, so this only strips other leading or trailing
	  	// control or whitespace characters.
	  	id = id.trim(); // Trim off any spaces around

	  	if ( isValidID(id) ) {
			// Lowercasing happens only on the valid path. Example: "My Report!" becomes
			// "my_report_".
			id = id.toLowerCase(); // make the ID lowercase
			//check for uniqueness
			try{
				CommonDB db = CommonDB.getDB();
				DBObject obj = (DBObject)db.getObject(className,id);
				if(obj==null)return id;
			}catch(Exception ignore){
				log.error("Exception getting unique ID",ignore);
			}
	  	}
		//If we came here, either id was not a valid identifier, 
		//	or ID is not unique, generate a unique ID and return
		return getUID(className, id);
	}

	/** 
	 * copies one file to another.
	 * @param sourceFile Source file name with full path and extension.
	 * @param destFile Destination file name with full path and extension.
	 * @return 1 on success, 0 on error.
	 **/
	public synchronized static int copyFile(String sourceFile, String destFile)
	{
		// Returns 1 only when every byte is written and both streams close without error.
		int rc = 0;
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try{
			fin = new FileInputStream(sourceFile);
			fout = new FileOutputStream(destFile);
			// A 64 KiB buffer. The method is synchronized on the class, so only one copy runs at a
			// time.
			byte[] buf = new byte[64*1024];
			int c;
			while((c = fin.read( buf ))!= -1){
				fout.write(buf,0,c);
			}
			fin.close();
			fin = null;
			fout.close();
			fout = null;
			rc = 1;
		}catch(IOException e){
			log.error("CRPT3004",e);
		}finally{
			if (fin != null) {
				try { fin.close(); } catch (IOException ignore) { }
			}
			if (fout != null) {
				try { fout.close(); } catch (IOException ignore) { }
			}
		}
		return rc;
	}

	

 	/**
 	 * Returns a OutputStreamWriter using default UTF-8 encoding
     * @param fileName Name of the file to be created.
	 * @returns OutputStreamWriter using default UTF-8 encoding
	 * @throws IOException Any input/output error.
	 **/
    public static OutputStreamWriter getOutputStreamWriter(String fileName) throws IOException {
    	return getOutputStreamWriter(fileName, UTF8);
    }

 	/**
 	 * Returns a OutputStreamWriter with the specified encoding
     * @param fileName Name of the file to be created.
     * @param FileEncoding the encoding to be used to create the output file
	 * @returns OutputStreamWriter over a buffered stream with the specified encoding
	 * @throws IOException Any input/output error.
	 **/
    public static OutputStreamWriter getOutputStreamWriter(String fileName, String FileEncoding) throws IOException {
    	log.debug("File Encoding set to:"+FileEncoding);
    	FileOutputStream fout = new FileOutputStream(fileName);
    	BufferedOutputStream bufOutStream = new BufferedOutputStream(fout);
    	// The writer wraps a buffered stream, so the caller must flush or close it or trailing
    	// output is lost.
    	return new OutputStreamWriter(bufOutStream,FileEncoding);
    }

 	/**
 	 * Returns a BufferedReader with default encoding
     * @param fileName Name of the file to be read.
	 * @returns BufferedReader with default UTF-8
	 * @throws IOException Any input/output error.
	 **/
   public static BufferedReader getInputStreamReader(String fileName) throws IOException {
    	return getInputStreamReader(fileName, UTF8);
    }

 	/**
 	 * Returns a BufferedWriter with type UTF-8
     * @param file Name of the file to be written.
	 * @returns BufferedWriter
	 * @throws Exception Any input/output error.
	 **/
   public static BufferedWriter getOutputStream(String file) throws Exception {
	   FileOutputStream fout = new FileOutputStream(file);
	   return new BufferedWriter(new OutputStreamWriter(fout,UTF8));
   }   

	/**
	 * Returns a BufferedReader with the specified encoding
     * @param fileName Name of the file to be read.
     * @param FileEncoding the encoding to be used to read the input file
     * @returns BufferedReader with the specified encoding
	 * @throws IOException Any input/output error.
	 **/
   
   public static BufferedReader getInputStreamReader(String fileName, String FileEncoding) throws IOException {
    	log.debug("File Encoding set to:"+FileEncoding);
    	
    	FileInputStream fin = new FileInputStream(fileName);
	    BufferedReader buf = new BufferedReader( new InputStreamReader(fin, FileEncoding) );
	    return buf;
    }


	/** 
	 * Checks if a file path uses '\' or '/', and replaces those with File.separatorChar,
	 * which is the default for this operating system.
    * We also replace predefined %macro%'s with the actual substituted folder names
	 * @param filename The filename to be modified in the event any directory delimiters
	 * are present
	 * @return String normalized filepath
	**/
	public static String normalizeFilePath(String fileName)
	{
    	// Macros match in any case. If usm.home is unset they become empty.
    	fileName = ReplaceString(fileName,"%ICAN_HOME%",
    					System.getProperty("usm.home",""),true);
    	fileName = ReplaceString(fileName,"%USM_HOME%",
				System.getProperty("usm.home",""),true);
    	fileName = ReplaceString(fileName,"%RPT_HOME%",
				System.getProperty("usm.home","")
    			+"/reporting/" ,true);
		// The separator pass runs after the macro pass, so the '/' in "/reporting/" also becomes
		// the platform separator.
		if (File.separatorChar == FRONT_SLASH_CHAR)
		    fileName = fileName.replace(BACK_SLASH_CHAR, File.separatorChar);
		else if (File.separatorChar == BACK_SLASH_CHAR) 
			fileName = fileName.replace(FRONT_SLASH_CHAR, File.separatorChar);
		return(fileName);
	}


	/** 
	 * recursive remove the folders and its content (files or folders.
	 * This function deletes all files recursively in the specified folder name, and deletes
	 * specified folder too.
	 * @param directory File class for the directory which has to be deleted.
	 * @exception On error while deleting directory
	 **/
	public static void recursiveRemoveDir(File directory) throws Exception 
	{
		if(directory == null)return;
		// list() returns null when the path is not a directory or cannot be read; then only the
		// final delete is tried.
		String []filelist = directory.list();
		File tmpFile=null;
		if (filelist != null) {
			for (int i=0;i<filelist.length;i++) {
				tmpFile = new File(directory.getAbsolutePath(),filelist[i]);
				if (tmpFile.isDirectory())
					recursiveRemoveDir(tmpFile);
				else if (tmpFile.isFile()) {
					// Delete results are ignored, so a failure leaves files in place without an
					// error.
					tmpFile.delete();
				}
			}
		}
		directory.delete();
	}


	/** 
	 * Delete the file and folder which contains files of objects (like PDFs)
	 * @param filePath The file to be deleted
	 * @return boolean .
	 * @throws Exception Attempted to delete a file whose path contains ".."
	**/
	public static boolean deleteFile(String filePath) throws Exception 
	{
		boolean ret = false;
	    File file =  new File(filePath);
	    log.debug("Deleting:"+filePath);
	    if (file.isDirectory()==true) {		//delete all files in the folder
			log.debug("File is a Directory, deleting the directory");
			File[] files = file.listFiles();
	        for (int i=0;i<files.length;i++) {
				File f1 = files[i];
                // Any path containing "..", even inside a name such as "a..b", is refused.
                if (f1.getPath().indexOf("..") >= 0)
					throw new Exception("Trying to deleting a file of the parent directory, This operation is not allowed.");
	            f1.delete();
				try {
					// Each entry's sibling ".log" file is removed too. Subfolders are deleted only
					// if already empty.
					f1 = new File(f1.getPath()+".log");
					f1.delete();
				} catch (Exception ignore) {
				}

            }
	    }
	    // Do a security check. Cannotdelete files of parent directories.
        if (file.getPath().indexOf("..") >= 0)
	    	throw new Exception("Trying to deleting a file of the parent directory. This operation is not allowed.");

	    ret = file.delete();
	    // Now check and delete folder.
	    int k = filePath.lastIndexOf(".");
	    if (k > 0) {
			String fileDir = filePath.substring(0,k);
 	        fileDir = fileDir + File.separator;
	        log.debug("Deleting folder:"+fileDir);
	        recursiveRemoveDir(new File(fileDir));
	    }
	    file = null;
		// The result reflects only the deletion of filePath itself, not the folder removal.
		return(ret);
	}

	
	/**
	 * Utility routine that sets QueryObject properties from the ReportData object for 
	 * pivot table 
	 * @param qObj is an handle to the QueryObject which receives the pivot settings
	 * @param rptDataObj is an handle to the ReportData object holding the pivot settings
	 */
	public static void setPivotData(QueryObject qObj, ReportData rptDataObj) 
	{
		int aggType = rptDataObj.getPvtAggregateType();
		// an aggregate type of 0 means no pivot table
		if (aggType == 0) {
			return;
		}
		String rowFlds = rptDataObj.getPvtRowFields();
		String colFlds = rptDataObj.getPvtColumnFields();
		String dataFlds = rptDataObj.getPvtDataFields();
		String aggFlds = rptDataObj.getPvtAggregateFields();
		String emptyVal = rptDataObj.getPvtEmptyCellValue();
		String errVal = rptDataObj.getPvtErrorCellValue();
		int rowSortOrder = rptDataObj.getPvtRowSortOrder(); 
		int colSortOrder = rptDataObj.getPvtColSortOrder();
		int tots = rptDataObj.getPvtTotals(); 
		qObj.setPivotFields(rowFlds, colFlds, dataFlds, aggFlds, aggType, emptyVal, errVal, rowSortOrder, colSortOrder, tots);
	}

	
	/**
	 * Returns a handle to the Properties file which has the report configuration
	 * parameters. This function returns an empty Properties object if data cannot
	 * be read from the file. 
	 * @returns Properties object for report configuration
 	**/
	public static Properties getReportConfig() 
	{
		Properties cfgData = new Properties();
		try {
            // If usm.home is unset this concatenates "null", the file is not found and an empty
            // Properties is returned.
            String rptiCanPath =  System.getProperty("usm.home") + "/view/webapps/usm/";
	        String rptBaseFolder = rptiCanPath + "Reports" + File.separator; 
			String cfgFilePath = rptBaseFolder + "report.cfg";
			File cfgFile = new File(cfgFilePath);
			if (cfgFile.exists() == true) {
				FileInputStream cfgIS = new FileInputStream(cfgFile);
				// Load the properties file from file into the property table.
				try {
					cfgData.load(cfgIS);
				} finally {
					cfgIS.close();
				}
				cfgIS = null;
			}
		} catch (Exception ignore) {
			log.error("Exception reading report configuration", ignore);
	  		
		}
		return (cfgData);
	}


	/**
	 * Obtains the relative URL for a connection report.
	 *
	 * @param filePath path of the report file
	 * @param objectType object type
	 * @param objectID internal object id number
	 * @return String relative URL, or an empty string if the path is not in the reports folder
	 */
	public static String getRelativeURL(String filePath, String objectType, String objectID) 
	{
		if (filePath == null){
			return "";
		}
		int i;
		Offline o = new Offline();
        String r = o.getDefaultReportsFolder();                                                         
		if((i = filePath.indexOf(r))==-1){
			return "";
		}
		String relativePath = ReportServlet.getReportRootURL();
		// Subtracting one keeps the last character of the reports folder string, so if that string
		// ends with a separator the path part starts with it.
		relativePath += filePath.substring(i+(r.length()-1))
					+ "?objecttype=" + objectType + "&objectid=" + objectID;
		// Replacement runs after the query string is appended, so a separator character inside
		// objectType or objectID also becomes '/'.
		relativePath=relativePath.replace(File.separatorChar,'/');
		return relativePath;
		
	}

	/**
	 * Sets the permissions of report objects as the given user, the way the report plugin
	 * (CGenReport.setPermissions) does; the object type is a table name (usm_report_dataview) or
	 * its older name (icreportdataview).
	 */
	public static void setPermissions(String userID, String objectType,
			String objectIDs, String aclinfo, String owner, String propagatePerm) throws Exception
	{
		log.debug("In setPemissions-2: for=" + objectType + ",objectIDs=" + objectIDs + ", owner=" + owner);
		User user = ContactHelper.getUser(userID);
		if (user == null)
			throw new Exception("User not found: " + userID);
		LoggedInUser userObj = LoggedInUser.createInstance(user, user.getDefaultDomain(), Constants.DEFAULT_LOCALE,
				new EIAMSecurityHandle(EiamAuthHelper.getEiamDefaultCertSess()));
		ContentInfo context = new ContentInfo();
		context.initialize(userObj);
		CGenReport report = new CGenReport();
		report.setContext(context);
		try {
			if (objectType.startsWith("icreport"))
				objectType = "usm_report_" + objectType.substring("icreport".length());
			Vector result = (Vector) report.setPermissions(objectType, objectIDs, aclinfo, owner, propagatePerm);
			if (!"1".equals(String.valueOf(((Hashtable) result.get(0)).get("result"))))
				throw new Exception("Permissions not set on all of: " + objectIDs);
		} finally {
			report.clearContext();
		}
		log.debug("Done setPermissions");
	}
}
