package com.ca.usm.ix.ContentEngine;

import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.util.IXFileUtils;
import com.ca.usm.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content plug-in for export/import operation
 * 
 */
public class CIXUtil extends CContentPlugin{
	
	private static final Log log = LogFactory.getLog(CIXUtil.class);
	private static final String EXPORT_XML_PREFIX = "export_";
	private static final String IMPORT_XML_PREFIX = "import_";
	/**
	 * Read once when the class loads.
	 */
	private static final String EXPORTS_PATH =  System.getProperty("usm.home") + File.separator +
	"view"+ File.separator +"exports";
	
	/**
	 * Returns [info, streamFileInfo, reportInfo] in that order; the "" key in each map holds its
	 * type tag. result is 0 on success, 2 on IXException (with error_code) and 1 otherwise. On
	 * failure the other two maps stay empty.
	 */
	public Object handleExport(String cmdArg)
	{
		//Contains command result and file paths
		ArrayList<Object> content = new ArrayList<Object>();

		//Contains command result
		HashMap<String, Object> info	= new HashMap<String, Object>();
		
		//Contains file paths
		HashMap<String,Object> streamFileInfo = new HashMap<String, Object>();
		
		HashMap<String,Object> reportInfo = new HashMap<String, Object>();
		IXUtilReport report = new IXUtilReport();
		
		info.put("", "info");
		try
		{
			log.info("Command Args: " + cmdArg.replace("!", " "));
			Vector<String> cmdArgVector = Util.getArgs(cmdArg);
			// The array is two longer than the arguments to leave room for "-f" and the file name;
			// e.g. 3 arguments give length 5, with slots 3 and 4 filled below.
			String[] cmdArgs = cmdArgVector.toArray(new String[cmdArgVector.size()+2]);
			// Only the unique temp file name is used; the output path is resolved against
			// ix.getFileLocation(). If creation fails, getName throws a NullPointerException,
			// which ends up as result 1.
			String fileName = createTempFileForExport();
			cmdArgs[cmdArgVector.size()] = "-f";
			cmdArgs[cmdArgVector.size()+1]= fileName;
			//perform import/export operation
			ix ixObject = new ix();
			report = ixObject.performImportExport(cmdArgs);

			info.put("result", 0);
			
			streamFileInfo.put("", "contentDispositionAsAttachmentInfo");
			
			List<Map<String,String>> filesInfo = new ArrayList<Map<String,String>>();
			Map<String,String> fileInfo = new HashMap<String, String>();
			fileInfo.put("", "file");
			//filePath
			fileInfo.put("filePath", ix.getFileLocation() + File.separator + fileName);
			//File name shown to the user
			fileInfo.put("fileDisplayName", ixObject.getFileDisplayName());
			fileInfo.put("deleteAfterUse",String.valueOf(true));
			filesInfo.add(fileInfo);
			
			//If translations are included, the default translation file is exported too
			boolean includeTranslations=false;
			// The scan also covers the two appended slots, so no element is null here.
			for (int i=0;i<cmdArgs.length;i++)
			{
				if(cmdArgs[i].equals("-include_translation"))
				{
					includeTranslations=true;
				}
			}
			
			
			if(includeTranslations)
			{
			// The translation file shares the export's base name, e.g. export_123.xml gives
			// export_123_default.properties. The display name must contain a dot, or substring
			// throws.
			fileInfo = new HashMap<String, String>();
			fileInfo.put("", "file");
			//filePath
			fileInfo.put("filePath", ix.getFileLocation() + File.separator + fileName.substring(0,fileName.lastIndexOf('.')) + "_default.properties");
			//File name shown to the user
			fileInfo.put("fileDisplayName", ixObject.getFileDisplayName().substring(0,ixObject.getFileDisplayName().lastIndexOf('.')) + "_default.properties");
			fileInfo.put("deleteAfterUse",String.valueOf(true));
			filesInfo.add(fileInfo);
			}
			
			streamFileInfo.put("filesInfo", filesInfo);
			
			reportInfo.put("", "reportInfo");
			reportInfo.put("overallReport",report.getOverallReport());
		}
		catch(IXException ixex)
		{
			log.error(ixex.getMessage(), ixex);
			
			info.put("result", 2);
			info.put("error_code", ixex.getErrorCode());
		}
		catch (Exception ex)
		{
			log.error("Exception while executing export/import action from UI", ex);
			info.put("result", 1);
		}
		//Set the information to the content
		content.add(info);
		content.add(streamFileInfo);
		content.add(reportInfo);
		return	content;
	}

	private String createTempFileForExport() {
		File fileName = null;
		try
		{
			fileName = File.createTempFile(CIXUtil.EXPORT_XML_PREFIX,".xml");
			//Only the unique name is needed, so the empty temp file is removed
			fileName.delete();
		}
		catch(IOException ioe)
		{
			log.error("Unable to create temporary file which is used for exporting");
		}
		return fileName.getName();
	}
	
	/*
	 * This method stores the uploaded file, extracts it if it is a zip file and imports its xml
	 * fileContent is file data in byte format
	 * fileExt is file extension
	 * cmdArg String which contains list of arguments separated by '!'
	 */
	public Object handleImport(String cmdArg, byte[] fileContent, String fileExt) 
	{
		ArrayList<Object> content = new ArrayList<Object>();
        HashMap<String,Object> info = new HashMap<String, Object>();
		HashMap<String,Object> reportInfo = new HashMap<String, Object>();
		IXUtilReport report = new IXUtilReport();
        File file = null;
        File extractedDir = null;
        File xmlFile = null;
        
        info.put("", "info");				
		try
		{
			Vector<String> cmdArgVector = Util.getArgs(cmdArg);
			String[] cmdArgs = cmdArgVector.toArray(new String[cmdArgVector.size() + 2]);
			
			File folder = new File(CIXUtil.EXPORTS_PATH);			
			if(!folder.exists())
			{
				folder.mkdirs();
			}
			// The upload is stored under EXPORTS_PATH with an import_ prefix and the given
			// extension.
			file = File.createTempFile(CIXUtil.IMPORT_XML_PREFIX, "." + fileExt, folder);
			FileOutputStream fo = new FileOutputStream(file);
			//Write Input stream to file
			fo.write(fileContent);
			fo.close();
			
			if(fileExt.equals("zip"))
			{				
				extractedDir = extractZip(file);
				IXFileUtils ixFileUtilsInstance = new IXFileUtils();
				//Returns list of all xmls which are present in extracted folder
				List<String> xmlFilesPaths = ixFileUtilsInstance.findXMLs(extractedDir);												
			
				Iterator<String> xmlFilesPathsItr = xmlFilesPaths.iterator();
				// Only the first path returned by findXMLs is imported.
				while(xmlFilesPathsItr.hasNext())
				{							
					xmlFile = new File(xmlFilesPathsItr.next());
					//Import uses only first xml file from the zip file.
					break;
				}
				
				if(xmlFile==null)
				{
					throw new IXException(IXEnum.COMMON_NO_XML_EXISTS);
				}
				
			}
			else if(fileExt.equals("xml"))
			{
				// With any other extension xmlFile stays null, and getAbsolutePath below throws
				// (result 1).
				xmlFile  = file;
			}
			
			cmdArgs[cmdArgVector.size()] = "-f";
			cmdArgs[cmdArgVector.size() + 1] = xmlFile.getAbsolutePath();
			
			log.info("Command Args: " + cmdArg.replace("!", " "));
			ix ixObject = new ix();
			report = ixObject.performImportExport(cmdArgs);
			info.put("result", 0);	
		}
		catch(IXException ixex)
		{
			log.error(ixex.getMessage(), ixex);
			info.put("result", 2);
			info.put("error_code", ixex.getErrorCode());
		}
		catch (Exception ex)
		{
			log.error("Exception while executing import action from UI", ex);
			info.put("result", 1);
		}
		finally
		{
			//delete generated file
			IXFileUtils.deleteFileOrDirectory(xmlFile);
			
			// For a zip, xmlFile was inside the extracted directory, so the directory and the
			// upload are removed too. For xml, xmlFile is the upload itself.
			if(fileExt.equals("zip"))
			{
				//delete extracted directory
				IXFileUtils.deleteFileOrDirectory(extractedDir);
				//delete the uploaded zip file
				IXFileUtils.deleteFileOrDirectory(file);
			}
			else if(xmlFile == null)
			{
				//delete the uploaded file
				IXFileUtils.deleteFileOrDirectory(file);
			}
			
			// In finally, so a report is returned even on failure. It is empty if
			// performImportExport threw.
			reportInfo.put("", "reportInfo");
			reportInfo.put("overallReport",report.getOverallReport());
		}
		//Set the information to the content
		content.add(info);
		content.add(reportInfo);
		return	content;
	}
	
	/*
	 *	To extract a zip file
	 */
	private static File extractZip(File file) throws Exception
	{
		ZipFile zipFile = null;
		File extractedDir = null;
		try {
			zipFile = new ZipFile(file);
			
			String zipFilePath = file.getPath().substring(0, (file.getPath().length() - ".zip".length()));
			extractedDir = new File(zipFilePath);
			extractedDir.mkdir();
			Enumeration zipFileEntries = zipFile.entries();
			
			// Process each entry
			while (zipFileEntries.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				File destinationFilePath = new File(zipFilePath, currentEntry);
				
				// Reject entries that would be written outside the extraction directory
				if (!destinationFilePath.getCanonicalPath().startsWith(extractedDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Zip entry outside of target directory: " + currentEntry);
				}
				
				//Create directory if destination file is directory
				if (entry.isDirectory()) {
					destinationFilePath.mkdirs();
				} 
				// Create destination file if destination file is a file
				else {
					// eliminate file name in path
					destinationFilePath.getParentFile().mkdirs();

					//Extract the each zip entry into destination folder
					//Read the content of source file
					byte[] buffer = new byte[1024];
					BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
					//Write the each file to a destination
					FileOutputStream fos = new FileOutputStream(destinationFilePath);
					BufferedOutputStream bos = new BufferedOutputStream(fos, 1024);
					int bytesRead;
					while ((bytesRead = bis.read(buffer, 0, 1024))!= -1) {
						bos.write(buffer, 0, bytesRead);
					}
					bos.flush();
					//Closing write stream
					bos.close();
					//Closing read stream
					bis.close();
				}
			}
		}
		catch (ZipException zipEx)
		{
			log.error("Error occurred while trying to open zip file for reading");
			throw zipEx;
		}
		catch (IOException ioEx)
		{
			log.error("Error occurred during I/O operation while trying to read zip file");
			throw ioEx;
		}
		finally
		{
			//closing the zip file
			if(zipFile!=null)
			{
				zipFile.close();
			}
		}
		return extractedDir;
	}
}
