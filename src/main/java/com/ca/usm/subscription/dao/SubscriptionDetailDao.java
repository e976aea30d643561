/*
 * Reads and bulk-updates subscription detail rows by detail id, request id, type and account,
 * returning bare integer ids.
 */
package com.ca.usm.subscription.dao;

import java.util.List;

public interface SubscriptionDetailDao {
    List<Integer> getRequestList(String subscriptionIds);

    void updateStatus(String subIds, int status);

    List<Integer> getBySubscriptionType(int type, int requestId);

    public List<Integer> filterRequests(String accountId, List<String> requestList);
}
