package com.ca.usm.ruleEngine.receiver;

import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.events.SaveLevel;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * Hands each system-change message to a shared executor. A worker thread writes one
 * usm_system_change row and, at higher save levels, usm_system_change_detail rows.
 */
public class SystemChangeListener implements MessageListener 
{

	private static final Log log = LogFactory
			.getLog(SystemChangeListener.class);

	private static final String SC_SQL_INSERT =
			"insert into usm_system_change" + "( "
					+ "id, name, tran_level, timestamp, type, description, host, component_name, "
					+ "nsp_path, user_id, domain, object_id) "
					+ "values (?,?,?,?,?,?,?,?,?,?,?,?)";

	private static final String SCD_SQL_INSERT =
			"insert into usm_system_change_detail" + "( "
					+ "id, name, data_type, old_value, new_value, multi_value )"
					+ " values (?,?,?,?,?,?)";

	private static final Object obj = new Object();
	
	public static ExecutorService executeSystemChangeEvents = null ;
	static {
		synchronized (obj) {
			if(null == executeSystemChangeEvents){
			executeSystemChangeEvents = (ExecutorService) SpringApplicationContext
					.getBean("systemChangeListenerExecutorService");
			}
		}	
	}	
	
	public ExecutorService getExecuteSystemChangeEvents()
	{		
		 return executeSystemChangeEvents ;
	}

	@Override
	public void onMessage(Message message) {
		BytesMessage msg = (BytesMessage) message;
		if (null == msg) {
			return;
		}

		try  {

			// This subscription uses an empty selector and so receives every message;
			// ACTION_SERVICE messages are left to the ActionServiceListener subscription.
			if (msg.getStringProperty("service") == null
					|| !msg.getStringProperty("service").equals(
							"ACTION_SERVICE")) 
			{
				// process the message asynchronously; the id is derived from the message
				executeSystemChangeEvents.submit(new ProcessSystemChangeEvent(msg, null));				
				// Logged after the hand-off to the executor, not after the database work.
				log.trace("Message processed successfully");

			}

		} catch (JMSException e) {
			log.error("RE00017", e);
		} catch (Exception e) {
			log.error("RE00018", e);
		}
		
	}

	
	/**
	 * A null id means the worker takes event_id from the message, or a new UUID when that is
	 * empty.
	 */
	class ProcessSystemChangeEvent implements Runnable 
	{	
		private BytesMessage bytesMessage;
		private String id;
		
		public ProcessSystemChangeEvent(BytesMessage bytesMessage, String id) 
		{			
			this.bytesMessage = bytesMessage;
			this.id = id;
		}
		
		@Override
		public void run() {
			processMessage(bytesMessage, id,null);
		}
		
		/**
		 * When db is null a connection is obtained here; a retry passes the same db back in. Rows
		 * are written only above NO_DETAILS, detail rows only above PARTIAL_DETAILS, and old
		 * values are kept only at FULL_DETAILS.
		 */
		public void processMessage(BytesMessage m, String id,CommonDB db) {
			// start logging the event
			try {

				int saveLevel = m.getIntProperty("event_save_level");
				boolean insertAllowed = true;

				ArrayList<List<?>> inserts = new ArrayList<List<?>>(20);
				// Check the save level of the event
				if (saveLevel > SaveLevel.NO_DETAILS.value()) {
					String dbTranDate = new CADate(m
							.getStringProperty("event_timestamp"))
							.toString("MM/dd/yyyy HH:mm:ss");
				
					if(null == id) 
					{
					
						id = m.getStringProperty("event_id");
						log.trace("Id value from message is " + id);
					}
					
					// A missing or empty event id gets a fresh UUID.
					if (id == null || id.length() <= 0) {
						id = (new UUID()).toString();
						log.trace("Generating unique value " + id);

					}
				
					String nspPath = m.getStringProperty("event_nsp_path");
					if (nspPath.length() == 0) {
						nspPath = " "; // an empty path is stored as a single space
					}
					if (saveLevel > SaveLevel.PARTIAL_DETAILS.value()) {
						Enumeration<?> e = m.getPropertyNames();

						while (e.hasMoreElements()) {
							String p = (String) e.nextElement();
						
							// Each attribute arrives as three properties: "status_eventdatatype"
							// holds the type, "status_old" the old value and "status" the new
							// value.
							if (p.endsWith("_eventdatatype")) {
								String name = p.substring(
										0,
										p.length()
												- "_eventdatatype".length());
							
								String type = m.getStringProperty(p);
								String oldValue = getPropertyValue(m, name
										+ "_old");
								String newValue = getPropertyValue(m, name);

								// Both absent and "NIL" become "". Below FULL_DETAILS the old
								// value is always blanked, so only new values are recorded.
								if ((oldValue == null)
										|| (oldValue.equals("NIL"))
										|| (saveLevel < SaveLevel.FULL_DETAILS.value())) {
									oldValue = "";
								}

	
								if ((newValue == null)	|| (newValue.equals("NIL"))) {
									newValue = "";
								}

								// unchanged values are skipped, except for the form element name
								if (!oldValue.equals(newValue)
										|| name.equals("form_elem_name")) 
								{
								
									// Once insertAllowed is false it stays false for the rest of
									// this message, so no later detail rows are added for it.
									if( m.getStringProperty("event_name").startsWith("FORM_ITEM_") )
									{
										
										if( m.getIntProperty("IsPassword") == 1 )
										{
											insertAllowed = false;
										}
									}
									
									if(name.equals("fufillmentData"))
									{
										
										// Expects comma-separated key=value pairs; for example
										// "a=1,b=2" gives {a=1, b=2}. Each entry must contain '='.
										String[] fulfillmentDataArray = m.getStringProperty("fufillmentDataWithSubs").split(",");
										String formAttribPair;
										String[] formAttribs;
										Properties subProperties = new Properties();
										for( int i=0; i<fulfillmentDataArray.length; i++ )
										{
											formAttribPair = fulfillmentDataArray[i];
											formAttribs = formAttribPair.split("=");
											subProperties.put(formAttribs[0], formAttribs[1]);
										}
										
										
										if( !Util.isEmpty(oldValue) )
										{
											oldValue = RequestItemForm.getUpdatedFulfillmentData(subProperties, oldValue);										
										}
										
										if( !Util.isEmpty(newValue) )
										{
											newValue = RequestItemForm.getUpdatedFulfillmentData(subProperties, newValue);											
										}
										
									}
									
	
									if(insertAllowed)
									{
										// The shared id links the detail rows to the header row;
										// multi_value is always 0.
										inserts.add(Arrays.asList(id, name, type,
												oldValue, newValue, 0));
									}	
								}
															
							}
						}
					}

					if(null == db) 					
					{	
						db =  CommonDB.getDB();					 
					}
					
					// Have the values and place into database
					log.trace("Trying to insert with id " + id);
						// The header row is written even when no detail rows were collected.
						db.executeUpdate(
							SC_SQL_INSERT,
							Arrays.asList(new Object[]{id, m.getStringProperty("event_name"),
									m.getStringProperty("event_trans_level"),
									dbTranDate,
									m.getStringProperty("event_type"),
									m.getStringProperty("event_description"),
									m.getStringProperty("event_host"),
									m.getStringProperty("event_component_name"),
									nspPath,
									m.getStringProperty("event_loggedin_userid"),
									m.getStringProperty("event_domain"),
									m.getStringProperty("event_object_id")}));
				
						if (inserts.size() > 0) {
							db.executeBatchUpdate(SCD_SQL_INSERT,inserts.toArray(new List[inserts.size()]));
						}							
					// Header and details are committed together, so a rollback in the catch
					// discards both.
					db.commit();
					log.trace("Successfully inserted with id "+id);
				}

			} catch(SQLException sqlE){
				
				log.trace("SQLException raised while trying to insert with id "+id,sqlE);
				db.rollback();					
				// Only some SQL errors lead to a retry; any other error is logged at trace level
				// and the message is dropped.
				handlePrimaryKeyViolation(m, sqlE,db);
			
			}catch (Exception e) {
				
				log.trace("Exception raised while trying to insert with id "+id,e);
				if (db != null) {
					db.rollback();
				}
				log.error("Exception while processing message:" + e.getMessage(),
						e);
			
			}finally {
				// This also runs at the end of every nested retry attempt.
				ThreadDbSession.endSession();
				Util.clearContentInfo();
			}	
		}	

				
	
		/**
		 * Returns null when the property is absent. Any other value is turned into a string and
		 * cut to 1024 characters, so a 1500-character value keeps its first 1024.
		 */
		private String getPropertyValue(BytesMessage m, String name)
				throws JMSException {
			Object newValue = m.getObjectProperty(name);
			String new_value = null;	
			if (newValue != null) {
				new_value = newValue.toString();
			}
			if (new_value != null && new_value.length() > 1024) {
				new_value = new_value.substring(0, 1024);
			}
			return new_value;
		}
	
		/**
		 * Only SQLState 23000 with one of the two listed error codes reprocesses the message with
		 * a new UUID. Every further violation repeats this step with another new id.
		 */
		private void handlePrimaryKeyViolation(BytesMessage m,
				SQLException e,CommonDB db ) {
	
			// Get the error code and SQL state
			int errorCode = e.getErrorCode(); // Get error code
			String sqlState = e.getSQLState(); // Get SQL state	
			if (("23000".equals(sqlState) && (errorCode == 2627 || errorCode == 1 ))) 
			{
				String id = (new UUID()).toString();
				log.trace("Processing message again with id "+id);
				processMessage(m, id,db);
			}
		}
	}

}
