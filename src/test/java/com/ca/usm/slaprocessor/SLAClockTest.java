/*
 * Runs the SLA processor inside a started application. The first test builds an offering, an
 * event-group calendar with one outage and an SLA definition, then publishes item status messages
 * with itemStatus() and polls usm_request_sla_instance through waitFor() until the processor has
 * written the expected row. The second test needs only Spring and checks that the calendar plugin
 * refuses to delete calendars that an offering or a calendar group still refers to. Each test
 * builds its own database and stops what it started in finally.
 */
package com.ca.usm.slaprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventUtil;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarDao;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarEntity;
import com.ca.usm.slaprocessor.calendar.dao.SLAEventDao;
import com.ca.usm.slaprocessor.calendar.dao.SLAEventEntity;
import com.ca.usm.slaprocessor.calendar.dao.SLALinkCalendarEventDao;
import com.ca.usm.slaprocessor.contentengine.CSLACalendar;
import com.ca.usm.slaprocessor.dao.SLADefinitionDao;
import com.ca.usm.system.ContextListener;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.servlet.ServletContextEvent;

import org.junit.Test;

/**
 * SLA processor: the SLA clock of a request item starts when the status message of the item
 * brings the start status of its offering's SLA, its warning time is pushed past an outage of the
 * offering's calendar, and the clock stops with the end status.
 */
public class SLAClockTest {

	@Test
	public void clockStartsAndStopsWithItemStatus() throws Exception {
		WebTestSupport.createDatabase();
		ServletContextEvent event = new ServletContextEvent(WebTestSupport.servletContext());
		SpringContextLoaderListener spring = new SpringContextLoaderListener();
		ContextListener listener = new ContextListener();
		spring.contextInitialized(event);
		listener.contextInitialized(event);
		WPFEngine.getInstance();
		try {
			CommonDB db = CommonDB.getDB();
			// 501 is the offering_id that itemStatus() sends, so the messages refer to this
			// offering and its SLA definition.
			db.executeUpdate("insert into usm_offering (offering_id, offering_name, name, domain, status, parent_id) values (?, ?, ?, ?, ?, ?)",
					Arrays.asList(501, "Laptop", "Laptop", "ServiceProvider", 1, -1));
			db.commit();
			long now = System.currentTimeMillis();
			// An event-group calendar that receives the single outage below; the offering is
			// linked to it through calendar_id.
			SLACalendarEntity outages = ((SLACalendarDao) SpringApplicationContext.getBean("slaCalendarDaoImpl"))
					.createCalendar(new SLACalendarEntity("Outages", "", SLAConstant.SLA_CALENDAR_TYPE_EVENT_GROUP, "ServiceProvider"));
			// The outage starts 10 minutes from now (600000 ms) and lasts one hour (3600000 ms),
			// in GMT.
			SLAEventEntity move = ((SLAEventDao) SpringApplicationContext.getBean("slaEventDaoImpl"))
					.createEvent(new SLAEventEntity(now + 600000L, 3600000L, "GMT", "Move", "", "ServiceProvider"));
			((SLALinkCalendarEventDao) SpringApplicationContext.getBean("slaLinkCalendarEventDaoImpl")).attachEventToCalendar(move, outages);
			db.executeUpdate("update usm_offering set calendar_id = ? where offering_id = ?", Arrays.asList(outages.getId(), 501));
			db.commit();
			SLADefinitionDao definitions = (SLADefinitionDao) SpringApplicationContext.getBean("SLADefinitionDaoImpl");
			// Status 600 starts the clock and status 2000 stops it, as the two itemStatus() calls
			// below send them; the definition is active and belongs to offering 501.
			definitions.createSLADefinitionEntity(null, 501, 7, 600, 2000, 3600000L, 7200000L, 0, SLAConstant.SLA_DEF_ACTIVE, "Delivery", 0);

			itemStatus(600);
			// Waits until the instance for request 77 is marked active.
			DBObject instance = waitFor(db, "is_sla_active", SLAConstant.SLA_ACTIVE);
			// The warning time is expected two hours after now, allowing one minute for the delay
			// between taking now and the processor's computation.
			assertEquals(now + 7200000L, instance.getLong("time_to_warn"), 60000L);

			itemStatus(2000);
			// After the end status, the instance is completed and no further event time is kept,
			// which is stored as 0.
			assertEquals(0L, waitFor(db, "sla_status", SLAConstant.SLA_STATUS_COMPLETED).getLong("next_event_time"));
		} finally {
			listener.contextDestroyed(event);
			spring.contextDestroyed(event);
		}
	}

	@Test
	public void calendarsInUseAreNotDeleted() throws Exception {
		WebTestSupport.createDatabase();
		ServletContextEvent event = new ServletContextEvent(WebTestSupport.servletContext());
		SpringContextLoaderListener spring = new SpringContextLoaderListener();
		// Only Spring is started here; the DAOs and the calendar plugin are used without the
		// application listeners.
		spring.contextInitialized(event);
		try {
			SLACalendarDao calendars = (SLACalendarDao) SpringApplicationContext.getBean("slaCalendarDaoImpl");
			// Three calendars of different types: one becomes an offering's business hours, one
			// the parent of a group and one a member of that group.
			SLACalendarEntity hours = calendars.createCalendar(new SLACalendarEntity("Office hours", "", SLAConstant.SLA_CALENDAR_TYPE_BUSINESS_HOUR, "ServiceProvider"));
			SLACalendarEntity main = calendars.createCalendar(new SLACalendarEntity("Main", "", SLAConstant.SLA_CALENDAR_TYPE_OUTAGE_CALENDAR, "ServiceProvider"));
			SLACalendarEntity holidays = calendars.createCalendar(new SLACalendarEntity("Holidays", "", SLAConstant.SLA_CALENDAR_TYPE_EVENT_GROUP, "ServiceProvider"));
			CommonDB db = CommonDB.getDB();
			db.executeUpdate("insert into usm_offering (offering_id, offering_name, name, domain, status, parent_id, business_hour_id) values (?, ?, ?, ?, ?, ?, ?)",
					Arrays.asList(502, "Desk", "Desk", "ServiceProvider", 1, -1, hours.getId()));
			db.executeUpdate("insert into usm_sla_calendar_group (parent_calendar_id, calendar_id) values (?, ?)",
					Arrays.asList(main.getId(), holidays.getId()));
			db.commit();

			CSLACalendar plugin = new CSLACalendar();
			// Deleting the business-hours calendar of offering 502 gives -1 in deleted_calendar_id
			// and leaves the calendar in place.
			assertEquals("-1", plugin.deleteCalendar(new Vector<String>(Arrays.asList("2", hours.getId()))).get("deleted_calendar_id"));
			assertNotNull(calendars.getCalenarById(hours.getId()));
			// Deleting the calendar that is a member of the Main group gives -3, again without
			// removing it.
			assertEquals("-3", plugin.deleteCalendar(new Vector<String>(Arrays.asList("0", holidays.getId()))).get("deleted_calendar_id"));
			assertNotNull(calendars.getCalenarById(holidays.getId()));
		} finally {
			spring.contextDestroyed(event);
		}
	}

	/** The status message of request 77's item, as a subscription detail posts it on a status change. */
	private static void itemStatus(int status) throws Exception {
		// The message names request 77, offering 501, subscription detail 9001 and item 7; only
		// the status differs between calls.
		BytesMessage msg = EventUtil.getGlobalMapMessage();
		msg.setStringProperty("service", "REQUEST_SLA_ACTION");
		msg.setIntProperty("request_id", 77);
		msg.setIntProperty("offering_id", 501);
		msg.setIntProperty("subscription_detail_id", 9001);
		msg.setIntProperty("item_id", 7);
		msg.setIntProperty("status", status);
		// Marked with this application's own JMS client id.
		msg.setStringProperty("jmsclient", EventManager.getJmsClientId());
		EventUtil.publishMessage(msg);
	}

	private static DBObject waitFor(CommonDB db, String column, int value) throws Exception {
		// Up to 100 polls 200 ms apart, about 20 seconds, before failing with an AssertionError.
		for (int i = 0; i < 100; i++) {
			Iterator<?> rows = db.executeQuery("select * from usm_request_sla_instance where request_id = ?", Arrays.asList(77));
			db.commit();
			if (rows.hasNext()) {
				DBObject row = (DBObject) rows.next();
				// Only the first row for request 77 is checked; until it holds the wanted value,
				// the loop keeps polling.
				if (row.getInteger(column) == value)
					return row;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("no SLA instance with " + column + " " + value);
	}
}
