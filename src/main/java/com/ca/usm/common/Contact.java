package com.ca.usm.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;

import java.io.InvalidObjectException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * One row of usm_contact. Every field is stored through put and read through getString, keyed by
 * its column name.
 */
public class Contact extends DBObject {
	private static final Log log = LogFactory.getLog(Contact.class);

	public static final String TABLE_NAME = "usm_contact";
	protected static final String FLD_CONTACT_ID = "contact_id";
	protected static final String FLD_COMMENT = "comments";
	protected static final String FLD_DEPARTMENT = "department";
	protected static final String FLD_EMAIL = "email";
	protected static final String FLD_FAX = "fax";
	protected static final String FLD_NAME = "name";
	protected static final String FLD_TELEPHONE = "telephone";
	protected static final String FLD_TITLE = "title";
	protected static final String FLD_ACCOUNT_ID = "account_id";
	protected static final String FLD_TENANT_ID = "tenant_id";

	/** contact id*/
	protected String m_id = null;
	/** contact name*/
	protected static String m_name = null;

	
	/**
	 * constructor
	 */
	public Contact() {
		super(TABLE_NAME);
	}

	/**
	 * get primary keys
	 */
	public String[] getPrimaryKeys () {
		// Must name the same column as FLD_CONTACT_ID, because save fills that column when it is
		// blank.
		String[] keys =	{
			"contact_id"
		};
		return keys;
	}

	/**
	 * save the contact details
	 */
	public void save() throws Exception {

		log.trace("In Save for Contact:");
		final String EXCP_SAVE_CONT = "Could not save Contact: ";

		String id = "";
		CommonDB db = null;

		try {

			id = getContactID();
			db = CommonDB.getDB();

			// getContactID returns "" rather than null when the field is unset, so an unsaved
			// contact gets a new UUID here before it is stored.
			if (id == null || id.length() <= 0) {
				id = new UUID().toString();
				setContactID (id);
			}

			m_id = id;

			this.isModified();
			// The save and the commit share one try block, so a failure in either one rolls back,
			// provided the database handle was obtained.
			db.save(this);
			db.commit();
		} catch (Exception exp) {
			if (db != null)
				db.rollback();

			log.error(EXCP_SAVE_CONT + id);
			// Callers get a plain Exception that carries only the message of the original
			// exception.
			throw new Exception(exp.getMessage());
		}
	}

	/**
	 * pre persist
	 */
	protected IDataObject prePersist() throws Exception {
		return super.prePersist();
	}

	/**
	 * destroy the object
	 */
	public void destroy() throws Exception {

		log.trace("In Contact.destroy, contactID:" + getContactID());
		final String EXCP_DEL_CONT = "Could not destroy contact, contactID: ";

		try {
			CommonDB	db		= CommonDB.getDB();
			db.destroy (this);
		} catch (Exception exp) {
			log.error(EXCP_DEL_CONT + getContactID());
			throw new Exception(exp.getMessage());
		}
	}
	
	/**
	 * to check whether contact exists or not
	 * @param contactID - contact id
	 * @return boolean - isContactExist
	 */	
	public static boolean isContactExist(String contactID) {		
		log.trace("In Contact.isContactExist, contactID:"+contactID);
  	Contact conObj = null;  
  	// A null or empty id returns false without touching the database. A lookup error is logged and
  	// also reported as false.
  	if(contactID != null && contactID.length() >0) {
	  	try {  
	  		CommonDB db  = CommonDB.getDB();
	  		conObj = (Contact) db.getObject(TABLE_NAME,contactID);  
	  	} catch (Exception ex) {
	  		log.error("Error occured Contact.isContactExist.contactID:"+contactID,ex);	
	  	}
	  	if(conObj != null) {  
	  		return true;  
	  	} 	
  	} 	
  	return false; 	
  }
	
	/**
	 * Returns the first matching row, or null when nothing matches or the query fails. The commit
	 * ends the read transaction.
	 */
	public static Contact getContactByAccountID(String accountID) {
		CommonDB db = null;
		Iterator<?> i;
		Contact c = null;
		try {
			db = CommonDB.getDB ();
			// The value is quoted as a SQL literal, so it passes through escapeQuotes first.
			String where = FLD_ACCOUNT_ID + " = '" + escapeQuotes(accountID) + "'";
			i = db.queryObjects(TABLE_NAME, where);
			if (i.hasNext()) {
				c = (Contact) i.next();
			}
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("Error in getContactByAccountID: " + accountID, e);
		}
		return c;
	}
	
	public static Contact getContactByTenantID(String tenantID) {
		CommonDB db = null;
		Iterator<?> i;
		Contact c = null;
		try {
			db = CommonDB.getDB ();
			String where = FLD_TENANT_ID + " = '" + escapeQuotes(tenantID) + "'";
			i = db.queryObjects(TABLE_NAME, where);
			if (i.hasNext()) {
				c = (Contact) i.next();
			}
			db.commit();
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("Error in getContactByAccountID: " + tenantID, e);
		}
		return c;
	}
	
	/*
	 * GET methods
	 */
	
	/**
	 * get contact id
	 * @return String - contact id
	 */
	public String getContactID() {
		// Defaults to "" when unset.
		m_id = getString(FLD_CONTACT_ID,"");
		return m_id;
	}

	/**
	 * get comments
	 * @return String - comments
	 */
	public String getComment() {
		return getString(FLD_COMMENT);
	}

	/**
	 * get department
	 * @return String - department
	 */
	public String getDepartment() {
		return getString(FLD_DEPARTMENT);
	}

	/**
	 * get email
	 * @return String - email
	 */
	public String getEmail() {
		return getString(FLD_EMAIL);
	}

	/**
	 * get fax number
	 * @return String - fax number
	 */
	public String getFax() {
		return getString(FLD_FAX);
	}

	/**
	 * get contact name
	 * @return String - contact name
	 */
	public String getName() {
		return getString(FLD_NAME);
	}

	/**
	 * get telephone
	 * @return String - telephone
	 */
	public String getTelephone()
	{
		return getString(FLD_TELEPHONE);
	} 
 
	/**
	 * get title
	 * @return String - title
	 */
	public String getTitle()
	{
		return getString(FLD_TITLE);
	}
	
	/**
	 * get the account id
	 * @return String - account id
	 */
	public String getAccountID() {
		return getString(FLD_ACCOUNT_ID);
	}
	
	/**
	 * get the tenant id
	 * @return String - tenant id
	 */
	public String getTenantID() {
		return getString(FLD_TENANT_ID);
	}

	/*
	 * SET methods
	 */
	
	/**
	 * set contact id
	 * @param contactID - contact id 
	 */
	public void setContactID(String contactID) {
		put(FLD_CONTACT_ID, contactID);
	}

	/**
	 * set comment
	 * @param comment - comment description
	 */
	public void setComment(String comment) {
		put(FLD_COMMENT, comment); }

	/**
	 * set department
	 * @param department - department
	 */
	public void setDepartment(String department) {
		put(FLD_DEPARTMENT, department); }

	/**
	 * set email
	 * @param email - email
	 */
	public void setEmail(String email) {
		put(FLD_EMAIL, email); }

	/**
	 * set fax
	 * @param fax - fax number
	 */
	public void setFax(String fax) {
		put(FLD_FAX, fax); }

	/**
	 * set contact name
	 * @param name - contact name
	 */
	public void setName(String name) {
		put(FLD_NAME, name); }

	/**
	 * set telephone
	 * @param telephone - telephone
	 */
	public void setTelephone(String telephone) {
		put(FLD_TELEPHONE, telephone); }

	/**
	 * set title
	 * @param title - title
	 */
	public void setTitle(String title) {
		put(FLD_TITLE, title); }
	
	/**
	 * set the account id
	 * @param accountID - account id
	 */
	public void setAccountID(String accountID) {
	 	put(FLD_ACCOUNT_ID, accountID); }
	
	/**
	 * set the tenant id
	 * @param tenantID - tenant id
	 */
	public void setTenantID(String tenantID) {
	 	put(FLD_TENANT_ID, tenantID); }
	
	/**
	 * get the contact object
	 * @param contactID - contact id
	 * @return Contact - contact object
	 */
	public static Contact getContact (String contactID)
  {
		log.trace("In Contact.getContact, contactID = " + contactID);

		Contact conObj = null;

  	try
  	{
  		CommonDB db = CommonDB.getDB();		
	  	// Returns null both when no row exists and when the lookup throws.
	  	conObj = (Contact) db.getObject(TABLE_NAME, contactID);
  	}	catch (Exception ex) {
  			log.error("Error occured Contact.getContact contactID:"+contactID,ex);
   		return null;
  	}
		return conObj;
  }
	
	/**
	 * gets the contact object for the specified name
	 * @param name - contact name to query
	 * @return Contact - contact object
	 */
	public static Contact getContactByName (String name)
  {
		log.trace("In Contact.getContactByName name:"+name);

		Contact conObj = null;

  	try
  	{
  		CommonDB db = CommonDB.getDB();

  		// Exact, case-as-stored match on name. Only the first row is returned.
  		String sql = "select * from "+TABLE_NAME+" where name = '"+ escapeQuotes(name) +"'";
  		
			Iterator<?> iter = db.executeQuery(sql);

			if (iter.hasNext())
	  	{
	  		conObj = (Contact) iter.next();
	  	}
  	}	catch (Exception ex) {
  		log.error("Error occured Contact.getContactByName, name:"+name,ex);
   		return null;
  	}

		return conObj;
  }

	/**
	 * execute query and get the results
	 * @param whereExp - where clause
	 * @return Iterator - contact iterator 
	 */
	public static Iterator<?> query(String whereExp) 
  throws Exception
  {
		// A null field list makes the query select every column.
		return query (null,whereExp);
  }

	/**
	 * executes query and get the results
	 * @param fields - list of fields
	 * @param whereExp - where clause
	 * @return Iterator - contact iterator
	 */
	public static Iterator<?> query(Vector<?> fields, String whereExp)
		throws Exception
	{
		log.trace("In Contact.query");

		Iterator<?>	iter = null;
		CommonDB db	 = CommonDB.getDB();
		StringBuffer flds = new StringBuffer();

		if (whereExp == null || whereExp.length() == 0)
			whereExp = "";

		if (fields == null || fields.size() == 0)
		{
			// The trailing space keeps "*" apart from the "from" appended below.
			flds.append("*" + " ");
		}
		else
		{
			boolean first = true;
			for (Enumeration<?> e = fields.elements(); e.hasMoreElements(); )
			{
				if (!first) flds.append(", ");
				flds.append (e.nextElement());
				first = false;
			}
		}

		// whereExp is inserted verbatim, without escaping. The caller must pass a well-formed
		// condition.
		String sql = "select " + flds.toString() +
			"from " + TABLE_NAME + (whereExp.length() == 0 ? "" : " where " + whereExp);

		iter = db.executeQuery (sql);
		return iter;
	}
	  
	/**
	 * get associated contact details
	 * @param tenantID - tenant id
	 * @param accountID - account id
	 * @return Iterator - contact iterator
	 */
	public static Iterator<?> getAssociatedContacts(String tenantID,String accountID)
  {
		log.trace("In Contact.getAssociatedContacts for tenant:"+tenantID);
    try {
    	CommonDB db = CommonDB.getDB();		
    
  		StringBuffer sql = new StringBuffer("select * from ");
    	sql.append(TABLE_NAME).append(" where "+FLD_TENANT_ID+" = '");
    	sql.append(escapeQuotes(tenantID)).append("'");
    	// With a null accountID the account condition is dropped, and every contact of the tenant
    	// is returned.
    	if(accountID != null)
    		sql.append(" and "+FLD_ACCOUNT_ID+" = '").append(escapeQuotes(accountID)).append("'");
    	
    	return db.executeQuery(sql.toString());
  	} catch (Exception ex) {
  		log.error("Error occured Contact.getAssociatedContacts, for tenant:"+tenantID,ex); 
  	}
		// Reached only when the query throws.
		return null;
  }

	/**
	 * doubles single quotes so the value can be used inside a quoted SQL literal
	 * @param value - value to escape, may be null
	 * @return String - escaped value, or null
	 */
	private static String escapeQuotes(String value) {
		// Doubling quotes keeps the value inside one SQL literal, e.g. a'b becomes a''b.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * import properties from file
	 * @param data - data  to be imported
	 */
	public void importData(Properties data) throws Exception {

		String value = data.getProperty("name");
		// The name is set before the check, so the object keeps the empty name even when import
		// fails.
		setName(value);

		// name is mandatory; an empty value rejects the import.
		if (value == null || value.length() == 0)
			throw new InvalidObjectException("contact/name not defined");

		// These fields are optional; a property that is absent is stored as null.
		setTitle(data.getProperty("title"));
		setDepartment(data.getProperty("department"));
		setTelephone(data.getProperty("telephone"));
		setFax(data.getProperty("fax"));
		setEmail(data.getProperty("email"));
		setComment(data.getProperty("comment"));

		value = data.getProperty("tenant_id");
		setTenantID(value);

		// tenant_id is mandatory, like name.
		if (value == null || value.length() == 0)
			throw new InvalidObjectException("contact/tenant_id not defined");
	}	
}
