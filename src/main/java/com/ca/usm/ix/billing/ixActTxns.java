/*
 * Exports billing transactions of a fixed set of types to CSV, filtered by domain and by an
 * optional post-date range. checkParams must run first, since it turns the textual from/to
 * parameters into the values that buildExportQuery passes to db.getQueryExpr. exportFile then
 * fills the "sort" parameter from getSortByFields, builds the SQL and streams each Transaction row
 * to the writer. Only fields named in the caller's parsed field order reach the output. The row
 * count and date range are finally stored on the export record. Import is a no-op that returns the
 * inherited report.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ixActTxns extends ixPlugin
{
    public String getParamHelp(int command)
    {
        switch(command)
        {
        case 1:
            return "[-domain id] [-login_domain id] [-from date] [-to date]";
        default:
            return super.getParamHelp(command);
        }
    }

    /**
     * The from and to strings in the map are replaced in place by parsed values, so later readers
     * of "from" and "to" get parsed objects rather than text.
     */
    public boolean checkParams(Map params) throws IXException
    {
        String domain = (String)params.get("domain");
        String from = (String)params.get("from");
        String to = (String)params.get("to");
              
        // Any failure in parsing either date, of any Throwable type, rejects the whole parameter
        // set before the parent check runs.
        try
        {
            if (from != null)
                params.put("from", parseDate(from, true, domain));

            if (to != null)
                params.put("to", parseDate(to, false, domain));
        }
        catch (Throwable t)
        {
            System.err.println("Invalid date format!");
            return false;
        }

        return super.checkParams(params);
    }

    /**
     * Appends to the parent's field list, so any base fields come before these transaction
     * columns.
     */
    public Vector getFields()
    {
        Vector fields = super.getFields();

        fields.addElement("account_label");
        fields.addElement("statement_label");
        fields.addElement("description");
        fields.addElement("amount");
        fields.addElement("charge_type");
        fields.addElement("code");
        fields.addElement("post_date");
        fields.addElement("sequence_no");
        fields.addElement("type");
        fields.addElement("status");
        fields.addElement("commit_phase");
        fields.addElement("quantity_type"); 
        fields.addElement("unit_cost"); 
        fields.addElement("unit_cost_text"); 
        fields.addElement("unit_type"); 
        fields.addElement("subscription_id"); 
        fields.addElement("offering_id"); 
        fields.addElement("rate_plan_id"); 
        fields.addElement("rate_item_id"); 
        fields.addElement("total_installments"); 
        fields.addElement("installments_made"); 
        fields.addElement("is_reverse"); 
        fields.addElement("suspension_id"); 
        fields.addElement("period_from"); 
        fields.addElement("period_to"); 
        fields.addElement("prorate_value"); 
        fields.addElement("period_multiplier"); 
        fields.addElement("num_periods"); 
        fields.addElement("advanced_periods"); 
        fields.addElement("period_type"); 
        fields.addElement("period_type_interval"); 
        fields.addElement("rate_item_type"); 
        fields.addElement("show_value"); 
        fields.addElement("rate_item_value");
        fields.addElement("text_1"); 
        fields.addElement("text_2");

        return fields;
    }

    /**
     * The order here is the SQL sort order: parseSortByFields joins it into
     * "account_no,post_date,enum_2,enum_3,enum_4".
     */
    public Vector getSortByFields()
    {
        Vector fields = new Vector();

        fields.addElement("account_no");
        fields.addElement("post_date");
        fields.addElement("enum_2");
        fields.addElement("enum_3");
        fields.addElement("enum_4");

        return fields;
    }

    public Vector getFormats()
    {
        Vector formats = super.getFormats();
        formats.addElement("CSV");

        return formats;
    }

    /**
     * These values form the SQL type filter; with 2 and 6, buildExportQuery emits "where type in
     * (2, 6)".
     */
    protected Vector getTypes()
    {
        Vector types = new Vector();
        types.addElement(2);
        types.addElement(6);

        return types;
    }

    /**
     * Override to return the existing fiscal periods.
     */
    public Object queryContent(String domain) throws Exception
    {
        IDataSource db = BillingManager.getBillingDB(domain);
        // Single quotes in the domain are doubled so the value stays inside the SQL literal; for
        // example, o'brien becomes 'o''brien'.
        String where = "domain='" + (domain == null ? null : domain.replace("'", "''")) + "'";
       
        return db.queryObjects("usm_fiscal_period", where);
    }

    /**
     * Overwrites any caller-supplied "sort" entry, so the export always uses the fixed sort order
     * from getSortByFields.
     */
    private void parseSortByFields(Map params)
    {
        Vector ixFields = getSortByFields();
        String sortByFields="";
        
        for(int i=0; i<ixFields.size(); i++)
        {
            String field = (String)ixFields.elementAt(i);
            if(i!=0)
              sortByFields+=",";
            sortByFields+=field;
        }
        params.put("sort", sortByFields);
    }

    /**
     * Builds the export query.
     */
    private String buildExportQuery(IDataSource db, Map props) throws Exception
    {
        StringBuffer sql = new StringBuffer();

        // select data
        sql.append("select * from usm_transaction");

        // add existing types
        sql.append(" where type in (");

        // Values are comma-separated with no separator before the first, so the list of types
        // yields "2, 6".
        Vector types = getTypes();
        for(int k=0; k<types.size(); k++)
        {
            if (k > 0)
                sql.append(", ");

            sql.append(types.elementAt(k));
        }

        sql.append(")");

        // add domain
        String domain = (String)props.get("domain");
        // An empty or absent domain adds no domain filter, so every domain's transactions of these
        // types are exported.
        if (domain != null && domain.length() > 0)
            sql.append(" and domain='").append(domain.replace("'", "''")).append("'");

        // add date range
        Object date;
        // The assignment inside the condition reuses date for both bounds; each bound is inclusive
        // and is added only when present.
        if ((date = props.get("from")) != null)
            sql.append(" and post_date >= ").append(db.getQueryExpr(date));

        if ((date = props.get("to")) != null)
            sql.append(" and post_date <= ").append(db.getQueryExpr(date));

        // add sort by
        String sortByFields = (String)props.get("sort");
        if (sortByFields != null && sortByFields.length() > 0)
        {
            sql.append(" order by ").append(sortByFields);
        }

        // done
        return sql.toString();
    }

    /**
     * Runs the export end to end: check install, connect, build the query, write each row, then
     * update the export record; the report comes from the inherited field.
     */
    public IXUtilReport exportFile(Map props)
    {
        IDataSource db = null;
        ixWriter util = null;
        int rows = 0;

        try
        {
            util = new ixWriter();
            util.initialize("IXACTSVC", props);

            // check installed
            util.checkInstalled("Billing");

            // connect to the database
            BillingManager.connect("");

            // get the database
            db = BillingManager.getBillingDB("");

            // get parsed field order, this would not include fields needed for sorting
            Vector parsedFieldOrder = (Vector)props.get("parsedfieldorder");

            //parse sort by  fields
            parseSortByFields(props);

            // build the query
            String sql = buildExportQuery(db, props);

            Iterator iter = db.queryObjects("usm_transaction", sql);
            while (iter.hasNext())
            {
                try
                {
                    Transaction tran = (Transaction)iter.next();
                    Vector fields = tran.getExportFields();
                    Vector values = tran.getExportValues();

                    util.debug("Export transaction: " + tran.getID());

                    // add user defined field/value pairs
                    for(int i=0; i<fields.size(); i++)
                    {
                        String field = (String)fields.elementAt(i);
                        
                        //put as is only if its present in the parsed field order
                        if(parsedFieldOrder.contains(field))
                            util.put(field, values.elementAt(i));
                    }

                    // export this transaction
                    util.export("transaction");
                    // Counts only rows that were exported without error, so this is the number
                    // later stored as num_records.
                    rows++;
                }
                catch(Exception ex)
                {
                    if (ix.isStopOnError() == true)
                        throw ex;

                    util.error("Error exporting transaction", ex);
                    report = null;
                }
            }

            db.commit();

            // update export record
            DBObject exportObj = ix.getExportRecord(props);
            if (exportObj != null)
            {
                exportObj.put("num_records", rows);
                exportObj.put("text_1", props.get("period_name"));
                exportObj.put("date_1", props.get("from"));
                exportObj.put("date_2", props.get("to"));
                db.save(exportObj);
                db.commit();
            }

            util.info("Exported " + rows + " account service(s)", true);
        }
        catch(Exception ex)
        {
            util.critical("Error exporting account services", ex);
            if (db != null)
                db.rollback();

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
     * Import is a no-op: the file is not read and the inherited report is returned as is.
     */
    public IXUtilReport importFile(Map props) throws IXException { return report; }
    public void importData(ixReader util) throws Exception {}

    /**
     * Accepts from and to as parameters specific to this object, then defers to the parent for all
     * other names.
     */
    @Override
    public boolean checkObjectSpecificParam(String parameterName) {
        return "from".equals(parameterName) || "to".equals(parameterName) || super.checkObjectSpecificParam(parameterName);
    }
}
