/*
 * Imports and exports report variables as XML within a domain. importFile stores the domain, taken
 * from the domain property or else the service provider id, and any content pack name in fields
 * that importData reads for each record it saves. Those fields must therefore be set before the
 * reader runs. On export, variables can be filtered by domain, and each gets a trackId tracking
 * UUID appended, which importData passes to saveImport as the record's uuid.
 */
package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.reporting.ReportVariable;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ixReport_variable extends ixPlugin {
  /**
   * Set by importFile or exportFile and used by importData and the tracking lookup; it falls back
   * to the service provider id when no domain is given.
   */
  private String domain = null;
  /**
   * Only a non-empty contentpack property replaces this value, and nothing here clears it, so it
   * carries over to later imports on the same instance; a non-empty value marks imported variables
   * as system objects.
   */
  private String contentpackName="";  

  public Vector getFormats()
    {
      Vector formats = super.getFormats();
      formats.addElement("XML");
      return formats;
    }
  
  public String getParamHelp(int cmd)
  {
    // cmd 0 and 1 get their own usage strings, and other values defer to the superclass.
    switch (cmd) {
      case 0:
        return "[-format xml]";
      case 1:
        return "[-domain id]";
      default:
        return super.getParamHelp(cmd);
    }
  }
  
  public IXUtilReport importFile(Map props)  throws IXException {
  checkParams(props);
  IDataSource db  = null;
  ixReader reader  = null;

  try {
    props.put("format", "XML");
 
    reader = new ixReader();
    reader.initialize("IXREPORTVARIABLE0000", props);
    reader.checkInstalled("Billing");

    BillingManager.connect(null);

    db = BillingManager.getBillingDB("");
    if(!Util.isEmpty((String)props.get("contentpack")))
         contentpackName=(String)props.get("contentpack");
         
    // The domain has to be set before reader.importFile runs, since importData passes it to
    // saveImport.
    if(!Util.isEmpty((String)props.get("domain"))) 
         domain=(String)props.get("domain");
    else
          domain = TenantHelper.getServiceProviderID();
        
    reader.importFile(props, this);
    db.commit();
    reader.info("Imported Report Variable: "+reader.getCount());
  } catch (Exception ex) {
    reader.critical("Error importing Report Variable", ex);
    if(db != null) db.rollback();
    report = null;
  } finally {
    if(reader != null) reader.release();
  }
  return report;
 }
  
 public void importData(ixReader reader) throws Exception {
   CommonDB db = null;
  
   try {
     db = CommonDB.getDB();
     reader.skipVerification();
     
     //Get the parent property
     Properties data = reader.getData(null);
     
     ReportVariable reportVar = new ReportVariable();
     reportVar.importData(data);
     String uuid = data.getProperty("trackId");
     
     boolean isSystemObj=false;
     
     if( !Util.isEmpty(contentpackName))
         isSystemObj=true;
     
     if (reader.isVerifyOnly())
       reader.debug("Check report_variable: " + reportVar.getReportVariableID());
     else
       reader.debug("Import report_variable: " + reportVar.getReportVariableID());
      
         // saveImport gets the trackId, domain, system flag and plugin flags; commit and count
         // follow for each record, and an error rolls back only this record.
         reportVar.saveImport(db,uuid,domain,isSystemObj,getFlags());
      
       db.commit();
     reader.addCount();
   } catch (Exception ex) {
     reader.error("Error importing Report_variable", ex);
     if(db != null) db.rollback();
   }
 }

 
 public IXUtilReport exportFile(Map props) {
	   IDataSource db  = null;
	   ixWriter writer  = null;

	   try {
	     props.put("format", "XML");
	     writer = new ixWriter();
	     writer.initialize("IXREPORTVARIABLE0000", props);
	     writer.checkInstalled("Billing");

	     String filter = null;
	     Vector args = new Vector();
	     // With a domain, only its variables are selected through a bound parameter; without one
	     // the filter stays null and the service provider id is used only for the tracking lookup.
	     if(!Util.isEmpty((String)props.get("domain"))) {
	         domain=(String)props.get("domain");
	         filter = "domain = ?";
	         args.add(domain);
	     } else
	        domain = TenantHelper.getServiceProviderID();
	     
	     db = CommonDB.getDB();

		   Iterator i = db.queryObjects("usm_report_variable", filter, args);
		   String trackUUID="";

		 while (i.hasNext())
		     {
		       trackUUID="";
		
		       ReportVariable varObj = (ReportVariable) i.next();

		       Vector Fields = varObj.getExportFields();
		       Vector Values = varObj.getExportValues();

			       // trackId is appended to both vectors together so fields and values stay
			       // aligned by position.
			       Fields.add("trackId");
			       trackUUID = IxExportImportMapping.getTrackingUUID("usm_report_variable",
			               varObj.getString("report_variable_id"), domain, true, true, true, null);
			       Values.add(trackUUID);

		       writer.put(Fields, Values);
		       writer.export("report_variable");
		       writer.addCount();
		     }
		 
		   db.commit();
		   // The export record, when ix returns one, stores how many variables were written.
		   DBObject exportObj = ix.getExportRecord(props);
		    
		     if (exportObj != null)
		     {
		      writer.debug("Create export record.");
		      exportObj.put("num_records", writer.getCount());
		      db.save(exportObj);
		     }
	      db.commit();
	   } catch (Exception ex) {
	     writer.critical("Error exporting offerings:", ex);
	     if(db != null) db.rollback();
	     report = null;
	   } finally {
	     if(writer != null) writer.release();
	   }


	   writer.info("Exported Report_variable: " + writer.getCount());
	   return report;
	 }
  
}
