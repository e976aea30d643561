/*
 * Checks the scheduler in three ways: AlarmEntry computing next alarm times for daily, two-weekly
 * and last-day-of-month schedules; a Task run straight through AlarmAction; and a task saved
 * through the rpttasksave page in a fully started application. Each test builds its own database
 * with WebTestSupport.createDatabase(). Only the last test starts Spring and the application
 * listeners, and it stops them in finally.
 */
package com.ca.usm.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.ContextListener;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Scheduler: the next alarms of daily and weekly tasks, and a task saved from its page that the
 * scheduler started with the application fires and runs its command.
 */
public class ScheduledTaskTest {

	@Test
	public void dailyAndWeeklyAlarmsRecur() throws Exception {
		WebTestSupport.createDatabase();
		// Going by the assertions, minute 30 and hour 9, with the date fields at -1 and an
		// interval of 1, give an alarm every day at 09:30.
		AlarmEntry daily = new AlarmEntry(30, 9, -1, -1, -1, -1, 1, null);
		GregorianCalendar at = daily.getAlarm();
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
		// The next 09:30 lies in the future and at most one day away, which is 86,400,000 ms.
		assertTrue(at.getTimeInMillis() - System.currentTimeMillis() <= 24L * 3600 * 1000);

		// MONDAY at 08:00 with interval 2: the alarm after the next one must fall two weeks later.
		AlarmEntry weekly = new AlarmEntry(0, 8, -1, -1, Calendar.MONDAY, -1, 2, null);
		at = weekly.getAlarm();
		assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
		// 14 days is 1,209,600,000 ms; the one-hour tolerance covers a daylight saving change
		// between the two Mondays.
		assertEquals(14L * 24 * 3600 * 1000, weekly.getNextAlarmTime() - at.getTimeInMillis(), 3600 * 1000);
	}

	@Test
	public void lastDayOfMonthAlarmsStayOnTheLastDay() throws Exception {
		WebTestSupport.createDatabase();
		// Day of month -2 is checked below to land on the last day of each month.
		AlarmEntry entry = new AlarmEntry(0, 9, -2, -1, -1, -1, 1, null);
		for (int i = 0; i < 4; i++) {
			GregorianCalendar at = entry.getAlarm();
			at.setTimeZone(TimeZone.getDefault());
			assertEquals(at.getActualMaximum(Calendar.DAY_OF_MONTH), at.get(Calendar.DAY_OF_MONTH));
			// Marks the current alarm as executed and moves the entry on, so the four rounds check
			// consecutive alarms across months of different lengths.
			entry.setLastExecDate(entry.getAlarm());
			entry.updateAlarmTime();
		}
	}

	@Test(timeout = 60000)
	public void commandWritingMuchToStderrRunsAndKeepsItsVariables() throws Exception {
		WebTestSupport.createDatabase();
		File dir = Files.createTempDirectory("task").toFile();
		File script = new File(dir, "verbose.sh");
		// The script sends 200000 bytes to stderr before touching its first argument, so the
		// marker file appears only if the command gets past the large error output.
		Files.write(script.toPath(), "#!/bin/sh\nhead -c 200000 /dev/zero >&2\ntouch \"$1\"\n".getBytes());
		script.setExecutable(true);
		Task task = new Task();
		task.setName("Verbose");
		task.setType("TEST");
		task.setRequestor("spadmin");
		task.setActionType(1);
		// $task_id$ is replaced with the task's id when the command runs, so the marker file is
		// named after getTaskID().
		task.setTaskToExec(script + " " + dir + "/$task_id$");
		task.setMissedAction(AlarmEntry.MissedAction.LOG_ALERT.value());
		// The only alarm is 1 January 00:00 of next year, so run() below fires the task directly
		// rather than waiting for its time.
		task.setYear(Calendar.getInstance().get(Calendar.YEAR) + 1);
		task.setMonth(0);
		task.setDayOfMonth(1);
		task.setHour(0);
		task.setMinute(0);
		task.save(true);

		// run() executes on this thread; the 60-second timeout fails the test if the command
		// blocks.
		new AlarmAction(new AlarmEntry(task, null, false)).run();
		assertTrue(new File(dir, task.getTaskID()).exists());
		// The stored command still holds the $task_id$ placeholder, so substitution applies to the
		// run and not to the saved task.
		assertEquals(script + " " + dir + "/$task_id$", Task.getTask(task.getTaskID()).getTaskToExec());
	}

	@Test
	public void tasksOfAllRequestorsAreThoseOfTheTenant() throws Exception {
		WebTestSupport.createDatabase();
		// One task per tenant; the query for tenant-a must not return the tenant-b task.
		for (String tenant : new String[] { "tenant-a", "tenant-b" }) {
			Task task = new Task();
			task.setName("Task of " + tenant);
			task.setTenantID(tenant);
			task.setStatus(0);
			task.save(true);
		}
		// All as the requestor asks for the tasks of every requestor, still limited to the given
		// tenant.
		Vector<Task> tasks = Task.getTasks("All", "tenant-a");
		assertEquals(1, tasks.size());
		assertEquals("Task of tenant-a", tasks.get(0).getName());
	}

	@Test
	public void savedTaskFiresItsCommand() throws Exception {
		WebTestSupport.createDatabase();
		ServletContextEvent event = new ServletContextEvent(WebTestSupport.servletContext());
		SpringContextLoaderListener spring = new SpringContextLoaderListener();
		ContextListener listener = new ContextListener();
		spring.contextInitialized(event);
		listener.contextInitialized(event);
		try {
			HttpSession session = WebTestSupport.session();
			DomProcessor.initialize(WPFEngine.getInstance());
			assertTrue(WPFEngine.getInstance().authenticateUser(
					WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
			File fired = new File(Files.createTempDirectory("task").toFile(), "fired");
			// start_date takes the current time in the MM/dd/yyyy HH:mm:ss form that the page
			// argument uses.
			String start = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date());
			HttpServletRequest request = WebTestSupport.request("POST", session, "Node", "icguinode.rpttasksave", "b2b", "yes");
			Properties props = new Parameters(request).getParameters();
			// The second argument packs the task fields as name:value pairs separated by '!'; the
			// command touches the file that is checked below.
			props.put("Args", new Vector<Object>(Arrays.asList("", "name:Touch!type:TEST!requestor:spadmin!action_type:1!task_to_exec:touch "
					+ fired + "!start_date:" + start + "!minute:-1!hour:-1!day_of_month:-1!day_of_week:-1!month:-1!year:-1!interval:1!status:1")));
			Document saved = new DocumentGenerator(WPFEngine.getInstance(), request, props).generateDocument();
			// The page must report 1 in info/result before the test waits for the command.
			assertEquals("1", XPathFactory.newInstance().newXPath().evaluate("normalize-space(//info/result)", saved));
			// Waits up to about 150 seconds for the scheduler to run the command.
			for (int i = 0; i < 150 && !fired.exists(); i++)
				Thread.sleep(1000);
			assertTrue(fired.exists());
		} finally {
			listener.contextDestroyed(event);
			spring.contextDestroyed(event);
		}
	}
}
