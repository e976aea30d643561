package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.common.UsmTenantDao;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Import/export plugin for the application catalog. It moves applications with their unit types,
 * their metrics and each metric's event types as XML. Objects are matched across systems through
 * tracking IDs that IxExportImportMapping stores per domain.
 */
public class ixApplicationMetric  extends ixPlugin
{
	//plugin subset keys
	public static final String CAT_APPLICATIONS = "cat_applications";
	public static final String CAT_METRICS = "cat_metrics";
	public static final String CAT_EVENT_TYPES = "cat_event_types";
	public static final String CAT_UNIT_TYPES = "cat_unit_types";
	
	//field keys
	private static final String FORMAT = "format";
	
	//table names
	private static final String TBL_CAT_APPLICATION = "usm_cat_application";
	private static final String TBL_CAT_METRIC = "usm_cat_metric";
	private static final String TBL_CAT_EVENT_TYPE = "usm_cat_event_type";
	private static final String TBL_CAT_UNIT_TYPE = "usm_cat_unittype";
	
	//field key words
	private static final String FLD_APPLICATION_ID = "application_id";
	private static final String FLD_METRIC_ID = "metric_id";
	private static final String FLD_EVENT_TYPE_ID = "event_id";
	private static final String FLD_UNIT_TYPE_ID = "unittype_id";
	private static final String FLD_TRACK_ID = "trackId";
	
	/**
	 * Selectors for isSystemIdRange; each one chooses which ID range counts as a system ID.
	 */
	private static final int TYPE_APP_ID = 1;
	private static final int TYPE_MET_ID = 2;
	private static final int TYPE_EVT_ID = 3;
	private static final int TYPE_UNITTYPE_ID = 4;
	
	private ixReader reader = null;
	private static final Log log  = LogFactory.getLog(ixApplicationMetric.class);

	/* (non-Java-doc)
	 * @see com.ca.usm.ix.IXPlugin#getParamHelp(int)
	 */
	public String getParamHelp (int cmd)
	{
		switch (cmd)
		{
		case 0:
			return "[-format xml]";
		case 1:
			return "";
		default:
			return super.getParamHelp (cmd);
		}
	}

	/* (non-Java-doc)
	 * @see com.ca.usm.ix.IXPlugin#getFormats()
	 */
	public Vector getFormats ()
	{
		// XML is appended to the parent's formats; importFile and exportFile force FORMAT to XML
		// regardless of what the caller passed.
		Vector formats = super.getFormats ();
		formats.addElement ("XML");
		return formats;
	}

	/**
	 * IMPORTING of Application Metric
	 * 
	 * this section holds the methods required for
	 * importing data for application metric
	 */
	public IXUtilReport importFile (Map props) throws IXException
	{
		// checkParams runs outside the try, so whatever it throws reaches the caller instead of
		// nulling the report.
		checkParams (props);
		try
		{
			props.put (FORMAT, "XML");
			reader = new ixReader ();
			reader.initialize ("IXAPPMTRC0000", props);
			reader.importFile (props, this);
			reader.info ("Imported Application Metrics: " + reader.getCount ());
		}
		catch (Exception ex)
		{
			log.error ("Error importing ApplicationMetric File", ex);
			// Any failure in the import clears the inherited report, so the caller gets null
			// rather than partial counts.
			report = null;
		}
		finally
		{
			if (reader != null)
				reader.release ();
		}
		return report;
	}

	/**
	 * Callback from ixReader.importFile. The empty domain makes the import fall back to the
	 * service provider ID. The commit still runs when getData returns null.
	 */
	public void importData (ixReader reader) throws Exception
	{
		CommonDB db = CommonDB.getDB ();
		try
		{
			Properties data = reader.getData (null);
			if (data != null)
			{
				importApplicationMetric (db, ixReader.getChildData (data, CAT_APPLICATIONS), "");
			}
			db.commit ();
		}
		catch (Exception ex)
		{
			// Only exceptions that escape importApplicationMetric reach this rollback;
			// per-application failures are caught and logged further down.
			reader.error ("Error importing ApplicationMetric data", ex);
			db.rollback ();
		}
	}
	
	/**
	 * Imports every application in the enumeration and skips elements that are not Properties. All
	 * applications share one metricIdMap, so a source metric ID seen twice keeps the target ID
	 * from its first appearance.
	 */
	public void importApplicationMetric(CommonDB db, Enumeration appMetricEnum, String domainId) throws Exception
	{
		try
		{
			if (appMetricEnum != null)
			{
				if(Util.isEmpty(domainId))
				{
					domainId = TenantHelper.getServiceProviderID();
					log.info("Application Metric: target domain is:" + domainId);
				}
				
				java.util.Properties metricIdMap = new java.util.Properties();
				while (appMetricEnum.hasMoreElements())
				{
					Object obj = appMetricEnum.nextElement();
					if (obj instanceof Properties)
					{
						importApplicationMetric (db, (Properties) obj, domainId, metricIdMap);
					}
				}
			}
		}
		catch(Exception e)
		{
			// The exception is swallowed, not rethrown, so importData still commits what was
			// written before it.
			log.error ("Error importing Application Metric that is included in the offering");
		}
	}
	
	/**
	 * importOneApplicationMetric 
	 * 
	 * import a single application. Returns the assigned ApplicationId
	 */
	public int importOneApplicationMetric(CommonDB db, Enumeration appMetricEnum, String domainId, Properties metricIdsMap) throws Exception
	{
		// Only the first element is imported; the rest are left unread. Stays -1 when the
		// enumeration is null or empty, the first element is not Properties, or an exception was
		// logged.
		int appId = -1;
		try
		{
			if (appMetricEnum != null)
			{
				if(Util.isEmpty(domainId))
				{
					domainId = TenantHelper.getServiceProviderID();
					log.info("Application Metric: target domain is:" + domainId);
				}
				
				if (appMetricEnum.hasMoreElements())
				{
					Object obj = appMetricEnum.nextElement();
					if (obj instanceof Properties)
					{
						appId = importApplicationMetric (db, (Properties) obj, domainId, metricIdsMap);
					}
						
				}
			}
		}
		catch(Exception e)
		{
			log.error ("Error importing Application Metric that is included in the offering");
		}	
		return appId;
	}

	/**
	 * prepared statements for data import
	 */
	private static String INSERT_APPLICATION =
			"insert into usm_cat_application (application_id,name,description,major_version,minor_version) values (?,?,?,?,?)";
	private static String INSERT_METRIC =
			"insert into usm_cat_metric (metric_id,name,comments,metric_type,metric_version,user_dependent,charge_type,unittype_id) values (?,?,?,?,?,?,?,?)";
	private static String INSERT_EVENT_TYPE =
			"insert into usm_cat_event_type (event_id,name,label) values (?,?,?)";
	private static String INSERT_UNIT_TYPE =
			"insert into usm_cat_unittype (unittype_id,name,description,metric_result) values (?,?,?,?)";
	
	private static String INSERT_LINK_APP_METRIC =
			"insert into usm_cat_link_app_metric (application_id,metric_id) values (?,?)";
	
	private static String INSERT_LINK_METRIC_EVENT =
			"insert into usm_cat_link_event_metric (metric_id,event_id) values (?,?)";
	
	private static String DELETE_LINK_APP_METRIC =
			"delete from usm_cat_link_app_metric where application_id = ?";
	
	private static String DELETE_LINK_METRIC_EVENT =
			"delete from usm_cat_link_event_metric where metric_id = ?";
	
	private static String UPDATE_APPLICATION =
			"update usm_cat_application set name=?,description=?,major_version=?,minor_version=? where application_id=?";
	
	private static String UPDATE_METRIC =
			"update usm_cat_metric set name=?,comments=?,metric_type=?,metric_version=?,user_dependent=?,charge_type=?,unittype_id=? where metric_id=?";
	
	private static String UPDATE_EVENT_TYPE =
			"update usm_cat_event_type set name=?,label=? where event_id=?";
	
	private static String UPDATE_UNIT_TYPE =
			"update usm_cat_unittype set name=?,description=?,metric_result=? where unittype_id=?";
	
	
	private static String SELECT_APPLICATION_BY_ID =
			"select * from usm_cat_application where application_id = ?";
	
	private static String SELECT_METRIC_BY_ID =
			"select * from usm_cat_metric where metric_id = ?";
	
	private static String SELECT_EVENT_TYPE_BY_ID =
			"select * from usm_cat_event_type where event_id = ?";
	
	private static String SELECT_UNIT_TYPE_ID =
			"select * from usm_cat_unittype where unittype_id = ?";
	
	/**
	 * Matching order is tracking-ID mapping first, then the source ID range. With a mapping, the
	 * application is updated only if that row still exists in the target. Without one, a
	 * system-range ID that already exists is only mapped, a free system-range ID is inserted as
	 * is, and any other ID gets a fresh object ID. Returns the target application ID, or -1 when
	 * none was resolved.
	 */
	private int importApplicationMetric (CommonDB db, Properties obj, String domainId, Properties metricIdsMap) throws Exception
	{
		if(obj == null)
		{
			return -1;
		}
		int appId = -1; 
		boolean appExist = false;
		
		try
		{
			Properties so = obj;
			
			String trackAppId = so.getProperty(FLD_TRACK_ID, "");
			String mappedObjId = null;
			
			//check if there is the tracking ID in the input file
			if (trackAppId.isEmpty())
			{
				log.debug("Application Track ID doesn't exist in input file");
				//no tracking id, treat data as a new record, don't update the existing one
			}
			else
			{
				mappedObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_CAT_APPLICATION, trackAppId, domainId);
				log.debug("Application Track ID:"+trackAppId+",\tMapped Object ID:" + mappedObjId);
			}
			
			//get the children of the application
			Enumeration metricsEnum = ixReader.getChildData(so, CAT_METRICS);
			Enumeration unitTypesEnum = ixReader.getChildData(so, CAT_UNIT_TYPES);
			
			//check if there is the mapping object in the table already
			if (mappedObjId != null)
			{
				//mapping exist in mapping table, check if the object exist in target system
				Iterator<IDataObject> itrApp = db.executeQuery(SELECT_APPLICATION_BY_ID, Arrays.asList(new Object[]{Integer.valueOf(mappedObjId)}));
				//if the object exist in target system, update it
				if(itrApp.hasNext())
				{
					//update application in usm_cat_application
					db.executeUpdate(UPDATE_APPLICATION, Arrays.asList(
							new Object[] {so.getProperty("name"), so.getProperty("description"), so.getProperty("major_version"),
							so.getProperty("minor_version"), mappedObjId}));
					
					appExist = true;
					
					IxExportImportMapping.updateLastExportedImportDate(false, TBL_CAT_APPLICATION, mappedObjId, trackAppId, this.getFlags());
					appId = Integer.parseInt(mappedObjId);
				}
			}
			else
			{
				//no mapping in table
				appId = Integer.valueOf(so.getProperty(FLD_APPLICATION_ID, "-1"));
				boolean keepOrgId = false;
				boolean doInsert = false;
				//check if application id is system id, if it is, check if it exists in target DB
				if (isSystemIdRange(TYPE_APP_ID, appId))
				{
					//value is in range for System ID. check if the ID exists in target DB, and change
					//the ID if needed.
					Iterator<IDataObject> itrApp = db.executeQuery(SELECT_APPLICATION_BY_ID, Arrays.asList(new Object[]{Integer.valueOf(appId)}));
					if(itrApp.hasNext())
					{
						//this system id value exists in target DB, only record the mapping
						IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_APPLICATION, Integer.toString(appId), trackAppId, true, domainId, this.getFlags());
					}
					else
					{
						//value is in range for System ID AND doesn't exist in target DB, insert and insure the value is kept
						keepOrgId = true;
						doInsert = true;
					}
				}
				else
				{
					//value is NOT System ID, insert new one
					doInsert = true;
				}
				
				if (doInsert)
				{
					//insert a new object id for the object
					if(!keepOrgId)
					{
						//new object id for the object
						appId = db.getNextObjectID(TBL_CAT_APPLICATION);
					}
					
					//insert application into usm_cat_application
					db.executeUpdate(INSERT_APPLICATION, Arrays.asList(
							new Object[] {appId, so.getProperty("name"), so.getProperty("description"),
							so.getProperty("major_version"), so.getProperty("minor_version")}));
					
					//save the mapping from original object id and tracking id to target object id
					IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_APPLICATION, Integer.toString(appId), trackAppId, true, domainId,this.getFlags());
				}
			}
			
			//loop the unit types and metrics
			LinkedList<Object[]> metricLinkedList = new LinkedList<Object[]>();
			// Unit types and metrics are written through db2 and committed there, before the
			// application links are written through db.
			CommonDB db2 = CommonDB.getDB();
			// Unit types are imported before metrics so that importMetric can resolve
			// trackUnitTypeId. A metric with a non-empty unittype_id whose unit type has no
			// mapping makes Integer.valueOf(null) throw NumberFormatException.
			if (unitTypesEnum != null)
			{
				while (unitTypesEnum.hasMoreElements())
				{
					Object unitTypeObj = unitTypesEnum.nextElement();
					if (unitTypeObj instanceof Properties)
					{
						importUnitType (db2, (Properties) unitTypeObj, domainId);
					}
				}
			}
			db2.commit();
			if (metricsEnum != null)
			{
				while (metricsEnum.hasMoreElements())
				{
					Object metricObj = metricsEnum.nextElement();
					if (metricObj instanceof Properties)
					{
						importMetric (db2, (Properties) metricObj, domainId, metricIdsMap, appId, metricLinkedList);
					}
				}
			}
			db2.commit();
			
			//in the update case, delete the old links of application and metric
			if (appExist)
			{
				//remove old links
				if (metricsEnum == null || (!metricsEnum.hasMoreElements()))
				{
					//do not need to remove old links if no new links
				}
				else
				{
				//usm_cat_link_app_metric
					db.executeUpdate(DELETE_LINK_APP_METRIC, Arrays.asList(
							new Object[] {appId}));
				}
			}
			
			// Only metrics newly inserted in this run queued a link; updated or merely mapped
			// metrics add no row here.
			for (Object[] linkObj : metricLinkedList)
			{
				//link tables
				//insert into usm_cat_link_app_metric
				db.executeUpdate(INSERT_LINK_APP_METRIC, Arrays.asList(linkObj));
			}
			db.commit();
			
		}
		catch(Exception e)
		{
			// Errors are printed and logged, not rethrown. appId is still returned and may refer
			// to rows already committed above.
			e.printStackTrace();
			log.error("Error occured in importApplicationMetric()..."+ e.getMessage());
		}
		return appId;
	}

	/**
	 * Same matching rules as for applications, applied to one metric. It records sourceId to
	 * targetId in metricIdsMap, queues an (appId, metricId) link only for a new insert, and
	 * imports the metric's event types. Unlike the application import, its exceptions propagate to
	 * the caller.
	 */
	private int importMetric(CommonDB db, Properties metricObj, String domainId, Properties metricIdsMap, int appId, LinkedList<Object[]> metricLinkedList) throws Exception
	{
		Properties mp = metricObj;
		
		String trackMetricId = mp.getProperty(FLD_TRACK_ID, "");
		String mappedMetricObjId = "";
		
		//whether the metric exists in target system
		boolean metricExit = false;
		
		//check in mapping table
		mappedMetricObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_CAT_METRIC, trackMetricId, domainId);

		if(log.isDebugEnabled())
		{
			log.debug("Metric Track ID:"+trackMetricId+",\tMapped Object ID:" + mappedMetricObjId);
		}

		//get the event types of the metric
		Enumeration eventTypesEnum = ixReader.getChildData(mp, CAT_EVENT_TYPES);
		
		// A missing metric_id defaults to -1, which is outside the system range, so a fresh ID is
		// taken.
		int metricId = Integer.valueOf(mp.getProperty(FLD_METRIC_ID, "-1"));
		// The source ID is kept before metricId is reassigned, because it is the key into
		// metricIdsMap.
		Integer orgMetricId = new Integer(metricId);
		
		//have a matching unit type id in target DB for the source file
		String trackUnitTypeId = mp.getProperty("trackUnitTypeId", "");
		// Resolves the exported unit type's tracking ID to its target ID; this is null when that
		// unit type was never imported here.
		String mappedUnitTypeObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_CAT_UNIT_TYPE, trackUnitTypeId, domainId);
		
		//if there is no mapping in table
		if(mappedMetricObjId == null)
		{
			boolean keepOrgId = false;
			boolean doInsert = false;
			
			// Example: metric_id 500 in the file, no mapping, and row 500 already in the target.
			// Only the mapping is recorded, metricId stays 500 and no link is queued. With row 500
			// absent, the metric is inserted as 500.
			if (isSystemIdRange(TYPE_MET_ID, metricId))
			{
				//value is in range for System ID. check if the ID exists in target DB, and change
				//the ID if needed.
				Iterator<IDataObject> itr = db.executeQuery(SELECT_METRIC_BY_ID, Arrays.asList(new Object[]{Integer.valueOf(metricId)}));
				if(itr.hasNext())
				{
					IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_METRIC, Integer.toString(metricId), trackMetricId, true, domainId, this.getFlags());
				}
				else
				{
					//value is in range for System ID, keep original metric id and do insert
					keepOrgId = true;
					doInsert = true;
				}
			}
			else
			{
				//value is NOT System ID, insert new one
				doInsert = true;
			}
			
			// Empty numeric fields are written as SQL null. unittype_id is only tested for
			// emptiness; the value written is the mapped unit type ID, never the file's own.
			if (doInsert)
			{
				//insert new record
				if(!keepOrgId)
				{
					//new object id for the object
					metricId = db.getNextObjectID(TBL_CAT_METRIC);
				}
				
				//insert metric into usm_cat_metric
				db.executeUpdate(INSERT_METRIC, Arrays.asList(
						new Object[] {metricId, mp.getProperty("name"), mp.getProperty("comments"),
						mp.getProperty("metric_type", "").isEmpty()?null:Integer.valueOf(mp.getProperty("metric_type", "")),
						mp.getProperty("metric_version", "").isEmpty()?null:Integer.valueOf(mp.getProperty("metric_version", "")),
						mp.getProperty("user_dependent", "").isEmpty()?null:Integer.valueOf(mp.getProperty("user_dependent", "")),
						mp.getProperty("charge_type", "").isEmpty()?null:Integer.valueOf(mp.getProperty("charge_type", "")),
						mp.getProperty("unittype_id", "").isEmpty()?null:Integer.valueOf(mappedUnitTypeObjId)}));
				
				//save the mapping from original object id and tracking id to target object id
				IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_METRIC, Integer.toString(metricId), trackMetricId, true, domainId, this.getFlags());
				
				//save app and metric id to link table record for new metric
				metricLinkedList.add(new Object[] {appId, metricId});
			}
		}
		//there is mapping object in table
		else
		{
			//check if the object exist in target system
			Iterator<IDataObject> itrMetric = db.executeQuery(SELECT_METRIC_BY_ID, Arrays.asList(new Object[]{Integer.valueOf(mappedMetricObjId)}));
			
			//if the metric exist in target system, update the old one
			if(itrMetric.hasNext())
			{
				//update metric
				db.executeUpdate(UPDATE_METRIC, Arrays.asList(
						new Object[] {mp.getProperty("name"), mp.getProperty("comments"), 
						mp.getProperty("metric_type", "").isEmpty()?null:Integer.valueOf(mp.getProperty("metric_type", "")),
						mp.getProperty("metric_version", "").isEmpty()?null:Integer.valueOf(mp.getProperty("metric_version", "")),
						mp.getProperty("user_dependent", "").isEmpty()?null:Integer.valueOf(mp.getProperty("user_dependent", "")),
						mp.getProperty("charge_type", "").isEmpty()?null:Integer.valueOf(mp.getProperty("charge_type", "")),
						mp.getProperty("unittype_id", "").isEmpty()?null:Integer.valueOf(mappedUnitTypeObjId),
						mappedMetricObjId}));
				
				IxExportImportMapping.updateLastExportedImportDate(false, TBL_CAT_METRIC, mappedMetricObjId, trackMetricId, this.getFlags());
				
				metricExit = true;
				metricId = Integer.parseInt(mappedMetricObjId);
			}
		}
		// Put only if absent, so the first import of a source metric ID decides its target ID.
		// When a mapping exists but its row is gone, metricId here is still the source ID.
		if (!metricIdsMap.containsKey(orgMetricId))
		{
			metricIdsMap.put(orgMetricId, new Integer(metricId));
		}
		
		//loop the events
		LinkedList<Object[]> eventLinkedList = new LinkedList<Object[]>();
		// Event types are written and committed through db2 before the metric-event links are
		// written through db.
		CommonDB db2 = CommonDB.getDB();
		if (eventTypesEnum != null)
		{
			while (eventTypesEnum.hasMoreElements())
			{
				Object eventObj = eventTypesEnum.nextElement();
				if (eventObj instanceof Properties)
				{
					importEvent (db2, (Properties) eventObj, domainId, metricId, eventLinkedList);
				}
			}
		}
		db2.commit();
		
		//in the update case, delete the old links of metric and event
		if (metricExit)
		{
			if (eventTypesEnum == null || (!eventTypesEnum.hasMoreElements()))
			{
				//no need to remove old links if no new links
			}
			else
			{
				//usm_cat_link_event_metric
				db.executeUpdate(DELETE_LINK_METRIC_EVENT, Arrays.asList(
						new Object[] {metricId}));
			}
		}
		
		// Links are added only for event types inserted in this run.
		for(Object[] linkObj:eventLinkedList)
		{
			//link tables
			//insert into usm_cat_link_event_metric
			db.executeUpdate(INSERT_LINK_METRIC_EVENT, Arrays.asList(linkObj));
		}
		
		return metricId;
	}

	/**
	 * Tells whether an ID counts as a system ID; the import keeps such an ID when it is free in
	 * the target and only maps it when it already exists. Metric and event IDs qualify in
	 * 1..100200 inclusive, so 100200 qualifies and 100201 does not. Every unit type ID qualifies,
	 * including -1 and 0.
	 */
	private static boolean isSystemIdRange(int idType, int idValue)
	{
		boolean isSystem = false;
		
		switch (idType)
		{
			case TYPE_APP_ID:
				if (idValue > 0 && idValue <= 10000)
				{
					isSystem = true;
				}
				break;
			case TYPE_MET_ID:
			case TYPE_EVT_ID:
				if (idValue > 0 && idValue <= 100200)
				{
					isSystem = true;
				}
				break;
			case TYPE_UNITTYPE_ID:
				isSystem = true;
				break;
			default:
				break;
		}
		
		return isSystem;
	}
	
	/**
	 * Returns the target event ID. For a mapped event this is the mapped ID even when its row no
	 * longer exists and nothing was updated.
	 */
	private int importEvent(CommonDB db, Properties eventObj, String domainId, int metricId, LinkedList<Object[]> eventLinkedList) throws Exception
	{
		Properties ep = eventObj;
		
		String trackId = ep.getProperty(FLD_TRACK_ID, "");
		String mappedObjId = "";
		int eventId = -1;
		
		//check in mapping table
		mappedObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_CAT_EVENT_TYPE, trackId, domainId);

		if(log.isDebugEnabled())
		{
			log.debug("Event Track ID:"+trackId+",\tMapped Object ID:" + mappedObjId);
		}

		//if there is no mapping in table
		if(mappedObjId == null)
		{
			boolean keepOrgId = false;
			boolean doInsert = false;
			
			// A missing event_id defaults to -1, which is outside the system range, so a fresh ID
			// is taken.
			eventId = Integer.valueOf(ep.getProperty(FLD_EVENT_TYPE_ID, "-1"));
			
			if (isSystemIdRange(TYPE_EVT_ID, eventId))
			{
				//value is in range for System ID. check if the ID exists in target DB, and change
				//the ID if needed.
				Iterator<IDataObject> itr = db.executeQuery(SELECT_EVENT_TYPE_BY_ID, Arrays.asList(new Object[]{Integer.valueOf(eventId)}));
				if(itr.hasNext())
				{
					IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_EVENT_TYPE, Integer.toString(eventId), trackId, true, domainId, this.getFlags());
				}
				else
				{
					//value is in range for System ID, keep original event id and do insert
					keepOrgId = true;
					doInsert = true;
				}
			}
			else
			{
				//value is NOT System ID, insert new one
				doInsert = true;
			}
			
			if (doInsert)
			{
				//insert new event type
				if(!keepOrgId)
				{
					//new object id for the object
					eventId = db.getNextObjectID(TBL_CAT_EVENT_TYPE);
				}
				
				//insert event into usm_cat_event_type
				db.executeUpdate(INSERT_EVENT_TYPE, Arrays.asList(
						new Object[] {eventId, ep.getProperty("name"), ep.getProperty("label")}));
				
				//save the mapping from original object id and tracking id to target object id
				IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_EVENT_TYPE, Integer.toString(eventId), trackId, true, domainId, this.getFlags());
				
				//save metric and event id to link table record for new event
				eventLinkedList.add(new Object[] {metricId, eventId});
			}
		}
		else
		{
			//check if the object exist in target system
			Iterator<IDataObject> itrEvent = db.executeQuery(SELECT_EVENT_TYPE_BY_ID, Arrays.asList(new Object[]{Integer.valueOf(mappedObjId)}));
			
			//if the event exist in target system, update the old one
			if(itrEvent.hasNext())
			{
				//update usm_cat_event_type
				db.executeUpdate(UPDATE_EVENT_TYPE, Arrays.asList(
						new Object[] {ep.getProperty("name"), ep.getProperty("label"), mappedObjId}));
				
				
				IxExportImportMapping.updateLastExportedImportDate(false, TBL_CAT_EVENT_TYPE, mappedObjId, trackId, this.getFlags());
			}
			eventId = Integer.parseInt(mappedObjId);
		}
		
		return eventId;
	}
	
	/**
	 * Unit types get no link rows; metrics reference them through unittype_id. Because every unit
	 * type ID counts as system, an unmapped unit type keeps its source ID when free and is only
	 * mapped when it exists, so getNextObjectID is never reached here. Returns -1 when the mapped
	 * row no longer exists.
	 */
	private int importUnitType(CommonDB db, Properties unitTypeObj, String domainId) throws Exception
	{
		Properties up = unitTypeObj;
		
		String trackId = up.getProperty(FLD_TRACK_ID, "");
		String mappedObjId = "-1";
		int unitTypeId = -1;
		
		//check in mapping table
		mappedObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_CAT_UNIT_TYPE, trackId, domainId);

		if(log.isDebugEnabled())
		{
			log.debug("Unit Type Track ID:"+trackId+",\tMapped Object ID:" + mappedObjId);
		}

		//if there is no mapping in table
		if(mappedObjId == null)
		{
			boolean keepOrgId = false;
			boolean doInsert = false;
			
			unitTypeId = Integer.valueOf(up.getProperty(FLD_UNIT_TYPE_ID, "-1"));
			
			if (isSystemIdRange(TYPE_UNITTYPE_ID, unitTypeId))
			{
				//value is in range for System ID. check if the ID exists in target DB, and change
				//the ID if needed.
				Iterator<IDataObject> itr = db.executeQuery(SELECT_UNIT_TYPE_ID, Arrays.asList(new Object[]{Integer.valueOf(unitTypeId)}));
				if(itr.hasNext())
				{
					IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_UNIT_TYPE, Integer.toString(unitTypeId), trackId, true, domainId, this.getFlags());
				}
				else
				{
					//value is in range for System ID, keep original unit type id and do insert
					keepOrgId = true;
					doInsert = true;
				}
			}
			else
			{
				//value is NOT System ID, insert new one
				doInsert = true;
			}
			
			if (doInsert)
			{
				//insert new unit type
				if(!keepOrgId)
				{
					//new object id for the object
					unitTypeId = db.getNextObjectID(TBL_CAT_UNIT_TYPE);
				}
				
				//insert unit type into usm_cat_unittype
				db.executeUpdate(INSERT_UNIT_TYPE, Arrays.asList(
						new Object[] {unitTypeId, up.getProperty("name"), up.getProperty("description"), up.getProperty("metric_result")}));
				
				//save the mapping from original object id and tracking id to target object id
				IxExportImportMapping.insertObjectIDTrackID(TBL_CAT_UNIT_TYPE, Integer.toString(unitTypeId), trackId, true, domainId, this.getFlags());
			}
		}
		else
		{
			//check if the object exist in target system
			Iterator<IDataObject> itrEvent = db.executeQuery(SELECT_UNIT_TYPE_ID, Arrays.asList(new Object[]{Integer.valueOf(mappedObjId)}));
			
			//if the unit type exist in target system, update the old one
			if(itrEvent.hasNext())
			{
				//update unit type
				db.executeUpdate(UPDATE_UNIT_TYPE, Arrays.asList(
						new Object[] {up.getProperty("name"), up.getProperty("description"), up.getProperty("metric_result"), mappedObjId}));			
				
				IxExportImportMapping.updateLastExportedImportDate(false, TBL_CAT_UNIT_TYPE, mappedObjId, trackId, this.getFlags());
				unitTypeId = Integer.parseInt(mappedObjId);
			}
		}
		
		return unitTypeId;
	}
	
	/**
	 * EXPORTING of Application Metric
	 * 
	 * this section holds the methods required for
	 * exporting data for application metric
	 */
	public IXUtilReport exportFile (Map props)
	{
		DBSource db = null;
		ixWriter xWriter = null;
		String domainID = null;
		try
		{
			props.put (FORMAT, "XML");//set format xml
			xWriter = new ixWriter ();
			xWriter.initialize ("IXAPPMETRIC0000", props);
			domainID = (String) props.get("domain");
			xWriter.info("Domain = " + domainID);
			db = CommonDB.getDB ();
			UsmTenantDao tDao = new UsmTenantDao();
			Tenant spTenant = tDao.getServiceProvider();
			// The "domain" property is only logged. Tracking IDs are generated under the service
			// provider's tenant ID, which replaces it.
			domainID = spTenant.getTenantID();
			xWriter.info("SP Domain = " + domainID);
			
			
			Vector fields = new Vector();
			Vector values = new Vector();
			// A rateItemId of -1 exports every application.
			exportApplicationMetric (fields, values, -1 , domainID);
			xWriter.put (fields, values);
			xWriter.export ("cat_application_metric");

			// The record count is stored only when ix.getExportRecord returns a record, and it is
			// saved under the same commit as the export.
			DBObject exportObj = ix.getExportRecord(props);
			if (exportObj != null)
			{
				xWriter.debug ("Create export record.");
				exportObj.put ("Number of Records = ", xWriter.getCount ());
				db.save (exportObj);
			}
			db.commit ();

		}
		catch (Exception ex)
		{
			xWriter.critical ("Error exporting profiles:", ex);
			if (db != null)
				db.rollback ();
			report = null;
		}
		finally
		{
			if (xWriter != null)
				xWriter.release ();
		}
		xWriter.info ("Exported Appiccation Metric: " + xWriter.getCount ());
		return report;
	}

	public void exportApplicationMetric(Vector field, Vector value, int rateItemId, String domainId) throws Exception
	{
		exportAppMetric(field, value, rateItemId, domainId);
	}
	
	private static String QRY_ALL_APPLICATION = "select * from usm_cat_application";
	private static String QRY_APPLICATION_MSSQL =
			"select a.* from usm_cat_application a, usm_rate_definition c where c.text_2 = cast(a.application_id as nvarchar(50)) and c.item_type = 4 and c.item_id = ?";
	private static String QRY_APPLICATION_ORACLE =
			"select a.* from usm_cat_application a, usm_rate_definition c where c.text_2 = cast(a.application_id as varchar2(50)) and c.item_type = 4 and c.item_id = ?";
	private static String CAT_UNITTYPE_QRY =
			"select distinct u.* from usm_cat_unittype u, usm_cat_metric m, usm_cat_link_app_metric l where m.metric_id = l.metric_id and l.application_id = ? and u.unittype_id = m.unittype_id";
	private static String CAT_METRIC_QRY =
			"select m.* from usm_cat_metric m, usm_cat_link_app_metric l where m.metric_id = l.metric_id and l.application_id = ?";
	private static String CAT_EVENT_TYPE_QRY =
			"select t.* from usm_cat_event_type t, usm_cat_link_event_metric l where t.event_id = l.event_id and l.metric_id = ?";
	
	/**
	 * exportAppMetric
	 * 
	 * @param field
	 * @param value
	 * @param rateItemId
	 * @throws Exception
	 */
	private void exportAppMetric(Vector field, Vector value, int rateItemId, String domainId) throws Exception
	{
		// Builds one CAT_APPLICATIONS entry per application. Unit types and metrics, and each
		// metric's event types, are nested as [fields, values] vector pairs, the shape the import
		// reads back. Each exported object gets a trackId from getTrackingUUID, which is asked to
		// create one when needed.
		IDataSource db = null;

		String appId = "";
		
		try
		{
			//get db
			db = BillingManager.getBillingDB(); 
			
			Iterator<IDataObject> itr = null;
			
			// With -1 all applications are read. Otherwise only applications named in text_2 of
			// the rate definitions with that item_id are read, using the cast syntax of the
			// database type (type 1 takes the varchar2 form).
			if (rateItemId == -1)
			{
				itr = db.executeQuery(QRY_ALL_APPLICATION, new LinkedList<Object>());
			}
			else if (db.getType() == IDataSource.DB_Oracle)
			{
				itr = db.executeQuery(QRY_APPLICATION_ORACLE, Arrays.asList(new Object[]{Integer.valueOf(rateItemId)}));
			}
			else
			{
				itr = db.executeQuery(QRY_APPLICATION_MSSQL, Arrays.asList(new Object[]{Integer.valueOf(rateItemId)}));
			}
			
			while(itr.hasNext())
			{
				DBObject objApp = (DBObject)itr.next();
				
				appId = objApp.getString(FLD_APPLICATION_ID, "");
				
				//add application track id
				objApp.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_CAT_APPLICATION, appId, domainId, true, this.getFlags()));
				
				//get all unit type related to the application
				Iterator<IDataObject> itrUnitType = db.executeQuery(CAT_UNITTYPE_QRY, Arrays.asList(new Object[]{appId}));
				// The unit type query uses distinct, so a unit type shared by several metrics of
				// one application appears once.
				while(itrUnitType.hasNext())
				{
					DBObject objUniType = (DBObject)itrUnitType.next();
					//add unit type track id
					objUniType.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_CAT_UNIT_TYPE, objUniType.getString(FLD_UNIT_TYPE_ID, ""), domainId, true, this.getFlags()));
					Vector[] vecUnitType = new Vector[2];
					vecUnitType[0] = objUniType.fieldsAsVector();
					vecUnitType[1] = objUniType.valuesAsVector();
					objApp.add(CAT_UNIT_TYPES, vecUnitType);
				}
				
				//get all metrics related to the application
				Iterator<IDataObject> itrMetric = db.executeQuery(CAT_METRIC_QRY, Arrays.asList(new Object[]{appId}));
				while(itrMetric.hasNext())
				{
					DBObject objMetric = (DBObject)itrMetric.next();
					
					String metricId = objMetric.getString(FLD_METRIC_ID, "");
					
					//add metric track id
					objMetric.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_CAT_METRIC, metricId, domainId, true, this.getFlags()));
					
					//get all event type related to the metric
					Iterator<IDataObject> itrEventTypes = db.executeQuery(CAT_EVENT_TYPE_QRY, Arrays.asList(new Object[]{metricId}));
					while(itrEventTypes.hasNext())
					{
						DBObject objEventType = (DBObject)itrEventTypes.next();
						//add event type track id
						objEventType.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_CAT_EVENT_TYPE, objEventType.getString(FLD_EVENT_TYPE_ID, ""), domainId, true, this.getFlags()));
						Vector[] vecEventType = new Vector[2];
						vecEventType[0] = objEventType.fieldsAsVector();
						vecEventType[1] = objEventType.valuesAsVector();
						objMetric.add(CAT_EVENT_TYPES, vecEventType);
					}
					
					// trackUnitTypeId lets the import resolve the target unit type, since
					// unittype_id values can differ between systems.
					String unitTypeId = objMetric.getString(FLD_UNIT_TYPE_ID, "");
					
					objMetric.put("trackUnitTypeId", IxExportImportMapping.getTrackingUUID(TBL_CAT_UNIT_TYPE, unitTypeId, domainId, true, this.getFlags()));
					
					Vector[] vecMetric = new Vector[2];
					vecMetric[0] = objMetric.fieldsAsVector();
					vecMetric[1] = objMetric.valuesAsVector();
					objApp.add(CAT_METRICS, vecMetric);
				}	
				
				//add all collected objects into a Vector 
				Vector[] vecApplication = new Vector[2];
				vecApplication[0] = objApp.fieldsAsVector();
				vecApplication[1] = objApp.valuesAsVector();
				field.addElement(CAT_APPLICATIONS);
				value.addElement(vecApplication);
			}
		}
		catch(Exception e)
		{
			// Export errors are logged, not rethrown, so exportFile still writes whatever entries
			// were collected.
			if(db != null) db.rollback();
			log.error("Exception occured in exportApplicationMetric...", e);
		}
	}
}
