/*
 * Models one row of the usm_statement table as a keyed field map inherited from BillingObject,
 * with typed setters and getters over those keys, and stores money as doubles that pass through
 * Currency on the way in and out. Static factories create statements for a billing account. The
 * query methods load statements and then recompute their debit, credit and carried-forward account
 * totals by building SQL over usm_transaction; queryBalance and the non-aggregating branch of
 * queryStatements both hand their rows to setStatementTotals. When an account's aggregate()
 * returns 2, the sums also take in transactions from accounts whose domain path lies at or under
 * the statement's domain path. For account type 1, totals from earlier periods land in
 * account_debit_amount and account_credit_amount, which getTotalAmountC adds to the statement's
 * own balance.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.Currency;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.InvalidObjectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * The key strings used with put and get are the same names the SQL in this class uses for
 * usm_statement columns, as in the type 2 branch of queryStatements, which aliases zero literals
 * to debit_amount and the other total keys.
 */
public class Statement extends BillingObject
{
    
    private static final Log log = LogFactory.getLog(Statement.class);
    //----------------------------------------------------- public constants

    //statement status constants
    public static final int ST_DELETED = 0;
    public static final int ST_PAID = 1;
    public static final int ST_BALANCE_REMAINING = 2;
    public static final int ST_CREDIT_BALANCE = 3;
    public static final int ST_TOTAL = 4;

    //Aggregtion Style constants
    public static final int AGG_ALL = 0;
    /**
     * The style numbers 1 to 5 tested in queryStatementItems have the same values as AGG_ACCOUNT
     * to AGG_TYPE and group by the matching columns. AGG_ACCOUNT and AGG_ACCOUNT_SERVICE also
     * bound the ba.aggregate filters in the SQL, so only accounts with aggregate 1 or 2 take part
     * in subtree sums.
     */
    public static final int AGG_ACCOUNT = 1;
    public static final int AGG_ACCOUNT_SERVICE = 2;
    public static final int AGG_SERVICE = 3;
    public static final int AGG_ACCOUNT_TYPE = 4;
    public static final int AGG_TYPE = 5;

    /**
     * Seeds zero amounts, violations 0, account type 0, and -1 for invoice history and status. The
     * value -1 equals none of the ST_ constants, so a new statement is not taken for ST_DELETED
     * (0). Any exception from these setters is swallowed, which leaves whatever fields were set
     * before it.
     */
    public Statement()
    {
        // The table name given to the base class is the same usm_statement that the hand-built SQL
        // in this class queries directly.
        super("usm_statement");
        //Default values
        try
        {
            setAccountType(0);
            setInvoiceHistoryID(-1);
            setStatus(-1);
	    setViolations(0);
	    setTaxAmountC(Currency.getZero());
	    setDebitAmountC(Currency.getZero());
            setCreditAmountC(Currency.getZero());
            setAccountDebitAmountC(Currency.getZero());
            setAccountCreditAmountC(Currency.getZero());
        }
        catch( Exception ignore ) { }
    }

    /**
     * statement_id is the single key column; createEmptyStatement fills it from getNextObjectID
     * when persisting and with -1 otherwise.
     */
    public String[] getPrimaryKeys()
    {
        String[] keys = { "statement_id" };
        return keys;
    }

    /** Sets the billing account as the parent
     */
    public void addToBillingAccount( BillingAccount ba ) throws Exception
    {
        // The invoice date must already be set, because the due date on the last line comes from
        // calcDueDate. If it is missing, the exception is raised after account_no, domain,
        // parent_domain, account_type and purchase_order_no have already been written.
        put("account_no", ba.getAccountNo());
        put("domain", ba.getDomain());
        put("parent_domain", ba.getParentDomain());
        put("account_type", ba.getAccountType());
        put("purchase_order_no", ba.getPurchaseOrderNo());
        put("due_date", calcDueDate( ba.getDaysDue() ));
    }

    public void setStatementLabel( String statementLabel ) { put("statement_label", statementLabel); }
    public void setInvoiceHistoryID( int id ) { put("invoice_history_id", id); }
    public void setPeriodTo( Date periodTo ) { put("period_to", periodTo); }
    public void setPeriodFrom( Date periodFrom ) { put("period_from", periodFrom); }
    public void setViolations( int violations ) { put("violations", violations); }
    public void setInvoiceDate( Date date ) { put("invoice_date", date); }
    public void setStatus( int status ) { put("status", status); }
    public void setStatusReason( String statusReason ) { put("status_reason", statusReason); }
    public void setDueDate( Date date ) { put("due_date", date); }
    /**
     * Gives the same result as setDueDate(int) with the account's days-due value. The null check
     * here repeats the one inside calcDueDate, so the message is the same either way.
     */
    public void setDueDate( BillingAccount billingAccount ) throws Exception
    {
	if( getInvoiceDate() == null )
	    throw new Exception("The invoice date must first be set.");
	//The due date is calculated from the billing account settings
	setDueDate( calcDueDate( billingAccount.getDaysDue() ) );
    }
    /**
     * Overwrites any due date already present, including the one addToBillingAccount computed.
     */
    public void setDueDate( int daysDue ) throws Exception
    {   put("due_date", calcDueDate( daysDue )); }

    /**
     * Adds daysDue to the invoice date as calendar days through GregorianCalendar, which rolls
     * over month and year ends: day 20 of a 30-day month plus 15 days gives day 5 of the next
     * month. A negative daysDue moves the date earlier, and zero gives back the invoice date after
     * the round trip through the calendar.
     */
    private Date calcDueDate( int daysDue ) throws Exception
    {
	Date invoiceDate = getInvoiceDate();
	if( invoiceDate == null )
	    throw new Exception("The invoice date must first be set.");
	//Due date is the invoice date plus the given number of days
	GregorianCalendar cal = DateTime.wvDateToCalendar( invoiceDate );
	cal.add(GregorianCalendar.DAY_OF_MONTH, daysDue);
	return DateTime.calendarToWvDate( cal );
    }

    //Use appropriate setTaxAmountC or setTaxAmount call depending upon the data type required
    public void setDomain( String domain ) { put("domain", domain); }
    public String getDomain() { return getString("domain"); }
    public void setParentDomain( String pDomain ) { put("parent_domain", pDomain); }
    public String getParentDomain() { return getString("parent_domain"); }
    public int getInvoiceHistoryID() { return getInteger("invoice_history_id"); }
    /**
     * Each C setter stores only the double value of the Currency, so a null argument fails here.
     * The double overloads wrap the number in a Currency first and then store its double value.
     */
    public void setTaxAmountC( Currency taxAmount ) { put("tax_amount", taxAmount.doubleValue()); }
    public void setTaxAmount( double taxAmount ) { setTaxAmountC( new Currency(taxAmount) ); }
    public void setCreditAmountC( Currency creditAmount ) { put("credit_amount", creditAmount.doubleValue()); }
    public void setCreditAmount( double creditAmount ) { setCreditAmountC( new Currency(creditAmount) ); }
    public void setDebitAmountC( Currency debitAmount ) { put("debit_amount", debitAmount.doubleValue()); }
    public void setDebitAmount( double debitAmount ) { setDebitAmountC( new Currency(debitAmount) ); }
    public void setAccountDebitAmountC( Currency accountDebitAmount ) { put("account_debit_amount", accountDebitAmount.doubleValue()); }
    public void setAccountCreditAmountC( Currency accountCreditAmount ) { put("account_credit_amount", accountCreditAmount.doubleValue()); }
    public void setAccountDebitAmount( double accountDebitAmount ) { setAccountDebitAmountC( new Currency(accountDebitAmount) ); }
    public void setAccountCreditAmount( double accountCreditAmount ) { setAccountCreditAmountC( new Currency(accountCreditAmount) ); }
    public void setComments( String comments ) { put("comments", comments); }
    public void setPurchaseOrderNo( String purchaseOrderNo ) { put("purchase_order_no", purchaseOrderNo); }
    public void setAccountType( int accountType ) { put("account_type", accountType); }
    public void setInvoiceLocation( String invoiceLocation ) { put("invoice_loc", invoiceLocation); }
    /**
     * Private: importData is the one caller that sets the account number directly, and other code
     * gets it through addToBillingAccount.
     */
    private void setAccountNo(String acntNo) {put("account_no", acntNo);}

    public int getStatementID() { return getInteger("statement_id"); }
    /**
     * An empty account number raises InvalidObjectException, so queryStatementItems and
     * queryBalance fail at this call before building their SQL when the statement has no account.
     */
    public String getAccountNo() throws InvalidObjectException
	{
	    String accountNo = getString("account_no");
	    if( accountNo.length() == 0)
                throw new InvalidObjectException("This statement is not associated to an account.");
	    return accountNo;
	}
    public Date getInvoiceDate() { return (Date)get("invoice_date"); }
    public int getStatus() { return getInteger("status"); }
    public String getStatusReason() { return getString("status_reason"); }
    public Date getDueDate() { return (Date)get("due_date"); }
    /**
     * Each C getter builds a new Currency from the stored double, so changing the returned object
     * leaves the statement unchanged; use the matching setter to store a new amount.
     */
    public Currency getTaxAmountC() { return new Currency( getDouble("tax_amount") ); }
    public double getTaxAmount() { return getDouble("tax_amount"); }
    public Currency getCreditAmountC() { return new Currency( getDouble("credit_amount") ); }
    public double getCreditAmount() { return getDouble("credit_amount"); }
    public Currency getDebitAmountC() { return new Currency( getDouble("debit_amount") ); }
    public double getDebitAmount() { return getDouble("debit_amount"); }
    public Currency getAccountDebitAmountC() { return new Currency( getDouble("account_debit_amount") ); }
    public Currency getAccountCreditAmountC() { return new Currency( getDouble("account_credit_amount") ); }
    public double getAccountDebitAmount() { return getDouble("account_debit_amount"); }
    public double getAccountCreditAmount() { return getDouble("account_credit_amount"); }
    public String getComments() { return getString("comments"); }
    public String getPurchaseOrderNo() { return getString("purchase_order_no"); }
    public String getStatementLabel() { return getString("statement_label"); }
    public Date getPeriodTo() { return (Date)get("period_to"); }
    public Date getPeriodFrom() { return (Date)get("period_from"); }
    /**
     * Returns the stored violations count; the int-parameter overload of the same name stores it.
     */
    public int setViolations() { return getInteger("violations"); }

    /**
     * Fills the statement from string properties that use the same key names it stores. A blank
     * account_type, domain or parent_domain raises InvalidObjectException, and numeric text that
     * does not parse raises NumberFormatException; other blank numeric values keep the constructor
     * defaults. The domain, parent_domain, invoice_date, due_date, period_to and period_from keys
     * are read with length() directly, so those keys have to be present in data.
     */
    public void importData( Properties data ) throws Exception
	{
	    String value;
            setStatementLabel(data.getProperty("statement_label"));

	    //Below fields should be parsed such that the exeception can be thrown with relevant field name
	    value = data.getProperty("account_type");
	    // Unlike the other numeric fields, a blank account_type is an error rather than a kept
	    // default.
	    if( value != null && value.length() != 0 ) setAccountType( Integer.parseInt(value) );
	    else throw new InvalidObjectException("statement.account_type cannot be blank");

	    value = data.getProperty("invoice_history_id");
	    if( value != null && value.length() != 0 ) setInvoiceHistoryID( Integer.parseInt(value) );

	    value = data.getProperty("domain");
	    // The value is stored before the emptiness check, so an empty domain has already been
	    // written when the exception is thrown; parent_domain below behaves the same way.
	    setDomain(value);
	    if( value.length() == 0 )
		throw new InvalidObjectException("statement.domain not defined");

	    value = data.getProperty("parent_domain");
	    setParentDomain(value);
	    if( value.length() == 0 )
		throw new InvalidObjectException("statement.parent_domain not defined");

	    // Dates must match the pattern MM/dd/yyyy HH:mm:ss and are converted to the wv.Date type
	    // that the date fields hold; an empty string leaves the field unset.
	    value = data.getProperty("invoice_date");
	    if( value.length() > 0 )
		setInvoiceDate( new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate() );

            value = data.getProperty("status");
	    if( value != null && value.length() != 0 )
		setStatus( Integer.parseInt(value) );

            value = data.getProperty("status_reason");
	    setStatusReason(value);

            // A due_date given here is stored as is and is not derived from the invoice date,
            // unlike in addToBillingAccount.
            value = data.getProperty("due_date");
	    if( value.length() > 0 )
		setDueDate( new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate() );

	    // Amounts go through the double setters, so they pass through Currency before storage,
	    // just as the C setters store them.
	    value = data.getProperty("tax_amount");
	    if( value != null && value.length() != 0 )
		setTaxAmount( Double.parseDouble(value) );

	    value = data.getProperty("debit_amount");
	    if( value != null && value.length() != 0 )
		setDebitAmount( Double.parseDouble(value) );

	    value = data.getProperty("credit_amount");
	    if( value != null && value.length() != 0 )
		setCreditAmount( Double.parseDouble(value) );

	    value = data.getProperty("account_debit_amount");
	    if( value != null && value.length() != 0 )
		setAccountDebitAmount( Double.parseDouble(value) );

	    value = data.getProperty("account_credit_amount");
	    if( value != null && value.length() != 0 )
		setAccountCreditAmount( Double.parseDouble(value) );

	    value = data.getProperty("period_to");
	    if( value.length() > 0 )
		setPeriodTo( new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate() );

	    value = data.getProperty("period_from");
	    if( value.length() > 0 )
		setPeriodFrom( new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate() );

	    value = data.getProperty("violations");
	    if( value != null && value.length() != 0 )
		setViolations( Integer.parseInt(value) );

            setPurchaseOrderNo(data.getProperty("purchase_order_no"));
            setInvoiceLocation(data.getProperty("invoice_loc"));
            setComments(data.getProperty("comments"));
	    // account_no is set last and is not checked here; an empty value shows up later when
	    // getAccountNo throws.
	    setAccountNo( data.getProperty("account_no") );
	}

    /**
     * Returns the balance owed for this statement: debit minus credit, plus, for an account of
     * type 1, the carried account debit minus account credit. The billing account is looked up in
     * the default billing database from the text after the last ':' of the statement label; any
     * failure is logged and treated like a non-type-1 account. Example: debit 100, credit 30,
     * account debit 500 and account credit 450 give 70 + 50 = 120 for type 1 and 70 otherwise.
     */
    public Currency getTotalAmountC()
    {
        BillingAccount ba = null;

        try {
            //START: Here the intent is to retrieve the billing account for this statement
            IDataSource db = BillingManager.getBillingDB("");

            int idx = getStatementLabel().lastIndexOf(":");
            String accountLabel = getStatementLabel().substring(idx+1);
            
            ba = BillingAccount.queryBillingAccount(db, accountLabel);
            //END: Here the intent is to retrieve the billing account for this statement
            
        } catch (Exception ex) {
              log.error("STMT",ex);
       }
        Currency debitAmount = getDebitAmountC();
        Currency creditAmount = getCreditAmountC();
        Currency totalAmount = debitAmount.subtract( creditAmount );

        //balance forwarding accounts also include the previous account totals
        if( ba != null && ba.getAccountType() == 1 ) {
            Currency accountDebitAmount = getAccountDebitAmountC();
            Currency accountCreditAmount = getAccountCreditAmountC();
            Currency accountTotal = accountDebitAmount.subtract( accountCreditAmount );
            totalAmount = totalAmount.add( accountTotal );
        }
        return totalAmount;
    }
    /**
     * Same total as getTotalAmountC, including its account lookup, returned as a double.
     */
    public double getTotalAmount()
    { return getTotalAmountC().doubleValue(); }

    public int getAccountType() { return getInteger("account_type"); }
    public String getInvoiceLocation() { return getString("invoice_loc"); }

    /**
     * Doubles each single quote so that a value can sit inside a quoted SQL literal: it's becomes
     * it''s. A null stays null, and appending a null String to a StringBuffer writes the text
     * null.
     */
    private static String escapeLiteral( String value )
    {
        return value == null ? null : value.replace("'", "''");
    }

    //-------------------------------------------------------------------------
    public static Statement queryStatement( String stmtLabel ) throws Exception
    {
        // Finds the account in the default billing database first, then queries through that
        // account's domain database in the private queryStatement. The account label is the text
        // after the last ':' of stmtLabel, or the whole label when there is no ':', since
        // lastIndexOf gives -1 and substring then starts at 0.
        IDataSource db = BillingManager.getBillingDB("");

        //the account label follows the last ':' of the statement label
        int idx = stmtLabel.lastIndexOf(":");
        String accountLabel = stmtLabel.substring(idx+1);
        
        BillingAccount ba = BillingAccount.queryBillingAccount( db, accountLabel );
        // The label is escaped inline the same way escapeLiteral does it, so a quote inside the
        // label stays part of the compared text.
        String where = "statement_label='" + stmtLabel.replace("'", "''") + "'";
        return queryStatement( where, ba );
    }
    
    /**
     * Unlike queryStatement(String), the caller supplies the account, which picks the database and
     * is passed on to queryBalance.
     */
    public static Statement queryStatementByLabel( String stmtLabel,
						   BillingAccount ba )
	throws Exception
    {
        // String concatenation turns a null label into the text null, so the clause compares
        // against the word null in quotes rather than testing for SQL NULL.
        String where  = "statement_label='" + ( stmtLabel == null ? null : stmtLabel.replace("'", "''") ) + "'";
        return queryStatement( where, ba );
    }

    /**
     * The numeric id needs no quoting or escaping.
     */
    public static Statement queryStatement( int statementID,
					    BillingAccount ba )
	throws Exception
    {
        String where  = "statement_id=" + statementID;
        return queryStatement( where, ba );
    }

    /**
     * This is the common path for the lookups above. It runs the where clause against
     * usm_statement in ba's domain database, keeps only the first row, and refreshes that
     * statement's totals with queryBalance before returning it. It returns null when no row
     * matches, and ba must not be null because its domain is read first.
     */
    private static Statement queryStatement( String where,
					    BillingAccount ba )
	throws Exception
    {
        IDataSource db = BillingManager.getBillingDB( ba.getDomain() );

        StringBuffer sql = new StringBuffer();
        sql.append("select * from ").append( "usm_statement" );
        sql.append(" where ").append( where );
        Iterator i = db.executeQuery( sql.toString() );
        // The cast relies on the data source returning Statement objects for usm_statement rows;
        // any rows after the first are ignored.
        Statement s = i.hasNext() ? (Statement)i.next() : null;
        // Stored totals are replaced by freshly summed ones, so callers see amounts computed from
        // the current transactions.
        if( s != null )
            s.queryBalance( db, ba );
        return s;
    }

    /**
     * Lists this statement's own transactions from the default billing database, without
     * aggregation. orderBy is appended as raw SQL text, so it must be a column list valid for
     * usm_transaction, and the ASC or DESC suffix applies only to its last column.
     */
    public Iterator queryStatementItems( String orderBy,
            boolean bAscending )
        throws Exception
    {
        StringBuffer sql = new StringBuffer();
        sql.append("account_no='").append( escapeLiteral( getAccountNo() ) ).append("'");
        sql.append(" and statement_id=").append( getStatementID() );
        sql.append(" order by ").append( orderBy );
        sql.append( bAscending ? " ASC" : " DESC" );
	IDataSource db = BillingManager.getBillingDB("");
        return db.queryObjects( "usm_transaction", sql.toString() );
    }

    // Transaction items of this statement
    // @param aggInvoiceSyle : aggregation style of the invoice
    public Iterator<?> queryStatementItems( IDataSource db,
					 BillingAccount ba,
					 int aggInvoiceSyle,
					 String orderBy,
					 boolean bAscending )
	throws Exception
    {
	// Returns raw query rows rather than Statement objects. Without aggregation these are this
	// statement's transactions. With aggregate() equal to 2 they are the transactions, or their
	// signed sums grouped by the chosen style, of the non-deleted statements in the account's
	// domain subtree that cover the same period. The period bounds, account number and id are read
	// up front, so an empty account number fails here even on the aggregated path, which does not
	// use it.
	log.trace("Inside queryStatementItems...");
        StringBuffer sql = new StringBuffer();

	// A null db falls back to the database of ba's domain. ba is required even when db is given,
	// because ba.aggregate() is read below.
	if( db == null )
	    db = BillingManager.getBillingDB( ba.getDomain() );

	// Different Summary View based on Invoice Style
        CADate from = CADate.convert( getPeriodFrom() );
        CADate to = CADate.convert( getPeriodTo() );

	String domain = getDomain();
	String accountNo = getAccountNo();
	int sID = getStatementID();

	if( ba.aggregate() == 2 )
	{
	    //if we are using aggregation all transactions from
	    //sub accounts applied to this statement should be included
	    String domainPath = AccountManager.getDomainPath( domain );
	    // Selects the ids of statements whose accounts sit at domainPath or below it. With
	    // domainPath /a/b, the paths /a/b and /a/b/c match while /a/bc does not, because the like
	    // pattern keeps the slash.
	    StringBuffer subsql = new StringBuffer();
	    subsql.append("select statement_id from ");
	    subsql.append( "usm_statement" ).append(" s, ");
	    subsql.append( "usm_account_domain" ).append(" a");
	    subsql.append(" where (a.path like '").append( domainPath );
	    subsql.append( "/%' or a.path='").append( domainPath );
	    subsql.append( "') and a.account_no=s.account_no");
            // Only statements with exactly the same period bounds as this one are taken, and those
            // with status 0 (ST_DELETED) are left out.
            subsql.append( " and s.period_from = " ).append(db.getQueryExpr(from));
            subsql.append( " and s.period_to = " ).append(db.getQueryExpr(to));
            subsql.append( " and s.status != 0 " );

            // ((t.charge_type*2)-1) turns the cost into a signed amount: debits positive, credits negative
            if( aggInvoiceSyle == 1 )   // aggInvoiceSyle : 1
            {
                // Style 1 gives one signed total per account. Taking charge_type 1 as a debit and
                // 0 as a credit, a debit row of cost 40 and a credit row of cost 15 for the same
                // account sum to 40 - 15 = 25.
                sql.append("select ba.domain, ba.account_label, sum( t.cost * ((t.charge_type*2)-1) ) as cost" );
                sql.append(" from ").append( "usm_transaction" ).append(" t, ");
                sql.append( "usm_billing_account" ).append(" ba");
                sql.append(" where t.account_no=ba.account_no");
                // Only accounts whose own aggregate value is 1 or 2 contribute, whatever the
                // subtree query matched.
                sql.append(" and ba.aggregate between ").append( AGG_ACCOUNT ).append(" and ").append( AGG_ACCOUNT_SERVICE );
                sql.append(" and t.statement_id in (").append( subsql.toString() ).append(")");
                sql.append(" group by ba.domain, ba.account_label");
            }
            else if( aggInvoiceSyle == 2 )  // aggInvoiceSyle : 2
            {
                // Style 2 splits each account's total further by transaction type and offering
                // name, joining the offering through enum_2.
                sql.append("select ba.domain, ba.account_label, t.type, o.offering_name, sum( t.cost * ((t.charge_type*2)-1) ) as cost" );
                sql.append(" from ").append( "usm_transaction" ).append(" t, ");
                sql.append( "usm_billing_account" ).append(" ba, ");
                sql.append( "usm_offering" ).append(" o");
                sql.append(" where t.account_no=ba.account_no");
                sql.append(" and ba.aggregate between ").append( AGG_ACCOUNT ).append(" and ").append( AGG_ACCOUNT_SERVICE );
                sql.append(" and t.statement_id in (").append( subsql.toString() ).append(")");
                // Transaction types below 2 are left out of styles 2 to 5 but kept in style 1 and
                // in the detailed listing.
                sql.append(" and t.type>=").append( 2 );
                sql.append(" and t.enum_2=o.offering_id");
                sql.append(" group by ba.domain, ba.account_label, t.type, o.offering_name");
            }
            else if( aggInvoiceSyle == 3 )  //aggInvoiceSyle : 3
            {
                // Style 3 drops the account columns, so equal type and offering pairs from
                // different accounts are summed together.
                sql.append("select t.type, o.offering_name, sum( t.cost * ((t.charge_type*2)-1) ) as cost" );
                sql.append(" from ").append( "usm_transaction" ).append(" t, ");
                sql.append( "usm_offering" ).append(" o, ");
                sql.append( "usm_billing_account" ).append(" ba");
                sql.append(" where t.account_no=ba.account_no");
                sql.append(" and ba.aggregate between ").append( AGG_ACCOUNT ).append(" and ").append( AGG_ACCOUNT_SERVICE );
                sql.append(" and t.statement_id in (").append( subsql.toString() ).append(")");
                sql.append(" and t.type>=").append( 2 );
                sql.append(" and t.enum_2=o.offering_id");
                sql.append(" group by t.type, o.offering_name");
            }
            else if( aggInvoiceSyle == 4 )  // aggInvoiceSyle : 4
            {
               // Style 4 groups by account and type without the offering join.
               sql.append("select ba.domain, ba.account_label, t.type, sum( t.cost * ((t.charge_type*2)-1) ) as cost" );
               sql.append(" from ").append( "usm_transaction" ).append(" t, ");
               sql.append( "usm_billing_account" ).append(" ba");
               sql.append(" where t.account_no=ba.account_no");
               sql.append(" and ba.aggregate between ").append( AGG_ACCOUNT ).append(" and ").append( AGG_ACCOUNT_SERVICE );
               sql.append(" and t.statement_id in (").append( subsql.toString() ).append(")");
               sql.append(" and t.type>=").append( 2 );
               sql.append(" group by ba.domain, ba.account_label, t.type");
            }
             else if( aggInvoiceSyle == 5 )   //aggInvoiceSyle : 5
            {
               // Style 5 keeps only the type, which gives one signed sum per transaction type
               // across the whole subtree.
               sql.append("select t.type, sum( t.cost * ((t.charge_type*2)-1) ) as cost" );
               sql.append(" from ").append( "usm_transaction" ).append(" t, ");
               sql.append( "usm_billing_account" ).append(" ba");
               sql.append(" where t.account_no=ba.account_no");
               sql.append(" and ba.aggregate between ").append( AGG_ACCOUNT ).append(" and ").append( AGG_ACCOUNT_SERVICE );
               sql.append(" and t.statement_id in (").append( subsql.toString() ).append(")");
               sql.append(" and t.type>=").append( 2 );
               sql.append(" group by t.type");
            }
            else   // Default aggregation style
            {
                // ba.aggregate between 1 and 2
                sql.append("select ba.account_label,");
                // Any other style value returns the unsummed transaction rows, each with the
                // owning account label.
                sql.append("t.account_no,t.id,t.statement_id,t.sequence_no,t.type,t.post_date,t.description,");
                sql.append("t.charge_type,t.quantity,t.unit_cost,t.unit_cost_text,t.unit_type,t.cost,t.code,");
                sql.append("t.enum_1,t.enum_2,t.enum_3,t.enum_4,t.enum_5,t.enum_6,t.enum_7,t.enum_8,");
                sql.append("t.numeric_1,t.date_1,t.date_2,t.date_3,t.num_periods,t.advanced_periods");
                sql.append(" from ").append( "usm_transaction" ).append(" t, ");
                sql.append( "usm_billing_account" ).append(" ba");
                sql.append(" where t.account_no=ba.account_no");
                sql.append(" and ba.aggregate between ").append( AGG_ACCOUNT ).append(" and ").append( AGG_ACCOUNT_SERVICE );
                sql.append(" and t.statement_id in (").append( subsql.toString() ).append(")");
                // Rows are grouped by statement first, and orderBy then orders rows within each
                // statement; the ASC or DESC suffix attaches only to the last column of orderBy.
                sql.append(" order by t.statement_id, ").append( orderBy );
                sql.append( bAscending ? " ASC" : " DESC" );
            }
	}
	else
	{
            // Default aggregation style: transactions of this account and statement
            sql.append("select * from ").append( "usm_transaction" );
            // Without aggregation, only this account's rows for this statement id are returned,
            // ordered by orderBy.
            sql.append(" where account_no='").append( escapeLiteral( accountNo ) ).append("'");
            sql.append(" and statement_id=").append( sID );
	    sql.append(" ORDER BY ").append( orderBy );
	    sql.append( bAscending ? " ASC" : " DESC" );
	}

        // The SQL text is run as built; no parameters are bound.
        return db.executeQuery( sql.toString() );
    }

    /**
     * Recomputes this statement's totals from usm_transaction and returns this same object, which
     * queryStatement relies on. Every branch leaves out rows with charge_type -1 and transaction
     * types 9 and 10.
     */
    public Statement queryBalance( IDataSource db, BillingAccount ba ) throws Exception
    {
        log.debug("Inside queryBalance...");
	StringBuffer sql = new StringBuffer();

	if( db == null )
	    db = BillingManager.getBillingDB( ba.getDomain() );

	// Zeroing first matters because setStatementTotals adds onto the stored values; without it, a
	// second call would double the amounts.
	setDebitAmount(0.0);
	setCreditAmount(0.0);
	setAccountDebitAmount(0.0);
	setAccountCreditAmount(0.0);

        CADate from = CADate.convert( getPeriodFrom() );
        CADate to = CADate.convert( getPeriodTo() );
	String domain = getDomain();
	String accountNo = getAccountNo();
	int sID = getStatementID();

	// For an account of type 1, the query also returns older statements, one row per statement
	// with its period_from. setStatementTotals can then put the older ones into the account totals
	// and the current one into debit and credit.
	if( ba.getAccountType() == 1 )
	{
	    // sum of all balance forwarding statements up to
	    // the period this statement covers

	    // expected table structure:
	    // statement_id|period_from|debit|credit|status

	    if( ba.aggregate() == 2 )
	    {
		//if we are using aggregation all transactions from
		//sub accounts applied to this statement should be included
		String domainPath = AccountManager.getDomainPath( domain );
		// Unlike the other subqueries, this one takes statements with period_from up to and
		// including this statement's start across the whole domain subtree, so sub-account history
		// is carried forward as well.
		StringBuffer subsql = new StringBuffer();
		subsql.append("select statement_id from ");
		subsql.append( "usm_statement" ).append(" s, ");
		subsql.append( "usm_account_domain" ).append(" a");
		subsql.append(" where (a.path like '").append( domainPath );
		subsql.append( "/%' or a.path='").append( domainPath );
		subsql.append( "') and a.account_no=s.account_no");
                subsql.append( " and s.period_from <= " ).append(db.getQueryExpr(from));
		
                // Worked case for the two sums: a row of cost 40 with charge_type 1 adds 40 to
                // debit and 40 * 0 = 0 to credit, while a row of cost 15 with charge_type 0 adds 0
                // to debit and 15 * 1 = 15 to credit.
                sql.append("select t.statement_id, s.period_from, sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit, s.status from ");
		sql.append( "usm_transaction" ).append(" t, ");
		sql.append( "usm_statement" ).append(" s, ");
		sql.append( "usm_billing_account" ).append(" ba");
		sql.append(" where t.statement_id in (").append( subsql.toString() ).append(")");
                sql.append(" and t.statement_id=s.statement_id");
                // Under these formulas a charge_type -1 row would add -cost to debit and 2 * cost
                // to credit, so such rows are kept out of the sums.
                sql.append(" and t.charge_type != -1");
                sql.append(" and t.account_no=ba.account_no");
                //transaction types 10 and 9 are excluded from the totals
                sql.append(" and t.type != ").append( 10 );
                sql.append(" and t.type != ").append( 9 );
                // Sub-accounts count only when their own aggregate setting is 1 or 2.
                sql.append(" and ba.aggregate in (").append( Statement.AGG_ACCOUNT ).append(",").append( Statement.AGG_ACCOUNT_SERVICE ).append(")");
                // Grouping per statement keeps each statement's period_from on its row, which is
                // the value setStatementTotals compares.
                sql.append(" group by t.statement_id, s.period_from, s.status");
	    }
	    else
	    {
                // Default aggregation style
                // The effect of the following query is that getAccountDebitAmount will track the total of all debit's (usage amounts) to date
                sql.append("select t.statement_id, s.period_from, sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit,s.status from ");
                sql.append( "usm_transaction" ).append(" t, ");
                sql.append( "usm_statement" ).append(" s");
		sql.append(" where");
		sql.append(" s.account_no='").append( escapeLiteral( accountNo ) ).append("'");
                // The <= bound takes this statement and every older statement of the account;
                // newer statements never reach setStatementTotals.
                sql.append(" and s.period_from <= ").append(db.getQueryExpr(from));
                sql.append(" and s.statement_id=t.statement_id");
                sql.append(" and t.charge_type != -1");
                //transaction types 10 and 9 are excluded from the totals
                sql.append(" and t.type != ").append( 10 );
                sql.append(" and t.type != ").append( 9 );

                sql.append(" group by t.statement_id, s.period_from, s.status");
	    }
	}
	else
	{
            // Accounts other than type 1 sum only this statement's period, and their query rows
            // carry no period_from column.
            if( ba.aggregate() == 2 )
            {
		//if we are using aggregation all transactions from
		//sub accounts applied to this statement should be included
		String domainPath = AccountManager.getDomainPath( domain );
		StringBuffer subsql = new StringBuffer();
		subsql.append("select statement_id from ");
		subsql.append( "usm_statement" ).append(" s, ");
		subsql.append( "usm_account_domain" ).append(" a");
		subsql.append(" where (a.path like '").append( domainPath );
		subsql.append( "/%' or a.path='").append( domainPath );
		subsql.append( "') and a.account_no=s.account_no");
                // Matches statements in the subtree that have the same period bounds as this one.
                subsql.append( " and s.period_from = " ).append(db.getQueryExpr(from));
                subsql.append( " and s.period_to = " ).append(db.getQueryExpr(to));

                sql.append("select t.statement_id, sum( t.cost * t.charge_type ) as debit, sum( t.cost * ((t.charge_type-1)*-1)) as credit from ");
                sql.append( "usm_transaction" ).append(" t, ");
		sql.append( "usm_billing_account" ).append(" ba");
		sql.append(" where t.statement_id in (").append( subsql.toString() ).append(")");
                sql.append(" and t.charge_type != -1");
                // Status 0 is what deleteStatement writes to the transactions it detaches; such
                // rows are left out here.
                sql.append(" and t.status != 0 ");
		sql.append(" and t.account_no=ba.account_no");
                //transaction types 10 and 9 are excluded from the totals
                sql.append(" and t.type != ").append( 10 );
                sql.append(" and t.type != ").append( 9 );
                sql.append(" and ba.aggregate in (").append( Statement.AGG_ACCOUNT ).append(",").append( Statement.AGG_ACCOUNT_SERVICE ).append(")");
		sql.append(" group by t.statement_id");
	    } else {
                // In the plain case the query returns one row with this statement's own sums, or
                // no row when it has no qualifying transactions, which leaves the zeros set above.
                sql.append("select statement_id, sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit from ");
                sql.append( "usm_transaction" );
		sql.append(" where account_no='").append( escapeLiteral( accountNo ) ).append("'");
		sql.append(" and statement_id=").append( sID );
                sql.append(" and charge_type != -1");
                //transaction types 10 and 9 are excluded from the totals
                sql.append(" and type != ").append( 10 );
                sql.append(" and type != ").append( 9 );

                sql.append(" group by statement_id");
	    }
	}

	// The map form lets the single-statement path share setStatementTotals with queryStatements,
	// which passes many statements keyed by id.
	HashMap sMap = new HashMap();
	Integer nSID = new Integer( getStatementID() );
	sMap.put( nSID, this ); //The totals are written directly into this object, so they are reset above

	// Passing true makes every result row apply to this statement. The aggregated queries need
	// this, because their rows carry sub-account statement ids that are not in the map.
	setStatementTotals(db, sMap, sql.toString(), true);
	// The map holds this object, so the return value is this.
	return (Statement)sMap.get( nSID );
    }

    /**
     * Adds each row's debit and credit onto a statement already in sMap. With singleStmt true, the
     * one value in the map receives every row; otherwise the row's statement_id selects the
     * target, and every id the query returns must be a key of sMap. Rows are added rather than
     * assigned, so targets must be zeroed beforehand, as both callers do.
     */
    private static void setStatementTotals(IDataSource db, HashMap sMap, String sql, boolean singleStmt)
      throws Exception
    {
        log.trace("Inside setStatementTotals: " + singleStmt);
	Statement s = null;

	// Only the first value is used, so a map passed with true should hold exactly one statement.
	if (singleStmt)
	  s = (Statement)sMap.values().iterator().next();
	

	// apply all totals in case we are dealing with a
	// balance foward account

        log.debug("SQL Query to be executed:" + sql);
        Iterator i = db.executeQuery( sql );
        while( i.hasNext() ) {
            DBObject obj = (DBObject)i.next();
            log.debug("txn cost to total to statemnt: " + obj);
            double debit = obj.getDouble("debit");
            double credit = obj.getDouble("credit");

            Object dateObj = obj.get("period_from");


            if (!singleStmt){
              int sID = obj.getInteger("statement_id");
              s = (Statement)sMap.get( sID );
            }


            // A row without a period_from value goes straight to the statement's own debit and
            // credit.
            if( dateObj == null )
            {
                s.put( "debit_amount", s.getDouble("debit_amount") + debit );
                s.put( "credit_amount", s.getDouble("credit_amount") + credit );
            }
            else
            {
                // Example: for a statement whose period starts in the third billing period, rows
                // from the first and second periods go to account_debit_amount and
                // account_credit_amount, while the row from the third period goes to debit_amount
                // and credit_amount.
                CADate fromDate = CADate.convert((Date)dateObj);
                CADate from = CADate.convert(s.getPeriodFrom());
                //earlier statements count towards the account balance
                if( fromDate.compareTo( from ) < 0 )
                {
                    s.put( "account_debit_amount", s.getDouble("account_debit_amount") + debit );
                    s.put( "account_credit_amount", s.getDouble("account_credit_amount") + credit );
                }
                else
                {
                    s.put( "debit_amount", s.getDouble("debit_amount") + debit );
                    s.put( "credit_amount", s.getDouble("credit_amount") + credit );
                }
            }

            log.debug("setting statement total: " + s);
	}
    }

    /**
     * Convenience form that uses the database of the account's domain.
     */
    public static Iterator<?> queryStatements( BillingAccount ba ) throws Exception
    {
	IDataSource db = BillingManager.getBillingDB( ba.getDomain() );
	return queryStatements( db, ba );
    }

    /**
     * Returns the account's statements with their totals filled in. Accounts of type 2 get the raw
     * statement rows with zero totals and no summing. For other types, all statements are loaded
     * and zeroed, then summed from usm_transaction, either per statement across the domain subtree
     * (aggregate() of 2) or in one grouped query through setStatementTotals. They are then sorted
     * by period_from, and for type 1 each statement's account totals are rebuilt from its
     * predecessor.
     */
    public static Iterator<?> queryStatements( IDataSource db,
        BillingAccount bacc )
        throws Exception
    {
	log.trace("Inside queryStatements...");
	if( db == null )
	    db = BillingManager.getBillingDB( bacc.getDomain() );

	StringBuffer sql = new StringBuffer();

	if( bacc.getAccountType() == 2 )
	{
	    // The totals are selected as the constant 0.0 under the total column names, so these rows
	    // carry zero amounts whatever the transactions hold.
	    sql.append( "select account_no, statement_id, statement_label, invoice_history_id, status, invoice_date, due_date, period_from, period_to, violations, 0.0 as debit_amount, 0.0 as credit_amount, 0.0 as account_debit_amount, 0.0 as account_credit_amount" );
	    sql.append( " from usm_statement" );
	    sql.append( " where account_no='" + escapeLiteral( bacc.getAccountNo() ) + "'" );
	    // Deleted statements are left out here, while the loading query below has no status
	    // filter.
	    sql.append( " and status!=" ).append( ST_DELETED );
            return db.executeQuery( sql.toString() );
	}

        //  1. Retrieve the statements in this account ordered from oldest to newest
        //  2. Assign the transaction totals to each of the statements
        //  3. Sort the statements from oldest to newest period in order to populate the balances
        //  4. The balances are only forwarded for balance forwarding accounts
	HashMap sMap = new HashMap();
        Statement lastStmt = null;
	sql.append("select * from usm_statement");
	sql.append(" where account_no='").append( escapeLiteral( bacc.getAccountNo() ) ).append("'");
        // The order by period_from is lost once the statements go into the HashMap, which is why
        // the list is sorted again before it is returned.
        sql.append(" order by period_from");
        Iterator i = db.executeQuery( sql.toString() );
	while( i.hasNext() )
	{
            lastStmt = (Statement)i.next();
            log.debug("Caching lastStmt: " + lastStmt);
            // Stored totals are zeroed because the summing below adds onto them.
            lastStmt.put("debit_amount", 0.0);
            lastStmt.put("credit_amount", 0.0);
            lastStmt.put("account_debit_amount", 0.0);
            lastStmt.put("account_credit_amount", 0.0);
            // Keyed by the statement id so that rows from the grouped query can find their
            // statement.
            sMap.put( lastStmt.getStatementID(), lastStmt );
	}

	// An account with no statements yields an empty iterator over the empty map.
	if( lastStmt == null )
	// there aren't any statements for this account
            return sMap.values().iterator();

        // The buffer is cleared so the summing SQL does not start with the loading query's text.
        sql.setLength(0);
        if( bacc.aggregate() == 2 )
	{
            // The subquery is rebuilt for each statement because each one matches on that
            // statement's own period bounds, so one query runs per statement.
            String domainPath = AccountManager.getDomainPath( bacc.getDomain() );
            //The sub query is built per statement since statements may have differing periods
            //if we are using aggregation all transactions from
            //sub accounts applied to this statement should be included
            Iterator itr = sMap.values().iterator();
            while( itr.hasNext() ) {
                Statement s = (Statement)itr.next();
                if( s != null )
                {
                    StringBuffer subsql = new StringBuffer();
                    subsql.append("select statement_id from ");
                    subsql.append( "usm_statement" ).append(" s, ");
                    subsql.append( "usm_account_domain" ).append(" a");
                    subsql.append(" where (a.path like '").append( domainPath );
                    subsql.append( "/%' or a.path='").append( domainPath );
                    subsql.append( "') and a.account_no=s.account_no");
                    subsql.append( " and s.period_from = " ).append(db.getQueryExpr(s.getPeriodFrom()));
                    subsql.append( " and s.period_to = " ).append(db.getQueryExpr(s.getPeriodTo()));


                    sql.setLength(0);
                    // violations is selected and grouped so that each group's count can be added
                    // onto the statement's stored count below.
                    sql.append("select t.statement_id, s.period_from, sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit, violations from ");
                    sql.append( "usm_transaction" ).append(" t, ");
                    sql.append( "usm_statement" ).append(" s, ");
                    sql.append( "usm_billing_account" ).append(" ba" );
                    sql.append(" where t.account_no=ba.account_no");
                    sql.append(" and ba.aggregate between ").append( AGG_ACCOUNT ).append(" and ").append( AGG_ACCOUNT_SERVICE );
                    sql.append(" and t.statement_id in (").append( subsql.toString() ).append(")");
                    sql.append(" and t.statement_id=s.statement_id");
                    sql.append(" and t.charge_type != -1");
                    // Transactions of deleted statements in the subtree are left out of the sums.
                    sql.append(" and s.status!=").append( Statement.ST_DELETED);
                    sql.append(" and t.type not in (").append( 10 );
                    sql.append(", ").append( 9 ).append(")");  //transaction types 10 and 9 are excluded from the totals
                    sql.append(" group by t.statement_id, s.period_from, violations");

                    // The iterator variable of the loading loop is reused here; that loop has
                    // already finished.
                    i = db.executeQuery( sql.toString() );

		    while( i.hasNext() )
		    {
			DBObject obj = (DBObject)i.next();

                        log.debug("txn cost to total to statemnt: " + obj);
			double debit = obj.getDouble("debit");
                        double credit = obj.getDouble("credit");
                        int violations = obj.getInteger("violations");

                        // Every returned row, whichever sub-account statement it came from, is
                        // added onto the statement s that the subquery was built for.
                        s.put( "debit_amount", s.getDouble("debit_amount") + debit );
                        s.put( "credit_amount", s.getDouble("credit_amount") + credit );
                        s.put( "violations", s.getInteger("violations") + violations );

                        log.debug("setting statement total: " + s);
                    }
                }
            }
        }
	else
	{
            // Default aggregation style
            String idSql = Util.collToSQL( sMap.keySet() );

            // One grouped query covers all loaded statements; without aggregation, each row's
            // statement_id is one of the map's keys.
            sql.append("select t.statement_id, sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit from ");
            sql.append( "usm_transaction" ).append(" t, ");
            sql.append( "usm_statement" ).append(" s" );
            sql.append(" where t.statement_id in (").append( idSql ).append(")");
            sql.append(" and t.statement_id=s.statement_id");
            sql.append(" and t.charge_type != -1");
            //transaction types 10 and 9 are excluded from the totals
            sql.append(" and t.type != ").append( 10 );
            sql.append(" and t.type != ").append( 9 );
            sql.append(" group by t.statement_id");

	    // Passing false makes setStatementTotals route each row by its statement_id.
	    setStatementTotals(db, sMap, sql.toString(), false);
	   
	}

	//match up balance forwarding accounts
	ArrayList sList = new ArrayList(sMap.values());
        // For type 1, account totals are a running sum: each statement takes its predecessor's own
        // debit and credit plus the predecessor's account totals. Example: own debits of 100, 50
        // and 30 with credits of 0, 20 and 10 give account totals of 0/0 for the first, 100/0 for
        // the second and 150/20 for the third. The first statement keeps the zeros set when it was
        // loaded.
        if( bacc.getAccountType() == 1 )
        {
	    // Apply balance forward
            log.debug("Updating invoices for balance fowarding...");

	    // track the "already aplied" amounts
	    Collections.sort( sList, SORT_PERIOD_FROM );

            // The sort above must run first, so that the predecessor is the statement with the
            // next earlier period_from.
            Statement prevStmt = null;
            i = sList.iterator();

	    while( i.hasNext() )
	    {
		Statement s = (Statement)i.next();
		if( prevStmt != null  )
		{
                    double newActDebit =
                        prevStmt.getDouble("debit_amount") +
                        prevStmt.getDouble("account_debit_amount");
                    double newActCredit =
                        prevStmt.getDouble("credit_amount") +
                        prevStmt.getDouble("account_credit_amount");

                    s.put( "account_debit_amount", newActDebit );
                    s.put( "account_credit_amount", newActCredit );

		    prevStmt = s;
		}
                else
		{
		    prevStmt = s;
		}

                 log.debug("setting statement total: " + s);
	    }
	}
	else
	{
	    // sort by ascending period start
        Collections.sort( sList, SORT_PERIOD_FROM );
	}

	// The returned iterator runs over the list built from the map's values, sorted by period_from
	// in both branches.
	return sList.iterator();
    }

    // dynamic query
    // the caller of this method is resposible to making sure
    // only one domain is queried
    public static ArrayList queryStatements( IDataSource db, Hashtable vars )
	throws Exception
    {
	// StatementQ does the filtering with the given variables; this method only forwards to it.
	StatementQ stmtq = new StatementQ();
	return stmtq.queryStatements( db, vars );
    }

    /**
     * Soft delete in the statement's domain database: the row stays with status ST_DELETED, and
     * its transactions are detached. The statement is saved before the update, so if the update
     * fails, the statement is already marked deleted.
     */
    public void deleteStatement() throws Exception
    {
	IDataSource db = BillingManager.getBillingDB( getDomain() );
	// set the status to deleted... this wont delete the statement
	// entry in the table
	setStatus( Statement.ST_DELETED );
	db.save( this );

	// mark the transactions of this statement as deleted
	StringBuffer sql = new StringBuffer();
	// Detached transactions get status 0, statement_id -1 and sequence_no -1. After the
	// statement_id change, queries by this statement's id no longer find them.
	sql.append("update ").append( "usm_transaction" );
	sql.append(" set status=").append( 0 );
	sql.append(",statement_id=").append( -1 );
	sql.append(",sequence_no=").append( -1 );
	sql.append(" WHERE statement_id=").append( getStatementID() );
	// Rows already at status 0 are not touched, so their statement_id and sequence_no stay as they
	// were.
	sql.append(" AND status!=").append( 0 );
	db.executeUpdate( sql.toString() );
    }

    /**
     * Builds an unsaved statement through createEmptyStatement(billingAccount, false), so
     * statement_id is -1 and the label ends in :-1, then applies the given values and saves it.
     * Non-null dates and a non-null purchase order number replace those taken from the account and
     * from today's date. taxAmount, debitAmount and creditAmount must not be null, because their
     * double values are stored.
     */
    public static Statement createEmptyStatement( BillingAccount billingAccount,
                                                  Date invoiceDate,
                                                  Currency taxAmount,
                                                  String purchaseOrderNo,
                                                  Date dueDate,
                                                  Currency debitAmount,
                                                  Currency creditAmount,
                                                  int violations,
                                                  Date periodFrom,
                                                  Date periodTo
                                                )
        throws Exception
    {
        BillingDB db = BillingManager.getBillingDB( billingAccount.getDomain() );

	Statement statement = createEmptyStatement( billingAccount, false );
	if( purchaseOrderNo != null )
            statement.setPurchaseOrderNo( purchaseOrderNo );
        // A given due date replaces the one computed from the account's days-due setting.
        if( dueDate != null )
            statement.setDueDate( dueDate );
        // A given invoice date is set after the due date was computed, so it does not move the due
        // date.
        if( invoiceDate != null )
            statement.setInvoiceDate( invoiceDate );
        if( periodFrom != null )
            statement.setPeriodFrom( periodFrom );
        if( periodTo != null )
            statement.setPeriodTo( periodTo );
        statement.setViolations( violations );
        statement.setTaxAmountC( taxAmount );
        statement.setDebitAmountC( debitAmount );
        statement.setCreditAmountC( creditAmount );
        db.save( statement );
        return statement;
    }

    /**
     * Creates a statement for the account with today's date in GMT as the invoice date and a
     * period from the account's last invoice date to today. With persist true it gets the next
     * usm_statement id and is saved at once; with false its id is -1 and nothing is written.
     */
    public static Statement createEmptyStatement( BillingAccount billingAccount,
                                                  boolean persist )
        throws Exception
    {
	log.debug("Creating statement for account: " + billingAccount.getAccountNo());
        BillingDB db = BillingManager.getBillingDB( billingAccount.getDomain() );

	int newID = persist ? db.getNextObjectID( "usm_statement" ) : -1; 
	
        Date invoiceDate = DateTime.getTodayAsGMT();
	Statement statement = new Statement();
        statement.put( "statement_id", newID );
        // The invoice date is set before addToBillingAccount because that call derives the due
        // date from it and throws if it is missing.
        statement.setInvoiceDate( invoiceDate );
	statement.addToBillingAccount( billingAccount );
        // The label is the account label, a colon and the id: for example, label A1 with id 57
        // gives A1:57.
        statement.setStatementLabel( billingAccount.getAccountLabel() + ":" + newID  );
        statement.setPeriodFrom( billingAccount.getLastInvoiceDate() );
        statement.setPeriodTo( invoiceDate );
        
	if( persist ) {
		db.save( statement );
	}
	
	log.trace("Statement created.");
        return statement;
    }

    /**
     * Chooses the tenant named as the sender of a statement for this account. If the domain's
     * tenant is the service provider, the service provider is used. Otherwise the parent domain's
     * statementengine invoice_from_address setting decides: SERVICE_PROVIDER in any letter case
     * picks the service provider, and any other value picks the parent domain's tenant.
     */
    public static Tenant getFromTenant(BillingAccount billingAccount) throws Exception
    {
	Tenant fromTenant = null;
	String domain=billingAccount.getDomain();
	Tenant domainObj=TenantHelper.getTenant(domain);
	if(domainObj.isServiceProvider())
	{	
		//The domain is the service provider itself
		Tenant servProvObj=TenantHelper.getServiceProvider();
		fromTenant=TenantHelper.getTenant(servProvObj.getTenantID());
		
	}
	else
	{
		String parentDomain=billingAccount.getParentDomain();
	
		BillingConfig bc=new BillingConfig();
		BillingConfigObject bcObj=bc.getBillingConfigObject(parentDomain,
													"statementengine",
													"invoice_from_address");
		String fromValue=bcObj.getValue();
		if(fromValue.equalsIgnoreCase("SERVICE_PROVIDER"))
		{
			Tenant servProvObj=TenantHelper.getServiceProvider();
			fromTenant=TenantHelper.getTenant(servProvObj.getTenantID()); 
		}
		else
			fromTenant = TenantHelper.getTenant(parentDomain);
	}

	if( fromTenant != null )
	{
		fromTenant.getLocation();
	}
	return fromTenant;
    }
	
    /**
     * Turns a statement's stored invoice path into a URL under the statementengine invoice_url
     * setting, reading invoice_loc from usm_statement by id when invoiceLoc is null. It returns
     * null when the location is empty or NIL in any letter case, or when no base URL is set.
     * Exceptions are logged and rolled back, after which the method returns fullUrl as it stood,
     * which is null unless the failure came after it was assigned.
     */
    public static String getInvoiceUrlLocation( int statementID, String invoiceLoc )
    {
       String fullUrl = null;
       IDataSource db = null;
       try
       {
           db = BillingManager.getBillingDB( "" );
           if( invoiceLoc == null )
           {
               StringBuffer sql = new StringBuffer("select invoice_loc from ");
                sql.append( "usm_statement" );
                // The id is written as a quoted literal, which leaves its conversion to the
                // database.
                sql.append(" where statement_id='").append( statementID ).append("'");
                Iterator i = db.executeQuery( sql.toString() );
                while( i.hasNext() )
                {
                    IDataObject obj = (IDataObject)i.next();
                            // Takes the first value of each row, which is invoice_loc since it is
                            // the only selected column; with several rows, the last one read wins.
                            invoiceLoc = obj.values().next().toString();
               }
                // Commits the read before the configuration lookups.
                db.commit();
           }

           if( invoiceLoc == null || invoiceLoc.length() == 0 || invoiceLoc.equalsIgnoreCase("NIL") )
            {
                return null;
            }
            
           // Configuration is read for BillingManager.getDomain(), not for the statement's own
           // domain.
           String domain = BillingManager.getDomain();
           BillingConfig bc=new BillingConfig();
           BillingConfigObject bcObj=bc.getBillingConfigObject( domain, "statementengine", "invoice_url");
           String baseUrl = bcObj.getValue();
           if( baseUrl == null || baseUrl.length() == 0 )
            {
               return null;
            }
           
            String relativeInvoiceLoc = invoiceLoc;
            // invoice_loc_email names a folder; its parent folder is located in invoiceLoc, and
            // everything up to the end of it is dropped. Example with '/' as File.separator: a
            // setting of /srv/inv/mail gives /srv/inv, and /srv/inv/a1/s7.pdf becomes /a1/s7.pdf.
            // If the setting has no separator, or invoiceLoc does not contain the parent folder,
            // the whole invoiceLoc is kept.
            bcObj = bc.getBillingConfigObject( domain, "statementengine", "invoice_loc_email");
            String baseFldr = bcObj.getValue();
            if( baseFldr != null )
            {
                int i = baseFldr.lastIndexOf(File.separator);
                if( i != -1 )
                {
                    baseFldr = baseFldr.substring(0, i);
                    i = invoiceLoc.indexOf(baseFldr);
                    if( i != -1 )
                        relativeInvoiceLoc = invoiceLoc.substring(i + baseFldr.length());
                }
            }
            
           // The base URL and the relative path are joined without adding a separator, so one of
           // them has to supply the slash; backslashes from Windows-style paths then become
           // forward slashes.
           fullUrl = baseUrl + relativeInvoiceLoc;
           fullUrl = fullUrl.replace('\\', '/');
            //check if the URL is correct?
            URL u = new java.net.URL(fullUrl);
            // new URL checks the syntax and throws MalformedURLException for a malformed result,
            // which the catch below handles.
            fullUrl = u.toString();
            db.commit();
       }
       catch( Exception e )
       {
           if( db != null )
           {
               db.rollback();
           }
           log.error("Exception getting invoice url location", e);
       }
       return fullUrl;
   }


   ///////////////////////////
   // Public Static Members //
   ///////////////////////////

   public static final Comparator<Statement> SORT_PERIOD_FROM =
       new Comparator<Statement>() {
       //from lowest to highest/oldest date to newest
       public int compare(Statement o1, Statement o2) {
           Statement s1 = o1;
           Statement s2 = o2;

           // Orders by period_from from oldest to newest by comparing the CADate conversions;
           // queryStatements relies on this order for the running account totals.
           CADate invDate1 = CADate.convert(s1.getPeriodFrom());
           CADate invDate2 = CADate.convert(s2.getPeriodFrom());
           return invDate1.compareTo( invDate2 );
       }
   };

   //##### MAIN TESTING FUNCTION #####//

   public static void main(String[] args) throws Exception
    {
        // Connects with the default domain and logs the invoice URL looked up from the database
        // for one fixed statement id.
        BillingManager.connect( "" );
        log.debug("\n*** Test program ****\n");

        String s = getInvoiceUrlLocation( 10082, null );
        log.debug(s);

    }
}
