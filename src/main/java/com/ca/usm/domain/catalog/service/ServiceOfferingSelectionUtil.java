/*
 * Reads one offering's rate plan inclusions or rate definition inclusions from the database. For
 * each row that matches an entry in a "!!"-separated permission string, it passes that entry's ACL
 * to setPermission on a RatePlan or TextRateItem. Each method runs one query and walks the string
 * in steps of two, so the string must alternate a key and its ACL. Any exception is logged and
 * rethrown wrapped in a new Exception.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.TextRateItem;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Applies permission (ACL) settings to the rate plans and rate items included in an offering.
 */
public class ServiceOfferingSelectionUtil {

	private static final Log log = LogFactory.getLog(ServiceOfferingSelectionUtil.class);

	public ServiceOfferingSelectionUtil()
	{

	}

	public void setRatePlanPermissions(IDataSource db, String offeringId, String aclStr)
	throws Exception
	{
		try
		{
			log.trace("In setRatePlanPermissions()");
			// An empty string means there is nothing to apply, so no query runs. A null string
			// fails here, and the catch below wraps the error.
			if(aclStr.length() == 0)
			{
				return;
			}
			// Alternating entries: rate plan id, then its ACL
			String[] aclInfo = aclStr.split("!!");

			// One RatePlan instance is reused for every matching row and serves only to call
			// setPermission.
			RatePlan ratePlan = new RatePlan();

			String sSQL = "select id, child_id from usm_offering_rplan_inclusion where parent_id = ?";
			// The id is trimmed and bound as an Integer, so a non-numeric id throws
			// NumberFormatException before the query runs.
			Object offeringParam = offeringId == null ? null : Integer.valueOf(offeringId.trim());

			Iterator<?> iter = null;

			iter = db.executeQuery(sSQL, Arrays.asList(offeringParam));

			while(iter.hasNext())
			{
				DBObject obj = (DBObject) iter.next();
				int inclusionID = Integer.parseInt(obj.get("id").toString());
				String sPlanID = obj.get("child_id").toString();

				// Even indexes hold plan ids and odd indexes hold their ACLs. For
				// "12!!read!!15!!write", plan 15 matches at index 2 and gets "write".
				for(int i=0; i< aclInfo.length; i+=2)
				{
					if(sPlanID.equals(aclInfo[i]))
					{
						String acl = "";
						// A trailing plan id with no ACL after it gets an empty ACL instead of an
						// index error.
						if (aclInfo.length >= (i + 2))
						{
							acl = aclInfo[i+1];
						}
						ratePlan.setPermission(Integer.parseInt(sPlanID), acl, Integer.parseInt(offeringId), inclusionID);
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.error("Error in setRatePlanPermissions()");
			throw new Exception(ex);
		}
	}

	public void setRateItemPermissions(IDataSource db, String sOfferingID, String sInfo)
	throws Exception
	{
		try
		{
			log.trace("In setRateItemPermissions()");
			if (sInfo.length() == 0)
			{
				return;
			}

			// Alternating entries: "planId!itemId!itemId..." then its ACL
			String[] arrInfo = sInfo.split("!!");

			TextRateItem rateItem = new TextRateItem();


			// Only inclusions whose rate definition has rate_col 0 are returned.
			String sSQL = "select usm_offering_ratedef_inclusion.id,usm_offering_ratedef_inclusion.child_id,usm_offering_ratedef_inclusion.rate_plan_id " +
					"from usm_offering_ratedef_inclusion,usm_rate_definition " +
					"where usm_offering_ratedef_inclusion.child_id=usm_rate_definition.item_id " +
					"and usm_rate_definition.rate_col=0 " +
					"and usm_offering_ratedef_inclusion.parent_id = ?";
			Object offeringParam = sOfferingID == null ? null : Integer.valueOf(sOfferingID.trim());

			Iterator<?> iter = null;
			iter = db.executeQuery(sSQL, Arrays.asList(offeringParam));

			while(iter.hasNext())
			{
				DBObject obj = (DBObject) iter.next();

				String sItemID = obj.get("child_id").toString();
				String sPlanID = obj.get("rate_plan_id").toString();

				for(int i=0; i<  arrInfo.length; i+=2)
				{
					// Each key has the form "planId!itemId!itemId...", with index 0 the plan and
					// the rest item ids. For "7!30!31!!edit", item 31 of plan 7 gets "edit".
					String[] arrIDs = arrInfo[i].split("!");
					for(int j=1; j< arrIDs.length; j++)
					{
						if(sPlanID.equals(arrIDs[0]) && sItemID.equals(arrIDs[j]))
						{
							String acl = "";
							if (arrInfo.length >= (i + 2))
							{
								acl = arrInfo[i+1];
							}
							rateItem.setPermission(Integer.parseInt(sItemID), acl,Integer.parseInt(sOfferingID) ,Integer.parseInt(sPlanID));
							// The break leaves only the inner item loop and the outer loop keeps
							// scanning. An item listed under several entries for its plan
							// therefore gets setPermission once per entry.
							break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.error("Error in setRateItemPermissions()");
			throw new Exception(ex);
		}
	}
}
