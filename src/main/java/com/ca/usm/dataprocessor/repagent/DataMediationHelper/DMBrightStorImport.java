/*
 * Turns an XML usage export rooted at RESPONSE_TABLE into a tab-separated CSV file and a matching
 * data mediation profile. setBSDataFileXML must be called first, because it stores the file and
 * derives the profile name and CSV path from it. readBSUsageHeader takes the name and usage date
 * from TBL_INFO, and readBSDataFile takes columns, types and rows from COLS and RECS; each opens
 * and parses the file again with its own streaming handler. writeDataToCSV writes the rows, and
 * defineProfileUsageData turns the columns into field definitions, filling the extra last column
 * from the header date, then links the profile ID to the CSV path.
 */
package com.ca.usm.dataprocessor.repagent.DataMediationHelper;

import com.ca.usm.dataprocessor.FieldMgmt;
import com.ca.usm.dataprocessor.TableMgmt;
import com.ca.usm.ix.common.ixDataMediationProfile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class DMBrightStorImport 
{
	private static final Log log = LogFactory.getLog(DMBrightStorImport.class);
	
	private File BSDataFileXML;
	private String sBSDataFileCSV = "";
	private String sBSDataProfileName = "";

	private String bsDescName;
	private String bsUsageDate;
	private String[] columns;
	private String[] columnTypes;
	private List<DMRow> rows;	
	private static final String defaultBSStringLength = "64";
	
	/**
	 * Each read gets a new reader; if the parser rejects one of the features, the exception is
	 * only logged and the reader is returned anyway.
	 */
	private static SAXReader createReader()
	{
		SAXReader reader = new SAXReader();
		// external entities are not resolved
		try
		{
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (SAXException e)
		{
			log.error(e.getMessage());
		}
		return reader;
	}
	
	/**
	 * Handlers registered by path run as each COLS and RECS element closes, so columns and rows
	 * are ready once read returns. Parse errors propagate as DocumentException, and otherwise the
	 * method returns true; the stream is closed in finally, and close failures are only logged.
	 */
	public boolean readBSDataFile() throws FileNotFoundException, DocumentException 
	{
		InputStream is = null;
		try
		{
			is = new BufferedInputStream(new FileInputStream(BSDataFileXML));
			SAXReader reader = createReader();
			DMColumnHandler colHandler = new DMColumnHandler();
			DMRowsHandler rowHandler = new DMRowsHandler();
			reader.addHandler("/RESPONSE_TABLE/COLS", colHandler);
			reader.addHandler("/RESPONSE_TABLE/RECS", rowHandler);
			reader.read(is);

			// Add BS_Usage_Date
			columns = new String[(colHandler.getColumns()).length + 1];
			// Both arrays get one slot more than the file declares: three named COL elements give
			// length 4, with indexes 0 to 2 copied from the handler and index 3 left for the added
			// date column.
			columnTypes = new String[(colHandler.getColumnsTypes()).length + 1];
			String[] copyBuffer = new String[(colHandler.getColumns()).length];
			copyBuffer = colHandler.getColumns();					
			for (int i = 0; i < copyBuffer.length; i++)
			{
				columns[i] = copyBuffer[i];
			}
			copyBuffer = new String[(colHandler.getColumnsTypes()).length];
			copyBuffer = colHandler.getColumnsTypes();
			for (int i = 0; i < copyBuffer.length; i++)
			{
				columnTypes[i] = copyBuffer[i];
			}
			
			rows = rowHandler.getRows();		
			// The extra slot is typed date, and the record rows carry no value for it, because
			// defineProfileUsageData gives it the header date instead.
			columns[columns.length - 1] = "BS_Usage_Date";
			columnTypes[columnTypes.length - 1] = "date";		
		} 
		
		finally
			{
				if(is != null)
				{
					try
					{
						is.close();
					}
					
					catch(IOException e)
						{
							log.error(e.getMessage());
						}
				}
			}
		return true;
	}


	/**
	 * Parses the file again, keeping only TBL_INFO, and returns whether that element was found and
	 * read. A missing file throws before the stream exists, while a parse error is logged and
	 * returns false; name and date stay empty when TBL_INFO is absent.
	 */
	public boolean readBSUsageHeader() throws FileNotFoundException 
	{
		InputStream is = new BufferedInputStream(new FileInputStream(BSDataFileXML));
		SAXReader reader = createReader();
		DMFileNameHandler fileNameHandler = new DMFileNameHandler();

		try 
		{
			reader.addHandler("/RESPONSE_TABLE/TBL_INFO", fileNameHandler);
			reader.read(is);
			this.bsDescName = fileNameHandler.getBSDescName();
			this.bsUsageDate = fileNameHandler.getBSUsageDate();
		} 
		catch (DocumentException ex) 
		{
			log.error("FALSE:" + BSDataFileXML.getName(), ex);
			return false;
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				log.error(e.getMessage());
			}
		}
		return fileNameHandler.isBSUsage();
	}


	/**
	 * The profile name is the file name without its last extension, and the CSV path is the
	 * canonical path with that extension replaced: /data/usage.xml gives usage and
	 * /data/usage.csv.
	 */
	public void setBSDataFileXML(File dataFile) 
	{		
    	this.BSDataFileXML = dataFile;
    	sBSDataProfileName = this.BSDataFileXML.getName();
    	int idx = sBSDataProfileName.lastIndexOf(".");
    	if (idx > 0)
    	{    		
    		sBSDataProfileName = sBSDataProfileName.substring(0, idx);
    	}

    	String f = "";
    	try
    	{
    		f = BSDataFileXML.getCanonicalPath();
    	}
    	catch (IOException ex)
    	{
    		// If the canonical path can't be resolved, f stays empty and the CSV path becomes just
    		// .csv.
    		log.error("Exception in setBSDataFileXML", ex);
    	}
    	
    	idx = f.lastIndexOf(".");
    	if (idx > 0)
    	{    		
    		f = f.substring(0, idx);
    	}
    	this.sBSDataFileCSV = f + ".csv";    	
	}
	

	public String getBSDataFileXML() 
	{
		return this.BSDataFileXML.getName();
	}

	
	public String getBSDataFileCSV() 
	{
		return this.sBSDataFileCSV;
	}

	
	/**
	 * Returns false for a null or blank path, and for any exception while checking, which is
	 * logged at debug level; otherwise it reports whether the file exists.
	 */
	public boolean existBSDataFileCSV() 
	{		
		log.trace("File : " + this.sBSDataFileCSV);
		if (this.sBSDataFileCSV != null && !this.sBSDataFileCSV.trim().isEmpty())
		{
			try
			{
				File in = new File(sBSDataFileCSV);
				if (in.exists())
					return true;
				else
					return false;
			}
			catch (Exception ex)
			{
				log.debug("File [" + this.sBSDataFileCSV + "] doesn't exist");
			}
		}
		return false;
	}

	
	public String  getBSDataProfileName ()
	{
		return sBSDataProfileName;
	}

	
	public String getBSName() 
	{
		return this.bsDescName;
	}

	
	public String[] getColumns() 
	{
		return this.columns;
	}

	
	public String[] getColumnTypes() 
	{
		return this.columnTypes;
	}

	
	public List<DMRow> getRows() 
	{
		return this.rows;
	}

												
	/**
	 * Overwrites the CSV with one line per row and no header line, values joined by tabs without
	 * quoting; a row with no values gives an empty line. readBSDataFile must have set rows first,
	 * and the writer is closed even when a write fails.
	 */
	public void writeDataToCSV() throws IOException 
	{		
		FileWriter os = new FileWriter(this.sBSDataFileCSV, false);
		try
		{

		// Write rows
		for (int i = 0; i < rows.toArray().length; i++) 
		{
			DMRow row = rows.get(i);

			// Write column values
			Vector<String> vals = row.getColumnValues();
			// Stopping one short of the end puts a tab only between values, so a, b, c are written
			// as a<tab>b<tab>c with no trailing tab.
			for (int j = 0; j < vals.size() - 1; j++)
			{				
				os.write(vals.get(j));
				os.write("\t");
			}
			if (vals.size() > 0) {
				os.write(vals.get(vals.size() - 1));
			}
						     		
			os.write(System.getProperty("line.separator"));			
		}
		os.flush();
		}
		finally
		{
			os.close();
		}
	}
	
	/**
	 * Matching ignores case, and any other name, such as int64, falls through to 1; code 4 is
	 * never returned.
	 */
	public int getFieldTypeCode(String BSTypeName)
	{
		// 0=String, 1=Number, 2=Number (unsigned), 3=Date/Time 
		if (BSTypeName.equalsIgnoreCase("string"))
		{
			return 0;
		}
		
		if (BSTypeName.equalsIgnoreCase("date"))
		{
			return 3;
		}
		
		if (BSTypeName.equalsIgnoreCase("uint32"))
		{
			return 2;
		}
		return 1;
	}	
	
	/**
	 * Looks the profile up by name, and when none is found or the lookup throws, builds a profile
	 * definition and a field list and adds both through TableMgmt. An existing profile is only
	 * linked to the CSV, and its fields are left as they are. Both read methods must have run
	 * first.
	 */
	public void defineProfileUsageData()
	{
		Vector<String> args = new Vector<String>();
		///////////////////////////////////////////////////////////
		// add a profile on usm
		TableMgmt tm = new TableMgmt();

		int profileID = -1;
		String profileName = this.getBSDataProfileName();
		try
		{
			profileID = tm.getTableIDByName(profileName);
		} 
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		if (profileID < 0)
		{
			// profile name!delim_type!row_end!delim!!!!!-1
			StringBuffer profileDef = new StringBuffer();
			profileDef.append(profileName);

			profileDef.append('!');
			profileDef.append(1);
			profileDef.append('!');
			profileDef.append(0);     //row_end 0 = regular  delim
			profileDef.append('!');
			profileDef.append("\t");

			// The five separators after the tab leave four empty fields before -1, so a profile
			// named usage gives usage!1!0!<tab>!!!!!-1.
			for (int i = 0; i < 5; i++) 
			{
				profileDef.append('!');
			}
			profileDef.append("-1");

			args.add(0, profileDef.toString());

		    ///////////////////////////////////////////////////////////
		    // add fields to the profile on usm
		    StringBuffer fieldStr = new StringBuffer();
		    String sFieldDateFormat = "DD/MM/YYYY HH:MI:SS AMPM";
			for (int i = 0; i < columns.length; i++)
			{
				String pos1 = Integer.toString(i + 1);
				Vector<String> fldVector = new Vector<String>();
				
				///////////////////////////////////////////
				// Field definition to add into USM field def
				String sFieldName = "";
				String sDisplayName = columns[i];
				sFieldName = columns[i];			

				if (sFieldName.equals("") && sDisplayName.equals(""))
				{
					return;
				}

				if (sFieldName.equals(""))
				{
					sFieldName = sDisplayName;
				}
				else if (sDisplayName.equals(""))
				{
					sDisplayName = sFieldName;				
				}
				// The converted name is used for the field lookup and in the field string, while
				// the display name keeps the raw column name.
				sFieldName = ixDataMediationProfile.convertFieldName(sFieldName);

				fldVector.add(0, sDisplayName);
				fldVector.add(1, sFieldName);

				// desc
				fldVector.add(2, "");

				// field_type
				//0=string,1=integer,2=unsigned integer, 3=date time, 4=Float

				int iFieldType = getFieldTypeCode(columnTypes[i]); 
				String sFieldType = Integer.toString(iFieldType);
				String sFieldLength = "";
				String sFieldFormat = "";
				String sDefaultData = "";
				int iValueType = 0;  

				fldVector.add(3, sFieldType);

				// default length for strings, format for dates
				if (iFieldType == 0)
				{
					sFieldLength = defaultBSStringLength;					
				}
				if (iFieldType == 3)
				{
					sFieldFormat = sFieldDateFormat;
				}

				// the last column is the usage date taken from the header
				if (i == columns.length - 1)
				{
					// This field gets an empty position, value type 1 instead of 0, and the header
					// date as its default data; that date stays empty unless readBSUsageHeader
					// ran.
					iValueType = 1;
					pos1 = "";					
					sFieldFormat = sFieldDateFormat;
					sDefaultData = bsUsageDate;
				}
					
				fldVector.add(4, sFieldLength);

				fldVector.add(5, "");
				fldVector.add(6, "0");
				fldVector.add(7, "0");
				fldVector.add(8, "");
				fldVector.add(9, "");
				fldVector.add(10, "");
				fldVector.add(11, "");
				fldVector.add(12, "");
				fldVector.add(13, "");

				FieldMgmt fm = new FieldMgmt();
				int ftype_id = -1;
				try 
				{
					// An existing definition with the same name, type and length is reused, and a
					// new one is added only when the lookup gives a negative ID. Any exception
					// ends the method before the profile is added.
					ftype_id = fm.getFieldID(sFieldName, sFieldType, sFieldLength);
					if (ftype_id < 0) {
					  ftype_id = fm.doAdd(fldVector);
					}
				} 
				catch (Exception ex) 
				{
					log.error("Field definition failed for profile [" + profileName + "]", ex);
					return;
			    }

			    ///////////////////////////////////////////
			    // end of field definition to add into USM field def

			    ///////////////////
			    // assemble
				fieldStr.append(Integer.toString(ftype_id));

				// Each column adds eleven '|'-separated parts and ends with '!': ID 17 for a
				// string column HOST at position 1 gives 17|1||0|||N|0|64||HOST!, where N is the
				// converted name.
				fieldStr.append('|');
				fieldStr.append(pos1);

				fieldStr.append('|');
				fieldStr.append('|');
				fieldStr.append(Integer.toString(iValueType));

				fieldStr.append('|');
				fieldStr.append(sFieldFormat);

				fieldStr.append('|');
				fieldStr.append(sDefaultData);

				fieldStr.append('|');
				fieldStr.append(sFieldName);

				fieldStr.append('|');
				fieldStr.append(sFieldType);

				fieldStr.append('|');
				fieldStr.append(sFieldLength);

				fieldStr.append('|');
				fieldStr.append('|');
				fieldStr.append(sDisplayName);
				fieldStr.append('!');

			} // end of for
			
			// Drops the '!' after the last segment; at least one segment exists here, because
			// readBSDataFile always adds the date column.
			fieldStr.deleteCharAt(fieldStr.length() - 1);

    		// The profile definition goes in slot 0 and the field list in slot 1; doAdd returns
    		// the new profile's ID as a string, and that ID links the CSV.
    		args.add(1, fieldStr.toString());
    		log.debug("" + fieldStr.toString());  
    		try
    		{
				String sProfileID;
				sProfileID = tm.doAdd(args);
				log.debug("The profile [" + profileName + "] exist... ID:" + profileID);
				log.debug("The profile [" + profileName + "] exist... getBSDataFileCSV:" + this.getBSDataFileCSV());
				
				// set profileID on file
    			try
	    		{
					ixDataMediationProfile.setUploadDataFiles(sProfileID, this.getBSDataFileCSV());
    			}
				catch(Exception ex1)
			    {
			    }									
    		}
			catch (Throwable ta) 
    		{             
    			ta.printStackTrace();
    		}

			
		} else 
		{      
			log.debug("The profile [" + profileName + "] exist... ID:" + profileID);
			log.debug("The profile [" + profileName + "] exist... getBSDataFileCSV:" + this.getBSDataFileCSV());
		
			// set profileID on file
			try
			{
				// The looked-up numeric ID is linked to the CSV without redefining any fields.
				ixDataMediationProfile.setUploadDataFiles(Integer.toString(profileID), this.getBSDataFileCSV());
			}
			catch(Exception ex2)
			{
				log.error("Linking profile [" + profileName + "] to file failed", ex2);
		    }
		}
	}	
}
