/*
 * Imports and exports accounts, with their billing accounts, account-user links, account domains,
 * contact and location, as XML through the ix reader and writer. On import, importData hands each
 * record to importAccount. importAccount skips a record whose name and tenant already match a
 * stored account, and pulls the child data out of the properties. It saves the location and
 * contact first so their UUIDs can go on the account row, then saves the account and each child
 * under the new account id. On export, exportFile selects accounts whose status is not 0, limited
 * to one tenant when a domain is given. exportAccount flattens each account and its children into
 * parallel field and value vectors for the writer.
 */
package com.ca.usm.ix.common;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements ix import or export of USM Accounts.
 * <p>
 *
 * Usage: ix [-c config_file] -ex/im account [options]
 *               [-format xml] [-domain id]...
 */
public class ixAccount
    extends ixPlugin
{


  /**
   * Used only by getAccountId to log query failures.
   */
  private static final Log log = LogFactory.getLog(ixAccount.class);

    // transaction names
  private String BILLING_ACCOUNT = "billing_account";
  /**
   * These names are counter keys for the reader's and writer's addCount and getCount.
   * BILLING_ACCOUNT and ACCOUNT_DOMAIN are also child element names, but user links are read from
   * "account_user" and counted under "user_account".
   */
  private String USER_ACCOUNT = "user_account";
  private String ACCOUNT_DOMAIN = "account_domain";
  private String ACCOUNT = "account";


  /**
   * Returns extra usage text for command codes 0 and 1, and passes any other code to the base
   * plugin.
   */
  public String getParamHelp(int cmd)
  {
    switch (cmd)
  {
  case 0:
    return "[-format xml] [-domain id]";
  case 1:
    return "[-domain id]";
  default:
    return super.getParamHelp(cmd);
  }
  }

    /**
     * Returns the base fields plus the usm_account fields
     */
  public Vector getFields()
  {
    // Appends the account's own field names after the base fields, without removing duplicates.
    Vector fields = super.getFields();
        // Add custom fields
    Account acnt = new Account();
    Iterator itr = acnt.fields();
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

  public IXUtilReport importFile(Map props)
    throws IXException
  {
    checkParams(props);

    ixReader util = null;
    try
  {
    // Overwrites any format in the caller's map, because XML is the only format this plugin reads.
    props.put("format", "XML");

    util = new ixReader();
    util.initialize("IXACT0000", props);

    util.importFile(props, this);

    // These counters are raised by importAccount, once per saved row in each table.
    util.info("Imported accounts: " + util.getCount(ACCOUNT));
    util.info("Imported billing_accounts: " + util.getCount(BILLING_ACCOUNT));
    util.info("Imported link_account_user: " + util.getCount(USER_ACCOUNT));
    util.info("Imported account domain: " + util.getCount(ACCOUNT_DOMAIN));


  }
    catch (Exception ex)
  {
    util.critical("Error importing accounts", ex);
    // report is an inherited field; setting it to null tells the caller the import failed.
    report = null;
  }
  finally
  {
    if (util != null)
      util.release();
  }

  return report;
  }

  public void importData(ixReader util)
    throws Exception
  {
    try
  {
    // Verification is turned off before the data is read.
    util.skipVerification();

    // The top-level record is imported with no parent account.
    importAccount(util, null, util.getData(null));

  }
    catch (Exception ex)
  {
    // The error is traced and not rethrown, so importFile still logs its counts and returns.
    ixTypeUtil.trace("Error occured in ixAccount::importData()", ex);
  }
  }

  /**
   * True when TenantHelper finds a tenant for the id; lookup exceptions reach the caller.
   */
  private boolean iSValidDomain(String entered_domain)
    throws Exception
  {
    Tenant tenant = com.ca.usm.domain.tenant.service.TenantHelper.getTenant(entered_domain);
    if(tenant != null)
  return true;
    else
  return false;
  }

  /**
   * Returns false both when no account has this id and when the lookup throws; the second case is
   * also reported on the reader.
   */
  private boolean isSPAccountExist(String accntId, ixReader reader)
    throws Exception
  {
    try
  {
    Account account = Account.getAccount(accntId);
    if (account != null)
      return true;
    else
      return false;
  }
    catch (Exception e)
  {
    reader.error("Exception occured in ixAccount::isSPAccountExist() ==> " + e.getMessage());
    return false;
  }
  }

  /**
   * Stores each property on Obj as the type that the column metadata of Obj's table gives for that
   * field. DATE values are parsed as MM/dd/yyyy HH:mm:ss in GMT, INT and FLOAT are parsed as
   * numbers, and VARCHAR and BYTE stay strings. UNKNOWN and any other type code leave the field
   * unset. For example, "3" in an INT column is stored as Integer 3. A parse failure is traced and
   * rethrown, and the fields put before it stay on Obj.
   */
  private void populateImportingObject(Properties data, DBObject Obj)
    throws Exception
  {
    Enumeration keyEnum = null;
    String table = null;
    String fieldName = null;
    String fieldValue = null;
    // A fresh reader is used only for the metadata lookup and the unknown-type message.
    ixReader reader = new ixReader();

    try
  {
    keyEnum = data.keys();

    table = Obj.getDataClass();

    while (keyEnum.hasMoreElements())
      {
        fieldName = (String) keyEnum.nextElement();

        fieldValue = data.getProperty(fieldName);

        // getProperty returns null for values that are not strings, so nested child Properties
        // such as location and contact are skipped here along with empty values.
        if (fieldValue == null || fieldValue.length() == 0)

      continue;
        int dataType = ixTypeUtil.getMetaDataType(fieldName, table, reader);
        if (dataType == ixTypeUtil.DATE)
    {
      CADate date = new CADate(fieldValue, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
      Obj.put(fieldName, date);
    }
        else if (dataType == ixTypeUtil.VARCHAR)
    {
      Obj.put(fieldName, fieldValue);
    }
        else if (dataType == ixTypeUtil.INT)
    {
      Obj.put(fieldName, Integer.parseInt(fieldValue));
    }
        else if (dataType == ixTypeUtil.FLOAT)
    {
      Obj.put(fieldName, Double.parseDouble(fieldValue));
    }
        else if (dataType == ixTypeUtil.BYTE)
    {
      Obj.put(fieldName, fieldValue);
    }
        else if (dataType == ixTypeUtil.UNKNOWN)
    {
      reader.info("parsing Error: Unknown type is found in ixAccount::populateImportingObject()");
    }

      }
  }
    catch (Exception e)
  {
    ixTypeUtil.trace("Exception occured in ixAccount::populateImportingObject()", e);
    throw e;
  }
  }

  /**
   * Imports one account record and its children, saving and committing each row separately. A
   * failure on one child is traced and the loop moves to the next element.
   */
  private void importAccount(ixReader util, Account parent, Properties data)
    throws Exception
  {
    String ACCTID = null;
    String ACCTNAME = null;
    String TENANTID = null;
    // An incoming id equal to this, ignoring case, is skipped when an account with that id already
    // exists.
    final String DOMAIN_ACCTID = "spadmin";
    byte[] loc_uuid = null;

    if (data == null)
  return;

    String domain = util.getDomain();
    // The domain is checked only when one was given; the exception that follows ends this record,
    // and importData catches it.
    if (domain != null && domain.length() > 0)
  if (!iSValidDomain(domain))
      {
        util.error("The entered domain is not found, Please enter a valid domain.");
        throw new Exception("The entered domain is invalid, please enter a valid domain");
      }

    DBObject acnt = new DBObject("usm_account");

    ACCTID = data.getProperty("account_id");
    ACCTNAME = data.getProperty("name");
    TENANTID = data.getProperty("tenant_id");
    IDataSource db = BillingManager.getBillingDB("");

    boolean status_getAccountId = false;
    Vector vecArgs = new Vector();
    vecArgs.add(ACCTNAME);
    vecArgs.add(TENANTID);
    // The arguments follow the query's order, name then tenant_id. A match means the account
    // already exists, and the whole record, children included, is skipped.
    status_getAccountId = getAccountId(vecArgs);

    if(!status_getAccountId)
    {
    if (ACCTID.equalsIgnoreCase(DOMAIN_ACCTID))
  if (isSPAccountExist(ACCTID, util))
      {
        return;
      }

    // Each child list is read before its key is removed, so the children are kept for the loops
    // below while populateImportingObject never sees them.
    Enumeration billEnum = ixReader.getChildData(data, BILLING_ACCOUNT);
    if (billEnum != null)
  data.remove("billing_account");

    Enumeration userEnum = ixReader.getChildData(data, "account_user");
    if (userEnum != null)
  data.remove("account_user");

    Enumeration domainEnum = ixReader.getChildData(data, ACCOUNT_DOMAIN);
    if (domainEnum != null)
  { util.info("domainEnum is not null");
    data.remove(ACCOUNT_DOMAIN);
  }

    populateImportingObject(data, acnt);
    String acntID =null;

    boolean isLocationSave = false;
    // Used as the sentinel: importAccountContact reports "false" when no contact was saved or
    // found.
    String status_import_account_contact = "false";

    // This UUID is used for a newly saved contact; importAccountContact substitutes an existing
    // contact's UUID when the userid already has one.
    byte[] con_byte = Util.getUUID();

    try
  {
           // locationImport
    loc_uuid = Util.getUUID();

    // The location must be saved before the account so that its UUID can be stored on the account
    // row; it is linked only when the save succeeded.
    isLocationSave = importAccountLocation(db, data, loc_uuid, util);

    if (isLocationSave)
    {
            // populate account with locationUid
      acnt.put("location_uuid", loc_uuid);
    }

    Hashtable ht = (Hashtable) importAccountContact(db, data, con_byte, util);

    // A status other than "false" means a contact was saved or matched, so its UUID is linked to
    // the account.
    if (!status_import_account_contact.equalsIgnoreCase((String)ht.get("status")))
    {
      util.info("add contact ");
      acnt.put("contact_uuid", ht.get("contactUUID"));
      util.info("after adding contact ");
    }

    // The key is generated by ixTypeUtil rather than taken from the incoming account_id. It is
    // declared as the primary key and stored as a string.
    int id = ixTypeUtil.getNextObjectID("account_id");
    util.info("account_id = " + id);
    String[] key = new String[]
        {"account_id"};
    acnt.setPrimaryKeys(key);
    acnt.put("account_id", Integer.toString(id));

    db.save(acnt);
    db.commit();
    // If any step in this block throws, the error is traced and acntID stays null, and the child
    // loops below still run.
    acntID = acnt.getString("account_id");
    util.addCount(ACCOUNT);
  }
    catch (Exception e)
  {
    ixTypeUtil.trace("0001 ERROR: Exception occured in ixAccount::importAccount()", e);
  }
    Properties cData = null;
        //import billingaccount
    while (billEnum != null && billEnum.hasMoreElements())
  {
    // Elements that are not Properties are ignored.
    Object obj = billEnum.nextElement();
    if (obj instanceof Properties)
        {
          cData = (Properties) obj;
          try
      {
        DBObject bAcctObj = new DBObject("usm_billing_account");
        populateImportingObject(cData, bAcctObj);
        // Each billing account is tied to the new account through account_no.
        bAcctObj.put("account_no", acntID);

              // verify parent_domain is changed or not
        String p_domain = bAcctObj.getString("parent_domain");
              // check isDomainChanged
        p_domain = isDomainChanged(p_domain);
        bAcctObj.put("parent_domain", p_domain);

              // verify domain is changed or not
        String tenantName = bAcctObj.getString("domain");
              // check isDomainChanged
        tenantName = isDomainChanged(tenantName);
        bAcctObj.put("domain", tenantName);

        db.save(bAcctObj);
        db.commit();
        util.addCount(BILLING_ACCOUNT);
      }
          catch (Exception e)
      {
        ixTypeUtil.trace("0002 Error: Exception occured in ixAccount::importAccount()", e);
      }
        }
  }
        //   import linkAccountUser
    while (userEnum != null && userEnum.hasMoreElements())
  {

    cData = (Properties) userEnum.nextElement();
    if (cData instanceof Properties)
        {
          try
      {
        DBObject userObj = new DBObject("usm_link_account_user");
        userObj.put("account_id", acntID);

        userObj.put("user_id", cData.get("user_id"));
        // type must be numeric text; a missing or non-numeric value throws, the error is traced,
        // and that link is not saved.
        userObj.put("type", Integer.parseInt((String)cData.get("type")));

        db.save(userObj);
        db.commit();
        util.addCount(USER_ACCOUNT);
      }
          catch (Exception e)
      {
        ixTypeUtil.trace("0003 Error: saving link_account_user occured in ixAccount::importAccount()", e);

      }

        }
  }
        //import account_domain
    while (domainEnum != null && domainEnum.hasMoreElements())
  {
    try
      {
        // The cast sits inside the try, so a non-Properties element is traced and skipped.
        cData = (Properties) domainEnum.nextElement();

        DBObject acctDomain = new DBObject("usm_account_domain");
        // Field types come from the metadata of usm_account_domain.
        populateImportingObject(cData, acctDomain);

        acctDomain.put("account_no", acntID);

        db.save(acctDomain);
        db.commit();
        util.addCount(ACCOUNT_DOMAIN);
      }
    catch (Exception e)
      {
        ixTypeUtil.trace("0004 Error: saving account_domain in ixAccount::importAccount()", e);
      }
  }
    }
  }

  /**
   * Expects vecArgs to hold the name and then the tenant id. Returns true when the query yields at
   * least one row. A failure in the query itself is logged and rolled back and counts as no match,
   * so the import goes ahead.
   */
  private boolean getAccountId(Vector vecArgs)
    throws Exception
  {
    try
  {
    CommonDB cdb = null;
    Iterator itr = null;

    String sql = "select account_id from usm_account where name = ? and tenant_id = ?";
    try
      {
        cdb = CommonDB.getDB();
        itr = cdb.executeQuery(sql, vecArgs);
        cdb.commit();
      }
    catch (Exception e)
      {
        if(cdb != null)
    cdb.rollback();
        log.error("IXACCOUNT001:", e);
      }
    if (itr != null && itr.hasNext())
      return true;
    else
      return false;
  }
    catch (Exception e)
  {
    log.error("IXACCOUNT002 - ", e);
    throw e;
  }
  }

  /**
   * Saves the nested "location" properties as a new ca_location row under the given uuid. Returns
   * false when there is no location, when conversion gives no object, or on any error, which is
   * rolled back and reported as critical.
   */
  private boolean importAccountLocation(IDataSource db, Properties data, byte[] uuid, ixReader reader)
    throws Exception
  {
    Properties Loc_Prop = null;
    try
  {
    Object Obj = data.get("location");
    if (Obj == null)
      return false;

    Loc_Prop = (Properties) Obj;
    DBObject locObj = getAccountLocation(Loc_Prop, reader);

        // delete location property from import data
    data.remove("location");

    if (locObj == null)
      return false;

    locObj.put("location_uuid", uuid);
    // The tenant field is dropped before the row is saved.
    locObj.remove("tenant");

    db.save(locObj);
    db.commit();
    return true;
  }
    catch (Exception e)
  {
    if (db != null)
      db.rollback();
    reader.critical("Exception occured in ixTenant::importAccountLocation()", e);
    return false;
  }
  }

  /**
   * Builds a ca_location object from string properties, converting each value by the code that
   * getFieldType returns. For example, state "3" becomes Integer 3, and a name not in
   * getFieldType's lists stays a string. A parse error stops the loop and is reported, and the
   * fields set so far are returned.
   */
  private DBObject getAccountLocation(Properties locProp, ixReader reader)
    throws Exception
  {
    final int VARCHAR = -5;
    final int OTHER_UUID = -4;

    DBObject locObj = new DBObject("ca_location");
    try
  {
    // The incoming location_uuid is dropped so that the caller's fresh UUID is the one saved.
    locProp.remove("location_uuid"); // remove location_uuid from location properties
    Enumeration fieldEnum = locProp.keys();
    while (fieldEnum.hasMoreElements())
      {
        String fieldName = (String) fieldEnum.nextElement();
        String fieldValue = locProp.getProperty(fieldName);
        if (fieldValue == null || fieldValue.length() == 0)
    continue;
        int intValue = getFieldType(fieldName, fieldValue, reader);
        // A non-negative code is the parsed integer value itself, not a type code.
        if (intValue >= 0)
    locObj.put(fieldName, intValue);
        else if (intValue == VARCHAR)
    locObj.put(fieldName, fieldValue);
        else if (intValue == OTHER_UUID)
    {
      byte[] puuid = Util.getUuiDBytes(fieldValue);
      locObj.put(fieldName, puuid);
    }

      }

  }
    catch (Exception e)
  {
    reader.critical("Error in ixAccount::getAccountLocation()", e);
  }

    return locObj;
  }

  /**
   * Returns one int that is either a code or the value. It gives -1 for names whiteByte accepts,
   * the parsed integer for names in Type, and -5 (VARCHAR) for anything else. A listed field with
   * non-numeric text throws NumberFormatException to the caller.
   */
  private int getFieldType(String field, String value, ixReader reader)
  {
      // fields whose values are parsed as integers
    String[] Type =
        {"inactive", "state", "country", "geo_coord_type", "contact_address_flag", "site_id",
              "last_update_date", "version_number", "exclude_registration", "delete_time",
              "location_type_id", "contact_type", "creation_date", "department", "job_title",
              "job_function", "cost_center", "inrdid"
            };

    final int VARCHAR = -5;
    final int UUID = -1;


    // Every field and value is written to the reader's info log.
    reader.info("Field TYPE field = " + field + " *** value = " + value);
    if(whichByte(field, UUID))
   return UUID;
    for (int i = 0; i < Type.length; i++)
  if (field.equalsIgnoreCase(Type[i]))
      {
        return Integer.parseInt(value);
      }

    return VARCHAR;
  }

  /**
   * The result depends only on the field name, matched ignoring case: location_uuid, contact_uuid
   * or one of the listed UUID fields.
   */
  private boolean whichByte(String field, int byteValue)
  {
    final int loc_uuid = -2;
    final int con_uuid = -3;

    String[] type =
        {"primary_contact_uuid", "parent_location_uuid", "company_uuid",
              "organization_uuid", "admin_organization_uuid", "supervision_contact_uuid",
              "parent_location_uuid"
            };

       if (field.equalsIgnoreCase("location_uuid"))
       {
           byteValue = loc_uuid;
           return true;
       }
       if (field.equalsIgnoreCase("contact_uuid"))
       {
           byteValue = con_uuid;
           return true;
       }
       for (int i = 0; i < type.length; i++)
       if (field.equalsIgnoreCase(type[i]))
           return true;

      return false;

  }

  /**
   * Returns a Hashtable whose "status" is "true" or "false" and, on success, whose "contactUUID"
   * holds the contact's UUID bytes. When the userid passes ContactHelper.verifyUserId and a
   * ca_contact row already has that userid, that contact's UUID is returned and nothing is saved.
   * Otherwise the contact is saved under the given uuid. An error rolls back, is reported as
   * critical and gives "false".
   */
  private Object importAccountContact(IDataSource db, Properties data, byte[] uuid, ixReader reader)
    throws Exception
  {
    Properties con_Prop = null;
    Hashtable ht = new Hashtable();
    try
  {
    Object Obj = data.get("contact");
    if (Obj == null)
      {
        ht.put("status", "false");
        return ht;
      }
    // The key is removed so it does not stay in the account's data.
    data.remove("contact"); // removing the account contact property
    con_Prop = (Properties) Obj;

    DBObject conObj = populateAccountContact(con_Prop, reader);
        //  verify the UserId
    String uId = conObj.getString("userid");

    if (conObj != null && ContactHelper.verifyUserId(uId))
      {

        String sql = "select contact_uuid from ca_contact where userid = ?";
        Vector vecUUID = new Vector();
        vecUUID.add(uId);
        CommonDB cdb = null;
        Iterator itr = null;
        cdb = CommonDB.getDB();
        itr = cdb.executeQuery(sql, vecUUID);
        cdb.commit();

        if (itr != null && itr.hasNext())
    {
      DBObject dbObj = (DBObject) itr.next();
      // The stored bytes are turned into a string and back into bytes before being returned.
      String contact_UUID = Util.getUuiDString((byte [])dbObj.get("contact_uuid"));
      uuid = Util.getUuiDBytes(contact_UUID);

      ht.put("status", "true");
      ht.put("contactUUID", uuid);
      return ht;
    }
      }

    reader.info("Contact ************");

    conObj.put("contact_uuid", uuid);
    db.save(conObj);
    db.commit();
    reader.info("Contact Import...");
    ht.put("status", "true");
    ht.put("contactUUID", uuid);
    return ht;
  }
    catch (Exception e)
  {
    if (db != null)
      db.rollback();
    reader.critical("Exception occured in ixTenant::importTenantContact()", e);
    ht.put("status", "false");
    return ht;
  }
  }

  /**
   * Works like getAccountLocation for ca_contact. The incoming contact_uuid and tenant are dropped
   * first, and a parse error is logged at info level only, leaving a partly filled object.
   */
  private DBObject populateAccountContact(Properties conProp, ixReader reader)
    throws Exception
  {
    final int VARCHAR = -5;
    final int OTHER_UUID = -4;

    DBObject conObj = new DBObject("ca_contact");
    try
  {

    conProp.remove("contact_uuid");

    conProp.remove("tenant");

    Enumeration fieldEnum = conProp.keys();
    while (fieldEnum.hasMoreElements())
      {
        String fieldName = (String) fieldEnum.nextElement();
        String fieldValue = conProp.getProperty(fieldName);

        if (fieldValue == null || fieldValue.length() == 0)
    continue;

        int intValue = getFieldType(fieldName, fieldValue, reader);
        if (intValue >= 0)
    conObj.put(fieldName, intValue);
        else if (intValue == VARCHAR)
    conObj.put(fieldName, fieldValue);
        else if (intValue == OTHER_UUID)
    {
      byte[] puuid = Util.getUuiDBytes(fieldValue);
      conObj.put(fieldName, puuid);
    }

      }

  }
    catch (Exception e)
  {
    reader.info("Error in ixAccount::getAccountContact() ==> " + e.getMessage());
  }

    return conObj;
  }

  /**
   * The export-side domain check: a lookup exception is reported as critical on the writer and
   * gives false.
   */
  private boolean isValidDomain(String domain, ixWriter writer)
    throws Exception
  {
    try
  {

    Tenant tenant = com.ca.usm.domain.tenant.service.TenantHelper.getTenant(domain);

    if (tenant != null)
      return true;
    else
      return false;
  }
    catch (Exception e)
  {
    writer.critical("Error in ixAccount::isValidDomain()", e);
    return false;
  }
  }

  /**
   * The tenant is checked before querying. Matching rows are copied into a Vector and an iterator
   * over that copy is returned. The result is null for an unknown tenant or on any error.
   */
  private Iterator getExportAccountInDomain(String domain, ixWriter writer)
    throws Exception
  {
    Iterator acntItr = null;
    CommonDB db = null;
    Vector acntVec = null;
    StringBuffer query = new StringBuffer();

    query.append("select * from usm_account where status != ").append(0);
    try
  {

    Tenant tenant = com.ca.usm.domain.tenant.service.TenantHelper.getTenant(domain);
    if (tenant == null)
      {
        writer.error("The entered domain is invalid, please enter a valid domain.");
        return null;
      }

    query.append(" and tenant_id = ?");
    Vector args = new Vector();
    args.add(domain);
    db = CommonDB.getDB();
    acntItr = db.executeQuery(query.toString(), args);
    db.commit();
    acntVec = new Vector();
    while (acntItr.hasNext())
      acntVec.addElement(acntItr.next());
  }
    catch (Exception e)
  {
    writer.critical("Error in ixAccount::getExportAccountInDomain()", e);
    return null;
  }
    return acntVec.iterator();
  }

  public IXUtilReport exportFile(Map props)
  {


    IDataSource db = null;
    ixWriter util = null;
    try
  {
    // Forced to XML, the same as on import.
    props.put("format", "XML");

    util = new ixWriter();
    util.initialize("IXACT0000", props);

    String domain = (String) props.get("domain");
    if (domain != null && domain.length() > 0)
  if (!isValidDomain(domain, util))
      {
        util.error("The entered domain is not valid, please enter a valid domain again");
        return null;
      }

    // When no domain was given, domain is null here, and the same null is used to connect to the
    // billing database.
    BillingManager.connect(domain);
    db = BillingManager.getBillingDB(domain);

    // Without a domain, this clause is passed as the where clause for all usm_account rows.
    StringBuffer sql = new StringBuffer("status != ").append(0);

    Iterator AcntIter = null;
    if (domain != null && domain.length() != 0)
      AcntIter = getExportAccountInDomain(domain, util);
    else

      AcntIter = db.queryObjects("usm_account", sql.toString());

    while (AcntIter.hasNext())
      {
        DBObject acnt = (DBObject) AcntIter.next();

        // exportAccount returns the field names in slot 0 and the values in slot 1; the writer
        // receives them as one account element.
        Vector[] child = exportAccount(util, acnt);

        util.put(child[0], child[1]);
        util.export("account");
      }

    db.commit();

    DBObject exportObj = ix.getExportRecord(props);
    if (exportObj != null)
      {
        util.debug("Create export record.");
        // num_records is the writer's total count, raised once per account by exportAccount.
        exportObj.put("num_records", util.getCount());
        db.save(exportObj);
      }
    db.commit();
  }
    catch (Exception ex)
  {
    util.critical("Error exporting accounts:", ex);
    if (db != null)
      db.rollback();
    report = null;
  }
    finally
  {
    if (util != null)
      util.release();
  }
    util.info(" Exported accounts: " + util.getCount(ACCOUNT));
    util.info("Exported account domain: " + util.getCount(ACCOUNT_DOMAIN));
    util.info("Exported billing accounts: " + util.getCount(BILLING_ACCOUNT));
    util.info("Exported link_account_user: " + util.getCount(USER_ACCOUNT));

    return report;
  }

  /**
   * Copies the account's fields and values into two vectors in the same order, then appends each
   * child through exportChild under its element name. The billing account is counted once per
   * account, whatever the lookup returns. Only the first account-domain row is exported, while
   * every user link, contact and location row that matches is exported.
   */
  private Vector[] exportAccount(ixWriter util, DBObject acnt)
    throws Exception
  {

    util.debug("Exporting Account '" + acnt.getString("name") + "'...");
    Iterator itr1 = acnt.fields();
    Iterator itr2 = acnt.values();

    Vector fields = new Vector();
    Vector values = new Vector();

    while (itr1.hasNext())
  fields.add(itr1.next());
    while (itr2.hasNext())
  values.add(itr2.next());

    itr1 = null;
    itr2 = null;

    Vector[] xml = new Vector[2];
    xml[0] = fields;
    xml[1] = values;

    String acntid = acnt.getString("account_id");

    BillingAccount bAcc = Account.getAssosciatedBillingAccount(acntid); //exporting bill account
    exportChild(bAcc, "billing_account", fields, values);
    util.addCount(BILLING_ACCOUNT);

        //exports account domain

    CommonDB db = CommonDB.getDB();
    DBObject obj = null;
    // The account id is placed between quotes in the where clause.
    Iterator itr = db.queryObjects("usm_account_domain", "account_no = '" + acntid + "'");
    if (itr.hasNext())
  {
    obj = (DBObject) itr.next();
    exportChild(obj, "account_domain", fields, values);
    util.addCount(ACCOUNT_DOMAIN);
  }

        //exports link account user
    itr = db.queryObjects("usm_link_account_user", "account_id = '" + acntid + "'");
    while (itr.hasNext())
  {
    obj = (DBObject) itr.next();
    exportChild(obj, "account_user", fields, values);
    util.addCount(USER_ACCOUNT);
  }

        // exports account contact
    Object con_uuid = acnt.get("contact_uuid");
    if (con_uuid != null)
        {
          Iterator conItr = getAccountContactInfo(con_uuid, util);
          while (conItr.hasNext())
    {
      DBObject conObj = (DBObject) conItr.next();
      exportChild(conObj, "contact", fields, values);
    }
        }

        // exports account location
    Object locuuid = acnt.get("location_uuid");
    if (locuuid != null)
        {
          Iterator locItr = getAccountLocation(locuuid, util);
          while (locItr.hasNext())
    {
      DBObject locObj = (DBObject) locItr.next();
      exportChild(locObj, "location", fields, values);
    }
        }

    // The total count goes into the export record, and the ACCOUNT counter goes into the summary
    // log.
    util.addCount();
    util.addCount(ACCOUNT);

    return xml;
  }

  /**
   * Converts a string UUID to bytes, or casts a byte array, and queries ca_contact by it. Returns
   * null when the query throws, after a critical report.
   */
  private Iterator getAccountContactInfo(Object uuid, ixWriter writer)
    throws Exception
  {
    IDataSource db = null;
    Iterator conItr = null;

    byte[] conUid = null;

    StringBuffer query = new StringBuffer();
    query.append("select * from ca_contact where contact_uuid = ?");
    ArrayList uuidList = new ArrayList();

    if (uuid instanceof String)
      conUid = Util.getUuiDBytes((String)uuid);
    else
      conUid = (byte[])uuid;

    uuidList.add(conUid);
    try
  {
    db = CommonDB.getDB();
    conItr = db.executeQuery(query.toString(), uuidList);
  }
    catch (Exception e)
  {
    writer.critical("Error in getting tenant contact info in ixTenant::getTenantContactInfo()",
        e);
  }

    return conItr;
  }

  /**
   * Looks up ca_location rows the same way getAccountContactInfo looks up contacts, also returning
   * null on error.
   */
  private Iterator getAccountLocation(Object uuid, ixWriter writer)
    throws Exception
  {
    CommonDB db = null;
    StringBuffer query = new StringBuffer();
    Iterator itr = null;

    byte[] locUid = null;
    try
  {
    query.append("select * from ca_location where location_uuid = ?");
    ArrayList uuidList = new ArrayList();

    if (uuid instanceof String)
      locUid = Util.getUuiDBytes((String)uuid);
    else
      locUid = (byte[])uuid;

    uuidList.add(locUid);

    db = CommonDB.getDB();
    writer.info("starting query");
    itr = db.executeQuery(query.toString(), uuidList);
    writer.info("query ok");

  }
    catch (Exception e)
  {
    writer.critical("Error in ixTenant::getTenantLocation()", e);
  }
    return itr;
  }

  /**
   * Returns the domain unchanged when it names an existing tenant, and otherwise the service
   * provider's tenant id. For example, a billing account with domain "t1" where no tenant "t1"
   * exists gets the service provider's id. On a lookup error the input comes back unchanged.
   */
  private String isDomainChanged(String domain) throws Exception
   {
   try
   {

       Tenant tenant = com.ca.usm.domain.tenant.service.TenantHelper.getTenant(domain);

       if (tenant != null) {
          return domain;
       }
       else {

          tenant = com.ca.usm.domain.tenant.service.TenantHelper.getServiceProvider();
          domain = tenant.getTenantID();

          return domain;
         }
       }
       catch(Exception e)
       {
         ixTypeUtil.trace("Exception occured in ixStatement::isDomainChanged()", e);
         return domain;
       }
   }
};
