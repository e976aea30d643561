package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Row of usm_request_value holding one named value for a request; the row is keyed by request_id
 * plus name.
 */
public class RequestValue extends BillingObject {

private static final Log log = LogFactory.getLog(RequestValue.class);

public static final String TBL_REQUEST_VALUE = "usm_request_value";
	protected static final String FLD_REQUEST_ID    = "request_id";
	protected static final String FLD_NAME          = "name";
	protected static final String FLD_VALUE        	= "value";

	protected static final String FLD_DATA_TYPE    	= "data_type";
	 
	//Type of RequestValue to be saved
	protected static final String FLD_TYPE		    = "type";

	protected static final String FLD_TEXT_1		= "text_1";

	//type for request header 
	protected static final int TY_FORM = 1;

	
	public RequestValue() {
        super(TBL_REQUEST_VALUE);
	}


	/**
	 * Starts the data type at 0. The add loop in setRequestHeaderValues changes it only when a
	 * data type is supplied for the name.
	 */
	public RequestValue(int requestID){
		super(TBL_REQUEST_VALUE);
		setRequestID(requestID);
		setDataType(0);	
	}


	@Override
    public String[] getPrimaryKeys() 
    {
        // Composite key, so saving a second value with the same request and name targets the same
        // row.
        final String[] keys = { FLD_REQUEST_ID, FLD_NAME };
        return keys;
    }
	
	
	private void setRequestID(int requestID){
		put(FLD_REQUEST_ID, requestID);
	}
	
	
	public void setrequestID(int requestID){
		put(FLD_REQUEST_ID, requestID);
	}
	
	
	public void setName(String name){
		put(FLD_NAME, name);
	}
	
	public void setValue(String value){
		put(FLD_VALUE, value);
	}
	
	public void setType(int type){
        put(FLD_TYPE, type);     
	}
	
	public void setDataType(int dataType){
		put(FLD_DATA_TYPE, dataType);
	}
	
	public void setText1(String text1){
		put(FLD_TEXT_1, text1);
	}
	
	public int getRequestID(){
		return getInteger(FLD_REQUEST_ID);
	}
	
	public String getName(){
		return getString(FLD_NAME);
	}
	
	public String getValue(){
		return getString(FLD_VALUE);
	}
	
	public int getType(){
		return getInteger(FLD_TYPE);
	}
	
	public int getDataType(){
		return getInteger(FLD_DATA_TYPE);
	}
	
	public String getText1(){
		return getString(FLD_TEXT_1);
	}	
	
	/**
	 * Parse a date string of form 'MM/dd/yyyy HH:mm:ss' in the given time zone
	 * and convert it to GMT. If only the date part is given, ' 00:00:00' is
	 * appended as the time.
	 * 
	 * @param strDate
	 * Date string, of form 'MM/dd/yyyy HH:mm:ss'
	 * @return a CADate object in GMT, or null for a null or empty string
	 * @throws Exception 
	 * 
	 */
	private static CADate parseDate(String strDate, TimeZone tz) throws Exception{
		if (strDate == null || strDate.length() == 0) return null; 
		// Strings of 11 characters or fewer are taken as date-only. For example, a 10-character
		// MM/dd/yyyy value becomes midnight of that day in tz.
		if (strDate.length() <= 11) strDate += " 00:00:00";
		CADate dt=new CADate(strDate,"MM/dd/yyyy HH:mm:ss",tz);
		return dt.toGMT();
	}	
	
	

	/**
	 * Get all the form input values for a request object from usm_request_value table.
	 * @param p_requestID 
	 * @return a Iterator of all the form input values for a request
	 * @throws Exception 
	 */
	public static Iterator<?> getRequestHeaderValues(	int p_requestID) throws Exception 
	{
		if(log.isTraceEnabled()){
			log.trace("In RequestValue.getRequestHeaderValues...");
			log.trace("Request ID : " + p_requestID);
		}
		Iterator<?> itrReqVals;
			
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		
		// "type is null" limits the result to header values; rows with a type set are left out.
		itrReqVals = db.queryObjects(TBL_REQUEST_VALUE, FLD_REQUEST_ID + "=?" + " and " + FLD_TYPE + " is null", p_requestID);
		
		log.trace("In RequestValue.getRequestValues...DONE");
		return itrReqVals;
	}



	/**
	 * Update all form input values for a request object.
	 * @param p_requestID The request ID.
	 * @param p_NameValueProps
	 */
	public static void setRequestHeaderValues(int p_requestID, Properties p_NameValueProps) throws Exception{
		setRequestHeaderValues(p_requestID, p_NameValueProps, null);
	}
	
	/**	Method to save the Request Header values if used from non-ServiceManager classes.
	 * @param p_requestID
	 * @param p_NameValueProps
	 * @param tz
	 * @throws Exception
	 */
	public static void setRequestHeaderValues(int p_requestID, Properties p_NameValueProps, TimeZone tz)
	throws Exception{
		setRequestHeaderValues(p_requestID, p_NameValueProps, null, tz);
	}
	
	
	/**	Method to save the Request Header values for ServiceManager  
	 * @param p_requestID
	 * @param p_NameValueProps
	 * @param tz
	 * @throws Exception
	 */
	public static void setRequestHeaderValues(int p_requestID, Properties p_NameValueProps, Properties p_NameDataTypeProps, 
	TimeZone p_timezone) throws Exception {

		setRequestHeaderValues(p_requestID, p_NameValueProps, p_NameDataTypeProps, p_timezone, 2);
		
	}
	
	/** Method to save the Request Header values for ServiceManager when the datatype associated with the header is known
	 * @param p_requestID
	 * @param p_NameValueProps
	 * @param p_NameDataTypeProps
	 * @param p_timezone
	 * @param p_NumOfVisibilityChars Number of visibility characters to truncate for password strings 
	 * @throws Exception
	 */
	public static void setRequestHeaderValues(int p_requestID, Properties p_NameValueProps, Properties p_NameDataTypeProps, 
	TimeZone p_timezone, int p_NumOfVisibilityChars)
			throws Exception {

		if(log.isTraceEnabled()){
			log.trace("In RequestValue.setRequestHeaderValues...");
			log.trace("Request ID : " + p_requestID);
			log.trace("Properties : " + p_NameValueProps.toString());
		}			
		// Works on a clone so matched names can be removed without touching the caller's
		// Properties. Whatever is left after the first loop is added as new rows.
		Properties tempProperties = (Properties)p_NameValueProps.clone();
		RequestValue 	reqVal = null;
		Iterator<?>		itr;
		// data type of a name/value pair, looked up in p_NameDataTypeProps
		String nvPropDataType;
		
		
		// Only 0 or 2 are honoured; any other count falls back to 2.
		if(p_NumOfVisibilityChars != 0 && p_NumOfVisibilityChars != 2){
			p_NumOfVisibilityChars = 2;
		}
		if (log.isTraceEnabled()){
			log.trace("Number of visibility chars to truncate=" + p_NumOfVisibilityChars);
		}
			
		itr = RequestValue.getRequestHeaderValues(p_requestID);

		// loop to update name/value pair for the existing request header fields
		while(itr.hasNext()){
			reqVal = (RequestValue)itr.next();
			String reqValName = reqVal.getName();
			String nvPropVal = Util.getValueByName(tempProperties, reqValName);
			

			// if value is null or empty because the field wasn't filled before
			// (optional)
			if (nvPropVal == null || nvPropVal.length() < 0) {
				reqVal.setValue(null);

				// A stored name that is absent from the new properties keeps its row, saved with a
				// null value.
				reqVal.save();
				tempProperties.remove(reqValName); // remove if it wasnt
												   // filled in before since
												   // we wrote a null value
			} else if (tempProperties.containsKey(reqValName)) {
				//need to check datatype and if need for truncating string for passwords etc
				if(p_NameDataTypeProps != null){
					// When a data type map is given, a name missing from it resets the type to 0.
					// When the map is null, the stored type is kept.
					nvPropDataType = Util.getValueByName(p_NameDataTypeProps, reqValName);
					if(!Util.isEmpty(nvPropDataType ) ){
						reqVal.setDataType(Integer.parseInt(nvPropDataType));
					}else{
						reqVal.setDataType(0);
					}
				}
				// Data type 3 takes the date path: the trimmed text is parsed in p_timezone and
				// stored as a GMT string. Every other type stores the trimmed text.
				if(reqVal.getDataType() != 3){
					/*
					 * Removing the visibility chars at the end of the string
					 */
					reqVal.setValue(nvPropVal);
					// One-character values are stored untrimmed. Longer values lose their last
					// p_NumOfVisibilityChars characters; for example, "secret12" with 2 becomes
					// "secret".
					if(nvPropVal.length() >1){
						reqVal.setValue(nvPropVal.substring( 0, nvPropVal.length() - p_NumOfVisibilityChars ));
					}
				} else{	
					/*
					 * date values are expected in MM/dd/yyyy HH:mm:ss and stored in GMT
					 */
					CADate vDate = null;
					if(nvPropVal.length() >1){
						vDate = RequestValue.parseDate(nvPropVal.substring( 0, nvPropVal.length() - p_NumOfVisibilityChars ), p_timezone);
					}
					String gmtVal = vDate == null ? null : vDate.toGMTString();
                    reqVal.setValue(gmtVal);

					
				}

				reqVal.save();
				tempProperties.remove(reqValName);
				log.trace(" RequestValue Header Name, " + reqValName +
		        		", has been updated to new Value," + nvPropVal);
			}
												
		} // end while
		
		// loop to add the remaining, new request header fields
		log.trace("List of newly added RequestValue Header pairs:" + tempProperties.toString());
		
		// Second pass: creates rows for names that matched no existing row.
		for(Enumeration<?> enumProps = tempProperties.propertyNames(); enumProps.hasMoreElements(); ) {
	         String propName = (String)enumProps.nextElement();
			 log.debug("propName:" + propName);
	         // Only add the fields that are uniq to the handler
	         // for Service Manager
	         if (propName.equalsIgnoreCase(FLD_REQUEST_ID) == false
	         	&& propName.equalsIgnoreCase(FLD_NAME) == false
	         	&& propName.equalsIgnoreCase("req_by_account_id") == false
	         	&& propName.equalsIgnoreCase("req_by_user_id") == false
	         	&& propName.equalsIgnoreCase("req_for_account_id") == false
	         	&& propName.equalsIgnoreCase("req_for_user_id") == false
	         	&& propName.equalsIgnoreCase("status") == false
	         	&& propName.equalsIgnoreCase("domain") == false
	         	&& propName.equalsIgnoreCase("created_date") == false
	         	&& propName.equalsIgnoreCase("completion_date") == false
	         	&& propName.equalsIgnoreCase("code") == false){
		         
			         reqVal = new RequestValue (p_requestID);
					 reqVal.setName(propName);
					 String propVal = Util.getValueByName(tempProperties, propName);
					 // Empty or one-character values leave the value unset. The data type stays 0
					 // unless one is supplied.
					 if(!Util.isEmpty(propVal)&& propVal.length() >1){
					 reqVal.setValue(propVal.substring(0, propVal.length() - p_NumOfVisibilityChars));
					 }
					 if(p_NameDataTypeProps != null){
							nvPropDataType = Util.getValueByName(p_NameDataTypeProps, propName);
							if(!Util.isEmpty(nvPropDataType ) ){
								reqVal.setDataType(Integer.parseInt(nvPropDataType));
							}
						}
					 if(reqVal.getDataType() == 3 && !Util.isEmpty(propVal) && propVal.length() >1){
						 CADate vDate = RequestValue.parseDate(propVal.substring(0, propVal.length() - p_NumOfVisibilityChars), p_timezone);
						 reqVal.setValue(vDate == null ? null : vDate.toGMTString());
					 }
					 reqVal.save(); 
					 log.trace("Added RequestValue Header Name, " + propName +
		        	 		   " with Value, " + propVal);
	         	}else{
	         		log.debug("Skipping reserved word " + propName + " from tempProperties:" + tempProperties);	         		
	         	}
	         
		} // end for new added fields loop
		
		log.trace("In RequestValue.setRequestHeaderValues....DONE");
	}
	
	/**
	 * Lists names in the order fields() returns them, to be paired by index with getExportValues.
	 */
	public Vector getExportFields() {
		 Iterator fldItr = null;
	       Vector fieldsVec = new Vector(); 
	       fldItr = this.fields();
		while(fldItr.hasNext()) { 
			fieldsVec.addElement(fldItr.next());
		}
		return fieldsVec;
    }

	/**
	 * Same order as getExportFields, taken from values().
	 */
	public Vector getExportValues() {
		 Iterator valuesItr = null;
	       Vector valuesVec = new Vector();    		
	    
	    
		valuesItr = this.values();
		while(valuesItr.hasNext()) {
			valuesVec.addElement(valuesItr.next());
		}
		return valuesVec;
    }

	public void importData(Properties data)throws Exception{
		
		// Columns read from the import Properties; any other keys are ignored.
		String[] Fields = {FLD_REQUEST_ID, FLD_NAME, FLD_VALUE, FLD_TYPE, FLD_DATA_TYPE, FLD_TEXT_1};
	     
	    final int EMPTY = -4;
	    final int INT = -1;	      
	     
	     for(int i=0; i<Fields.length; i++){	     
	     String fieldName = Fields[i];
	       
	     String fieldValue = data.getProperty(fieldName);
	       
	     if(log.isDebugEnabled())
	     log.debug( " fieldName = " + fieldName + " ::fieldValue = " + fieldValue);
	       
	      // Results of -1 and above are the parsed integer. EMPTY (-4) skips an empty integer
	      // column. BLANK (-5) marks a text column, whose raw string is stored.
	      int fieldvalue = getFieldType(fieldName,fieldValue); 
		  if (fieldvalue >= INT){	             
		            put(fieldName, fieldvalue);
		         }
		  else if (fieldvalue == EMPTY)
		         {
		           	// Do Nothing
		         }
		         else {
		          	put(fieldName, fieldValue);
		         }		
	       }
	   log.trace( " importData is done  ");
	      
	}//importData
	
    
    /**
     * For request_id, type and data_type, returns the parsed int, or EMPTY when the value is empty
     * or null. Returns BLANK for any other column. A non-numeric integer value throws
     * NumberFormatException.
     */
    private int getFieldType(String field, String value)
    {
      String[] Fields = {FLD_REQUEST_ID, FLD_TYPE, FLD_DATA_TYPE};
      
      final int EMPTY = -4;
      final int BLANK = -5;
     
      if(value == null){ 
      if(log.isDebugEnabled())
      log.debug( " field = " + field + " *** value = null");
      }
      else{	  
      if(log.isDebugEnabled())
       log.debug( " field = " + field + " *** value = " + value 
         + " *** length of value = " + value.length() );
      }
      
      for (int i=0; i<Fields.length; i++){
          if (field.equalsIgnoreCase(Fields[i])){
              if (value == "" || value==null || value.length()<=0)
                  return EMPTY;
              else
                  return Integer.parseInt(value);
          }
      }
      return BLANK;
    }	
    
	public void saveImport(CommonDB db) throws Exception {
		log.trace("In Save for REQUESTVALUE");
		try {
			log.debug("request_id = " + getRequestID() + " name = " + getName());
			// The passed db is replaced by CommonDB.getDB(). A failed save is rolled back, logged
			// and rethrown.
			db = CommonDB.getDB();
			db.save(this);
		}
		catch (Exception e) {
			if (db!=null)
                db.rollback();
			log.debug(" saveImport failed REQUESTVALUE::saveImport()", e);
			throw e;
		}  	
	}	
}
