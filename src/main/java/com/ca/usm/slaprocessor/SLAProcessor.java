/*
 * Runs request SLA clocks. JMS status-change messages load or create SLA instances for a request,
 * and processSLA moves each instance through start, end, hold, resume and cancel transitions,
 * saving warn and violate deadlines through the DAO. A daemon worker thread asks the DAO to lock
 * and process due instances, publishes a REQUEST_SLA_ALERT event for each warned or violated one,
 * then waits on the shared slaInstances monitor until the earliest next event or the configured
 * maximum delay. Transitions and shutdown notify that monitor so the worker wakes early.
 * setApplicationContext must run first: it wires the static DAOs and calendar service and starts
 * the worker unless disable.sla.processor is set.
 */
package com.ca.usm.slaprocessor;

import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestStatus;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.producer.CLPUtil;
import com.ca.usm.slaprocessor.calendar.SLACalendarBoImpl;
import com.ca.usm.slaprocessor.calendar.dao.SLACalendarDao;
import com.ca.usm.slaprocessor.dao.SLADefinitionEntity;
import com.ca.usm.slaprocessor.dao.SLAInstanceDao;
import com.ca.usm.slaprocessor.dao.SLAInstanceEntity;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.WebUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SLAProcessor implements ApplicationContextAware{
	private static final Log log = LogFactory.getLog(SLAProcessor.class);
	/**
	 * Serves as the lock and wait/notify monitor shared by the worker thread, processSLA and
	 * shutdown; the worker's inner loop breaks only when this collection is non-empty.
	 */
	static Collection<SLAInstanceEntity> slaInstances = new ArrayList<SLAInstanceEntity>();
	/**
	 * Earliest pending event time in epoch milliseconds, taken from dao.getNextEvent after each
	 * processing pass; 0 means nothing is pending.
	 */
	static long nextEvent = 0;
	private static SLAProcessor slaProcessor = null;
	private static RequestSLAMessageListener listener = null;
	private static SLAInstanceDao dao = null;
	private static SLACalendarDao caldao = null;
	private static SLACalendarBoImpl svc = null;
	/**
	 * Cleared by shutdown; the worker checks it before waiting, before processing and in both loop
	 * conditions.
	 */
	private boolean engineOn = true;
	private static Configuration config = new Configuration();
	/**
	 * Singleton whose init is called from setApplicationContext. getListener binds its listener to
	 * the separate slaProcessor field instead.
	 */
	private static SLAProcessor instance = new SLAProcessor();	
	private SLAProcessorThread t;
	
	private SLAProcessor(){}
	
	public static SLAProcessor getInstance()
	{
		return instance;
	}
	
	
	/**
	 * Builds the listener once on first call. RequestSLAMessageListener is an inner class, so it
	 * needs an outer SLAProcessor, which is created here if slaProcessor is still null.
	 */
	public static RequestSLAMessageListener getListener() 
	{
		if(listener == null)
		{
			if(slaProcessor == null )
				slaProcessor = new SLAProcessor();
			
			listener = slaProcessor.new RequestSLAMessageListener();
		}
		return listener;
	}

	/**
	 * Each call creates and starts a new worker thread and overwrites t.
	 */
	public void init()
	{
		log.info("Initializing SLA Engine...");
		t = new SLAProcessorThread();
		t.start();
		
	}
	
	/**
	 * The flag must be cleared before the notify. A worker waiting on the monitor then wakes, sees
	 * engineOn false, leaves both loops and ends its DB session; notify is only legal while
	 * holding the monitor.
	 */
	public void shutdown()
	{
		engineOn = false;
		synchronized(slaInstances)
		{
			slaInstances.notify();
		}
	}
	
	/**
	 * Returns without posting when the event manager is missing, the instance is null or its
	 * status is neither warned nor violated. Otherwise it gathers request, tenant, definition,
	 * offering, rate item and localized status labels into one property set. Exceptions are logged
	 * and rethrown, and CommonDB.freeDB always runs in finally.
	 */
	public void publishEvent(SLAInstanceEntity slaInstance) throws Exception
	{
		CommonDB db = null;
		try
		{
			if (log.isDebugEnabled())
	    		log.debug("Posting Event... REQUEST_SLA_ALERT:publishEvent");
			
			EventManager em = EventManager.getEventManager();
			
			if (em == null)
			{
				log.error("ERROR: Event Manager is not initialized, cannot Post Event...");
				return;
			}
			
			if (slaInstance == null)
			{
				log.error("ERROR: SLA Instance object is null, cannot Post Event...");
				return;
			}
			
			int slaStatus = slaInstance.getSlaStatus();
			
			// 1 = warned, 2 = violated
			Date eventTime = null;
			// The chosen time is written to both the warned and violated properties, so both carry
			// the same value for a given alert.
			if (slaStatus == 1)
				eventTime = slaInstance.getWarnedTime();
			else if(slaStatus == 2)
				eventTime = slaInstance.getViolatedTime();
			else
			{
				if (log.isDebugEnabled())
					log.debug("WARN: SLA Instance Status is neither warned nor violated, will not Post Event...");
				return;
			}
			
			// get other information
			Request req = Request.getRequest(slaInstance.getRequestId());
			String userID = req.getReqByUserId();
			User userRequestBy = ContactHelper.getUser(userID);
			
			String tenantID = req.getDomain();
			Tenant t = TenantHelper.getTenant(tenantID);

			EventObject evt = new EventObject(userID, tenantID, "LOGICAL", "REQUEST_SLA_ALERT",
											  "REQUEST_SLA_ALERT", "OBJECT_MODIFIED", "LOGICAL",
											  "When a Request SLA Instance is warned or violated", 
											  "Request SLA Alerts");

			//format date before posting the event 
			String datetimeFormat = t.getDateFormat()+ " " + t.getTimeFormat() + " z";
            // Dates are rendered with the tenant's date and time patterns plus the zone name, in
            // the tenant's time zone rather than the server default.
            SimpleDateFormat formatter = new SimpleDateFormat(datetimeFormat, Locale.getDefault());
            formatter.setLenient(true);
            formatter.applyPattern( datetimeFormat );
            formatter.setTimeZone(t.getTimeZone());
 
			Properties m_newPropValues = new Properties();
			
			m_newPropValues.put("sla_status!Integer", slaStatus);
			m_newPropValues.put("warned_time!Date", formatter.format(eventTime));
			m_newPropValues.put("warned_time_millis!Integer", eventTime.getTime());
			m_newPropValues.put("violated_time!Date", formatter.format(eventTime));
			m_newPropValues.put("violated_time_millis!Integer", eventTime.getTime());
			m_newPropValues.put("submitted_time!Date", formatter.format(slaInstance.getCreatedTime()));
			
			m_newPropValues.put("description!String", slaInstance.toString());
			m_newPropValues.put("domain!String", tenantID);
			// Converts the request's Calendar to a Date, because the formatter only formats Date
			// values.
			Date reqCreatedDate = new Date(req.getCreatedDate().getTimeInMillis());
			
			m_newPropValues.put("sla_instance_id!String", slaInstance.getSLAInstanceID());
			m_newPropValues.put("request_id!Integer",slaInstance.getRequestId());
			m_newPropValues.put("subscription_detail_id!Integer", slaInstance.getSubscriptionId());
			m_newPropValues.put("request_creation_date!Date", formatter.format(reqCreatedDate));
			m_newPropValues.put("request_user!String", userRequestBy.getFormattedName());
			
			SLADefinitionEntity slaDef = slaInstance.getSLADefinition();
			m_newPropValues.put("sla_def_name!String", slaDef.getSlaDefName());
			m_newPropValues.put("offering_sla_def_id!String", slaDef.getOfferingSLADefId());
			
			Integer offeringId = slaDef.getOfferingId();
			Offerings offering = ServiceOfferingHelper.getOffering(offeringId.intValue());
			// A missing offering yields a null offering name in the event rather than an
			// exception.
			String offeringName = (offering == null) ? null : offering.getOfferingName();
			
			m_newPropValues.put("offering_id!Integer", offeringId.intValue());
			m_newPropValues.put("offering_name!String", offeringName);
			
			String webroot = SystemInstall.getWebRoot();
			
			if (log.isDebugEnabled())
				log.debug("Posting Event... REQUEST_SLA_ALERT:publishEvent...webroot:" + webroot);
			
			UsmLocale usmLocale = WebUtil.getChosenLocale(Locale.getDefault());
			// Element 1 of the returned collection is cast to the DOM document that holds the
			// localized request strings.
			Document doc = (Document)(CLPUtil.getLocaleXML(webroot, usmLocale.getLocaleDirectoryName(), "request/requestshared.xsl")).elementAt(1);
			
			NodeList nl = doc.getElementsByTagName("request_header");
			Node node = nl.item(0);
			Node nodec = null;
			NodeList nlc = node.getChildNodes();
			
			String startStatus ="";
			String endStatus ="";
			
			// Looks for children of the first request_header whose name is "st_" plus a status
			// code. For example, a start status of 100 matches st_100, and that node's text
			// becomes the label. A code with no match leaves the label empty.
			for(int i=0; i<nlc.getLength(); i++)
			{
				nodec = nlc.item(i);
				if(nodec.getNodeName().equals("st_"+ slaDef.getStartStatus()))
					startStatus = nodec.getTextContent();
				if(nodec.getNodeName().equals("st_"+ slaDef.getEndStatus()))
					endStatus = nodec.getTextContent();
				
			}
			
			int rateItemId = slaDef.getItemId();
			RateItem ri = ServiceOptionElementHelper.getRateItem(rateItemId);
			String rateItemText = ri.getItemText();

			m_newPropValues.put("item_id!Integer", rateItemId);
			m_newPropValues.put("item_name!Integer", rateItemText);
			m_newPropValues.put("start_status!String", startStatus);
			m_newPropValues.put("end_status!String", endStatus);
			m_newPropValues.put("is_option_decision_sla!Integer", slaDef.isCriticalSLA());
			
			Long elapsed = null;
			
			// Only statuses 1 and 2 reach this point, so elapsed always gets the matching
			// threshold.
			if (slaStatus == 1)
				elapsed = slaDef.getWarningThreshhold();
			
			else if (slaStatus == 2)
				elapsed = slaDef.getViolationThreshhold();
				
			String elapsedTime = DateTime.millisecondsToReadableTime(elapsed);
			m_newPropValues.put("elapsed_time!String", elapsedTime);
			
			//add new event field - Service Option details
			m_newPropValues = SubscriptionDetails.appendServiceOptionDetailsToEventProps(CommonDB.getDB(),slaInstance.getSubscriptionId(), m_newPropValues);
						
			evt.addDetail(null, m_newPropValues);
			
			if (log.isDebugEnabled())
				log.debug("Posting Event... REQUEST_SLA_ALERT: " + m_newPropValues.toString());
			
			em.postEvent(evt);
		}
		catch (Exception e)
		{
			if (db != null)
				db.rollback();			
    		log.error(e.getLocalizedMessage(), e);
    		throw e;
		}
		finally
		{
			CommonDB.freeDB();
		}
	}
	

	/**
	 * A daemon thread, so it does not keep the JVM alive on exit.
	 */
	class SLAProcessorThread extends Thread {
		public SLAProcessorThread()
		{
			super("SLAProcessor");
			this.setDaemon(true);
		}
		
		/*
		 * When called, gets new set(s) of active SLAs to be processed from DB
		 */
		private void processActiveSLAs() throws Exception
		{
			try 
			{
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				// Passes the current GMT time as both a Date and milliseconds. Each returned
				// instance is published in its own try, so one failing alert is logged without
				// stopping the rest.
				Collection<SLAInstanceEntity> pSLAs = dao.getLockAndProcessActiveSLAs(cal.getTime(), cal.getTimeInMillis());
				
				if (pSLAs != null && pSLAs.size()>0)
				{
					for (SLAInstanceEntity i:pSLAs)
					{
						if(log.isDebugEnabled())
							log.debug("RequestID="+i.getRequestId() + ", SLA ID="+ i.getSLAInstanceID() + ", SLA Status="+ i.getSlaStatus());
						
						try
						{
							publishEvent(i);
						}
						catch(Exception e)
						{
							log.error("WARN: Posting Event Got Error!: RequestID="+i.getRequestId() + ", SLA ID="+ i.getSLAInstanceID() + ", SLA Status="+ i.getSlaStatus());
							log.error(e.getMessage(), e);							
						}
					}
					// nextEvent = 0 means no pending event. It is the earliest next event of all
					// active instances, since the processed ones are not the only ones pending.
					nextEvent = dao.getNextEvent();
					
					if (log.isDebugEnabled())
						log.debug("Processed Current Active SLAs - min(NextEvent):" + nextEvent);
				}
				
				else
				{
					// nextEvent is refreshed even when nothing was due, so the sleep calculation
					// always uses the DAO's current minimum.
					nextEvent = dao.getNextEvent();
					if (log.isDebugEnabled())
						log.debug("No Active SLAs to be processed - min(NextEvent):" + nextEvent);
				}
				
				return;
			}
			catch (Throwable th)
			{
				// Wraps any Throwable, errors included, in an Exception so run's catch blocks
				// handle it and the loop keeps going.
				log.info(th.getMessage());			
				throw new Exception(th);
			}			
		}
		
		/**
		 * Processes once at startup, then alternates between waiting on the monitor and
		 * processing. The whole inner loop runs while holding the slaInstances lock.
		 */
		public void run()
		{
			try
			{
				processActiveSLAs();
			}
			catch (Exception e)
			{
				log.debug(e.getMessage());
			}
			
			while (engineOn)
			{
				synchronized (slaInstances)
				{
					while (engineOn)
					{
						if (!slaInstances.isEmpty())							
							break;
						long now = System.currentTimeMillis();
						//Sleep time
						long sleep = 0;
						if (log.isDebugEnabled())
							log.debug("[nextEvent - now]:["+nextEvent+" - "+now+" = "+(nextEvent - now)+"]");
						// Sleep is the distance from now to nextEvent, or 0 once nextEvent has
						// passed. For example, nextEvent = now + 30,000 gives 30,000 ms, and
						// nextEvent = now - 5,000 gives 0 ms.
						sleep = ((nextEvent - now) < 0) ? 0 : (nextEvent - now);
						if (log.isDebugEnabled())
							log.debug("[ 1.sleep interval in secs: "+ sleep*1.0f/1000.0+" ]");
						
						//read delay interval from product configuration
						ConfigurationObject cObj = null;
						long max_delay = 0;
						// Read on every iteration, so a changed setting applies on the next wait.
						// The value is in minutes with a default of "60": "15" gives 15 × 60 ×
						// 1000 = 900,000 ms. With no configuration object, max_delay stays 0.
						cObj = config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "requestsla", "max_sla_alert_delay_interval");
						
						if (cObj != null)
						{
							max_delay = Integer.parseInt(cObj.getString("value", "60")) * 60 * 1000;
							
						}
						
						//Cap the sleep interval at the maximum delay
						sleep = ((max_delay - sleep) < 0) ? max_delay : sleep;
						
						if (log.isDebugEnabled())
						{
							log.debug("[ max delay configuration in secs: "+ max_delay*1.0f/1000.0+" ]");
							log.debug("[ sleep interval in secs: "+ sleep*1.0f/1000.0+" ]");
						}
						
						//determine the sleep time
						if(sleep > 0)
						{
							if (log.isDebugEnabled())
								log.debug("SLAEngine sleeping for ["+sleep*1.0f/1000.0+"] seconds");
						}
						else
						{
							// Object.wait(0) waits until notified, so a due event with a zero
							// sleep is turned into a 1 ms wait to keep processing promptly.
							if (nextEvent != 0) // more SLAs are pending
							{
								sleep = 1;
								if (log.isDebugEnabled())
									log.debug("SLAEngine can't sleep - more SLAs to be processed");
							}
							else
							{
								// With nothing pending, the worker waits up to max_delay. If
								// max_delay is 0, wait(0) blocks until a notify arrives.
								sleep = max_delay;
								if (log.isDebugEnabled())
									log.debug("SLAEngine sleeping until its woken up or max delay configuration for request SLA alerts: "+ sleep*1.0f/1000.0+" seconds");
							}							
						}
						
						try {
							// Rechecked under the lock so that a shutdown that has already cleared
							// the flag does not leave the worker waiting.
							if (engineOn)
								slaInstances.wait(sleep);
						} catch (InterruptedException ie) {
							log.debug(ie.getMessage());
						}						
						if (log.isDebugEnabled())
							log.debug("SLAEngine woke up from sleep...");
						
						try
						{
							// Processing happens while the monitor lock is held, so a processSLA
							// notify on another thread blocks until this pass finishes.
							if (engineOn)
								processActiveSLAs();							
						}
						catch (Exception e)
						{
							log.debug(e.getMessage());
						}		
					}
				}
			}
			
			//End DB Session
			ThreadDbSession.endSession();
		}
	}//End of SLA Processor Thread Class...
	
	public class RequestSLAMessageListener implements MessageListener 
	{
		/**
		 * Matches messages whose service property is REQUEST_SLA_ACTION.
		 */
		public static final String filter = "service='REQUEST_SLA_ACTION'";
		
		private RequestSLAMessageListener(){}

		
		public void onMessage(Message message) 
		{
			BytesMessage msg = (BytesMessage)message;	
			if(msg == null)
				return;
			
			SLAInstanceDao sdao = getDao();
			Collection<SLAInstanceEntity> list = null;
			try 
			{
				int status = 0;
				// Ignore messages whose jmsclient is not this server's client id
				if (!msg.getStringProperty("jmsclient").equals(EventManager.getJmsClientId()))
					return;
				
				status = msg.getIntProperty("status");
				int offeringId = msg.getIntProperty("offering_id");
				int requestId = msg.getIntProperty("request_id");
				int itemId = msg.getIntProperty("item_id");
				int subscriptionDetailId = msg.getIntProperty("subscription_detail_id");
				
				if(log.isDebugEnabled())
					log.debug("Received Status Change Event: request_id=" + requestId + ", offering_id=" + offeringId
							+ ", subscription_detail_id=" + subscriptionDetailId + ", item_id=" + itemId + ", status=" + status); 

				// Negative subscription detail ids are ignored. Otherwise existing instances are
				// loaded, or created when none exist, and each one gets the same status.
				if(subscriptionDetailId >= 0)
				{
					if(sdao.checkExistSLAInstance(offeringId, itemId, requestId, subscriptionDetailId))
						list = sdao.getSLAInstances(offeringId, itemId, requestId, subscriptionDetailId);
					else
					{
						if(log.isDebugEnabled())
							log.debug("SLAInstance does not exist... creating an SLA Instance...");
						list = sdao.createSLAInstances(offeringId, itemId, requestId, subscriptionDetailId);
					}
					
					for(SLAInstanceEntity e : list)
					{
						processSLA(e, status, offeringId);
					}
				}
				
			} 
			catch (Exception e) 
			{
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException 
	{
		// The DAOs and calendar service are static, so every SLAProcessor object, including the
		// listener's outer instance, shares them.
		dao = (SLAInstanceDao) ctx.getBean("slaInstanceDaoImpl");
		caldao = (SLACalendarDao) ctx.getBean("slaCalendarDaoImpl");
		svc = new SLACalendarBoImpl(caldao);
		
		// Boolean.getBoolean reads a JVM system property, so starting with
		// -Ddisable.sla.processor=true wires the DAOs without starting the worker.
		if(!Boolean.getBoolean("disable.sla.processor"))
			getInstance().init();
		
	}
	
	
	/**
	 * The status checks are independent ifs, not else-if, so one status can run several blocks,
	 * for example when a definition's start and end statuses are equal. Each transition that saves
	 * an instance notifies the worker, except the status 4 block.
	 */
	public void processSLA(SLAInstanceEntity e, int status, int offeringId) throws Exception
	{
		// now and d come from two separate Calendar reads and can differ by a few milliseconds.
		long now = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
		Date d = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
		//get the SLA rule
		SLADefinitionEntity slaDef = e.getSLADefinition();
		if (status == slaDef.getEndStatus())
		{
			if(e.getSlaStatus() == 3) // completed
			{
				log.info("Got END status event for the SLA Instance that is already completed; ignore - "+ e);
			}
			else
			{
				log.info("Got END status event for the SLA Instance; marking status as completed - "+ e);
				e.setLastEventTime(now);
				e.setNextEventTime(0L);
				e.setSLAStatusCompleted(d);
				dao.save(e);

				// Notify in case the SLA is already being processed meanwhile
				synchronized (slaInstances)
				{
					slaInstances.notify();
				}
			}
		}
		
		if (status == slaDef.getStartStatus()) 
		{
			// A non-null paused time is taken to mean the clock was already started, so the BEGIN
			// event is ignored.
			if(e.getPausedTime() != null)
				log.info("Got BEGIN status event for the SLA Instance that has already started; ignoring - "+ e);
			else
			{
				log.info("Got BEGIN status event for the SLA Instance; start clocking time - "+ e);
				Offerings o = ServiceOfferingHelper.getOffering(offeringId);
				String cName ="";
				String bhName ="";
				// Blank calendar or business-hour ids leave the logged names empty, but the ids
				// are still passed to getUptime.
				String calendarId = o.getSLAEffectiveCalendarId();
				String businessHourId = o.getSLAEffectiveBusinessHourId();
				Long wrnCalendar = null, vioCalendar = null;
				if (calendarId != null && !calendarId.isEmpty()){
					cName = caldao.getCalenarById(calendarId).getCalendarName();
				}
				if (businessHourId != null && !businessHourId.isEmpty()){
					bhName = caldao.getCalenarById(businessHourId).getCalendarName();
				}
				log.info("Using Calendar [" + cName + "], Business Hour [" + bhName + "] for this SLA");
				// getUptime returns an absolute deadline. The log below compares it with now plus
				// the raw threshold: with now 1,000,000 ms, a 60,000 ms threshold and a result of
				// 1,090,000, the difference of 30,000 ms is logged as pushed later.
				wrnCalendar = svc.getUptime(calendarId, businessHourId, now, slaDef.getWarningThreshhold());
				vioCalendar = svc.getUptime(calendarId, businessHourId, now, slaDef.getViolationThreshhold());
				if (log.isInfoEnabled())
				{
					long diff = wrnCalendar - (now + slaDef.getWarningThreshhold());
					if(diff > 0){
						log.info("Warning Threshold is pushed in future by " + DateTime.millisecondsToReadableTime(diff) + " @ " + new Date(wrnCalendar) + ", as opposed to " + new Date(now + slaDef.getWarningThreshhold()));
					}else{
						log.info("Warning Threshold did not change with the calendar [" + cName + "], business hour [" + bhName + "]");
					}
				    diff = vioCalendar - (now + slaDef.getViolationThreshhold());
				    if(diff > 0){
					    log.info("Violation Threshold is pushed in future by " + DateTime.millisecondsToReadableTime(diff) + " @ " + new Date(vioCalendar) + ", as opposed to " + new Date(now + slaDef.getViolationThreshhold()));
				    }else{
					    log.info("Violation Threshold did not change with the calendar [" + cName + "], business hour [" + bhName + "]");
				    }
				}
				e.setSLAActive();
				e.setLastEventTime(now);
				// The warning deadline becomes the next event, so the worker's DAO query picks the
				// instance up then.
				e.setNextEventTime(wrnCalendar);
				e.setTimeToWarn(wrnCalendar);
				e.setTimeToViolate(vioCalendar);
				e.setSLAStatusCreated(d);
				dao.save(e);

				// Notify in case the SLA is already being processed meanwhile
				synchronized (slaInstances)
				{
					slaInstances.notify();
				}
			}
		}
		if (RequestStatus.isStatusInHoldRange(status)) 
		{
			if(e.getSlaStatus() == 3) // completed
			{
				log.info("Got HOLD status event for the SLA Instance that is already completed; ignoring - "+ e);
			}
			else if(e.getSlaStatus() == 2) // violated
			{
				log.info("Got HOLD status event for the SLA Instance that is already violated; ignore - "+ e);
			}
			else if(e.getSlaStatus() == 6) // canceled
			{
				log.info("Got HOLD status event for the SLA Instance that is already canceled; ignore - " + e);
			}
			else if(e.getSLAActiveInAcitve() == 0)
			{
				log.info("Got HOLD status event for the SLA Instance that is inactive; ignore - " + e);
			}
			else 
			{
				log.info("Got HOLD status event for the SLA Instance; pausing SLA clock - "+ e);
				e.setLastEventTime(now);
				e.setNextEventTime(0L);
				e.setSlaStatusPaused(d);
				// Pausing turns the absolute deadlines into remaining durations, clamped at 0. A
				// warning due at now + 20,000 is stored as 20,000. nextEventTime 0 keeps the
				// paused instance out of the worker's schedule.
				Long wrnCalendar = (e.getTimeToWarn() - now);
				Long vioCalendar = (e.getTimeToViolate() - now);
				if(wrnCalendar > 0 ){
					e.setTimeToWarn(wrnCalendar);
				}else{
					e.setTimeToWarn(0L);
				}
				if(vioCalendar > 0){
					// Stores the same difference as vioCalendar.
					e.setTimeToViolate(e.getTimeToViolate() - now);
				}else{
					e.setTimeToViolate(0L);
				}
				dao.save(e);			

				// Notify in case the SLA is already being processed meanwhile
				synchronized (slaInstances)
				{
					slaInstances.notify();
				}
			}
		}
		
		if (status == 4000) // resumed
		{
			if(e.getSlaStatus() != 4) // paused
			{
				log.info("Got RESUMED status event for the SLA Instance that is not paused; ignoring - "+ e);
			}
			else 
			{
				log.info("Got RESUMED status event for the SLA Instance; resuming SLA clock - "+ e);
				Long last = e.getLastEventTime();
				// lastEventTime was set when the clock paused, so this is the pause length. It is
				// only logged.
				Long pauseTime = (now - last);
				log.info("The SLA was paused for " + DateTime.millisecondsToReadableTime(pauseTime.longValue()));
				Long wrnCalendar = e.getTimeToWarn();
				Long vioCalendar = e.getTimeToViolate();
				Offerings o = ServiceOfferingHelper.getOffering(offeringId);
				String calendarId = o.getSLAEffectiveCalendarId();
				String businessHourId = o.getSLAEffectiveBusinessHourId();
				e.setSLAActive();
				// Remaining durations are converted back to calendar-aware deadlines. Violation is
				// set before warning, so nextEventTime ends on the warning when both remain and on
				// the violation when only it remains. If neither remains, it stays 0 from the
				// pause.
				if(vioCalendar > 0){
					vioCalendar = svc.getUptime(calendarId, businessHourId, now, e.getTimeToViolate());
					e.setNextEventTime(vioCalendar);
					e.setTimeToViolate(vioCalendar);
				} else {
					// Assume that violation threshold is already expired
					log.debug("SLA had already violated when it was paused");
				}
				if(wrnCalendar > 0){
					wrnCalendar = svc.getUptime(calendarId, businessHourId, now, e.getTimeToWarn());
					e.setTimeToWarn(wrnCalendar);
					e.setNextEventTime(wrnCalendar);
				} else {
					// Assume that warning threshold is already expired
					log.debug("SLA had already warned when it was paused");
				}
				e.setLastEventTime(now);
				e.setSlaStatusResumed(d);
				dao.save(e);

				// Notify in case the SLA is already being processed meanwhile
				synchronized (slaInstances)
				{
					slaInstances.notify();
				}
			}
		}
		
		if (status == 4) 
		{
			// Status 4 cancels the instance and marks it inactive regardless of its current SLA
			// status, without notifying the worker.
			e.setSlaStatusCanceled(d);
			e.setSLAInActive();
			dao.save(e);
		}
	}
	
	/**
	 * Returns the static DAO set in setApplicationContext; it is null until that has run.
	 */
	private static SLAInstanceDao getDao()
	{
		return dao;
	}
}
