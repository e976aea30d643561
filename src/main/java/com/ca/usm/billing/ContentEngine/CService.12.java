package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ExchangeRates;
import com.ca.usm.billing.ServiceManager.Dependency;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CService extends BillingContentPlugin {

    private static final Log log = LogFactory.getLog(CService.class);


    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID) {
        log.debug("catalog builder - getSubscriptionOfferingRates: " + ObjectID);
        return getSubscriptionOfferingRates(NspPath, ObjectID, "false");
    }

    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String fromURL) {
        return getSubscriptionOfferingRates(NspPath, ObjectID, null, fromURL, "", false);
    }

    
    public Object getTopThreeLevelOfferigs(String NspPath, String ObjectID, String domain) {
        IDataSource db = null;
        Vector content = new Vector();
        try {
            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db, ObjectID);
            Offerings parentOffering1 = null;
            Offerings parentOffering2 = null;
            Offerings parentOffering3 = null;
            if(offering.getParentID() != -1){
                parentOffering1 = offering.getParentOffering();
                if(parentOffering1.getParentID() != -1){
                    parentOffering2 = parentOffering1.getParentOffering();
                    if(parentOffering2.getParentID() != -1){
                        parentOffering3 = parentOffering2.getParentOffering();
                    }
                }
            }
            Vector offeringDetails = new Vector();
            if(parentOffering3 != null && !parentOffering3.isRoot()) { 
                offeringDetails.add((int) parentOffering3.getOfferingID());
                offeringDetails.add( (String) parentOffering3.getOfferingName());
            }
            if(parentOffering2 != null && !parentOffering2.isRoot()) { 
                offeringDetails.add((int) parentOffering2.getOfferingID());
                offeringDetails.add( (String) parentOffering2.getOfferingName());
            }
            if(parentOffering1 != null && !parentOffering1.isRoot()) {   
                offeringDetails.add((int) parentOffering1.getOfferingID());
                offeringDetails.add((String)parentOffering1.getOfferingName());
            }
            content.add(offeringDetails);
        } catch (Exception ex) {
            log.error("CSRV0017", ex);
        }
        return content;
    }
    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String domain, String fromURL) {
        log.debug("subscriptions - getSubscriptionOfferingRates: " + ObjectID);

        return getSubscriptionOfferingRates(NspPath, ObjectID, domain, fromURL, "", false);
    }

    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String domain, String fromURL,
            String item_type) {
        log.debug("subscriptions - getSubscriptionOfferingRates: " + ObjectID);

        return getSubscriptionOfferingRates(NspPath, ObjectID, domain, fromURL, item_type, false);
    }

    public Object getSubscriptionOfferingRates(String NspPath, String ObjectID, String domain, String fromURL,
            String item_type, boolean showHidden) {
        log.debug("getting subscription rates for offering: " + ObjectID);
        log.debug("getting subscription rates for domain: " + domain);

        Vector content = new Vector();
        IDataSource db = null;
        Integer IS_SUBSCFRIBED = Constants.INTEGER_ONE;
        Integer NOT_SUBSCRIBED = Constants.INTEGER_ZERO;

        Hashtable info = new Hashtable();
        info.put("", "info");
        info.put("result", Constants.INTEGER_ONE);
        info.put("SUBSCRIBED_OFFERING", NOT_SUBSCRIBED);

        try {
            log.debug("getting offering object... ");

            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db, ObjectID);
            db.commit();

            // include the top three levels of parent offerings
            if("true".equals(fromURL)){
                Vector v=(Vector)getTopThreeLevelOfferigs(NspPath,ObjectID,null);
                content.addElement(v);
            }

            content.addElement(offering);

            LoggedInUser loggedInUsrObj = getUserObj();
            content.add(Request.accessControl(loggedInUsrObj, true));

            Account loggedInUsrReqAcctObj = loggedInUsrObj.getRequestAccount();
            String accountID = "-1";
            if (loggedInUsrReqAcctObj != null)
                accountID = loggedInUsrReqAcctObj.getAccountID();

            if (SubscriptionDetails.isAccountSubscribedToOffering(db, accountID, offering.getOfferingID())) {
                info.put("SUBSCRIBED_OFFERING", IS_SUBSCFRIBED);
            }
            db.commit();

            log.debug("getting included rate plans... ");
            Offerings topOffering = offering.getTopBaseOffering();
            db.commit();

            Iterator iter = topOffering.queryIncludedRatePlans(true);
            db.commit();

            Vector vIncludedRatePlans = new Vector();
            while (iter.hasNext()) {
                vIncludedRatePlans.add(iter.next());
            }

            vIncludedRatePlans = topOffering.sortRatePlans(vIncludedRatePlans);
            iter = vIncludedRatePlans.iterator();

            if (Util.isEmpty(domain)) {
                domain = offering.getDomain();
            }

            //find out currency to use
            String toCurrency = getCurrency(content, domain);

            log.debug("looping thru included rate plans... ");

            Vector rpList = new Vector();
            while (iter.hasNext()) {
                RatePlan ratePlan = (RatePlan) iter.next();
                boolean permitted = ratePlan.hasPermission(ratePlan.getRatePlanID(), getUserObj(), offering.getOfferingID());
                if (!permitted)
                    continue;

                RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition(offering, item_type);

                Vector defList = new Vector();

                addRatePlanDef(db, defList, rpd, null, toCurrency, showHidden);

                if (defList.size() > 0) {
                    Vector rpCol = new Vector();
                    rpCol.addElement(ratePlan);
                    rpCol.addElement(defList);

                    rpList.addElement(rpCol);
                }
            }

            content.addElement(rpList);

            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0017", ex);
            if (db != null) {
                db.rollback();
            }
            info.put("result", 0);
            info.put("result_msg", ex.getMessage());
        }

        content.add(info);
        return content;
    }
    
    
    public Object getAllSubscriptionRates(String NspPath, String ObjectID, String RatePlanID, String accountObjectID) {
        log.debug("getting subscription rates for account: " + accountObjectID);
        log.debug("getting subscription rates for offering: " + ObjectID);

        Vector content = new Vector();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            Offerings offering = getOffering(db, ObjectID);
            db.commit();

            RatePlan ratePlan = getRatePlan(db, RatePlanID);
            Vector colRatePlan = new Vector();
            colRatePlan.addElement(ratePlan);
            content.addElement(colRatePlan);
            content.addElement(offering);
            db.commit();

            BillingAccount ba = getBillingAccount(db, accountObjectID);
            db.commit();

            String toCurrency = getCurrency(content, ba.getDomain());

            Hashtable sdList = new Hashtable();
            StringBuffer sql = new StringBuffer();
            sql.append("account_no='").append(String.valueOf(ba.getAccountNo()).replace("'", "''")).append("'");
            sql.append(" AND offering_id=").append(Long.parseLong(ObjectID.trim()));
            sql.append(" AND rate_plan_id=").append(Long.parseLong(RatePlanID.trim()));
            sql.append(" and ( status in (")
                .append(2).append(",")
                .append(6).append(")");
            sql.append(" or status between ").append(10001);
            sql.append(" and ").append(19999).append(" )");

            Iterator i = db.queryObjects("usm_subscription_detail", sql.toString());
            while (i.hasNext()) {
                SubscriptionDetails sd = (SubscriptionDetails) i.next();
                sdList.put(sd.getItemID(), sd);
            }
            db.commit();

            RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition();
            addRatePlanDef(db, colRatePlan, rpd, sdList, toCurrency, false);
            content.addElement(sdList.values().iterator());
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0112", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return content;
    }


    /****************************************************************************************************
    * C H A R G E A B L E  D E P E N D E N C Y
    ****************************************************************************************************/

    //-------------- GET METHODS 
    /**
     * Get list of dependency types to be displayed in interface.
     * @return Vector
     */

    public Object getDependencyTypes(String NspPath, String ObjectID, String domain){
        log.trace("getting dependency types.");
        Vector content = new Vector();

        try{
            content.addElement(getOfferingTree(domain));
            content.addElement(TenantHelper.getTenant(domain));
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
        }

        return content;
    }

    /**
     * Get depending and defining objects respective to the selected dependency type.
     */

    public Object getDefiningObjects(String NspPath, String ObjectID, String dependencyType, String domain){
        log.trace("getting defining objects.");
        Object content = null;

        try{
            int nDType = Integer.parseInt(dependencyType);
            content = Dependency.queryDefiningObjects(nDType, domain);
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
        }

        return content;
    }

    /**
     * Get object dependencies regarding the respective defining object.
     * @return Vector
     */

    public Object getDependencySelection(String NspPath, String ObjectID, String dependencyType, String definingObject, String domain){
        log.trace("getting dependency selections.");
        Vector content = new Vector();
        IDataSource db = null;

        try{
            db = BillingManager.getBillingDB(domain);
            int nDType = Integer.parseInt(dependencyType);
            Iterator iter1 = Dependency.queryDependencyNotSelected(nDType, definingObject, domain);
            Iterator iter2 = Dependency.queryDependencySelected(nDType, definingObject);
            content.addElement(iter1);
            content.addElement(iter2);
            db.commit();
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }


    //-------------- SAVE METHODS 
    /**
     *  SAVE a dependency to object in database.
     */

    public Object saveDependency(String NspPath, String ObjectID, String dependencyType, String definingObject, String parseStr){
        log.trace("getting dependency selections.");
        IDataSource db = null;
        Object content = null;

        try{
            db = BillingManager.getBillingDB("");
            int nDType = Integer.parseInt(dependencyType);
            Dependency.deleteDependency(nDType, definingObject);
            db.commit();

            Vector ids = (parseStr.length() == 0) ? new Vector() : Util.getArgs(parseStr);
            Iterator iter = ids.iterator();
            int numItems = 0;
            while (iter.hasNext()){

                String idItem = (String) iter.next();

                Dependency dp = new Dependency();
                dp.setDependencyType(nDType);
                switch (nDType){
                case 0:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(definingObject);
                    break;
                case 1:
                    dp.setTargetID(Integer.parseInt(definingObject));
                    dp.setSourceID(idItem);
                    break;
                case 2:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                case 3:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                case 4:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                case 5:
                    dp.setTargetID(Integer.parseInt(idItem));
                    dp.setSourceID(Integer.parseInt(definingObject));
                    break;
                default:
                    break;
                }
                db.save(dp);

                numItems++;
            }

            log.trace("Number of dependencies parsed and saved: " + numItems);

            db.commit();
            content = new Integer(1); 
        }
        catch (Exception ex){
            log.error("CSRV0017", ex);
            if (db != null)
                db.rollback();
            content = new Integer(0);
        }

        return content;
    }


    /****************************************************************************************************
    *    E X C H A N G E    R A T E S   
    ****************************************************************************************************/


    // get exchange rate list returned in vector
    public Object getExchangeRates(String NspPath, String ObjectID, String exDate){
        return getExchangeRates(NspPath, ObjectID, exDate, "", "");
    }

    public Object getExchangeRates(String NspPath, String ObjectID, String exDate , String startDate , String endDate ){
        log.trace("getting exchange rates...");
        IDataSource db = null;
        Vector content = new Vector();
        CADate sDate = null;
        CADate eDate = null;  
        
        DBObject info = new DBObject("AdditionalInfo");

        try{

            if ((startDate.length() == 0) && (endDate.length() == 0))
            {      
                // default range: from one month ago until today
                sDate = CADate.getGMT();
                sDate.set(2, sDate.get(2) - 1 );
                sDate.setTimeOfDay(0,0,0);
                eDate = CADate.getGMT();
                eDate.setTimeOfDay(23,59,59);
                info.setTimeZoneConversion(0);
 
            }
            else
            {
                sDate = parseDate(startDate, true);
                sDate.setTimeOfDay(0,0,0);
                eDate = parseDate(endDate, false);
                eDate.setTimeOfDay(23,59,59);
            }

            // Get Service Provider
            Tenant obj = TenantHelper.getServiceProvider();
            content.addElement(obj);

            db = BillingManager.getBillingDB("");
            String sql = "select * from usm_exchange_rate where exchange_date<=" + db.getQueryExpr(eDate) + " and exchange_date>=" + db.getQueryExpr(sDate) + " order by symbol_1";
            Iterator i = db.executeQuery(sql);
            while (i.hasNext()) {
                DBObject obj1 = (DBObject) i.next();
                
                CADate exchDate = obj1.getDate("exchange_date");
                obj1.put("exchange_date", exchDate.toString("MM/dd/yyyy HH:mm:ss") );
                content.addElement(obj1);  
            }

            db.commit();
        }
        catch (Exception ex){
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }
        info.put("exchange_range_startdate", sDate);
        info.put("exchange_range_enddate", eDate);
        content.add(info);
        return content;

    }


    public Object updateExchangeRates(String NspPath, String ObjectID, String rateStr, String startDate, String endDate){
        log.trace("updating exchange rates...");
        IDataSource db = null;
        Object content = null;
        try {
            db = BillingManager.getBillingDB("");

            Iterator i = Util.getArgs(rateStr).iterator();
            while (i.hasNext()) {
                Iterator ic = Util.getSubArgs((String) i.next()).iterator();

                String code = (String) ic.next();   // code
                ic.next();
                String rate = (String) ic.next();   // rate
                ic.next();
                String date = (String) ic.next();   // rate date

                CADate dt = parseDate(date, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("update usm_exchange_rate");
                sql.append(" set rate='").append(rate.replace("'", "''")).append("'");
                sql.append(" where currency='").append(code.replace("'", "''")).append("'");
                sql.append(" and exchange_date=").append(db.getQueryExpr(dt));

                db.executeUpdate(sql.toString());  
            }

            db.commit();
					ExchangeRates.refresh();
            content = getExchangeRates(NspPath, ObjectID, "", startDate, endDate);
        } catch(Exception ex) {
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }


    public Object deleteExchangeRates(String NspPath, String ObjectID, String rateDateStr, String startDate, String endDate) {
        log.trace("deleting exchange rates...");
        IDataSource db = null;
        Object content = null;
        try {
            db = BillingManager.getBillingDB("");

            Iterator i = Util.getArgs(rateDateStr).iterator();
            while (i.hasNext()) {
                Iterator ic = Util.getSubArgs((String) i.next()).iterator();
                String code = (String) ic.next();
                String date = (String) ic.next();  
                String date1 = (String) ic.next();  
                CADate dt = parseDate(date1, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("delete from usm_exchange_rate");
                sql.append(" where currency='").append(code.replace("'", "''")).append("'");
                sql.append(" and exchange_date=").append(db.getQueryExpr(dt));

                db.executeUpdate(sql.toString());
            }

            db.commit();
            ExchangeRates.refresh();
            content = getExchangeRates(NspPath, ObjectID, "", startDate, endDate);
        } catch(Exception ex) {
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }

        return content;
    }


    public Object addExchangeRates(String NspPath, String ObjectID, String exchangeRatesStr, String startDate , String endDate){
        log.trace("adding exchange rates...");
        IDataSource db = null;
        Vector content = new Vector();
        CADate sDate = null;
        CADate eDate = null;
        Hashtable aInfo = new Hashtable();
        aInfo.put("", "AdditionalInfo");	

        try{
            db = BillingManager.getBillingDB("");

            Iterator iter = Util.getArgs(exchangeRatesStr).iterator();

            //Making a check if the date already exists
            while(iter.hasNext())
            {
                Iterator ic = Util.getSubArgs((String) iter.next()).iterator();
                String code = (String) ic.next();         // code
                ic.next();          // date

                String date = (String) ic.next();          //date
                ic.next();          //symbol1
                String symbol1 = (String) ic.next();
                ic.next();          //symbol2
                String symbol2 = (String) ic.next();
                ic.next();          //rate 
                String rate = (String) ic.next();			
                CADate dt = parseDate(date, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("select currency, exchange_date");
                sql.append(" from  ").append("usm_exchange_rate");
                sql.append(" where currency='"+code.replace("'", "''")+"' and exchange_date=").append(db.getQueryExpr(dt));

                Iterator itResult = db.executeQuery(sql.toString());
                if ( itResult.hasNext() )
                {
                    log.debug("Exchange Rate already exists with date : "+dt);
                    aInfo.put("duplicate_date", 1);
                    content.add(aInfo);
                    db.commit();
					ExchangeRates.refresh();
                    content = (Vector) getExchangeRates(NspPath, ObjectID, "", startDate, endDate);
                    content.add(aInfo);
                    return content;
                }
            }		


            Iterator i = Util.getArgs(exchangeRatesStr).iterator();
            while (i.hasNext()) {
                Iterator ic = Util.getSubArgs((String) i.next()).iterator();
                String code = (String) ic.next();         // code
                ic.next();          // date

				      	String date = (String) ic.next();          //date

                ic.next();          //symbol1
                String symbol1 = (String) ic.next();
                ic.next();          //symbol2
                String symbol2 = (String) ic.next();
                ic.next();          //rate
                String rate = (String) ic.next();

                CADate dt = parseDate(date, true, CADate.GMT);

                StringBuffer sql = new StringBuffer("insert into usm_exchange_rate");
                sql.append(" (currency, exchange_date, symbol_1, symbol_2, rate) values (");
                sql.append("'").append(code.replace("'", "''")).append("' ");
                sql.append(", ").append(db.getQueryExpr(dt)).append(" ");			
                sql.append(", '").append(symbol1.replace("'", "''")).append("' ");
                sql.append(", '").append(symbol2.replace("'", "''")).append("' ");
                sql.append(", '").append(rate.replace("'", "''")).append("' )");

                db.executeUpdate(sql.toString());
            }

            db.commit();
            ExchangeRates.refresh();
            content = (Vector) getExchangeRates(NspPath, ObjectID, "", startDate, endDate);

        }catch(Exception ex){
            log.error("CSRV0017" , ex);
            if (db != null)
                db.rollback();
        }
		{
			aInfo.put("duplicate_date", 0);
			content.add(aInfo);	
		}
        return content;
    }
    
    public Object getItemNotes(String NspPath, String ObjectID, String accountLabel, String offeringID,
                               String itemID, String sdID) {
        Vector content=new Vector();
		IDataSource db = null;
        try {
            log.trace("inside getItemNotes()...");
            StringBuffer sql=new StringBuffer("source_type="+3);
            sql.append(" AND source_id=-1 and account_label='"+ accountLabel.replace("'", "''")+"'");
            sql.append(" AND type_1="+0);
            sql.append(" AND ref_1="+Long.parseLong(offeringID.trim()));
            sql.append(" AND type_2="+2);
            sql.append(" AND ref_2="+Long.parseLong(itemID.trim()));
            sql.append(" AND type_3="+3);
            sql.append(" AND ref_3="+Long.parseLong(sdID.trim()));

            db = BillingManager.getBillingDB("");
            content.addElement(db.queryObjects("usm_note",sql.toString()));
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0000", ex);
            if(db!=null)
                db.rollback();
        }
        return content;
    }
}
