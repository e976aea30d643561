package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.reporting.ReportData;
import com.ca.usm.reporting.ReportDataView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * ix plugin for ReportDataView
 * 
 *
 */
public class ixReport_dataview extends ixPlugin {
	
	/**
	 * Gets the parameter help string for the command line option
	 * @param cmd
	 * @return parameter help.
	 */
	@Override
	public String getParamHelp(int cmd){
		// Commands other than 0 and 1 get the base plugin's help.
		switch (cmd){        
		case 0:
			return "[-format xml] [-folder name]";
		case 1:
			return "[-folder name]";
		default:
			return super.getParamHelp(cmd);
		}
	}
	
	/**
	 * Imports report dataview objects from an XML file.
	 * @return report.
	 */	
	@Override
	public IXUtilReport importFile(Map props)throws IXException {
		
		// Runs outside the try block, so anything it throws propagates directly.
		checkParams(props);
		
		IDataSource db = null;
		ixReader reader = null;
        
        try{
        		props.put("format", "XML");
        		
        		// This local reader hides the inherited field of the same name; importData gets
        		// its reader as a parameter.
        		reader = new ixReader();
        		reader.initialize("IXREPORT_DATAVIEW0000",props);		
        		reader.checkInstalled("Billing");
        		
        		BillingManager.connect(null);
        		
        		db = BillingManager.getBillingDB("");
        		    		        		        	
        		reader.importFile(props, this);
        		db.commit();

        		reader.info("Imported REPORT_DATAVIEW: " + reader.getCount());
        		
        }catch(Exception ex){
        		// Every exception, IXException included, ends here, so the method returns null
        		// instead of throwing.
        		reader.critical("Error importing Report_dataview",ex);	
        		if (db!=null) db.rollback();
        		report=null;
        }finally{
        		if (reader != null) reader.release();
        }
        
        return report;
	}	
	
	/**
	 * Imports report dataview from the .xml file.
	 */
	@Override
	public void importData(ixReader reader)throws Exception  {
		CommonDB db = null;
		
        try {
        		reader.skipVerification();
        		
        		db = CommonDB.getDB();
        		        		
            Properties data = reader.getData(null);            
            
            ReportDataView rptViewObj = new ReportDataView();
            rptViewObj.importData(data);
            
            String folder = reader.getFolder();
            // A non-empty folder from the reader overrides the one in the file. It is not checked
            // for existence here.
            if (folder != null && folder.length() > 0) rptViewObj.setFolder(folder);
            
            
            if (reader.isVerifyOnly())
            		reader.debug("Check report_dataview: " + rptViewObj.getReportDataViewID());	
            else
            		reader.debug("Import report_dataview: " + rptViewObj.getReportDataViewID());
            
            boolean isSaved = false;
            isSaved = rptViewObj.saveImport(db);

            // Only saved views are counted.
            if (isSaved) reader.addCount();
            
            // Read after saveImport. Every field row is linked to this ID, and the row's own
            // report_dataview_id is only logged.
            String rptViewId = rptViewObj.getReportDataViewID();
            
            Enumeration e = ixReader.getChildData(data, "report_dataview_field");
	        while (e!=null && e.hasMoreElements()) {			        
	        		Object obj = e.nextElement();
	        		if (!(obj instanceof Properties)) continue;
	        		Properties viewField = (Properties) obj;
		        	String rptdataviewId = viewField.getProperty("report_dataview_id");
		        	
		        	String field = viewField.getProperty("field");
		        	
					String fieldType = viewField.getProperty("field_type");
					// fall back to the type prefix of the field
					if(fieldType == null || fieldType.isEmpty()) {
						// The part before the first colon becomes the type, e.g. "usage:cpu" gives
						// "usage". A field without a colon is used whole.
						fieldType = field.split(":")[0];
					}
		        	if (reader.isVerifyOnly())
		        		reader.debug("Check ReportDataView: report_dataview_id = " + rptdataviewId);	
		    		else
		    			reader.debug("Import ReportDataView: report_dataview_id = " + rptdataviewId);
		    		
		    		reader.debug(" in dataview field, original report_dataview_id = "+rptdataviewId+" in dataview report_dataview_id = " + rptViewId);		
		        	
		    		// Only fields not already present on this view are inserted, and the match
		    		// ignores case.
		    		if(!iSDataViewFieldExist(db, rptViewId, field)){
		    			DBObject viewFieldObj = new DBObject("usm_report_dataview_field");
		    			viewFieldObj.put("report_dataview_id", rptViewId);
					viewFieldObj.put("field", field);
		        		viewFieldObj.put("field_type", fieldType);
					
					if (!reader.isVerifyOnly()) db.save(viewFieldObj);
		            if (!reader.isVerifyOnly()) reader.debug("Writing report_dataview...");
		    		}
	        }
            
            // One commit per view covers the view and its new field rows.
            db.commit();
            
        } catch(Exception ex) {
        		// Failures roll back this view and are not rethrown.
        		reader.error("Error importing report_dataview and report_dataview_field", ex);
        		if (db!=null) db.rollback();
        }
    }
	
	
	/**
	 * query if the reportDataviewfield exist in the table
	 * @param db
	 * @param dataViewId
	 * @param field
	 */
	
	private boolean iSDataViewFieldExist(CommonDB db, String dataViewId, String field) throws Exception
	{
		StringBuffer query = new StringBuffer();

		// All fields of the view are loaded and compared in Java, so "Cost" matches an existing
		// "cost". A failed query throws.
		query.append("select * from usm_report_dataview_field where report_dataview_id = ?");
		List<String> params = new ArrayList<String>();
		params.add(dataViewId);

		try {
			Iterator itr = db.executeQuery(query.toString(), params);
			if (itr == null || !itr.hasNext()) {
				return false;
			}
			DBObject Obj;
			String fld;
			while(itr.hasNext()) {
				Obj = (DBObject) itr.next();
				fld = Obj.getString("field");
				if (field.equalsIgnoreCase(fld)) {
					return true;
				}
			}
		} catch (Exception e) {
			ixWriter wrt = new ixWriter();
			wrt.debug("Error in querying report_dataview_field: "
					+ "ixReport_dataview::iSDataViewFieldExist()");
			throw e;
		}

		return false;
	}
	
	
	/**
	 * Does a pre-query in the export to check whether the folder name specified exists or not
	 * @param folder
	 * @param db
	 * @param writer
	 * @return true if the folder exists
	 * @throws Exception
	 */
	private boolean isExportFolderExist(String folder, IDataSource db,
			ixWriter writer) throws Exception {

		try {
			// Single quotes are doubled to stay inside the SQL literal. Any error reports false,
			// which the export treats as an unknown folder.
			String whereSQL = ("folder = '" + folder.replace("'", "''") + "'");
			Iterator Itr = db.queryObjects("usm_report_dataview", whereSQL);
			db.commit();

			if (!Itr.hasNext()) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			writer.critical("Error in ixReport_dataview::isExportFolderExist()", e);
			return false;
		}

	}
	
	
	/**
	 * getExportFields local method
	 * @param obj
	 * @return Vector
	 */
	private Vector getExportFields(DBObject obj) {
		Iterator itr = null;
		// Paired by index with getExportValues, so both rely on fields() and values() iterating in
		// the same order.
		Vector fieldVec = new Vector();

		itr = obj.fields();

		while (itr.hasNext()) {
			fieldVec.addElement(itr.next());
		}
		return fieldVec;
	}

	/**
	 * getExportValues local method
	 * @param obj
	 * @return Vector
	 */
	private Vector getExportValues(DBObject obj) {
		Iterator itr = null;
		Vector valueVec = new Vector();

		itr = obj.values();

		while (itr.hasNext()) {
			valueVec.addElement(itr.next());
		}
		return valueVec;
	}
	
	/**
	 * Gets the supported formats.
	 * @return formats.
	 */
	@Override
	public Vector getFormats() {
		Vector formats = super.getFormats();
        formats.addElement("XML");
        return formats;
	}
	
	/**
	 * Export specified usm_report_dataview objects together with their linked
	 * report_data fields and their report_dataview_field rows.
	 * If no folder is specified, then all usm_report_dataview objects will be exported
	 *
	 * @param props
	 * @return report
	 * */
	@Override
	public IXUtilReport exportFile(Map props) {
		
		IDataSource db = null;
		ixWriter writer = null;
		
		try {
			
			props.put("format", "XML");

			writer = new ixWriter();
			writer.initialize("IXREPORTDATAVIEW0000", props);			
			writer.checkInstalled("Billing");

			db = CommonDB.getDB();
					
			// SQL based query to get the folder 
			String folder = (String) props.get("folder");
			
			if(folder != null && folder.length() > 0 ){
			// An unknown folder ends the export with an error and returns null. The writer is
			// still released in finally.
			if(!isExportFolderExist(folder,db,writer)){
				writer.error("The entered folder is not found, please enter a valid folder again.");
				return null;
			}
			}
			
																		
			// Turns the folder name into a where clause. A null or empty folder is passed on as it
			// is, and every view is exported.
			if(folder != null && folder.length() > 0 )  folder = "folder = '"+folder.replace("'", "''")+"'";
			
		    Iterator i = db.queryObjects("usm_report_dataview", folder);
		    
		    ReportDataView viewObj = null;
		    Vector fields=null;
            Vector values=null;

		    while (i.hasNext()){	    		
		    		viewObj = (ReportDataView) i.next();
		    		fields = null;
		    		values = null;
		    		String reportDataId = viewObj.getReportDataID();	
		    		writer.info(" report_data_id = "+reportDataId);
		    		
		    		// The linked report_data is exported as a nested element under the same
		    		// report_data_id name, replacing the plain column.
		    		if(reportDataId != null && !reportDataId.isEmpty()){
		    		String id = reportDataId;
		    		writer.info(" try to get report_data_id = "+id);
		    		fields = new Vector();
		    		values = new Vector();
		    		getReportDataFields(db, id, fields, values);
		    		
		    		// remove the original report_data_id field from usm_report_dataview object 
		    		viewObj.remove("report_data_id");
		    		}
		    	    				    		      
		    		Vector viewFields = viewObj.getExportFields();
                Vector viewValues = viewObj.getExportValues();
                
                // add the linked report_data fields and values to the report_dataview element
                if(fields != null && values != null){
                Vector[] reportData = new Vector[]{fields, values};
                viewFields.addElement("report_data_id");
                viewValues.addElement(reportData);
                }
                
                
                // Each field row adds one more report_dataview_field entry, so the name repeats
                // once per row.
                Iterator dataviewFieldItr = viewObj.getReportdataViewFieldsExport();
                while(dataviewFieldItr.hasNext()){
	                		
	                		DBObject fieldObj = (DBObject)dataviewFieldItr.next();
	            		Vector dataviewFields = getExportFields(fieldObj);
                		Vector dataviewValues = getExportValues(fieldObj);
	                		
	                		Vector[] dataviewRow = new Vector[]{dataviewFields, dataviewValues};
	                		viewFields.addElement("report_dataview_field");
	                		viewValues.addElement(dataviewRow);
	            }
	            
	            writer.put(viewFields, viewValues);
	            writer.export("report_dataview");
	            writer.addCount();
		    }
		    
		    db.commit();
		    
		    // update export record: num records
			DBObject exportObj = ix.getExportRecord(props); 
			if (exportObj!=null) {
				writer.debug("Create export record.");
				exportObj.put("num_records", writer.getCount());
				db.save(exportObj);				
			}

	    db.commit();
	    writer.info("Exported report_dataview: " + writer.getCount());
	} catch(Exception ex) {
	        writer.critical("Error exporting report_dataview:",ex);
	    if (db!=null) db.rollback();
	    report= null;
	} finally {
		if (writer!=null) {
			writer.release();
		}
	}
	return report;
	}
	
	
	/**
	 * retrieve report_data fields from report_data table
	 * @param db
	 * @param reportDataId
	 * @param Fields
	 * @param Values
	 * @throws Exception
	 */
	private void getReportDataFields(IDataSource db, String reportDataId, Vector Fields,
			Vector Values) throws Exception {
		
		// Only these six report_data columns are exported. A missing row leaves both vectors
		// empty, and the caller still adds them as an empty nested element. Errors are logged and
		// rethrown.
		ixWriter writer = new ixWriter();
		try {
			ReportData Obj = (ReportData) db.getObject("usm_report_data",
					reportDataId);

			if (Obj != null) {
				
			// populate Fields and Values with selected fields of the usm_report_data row
				Fields.addElement("report_data_id");
				Values.addElement(reportDataId);
				
				Fields.addElement("name");
				Values.addElement(Obj.getName());
				
				Fields.addElement("fields");
				Values.addElement(Obj.getFields());
				
				
				Fields.addElement("folder");
				Values.addElement(Obj.getFolder());
				
				Fields.addElement("query_string");
				Values.addElement(Obj.getQueryString());
				
				Fields.addElement("pvt_row_fields");
				Values.addElement(Obj.getPvtRowFields());
				
				
			}
		} catch (Exception e) {
			writer.info("Error in ixReportDataview::getReportDatafields()");
			throw e;
		}

	}
	
	

	@Override
	public boolean checkObjectSpecificParam(String parameterName) {
		return "folder".equals(parameterName) || super.checkObjectSpecificParam(parameterName);
	}
}
