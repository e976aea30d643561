/*
 * Persists report layout records as database-backed objects and links each layout to the
 * object-list rows and dataviews it uses. The layout's own columns are read and written through
 * the inherited get/put store, while save, destroy and the object-list methods go straight to the
 * shared database handle with explicit commit or rollback. Layout object strings are parsed to
 * find a chart's dataview id, which is stored beside each object row. Availability checks follow
 * those stored ids into the dataview table, and listing filters by status, availability and the
 * user's list permission. Import and export methods copy field values in and out as plain
 * properties.
 */
package com.ca.usm.reporting;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.IOwnable;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

public class  ReportLayout extends DBObject implements IOwnable { 
	private static final Log log = LogFactory.getLog(ReportLayout.class);

	public static final String TBL_NAME="usm_report_layout";
	protected static final String TBL_REPORT_LAYOUT_OBJ_LIST="usm_report_layout_obj_list";
	protected static final String TBL_REPORT_DATAVIEW="usm_report_dataview";

	

	protected static final String FLD_REPORT_LAYOUT_ID="report_layout_id";
	protected static final String FLD_COMMENT="comments";
	protected static final String FLD_DATA1="data1";
	protected static final String FLD_DATA2="data2";
	protected static final String FLD_DATA3="data3";
	protected static final String FLD_TIMESTAMP="time_stamp";
	protected static final String FLD_FOLDER="folder";
	protected static final String FLD_NAME="name";
	protected static final String FLD_OWNER="owner";
	protected static final String FLD_GET_VARIABLES_PAGE="get_variables_page";
	protected static final String FLD_DOCUMENT_STRING="document_string";
	protected static final String FLD_EXTERNAL_PARAMS="external_params";
	protected static final String FLD_FILE_NAME="file_name";
	
	protected static final String FLD_ORDER="order";
	protected static final String FLD_REPORT_DATAVIEW_ID="report_dataview_id";
	public static final String FLD_LAYOUT_OBJECT_LIST="layout_object_list";
	
	
	/**
	 * A fixed two-value status type, stored as its integer value in the status column.
	 */
	public static class Status {
		public static final Status CREATED = new Status("Created", 0);
		public static final Status AVAILABLE = new Status("Available", 1);
		private final String m_name;
		private final int m_value;
		private Status(String name, int value) {
			m_name = name;
			m_value = value;
		}
		@Override
		public String toString() {
			return m_name;
		}
		/**
		 * Only 0 and 1 are accepted; any other stored number throws IllegalArgumentException.
		 */
		public static Status valueOf(int value) {
			switch(value) {
				case 0: return CREATED;
				case 1: return AVAILABLE;
				default: throw new IllegalArgumentException("no such value ("+value+")");
			}
		}
		/**
		 * The text must be a decimal integer; non-numeric text fails inside Integer.parseInt with
		 * NumberFormatException before the range check.
		 */
		public static Status valueOf(String value) {
			return valueOf(Integer.parseInt(value));
		}
		public int toValue() {
			return m_value;
		}
	}
	
	/**
	 * These are static, so one value is shared by every instance; each call to the id or name
	 * getters or setters on any layout overwrites it.
	 */
	private static String m_id = null;//report_layout_id
	private static String m_name = null;//name

	public ReportLayout() {
		super(TBL_NAME);
	}
	
	

	@Override
	public String[] getPrimaryKeys() {
		String [] keys = { FLD_REPORT_LAYOUT_ID };
		return keys;
	}	

	
	/**
	 * Gives a new layout a random UUID id only when it has none, then saves and commits in one
	 * step. On failure it rolls back and throws a new Exception that carries only the original
	 * message.
	 */
	public void save()throws Exception {
		log.trace("In Save for ReportLayout:");
		String id = getReportLayoutID();
		CommonDB db = null;
	
		try {
			if(this.isNew()) {
				if( (id == null) || (id.length() <= 0)) { 
					id = new UUID( ).toString(); 
				}
				setReportLayoutID(id);
			}
			
			db = CommonDB.getDB();
			db.save(this);
			db.commit();
			return;
			
		} 
		catch(Exception exp) {
			if (db != null) db.rollback(); 
			log.error("Could not save reportlayout object: " + id);
			throw new Exception(exp.getMessage());
		}
		
	}
	
	/**
	 * Removes the layout row and then assigns an empty permission string to this object. Any
	 * failure is logged and rethrown with only its message.
	 */
	public void destroy()throws Exception {
		log.debug(" In ReportLayout.destroy, reportLayoutID:"+getReportLayoutID());
		try {
			CommonDB db = CommonDB.getDB();
			db.destroy(this);
			//destroying permission data
			Permission.assignPermissions(this, "");  
			return;
		} 
		catch(Exception exp) {
			log.error("Could not save reportlayout object: " + getReportLayoutID());
			throw new Exception(exp.getMessage());
		}	
	}
	
	/**
	 * A null or empty id returns false without a query. Lookup errors are logged and treated the
	 * same as a missing row, so this never throws.
	 */
	public static  boolean isReportLayoutExist(String reportLayoutID) {
		log.debug("In ReportLayout.isReportDataExist, reportLayoutID:"+reportLayoutID);
		if( (reportLayoutID != null) && (reportLayoutID.length() > 0) ) { 
	
		ReportLayout rptLayObj = null;
	   
	      
	        try{
		       CommonDB db = CommonDB.getDB();
		       rptLayObj = (ReportLayout) db.getObject(ReportLayout.TBL_NAME,reportLayoutID);
	        }
	        catch (Exception ex) {
	        	log.error("Error occured ReportLayout.isReportDataExist reportLayoutID:"+reportLayoutID,ex);
			
	        }
		
		
	        if(rptLayObj != null)
				return true;
			return false;
		} 
		else {
			return false;
		}	
	}

	
	/**
	 * Also copies the id into the shared static field on every read.
	 */
	public String getReportLayoutID() {
		String id = getString(FLD_REPORT_LAYOUT_ID);
		m_id = id;
		return id;
	}
	
	public String getComment() {
		return getString(FLD_COMMENT,"");
	}

	public String getData1() {
		return getString(FLD_DATA1,"");
	}
	
	public String getData2() {
		return getString(FLD_DATA2,"");
	}
	
	public String getData3() {
		return getString(FLD_DATA3,"");
	}
	
	public CADate getTimeStamp() {
		return getDate(FLD_TIMESTAMP);
	}
	
	public String getFolder() {
		return getString(FLD_FOLDER,"");
	}

	public String getName() {
		String name = getString(FLD_NAME,"");
		m_name = name;
		return name;
	}
	
	@Override
	public String getOwner() {
		return getString(FLD_OWNER,"");
	}
	
	public String getVariablesPage() {
		return getString(FLD_GET_VARIABLES_PAGE,"");
	}
	
	public String getDocumentString() {
		return getString(FLD_DOCUMENT_STRING,"");
	}

	/**
	 * Unlike the other string getters, no "" fallback is passed here or in getFileName.
	 */
	public String getExternalParams() {
		return getString(FLD_EXTERNAL_PARAMS);
	}

	public String getFileName() {
		return getString(FLD_FILE_NAME);
	}

	/**
	 * Returns the raw rows of the object-list table for this layout. The handle is freed in
	 * finally before the iterator is drained; on any query error the error is logged and an empty
	 * vector comes back.
	 */
	public Vector getLayoutObjectList() {
		
		log.debug("In ReportLayout.getLayoutObjectList, reportLayoutID:"+getReportLayoutID());

		Iterator iter = null;
		Vector vec = new Vector();
		CommonDB db = null;
		
		try {
			
			db = CommonDB.getDB();
			String sql = "select * from "+TBL_REPORT_LAYOUT_OBJ_LIST+" where report_layout_id = "+db.getQueryExpr(getReportLayoutID());
			
			iter = db.executeQuery(sql);
			db.commit();
		}
		catch (Exception ex) {
			if(db!=null)
				db.rollback();
			log.error("Error occured ReportLayout.getLayoutObjectList reportLayoutID:"+getReportLayoutID(),ex);
		}
		finally{
			if(db!=null)
				CommonDB.freeDB();
		}
		
		while(iter != null && iter.hasNext())
		{
			vec.add(iter.next());
		}
		
		return vec;
			
	}
	

	public void setReportLayoutID(String reportLayoutID) {
		m_id = reportLayoutID;
		put(FLD_REPORT_LAYOUT_ID, reportLayoutID);
	}

	public void setComment(String comment) {
		put(FLD_COMMENT, comment);
	}

	public void setData1(String data1) {
		put(FLD_DATA1, data1);
	}
	
	public void setData2(String data2) {
		put(FLD_DATA2, data2);
	}

	public void setData3(String data3) {
		put(FLD_DATA3, data3);
	}

	

	public void setTimeStamp(CADate timeStamp) {
		put(FLD_TIMESTAMP, timeStamp);
	}
	
	public void setFolder(String folder) {
		put(FLD_FOLDER, folder);
	}

	@Override
	public void setOwner(String owner) {
		put(FLD_OWNER, owner);
	}

	public void setName(String name) {
		m_name = name;
		put(FLD_NAME, name);
	}
	
	public void setVariablesPage(String varpage) {
		put(FLD_GET_VARIABLES_PAGE, varpage);
	}
	
	public void setDocumentString(String docStr) {
		put(FLD_DOCUMENT_STRING, docStr);
	}
	
	public void setExternalParams(String extPrams) {
		put(FLD_EXTERNAL_PARAMS, extPrams);
	}
	
	public void setFileName(String fileName) {
		put(FLD_FILE_NAME, fileName);
	}
	
	/**
	 * Replaces all object rows for this layout. Existing rows are deleted first, then one row is
	 * written per string with its chart dataview id when one can be parsed, and everything commits
	 * once at the end. Each element must be a String. Any failure, including a null list, rolls
	 * back the delete and inserts and throws a RuntimeException.
	 */
	public void setLayoutObjectList(Vector layoutObjList) {
		log.debug("In ReportLayout.setLayoutObjectList, reportLayoutID:"+getReportLayoutID());
		CommonDB db =null;
		
		try {
			db = CommonDB.getDB();
			db.executeUpdate("delete from "+TBL_REPORT_LAYOUT_OBJ_LIST+" where report_layout_id="+db.getQueryExpr(getReportLayoutID()));
			for(int i=0; i< layoutObjList.size(); i++)
			{
				
			String strObjList = (String)layoutObjList.elementAt(i);
			String dataViewID = getReportDataViewID(strObjList);
			DBObject obj = new DBObject(TBL_REPORT_LAYOUT_OBJ_LIST);
			obj.put(FLD_REPORT_LAYOUT_ID,getReportLayoutID());
			obj.put(FLD_LAYOUT_OBJECT_LIST,strObjList);
			
			if(dataViewID != null)
				obj.put(FLD_REPORT_DATAVIEW_ID,dataViewID);
			db.save(obj);
			}
			
			db.commit();
		}
		catch (Exception ex) {
			if(db !=null)
				db.rollback();
			log.error("Error occured ReportLayout.setLayoutObjectList reportLayoutID:"+getReportLayoutID(),ex);
			throw new RuntimeException("Error occured ReportLayout.setLayoutObjectList reportLayoutID:"+getReportLayoutID(), ex);
		}
	
	}
	
	/**
	 * True when no linked dataview reports itself unavailable, so a layout with no linked
	 * dataviews counts as available. Errors from the lookup surface as RuntimeException.
	 */
	public boolean isAvailable() {        
		List vList =  getAssociatedDataViews();
		boolean retVal = true;
		for(int i=0; i<vList.size(); i++){
			ReportDataView reportObj = (ReportDataView) vList.get(i);
			if(!reportObj.isAvailable()){
				retVal = false;
				break;
			}
		}
		return retVal;		
    }
	
	/**
	 * Looks the layout up by primary key; any exception is logged and turned into null.
	 */
	public static ReportLayout getReportLayout(String reportLayoutID)  {
		log.debug("In ReportLayout.getReportLayout, reportLayoutID = "+reportLayoutID);
		ReportLayout rptLayObj = null;
	   
	      
	    try{
		       CommonDB db = CommonDB.getDB();
		       rptLayObj = (ReportLayout) db.getObject(ReportLayout.TBL_NAME,reportLayoutID);
		       return rptLayObj;	
	    }
	    catch (Exception ex) {
	    	log.error("Error occured ReportLayout.getReportLayout reportLayoutID:"+reportLayoutID,ex);
			return null;
	    }
		
	}
	
	/**
	 * The name is bound as a query parameter, and only the first matching row is returned. Returns
	 * null when nothing matches or on error.
	 */
	public static ReportLayout getReportLayoutByName(String name)  {
		log.debug("In ReportLayout.getReportLayoutByName name:"+name);
		ReportLayout rptLayObj = null;
	   
	      
	    try{
		       CommonDB db = CommonDB.getDB();
		       Iterator iter = db.executeQuery("select * from "+ReportLayout.TBL_NAME+" where name = ?",name);
		       if(iter.hasNext())
		       {
		    	   rptLayObj = (ReportLayout) iter.next();
		       }
		       return rptLayObj;	
	    }
	    catch (Exception ex) {
	    	log.error("Error occured ReportLayout.getReportLayoutByName name:"+name,ex);
			return null;
	    }
		
	}
	

	
	
	/**
	 * The where text is inserted as given, with subs bound to its placeholders; an empty where
	 * clause selects every layout. Exceptions reach the caller.
	 */
	public static Iterator<IDataObject> query(String whereExp, List<String> subs) throws Exception {
		log.debug("In ReportLayout.query");
		String sql = "select * from "+TBL_NAME;
		if(!Util.isEmpty(whereExp)) {
			sql += " where "+whereExp;
		}
		CommonDB db = CommonDB.getDB();
		Iterator<IDataObject> iter = db.executeQuery(sql, subs);
		return iter;
	}
	
	/**
	 * Shows untyped layouts that are available, have no status, or belong to this user. Doubling
	 * single quotes keeps the user id a valid SQL string literal.
	 */
	public static Iterator list(String whereExp, List<Object> subs, LoggedInUser user ){
		log.trace("In ReportLayout.list");
		String whereExpression="(type is null and (status="+Status.AVAILABLE.toValue()+" or status is null or owner='"+user.getUserID().replace("'", "''")+"'"+"))";
		
		if (whereExp != null) {
			whereExpression += " and ("+whereExp+")";
		} 
		
		List list = new ArrayList();
		 try
		 {
			 CommonDB db=CommonDB.getDB();
			 Iterator iter = db.queryObjects(ReportLayout.TBL_NAME, whereExpression, subs);
			 LinkedList<ReportLayout> reportList = new LinkedList<ReportLayout>();
					while(iter.hasNext())
	            {
	            	ReportLayout reportObj = (ReportLayout)iter.next();
	            	boolean available;
	            	// A layout whose dataview lookup fails is logged and left out, so one bad
	            	// layout does not stop the rest of the list.
	            	try {
	            		available = reportObj.isAvailable();
	            	} catch (RuntimeException re) {
	            		log.error("Error checking availability of report layout: "+reportObj.getReportLayoutID(), re);
	            		continue;
	            	}
	            	if (!available) {
						log.debug("Report Data Object Plugin Class Not Found: Layout ID="+reportObj.getDataID());
						continue;
					}
	            	reportList.add(reportObj);
	            }
	            // Only layouts that pass the list-access check end up in the result. Any earlier
	            // exception leaves list as the initial empty ArrayList, so callers get an empty
	            // iterator.
	            list = Permission.getBatchPermissions(reportList, user, Permission.AccessType.LIST_ACCESS);

		} catch (Exception e) {
			log.error("Error in ReportLayout.list query", e);
		}
		return list.iterator();
	}
	/**
	 * Read the report_dataview_id from the Layout's object
	 **/
	public static String getReportDataViewID(String strObjList)
	{
		// Matching is done on a lower-cased copy, so the markers are case-insensitive, while the
		// id is cut from the original string. For example,
		// "objType:chart||urlLocation:v.jsp&args=42||x" finds "&args=", finds no later "&", stops
		// at "||" and returns "42". Returns null when there is no chart type, no url location, or
		// no end marker.
		log.trace("In ReportLayout.getReportDataViewID");

		String ol = strObjList.toLowerCase();
		String dataViewID = null;
		int j = ol.indexOf("objtype:chart");
		if(j >=0){
			int k = ol.indexOf("urllocation:", j);
			if(k >= 0){
				int l = ol.indexOf("&args=", k);
				int e = ol.indexOf("&", l + 6);
				
				if(e == -1){
					e = ol.indexOf("||", l + 6);
				}
				if(l != -1 && e != -1){
					dataViewID = strObjList.substring(l + 6, e);
				}
			}
		}
		return dataViewID;
	}
	/**
	 * Collects each distinct dataview referenced by this layout's object rows, keeping the order
	 * in which ids first appear. A referenced id with no dataview row throws; that exception and
	 * any query error are rewrapped as RuntimeException with the layout id.
	 */
	public List getAssociatedDataViews() {
		log.trace("In ReportLayout.getAssociatedDataViews, reportLayoutID: "+getReportLayoutID());
		List vec = new ArrayList();
		CommonDB db = null;
		try{
			db = CommonDB.getDB();

			String sql = " select "+FLD_REPORT_DATAVIEW_ID+" from "+TBL_REPORT_LAYOUT_OBJ_LIST+" where report_layout_id = "+db.getQueryExpr(getReportLayoutID())+" and "+FLD_REPORT_DATAVIEW_ID+" is not null";
			Iterator iter = db.executeQuery(sql);
			List idsList = new ArrayList();

			while (iter.hasNext()) 
			{
				DBObject obj = (DBObject)iter.next();
				String dataViewId = obj.getString(FLD_REPORT_DATAVIEW_ID);
				// The contains check skips repeated ids, so a dataview used by several objects is
				// fetched and returned once.
				if(!idsList.contains(dataViewId))
				{
					idsList.add(dataViewId);
					String sql2 = " select * from "+TBL_REPORT_DATAVIEW+" where "+FLD_REPORT_DATAVIEW_ID+" = "+db.getQueryExpr(dataViewId);
					Iterator iter2 = db.executeQuery(sql2);
					if (iter2.hasNext()) {
						vec.add(iter2.next());
					}else {
						throw new RuntimeException("Dataview not found: "+dataViewId);
					}
				}
			}
			
		}catch(Exception e) {
			throw new RuntimeException("Error in ReportLayout.getAssociatedDataViews, reportLayoutID: "+getReportLayoutID(), e);
		}
		return vec;
	}

	public static void main(String[] args) {

	}
	
	public Vector getExportFields() 
	{
		   
	    Iterator fldItr = null;
	    Vector fieldsVec = new Vector();
	    fldItr = fields();
	    while(fldItr.hasNext()) {
	         fieldsVec.addElement(fldItr.next());
	    }
	    return fieldsVec;
	}
	public Vector getExportValues() 
	{
    	Iterator valuesItr = null;
    	Vector valuesVec = new Vector();
    	valuesItr = values();
    	while(valuesItr.hasNext()){
    		valuesVec.addElement(valuesItr.next());
    	}
    	return valuesVec;
    }
    /**
     * Copies string properties into this object. Properties or Vector values are skipped, and
     * empty strings are ignored. Field names are compared without regard to case only for the date
     * and status checks.
     */
    public void importData(Properties data)throws Exception
    {  
        String  fieldValue = "";
        Enumeration keyEnum = data.propertyNames();
        while(keyEnum.hasMoreElements()){
            String fieldName = (String)keyEnum.nextElement();
            Object vfield = data.getProperty(fieldName);
            if((vfield instanceof Properties) || (vfield instanceof Vector)){
                log.debug("fieldValue is Properties or Vector");
                continue;
            } 
            else 
            {
                fieldValue = (String) vfield;
            }
            // The time stamp is parsed only when longer than 10 characters, as "MM/dd/yyyy
            // HH:mm:ss" in GMT; a date-only value such as "01/02/2020" is logged and not stored.
            if(isDate(fieldName)){
                if(fieldValue != null && fieldValue.length() > 10){
                    CADate date = new CADate(fieldValue,"MM/dd/yyyy HH:mm:ss", CADate.GMT);
                    put(fieldName,date);
                    }
                else{
                    log.debug(" fieldValue = " + fieldValue );
                }
            }
            else{
                if (fieldValue != null && fieldValue.length() > 0){
                    // Status is stored as an int so getStatus can map it; non-numeric text throws
                    // NumberFormatException out of the import.
                    if(fieldName.equalsIgnoreCase("status")){
                        this.put(fieldName, Integer.parseInt(fieldValue));    
                    }
                    else{
                        put(fieldName, fieldValue);
                    }
                }
            }
        }   
        log.trace(" Importing Data is done  ");  
	} 
    /**
     * Only the time stamp column counts as a date.
     */
    private boolean isDate(String field) {
		String name[] = {FLD_TIMESTAMP};
		for(int i=0; i<name.length; i++) {
			if(field.equalsIgnoreCase(name[i])) {
				return true;
			}
		}
		return false;
	}
    /**
     * Saves an imported layout through the given handle without committing. It returns false when
     * a row with the same id, name and folder already exists, or when the save fails after a
     * rollback.
     */
    public boolean saveImport( CommonDB db)throws Exception
    {
    	log.trace("In Save for ReportLayout");	
		
		int id = -1;
		String layoutId = getReportLayoutID();
		String name = getName();
		String folder = getFolder();
		CADate time = getTimeStamp();
		String timeStamp =db.getQueryExpr(time);
		
		try {

			
			if(isReportLayoutExist(db, layoutId, name, folder, timeStamp)){
				log.debug("a duplicate row found with report_layout_id = " + layoutId);
				return false;
			}
			else{
				
				// When only the id collides, the next object id from the database is appended. For
				// example, "abc" with next id 17 becomes "abc17".
				if(isReportLayoutIDExist(db, layoutId)){
					String originId = layoutId;
					id = db.getNextObjectID(TBL_NAME);
					layoutId = layoutId + Integer.toString(id);	
					setReportLayoutID(layoutId);
					log.debug("report_layout_id = " + originId + " changed to => " + layoutId);
				}
				
			 	db.save(this);
			}
			
		}
		catch (Exception e) {
			db.rollback();	
			
			log.error(" saveImport failed in ReportDataView::saveImport()", e);
			return false;
		}
		
		return true;
    }
	private boolean isReportLayoutIDExist(CommonDB db, String layoutId)throws Exception
	{
		DBObject Obj = null;
    	
    	try {
    		Obj  = (DBObject) db.getObject(ReportLayout.TBL_NAME, layoutId);
		}
		catch (Exception e) {
			if(db != null)
				log.debug("Failed to get report_layout object $ReportLayout::isReportLayoutIDExist()");
		}
    	if(Obj == null)
			return false;
		
		return true;	
	}
    
	/**
	 * An empty or null name or folder is matched against a null column, so an empty-string value
	 * stored in the table would not count as a match. Query errors are rethrown.
	 */
	private boolean isReportLayoutExist(CommonDB db, String LayoutId, String name, String folder, String timeStamp)throws Exception
	{
    	Iterator itr = null;
    	StringBuffer query = new StringBuffer();
    	
    	query.append("select * from ").append(TBL_NAME).append(" where report_layout_id = ");
    	query.append(db.getQueryExpr(LayoutId));
    	if(name != null && name.length() > 0)
    		query.append(" and name = ").append(db.getQueryExpr(name));
    	else
    		query.append(" and name is null");
    	if(folder!= null && folder.length() > 0)
    		query.append(" and folder = ").append(db.getQueryExpr(folder));
    	else
    		query.append(" and folder is null");
    		
    	try {
			itr = db.executeQuery(query.toString());
		}
		catch (Exception e) {
			log.debug("Error in getting report_layout in ReportLayout::iSReportLayoutExist()");
			throw e;
		}
		if(itr != null && itr.hasNext())
		{
			return true;
		}
		return false;
		
	}
    
    /**
     * Returns the object-list rows for export, or null if the query fails.
     */
    public Iterator getObjListExport() throws Exception{
		Iterator itr = null;
		CommonDB db = null;
		StringBuffer query = new StringBuffer();
		query.append("select * from ").append(TBL_REPORT_LAYOUT_OBJ_LIST).append(" where report_layout_id = ");
				
		try{
		    db = CommonDB.getDB();
			query.append(db.getQueryExpr(getReportLayoutID()));
			itr = db.executeQuery(query.toString());	
		}catch (Exception e) {
			log.debug("Error in ReportLayout::getObjListExport()");
		}
		return itr;
	}
	
	/**
	 * Joins the object rows to their dataviews, so a dataview referenced by two objects appears
	 * twice. Returns null on query failure.
	 */
	public Iterator getReportDataViewExport() throws Exception{
		Iterator itr = null;
		CommonDB db = null;
		StringBuffer query = new StringBuffer();
		query.append("select v.* from ").append(TBL_REPORT_LAYOUT_OBJ_LIST).append(" l, ");
		query.append(TBL_REPORT_DATAVIEW).append(" v where l.").append(FLD_REPORT_DATAVIEW_ID).append(" = ");
		query.append("v.").append(FLD_REPORT_DATAVIEW_ID).append(" and l.").append(FLD_REPORT_LAYOUT_ID).append(" = ");
				
		try{
		    db = CommonDB.getDB();
			query.append(db.getQueryExpr(getReportLayoutID()));
			itr = db.executeQuery(query.toString());
			
		}catch (Exception e) {
			log.debug("Error in ReportLayout::getReportDataViewExport()");
		}
		return itr;
	}
	/**
	 * The fallback of 1 passed to getInteger maps to AVAILABLE.
	 */
	public Status getStatus() {
		return Status.valueOf(getInteger("status", 1));
	}
	
	public void setStatus(Status status) {
		put("status", status.toValue());
	}
}
