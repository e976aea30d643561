/*
 * Moves SLA instances, their SLO instances and each SLO's thresholds between the billing database
 * and an XML exchange file, as an ix plugin. On import, importData passes the reader's record tree
 * to importSLA. That method fills an SLAInstance, saves it just before its first SLO, then saves
 * each SLO under fresh ids and hands that SLO's thresholds to importSloThreshold. sloMap carries
 * old-to-new SLO id pairs across calls so setParentId can remap parent links. On export, each
 * usm_sla_instance row is rebuilt as parallel field and value vectors, with SLO and threshold
 * children nested as further [fields, values] pairs.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.sla.SLAInstance;
import com.ca.usm.sla.SLOInstance;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ixSLAOffering extends ixPlugin
{
	/**
	 * Maps an SLO id as read from the file, as a string, to the id it got when saved here. It
	 * lives as long as this plugin object, so a child's parent is remapped only if the parent was
	 * saved earlier.
	 */
	private HashMap sloMap = new HashMap();
	private static final String SLO_INSTANCE = "slo_instance";
	private static final String SLA_INSTANCE = "sla_instance";
	private static final String SLO_THRESHOLD = "slo_threshold";
	/**
	 * Cleared by the first threshold handled, so only then is usm_slo_threshold scanned for its
	 * maximum id.
	 */
	private boolean First_Time = true;
	
	/**
	 * Return the help text if a parameter is not appropriate
	 */
	public String getParamHelp(int cmd)
	{
		// Commands 0 and 1 document the format and domain options; any other command uses the
		// parent's help text.
		switch(cmd)
	   {
	   	case 0:
					return "[-format xml]";
	      case 1:
					return "[-domain id]";
	      default:
					return super.getParamHelp(cmd);
		}

	}
  /**
   * Return the list of supported fields
   */
	public Vector getFields()
	{
		// The supported fields are the parent's list followed by every field a fresh SLAInstance
		// reports.
		Vector fields = super.getFields();
		SLAInstance sla = new SLAInstance();
		Iterator itr = sla.fields();
		while (itr.hasNext())
		{
			fields.add(itr.next());
		}
		return fields;
	}
  /**
   * Return the list of supported formats
   */
	public Vector getFormats()
	{
		 Vector formats = super.getFormats();
		 formats.addElement("XML");
		 return formats;
	}
	
	public IXUtilReport importFile(Map props)
	  {
		ixReader util = null;
		try
		{
			   // The caller's map is modified so the reader always parses XML, whatever format was
			   // asked for.
			   props.put("format", "XML");
			   util = new ixReader();
			   util.initialize("IXSLA0000", props);
			    boolean isSLMinstalled = false;
			    if (!isSLMinstalled)
	           {
	             util.info("SLAOfferings import is aborted because CA Service SLM - Advanced is not installed ");
	                return null;
	           }
			   
			   util.importFile(props, this);
			   util.info("Imported SLA Instances: " + util.getCount(SLA_INSTANCE));
			   util.info("Imported SLO Instances: " + util.getCount(SLO_INSTANCE));
			   util.info("Imported SLO Threshold: " + util.getCount(SLO_THRESHOLD));
		}
		catch (Exception ex)
		{
			ixTypeUtil.trace("Error occured during importing SLA Instances.", ex);
			report = null;
		}//end of try-catch
		finally 
		{
			// The reader is released in finally, so it is freed on success, on early return and
			// after a traced exception.
			if (util != null) util.release();
		}//end of finally
		return report;
	}
	
	public void importData(ixReader util) throws Exception
	{
		// Fetched with an empty domain; this connection is committed once after importSLA returns,
		// or rolled back, and the exception is traced rather than rethrown.
		IDataSource db = BillingManager.getBillingDB("");
	    try 
		{
	        importSLA(util, null, util.getData(null));
			db.commit();
	    } 
		catch (Exception ex) 
		{
	    	ixTypeUtil.trace("Error occured during importing SLA Instances.", ex);
	    	db.rollback();
			
	    }
	}
	
	/**
	 * Returns null when tenantId names an existing tenant, so the caller keeps it. Otherwise it
	 * returns the service provider's tenant id. A lookup failure also yields null.
	 */
	private String isTenantChanged(String tenantId,ixReader reader) throws Exception
	{
		String tenant_id = null;
		
		try
		{
			  Tenant chkTenant = TenantHelper.getTenant(tenantId);
			  
			  if(chkTenant != null)
				  return tenant_id;
			  
			  chkTenant = TenantHelper.getServiceProvider();
			  tenant_id = chkTenant.getTenantID();
			  return tenant_id;
		}
		catch (Exception e) 
		{
			ixTypeUtil.trace("Exception occured in ixSLAOffering:: isTenantChanged().", e);
			return tenant_id;
		}
	}
	
	/**
	 * A failing lookup counts as a missing tenant.
	 */
	private boolean isTenantExist(String domain,ixReader reader) throws Exception
	{
		try
		{
			 Tenant chkTenant = TenantHelper.getTenant(domain);
			 
			 if(chkTenant != null)
				 return true;
			 else
				 return false;
								
		}
		catch (Exception e) 
		{
			ixTypeUtil.trace("Exception occured in ixSLAOffering:: isTenantExist().", e);
			return false;
		}
	}
	
	private void importSLA(ixReader util, SLAInstance parent, Properties data) throws Exception
	{
		int sloId = -1; int n_slo_Id = -1;
		String  	o_sloid = null,  n_sloId = null;
		
		if (data == null) return;
		
		// SLO children are taken out of data before polulateObj runs, so the nested list is not
		// copied onto the SLA as a column value.
		Enumeration SloEnum = ixReader.getChildData(data, SLO_INSTANCE);
		if (SloEnum!=null){data.remove(SLO_INSTANCE);}
		
		SLAInstance sla = new SLAInstance();
		polulateObj(data, sla,util);
		
		//check domain
		
		  String domain = util.getDomain();
			// A domain from the reader overrides the SLA's tenant. An unknown domain ends the
			// whole JVM with status 1.
			if (!Util.isEmpty(domain))
			{
				if(!isTenantExist(domain,util)){
				util.info("The Tenant you entered is invalid, please try it agian...");
				ix.out.println(" The Tenant you entered is invalid, please try it agian...");
				ix.out.println();
				System.exit(1);
				}
				
				sla.setTenantID(domain);
				
			}
			
			IDataSource db = BillingManager.getBillingDB("");
			// The SLA is saved only inside the SLO loop, on its first pass. It is therefore
			// written only when at least one Properties SLO child exists and the run is not
			// verify-only.
			boolean isNew = true;
			Enumeration thresholdEnum = null;
			// process slo instances
		while (SloEnum != null && SloEnum.hasMoreElements())
		{
			 Object obj = SloEnum.nextElement();
			 // Children that are not Properties are skipped silently.
			 if (!(obj instanceof Properties)) continue;
			 Properties cData = (Properties) obj;
			 // strip out SLO_Threshold
			    if(cData.containsKey(SLO_THRESHOLD))
			    {
			    	
			    	// Thresholds are removed from the SLO record for the same reason as the SLO
			    	// list above: polulateObj must see only column values.
			    	thresholdEnum = ixReader.getChildData(cData, SLO_THRESHOLD);
			    	 cData.remove(SLO_THRESHOLD);
			    
			    }
			     
			 SLOInstance slo = new SLOInstance();
		     polulateObj(cData, slo,util);
		     
			// In verify-only mode, records are still populated, so type parse errors surface, but
			// nothing is saved or counted.
			if (!util.isVerifyOnly())
			{
				 if (isNew)
			     {
						// The tenant is remapped only when no domain was given; with a domain it
						// was already set above.
						if (domain == null || domain.length() == 0)
						 {
							 String o_tenantId = sla.getTenantID();
			 	
                             String n_tenantId = isTenantChanged(o_tenantId,util);
			 	
			 	            if(n_tenantId != null && n_tenantId.length() > 0 )
			 	            	sla.setTenantID(n_tenantId);
			 	     
						 }
						    
						   //generate sla instance id
						 sla.remove("sla_instance_id");
						   //save sla
						 sla.save();
						 util.addCount(SLA_INSTANCE);
			   }
					// Cleared even when this is the first SLO, so later SLOs attach to the same
					// saved SLA.
					isNew = false;
					
					// Links the SLO to the SLA's id as assigned by the save above, not the id in
					// the file.
					slo.setSLAInstanceID(sla.getSLAInstanceID());
					
					String slaconfigId = slo.getSLAConfigID();
					// Each reference is kept only if the row exists in the target database;
					// otherwise the field is dropped and an error is logged. An empty config id,
					// or a template or category id of zero or less, also counts as missing, so the
					// field is dropped.
					if (!isAssociatedItemsExist(slaconfigId, -1, -1, db,util))
					{
						slo.remove("sla_config_id");
					}
					int templateId = slo.getSLOTemplateID();
					if (!isAssociatedItemsExist(null, templateId, -1, db,util))
					{
						slo.remove("slo_template_id");
					}
					int mCategoryId = slo.getMetricCategoryID();
					if (!isAssociatedItemsExist(null, -1, mCategoryId, db,util))
					{
						slo.remove("metric_category_id");
					}
					// The file's id is captured before it is removed. Example: an SLO read as 7
					// and saved as 42 stores "7"→"42", and a later SLO whose parent is 7 gets
					// parent 42.
					sloId = slo.getSLOInstanceID(); 
					o_sloid = Integer.toString(sloId);
					//called and updating parent_id
					setParentId(slo,util);
					// Removing the id makes save generate a new one, which is read back on the
					// next lines.
					slo.remove("slo_instance_id");
					slo.save();
					n_slo_Id = slo.getSLOInstanceID();
				    n_sloId = Integer.toString(n_slo_Id);
				    sloMap.put(o_sloid, n_sloId);
					
					util.addCount(SLO_INSTANCE);
				    
				    // Now process slo_threshold Instances
				     importSloThreshold(thresholdEnum,n_slo_Id,util);
					
			}
		}
	}
	
	/**
	 * Each Properties child becomes a usm_slo_threshold row keyed by slo_threshold_id and is
	 * committed on its own. The first exception stops the remaining thresholds; it is traced, not
	 * rethrown. The CommonDB handle is freed in finally.
	 */
	private void importSloThreshold(Enumeration Enum,int sloInstanceId,ixReader reader)
	{
		
		  int id = -1; 
		  CommonDB db = null;
		  Properties prop = null;
		  DBObject threShold = null;
		  
		  try 
		  {
			
			  db = CommonDB.getDB();
			  while(Enum.hasMoreElements()) 
			  {
					  
				 Object Obj = Enum.nextElement();
				 if (!(Obj instanceof Properties)) continue;
				 prop = (Properties) Obj;
		          threShold = new DBObject("usm_slo_threshold");
		          
		          String[] key = { "slo_threshold_id" };
		          threShold.setPrimaryKeys(key); 
		          
		          polulateObj(prop, threShold,reader);
		          //generate slo_threshold id
		          id = ixTypeUtil.getNextObjectID("slo_threshold_id");
		          
		          //now getting maximum id existing in usm_slo_threshold table
		          int maxID = 0;
		          
		          if(First_Time)
		        	  maxID = ixTypeUtil.getMaxID(threShold);
		              First_Time = false; 
		          ixTypeUtil.message("maxID = " + maxID + " id = " + id);
		              
		          
		          // Moves the sequence past existing rows. Example: maxID 120 and id 100 give diff
		          // 21, so id becomes 121 and the sequence is set to 121. After the first
		          // threshold maxID stays 0, so this branch can fire only then.
		          if(maxID >= id)
		          {
		         	  int diff = maxID - id;
		         	  diff++; 
		         	  id = id + diff;
		         	  maxID = id;
		         	  ixTypeUtil.setNextObjectID(threShold, maxID) ;
		          }
		          // When id is not positive, the slo_threshold_id copied from the file is kept.
		          if(id > 0)
		         	  threShold.put("slo_threshold_id", id);
		          
		          // Overrides any slo_instance_id in the file with the id of the newly saved SLO.
		          threShold.put("slo_instance_id", sloInstanceId);
		        	  
				  //here saving threshold to db
		          db.save(threShold);
				  db.commit();
				  reader.addCount(SLO_THRESHOLD);
			  }
		  
		      
            }  
			catch (Exception e) 
			{
				ixTypeUtil.trace("Exception occured in ixSLAOffering::importSloThreshold()", e);
			}
			finally
			{
				if (db != null)
				{
					CommonDB.freeDB();
				}
			}
	}
	
	/**
	 * Copies the non-empty properties onto Obj, typed by the column's metadata type: 1 is text, 2
	 * is int, 3 is double, 4 is kept as text. A parse failure is traced and rethrown, so the
	 * partially filled record is not saved.
	 */
	private void polulateObj(Properties data, DBObject Obj,ixReader reader) throws Exception
	{
		String table = null, fieldName = null, fieldValue = null;
		Enumeration keyEnum = null;
		int VARCHAR = 1,INT = 2, FLOAT = 3,BYTE = 4,UNKNOWN = 0;
		
		try 
		{
			table = Obj.getDataClass();
			reader.info("tableName = "+ table);
			keyEnum = data.keys();
			while (keyEnum.hasMoreElements()) 
			{
		        fieldName = (String) keyEnum.nextElement();
				fieldValue = data.getProperty(fieldName);
				// Null or empty values are skipped, leaving the object's existing value for that
				// field untouched.
				if (fieldValue != null && fieldValue.length() != 0)
				{
					int type = ixTypeUtil.getMetaDataType(fieldName, table,reader);
					if(type == VARCHAR)	
						Obj.put(fieldName, fieldValue);
					else if(type == INT)
						Obj.put(fieldName, Integer.parseInt(fieldValue));
					else if(type == FLOAT)
						Obj.put(fieldName, Double.parseDouble(fieldValue));
					else if(type == BYTE) 
						Obj.put(fieldName, fieldValue);
					else if(type == UNKNOWN)
						reader.info("Uuknown type encountered...");
			     }
		      } 
		  }
		  catch(Exception e) 
		  {
			ixTypeUtil.trace("Exception occured in ixSLAOffering:: polulateObj().", e);
			throw e;
		 }
	}
	
	/**
	 * When the SLO's parent id was saved earlier in this run, it is replaced with the new id;
	 * otherwise it is left as in the file. Errors are traced and swallowed.
	 */
	private void setParentId(SLOInstance slo,ixReader reader)
	{
		
		String newSloId = null;
		int n_sloId = -1;
		try 
		{
			n_sloId = slo.getParentID();
			newSloId = (String) sloMap.get(Integer.toString(n_sloId));
			if(newSloId != null && newSloId.length() > 0)
				slo.setParentID(Integer.parseInt(newSloId));
		}	
		catch (Exception e) 
		{
			ixTypeUtil.trace("Exception occured in ixSLAOffering:: setParentId().", e);
		}
		
	}
	
	/**
	 * Tests only the first usable argument, in the order config id, template id, category id.
	 * Callers pass one at a time, with the others null or -1. A query failure, or no usable
	 * argument, returns false.
	 */
	private boolean isAssociatedItemsExist(String slaConfigId, int templateId, int mCategoryId,
			   IDataSource db,ixReader reader) throws Exception 
	{
		Iterator itr = null;
		String whereSQL = null;
		try 
		{
			if (slaConfigId != null && slaConfigId.length() > 0) 
			{
			    // Single quotes are doubled so the id embeds as one SQL string literal.
			    whereSQL = "sla_config_id = '" + slaConfigId.replace("'", "''") + "'";
			    itr = db.queryObjects("usm_sla_config", whereSQL);
			    if (itr.hasNext()) 
			    	return true;
				
                reader.error("sla_config entry with sla_config_id = " + 
						         slaConfigId + " does not exist in target db");
				return false;
			    
			 } 
			   else if (templateId > 0) 
			   {
			     whereSQL = "slo_template_id = " + templateId;
			     itr = db.queryObjects("usm_slo_template", whereSQL);
			     if (itr.hasNext()) 
			    	 return true;
				
                 reader.error("slo_template entry with slo_template_id = " + 
							   templateId + " does not exist in target db");
				 return false;
			  } 
			    else if (mCategoryId > 0) 
			    {
					whereSQL = "metric_category_id = " + mCategoryId;
					itr = db.queryObjects("usm_metric_category", whereSQL);
					if (itr.hasNext()) 
				    return true;
					
					reader.error("metric_category entry with metric_category_id = " + 
								  mCategoryId + " does not exist in target db");
					return false;
			    } 
			    else 
			    {
			      return false;
			    }
		} 
		catch (Exception e) 
		{
			ixTypeUtil.trace("Exception occured in ixSLAOffering:: isAssociatedItemsExist().", e);
			return false;
		}
	}
	
	public IXUtilReport exportFile(Map props)
	{
		Iterator iter = null;
		DBObject sla = null;
		IDataSource db = null;
		ixWriter util = null;
		try 
		{
			props.put("format", "XML");
			util = new ixWriter();
			util.initialize("IXSLA0000", props);
			
			// A non-empty domain limits the export to that tenant's SLAs; otherwise no tenant
			// condition is added.
			String domain = (String) props.get("domain");
			BillingManager.connect(domain);
			db = BillingManager.getBillingDB(domain);
			StringBuffer sql = new StringBuffer();
			if (domain != null && domain.length() > 0)
			{
			   sql.append("tenant_id=").append("'").append(domain.replace("'", "''")).append("'");
			}
			
			iter = db.queryObjects("usm_sla_instance", sql.toString());
			while (iter.hasNext()) 
			{
				sla = (DBObject) iter.next();
				// Each SLA becomes one SLA_INSTANCE record whose nested vectors carry its SLOs and
				// thresholds.
				Vector[] child = exportSLA(util, sla);
				util.put(child[0], child[1]);
				util.export(SLA_INSTANCE);
			}
			
			db.commit();
		
			// When the framework supplies an export record, it is saved with the total record
			// count.
			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null) 
			{
			     	util.debug("Create export record.");
				    exportObj.put("num_records", util.getCount());
				    db.save(exportObj);
			}
		    db.commit();
		} 
		catch (Exception ex)
		{
			// On failure the billing connection is rolled back and a null report is returned. The
			// finally block still logs the counts gathered so far.
			util.critical("Error exporting SLA Instances:", ex);
			if (db != null) db.rollback();
			report = null;
		} 
		finally 
		  { 
			if (util != null)
			{
				util.info("Exported SLA Instances: " + util.getCount(SLA_INSTANCE));
				util.info("Exported SLO Instances: " + util.getCount(SLO_INSTANCE));
				util.info("Exported SLO Threshold: " + util.getCount(SLO_THRESHOLD));
				util.release();
			}
		  }
	  return report;
	}
	
	/**
	 * Returns {fields, values} for the SLA. Each SLO is appended as field name SLO_INSTANCE with a
	 * nested Vector[] value. Thresholds are nested inside each SLO the same way. The three
	 * counters are incremented here.
	 */
	private Vector[] exportSLA(ixWriter util, DBObject obj) throws Exception 
	{
		int slaid = obj.getInteger("sla_instance_id");
		// The row is re-read by id as an SLAInstance, so the exported columns are those that class
		// reports.
		SLAInstance sla = SLAInstance.getSLAInstancebyID(slaid);
		util.debug("Exporting SLA Instance '" + sla.getString("description") + "'...");
		Iterator itr1 = sla.fields();
		Iterator itr2 = sla.values();
		Vector fields = new Vector();
		Vector values = new Vector();
		while (itr1.hasNext()) 
		{
			fields.add(itr1.next());
		}
		while (itr2.hasNext()) 
		{
			values.add(itr2.next());
		}
		itr2 = null;
		itr1 = null;
		Vector[] xml = new Vector[2];
		xml[0] = fields;
		xml[1] = values;
		// export all slo instance
		Iterator itr = getAssociatedSLOInstance(sla,util);
		while (itr.hasNext()) 
		{
			// process slo instance
			SLOInstance slo = (SLOInstance) itr.next();
			itr1 = slo.fields();
			itr2 = slo.values();
			Vector sloFields = new Vector();
			Vector sloValues = new Vector();
			while (itr1.hasNext()) 
			{
				sloFields.add(itr1.next());
			}
			while (itr2.hasNext()) 
			{
				sloValues.add(itr2.next());	
			}
			
			int slo_instanceId = slo.getSLOInstanceID();
			// process slo_threshold instance
			ArrayList a_list = exportSloThreshold(slo_instanceId);
			
			for(int i=0; i< a_list.size(); i++)
			{
				Vector[] slothrehold = (Vector[]) a_list.get(i);
				sloFields.addElement(SLO_THRESHOLD);
				sloValues.addElement(slothrehold);
				util.addCount(SLO_THRESHOLD);
				
			}
			
			Vector[] child = {sloFields, sloValues};
			fields.addElement(SLO_INSTANCE);
			values.addElement(child);
			util.addCount(SLO_INSTANCE);
		}
		util.addCount(SLA_INSTANCE);
		return xml;

	}
	private Iterator getAssociatedSLOInstance(DBObject SLa,ixWriter writer)throws Exception
	{
		Iterator itr = null;
		IDataSource db = null;
		Vector vec = null;
		DBObject insObj,sloObj;
		
		// Lists the SLA's SLOs ordered by slo_instance_parent_id descending. Each row is then
		// re-fetched by id. Errors roll back and are rethrown after tracing.
		String sql ="select * from usm_slo_instance where sla_instance_id = "+  SLa.getInteger("sla_instance_id") +" order by slo_instance_parent_id desc";
		try
		{
			db = CommonDB.getDB();
			itr = db.executeQuery(sql);
			vec = new Vector();
			while (itr.hasNext())
			{
			  insObj = (DBObject)itr.next();
			  sloObj = (DBObject) db.getObject("usm_slo_instance", insObj.getInteger("slo_instance_id"));
			  vec.add(sloObj);
			}
			
		}
		catch (Exception e) 
		{
			if(db != null)
			{
				db.rollback();
				CommonDB.freeDB();
			}
			ixTypeUtil.trace("Exception occured in ixSLAOffering:: getAssociatedSLOInstance().",e);
			throw e;
		}
		finally
		{
			if(db != null)
			{
				 CommonDB.freeDB();
			}
		}
		 
		return vec.iterator();
	}
	
	/**
	 * Returns one {fields, values} pair per threshold of the SLO. On error, what was collected so
	 * far is returned, possibly empty, never null.
	 */
	private ArrayList exportSloThreshold (int sloInstanceId) throws Exception
	{
		Iterator itr = null;
		 CommonDB db = null;
		 StringBuffer buff = null;
		 Vector fields = null;
		 Vector values = null;
		 Vector[] vec = null;
		 ArrayList SloList = null;
		
		  try {
			     SloList = new ArrayList();
				
				   buff = new StringBuffer();
				   buff.append("select * from usm_slo_threshold where slo_instance_id = ");
				   buff.append(sloInstanceId); 
			
				   
				db = CommonDB.getDB();	
				itr = db.executeQuery(buff.toString());
			
				while (itr.hasNext())
				{
			     	DBObject Obj = (DBObject)itr.next();
				    fields = getExportFields(Obj);
				    values = getExportValues(Obj);
				    vec = new Vector[2];
			      	vec[0] = fields;
			      	vec[1] = values;
			      	SloList.add(vec);
				}
			  }
			  catch(Exception e)
			  {
			 	ixTypeUtil.trace("Exception occured in ixSlaOffering::exportSloThreshold()", e);
			  }
			  finally
			  {
				if (db != null)
				{
					CommonDB.freeDB();
				}
			  }
			  return SloList;
	}
	
	/**
	 * The field order must match getExportValues index by index, since the writer pairs the two
	 * vectors by position.
	 */
	private Vector getExportFields(DBObject Obj)
	{
		Iterator fldItr = null;
		Vector fieldsVec = new Vector();
		fldItr = Obj.fields();
		while (fldItr.hasNext())
		{
			fieldsVec.addElement(fldItr.next());
		}
		return fieldsVec;
	}
	
	private Vector getExportValues(DBObject Obj) 
	{
		Iterator valuesItr = null;
		Vector valuesVec = new Vector();
		valuesItr = Obj.values();
		while (valuesItr.hasNext()) 
		{
			valuesVec.addElement(valuesItr.next());
		}
		return valuesVec;
	}	
}
