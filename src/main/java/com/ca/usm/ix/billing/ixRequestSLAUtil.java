/*
 * Copies request SLA definitions and SLA calendars (service hours) between systems, along with
 * each calendar's events and child group calendars. Each exported row carries tracking UUIDs from
 * IxExportImportMapping, so a later import can map it back to an existing local object and update
 * it instead of adding a duplicate. Export methods append a field name to `field` and a [field
 * names, values] Vector pair to `value` at the same index, which keeps the two vectors parallel.
 * Import methods read Properties from enumerations, resolve track IDs to local IDs, insert or
 * update rows, and record new mappings. Every method catches and logs its exceptions rather than
 * rethrowing them.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.ixReader;
import com.ca.usm.slaprocessor.dao.SLADefinitionDao;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This utility is used to export and import the request SLA definitions and service hours
 * 
 */
public class ixRequestSLAUtil {

	/** Field name for importing/exporting request SLA service hour */
	public static final String REQ_SLA_SERVICE_HOUR = "request_sla_service_hour";
	/**
	 * Child-data key under which a calendar's event rows are nested; export adds them with it and
	 * import reads them back through ixReader.getChildData.
	 */
	public static final String REQ_SLA_SERVICE_HOUR_EVENTS = "request_sla_service_hour_events";
	/**
	 * Child-data key for a calendar's group member calendars, used the same way as the events key.
	 */
	public static final String REQ_SLA_SERVICE_HOUR_GROUPS = "request_sla_service_hour_groups";

	/**
	 * Table names also serve as the mapping categories passed to IxExportImportMapping when
	 * storing or resolving tracking UUIDs.
	 */
	public static final String TBL_USM_SLA_CALENDAR = "usm_sla_calendar";
	public static final String TBL_USM_SLA_EVENT = "usm_sla_event";

	public static final String TBL_USM_OFFERING_SLA = "usm_offering_sla";
	public static final String TBL_USM_RATE_DEFINITION = "usm_rate_definition";

	/**
	 * Tracking UUID added to every exported row; on import it is resolved back to a local object
	 * ID.
	 */
	public static final String FLD_TRACK_ID = "ixImportExportTrackId";
	/**
	 * On an exported SLA row, carries the tracking UUID of the rate item the SLA refers to, so
	 * import can find the matching local rate definition.
	 */
	public static final String FLD_RATEITEM_TRACK_ID = "ixSLARateItemTrackId";

	private static final Log log = LogFactory.getLog(ixRequestSLAUtil.class);

	/**
	 * Reads the offering's active SLA rows and emits each one under the field name
	 * "offer_request_sla". If an exception occurs, it rolls back and logs, and rows already
	 * appended stay in field/value.
	 */
	public static void exportRequestSLA(Vector field, Vector value, int offeringId, String domainId,
			Map<String, Object> flags) throws Exception {
		IDataSource db = null;
		try {
			StringBuffer buff = new StringBuffer();
			buff.append("select * from usm_offering_sla where offering_id = ");
			buff.append(offeringId);
			buff.append(" and is_active = 1");

			db = BillingManager.getBillingDB();
			Iterator itr = db.executeQuery(buff.toString());
			db.commit();
			while (itr.hasNext()) {
				DBObject obj = (DBObject) itr.next();
				// The source offering ID is dropped because import always takes the ID from the
				// target offering.
				obj.remove("offering_id");

				String item_id = obj.getString("item_id", "");
				String item_track_id = IxExportImportMapping.getTrackingUUID(TBL_USM_RATE_DEFINITION, item_id,
						domainId, true, flags);
				obj.put(FLD_RATEITEM_TRACK_ID, item_track_id);
				obj.put(FLD_TRACK_ID,
						IxExportImportMapping.getTrackingUUID(TBL_USM_OFFERING_SLA,
								obj.getString("offering_sla_def_id", ""), domainId, true, flags));

				// Each record is a two-element array of field names and their values, appended in
				// step with its field name.
				Vector[] vec = new Vector[2];
				vec[0] = obj.fieldsAsVector();
				vec[1] = obj.valuesAsVector();
				field.addElement("offer_request_sla");
				value.addElement(vec);
			}
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("Exception occured in exportRequestSLA...", e);
		}
	}

	/**
	 * Removes every active SLA of an offering so the imported set replaces it.
	 */
	private static String SQL_DELETE_RELATED_SLAS = "delete from usm_offering_sla where offering_id=? and is_active = 1";

	/**
	 * For each Properties element, resolves the SLA definition ID and rate item ID through their
	 * track IDs, creates the SLA entity, and records mappings for any objects that had none.
	 * Existing active SLAs are deleted once, just before the first entity is created.
	 */
	public static void importRequestSLA(Enumeration requestSLAEnum, Offerings offering, SLADefinitionDao slaDefDao,
			Map<String, Object> flags) throws Exception {
		int offeringID = offering.getOfferingID();
		String domainId = offering.getDomain();
		// Ensures the delete runs only once, so SLAs created by earlier elements are not removed
		// by later ones.
		boolean firstIteration = true;
		IDataSource db = null;
		try {
			// A null enumeration does nothing, and existing SLAs are left untouched.
			if (requestSLAEnum != null) {
				db = BillingManager.getBillingDB();
				while (requestSLAEnum.hasMoreElements()) {
					Object obj = requestSLAEnum.nextElement();
					if (obj instanceof Properties) {
						Properties so = (Properties) obj;
						String trackId = so.getProperty(FLD_TRACK_ID, "");
						String mappedObjId = null;
						String offeringSLADefId = so.getProperty("offering_sla_def_id");

						/**
						 * Check if exported file has Object Tracking UUID(in
						 * case exported from CA USM)
						 * */
						if (trackId.isEmpty()) {
							// With no track ID, a fresh UUID is generated so the new row can be
							// tracked after import; offering_sla_def_id from the file is used as
							// is.
							log.debug("Request SLA: Track ID doesn't exist in input file");
							trackId = Util.getUuiDString(Util.getUUID());
						} else {
							/**
							 * Check if the Object Tracking UUID existing table.
							 */
							mappedObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_USM_OFFERING_SLA, trackId,
									domainId);
							log.debug("Request SLA: Track ID:" + trackId + ",\tMapped Object ID:" + mappedObjId);
							// If the track ID has no mapping, a fresh UUID replaces it and is
							// recorded after creation. If a mapping exists, the local ID replaces
							// the file's offering_sla_def_id.
							if (mappedObjId == null)
								trackId = Util.getUuiDString(Util.getUUID());
							else
								offeringSLADefId = mappedObjId;
						}

						String rateItemTrackId = so.getProperty(FLD_RATEITEM_TRACK_ID, "");
						String mappedRateItemObjId = null;
						String rateItemId = null;

						// get the RateItem ID associated with Offering
						if (rateItemTrackId.isEmpty()) {
							log.debug("Request SLA: SLA Rate Item Track ID doesn't exist in input file");

							// Every included rate plan whose definition has items overwrites
							// rateItemId with that plan's first item. So with plans A(items 5,6)
							// and B(item 9), the result is 9. If no plan has items, rateItemId
							// stays null and the parseInt below throws, which ends the loop
							// through the outer catch.
							Iterator itr = offering.queryIncludedRatePlanIDs(db);
							while (itr.hasNext()) {
								RatePlan rp = ServiceOptionGroupHelper.getRatePlan(itr.next().toString());
								RatePlanDefinition rd = rp.queryRatePlanDefinition(offering);
								Vector rateItems = rd.getRateItems();
								RateItem firstRI = null;
								if (rateItems.size() > 0)
									firstRI = (RateItem) rateItems.get(0);
								if (firstRI != null) {
									rateItemId = Integer.toString(firstRI.getItemID());
									rateItemTrackId = IxExportImportMapping.getTrackingUUID(TBL_USM_RATE_DEFINITION,
											rateItemId, domainId, false, flags);
								}
							}
						} else {
							/**
							 * Check if the Object Tracking UUID existing table.
							 */
							mappedRateItemObjId = IxExportImportMapping.getObjectIdByStringUUID(
									TBL_USM_RATE_DEFINITION, rateItemTrackId, domainId);
							log.debug("Request SLA: SLA Rate Item Track ID:" + rateItemTrackId + ",\tMapped Object ID:"
									+ mappedRateItemObjId);
							// When mapped, the local rate definition ID is used;
							// mappedRateItemObjId then stays non-null, so no new mapping is
							// written below.
							if (mappedRateItemObjId == null)
								rateItemTrackId = Util.getUuiDString(Util.getUUID());
							else
								rateItemId = mappedRateItemObjId;
						}

						// Runs only after the first element's IDs have resolved. It commits
						// immediately, so a later failure in the loop does not bring back the
						// deleted rows.
						if (firstIteration) {
							db.executeUpdate(SQL_DELETE_RELATED_SLAS, Arrays.asList(offeringID));
							db.commit();
							firstIteration = false;
						}
						// start_status, end_status, wrn_millis and vio_millis have no default, so
						// a missing value throws NumberFormatException. The option-decision flag
						// and expectation level default to 0, and is_active defaults to 1.
						slaDefDao.createSLADefinitionEntity(offeringSLADefId, offeringID,
								Integer.parseInt(rateItemId), Integer.parseInt(so.getProperty("start_status")),
								Integer.parseInt(so.getProperty("end_status")),
								Long.parseLong(so.getProperty("wrn_millis")),
								Long.parseLong(so.getProperty("vio_millis")),
								Integer.parseInt(so.getProperty("is_option_decision_sla", "0")),
								Integer.parseInt(so.getProperty("is_active", "1")),
								so.getProperty("sla_def_name", ""),
								Integer.parseInt(so.getProperty("sla_expectation_level", "0")));
						// Mappings are inserted only for objects that had none; existing mappings
						// are left as they are.
						if (mappedObjId == null)
							IxExportImportMapping.insertObjectIDTrackID(TBL_USM_OFFERING_SLA, offeringSLADefId,
									trackId, true, domainId, flags);
						if (mappedRateItemObjId == null)
							IxExportImportMapping.insertObjectIDTrackID(TBL_USM_RATE_DEFINITION, rateItemId,
									rateItemTrackId, true, domainId, flags);
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, and there is no rollback, so SLAs created before
			// the failure remain.
			log.error("Exception occured in importRequestSLA...", e);
		}
	}

	/**
	 * Calendar linked to an offering through its calendar_id column.
	 */
	private static String SELECT_CALENDAR_QRY = "select c.* from usm_sla_calendar c, usm_offering o "
			+ "where o.calendar_id = c.calendar_id and offering_id = ?";
	/**
	 * Domain-wide calendars; type 1 lines up with an offering's calendar_id, as the import's
	 * setCalendarId branch also shows.
	 */
	private static String SELECT_CALENDAR_BY_DOMAIN_QRY = "select * from usm_sla_calendar "
			+ "where domain = ? and calendar_type = 1";
	/**
	 * Events attached to a calendar through the link table.
	 */
	private static String SELECT_EVENT_QRY = "select e.* from usm_sla_event e, usm_link_sla_calendar_event l "
			+ "where e.event_id = l.event_id and l.calendar_id = ?";
	/**
	 * Member calendars of a group whose parent is the given calendar.
	 */
	private static String SELECT_GROUP_QRY = "select c.* from usm_sla_calendar c, usm_sla_calendar_group g "
			+ "where c.calendar_id = g.calendar_id and g.parent_calendar_id = ?";
	/**
	 * Calendar linked to an offering through business_hour_id.
	 */
	private static String SELECT_SERVIEHOUR_QRY = "select c.* from usm_sla_calendar c, usm_offering o "
			+ "where o.business_hour_id = c.calendar_id and offering_id = ?";
	/**
	 * Domain-wide type 2 calendars, which line up with business hours.
	 */
	private static String SELECT_SERVIEHOUR_BY_DOMAIN_QRY = "select * from usm_sla_calendar "
			+ "where domain = ? and calendar_type = 2";

	/**
	 * Exports every type 1 calendar of the domain, then every type 2 one.
	 */
	public static void exportServiceHour(Vector field, Vector value, String domainId, Map<String, Object> flags)
			throws Exception {
		exportServiceHour(field, value, 0, domainId, true, false, flags);
		exportServiceHour(field, value, 0, domainId, true, true, flags);
	}

	/**
	 * Exports the offering's calendar first, then its business-hour calendar.
	 */
	public static void exportServiceHour(Vector field, Vector value, int offeringId, String domainId,
			Map<String, Object> flags) throws Exception {
		exportServiceHour(field, value, offeringId, domainId, false, false, flags);
		exportServiceHour(field, value, offeringId, domainId, false, true, flags);
	}

	/**
	 * Picks one of four queries from byDomain and businessHour. Each calendar row gets a track ID,
	 * its events, and its group member calendars with their events, all nested as child data
	 * before the row is emitted.
	 */
	private static void exportServiceHour(Vector field, Vector value, int offeringId, String domainId,
			boolean byDomain, boolean businessHour, Map<String, Object> flags) throws Exception {
		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB();
			String calendarId = "";
			Iterator itr = null;
			if (byDomain) {
				if (businessHour) {
					itr = db.executeQuery(SELECT_SERVIEHOUR_BY_DOMAIN_QRY, Arrays.asList(domainId));
				} else {
					itr = db.executeQuery(SELECT_CALENDAR_BY_DOMAIN_QRY, Arrays.asList(domainId));
				}
			} else {
				if (businessHour) {
					itr = db.executeQuery(SELECT_SERVIEHOUR_QRY, Arrays.asList(offeringId));
				} else {
					itr = db.executeQuery(SELECT_CALENDAR_QRY, Arrays.asList(offeringId));
				}
			}
			while (itr.hasNext()) {
				DBObject objCalendar = (DBObject) itr.next();
				// A row without calendar_id gets no track ID or children, but it is still emitted
				// below.
				calendarId = objCalendar.getString("calendar_id", "");
				if (!calendarId.isEmpty()) {
					objCalendar.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_USM_SLA_CALENDAR,
							calendarId, domainId, true, flags));

					Iterator itrEvent = db.executeQuery(SELECT_EVENT_QRY, Arrays.asList(calendarId));
					while (itrEvent.hasNext()) {
						DBObject objEvent = (DBObject) itrEvent.next();
						objEvent.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_USM_SLA_EVENT,
								objEvent.getString("event_id", ""), domainId, true, flags));
						Vector[] vecEvent = new Vector[2];
						vecEvent[0] = objEvent.fieldsAsVector();
						vecEvent[1] = objEvent.valuesAsVector();
						objCalendar.add(REQ_SLA_SERVICE_HOUR_EVENTS, vecEvent);
					}

					Iterator itrGroup = db.executeQuery(SELECT_GROUP_QRY, Arrays.asList(calendarId));
					while (itrGroup.hasNext()) {
						DBObject objGroup = (DBObject) itrGroup.next();
						String groupCalendarId = objGroup.getString("calendar_id", "");
						// The track ID is set before the emptiness check, but a group row without
						// an ID is not emitted.
						objGroup.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_USM_SLA_CALENDAR,
								groupCalendarId, domainId, true, flags));
						// Nesting goes only one level deep: a member calendar's own groups are not
						// queried here.
						if (!groupCalendarId.isEmpty()) {
							Iterator itrGroupEvent = db.executeQuery(SELECT_EVENT_QRY,
									Arrays.asList(groupCalendarId));
							while (itrGroupEvent.hasNext()) {
								DBObject objGroupEvent = (DBObject) itrGroupEvent.next();
								objGroupEvent.put(FLD_TRACK_ID, IxExportImportMapping.getTrackingUUID(TBL_USM_SLA_EVENT,
										objGroupEvent.getString("event_id", ""), domainId, true, flags));
								Vector[] vecGroupEvent = new Vector[2];
								vecGroupEvent[0] = objGroupEvent.fieldsAsVector();
								vecGroupEvent[1] = objGroupEvent.valuesAsVector();
								objGroup.add(REQ_SLA_SERVICE_HOUR_EVENTS, vecGroupEvent);
							}
							Vector[] vecGroup = new Vector[2];
							vecGroup[0] = objGroup.fieldsAsVector();
							vecGroup[1] = objGroup.valuesAsVector();
							objCalendar.add(REQ_SLA_SERVICE_HOUR_GROUPS, vecGroup);
						}
					}
				}
				// Each calendar becomes one REQ_SLA_SERVICE_HOUR record, with its events and
				// groups inside it.
				Vector[] vecCalendar = new Vector[2];
				vecCalendar[0] = objCalendar.fieldsAsVector();
				vecCalendar[1] = objCalendar.valuesAsVector();
				field.addElement(REQ_SLA_SERVICE_HOUR);
				value.addElement(vecCalendar);
			}
		} catch (Exception e) {
			if (db != null)
				db.rollback();
			log.error("Exception occured in exportServiceHour...", e);
		}
	}

	/**
	 * Domain mode: no offering is touched, and calendars are only created or updated.
	 */
	public static void importServiceHour(Enumeration serviceHourEnum, String domainId, Map<String, Object> flags)
			throws Exception {
		importServiceHour(serviceHourEnum, null, true, domainId, flags);
	}

	/**
	 * The domainId parameter is not used; the offering's own domain is passed instead.
	 */
	public static void importServiceHour(Enumeration serviceHourEnum, Offerings offering, String domainId,
			Map<String, Object> flags) throws Exception {
		importServiceHour(serviceHourEnum, offering, false, offering.getDomain(), flags);
	}

	/**
	 * Imports each Properties element as a calendar tree. In offering mode, each imported ID is
	 * attached to the offering, which is saved once per element. importOneCalendar commits as it
	 * goes, so the final commit and the rollback affect only work not yet committed.
	 */
	private static void importServiceHour(Enumeration serviceHourEnum, Offerings offering, boolean byDomain,
			String domainId, Map<String, Object> flags) throws Exception {
		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB();
			if (serviceHourEnum != null) {
				while (serviceHourEnum.hasMoreElements()) {
					Object obj = serviceHourEnum.nextElement();
					// These checks only log the element type and do not change processing.
					if (obj instanceof Properties || obj instanceof String) {
						log.info("obj instanceof Properties or obj instanceof String");
					}
					if (obj instanceof Vector) {
						log.info("obj instanceof Vector");
					}
					if (obj instanceof Properties) {
						Properties so = (Properties) obj;
						String calendarId = so.getProperty("calendar_id");
						// calendar_type defaults to 1. In offering mode, any value other than 1 is
						// stored as the business-hour ID.
						int calendarType = Integer.valueOf(so.getProperty("calendar_type", "1"));
						log.info("SLA Service Hour: ***** Start: " + calendarId);
						// An empty domain is replaced with the service provider ID. The
						// reassignment persists for the remaining elements.
						if (Util.isEmpty(domainId)) {
							domainId = TenantHelper.getServiceProviderID();
							log.info("SLA Service Hour: target domain is not specified -domain : set to SP=" + domainId);
						}
						// importOneCalendar handles its own errors, so the offering may be given
						// whatever ID it returns, including an empty string.
						String objID = importOneCalendar(so, db, domainId, flags);
						if (!byDomain) {
							if (calendarType == 1)
								offering.setCalendarId(objID);
							else
								offering.setBusinessHourId(objID);
							offering.save();
						}
						log.info("SLA Service Hour: ***** END: " + calendarId);
					}
				}
			}
			db.commit();
		} catch (Exception e) {
			log.error("Exception occured in importServiceHour...", e);
			if (db != null)
				db.rollback();
		}
	}

	private static String INSERT_CALENDAR = "insert into usm_sla_calendar "
			+ "(calendar_id,calendar_type,calendar_name, calendar_desc,domain,created_date,last_modified_date) "
			+ "values (?,?,?,?,?,?,?)";
	private static String INSERT_EVENT = "insert into usm_sla_event (event_id,event_type,start_time,end_time,"
			+ "event_duration,event_time_zone,event_name,event_pattern,event_desc,created_time,domain,last_modified_date)"
			+ " values (?,?,?,?,?,?,?,?,?,?,?,?)";
	private static String INSERT_CALENDAR_GROUP = "insert into usm_sla_calendar_group"
			+ "(parent_calendar_id,calendar_id) values (?,?)";
	private static String INSERT_LINK_SLA_CALENDAR_EVENT = "insert into usm_link_sla_calendar_event"
			+ "(calendar_id,event_id) values (?,?)";
	private static String DELETE_LINK_SLA_CALENDAR_EVENT = "delete from usm_link_sla_calendar_event where calendar_id = ?";
	private static String DELETE_LINK_SLA_CALENDAR_GROUP = "delete from usm_sla_calendar_group where parent_calendar_id = ?";
	private static String UPDATE_CALENDAR = "update usm_sla_calendar "
			+ "set calendar_type=?,calendar_name=?,calendar_desc=?,domain=?,last_modified_date=? where calendar_id=?";
	private static String UPDATE_EVENT = "update usm_sla_event set event_type=?,start_time=?,end_time=?,"
			+ "event_duration=?,event_time_zone=?,event_name=?,event_pattern=?,event_desc=?,domain=?,"
			+ "last_modified_date=? where event_id=?";
	private static String SELECT_CALENDAR_BY_ID_DOMAIN = "select * from usm_sla_calendar "
			+ "where calendar_id = ? and domain = ?";
	private static String SELECT_EVENT_BY_ID_DOMAIN = "select * from usm_sla_event where event_id = ? and domain = ?";

	/**
	 * Creates or updates one calendar from its track ID, upserts and links its events, then
	 * imports its group member calendars recursively and links them to it. Returns the calendar ID
	 * used.
	 */
	private static String importOneCalendar(Properties obj, IDataSource db, String domainId, Map<String, Object> flags)
			throws Exception {
		String calendarId = "";
		try {
			Properties so = obj;
			String trackCalendarId = so.getProperty(FLD_TRACK_ID, "");
			boolean calendarExist = false;
			String mappedObjId = "";
			if (trackCalendarId.isEmpty()) {
				log.debug("SLA CALENDAR: Track ID doesn't exist in input file");
			} else {
				mappedObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_USM_SLA_CALENDAR, trackCalendarId,
						domainId);
				log.debug("SLA CALENDAR: Track ID:" + trackCalendarId + ",\tMapped Object ID:" + mappedObjId);
			}
			// Type 0 skips group import further down; any other type, including the default 1,
			// processes groups.
			Integer calendarType = Integer.valueOf(so.getProperty("calendar_type", "1"));
			Enumeration eventsEnum = ixReader.getChildData(so, REQ_SLA_SERVICE_HOUR_EVENTS);
			Enumeration eventGroupsEnum = ixReader.getChildData(so, REQ_SLA_SERVICE_HOUR_GROUPS);

			// A new calendar is inserted only when the mapping lookup returns null. If a mapped ID
			// is not found in this domain, the calendar row is left alone, yet events and groups
			// are still linked to that ID.
			calendarId = mappedObjId;
			// One GMT timestamp is used as both created and modified date for the calendar and all
			// its events in this call.
			CADate modifiedDate = CADate.getGMT();
			if (mappedObjId == null) {
				calendarId = Util.getUuiDString(Util.getUUID());

				// Parameter order follows INSERT_CALENDAR: id, type, name, description, domain,
				// created date, modified date.
				db.executeUpdate(INSERT_CALENDAR, Arrays.asList(calendarId, calendarType,
						so.getProperty("calendar_name"), so.getProperty("calendar_desc"), domainId, modifiedDate,
						modifiedDate));
				// Add tracking ID to UUID table
				IxExportImportMapping.insertObjectIDTrackID(TBL_USM_SLA_CALENDAR, calendarId, trackCalendarId,
						true, domainId, flags);
			} else {
				Iterator itrC = db.executeQuery(SELECT_CALENDAR_BY_ID_DOMAIN, Arrays.asList(mappedObjId, domainId));
				if (itrC.hasNext()) {
					itrC.next();
					db.executeUpdate(UPDATE_CALENDAR, Arrays.asList(calendarType, so.getProperty("calendar_name"),
							so.getProperty("calendar_desc"), domainId, modifiedDate, calendarId));
					calendarExist = true;
					// Update the import date of the tracking entry
					IxExportImportMapping.updateLastExportedImportDate(false, TBL_USM_SLA_CALENDAR, mappedObjId,
							trackCalendarId, flags);
				}
			}
			// Old event links are cleared only for an existing calendar whose input has events. An
			// empty or absent event list keeps the current links. hasMoreElements does not consume
			// any element.
			if (calendarExist) {
				if (eventsEnum != null && eventsEnum.hasMoreElements())
					db.executeUpdate(DELETE_LINK_SLA_CALENDAR_EVENT, Arrays.asList(calendarId));
			}

			if (eventsEnum != null)
				while (eventsEnum.hasMoreElements()) {
					Object evetObj = eventsEnum.nextElement();
					if (evetObj instanceof Properties) {
						Properties ep = (Properties) evetObj;
						String trackEventId = ep.getProperty(FLD_TRACK_ID, "");
						String mappedEventObjectId = "";
						if (trackEventId.isEmpty()) {
							mappedEventObjectId = "";
							log.debug("SLA Event: Track ID doesn't exist in input file");
						} else {
							mappedEventObjectId = IxExportImportMapping.getObjectIdByStringUUID(TBL_USM_SLA_EVENT,
									trackEventId, domainId);
							log.debug("SLA Event: Track ID:" + trackEventId + ",\tMapped Object ID:"
									+ mappedEventObjectId);
						}
						// An event found by its mapped ID in this domain is updated. Otherwise a
						// new event is inserted under a fresh UUID and its mapping recorded.
						Iterator itrEvent = db.executeQuery(SELECT_EVENT_BY_ID_DOMAIN,
								Arrays.asList(mappedEventObjectId, domainId));
						String eventId = mappedEventObjectId;
						if (itrEvent.hasNext()) {
							// A missing or empty end_time is stored as null. start_time and
							// event_duration have no default, so a missing value makes
							// Long.valueOf throw.
							db.executeUpdate(UPDATE_EVENT, Arrays.asList(
									Integer.valueOf(ep.getProperty("event_type", "0")),
									Long.valueOf(ep.getProperty("start_time")),
									ep.getProperty("end_time", "").isEmpty() ? null
											: Long.valueOf(ep.getProperty("end_time", "")),
									Long.valueOf(ep.getProperty("event_duration")),
									ep.getProperty("event_time_zone"), ep.getProperty("event_name"),
									ep.getProperty("event_pattern"), ep.getProperty("event_desc"), domainId,
									modifiedDate, eventId));
							// Update the import date of the tracking entry
							IxExportImportMapping.updateLastExportedImportDate(false, TBL_USM_SLA_EVENT,
									mappedEventObjectId, trackEventId, flags);
						} else {
							eventId = Util.getUuiDString(Util.getUUID());
							// created_time and last_modified_date both take modifiedDate; domain
							// sits between them, in the column order of INSERT_EVENT.
							db.executeUpdate(INSERT_EVENT, Arrays.asList(eventId,
									Integer.valueOf(ep.getProperty("event_type", "0")),
									Long.valueOf(ep.getProperty("start_time")),
									ep.getProperty("end_time", "").isEmpty() ? null
											: Long.valueOf(ep.getProperty("end_time", "")),
									Long.valueOf(ep.getProperty("event_duration")),
									ep.getProperty("event_time_zone"), ep.getProperty("event_name"),
									ep.getProperty("event_pattern"), ep.getProperty("event_desc"), modifiedDate,
									domainId, modifiedDate));
							// Add tracking ID to UUID table
							IxExportImportMapping.insertObjectIDTrackID(TBL_USM_SLA_EVENT, eventId, trackEventId,
									true, domainId, flags);
						}
						// Each event, new or updated, is linked to this calendar.
						db.executeUpdate(INSERT_LINK_SLA_CALENDAR_EVENT, Arrays.asList(calendarId, eventId));
					}
				}
			// Calendar and event work is committed before groups are processed; each recursive
			// call commits its own work as well.
			db.commit();
			if (calendarType != 0)
				if (eventGroupsEnum != null) {
					// As with events, group links are replaced only for an existing calendar that
					// has group input.
					if (calendarExist && eventGroupsEnum.hasMoreElements())
						db.executeUpdate(DELETE_LINK_SLA_CALENDAR_GROUP, Arrays.asList(calendarId));
					while (eventGroupsEnum.hasMoreElements()) {
						Object objGroup = eventGroupsEnum.nextElement();
						if (objGroup instanceof Properties) {
							Properties pGroup = (Properties) objGroup;

							// Recursion imports the member calendar with its own events and
							// groups. Errors inside it are caught there, so this loop continues
							// and links whatever ID comes back.
							String groupCalenarId = importOneCalendar(pGroup, db, domainId, flags);
							db.executeUpdate(INSERT_CALENDAR_GROUP, Arrays.asList(calendarId, groupCalenarId));
						}
					}
				}
		} catch (Exception e) {
			// Errors end this calendar's import without rollback and without rethrowing; the
			// caller still receives calendarId.
			e.printStackTrace();
			log.error("Error occured in importServiceHour()..." + e.getMessage());
		}
		return calendarId;
	}
}
