package com.ca.usm.ix.billing;

import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Exports and imports adjustments as XML. Each adjustment carries a nested "account" element
 * holding the name and tenant_id, so the account can be looked up again on import.
 */
public class ixAdjustment extends ixPlugin
{
    /**
     * Return the help for the command line parameters for the
     * given operation/command.
     *
     * @param       command      The command.
     */
    public String getParamHelp(int command)
    {
        switch(command)
        {
        case 0:
            return "[-format xml]";
        case 1:
            return "[-domain id]";
        default:
            return super.getParamHelp(command);
        }
    }

    /**
     * Return a list of all fields names that are used with this
     * extension. These are the fields that will be used for a field
     * chooser and also in the export/import process.
     *
     * @return      The list of field names or <b>null</b> if none.
     */
    public Vector getFields()
    {
        // use the base fields
        Vector fields = super.getFields();

        // get all of the fields from the DBObject
        Adjustment adj = new Adjustment();
        // The field list comes from the Adjustment object itself, so columns added there appear
        // here too.
        Iterator itr = adj.fields();
        while(itr.hasNext())
            fields.add(itr.next());

        // return all of the fields
        return fields;
    }

    /**
     * Return a list of the formats that are export formats. The
     * first will be the default export format.
     *
     * @return      The formats or <b>null</b> if none.
     */
    public Vector getFormats()
    {
        Vector formats = super.getFormats();
        formats.addElement("XML");

        return formats;
    }

    /**
     * Override to perform the import.
     *
     * @param       props       The props.
     *
     * @return      The import report.
     */
    public IXUtilReport importFile(Map props)
    {
        ixReader util = null;

        try
        {
            // The format is forced to XML whatever the caller passed.
            props.put("format", "XML");
            util = new ixReader();
            util.initialize("IXADJ0000", props);

            // read the import file
            util.importFile(props, this);

            util.info("Imported adjustments: " + util.getCount());
        }
        catch(Exception ex)
        {
            util.critical("Error importing adjustments", ex);
            report = null;
        }
        finally
        {
            if (util != null)
                util.release();
        }

        return report;
    }

    /**
     * Performs the import operation.
     *
     * @param       util      The util.
     *
     * @throws      Exception   If an error occurs.
     */
    public void importData(ixReader util) throws Exception
    {
        // Each call handles one record. Errors are logged and rolled back here rather than thrown
        // to the caller.
        IDataSource db = BillingManager.getBillingDB("");

        try
        {
            // import the adjustment
            importAdjustment(util, util.getData(null));
            db.commit();
        }
        catch(Exception ex)
        {
            util.error("Error importing adjustments", ex);
            db.rollback();
        }
    }

    private void importAdjustment(ixReader util, Properties data) throws Exception
    {
    	String domain = null;
        String AccountId = null;
        Properties Prop = null;
        
        // A null record imports nothing.
        if (data == null)
            return;

        // create the adjustment from the imported data
        Adjustment adj = new Adjustment();
        
        // Imported values are applied first, so the account and domain replacements below override
        // what the file carried.
        adj.importData(data);
        IDataSource db = BillingManager.getBillingDB("");
        Object Obj=data.get("account"); //Validate and replace the AccountID corresponding to the Account Name and tenantID
        
        // The account is re-resolved by name and tenant. If no local account is found, the account
        // ID from the file stays in place.
        if(Obj!=null && Obj instanceof java.util.Properties)
        {
        	Prop=(Properties)Obj;
        	
        	AccountId= getAccountId(Prop,db,util);
        	
        	if(AccountId!=null && AccountId.length()>0)
        		adj.setAccountID(AccountId);
        	
        }
        domain = adj.getDomain(); //Validate the domain field
        // A domain with no matching tenant is replaced by the service provider's tenant ID.
        domain = isDomainChanged(db,util, domain);
		
		if(domain!=null && domain.length()>0)
			adj.setDomain(domain);
		
		// The parent domain is resolved by the same rule as the domain.
		domain = adj.getParentDomain(); //Validate the parent domain field
        domain = isDomainChanged(db,util, domain);
		
		if(domain!=null && domain.length()>0)
			adj.setParentDomain(domain);
        
        // In verify-only mode the adjustment is only logged. It is neither saved nor counted.
        if (util.isVerifyOnly())
            util.debug("Check Adjustment: " + adj.getAdjustmentName());
        else
            util.debug("Import Adjustment: " + adj.getAdjustmentName());

        // save if necessary
        if (util.isVerifyOnly() == false)
        {
            // Each adjustment is committed on its own, so it stays saved even if a later record
            // fails.
            db.save(adj);
            db.commit();
            util.addCount();
        }
    }
    
    /**
     * Returns the account_id of the first account matching name and tenant. An unknown tenant
     * falls back to the service provider. On any error the exception is logged and null is
     * returned.
     */
    private String getAccountId(Properties Prop,IDataSource db,ixReader reader) throws Exception
    {
    	StringBuffer query = new StringBuffer();
        String name=null;
        String tenant_id=null;
        String AccntId=null;

        try
        {
        	name=Prop.getProperty("name");
        	tenant_id=Prop.getProperty("tenant_id");
        	
            Tenant tenant = TenantHelper.getTenant(tenant_id);
            
            if (tenant == null) {
            	tenant = TenantHelper.getServiceProvider();
        	    tenant_id = tenant.getTenantID();
            }
            
            // quotes are doubled so the imported values stay inside the SQL literals
            query.append("select account_id from usm_account where name = '").append(name == null ? null : name.replace("'", "''"));
            query.append("' and tenant_id = '").append(tenant_id == null ? null : tenant_id.replace("'", "''")).append("'");

            Iterator Itr = db.executeQuery(query.toString());

            if(Itr.hasNext()) {
               Account accntObj  = (Account) Itr.next();
               AccntId = accntObj.getAccountID();
            }
        }
        catch (Exception e)
        {
            reader.error("Exception occured in ixStatement::getAccountId() ==> " + e.getMessage());
        }
            return AccntId;
    }
    
    /**
     * Returns the domain unchanged when a tenant exists for it, and the service provider's tenant
     * ID otherwise. If the lookup throws, the original domain is returned.
     */
    private String isDomainChanged(IDataSource db, ixReader reader, String domain) throws Exception
	{
	try {
    Tenant tenant = TenantHelper.getTenant(domain);
    
    if (tenant != null){
        return domain;
    } else {
    	tenant = TenantHelper.getServiceProvider();
    	domain = tenant.getTenantID();
        return domain;
        }
    } catch (Exception e) {
        reader.error("Exception occured in ixStatement::isDomainChanged() ==> " + e.getMessage());
        return domain;
    }
	}

    /**
     * Override to actually perform the export.
     *
     * @param       props       The export props.
     *
     * @return      The export report.
     */
    public IXUtilReport exportFile(Map props)
    {
        IDataSource db = null;
        ixWriter util = null;

        try
        {
            // initialize the utilities
            props.put("format", "XML");
            util = new ixWriter();
            util.initialize("IXADJ0000", props);

            // connect to the database
            String domain = (String)props.get("domain");
            BillingManager.connect(domain);
            
            // get the database
            db = BillingManager.getBillingDB(domain);
            StringBuffer sql = new StringBuffer();
            
            // A null or empty domain leaves the where clause empty, so adjustments of every domain
            // are exported.
            if (domain != null && domain.length() > 0)
            	sql.append("domain='").append(domain.replace("'", "''")).append("'");

            // export all adjustments
            Iterator iter = db.queryObjects("usm_adjustment", sql.toString());
            while (iter.hasNext())
            {
                DBObject stmt = (DBObject)iter.next();

                // export this adjustment, this will update the counter
                Vector child[] = exportAdjustment(util, stmt);
                // Field names and values are parallel vectors that form one XML element.
                util.put(child[0], child[1]);
                util.export("adjustment");
            }

            // commit the database
            db.commit();

            // update the export record if it exists
            DBObject exportObj = ix.getExportRecord(props);
            if (exportObj != null)
            {
                // update the export object
                util.debug("Create export record.");
                // The count was incremented once per adjustment inside exportAdjustment.
                exportObj.put("num_records", util.getCount());
                db.save(exportObj);
            }

            db.commit();
        }
        catch(Exception ex)
        {
            util.critical("Error exporting adjustments:", ex);
            if (db != null)
                db.rollback();

            report = null;
        }
        finally
        {
            if (util != null)
                util.release();
        }

        util.info("Exported adjustments: " + util.getCount());
        return report;
    }

    /**
     * Builds parallel field and value vectors for one adjustment. An "account" entry goes last,
     * and its value is itself a [fields, values] pair that becomes a nested element.
     */
    private Vector[] exportAdjustment(ixWriter util, DBObject adj) throws Exception
    {
        util.debug("Exporting Adjustment '" + adj.getString("adjustment_name") + "'...");

        // get all the fields
        Iterator itr1 = adj.fields();
        Iterator itr2 = adj.values();
        Vector fields = new Vector();
        Vector values = new Vector();

        // Fields and values are matched by position, so both iterators must yield columns in the
        // same order.
        while (itr1.hasNext())
            fields.add(itr1.next());

        while (itr2.hasNext())
            values.add(itr2.next());
        
        String acctId = adj.getString("account_no");
        Vector a_Vec[] = getAccountInfo(acctId,util);
        // The "account" element is left out when the account cannot be found.
        if (a_Vec != null && a_Vec.length > 0) {
            fields.addElement("account");
            values.addElement(a_Vec);
        }
        itr1 = null;
        itr2 = null;

        // return the XML object
        Vector xml[] = new Vector[2];
        xml[0] = fields;
        xml[1] = values;

        util.addCount();
        return xml;
    }
    
    /**
     * Returns [names, values] holding the account's name and tenant_id. Returns null when the
     * account is missing or the lookup fails.
     */
    private Vector[] getAccountInfo(String AccntId,ixWriter writer) throws Exception
    {
    	Vector field =  new Vector();
    	Vector value = new Vector();
    	Vector accVec[] = null;
        try
        {
       		IDataSource db = com.ca.usm.billing.BillingManager.getBillingDB("");
       		
       		Account accntObj = (Account) db.getObject("usm_account", AccntId);
       		
       		if (accntObj !=null)
       		{
       			field.addElement("name");
       			value.addElement(accntObj.getName());
       			field.addElement("tenant_id");
       			value.addElement(accntObj.getTenantID());
        		accVec = new Vector[2];
        		accVec[0] = field;
        		accVec[1] = value;
        	}
    	}
        catch (Exception e)
        {
        	writer.error("Exception occured in ixAdjustment::getAccountInfo() ==> " + e.getMessage());
        }
        return accVec;
    }
}
