/*
 * Runs stored report data objects for SOAP callers and returns the results as SOAP beans,
 * alongside login, token login and logout that hand off to the inherited CWebService.
 * executeDataObject1 is the main path: it checks the session, tidies the bucket arguments and
 * loads the ReportData by ID. It then builds the display-field list and picks processQuery,
 * processCSV or processFunction by the object's type. The resulting reporting QueryObject is
 * converted by convertToQueryObjectBean. getDataObjectVariables uses the same session check and
 * lookup, then copies each variable into a SOAP bean. Time zone, tenant and user are read from the
 * inherited service state.
 */
package com.ca.usm.soap.services;

import com.ca.usm.datasource.DBObject;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.QueryObject;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.reporting.ReportObject;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.ReportVariable;
import com.ca.usm.user.LoggedInUser;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReportingServiceImpl extends CWebService {
	private static final Log log = LogFactory.getLog(ReportingServiceImpl.class);
	
	/**
	 * Database ID that processQuery compares case-insensitively against the data object's database
	 * ID. A match selects query type 1, whatever the data object's own type is.
	 */
	private static final String REGISTRY = "REGISTRY";

	public ReportingServiceImpl() {
		super();
	}

	@Override
	public String logIn(String userID, String password, String businessunit) throws com.ca.usm.soap.axisInterfaces.WebServiceException  {
		String sessionID = null;
		try {
			sessionID = super.logIn(userID, password, businessunit);
		} catch (Exception e) {
			log.debug("SOAPTENSVC002", e);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
		}
		return sessionID;
	}
	
	@Override
	public String logInToken(String artifact) throws com.ca.usm.soap.axisInterfaces.WebServiceException  {
		String sessionID = null;
		try {
			sessionID = super.logInToken(artifact);
		} catch (Exception e) {
			log.debug("SOAPACTSVC002", e);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
		}
		return sessionID;
	}

	@Override
	public void logOut(String sessionID) {
		super.logOut(sessionID);
	}

	/**
	 * Opens a new ReportDB for the data object's database and lock type, substitutes variables
	 * into the stored query, runs it, and then disconnects. Every path through the try, success or
	 * either catch, disconnects once db exists.
	 */
	private QueryObject processQuery(ReportData dobj, Hashtable<?, ?> variables, Vector<?> fields, int bucketSize, int bucketNum) throws com.ca.usm.soap.axisInterfaces.WebServiceException {
		log.trace("Processing Data Object Query...");
		ReportDB db = null;
		QueryObject qobj = null;
		try {
			TimeZone tz = this.getTimeZone();
			String dbID = dobj.getDbID();
			db = new ReportDB();
			db.connect(dbID, dobj.getDBlocktype());
			String qstr = dobj.getQueryString();
			// The returned DBObject holds the rewritten query under "paramQuery" and a list under
			// "subs". That list is passed along with the query to executeQuery.
			final DBObject result = ReportData.ParseForVariables(variables, qstr, tz, db, this.getTenantObj());
			qstr = result.getString("paramQuery");			
			// Checked after substitution, so the rewritten text must be non-empty, not just the
			// stored query.
			if (qstr == null || qstr.length() == 0) {
				log.error("Query string is empty.");
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Data Object query string is empty.");
			}
			// For example, a "query_update" object whose database ID is "registry" still gets type
			// 1 here, not 3.
			if (REGISTRY.equalsIgnoreCase(dbID)) {
				qobj = new QueryObject(qstr, 1, bucketSize, bucketNum, fields, null);
				qobj = db.executeQuery(qobj, (List)result.get("subs"));
			}
			else {
				// 3 for query-and-update data objects, 0 for plain queries
				int type = "query_update".equalsIgnoreCase(dobj.getType()) ? 3 : 0;
				qobj = new QueryObject(qstr, type, bucketSize, bucketNum, fields, null);
				qobj = db.executeQuery(qobj, (List)result.get("subs"));
			}
			db.disconnect();
		}
		catch (com.ca.usm.soap.axisInterfaces.WebServiceException ex) {
			if (db != null)
				db.disconnect();
			throw (ex);
		}
		catch (Exception ex) {
			if (db != null)
				db.disconnect();
			log.error("Exception processing Data Object Query.", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(ex.getMessage());
		}
		return qobj;
	}
	
	/**
	 * Treats the data object's query string as a CSV file path, expands a home-directory token,
	 * and reads the file through a ReportDB connected to "csv". The file's delimiter and field
	 * list come from the data object.
	 */
	private QueryObject processCSV(ReportData dobj, Vector<?> fields, int bucketSize, int bucketNum) throws com.ca.usm.soap.axisInterfaces.WebServiceException {
		log.trace("Processing Data Object CSV...");
		ReportDB db = null;
		QueryObject qobj = null;
		try {
			String filename = dobj.getQueryString();
			if (filename == null || filename.length() == 0) {
				log.error("CSV filename is empty.");
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException("CSV filename is empty.");
			}
			// Only the first occurrence of the token is replaced. For example,
			// "%usm_home%/r/a.csv" with usm.home set to "/opt/usm" on a "/" separator system
			// becomes "/opt/usm/view/r/a.csv".
			int index = filename.toUpperCase().indexOf("%USM_HOME%");
			if (index >= 0) {
				// The match ignores case. The token is 10 characters long, so cutting at index +
				// 10 removes exactly the token; the token is replaced by
				// usm.home, a separator and "view".
				filename = filename.substring(0, index) + System.getProperty("usm.home") + File.separator + "view" + filename.substring(index + 10);
			}
			db = new ReportDB();
			db.connect("csv");
			// Delimiter and field list must be set on the QueryObject before executeQuery reads
			// the file.
			qobj = new QueryObject(filename, 2, bucketSize, bucketNum, fields, null);
			qobj.setDelimiter(dobj.getDelimiter());
			qobj.setDataObjectFields(dobj.getFields());
			qobj = db.executeQuery(qobj);
			db.disconnect();
		}
		catch (com.ca.usm.soap.axisInterfaces.WebServiceException ex) {
			throw (ex);
		}
		catch (Exception ex) {
			if (db != null)
				db.disconnect();
			log.error("Exception processing Data Object CSV.", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(ex.getMessage());
		}
		return qobj;
	}

	/**
	 * The query string names an IReportPlugin class, which is loaded by reflection and built with
	 * its no-argument constructor. The finally block calls uninitialize even if setVariables or
	 * getRows throws. Every row is copied into ReportObjects before that, so the returned iterator
	 * does not depend on the plugin afterwards.
	 */
	private QueryObject processFunction(ReportData rptDataObj, Hashtable<String,? extends Object> variables, Vector<String> displayFields, int bucketSize, int bucketNum) throws com.ca.usm.soap.axisInterfaces.WebServiceException {
		try {
			String pluginClassStr = rptDataObj.getQueryString();
			Class<?> pluginClass = Class.forName(pluginClassStr);
			IReportPlugin plugin = (IReportPlugin) pluginClass.newInstance();
			plugin.initialize();
			try {

			plugin.setVariables((Map) variables);

			TimeZone smTimeZone = this.getTimeZone();
			plugin.setTimeZone(smTimeZone);					

			// getRows receives a copy of the display fields, so the plugin cannot change the
			// caller's Vector.
			List<String> filds = new ArrayList<String>(displayFields);
			Iterator<Map<String,Object>> results = plugin.getRows(filds, bucketSize, bucketNum);

			ArrayList<ReportObject> list = new ArrayList<ReportObject>();
			while (results.hasNext())
			{
				ReportObject rObj = new ReportObject();
				rObj.fromMap(results.next());
				list.add(rObj);
			}

			// The total comes from the plugin rather than from the number of rows copied, since a
			// bucket may hold only part of the data.
			int totalRows = plugin.getTotalRowCount();
			// Type 5 with an empty query string; the rows are supplied through setQueryIterator
			// instead of a query.
			QueryObject qObj = new QueryObject("", 5, bucketSize, bucketNum, displayFields, null);
			qObj.setTotalCount(totalRows);
			qObj.setDataObjectFields(rptDataObj.getFields());
			qObj.setQueryIterator(list.iterator());
	
			return qObj;
			} finally {
				plugin.uninitialize();
			}
		} catch (Exception ex) {
			// Unlike the other helpers, this keeps the original exception as the cause. Class
			// loading, cast and instantiation failures all arrive here.
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(ex.getMessage(), ex);
		}
	}

	/**
	 * Executes the specified Data Object with all rows of data returned.
	 * @param sessionID - Session ID
	 * @param reportDataObjId - ID of the Data Object to execute
	 * @return QueryObject - The result set from the query execution
	 * @throws WebServiceException
	 * @exception ContentAccessDeniedException - If the session is not valid
	 * @exception ItemNotFoundException - If the specified Data Object does not exist
	 */
	public com.ca.usm.soap.axisInterfaces.QueryObject executeDataObject(String sessionID, String reportDataObjId, String[] variables) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
	{
		// executeDataObject1 checks the session again, so a valid session is checked twice on this
		// path.
		if (!super.validateSession(sessionID)) {
			throw new com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException("Session violation");
		}
		// Passes bucket size -1 and bucket 1, the values the javadoc above ties to returning all
		// rows.
		return executeDataObject1(sessionID, reportDataObjId, variables, -1, 1);
	}
	        
	/**
	 * Executes the specified Data Object with data returned in buckets.
	 * @param sessionID - Session ID
	 * @param reportDataObjId - ID of the Data Object to execute
	 * @param bucketSize - The maximum number of rows to return in the query result
	 * @param bucketNum - The bucket for seeking a certain point in data by setting the bucket number and size
	 * @return QueryObject - The result set from the query execution
	 * @throws WebServiceException
	 * @exception ContentAccessDeniedException - If the session is not valid
	 * @exception ItemNotFoundException - If the specified Data Object does not exist
	 */
	public com.ca.usm.soap.axisInterfaces.QueryObject executeDataObject1(String sessionID, String reportDataObjId, String[] dataVariables, int bucketSize, int bucketNum) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
	{
		if (!super.validateSession(sessionID)) {
			throw new com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException("Session violation");
		}
		
		log.trace("Executing Data Object...");
		try {
			Hashtable<String, String> variables = convertToHashTable(dataVariables);
			
			// Clamps out-of-range bucket arguments. For example, (-5, 0) becomes (-1, 1), while a
			// bucket size of 0 passes through unchanged.
			if (bucketSize < -1) {
				bucketSize = -1;
			}
			if (bucketNum < 1) {
				bucketNum = 1;
			}
			
			ReportData dobj = null;
			dobj = ReportData.getReportData(reportDataObjId);
			if (dobj == null) {
				log.error("Data Object not found: " + reportDataObjId);
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Data Object not found");
			}
			Vector<String> fields = new Vector<String>();
			String[] dbobjFields = dobj.getFields().length() == 0 ? new String[0] : dobj.getFields().split(",");
			for(int i=0; i<dbobjFields.length; i++){
			 	fields.add(dbobjFields[i]);
			}
		
			if (fields.size() == 0) {
				fields.addElement("*");
			}
			log.debug("Display Fields: " + fields.toString());
			
			String type = dobj.getType();
			// Both "query" and "query_update" go to processQuery, which tells them apart itself
			// when choosing the query type.
			if ("query".equalsIgnoreCase(type)) {
				return convertToQueryObjectBean(processQuery(dobj, variables, fields, bucketSize, bucketNum));
			}
			else if ("query_update".equalsIgnoreCase(type)){
				return convertToQueryObjectBean(processQuery(dobj, variables, fields, bucketSize, bucketNum));
			}
			else if ("csv".equalsIgnoreCase(type)) {
				return convertToQueryObjectBean(processCSV(dobj, fields, bucketSize, bucketNum));
			}
			else if ("function".equalsIgnoreCase(type)) {
				return convertToQueryObjectBean(processFunction(dobj, variables, fields, bucketSize, bucketNum));
			}
			else {
				log.error("Invalid Data Object type.");
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Invalid Data Object type.");
			}
		}
		catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex) {
			throw (ex);
		}
		catch (com.ca.usm.soap.axisInterfaces.WebServiceException ex) {
			throw (ex);
		}
		catch (Exception ex) {
			log.error("Exception executing data object.", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred executing data object.");
		}
	}

	/**
	 * Retrieves a list of variable information for the specified Data Object.
	 * @param sessionID - Session ID
	 * @param reportDataObjId - ID of the Data Object to get variables for
	 * @return ReportVariable[] - The list of variables for the specified Data Object
	 * @throws WebServiceException
	 * @exception ContentAccessDeniedException - If the session is not valid
	 * @exception ItemNotFoundException - If the specified Data Object does not exist
	 */
	public ReportVariable[] getDataObjectVariables(String sessionID, String reportDataObjId) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
	{ 
	if (!super.validateSession(sessionID)) {
			throw new com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException("Session violation");
		}
		
		log.trace("Retrieving Data Object variables...");
		
		try {
			
			Iterator<?> ret1 = null;
			ReportData dobj = ReportData.getReportData(reportDataObjId);
			if (dobj == null) {
				log.error("Data Object not found: " + reportDataObjId);
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Data Object not found");
			}
			// Each element is cast to the reporting ReportVariable when converted, so any other
			// element type fails with a ClassCastException. That ends in the generic
			// WebServiceException.
			Vector<?> v = dobj.getVariables();
			ret1 = v.iterator();
			
			log.debug("Data Variables Vector: " + dobj.getVariables().toString());
			
			// The array is sized from the same Vector being iterated, so its length equals the
			// number of variables. An empty Vector gives an empty array.
			ReportVariable[] rVariable = new ReportVariable[v.size()];
	        int count = 0;
			while(ret1.hasNext()){
				rVariable[count] = convertToReportVariableBean((com.ca.usm.reporting.ReportVariable)ret1.next());
				 count++;
			 }
			
			return rVariable;
		}
		catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException ex) {
			throw (ex);
		}
		catch (ContentAccessDeniedException ex) {
			throw (ex);
		}
		catch (Exception ex) {
			log.error("Exception retrieving data object variables.", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception retrieving data object variables.");
		} 
	}
	
	/**
	 * Copies the scalar properties across and turns each non-null collection property into one
	 * string with toString. It then drains the query's iterator, turning each ReportObject into
	 * one result string. Any exception is logged and the method returns null, which
	 * executeDataObject1 passes straight back to the caller.
	 */
	private com.ca.usm.soap.axisInterfaces.QueryObject convertToQueryObjectBean(com.ca.usm.reporting.QueryObject query){
		try{
			com.ca.usm.soap.axisInterfaces.QueryObject qBean = new com.ca.usm.soap.axisInterfaces.QueryObject();
			qBean.setBucketNumber(query.getBucketNumber());
			qBean.setBucketSize(query.getBucketSize());
			if(query.getDataObjectFields() != null){
			qBean.setDataObjectFields(query.getDataObjectFields().toString());
			}if(query.getDataTypes() != null){
			qBean.setDataTypes(query.getDataTypes().toString());}
			qBean.setDelimiter(query.getDelimiter());
			if(query.getDisplayFields() != null){
			qBean.setDisplayFields(query.getDisplayFields().toString());}
			qBean.setEndNum(query.getEndNum());
			qBean.setError(query.getError());
			qBean.setIsPivotData(query.isPivotData());
			qBean.setQuery(query.getQuery());
			
			if(query.getQueryFields() != null){
			qBean.setQueryFields(query.getQueryFields().toString());}
			if(query.getQueryFunctionsString() != null){
			qBean.setQueryFunctionsString(query.getQueryFunctionsString());}
			qBean.setStartNum(query.getStartNum());
			qBean.setTotalBuckets(query.getTotalBuckets());
			qBean.setTotalCount(query.getTotalCount());
			qBean.setType(query.getType());
			qBean.setWriteDataTypes(query.getWriteDataTypes());
			qBean.setWriteFieldHeaders(query.getWriteFieldHeaders());
			
			// User and tenant are attached to the source query before its iterator is read below.
			LoggedInUser uObj = getUserObj();
			query.setUserObj(uObj);
			query.setTenantObj(this.getTenantObj());
			
			Vector<String> vec = new Vector<String>();
			Iterator<?> it = query.getQueryIterator();
			int itLength = 0;
			// Every element is cast to ReportObject. The iterator can be read only once, so the
			// QueryObject has no rows left afterwards.
			while(it.hasNext()){
				ReportObject rObj = (ReportObject)it.next();
				String rObjString = rObj.toString();
				vec.add(rObjString);
				itLength++;
			}
			
			// itLength always equals vec.size(), so copyInto fills the array exactly.
			String[] resultSet = new String[itLength];
			
			vec.copyInto(resultSet);
			qBean.setResultSet(resultSet);
			
			return qBean;
		}
		catch(Exception e){
		log.error("Error occurred during queryobject conversion..", e);
		}
		return null;
	} 
	
	/**
	 * Field-by-field copy from the reporting variable to the SOAP bean. A null argument throws a
	 * NullPointerException, which getDataObjectVariables turns into its generic
	 * WebServiceException.
	 */
	private ReportVariable convertToReportVariableBean(com.ca.usm.reporting.ReportVariable report){
		ReportVariable reportBean = new ReportVariable();
		reportBean.setConstraints(report.getConstraints());
		reportBean.setDataType(report.getDataType());
		reportBean.setDescription(report.getDescription());
		reportBean.setName(report.getName());
		reportBean.setPrompt(report.getPrompt());
		reportBean.setReportVariableID(report.getReportVariableID());
		reportBean.setStatus(report.getStatus());
		reportBean.setType(report.getType());
		reportBean.setValue(report.getValue());
		
		return reportBean;
	}
}
