package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.util.AggData;
import com.ca.usm.billing.util.AggTree;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.ReportDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class StatementQ
{
    private static final Log log = LogFactory.getLog(com.ca.usm.billing.StatementEngine.StatementQ.class);
    /**
     * Retrieves a list of statement data (optionally, aggregated)
     *
     * @param db The DB we are running our queries against.
     * @param vars query variables
     *                      ( DOMAIN, START_DATE, END_DATE, START_BALANCE, END_BALANCE, INC_CHILD_DOMAINS,
     *                        TIMEZONE, DATE_CHOICE, DISPLAY_FIELDS )
     *
     **/
    public ArrayList<DBObject> queryStatements( IDataSource db, Hashtable<?,?> vars ) throws Exception
    {
        log.debug( "In BillingAccountQ.queryBillingAccounts()..." );
        log.debug( "Variables: " + vars.toString() );
        ArrayList<DBObject> rows = new ArrayList<DBObject>();
        //
        //  Grab variables
        //
        String domain = (String) vars.get("DOMAIN");
        int inc_child_domains = 0;
        if( vars.get( "INC_CHILD_DOMAINS" ) != null )
            inc_child_domains = Integer.parseInt((String) vars.get("INC_CHILD_DOMAINS"));
        String date_choice = (String) vars.get( "DATE_CHOICE" );
        TimeZone tz = (TimeZone) vars.get("TIMEZONE");
        //
        //  Date conversions
        //
        CADate start = null, end = null;
        String start_date = (String) vars.get("START_DATE");//convert from local and tz to GMT
        if( start_date != null && start_date.length() != 0 )
            start = parseDate(start_date, tz).toGMT();
        String end_date = (String) vars.get("END_DATE");
        if( end_date != null && end_date.length() != 0 )
        {
            end = parseDate(end_date, tz).toGMT();
        }
        //
        //  Balance conversions
        //
        double sbv = 0d, ebv = 0d;
        String start_balance = (String) vars.get("START_BALANCE");
        if( start_balance != null && start_balance.length() != 0 )
            sbv = Double.parseDouble( start_balance );
        String end_balance = (String) vars.get("END_BALANCE");
        if( end_balance != null && end_balance.length() != 0 )
            ebv = Double.parseDouble( end_balance );
        //
        //  Check for Domain (Use string search to do this...)
        //
        String domainPath = AccountManager.getDomainPath( domain );
        log.debug( "domainPath: " + domainPath );
        boolean aggActs = chkForAggregating( db, domainPath, domain, inc_child_domains );
        // Aggregation needs the whole domain subtree, so a single-domain request is widened to
        // include children.
        if( aggActs && inc_child_domains == 0 )
            inc_child_domains = 1;

        db.commit();
        //
        //  If we're aggregating accounts, let's set up
        //  a tree for them
        //
        HashMap<Integer, DBObject> totals = new HashMap<Integer, DBObject>();
        AggTree aggTree = null;
        if( aggActs )
        {
            // Seeds totals with every aggregating statement. Their debit and credit start at zero
            // and are filled in through the tree.
            aggTree = buildTree( db, domainPath, totals );
        }
        //
        //  Now run a query that calculates
        //  the debit/credit for each statement
        //
        String lastActNo = "";
        double lastDebit = 0d;
        double lastCredit = 0d;
        StringBuffer sql = new StringBuffer();
        // buildWhere limits charge_type to 0 or 1, so each transaction lands on one side only.
        // Cost 10 with charge_type 1 gives debit 10 and credit 0. Cost 4 with charge_type 0 gives
        // debit 0 and credit 4.
        sql.append( "select s.statement_id, s.account_no, s.period_from, ba.aggregate, ba.account_type, a.path, sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit from ");
        sql.append( "usm_billing_account" ).append( " ba," );
        sql.append( "usm_account_domain" ).append( " a," );
        sql.append( "usm_transaction" ).append( " t," );
        sql.append( "usm_statement" ).append( " s " );
        // With aggregation on, no date limits are added, so every period of the subtree reaches
        // the tree.
        sql.append( buildWhere( db, inc_child_domains, aggActs, true, domainPath, domain, start, end, date_choice ));
        sql.append( " group by s.statement_id, s.account_no, s.period_from, ba.aggregate, ba.account_type, a.path" );
        // Sorting by account and then by period is what the running totals below rely on: all rows
        // of one account arrive together, oldest period first.
        sql.append( " order by s.account_no, s.period_from" );
        Iterator<?> iter = db.executeQuery( sql.toString() );
        db.commit();
        while( iter.hasNext() )
        {
            DBObject obj = (DBObject) iter.next();
            log.debug( "obj: " + obj );
            //---------------------------------------------
            //  Remember the first row returned for each
            //  statement, so its totals can be looked up.
            //---------------------------------------------
            int statementID = obj.getInteger( "statement_id" );
            // Only the first object for a statement is kept, so entries already seeded by
            // buildTree win. The map holds the row object itself, so the debit and credit
            // rewritten further down are what the second query reads.
            if( totals.get( statementID ) == null )
                totals.put( statementID, obj );
            //------------------------------
            //  If this is an account under
            //  a folder, ignore it!  I don't
            //  care.
            //------------------------------
            if( obj.getInteger( "account_type" ) == 2 )
            {
                //-----------------------------
                //  Just make sure we don't
                //  fake the app out.
                //-----------------------------
                obj.put( "debit", new Double( 0d ) );
                obj.put( "credit", new Double( 0d ) );
                // Type 2 rows are zeroed before being skipped, and never reach the running totals
                // or the aggregation tree.
                continue;
            }
            else if( obj.getInteger( "account_type" ) == 1 )
            {
                //-----------------------------
                //  Get Account No
                //-----------------------------
                String accountNo = obj.getString( "account_no" );
                //-----------------------------
                //  If this account no is the
                //  same as last time, then let's
                //  add the total debits and credits
                //-----------------------------
                if( accountNo.compareTo( lastActNo ) == 0 )
                {
                    // Turns the row into a running total for the account: rows of 10/0 then 5/2
                    // leave the second row at 15/2.
                    lastDebit = lastDebit + obj.getDouble( "debit" );
                    lastCredit = lastCredit + obj.getDouble( "credit" );
                    obj.put( "debit", new Double( lastDebit ) );
                    obj.put( "credit", new Double( lastCredit ) );
                }
                //-----------------------------
                //  Otherwise, let's reset these
                //  values to the current row
                //-----------------------------
                else
                {
                    // The first row of a new account starts the totals afresh.
                    lastActNo = accountNo;
                    lastDebit = obj.getDouble( "debit" );
                    lastCredit = obj.getDouble( "credit" );
                }
            }
            if( aggActs )
            {
                String path = obj.getString( "path" );
                AggStmt data = new AggStmt( obj );
                aggTree.update( path, data );
            }
        }
        // Restores the caller's INC_CHILD_DOMAINS, so the statement query uses the requested
        // domain scope while the transaction query above used the widened one. When the variable
        // is absent, the default of zero is restored.
        if( vars.get( "INC_CHILD_DOMAINS" ) != null )
            inc_child_domains = Integer.parseInt((String) vars.get("INC_CHILD_DOMAINS"));
        else
            inc_child_domains = 0;
        //
        //  Now build a statement query and
        //  remove all the rows that are in an
        //  account that does not fall within balance
        //  or date criteria.
        //
        sql.setLength(0);
        sql.append( "select s.statement_id, s.statement_label, s.invoice_date, s.due_date, s.period_from, s.period_to, s.violations from ");
        sql.append( "usm_statement" ).append( " s," );
        sql.append( "usm_account_domain" ).append( " a " );
        sql.append( buildWhere( db, inc_child_domains, aggActs, false, domainPath, domain, start, end, date_choice ));
        //
        //  If this is a Report DB, we need
        //  to set the display fields
        //
        if( db instanceof ReportDB )
        {
            ReportDB rdb = (ReportDB) db;
            Vector displayFields = (Vector) vars.get( "DISPLAY_FIELDS" );
            // For a ReportDB, DISPLAY_FIELDS must be present. The "*" is added to the same Vector
            // held in vars.
            displayFields.addElement( "*" );
            rdb.setDisplayFields( displayFields );
            iter = rdb.executeQuery( sql.toString() );
        }
        else
        {
            //
            //  Otherwise, it's a normal dataSource query
            //
            iter = db.executeQuery( sql.toString() );
        }
        db.commit();
        while( iter.hasNext() )
        {
            DBObject rObj = (DBObject) iter.next();
            double debit = 0d;
            double credit = 0d;
            int statementID = rObj.getInteger( "statement_id" );
            DBObject obj = totals.get( statementID );
            if( obj != null )
            {
                debit = obj.getDouble( "debit", 0d );
                credit = obj.getDouble( "credit", 0d );
            }
            // A statement with no entry in totals gets a balance of 0. Debit 15 and credit 2 give
            // 12.
            double balance = debit - credit;
            //
            //  Now let's see if this statement is within
            //  specified criteria.
            //
            boolean valid = isValid( rObj, aggActs, start, end, start_balance, end_balance, sbv, ebv, balance, date_choice );
            if( valid )
            {
                rObj.remove( "path" );
                rObj.put( "balance", new Double( balance ) );
                rows.add( rObj );
            }
        }
        return rows;
    } //  end queryStatements

    private CADate parseDate( Object v, TimeZone tz ) throws Exception
    {
        if( v == null )
            return null;
        if( v instanceof Date )
            return CADate.convert((Date) v);
        String strDate = v.toString();
        if( strDate.length() == 0 )
            return null;
        // Strings of 11 characters or fewer are taken as a date alone and set to midnight, to fit
        // the pattern below.
        if( strDate.length() <= 11 )
            strDate = strDate + " 00:00:00";
        // With no time zone given, the text is read as GMT.
        if( tz == null )
            tz = CADate.GMT;
        return new CADate( strDate, "MM/dd/yyyy HH:mm:ss", tz );
    }
    //
    //  Doubles single quotes so a value can be placed
    //  inside a quoted SQL string literal.
    //
    private static String escape( String value )
    {
        if( value == null )
            return null;
        return value.replace( "'", "''" );
    }
    //
    //  Makes sure a column name is a plain SQL identifier
    //  before it is placed into a query.
    //
    private static String columnName( String name )
    {
        // DATE_CHOICE is checked only here, when a date bound is set and no aggregation is done. A
        // null value then throws.
        if( name == null || !name.matches( "[A-Za-z_][A-Za-z0-9_]*" ) )
            throw new IllegalArgumentException( "Invalid date column: " + name );
        return name;
    }
    //
    //  Check many to see if we will aggregating
    //  across various accounts/statements/domains/etc.
    //
    private boolean chkForAggregating( IDataSource db, String domainPath, String domain, int inc_child_domains ) throws Exception
    {
        log.trace( "In chkForAggregating..." );
        //
        //  Set up a string StringBuffer
        //
        boolean doAggregating = false;
        StringBuffer sql = new StringBuffer();
        if( inc_child_domains == 0 )
        {
            sql.append( "select count(*) as cnt from ");
            sql.append( "usm_billing_account" ).append( " ba " );
            sql.append( " where domain='" ).append( escape( domain ) ).append( "'" );
        }
        else
        {
            sql.append( "select count(*) as cnt from ");
            sql.append( "usm_billing_account" ).append( " ba, " );
            //---------------------------------------
            //  Are we pulling in a child domain as well?
            //---------------------------------------
            sql.append( "usm_account_domain" ).append( " a " );
            // The two patterns match the domain itself and every path below it.
            sql.append( " where (a.path like '" ).append( escape( domainPath ) ).append( "/%' or a.path like '").append( escape( domainPath ) ).append( "')" );
            sql.append( " and a.account_no=ba.account_no" );
        }
        //
        //  Now for the clincher...
        //
        sql.append( " and aggregate=").append( 2 );
        sql.append( " and account_type in ("). append( 0 ).append( "," ).append( 1 ).append(")");
        //---------------------------------------------------
        //  Query DB
        //---------------------------------------------------
        Iterator<?> iter = db.executeQuery( sql.toString() );
        while( iter.hasNext() )
        {
            DBObject obj = (DBObject) iter.next();
            // The count query yields one row. Any aggregating account of type 0 or 1 turns
            // aggregation on.
            if( obj.getInteger( "cnt" ) > 0 )
                doAggregating = true;
        }
        log.debug( "Aggregating: " + doAggregating );
        return doAggregating;
    }
    //
    //  Used to build the WHERE clause according to whether a single
    //  query is being run or aggregation is being done.
    //  The "aggActs" determines whether we're running an on-the-fly
    //  aggregation query or a single query...
    //  Set "txns" to TRUE when you want to include transactions.
    //
    private String buildWhere( IDataSource db, int inc_child_domains, boolean aggActs, boolean txns, String domainPath, String domain, CADate start, CADate end, String date_choice ) throws Exception
    {
        log.trace( "In buildWhere...");
        StringBuffer sql = new StringBuffer();
        //
        //  Query by domain
        //
        if( inc_child_domains == 1 )
        {
            sql.append( " where (a.path like '").append( escape( domainPath ) ).append( "/%' or a.path like '").append( escape( domainPath ) ).append( "')" );
            sql.append( " and a.account_no=s.account_no" );
        }
        else
        {
            sql.append( " where s.domain='").append( escape( domain ) ).append( "'" );
            // Alias a is in every FROM list that uses this clause, so it is joined in both
            // branches.
            sql.append( " and a.account_no=s.account_no" );
        }
        //
        //  Let's add in date limits if necessary
        //  Only do this, however, if we are not making an
        //  aggregate query.  Date limits will completely
        //  screw up an aggregate query.
        //
        if( !aggActs )
        {
            if( start != null )
                sql.append( " and s." ).append( columnName( date_choice ) ).append( " >= " ).append( db.getQueryExpr(start) );

            if( end != null )
                sql.append( " and s." ).append( columnName( date_choice ) ).append( " <= ").append( db.getQueryExpr(end) );
        }
        ///
        //  Are we going to include transactions?
        //
        if( txns )
        {
            sql.append( " and s.account_no=ba.account_no" );
            sql.append( " and ba.account_type in (").append( 0 ).append( "," ).append( 1 ).append( ")" );

            sql.append( " and ba.account_no=t.account_no" );
            sql.append( " and t.charge_type in (").append( 0 ).append( "," ).append( 1 ).append( ")" );
            sql.append( " and t.statement_id=s.statement_id" );
        }
        //
        //  Done
        //
        return sql.toString();
    }
    //
    //  Used to test whether a particular statement data row
    //  falls between criteria specified in queryStatements
    //
    private boolean isValid( DBObject rObj, boolean aggActs, CADate start_date, CADate end_date, String start_balance, String end_balance, double sbv, double ebv, double balance, String date_choice )
    {
        //
        //  Balance test
        //
        if( start_balance != null && start_balance.length() != 0 )
            if( balance < sbv )
                return false;
        //
        //  Compare with end balance
        //
        if( end_balance != null && end_balance.length() != 0 )
            if( balance > ebv )
                return false;
        //
        //  If we're not aggregating accounts, then there's
        //  no point to test the date range, because we've
        //  already set up the query to do this (for non-aggregate
        //  type queries).
        //
        if( !aggActs )
            return true;
        //
        //  Test the date range...
        //
        if( start_date != null )
        {
            //-----------------------------------------------
            //  Now do a compare...
            //-----------------------------------------------
            Date cDate = (Date) rObj.get( date_choice );
            // rObj must hold a wv.Date under date_choice, so date_choice has to name a date column
            // selected by the statement query.
            CADate date = CADate.convert( cDate );
            // The balance bounds above are inclusive, and so are these date bounds, like the SQL
            // limits.
            if( date.compareTo( start_date ) < 0 )
                return false;
        }
        if( end_date != null )
        {
            Date cDate = (Date) rObj.get( date_choice );
            CADate date = CADate.convert( cDate );
            if( date.compareTo( end_date ) > 0 )
                return false;
        }
        return true;
    }
    //
    //  Loads the statements of aggregating accounts into a tree
    //  keyed by domain path, seeding the totals map.
    //
    private AggTree buildTree( IDataSource db, String domainPath, HashMap<Integer, DBObject> totals ) throws Exception
    {
        log.trace( "In buildTree..." );
        AggTree tree = new AggTree();
        StringBuffer sql = new StringBuffer();
        // Debit and credit start at 0.0 so that onUpdate accumulates from zero. a.* brings in the
        // path used as the tree key.
        sql.append( "select s.statement_id, s.period_from, ba.aggregate, ba.account_type, a.*, 0.0 as debit, 0.0 as credit from ");
        sql.append( "usm_statement" ).append( " s," );
        sql.append( "usm_account_domain" ).append( " a," );
        sql.append( "usm_billing_account" ).append( " ba" );
        sql.append( " where (a.path like '").append( escape( domainPath ) ).append( "/%' or a.path like '").append( escape( domainPath ) ).append( "')" );
        sql.append( " and a.account_no=s.account_no" );
        sql.append( " and s.account_no=ba.account_no" );
        sql.append( " and ba.aggregate=").append( 2 );
        sql.append( " and ba.account_type in ("). append( 0 ).append( "," ).append( 1 ).append(")");
        Iterator<?> i = db.executeQuery( sql.toString() );
        db.commit();
        while( i.hasNext() )
        {
            DBObject obj = (DBObject) i.next();
            int statementID = obj.getInteger( "statement_id" );
            // This overwrites any earlier entry for the statement, unlike the put-if-absent in
            // queryStatements.
            totals.put( statementID, obj );
            String path = obj.getString( "path" );
            AggStmt data = new AggStmt( obj );
            tree.put( path, data );
        }
        return tree;
    }
    //
    // Aggregates debit/credits across the aggregation tree
    //
    private class AggStmt extends AggData
    {
        public AggStmt( DBObject obj )
        {
            super( obj );
        }
        public String getKey()
        {
            Date fromDate = (Date) m_obj.get( "period_from" );
            // Entries are keyed by period start, so statements of different periods stay apart.
            return fromDate.toString();
        }
        public void onUpdate( AggData updateData )
        {
            //
            //  Don't touch total accounts
            //
            if( m_obj.getInteger( "aggregate" ) == 2 &&
                updateData.getData().getInteger( "aggregate" ) != 0 )
            {
                // Reached only when this entry belongs to an aggregating account and the incoming
                // row's aggregate is non-zero.
                Date wvThisDate = (Date) m_obj.get( "period_from" );
                CADate thisDate = CADate.convert(wvThisDate);
                Date wvUpdateDate = (Date) updateData.getData().get( "period_from" );
                // A row from the same period is always added. A type 1 entry also collects rows
                // from earlier periods: an entry for the third period adds rows from the first and
                // second.
                CADate updateDate = CADate.convert(wvUpdateDate);
                //--------------------------------------------
                //  Verify account type on both accounts
                //--------------------------------------------
                int atype = m_obj.getInteger( "account_type" );
                //----------------------------------------------------------
                //  If this is an RECURRING account, then we can assume it
                //  is a "leaf" on the aggregation tree.  These should always
                //  have only a single statement.  A FOLDER, however, may
                //  have multiple statements, since they don't use grace days
                //  and also may never, agree, or agree-not-always.  Therefore...
                //----------------------------------------------------------
                if( (atype == 1 && thisDate.compareTo( updateDate ) > 0) ||
                    thisDate.compareTo( updateDate ) == 0 )
                {
                    //-----------------------------------
                    //  Add debit/credit to totals
                    //-----------------------------------
                    double debit = m_obj.getDouble( "debit" ) + updateData.getData().getDouble( "debit" );
                    double credit = m_obj.getDouble( "credit" ) + updateData.getData().getDouble( "credit" );
                    m_obj.put( "debit", new Double( debit ));
                    m_obj.put( "credit", new Double( credit ));
                }
            }
        }
    }
}
