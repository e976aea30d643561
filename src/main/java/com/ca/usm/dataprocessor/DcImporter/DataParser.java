/*
 * Loads one import definition's data (a CSV or fixed-width file, or a database query) into a list
 * of parsed rows, then hands the valid rows to an output plugin and records every problem in the
 * usm_mr_ierror table. LoadData drives the whole run: it picks the plugin, resets shared state,
 * calls LoadCSV, LoadFixed or LoadTable to fill m_rows and m_vrow, and then calls ImportData. Each
 * loader passes every field through LoadValue, which uses ParseNumber and ParseDate to check and
 * convert text. ParseError is the single sink for errors and warnings and also enforces the error
 * limit. LookupValues runs later, from ImportData, to check values against a lookup table and
 * optionally replace them.
 */
package com.ca.usm.dataprocessor.DcImporter;

import com.ca.usm.dataprocessor.DcImporter.Plugin.OutputPlugin;
import com.ca.usm.dataprocessor.DcImporter.Plugin.OutputSQL;
import com.ca.usm.dataprocessor.DpPluginBase;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.util.Util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataParser extends DpPluginBase
{
   private static final Log log = LogFactory.getLog(DataParser.class);
  /**
   * Output plugins keyed by the output type as a decimal string ("0", "1", "2"); filled once, on
   * the first LoadData call.
   */
  HashMap m_plugin_list;
  DataDef m_def;
  /**
   * The constructor sets this back to null; LoadData assigns the plugin chosen for each run and
   * clears it again at the end.
   */
  OutputPlugin m_out=new OutputPlugin();
  /**
   * Parsed rows in read order, including rejected rows whose m_err is set; cleared at the start of
   * each LoadData.
   */
  LinkedList m_rows;
  /**
   * One map per field, indexed by field position; LookupValues stores the lookup results for a
   * field at that field's m_col.
   */
  Vector m_lookup=new Vector();
  /**
   * Decimal point character that ParseNumber accepts once per number.
   */
  static char m_numdec='.';
  /**
   * Group separator that ParseNumber strips; it is used as a regex, which works for a comma.
   */
  static String m_numsep=",";
  /**
   * Month abbreviations that ParseDate matches at the start of the remaining text, in lower case
   * only, for a month written as a name; the index plus 1 gives the month number.
   */
  static String[] m_mon={"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};

  boolean m_init;
  boolean m_noblank;
  DBSource m_db;

  int m_start;
  /**
   * Index of the row currently being read; ParseError and LoadValue use it as the row of the
   * errors they record.
   */
  int m_row;
  /**
   * Number of rows a loader read; ImportData and LookupValues only look at m_rows entries below
   * this count.
   */
  int m_vrow;
  /**
   * Count of non-warning errors in this run, compared with m_maxErr by isMaxErrors.
   */
  int m_err;
  /**
   * Set once the error limit has been passed and the single IERR_TOO_MANY record has been written,
   * so later errors are no longer stored.
   */
  boolean m_maxOut;
  int m_maxErr;

  int m_tzOff;
  CADate m_minDate;
  /**
   * Earliest and latest dates that ParseDate produced for fields whose m_ftype_id is 4; reset to
   * null at the start of each LoadData.
   */
  CADate m_maxDate;

  /**
   * Leaves m_init false, so the first LoadData call builds the plugin list.
   */
  public DataParser()
  {
    m_db=null; m_def=null; m_out=null; m_init=false;
    m_minDate=null; m_maxDate=null;
    m_plugin_list= new HashMap();
    m_rows=new LinkedList();
    m_err=0; m_vrow=0; m_row=0;
  }


  /**
   * Runs one complete load for def against db and returns m_row, which is the index of the last
   * row read, not the count: a three-line CSV gives 2. It returns -1 when no plugin matches the
   * output type, when the plugin's Start fails, or when the input file cannot be opened.
   */
  public int LoadData(DataDef def,DBSource db)
  {
    String errText="";

    // Plugin setup runs only once per instance, so every later run reuses the OutputSQL objects
    // bound to the db passed on the first call.
    if(!m_init)
    {
      m_maxErr=DcImporter.m_maxError;
      String id=null;
      String param="";
      String scope="";
      OutputPlugin  pout;
      try
      {
          // Creates one OutputSQL per key, from "2" down to "0", and keeps only those whose Init
          // succeeds; a missing key later makes LoadData fail with "No such plugin".
          for (int i=2;i>=0;i--)
        {
          id=String.valueOf(i);
          pout=new OutputSQL();
          ((OutputSQL) pout).m_db=db;
          if (pout!=null && pout.Init(param,scope))
          {
            m_plugin_list.put(id,pout);
          }
          else if (pout!=null) pout=null;
        }
        log.info("Data Loading Plugin Initialized..." + m_plugin_list.size());
      }
      catch (Exception ex)
      {
        log.error( "Error initializing plugins..." + ex.getMessage(), ex);
      }
      m_init=true;
    }

    // Gives every defined field an empty lookup map at its own index, so m_lookup.get(col) is
    // valid even for fields that LookupValues never fills.
    if (m_lookup!=null)
    {
      m_lookup.clear();
      int fldsize=def.m_vField.size();
      for (int i=0;i<fldsize;i++)
      {
        m_lookup.add(i,new HashMap());
      }
    }
    m_db=db;
    m_def=def;
    // Per-run counters and row buffers must be reset here, because the same parser instance is
    // reused across definitions.
    m_err=0;
    m_start=0;
    m_noblank=true;
    m_row=0;
    m_vrow=0;
    m_rows.clear();
    m_minDate=null;
    m_maxDate=null;

    m_maxOut=false;

    // m_nOutputType selects the plugin by its string key; for example a type of 1 looks up "1".
    m_out=(OutputPlugin)m_plugin_list.get(Integer.toString(m_def.m_nOutputType));
    if (m_out==null)
    {
      errText="No such plugin: " + Integer.toString(m_def.m_nOutputType);
      log.error(errText);
      ParseError(0,0,DMImpCode.IERR_GENERAL ,errText);
      return -1;
    }
    int k=m_def.m_cFilter.indexOf("START=");
    if (k>0)
    {
      m_start = k + 5;
    }
    k=m_def.m_cFilter.indexOf("SKIP_BLANK_LINES=");


    if (!m_out.Start(def))
    {
      ParseError(0,0,DMImpCode.IERR_GENERAL ,m_out.GetError());
      log.error( "Error in preparing plugins...");
      return -1;
    }

    // For output type 0, or when sync is 1, the target table is emptied first. A failure is
    // recorded and rolled back, but loading still goes on.
    if(def.m_nOutputType==0 || def.m_nSync==1)
    {
      String sql="delete from " + def.m_cTable;
      try
      {
        db.executeUpdate(sql);
        db.commit();
      }
      catch (Exception ex){
        log.error(ex.getMessage());
        ParseError(0,0,DMImpCode.IERR_DATABASE,ex.getMessage());
        db.rollback();
      }
    }

    log.info("Data Loading Plugin Ready...");

    FileReader fReader = null;
    InputStreamReader isReader = null;
    FileInputStream fis=null;
    String fEncode=null;

    // Only the file input types (0 = CSV, 1 = fixed width) open a file; the table types 2 and 3
    // leave isReader null.
    if(def.m_nInputType==0 || def.m_nInputType==1)
    {
      try
      {
        // The FileReader is opened only to learn the platform default encoding name and is closed
        // at once.
        fReader=new FileReader(def.m_cFile);

        fEncode=fReader.getEncoding();
        fReader.close();
        log.trace("File Encoding:" + fEncode);
        // When the default encoding is not UTF-8, the first three bytes are checked for the UTF-8
        // byte-order mark EF BB BF. If it is there, decoding continues as UTF-8 from just after
        // the mark.
        if(fEncode!=null && fEncode != "UTF-8")
        {
          fis=new FileInputStream(def.m_cFile);
          byte[] bom=new byte[3];
          fis.read(bom,0,3);
          log.trace("File Encoding Marker:" + bom[0] + bom[1] + bom[2]);
          if(bom[0]==(byte)0xEF && bom[1]==(byte)0xBB && bom[2]==(byte)0xBF)
          { //UTF-8
            fEncode="UTF-8";
          }
          else
          {
            // No mark was found, so this stream is closed and a fresh stream from the start of the
            // file is opened below with the default charset.
            fis.close();
          }
        }
        else
        {
          // Here the stream is advanced three bytes before the UTF-8 reader wraps it.
          fEncode="UTF-8";
          fis=new FileInputStream(def.m_cFile);
          byte[] bom=new byte[3];
          fis.read(bom,0,3);
        }
        log.trace("File Encoding Used:" + fEncode);
        if(fEncode=="UTF-8")
        {
          isReader=new InputStreamReader(fis,"UTF-8");
        }
        else
        {
          isReader=new InputStreamReader(new FileInputStream(def.m_cFile));
        }
      }
      catch (FileNotFoundException ex)
      {
        // A missing file sets the importer's global error as well as writing an error record, and
        // the load stops before any rows are read.
        errText="File Not Found: " + def.m_cFile.toString();
        log.error(errText);
        DcImporter.SetError(DMImpCode.IERR_NO_INPUT_FILE);
        ParseError(0,0,DMImpCode.IERR_NO_INPUT_FILE ,errText);
        return -1;
      }
      catch (Exception ex)
      {
        errText="Fail Loading Data "+ def.m_cFile.toString();
        log.error(errText);
        DcImporter.SetError(DMImpCode.IERR_NO_INPUT_FILE);
        ParseError(0,0,DMImpCode.IERR_NO_INPUT_FILE ,errText);
        return -1;
      }
      finally{
        if(fReader!=null)
        {
          try{ fReader.close();}catch(IOException ex){log.error(ex.getMessage());}
        }
      }
      log.debug( "Opened the File: " + def.m_cFile );
    }
    // Types 2 and 3 both go to LoadTable, which tells a generated select from a free query by
    // m_nInputType; any other type reads nothing, so m_vrow stays 0 and ImportData loads nothing.
    switch (def.m_nInputType)	{

      case 0 :
        LoadCSV(isReader);
        break;
      case 1:
        LoadFixed(isReader);
        break;
      case 2:
      case 3:
        LoadTable();
        break;
      default:
        break;
    }
    // Both reader and stream are closed here; the loaders close only their own BufferedReader.
    if(isReader!=null)
    {
      try{isReader.close();}catch(IOException ex){log.error(ex.getMessage());}
    }
    if(fis!=null)
    {
      try{fis.close();}catch(IOException ex){log.error(ex.getMessage());}
    }
    log.debug("Start inserting data...");
    // Rows are sent to the output plugin only after the whole input has been read and parsed.
    if(!ImportData())
    {
      log.info("Error in importing the data...");
    }

    m_out=null;

    if (m_lookup!=null)
    {
      m_lookup.clear();
    }
    log.debug("Processed:" + Integer.toString(m_row) + " Loaded:" + Integer.toString(m_def.m_loaded) + " Rejected:" + Integer.toString(m_def.m_rejected));

    // Records the same last-row index on the definition that the method returns.
    m_def.m_rows=m_row;
    return m_row;
  }


  /**
   * Records one error or warning and returns the code actually recorded, which becomes
   * IERR_TOO_MANY when this call first passes the limit. row and col are 0-based and are stored
   * 1-based: row 0, col 3 is written as 1 and 4.
   */
  public int ParseError(int row,int col,int err,String errMessage)
  {
    boolean errPost=true;
    int status=2;
    String src;
    // Warnings get status 1 and do not count toward the limit; every other code gets status 2 and
    // increments m_err.
    if(DataParser.IsWarning(err))
       status=1;
    else m_err++;

    // With a limit of 10, the 11th error is replaced by one IERR_TOO_MANY record with an empty
    // text, and every error after that returns at once without writing anything.
    if(isMaxErrors())
    {
      if(m_maxOut)
      {
        return err;
      }
      else
      {
        m_maxOut=true;
        err=DMImpCode.IERR_TOO_MANY;
        errMessage="";
      }
    }
    String dbid="";
    int table_id = m_def.m_nTable;

    // Source and database id go only into the event: for input type 2 they are the source table
    // and its db id, otherwise "mdb" and the original file name.
    if(m_def.m_nInputType == 2)
    {

      dbid = m_def.m_cdb_id;
      src = m_def.m_cSrcTable; 
    }
    else 
    { 
       dbid = "mdb";
       src = m_def.m_cOrigFile;
    } 
    try
    {
      // Checks whether this file already has an error record. Because the check runs before the
      // insert below, only the first error of a file posts an event.
      Iterator itr=m_db.executeQuery("select ref_id from usm_mr_ierror where type = ? and ref_id=?",
        new Object[] { Integer.toString(0), Integer.toString(m_def.m_nFile)});
      if (itr.hasNext())
      {
        errPost=false;
      }
      else
        errPost=true;
      m_db.commit();
      itr = null;
    }
    catch(Exception ex){
      log.error(ex.getMessage());
      m_db.rollback();
    }
    DcImporter.SetError(err);
    try{
      // Inserts the error record with type 0 and the file id as ref_id, the same key the query
      // above checks.
      m_db.executeUpdate("insert into usm_mr_ierror (type, ref_id, file_row, file_col, status, err_code, err_text) values (?,?,?,?,?,?,?)",
        Arrays.asList(new Object[] {0,m_def.m_nFile,(row + 1), (col + 1), status, err, errMessage}));
      m_db.commit();
    }
    catch(Exception ex){
          log.error(ex.getMessage());
          m_db.rollback();
    }
    // An event is posted only for the first record of a file, and only while the importer's global
    // error code is not IERR_OK.
    if(errPost && DcImporter.m_err!=DMImpCode.IERR_OK)
    {
       log.trace("Post Event - DataParser:ParseError");
       EventManager em = EventManager.getEventManager();
       if(em!=null)
       {
          EventObject evt = new EventObject(m_def.m_cUser,m_def.m_cDomain,"LOGICAL","DATA_MEDIATION_ERROR",
                 "DATA_MEDIATION_ERROR","OBJECT_CREATED","LOGICAL","Data Mediation Error",
                 Integer.toString(m_def.m_nFile));
          Properties m_newPropValues = new Properties();
          m_newPropValues.put("row!String",Integer.toString(row + 1));
          m_newPropValues.put("column!String",Integer.toString(col + 1));
          m_newPropValues.put("profile_name!String",m_def.m_cProfName);
          m_newPropValues.put("db_id!String",dbid);
          m_newPropValues.put("err_code!String",Integer.toString(err));
          m_newPropValues.put("err_text!String",errMessage);
          m_newPropValues.put("type!String",Integer.toString(0));
          m_newPropValues.put("table_id!String",Integer.toString(table_id));
          m_newPropValues.put("source!String",src);
          m_newPropValues.put("destination!String",m_def.m_cTable);
          m_newPropValues.put("tran_domain!String",m_def.m_cDomain);
          m_newPropValues.put("tran_user!String",m_def.m_cUser);
          m_newPropValues.put("object_id!String",Integer.toString(m_def.m_nFile));
          try{
                evt.addDetail(null,m_newPropValues);
          }
          catch(Exception ex){
             log.error("Error adding event detail:" + ex.getMessage());
          }
          em.postEvent(evt);
       }
       else
       {
         log.info("ERROR: Event Manager is not initialized, cannot Post Event...");
       }
    }
    return err;
  }

  /**
   * The db argument is not read; this always records a generic database error at the given cell.
   */
  public int ParseError(int row,int col,DBSource db)
  {
      return ParseError(row,col,DMImpCode.IERR_DATABASE,"Data Base Error");
  }

  /**
   * These five codes are warnings: ParseError stores them with status 1 and does not count them
   * toward the error limit.
   */
  public  static boolean IsWarning(int err)
  {
    if(err==DMImpCode.IERR_VALUE_OUT_OF_RANGE || err==DMImpCode.IERR_VALUE_TOO_BIG || err==DMImpCode.IERR_FLOAT_AS_INTEGER || err==DMImpCode.IERR_LINE_EMPTY || err==DMImpCode.IERR_TOO_MANY_COLUMNS)
      return true;
    return false;
  }

  /**
   * Reads the CSV line by line into m_rows until the file ends or DcImporter.m_killed is set, then
   * sets m_vrow to the number of lines read. If the first token of the first line is "HCSV" in
   * double quotes, the file switches to quoted mode: that line and the next, the field-name line,
   * are stored as rejected rows, and in the lines after them quotes are checked and stripped.
   */
  public  void LoadCSV(InputStreamReader hFile)
  {

    BufferedReader in=new BufferedReader(hFile);

    String sep = m_def.m_cSep;
    // A separator given as "$7" stands for a plain dollar sign.
    if (sep.equalsIgnoreCase("$7"))
      sep="$";

    String lineStr = "";
    String strValue;
    int rowIndex = 0;
    int lsize=m_def.m_vField.size();
    IPField[] ipf=new IPField[lsize];
    String strLoadedValue;
    String[]stTemp;


    boolean NeumicsCSV = false;
    boolean NeumicsHeader;

    try
    {
      ipf=m_def.m_vField.toArray(ipf);
    }
    catch (Exception ex) {
        log.error("Error in loading the file: " + ex.getMessage());
        ParseError(0,0, DMImpCode.IERR_GENERAL, "Error in loading the file: " + ex.getMessage());
        try {
          in.close();
        } catch(IOException ioex){log.error(ioex.getMessage());}
        return ;
    }


    if (log.isDebugEnabled())
    {
      log.debug("Defined Field Size:" + lsize + " Profile:" + m_def.m_cProfName);
    }
    int	 tokenColCnt ;

    try
    {
     // Each line is split on the separator, escaped with a backslash so a punctuation character
     // such as | or $ is matched literally; the limit of -1 keeps trailing empty tokens, so
     // "a,,b," gives four tokens.
     while (!DcImporter.m_killed && (lineStr=in.readLine())!=null)
      {

//	Get One Row Data

	stTemp=lineStr.split("\\"+sep,-1);

	tokenColCnt=0;
        NeumicsHeader = false;
        // The OUT label lets a rejected or skipped line leave the block at once while still being
        // counted in rowIndex.
        OUT:
        {
	  m_row=rowIndex;
	  DataRow oneRow = new DataRow();
	  oneRow.m_err=false;
	  oneRow.m_value=new String[lsize];
	  oneRow.m_row=rowIndex;
	  if (NeumicsCSV)
          {
		    if (rowIndex == 1)
                    {
		      // skip the line for field names and header status
		      oneRow.m_err = true;
		      m_rows.add(oneRow);
		      rowIndex ++; 
		      break OUT; 
		    }
          }

	  if (log.isTraceEnabled())
          {
		    log.trace("Row[" + rowIndex + "] :: " + lineStr);
          }

	  int tokenIdx = 0; 
	  // Fields are filled in definition order and their m_pos1 values must increase. The token
	  // cursor only moves forward, so a field whose column was already passed runs out of tokens
	  // and is reported as too few columns.
	  for (int ImportFldIndex = 0 ; ImportFldIndex < lsize ; ImportFldIndex ++ )
	  {
                // Only fields with m_valtype 0 take a token from the line; the others keep their
                // current m_value and go straight to LoadValue.
                if(ipf[ImportFldIndex].m_valtype == 0)
                {
                  strValue = "";
	          // Moves the column counter and token index forward together until they reach the
	          // field's column. For m_pos1 = 2 from a fresh line both go from 0 to 2, and the
	          // value is then stArr[2].
	          while (ipf[ImportFldIndex].m_pos1 != tokenColCnt )
                  {
	              tokenColCnt ++;
	              if (tokenIdx < ( stTemp.length - 1 ) )
                      {
	                  tokenIdx ++;
                      }
	              else
	              {

		      	log.info("Too Few Columns in a row:" + Integer.toString(rowIndex));
		      	oneRow.m_err = true;
		      	ParseError(rowIndex,0, DMImpCode.IERR_TOO_FEW_COLUMNS, "Too Few Columns:" + lineStr);
		      	break;
	             }
          	  }
          	  // The break inside the while only leaves that loop, so this one ends the field loop
          	  // for a row already marked bad.
          	  if (oneRow.m_err)
          	  {
                      break;
          	  }

	          // The cursor is past the last token when an earlier field used it up: a required
	          // field (m_check 1) is reported as empty, any other as too few columns.
	          if (tokenIdx >= stTemp.length)
	          {
	              if(ipf[ImportFldIndex].m_check == 1)
	              {
	              	    log.debug("Field [" + ipf[ImportFldIndex].m_name + "] - Can Not be Empty!");
		    	    oneRow.m_err = true;
                            ParseError(rowIndex,ImportFldIndex,DMImpCode.IERR_VALUE_EMPTY,"Empty Field:" +lineStr);
		    	    break;
	              }
	              else
	              {
			log.debug("Too Few Columns in a row:" + Integer.toString(rowIndex));
		    	oneRow.m_err = true;
                      ParseError(rowIndex,0,DMImpCode.IERR_TOO_FEW_COLUMNS,"Too Few Columns:" +lineStr);
		    	break;
	              }
	          }
                  tokenColCnt ++;

                  // The token is taken and the cursor moves on, so the next field's search starts
                  // after this column.
                  strValue = stTemp[tokenIdx++];
                  strValue = strValue.trim();

		  if (rowIndex == 0 && tokenColCnt == 1)
                  {
			if (strValue.equals("\"HCSV\"") )
                        {			
				NeumicsHeader = true;
				NeumicsCSV = true;
                                break;
			}
		  }

			
		  ipf[ImportFldIndex].m_value = strValue;

		  // Counts the double quotes in the token. In quoted mode an odd count is a
		  // mismatched-quotes error, and a token that starts with a quote loses its first and last
		  // characters, so "\"abc\"" becomes abc.
		  int qCnt = 0;
		  boolean FoundIdx0 = false;
		  int FoundIdx = strValue.indexOf("\"", 0);
		  if (FoundIdx == 0) {
			FoundIdx0 = true;
		  }
		  while ( FoundIdx >= 0 ) 
                  {
			qCnt ++;
			FoundIdx = strValue.indexOf("\"", FoundIdx+1);
		  }
		  if (NeumicsCSV && qCnt % 2 == 1)
                  {
		   	oneRow.m_err = true;
                        ParseError(rowIndex,tokenColCnt,DMImpCode.IERR_MISMATCH_QUOTES,strValue);
		    	break;
		  }

		  if ( NeumicsCSV && FoundIdx0 )
                  {

			strValue = strValue.substring(1,strValue.length()-1);
			ipf[ImportFldIndex].m_value = strValue;
		  }

	        }

        // LoadValue returns null only when a value cannot be used, which rejects the row; warnings
        // such as truncation still give a value.
        strLoadedValue = LoadValue(ipf[ImportFldIndex]);
          oneRow.m_value[ImportFldIndex]=strLoadedValue;
              if (strLoadedValue==null)
              {
                oneRow.m_err=true;
                break;
              }
              oneRow.m_err=false;
              oneRow.m_value[ImportFldIndex]=strLoadedValue;
           }

	  // Rejected rows are still stored, so ImportData can count them as rejected.
	  if (oneRow.m_err)
	  {
	    m_rows.add(oneRow);
	    rowIndex ++;
	    break OUT;
	  }

          if (NeumicsHeader)
          {
		oneRow.m_err = true;
          }
          m_rows.add(oneRow);
          rowIndex ++;
       }
      }
      // m_vrow is set only when reading ends normally; an exception during reading leaves it at 0
      // and nothing from this file is loaded.
      m_vrow = rowIndex;
       
    }
    catch(Exception ex)
    {
     log.error(ex.getMessage());
    }
    finally
    {
      try {
        in.close();
        for (int i=0;i<lsize;i++) ipf[i]=null;
      } catch(IOException ioex){log.error(ioex.getMessage());}
    }
  }


  /**
   * Reads fixed-width lines into m_rows, cutting each m_valtype 0 field from m_pos1 through m_pos2
   * inclusive, and stops after the first line that is too short or has a blank field. A line
   * rejected only by LoadValue does not stop reading.
   */
  public void LoadFixed(InputStreamReader hFile) {
    BufferedReader in = new BufferedReader(hFile);

    String lineStr = "";

    int rowIndex = 0;

    int lsize = m_def.m_vField.size();
    IPField[] ipf = new IPField[lsize];

    try
    {
      ipf = m_def.m_vField.toArray(ipf);
    }
    catch (Exception ex) {
      log.error("Error in loading the file: " + ex.getMessage());
      ParseError(0,0,DMImpCode.IERR_GENERAL, "Error in loading the file: " + ex.getMessage());
      try { in.close(); }
      catch (IOException ioex) { log.error(ioex.getMessage()); }
      return;
    }
    // Goes false on the first short line or blank field; the do-while then stops after storing
    // that line as a rejected row.
    boolean noErrInput = true;
    try {
      // the first line has to be read before it can be parsed
      if (DcImporter.m_killed || (lineStr = in.readLine()) == null) {
        return;
      }
      // A do-while is used because the first line was already read by the check above.
      do
      {
        m_row = rowIndex;
        DataRow oneRow = new DataRow();
        oneRow.m_value = new String[lsize];
        oneRow.m_row = rowIndex;

        for (int colIndex = 0; colIndex < lsize; colIndex++)
        {
          // Fields with a negative m_pos1, or with m_valtype other than 0, are not cut from the
          // line and keep their current m_value.
          if ((ipf[colIndex].m_pos1 >= 0) && (ipf[colIndex].m_valtype == 0))
          {
            try
            {
              // m_pos2 is an inclusive end, hence the +1: m_pos1 = 0 and m_pos2 = 4 take the first
              // five characters.
              ipf[colIndex].m_value = lineStr.substring(ipf[colIndex].m_pos1, 
                ipf[colIndex].m_pos2 + 1);
            }
            catch (IndexOutOfBoundsException idxEx)
            {
              oneRow.m_err = true;
              ParseError(rowIndex, colIndex, 
                DMImpCode.IERR_TOO_FEW_COLUMNS, "Too Few Columns: " + lineStr);
              noErrInput = false;
              break;
            }
          }
          // A field that ends up null or all blank is reported as too few columns and ends the
          // whole read, whatever its m_check is.
          if ((ipf[colIndex].m_value == null) || 
            (ipf[colIndex].m_value.trim().length() == 0)) {
            oneRow.m_err = true;
            ParseError(rowIndex, colIndex, 
              DMImpCode.IERR_TOO_FEW_COLUMNS, "Too Few Columns: " + lineStr);
            noErrInput = false;
            break;
          }
          else {
            String strLoadedValue = LoadValue(ipf[colIndex]);
            oneRow.m_value[colIndex] = strLoadedValue;
            if (strLoadedValue == null) {
              oneRow.m_err = true;

              break;
            }
            oneRow.m_err = false;
          }
        }
        m_rows.add(oneRow);
        rowIndex++;

        // The kill flag is checked after every line, so a stop request still keeps the line just
        // parsed.
        if ((DcImporter.m_killed)) {
          break; }
        if (!(noErrInput)) {
          break;
        }
      }
      while ((lineStr = in.readLine()) != null);
      // An empty file returns before this point, so m_vrow keeps the 0 set by LoadData.
      m_vrow = rowIndex;
    }
    catch (Exception ex) {
      log.error(ex.getMessage());
    }
    finally {
      try { in.close(); }
      catch (IOException ioex) { log.error(ioex.getMessage()); } 
    }
  }

/**
 * Reads rows from another database into m_rows over a connection of its own, which is always
 * disconnected at the end. For input type 2 the query is built from the field column names; for
 * type 3 the filter text is the query itself.
 */
public void LoadTable()
{
    log.debug("LoadTable:" + m_def.m_cdb_id);
    DBSource db = new DBSource();
    String errText;
    Iterator itr;
    String sql;
    int i,r;
    boolean isNullError;
    try {
      db.connect(m_def.m_cdb_id, "");
      // For source type 1 the session date format is set to year/month/day with a 24-hour time
      // before querying.
      if(db.getType() == 1)
      {
        db.executeUpdate("alter session set nls_date_format = 'yyyy/mm/dd HH24:MI:SS'");
        db.setForceCase(2);
        db.commit();
      }
    int lsize = m_def.m_vField.size();
    IPField[] ipf = new IPField[lsize];
    try
    {
      ipf = m_def.m_vField.toArray(ipf);
    }
    catch (Exception ex)
    {
      log.error("Error in loading the table: " + ex.getMessage());
      ParseError(0, 0, DMImpCode.IERR_GENERAL, "Error in loading the table: " + ex.getMessage());
      return;
    }


    // Builds "select a, b from T" from the m_value of every m_valtype 0 field. A filter such as
    // "x=1" gets " where " added in front, but one that already starts with lowercase "where" is
    // used as written.
    if (m_def.m_nInputType == 2)
    {
      sql = "select ";
      for (i = 0; i < lsize; i++)
      {
        if (ipf[i].m_valtype != 0)
          continue;
        if (!sql.equals("select "))
          sql = sql + ", ";
        sql = sql + ipf[i].m_value;
      }

      sql = sql + " from " + m_def.m_cSrcTable;
      if (m_def.m_cFilter.length() > 0)
      {
        m_def.m_cFilter = m_def.m_cFilter.trim();
        if (!m_def.m_cFilter.startsWith("where"))
          sql = sql + " where ";
        else sql = sql + " ";
        sql = sql + m_def.m_cFilter;
      }
      
    }
    else {
      // The filter is the full query here, with all newlines, carriage returns and tabs removed.
      sql = m_def.m_cFilter;
      sql = sql.trim().replaceAll("\n","");
      sql = sql.replaceAll("\r","");
      sql = sql.replaceAll("\t","");
    }
    String[] fieldNames;
      r = 0;
      itr = db.executeQuery(sql);
      // Column names are lowercased to match the keys used to read values from each DBObject.
      fieldNames = new String[lsize];
      for (i = 0; i < lsize; i++)
      {
        fieldNames[i] = ipf[i].m_value.toLowerCase();
      }
      log.trace("size="+Integer.toString(lsize));
      for (i = 0; i < lsize; i++)
      {
        log.trace(""+Integer.toString(i)+"/"+Integer.toString(lsize)+" "+fieldNames[i]);
      }

      // Each result row becomes one DataRow indexed by r; m_row is kept in step so errors raised
      // by LoadValue point at this row.
      while ((itr.hasNext()) && (!(DcImporter.m_killed))) {
        log.trace("processing row:"+Integer.toString(r));
        m_row = r;
        DataRow oneRow = new DataRow();
        oneRow.m_value = new String[lsize];
        oneRow.m_row = r;
        DBObject dbobj = (DBObject)itr.next();

        for (i = 0; i < lsize; i++)
        {
          // Only m_valtype 0 fields are read from the result; the value is turned into text
          // according to the field type before it is checked.
          if (ipf[i].m_valtype == 0)
          {
          log.trace("processing col:"+Integer.toString(i)+" data type="+ipf[i].m_type);
          switch (ipf[i].m_type)
          {
          case DMImpCode.FIELD_CHAR: 
            ipf[i].m_value = dbobj.getString(fieldNames[i], ""); break;
          case DMImpCode.FIELD_INTEGER:
            ipf[i].m_value = Integer.toString(dbobj.getInteger(fieldNames[i])); break;
          case DMImpCode.FIELD_BINARY:
            ipf[i].m_value = Util.convertBytesToString((byte[])dbobj.get(fieldNames[i])); break;
          case DMImpCode.FIELD_DATE:
            {
              // A non-null date is written as yyyy/MM/dd HH:mm:ss and the field's format is
              // overwritten to match, so ParseDate can read it back; a null date leaves the value
              // null.
              CADate cdate=dbobj.getDate(fieldNames[i]);
              if (cdate==null)
              {
                ipf[i].m_value = null;
                break;
              }
              ipf[i].m_value = cdate.toString("yyyy/MM/dd HH:mm:ss");
              ipf[i].m_format="YYYY/MM/DD HH:MI:SS";
              break;
            }
        case DMImpCode.FIELD_FLOAT:
        case DMImpCode.FIELD_DECIMAL:
        case DMImpCode.FIELD_DOUBLE:
          ipf[i].m_value = Double.toString(dbobj.getDouble(fieldNames[i])); break; 
        default:
          ipf[i].m_value = dbobj.getString(fieldNames[i], "");
        }
          }

          log.trace("loading value for col:"+Integer.toString(i));
          String strLoadedValue=null;
          isNullError = true;

          // A null value rejects the row when the field is required (m_check 1) or range-checked
          // (m_check 2); otherwise null is stored as is and the row stays valid.
          if (ipf[i].m_value == null)
          {
            if (ipf[i].m_check == 1) {
              isNullError = true;
              ParseError(m_row, ipf[i].m_pos1, DMImpCode.IERR_VALUE_EMPTY, "Empty Field:" + ipf[i].m_name);
              oneRow.m_err = true;
              break;
             
            }
            if (ipf[i].m_check == 2)
            {
              isNullError = true;
              
              ParseError(m_row, ipf[i].m_pos1, 109, "Empty Field:" + ipf[i].m_name);
              oneRow.m_err = true;
              break;
            }
            isNullError = false;
          }
          else																			
          {
        // Any non-null value goes through the same checks and conversion as file input.
        strLoadedValue = LoadValue(ipf[i]);
          }

        oneRow.m_value[i] = strLoadedValue;

        // The row stays valid if the value was an allowed null or LoadValue returned a value;
        // otherwise it is rejected and the rest of its fields are skipped.
        if ((!(isNullError)) || (strLoadedValue != null)) {
          oneRow.m_err = false;
        }
        else {
          oneRow.m_err = true;

          break;
        }
      }
        m_rows.add(oneRow);
        r++;
      }
      db.commit();

      // Set only after every row is read and committed; any exception leaves m_vrow at 0, so the
      // rows read before it are not imported.
      m_vrow = r;
    }
    catch (Exception ex)
    {
      errText = "Error in loading data from database:" + m_def.m_cdb_id + ex.getMessage();
      // A failure anywhere, including the connection or the query, is rolled back and recorded at
      // row 0, column 0.
      db.rollback();
      log.error(errText);
      ParseError(0, 0, DMImpCode.IERR_DATABASE, errText);
      return;
    }
    finally {
      db.disconnect();
    }
  }
  public DBSource createDBSource(String dbid)
  {
    DBSource db=null;
    return db;
  }

  /**
   * Checks one field value by its m_type and m_check and returns the text to store. Any problem is
   * recorded with ParseError, and after that the current value is still returned. So a failed
   * number or date parse returns null and rejects the row, while an out-of-range value, which
   * IsWarning treats as a warning, is returned and loaded.
   */
  public String LoadValue(IPField f)
  {
          int err=DMImpCode.IERR_OK;
          String   value=f.m_value;
          String dmt_chk_val1 = ""; 
          String dmt_chk_val2 = ""; 
          String text = "";
          String fmt=f.m_format;
          CADate   date_m_chk_value1,date_m_chk_value2;
          
          String date_string_m_chk_value1 = "";
          String date_string_m_chk_value2 = "";
          boolean lt=true;
          int ftype=f.m_type;
          date_m_chk_value1=date_m_chk_value2=null;


          log.trace("loading a value to process...ftype:"+Integer.toString(ftype) + " fmt:"+fmt +" value:"+value);

          // A required field (m_check 1) that is null or empty skips every type branch through
          // ftype -1 and is reported as empty.
          if ( f.m_check == 1 && (value==null || value.length()<1) )
          {
            log.debug("Into LoadValue :null values:" + value);
            text = "Empty Field:" + f.m_name;
            ftype = -1;
            err = DMImpCode.IERR_VALUE_EMPTY;
          }

          switch(ftype)
          {
            case -1 :
              break;
            case DMImpCode.FIELD_CHAR  :

              // A blank character value is reported as empty when required, or as out of range
              // when m_check is 2, and the value is returned unchanged.
              if(value==null || value.trim().length()==0)
              {

                if ( f.m_check == 1 )
                {
                  err = DMImpCode.IERR_VALUE_EMPTY;
                }
                
                if (f.m_check == 2)
                {
                  err = DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                } 

                break;
              }


              value=value.trim();
              // A value longer than m_size is recorded as a warning and cut: with m_size 5,
              // "abcdefg" becomes "abcde".
              if (value!=null && value.length()>f.m_size ) {
                ParseError(m_row,f.m_pos1,DMImpCode.IERR_VALUE_TOO_BIG,value);
                value=value.substring(0,f.m_size);
              }
              
              // For m_check 2 the range bounds are compared as strings, so the order is
              // lexicographic, not numeric.
              if (f.m_check == 2 ) 
              {
                if(value.compareTo(f.m_chk_value1)<0)
                {
                  err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                }
                else if(value.compareTo(f.m_chk_value2)>0)
                {
                  err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                  lt=false;
                }
              }
              if (err == DMImpCode.IERR_OK)
              {
                value = value.replaceAll("\"","\\\"");
                // Single quotes are doubled, so O'Brien becomes O''Brien; LookupValues and
                // lookupParam undo this before comparing with database values.
                value = value.replaceAll("'","''");
              }

              break;
            // Integers are checked by ParseNumber. For m_check 2 the result, with Unicode
            // separator characters removed, is compared with bounds read with Integer.parseInt:
            // with bounds 1 and 10, a value of 12 sets lt false and the message becomes " > 10".
            case DMImpCode.FIELD_INTEGER  :
              {
				
          if(value==null || value.trim().length()==0)
          {
                err = DMImpCode.IERR_BAD_NUMBER;
                break;
          }
				
          value=value.trim();
          value=ParseNumber(f,value);
          if (value==null) 
          {
            err=DMImpCode.IERR_BAD_NUMBER;
            break;
          }

          if (f.m_check == 2) // Value out of range
          {
                double nv=Double.parseDouble(value.replaceAll("\\p{Z}",""));
                if(nv<Integer.parseInt(f.m_chk_value1))
                {
                  err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                }
                else if(nv>Integer.parseInt(f.m_chk_value2))
                {
                  err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                  lt=false;
                }
          }
             }
              break;
            case DMImpCode.FIELD_DATE  :
          {
            // A field without a format uses "YYYY/MM/DD HH24:MI:SS"; ParseDate returns the date as
            // MM/dd/yyyy HH:mm:ss, or null when it does not match.
            if (fmt==null || fmt.equals("")) 
            {
              fmt="YYYY/MM/DD HH24:MI:SS";
              log.trace("Set to Default Date Format:"+fmt.toString());
            }

            if ( value==null || value.trim().equals("") )
            {
                if ( f.m_check == 1 )
                    err = DMImpCode.IERR_VALUE_EMPTY;
                if (f.m_check == 2)
                    err = DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                break;
            }
           value = ParseDate(f,fmt,value);
            
            if (value==null) 
            {
              text = text + " -> "  + fmt;
              err=DMImpCode.IERR_BAD_DATETIME;
              break;
            }
            else if (value.equals("null"))
            {
              return "null";
            }

           // The bounds are passed through localToGmt and read as yyyy/MM/dd HH:mm:ss. If anything
           // here throws, it is only logged and the value is accepted.
           if (f.m_check == 2) // Value out of range
           {
            try{
              CADate date_value =  new CADate(value,"MM/dd/yyyy HH:mm:ss");
              dmt_chk_val1 = localToGmt(f.m_chk_value1);
              dmt_chk_val2 = localToGmt(f.m_chk_value2);
              date_m_chk_value1=new CADate(dmt_chk_val1,"yyyy/MM/dd HH:mm:ss");
              date_m_chk_value2=new CADate(dmt_chk_val2,"yyyy/MM/dd HH:mm:ss");
              if(date_value.compareTo(date_m_chk_value1,false)<0)
              {
       
                err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                date_string_m_chk_value1 = date_m_chk_value1.toString("yyyy/MM/dd HH:mm:ss");
              }
              else if(date_value.compareTo(date_m_chk_value2,false)>0)
              {
                err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                lt=false;
                date_string_m_chk_value2 = date_m_chk_value2.toString("yyyy/MM/dd HH:mm:ss");
              }
            }catch (Exception e ){ log.error("Date Range Check",e);}
           }

            break;
	   }
            case DMImpCode.FIELD_BINARY  :
                if(value==null)
                {
                  if(f.m_check==2)
                    err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                  if(f.m_check == 1)
                    err = DMImpCode.IERR_VALUE_EMPTY;
                  break;
                }
                // The text may be up to twice m_size characters long; with m_size 4, a
                // 10-character value is recorded as too big and cut to 8.
                if (value.length()>f.m_size*2) {
                  ParseError(m_row,f.m_pos1,DMImpCode.IERR_VALUE_TOO_BIG,value);
                  value=value.substring(0,f.m_size*2);
                }
                if (f.m_check == 2) // Value out of range
                {
                      if(value.compareTo(f.m_chk_value1)<0)
                      {
                        err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                      }
                      else if(value.compareTo(f.m_chk_value2)>0)
                      {
                        err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
                        lt=false;
                      }
                }
                break;
            // Float, decimal, double and any other type go through ParseNumber, with the range
            // bounds read as doubles.
            default:
				
        if(value==null || value.trim().length()==0)
					{
                err = DMImpCode.IERR_BAD_NUMBER;
                break;
					}
				
					value=value.trim();
					value=ParseNumber(f,value);
					if (value==null) 
					{
						err=DMImpCode.IERR_BAD_NUMBER;
						break;
					}
					if (f.m_check == 2) // Value out of range
					{
						
							double fv=Double.parseDouble(value);
              if(fv<Double.parseDouble(f.m_chk_value1))
              {
                err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
              }
              else if(fv>Double.parseDouble(f.m_chk_value2))
              {
        				err=DMImpCode.IERR_VALUE_OUT_OF_RANGE;
        				lt=false;
              }
					}
					
          }
          // Only IERR_OK returns early. Every other code falls through to the ParseError call
          // below, and out-of-range adds the violated bound to the message text.
          switch(err)
          {
            case DMImpCode.IERR_OK:
              return value;
            case DMImpCode.IERR_BAD_NUMBER:
    	    	  
            case DMImpCode.IERR_VALUE_EMPTY:
              break;
            case DMImpCode.IERR_BAD_DATETIME:
              break;
            case DMImpCode.IERR_VALUE_OUT_OF_RANGE:
            	
              // lt stays true when the value was below the lower bound, so the message shows " < "
              // and the lower bound; otherwise " > " and the upper bound. Dates show the converted
              // bound.
              if (lt)	{
                text = text + " < ";
                if (ftype == DMImpCode.FIELD_DATE) 
                {
                  text = text + date_string_m_chk_value1;
                } 
                else 
                {
                  text = text +f.m_chk_value1;
                }
              }
              else {
                text = text + " > ";
                  if (ftype == DMImpCode.FIELD_DATE)
                  {
                    text = text + date_string_m_chk_value2;
                  }
                  else
                  {
                    text = text +f.m_chk_value2;
                  }
               }
                break;
          }
          
          
          ParseError(m_row,f.m_pos1,err,text);
          return value;
  }


  /**
   * Returns the text with group separators removed if it looks like a number, or null if it does
   * not. The text must hold at least one character, since the first one is read without a check.
   */
  public  String ParseNumber(IPField f,String value)
  {
    boolean dot=false;
    boolean bch=false;
    boolean exp=false;

    char oneChar;

    // For m_ftype_id 11 with a format, the value is read as a date and returned as whole seconds,
    // the date's millisecond value divided by 1000.
    if(f.m_ftype_id==11 && f.m_format != null && f.m_format != "")
    {
      IPField fcopy = new IPField();
      // fcopy ends up as f itself, so f's type id is switched to 4 during the ParseDate call,
      // which also folds the date into m_minDate/m_maxDate, and then set back to 11.
      fcopy = f;
      fcopy.m_ftype_id = 4;
      value = ParseDate(fcopy,f.m_format,value);
      fcopy.m_ftype_id = 11;
      log.trace("Input Date:" + value);
      if(value!=null)
      {
        CADate inputdate = new CADate(value,"MM/dd/yyyy HH:mm:ss");
        fcopy.m_ftype_id=11;
        long utcdate = inputdate.getTimeInMillis()/1000L;
        value = Long.toString(utcdate);
        log.trace("UTC:" + value);
      }
      return value;
    }

    // "1,234.5" becomes "1234.5" before it is scanned.
    value = value.replaceAll(m_numsep,"");

    if (value == null)  return null;
    value = value.trim();
    oneChar=value.charAt(0);
    int startIdx = 0;
    // One leading sign is allowed; the scan then begins after it.
    if (oneChar=='+' || oneChar=='-')
    {
        startIdx = 1;
    }
    for (int i = startIdx; i<value.length() ; i++)
    {
      oneChar=value.charAt(i);
      // A second decimal point makes the text invalid: "1.2.3" returns null.
      if (oneChar==m_numdec)
      {
        if (dot)
        {
          bch=true;
          break;
        }
        dot=true;
      }
      else if (oneChar=='E')
      {
    	  if (exp)
          {
    		  bch = true;
    		  break;
          }    		  
    	  // Only an uppercase E starts an exponent, at most once, and a sign directly after it is
    	  // skipped.
    	  exp = true;
    	  if (value.charAt(i+1) == '+' || value.charAt(i+1) == '-')
    		  i++;
      }
      else if(!Character.isSpaceChar(oneChar) && !Character.isDigit(oneChar))
      {
        bch=true;
        break;
      }
    }
    if (bch)
        return null;
    // A decimal point in an integer field is only a warning, and the text is returned unchanged.
    if (dot && f.m_type==DMImpCode.FIELD_INTEGER)
        ParseError(m_row,f.m_pos1,DMImpCode.IERR_FLOAT_AS_INTEGER,value);
    return value;
  }

  
  /**
   * Reads val against fmt token by token and returns it as MM/dd/yyyy HH:mm:ss. It returns null
   * when the text does not match the format, a part is out of range or any step throws, and it
   * returns the text "null" when val is empty.
   */
  public String ParseDate(IPField f,String fmt,String val)
  {
    if(fmt != null) 
    {
        int idx = fmt.indexOf(" ");
        // A format that has a space and a time written as "hh:mm" in any case keeps its case,
        // because below lowercase "mm" means minutes and uppercase "MM" means month; any other
        // format is uppercased.
        if(idx > 0 && fmt.toLowerCase().indexOf("hh:mm") > 0)
        {
        } else {
            fmt = fmt.toUpperCase();
        }
    }
    log.trace("Date Format:"+ fmt + " Value:" + val);
    if (val==null || val.length()==0)	return "null";

    int i;
    int tm_year=-1;
    int tm_mon=-1;
    int tm_mday=-1;
    int tm_hour=-1;
    int tm_min=-1;
    int tm_sec=-1;
    int tm_millisecond=-1;

    boolean tm_hour_fmt=false;
    boolean tm_min_fmt=false;
    boolean tm_sec_fmt=false;
    boolean tm_millisecond_fmt=false;

    try
    {
      // Each pass reads one token from the front of fmt and the matching characters of val (fidx
      // and idx), then cuts both; the loop ends when either is used up.
      while (fmt!=null && val !=null && val.length()>0 && fmt.length()>0)
      {
	int max=0;
	int idx=0;
	int fidx=0;
        // The order of these tests matters: YYYY before YY, HH24 before HH, MIN before MI, and MI
        // and MSS before the month test, so a longer token is never read as a shorter one.
        if (fmt.startsWith("YYYY") || fmt.startsWith("yyyy")){
          tm_year=Integer.parseInt(val.substring(idx,idx+4));
          fidx+=4;
          idx+=4;
        }
        else if (fmt.startsWith("YY") || fmt.startsWith("yy")){
          tm_year=Integer.parseInt(val.substring(idx,idx+2));
          // Two-digit years from 00 to 69 go into the 2000s and 70 to 99 into the 1900s.
          if (tm_year<70) tm_year+=2000;
          else tm_year+=1900;
          fidx+=2;
          idx+=2;
        }
        else if (fmt.startsWith("mm"))
        {
          {
            // Lowercase "mm" is read here as minutes; in uppercased formats minutes must be
            // written as MI.
            tm_min=Integer.parseInt(val.substring(idx,idx+2));
            fidx+=2;
            idx+=2;
            tm_min_fmt=true;
          }
        }	else if (fmt.startsWith("DD") || fmt.startsWith("dd")){
          tm_mday=Integer.parseInt(val.substring(idx,idx+2));
          fidx+=2;
          idx+=2;
        }
        else if (fmt.startsWith("D") || fmt.startsWith("d")){
          tm_mday=Integer.parseInt(val.substring(idx,idx+1));
          fidx+=1;
          idx+=1;
        }
        else if (fmt.startsWith("HH24") || fmt.startsWith("hh24")){
          // HH24 uses four format characters but only two value digits.
          tm_hour=Integer.parseInt(val.substring(idx,idx+2));
          fidx+=4;
          idx+=2;
          tm_hour_fmt = true;
        }
        else if (fmt.startsWith("HH") || fmt.startsWith("hh")){
          tm_hour=Integer.parseInt(val.substring(idx,idx+2));
          fidx+=2;
          idx+=2;
          tm_hour_fmt = true;
        }

        else if (fmt.startsWith("MIN")){
          tm_min=Integer.parseInt(val.substring(idx,idx+2));
          fidx+=3;
          idx+=2;
          tm_min_fmt=true;
        }
        else if (fmt.startsWith("MI") || fmt.startsWith("mi")){
          tm_min=Integer.parseInt(val.substring(idx,idx+2));
          fidx+=2;
          idx+=2;
          tm_min_fmt=true;
          }
          else if (fmt.startsWith("SS") || fmt.startsWith("ss")){
            tm_sec=Integer.parseInt(val.substring(idx,idx+2));
            fidx+=2;
            idx+=2;
            tm_sec_fmt=true;
          }
          else if (fmt.startsWith("MSS")){
	    					
            // MSS reads every digit that follows. Six digits are treated as microseconds and
            // divided by 1000, so 123456 becomes 123.
            for (i=idx;i<val.length();i++)
            {
              if (!Character.isDigit(val.charAt(i))) break;
              max++;
            }
            tm_millisecond=Integer.parseInt(val.substring(idx,idx+max));
            tm_millisecond_fmt=true;
            fidx+=3;
            idx+=max;
            if (max==6)
              tm_millisecond=tm_millisecond/1000;
	    					
	}
	else if (fmt.startsWith("AMPM"))
	{//AMPM
	   fidx+=4;
	   // PM adds 12 to hours below 13 and takes 12 off again if that reaches 24, so 3 PM becomes
	   // 15 and 12 PM stays 12; 12 AM becomes 0.
	   if (val.toUpperCase().startsWith("PM"))
	   {

	      if (tm_hour<13)
	      {
		 tm_hour+=12;
		 if (tm_hour>=24) 
                 {
                     tm_hour-=12;
                 }
		 idx+=2;
	      }
	   }
	   else if  (val.toUpperCase().startsWith("AM"))
	   {
	      if (tm_hour==12) tm_hour=0;
	      idx+=2;
	   }
	   else
	   {
	      return null;
	   }
        }
        else if (fmt.startsWith("MM") || fmt.startsWith("M"))
        {//MM
           
          // M and MM are handled the same for digits: exactly two value digits are always read.
          if (fmt.startsWith("MM"))
          {
            fidx+=2;
          }
          else 
          {
            fidx+=1;
          }
          if (!Character.isDigit(val.charAt(idx)))
          {
            // A month name must be one of the three-letter lowercase abbreviations at the front of
            // the remaining text; anything else returns null.
            for (i=0;i<12;i++)
            {
              if (val.startsWith(m_mon[i]))
              {
                tm_mon=i+1;
                break;
              }
            }
            if (tm_mon==-1) return null;
            idx+=3;
          }
          else
          {
            String sMon = val.substring(idx,idx+2);
            tm_mon=Integer.parseInt(sMon);
            idx+=2;
          }
        }
        else 
        {  
          // Any other format character takes one character from each side. A '/' in the format
          // accepts '-' or '/' in the value, and anything else there returns null; other
          // separators such as space or ':' accept any character.
          if (fmt.charAt(fidx)=='/' && val.charAt(idx) != '-')
          {//For any separator
            if (fmt.charAt(fidx)!=val.charAt(idx)) 
            {
              return null;
            }
          }

          fidx++;
          idx++;
        }

        fmt=fmt.substring(fidx);
        val=val.substring(idx);
	// Before a lettered token other than AMPM, the remaining value must begin with a digit, or the
	// date is rejected.
	if (val.length()>0 && fmt.length()>0 && !fmt.trim().startsWith("AMPM") )
        {
          if  (Character.isLetter(fmt.charAt(0)) && !Character.isDigit(val.charAt(0)))
          {
            return null;
          }
        }
      }
      // value and format must both be used up completely
      if (val.length()>0 || fmt.length()>0)
      {
        return null;
      }
    }
    catch (Exception ex)
    {
       log.error("Error in parsing date: " + ex.getMessage(), ex);
      return null;
    }

    // Time parts missing from the format default to 0; they are range-checked below only when the
    // format has them.
    if (!tm_hour_fmt) tm_hour=0;
    if (!tm_min_fmt) tm_min=0;
    if (!tm_sec_fmt) tm_sec=0;
    if (!tm_millisecond_fmt) 
    {
        tm_millisecond=0;
    }

    if (tm_year==-1) 
    {
       return null;
    }
    if (tm_mon<1 || tm_mon>12)
    {
       return null;
    }
    // The day is checked only against 1 to 31, not against the length of the month.
    if (tm_mday<1 || tm_mday>31)
    {
       return null;
    }
    if (tm_hour_fmt)
    {
      if (tm_hour<0 || tm_hour>23)
      {
        return null;
      }
    }
    if (tm_min_fmt)
    {
      if (tm_min<0 || tm_min>59)
      {
        return null;
      }
     }
    if (tm_sec_fmt)
    {
      if (tm_sec<0 || tm_sec>59)
      {
        return null;
      }
     }
    if (tm_millisecond_fmt)
    {
      if (tm_millisecond<0 || tm_millisecond>999)
      {
        return null;
      }
     }
    
    // asDateFormat pads each part to two digits, so month 3 is written as 03.
    String dateVal = asDateFormat(Integer.toString(tm_mon))+"/"+
                     asDateFormat(Integer.toString(tm_mday))+"/"+
                     Integer.toString(tm_year)+" "+
                     asDateFormat(Integer.toString(tm_hour))+":"+
                     asDateFormat(Integer.toString(tm_min))+":"+
                     asDateFormat(Integer.toString(tm_sec));

     // Only when the format has milliseconds and the database is of type 2 are milliseconds turned
     // on in CADate, set on the GMT date and added to the returned text after a dot.
     if(tm_millisecond_fmt && m_db.getType() == 2)
     { // set flag for date parsing to account for milliseconds
          CADate.setUseMilliseconds(true);
     }
  
     CADate dateValgmt = new CADate(dateVal, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
     if (tm_millisecond_fmt && m_db.getType() == 2)
     {
          dateValgmt.set(14, tm_millisecond);
          dateVal=dateVal + "." + tm_millisecond; 
     }

    // Only fields with m_ftype_id 4 widen the run's date span.
    if (f.m_ftype_id==4)
    {
      if(m_minDate == null || dateValgmt.compareTo(m_minDate)<0 )
      {
        m_minDate = dateValgmt;
      }
      if(m_maxDate == null || dateValgmt.compareTo(m_maxDate)>0 )
      {
        m_maxDate = dateValgmt;
      }
    }
    return dateVal;
  }

  /**
   * Pads a one-character number with a leading zero, so "7" becomes "07"; longer text is returned
   * unchanged.
   */
  private String asDateFormat(String s)
  {
      if(s.length()<2) s="0"+s;
      return s;
  }





  /**
   * Runs lookups for fields with m_check 3 or 4 first, then sends each valid row among the first
   * m_vrow rows to m_out and updates the definition's loaded and rejected counts. It returns the
   * plugin's End result, or false when a lookup fails.
   */
  public boolean ImportData()
  {
    // Nothing was read, so there is nothing to send to the plugin.
    if(m_vrow==0) return true;
    Iterator itr=m_def.m_vField.iterator();
    IPField ipf;
    while (itr.hasNext())
    {
      ipf=(IPField)itr.next();
      switch(ipf.m_check)
      {
        case 3:
        case 4:
          if (!LookupValues(ipf))
          {
            // A failed lookup query stops the import before any row reaches the plugin.
            m_vrow=0;
            return false;
          }
        default:
          break;
      }
    }
    boolean rc=true;

    DataRow[] m_rowsArr=new DataRow[m_rows.size()];
    m_rowsArr=(DataRow[])m_rows.toArray(m_rowsArr);
    // Only the first m_vrow rows are sent; LookupValues may have lowered this count to end at the
    // first row with no lookup match.
    for (int n=0;n<m_vrow;n++)
    {
      if (m_rowsArr[n].m_err)
      {
        m_def.m_rejected++;
      }
      else if (!(rc=m_out.Load(m_rowsArr[n].m_value)))
      {
    	  // A row the plugin refuses is counted as rejected; once the error limit is passed, the
    	  // rest of the rows are not sent.
    	  ParseError(m_rowsArr[n].m_row,0,DMImpCode.IERR_GENERAL,m_out.GetError());
          m_def.m_rejected++;
          if(isMaxErrors()) break;
      }
      else
      {
        m_def.m_loaded++;
      }
    }

    // A final Load with null follows the last row, and its failure is recorded as a general error.
    if(!m_out.Load(null))
    {
      ParseError(0,0,DMImpCode.IERR_GENERAL,m_out.GetError());
    }
    // The returned status comes from End, which replaces any failure recorded in the row loop.
    if(!(rc=m_out.End()))
    {
      log.info("Error in the last bulk commit");
    }
    m_vrow=0;
    for(int i=0;i<m_rowsArr.length;i++) m_rowsArr[i]=null ;
    return rc;
  }


  /**
   * Checks the field at column f.m_col of every row against a lookup table in a single query. For
   * m_check 4 it also replaces each value with the second column of the matching lookup row. It
   * returns false only on a connection or query error; a value with no match rejects its row and
   * returns true.
   */
  public  boolean LookupValues(IPField f)
  {
    HashMap lkmap=new HashMap();
    DBSource db=null;
   
    String table="";
    int n;
    String v;
    String errText;
    String sql;
    
    try
    {
      // m_chk_value1 is either a table name, which uses m_db, or "dbid.table"; the id "mdb" also
      // uses m_db, and any other id opens a connection that finally closes.
      n = f.m_chk_value1.indexOf('.');
      if (n<0)
      {
      	table = f.m_chk_value1;
       db=m_db;
       log.trace("Lookup Table:"+table);
      }
      else
      {
        String dbID=f.m_chk_value1.substring(0,n);
        table=f.m_chk_value1.substring(n+1);
        if(dbID.equals("mdb")) db=m_db;
       	else
        {
          db=new DBSource();
          try{db.connect(dbID,"");}
          catch(Exception ex)
          {
            errText="Error in connecting to the database:" + dbID + " table:" +table +" " +ex.getMessage();
            log.error( errText);
            ParseError(0,0,DMImpCode.IERR_DATABASE,errText);
            db.disconnect();
            return false;
          }
        }
        log.debug("DB:" +dbID+"Lookup Table:"+table);
      }
      // Builds "select distinct key[, mapped] from table where key in (?, ?...)" with one
      // placeholder per distinct trimmed value; for example rows A, B, A give two placeholders.
      sql="select distinct " + f.m_chk_value2;
      if (f.m_check==4) sql+=", " + f.m_chk_value3;
      sql=sql + " from " + table;
      sql=sql + " where " + f.m_chk_value2 + " in (";
      boolean sep=false;
      int row=0;
      ArrayList params=new ArrayList();
      DataRow[] dRows=new DataRow[m_rows.size()];
      try
      {
       dRows=(DataRow[])m_rows.toArray(dRows);
      }
       catch (Exception ex)
       {
          log.error("Error:"+ex.getMessage());
       }

      v="";
      for (row=0 ;row<m_vrow;row++)
      {
        if (dRows[row].m_value[f.m_col]==null) continue;
        v=dRows[row].m_value[f.m_col].trim();
        if (!lkmap.containsKey(v))
        {
          if (sep) sql+=", "; else sep=true;
          sql+="?";
          // lkmap is used only as a set of values already added; lookupParam turns each value into
          // the parameter sent to the query.
          params.add(lookupParam(f,v));
          lkmap.put(v,null);
        }
      }

      if(lkmap.size()>0)
      {
        lkmap.clear();
        // The new map is inserted at index m_col, so the get(m_col) calls below return it.
        m_lookup.add(f.m_col,new HashMap());

        sql+=")";
        // m_chk_value4, when not empty, is added to the query as one more condition.
        if(f.m_chk_value4.length()>0)
          sql+=" and " + f.m_chk_value4;

	try{
          Iterator itr=db.executeQuery(sql,params.toArray());
          while (itr.hasNext())
          {
            DBObject obj=(DBObject)itr.next();
            // Keys are the trimmed first column. With m_check 4 the value is the trimmed second
            // column; otherwise it is an empty string.
            String key=obj.get(0).toString().trim();
            String val="";
            if(f.m_check==4)
            {
              val=obj.get(1).toString();
              if (val!=null)
              {
                val=val.trim();
              }
            }
            ((HashMap)m_lookup.get(f.m_col)).put(key,val);
          }
          db.commit();
        }
        catch (Exception ex)
        {
          db.rollback();
          errText = "Error in looking up :" + f.m_chk_value1 + " - "+ ex.getMessage();
          log.error( errText);
          ParseError(0,0,DMImpCode.IERR_DATABASE,errText);
          return false;
        }
      }
      for (row=0 ;row<m_vrow;row++)
      {
        if (dRows[row].m_value[f.m_col]==null) continue;
        v=dRows[row].m_value[f.m_col].trim();
        // The quote escaping done by LoadValue is undone, so O''Brien is looked up as O'Brien.
        v = v.replaceAll("\\\"","\"");
        v = v.replaceAll("''","'");
        // The first value with no match is recorded and its row rejected, m_vrow is cut to end
        // with that row, and no later rows are checked or replaced. With m_check 4, a matched
        // value is replaced by its mapped text.
        if (!((HashMap)m_lookup.get(f.m_col)).containsKey(v))
        {
          ParseError(dRows[row].m_row,f.m_pos1,DMImpCode.IERR_NO_LOOKUP_VALUE,v);
          dRows[row].m_err=true;
          m_vrow=row+1;
          return true;
        }
        if (f.m_check==4)
          dRows[row].m_value[f.m_col]=(String) ((HashMap)m_lookup.get(f.m_col)).get(v);
      }
      return true;
    }
    catch (Exception ex)
    {
      errText = "Error in looking up :" + f.m_chk_value1 + " - "  +ex.getMessage();
      log.error( errText);
      ParseError(0,0,DMImpCode.IERR_DATABASE,errText);
      return false;
    }
    finally
    {
      if (db!=null && db!=m_db) db.disconnect();
    }
  }
  /**
   * A limit of 0 or less means no limit; with a limit of 10, this becomes true at the 11th counted
   * error.
   */
  private boolean isMaxErrors()
  {
    return(m_maxErr>0 && m_err>m_maxErr);
  }

  /**
   * Character values are sent as text with the quote escaping undone; other values are sent as a
   * BigDecimal when they parse as one, or as text when they do not.
   */
  private Object lookupParam(IPField f,String v)
  {
    if (f.m_type==DMImpCode.FIELD_CHAR)
      return v.replaceAll("\\\"","\"").replaceAll("''","'");
    try
    {
      return new BigDecimal(v);
    }
    catch (NumberFormatException ex)
    {
      return v;
    }
  }

}
