/*
 * Serves paged request lists for the logged-in user. The getRequests overloads turn a numeric
 * search type or free-text criteria into a search name. getRequests0 builds the paging
 * configuration, calls the matching RequestService method and attaches each request's status
 * history. It returns the page wrapped in a PagingMapResult.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.share.gxt.common.base.config.PagingConfig;
import com.ca.share.gxt.common.base.dto.Request;
import com.ca.share.gxt.common.ui.client.data.PagingMapResult;
import com.ca.usm.base.services.RequestService;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.domain.request.service.RequestStatusHistoryHelper;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CListService extends CContentPlugin {

    /**
     * Returns a page of requests for the given numeric search type.
     * 
     * Types 3 (pending action) and 5 (approval pending action) default the
     * show value to "all" when it is empty.
     * 
     * @param searchType
     * @param pageLimit
     * @param pageOffset
     * @param sortProperty
     * @param SortType
     * @param rpaShowValue
     * @return
     * @throws Exception
     */
    public Object getRequests(String searchType, String pageLimit, String pageOffset, String sortProperty, String SortType, String rpaShowValue) throws Exception {

        final int RECENT_REQUEST = 1;
        final int OPEN_REQUEST = 2;
        final int PENDING_REQUEST = 3;
        final int COMPLETE_REQUEST = 4;
        final int APPROVAL_PENDING_REQUEST = 5;
        final int SEARCH_REQUEST = 6;
        String strSearchType = null;

        // A non-numeric searchType throws NumberFormatException; unknown numbers fall back to
        // search_request with the show value as criteria.
        switch (Integer.parseInt(searchType)) {
        case RECENT_REQUEST:
            strSearchType = "recent_request";
            break;
        case OPEN_REQUEST:
            strSearchType = "open_request";
            break;
        case PENDING_REQUEST:
            if (Util.isEmpty(rpaShowValue)) {
                rpaShowValue = "all";
            }
            strSearchType = "pending_action";
            break;
        case COMPLETE_REQUEST:
            strSearchType = "complete_request";
            break;
        case APPROVAL_PENDING_REQUEST:
            if (Util.isEmpty(rpaShowValue)) {
                rpaShowValue = "all";
            }
            strSearchType = "approval_pending_action";
            break;
        case SEARCH_REQUEST:
            strSearchType = "search_request";
            break;
        default:
            strSearchType = "search_request";

        }

        return getRequests0(strSearchType, rpaShowValue, pageLimit, pageOffset, sortProperty, SortType);
    }

    /**
     * Runs a free search, passing criteria straight through to the service.
     */
    public Object getRequests(String criteria, String limit, String pageOffset, String sortProperty, String SortType) throws Exception {
    	return getRequests0("search_request", criteria, limit, pageOffset, sortProperty, SortType);
    }
    
	/**
	 * limit, offset and sortType must be numeric strings; sortType 0 sorts ascending and any other
	 * number descending.
	 */
	private Object getRequests0(String searchType, String criteria,
			String limit, String offset, String sortProperty, String sortType) throws Exception {
		PagingConfig config = new PagingConfig();
		config.setLimit(Integer.parseInt(limit));
		config.setOffset(Integer.parseInt(offset));
        config.setSortProperty(sortProperty);

        /*Request Default DESC*/
        switch (Integer.parseInt(sortType)) {
            case 0:
                config.setSortDir(PagingConfig.SortDir.ASC);
                break;
            default:
                config.setSortDir(PagingConfig.SortDir.DESC);
                break;
        }
		
		RequestService reqService = SpringApplicationContext.getBean(RequestService.class);
		
		// The same property list is passed as ignored properties to every service call below.
		ArrayList<String> ignoreProps = new ArrayList<String>(
				Arrays.asList("rpa.groupTakenBy","rpa.delegation","rpa.taskDescription"));
		List<Request> result;
		LoggedInUser user = getUserObj();
	

		// The two pending branches pass criteria, the approval one with an extra true flag. Any
		// name not matched here goes to search with the name itself as search type.
		if (searchType.equals("recent_request")) {
			result = reqService.getRecentRequests(user, config, ignoreProps);
		} else if (searchType.equals("open_request")) {
			result = reqService.getOpenRequests(user, config, ignoreProps);
		} else if (searchType.equals("pending_action")) {
			result = reqService.getPendingActionDetails(user, config, criteria,
					ignoreProps);
		} else if (searchType.equals("approval_pending_action")) {
			result = reqService.getPendingActionDetails(user, config, criteria,
					ignoreProps,true);
		} else if (searchType.equals("complete_request")) {
			result = reqService.getCompletedRequests(user, config, ignoreProps);
		} else {
			result = reqService.search(user, config, searchType, criteria,
					ignoreProps);
		}
		List<Integer> reqIDList = new ArrayList<Integer>();
		// Status histories for all IDs on the page are fetched in one call and keyed by ID string.
		// A request with no entry gets StringUtils.join of null, which returns null.
		if (result.isEmpty() == false) {
			for (Request req : result) {
				reqIDList.add(Integer.valueOf(req.getId()));
			}
			RequestStatusHistoryHelper helper = new RequestStatusHistoryHelper();
			HashMap<String, LinkedList<String>> history = helper
					.getStatusHistory(reqIDList);

			for (Request req : result) {
				String id = req.getId() + "";
				List<String> statusHistoryList = history.get(id);
				String statusHistoryStr = StringUtils.join(statusHistoryList,
						",");
				req.setStatusHistory(statusHistoryStr);
			}
		}
		// The page keeps the requested offset and the config's maximum record count.
		return new PagingMapResult(result, config.getOffset(),
				config.getMaxRecords());
	}
}
