package com.ca.usm.ix.billing;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Planning.CostElement;
import com.ca.usm.billing.Planning.CostPool;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Exports and imports cost pools as XML. Each pool carries its included cost elements as children
 * and a trackId used to match the pool across systems.
 */
public class ixCostPool extends ixPlugin {
	/**
	 * Keys are "name||domain", for example "Ops||5" for pool Ops in domain 5. The list is filled
	 * from the database before import and grows as new pools are saved.
	 */
	ArrayList m_CostpoolsNames = new ArrayList();
	/**
	 * One row per pool and cost element pair.
	 */
	private static final String SELECT_CEINCLUSION_QRY = "select * from usm_cp_inclusion "
			+ " where cp_id = ? and item_id = ?";
	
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
        CostPool pool = new CostPool();
        Iterator itr = pool.fields();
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
    public IXUtilReport importFile(Map props) throws IXException
    {
    	
    	checkParams(props);
    	
        IDataSource db = null;
        ixReader util = null;

        try
        {
        	// remember the existing cost pools by name and domain
        	db=BillingManager.getBillingDB("");
        	// All pools in every domain are loaded so each incoming record can be matched by name
        	// and domain.
        	String sql = "select name,domain from  usm_cost_pool";
        	Iterator i= db.executeQuery(sql);
        	db.commit();
        	while(i.hasNext())
        	{
        		DBObject obj = (DBObject)i.next();
        		m_CostpoolsNames.add(obj.get("name")+"||"+obj.get("domain"));
        	}
            props.put("format", "XML");
            util = new ixReader();
            util.initialize("IXCP0000", props);

            // read the import file
            util.importFile(props, this);

            util.info("Imported Cost Pools: " + util.getCount());
        }
        catch(Exception ex)
        {
            if (util != null)
                util.critical("Error importing Cost Pools", ex);
            else
                ex.printStackTrace();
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
        BillingManager.connect(null);
        IDataSource db = BillingManager.getBillingDB("");

        try
        {
            // import
            importCostPool(util, util.getData(null), db);
            db.commit();
        }
        catch(Exception ex)
        {
            util.error("Error importing Cost Pools", ex);
            db.rollback();
        }
    }

    private void importCostPool(ixReader util, Properties data, IDataSource db) throws Exception
    {
        // the cost pool to import
        CostPool pool = null;

        if (data == null)
            return;

        // Read before the domain is resolved and before data is reassigned to child records below.
        String trackingID = data.getProperty("trackId");

        // The reader's domain takes precedence. The record's own domain is used only when the
        // reader has none.
        String domain = util.getDomain();
        if (Util.isEmpty(domain))
        	domain = data.getProperty("domain");
        
        domain = getValidDomain(domain);
        
        // A matching pool is loaded and overwritten in place. Like the new-pool branch, this one
        // saves and counts only outside verify-only mode.
        if(m_CostpoolsNames.contains(data.get("name")+"||"+domain))
        {
        	util.info(" Cost pool : "+data.get("name")+" already exists in business unit : "+domain );
        	pool = CostPool.queryCostPool(db,domain,(String)data.get("name"));
        	pool.importData(data);
        	if (util.isVerifyOnly() == false)
        	{
        		db.save(pool);
        		util.addCount();
        	}
        	
        }
        else
        {
        	 pool = new CostPool();
        	pool.importData(data);
        	// Set after importData so the resolved domain wins over the file's value.
        	pool.setDomain(domain);
        	 if (util.isVerifyOnly())
        		 util.debug("Check Cost Pool: " + pool.getName());
        	 else
        		 util.debug("Import Cost Pool: " + pool.getName());

        	 // save if necessary
        		if (util.isVerifyOnly() == false)
        		{
        			// The key is added only when the pool is saved. A later record with the same
        			// name and domain then updates that pool instead of creating another.
        			m_CostpoolsNames.add(data.get("name")+"||"+domain);
        			db.save(pool);
        			util.addCount();
        		}
        }

        // associate the included cost elements with the pool
        boolean poolSaved = util.isVerifyOnly() == false;
        Enumeration e = ixReader.getChildData(data, "cost_element");
        // The enumeration is null when the pool has no cost_element children.
        while(e != null && e.hasMoreElements())
        {
          
            data = (Properties)e.nextElement();
            if (!(data instanceof java.util.Properties))
            continue;

         // Each element's domain is resolved on its own and can differ from the pool's.
         domain = data.getProperty("domain");
         domain = getValidDomain(domain);
            
            String name = data.getProperty("name");
            util.info("-*-Looking for Cost Element/Domain:"+ name+"/"+domain);
            DBObject ce = CostElement.queryElement(db, domain, name);
            // An element that cannot be found is logged and skipped. The pool import continues.
            if(ce != null)
            {
            	DBObject cpi = new DBObject("usm_cp_inclusion");
            	// The inclusion row is written only when the pair is not already present, so
            	// re-importing does not duplicate it.
            	if(poolSaved && !includeCEinCP(pool.getID(),ce.getInteger("ce_id")))
            	{
            		cpi.put("cp_id",pool.getID());
            		cpi.put("item_id",ce.getInteger("ce_id"));
            		db.save(cpi);
            	}
            }
            else
            {
            	util.info("Failed Association - Unable to find Cost Element/Domain:"+ name+"/"+domain);
            }
           
        }
        
        // Runs after the pool is saved, so the tracking ID is tied to the pool's cp_id.
        new ix().processTrackingIDForUniqueObjects(trackingID, pool.getString("cp_id"), "usm_cost_pool", 
        		pool.getString("domain"), util, getFlags());
        
    }
    
    
    /**
     * Returns true when a usm_cp_inclusion row already exists for this pool and item. The lookup
     * uses CommonDB, not the billing database.
     */
    public boolean includeCEinCP(int poolID,int itemid) throws Exception	{
		CommonDB db = CommonDB.getDB();
		Iterator<IDataObject> itr = db.executeQuery(SELECT_CEINCLUSION_QRY,Arrays.asList(new Object[] {poolID,itemid}));
		if(itr.hasNext()) {
			db.commit();
			return true;
		}
		db.commit();
		db = null;
		return false;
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
            util.initialize("IXCP0000", props);

            // connect to the database
            String domain = (String)props.get("domain");
            BillingManager.connect(domain);
            
            // get the database
            db = BillingManager.getBillingDB(domain);
            StringBuffer sql = new StringBuffer();
            
            // With a domain, the pool with cp_id -1 is excluded. Without a domain the clause is
            // empty and every pool is exported.
            if (domain != null && domain.length() > 0)
            	sql.append("domain='").append(domain.replace("'", "''")).append("'")
            	.append(" and cp_id!=-1");

            // export all cost pools
            Iterator iter = db.queryObjects("usm_cost_pool", sql.toString());
            while (iter.hasNext())
            {
                DBObject pool = (DBObject)iter.next();

                // export this cost pool, this will update the counter
                Vector child[] = exportCostPool(util, pool,db);
                util.put(child[0], child[1]);
                util.export("cost_pool");
            }

            // commit the database
            db.commit();

            // update the export record if it exists
            DBObject exportObj = ix.getExportRecord(props);
            if (exportObj != null)
            {
                // update the export object
                util.debug("Create export record.");
                exportObj.put("num_records", util.getCount());
                db.save(exportObj);
            }

            db.commit();
        }
        catch(Exception ex)
        {
            util.critical("Error exporting Cost Pools:", ex);
            if (db != null)
                db.rollback();

            report = null;
        }
        finally
        {
            if (util != null)
            {
                util.info("Exported Cost Pools: " + util.getCount());
                util.release();
            }
        }

        return report;
    }

    /**
     * Builds parallel field and value vectors for one pool. Then come "trackId", then one
     * "cost_element" entry per included element, each with a nested [fields, values] pair.
     */
    private Vector[] exportCostPool(ixWriter util, DBObject cp,IDataSource db) throws Exception
    {
        util.debug("Exporting Cost Pool '" + cp.getString("name") + "'...");

        // get all the fields
        Iterator itr1 = cp.fields();
        Iterator itr2 = cp.values();
        Vector fields = new Vector();
        Vector values = new Vector();

        while (itr1.hasNext())
            fields.add(itr1.next());

        // The name is added after all column names, and its value after all column values, so the
        // two stay at the same index.
        fields.add("trackId");

        while (itr2.hasNext())
            values.add(itr2.next());
        
        // A tracking UUID is fetched for this pool's cp_id and domain and becomes the trackId
        // value.
        String trackUUID = IxExportImportMapping.getTrackingUUID("usm_cost_pool", cp.getString("cp_id"), cp.getString("domain"), true,getFlags());
        values.add(trackUUID);

        itr2 = null;
        itr1 = null;

        // return the XML object
        Vector xml[] = new Vector[2];
        xml[0] = fields;
        xml[1] = values;

        // add the included cost elements as children
        Iterator i = CostPool.queryIncludedElementsInfo(db, cp.getInteger("cp_id"), cp.getString("domain"));
        DBObject ce = null;
        // The name "cost_element" repeats once per included element, so the element appears
        // several times in one pool.
        while(i.hasNext())
        {
            ce = (DBObject)i.next();
            itr1 = ce.fields();
            itr2 = ce.values();
            Vector ceFields = new Vector();
            Vector ceValues = new Vector();

            while (itr1.hasNext())
          	  ceFields.add(itr1.next());

            while (itr2.hasNext())
          	  ceValues.add(itr2.next());
            
            
            Vector child[] = new Vector[2];
            child[0] = ceFields;
            child[1] = ceValues;
            fields.addElement("cost_element");
            values.addElement(child);
          
        }
    	
        // exportFile reports this count in the export record.
        util.addCount();
        return xml;
    }
   
}
