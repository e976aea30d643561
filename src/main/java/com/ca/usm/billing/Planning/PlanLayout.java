/*
 * Builds the grid behind a pivot table of plan data: each axis is an ordered list of plan types,
 * and each cell is one combination of their members. createPivots must run first to fix the types
 * on each axis and create one member list per type. definePivots then loads members for each type
 * from the database, and getData runs last. getData expands each axis into its cartesian product
 * with flatten, fills a grid of default PlanData cells, and overlays stored plan data at positions
 * computed by getIndex. The grid is cached until the next definePivots call.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Represents the private data table of pivots & buckets uses for pivot table presentation
 */
public class PlanLayout
{
	private static final Log log = LogFactory.getLog(PlanLayout.class);
	/**
	 * Plan types a pivot can use; definePivots, flatten and getIndex switch on these values, and
	 * m_pivotDef is keyed by them.
	 */
	public static final int	PL_FISCAL_PERIOD	= 0;
	public static final int	PL_PLAN_SET	= 1;
	public static final int	PL_COST_POOL		= 2;
	public static final int	PL_COST_ELEMENT	= 3;
	public static final int	PL_COST_OBJECT	= 4;
	/**
	 * Axis selectors; getIndex treats any value other than AX_ROW as the column axis.
	 */
	public static final int	AX_COL		= 0;
	public static final int	AX_ROW		= 1;
	/**
	 * Passed on to PlanData.queryPlanData; DT_OBJECT_DATA also adds the Direct Costs placeholder
	 * pool.
	 */
	public static final int	DT_POOL_DATA		= 0;
	public static final int	DT_OBJECT_DATA	= 1;
	private IDataSource m_db	= null;
	private String m_catDomain	= null;
	private String m_domain	= null;
	private TimeZone m_tz		= null;
	/**
	 * Each axis map goes from pivot position (0 is outermost) to plan type.
	 */
	private HashMap m_colPivot	= null;
	private HashMap m_rowPivot	= null;
	/**
	 * Plan type to a two-item list: the loaded members in order, then a map from member id to its
	 * position in that list. Both axes share it, so a type placed on both axes has one member
	 * list.
	 */
	private HashMap m_pivotDef	= null;
	/**
	 * Cached grid: a list of rows, each a list of column cells.
	 */
	private ArrayList m_data	= null;
	private boolean m_refresh	= true;
	private int m_dataType		= -1;
	private CostPool m_nonPool	= null;
	/**
	 * Keys are the item_id values returned for the defined cost pools, each mapped to true. An id
	 * missing here gives acl 1 in flatten and getPoolData. The map stays null until a cost pool
	 * pivot is defined.
	 */
	private HashMap m_cpInclusion	= null;

	public PlanLayout(IDataSource db, String catDomain, String domain, int dataType, TimeZone tz) {
		m_db	= db;
		m_domain= domain;
		m_catDomain = catDomain;
		m_tz	= tz;
		m_dataType	= dataType;

		// Only object data gets this placeholder pool with id -1; defCostPool appends it after the
		// real pools.
		if (m_dataType == DT_OBJECT_DATA) {
			m_nonPool = new CostPool();
			m_nonPool.setID(-1);
			m_nonPool.setDomain(m_domain);
			m_nonPool.setType(0);
			m_nonPool.setName("Direct Costs");
		}
	}

	public void createPivots(String col, String row) {
		ArrayList colList = new ArrayList();
		// Each argument goes through Integer.valueOf, so a non-numeric argument throws
		// NumberFormatException.
		Iterator i	= Util.getArgs(col).iterator();

		while (i.hasNext()) {
			colList.add( Integer.valueOf( (String)i.next() ) );
		}

		ArrayList rowList = new ArrayList();
		i = Util.getArgs(row).iterator();

		while (i.hasNext()) {
			rowList.add( Integer.valueOf( (String)i.next() ) );
		}

		createPivots(colList, rowList);
	}

	public void createPivots(ArrayList col, ArrayList row) {
		// Pivots are created once. Later calls are ignored even when their lists differ, because
		// nothing in this class resets these maps.
		if (m_colPivot != null && m_rowPivot != null && m_pivotDef != null) {
			return;
		}

		m_colPivot	= new HashMap();
		m_rowPivot	= new HashMap();
		m_pivotDef	= new HashMap();

		createPivot(m_colPivot, col);
		createPivot(m_rowPivot, row);
	}

	private void createPivot(HashMap pivot, ArrayList list) {
		int idx		= 0;
		Iterator i	= list.iterator();

		while (i.hasNext()) {
			Integer plType	= (Integer)i.next();
			// Keyed by position, so flatten stops at the first position with no entry.
			pivot.put(idx, plType);
			log.debug("createPivot: " + idx + "->" + plType);

			ArrayList pivotDef = new ArrayList();
			pivotDef.add( new ArrayList() );	// PivotData
			pivotDef.add( new HashMap() );		// PivotIndex (PivotData id to index into PivotData array)
			// A type listed twice gets a fresh definition that replaces the earlier one.
			m_pivotDef.put(plType, pivotDef);

			idx++;
		}
	}

	/**
	 * Must follow createPivots. Each def method reads m_pivotDef for its type and fails on a null
	 * entry if that type is on neither axis. Repeated calls for a type append members. Unknown
	 * types load nothing but still mark the data for refresh.
	 */
	public void definePivots(int plType, String defStr) throws Exception {
		log.debug("definePivots:: " + plType + "->" + defStr);

		switch (plType) {
		case PL_FISCAL_PERIOD:	defFiscalPeriod(defStr);	break;
		case PL_PLAN_SET:	defPlanSet(defStr);		break;
		case PL_COST_POOL:	defCostPool(defStr);		break;
		case PL_COST_ELEMENT:	defCostElement2(defStr);	break;
		case PL_COST_OBJECT:	defCostObject(defStr);		break;
		}

		m_refresh = true;		// mark the data as needing a refresh
	}

	private void defFiscalPeriod(String defStr) throws Exception {
		ArrayList pivotDef = (ArrayList) m_pivotDef.get(PL_FISCAL_PERIOD);
		ArrayList pivotData	= (ArrayList)	pivotDef.get(0);
		HashMap pivotIdx	= (HashMap)	pivotDef.get(1);

		// Starting from the current size lets repeated definitions append while ids still map to
		// their list positions.
		int idx	= pivotData.size();
		int period		= -1;
		CADate sdate	= null;
		CADate edate	= null;
		Iterator i	= Util.getArgs(defStr).iterator();

		// each entry is a period followed by its start and end date
		while (i.hasNext()) {
			// Arguments come in triples of period, start and end, so a count not divisible by
			// three makes next() fail.
			period = Integer.parseInt( (String)i.next() );
			sdate	= parseDate( (String)i.next(), true );
			edate	= parseDate( (String)i.next(), false );

			// An empty date string parses to null and skips the query for that entry.
			if (period == -1 || sdate == null || edate == null) {
				continue;
			}

			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append("usm_fiscal_period");
			// Matches on the service provider domain, not m_domain.
			sql.append(" where domain=").append(m_db.getQueryExpr(TenantHelper.getServiceProviderID()));
			sql.append(" and period=").append(period);
			// Only periods lying wholly inside the range are kept: both start and end must fall
			// between sdate and edate. A period that starts inside the range but ends after it is
			// dropped.
			sql.append(" and ( start_date between ").append(m_db.getQueryExpr(sdate));
			sql.append(" and ").append(m_db.getQueryExpr(edate)).append(")");
			sql.append(" and ( end_date between ").append(m_db.getQueryExpr(sdate));
			sql.append(" and ").append(m_db.getQueryExpr(edate)).append(")");
			sql.append(" order by start_date");

			Iterator r = m_db.executeQuery(sql.toString());

			while (r.hasNext()) {
				FiscalPeriod obj = (FiscalPeriod)r.next();
				pivotData.add(obj);
				pivotIdx.put(obj.getID(), idx);
				idx++;
			}
		}

	}

	private void defPlanSet(String defStr) throws Exception {
		ArrayList pivotDef = (ArrayList) m_pivotDef.get(PL_PLAN_SET);
		ArrayList pivotData	= (ArrayList)	pivotDef.get(0);
		HashMap pivotIdx	= (HashMap)	pivotDef.get(1);

		ArrayList idList	= new ArrayList();
		Iterator i		= Util.getArgs(defStr).iterator();

		while (i.hasNext()) {
			idList.add( Integer.valueOf( (String)i.next() ) );
		}

		int idx	= pivotData.size();
		// Members are kept in the order queryPlanSets returns them, which sets their order along
		// the axis.
		i = PlanSet.queryPlanSets(m_db, idList);

		while (i.hasNext()) {
			PlanSet obj = (PlanSet)i.next();
			pivotData.add(obj);
			pivotIdx.put(obj.getID(), idx);
			idx++;
		}
	}

	private void defCostPool(String defStr) throws Exception {
		ArrayList pivotDef = (ArrayList) m_pivotDef.get(PL_COST_POOL);
		ArrayList pivotData	= (ArrayList)	pivotDef.get(0);
		HashMap pivotIdx	= (HashMap)	pivotDef.get(1);

		ArrayList idList	= new ArrayList();
		Iterator i		= Util.getArgs(defStr).iterator();

		while (i.hasNext()) {
			idList.add( Integer.valueOf( (String)i.next() ) );
		}

		int idx		= pivotData.size();

		i = CostPool.queryCostPools(m_db, idList);

		while (i.hasNext()) {
			CostPool obj = (CostPool)i.next();
			pivotData.add(obj);
			pivotIdx.put(obj.getID(), idx);
			idx++;
		}

		// The placeholder goes last, after idx has moved past the queried pools. For example, two
		// real pools take positions 0 and 1 and the placeholder takes 2.
		if (m_dataType == DT_OBJECT_DATA) {
			pivotData.add(m_nonPool);
			pivotIdx.put(m_nonPool.getID(), idx);
		}

		// Rebuilt on every cost pool definition from this call's ids only, so earlier inclusions
		// are dropped.
		m_cpInclusion = new HashMap();
		i = CostPool.queryIncludedElementsAsORI(m_db, TenantHelper.getServiceProviderID(), idList);

		while (i.hasNext()) {
			DBObject obj = (DBObject)i.next();
			m_cpInclusion.put( obj.get("item_id"), Boolean.valueOf(true) );
		}
		
	}

	private void defCostElement2(String defStr) throws Exception {
		log.trace("Retrieving Cost Elements...");

		ArrayList pivotDef = (ArrayList) m_pivotDef.get(PL_COST_ELEMENT);
		ArrayList pivotData	= (ArrayList)	pivotDef.get(0);
		HashMap pivotIdx	= (HashMap)	pivotDef.get(1);

		int idx	= pivotData.size();

		StringBuffer ids = new StringBuffer();
		Iterator i = Util.getArgs(defStr).iterator();
		while (i.hasNext()) {
			// Each argument is rebuilt as an integer and joined with commas; for example,
			// arguments 3 and 5 give 3, 5 in the in clause.
			ids.append( Integer.valueOf( (String)i.next() ) );
			if (i.hasNext())
				ids.append(", ");
		}
		// With no ids no query runs and the pivot keeps its current members.
		if (ids.length() > 0) {
			StringBuffer sql = new StringBuffer();
			sql.append("select distinct ori.id, ori.parent_id as offering_id, ori.rate_plan_id, ori.child_id as item_id,");
			sql.append(" rp.rate_plan_name, rd.item_text from ");
			sql.append("usm_offering").append(" o, ");
			sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
			sql.append("usm_rate_plan").append(" rp, ");
			sql.append("usm_rate_definition").append(" rd, ");
			sql.append("usm_cp_inclusion").append(" cpi, ");
			sql.append("usm_cost_pool").append(" cp");
			sql.append(" where ori.parent_id=o.offering_id");
			sql.append(" and o.domain=").append(m_db.getQueryExpr(m_catDomain));
			sql.append(" and ori.rate_plan_id=rp.rate_plan_id");
			sql.append(" and ori.child_id=rd.item_id");
			sql.append(" and o.offering_name='").append("___SYSTEM_COST_ELEMENTS___").append("'");
			sql.append(" and rp.rate_plan_name='").append("___SYSTEM_COST_ELEMENTS___").append("'");
			// distinct removes repeats that arise when an element belongs to more than one listed
			// pool.
			sql.append(" and rd.status in (").append(1).append(",").append(6).append(") ");	
			sql.append(" and rd.item_id=cpi.item_id and cp.cp_id=cpi.cp_id");
			sql.append(" and cpi.cp_id in (").append(ids).append(")");
			sql.append(" order by ori.parent_id, ori.rate_plan_id, ori.child_id");

			i = m_db.executeQuery(sql.toString());

			while (i.hasNext()) {
				DBObject obj = (DBObject)i.next();
				pivotData.add(obj);
				// Keyed by the inclusion row id (ori.id), which is also the key flatten uses in
				// m_cpInclusion.
				pivotIdx.put(obj.getInteger("id"), idx);
				idx++;
			}
		}
	}

	/**
	 * Loads inclusion rows for the catalog domain whose offering, rate plan and rate definition
	 * pass the status and type filters. It then appends placeholder rows for offerings without
	 * rate definitions and for offerings without rate plans.
	 */
	private void defCostObject(String defStr) throws Exception {
		ArrayList pivotDef = (ArrayList) m_pivotDef.get(PL_COST_OBJECT);
		ArrayList pivotData	= (ArrayList)	pivotDef.get(0);
		HashMap pivotIdx	= (HashMap)	pivotDef.get(1);

		int idx	= pivotData.size();
		Iterator i;
		StringBuffer sql = new StringBuffer();
			sql.append("select ori.id, ori.parent_id as offering_id, ori.rate_plan_id, ori.child_id as item_id,");
				sql.append(" o.offering_name, rp.rate_plan_name, rd.item_text from ");
				sql.append("usm_offering").append(" o, ");
				sql.append("usm_offering_ratedef_inclusion").append(" ori, ");
				sql.append("usm_rate_plan").append(" rp, ");
				sql.append("usm_rate_definition").append(" rd");
				sql.append(" where ori.parent_id=o.offering_id");
				sql.append(" and o.domain=").append(m_db.getQueryExpr(m_catDomain));
				sql.append(" and o.status!=").append(0);
				sql.append(" and ori.rate_plan_id=rp.rate_plan_id");
				sql.append(" and ori.child_id=rd.item_id");
				sql.append(" and rp.rate_plan_type=").append(0);
				sql.append(" and rp.status!=").append(0);
				sql.append(" and rd.enum_13=").append(1);
				sql.append(" and rd.status!=").append(0);
				sql.append(" order by ori.parent_id, ori.rate_plan_id, ori.child_id");

		i = m_db.executeQuery(sql.toString());

		while (i.hasNext()) {
			DBObject obj = (DBObject)i.next();
			pivotData.add(obj);
			pivotIdx.put(obj.getInteger("id"), idx);
			idx++;
		}
		
		// Placeholder rows are appended after every full row.
		includeIncomplRatePlans(m_db, pivotData, pivotIdx, idx);
		includeIncomplSeriveItems(m_db, pivotData, pivotIdx, idx);
	}
	
	/**
	 * Adds one row per rate plan of a type-1 offering that has no rate definition inclusions. id,
	 * item_id and item_text are -1 because there is no rate definition. The catalog domain is
	 * bound as a query parameter on the data source passed in.
	 */
	public void includeIncomplRatePlans(IDataSource m_db, ArrayList pivotData, HashMap pivotIdx, int idx) throws Exception{
		Iterator i;
		StringBuffer sql = new StringBuffer();
		sql.append("select -1 as id, o.offering_id, rp.rate_plan_id, -1 as item_id,");
		sql.append(" o.offering_name, rp.rate_plan_name, -1 as item_text from ");
		sql.append("usm_offering").append(" o, ");
		sql.append("usm_rate_plan").append(" rp, ");
		sql.append("usm_offering_rplan_inclusion").append(" ori");
		sql.append(" where o.type=").append(1);
		sql.append(" and o.domain=?");
		sql.append(" and rp.rate_plan_id=ori.child_id");
		sql.append(" and rp.status!=").append(0);
		sql.append(" and o.offering_id=ori.parent_id");
		sql.append(" and o.status!=").append(0);
		sql.append(" and o.offering_id not in (select parent_id from ")
			.append("usm_offering_ratedef_inclusion").append(")");

		i = m_db.executeQuery(sql.toString(), m_catDomain);

		while (i.hasNext()) {
			DBObject obj = (DBObject)i.next();
			pivotData.add(obj);
			pivotIdx.put(obj.getInteger("id"), idx);
			idx++;
		}
		
	}
	
	/**
	 * Adds one row per type-1 offering that has no rate plan inclusions, with every rate plan and
	 * item column set to -1.
	 */
	public void includeIncomplSeriveItems(IDataSource m_db, ArrayList pivotData, HashMap pivotIdx, int idx) throws Exception{	
		Iterator i;
		StringBuffer sql = new StringBuffer();
		sql.append("select -1 as id, offering_id, -1 as rate_plan_id, -1 as item_id,");
		sql.append(" offering_name, -1 as rate_plan_name, -1 as item_text from ");
		sql.append("usm_offering");
		sql.append(" where type=").append(1);
		sql.append(" and domain=?");
		sql.append(" and status!=").append(0);
		sql.append(" and offering_id not in (select parent_id from ")
			.append("usm_offering_rplan_inclusion").append(")");

		i = m_db.executeQuery(sql.toString(), m_catDomain);
		
		while (i.hasNext()) {
			DBObject obj = (DBObject)i.next();
			pivotData.add(obj);
			pivotIdx.put(obj.getInteger("id"), idx);
			idx++;
		}
	}

	/**
	 * The first item lists, for each pivot position, how many leaf cells one member spans: the
	 * product of the member counts of all deeper pivots. For example, sizes 2, 3 and 4 give spans
	 * 12, 4 and 1. The remaining items are each pivot's member list in position order. Any other
	 * axis value leaves pivots null and throws.
	 */
	public ArrayList getPivotDef(int axis) {
		ArrayList def	= new ArrayList();
		HashMap pivots	= null;

		if (axis == AX_COL) {
			pivots = m_colPivot;
		} else if (axis == AX_ROW) {
			pivots = m_rowPivot;
		}

		int pivotSize = pivots.size();
		ArrayList spanSize = new ArrayList();

		for (int i = 0; i < pivotSize; i++) {
			int size = 1;

			for (int j = i + 1; j < pivotSize; j++) {
				Integer plType	= (Integer)pivots.get(j);
				ArrayList pivotDef = (ArrayList)m_pivotDef.get(plType);
				ArrayList pivotData = (ArrayList)pivotDef.get(0);
				size *= pivotData.size();
		        }

			spanSize.add( Integer.valueOf(size) );
		}

		def.add(spanSize);

		for (int i = 0; i < pivotSize; i++) {
			Integer plType	= (Integer)pivots.get(i);
			ArrayList pivotDef = (ArrayList)m_pivotDef.get(plType);
			ArrayList pivotData = (ArrayList)pivotDef.get(0);
			def.add(pivotData);
			log.debug("getPivotDef: " + i + "->" + plType + "->" + pivotData);
		}

		return def;
	}

	/**
	 * Number of leaves on an axis: the product of its pivots' member counts. An axis with no
	 * pivots gives 1, and a pivot with no members gives 0.
	 */
	private int getSize(int axis) {
		HashMap pivot	= null;
		if (axis == AX_ROW) {
			pivot = m_rowPivot;
		} else if (axis == AX_COL) {
			pivot = m_colPivot;
		}
		int size	= 1;
		for (int i = 0; i < pivot.size(); i++) {
			Integer plType	= (Integer)pivot.get(i);
			ArrayList pivotDef = (ArrayList)m_pivotDef.get(plType);
			size *= ((ArrayList)pivotDef.get(0)).size();
		}

		log.debug("getSize: " + axis + "->" + size);

		return size;
	}

	/**
	 * A depth-first walk that emits one props map per leaf of the cartesian product, with the
	 * outermost pivot varying slowest. This is the order getIndex's mixed-radix index reproduces.
	 * props is shared and changed down the recursion, so each leaf is cloned.
	 */
	private void flatten(HashMap pivot, int depth, HashMap props, ArrayList dataList) {
		Integer plType = (Integer) pivot.get(depth);

		if (plType == null) {
			dataList.add( props.clone() );
			return;
		}

		ArrayList pivotDef	= (ArrayList)m_pivotDef.get(plType);
		ArrayList pivotData	= (ArrayList)pivotDef.get(0);
		Iterator iter		= pivotData.iterator();
		// acl is reset to the parent level's value before each member, so a flag set for one
		// sibling does not carry into the next.
		Object parentAcl	= props.get("acl");

		while (iter.hasNext()) {
			DBObject obj = (DBObject) iter.next();
			if (parentAcl == null) {
				props.remove("acl");
			} else {
				props.put("acl", parentAcl);
			}

			switch (plType) {
			case PL_FISCAL_PERIOD:
				props.put("fp_id",	obj.get("fp_id"));
				break;
			case PL_PLAN_SET:
				props.put("ps_id",	obj.get("ps_id"));
				int status	= obj.getInteger("status");

				// Plan set status 1 sets acl 0 for this member and everything below it.
				if (status == 1) {
					props.put("acl",	Integer.valueOf(0));
				}

				break;
			case PL_COST_POOL:
				props.put("cp_id",	obj.get("cp_id"));
				break;
			case PL_COST_ELEMENT:
				Integer id	= (Integer) obj.get("item_id");
                                String domain = (String) obj.get("domain");
				// Needs the cost pool pivot defined first, or m_cpInclusion is null and this
				// throws.
				if (m_cpInclusion.get(obj.get("id")) == null) {
					props.put("acl",	Integer.valueOf(1));
				}

				log.debug("PL_COST_ELEMENT: " + id);
				props.put("item_id",	id);
                                props.put("domain",domain);
				break;
			case PL_COST_OBJECT:
				Integer item_id = (Integer)obj.get("item_id");
				// Cost object members always carry acl 1.
				props.put("acl",	Integer.valueOf(1));
				props.put("item_id",	obj.get("item_id"));
				break;
			default:
				break;
			}

			flatten(pivot, depth + 1, props, dataList);
		}
	}

	/**
	 * Builds the default grid: rowSize rows of colSize PlanData cells. Each cell copies fp_id,
	 * cp_id, ps_id, domain and acl from its column leaf and sets item_id to -1.
	 */
	private void initData() {
		int initDepth	= 0;
		HashMap initProps	= new HashMap();
		ArrayList colList	= new ArrayList();
		ArrayList rowList	= new ArrayList();
		flatten(m_colPivot, initDepth, initProps, colList);
		flatten(m_rowPivot, initDepth, initProps, rowList);

		// These sizes match the leaf counts flatten produced, since both come from the same member
		// lists.
		int rowSize	= getSize(AX_ROW);
		int colSize	= getSize(AX_COL);
		m_data	= new ArrayList(rowSize);

		for (int i = 0; i < rowSize; i++) {
			HashMap rowProps = (HashMap) rowList.get(i);
			log.debug("rowProps--: " + rowProps);
			Integer id = (Integer) rowProps.get("item_id");

			ArrayList row = new ArrayList(colSize);

			for (int j = 0; j < colSize; j++) {
				HashMap props	= (HashMap) colList.get(j);
				String domain = (String) props.get("domain");
				PlanData planData = new PlanData(0, domain);
				planData.put("fp_id",	props.get("fp_id"));
				planData.put("cp_id",	props.get("cp_id"));
				planData.put("ps_id",	props.get("ps_id"));
				planData.put("item_id",	Integer.valueOf(-1));

				Integer acl = (Integer) props.get("acl");
				if (acl != null) {
					planData.put("acl",	props.get("acl"));
				}

				row.add(planData);
			}

			m_data.add(row);
		}
	}

	public ArrayList getData() throws Exception {
		log.trace("inside getData()...");

		// The grid is reused until definePivots marks it stale.
		if (!m_refresh) {
			return m_data;
		}

		initData();

		// Both data types use getPoolData; m_dataType still changes the query and the acl handling
		// inside it.
		switch (m_dataType) {
		case DT_POOL_DATA:
			getPoolData(m_data);
			break;
		case DT_OBJECT_DATA:
			getPoolData(m_data);
			break;
		default:
			break;
		}

		m_refresh = false;
		return m_data;
	}

	/**
	 * Overlays stored plan data on the default grid. getIndex gives each record's row and column,
	 * and records matching no pivot member are skipped. acl is then set from plan set status and
	 * cost pool inclusion before the record replaces the default cell.
	 */
	private void getPoolData(ArrayList data) throws Exception {
		HashMap psMap = new HashMap();

		ArrayList pivotDef = (ArrayList) m_pivotDef.get(PL_PLAN_SET);
		if (pivotDef != null) {
			ArrayList pivotData = (ArrayList)pivotDef.get(0);
			Iterator i = pivotData.iterator();

			while (i.hasNext()) {
				PlanSet ps = (PlanSet)i.next();
				// Maps each plan set id to its status for the status-1 check below.
				psMap.put(ps.get("ps_id"), ps.get("status"));
			}
		}

		Iterator i = PlanData.queryPlanData(m_db, m_domain, m_dataType);

		while (i.hasNext()) {
			DBObject obj = (DBObject)i.next();
			log.debug("Pool Data: " + obj);

			int rowidx = getIndex(AX_ROW, obj);
			log.debug("rowidx: " + rowidx);

			if (rowidx == -1) {
				continue;
			}

			int colidx = getIndex(AX_COL, obj);
			log.debug("colidx: " + colidx);

			if (colidx == -1) {
				continue;
			}

			Integer status	= (Integer)psMap.get( obj.get("ps_id") );

			if (status != null && status.intValue() == 1) {
				obj.put("acl", Integer.valueOf(0));
			}

			Integer id = (Integer) obj.get("item_id");

			// Inclusion rules apply only once a cost pool pivot has been defined.
			if (m_cpInclusion != null) {
				if (m_dataType == DT_OBJECT_DATA) {
					// id indexes the cost object pivot; take the item_id from that cost object
					pivotDef = (ArrayList) m_pivotDef.get(PL_COST_OBJECT);
					if (pivotDef != null) {
						HashMap pivotIdx = (HashMap) pivotDef.get(1);
						Integer idx = (Integer) pivotIdx.get(id);
						ArrayList pivotData	= (ArrayList) pivotDef.get(0);
						DBObject costObj	= (DBObject) pivotData.get(idx.intValue());

						id = (Integer) costObj.get("item_id");
					}
				}

				Boolean include = (Boolean) m_cpInclusion.get(id);
				if (include == null) {
					// A record whose item is not included in a defined pool gets acl 1.
					obj.put("acl", Integer.valueOf(1));
				}
			}

			ArrayList row = (ArrayList)data.get(rowidx);
			// A later record for the same cell replaces an earlier one.
			row.set(colidx, obj);
		}
	}

	/**
	 * Returns -1 as soon as any pivot lacks the record's id. Cost element and cost object pivots
	 * both look up the record's item_id.
	 */
	private int getIndex(int axis, DBObject obj) {
		HashMap pivot = null;

		if (axis == AX_ROW) {
			pivot = m_rowPivot;
		} else {
			pivot = m_colPivot;
		}

		int finalIdx = 0;

		for (int i = 0; i < pivot.size(); i++) {
			Integer plType	= (Integer)pivot.get(i);
			int id = -1;

			switch (plType) {
			case PL_FISCAL_PERIOD: id = obj.getInteger("fp_id"); break;
			case PL_PLAN_SET: id = obj.getInteger("ps_id"); break;
			case PL_COST_POOL: id = obj.getInteger("cp_id"); break;
			case PL_COST_ELEMENT: 
			case PL_COST_OBJECT: id = obj.getInteger("item_id"); break;
			}

			ArrayList pivotDef	= (ArrayList)m_pivotDef.get(plType);
			HashMap pivotIdx	= (HashMap) pivotDef.get(1);
			Integer idx	= (Integer)pivotIdx.get( Integer.valueOf(id) );

			if (idx == null) {
				return -1;
			}

			// This builds a mixed-radix index with the first pivot as the most significant digit.
			// For pivot sizes 3 and 4 with positions 2 and 1, the result is 2*4+1 = 9. It matches
			// the order produced by flatten, as each radix is the pivot's data size.
			finalIdx = finalIdx * ((ArrayList) pivotDef.get(0)).size() + idx.intValue();
		}

		return finalIdx;
	}

	/**
	 * An empty string gives null. Shorter than 11 characters is taken as date only, so a
	 * 10-character MM/dd/yyyy value gets 00:00:00 for a start date or 23:59:59 for an end date.
	 * The result is parsed in the layout's time zone.
	 */
	private CADate parseDate(String strDate, boolean startOfDay) throws Exception {
		if (strDate.length() == 0) {
			return null;
		}

		if (strDate.length() < 11) {
			strDate += (startOfDay? " 00:00:00" : " 23:59:59");
		}

		return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", m_tz);
	}
}
