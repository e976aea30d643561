package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.SubscriptionBillAdvance;
import com.ca.usm.billing.ServiceManager.SubscriptionDateDifferential;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.SubscriptionMgmt;
import com.ca.usm.billing.ServiceManager.SubscriptionSuspension;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CSubscriptionMgmt extends BillingContentPlugin {
   private static final Log log = LogFactory.getLog(CSubscriptionMgmt.class);

   
   /**
    * parsewvDate - parses a "MM/dd/yyyy[ HH:mm:ss]" string in the plugin's time zone
    * into a GMT wv Date.
    * 
    * @param strDate date string, empty for none
    * @return wvDate, or null for an empty string
    */   
   private Date parsewvDate(String strDate) throws Exception {
      // A null string throws here rather than returning null; only an empty string means "no
      // date".
      if (strDate.length() == 0)
         return null;

      // "MM/dd/yyyy" is 10 characters, so a string of 11 or fewer is taken as date-only and padded
      // to midnight, for example "03/15/2024" becomes "03/15/2024 00:00:00" before parsing.
      if (strDate.length() <= 11)      //set as start of day
         strDate += " 00:00:00";
      // The string is read in the plugin's time zone and converted to GMT, so the stored value can
      // differ in calendar day from the text entered.
      CADate dt = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", getTimeZone());
      return dt.toGMT().toWvDate();
   }
   
   /**
    * querySubscriptionMgmtObj - queries subscription management objects for the given scope.
    * 
    * @param scope billing scope of subscription object
    * @param label scope label
    * @param subscriptionType subscription type
    * @param subscriptionItem subscription item
    * @param subscriptionItemID ID of subscription item
    * @param type type of object to query, 0 = date differentials, 1 = bill advance options
    * @return an iterator containing the objects, or null for other scopes
    *
    */   
   private Iterator<?> querySubscriptionMgmtObj(String scope, String label,
      String subscriptionType, String subscriptionItem, String subscriptionItemID,
      int type) throws Exception {
      log.trace("querying subscription mgmt objects... ");
         
      int nScope = Integer.parseInt(scope);
      int nSubscriptionType = Integer.parseInt(subscriptionType);
      int nSubscriptionItem = Integer.parseInt(subscriptionItem);
      int nSubscriptionItemID = Integer.parseInt(subscriptionItemID);
      Iterator<?> iter = null;

      // Only scope 0 (global) and scope 2 (per account, keyed by label) are queried; any other
      // scope returns null without error.
      switch (nScope) {
         case 0:
            iter = SubscriptionMgmt.queryGlobalSubscriptionMgmt(nSubscriptionType,
               nSubscriptionItem, nSubscriptionItemID, type);
            break;
         case 2:
            iter = SubscriptionMgmt.querySubscriptionMgmtForAccount(nSubscriptionType,
               nSubscriptionItem, nSubscriptionItemID, label, type);
            break;
      }
      return iter;
   }
   
   //******************************************************************************************/
   //                                PUBLIC METHODS
   //******************************************************************************************/
   /**
    * getDateDifferential - queries the date differentials for the given scope.
    */
   public Object getDateDifferential(String NspPath, String ObjectID, 
      String scope, String label, String subscriptionType, String subscriptionItem,
      String subscriptionItemID) {
      log.trace("getting date differential... "); 

      Object content = null;

      try {
         content = querySubscriptionMgmtObj(scope, label, subscriptionType,
            subscriptionItem, subscriptionItemID, 0);
      } catch (Exception ex) {
         log.error("CSBMM000",ex);
      } 

      return content;
   }
   
   /**
    * getBillAdvance - queries the bill in advance options for the given scope.
    */
   public Object getBillAdvance(String NspPath, String ObjectID, 
      String scope, String label, String subscriptionType, String subscriptionItem,
      String subscriptionItemID) {
      log.debug("getting bill in advance... ");

      Object content = null;

      try {
         content = querySubscriptionMgmtObj(scope, label, subscriptionType,
            subscriptionItem, subscriptionItemID, 1);
      } catch (Exception ex) {
         log.error("CSRV0000",ex);
      } 

      return content;            
   }   

   /**
    * getSingleDateDifferential - loads a date differential by id, or the default
    * one when no id is given.
    */
   public Object getSingleDateDifferential(String NspPath, String ObjectID, 
      String scope, String label, String subscriptionType, String subscriptionItem,
      String subscriptionItemID) {
      log.debug("getting a single date differential for: " + ObjectID);

      Object content = null;
      IDataSource db = null;

      try {
         db = BillingManager.getBillingDB("");
         
         // An empty id or "-1" means no stored row exists yet, so the default for the scope is
         // built from the parsed scope fields instead of a database read.
         if (ObjectID.length() == 0 || ObjectID.equals("-1")) {
            int nScope = Integer.parseInt(scope);
            int nSubscriptionType = Integer.parseInt(subscriptionType);
            int nSubscriptionItem = Integer.parseInt(subscriptionItem);
            int nSubscriptionItemID = Integer.parseInt(subscriptionItemID);

            content = SubscriptionDateDifferential.getDefault(nScope, label, 
               nSubscriptionType, nSubscriptionItem, nSubscriptionItemID);
         } else {
            int id = Integer.parseInt(ObjectID);
            content = db.getObject("usm_subscription_mgmt", id);
         }
         // The read is committed so the connection is not left inside an open transaction; on
         // failure the rollback runs instead and null is returned.
         db.commit();
      } catch (Exception ex) {
         log.error("CSBMM000",ex);
         if (db != null)
            db.rollback();
      } 

      return content;
      
   }
   
   /**
    * getSingleBillAdvance - loads a bill advance option by id, or the default
    * one when no id is given.
    */
   public Object getSingleBillAdvance(String NspPath, String ObjectID, 
      String scope, String label, String subscriptionType, String subscriptionItem,
      String subscriptionItemID) {
      log.debug("getting a single bill advance for: " + ObjectID);

      Object content = null;
      IDataSource db = null;

      try {
         db = BillingManager.getBillingDB("");
         
         if (ObjectID.length() == 0 || ObjectID.equals("-1")) {
            int nScope = Integer.parseInt(scope);
            int nSubscriptionType = Integer.parseInt(subscriptionType);
            int nSubscriptionItem = Integer.parseInt(subscriptionItem);
            int nSubscriptionItemID = Integer.parseInt(subscriptionItemID);

            content = SubscriptionBillAdvance.getDefault(nScope, label, 
               nSubscriptionType, nSubscriptionItem, nSubscriptionItemID);
         } else {
            int id = Integer.parseInt(ObjectID);
            content = db.getObject("usm_subscription_mgmt", id);
         }
         db.commit();
      } catch (Exception ex) {
         log.error("CSBMM000",ex);
         if (db != null)
            db.rollback();
      } 

      return content;
      
   }
   

   /**
    * saveDateDifferential - saves a date differential without extra info.
    */
   public Object saveDateDifferential(String NspPath, String ObjectID, 
      String scope, String label, String subscriptionType, String subscriptionItem,
      String subscriptionItemID, String enum_1, String enum_2,
      String enum_3, String enum_4, String enum_5, String enum_6, String enum_7, String date_1, String parentDomain) {
      return saveDateDifferential(NspPath, ObjectID, scope, label, subscriptionType,
         subscriptionItem, subscriptionItemID, enum_1, enum_2, enum_3, enum_4, enum_5,
         enum_6, enum_7, date_1, null, parentDomain);
   }

   /**
    * saveDateDifferential - overloaded version.
    * 
    */
   public Object saveDateDifferential(String NspPath, String ObjectID, 
      String scope, String label, String subscriptionType, String subscriptionItem,
      String subscriptionItemID, String enum_1, String enum_2,
      String enum_3, String enum_4, String enum_5, String enum_6, String enum_7, String date_1, String info, String parentDomain) {
      log.trace("saving date differential... ");
      IDataSource db = null;
      Object content = null;
      
      try {
         db = BillingManager.getBillingDB("");
         SubscriptionDateDifferential sdd = null;

         int nScope = Integer.parseInt(scope);
         int nSubscriptionType = Integer.parseInt(subscriptionType);
         int nSubscriptionItem = Integer.parseInt(subscriptionItem);
         int nSubscriptionItemID = Integer.parseInt(subscriptionItemID);
      
         // "-1" builds a new unsaved object; the label is stored only for non-global scopes, so
         // global rows carry no label.
         if (ObjectID.equals("-1")) {
            sdd = new SubscriptionDateDifferential();
            sdd.setType(0);
            sdd.setScope(nScope);
            if (nScope != 0)
               sdd.setLabel(label);
            sdd.setSubscriptionType(nSubscriptionType);
            sdd.setSubscriptionItem(nSubscriptionItem);
            sdd.setSubscriptionItemID(nSubscriptionItemID);
            sdd.setDomain(getSPDomain());
            sdd.setParentDomain(parentDomain);
         } else {
            int id = Integer.parseInt(ObjectID);
            sdd = (SubscriptionDateDifferential) db.getObject("usm_subscription_mgmt", id);
         }
         // This commit ends the read before any changes; the destroy or save below run in a second
         // unit of work committed at the end.
         db.commit();
         
         //now save object
         switch (Integer.parseInt(enum_1)) {
            // An object that was never saved has nothing to destroy; in both cases the caller gets
            // the default for the scope, not the removed row.
            case 0: {
               //remove and fall back to the default
               if (!sdd.isNew())
                  db.destroy(sdd);
                  
               sdd = SubscriptionDateDifferential.getDefault(nScope, label, nSubscriptionType,
                  nSubscriptionItem, nSubscriptionItemID);
                  
               break;
            } case 1 : {
               sdd.setDifferentialType(1);
               // An empty date_1 stores a null fixed date, since parsewvDate returns null for "".
               sdd.setFixedDate(parsewvDate(date_1));
               db.save(sdd);
               break;
            } case 2 : {
               sdd.setDifferentialType(2);
               
               //get differentials and values
               int chargeDiff1 = Integer.parseInt(enum_2);
               int chargeDiff2 = Integer.parseInt(enum_3);
               int chargeDiff3 = Integer.parseInt(enum_4);
               int diffValue1 = Integer.parseInt(enum_5);
               int diffValue2 = Integer.parseInt(enum_6);
               int diffValue3 = Integer.parseInt(enum_7);
               
               //set values - day
               sdd.setDayDifferential(chargeDiff1);
               // The day value is kept only for day differential 1; the month and year values are
               // kept for differentials 1 to 3. Every other differential stores -1 as its value.
               switch (chargeDiff1) {
                  case 1: sdd.setDayDiffValue(diffValue1); break;
                  default: sdd.setDayDiffValue(-1);
               }
               
               //set values - month
               sdd.setMonthDifferential(chargeDiff2);
               switch (chargeDiff2) {
                  case 1: //same as below
                  case 2: //same as below
                  case 3: sdd.setMonthDiffValue(diffValue2); break;
                  default: sdd.setMonthDiffValue(-1);
               }
               
               //set values - year
               sdd.setYearDifferential(chargeDiff3);
               switch (chargeDiff3) {
                  case 1: //same as below
                  case 2: //same as below
                  case 3: sdd.setYearDiffValue(diffValue3); break;
                  default: sdd.setYearDiffValue(-1);
               }

               db.save(sdd);
            
               break;
            } case 3 : {
               sdd.setDifferentialType(3);
               // The offset reuses enum_2 for its kind and enum_5 for its value, the same inputs
               // that case 2 uses for the day fields.
               sdd.setOffsetDifferential(Integer.parseInt(enum_2));
               sdd.setOffsetDiffValue(Integer.parseInt(enum_5));
               db.save(sdd);
               break;
            } case 4 : {
               sdd.setDifferentialType(4);
               db.save(sdd);
            }
         }
         db.commit();
         content = sdd;
      } catch (Exception ex) {
         log.error("CSBMM000", ex);
         if (db != null)
            db.rollback();
         // On failure the caller gets Integer 0 instead of an object, and the rollback discards
         // any destroy or save from this call.
         content = new Integer(0);
      }
      
      return content;
   }

   /**
    * saveBillAdvance - saves a bill in advance option, or removes it when no
    * positive number of billing periods is given.
    */
   public Object saveBillAdvance(String NspPath, String ObjectID, 
      String scope, String label, String subscriptionType, String subscriptionItem,
      String subscriptionItemID, String enum_1, String enum_2, String parentDomain) {
      log.trace("saving bill in advance... ");
      IDataSource db = null;
      Object content = null;
      
      try {
         db = BillingManager.getBillingDB("");
         SubscriptionBillAdvance sba = null;

         int nScope = Integer.parseInt(scope);
         int nSubscriptionType = Integer.parseInt(subscriptionType);
         int nSubscriptionItem = Integer.parseInt(subscriptionItem);
         int nSubscriptionItemID = Integer.parseInt(subscriptionItemID);
      
         // As for date differentials, "-1" builds a new unsaved object, and only a non-global
         // scope gets a label.
         if (ObjectID.equals("-1")) {
            sba = new SubscriptionBillAdvance();
            sba.setType(1);
            sba.setScope(nScope);
            if (nScope != 0)
               sba.setLabel(label);
            sba.setSubscriptionType(nSubscriptionType);
            sba.setSubscriptionItem(nSubscriptionItem);
            sba.setSubscriptionItemID(nSubscriptionItemID);
            sba.setDomain(getSPDomain());
            sba.setParentDomain(parentDomain);
         } else {
            int id = Integer.parseInt(ObjectID);
            sba = (SubscriptionBillAdvance) db.getObject("usm_subscription_mgmt", id);
         }
         db.commit();
         
         //now save object
         switch (Integer.parseInt(enum_1)) {
            case 0: {
               //remove and fall back to the default
               if (!sba.isNew())
                  db.destroy(sba);
                  
               sba = SubscriptionBillAdvance.getDefault(nScope, label, nSubscriptionType,
                  nSubscriptionItem, nSubscriptionItemID);
                  
               break;
            } case 1 : {
               int numBillingPeriods = Integer.parseInt(enum_2);
               // Zero or a negative count is treated like case 0: any stored row is removed and
               // the default is returned.
               if (numBillingPeriods > 0) {
                  sba.setBillAdvanceType(1);
                  sba.setNumBillingPeriods(numBillingPeriods);
                  db.save(sba);
               } else {
                  if (!sba.isNew())
                     db.destroy(sba);
                  sba = SubscriptionBillAdvance.getDefault(nScope, label, nSubscriptionType,
                     nSubscriptionItem, nSubscriptionItemID);
               }
               break;
            }
         }
         db.commit();            
         content = sba;
      } catch (Exception ex) {
         log.error("CSRV0162", ex);
         if (db != null)
            db.rollback();
         // Integer 0 signals failure to the caller in place of the bill advance object.
         content = new Integer(0);
      }

      return content;
   }
   
   /**
    * 
    * getIndividualAccounts - get the individual accounts in the database.
    */
   public Object getIndividualAccounts(String NspPath, String ObjectID, String domain) {

      log.trace("getting individual accounts... ");
      Vector<Object> content = new Vector<Object>();
      
      try {
	   	  // The result is always a single-element vector: the query result on success, or Integer
	   	  // 0 on failure.
	   	  content.addElement(SubscriptionMgmt.queryIndividualAccounts(domain));
      } catch (Exception ex) {
         log.error("CSBMM000",ex);
         content.addElement(new Integer(0));
      } 

      return content;
   }

    /**
     * removeIndividualAccount - removes an account from individual accounts.
     */
    public Object removeIndividualAccount(String NspPath, String ObjectID, 
       String accountLabel, String domain) {
       log.debug("removing individual account: " + accountLabel);
       Object content = null;

       try {
    	  SubscriptionMgmt.removeIndividualAccount(accountLabel,domain);
          // Integer 1 means the removal completed and Integer 0 means it failed; no other value is
          // returned.
          content = new Integer(1);
       } catch (Exception ex) {
          log.error("CSBMM000", ex);
          content = new Integer(0);
       }
       
		
       return content;            
    }

   
   /**
    * addAccounts - checks which of the listed accounts exist in the database.
    * Returns a vector of the found labels and the labels not found.
    */
   public Object addAccounts(String NspPath, String ObjectID, String accountList) {
      log.debug("adding accounts: " + accountList);
      Vector<Object> content = new Vector<Object>();
      IDataSource db = null;

      try {
         Vector<String> good = new Vector<String>();
         // All requested labels start in "bad". Each label found in the database moves to "good",
         // so anything left in "bad" was not found. Vector.remove drops only the first match, so a
         // label listed twice stays once in "bad".
         Vector<String> bad = Util.getArgs(accountList);
         content.addElement(good);
         content.addElement(bad);
         
         StringBuffer sql = new StringBuffer("select account_label from ");
         sql.append("usm_billing_account");
         // Accounts with status -1 are excluded, so their labels stay in "bad".
         sql.append(" where status <> ").append(-1);
         sql.append(" and account_label in (");
         
         //generate list to check
         Iterator<?> i = bad.iterator();
         if (i.hasNext()) {
            // Single quotes are doubled so each label stays inside its SQL string literal, for
            // example O'Neil becomes 'O''Neil'.
            sql.append("'").append(String.valueOf(i.next()).replace("'", "''")).append("'");

            while (i.hasNext())
               sql.append(", '").append(String.valueOf(i.next()).replace("'", "''")).append("'");
         } else {
            // An empty list returns before a connection is taken, leaving two empty vectors,
            // because "in ()" would not be valid SQL.
            return content;
         }

         db = BillingManager.getBillingDB("");
         i = db.executeQuery(sql.append(")").toString());
               
         while (i.hasNext()) {
            // Only account_label is selected, so the first value of the row is the label.
            String label = (String) ((IDataObject)i.next()).values().next();
            good.addElement(label);
            bad.remove(label);
         }
         db.commit();
      } catch (Exception ex) {
         log.error("CSBMM000", ex);
         if (db != null)
            db.rollback();
      }
      return content;
   }

   /**
    * addAccounts - checks which of the listed accounts exist in the database and
    * belong to a tenant whose catalog business unit is the domain specified.
    */
   public Object addAccounts(String NspPath, String ObjectID, String accountList, String domain) {
      log.debug("adding accounts: " + accountList);
      Vector<Object> content = new Vector<Object>();
      IDataSource db = null;

      try {
         Vector<String> good = new Vector<String>();
         // This works like the single-argument form, but a found label moves to "good" only when
         // its tenant's catalog business unit equals domain.
         Vector<String> bad = Util.getArgs(accountList);
         content.addElement(good);
         content.addElement(bad);
         
         StringBuffer sql = new StringBuffer("select account_label, domain from ");
         sql.append("usm_billing_account");
         sql.append(" where status <> ").append(-1);
         sql.append(" and account_label in (");
         
         //generate list to check
         Iterator<?> i = bad.iterator();
         if (i.hasNext()) {
            sql.append("'").append(String.valueOf(i.next()).replace("'", "''")).append("'");

            while (i.hasNext())
               sql.append(", '").append(String.valueOf(i.next()).replace("'", "''")).append("'");
         } else {
            return content;
         }

         db = BillingManager.getBillingDB("");
         i = db.executeQuery(sql.append(")").toString());
               
         while (i.hasNext()) {
            IDataObject obj = (IDataObject)i.next();
            String label = (String) obj.get("account_label");
            String domainStr = (String) obj.get("domain");
            Tenant tenant = TenantHelper.getTenant(domainStr);
            // Rows whose domain resolves to no tenant, or whose catalog business unit is null or
            // differs from domain, stay in "bad". A null domain leaves every label in "bad".
            if (tenant != null) {
	            String catalogBu = BillingConfig.getCatalogBusinessUnit(tenant, true);
	            if (catalogBu != null && domain != null && catalogBu.equals(domain)) {
	            	good.addElement(label);
	            	bad.remove(label);
	            }
            }
         }
         db.commit();
      } catch (Exception ex) {
         log.error("CSBMM000", ex);
         if (db != null)
            db.rollback();
      }
      return content;
   }
   
   /**
    * getSuspensions - gets the suspensions for this offering, rate plan, and rate item.
    * 
    * @param NspPath	path this method is called under
    * @param ObjectID	object id 
    * @param accountLabel	account to get suspensions for
    * @param offeringID		subscribed offering id
    * @param ratePlanID		subscribed rate plan id
    * @param itemID			subscribed rate item id
    * @param sdID			subscription details id
    * @return a vector containing an edit_info object and a Suspensions Iterator 
    *         edit_info object contains: 
    *         	fields:
    *         	  "account_label",
    *         	  "offering_id", 
    *            "rate_plan_id", 
    *            "item_id",
    *            "sd_id",
    *            "errorcode"
    */
   public Vector<Object> getSuspensions(String NspPath, String ObjectID,
   	String accountLabel, String offeringID, String ratePlanID, String itemID, String sdID) {

      log.debug("Getting suspensions for: " + accountLabel);

      Vector<Object> content = new Vector<Object>();
      IDataSource db = null;

      try {
         StringBuffer sql = new StringBuffer();
         sql.append("select sm.* from ");
         sql.append("usm_subscription_mgmt").append(" sm, ");
         sql.append("usm_subscription_detail").append(" sd");
         // Suspensions are stored as scope-2 (account) rows of type 4 in usm_subscription_mgmt.
         // Status 0 marks deleted ones, and deleteSuspensions sets that status, so deleted rows
         // are left out here.
         sql.append(" where sm.scope=").append(2);
         sql.append(" and sm.type=").append(4);
         
			sql.append(" and sm.status!=").append(0);
			
         sql.append(" and (sm.subscription_type=").append(1);
         sql.append(" or sm.subscription_type=").append(3);
         sql.append(")");
         
         // Each id is parsed to an int before it is appended, so only numbers reach the SQL text;
         // a non-numeric id throws and returns an empty vector.
         sql.append(" and sm.enum_1=").append(Integer.parseInt(offeringID.trim()));
         
         sql.append(" and sm.enum_2=").append(Integer.parseInt(ratePlanID.trim()));
         
         sql.append(" and sm.enum_3=").append(Integer.parseInt(itemID.trim()));
         
         sql.append(" and sm.enum_5=").append(Integer.parseInt(sdID.trim()));
         
         //make sure it is for this account
         sql.append(" and sm.label=sd.account_label");
         sql.append(" and sd.id=").append(Integer.parseInt(sdID.trim()));

         sql.append(" and sd.domain=sm.domain");

			sql.append(" order by date_1");

         DBObject info = new DBObject("edit_info");
         info.put("account_label", accountLabel);
         info.put("offering_id", offeringID);
         info.put("rate_plan_id", ratePlanID);
         info.put("item_id", itemID);
         info.put("sd_id", sdID);
         // errorcode 1 means success; saveSuspensions changes it to 0 when it rejects an
         // overlapping suspension.
         info.put("errorcode", new Integer(1));
        
         // edit_info is added before the query, so if the query fails the vector holds only
         // edit_info and no iterator.
         content.addElement(info);         
         db = BillingManager.getBillingDB("");
         Iterator<?> i = db.executeQuery(sql.toString());
         content.addElement(i);
         db.commit();            
      } catch (Exception ex) {
         log.error("CSBMM000", ex);
         if (db != null)
            db.rollback();
      }

      return content; 
   }
   
   /**
    * saveSuspensions - save suspensions to the db
    * 
    * 
    * @param NspPath	path this method is called under
    * @param ObjectID	object id 
    * @param accountLabel	account to get suspensions for
    * @param offeringID		subscribed offering id
    * @param ratePlanID		subscribed rate plan id
    * @param itemID			subscribed rate item id
    * @param sdID			subscription details id
    * @param startDate		start date of suspension
    * @param endDate		end date of suspension, empty means no end date
    * @return a vector containing an edit_info object and a Suspensions Iterator 
    *         edit_info object contains: 
    *         	fields:
    *         	  "account_label",
    *         	  "offering_id", 
    *            "rate_plan_id", 
    *            "item_id",
    *            "sd_id",
    *            "errorcode"
    */
   public Object saveSuspensions(String NspPath, String ObjectID, String accountLabel,
   	String offeringID, String ratePlanID, String itemID, String sdID, String startDate, String endDate) {

		log.trace("Saving suspension...");

      Vector<Object> content = new Vector<Object>();
      IDataSource db = null;

      try {
         //create suspension object to save
         log.trace("Creating suspension to save.");
         db = BillingManager.getBillingDB("");

         SubscriptionDetails sd = (SubscriptionDetails)
         	db.getObject("usm_subscription_detail", sdID);
			
         // The label, domain and parent domain come from the account that owns the subscription
         // detail, not from the accountLabel argument.
         BillingAccount ba = (BillingAccount) 
			db.getObject("usm_billing_account", sd.getAccountNo());

         SubscriptionSuspension ss = new SubscriptionSuspension();
         ss.setScope(2);
         ss.setLabel(ba.getAccountLabel());
         ss.setDomain(ba.getDomain());
         ss.setParentDomain(ba.getParentDomain());
         ss.setSubscriptionType(3);
         ss.setSubscriptionItem(2);
         ss.setSubscriptionItemID(Integer.parseInt(itemID));

         ss.setOfferingID(Integer.parseInt(offeringID));
         ss.setRatePlanID(Integer.parseInt(ratePlanID));
         ss.setRateItemID(Integer.parseInt(itemID));
         ss.setSubscriptionID(Integer.parseInt(sdID));
         ss.setStatus(1);  
         // The applied date starts equal to the start date; it is the reference for deciding the
         // applied flag below.
         ss.setStartDate(parsewvDate(startDate));
         ss.setAppliedDate(parsewvDate(startDate));
    
         // With no end date the applied flag is not set here and the suspension is open-ended.
         if (endDate.length() != 0) {
	         ss.setEndDate(parsewvDate(endDate));

	         CADate ssEndDate = CADate.convert(ss.getEndDate(), getTimeZone());
	         CADate ssAppliedDate = CADate.convert(ss.getAppliedDate(), getTimeZone());

	         // A suspension counts as applied when its end is not after its applied date.
	         // BillingConfig.useTime() decides whether the time of day is part of that comparison.
	         if (ssEndDate.compareTo(ssAppliedDate, BillingConfig.useTime()) <= 0) 
	            ss.setApplied(true);
             else 
                ss.setApplied(false);	         
         }
         // An overlapping suspension is not saved; the current list is returned with errorcode 0
         // so the caller can report the rejection.
         if(ss.queryIsOverlapping()) {
         	log.info("Suspension overlaps another suspension, not applied. ");
         	content = getSuspensions(NspPath, ObjectID, ba.getAccountLabel(), offeringID, ratePlanID, itemID, sdID);
         	DBObject info = (DBObject)content.elementAt(0);
         	info.put("errorcode", new Integer(0));
         } else {
         	// This commit ends the reads above so the save runs in its own unit of work, which the
         	// commit after the if/else completes.
         	db.commit();
         	db.save(ss);
         	content = getSuspensions(NspPath, ObjectID, ba.getAccountLabel(), offeringID, ratePlanID, itemID, sdID);
         }
         db.commit();            
      } catch (Exception ex) {
         log.error("CSBMM000", ex);
         if (db != null)
            db.rollback();
         // On failure, Integer 0 is appended after whatever the vector already holds, which may be
         // a list returned by getSuspensions.
         content.addElement(new Integer(0));
      }

      return content; 
   }

   /**
    * editSuspensions - edit a suspensions
    * 
    * 
    * @param NspPath	path this method is called under
    * @param ObjectID	object id
    * @param accountLabel  account to get suspension for
    * @param offeringID		subscribed offering id
    * @param ratePlanID		subscribed rate plan id
    * @param itemID			subscribed rate item id
    * @param suspensionID	id of suspension to edit
    * @param endDate		end date of suspension
    * 
    * @return a vector containing an edit_info object and a Suspensions Iterator 
    *         edit_info object contains: 
    *         	fields:
    *         	  "account_label",
    *         	  "offering_id", 
    *            "rate_plan_id", 
    *            "item_id",
    *            "sd_id",
    *            "errorcode"
    */
   public Object editSuspensions(String NspPath, String ObjectID, String accountLabel,
   	String offeringID, String ratePlanID, String itemID, String suspensionID, String endDate) {
 		log.trace("Saving suspension...");

      Vector<Object> content = new Vector<Object>();
      IDataSource db = null;

      try {
         db= BillingManager.getBillingDB("");
         // The account is looked up only so an unknown label throws before the edit; the returned
         // account is not used.
         getBillingAccount(db, accountLabel);

			int id = Integer.parseInt(suspensionID);
         SubscriptionSuspension ss = (SubscriptionSuspension) db.getObject("usm_subscription_mgmt", id);
        	db.commit();
      
         // Only the end date and the applied flag change; the start and applied dates stay as
         // stored, and the flag uses the same rule as saveSuspensions.
         ss.setEndDate(parsewvDate(endDate));
         CADate ssEndDate = CADate.convert(ss.getEndDate(), getTimeZone());
         CADate ssAppliedDate = CADate.convert(ss.getAppliedDate(), getTimeZone());
         if (ssEndDate.compareTo(ssAppliedDate, BillingConfig.useTime()) <= 0) 
            ss.setApplied(true);
           else 
              ss.setApplied(false);
         db.save(ss);
         db.commit();
         String sdID = String.valueOf(ss.getSubscriptionID());
         // On success the refreshed list for the suspension's own subscription is returned, not
         // the local content vector.
         return getSuspensions(NspPath, ObjectID, accountLabel, offeringID, ratePlanID, itemID, sdID);
      } catch (Exception ex) {
         log.error("CSBMM000", ex);
         if (db != null)
            db.rollback();
         content.addElement(new Integer(0));
      }
      return content; 
   }
   
   /**
    * getSubscriptionMgmtDefaults - get the default values for the subscription page
    * 
    * 
    * @return an AdditionalInfo object with following fields:
    * "domain" String DOMAIN
    * "tenant_name" String TENANT_NAME
    */
   public Object getSubscriptionMgmtDefaults(String NspPath, String ObjectID, String domain) {
     log.debug("Getting subscription defaults for:" + domain);
  	  DBObject info = new DBObject("AdditionalInfo");
  	  // If domain type is TE, use the parent domain
  	  String defDomain = domain;
  	  Tenant tObj;
  	  tObj = TenantHelper.getTenant(defDomain);
  	  if (tObj != null) {
  		 String domainType = tObj.getDomainType();
  		 // A tenant of type TE reports its parent's domain, but tenant_name is still taken from
  		 // the TE tenant itself.
  		 if (domainType.equalsIgnoreCase("TE")) {
  			 defDomain = tObj.getParentTenantID();
  		 }
  	  }
  	  else {
  		  // Just set it to service provider
  		  tObj = TenantHelper.getServiceProvider();
  		  defDomain = tObj.getTenantID();
  	  }
  	  info.put("domain", defDomain);
  	  info.put("tenant_name", tObj.getTenantName());
  	  return info;
 
   }
   
   /**
    * deleteSuspensions - delete suspensions.
    * 
    * @param NspPath	path this method is called under
    * @param ObjectID	object id
    * @param parseStr	a parsable string of the objects to delete
    * 
    * @return a vector containing an edit_info object and a Suspensions Iterator
    *         edit_info object contains: 
    *         	fields:
    *         	  "account_label",
    *         	  "offering_id", 
    *            "rate_plan_id", 
    *            "item_id",
    *            "sd_id",
    *            "errorcode"    */
   public Object deleteSuspensions(String NspPath, String ObjectID, 
   	String parseStr) {
      log.debug("Deleting suspensions: " + parseStr);

      Vector<Object> content = new Vector<Object>();
      IDataSource db = null;

      try {
         Iterator<?> i = Util.getArgs(parseStr).iterator();
         if (!i.hasNext())
            return content;

         StringBuffer sql = new StringBuffer();
         // Ids are parsed to ints, so only numbers reach the "in" clause; an empty list returns an
         // empty vector without touching the database.
         sql.append("id in (").append(Integer.parseInt(((String)i.next()).trim()));

         while(i.hasNext())
            sql.append(", ").append(Integer.parseInt(((String)i.next()).trim()));
         sql.append(")");
            
         db = BillingManager.getBillingDB("");
         i = db.queryObjects("usm_subscription_mgmt", sql.toString());
         db.commit();            
         String accountLabel = "";
         String offeringID = "-1";
         String ratePlanID = "-1";
         String itemID = "-1";
         String sdID = "-1";
         while (i.hasNext()) {
            SubscriptionSuspension ss = (SubscriptionSuspension) i.next();
            // The context for the refreshed list is taken from the first suspension only, so the
            // result covers that one subscription. If no row matched, the -1 ids and the empty
            // label produce an empty list.
            if (accountLabel.length() == 0) {
            	accountLabel = ss.getLabel();
            	offeringID = String.valueOf(ss.getOfferingID());
            	ratePlanID = String.valueOf(ss.getRatePlanID());
            	itemID = String.valueOf(ss.getRateItemID());
            	sdID = String.valueOf(ss.getSubscriptionID());
            }    
            // Deletion is soft: status 0 keeps the row but hides it from getSuspensions.
            ss.setStatus(0);  //delete
            db.save(ss);
         }
         db.commit();            
         return getSuspensions(NspPath, ObjectID, accountLabel, offeringID, ratePlanID, itemID, sdID);
      } catch (Exception ex) {
         log.error("CSBMM000", ex);
         if (db != null)
            db.rollback();
         content.addElement(new Integer(0));
      } 
      return content;
   }
 
   private BillingAccount getBillingAccount(IDataSource db, String label) throws Exception {
      Iterator<?> i = db.queryObjects("usm_billing_account",
      	"account_label='" + String.valueOf(label).replace("'", "''") + "'");

      if (!i.hasNext())
         throw new Exception("Billing account not found: " + label);

      return (BillingAccount)i.next();
   }
   
}
