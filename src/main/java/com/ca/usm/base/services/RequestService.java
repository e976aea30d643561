/*
 * Contract for the request listings and updates behind the request grids. Each listing is paged by
 * a PagingConfig and scoped to a SessionUser, with ignoreProperties naming DTO properties to leave
 * out: open, pending-action, completed and recent requests, plus a search by value and type. Two
 * calls change data: one sets a request's status, the other stores an integer configuration value
 * under a name for one service. updateRequestStatus declares ItemNotFoundException alongside
 * Exception.
 */
package com.ca.usm.base.services;

import com.ca.share.gxt.common.base.config.PagingConfig;
import com.ca.share.gxt.common.base.dto.Request;
import com.ca.usm.common.Constants;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.user.SessionUser;

import java.util.ArrayList;
import java.util.List;

public interface RequestService {
    public void updateRequestStatus(int requestId) throws ItemNotFoundException, Exception;

    public void updateServiceConfig(int serviceId, String configName, int configValue);

    public List<Request> getOpenRequests(SessionUser sUser, PagingConfig pagingConfig, ArrayList<String> ignoreProperties) throws Exception;

    public List<Request> getPendingActionDetails(SessionUser sUser, PagingConfig pagingConfig, String status, ArrayList<String> ignoreProperties) throws Exception;

    /**
     * Same query as the overload above, with an extra isGroupRequestFlag argument.
     */
    public List<Request> getPendingActionDetails(SessionUser sUser, PagingConfig pagingConfig, String status, ArrayList<String> ignoreProperties, boolean isGroupRequestFlag) throws Exception;

    public List<Request> getCompletedRequests(SessionUser sUser, PagingConfig pagingConfig, ArrayList<String> ignoreProperties) throws Exception;

    public List<Request> getRecentRequests(SessionUser sUser, PagingConfig pagingConfig, ArrayList<String> ignoreProperties) throws Exception;

    /**
     * Takes the same RequestListType enum that RequestBean.buildAccessControlObject switches on.
     */
    public List<Request> search(SessionUser sUser, PagingConfig pagingConfig, String searchValue, String searchType, ArrayList<String> ignoreProperties, Constants.RequestListType reqListType) throws Exception;

    public List<Request> search(SessionUser sUser, PagingConfig pagingConfig, String searchValue, String searchType, ArrayList<String> ignoreProperties) throws Exception;


}
