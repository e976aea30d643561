/*
 * Builds the rows of a report about one logical role, with the role names each integrated product
 * holds for it. getRows gets the shared database connection and calls ProductSelection to read
 * which products are selected in the configuration table. It then calls selectQuery, which builds
 * a SELECT whose columns and joins follow those product flags, and fetchRows, which runs that
 * SELECT and turns each result row into a map keyed by column name. The connection, the product
 * flags and the SQL fragments are static, so every instance shares them. The query text sits in an
 * instance field between selectQuery and fetchRows, so selectQuery has to run first.
 */
package com.ca.usm.integration.caf;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDataView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetRoleDetailsReport implements IReportPlugin {
    private static final Log log = LogFactory.getLog(GetRoleDetailsReport.class);
    /**
     * These are shared by every instance. The connection is set on the first getRows call that
     * finds db null, the product flags once the configuration has been read, and both are reused
     * after that.
     */
    static CommonDB db = null;
    /**
     * Each flag adds one column and one join in selectQuery, and it also shifts the positions at
     * which fetchRows reads the later values of a row.
     */
    private static boolean isSDMAvailable = false;
	private static boolean isITAMAvailable = false;
	private static boolean isOSOPAvailable = false;	
	/**
	 * These keys are matched against configkey in ProductSelection's query against
	 * al_cdb_configurationparameters.
	 */
	private String SDM_PRODUCT = "ps.sdm.product.selected";
	private String ITAM_PRODUCT = "ps.itam.product.selected";
	private String OSOP_PRODUCT = "ps.osop.product.selected";
	private String SLCM_PRODUCT = "ps.slcm.product.selected";
	/**
	 * This becomes true only after ProductSelection has read at least one configuration row. While
	 * it is false, every getRows call runs ProductSelection again.
	 */
	private static boolean isGetDB = false;
    
    ReportDataView m_rptDataViewObj = null;

    /**
     * This stays -1 until a fetch sets it, and getTotalRowCount returns it as it stands.
     */
    private int m_totalRows = -1;
    
    private boolean m_runFlag = true;

    Map<String, Object> m_variables = null;

    TimeZone m_timeZone = null;
    
    /**
     * getRows sets this from selectQuery and fetchRows reads it. fetchRows returns an empty vector
     * when it is null.
     */
    private String query = null;
    
    /**
     * When a product is not selected, its fragment is empty and adds nothing to the SELECT.
     * selectQuery never clears a fragment, so once set it stays in every later query.
     */
    static String getSDMDetails = "";
    static String SDMJoinQuery = "";
    static String ITAMJoinQuery = "";
    static String getITAMDetails = "";

            
    /**
     * Returns an iterator over the fetched rows. When the fetch fails the iterator is empty, and
     * when no connection can be obtained the result is null. displayFields, bucketSize and
     * bucketNumber are ignored, so all rows come back in one batch.
     */
    public Iterator<Map<String, Object>> getRows(@SuppressWarnings("unused") List<String> displayFields,
            @SuppressWarnings("unused") int bucketSize, @SuppressWarnings("unused") int bucketNumber) throws Exception {

        log.trace("In CatalogReports.getRows...");

        Vector<Map<String, Object>> vRows = new Vector<Map<String, Object>>();

        if (!m_runFlag) {
            log.debug("The Catalog report has not been run from the proper context.");
            return vRows.iterator();
        }

        String sLogicalRoleName = null;

        // A missing variable leaves the name null. The concatenation in selectQuery then compares
        // logical_role_name with the literal text 'null'.
        if (m_variables.get("LOGICALROLENAME") != null) {
        	sLogicalRoleName = (String) m_variables.get("LOGICALROLENAME");
        }
        
        System.out.println("sLogicalROleName :: "+sLogicalRoleName);
        log.debug("sLogicalROleName :: "+sLogicalRoleName);
        
        // Product detection runs while db is still null or the configuration has not been read.
        // After that, configuration changes are not picked up again while the class stays loaded.
        // If getDB returns null, the next call tries again.
        if(db == null || !isGetDB){
        	// A connection is fetched only when none is cached, so a later retry of product
        	// detection reuses the existing connection.
        	if(db == null){
        		db = CommonDB.getDB();
        	}
        	ProductSelection(db);
        }
        
        if(db != null){
        	
        	// This must come after ProductSelection, because the columns of the query depend on
        	// the product flags.
        	query = selectQuery(sLogicalRoleName);
        	
        	int index = 0;
            Iterator<?> iter = null;
            
            try {
                try {
                    // fetchRows returns null on a query error. In that case vRows keeps the empty
                    // vector created above.
                    Vector<Map<String, Object>> fetched = fetchRows();
                    if (fetched != null) {
                        vRows = fetched;
                        m_totalRows = vRows.size();
                    }
                } catch (Exception e) {
                    iter = null;
                    log.error("Exception occured getting rows... rolling back transaction ", e);
                    throw e;
                } catch (Throwable th) {
                    iter = null;
                    log.error("Exception occured getting rows...rolling back transaction  ", th);
                }
            } catch (Exception ex) {
                log.error("Exception occured in ProcessQuery. Rollback transaction and continuing", ex);
            }

            if (log.isDebugEnabled()) {
                log.debug("Completed...getRows");
                log.debug("Returning: " + vRows.toString());
            }
        }else{
    		log.error("DB is null, please check the connection details");
    		System.out.println("DB is null, please check the connection details");
    		// When no connection exists, callers receive null here instead of an empty iterator.
    		return null;
    		
    	}
        return vRows.iterator();
    }

    /**
     * Reads the product selections and sets the static flags from them. The values of each result
     * row are walked as key then value. For a matching key whose flag is still false, the next
     * value is consumed, and only "1" turns the flag on. A value that is not consumed is read as a
     * key on the next pass and matches nothing. For example, the row (ps.slcm.product.selected,
     * "1") yields two non-matching passes. Because a flag that is already true skips its branch, a
     * selected product stays selected. The method returns true in every case.
     */
    public boolean ProductSelection(CommonDB db){
    	boolean success = false;
    	String sqlQuery = null;
    	
    	sqlQuery = "select configkey,configvalue from al_cdb_configurationparameters where configkey='"+SDM_PRODUCT+"' or configkey='"+SLCM_PRODUCT+"' or configkey='"+ITAM_PRODUCT+"' or configkey='"+OSOP_PRODUCT+"'";
    	try{
	    	System.out.println("ProductSelection.java sqlQuery: "+sqlQuery);
	    	log.trace("ProductSelection.java sqlQuery: "+sqlQuery);
	    	Iterator<?> itr = db.executeQuery(sqlQuery);
	    	db.commit();
	    	// isGetDB is set only inside this block. An empty result therefore makes the next
	    	// getRows read the configuration again.
	    	if(itr.hasNext()){
	    		while (itr.hasNext()) {	    		
		    		DBObject obj = (DBObject) itr.next();
		    		Iterator<Object> values = obj.values();		    		
		    		while (values.hasNext()) {		            			    			
		            	String configKey = (String)values.next();
		            	System.out.println("ConfigKey :: "+configKey);
		            	log.trace("ConfigKey :: "+configKey);
			            if(!isSDMAvailable && (configKey.equals(SDM_PRODUCT))){
			            	String SDMSelected = (String) values.next();
			            	System.out.println("SDMSelected :: "+SDMSelected);
			            	log.trace("SDMSelected :: "+SDMSelected);
		            		if (SDMSelected.equals("1")){
		            			isSDMAvailable = true;
		            		}else{
		            			isSDMAvailable = false;
		            		}
		            		System.out.println("isSDMAvailable :: "+isSDMAvailable);
		            		log.trace("isSDMAvailable :: "+isSDMAvailable);
			            }
			            
			            // The ITAM flag is taken from the value that follows ITAM_PRODUCT in the
			            // row, and it is held in SlcmSelected.
			            if(!isITAMAvailable && (configKey.equals(ITAM_PRODUCT))){
			            	String SlcmSelected = (String) values.next();
			            	System.out.println("SlcmSelected :: "+SlcmSelected);
			            	log.trace("SlcmSelected :: "+SlcmSelected);
		            		if (SlcmSelected.equals("1")){
		            			isITAMAvailable = true;
		            		} else {
		            			isITAMAvailable = false;
		            		}
		            		System.out.println("isITAMAvailable :: "+isITAMAvailable);
		            		log.trace("isITAMAvailable :: "+isITAMAvailable);
		            			
			            }
			            
			            if(!isOSOPAvailable && (configKey.equals(OSOP_PRODUCT))){
			            	String OSOPSelected = (String) values.next(); 
		            		System.out.println("OSOPSelected :: "+OSOPSelected);
		            		log.trace("OSOPSelected :: "+OSOPSelected);
		            		if (OSOPSelected.equals("1")){
		            			isOSOPAvailable = true;
		            		}else{
		            			isOSOPAvailable = false;
		            		}
		            		System.out.println("isOSOPAvailable :: "+isOSOPAvailable);
		            		log.trace("isOSOPAvailable :: "+isOSOPAvailable);
		            	}
	            	}
	    		}
	    		log.trace("ProductSelection :: isSDMAvailable:"+isSDMAvailable+", isITAMAvailable:"+isITAMAvailable+", isOSOPAvailable:"+isOSOPAvailable);
	    		System.out.println("ProductSelection :: isSDMAvailable:"+isSDMAvailable+", isITAMAvailable:"+isITAMAvailable+", isOSOPAvailable:"+isOSOPAvailable);
	    		isGetDB = true;
    	}
    	}catch (Exception e){
    		e.printStackTrace();
    		log.error("ProductSelection.java: Some error while executing query: "+sqlQuery);
    		System.out.println("ProductSelection.java: Some error while executing query: "+sqlQuery);
    	}
    
    	return true;
    }
    
    /**
     * Builds the role lookup. Column order is id, name, description, the optional sdm_role_name,
     * slcm_role_id, the optional itam_role_name, osop_role_id and inactive. fetchRows reads values
     * by position in exactly this order. For example, with only ITAM selected there are seven
     * columns and one LEFT JOIN to al_role_def.
     */
    public String selectQuery(String sLogicalRoleName){
    	
    	if (isITAMAvailable){
    		getITAMDetails = "A.role_name AS itam_role_name,";
    		ITAMJoinQuery = "LEFT JOIN al_role_def A ON C.itam_role_id=A.role_id ";
    	}
    	
    	if(isSDMAvailable){
    		getSDMDetails = "U.sym AS sdm_role_name,";
    		SDMJoinQuery = "LEFT JOIN acctyp_v2 U ON C.sdm_role_id=U.id ";
    	}
    	
    	// Escape single quotes so the role name stays a literal
    	String safeRoleName = sLogicalRoleName == null ? null : sLogicalRoleName.replace("'", "''");
    	
    	String query =  "SELECT C.id AS logical_role_id, C.logical_role_name AS casm_logical_role_name, C.description AS role_description,"+
		getSDMDetails+"C.slcm_role_id AS slcm_role_name,"+
		getITAMDetails+"C.osop_role_id AS osop_role_name,"+
		"C.inactive AS status_role FROM casm_logical_role C "+ 
		ITAMJoinQuery+
		SDMJoinQuery+
		" WHERE (C.logical_role_name ='" + safeRoleName + "')";
		
    	return query;
    }
    
    /**
     * Runs the query and maps each result row to a map that has the same eight keys every time. It
     * returns an empty vector when query is null or nothing matches, and null on any exception,
     * including a value whose type does not fit its cast.
     */
    public Vector<Map<String, Object>> fetchRows() {
    	log.trace("Fetching table rows");
    	Vector<Map<String, Object>> rows =new Vector<Map<String, Object>>(); 
    	Integer logical_role_id;
    	String casm_logical_role_name,
    	sdm_role_name,
    	slcm_role_name,
    	itam_role_name,
    	osop_role_name,
    	role_description;
    	Integer status_role;
    	int count = 0;
    	
    	if (query!=null){
    		
	    	System.out.println("Select query is :: "+query);
	    	log.trace("Select query is :: "+query);
	    	try {
	    		
	    		Iterator<?> itr = db.executeQuery(query);
	    		db.commit();
		    	
		    	if(itr.hasNext()){
		    		while (itr.hasNext()) {	    		
			    		DBObject obj = (DBObject) itr.next();
			    		// The inner loop consumes a whole row in a single pass, so it builds one
			    		// map per DBObject. The id and inactive values are cast to Integer and the
			    		// other values to String.
			    		Iterator<Object> values = obj.values();		    		
			    		casm_logical_role_name = null;
			    		logical_role_id = null;
			    		sdm_role_name = null;
			    		slcm_role_name = null;
			    		itam_role_name = null;
			    		osop_role_name = null;
			    		role_description = null;
			    		status_role = null;
			    		
			            while (values.hasNext()) {
			            	// count grows by one for each map built. When the loop ends,
			            	// m_totalRows equals the number of rows that were added.
			            	count++;		            			    			
			            	Map<String, Object> singleRow = new HashMap<String, Object>();
			            	// Access each of the fields by casting the return value to the approriate data type
			            	logical_role_id = (Integer)values.next();
			            	System.out.println("logical_role_id :"+logical_role_id);
			            	singleRow.put("logical_role_id", logical_role_id);
			            	casm_logical_role_name = (String)values.next();
			            	System.out.println("casm_logical_role_name :"+casm_logical_role_name);
			            	singleRow.put("casm_logical_role_name", casm_logical_role_name);
			            	role_description = (String)values.next();
			            	System.out.println("role_description :"+role_description);
			            	singleRow.put("role_description", role_description);
			            	
			            	// The SDM value is consumed only when its column was selected.
			            	// Otherwise the key is stored with null, which keeps later positions
			            	// aligned and the keys uniform.
			            	if(isSDMAvailable){
			            		sdm_role_name = (String)values.next();
			            		System.out.println("sdm_role_name :"+sdm_role_name);
			            		singleRow.put("sdm_role_name", sdm_role_name);
			            	}else{
			            		singleRow.put("sdm_role_name", null);
			            	}
			            	
			            	slcm_role_name = (String)values.next();
			            	System.out.println("slcm_role_name :"+slcm_role_name);
			            	singleRow.put("slcm_role_name", slcm_role_name);
			                
			                if(isITAMAvailable){
			                	itam_role_name = (String)values.next();
			                	System.out.println("itam_role_name :"+itam_role_name);
			                	singleRow.put("itam_role_name", itam_role_name);
			                }else{
			                	System.out.println("itam_role_name :"+itam_role_name);
			                	singleRow.put("itam_role_name", null);
			                }
			                
			            	osop_role_name = (String)values.next();
			            	System.out.println("osop_role_name :"+osop_role_name);
			            	singleRow.put("osop_role_name", osop_role_name);
			            	status_role = (Integer)values.next();
			            	System.out.println("status_role :"+status_role);
			            	singleRow.put("status_role", status_role);
			                
			            	rows.addElement(singleRow);
			            }
			            m_totalRows = count;
		    		}
		    	}
	    	} catch (Exception e){
	    		e.printStackTrace();
	    		System.out.println("Some exception while fetching data from select query:"+query);
	    		log.error("Some exception while fetching data from select query:"+query);
	    		// Returning null instead of the partial rows lets getRows keep its empty result.
	    		return null;
	    	}
    	}else{
    		System.out.println("Select query is null");
	    	log.error("Select query is null");
    		return rows;
    	}
    	
    	return rows;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ca.usm.reporting.IReportPlugin#setVariables(java.util.Map)
     */
    public void setVariables(Map<String, Object> variables) {
        // This must be called before getRows, which reads LOGICALROLENAME from the map without a
        // null check on the map itself.
        m_variables = variables;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.usm.reporting.IReportPlugin#setTimeZone(java.util.TimeZone)
     */
    public void setTimeZone(TimeZone smTimeZone) {
        m_timeZone = smTimeZone;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.usm.reporting.IReportPlugin#getTotalRowCount()
     */
    public int getTotalRowCount() {
        // Returns -1 before any fetch, and the row count of the last successful fetch after one.
        return m_totalRows;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.usm.reporting.IReportPlugin#initialize()
     */
    public void initialize() throws InstantiationException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ca.usm.reporting.IReportPlugin#uninitialize()
     */
    public void uninitialize() {
    }

}
