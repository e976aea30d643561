/*
 * Imports and exports billing statements as XML, together with each statement's account reference,
 * invoice history record and transactions. On import, importFile sets up a reader that calls back
 * into importData, which passes the parsed record to importStatement. That method strips the
 * nested account_info, invoice_history and transaction children and fills a Statement from the
 * remaining flat fields. It saves the invoice history first so its id can be linked, then saves
 * the statement, then each transaction pointing to it. Export reads usm_statement rows and
 * rebuilds the same nested shape as paired field/value vectors, and the three counter keys below
 * serve both directions.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ixStatement extends ixPlugin
{
	/**
	 * Counter keys for addCount/getCount; the same strings are the child element names used when
	 * building and reading the nested statement data.
	 */
	private String STATEMENT = "statement";
	private String TRANSACTION = "transaction";
	private String INVOICE_HISTORY = "invoice_history";
	
	/**
	 * Command 0 accepts a format and a domain, command 1 only a domain; any other command falls
	 * back to the base class help text.
	 */
	public String getParamHelp(int cmd)
	{
		switch(cmd)
		{
		case 0:
			return "[-format xml] [-domain id]";
		case 1:
			return "[-domain id]";
		}
		
		return super.getParamHelp(cmd);	
	}	
	  /**
	   * Extends the base field list with every field name a freshly constructed Statement reports.
	   */
	  public Vector getFields()
	  {
	    Vector fields = super.getFields();
	    Statement stmt = new Statement();
	    Iterator itr = stmt.fields();
	    while (itr.hasNext())
	    {
	      fields.add(itr.next());
	    }
	    
	    return fields;
	  }
	  
	  public Vector getFormats()
	  {
	    Vector formats = super.getFormats();
	    formats.addElement("XML");
	    
	    return formats;
	  }
	  
	  /**
	   * The format is forced to XML whatever the caller passed, before the reader is initialised;
	   * util.importFile parses the file and calls importData on this plugin. On any failure report
	   * is set to null, so callers get null instead of a partial report, and the reader is
	   * released in every case.
	   */
	  public IXUtilReport importFile(Map props) throws IXException
	  {
	    checkParams(props);
	    
	    ixReader util = null;
	    try
	    {
	      props.put("format", "XML");
	      util = new ixReader();
	      util.initialize("IXSTMT0000", props);
	      
	      util.importFile(props, this);
	      util.info("Imported statements: " + util.getCount(STATEMENT));
	      util.info("Import Transaction: " + util.getCount(TRANSACTION));
	      util.info("Imported invoice_history: " + util.getCount(INVOICE_HISTORY));
	    }
	    catch (Exception ex)
	    {
	      util.critical("Error importing statements", ex);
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
	   * Verification is skipped and the single record returned by getData(null) is imported; a
	   * failure is logged and the billing database rolled back rather than rethrown, so importFile
	   * still reports normally.
	   */
	  public void importData(ixReader util)
	    throws Exception
	  {
	    IDataSource db = BillingManager.getBillingDB("");
	    try
	    {
	      util.skipVerification();
	      importStatement(util, util.getData(null));
	      
	      db.commit();
	    }
	    catch(Exception ex) {
	      util.error("Error importing statements", ex);
	      db.rollback();
	    }
	  }
	  
	  /**
	   * Copies each non-empty property into the DBObject, converting by the column type ixTypeUtil
	   * reports for the object's table: codes 2 and 3 are parsed to int and double, 1, 4 and 5 are
	   * stored as the raw string, 0 is only logged, and any other code is ignored. Null or empty
	   * values are never put. Example: "12.50" for a FLOAT column is stored as 12.5, while the
	   * same text for an INT column throws NumberFormatException, which is traced and rethrown.
	   */
	  private void populateImportedObject(Properties data, DBObject stmt) throws Exception {
		    final int VARCHAR = 1;
		    final int INT = 2;
		    final int FLOAT = 3;
		    final int BYTE = 4;
		    final int DATE = 5;
		    final int UNKNOWN = 0;
		    
		    String fieldName = null;
		    String fieldValue = null;
		    Enumeration keyEnum = null;
		    String table = null;
		    ixReader reader = null;
		    
		    try{
		      keyEnum = data.keys();
		      table = stmt.getDataClass();
		      // This reader is only used to pass to getMetaDataType and to log the unknown-type
		      // message.
		      reader = new ixReader();
		      
		      while(keyEnum.hasMoreElements())
		      {
		        fieldName = (String)keyEnum.nextElement();
		        fieldValue = data.getProperty(fieldName);
		        if(fieldValue != null && fieldValue.length() != 0) {
		          int dataType = ixTypeUtil.getMetaDataType(fieldName, table,reader);
		          
		          if(dataType == VARCHAR)
		          {
		            stmt.put(fieldName, fieldValue);
		          }
		          else if(dataType == INT)
		          {
		            stmt.put(fieldName,Integer.parseInt(fieldValue));
		          }
		          else if(dataType == FLOAT)
		          {
		            stmt.put(fieldName,Double.parseDouble(fieldValue));
		          }                
		          else if(dataType == BYTE)
		          {
		            stmt.put(fieldName,fieldValue);
		          }
		          else if(dataType == DATE)
		          {
		            stmt.put(fieldName,fieldValue);
		          }
		          else if(dataType == UNKNOWN )
		          {
		        	  reader.info("Parsing Error: UNKOWN data type is encountered in ixStatement::importData()");
		          }                
		        }
		      }
		    }
		    catch(Exception e)
		    {
		    	ixTypeUtil.trace("Exception occured in ixStatement::importData()",e);
		    	throw e;
		    }
		  }
	  
	  private void importStatement(ixReader util, Properties data)
			    throws Exception
			  {
			    // A missing record is ignored without error.
			    if (data == null) {
			      return;
			    }
			    Statement stmt = new Statement();
			    int id = -1;
			    // The nested children are taken out of the data before populateImportedObject
			    // runs, so only flat column values reach the Statement.
			    Object Obj = data.get("account_info");
			    
			    if(Obj != null )
			    {
			    	data.remove("acount_info");
			    }
			    
			    Object invObj = data.get("invoice_history");
			    
			    if(invObj != null )
			    {
			    	data.remove("invoice_history");
			    }
			    
			    Enumeration tranEnum = ixReader.getChildData(data, "transaction");
			    
			    if(tranEnum != null)
			    {
			    	data.remove("transaction");
			    }
			    
			    populateImportedObject(data,stmt);
		 	    
		 	    String domain = stmt.getDomain();
		 	    IDataSource db = BillingManager.getBillingDB("");
		 	    
		 	    // Domain and parent domain are both passed through isDomainChanged, which
		 	    // substitutes the service provider's tenant id when the exported tenant does not
		 	    // exist locally.
		 	    domain = isDomainChanged(util,domain);
		 	    stmt.setDomain(domain);
		 	    
		 	   String p_domain = stmt.getParentDomain();
		 	   p_domain = isDomainChanged(util,p_domain);
		 	   stmt.setParentDomain(p_domain);
		 	   
		 	   // Stays empty when there is no account_info child, so the statement label then
		 	   // takes the form ":42".
		 	   String accountLabel = "";
		 	    if( Obj != null && Obj instanceof Properties)
		 	    {
		 	    	Properties prop = (Properties)Obj;
		 	    	
		 	    	// The account number is resolved by label and domain in the local
		 	    	// usm_billing_account table; when no match is found, account_no keeps whatever
		 	    	// populateImportedObject set.
		 	    	String accntId = getAccountId(prop,db,util);
		 	    	if(accntId != null && accntId.length() > 0)
		 	    	{
		 	    		 stmt.put("account_no", accntId);
		 	    	}
		 	    	accountLabel = prop.getProperty("account_label");
		 	    }
		 	    
		 	    if(invObj != null && invObj instanceof Properties)
		 	    {
		 	    	Properties invProp = (Properties) invObj;
		 	    	// The invoice history is saved before the statement so its newly allocated id
		 	    	// can be stored on the statement; importInvoice returns -1 when no id could be
		 	    	// allocated.
		 	    	id = importInvoice(invProp,db,util);
		 	    	stmt.setInvoiceHistoryID(id);
		 	    }
		 	    int id2 = -1;
		 	    
		 	    // A fresh statement_id is taken from usm_lastid; when allocation fails (-1) the
		 	    // imported statement_id is kept, but the label still ends in ":-1".
		 	    id2 = getNextObjectID("statement_id",util); 
		 	    
		 	    if(id2>0)
		 	    {
		 	    	stmt.put("statement_id",id2);
		 	    }
		 	    
		 	    stmt.setStatementLabel(accountLabel+":"+id2);
		 	    // The statement is committed before its transactions are processed, so a failing
		 	    // transaction leaves the statement in place; a failing statement save is traced
		 	    // and rethrown, and no transactions are imported.
		 	    try
		 	    {
		 	    	db.save(stmt);
		 	    	db.commit();
		 	    	
		 	    	util.addCount(STATEMENT);
		 	    }
		 	    catch(Exception e)
		 	    {
		 	    	ixTypeUtil.trace("0001 Error: exception occured in ixStatement::importStatement()",e);
		 	    	throw e;
		 	    }
		 	    
		 	    // Each transaction child gets its own account lookup, is created from its numeric
		 	    // type code, linked to the statement and domain-remapped like the statement.
		 	    while(tranEnum!= null && tranEnum.hasMoreElements())
		 	    {
		 	    	data = (Properties)tranEnum.nextElement();
		 	    	
		 	    	if(!(data instanceof Properties))
		 	    	{
		 	    		continue;
		 	    	}
		 	    	
		 	    	Properties accntProp = (Properties)data.get("account_info");
		 	    	String accntId = null;
		 	    	
		 	    	if(accntProp!= null)
		 	    	{
		 	    		data.remove("account_info");
		 	    		accntId = getAccountId(accntProp,db,util);
		 	    	}
		 	    	
		 	   	  String type = data.getProperty("type");
		 	   	  // A missing or non-numeric type makes parseInt throw, which ends the loop and
		 	   	  // propagates out of importStatement.
		 	   	  Transaction txn = AccountManager.newTransaction(Integer.parseInt(type));
		 	   	  
		 	     populateImportedObject(data,txn);
		 	   	  
		 	   	  txn.setStatementID(stmt.getStatementID());
		 	   	  
		 	   	if(accntId != null)
		 	   	{
		 	   		txn.setAccountNo(accntId);
		 	   	}
		 	   	  
		 	   	String tenantName = txn.getDomain();
		 	   	tenantName = isDomainChanged(util,tenantName);
		 	   	txn.setDomain(tenantName);
		 	   	
		 	   	String p_tenant = txn.getParentDomain();
		 	   	p_tenant = isDomainChanged(util,p_tenant);
		 	   	txn.setParentDomain(p_tenant);
		 	   	
		 	   	// A failed transaction save is only traced; the loop continues and that
		 	   	// transaction is not counted.
		 	   	try
		 	   	{
		 	   		txn.save();
		 	   	  	util.addCount(TRANSACTION);
		 	   	}
		 	   	catch(Exception ex)
		 	   	{
		 	   		ixTypeUtil.trace("0002 Error: Exception occured in ixStatement::importStatement()",ex);
		 	   	}
		 	    	
		 	    }
			  }
	  /**
	   * Builds a usm_invoice_history row from the flat properties with the same type conversion as
	   * populateImportedObject, assigns a fresh invoice_history_id, remaps domain and
	   * parent_domain, then saves and commits. Returns the allocated id, or -1 when allocation
	   * failed; any exception is traced and rethrown.
	   */
	  private int importInvoice(Properties Prop, IDataSource db, ixReader reader)
			    throws Exception
			  {
			    Enumeration keyEnum = null;
			    String fieldName = null;
			    String fieldValue = null;
			    DBObject invObj = null;
			    final int VARCHAR = 1;
			    final int INT = 2;
			    final int FLOAT = 3;
			    final int BYTE = 4;
			    final int DATE = 5;
			    final int UNKNOWN = 0;
			    
			    int id = -1;
			    
			    try{
			    	keyEnum = Prop.keys();
			    	String table = "usm_invoice_history";
			    	invObj = new DBObject(table);
			    	
			    	while(keyEnum.hasMoreElements())
			    	{
			    		fieldName = (String)keyEnum.nextElement();
			    		fieldValue = Prop.getProperty(fieldName);
			    		
			    		if( fieldValue != null && fieldValue.length() != 0 )
			    		{
			    			int dataType = ixTypeUtil.getMetaDataType(fieldName, table, reader);
			    			
			    			if(dataType == VARCHAR)
			    			{
			    				invObj.put(fieldName, fieldValue);
			    			}
			    			else if (dataType == FLOAT)
			    			{
			    				invObj.put(fieldName, Double.parseDouble(fieldValue));
			    			}
			    			else if(dataType == INT)
			    			{
			    				invObj.put(fieldName, Integer.parseInt(fieldValue));
			    			}
			    			else if(dataType == BYTE )
			    			{
			    				invObj.put(fieldName, fieldValue);
			    			}
			    			else if(dataType == DATE )
			    			{
			    				invObj.put(fieldName, fieldValue);
			    			}
			    			else if( dataType == UNKNOWN )
			    			{
			    				reader.info("Parsing Error: an Unkown data type is found in ixStatement::importInvoice");
			    			}
			    		}
			    	}
			    
			    	if( invObj != null )
			    	{
			    		
			    		// When allocation returns -1 the row is saved with whatever
			    		// invoice_history_id came from the file, and -1 is returned to the caller.
			    		id = getNextObjectID("invoice_history_id", reader); 
			    		
			    		if(id>0)
			    		{
			    			invObj.put("invoice_history_id",id);
			    		}
			    		
			    		String importDomain = null;
			    		String parent_domain = null;
			    		
			    		String domain = invObj.getString("domain");
			    		String p_domain = invObj.getString("parent_domain");
			    		
			    		importDomain = isDomainChanged(reader,domain);
	            
			    		invObj.put("domain",importDomain);
			    				    		
			    		parent_domain = isDomainChanged(reader,p_domain);
			    		
			    		invObj.put("parent_domain", parent_domain);
			    		
			    		db.save(invObj);
			    		db.commit();
	            
			    		reader.addCount(INVOICE_HISTORY);
			    	}
			    }
			    catch(Exception e)
			    {
			    	ixTypeUtil.trace("Exception occured in ixStatement::importInvoice()",e);
			    	throw e;
			    }
			    
			    return id;
			  }
	  
	  /**
	   * Reads the current counter for the name from usm_lastid, then increments it by one and
	   * returns the value read; a row holding 100 returns 100 and leaves 101. Returns -1 when no
	   * row exists for the name or when an error occurs, which is only logged. The read and the
	   * increment are separate statements, each followed by a commit.
	   */
	  private int getNextObjectID(String name, ixReader reader) throws Exception
	  {
		  int id = -1;
		  try
		  {
			  CommonDB db = CommonDB.getDB();
			  String query = "select id from usm_lastid where name = '"+ name + "'";
			  Iterator itr = db.executeQuery(query);
			  db.commit();
			  
			  if(itr.hasNext())
			  {
				  DBObject Obj = (DBObject)itr.next();
				  id = Obj.getInteger("id");
				  
				  String where = " where name = '" + name + "'";
				  db.executeUpdate("update usm_lastid set id=id+" + 1 + where);
				  db.commit();
			
			  }
		  }
		  catch(Exception e)
		  {
			  reader.error("Exception occured in ixStatement::getNextObjectID() ==> " + e.getMessage());
		  }
		  return id;
	  }
	  
	  // Keeps the domain if the tenant exists, otherwise maps it to the service provider.
	  private String isDomainChanged(ixReader reader, String domain) throws Exception
		{
			// If the lookup throws, or the service provider is null so getTenantID throws, the
			// error is logged and the original domain is returned unchanged.
			try
			{
				Tenant tenant = TenantHelper.getTenant(domain);

				if(tenant != null)
				{
					return domain;
				}
				else 
				{
					tenant = TenantHelper.getServiceProvider();
					domain = tenant.getTenantID();
					return domain;
				}
			}
			catch(Exception e)
			{
				reader.error("Exception occured in ixStatement::isDomainChanged() ==> "+e.getMessage());
			}
			return domain;
		}
	  /**
	   * Finds the local account_no for an exported account by its label within the tenant, falling
	   * back to the service provider tenant when the domain is unknown, as isDomainChanged does.
	   * Single quotes are doubled before the values are embedded in the SQL, and a null label or
	   * tenant is appended as the text null. Returns the first match, or null when none is found
	   * or an error is logged.
	   */
	  private String getAccountId(Properties Prop, IDataSource db, ixReader reader)
			    throws Exception
			  {
			    StringBuffer query = new StringBuffer();
			    String accntLabel = null;
			    String tenant_id = null;
			    String AccntId = null;
			    try
			    {
			      accntLabel = Prop.getProperty("account_label");
			      tenant_id = Prop.getProperty("domain");
			      
			      Tenant tenant = TenantHelper.getTenant(tenant_id);
		          if (tenant == null)
		          {
		            tenant = TenantHelper.getServiceProvider();
		            tenant_id = tenant.getTenantID();
		          }
			      String safeLabel = accntLabel == null ? null : accntLabel.replace("'", "''");
			      query.append("select account_no from usm_billing_account where account_label = '").append(safeLabel);
			      String quotedTenant = tenant_id == null ? null : tenant_id.replace("'", "''");
			      query.append("' and domain = '").append(quotedTenant).append("'");
			      
			      Iterator Itr = db.executeQuery(query.toString());
			      
			      if(Itr.hasNext())
			      {
			        DBObject accntObj = (DBObject)Itr.next();
			        AccntId = accntObj.getString("account_no");
			      }
			    }
			    catch(Exception e)
			    {
			      reader.error("Exception occured in ixStatement::getAccountId() ==> "+e.getMessage());
			    }
			    
			    return AccntId;
			  }
			  
			  /**
			   * Exports usm_statement rows whose domain or parent_domain equals the given domain;
			   * with no domain an empty filter string is passed. Each statement becomes one
			   * "statement" element built by exportStatement. The export record's num_records
			   * comes from util.getCount(), and the per-type counts are logged in the finally
			   * block even after a failure.
			   */
			  public IXUtilReport exportFile(Map props)
			  {
			    IDataSource db = null;
			    ixWriter util = null;
			    try
			    {
			      props.put("format", "XML");
			      util = new ixWriter();
			      util.initialize("IXSTMT0000", props);
			      
			      String domain = (String)props.get("domain");
			      
			      BillingManager.connect(domain);
			      db = BillingManager.getBillingDB(domain);
			      
			      StringBuffer sql = new StringBuffer();
			      if ((domain != null) && (domain.length() > 0))
			      {
			        String quotedDomain = domain.replace("'", "''");
			        sql.append("domain='").append(quotedDomain).append("'");
			        sql.append(" or parent_domain = '").append(quotedDomain).append("'");
			      }
			      
			      Iterator iter = db.queryObjects("usm_statement", sql.toString());
			      while (iter.hasNext())
			      {
			        DBObject stmt = (DBObject)iter.next();
			        Vector[] child = exportStatement(util, stmt);
			        // child[0] holds names and child[1] values in matching positions; nested
			        // entries are themselves two-element Vector arrays.
			        util.put(child[0], child[1]);
			        util.export("statement");
			      }
			      
			      db.commit();
			      
		  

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
			      util.critical("Error exporting statements:", ex);
			      if (db != null) {
			        db.rollback();
			      }
			      report = null;
			    }
			    finally
			    {
			      if (util != null) {
			        util.info("Exported statements: " + util.getCount(STATEMENT));
			        util.info("Exported TRANSACTION: " + util.getCount(TRANSACTION));
			        util.info("Exported invoice_history: " + util.getCount(INVOICE_HISTORY));
			        util.release();
			      }
			    }
			    return report;
			  }
			  
			  /**
			   * Copies the statement's fields and values into parallel vectors, so index i of each
			   * belongs together, then appends account_info only for a non-empty account_no and
			   * invoice_history only for a positive id. Every transaction of the statement is
			   * appended under the repeated name "transaction", with its own account_info when the
			   * account lookup succeeds.
			   */
			  private Vector[] exportStatement(ixWriter util, DBObject stmt)
			    throws Exception
			  {
			    util.debug("Exporting Statement '" + stmt.getString("statement_label") + "'...");
			    Iterator itr1 = stmt.fields();
			    Iterator itr2 = stmt.values();
			    Vector fields = new Vector();
			    Vector values = new Vector();
			    while (itr1.hasNext()) {
			      fields.add(itr1.next());
			    }
			    while (itr2.hasNext()) {
			      values.add(itr2.next());
			    }
			    itr2 = itr1 = null;
			    
			    String accnId = stmt.getString("account_no");
			    if((accnId != null) && accnId.length() > 0 )
			    {
			    	Vector[] aVec = getAccountInfo(accnId,util);
			    	fields.addElement("account_info");
			    	values.addElement(aVec);
			    }
			    int invoice_historyId = stmt.getInteger("invoice_history_id");
			    
			    if(invoice_historyId > 0)
			    {
			    	Vector[] invoiceVec = exportInvoiceHistory(invoice_historyId, util);
			    	fields.addElement("invoice_history");
			    	values.addElement(invoiceVec);
		            
			    	util.addCount(INVOICE_HISTORY);
			    }
			    // The array holds the same fields and values vectors, so transaction entries
			    // appended below are still part of the returned result.
			    Vector[] xml = new Vector[2];
			    xml[0] = fields;
			    xml[1] = values;
			    
			    Vector txns = Transaction.getTransactionsByStmtID(stmt.getInteger("statement_id"));
			    Transaction txn =null;
			    for(int i = 0; i< txns.size(); i++)
			    {
			    	txn = (Transaction)txns.elementAt(i);
			    	
			    	String acctId = txn.getAccountNo();
			    	Vector[] acctVec = getAccountInfo(acctId,util);
			    	
			    	itr1 = txn.fields();
			    	itr2 = txn.values();
			    	
			    	Vector tFields = new Vector();
			    	Vector tValues = new Vector();
			    	
			    	while(itr1.hasNext())
			    	{
			    		tFields.add(itr1.next());
			    	}
				    
		            
			    	while(itr2.hasNext())
			    	{
			    		tValues.add(itr2.next());
			    	}
			    	
			    	
			    	if(acctVec != null)
			    	{
			    		tFields.addElement("account_info");
			    		tValues.addElement(acctVec);
			    	}
			    	
			    	Vector[] child = {tFields,tValues};
			    	
			    	 fields.addElement("transaction");
			         values.addElement(child);
			         util.addCount(TRANSACTION);
			         
			    }
			    util.addCount(STATEMENT);
			    
			    return xml;
			  }
			  
			  /**
			   * Returns the invoice history row as a names/values pair, or null when the row is
			   * missing or an error was logged.
			   */
			  private Vector[] exportInvoiceHistory(int id, ixWriter writer) throws Exception
			  {

			    Vector field = null;
			    Vector value = null;
			    Vector[] accVec = null;
			    try{
			    	com.ca.usm.datasource.IDataSource db = com.ca.usm.billing.BillingManager.getBillingDB("");
			    	
			    	com.ca.usm.datasource.DBObject invoiceObj = (com.ca.usm.datasource.DBObject) 
			    	db.getObject("usm_invoice_history",id);
			    	
			    	
			    	if(invoiceObj != null)
			    	{
			    		field = getExportFields(invoiceObj);
			    		value = getExportValues(invoiceObj);
			    		
			    		accVec = new Vector[2];
			    		accVec[0] = field;
			    		accVec[1] = value;
			    	}
			    }
			    catch(Exception e)
			    {
			    	writer.error("Exception occured in ixStatement::exportInvoiceHistory() ==> "+e.getMessage());
			    }
			    
			    return accVec;
			  }
			  
			  /**
			   * Exports only account_label and domain, the two keys getAccountId uses on import to
			   * find the matching local account; returns null when the account does not exist or
			   * the lookup fails.
			   */
			  private Vector[] getAccountInfo(String AccntId,ixWriter writer) throws Exception
			  {
			    Vector field = new Vector();
			    Vector value = new Vector();
			    Vector[] accVec = null;
			    
			    try
			    {
			      IDataSource db = BillingManager.getBillingDB("");
			      DBObject accntObj = (DBObject)db.getObject("usm_billing_account", AccntId);
			      if(accntObj != null)
			      {
			        field.addElement("account_label");
			        value.addElement(accntObj.getString("account_label"));
			        field.addElement("domain");
			        value.addElement(accntObj.getString("domain"));
			        
			        accVec = new Vector[2];
			        accVec[0] = field;
			        accVec[1] = value;
			      }
			    }
			    catch(Exception e)
			    {
			      writer.error("Exception occured in ixStatement::getAccountInfo() ==> "+e.getMessage());
			    }
			    return accVec;
			  }
			 

			  /**
			   * Names are collected in the object's iteration order and are paired by position
			   * with getExportValues.
			   */
			  private Vector getExportFields(DBObject Obj)
			  {
			    Iterator fldItr = null;
			    Vector fieldsVec = new Vector();
			    fldItr = Obj.fields();
			    while(fldItr.hasNext())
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
			    while(valuesItr.hasNext())
			    {
			      valuesVec.addElement(valuesItr.next());
			    }
			    return valuesVec;
			  }

}
