/*
 * Adds budget behaviour to a chargeable rate item. A plan set, a budget flag and an allocation
 * method are stored in generic record fields, written out on export, read back on import, and used
 * to derive the invoice unit cost. For cost types 4 and 5, getInvoiceUnitCost picks a subscription
 * or a rating path by the info type. Each path reads planned data from the PlanCache held by the
 * info object and, when the amount is nonzero, spreads it by the allocation method. Results are
 * cached on the info object under a key of offering, rate plan and item ids, so a repeated key
 * skips the plan lookup and the queries.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Planning.PlanCache;
import com.ca.usm.billing.StatementEngine.UsageContainer;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a budgetable rate item.
 */
public abstract class BudgetRateItem extends ChargeableRateItem
{
	/**
	 * Commons Logger for this class
	 */
	private static final Log log = LogFactory.getLog(BudgetRateItem.class);

	/**
	 * Allocation method codes run from -1 to 4 and are stored in enum_14. Their numeric string
	 * forms are also accepted on import, so renumbering them changes how stored and exported data
	 * is read.
	 */
	public static final int AM_NA = -1;

	public static final int AM_SPREAD = AM_NA + 1;

	public static final int AM_DIST_ACT = AM_SPREAD + 1;

	public static final int AM_DIST_SUB = AM_DIST_ACT + 1;

	public static final int AM_WEIGHT_DIST = AM_DIST_SUB + 1;

	public static final int AM_DIST_POOL = AM_WEIGHT_DIST + 1;

	/**
	 * Prefix of the per-info cache key for a computed unit cost, for example
	 * BUD_RATE_UNITCOST_10_20_30 for offering 10, rate plan 20 and item 30.
	 */
	public static final String SI_UNITCOST = "BUD_RATE_UNITCOST";

	/**
	 * Constructs a budget rate item
	 * @param type the rate item type
	 */
	public BudgetRateItem(int type)
	{
		super(type);

		// Setting both defaults here gives isBudget and getAllocMethod stored values to read
		// before any import.
		setBudget(false);
		setAllocMethod(AM_NA);
	}

	/**
	 * Returns a vector of XML tag names exported to data file
	 * @return a vector of tag names 
	 */
	public Vector<String> getExportFields()
	{
		Vector<String> fields = super.getExportFields();
		// These names must stay in the same order as the three values appended in getExportValues,
		// because the fields and values are matched by position.
		fields.addElement("plan_set");
		fields.addElement("budget");
		fields.addElement("allocation_method");

		return fields;
	}

	/***
	 * Returns a vector of elements to export to data file
	 * 
	 * @return a vector of object values
	 */
	public Vector<Object> getExportValues() throws Exception
	{
		Vector<Object> values = super.getExportValues();
		values.addElement(getPlanSet());
		values.addElement(isBudget() ? "1" : "0");

		// convert allocation method to string
		switch (getAllocMethod())
		{
			case AM_SPREAD:
			{
				values.addElement("SPREAD");

				break;
			}
			case AM_DIST_ACT:
			{
				values.addElement("DISTRIBUTE_BY_ACCOUNT");

				break;
			}
			case AM_DIST_SUB:
			{
				values.addElement("DISTRIBUTE_BY_SUBSCRIPTION");

				break;
			}
			case AM_WEIGHT_DIST:
			{
				values.addElement("WEIGHTED_DISTRIBUTION");

				break;
			}
			case AM_DIST_POOL:
			{
				// AM_DIST_POOL has no name and is exported as its number "4", which importData
				// matches only through its numeric branch.
				values.addElement(String.valueOf(AM_DIST_POOL));

				break;
			}
			// AM_NA exports as an empty string, which importData reads back as AM_NA.
			default:
			{
				values.addElement("");

				break;
			}
		}

		return values;
	}

	/**
	 * Sets the import data
	 * @param data the import data containing the values
	 * @throws Exception if an unexpected occurs while processing the data
	 */
	public void importData(Properties data) throws Exception
	{
		super.importData(data);

		setPlanSet(data.getProperty("plan_set"));
		// A missing budget property defaults to "0", so the flag ends up false. Only the exact
		// text "1" sets it true.
		setBudget(data.getProperty("budget", "0").equals("1"));

		String cValue = data.getProperty("allocation_method", "");

		// Each method is accepted either as its name, ignoring case, or as its numeric code, for
		// example "spread" or "0". Unknown text and the empty default both fall through to AM_NA.
		if (cValue.equalsIgnoreCase("SPREAD")
			|| cValue.equals(String.valueOf(AM_SPREAD)))
		{
			setAllocMethod(AM_SPREAD);
		}
		else if (cValue.equalsIgnoreCase("DISTRIBUTE_BY_ACCOUNT")
			|| cValue.equals(String.valueOf(AM_DIST_ACT)))
		{
			setAllocMethod(AM_DIST_ACT);
		}
		else if (cValue.equalsIgnoreCase("DISTRIBUTE_BY_SUBSCRIPTION")
			|| cValue.equals(String.valueOf(AM_DIST_SUB)))
		{
			setAllocMethod(AM_DIST_SUB);
		}
		else if (cValue.equalsIgnoreCase("WEIGHTED_DISTRIBUTION")
			|| cValue.equals(String.valueOf(AM_WEIGHT_DIST)))
		{
			setAllocMethod(AM_WEIGHT_DIST);
		}
		else if (cValue.equals(String.valueOf(AM_DIST_POOL)))
		{
			setAllocMethod(AM_DIST_POOL);
		}
		else
		{
			setAllocMethod(AM_NA);
		}
	}

	/**
	 * Sets the plan set used by the budget rate item
	 * @param planSet the plan set used
	 */
	public void setPlanSet(String planSet)
	{
		// The plan set is kept as text but is later parsed with Integer.parseInt, so a non-numeric
		// value throws NumberFormatException during unit cost computation.
		put("text_5", planSet);
	}

	/**
	 * Sets the budget flag of the budget rate item
	 * @param budget the status either true or false
	 */
	public void setBudget(boolean budget)
	{
		put("enum_13", budget ? 1 : 0);
	}

	/**
	 * Sets the allocation method used
	 * @param allocMethod the allocation method used
	 */
	public void setAllocMethod(int allocMethod)
	{
		put("enum_14", allocMethod);
	}

	/**
	 * Returns the plan set used
	 * @return the plan set used
	 */
	public String getPlanSet()
	{
		return getString("text_5");
	}

	/**
	 * Returns the budget flag set
	 * @return either true or false
	 */
	public boolean isBudget()
	{
		return getInteger("enum_13") == 1;
	}

	/**
	 * Returns the allocation method used
	 * @return the allocation method used
	 */
	public int getAllocMethod()
	{
		return getInteger("enum_14");
	}

	// allocation methods
	private double compute_AM_SPREAD(
		ISubscriptionInfo info,
		double unitCost,
		double planData)
		throws Exception
	{
		log.debug("doing AM_SPREAD");

		// For cost type 4, the plan amount is divided by the invoice quantity, for example 500
		// over 4 gives 125. A zero quantity leaves the passed-in cost unchanged. For cost type 5,
		// the whole plan amount becomes the unit cost.
		if (getCostType() == 4)
		{
			double quantity = getInvoiceQuantity(info);

			if (quantity != 0.0)
			{
				unitCost = planData / quantity;
			}
		}
		else if (getCostType() == 5)
		{
			unitCost = planData;
		}

		return unitCost;
	}

	/**
	 * Each distribution method opens its own billing database connection, commits after the read,
	 * rolls back and rethrows as RuntimeException on failure, and always disconnects in the
	 * finally block.
	 */
	private double compute_AM_DIST_ACT(
		ISubscriptionInfo info,
		double unitCost,
		SubscriptionDetails sd,
		double planData)
	{
		log.debug("doing AM_DIST_ACT");

		BillingDB db = new BillingDB();
		try
		{
			db.connect("billingdb", BillingManager.getDomain());

			int numRec = 0;

			StringBuffer subSql = new StringBuffer();
			// The subquery selects accounts that have a subscription in status 2, 3 or 5 for this
			// offering, rate plan and item. The outer query counts how many of those accounts are
			// billing accounts in status 1, 2 or 3.
			subSql
				.append("select distinct account_no from ")
				.append("usm_subscription_detail");
			subSql
				.append(" where status in (")
				.append(2)
				.append(",")
				.append(3)
				.append(",")
				.append(5)
				.append(")");
			subSql.append(" and offering_id=").append(sd.getOfferingID());
			subSql.append(" and rate_plan_id=").append(sd.getRatePlanID());
			subSql.append(" and item_id=").append(sd.getItemID());

			StringBuffer sql = new StringBuffer();
			sql
				.append("select count( * ) as value from ")
				.append("usm_billing_account");
			sql
				.append(" where status in (")
				.append(1)
				.append(",")
				.append(2)
				.append(",")
				.append(3)
				.append(")");
			sql.append(" and account_no in (").append(subSql.toString()).append(
				")");

			Iterator<?> i = db.executeQuery(sql.toString());
			db.commit();

			while (i.hasNext())
			{
				DBObject obj = (DBObject) i.next();
				numRec = obj.getInteger("value");
			}

			if (numRec != 0)
			{
				// Only cost type 4 divides here. For example, plan 1200 over 4 accounts gives 300,
				// and a quantity of 3 then gives 100. Other cost types return the passed-in cost,
				// which the caller sets to 0.0.
				if (getCostType() == 4)
				{
					unitCost = planData / numRec;

					double quantity = getInvoiceQuantity(info);

					if (quantity != 0.0)
					{
						unitCost /= quantity;
					}
				}
			}
			else
			{
				unitCost = 0.0;
			}
		}
		catch (Exception ex)
		{
			log.error(
				"Failed getting total number of accounts from different db connection.",
				ex);

			if (db != null)
			{
				db.rollback();
			}

			throw new RuntimeException(ex);
		}
		finally
		{
			db.disconnect();
		}

		return unitCost;
	}

	private double compute_AM_DIST_SUB(
		ISubscriptionInfo info,
		double unitCost,
		SubscriptionDetails sd,
		double planData)
	{
		log.debug("doing AM_DIST_SUB");

		BillingDB db = new BillingDB();
		try
		{
			db.connect("billingdb", BillingManager.getDomain());

			String sql = buildCommonQuery(getAllocMethod(), sd);

			Iterator<?> i = db.executeQuery(sql);
			db.commit();

			int count = 0;
			// Each row returned by buildCommonQuery is one group of account, offering, rate plan,
			// item and subscribed date, so counting the rows gives the number of such subscription
			// groups.
			while (i.hasNext())
			{
				i.next();
				count++;
			}

			if (count != 0)
			{
				if (getCostType() == 4)
				{
					unitCost = planData / count;

					double quantity = getInvoiceQuantity(info);

					if (quantity != 0.0)
					{
						unitCost /= quantity;
					}
				}
			}
			else
			{
				unitCost = 0.0;
			}
		}
		catch (Exception ex)
		{
			log.error(
				"Failed getting total number of accounts from different db connection.",
				ex);

			if (db != null)
			{
				db.rollback();
			}

			throw new RuntimeException(ex);
		}
		finally
		{
			db.disconnect();
		}

		return unitCost;
	}

	private double compute_AM_WEIGHT_DIST(
		ISubscriptionInfo info,
		double unitCost,
		SubscriptionDetails sd,
		double planData)
	{
		log.debug("doing AM_WEIGHT_DIST");

		BillingDB db = new BillingDB();
		try
		{
			db.connect("billingdb", BillingManager.getDomain());

			String sql = buildCommonQuery(getAllocMethod(), sd);

			Iterator<?> i = db.executeQuery(sql);
			db.commit();

			int count = 0;
			// Weights are the per-group sums of numeric_1. For example, groups weighing 10 and 30
			// give 40, so a plan of 1000 gives 25 per weight unit. Unlike the other distributions,
			// this one does not divide by the invoice quantity.
			while (i.hasNext())
			{
				DBObject obj = (DBObject) i.next();
				count += obj.getInteger("value");
			}

			if (count != 0)
			{
				if (getCostType() == 4)
				{
					unitCost = planData / count;
				}
			}
			else
			{
				unitCost = 0.0;
			}
		}
		catch (Exception ex)
		{
			log.error(
				"Failed getting total number of accounts from different db connection.",
				ex);

			if (db != null)
			{
				db.rollback();
			}

			throw new RuntimeException(ex);
		}
		finally
		{
			db.disconnect();
		}

		return unitCost;
	}

	private double compute_AM_DIST_POOL(
		ISubscriptionInfo info,
		double unitCost,
		SubscriptionDetails sd,
		double planData)
	{
		log.debug("doing compute_AM_DIST_POOL");

		BillingDB db = new BillingDB();

		try
		{
			db.connect("billingdb", BillingManager.getDomain());

			StringBuffer sql = new StringBuffer();
			// The pool sums numeric_1 across all subscriptions in status 2, 3 or 5 for the item,
			// whatever their offering or rate plan. The aggregate yields a single row.
			sql.append("select sum( numeric_1 ) as value");
			sql.append(" from ").append("usm_subscription_detail");
			sql
				.append(" where status in (")
				.append(2)
				.append(",")
				.append(3)
				.append(",")
				.append(5)
				.append(")");
			sql.append(" and item_id=").append(sd.getItemID());

			Iterator<?> i = db.executeQuery(sql.toString());
			db.commit();

			int count = 0;
			while (i.hasNext())
			{
				DBObject obj = (DBObject) i.next();
				count += obj.getInteger("value");
			}

			if (count != 0)
			{
				if (getCostType() == 4)
				{
					unitCost = planData / count;
				}
			}
			else
			{
				unitCost = 0.0;
			}
		}
		catch (Exception ex)
		{
			log.error(
				"Failed getting total number of accounts from different db connection.",
				ex);

			if (db != null)
			{
				db.rollback();
			}

			throw new RuntimeException(ex);
		}
		finally
		{
			db.disconnect();
		}

		return unitCost;
	}

	private double computeSubscriptionUnitCost(ISubscriptionInfo info)
		throws Exception
	{
		log.debug("Getting unit cost based on Subscription model...");

		double unitCost = 0.0;
		SubscriptionDetails sd = info.getSubscriptionDetails();

		// The key uses the ids from the subscription details, so all subscriptions sharing an
		// offering, rate plan and item reuse one computed value within this info object.
		StringBuffer key = new StringBuffer();
		key.append(SI_UNITCOST).append("_");
		key.append(String.valueOf(sd.getOfferingID())).append("_");
		key.append(String.valueOf(sd.getRatePlanID())).append("_");
		key.append(String.valueOf(sd.getItemID()));

		Double cachedUnitCost = (Double) info.getProperty(key.toString());

		log.debug("cached unit cost: " + cachedUnitCost + " of key: " + key);

		if (cachedUnitCost != null)
		{
			return cachedUnitCost.doubleValue();
		}

		// The info object must already hold a PlanCache under the name "planCache". The plan set
		// is parsed to an int to select the plan data.
		PlanCache pc = (PlanCache) info.getCachedProperty("planCache");
		double planData = pc.getData(Integer.parseInt(getPlanSet()), sd);

		log.debug("using cached plan object: " + planData);

		if (planData != 0.0)
		{
			log.debug("using alloc method: " + getAllocMethod());

			// AM_NA has no case here, so it leaves the unit cost at 0.0.
			switch (getAllocMethod())
			{
				case AM_SPREAD :
				{
					unitCost = compute_AM_SPREAD(
						info,
						unitCost,
						planData);

					break;
				}
				case AM_DIST_ACT :
				{
					unitCost =
						compute_AM_DIST_ACT(
							info,
							unitCost,
							sd,
							planData);

					break;
				}
				case AM_DIST_SUB :
				{
					unitCost =
						compute_AM_DIST_SUB(
							info,
							unitCost,
							sd,
							planData);

					break;
				}
				case AM_WEIGHT_DIST :
				{
					unitCost =
						compute_AM_WEIGHT_DIST(
							info,
							unitCost,
							sd,
							planData);

					break;
				}
				case AM_DIST_POOL :
				{
					unitCost =
						compute_AM_DIST_POOL(
							info,
							unitCost,
							sd,
							planData);

					break;
				}
			}
		}

		// Zero results are cached too, including zero plan data and AM_NA, so later calls with
		// this key return them without querying again. A failed query is thrown, not cached.
		log.debug("Caching new computed unit cost: " + unitCost);

		cachedUnitCost = new Double(unitCost);
		info.setProperty(key.toString(), cachedUnitCost);

		return cachedUnitCost.doubleValue();
	}

	private double computeRatingUnitCost(ISubscriptionInfo info)
		throws Exception
	{
		log.debug("Getting unit cost based on Rating model...");

		double unitCost = 0.0;
		// The rating path requires the info object to be a UsageContainer, and a different
		// implementation fails this cast. The key and the plan lookup use this rate item's own
		// rate plan and item ids together with the container's offering id.
		UsageContainer uc = (UsageContainer) info;

		int offeringID = uc.getOfferingID();

		StringBuffer key = new StringBuffer();
		key.append(SI_UNITCOST).append("_");
		key.append(String.valueOf(offeringID)).append("_");
		key.append(String.valueOf(getRatePlanID())).append("_");
		key.append(String.valueOf(getItemID()));

		Double cachedUnitCost = (Double) info.getProperty(key.toString());

		log.debug(
			"fetched cached unit cost: "
				+ cachedUnitCost
				+ " of key: "
				+ key);

		if (cachedUnitCost != null)
		{
			return cachedUnitCost.doubleValue();
		}

		PlanCache pc = (PlanCache) info.getCachedProperty("planCache");
		double planData =
			pc.getData(Integer.parseInt(getPlanSet()), offeringID, getItemID());

		log.debug("using cached plan object: " + planData);

		if (planData != 0.0)
		{
			// Only AM_SPREAD is computed on the rating path. Every other method leaves the cost at
			// 0.0, and that zero is cached like any other result.
			switch (getAllocMethod())
			{
				case AM_SPREAD :
				{
					unitCost = compute_AM_SPREAD(
						info,
						unitCost,
						planData);

					break;
				}
			}
		}

		log.debug("Caching new computed unit cost: " + unitCost);

		cachedUnitCost = new Double(unitCost);
		info.setProperty(key.toString(), cachedUnitCost);

		return cachedUnitCost.doubleValue();
	}

	/**
	 * Returns the invoice unit cost based on the passed subscription info object
	 * @param info the subscription info used
	 * @return  the invoice unit cost
	 */
	public double getInvoiceUnitCost(ISubscriptionInfo info) throws Exception
	{
		// The superclass value is returned unchanged unless the cost type is 4 or 5. An info type
		// other than 1 or 2 also keeps it.
		double unitCost = super.getInvoiceUnitCost(info);

		if ((getCostType() == 4)
			|| (getCostType() == 5))
		{
			log.debug("calling getInvoiceUnitCost cost type: " + getCostType());

			if (info.getType() == 1)
			{
				unitCost = computeSubscriptionUnitCost(info);
			}
			else if (info.getType() == 2)
			{
				unitCost = computeRatingUnitCost(info);
			}
		}

		log.debug("unitCost: " + unitCost);

		return unitCost;
	}

	/**
	 * Queries for all rate items that are budgetable in a specific rate plan and offering tree
	 * @param db 
	 * @param rpid
	 * @param oid
	 * @throws Exception 
	 */
	public static Object queryBudgetableItems(
		IDataSource db,
		String rpid,
		String oid)
		throws Exception
	{
		StringBuffer sql = new StringBuffer();
		sql.append(
			"select rd.item_text, rd.item_id, rp.rate_plan_name, ori.id as ori_id from ");
		sql.append("usm_rate_definition").append(" rd, ");
		sql.append("usm_rate_plan").append(" rp, ");
		sql.append("usm_offering_ratedef_inclusion").append(" ori");
		// Both ids pass through checkId before being placed in the SQL text. The enum_13 condition
		// keeps only rate definitions whose budget flag is set, and status 0 definitions are
		// excluded.
		sql.append(" where rd.rate_plan_id=").append(checkId(rpid));
		sql.append(" and rd.").append("enum_13").append("=").append(
			1);
		sql.append(" and rp.rate_plan_id=rd.rate_plan_id");
		sql.append(" and rd.status!=").append(0);
		sql.append(" and ori.rate_plan_id=rp.rate_plan_id");
		sql.append(" and ori.parent_id=").append(checkId(oid));
		sql.append(" and rd.item_id=ori.child_id");

		return db.executeQuery(sql.toString());
	}

	/**
	 * Ensures an id concatenated into SQL is numeric
	 * @param id the id to check, may be null
	 * @return the id unchanged
	 */
	private static String checkId(String id)
	{
		// The id is checked after trimming but returned as given, so " 42 " passes with its
		// spaces. A null id is returned unchanged, and StringBuffer.append writes it as the text
		// "null".
		if (id != null && !id.trim().matches("-?\\d+"))
		{
			throw new IllegalArgumentException("Invalid id: " + id);
		}

		return id;
	}

	/**
	 * Returns the invoice unit cost text based on the passed subscription info object
	 * @param info the subscription info used
	 * @return  the invoice unit cost
	 */
	public String getInvoiceUnitCostText(ISubscriptionInfo info)
		throws Exception
	{
		String unitCostText = super.getInvoiceUnitCostText(info);

		int costType = getCostType();
		if ((costType == 4)
			|| (costType == 5))
		{
			// This recomputes the cost through getInvoiceUnitCost, which returns a cached value
			// when the key was already filled for this info.
			double unitCost = getInvoiceUnitCost(info);
			int policyScale = Currency.getPolicyScale();

			if (costType == 4)
			{
				// Cost type 4 shows two more decimals than the currency policy. For example, with
				// a policy scale of 2 and a cost of 0.125, the text is "0.1250".
				policyScale += 2;
			}

			// BigDecimal(double) takes the exact binary value of the double, so the policy
			// rounding mode decides the displayed digits.
			BigDecimal bd = new BigDecimal(unitCost);
			bd =
				bd.setScale(policyScale, Currency.getPolicyRoundingMode());
			unitCostText = bd.toString();
		}

		return unitCostText;
	}

	/**
	 * The query joins billing accounts in status 1, 2 or 3 to subscriptions in status 2, 3 or 5
	 * for the given rate plan and item. It groups by account, offering, rate plan, item and
	 * subscribed date.
	 */
	private String buildCommonQuery(int allocMethod, SubscriptionDetails sd)
	{
		StringBuffer sql = new StringBuffer();
		sql.append("select sd.account_no,");
		sql.append(
			" sd.offering_id, sd.rate_plan_id, sd.item_id,");

		// Only the weighted method adds the summed numeric_1 column named value, which
		// compute_AM_WEIGHT_DIST reads. The subscription count method only counts rows.
		if (allocMethod == AM_WEIGHT_DIST)
		{
			sql.append(" sum( sd.").append(
				"numeric_1").append(
				" ) as value,");
		}

		sql.append(" sd.subscribed_date from ");
		sql.append("usm_billing_account").append(" ba, ");
		sql.append("usm_subscription_detail").append(" sd");
		sql.append(" where ba.").append("status").append(
			" in (");
		sql
			.append(1)
			.append(",")
			.append(2)
			.append(",")
			.append(3)
			.append(")");
		sql.append(" and ba.").append("account_no").append(
			"=")
			.append("sd.").append("account_no");
		sql.append(" and ").append("sd.").append(
			"status").append(
			" in (");
		sql
			.append(2)
			.append(",")
			.append(3)
			.append(",")
			.append(5)
			.append(")");
		sql.append(" and ").append("sd.").append(
			"rate_plan_id").append(
			"=").append(sd.getRatePlanID());
		sql.append(" and ").append("sd.").append(
			"item_id").append(
			"=").append(sd.getItemID());
		sql
			.append(
				" group by sd.account_no, sd.offering_id, sd.rate_plan_id, sd.item_id, sd.subscribed_date");

		return sql.toString();
	}
}
