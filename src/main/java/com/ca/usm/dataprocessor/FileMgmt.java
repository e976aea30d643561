/*
 * Manages data-mediation files, kept as rows in usm_mr_ifile with per-field values in
 * usm_mr_ivalue, through plugin actions that each take a positional Vector of string arguments.
 * upload and dbImport follow the same path: they resolve the tenant and user, may mark an earlier
 * same-named file for removal through autoUnload, insert the file row, store field values through
 * createValues, post an event and hand the new id to DcImporter. upload also writes the received
 * bytes under a year-month directory before settling the status. save and delete change existing
 * rows, and most actions end by returning a fresh search result. createValues, instantiateSysVar
 * and getDateString share a '!', '|', '^' and '_' separated encoding for field values and date
 * rules.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.common.Search;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.dataprocessor.DcImporter.DMImpCode;
import com.ca.usm.dataprocessor.DcImporter.DcImporter;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.util.PatternMatch;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * <p>
 * Log file management class.
 * <p>
 * <code>FileMgmt</code> can be used to search for, upload, delete, configure
 * and import log files.
 * <p>
 * The events posted within this class use DATA_MEDIATION_UPLOAD as
 * event type and subtype.
 * <p>
 * Search results are returned as a <code>Vector</code> object
 * which is defined as follows:
 * <ol>
 *   <li> <code>Search</code> object </li>
 *   <li> <code>Iterator</code> object </li>
 * </ol>
 *
 * @see         DpPluginBase
 */
public class FileMgmt extends DpPluginBase
{
	private static final Log log = LogFactory.getLog(FileMgmt.class);
	/**
	 * Filled lazily by getFileDirUrl and shared by every instance because it is static; it stays
	 * null until one lookup succeeds.
	 */
	private static String mFileDirUrl = null;

	/**
	 * The three constants ending in "in " get an id list appended at run time. The others use ?
	 * placeholders, filled in the order of the list passed to queryUpdate or select.
	 */
	private static final String DELETE_MR_IVALUE = "delete from usm_mr_ivalue where file_id in ";
	private static final String DELETE_MR_IFILE = "delete from usm_mr_ifile where id in ";
	private static final String UPDATE_MR_IFILE_STATUS = "update usm_mr_ifile set status=? where id in ";
	private static final String INSERT_MR_IFILE = "insert into usm_mr_ifile (id,domain,status,upload_date,table_id,user_id,server_file,client_file,filter,user_text) values (?,?,?,?,?,?,?,?,?,?)";
	private static final String UPDATE_MR_IFILE_BY_ID = "update usm_mr_ifile set status=? where id=?";
	private static final String GET_MR_IFILE_BY_ID = "select id, domain, user_id, server_file, client_file, user_text, upload_date from usm_mr_ifile where id=?";
	/**
	 * Joins a table's field definitions with their field types; config passes the same argument
	 * here that it uses as the file id.
	 */
	private static final String GET_MR_IFILE_BY_TABLE_ID = "select a.table_id, a.field_id, a.ftype_id, a.pos_1, a.pos_2, a.value_type, a.data_format, a.value, b.name as ftype_name, b.field_name, b.to_field, b.field_type, b.field_size, b.field_decimal, b.mandatory, b.status as ftype_status from usm_mr_ifield a, usm_mr_iftype b where a.ftype_id=b.id and a.table_id=?";
	private static final String UPDATE_MR_IFILE = "update usm_mr_ifile set status=?,table_id=?,user_text=? where id=?";
	private static final String INSERT_MR_IVALUE = "insert into usm_mr_ivalue (file_id, ftype_id, value) values (?,?,?)";
	private static final String INSERT_MR_IFILE2 = "insert into usm_mr_ifile (id,domain,status,upload_date,table_id,user_id,client_file,source_id,filter,user_text) values (?,?,?,?,?,?,?,?,?,?)";
	private static final String GET_MR_ITABLE_BY_ID = "select domain, user_id, name from usm_mr_itable where id=?";
	private static final String GET_MR_IFIELD_BY_TABLE_ID = "select a.ftype_id, a.value_type, a.value, b.field_type from usm_mr_ifield a, usm_mr_iftype b where a.value_type in (2, 4) and a.ftype_id=b.id and a.table_id=?";
	private static final String GET_MR_IFIELD_VALUE_BY_TABLE_ID = "select value from usm_mr_ifield where value_type=? and ftype_id=4 and table_id=?";
	/**
	 * Picks the most recent file of a table; the table id is bound twice, once for the outer query
	 * and once for the max(upload_date) subquery.
	 */
	private static final String GET_MR_IFILE_DETAILS_BY_TABLE_ID = "select id, client_file from usm_mr_ifile where table_id=? and upload_date=(select max(upload_date) from usm_mr_ifile where table_id=?)";
	private static final String GET_MR_IVALUE_BY_FILE_ID = "select value from usm_mr_ivalue where ftype_id=4 and file_id=?";

	/**
	 * List the log files; same as {@link #search(Vector)}.
	 *
	 * @param  args  user input parameter vector
	 * @return          <code>Vector</code> object
	 *
	 * @throws Exception
	 */
	public Object list(Vector<String> args) throws Exception
	{
		return search(args);
	}

	/**
	 * Search for log files.
	 *
	 * @param  args  user input parameter vector
	 * @return          <code>Vector</code> object
	 *
	 * @throws Exception
	 */
	public Object search(Vector<String> args) throws Exception
	{
		// The ACL condition gets the "a." alias because the query joins usm_mr_ifile a with
		// usm_mr_itable b.
		String sWhere = getAcl();
		if (sWhere.length() > 0)
			sWhere = "a." + sWhere;
		// Argument positions: 0 is the search name, 2 the bucket size, 3 the bucket number, 4 the
		// search type and 5 the filter text. The status check runs before the default name is
		// added, so an empty vector still hides status 7.
		if (args.size() < 6 || args.elementAt(5).indexOf("a.status") == -1) //hide deleted files unless a status filter is given
		{
			if (sWhere.length() > 0)
				sWhere += " and ";
			sWhere += "a.status!=7";
		}
		// An empty vector falls back to the "dpfile" search definition.
		if (args.size() == 0)
			args.addElement("dpfile");
		if (sWhere.length() > 0)
			sWhere += " and ";
		// The join condition is always appended last, so every earlier condition needs its " and "
		// separator.
		sWhere += "a.table_id = b.id";

		Search s = Search.getSearch(args.elementAt(0));
		if (args.size() > 2)
			s.setBucketSize(Integer.parseInt(args.elementAt(2)));
		if (args.size() > 3)
			s.setBucketNum(Integer.parseInt(args.elementAt(3)));
		if (args.size() > 5)
		{
			// The filter arrives HTML-escaped and is unescaped before Util.getArgs turns it into
			// the filter vector.
			Vector searchFilter =  Util.getArgs(HtmlUtils.htmlUnescape(args.elementAt(5)));
			s.setFilter(searchFilter);
		}
		String s_msql = "select distinct a.id,a.domain,a.status,a.upload_date,a.process_date,a.user_id,a.proc_id,a.server_file,a.client_file,a.user_text,a.err_code,a.err_text,a.source_id,a.filter,a.table_id,b.name,b.file_type,b.file_format from usm_mr_ifile a, usm_mr_itable b";
		s.setSql(s_msql);

		Iterator i = s.select(dbHandle(), sWhere);

		// Stays null when select returns no iterator, so the caller gets null rather than an empty
		// vector.
		Vector<Object> content = null;

		if (i != null)
		{
			content = new Vector<Object>();
			content.addElement(s);
			content.addElement(i);
		}

		// Set after the select and on the same Search object held in content, so the caller still
		// sees the search type; the default is "standard".
		s.put("searchtype", "standard");
		if (args.size() > 4)
		{
			String searchtype = args.elementAt(4);
			s.put("searchtype", searchtype);
		}

		return content;
	}

	/**
	 * Delete/clear log files.
	 * The sixth parameter is the comma-separated list of file ids, the seventh the new status.
	 * If the new status is 5, the files' values and the files in status 8, 0 or 1 are
	 * deleted from the database.  The other listed files, except those in status 8,
	 * get the new status.  Each listed file is then passed to the importer.
	 *
	 * @param  args  user input parameter vector
	 * @return          <code>Vector</code> object
	 *
	 * @throws Exception
	 */
	public Object delete(Vector<String> args) throws Exception
	{

		String list = args.elementAt(5);
		String stat = args.elementAt(6);

		// listArr and idList come from the same split, so the ids line up with the IN clause that
		// buildInQuery builds from listArr.
		String[] listArr = list.split(","); //create an array from list... for delete

		// Arrays.asList gives a fixed-size view, which is why the status update copies it into a
		// new ArrayList instead of adding to it.
		List<Object> idList = Arrays.asList((Object[]) listArr);  //create a list for easy subbing up passing to queryUpdate...

		if(list.length() > 0 && stat.length() > 0)
		{
			String inVals = Util.buildInQuery(listArr);

			// Example: list "12,15" with status "5" first deletes the value rows of both files,
			// then only those file rows still in FILE_INCOMPLETE, FILE_UPLOADING or FILE_UPLOADED
			// status.
			if (String.valueOf(Constant.FILE_REMOVE).equals(args.elementAt(6)))  //status 5 implies an actual delete
			{
				StringBuffer sb = new StringBuffer(DELETE_MR_IVALUE).append(inVals);
				queryUpdate(sb.toString(), idList);

				sb = new StringBuffer(DELETE_MR_IFILE);
				sb.append(inVals);
				sb.append(" and status in (");
				sb.append(Constant.FILE_INCOMPLETE).append(",").append(Constant.FILE_UPLOADING).append(",").append(Constant.FILE_UPLOADED);
				sb.append(")");
				queryUpdate(sb.toString(), idList);
			}

			// Runs for every status, including 5, so listed rows that survived the delete and are
			// not FILE_INCOMPLETE take the new status.
			StringBuffer sb = new StringBuffer(UPDATE_MR_IFILE_STATUS);  //update the remaining files to the new status...
			sb.append(inVals);
			sb.append(" and status!=").append(Constant.FILE_INCOMPLETE);

			List<Object> subs = new ArrayList<Object>();
			// The new status goes first because the "status=?" placeholder comes before the IN
			// list placeholders.
			subs.add(stat);
			subs.addAll(idList);

			queryUpdate(sb.toString(), subs);  
		}

		// Runs even when the status is empty. The tokenizer splits on commas and spaces, so "12,
		// 15" gives the ids "12" and "15", and an empty list gives no ids.
		StringTokenizer st = new StringTokenizer(list, ", ");
		while(st.hasMoreTokens())
		{
			String sID = st.nextToken();
			log.error("FileID:" + sID.toString());
			DcImporter imp = new DcImporter();
			imp.ImportData(sID);
		}
		return search(args);
	}

	/**
	 * Upload log files from client browser.
	 * A table id of -1 leaves the file in status 8.
	 *
	 * @param  args  user input parameter vector
	 * @return          <code>Vector</code> object
	 *
	 * @throws Exception
	 */
	public Object upload(Vector args) throws Exception
	{
		// Argument positions: 0 table id, 1 URL-encoded client file name, 2 filter, 3 user text, 4
		// encoded field values, 5 method flag, 6 file bytes.
		String sClientFile = "";
		try{
			validParams(args, 7);
			sClientFile = URLDecoder.decode((String) args.elementAt(1), "UTF-8");
		}
		catch(Exception e){
			// If the decode itself failed, sClientFile is still empty in this message.
			throw new Exception("The file, '" + sClientFile
					+"', you are uploading might be in use.  Please make sure this file is not being updated during the time of uploading.  Error details: "
					+e.getMessage());
		}

		GregorianCalendar gcal = new GregorianCalendar();
		// GregorianCalendar months start at 0, hence the +1. Month 3 is padded to "03" and joined
		// to the four-digit year to form a sub-directory such as datamediation/YYYY03.
		int iMonth = gcal.get(GregorianCalendar.MONTH) + 1;
		String sFileSubDir = File.separator + "datamediation" + File.separator + gcal.get(GregorianCalendar.YEAR) +
				(iMonth < 10? "0" + iMonth : String.valueOf(iMonth));
		String sFileDir = Util.getFileStoreRootPath() + sFileSubDir;

		String sFileId = validId(DbUtil.getNextId(dbHandle(), "file_id"));
		// Example: id 42 with client file "app.log" gives "FID42.log". A client name without a
		// usable extension gives just "FID42".
		String sFileName = "FID" + sFileId + fileExtension(sClientFile);
		String sTblId = (String) args.elementAt(0);
		String[] aUtIds = getTenantUserProName((String) args.get(0), (String) args.get(5));
		try{
			// Flag "1" checks for an earlier file of the same table and name before the new row
			// exists, so autoUnload cannot pick the new upload as the latest file.
			if (((String) args.elementAt(5)).equals("1"))
				autoUnload(sTblId, sClientFile);
			String sFilter = new DbUtil().replaceSysVar(dbHandle(), (String) args.elementAt(2));
			// The row is inserted as FILE_UPLOADING before any bytes are written. If the write
			// fails, the row keeps that status and the exception is rethrown.
			queryUpdate(INSERT_MR_IFILE,
					Arrays.asList(new Object[]{Integer.parseInt(sFileId), aUtIds[0], Constant.FILE_UPLOADING, CADate.getGMT(),
							Integer.parseInt(sTblId), aUtIds[1], sFileSubDir + File.separator + URLDecoder.decode(sFileName, "UTF-8"),
							sClientFile, sFilter, URLDecoder.decode((String) args.elementAt(3), "UTF-8")}));

			// write the file to server directory
			log.debug("Creating file: " + sFileName + " in directory " + sFileDir);

			// create the file directory if not exists
			File fileDir = new File(sFileDir);
			// The result of mkdirs is ignored; a directory that could not be made shows up as a
			// failure of the FileOutputStream below.
			fileDir.mkdirs();

			FileOutputStream fOut = new FileOutputStream(new File(sFileDir, sFileName));	
			try {
				fOut.write((byte[]) args.elementAt(6));
			} finally {
				fOut.close();
			}

			// A table id of -1 means no table is assigned yet, so the file stays FILE_INCOMPLETE
			// and waits for save to supply one.
			int iStatus = sTblId.equals("-1") ? Constant.FILE_INCOMPLETE : Constant.FILE_UPLOADED;
			queryUpdate(UPDATE_MR_IFILE_BY_ID, Arrays.asList(new Object[] {iStatus, sFileId}));

			String sParams = URLDecoder.decode((String) args.elementAt(4), "UTF-8");
			// With flag "1" the table's value-type 4 fields are appended, so system-variable
			// values are stored even when the client sent none.
			if (((String) args.elementAt(5)).equals("1"))
				sParams += getClassLevelFields((String) args.elementAt(0));
			if (sParams.length() > 0)
				createValues(sFileId, sParams, sClientFile);

			// post event
			postEvent(sFileId, sClientFile, iStatus, sTblId, aUtIds, "", sFileName);

			DcImporter imp = new DcImporter();
			imp.ImportData(sFileId);

		} catch (Exception e) {
			// The error is logged and rethrown, so the caller still sees the original exception.
			log.info("DPFILMGM011", e);
			throw e;
		}

		// An empty vector makes search use the default "dpfile" definition with no paging or
		// filter.
		return search(new Vector<>());
	}

	/**
	 * Get the import errors of a log file, followed by the log file's row.
	 * The first vector parameter is the file id.
	 *
	 * @param  args  user input parameter vector
	 * @return          <code>Vector</code> object
	 *
	 * @throws Exception
	 */
	public Vector<Object> error(Vector args) throws Exception
	{
		validParams(args, 1);

		IDataSource db = dbHandle();
		String fileID = (String) args.elementAt(0);
		// only a numeric id goes into the SQL text
		String sSafeId = (fileID != null && fileID.matches("-?\\d+")) ? fileID : "null";

		String sWhere = getAcl();
		if (sWhere.length() > 0)
			sWhere += " and ";
		sWhere += "ref_id = " + sSafeId;
		Search s = Search.getSearch("dpfileerror");
		Iterator i = s.select(dbHandle(), sWhere);

		Vector<Object> content = null;

		if (i != null)
		{
			content = new Vector<Object>();
			content.addElement(s);
			content.addElement(i);
		}

		// The file's own rows are appended after the Search and Iterator, so the result reads
		// [Search, Iterator, file rows...].
		i = db.executeQuery("select * from usm_mr_ifile where id=" + sSafeId);
		while (i.hasNext()) {
			content.addElement(i.next());
		}
		db.commit();

		return content;
	}

	/**
	 * Get the log file, the available tables and the field definitions.
	 * The first vector parameter is used as file id and as table id.
	 *
	 * @param  args  user input parameter vector
	 * @return          map of the "file", "tables" and "fields" results
	 *
	 * @throws Exception
	 */
	public HashMap<String, Iterator> config(Vector args) throws Exception
	{
		validParams(args, 1);

		HashMap<String, Iterator> hRet = new HashMap<String, Iterator>();
		hRet.put("file", select(GET_MR_IFILE_BY_ID, args.elementAt(0)));
		String sql = "select id, name, match, table_name, file_type, file_format, status, separator from usm_mr_itable where status!=3 and file_format in (0, 1)";
		hRet.put("tables", select(sql));
		hRet.put("fields", select(GET_MR_IFILE_BY_TABLE_ID, args.elementAt(0)));

		return hRet;
	}

	/**
	 * Save log records configuration parameters to database.
	 *
	 * @param  args  user input parameter vector
	 * @return          <code>Vector</code> object
	 *
	 * @throws Exception
	 */
	public Object save(Vector args) throws Exception
	{
		validParams(args, 5);

		// Argument positions: 0 file id, 1 client file name, 2 table id, 3 user text, 4 encoded
		// field values. The status becomes FILE_UPLOADED whatever it was before.
		queryUpdate(UPDATE_MR_IFILE,
				Arrays.asList(new Object[]{Constant.FILE_UPLOADED, 
						Integer.parseInt((String) args.elementAt(2)), 
						URLDecoder.decode((String) args.elementAt(3), "UTF-8"), 
						Integer.parseInt((String) args.elementAt(0))}));
		String sParams = URLDecoder.decode((String) args.elementAt(4), "UTF-8");
		if (sParams.length() > 0)
			createValues((String) args.elementAt(0), sParams, (String) args.elementAt(1));

		return search(new Vector<>());
	}

	/**
	 * Returns the text from the last dot only if the rest is word characters or hyphens. Example:
	 * "report.tar.gz" gives ".gz", "a.b c" gives "" and "notes." gives ".".
	 */
	private static String fileExtension(String sClientFile)
	{
		int iPos = sClientFile.lastIndexOf('.');
		if (iPos == -1)
			return "";
		String sExt = sClientFile.substring(iPos);
		return sExt.matches("\\.[\\w-]*") ? sExt : "";
	}

	/**
	 * sParams holds '!'-separated records, each made of four '|'-separated parts: field type id,
	 * field type, value type and value. Each record becomes one usm_mr_ivalue row.
	 */
	private void createValues(String sFileId, String sParams, String sFileName) throws Exception
	{
		Iterator itr1 = split(sParams, "!");
		while (itr1.hasNext())
		{
			Iterator itr2 = split((String) itr1.next(), "|");
			String sFtid = (String) itr2.next();
			String sFtype = (String) itr2.next();
			String sVtype = (String) itr2.next();
			String sValue = (String) itr2.next();

			// Value type 3 is a pattern whose match against the file name is stored. With a null
			// file name, as in dbImport, it falls through to the date check instead.
			if (sVtype.equals(String.valueOf(3)) && sFileName != null)
			{
				try{
					sValue = unEscapeArg(sValue);
				}catch(Exception ex){
					log.info("unEscapeArg failed, value is " + sValue);
				}
				log.debug("pattern=" + sValue + " and fileName=" + sFileName);
				sValue = PatternMatch.getMatchingValue(sValue, sFileName);
				log.debug("the matching value is: "+sValue);
			}
			else if (sVtype.equals(String.valueOf(4)))
				sValue = instantiateSysVar(sValue);
			else if (sFtype.equals(String.valueOf(DMImpCode.FIELD_DATE)))
				sValue = localToGmt(sValue);

			queryUpdate(INSERT_MR_IVALUE,	Arrays.asList(new Object[]{Integer.parseInt(sFileId), Integer.parseInt(sFtid), sValue}));
		}
	}

	/**
	 * Get log file directory URL.
	 *
	 * @return          directory URL
	 *
	 * @throws Exception
	 */
	public String getFileDirUrl()  throws Exception    
	{
		// On failure the error is only logged and null is returned; the next call tries again
		// because the cache is still null.
		if (mFileDirUrl == null)
		{
			try
			{	
				SystemInstall si = SystemInstall.getSystemInstall();
				String sHostName = si.getHostName();   
				log.debug("hostname="+sHostName);
				String sPort = Integer.toString(si.getPortNo());
				mFileDirUrl = "http://" + sHostName + ":" + sPort + "/" + si.getServletName() + "/";        	   
			}
			catch(Exception e)
			{
				log.info("DPFILMGM032", e);
			} 
		}
		return mFileDirUrl;
	}

	/**
	 * Import data from a database source.
	 *
	 * @param  args  user input parameter vector
	 * @return  Object
	 *
	 * @throws Exception
	 */
	public Object dbImport(Vector args) throws Exception
	{
		// Argument positions: 0 table id, 1 database source, 2 filter, 3 user text, 4 encoded
		// field values, 5 method flag, 6 URL-encoded object name.
		validParams(args, 7);

		String sDbSource = ((String) args.elementAt(1)).trim();
		String sFileId = validId(DbUtil.getNextId(dbHandle(), "file_id"));
		try
		{
			String[] aUtIds = getTenantUserProName((String) args.get(0), (String) args.get(5));
			String sFilter = new DbUtil().replaceSysVar(dbHandle(), (String) args.elementAt(2));
			String sClientFile = URLDecoder.decode(((String) args.elementAt(6)).trim(), "UTF-8");
			String sTblId = (String) args.elementAt(0);

			// Example: source "src" with name "orders" gives "src.orders", an empty name gives
			// "src", and an empty source keeps the name alone.
			if (sClientFile.length() == 0)
				sClientFile = sDbSource;
			else if (sDbSource.length() > 0)
				sClientFile = sDbSource + "." + sClientFile;

			if (((String) args.elementAt(5)).equals("1"))
				autoUnload(sTblId, sClientFile);

			// insert into log file table
			queryUpdate(INSERT_MR_IFILE2,
					Arrays.asList(new Object[]{Integer.parseInt(sFileId), aUtIds[0], Constant.FILE_UPLOADED,
							CADate.getGMT(), Integer.parseInt(sTblId), aUtIds[1],
						    sClientFile, sDbSource, sFilter, URLDecoder.decode((String) args.elementAt(3), "UTF-8")}));

			// insert log file field values
			String sParams = URLDecoder.decode((String) args.elementAt(4), "UTF-8");
			if (sParams.length() > 0)
				createValues(sFileId, sParams, null);

			// post event
			postEvent(sFileId, sClientFile, Constant.FILE_UPLOADED, sTblId, aUtIds, sDbSource, "");
			
			DcImporter imp = new DcImporter();
			imp.ImportData(sFileId);
			
		} catch (Exception e) {
			log.info("DPFILMGM040", e);
			throw e;
		}

		// Flag "1" returns null instead of a search result.
		return ((String) args.get(5)).equals("1")? null : search(new Vector<>());
	}

	/**
	 * TenantUserProName is the array from getTenantUserProName: domain at 0, user at 1, table name
	 * at 2. Each property key carries its type after the '!'.
	 */
	private void postEvent(String sFileId, String sSource, int iStatus, String TableID, String[] TenantUserProName, String dbid, String dest) throws Exception
	{
		EventManager em = EventManager.getEventManager();
		if (em != null)
		{
			EventObject evt = new EventObject(TenantUserProName[1], TenantUserProName[0], "LOGICAL", "DATA_MEDIATION_UPLOAD", "DATA_MEDIATION_UPLOAD", "OBJECT_CREATED", "LOGICAL", "Data Mediation Upload", sFileId);
			Properties m_newPropValues = new Properties();
			m_newPropValues.put("db_id!String", dbid);
			m_newPropValues.put("destination!String", dest);
			m_newPropValues.put("object_id!String", sFileId);
			m_newPropValues.put("profile_name!String", TenantUserProName[2]);
			m_newPropValues.put("source!String", sSource);
			m_newPropValues.put("status!Integer", iStatus);
			m_newPropValues.put("table_id!String", TableID);
			m_newPropValues.put("tran_domain!String", TenantUserProName[0]);
			m_newPropValues.put("tran_user!String", TenantUserProName[1]);
			evt.addDetail(null, m_newPropValues);
			em.postEvent(evt);
		}
		else
			log.error("Event Manager is not initialized, cannot Post Event...");
	}

	/**
	 * The rule is '^'-separated. "$NOW$" gives the current time, and a first part without '_' is
	 * taken as a local date and converted to GMT. A first part with '_' plus two more parts picks
	 * between a before rule and an after rule; otherwise the first part is a single rule for
	 * getDateString.
	 */
	private String instantiateSysVar(String sSysVar) throws Exception
	{
		GregorianCalendar gcal = new GregorianCalendar();
		String sRet = sSysVar;
		Iterator itr = split(sSysVar, "^");
		String sArg = (String) itr.next();
		if (sArg.equalsIgnoreCase("$NOW$"))
			sRet = DbUtil.calendarToString(gcal);
		else if (sArg.indexOf('_') == -1)
			sRet = localToGmt(sArg);
		else if (itr.hasNext())
		{
			String sBefore = (String) itr.next();
			String sAfter = (String) itr.next();
			itr = split(sArg, "_");
			// The first '_' part is skipped. The second must be "day" followed by a number, since
			// substring(3) drops exactly three characters.
			String sTemp = (String) itr.next();
			sTemp = (String) itr.next();			//dayX
			int iDay = Integer.parseInt(sTemp.substring(3));
			sTemp = (String) itr.next();			//period
			boolean bBefore = true;
			// Example: "x_day15_month^B^A" on the 10th of a month gives 15 >= 10, so rule B is
			// used; on the 20th, rule A is used. Periods other than year and week compare against
			// the day of the month.
			if (sTemp.equalsIgnoreCase("year"))
				bBefore = (iDay >= gcal.get(GregorianCalendar.DAY_OF_YEAR));
			else if (sTemp.equalsIgnoreCase("week"))
				bBefore = (iDay >= gcal.get(GregorianCalendar.DAY_OF_WEEK));
			else
				bBefore = (iDay >= gcal.get(GregorianCalendar.DAY_OF_MONTH));
			if (bBefore)
				sRet = getDateString(sBefore);
			else
				sRet = getDateString(sAfter);
		}
		else
			sRet = getDateString(sArg);
		log.debug("Replace the system variable '" + sSysVar + "' with actual value " + sRet);
		return sRet;
	}

	/**
	 * Parses "dayN_direction_period". "previous" gives -1, "next" gives 1 and anything else 0;
	 * "year" gives 0, "week" gives 2 and anything else 1, and these are passed to getRuleDate.
	 */
	private String getDateString(String sArgs) throws Exception
	{
		DbUtil dbu = new DbUtil();
		Iterator itr = split(sArgs, "_");
		int iDay = Integer.parseInt(((String) itr.next()).substring(3));
		String sDir = (String) itr.next();			//previous or next
		int iDir = 0;
		if (sDir.equalsIgnoreCase("previous"))
			iDir = -1;
		else if (sDir.equalsIgnoreCase("next"))
			iDir = 1;
		String sPeriod = (String) itr.next();
		int iPeriod = 1;
		if (sPeriod.equalsIgnoreCase("year"))
			iPeriod = 0;
		else if (sPeriod.equalsIgnoreCase("week"))
			iPeriod = 2;
		return DbUtil.calendarToString(dbu.getRuleDate(iPeriod, iDir, iDay));
	}

	private String[] getTenantUserProName(String sTableId, String sMethod) throws Exception
	{
		String sDomain = "";
		String sUserId = "";
		String sName = "";
		// Failures to read the session tenant or user are swallowed, leaving empty strings that
		// the table row then replaces.
		try{
			sDomain = getTenantID();
			sUserId = getUserID();
		}catch(Exception e){
		}
		Iterator itrRow = select(GET_MR_ITABLE_BY_ID, sTableId);
		if (itrRow.hasNext())
		{
			DBObject dbo = (DBObject) itrRow.next();
			sName = dbo.getString("name");
			// The table's own domain and user replace the session values when the flag is "1" or
			// either session value is empty. If no table row exists, the name stays empty.
			if (sMethod.equals("1") || sDomain.length() == 0 || sUserId.length() == 0)
			{
				sDomain = dbo.getString("domain");
				sUserId = dbo.getString("user_id");
			}
		}
		return new String[] {sDomain, sUserId, sName};
	}

	/**
	 * Builds records in the '!' and '|' format that createValues parses, one per value-type 4
	 * field. Value-type 2 fields only produce a warning. On error, the records built so far are
	 * returned.
	 */
	private String getClassLevelFields(String sTableId)
	{
		String sRet = "";
		try{
			Iterator itrRow = select(GET_MR_IFIELD_BY_TABLE_ID, sTableId);
			while (itrRow.hasNext())
			{
				DBObject dbo = (DBObject) itrRow.next();
				int iValueType = dbo.getInteger("value_type");
				if (iValueType == 4)
					sRet += "!" + dbo.getString("ftype_id") + "|" + dbo.getString("field_type") + "|" + "4" + "|" + dbo.getString("value");
				else
					log.warn("The field " + dbo.getString("ftype_id") + " requires a user input when uploading the file. Ignore it here for now, it might cause a problem.");
			}
		}catch(Exception e)	{
			log.error("DPFILMGM046", e);
		}
		return sRet;
	}

	/**
	 * Marks the table's latest file as FILE_REMOVE when it has the same client file name and its
	 * stored type-4 value equals today's result of the table's date rule. Only the first row of
	 * each query is checked, and any error is logged and swallowed so the upload continues.
	 */
	private void autoUnload(String sTableId, String sFileName)
	{
		//get the table's system variable value
		try{
			Iterator itrRow = select(GET_MR_IFIELD_VALUE_BY_TABLE_ID, Integer.valueOf(4), sTableId);
			if (itrRow.hasNext())
			{
				String sSysVar = ((DBObject) itrRow.next()).getString("value");
				String sStartDate = instantiateSysVar(sSysVar);

				//compare with the old file name
				itrRow = select(GET_MR_IFILE_DETAILS_BY_TABLE_ID, sTableId, sTableId);
				if (itrRow.hasNext())
				{
					DBObject dbo = (DBObject) itrRow.next();
					String sFileId = dbo.getString("id");
					if (sFileName.equals(dbo.getString("client_file")))
					{
						itrRow = select(GET_MR_IVALUE_BY_FILE_ID, sFileId);
						if (itrRow.hasNext())
						{
							dbo = (DBObject) itrRow.next();
							if (dbo.getString("value").equals(sStartDate))
								query(UPDATE_MR_IFILE_BY_ID, Arrays.asList(new Object[] {Integer.valueOf(Constant.FILE_REMOVE), sFileId}));
						}
					}
				}
			}
		}catch(Exception e)	{
			log.error("DPFILMGM047", e);
		}
	}
}
