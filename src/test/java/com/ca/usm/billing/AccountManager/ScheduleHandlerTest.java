/*
 * Tests one billing group's cycle end to end: updateScheduler registers an alarm with
 * SimpleAlarmMgr and a usm_task row, and handing that alarm to ScheduleHandler leaves an invoicing
 * queue item for the group. Both steps share one test because the handler needs the alarm the
 * first step creates.
 */
package com.ca.usm.billing.AccountManager;

import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingTestData;
import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.SimpleAlarmMgr;

import org.junit.BeforeClass;
import org.junit.Test;

/** A billing group's cycle: its alarm, and the queue item a fired alarm leaves for the bill run. */
public class ScheduleHandlerTest {

	@BeforeClass
	public static void connect() throws Exception {
		BillingTestData.connect();
	}

	@Test
	public void groupAlarmQueuesABillRun() throws Exception {
		BillingManager.getAccountManager().updateScheduler("20001", "Monthly", 1, "02/01/2030 06:30:00", false, null, "GMT", false);
		AlarmEntry alarm = SimpleAlarmMgr.getInstance().find("*", "Billing", "20001");
		assertNotNull(alarm);
		// The SQL concatenation with || yields one text, so type, data and requestor are compared
		// at once.
		assertEquals("Monthly|20001|Billing", value("select type || '|' || data1 || '|' || requestor from usm_task"));

		// Fires the alarm by calling the handler directly instead of waiting for the scheduler.
		new ScheduleHandler().handleAlarm(alarm);
		assertEquals("ICANBILL_INVOICING|Monthly|1", value("select type || '|' || data1 || '|' || status from usm_queue_item where group_id = 20001"));
	}
}
