/*
 * Runs JPQL reads and one bulk update over subscription detail rows through a container-injected
 * EntityManager. Each public call runs inside a transaction opened by the class-level annotation.
 * Id lists that arrive as one string go through parseIds first and are bound as an IN parameter,
 * so their text never enters the query. Results are integer ids reached through the detail's
 * request association, not entities.
 */
package com.ca.usm.subscription.dao.impl;

import com.ca.usm.subscription.dao.SubscriptionDetailDao;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository("subscriptionDetailDaoImpl")
@Transactional
public class SubscriptionDetailDaoImpl implements SubscriptionDetailDao {

	Log log = LogFactory.getLog(SubscriptionDetailDaoImpl.class);

	EntityManager em;

    /**
     * The container injects a transaction-scoped EntityManager here, and every query below depends
     * on it having been set.
     */
    @PersistenceContext
    public void setEntityManager(EntityManager em) {
        this.em = em;
    }
    
    @Override
    public List<Integer> getBySubscriptionType(int type, int requestId) {
        final Query query = em.createQuery("SELECT sd.id"
                + " FROM SubscriptionDetailEntity sd"
                + " where sd.subscriptionType = :subscriptionType"
                + " and sd.request.id = :requestId");
        query.setParameter("subscriptionType", type);
        query.setParameter("requestId", requestId);
        @SuppressWarnings("unchecked")
        List<Integer> subscriptionDetailList = query.getResultList();

        return subscriptionDetailList;
    }


    @Override
    public List<Integer> getRequestList(String subscriptionDetailList) {
        // Returns one request id per matching detail, so details that share a request give
        // repeated ids. A null or malformed string fails in parseIds before the query runs.
        final Query query = em.createQuery("SELECT sd.request.id FROM SubscriptionDetailEntity sd"
                + " where sd.id in :subscriptionDetailIds");
        query.setParameter("subscriptionDetailIds", parseIds(subscriptionDetailList));

        @SuppressWarnings("unchecked")
        List<Integer> requestEntity = (List<Integer>) query.getResultList();
		return requestEntity;
    }

    @Override
    public void updateStatus(String subIds, int status) {
        // A bulk JPQL update goes straight to the database and does not refresh detail entities
        // already loaded in the persistence context.
        final Query query = em.createQuery("UPDATE SubscriptionDetailEntity sd"
                + " SET sd.status = :status "
                + "where sd.id in :subIds");
        query.setParameter("status", status);
        query.setParameter("subIds", parseIds(subIds));
        query.executeUpdate();
    }

    /**
     * Accepts forms like "('3', '7')" or "3,7". It strips one outer pair of parentheses, splits on
     * commas, drops single quotes around each item and skips blanks, which gives [3, 7] for both.
     * An empty string yields an empty list, null throws NullPointerException, and a non-numeric
     * item throws NumberFormatException.
     */
    private static List<Integer> parseIds(String ids) {
        List<Integer> result = new ArrayList<Integer>();
        String list = ids.trim();
        if (list.startsWith("(") && list.endsWith(")")) {
            list = list.substring(1, list.length() - 1);
        }
        for (String id : list.split(",")) {
            String value = id.trim();
            if (value.length() > 1 && value.startsWith("'") && value.endsWith("'")) {
                value = value.substring(1, value.length() - 1).trim();
            }
            if (!value.isEmpty()) {
                result.add(Integer.valueOf(value));
            }
        }
        return result;
    }

    @Override
    public List<Integer> filterRequests(final String accountId, final List<String> requestList) {
        // request ids are bound as a parameter instead of being concatenated into the query
        List<Integer> requestIds = new ArrayList<Integer>();
        // Null entries are skipped, but any other non-numeric entry throws NumberFormatException
        // before the query is built.
        for (String requestId : requestList) {
            if (requestId != null) {
                requestIds.add(Integer.valueOf(requestId.trim()));
            }
        }

        // Distinct keeps each request id once even when several details of that request match, and
        // only details with status 2 count.
        Query query = em
                .createQuery("SELECT distinct se.request.id FROM SubscriptionDetailEntity se where se.status=2 "
                        + "and se.accountNo = :accountId "
                        + "and  se.request.id in :requestIds");
        query.setParameter("accountId", accountId);
        query.setParameter("requestIds", requestIds);
        List<Integer> productSubscriptionDetails = query.getResultList();

        return productSubscriptionDetails;
    }
}
