/*
 * Builds billing statement, invoice-history and print-queue content. Most public methods open the
 * billing data source through BillingManager, load billing accounts, statements or invoice
 * history, and return a Vector whose elements come in a fixed order that the caller reads by
 * position. On an exception they mostly log, roll back and return an empty or partial Vector, or
 * null, without propagating it. Statement item edits arrive as encoded argument strings, which
 * Util splits into items and name/value pairs before they become Transaction rows. Invoice history
 * and invoice runs are paged by bucket size and bucket number, while the print-queue methods keep
 * QueueItem jobs and their details in CommonDB, keyed by queue item id plus created time.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.CPaymentMethod;
import com.ca.usm.billing.AccountManager.Email;
import com.ca.usm.billing.AccountManager.PeriodicTran;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.StatementEngine.InvoiceHistory;
import com.ca.usm.billing.StatementEngine.Rollback;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.billing.StatementEngine.StatementEngine;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.InvalidFormatException;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CaDBCPDataSource;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.QueueItem;
import com.ca.usm.util.QueueItemDetails;
import com.ca.usm.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;
import wv.Variant;

/**
 * Content plugin whose public methods take the node path and object ID as their first two
 * arguments, except createPrintJobDetails, and return content objects rather than throwing, except
 * where a checked exception is declared.
 */
public class CStatement extends BillingContentPlugin
{
  
  private static final Log log = LogFactory.getLog(CStatement.class);
  
  /**
   * Parses a user-entered date in the context time zone, then converts it to GMT and to a wv Date
   * for storage. The input must be non-empty: parseCADate returns null for an empty string, so
   * callers check the length before calling.
   */
  private Date parsewvDate(String strDate) throws Exception
  {
    CADate dt = parseCADate(strDate);
    return dt.toGMT().toWvDate();
  }

  /**
   * Parses an MM/dd/yyyy date, with or without a time, in the time zone from getTimeZone(). An
   * empty string yields null instead of a date.
   */
  private CADate parseCADate(String strDate) throws Exception
  {
    if (strDate.length()==0)
      return null;

    // Strings of 11 characters or fewer are taken as date-only, so a ten-character MM/dd/yyyy
    // value gets " 00:00:00" appended to match the full pattern. A longer value such as one ending
    // in " 23:59:59" is passed through unchanged.
    if ( strDate.length()<=11 )
      strDate += " 00:00:00";

    return new CADate(strDate,"MM/dd/yyyy HH:mm:ss",getTimeZone());
  }

  /**
   * Adds one currency_type_code DBObject, holding the account tenant's currency type code,
   * directly to the content. A tenant without a code gives a blank value rather than null.
   */
  private void addCurrency(Vector content, BillingAccount ba) throws Exception
  {
	  Tenant tenantObj = TenantHelper.getTenant(ba.getDomain());
    String symbol = tenantObj.getCurrencyTypeCode();
    DBObject obj = new DBObject("currency_type_code");
    obj.put("currency_type_code",(symbol==null)?"":symbol);
    content.addElement(obj);
  }

  /**
   * Same lookup as addCurrency, but the DBObject is wrapped in a one-element Vector. The content
   * therefore gets a nested collection at this position, which is the shape statement details use.
   */
  private void addCurrency2(Vector content, BillingAccount ba)
  throws
    Exception
  {
    Vector currency = new Vector();
	
	  Tenant tenantObj = TenantHelper.getTenant(ba.getDomain());
	  
    String symbol = tenantObj.getCurrencyTypeCode();
    DBObject obj = new DBObject("currency_type_code");
    currency.addElement(obj);
    obj.put("currency_type_code",(symbol==null)?"":symbol);
    content.addElement(currency);
  }

  /**
   * Resolves a currency symbol from the parent domain's tenant, falling back to the domain itself
   * when the parent is null or empty. Any lookup failure is logged and yields a blank symbol, so
   * the result is never null.
   */
  private String getCurrencySymbol(String parentDomain, String domain)
  throws
    Exception
  {
    String cdomain = parentDomain;
    if ( cdomain==null || cdomain.length()==0)
      cdomain = domain;
    String symbol = null;
    try
    {
    	Tenant tenant = TenantHelper.getTenant(cdomain);
        symbol = tenant.getCurrencySymbol();
    }
    catch(Exception ex)
    {
      log.warn("Could not find ictenant for: "+cdomain);
    }
    return (symbol==null)?"":symbol;
  }


  /**
   * Asks the statement engine to invoice the billing account immediately. Returns the
   * usm_invoice_history entry from the returned cargo, or null when loading or invoicing fails, in
   * which case the data source is rolled back.
   */
  public Object onDemandInvoice(String NspPath, String ObjectID, String accountNo)
  {
    log.debug( "Invoicing on-demand for billing account: " + accountNo );
    Object content = null;
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB("");
      BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", accountNo );

      /*
       * Invoice on demand.
       */
      com.ca.usm.billing.StatementEngine.StatementEngine se = BillingManager.getStatementEngine();
      DBObject cargo = se.onDemandInvoice( ba, null, true );
      content = cargo.get( "usm_invoice_history" );
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
    } // end catch
    return content;
  } // end onDemandInvoice

  /**
   * Finds an open billing account for a tenant by its account-domain path and returns its current
   * statement through getCurrentStatement2. When fullPath is "1", the tenant argument is already a
   * path; otherwise AccountManager.getDomainPath resolves it.
   */
  public Object getCurrentStatementByTenant( String NspPath, String ObjectID,String fullPath, String tenant)
  {
 
	log.debug( "Generating statement for billing account: " + ObjectID );
    Vector content = new Vector();
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB("");
      String accountNo = null;
    
      	 StringBuffer sql = new StringBuffer();
    	 sql.append("select ba.account_no, min( ba.opened_date ) from ");
    	 sql.append( "usm_billing_account" ).append(" ba, ");
    	 sql.append("usm_account_domain").append(" ad");
    	 String domainPath = tenant;
    	 if ( !fullPath.equalsIgnoreCase( "1" ) )
    		 domainPath = AccountManager.getDomainPath( tenant );
    	 // quotes are doubled so the path stays a single SQL literal
    	 sql.append( " where ad.path='" ).append( String.valueOf( domainPath ).replace( "'", "''" ) ).append( "'" );
    	 sql.append(" and ad.account_no=ba.account_no" );
    	 // Only accounts with status 1 through 3 inclusive are considered; the min(opened_date)
    	 // column only satisfies the group by and is not read.
    	 sql.append(" and ba.status between " ).append( 1 ).append(" and " ).append( 3 );
    	 sql.append(" group by ba.account_no" ); 
        
        Iterator iter = db.executeQuery(sql.toString());
      // Each row overwrites accountNo, so when several accounts match, the last row returned is
      // used; the query has no order by clause.
      while( iter.hasNext() )
      {
          DBObject obj = (DBObject) iter.next();
          accountNo = obj.getString( "account_no" );
          
      }
      
      // When no account matches, the empty Vector created above is returned.
      if ( accountNo != null )
          content =(Vector) getCurrentStatement2(NspPath, accountNo);
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
    } // end catch
    return content;
  } // end getCurrentStatementByTenant
  
  
  /**
   * Wraps the getCurrentStatement1 result in a one-element Vector, so this variant returns a
   * collection holding the statement content rather than the content itself.
   */
  public Object getCurrentStatement2(String NspPath, String ObjectID)
  {
    
	  Vector content = new Vector();
	  content.addElement(getCurrentStatement1(NspPath, ObjectID));
	  return content;

  }
  
  public Object getCurrentStatement( String NspPath, String ObjectID )
  {
       return getCurrentStatement1(NspPath,  ObjectID);

  }
  /**
   * Generates a fresh statement through StatementEngine.generateStatement and returns it in this
   * order: currency code, invoice style, summary style, aggregate style, a Vector with the
   * from-tenant, tenant, account, contact, billing account, statement and transactions. The
   * contact is added only when the tenant has one, so every later position shifts by one when it
   * is missing. An unknown account ID returns an empty Vector.
   */
  public Object getCurrentStatement1( String NspPath, String ObjectID )
  {
    log.debug( "Generating statement for billing account: " + ObjectID );
    Vector content = new Vector();
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB("");
      BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", ObjectID );
    
      if ( ba != null )
      {
        BillingConfig bc = new BillingConfig();
        com.ca.usm.billing.BillingConfigObject aggInvoiceStyle = bc.getBillingConfigObject( ba.getParentDomain(), "statementengine", "agg_invoice_style" );
        com.ca.usm.billing.BillingConfigObject invoiceSummaryStyle = bc.getBillingConfigObject( ba.getParentDomain(),"statementengine", "invoice_summary_style" );
        com.ca.usm.billing.BillingConfigObject invoiceStyle = bc.getBillingConfigObject(ba.getParentDomain(),"statementengine", "invoice_style" );
        // The statementengine invoice_style setting takes priority; the general section is only
        // the fallback.
        if ( invoiceStyle == null )
          invoiceStyle = bc.getBillingConfigObject(ba.getParentDomain(),"general", "invoice_style" );
        Tenant fromTenant = Statement.getFromTenant( ba );
        
        // Each read phase is committed on its own before the next lookup or the statement
        // generation starts.
        db.commit();
        
        // get the account's tenant and its contact
        Tenant tenantObj = TenantHelper.getTenant(ba.getTenantID());
        User contactObj = null;
        if(tenantObj != null){
            tenantObj.getLocation();
            contactObj =  tenantObj.getContact();

        }
        db.commit();

        /*
         * Generate a statement.
         */
        com.ca.usm.billing.StatementEngine.StatementEngine se = BillingManager.getStatementEngine();
        // The cargo DBObject carries the generated statement under usm_statement and its
        // transactions under usm_transaction.
        DBObject cargo = se.generateStatement( ba );
        db.commit();
        /*
         * Return the content.
         */
        Vector tenantCol = new Vector();
        tenantCol.add( fromTenant );
        addCurrency( content, ba );
        content.add( invoiceStyle );
        content.add( invoiceSummaryStyle );
        content.add( aggInvoiceStyle );
        content.add( tenantCol );
        content.add( tenantObj );
        content.add( Account.getAccount( ba.getAccountNo() ) );
        if ( contactObj != null )
          content.add( contactObj );
        content.add( ba );
        content.add( cargo.get( "usm_statement" ) );

        Vector siCollection = new Vector ();     
        Vector txns = (Vector)cargo.get( "usm_transaction" );
        // Transactions may be absent from the cargo, in which case an empty collection is still
        // added so the element count stays stable.
        if (txns != null)
        {        
            
        	for ( int i=0; i<txns.size(); i++ )
            {         	            
                Transaction trans = (Transaction) txns.get(i);
                // Only rated transactions have their time zone conversion set to 0 before being
                // returned; other types keep their own setting.
                if ( trans.getType()==Transaction.TY_RATED )
                  trans.setTimeZoneConversion(0);
               siCollection.add(trans); 
            }                
        }   
        content.add(siCollection); 
        
      }
          
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      db.rollback();
    } // end catch
    return content;
  } // end getCurrentStatement1

  /**
   * Returns a header built by ContentHelper for the tenant and account, followed by the currency
   * code and the account's statement list. It throws IncorrectDataException when BillingManager
   * reports the billing module is not installed. An incomplete header makes the method return just
   * the header, with no currency or statements.
   */
  public Object getAccountStatements1(
    String NspPath, String ObjectID, String tenantID, String accountNo)
  throws IncorrectDataException
  {
    log.debug( "getting statements for account: " + accountNo );
    if( !BillingManager.isIcanbillInstalled())throw new IncorrectDataException("iCanBill is not installed.");
    Vector content = new Vector();
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB("");
      ContentHelper ch = new ContentHelper( getContext() );
      ch.addContentHeader1( db, content, tenantID, accountNo );
      if( ch.isCompleteHeader() == false )
        return content;
      // The billing account comes from the header just built, so it matches the tenant and account
      // checked there.
      BillingAccount ba = ch.getBillingAccountFromHeader();
      
      addCurrency( content, ba );
      content.add( Statement.queryStatements( ba ) );
      db.commit();
      log.debug( "Finished getting account's statement info." );
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
    } // end catch
    return content;
  } // end getAccountStatements1

  /**
   * Lists the statements of one billing account: currency code, tenant, account, billing account,
   * then the statement list. deleteStatement and saveStatement call it to return a refreshed view
   * after their changes.
   */
  public Object getAccountStatements( String NspPath, String ObjectID)
  {
    log.debug( "getting statements for account: " + ObjectID );
    Vector content = new Vector();
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB("");
      BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", ObjectID );

      addCurrency( content, ba );
      Tenant tObj = TenantHelper.getTenant(ba.getTenantID());
      content.add(tObj);
      content.add( Account.getAccount( ba.getAccountNo() ));
      content.add( ba );
      content.add( Statement.queryStatements( ba ) );
      db.commit();
      log.debug( "Finished getting account's statement info." );
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
    } // end catch
    return content;
  } // end getAccountStatements

  /**
   * Deletes a statement when it exists, commits, and returns the refreshed statement list of the
   * given account. A missing statement is skipped without error. Any failure rolls back and
   * returns an empty Vector.
   */
  public Object deleteStatement(
    String NspPath, String ObjectID, String accountObjectID)
  {
    log.debug( "deleting statement: " + ObjectID );
    log.debug( "deleting statement from account: " + accountObjectID );

    Object content = null;
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB("");
      Statement statement = (Statement) db.getObject( "usm_statement", ObjectID );
      if( statement != null ) statement.deleteStatement();
      db.commit();
      // The refresh runs as its own call with its own data source lookup, after the delete has
      // been committed.
      content = getAccountStatements( NspPath, accountObjectID );
      log.debug( "Finished deleting statement." );
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
      content = new Vector();
    } //end catch
    return content;
  } 
  public Object getAccountStatementDetailsList( String NspPath, String ObjectID ) throws CommonException
  {
      // The object ID doubles as the statement ID list, so this returns a one-entry list of
      // details for that statement.
      return getAccountStatementDetailsListProcess(NspPath, ObjectID, ObjectID, "sequence_no");
  }
  
  public Object getAccountStatementDetailsList( String NspPath, String ObjectID, String stmIDs ) throws CommonException
  {
      return getAccountStatementDetailsListProcess(NspPath, ObjectID, stmIDs, "sequence_no");
  }
  
  /**
   * Splits the ID list with Util.getArgs and adds one details Vector per ID, in the given order. A
   * statement whose load fails with a non-CommonException contributes a null element, while a
   * CommonException stops the whole list.
   */
  private Object getAccountStatementDetailsListProcess( String NspPath, String ObjectID, String stmIDs, String tranSortOrder) throws CommonException
  {
      Vector content = new Vector();
      Iterator i = Util.getArgs( stmIDs ).iterator();
      while( i.hasNext() )
      {
        String stmObjectID = i.next().toString();
        content.add( getAccountStatementDetails1( NspPath, stmObjectID, tranSortOrder ) );
      }
      return content;
  }

  public Object getAccountStatementDetails( String NspPath, String ObjectID )
    throws CommonException
  {
    return getAccountStatementDetails1( NspPath, ObjectID, "sequence_no" );    
  }

  
  /**
   * Loads one statement with its items and returns, in order: a Vector with the currency code,
   * invoice style, summary style, aggregate style, email attachment type, history email attachment
   * type, a Vector with the from-tenant, tenant, account, optional contact, billing account,
   * statement and the transactions. A missing statement or a user without domain access raises
   * CommonException; other failures roll back and return null.
   */
  private Vector getAccountStatementDetails1( String NspPath, String ObjectID, String tranSortOrder)
    throws CommonException
  {
    log.debug( "Getting statement info for the statement:" + ObjectID );
    Vector content = new Vector();
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB("");
      Statement statement = (Statement) db.getObject( "usm_statement", ObjectID );
      getUserObj();
    
      db.commit();
      // A statement ID that does not exist stops here, before the billing account lookup that
      // needs its account number.
      if ( statement == null )
        throw new CommonException(1, "Object does not exists, " + ObjectID );
      BillingAccount billingAccount = (BillingAccount) db.getObject("usm_billing_account",statement.getAccountNo() );
      db.commit();


      BillingConfig bc = new BillingConfig();
      com.ca.usm.billing.BillingConfigObject aggInvoiceStyle = bc.getBillingConfigObject( billingAccount.getParentDomain(), "statementengine", "agg_invoice_style" );
      com.ca.usm.billing.BillingConfigObject invoiceSummaryStyle = bc.getBillingConfigObject( billingAccount.getParentDomain(),"statementengine", "invoice_summary_style" );
      com.ca.usm.billing.BillingConfigObject invoiceStyle = bc.getBillingConfigObject(billingAccount.getParentDomain(),"statementengine", "invoice_style" );
      com.ca.usm.billing.BillingConfigObject emailAttachType = bc.getBillingConfigObject(billingAccount.getParentDomain(),"statementengine", "invoice_generation_email_attachment_type" );
      com.ca.usm.billing.BillingConfigObject emailHistAttachType = bc.getBillingConfigObject(billingAccount.getParentDomain(),"statementengine", "invoice_history_email_attachment_type" );
      if ( invoiceStyle == null )
        invoiceStyle = bc.getBillingConfigObject(billingAccount.getParentDomain(),  "general", "invoice_style" );
      Tenant fromTenant = Statement.getFromTenant( billingAccount );
      db.commit();
      
      // The loaded statement is replaced by a full query keyed by its statement ID and billing
      // account, and that result provides the items below.
      statement = Statement.queryStatement( statement.getStatementID(), billingAccount );
      billingAccount.getCurrencyTypeCode();
      // The aggregate invoice style is passed as an int, defaulting to -1 when the config has no
      // integer value, together with the transaction sort field. The iterator can yield objects
      // other than transactions, which the loop below drops.
      Iterator statementItemsIter = statement.queryStatementItems( db, billingAccount, aggInvoiceStyle.getValueAsInt( -1 ),tranSortOrder, true);

      db.commit();
      if ( statement == null )
        throw new CommonException(1, "Object does not exists, " + ObjectID );
      
      Account acctObj = Account.getAccount(billingAccount.getAccountNo());
      Tenant tenantObj = TenantHelper.getTenant(billingAccount.getDomain());
      User contactObj = tenantObj.getContact();
      
      LoggedInUser  loginUser = getUserObj();
      // Access is checked against the billing account's domain after all data has been loaded; a
      // denied user gets a CommonException that propagates to the caller.
      if ( !loginUser.hasDomainAccess( billingAccount.getDomain()) )
        throw new CommonException(1, "You are not authorized to view this page:" + ObjectID );
        
      Vector tenantCol = new Vector();
      tenantCol.add( fromTenant );
      addCurrency2( content,billingAccount ); 
      content.add( invoiceStyle );
      content.add( invoiceSummaryStyle );
      content.add( aggInvoiceStyle );
      content.add( emailAttachType );
      content.add( emailHistAttachType );
      content.add( tenantCol );
      content.add( tenantObj );
      content.add( acctObj );
      if ( contactObj != null )
        content.add( contactObj );
      content.add( billingAccount );
      content.add( statement );
      
      /*
       * statement items.
       */
      Vector stmts = new Vector();
      while( statementItemsIter.hasNext() )
      {
        Object o = statementItemsIter.next();
        // Only Transaction items reach the content. Rated ones get time zone conversion 0, as in
        // getCurrentStatement1.
        if( o instanceof Transaction )
        {
          Transaction trans = (Transaction) o;
          if( trans.getType() == Transaction.TY_RATED )
            trans.setTimeZoneConversion(0);
          stmts.add( trans );
        }
      }
      content.add( stmts );
      log.debug( "Finished getting account's statement info." );
    }
    catch (CommonException e)
    {
    	throw new CommonException(1, e.getMessage());
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      content = null;
      if( db != null ) db.rollback();
    } // end catch
    return content;
  } // end getAccountStatementDetails
  
  /**
   * Looks up a statement by its label and returns a Vector with the currency code, statement,
   * allowable payment methods, account and tenant. When the statement is not found, or anything
   * fails, the label string itself is returned instead of a Vector, so callers must check the
   * result type.
   */
  public Object getTenantStatement( String NspPath, String ObjectID, String stmtLabel) throws IncorrectDataException
  {
    log.debug( "Getting statement: " +stmtLabel);
    
    if( !BillingManager.isIcanbillInstalled() )
           throw new IncorrectDataException("iCanBill is not installed.");
           
    Vector content  = new Vector();
    IDataSource db = null;

    try
    {
		db = BillingManager.getBillingDB("");
    	
    	// The account label is the text after the last colon. For a label "A:B" it is "B"; a label
    	// with no colon gives index -1, so substring(0) returns the whole label.
    	int idx = stmtLabel.lastIndexOf(":");
    	String accountLabel = stmtLabel.substring(idx+1);
      	
    	BillingAccount ba = BillingAccount.queryBillingAccount( db, accountLabel );
        Statement stmt = Statement.queryStatementByLabel(stmtLabel,ba);
        
        db.commit();
        if (stmt==null) {
	        log.info("Error statement not found: " +stmtLabel);
            return stmtLabel;
        }
        log.debug("Getting the tenant object for the account: " + ba.getAccountNo());
        Account accountObj = Account.getAccount(ba.getAccountNo());
        Tenant tenantObj = TenantHelper.getTenant(ba.getDomain());

        addCurrency( content, ba );
        content.add(stmt);
        content.add( CPaymentMethod.queryAllowablePaymentMethods( ba ));  
        content.add( accountObj );
        content.add(tenantObj);
        return content;
    }
    catch (Exception ex)
    {
      log.error( "CSTM0070", ex );
      if( db != null ) db.rollback();
      return stmtLabel;
    }
    
  } // end getTenantStatement
  
  

  /**
   * Applies statement line item edits for one statement: items in deletedSI are removed first,
   * then the items in updatedSI are created or updated. The data source is committed once after
   * both steps, and the method returns the refreshed statement list. Any failure rolls back both
   * steps and returns an empty Vector.
   */
  public Object saveStatement(String NspPath, String ObjectID, String debitAmount, String creditAmount, String updatedSI, String deletedSI)
  {
    if ( log.isDebugEnabled() )
    {
      log.debug("saving statement items for statement: " + ObjectID);
      log.debug("saving debit amount: " + debitAmount );
      log.debug("saving credit amount: " + creditAmount );
      log.debug("parse string for updated SI String: " + updatedSI );
      log.debug("parse string for deleted SI String: " + deletedSI );
    }

  	Object content = null;
    IDataSource db = null;
  	try
  	{
      db = BillingManager.getBillingDB("");

      /*
       * Get the statement.
       */
      Statement stmt = (Statement) db.getObject( "usm_statement", ObjectID );
      db.commit();
      // The statement's account number gives the billing account, which scopes the deletes and
      // becomes the owner of any new items.
      BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", stmt.getAccountNo() );
      db.commit();

      /*
       * Remove the selected line items.
       */
      if( deletedSI.length() != 0 )
      {
        removeStatementItems( db, ba, deletedSI );
      }
      /*
       * Save the line items.
       */
      if( updatedSI.length() != 0 )
      {
        saveStatementItems( db, ba, stmt, updatedSI );
      }

      /*
       * Commit.
       */
      db.commit();
      content = getAccountStatements( NspPath, ba.getDataID() );
      log.trace( "Finished saving statement." );
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
      log.error( "transaction rolled back.");
      content = new Vector();
    } // end catch
  	return content;
   } // end saveStatement

    /**
     * Each top-level argument is one item made of name/value sub-arguments, and each item becomes
     * one Transaction that is saved. The id pair loads an existing transaction by account and id,
     * and an id of -1 leaves it unset so that the type pair creates a new one. Both must therefore
     * come before any field pair in an item; otherwise the field is put on a null transaction and
     * the whole save fails.
     */
    private void saveStatementItems( IDataSource db,BillingAccount ba, Statement stmt, String parseStr ) throws Exception
    {
      /*
       * We objectify statement items.
       */
			int numItems = 0;
			
      // The periodic transaction class is loaded by name so that isInstance can test new
      // transactions below without a cast attempt.
      Class periodicClass = Class.forName( "com.ca.usm.billing.AccountManager.PeriodicTran" );

      Iterator i = Util.getArgs( parseStr ).iterator();
      while( i.hasNext() )
      {
        /*
         * Build one transaction per statement item.
         */
        Transaction txn = null;
        Iterator txns = Util.getSubArgs( (String) i.next() ).iterator();
        while( txns.hasNext() )
        {
          String item = (String) txns.next();
          if ( log.isDebugEnabled() )
          {
          	log.debug( "\titem:" + item );
  				}
	        String itemName = Util.getArgName( item );
  	      String itemValue = Util.getArgValue( item );
    	    if( itemName.equalsIgnoreCase( "id" ) )
      	  {
        	  log.debug( "\tParsing id:" + itemValue );

	          /*
  	         * An id of -1 denotes a new item.
    	       */
      	    int txn_id = Integer.parseInt( itemValue );
          	if( txn_id != -1 )
	          {
  	          // Existing transactions are keyed by the billing account number plus the integer
  	          // transaction id.
  	          Object[] id =
    	          {
              ba.getAccountNo(),
                new Integer( txn_id )
    	          };
            txn = (Transaction) db.getObject( "usm_transaction", id );
          	} //end if existent
	        }
  	      else if( itemName.equalsIgnoreCase( "type" ) )
    	    {
	          /*
  	         * Cannot change these values once set.
    	       */
      	    if( txn == null )
        	  {
            	log.debug( "\tParsing type:" + itemValue );
	            /*
  	           * Create a statement item obj of the correct type.
      	       */
        	    int type = Integer.parseInt( itemValue );
          	  txn = AccountManager.newTransaction( type );
            	txn.setType(type);
	            log.debug( "\t\tSetting ba:" + ba );
  	          txn.setBillingAccount( ba );
    
            // A new item is bound to this statement, marked as committed, and given
            // reverse_tran_id -1 before any field pairs are applied.
            txn.setStatementID(stmt.getStatementID());

            txn.setCommitPhase( Transaction.CP_COMMITTED );
            txn.put( "reverse_tran_id",-1);
            
            // Periodic transactions other than offering and rate-plan types are set to a single
            // period.
            if ( 	(txn.getType() != Transaction.TY_OFFERING ) &&  
      	   			(txn.getType() != Transaction.TY_RATE_PLAN )&&
							(periodicClass.isInstance(txn)) )
            {
              PeriodicTran pTxn = (PeriodicTran) txn;
              pTxn.setNumPeriods( 1 );
            }
      	    } // end if null obj -> createn new
        	} //end else if type
	        else if( itemName.startsWith( "date_" ) )
  	      {
    	      if( itemValue != null && itemValue.trim().length() != 0 )
        	    itemValue = String.valueOf(parsewvDate( itemValue ));
	          else if( itemName.equalsIgnoreCase( "date_1" ) )
  	          itemValue = String.valueOf(stmt.getPeriodFrom());
    	      else if( itemName.equalsIgnoreCase( "date_2" ) )
      	      itemValue = String.valueOf(stmt.getPeriodTo());
    
          txn.put( itemName, itemValue );
        	} //end else if date_x
	        else if( itemName.endsWith( "_date" ) )
  	      {
    	      txn.put( itemName, parsewvDate(itemValue) );
        	}
	        else if( itemName.equalsIgnoreCase( "unit_cost_text" ) )
  	      {
    	      /*
      	     * Set as unit cost and the textual representation.
          	 */
            txn.put( itemName, itemValue);
    	      txn.put( "unit_cost", new BigDecimal(itemValue).doubleValue() );
      	  } // end else if unit_cost_text
	        else if( itemName.equalsIgnoreCase( "quantity" ) )
  	        txn.put( itemName, Double.parseDouble( itemValue ));
	        else if( itemName.equalsIgnoreCase( "quantity_type" ) )
  	      	txn.put( itemName, Integer.parseInt( itemValue ));
      	  else if( itemName.equalsIgnoreCase( "sequence_no" ) )
        	    txn.put( itemName, Integer.parseInt( itemValue ));
	        else if( itemName.equalsIgnoreCase( "charge_type" ) )
  	        txn.put( itemName, Integer.parseInt( itemValue ));
    	   else if( itemName.startsWith( "enum_" ) )
	    	    {
	    	      txn.put(itemName, Integer.parseInt( itemValue ) );
	    	    }
        
      	  else if( itemName.startsWith("numeric_") )
	          {
  	          txn.put(itemName, new BigDecimal( itemValue ).doubleValue());
    	      }
        

        	else if( itemName.equalsIgnoreCase( "cost" ) )
	          txn.put( "cost", Double.parseDouble( itemValue ) );
  	      else
    	      txn.put( itemName, itemValue );
          }
          // An item that never had an id or a type pair leaves the transaction null, so it is
          // neither saved nor counted.
          if(  txn != null )
          {
            db.save(txn);
            numItems++;
          	}
        } // end while
        
        log.trace( "Finished parsing statement items, number of items parsed: " + numItems );
        
 
   } // end saveStatementItems


     /**
      * Collects the transaction ids from the id pairs of every item into a comma-separated list,
      * then removes them all with one delete limited to this billing account. Each id goes through
      * Integer.parseInt, so the list holds only integers; items with ids 4 and 9 give "4,9".
      */
     private void removeStatementItems( IDataSource db, BillingAccount ba, String parseStr ) throws Exception
    {
      StringBuffer ids = new StringBuffer();
      Iterator i = Util.getArgs( parseStr ).iterator();
      while( i.hasNext() )
      {
        Iterator i2 = Util.getSubArgs( (String) i.next() ).iterator();
        while( i2.hasNext() )
        {
          String item = (String) i2.next();
          if ( log.isDebugEnabled() )
          {
          	log.debug( "\titem:" + item );
  				}
          String itemName = Util.getArgName( item );
          String itemValue = Util.getArgValue( item );
          if( itemName.equalsIgnoreCase( "id" ) )
          {
          	log.debug( "\tParsing transaction id:" + itemValue );

          	int txnID = Integer.parseInt( itemValue );
          	/*
             * Save the id.
             */
          	if ( ids.length()!=0 )
          		ids.append( "," );
          	ids.append( txnID );
          }
        }
      }
      // With no ids, no delete statement is run.
      if ( ids.length()!=0 )
    {
      StringBuffer sql = new StringBuffer();
      sql.append("delete from ").append( "usm_transaction" );
      sql.append(" where account_no='" ).append( ba.getAccountNo() ).append( "'" );
        sql.append(" and id in (" ).append( ids.toString() ).append( ")" );
      db.executeUpdate( sql.toString() );
    }
    	log.trace( "Finished removing transactions from statement" );
   } // end removeStatementItems
  
  /**
   * Creates an empty statement with default values for an account, and returns it or null on
   * failure. A blank account number is rejected before any database work. Account totals are
   * carried forward from the previous statement.
   */
  public Object createEmptyStatement(
    String NspPath, String ObjectID, String accountNo) 
  throws
    IncorrectDataException
  {
    log.trace( "Creating empty statement for account: " + accountNo );
    if( accountNo.length() == 0 )
      throw new IncorrectDataException("An account number was not specified." );

  	Object content = null;
    IDataSource db = null;
  	try
  	{
      db = BillingManager.getBillingDB("");
      BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", accountNo );
      // The last statement is read before the new one is created, so the new statement cannot be
      // picked up as its own predecessor.
      Statement lastStmt = ba.queryLastStatement();
      db.commit();
      
      /*
       * Create an empty statement.
       */
      Statement stmt = Statement.createEmptyStatement( ba, true );
      
      if ( lastStmt != null )
      {
        // The carried-forward account debit is the last statement's own debit plus its account
        // debit: 100 and 40 give 140. Credits are carried forward the same way.
        Currency lastDebitAmt = lastStmt.getDebitAmountC().add(lastStmt.getAccountDebitAmountC());
        Currency lastCreditAmt = lastStmt.getCreditAmountC().add(lastStmt.getAccountCreditAmountC());
        stmt.setAccountDebitAmountC(lastDebitAmt);
        stmt.setAccountCreditAmountC(lastCreditAmt);
        
      }
      db.commit();

      content = stmt;
      log.trace( "Empty statement created successfully." );
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
    } // end catch
  	return content;
   } // end createEmptyStatement

   /**
    * Creates an empty statement from explicit field values and carries account totals forward as
    * the other overload does. Each date is optional, with empty meaning null, and is read as
    * MM/dd/yyyy in the context time zone, then stored in GMT. Violations default to 0, and the
    * three amounts are parsed into Currency values. Any parse or save failure is logged, rolls
    * back and returns null.
    */
   public Object createEmptyStatement(
    String NspPath,
    String ObjectID,
    String accountNo,
    String invoiceDate,
    String taxAmount,
    String purchaseOrderNo,
    String dueDate,
    String debitAmount,
    String creditAmount,
    String violations,
    String periodFrom,
    String periodTo)
   throws
    IncorrectDataException,
    InvalidFormatException
  {
    log.debug( "Creating empty statement for account: " + accountNo );
    if( accountNo.length() == 0 )
      throw new IncorrectDataException("An account number was not specified." );
    IDataSource db = null;
  	Object content = null;
  	try
  	{
      /*
       * Get input.
       */
      Date newInvoiceDate = null;
      // Input is parsed before the data source is opened, so a malformed date or count fails
      // before any database work.
      if( invoiceDate.length() != 0 )
        newInvoiceDate = parsewvDate( invoiceDate );

      Date newDueDate = null;
      if( dueDate.length() != 0 )
       newDueDate = parsewvDate( dueDate );

      int newViolations = 0;
      if( violations.length() != 0 )
       newViolations = Integer.parseInt( violations );

      Date newPeriodFrom = null;
      if( periodFrom.length() != 0 )
        newPeriodFrom = parsewvDate( periodFrom );
      
      Date newPeriodTo = null;
      if( periodTo.length() != 0 )
        newPeriodTo = parsewvDate( periodTo );
      
      db = BillingManager.getBillingDB("");
      BillingAccount ba = (BillingAccount) db.getObject( "usm_billing_account", accountNo );
      // Read before creation, as in the simpler overload, so the previous totals come from the
      // true predecessor.
      Statement lastStmt = ba.queryLastStatement();
      
      /*
       * Get input
       */
      
      Currency taxAmountC = new Currency( taxAmount );
      Currency debitAmountC = new Currency( debitAmount );
      Currency creditAmountC = new Currency( creditAmount );

      /*
       * Create an empty statement.
       */
      Statement stmt = Statement.createEmptyStatement(
        ba,
        newInvoiceDate,
        taxAmountC,
        purchaseOrderNo,
        newDueDate,
        debitAmountC,
        creditAmountC,
        newViolations,
        newPeriodFrom,
        newPeriodTo );
      
      if ( lastStmt != null )
      {
        Currency lastDebitAmt = lastStmt.getDebitAmountC().add(lastStmt.getAccountDebitAmountC());
        Currency lastCreditAmt = lastStmt.getCreditAmountC().add(lastStmt.getAccountCreditAmountC());
        stmt.setAccountDebitAmountC(lastDebitAmt);
        stmt.setAccountCreditAmountC(lastCreditAmt);
        
      }
      
      db.commit();
    
      content = stmt;
      log.trace( "Empty statement created successfully." );
    }
    catch (Exception ex)
    {
      log.error( "CSTM0000", ex );
      if( db != null ) db.rollback();
    } // end catch
    return content;
  } // end createEmptyStatement
  
  /**
   * @internal Gets invoice history
   * @param NspPath node path
   * @param ObjectID object id
   * @param domain domain
   * @param sDate start date
   * @param eDate end date
   * @param bucketSize number of elements per page
   * @param bucketNumber page number
   * @return information about a particular customer's invoice history
   * @throws IncorrectDataException 
   */
  public Object getInvoiceHistory(
    String NspPath, String ObjectID, String domain, 
    String sDate, String eDate, String bucketSize, String bucketNumber) 
  throws 
    IncorrectDataException, 
    IncorrectDataException 
  {
    if( !BillingManager.isIcanbillInstalled() )
       throw new IncorrectDataException("iCanBill is not installed.");

     Vector content  = new Vector();

    IDataSource db = null;
    try
    {
      /*
       * Check whether we need to then filter by dates.
       */
      db = BillingManager.getBillingDB(domain);
      // Date filtering applies only when both the start and end dates are given; one date alone is
      // ignored.
      boolean bSearchByDate =
          sDate.length() != 0 && eDate.length() != 0;
          
      // Failed date validation is rethrown further down as IncorrectDataException with a generic
      // message.
      if( !Util.validateDateInput("dd/MM/yyyy", sDate, eDate) )
          throw new IncorrectDataException("Invalid input data");
          
      /*
       * Construct the where clause.
       *
       * -- 1) Show both analyzed (status=2) and
       *    estimated (status=1) invoices.
       */
      LoggedInUser userObj = getUserObj();
      // An empty domain falls back to the part of the user ID after "@": "u@d1" gives "d1". An ID
      // without "@" gives index -1, so the whole ID is used.
      if ( domain.equalsIgnoreCase("") )
      {
    	  String userID = userObj.getUserID();
    	  domain = userID.substring(userID.indexOf("@")+1);
      }  
      ContentInfo info = getContext();
      // Context parameter 3 holds a Tenant, and its currency symbol is the fallback for histories
      // whose own domain yields none.
      Tenant tenantObj  = (Tenant) info.getParameter( 3 );
      String userSymbol = tenantObj.getCurrencySymbol();
      if (userSymbol == null) {
    	  userSymbol = "";
      }
      List<Object> subs = new ArrayList<Object>();
      StringBuffer sql = new StringBuffer();

      // The domain and the three statuses 2, 3 and 1 are bound as parameters, and the date range
      // is added the same way when present.
      sql.append("(domain=? and status in (?,?,?))");
      subs.add(domain);
      subs.add( Integer.valueOf(2) );
      subs.add( Integer.valueOf(3) );
      subs.add( Integer.valueOf(1) );

      if( bSearchByDate )
      {
        sql.append(" and start_date between ? and ?");
        subs.add(parseCADate(sDate));
        // The end date gets " 23:59:59" so the whole end day is included. The padded string is
        // longer than 11 characters, so parseCADate keeps that time instead of appending midnight.
        subs.add(parseCADate(eDate+" 23:59:59"));
      }
      sql.append(" order by start_date desc" );
      int count = 0;
      Map invHistColl = new HashMap();
      
      // Compute start and end count.

      int nBucketSize = Integer.parseInt(bucketSize);
      int nBucketNumber = Integer.parseInt(bucketNumber);
      // Bucket bounds are zero-based and inclusive: a bucket size of 20 and bucket number 3 give
      // startNum 40 and endNum 59.
      int startNum = nBucketSize * nBucketNumber - nBucketSize;
      int endNum = nBucketSize * nBucketNumber - 1;
           
      /*
       * Find by domain first and then by date.
       */      
      if ( userObj.hasDomainAccess( domain ) )
      {        
        Hashtable symbolMap = new Hashtable();
        Iterator i=
          db.queryObjects( "usm_invoice_history", sql.toString(),subs);
        db.commit();
        while( i.hasNext() )
        {
          // Every row is consumed so that count ends as the total number of matches, but only rows
          // inside the bucket window are kept.
          if( ( count >= startNum && count <= endNum ))
          {
            InvoiceHistory ih = (InvoiceHistory) i.next();
            invHistColl.put (ih.getInvoiceHistoryID(), ih);
          }
          else
            i.next();
          
          count++;
        }

        if (invHistColl.size()>0) 
        {
            // A second query takes one parent domain and domain per invoice history from its
            // statements; these decide each history's currency symbol.
            String idSql = Util.collToSQL( invHistColl.keySet() );
            sql = new StringBuffer("select invoice_history_id, min(parent_domain) as parent_domain, min(domain) as domain from ");
            sql.append("usm_statement").append(" where ");
            sql.append("invoice_history_id in (").append(idSql).append(")");
            sql.append(" group by invoice_history_id");
            String ihParentDomain = null;
            String ihDomain = null;
            String symbol = null;
            Iterator ic = db.executeQuery(sql.toString());
            db.commit();
            while( ic.hasNext() )
            {
                symbol = null;
                DBObject obj = (DBObject) ic.next();
                int ihID = obj.getInteger("invoice_history_id");
                ihParentDomain = obj.getString("parent_domain");
                ihDomain = obj.getString("domain");
                if (ihParentDomain == null) {
                    ihParentDomain=""; // lets the symbolMap key on blank for the no-parent-domain case
                }
                                            
                if ( ihDomain != null )
                {                          
                  // Symbols are cached by parent domain, so each distinct parent is looked up
                  // once. A missing parent is keyed as blank, and getCurrencySymbol then uses the
                  // domain instead.
                  symbol = (String) symbolMap.get(ihParentDomain);
                  if ( symbol==null )
                  {
                    symbol = getCurrencySymbol(ihParentDomain, ihDomain);
                    if (symbol ==null) {
                    	symbol="";
                    }
                    symbolMap.put(ihParentDomain, symbol);
                  }
                }
                InvoiceHistory ih = (InvoiceHistory) invHistColl.get(ihID);
                // A history gets its resolved symbol, or the user's symbol when its statement row
                // had no domain. Histories with no statements get no icsymbol at all.
                if ( ih!= null )
                  ih.put("icsymbol", (symbol==null)?userSymbol:symbol);
            }
          }
      }
      /*
       * Done constructing the result.
       */
      log.trace( "Done searching invoice_history..." );
    // The bucket count is count divided by size, rounded up and never below 1: 45 rows with a size
    // of 20 give 3 buckets. With a size of 0 or less it stays 1.
    int numberOfBuckets = 0;
    if (nBucketSize > 0)
       {
         if(count%nBucketSize==0)
           numberOfBuckets =  count/nBucketSize;
         else
           numberOfBuckets =  count/nBucketSize + 1;
       }
      if (numberOfBuckets == 0)
       numberOfBuckets = 1;
    
      // The end index is clamped for a short final bucket: with 45 rows and bounds 40 to 59 it
      // becomes 44.
      if (endNum > count)     
        endNum = count - 1;
      
      // The counts are reported one-based, so the bucket in the example above shows start 41, end
      // 45 and total 45.
      DBObject counts = new DBObject("iccount");
      counts.put("startcount", startNum + 1);
      counts.put("endcount", endNum + 1);
      counts.put("totalcount", count);
      counts.put("bucketsize", nBucketSize);
      counts.put("bucketno", nBucketNumber);
      counts.put("totalbuckets", numberOfBuckets);
      counts.put("startdate" , sDate);
      counts.put("enddate" , eDate);
      counts.put("domain" , domain);
      Tenant t = TenantHelper.getTenant(domain);
      if (t!=null)
        counts.put("domainname", t.getTenantName());
      content.add(counts);
      content.add(invHistColl.values());
      
      BillingConfig bc = new BillingConfig();
      
      // The invoice_history_email_to setting is read for BillingManager's domain and added only
      // when present, so the content has either two or three elements.
      BillingConfigObject bcObj =  bc.getBillingConfigObject(BillingManager.getDomain(), "statementengine", "invoice_history_email_to");
      if (bcObj != null)
      {
        content.add(bcObj);
      }
    }
    catch (IncorrectDataException e1)
    {
        throw new IncorrectDataException("Invalid Input data");
    }
    catch (Exception e)
    {
      log.error( "CSTM0600", e );
      if( db != null ) db.rollback();
    }
    return content;
    
  } // end getInvoiceHistory

  /**
   * @Internal Expand invoice run
   * @param NspPath node path
   * @param ObjectID
   * @param domain domain
   * @param invoiceHistoryID Invoice History
   */
  public Object expandInvoiceRunAll(
    String NspPath, String ObjectID, String domain, String invoiceHistoryID) 
  throws contentAccessDeniedException 
  {
    log.debug( "In expandInvoiceRun: id=" + invoiceHistoryID );
    Vector<Object> content  = new Vector<Object>();

    IDataSource db = null;
    try
    {
      // The data source is looked up with the domain as passed, before an empty domain is replaced
      // from the user ID.
      db = BillingManager.getBillingDB(domain);
      /*
       * Check to see if the user has access locally to that domain.
       */
      LoggedInUser userObj = getUserObj();
      if ( domain.equalsIgnoreCase("") )
      {
    	  String userID = userObj.getUserID();
    	  domain = userID.substring(userID.indexOf("@")+1);
      }
      db.getObject( "usm_invoice_history", invoiceHistoryID );
    
      String symbol = null;
      Vector<Statement> stmColl = new Vector<Statement>();
      if ( userObj.hasDomainAccess( domain ) )
      {
        StringBuffer sql = new StringBuffer("invoice_history_id");
        // The invoice history id goes through Integer.parseInt before it enters the where clause,
        // so a non-numeric id throws and ends in the catch block with partial content.
        sql.append( "=" ).append( Integer.parseInt( invoiceHistoryID ) ).append( " order by " ).append("statement_id").append(" desc");
        Iterator<?> i =
        db.queryObjects( "usm_statement", sql.toString() );
        while( i.hasNext() )
        {
          Statement stmt = (Statement) i.next();
          stmColl.add( stmt );
          // The currency symbol comes from the first statement only, and later statements are
          // assumed to share it.
          if ( symbol==null )
            symbol = getCurrencySymbol(stmt.getParentDomain(), stmt.getDomain());
        }
      }
      log.trace( "Done getting statements..." );
      db.commit();
      /*
       * symbol first
       */
      DBObject currency = new DBObject("iccurrency");
      currency.put("iccurrencysymbol", (symbol==null)?"":symbol);
      content.addElement(currency);

      content.add( stmColl );
     
    }
    catch (contentAccessDeniedException e)
    {
    	throw e;
    }
    catch (Exception e)
    {
      log.error( "CSTM0600", e );
      if( db != null ) db.rollback();
    }

    return content;
  } // end expandInvoiceRunAll
  
  /**
   * @internal Get an individual invoice run
   * @param NspPath Node path
   * @param ObjectID Object ID
   * @param domain Domain
   * @param invoiceHistoryID Invoice history
   * @param bucketSize Bucket size
   * @param bucketNumber Bucket number
   */
  public Object expandInvoiceRun(
    String NspPath, 
    String ObjectID, 
    String domain, 
    String invoiceHistoryID,
    String bucketSize, 
    String bucketNumber) 
  throws contentAccessDeniedException 
  {
    log.debug( "In expandInvoiceRun: id=" + invoiceHistoryID );
    Vector<Object> content  = new Vector<Object>();

    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB(domain);
      LoggedInUser userObj =  getUserObj();
      if ( domain.equalsIgnoreCase("") )
      {
    	  String userID = userObj.getUserID();
    	  domain = userID.substring(userID.indexOf("@")+1);
      }      /*
       * Set the due date and add the information
       * to the invoice history content.
       */
      InvoiceHistory ih = (InvoiceHistory) db.getObject( "usm_invoice_history", invoiceHistoryID );

      /*
       * Check to see if the user has access locally to that domain.
       */
      if ( !userObj.hasDomainAccess( domain ) )
        throw new contentAccessDeniedException(); 

      // The due date is the bill date in the context time zone plus the history's default number
      // of days due, stored back as a GMT wv Date.
      CADate dueDate = CADate.convert(ih.getBillDate(),getTimeZone());
      dueDate.add( Calendar.DAY_OF_MONTH, ih.getDaysDueDefault() );
      ih.put("due_date", dueDate.toWvDateAndGMT());

      Vector stmColl = new Vector();
      String symbol = null;
   
      
      int nBucketSize = Integer.parseInt(bucketSize);
      int nBucketNumber = Integer.parseInt(bucketNumber);
      int startNum = nBucketSize * nBucketNumber - nBucketSize;
      int endNum = nBucketSize * nBucketNumber - 1;
      
      
      int count = 0;
          
      if ( userObj.hasDomainAccess( domain ) )
      {
        StringBuffer sql = new StringBuffer();
        // Statements of the run are joined with their billing accounts and ordered by statement
        // label; paging follows the same zero-based window as getInvoiceHistory.
        sql.append( "select s.parent_domain, s.domain, s.statement_label, s.statement_id, ba.account_no, ba.account_label from "  );
        sql.append( "usm_statement" ).append( " s, " );
        sql.append( "usm_billing_account" ).append(" ba" );
        sql.append( " where s.invoice_history_id="  ).append( Integer.parseInt( invoiceHistoryID ) );
        sql.append( " and s.account_no=ba.account_no"  );
        sql.append( " order by s.statement_label");
        Iterator i =
        db.executeQuery(sql.toString());
        db.commit();

        while( i.hasNext() )
        {
        	
        	if ( ( (count >= startNum && count <= endNum ))){
        
			          // Only rows inside the window are given their tenant name as ictenantname;
			          // the others are skipped but still counted toward the total.
			          Statement stmt = (Statement) i.next();
			          Tenant tenantObj = TenantHelper.getTenant(stmt.getDomain());
			          String tname = tenantObj.getTenantName();
			          stmt.put("ictenantname", tname);
			          
			          // The first statement in the window provides the currency symbol for the
			          // whole page.
			          if ( symbol==null ){
			            symbol = getCurrencySymbol(stmt.getParentDomain(), stmt.getDomain());
			          }
			          stmColl.add( stmt );
        	}	          
	          else
	            i.next();
	          
	          count++;
        
        }
      }
      log.trace( "Done getting statements..." );
    // Same bucket arithmetic as getInvoiceHistory: the count rounds up to whole buckets, with at
    // least one.
    int numberOfBuckets = 0;
    if (nBucketSize > 0)
       {
         if(count%nBucketSize==0)
           numberOfBuckets =  count/nBucketSize;
         else
           numberOfBuckets =  count/nBucketSize + 1;
       }
      if (numberOfBuckets == 0)
       numberOfBuckets = 1;
    
      if (endNum > count)     
        endNum = count - 1;
      
    
      DBObject counts = new DBObject("iccount");
      counts.put("startcount", startNum + 1);
      counts.put("endcount", endNum + 1);
      counts.put("totalcount", count);
      counts.put("bucketsize", nBucketSize);
      counts.put("bucketno", nBucketNumber);
      counts.put("totalbuckets", numberOfBuckets);
      counts.put("invoiceHistoryID", invoiceHistoryID);
      counts.put("domain" , domain);
      // The symbol is blank when the window holds no statements.
      counts.put("currencysymbol",(symbol==null)?"":symbol);
     
      content.add(counts);
      /*
       * Return invoice history and all the statements.
       */
      content.add( ih );
      content.add( stmColl );
     
    }
    catch (contentAccessDeniedException e)
    {
    	throw e;
    }
    catch (Exception e)
    {
      log.error( "CSTM0600", e );
      if( db != null ) db.rollback();
    }

    return content;
  } // end expandInvoiceRun
  
  /**
   * Collects printable details for every statement in an invoice run: the tenant comes first, then
   * one getAccountStatementDetails1 Vector per statement with the newest statement ID first, then
   * an AdditionalInfo object. Access denial is rethrown; any other failure is logged and the
   * content built so far is returned.
   */
  public Object getInvoices(String NspPath, String ObjectID, String domain, String invoiceHistoryID, String format) 
  throws contentAccessDeniedException
  {
    log.debug( "In getInvoices: id=" + invoiceHistoryID );
    Vector content  = new Vector();
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB(domain);
      
      /*
       * Added Tenant info to Invoice Print.
       */      
      Tenant tObj = TenantHelper.getTenant(domain);
      tObj.getLocation();
      content.add( tObj );
      
      /*
       * Check to see if the user has access 
       * locally to that domain.
       */
       LoggedInUser userObj = getUserObj();
      if ( domain.equalsIgnoreCase("") )
      {
    	  String userID = userObj.getUserID();
    	  domain = userID.substring(userID.indexOf("@")+1);
      }
      db.getObject( "usm_invoice_history", invoiceHistoryID );
    
      String symbol = null;
          
      if ( userObj.hasDomainAccess( domain ) )
      {
        StringBuffer sql = new StringBuffer("select statement_id from ");
        sql.append( "usm_statement" ).append(" where invoice_history_id=" );
        sql.append( Integer.parseInt( invoiceHistoryID ) ).append( " order by statement_id desc");
        Vector statementsIDs = new Vector ();
        
        Iterator i =db.executeQuery( sql.toString() );
        while ( i.hasNext() )
        {

            // Each row holds only statement_id, so the first column value of the row is the ID.
            statementsIDs.add(((DBObject) i.next()).values().next());
        }
        db.commit();
        
        String tranSortOrder ="sequence_no";

        i = statementsIDs.iterator();
        while( i.hasNext() )
        {
        	// Each statement is loaded with the sequence_no sort order. A statement whose load
        	// fails with a non-CommonException adds a null child, which stops the symbol scan
        	// below.
        	Vector child= getAccountStatementDetails1( NspPath, i.next().toString(), tranSortOrder ); 
        	content.add(child);
        	if ( symbol==null)
        	{
        		// Scans the child's top-level elements for a DBObject of class iccurrency and
        		// takes its symbol. The scan stops at the first match, and once a symbol is found,
        		// later statements are not scanned.
        		Iterator ic = child.iterator();
        		while (ic.hasNext())
        		{
        			
        			Object obj=ic.next();
        			if (obj instanceof DBObject)
        			{
        				DBObject ido = (DBObject) obj;
        				if (ido.getDataClass().equals("iccurrency"))
        				{
        					symbol = (String)ido.get("iccurrencysymbol");
        					break;
        				}
        			}
        		}
        	}
        }
      }
      
      log.trace( "Done getting statements..." );
      db.commit();
     //Additional info
      DBObject ncAdditionalInfo =  new DBObject("AdditionalInfo");
      ncAdditionalInfo.put("domain", domain);
      ncAdditionalInfo.put("invoiceHistoryID", invoiceHistoryID);
      ncAdditionalInfo.put("format", format);
      ncAdditionalInfo.put("currencysymbol",(symbol==null)?"":symbol);

      content.add(ncAdditionalInfo);
     
    }
    catch (contentAccessDeniedException e)
    {
    	throw e;
    }
    catch (Exception e)
    {
      log.error( "CSTM0600", e );
      if( db != null ) db.rollback();
    }

    return content;
  } // end getInvoices
  
  
  /**
   * Formats the run's invoices through the statement engine and emails them with a link back to
   * the run. Returns Integer 1 on success and Integer 0 on any failure, including a missing email
   * invoice method.
   */
  public Object sendInvoiceViaEmail( 
    String NspPath, 
    String ObjectID, 
    String guiNode,
    String domain, 
    String invoiceHistoryID, 
    String format,
    String emailTo,
    String locale)
  {
    log.debug( "In sendInvoiceViaEmail: id=" + invoiceHistoryID );
    Object content  = new Integer(1);
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB(domain);
      
      StatementEngine se = BillingManager.getStatementEngine();
      String formattedOutput = se.getFormattedInvoices("icguinode."+guiNode,NspPath, ObjectID, domain, invoiceHistoryID, format,locale);

      InvoiceHistory ih = (InvoiceHistory) db.getObject( "usm_invoice_history", invoiceHistoryID );
      db.commit();
      
      
      /*
       * Send email if email
       * module installed.
       */
      Email email = (Email) AccountManager.newInvoiceMethod("Email");
      if ( email == null )
        throw new Exception( "Email plugin not installed" );        
       String urlArgs;
      // For xml or csv, the link reopens the same GUI node with the format. For any other format,
      // it opens the expandinvoicerun page at bucket 1 with a bucket size of 20.
      if(format.equalsIgnoreCase("xml") || format.equalsIgnoreCase("csv"))
          urlArgs= "Node=icguinode."+guiNode+"&Args="+domain+"&Args="+invoiceHistoryID+"&Args="+format;
        else
          urlArgs = "Node=icguinode.expandinvoicerun&Args="+domain+"&Args="+invoiceHistoryID+"&Args=20&Args=1";
      
      email.sendInvoiceHistory( ih, emailTo, formattedOutput,urlArgs,format );
    }
    catch (Exception e)
    {
      log.error( "CSTM0600", e );
      if( db != null ) db.rollback();
      content = new Integer(0);
    }

    return content;
  } // end sendInvoiceViaEmail
  
  /**
   * Same parsing as parseCADate. The print-queue callers call toGMT on the result right away, so
   * an empty created time ends in their catch block.
   */
  private CADate convertDate(String strDate) throws Exception
  {
    if (strDate.length()==0)
      return null;

    if ( strDate.length()<=11 )
      strDate += " 00:00:00";

    return  new CADate(strDate,"MM/dd/yyyy HH:mm:ss",getTimeZone());
  } 
  
  public Object getPrintGroups( String NspPath, String ObjectID, String groupClass, String groupType )
  {
    // A blank tenant ID makes the full overload use the current tenant.
    return getPrintGroups(NspPath, ObjectID, groupClass, groupType, "");
  }

  /**
   * Returns a list made of an AdditionalInfo table and the tenant's billing groups, then a
   * billingcycles object naming each billing cycle, then an ictenant object. Cycles come from the
   * tenant's config, or from its parent tenant when the tenant has none. Any failure returns
   * Variant(0) instead of a Vector.
   */
  public Object getPrintGroups( String NspPath, String ObjectID, String groupClass, String groupType, String tenantID )
  {

    log.trace( "In getPrintGroups" );
    Vector content  = new Vector();

    IDataSource db = null;
        
      try
      {
        // The data source is looked up with the tenant ID as passed, before a blank or null ID is
        // replaced by the current tenant.
        db = BillingManager.getBillingDB(tenantID);
        if ((tenantID== null)|| (tenantID.length()==0) )
          tenantID = getTenantObj().getTenantID();
        
        Tenant tObj = TenantHelper.getTenant(tenantID);
        
        DBObject tentObj = new DBObject("ictenant");
        tentObj.put("ictenantid", tObj.getTenantID());
        tentObj.put("ictenantname", tObj.getTenantName());
        tentObj.put("icdomaintype", tObj.getDomainType());

        Vector list = new Vector();
        Hashtable nc1 = new Hashtable();
        // The entry under the empty-string key carries the table's class name, the same convention
        // the info tables in the print-queue methods follow.
        nc1.put("",  "AdditionalInfo");
        nc1.put("domainid" , tenantID );
        nc1.put("domainname" , tObj.getTenantName() );

        list.add( nc1 );
        list.add(BillingGroupObject.getAllGroups(tenantID,groupType,db));
      
        content.add( list );
        DBObject nc = new DBObject("billingcycles");
      
        BillingConfig bc = new BillingConfig();
        Map htConfig = bc.queryBillingConfigObjects(tenantID, "billingcycles");
        if (htConfig == null || htConfig.size()==0)
        {
        	
        	Tenant pTentObj = TenantHelper.getTenant(tenantID);
          	String pTenantID = pTentObj.getParentTenantID();
        	
          	htConfig = bc.queryBillingConfigObjects(pTenantID, "billingcycles");
        }
        Iterator i = htConfig.values().iterator();
        while( i.hasNext() )
        {
          BillingConfigObject bcObj = (BillingConfigObject) i.next(); 
          String bcName = bcObj.getName();
          // Each cycle name is stored as both key and value, so the object works as a set of
          // names.
          nc.put( bcName, bcName );
        }        
        content.add(nc);
        content.add(tentObj);
        db.commit();
        return content;
   }
    catch (Exception e)
    {
      log.error("CSTM0600",e);
      if( db != null ) db.rollback();
      log.error( "Transaction rolled back.");
      return new Variant(0);
    }
  } // getPrintGroups


  /******************** Statement Print Queue. ********************/
  

  /**
   * Routine that lists all print jobs of the current tenant.
   * @param NspPath node path
   * @param ObjectID object ID
   */
  public Object listPrintJob( String NspPath, String ObjectID )
  {

  	return listPrintJob(NspPath, ObjectID, "");
  } // end listPrintJob
    
  /**
   * Returns all PRINT_GROUP queue items for the tenant, followed by an info table. The tenantid
   * entry holds the ID as passed, even when blank, while tenantname is resolved from the defaulted
   * tenant. On failure the result is just the empty Vector plus the info table.
   */
  public Object listPrintJob( String NspPath, String ObjectID, String tenantID )
  {
  	log.trace( "In listPrintJob" );
  	
  	Vector content  = new Vector();
  	Hashtable info = new Hashtable(2);
  	info.put("", "info");
  	info.put("tenantid",tenantID);

    CommonDB db = null;
	
	try
	{
	 if (tenantID.length() == 0)
      tenantID = getTenantObj().getTenantID();
     
     Vector props = new Vector(2);
     props.add("ictenantname");

     Tenant tentObj = TenantHelper.getTenant(tenantID);
     String tentName = tentObj.getTenantName();
    
     info.put("tenantname",tentName);
     
     db = CommonDB.getDB();
     // The queue item list replaces the content Vector, so the info table is appended to it after
     // the catch block.
     content = QueueItem.getAllQueueItems("PRINT_GROUP", tenantID, true);
     db.commit();
   }
    catch ( Exception e )
    {
      log.error( "Error in listPrintJob.", e );
      if( db != null ) db.rollback();
    }
    content.add(info);
    log.trace( "Done listPrintJob" );
    return content;
  } // end listPrintJob


  /**
   * Routine that adds a print job at the same level as itself.
   */
  public Object addPrintJob(
  	String NspPath, String ObjectID, 
  	String groupIDs, String offeringIDs, 
  	String billingCycle, String name, 
  	String comment, String deleteItem, 
  	String deleteTime, String tenantID, 
  	String guinodeID, String extraParams
  	)
  {
  	log.trace( "In addPrintJob" );
  	
  	Hashtable info = new Hashtable();
  	CommonDB db = null;
  	
  	info.put("","info");
  	info.put("result",0);
    info.put("result_details","");

	
	try
	{
	
      if (tenantID.length() == 0)
       tenantID = getTenantObj().getTenantID();
     /******************** Create print job first ********************/
     db = CommonDB.getDB();
     QueueItem obj = new QueueItem();
     obj.setStatus( 1 );
     obj.setType("PRINT_GROUP");
     obj.setPriorityNo(1);
     obj.setGroupID(groupIDs);
     obj.setOwner(tenantID);
     obj.setName(name);
     obj.setComment(comment);
     obj.setData1(offeringIDs);
     obj.setData2(billingCycle);
     obj.setData3(extraParams);
     CADate createdTime = CADate.getGMT();
     obj.setCreatedTime(createdTime);
     
     int delItem = Integer.parseInt(deleteItem);
     obj.setDeleteItem(delItem);
     
     // The item is saved and committed before its ID is read, so the ID used for the details is
     // assigned at that point.
     db.save(obj);
     
     db.commit();
     int id = obj.getQueueItemID();
     /******************** Now update all queue item details ********************/
     QueueItemDetails.addStatementDetails(id, createdTime, tenantID, guinodeID, null);
     db.commit();
     /******************** Operation is successful at this point ********************/
     info.put("result",1);
     
   }
    catch ( Exception e )
    {
      log.error( "Error in addPrintJob", e );
      if( db != null ) db.rollback();
      info.put("result_details",e.getMessage());
    }

    // The listing runs whether or not the job was added. listPrintJob already ends with its own
    // info table, so this method's result table is appended after it as the last element.
    Vector content = (Vector) listPrintJob( NspPath, ObjectID, tenantID );
    content.add(info);
    log.trace( "Done addPrintJob" );
    return content;    
  }


  /**
   * Routine that re-uses a finished print job.
   */
  public Object reusePrintJob(
    String NspPath, String ObjectID, 
    String queueItemID, String strCreatedTime, 
    String guinodeID, String tenantID)
  {

    log.trace( "In reusePrintJob" );
  	
  	Hashtable info = new Hashtable();
  	CommonDB db = null;
  	
  	info.put("","info");
  	info.put("result",0);
    info.put("result_details","");
    info.put("result_queue_details",0);
	
	try
	{
		db = CommonDB.getDB();
		
		// The created time from the request is read in the context time zone and converted to GMT
		// so it matches the stored key.
		CADate createdTime = convertDate(strCreatedTime).toGMT();

		int id = Integer.parseInt(queueItemID);
		QueueItem qObj = QueueItem.find(id, createdTime);  

		if (qObj!=null) 
	    {
	      /******************** find all queue item details ********************/
		  QueueItemDetails.delete( id, createdTime );
		  db.commit();
		  info.put("result_queue_details",1);

		  CADate createdTime1 = CADate.getGMT();
		  // The created time is part of the item's key, so the new details are added under the new
		  // time and the old pair no longer identifies the job.
		  qObj.setCreatedTime(createdTime1);
		  qObj.setStatus( 1 );
		  
		  db.save(qObj);
		  db.commit();
		  String owner = qObj.getOwner();
		  
		  QueueItemDetails.addStatementDetails(id, createdTime1, owner, guinodeID, null);
          db.commit();
          /******************** Operation is successful at this point ********************/
		  info.put("result",1);
         
	    }
	    else {
            info.put("result",2);
            info.put("result_details","Queue Item not Found");
            
        }
   }
    catch ( Exception e )
    {
      log.error( "Error in reusePrintJob.", e );
      if( db != null ) db.rollback();
    }

    
    Vector content = (Vector) listPrintJob( NspPath, ObjectID, tenantID);
    content.add(info);
    log.trace( "Done reusePrintJob" );
    return content;
   
  } // end reusePrintJob

  /**
   * Routine that modifies the status of a print job.
   */
  public Object modifyPrintJobStatus(
    String NspPath, String ObjectID, 
    String queueItemID, 
    String strCreatedTime, String status)
  {
  	log.debug( "In modifyPrintJobStatus queueItemID=" + queueItemID + ",createdTime=" + strCreatedTime + ",status=" + status );
    Vector content  = new Vector();
    Hashtable info = new Hashtable();
  	CommonDB db = null;
  	
  	info.put("","info");
  	info.put("result",0);
    info.put("result_details","");
    
	try
	{
		db = CommonDB.getDB();
		CADate createdTime = convertDate(strCreatedTime).toGMT();
		int id = Integer.parseInt(queueItemID);
		
		QueueItem qObj = QueueItem.find(id, createdTime);  
		
		if( qObj != null )
		{
        int iStatus = Integer.parseInt(status);
	    qObj.setStatus( iStatus );
	    db.save(qObj);
        db.commit();
	    info.put("result",1);
		}
		else
		{
		  log.info( "Queue Item Not Found for: queueItemID=" + queueItemID );
		  info.put("result",2);
	      db.commit();
	      
		}
   }
    catch ( Exception e )
    {
      log.error( "Exception occurred in modifyPrintJobStatus", e );
      if( db != null ) db.rollback();
      info.put("result_details",e.getMessage());
    }

    
    content.add(info);

    log.trace( "Done modifyPrintJobStatus" );
    return content;
  } // end modifyPrintJobStatus


  /**
   * Routine that deletes a print job and its details.
   */
  public Object deletePrintJob(
  	String NspPath, String ObjectID, 
  	String queueItemID, String strCreatedTime, String tenantID)
  {
    log.trace( "In deletePrintJob" );
  	
  	Hashtable info = new Hashtable();
  	CommonDB db = null;
  	
  	info.put("","info");
  	info.put("result",0);
    info.put("result_details","");

	try
	{
	    if (tenantID.length() == 0)
           tenantID = getTenantObj().getTenantID();

		db = CommonDB.getDB();
		CADate createdTime = convertDate(strCreatedTime).toGMT();
		int id = Integer.parseInt(queueItemID);
		QueueItem qObj = QueueItem.find(id, createdTime);  
		if (qObj!=null) 
        {
	      /******************** delete all queue item details ********************/
		  QueueItemDetails.delete( id, createdTime );
		  db.destroy(qObj);
      db.commit();
		  info.put("result",1);
        }
        else {
            info.put("result",2);
            db.commit();
        }
   }
    catch ( Exception e )
    {
      log.error( "Exception occurred in deletePrintJob", e );
      if( db != null ) db.rollback();
      info.put("result_details",e.getMessage());
    }

    Vector content = (Vector) listPrintJob( NspPath, ObjectID, tenantID);
    content.add(info);
    log.trace( "Done deletePrintJob" );
    return content;
  } // end deletePrintJob



  
  /**
   * Routine that lists the details of a print job.
   */
  public Object listPrintJobDetails(
    String NspPath, String ObjectID,
    String queueItemID, String createdTime,
    String status, String bucketSize,
    String bucketNumber, String reverse)
  {
    // Passing null for the info table makes the private overload create its own.
    return listPrintJobDetails( queueItemID, createdTime, status, bucketSize, bucketNumber, reverse, null );
  }
  
  /**
   * Routine that lists the details of a print job.
   */
  private Vector listPrintJobDetails(
    String queueItemID, String strCreatedTime,
    String status, String bucketSize,
    String bucketNumber, String reverse, Hashtable info)
  {
    log.trace( "In ListPrintJobDetails" );
  	
     Vector content  = new Vector();
     CommonDB db = null;

     if (info == null )
     {
      info = new Hashtable();
      info.put("","info");
     }
     info.put("result_list",0);

    
    try
    {
        db = CommonDB.getDB();

        int id = Integer.parseInt(queueItemID);
        CADate createdTime = convertDate(strCreatedTime).toGMT();
        log.debug( "queueItemID=" + id +" createdTime in GMT:" + createdTime.toString() );

        if ( bucketSize.length()==0 )
          bucketSize = "-1";
        if ( bucketNumber.length()==0)
          bucketNumber = "1";

        int iBucketSize = Integer.parseInt( bucketSize );
        int iBucketNumber = Integer.parseInt( bucketNumber );

        /*
         * Get all queue item details.
         */
        String sortFields = null;
        if ( status.length()==0 )
          status = "-1";
        int iStatus = Integer.parseInt( status );
        /*
         * Sort order.
         */
         if ( reverse.equalsIgnoreCase("true") )
           sortFields = "details3 DESC";

         // The returned details list replaces content, and the queue item and info table are
         // appended to it.
         content = QueueItemDetails.getAllQueueItemDetails(
            id, createdTime, iStatus, iBucketSize, iBucketNumber, sortFields);

        /*
         * Get queue info.
         */
        QueueItem qItemObj = QueueItem.find(id, createdTime);
        if( qItemObj != null )
        {
          content.add( qItemObj );
          info.put("result_list",1);
        }
        else
         info.put("result_list",2);
        db.commit();
     }
     catch( Exception e )
     {
      log.error( "Exception occurred in deletePrintJob", e );
      if( db != null ) db.rollback();
      info.put("result_details",e.getMessage());
     }
      
      content.add(info);
      log.trace( "Done deletePrintJob" );
      return content;
  } // end listPrintJobDetails

  
  
  /**
   * Routine that creates a print job details.
   */
  public Object createPrintJobDetails( 
    String queueItemID, String strCreatedTime, 
    String owner, String guinodeID )
  {
    log.trace( "In CreatePrintJobDetails" );
    Vector content  = new Vector();
    Hashtable info = new Hashtable();
  	CommonDB db = null;
  	
  	info.put("","info");
  	info.put("result",0);
    info.put("result_details","");

    try
    {
    	db = CommonDB.getDB();
    	CADate createdTime = convertDate(strCreatedTime).toGMT();
		int id = Integer.parseInt(queueItemID);
		
		log.debug( "queueItemID=" + queueItemID +" createdTime in GMT:" + createdTime.toString() );
			
		int result = QueueItemDetails.addStatementDetails(id, createdTime, owner, guinodeID, null);
		db.commit();
		info.put("result",result);
    }
    catch ( Exception e )
    {
      log.error( "Exception occurred in createPrintJobDetails", e );
      if( db != null ) db.rollback();
      info.put("result_details",e.getMessage());
    }
    content.add(info);
    return content;
  } // createPrintJobDetails

  /**
   * Routine that modifies a print job details.
   */
  public Object modifyPrintJobDetails( 
    String NspPath, String ObjectID,
    String queueItemDetailsIDs, String owner, String status )
  {
  	log.trace( "In modifyPrintJobDetails" );
    Vector content  = new Vector();
    Hashtable info = new Hashtable();
  	CommonDB db = null;
  	
  	info.put("","info");
  	info.put("result",0);
    
    try
    {
        db = CommonDB.getDB();
      
        CADate statusTime = CADate.getGMT(); 
	        
        int result = QueueItemDetails.modifyStatus( queueItemDetailsIDs, Integer.parseInt(status), statusTime );
        db.commit();
        info.put("result",result);
    }
    catch ( Exception e )
    {
      log.error( "Exception occurred in createPrintJobDetails", e );
      if( db != null ) db.rollback();
      info.put("result_details",e.getMessage());
    }

     content.add(info);
     return content;
  } // end modifyPrintJobDetails


	/**
	 * Shows the statements of the first account returned by getAccounts(2) for the requested user.
	 * A user with no such account passes a null account ID on to getAccountStatements1.
	 */
	public Object getReqUserInvoices( 
	  String NspPath, 
	  String ObjectID, 
	  String tenantID, 
	  String userID ) 
	throws Exception 
	{	  
	    log.trace( "getting statements for request user: " + userID );

	    /*
	     * Use the first account of the requested user.
	     */
	    User user = ContactHelper.getUser(userID);
	    
	    String accountID = null;
	    Iterator itr = user.getAccounts(2);
	    if (itr.hasNext())
	    {
	      DBObject obj = (DBObject) itr.next();
	      accountID = obj.getString("account_id");
	    }
	    
	    return getAccountStatements1( NspPath, ObjectID, tenantID, accountID );
	}
	
	
	
	/**
	 * Rolls back invoicing for one account rbCount times through Rollback on a separately
	 * connected billingdb data source, then returns the account's statement list. A connection
	 * failure is only logged, and the rollback still proceeds with that data source.
	 */
	public Object rollbackInvoice( String NspPath, 
	  String ObjectID, 
	  String accountID, 
	  String groupID,
	  String accounts,
	  String accountDomains,
	  String rbCount ) 
	throws Exception
	{
	  log.trace("In CStatement.rollbackInvoice...");
	  Account acnt = Account.getAccount(accountID);
	  String accountLabels = acnt.getLabel();
	  Tenant t = acnt.getTenant();
	  String tenantID = t.getTenantID();
	  
	  IDataSource db = null;
	  try
	  {
	     db = new CaDBCPDataSource();
	     db.connect("billingdb", "");
	  }
      catch (Exception ex)
      {
         log.error( "Exception occured connecting to data source or starting logging", ex );
          if( db != null ) db.rollback();
      }
      
	   Rollback rb = new Rollback(db);
	   int rc = 0;
	   
	   int count = Integer.parseInt(rbCount);

      // The loop runs when any of these values is non-null; since accountLabels comes from the
      // account's label, that usually holds.
      if ( groupID!=null || accounts!=null || accountLabels!=null || accountDomains!=null ) {
  		  for ( int i =0; i < count; i++) {
	         // Every pass rolls back the same account, so an rbCount of "3" means three rollbacks.
	         // rc keeps only the last result and is not returned.
	         rc = rb.rollBackAccount( accountID, null, null);     
  		  }
      }


      return getAccountStatements1( NspPath, ObjectID, tenantID, accountID );
	  
	}
	
	
} // end CStatement
