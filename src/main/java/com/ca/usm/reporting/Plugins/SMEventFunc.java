/*
 * Builds a paged report of metered usage events for one offering between a start and end date,
 * optionally limited to one account, and gives each event row an Info column listing the extra
 * fields of its source record. setVariables stores the arguments that getRows reads. getRows first
 * resolves the offering id and its metric ids from the billing database. It then uses the report
 * database to find the event tables, pages a union query over them, and re-reads each table to
 * fill Info, pairing rows by the key getKey builds. getTotalRowCount returns the count of the
 * paged query, so it is meaningful only after getRows.
 */
package com.ca.usm.reporting.Plugins;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.util.DateTime;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import wv.Date;

public class SMEventFunc implements IReportPlugin
{
    /**
     * Column name added to every paged row; while its value is empty, the row has not yet been
     * paired with a raw event record.
     */
    static final String m_info = "Info";
    /**
     * getRows resets this to zero, then sets it to the count of the paged query, which can exceed
     * the rows returned because rows left unpaired are dropped.
     */
    private int m_totalRows = 0;
    private Map<String,Object> m_args = null;
      
    /**
     * Implementation of initialize.
     *
     * @throws InstantiationException
     */
    
    @Override
    public void initialize() throws InstantiationException
    {
    }
    
    /**
     * Implementation of uninitialize.
     */
    
    @Override
    public void uninitialize()
    {
    }

    /**
     * Implementation of setTimeZone.
     *
     * @param tz Time zone.
     */
    @Override
    
    public void setTimeZone(TimeZone tz)
    {
    }

    /**
     * Implementation of setVariables.
     *
     * @param args
     * 
     */
    @Override
    
    public void setVariables(Map<String,Object> args)
    {
        // Kept by reference; getRows reads offering_id, OFFERING_NAME, account_no, START_DATE and
        // END_DATE from this map, and fails with a NullPointerException if it was never set.
        m_args = args;
    }

    /**
     * Implementation of getTotalRowCount.
     *
     * @return The total number of rows that the report returned.
     */
    @Override
    
    public int getTotalRowCount()
    {
        return m_totalRows;
    }
        
    /**
     * This method will convert String to Date and return Date object.
     *
     * @return Date.
     */      
    private Date parseDate(Object v) throws Exception
    {
        if (v == null) return null; 
        if (v instanceof Date) 
            return (Date)v;
        
        String strDate = v.toString();
        if (strDate.length() == 0) return null;
        // A value of 11 characters or fewer is taken as a date alone and set to midnight, so a
        // 10-character MM/dd/yyyy value becomes MM/dd/yyyy 00:00:00 before it is parsed in GMT.
        if (strDate.length() <= 11)
        {
            strDate = strDate + " 00:00:00";
        }
        
        return DateTime.localToGmt(strDate, "MM/dd/yyyy HH:mm:ss", TimeZone.getTimeZone("GMT"));
    }
    
     /**
     * This method will convert String to Date and return Date object.
     *
     * @return Date.
     */         
    private Date parseEndDate(Object v) throws Exception
    {
        if (v == null) return null; 
        if (v instanceof Date) 
            return (Date)v;
        
        String strDate = v.toString();
        if (strDate.length() == 0) return null;
        // A date-only value is moved to 23:59:59, so the inclusive upper bound in the queries
        // covers the whole last day.
        if (strDate.length() <= 11)
        {
            strDate = strDate + " 23:59:59";
        }
        
        return DateTime.localToGmt(strDate, "MM/dd/yyyy HH:mm:ss", TimeZone.getTimeZone("GMT"));
    }
      
    /**
     * This method will create a key from time_stamp, account_no, event_id and value and return it.
     *
     * @return String.
     */
    private String getKey(DBObject obj)
    {
        // getRows builds this key both from paged rows and from raw table rows, so both must still
        // hold these four fields when it is called; rows pair only if the string forms of all four
        // are equal.
        return obj.getString("time_stamp") + "|" + obj.getString("account_no") + "|" + obj.getInteger("event_id") + "|" + obj.getDouble("value");
    }    

     /**
     * This method will get the rows for report.
     *
     * @return Iterator.
     */
    
    @Override
    public Iterator<Map<String,Object>> getRows(List<String> fields, int bucketSize, int bucketNo) throws Exception
    {
        IDataSource db = null;
        Vector<Map<String,Object>> rows = new Vector<Map<String, Object>>();
        
        m_totalRows = 0;
        Map<String,Object> args = m_args;
        Object offeringID = args.get("offering_id");
        Object offerName = args.get("OFFERING_NAME");
        String accountNo = (String)args.get("account_no");

        Date startDate = parseDate(args.get("START_DATE"));
        Date endDate = parseEndDate(args.get("END_DATE"));
          
        // Without an offering name and both dates no query runs and an empty iterator is returned,
        // even when offering_id is given.
        if (offerName == null || startDate == null || endDate == null) return rows.iterator();
       
        StringBuffer sql = new StringBuffer();
        Iterator itr = null;
        try {
            db = com.ca.usm.billing.BillingManager.getBillingDB(BillingManager.getDomain());
            // With no id passed, the offering is looked up by name with single quotes doubled; if
            // several rows match, the last one read wins.
            if (offeringID == null || offeringID.toString().length() == 0)
            {
                sql.append("select offering_id from usm_offering where offering_name='");
                sql.append(offerName.toString().replace("'", "''")).append("'");
                itr = db.executeQuery(sql.toString());
                while (itr.hasNext())
                {
                    offeringID = ((IDataObject)itr.next()).values().next();
                }
                db.commit();
            }
        
            // An unknown offering name leaves the id empty and ends the report with no rows.
            if (offeringID == null || offeringID.toString().length() == 0) return rows.iterator();

            // The offering id is a numeric key; normalize it to a plain numeric literal
            offeringID = new BigDecimal(offeringID.toString().trim()).toPlainString();

            //Get Event template map            
            sql.setLength(0);
            // Collects the distinct text_3 values of item_type 4 rate definitions included in the
            // offering; the next query uses them as metric ids.
            sql.append("select distinct rd.text_3 from usm_rate_definition rd, usm_offering_ratedef_inclusion ori ");
            sql.append("where ori.parent_id=").append(offeringID);
            sql.append(" and ori.child_id=rd.item_id");
            sql.append(" and rd.item_type=").append(4);
            
            itr = db.executeQuery(sql.toString());
            
            db.commit();
            db = null;
        }
        finally {
            // The billing connection is released here on every path, including the early return
            // above; the itr result is read after this point.
            BillingManager.freeBillingDB(BillingManager.getDomain());
        }
               
        try {
            //Get all events
            boolean found = false;
            sql.setLength(0);
            sql.append("select distinct event_table from usm_mr_iref where type=1 and metric_id in (");
            // Metric ids go unquoted into the IN list, separated by commas; null or empty values
            // are skipped.
            while (itr.hasNext())
            {
                Object v = ((IDataObject)itr.next()).values().next();
                if (v == null || v.toString().length() <= 0) continue;
                
                if (found) sql.append(", ");
                sql.append(v);
                found = true;
            }
            sql.append(")");

            // With no metric id the IN list would be empty, so the report returns no rows before
            // connecting to the report database.
            if (!found) return rows.iterator();

            // From here db holds the report connection, which the finally block rolls back and
            // disconnects on every path, early returns included.
            db = new ReportDB();
            ((ReportDB)db).connect("smdb");

            itr = db.executeQuery(sql.toString());            
            db.commit();

            if (!itr.hasNext()) return rows.iterator();

            sql.setLength(0);
            while (itr.hasNext())
            {
                String eTable = (String)((IDataObject)itr.next()).values().next();
                if (sql.length() > 0) sql.append(" union all ");
                // Each event table adds one select to a union all, tagging its rows with the table
                // name and joining the billing account to get the label used for sorting.
                sql.append("select '").append(eTable).append("' as table_name, event_id, ");
                sql.append("e.account_no, ");
                
                sql.append("ba.account_label as Account, ");
                
                sql.append("time_stamp, value");
                sql.append(" from ").append(eTable).append(" e, usm_billing_account ba");
                sql.append(" where service_code=").append(offeringID);   
                if (db.getType() == 2) //SQL Server
                {
                   // On SQL Server both account columns are compared under the database default
                   // collation, so tables whose collations differ can still be joined.
                   sql.append(" and e.account_no collate database_default = ba.account_no collate database_default");
                }
                else
                {                
                    sql.append(" and e.account_no = ba.account_no");
                }
                // Both time bounds are inclusive and are rendered by getQueryExpr for the current
                // database type.
                sql.append(" and time_stamp >= ").append(db.getQueryExpr(startDate));
                sql.append(" and time_stamp <= ").append(db.getQueryExpr(endDate));
                if (accountNo != null && accountNo.length() > 0) 
                {
                    sql.append(" and e.account_no='").append(accountNo.replace("'", "''")).append("'");
                }
            }

            // One order by covers the whole union and sets the Account then time order that the
            // output keeps.
            sql.append(" order by Account, time_stamp");

            // wlist maps each event table on the page to the latest time_stamp seen there, and
            // rlist maps each key to the paged rows sharing it.
            Hashtable wlist = new Hashtable();
            Hashtable rlist = new Hashtable();
            // Bucket rows in the Account and time_stamp order of the paged query.
            Vector plist = new Vector();
            // Identity set of paged rows whose Info was filled; identity is used so that rows with
            // equal contents stay distinct.
            IdentityHashMap matched = new IdentityHashMap();
            
            // Buckets are numbered from 1, so bucket 3 of size 50 starts at offset 100.
            int index = (bucketNo -1) * bucketSize;
            itr = db.queryObjects("USM_COLLECTION", sql.toString(), index, bucketSize);
            m_totalRows = db.getCount();
            String eTable, info, key;
            Date ts;
            Vector vlist;
            sql.setLength(0);
            while (itr.hasNext())
            {
                DBObject obj = (DBObject)itr.next();
                // The key is taken before the key fields are removed below.
                key = getKey(obj);
                
                vlist = (Vector)rlist.get(key);
                if (vlist == null) 
                {
                    vlist = new Vector();
                    rlist.put(key, vlist);
                }
                
                vlist.addElement(obj);                
                plist.addElement(obj);
                eTable = obj.getString("table_name");
                ts = (Date)obj.get("time_stamp");
                
                // time_stamp is renamed to time and the internal columns are dropped, so output
                // rows carry Account (unless an account is given), value, time and Info.
                obj.remove("table_name");
                obj.remove("event_id");
                obj.remove("account_no");
                obj.remove("time_stamp");
                obj.put("time", ts);
                obj.put(m_info, "");  // add Info field
                if (accountNo != null && accountNo.length() > 0) 
                {
                    // With one account requested the Account column would hold a single value, so
                    // each of its case variants is removed.
                    obj.remove("Account");
                    obj.remove("account");
                    obj.remove("ACCOUNT");
                }                   
                
                Date maxd = (Date)wlist.get(eTable);
                if (maxd == null)
                {
                    if (wlist.size() > 0) sql.append(", ");
                    // The first time a table appears, its quoted name is added to sql, which
                    // becomes the IN list of the field metadata query.
                    sql.append("'").append(eTable).append("'");
                    wlist.put(eTable, ts);
                }
                else if (maxd.before(ts))
                {
                    wlist.put(eTable, ts);
                }
            }
            
            // tlist maps each table to a map from column name to the name of its field type, read
            // from both the itable and import definitions.
            Hashtable tlist = new Hashtable();
            if (wlist.size() > 0)
            {
                String wsql = sql.toString();
                // Get field information for these tables                
                sql.setLength(0);
                sql.append("select t.table_name, ft.field_name, ft.name");
                sql.append(" from usm_mr_itable t, usm_mr_ifield f, usm_mr_iftype ft ");
                sql.append("where t.id=f.table_id");
                sql.append(" and f.ftype_id=ft.id");
                sql.append(" and t.table_name in (").append(wsql).append(")");
                sql.append(" union all ");
                sql.append("select i.table_name, ft.field_name, ft.name");
                sql.append(" from usm_mr_import i, usm_mr_ifield f, usm_mr_iftype ft ");
                sql.append("where i.table_id=f.table_id");
                sql.append(" and f.ftype_id=ft.id");
                sql.append(" and i.table_name in (").append(wsql).append(")");
                itr = db.executeQuery(sql.toString());
                while (itr.hasNext())
                {
                    IDataObject obj = (IDataObject)itr.next();
                    eTable = (String)obj.get("table_name");
                    Hashtable flist = (Hashtable)tlist.get(eTable);
                    if (flist == null)
                    {
                        flist = new Hashtable();
                        tlist.put(eTable, flist);
                    }
                    flist.put(obj.get("field_name"), obj.get("name"));
                }
            }

            Iterator keyItr;
            Hashtable flist;
            String f, name;
            Object v;
            // Each table on the page is read in full for the date range and account, not only the
            // rows on the page.
            keyItr = wlist.keySet().iterator();
            while (keyItr.hasNext())
            {
                eTable = (String)keyItr.next();

                sql.setLength(0);
                sql.append("select * from ").append(eTable);
                sql.append(" where time_stamp >= ").append(db.getQueryExpr(startDate));
                sql.append(" and time_stamp <= ").append(db.getQueryExpr(endDate));
                if (accountNo != null && accountNo.length() > 0)
                {
                    sql.append(" and account_no='").append(accountNo.replace("'", "''")).append("'");
                }
                flist = (Hashtable)tlist.get(eTable);
                
                itr = db.executeQuery(sql.toString());
                DBObject row;
                Iterator fieldItr, valueItr;
                while (itr.hasNext())
                {
                    DBObject obj = (DBObject)itr.next();
                    vlist = (Vector)rlist.get(getKey(obj));
                    
                    row = null;
                    info = null;
                    if (vlist != null)
                    {
                        Iterator vlistItr = vlist.iterator();
                        // Of the paged rows sharing the key, the first whose Info is still empty
                        // is taken, so duplicate events pair one to one with raw rows in read
                        // order.
                        while (vlistItr.hasNext())
                        {
                            row = (DBObject)vlistItr.next();
                            
                            info = row.getString(m_info);
                            if (info.length() == 0) break;
                            row = null;
                        }
                    }
                    
                    if (row != null)
                    {
                        // Key and service columns are removed so they do not appear in Info.
                        obj.remove("bulk_id");
                        obj.remove("account_no");
                        obj.remove("time_stamp");
                        obj.remove("event_id");
                        obj.remove("service_code");
                        
                        fieldItr = obj.fields();
                        valueItr = obj.values();
                        // Fields and values are walked in step and paired by position.
                        while (fieldItr.hasNext())
                        {
                            f = (String)fieldItr.next();
                            v = valueItr.next();
                            
                            if (v == null || v.toString().length() == 0) continue;
                            
                            // Columns the paged row already has, such as value, are skipped.
                            if (row.get(f) != null) continue;
                            
                            name = (String)(flist == null ? null : flist.get(f));
                            if (name == null) name = f;
                            // A column without a type name keeps its own name; a column cpu with
                            // value 4 and no mapping adds cpu:4 followed by a space.
                            info += name + ":" + v.toString() + " ";
                        }

                        // If nothing was appended, Info stays empty and the row can still be
                        // paired with a later raw row.
                        row.put(m_info, info);
                        // Output is emitted below in the Account and time_stamp order of the
                        // paged query.
                        matched.put(row, row);
                    }
                }
            }

            Iterator pItr = plist.iterator();
            while (pItr.hasNext())
            {
                DBObject prow = (DBObject)pItr.next();
                // Only rows that got an Info value are returned, in paged order; a paged row with
                // no raw match is left out.
                if (matched.containsKey(prow)) rows.addElement(prow.toMap());
            }

            db.commit();
        }
        finally 
        {
            if (db != null) 
            {
                // Runs after the commit on success, and on any early return or exception once the
                // report connection is open.
                db.rollback();
                db.disconnect();
            }
            db = null;
        }
        
        return rows.iterator();
    }
}
