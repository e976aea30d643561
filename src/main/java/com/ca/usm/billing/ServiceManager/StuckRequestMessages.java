/*
 * Collects the stored alert text for failed workflow and process actions of one request, returning
 * all matching values joined into one string.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Iterator;

/**
 * Provide current stuck log messages information.
 */
public class StuckRequestMessages
{

	private static final String STUCK_MESSAGES_SQL = "select other_info1, other_info3 from usm_system_Alert where "
        + "message_type in ( 'WFCOMPLACT_FAILED','ITPAMCOMPLACT_FAILED','WFTERMINATEPROC_FAILED','ITPAMTERMINATEPROC_FAILED', 'WFACTION_FAILED','ITPAMACTION_FAILED') ";

	public static String getStuckMessages(final IDataSource db1,
			final int requestID) throws Exception {
		final StringBuilder stuckMessagesQuery = new StringBuilder(
				STUCK_MESSAGES_SQL);
		// The trailing ! anchors the id, so request 12 matches "RequestID:12!" but not
		// "RequestID:123!". other_info1 must start with the tag, while other_info3 may contain it
		// anywhere.
		stuckMessagesQuery
				.append("and (other_info1 like 'RequestID:")
				.append(requestID)
				.append("!%'")
				.append(" or other_info3 like '%RequestID:")
				.append(requestID).append("!%')");
		// Values are appended with no separator, and the result is empty when no alert matches.
		final StringBuilder stuckMessages = new StringBuilder("");
        IDataSource db = null;
        try
        {
            db = BillingManager.getBillingDB(BillingManager.getDomain());
            Iterator<IDataObject> itr = db.executeQuery(stuckMessagesQuery.toString());
            while (itr.hasNext())
            {
                IDataObject obj = itr.next();
                // Missing columns read as empty strings, so they add nothing.
                final String otherInfo1 = obj.getString("other_info1", "");
                final String otherInfo3 = obj.getString("other_info3", "");
                stuckMessages.append(otherInfo1).append(otherInfo3);
            }
		}
		finally
		{
		    // The commit runs whether the query succeeded or failed, as long as a connection was
		    // obtained.
		    if (null != db)
		    	db.commit();
		}
		return stuckMessages.toString();
	}
}
