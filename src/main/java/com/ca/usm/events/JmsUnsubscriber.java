/*
 * Standalone program that removes JMS subscriptions. It loads the Spring web app context with
 * "disable.jms.subscription" set, queries the actions of rules with status 1, and unsubscribes
 * each action's subscriber name, then the system subscriptions. It then uninitializes the event
 * manager and exits with 0, or prints the stack trace and exits with 1 on any exception.
 */
package com.ca.usm.events;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.ruleEngine.receiver.ActionServiceListener;
import com.ca.usm.ruleEngine.receiver.SystemSubscriptionMgr;
import com.ca.usm.system.SpringApplicationContext;

import java.util.Iterator;

public class JmsUnsubscriber {

	/**
	 * Removes the JMS subscriptions of the actions of enabled rules and the
	 * system subscriptions, then exits.
	 */
	public static void main(String[] args) {
		CommonDB db = null;
		try {

            System.setProperty( "disable.jms.subscription", "true" );
            SpringApplicationContext.loadWebAppContext();

			db = CommonDB.getDB();
			Iterator<IDataObject> enabledActions = db
					.executeSimpleQuery("select rule_action_id from usm_rule_action a, usm_rule b where a.rule_id=b.rule_id and b.status=1");

			EventManager eventManager = EventManager.getEventManager();
			while (enabledActions.hasNext()) {
				IDataObject action = enabledActions.next();
				String actionId = action.getString("rule_action_id", null);
				// Rows without a rule_action_id are skipped.
				if (actionId != null) {
					String subscriberName = ActionServiceListener.getSubscriberName(actionId);
					SystemSubscriptionMgr.unsubscribeFromJms(subscriberName);
				}
			}

			SystemSubscriptionMgr.unsubscribeFromJms();

			eventManager.uninitialize();

			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		} finally {
			if (db != null) {
				db.disconnect();
			}
		}
	}

}
