/*
 * Static helpers on top of DBSource for the data mediation tables. getNextId hands out counters
 * from usm_mr_isystem, and getTableName builds a zero-padded table name from one of them.
 * getServFields caches, per file type, column definitions built by getFieldString. getUserMap
 * reads type templates from a config file and reloads it whenever its modification time changes.
 * replaceSysVar combines getRuleDate with replace to expand date placeholders. The static caches
 * are shared for the life of the JVM, and the static synchronized methods all lock on the DbUtil
 * class.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Functions for database operations regarding data meidation
 */
public class DbUtil extends DBSource
{
	private static final Log log = LogFactory.getLog(DbUtil.class);

	/**
	 * Maps a file type value to a map from field id to a "name type" column definition. It stays
	 * null until getServFields first runs and is set back to null when a load fails.
	 */
	private static Map<String, Map<String, String>> mServFields = null;
	/**
	 * Cached contents of DataMediation.cfg. mCfgLastModify records the file timestamp seen at the
	 * last load, so getUserMap can tell when the file has changed.
	 */
	private static Properties mUserProps = null;
	private static long mCfgLastModify;
	/**
	 * Resolved once by getLegacyRootPath and then returned as is on every later call.
	 */
	private static String m_LegacyFileRootPath = null;

	/**
	 * Get the next one of the specified id
	 *
	 * @param ids
	 *
	 * @param sIdName
	 *
	 * @return the next id
	 * @throws Exception 
	 */
	public static synchronized int getNextId(IDataSource ids, String sIdName) throws Exception
	{
		int iRet = 0;
		Iterator itrRow;
		
		try
		{
			//update id
			ids.executeUpdate("update usm_mr_isystem set "+sIdName+"="+sIdName+"+1");
			// The increment is committed before the value is read back, so the caller gets the
			// counter after its own increment. The synchronized method keeps callers from this
			// class from interleaving.
			ids.commit();		
			itrRow = ids.executeQuery("select "+sIdName+" from usm_mr_isystem");
			// When usm_mr_isystem has no row, the result stays 0.
			if(itrRow.hasNext())
				iRet = ((DBObject)itrRow.next()).getInteger(sIdName);
			ids.commit();
			return iRet;
		}
		catch(Exception e)
		{
			// The transaction is rolled back and the exception rethrown, so callers see the
			// failure.
			ids.rollback();
			log.error("DPDBUTIL010",e);
			throw e;
		}
	}

	/**
	 * Get the list of server requested fields
	 *
	 * @param ids
	 *
	 * @param bRefresh
	 *
	 * @param sFileType
	 *
	 * @return server requested fields specified by file type
	 * @throws Exception 
	 */
	public static synchronized Map<String, String> getServFields(IDataSource ids, boolean bRefresh, String sFileType) throws Exception
	{
		DBObject dbo;
		String sFieldDef;
		String sFt;
		Map<String, String> hSrvFld;
		Iterator itrRow;
		Map<String, String> hRet = null;
		
		// The first call creates the cache and goes on to load it. Later calls either clear and
		// reload it (bRefresh) or answer from the cache without touching the database.
		if(mServFields == null)
		{
			mServFields = new ConcurrentHashMap<String, Map<String, String>>();
		}
		else
		{
			if(bRefresh)
				mServFields.clear();
			else
			{
				// A null file type, or one with no fields, gives a new empty map. Otherwise the
				// caller gets the cached inner map itself.
				hRet = (sFileType == null) ? null : mServFields.get(sFileType);
				return (hRet == null)?new ConcurrentHashMap<String, String>():hRet;
			}
		}
		
		try
		{			
			// Joins field definitions with mapping rows of type 1, keeping mandatory 1 or 3 and
			// status other than 2. The mapping value becomes the file type key.
			itrRow = ids.executeQuery("select a.id, a.field_name, a.field_type, a.field_size, a.field_decimal, b.value as file_type from usm_mr_iftype a, usm_mr_imap b where a.id=b.mkey and b.type=1 and (a.mandatory=1 or a.mandatory=3) and a.status!=2");
			while(itrRow.hasNext())
			{
				dbo = (DBObject)itrRow.next();
				// For example, field "amount", type 4, size 10, decimal 2 on database type 1 gives
				// "amount number(10,2)".
				sFieldDef = dbo.getString("field_name")+" "+
						getFieldString(ids.getType(), dbo.getString("field_type"), dbo.getString("field_size"), dbo.getString("field_decimal"));
				sFt = dbo.getString("file_type");
				hSrvFld = mServFields.get(sFt);
				// The first row for a file type creates its inner map. A repeated id replaces the
				// earlier definition.
				if(hSrvFld == null)
					hSrvFld = new ConcurrentHashMap<String, String>();
				hSrvFld.put(String.valueOf(dbo.getInteger("id")), sFieldDef);
				mServFields.put(sFt, hSrvFld);
			}
			ids.commit();
			
			// With a null file type the cache is still filled, but the call returns an empty map.
			if(sFileType == null)
				return new ConcurrentHashMap<String, String>();
			else
			{
				hRet = mServFields.get(sFileType);
				return (hRet == null)?new ConcurrentHashMap<String, String>():hRet;
			}
		}
		catch(Exception e)
		{
			// Dropping the cache means the next call rebuilds it from scratch instead of serving a
			// half-filled map.
			mServFields = null;
			ids.rollback();
			throw e;
		}
	}
	
	/**
	 * Get the database type of the specified field
	 *
	 * @param iDbType
	 *
	 * @param sType
	 *
	 * @param sSize
	 *
	 * @param sDecimal
	 *
	 * @return string of field type and size
	 * @throws Exception 
	 */
	public static String getFieldString(int iDbType, String sType, String sSize, String sDecimal) throws Exception
	{
		String sRet = null;
		// A non-numeric type throws NumberFormatException. The size is parsed only to check it;
		// the parsed value is not kept.
		int iType = Integer.parseInt(sType);
		if(!Util.isEmpty(sSize))
			Integer.parseInt(sSize);
		
		// database types: 0 ingres, 1 oracle, 2 sqlserver
		switch(iType)
		{
		case 0:
			// For example, size 20 gives "varchar2(20)" on database type 1 and "varchar(20)" on
			// the others.
			sRet = (iDbType == 1) ? "varchar2("+sSize+")" : "varchar("+sSize+")";
			break;
		case 1:
			// Only database type 1 with a decimal other than "" or "0" gets number; this branch
			// needs sDecimal to be non-null.
			if(iDbType==1 && !sDecimal.equals("") && !sDecimal.equals("0"))
				sRet = "number";
			else
				sRet = "integer";
			break;
		case 2:
		case 5:
			sRet = (iDbType == 1) ? "number" : "float";
			break;
		case 3:
			// Database type 2 gets datetime; types 0 and 1 get date.
			sRet = (iDbType == 2)?"datetime":"date";
			break;
		case 4:
			if(iDbType == 1)
			{
				// With both size and decimal empty, database type 1 gets an unsized number.
				if(sSize.equals("") && sDecimal.equals(""))
					sRet = "number";
				else
					sRet = "number"+"("+sSize+","+sDecimal+")";
			}
			else
				sRet = "decimal("+sSize+","+sDecimal+")";
			break;
		default:
			// Any type code not handled above becomes a binary column sized by sSize.
			if(iDbType == 0)
				sRet = "byte("+sSize+")";
			else if(iDbType == 1)
				sRet = "raw("+sSize+")";
			else
				sRet = "varbinary("+sSize+")";
			break;
		}
		
		//add null if database is sqlserver
		if(iDbType==2 && sRet!= null)
			sRet += " null";
			
		return sRet;			
	}

	/**
	 * Get user specified mapping content
	 *
	 * @param sDataType
	 *
	 * @param sSize
	 *
	 * @param sDecimal
	 *
	 * @return user mapping string
	 */
	public static String getUserMap(String sDataType, String sSize, String sDecimal)
	{
		try
		{
			String sRet;
			// The file is looked for directly under the usm.home system property. If it is absent,
			// the result is null.
			File fCfg = new File(System.getProperty("usm.home")+File.separator+"DataMediation.cfg");
			if(!fCfg.exists())
				return null;
			
			//get user mapped values
			if(mUserProps == null || mCfgLastModify != fCfg.lastModified())
			{
				// Reloading reads the file into the same Properties object, so keys from earlier
				// loads that are no longer in the file still remain.
				mCfgLastModify = fCfg.lastModified();
				if(mUserProps == null)
					mUserProps = new Properties();
				FileInputStream fis = new FileInputStream(fCfg);
				try
				{
					mUserProps.load(fis);
				}
				finally
				{
					fis.close();
				}
			}			
			
			// For example, "datatype.4=decimal(precision,scale)" with size 10 and decimal 2 gives
			// "decimal(10,2)". A missing key makes replace throw, and the catch turns that into a
			// null result.
			sRet = mUserProps.getProperty("datatype."+sDataType);
			sRet = DbUtil.replace(sRet, "precision", sSize);
			sRet = DbUtil.replace(sRet, "scale", sDecimal);
			return sRet;
		}
		catch(Exception e)
		{
			log.info("DPDBUTIL020", e);
			return null;
		}
	}
	
	/**
	 * Replace a string with a new string in a main string
	 *
	 * @param sFull
	 *
	 * @param sOld
	 *
	 * @param sNew
	 *
	 * @return the new string
	 * @throws Exception 
	 */
	public static synchronized String replace(String sFull, String sOld, String sNew) throws Exception
	{
		String sRet = "";
		int iPos;
		
		// Scans from the left and replaces matches that do not overlap. For example,
		// replace("a-b-c", "-", "+") gives "a+b+c".
		while((iPos=sFull.indexOf(sOld)) != -1)
		{
			sRet += sFull.substring(0,iPos)+sNew;
			sFull = sFull.substring(iPos+sOld.length());
		}
		sRet += sFull;
		return sRet;
	}
	
	/**
	 * Generate a table name based on the file type
	 *
	 * @param ids
	 *
	 * @param sFileType
	 *
	 * @return table name
	 * @throws Exception
	 */
	public synchronized static String getTableName(IDataSource ids, String sFileType) throws Exception
	{
		String sTblId = String.valueOf(getNextId(ids,"etable_id"));		
		// Prepends zeros until the id reaches ID_LENGTH digits.
		for(int i=sTblId.length();i<Constant.ID_LENGTH;i++) sTblId = "0"+sTblId;

		String sTableName = "usm_mr_iother_"+sTblId;
		// The type string is compared with the table data type codes: "0" gives iref, "1" gives
		// ievent, "2" gives isla, and anything else keeps iother.
		if(sFileType.equals(String.valueOf(Constant.TABLE_REFER_TYPE))) {
			sTableName = "usm_mr_iref_"+sTblId;
		} else if(sFileType.equals(String.valueOf(Constant.TABLE_METRIC_TYPE))){
			sTableName = "usm_mr_ievent_"+sTblId;
		} else if(sFileType.equals(String.valueOf(Constant.TABLE_ASSURE_TYPE))){
			sTableName = "usm_mr_isla_"+sTblId;
		}
		return sTableName;
	}
	
	/**
	 * Get the qyery output field list
	 *
	 * @param sQuery
	 *
	 * @return list of output fields
	 * @throws Exception 
	 */
	public Vector<DBObject> getOutputList(String sQuery) throws Exception
	{
		Vector<DBObject> list = new Vector<DBObject>();
		
		try
		{
			executeQuery(sQuery,0,1);
			list.addAll(getQueryFields());
			commit();
			return list;
		}
		catch(Exception e)
		{
			log.error("DPDBUTIL030",e);
			throw e;
		}
	}
	
	/**
	 * Replace system variable
	 *
	 * @param dbs
	 *
	 * @param str
	 *
	 * @return the replaced string
	 * @throws Exception 
	 */
	public String replaceSysVar(IDataSource dbs, String str) throws Exception
	{
		String sRet;
		// NOW is replaced outside the try, so a failure here reaches the caller. Failures inside
		// the try are only logged, and the partly replaced string is returned.
		sRet = DbUtil.replace(str, Constant.NOW, dbs.getQueryExpr(new GregorianCalendar()));
		
		try
		{
			// The second argument moves by months relative to now; a day of 1 means the first day
			// and -1 the last day.
			sRet = DbUtil.replace(sRet, Constant.FIRST_DAY_OF_PREV_MONTH, dbs.getQueryExpr(getRuleDate(Constant.MONTH, -1, 1)));
			sRet = DbUtil.replace(sRet, Constant.FIRST_DAY_OF_THIS_MONTH, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 0, 1)));
			sRet = DbUtil.replace(sRet, Constant.FIRST_DAY_OF_NEXT_MONTH, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 1, 1)));
			sRet = DbUtil.replace(sRet, Constant.LAST_DAY_OF_PREV_MONTH, dbs.getQueryExpr(getRuleDate(Constant.MONTH, -1, -1)));
			sRet = DbUtil.replace(sRet, Constant.LAST_DAY_OF_THIS_MONTH, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 0, -1)));
			sRet = DbUtil.replace(sRet, Constant.LAST_DAY_OF_NEXT_MONTH, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 1, -1)));
			
			// Calendar.MONTH counts from zero, so 1 is added to give month numbers 1 to 12.
			sRet = DbUtil.replace(sRet, Constant.PREV_MONTH, String.valueOf(getRuleDate(Constant.MONTH, -1, 1).get(Calendar.MONTH)+1));
			sRet = DbUtil.replace(sRet, Constant.YEAR_OF_PREV_MONTH, String.valueOf(getRuleDate(Constant.MONTH, -1, 1).get(Calendar.YEAR)));
			sRet = DbUtil.replace(sRet, Constant.THIS_MONTH, String.valueOf(getRuleDate(Constant.MONTH, 0, 1).get(Calendar.MONTH)+1));
			sRet = DbUtil.replace(sRet, Constant.THIS_YEAR, String.valueOf(getRuleDate(Constant.YEAR, 0, 1).get(Calendar.YEAR)));
			
			sRet = DbUtil.replace(sRet, Constant.FDOPM, dbs.getQueryExpr(getRuleDate(Constant.MONTH, -1, 1)));
			sRet = DbUtil.replace(sRet, Constant.FDOTM, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 0, 1)));
			sRet = DbUtil.replace(sRet, Constant.FDONM, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 1, 1)));
			sRet = DbUtil.replace(sRet, Constant.LDOPM, dbs.getQueryExpr(getRuleDate(Constant.MONTH, -1, -1)));
			sRet = DbUtil.replace(sRet, Constant.LDOTM, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 0, -1)));
			sRet = DbUtil.replace(sRet, Constant.LDONM, dbs.getQueryExpr(getRuleDate(Constant.MONTH, 1, -1)));		
			sRet = DbUtil.replace(sRet, Constant.YOPM, String.valueOf(getRuleDate(Constant.MONTH, -1, 1).get(Calendar.YEAR)));

		}
		catch (Exception e) {
			log.info("get system variable failed: "+e.getMessage());
		}
		return sRet;
	}
	
	/**
	 * Get the date by the specified parameters
	 *
	 * @param iPeriod
	 *
	 * @param iDirect
	 *
	 * @param iDay
	 *
	 * @return date
	 * @throws Exception
	 */
	public GregorianCalendar getRuleDate(int iPeriod, int iDirect, int iDay) throws Exception
	{
		try
		{
			// Starts from the current local time cut back to midnight. A period that is not YEAR,
			// MONTH or WEEK returns today at midnight.
			GregorianCalendar gCal = new GregorianCalendar();
			gCal.set(Calendar.HOUR_OF_DAY,0);
			gCal.set(Calendar.MINUTE,0);
			gCal.set(Calendar.SECOND,0);
			gCal.set(Calendar.MILLISECOND,0);
			if(iPeriod == Constant.YEAR)
			{
				if(iDay < 0)
				{
					iDirect += 1;
					gCal.add(Calendar.YEAR,iDirect);
					gCal.set(Calendar.DAY_OF_YEAR,1);
					gCal.add(Calendar.DAY_OF_MONTH,iDay);
				}
				else
				{
					gCal.set(Calendar.DAY_OF_YEAR,iDay);
					gCal.add(Calendar.YEAR,iDirect);					
				}
			}
			else if(iPeriod == Constant.MONTH)
			{
				if(iDay < 0)
				{
					// A negative day counts back from the start of the next period. For example,
					// on 15 March with direction -1 and day -1: the direction becomes 0, the date
					// moves to 1 March, then back one day to the last day of February.
					iDirect += 1;
					gCal.add(Calendar.MONTH,iDirect);
					gCal.set(Calendar.DAY_OF_MONTH,1);
					int iLastDay = gCal.getMaximum(Calendar.DAY_OF_MONTH);
					gCal.add(Calendar.DAY_OF_MONTH,(iDay>iLastDay)?iLastDay:iDay);
				}
				else
				{
					// For example, on 15 March with day 1 and direction 1: the day is set to 1
					// March, then the month moves forward to 1 April.
					gCal.set(Calendar.DAY_OF_MONTH,iDay);
					gCal.add(Calendar.MONTH,iDirect);
				}
			}
			else if(iPeriod == Constant.WEEK)
			{
				if(iDay < 0)
				{
					gCal.add(Calendar.DATE,(iDirect+1)*7);
					gCal.set(Calendar.DAY_OF_WEEK,1);
					gCal.add(Calendar.DAY_OF_MONTH,iDay);
				}
				else
				{
					// Calendar uses 1 for SUNDAY here, and the direction moves the date by whole
					// weeks.
					gCal.set(Calendar.DAY_OF_WEEK,iDay);
					gCal.add(Calendar.DATE,iDirect*7);					
				}
			}
			return gCal;
		}
		catch(Exception e)
		{
			log.info("DPDBUTIL042",e);
			throw e;
		}
	}
	
	/**
	 * Format calendar
	 *
	 * @param gCal
	 *
	 * @return the date time string
	 * @throws Exception 
	 */
	public static String calendarToString(GregorianCalendar gCal) throws Exception
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// The output is in GMT, so a local midnight from getRuleDate can print with a different
		// hour or date.
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		return fmt.format(gCal.getTime());
	}

	/**
	 * Build an expression that reads a date field as a string for the given database type
	 *
	 * @param date_field_name
	 * @param dbType
	 * @return the database expression
	 */
	public static String ConvertToGetDbDate(String date_field_name, int dbType)
	{
		String dbDate = "";
		// Database types 2 and 1 wrap the column in a conversion to text; any other type returns
		// the column name unchanged.
		if (dbType ==2 )//sqlserver
		{
			dbDate = "convert(varchar(25),"+date_field_name+",20)";
		}
		else if(dbType == 1) //oracle
		{
			dbDate = "TO_CHAR("+date_field_name+",'YYYY/MM/DD HH24:MI:SS')";
		}
		else
		{
			dbDate = date_field_name;
		}
		return dbDate;
	}	

	/**
	 * Post an event carrying the data mediation aggregation status
	 */
	public static void AggStatusPostEvent(int new_status, CADate CurDate, CADate startDate, CADate endDate) throws Exception
	{
		EventManager em = EventManager.getEventManager();
		// When no event manager exists, the method logs and returns without throwing, so the event
		// is lost.
		if( em == null ) {
			log.error("ERROR: Event Manager is not initialized, cannot Post Event...");
			return;
		}
		
		log.trace("Post Event : DATA_MEDIATION_AGGREGATION");
		EventObject evt = new EventObject(Util.getRequestUserID(), Util.getRequestDomainID(), "LOGICAL",
				"DATA_MEDIATION_AGGREGATION", "DATA_MEDIATION_AGGREGATION", "OBJECT_MODIFIED", "LOGICAL", "Data Mediation Aggregation", "DM_Aggregation_Status");

		// Each key carries its value type after "!", and the four values go into a single detail
		// entry.
		Properties m_newPropValues	= new Properties();
		m_newPropValues.put("status!Integer", new_status);
		m_newPropValues.put("status_date!Date", CurDate);
		m_newPropValues.put("start_date!Date", startDate);
		m_newPropValues.put("end_date!Date", endDate);
		evt.addDetail(null, m_newPropValues);
		em.postEvent(evt);
	}
	
	public static String getLegacyRootPath(IDataSource dbs) throws Exception
	{
		// The first call reads file_path from usm_mr_isystem. A missing or blank value falls back
		// to the temp folder under usm.home.
		if(m_LegacyFileRootPath == null)
		{
			try
			{
				Iterator itrRow = dbs.executeQuery("select file_path from usm_mr_isystem");				
				if(itrRow.hasNext()) 
					m_LegacyFileRootPath = ((DBObject)itrRow.next()).getString("file_path");
				
				if (m_LegacyFileRootPath==null || m_LegacyFileRootPath.trim().length()==0) {
					m_LegacyFileRootPath = System.getProperty("usm.home") + File.separator + "temp";
				}
		    	log.debug("mFileRootPath="+m_LegacyFileRootPath);
			}
			catch( Exception e ) {
				throw e;
			}
		}
		
		return m_LegacyFileRootPath;
	}
}
