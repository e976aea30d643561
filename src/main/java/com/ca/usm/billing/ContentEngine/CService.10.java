package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Dependency;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CService extends BillingContentPlugin{
	private static final Log log = LogFactory.getLog(CService.class);			/// Logger created in this class

	/**
	 * Builds the offering tree for root's domain as seen by the logged-in user. Subscribed
	 * offerings are always fetched and never dropped by offeringFilter. When chkDef is set,
	 * offerings whose top base offering has no selection=1 inclusion are marked not selectable.
	 */
	private Vector getOfferingTree(Offerings root, Vector subscribedOfferings, Vector offeringFilter, boolean chkDef ) throws Exception{
		String domain = root.getDomain();
		IDataSource db = BillingManager.getBillingDB(domain);
		LoggedInUser loggedInUser = getUserObj();

		LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db);

		// The closing parenthesis added after the subscribed ids keeps the OR inside the group, so
		// the domain and status conditions still apply to every row.
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(l10nQueries.getL10nOfferingFields()).append(" FROM ");
		sql.append(l10nQueries.getL10nOfferingsJoin()).append(" WHERE ");
		sql.append("domain=?");
		sql.append(" AND status!=").append(0);
		sql.append(" AND status!=").append(4);
		sql.append(" AND (is_leaf=0 OR status in (").append(1).append(",").append(6).append(") ");

		// The first id is appended without a comma, so this must only run when the vector is
		// non-empty. For ids 5 and 9 the clause is " OR offering_id IN (5, 9)".
		if(subscribedOfferings.size() > 0){
			sql.append(" OR offering_id IN (");
			Iterator i = subscribedOfferings.iterator();
			sql.append(i.next().toString());
			while(i.hasNext()){
				sql.append(", ").append(i.next().toString());
			}
			sql.append(")");
		}
		sql.append(")");

		List<Object> params = new ArrayList<Object>();
		// The localization parameters go first because the placeholders in the join come before
		// domain=? in the SQL text. The order here must match the order of those placeholders.
		params.addAll(l10nQueries.getL10nParams(loggedInUser));
		params.add(domain);

		Iterator i = db.queryObjects("usm_offering", sql.toString(), params);

		Hashtable list = new Hashtable();
		Hashtable map = new Hashtable();
		Hashtable schk = new Hashtable();

		// This query is completed while looping and is only closed and run when schk holds at
		// least one entry. Otherwise "in (" would stay empty and the SQL would be invalid.
		sql = new StringBuilder("select parent_id from ");
		sql.append("usm_offering_ratedef_inclusion");
		sql.append(" where parent_id in (");

		TreeMap childList;
		TreeMap rootChildList = new TreeMap();
		// The root list is created up front so buildOfferingTree always finds children for root,
		// and dangling subscribed offerings can be moved into it.
		list.put(root.getOfferingID(), rootChildList); // Default root children list

		while(i.hasNext()){
			Offerings offering = (Offerings)i.next();
			Integer offeringID = (Integer)offering.getOfferingID();
			if(log.isTraceEnabled()){
				log.trace(" while i.hasNext: off_id: " + offering.getOfferingID());
				log.trace(" while i.hasNext: off_name: " + offering.getOfferingName());
			}

			// ignore root & system offerings
			if(offering.isRoot() || offering.isSystemFolder())
				continue;

			// check user has access to this offering
			if(offering.isLeaf()){
				log.trace(" if offering.isLeaf: off_name: " + offering.getOfferingName());
				if(!offering.hasPermission(loggedInUser))
					continue;

				// Is the user subscribed to this offering, dont not skip these offerings?
				if(!subscribedOfferings.contains(offeringID)){
					log.trace("not subscribed to offering: " + offeringID);

					// If offering is part of filter, skip it
					if(offeringFilter.contains(offeringID)){
						log.trace("filtering offering: " + offeringID);
						continue;
					}
				}

				if(chkDef && offering.getSelectionType() != 0){
					log.trace("add subscribable offerings to check list: " + offeringID);
					// schk.size() counts the ids already appended, so every id except the first
					// gets a leading comma.
					if(schk.size() > 0)
						sql.append(", ");
					sql.append(offering.getTopBaseOfferingID());
					schk.put(offeringID, offering);
				}
			}

			// group offerings by parent_id
			Integer parentID = offering.getParentID();
			log.trace(" group offerings by parent_id " + parentID.toString());
			childList = (TreeMap)list.get(parentID);
			if(childList == null){
				childList = new TreeMap();
				log.trace(" childList = new TreeMap(); " );
				list.put(parentID, childList);
			}
			childList.put(offeringID, offering);
    		// This child-to-parent map is used below to walk each subscribed offering up toward
    		// the root.
    		map.put(offeringID, parentID);
			log.trace(" map : " + map.toString());
		}

		if(schk.size() > 0){
			// override selection type if there are no rate items for the offering
			log.trace(" override selection type if there are no rate items for the offering : " + schk.size());
			sql.append(") and selection=1");
			sql.append(" group by parent_id");
			i = db.executeQuery(sql.toString());
			Hashtable selList = new Hashtable();
			while(i.hasNext()){
				// The first column is parent_id. selList ends up holding the top base offerings
				// that have at least one inclusion with selection=1.
				Integer ID = (Integer)((IDataObject)i.next()).values().next();
				selList.put(ID, ID);
			}
			// Keys and values are walked in parallel from the same Hashtable, which is not
			// modified in between, so each id stays paired with its offering.
			Iterator keys = schk.keySet().iterator();
			Iterator vals = schk.values().iterator();
			if(log.isTraceEnabled()){
				log.trace(" keys : schk.keySet():" + schk.keySet());
				log.trace(" keys : schk.values():" + schk.values());
			}
			while(keys.hasNext()){
				Integer id = (Integer)keys.next();
				Offerings offering = (Offerings)vals.next();
				if(!selList.containsKey(offering.getTopBaseOfferingID())){
					log.trace("Offering empty: " + id);
					offering.put("selectable", 0);
				}
			}
			schk = null;
		}

		log.trace(" Fix dangling subscribed offerings");
	    int rootID = root.getOfferingID();
	    for (i = subscribedOfferings.iterator(); i.hasNext();) {
	  		Integer topID = (Integer)i.next();
	  		log.trace(" Get top parent offering for subscribed offering object");
		  	log.trace(" topID :" + topID);
	  		// Walks up the parents of the subscribed offering. At the first parent that is neither
	  		// a valid offering id nor the root, the ancestor directly below it is moved into the
	  		// root list. The walk ends when an id has no recorded parent.
	  		for (Integer parentID = (Integer)map.get(topID); parentID != null; parentID = (Integer)map.get(topID)) {
			  	log.trace(" Is it a dangling child?");
	  			int pid = parentID.intValue();
	  			if(!ServiceOfferingHelper.isValidOfferingID(pid) && pid != rootID) {
				  	log.trace(" Move dangling child to root catalog");
					childList = (TreeMap)list.get(parentID);

					if(childList == null)
						continue;

					Offerings offering = (Offerings)childList.get(topID);

					// Patch dangling children subscribed offerings to the root catalog
					if(offering != null){
						log.trace("Patch dangling offering to root: " + topID);
						childList.remove(topID);
						rootChildList.put(topID, offering);
					}
					break;
				}
				topID = parentID;
			}
		}

		// The result is flat: each node is followed by a Vector of its subtree when it has
		// children. For root with children A and B, where A has child C, the result is [root, [A,
		// [C], B]].
		Vector tree = new Vector();
		buildOfferingTree(tree, root, list);
		return tree;
	}


		/**
		 * It will return the list of Offerings and Plans associated to corresponding user.
		 */
		private Vector getOfferingTree(LoggedInUser currentContextUser, String domain, HashSet hsOffr) throws Exception{
			return getOfferingTree(currentContextUser, domain, hsOffr, new Vector(), new Vector(), false, 0, -1);
		}


		private Vector getOfferingTree(LoggedInUser currentContextUser, String domain, HashSet hsOffr, Vector subscribedOfferings, Vector offeringFilter) throws Exception{
			return getOfferingTree(currentContextUser, domain, hsOffr, subscribedOfferings, offeringFilter, true, 0, -1);

		}



		/**
		 * Loads only the offerings whose ids are in hsOffr. The read starts at row bktNum*bktSize
		 * and fetches bktSize rows, so bucket 2 of size 50 starts at row 100.
		 */
		private Vector getOfferingTree(LoggedInUser currentContextUser, String domain, 
				HashSet hsOffr, Vector subscribedOfferings, Vector offeringFilter, 
				boolean chkDef, int bktNum, int bktSize) throws Exception{

			log.debug("Fetching the offering for the "+currentContextUser+" user");

        	IDataSource 	db			= BillingManager.getBillingDB(domain);
        	Iterator 		i;
        	Offerings 		root 		= ServiceOfferingHelper.getRootOffering(domain);
        	Hashtable 		list 		= new Hashtable();
        	Hashtable 		schk 		= new Hashtable();

			// The commits on either side separate creating the root from the rest of this method's
			// work.
			if(root == null){
				db.commit();
				root = ServiceOfferingHelper.createRootOffering(domain);
				db.commit();
			}

			log.debug(" create a list of offering id in SQL format");
			Iterator offrIdItr = hsOffr.iterator();
			String offrIdStr="";
			String offrIdSQLStr="";
			while(offrIdItr.hasNext()){
				offrIdStr = String.valueOf(offrIdItr.next());		
				log.trace(" offrIdStr:" + offrIdStr);
				// Every id gets a trailing comma, and the last one is cut off below. {3, 7}
				// becomes "3,7," and then "3,7".
				offrIdSQLStr += offrIdStr + ",";
				log.trace(" offrIdSQLStr:" + offrIdSQLStr);
			}		

			log.trace(" fetch offering objects for the list of offerings ids");
			StringBuffer sql = new StringBuffer("offering_id in (");
			int offrIdSQLStrLen = offrIdSQLStr.length();
			if(offrIdSQLStrLen > 0){
				sql.append(offrIdSQLStr.substring(0,offrIdSQLStrLen-1));
			} else {
				// With no ids the clause becomes "offering_id in ('')", so the SQL stays valid.
				sql.append("''");
			}
			sql.append(")");

        	i = db.queryObjects("usm_offering", sql.toString(), bktNum*bktSize, bktSize);
			sql = new StringBuffer("select parent_id from ");
			sql.append("usm_offering_ratedef_inclusion");
			sql.append(" where parent_id in (");
			TreeMap childList;
			log.trace(" Create default root children list");
			TreeMap rootChildList = new TreeMap();
			list.put(root.getOfferingID(), rootChildList); // Default root children list

			if(log.isTraceEnabled()){
				log.trace("subscribedOfferings:"+subscribedOfferings.toString());	
				log.trace("offeringFilter:"+offeringFilter.toString());
			}
        	while(i.hasNext()){
				Offerings offering = (Offerings)i.next();	
				Integer offeringID = (Integer)offering.getOfferingID();
				log.trace(" offeringID " +offeringID);

                // ignore root offering
                if(offering.isRoot())
                    continue;

                // check user has access to this offering
                if(offering.isLeaf()){
                    if(!offering.hasPermission(currentContextUser))
                        continue;

					// Is the user subscribed to this offering, dont not skip these offerings?
					if(!subscribedOfferings.contains(offeringID)){
						log.trace("not subscribed to offering: " + offeringID);

						// If offering is part of filter, skip it
						if(offeringFilter.contains(offeringID)){
							log.trace("filtering offering: " + offeringID);
							continue;
						}
					}


					log.trace(" add subscribable offerings to check list : offeringID " +offeringID);
					if(chkDef && offering.getSelectionType() != 0){
						if(schk.size() > 0)
							sql.append(", ");
						sql.append(offering.getTopBaseOfferingID());
						schk.put(offeringID, offering);
					}
				}

				// group offerings by parent_id

				Integer parentID = offering.getParentID();
				log.trace(" group offerings by parent_id : parentID : " + parentID);
				childList = (TreeMap)list.get(parentID);
				if(childList == null){
					childList = new TreeMap();
					list.put(parentID, childList);
				}
				childList.put(offeringID, offering);
			}// end while()


			if(schk.size() > 0){
				// override selection type if there are no rate items for the offering
				sql.append(") and selection=1");
				sql.append(" group by parent_id");
				i = db.executeQuery(sql.toString());
				Hashtable selList = new Hashtable();
				while(i.hasNext()){
					Integer ID = (Integer)((IDataObject)i.next()).values().next();
					selList.put(ID, ID);
				}
				Iterator keys = schk.keySet().iterator();
				Iterator vals = schk.values().iterator();
				if(log.isTraceEnabled()){
					log.trace(" keys : schk.keySet():" + schk.keySet());
					log.trace(" keys : schk.values():"+ schk.values() );
				}
				while(keys.hasNext()){
					Integer id = (Integer)keys.next();
					Offerings offering = (Offerings)vals.next();
					if(!selList.containsKey(offering.getTopBaseOfferingID())){
						log.trace("Offering empty: " + id);
						offering.put("selectable", 0);
					}
				}
				schk = null;
			}
			Vector tree = new Vector();
			buildOfferingTree(tree, root, list);

			if(log.isTraceEnabled()){
				log.trace("list "+list.toString());
				log.trace("Tree Map"+tree.toString());
			}
			// offering fetched according to role
        	return tree ; 
		}

		/**
		 * Appends offering, then, if it has children, appends one Vector holding their subtrees.
		 * Children come out of the TreeMap in id order and are then reordered by the parent's
		 * sortOfferings.
		 */
		private void buildOfferingTree(Vector content, Offerings offering, Map list) {
			log.trace("In buildOfferingTree..");
			content.addElement(offering);
			log.trace("add object : offeringId: "+offering.getOfferingID());
			log.trace("add object's children");
			TreeMap childList = (TreeMap)list.get(offering.getOfferingID());

			if(childList != null){
				log.trace("sort children: childList:" + childList.toString());
				Vector vOfferings = new Vector(childList.values());
				vOfferings = offering.sortOfferings(vOfferings);
				Iterator i = vOfferings.iterator();
				log.trace("process children");
				Vector subContent = new Vector();
				while(i.hasNext()){
					log.trace("subContent : " + subContent.toString());
					buildOfferingTree(subContent, (Offerings)i.next(), list);
				}
				content.addElement(subContent);
				log.trace("content : " + content.toString());
			}
			log.trace("Done buildOfferingTree");
    	}

		public Object getSubscriptionsListIgnoreSubscription(String NspPath, String ObjectID, String tenantID){
			log.trace("getting subscription list but ingnoring subscriptions.");
			Vector content = new Vector();
			IDataSource db = null;
			try{
				Tenant tenantObj = TenantHelper.getTenant(tenantID);
				String domain = myCatalogDomain(tenantObj,true);
        		db = BillingManager.getBillingDB("");
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if(root == null){
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
					db.commit();
				}
				// The subscribed list stays empty here, so every offering returned as a selected
				// dependency is left out of the tree.
				Vector offeringFilter = new Vector();
				Iterator iter = Dependency.queryDependencySelected(0, tenantID);
				while(iter.hasNext()){
					Offerings obj = (Offerings)iter.next();
					offeringFilter.addElement(obj.getOfferingID());
				}
				Vector subscribedOfferings = new Vector();
				content.addElement(getOfferingTree(root, subscribedOfferings, offeringFilter,true));
				db.commit();
			}catch(Exception ex){
				log.error("CSRV0169", ex);
				if(db != null) db.rollback();
			}
			return content;
		}

		public Object getSubscriptionsList1(String NspPath, String ObjectID, String tenantID, String accountNo ){
			return getSubscriptionsList1(NspPath, ObjectID, tenantID, accountNo, "true", null);
		}

		public Object getSubscriptionsList1(String NspPath, String ObjectID, String tenantID, String accountNo, String listAccounts ){
			return getSubscriptionsList1(NspPath, ObjectID, tenantID, accountNo, listAccounts, null);
		}


		/**
		 * Content is appended in this order: the account header, sub_notes, instance_name,
		 * data_entry_offering, the request and its header values when requestID is given, the
		 * subscribed offerings, the offering tree, and the dependencies. Any exception is logged
		 * and rolled back, and whatever was added before it is still returned.
		 */
		public Object getSubscriptionsList1(String NspPath, String ObjectID, String tenantID, String accountNo, String listAccounts, String requestID ){
			log.debug("getting billing services for account: " + accountNo);
			Vector content = new Vector();
			IDataSource db = null;

			try{
				// the tenant and business unit where the catalog is defined for subscription by account.
				Tenant tenantObj = TenantHelper.getTenant(tenantID);
				String domain = myCatalogDomain(tenantObj,true);
				db = BillingManager.getBillingDB(domain);

				// if "$ACCOUNT$", get the first account for this domain.
				if(accountNo.equalsIgnoreCase("$ACCOUNT$")){
					log.debug("Fetching the first account for domain: " + tenantID);
					String sql = "select account_no from usm_billing_account where status >= 1 and domain = ? order by opened_date asc";
					Iterator i = db.executeQuery(sql, tenantID);
					if(i.hasNext()){
						DBObject acc = (DBObject)i.next();
						accountNo = acc.getString("account_no");
					}
					log.debug("Account Fetched: " + accountNo);
					db.commit();
					i = null;
				}

				// Populate content header
                ContentHelper ch = new ContentHelper(getContext());
                if(listAccounts.equalsIgnoreCase("true")){
                    ch.addContentHeader(db, content, tenantID, accountNo);
                }else{
                    ch.addContentHeader1(db, content, tenantID, accountNo);
                }

                // When the header is incomplete, only the header part of content is returned.
                if(!ch.isCompleteHeader())
                    return content;

				db.commit();

				// Check system configuration used by control
				String spDomain = getSPDomain();
				// From here on the account shown in the header is used, which may differ from the
				// accountNo that was passed in.
				accountNo = ch.getAccountNoFromHeader();
				BillingConfig bc = new BillingConfig();
				BillingConfigObject bco = null;

				bco = bc.getBillingConfigObject(spDomain, "subscription", "notes_enable");
				DBObject obj = new DBObject("sub_notes");

				obj.put("enabled", (bco.getValueAsBoolean()) ? "true" : "false");

				String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
				BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_metric_details");
				boolean displayMetricDetails = false;
				if(billCfgObj != null){
					displayMetricDetails = billCfgObj.getValueAsBoolean();
				}
				obj.put("display_metric_details", (displayMetricDetails) ? "true" : "false");
				content.addElement(obj);

				obj = new DBObject("instance_name");
				obj.put("enabled", "false");
				bco = bc.getBillingConfigObject(domain, "subscription", "instance_name");
				if(bco != null)
					obj.put("enabled", (bco.getValueAsBoolean()) ? "true" : "false");
				content.addElement(obj);

				obj = new DBObject("data_entry_offering");
				obj.put("enabled","false");
				bco = bc.getBillingConfigObject(spDomain, "subscription", "data_entry_offering");
				if(bco != null)
					obj.put("enabled", (bco.getValueAsBoolean()) ? "true" : "false");
				content.addElement(obj);

				db.commit();
				bco = null;

				// Populate Request header details if available
				if(requestID!=null && requestID.length()>0){
					// A requestID that is not numeric throws here and ends in the catch below.
					int reqID = Integer.parseInt(requestID);
					Request reqObj =  Request.getRequest(reqID);
					// Iterator of values
					Iterator getRequestValues = reqObj.getRequestHeaderValues();
					content.addElement(reqObj);
					content.addElement(getRequestValues);
				}

				Vector subscribedOfferings = new Vector();
				Vector colOfferings = new Vector();
                Iterator i = db.executeQuery("select distinct s.offering_id, s.subscribed_date, s.instance_name, s.request_id, s.group_id from usm_subscription_detail s WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 ) ", accountNo);

				while(i.hasNext()){
                    obj = (DBObject)i.next();
                    // request_id defaults to -1 when missing. Any positive id marks the row "R",
                    // and everything else is marked "P".
                    if(obj.getInteger("request_id", -1) > 0){
                        obj.put("subscription_indicator", "R");
                    }else{
                        obj.put("subscription_indicator", "P");
                    }
					colOfferings.addElement(obj);
					subscribedOfferings.addElement(obj.get("offering_id"));
                    // group_id is also counted as subscribed, so the group offering is fetched,
                    // kept in spite of the filter, and included in the dangling-parent walk.
                    subscribedOfferings.add(obj.get("group_id"));

				}// end i.hasNext

				// add offerings recorded only in transactions
 				i = db.executeQuery("select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id  from usm_transaction t where t.account_no = ? and t.type = 6 and  not exists ( select distinct s.offering_id from usm_subscription_detail s WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  and s.offering_id = t.enum_2 and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4 )", Arrays.asList(new Object[]{accountNo, accountNo}));

				while(i.hasNext()){
					// convert transactional information to objects to make it transparent to console
					obj = (DBObject)i.next();
					Integer offeringID = (Integer)obj.get("offering_id");
					DBObject aliasObj = new DBObject("usm_subscription_detail");
					aliasObj.add("offering_id", obj.get("offering_id"));
					aliasObj.add("subscribed_date", obj.get("subscribed_date"));
					aliasObj.add("instance_name", obj.get("instance_name"));
					aliasObj.add("subscription_type", obj.get("subscription_type"));
					aliasObj.add("request_id", obj.get("request_id"));
					aliasObj.add("subscription_indicator", "L");
					colOfferings.addElement(aliasObj);
					subscribedOfferings.addElement(offeringID);
				}

				// subscribed offerings
				content.addElement(colOfferings);

				db.commit();
				// Return offering tree for tenant
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if(root == null){
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
					db.commit();
				}

				// filter offerings selected as dependencies
				Vector offeringFilter = new Vector();
				Iterator iter = Dependency.queryDependencySelected(0, tenantID);
				while(iter.hasNext()){
					Offerings offering = (Offerings)iter.next();
					offeringFilter.addElement(offering.getOfferingID());
				}

				content.addElement(getOfferingTree(root, subscribedOfferings, offeringFilter,true));
				// Return offering dependencies for offerings
				Vector dependencies = new Vector();
				i = Dependency.queryDependencyByOffering();
				while(i.hasNext()){
					// convert IDataObject into DBObject
					obj = (DBObject)i.next();
					DBObject col = new DBObject("COLLECTION");
					Iterator fi = obj.fields();
					Iterator vi = obj.values();
					while(fi.hasNext())
						col.put((String)fi.next(), vi.next());

					dependencies.addElement(col);
				}
				content.addElement(dependencies);

				db.commit();
			}catch(Exception ex){
				log.error("CSRV0169", ex);
				if(db != null) db.rollback();
			}

			return content;
		}

		/**
		 * Retrieve the offering tree
		 */
		private Vector getOfferingTree(String domain) throws Exception{
			IDataSource db = null;
			Vector offrTreeVec = null;
			try{

				db = BillingManager.getBillingDB(domain);
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if(root == null){
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
					db.commit();
				}

				// Return offering tree for tenant
				offrTreeVec = getOfferingTree(root, new Vector(), new Vector(), false);
			}
			catch(Exception ex){
				log.error("CSRV0017", ex);
				if(db != null) db.rollback();
				return offrTreeVec = null;
			}
			return offrTreeVec;
		}
}
