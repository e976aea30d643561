/*
 * Runs the JPQL and native SQL queries for request workflow data. getPendingAction and
 * getPendingActionCount build the same filter: requests that have a pending action of status 1 or
 * 5 assigned to the user, to one of the given groups, or to either. getPendingAction returns a
 * sorted page through the inherited paging helper, and getPendingActionCount returns a total. The
 * two private helpers clean the sort column and direction before they are joined into the query
 * text. The other methods each run one fixed query keyed by a request id and return entities,
 * strings or raw column rows.
 */
package com.ca.usm.base.dao.impl;

import com.ca.share.gxt.common.base.config.PagingConfig;
import com.ca.usm.base.dao.RequestDao;
import com.ca.usm.base.entity.RequestJpaEntity;
import com.ca.usm.base.entity.RequestPendingActionHistoryJpaEntity;
import com.ca.usm.contentInterface.IncorrectDataException;

import java.util.List;
import java.util.Vector;

import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository(value="requestDaoImpl")
@Transactional
public class RequestDaoImpl extends BaseDaoImpl implements RequestDao {
    
    Log log = LogFactory.getLog(RequestDaoImpl.class );
    /**
     * Fallback sort property, used when the page config is missing, the sort property is null, or
     * every requested sort column is rejected.
     */
    private static final String DEFAULT_SORT_COLUMN = "id";
    
    /**
     * includeUserId adds the user's own assignments and a non-empty groups adds assignments to any
     * listed group; when both are present they are joined with or.
     */
    @Override
    public List<RequestJpaEntity> getPendingAction(String userId, Vector<String> groups, boolean includeUserId, PagingConfig pageConfig) throws IncorrectDataException{
        
       List <RequestJpaEntity> pendingRequests = null;
       
        // A fresh config sorts on id; its offset, limit and direction come from PagingConfig's own
        // defaults.
        if(pageConfig==null){
            pageConfig = new PagingConfig();
            pageConfig.setSortProperty(DEFAULT_SORT_COLUMN);
            log.debug("Page Config  is NULL, updating with default values : "+ DEFAULT_SORT_COLUMN+", desc, 0 ,"+10+" ");
        }
       
       
       
       if ( log.isDebugEnabled() ) { 
            log.debug("Get pending action requests");
            log.debug("UserId: " + userId);
            log.debug("Groups: " + groups);
            log.debug( "Start:" + pageConfig.getOffset() + " Limit:" + pageConfig.getLimit() );
       }
        StringBuilder buffer = new StringBuilder();
            
        // Writes one numbered placeholder per group, so groups [A, B] give rpa.groupId in (
        // :param0,:param1). The leading or is added only when a user clause comes before it.
        if (groups != null && groups.size() > 0 ){
            if (includeUserId){
                buffer.append(" or");
            }
            buffer.append("  rpa.groupId in ( ");

            for (int i=0; i< groups.size(); i++) {

                buffer.append(":param").append(i);
                //Comma after every element except the last one
                if (i != groups.size()-1) {
                    buffer.append(",");
                }

            }
            buffer.append(")");
        }
        
        StringBuffer queryBuffer = new StringBuffer();
        
        // Matching is done in a subquery on pending-action rows, so a request with several
        // matching actions is still returned once.
        queryBuffer.append("SELECT req FROM RequestJpaEntity req WHERE req.id IN (SELECT distinct rpa.requestId FROM RequestPendingActionJpaEntity rpa WHERE rpa.status IN (:status1,:status2) and");
        
        
        // This parenthesis and the one closed below keep the or inside the status filter. With a
        // user and groups [A, B], the filter reads and (rpa.userId = :userId or rpa.groupId in (
        // :param0,:param1)).
        if (includeUserId){
            queryBuffer.append(" (rpa.userId = :userId");
        }
        
        queryBuffer.append(buffer);
        
        
        if (includeUserId){
            queryBuffer.append(")");
        }
            
        // This parenthesis closes the IN subquery. The ORDER BY text comes only from the cleaning
        // helpers, since sort names cannot be bound as parameters.
        queryBuffer.append(") order by " + getSortColumnsWithAlias("req", pageConfig.getSortProperty()) + " "+ getSortDirection(pageConfig.getSortDir()));
        
        Query query = em.createQuery(queryBuffer.toString());
        // Each placeholder written above is bound here under the same name; the group at index i
        // goes to :param i.
        if (includeUserId){
            query.setParameter("userId", userId); 
        }
        if (groups != null && groups.size() > 0 ){
            for (int i=0; i< groups.size(); i++) {
                query.setParameter("param"+i, groups.get(i));
            }
        }
        // Statuses are bound as the integers 1 and 5, the same values the count query writes as
        // literals.
        query.setParameter("status1", 1);
        query.setParameter("status2", 5);
        

        // The inherited helper applies the paging, and its Object result is cast to the entity
        // list.
        pendingRequests = (List) executeQueryWithPagination(query, pageConfig) ;
       
        if ( log.isDebugEnabled() ){
            
            log.debug("No. of pending requests retrieved:"+pendingRequests.size());
        }
        
        return pendingRequests;
        
    }
    
        


    /**
     * Counts the requests matched by the same user and group filter as getPendingAction, with no
     * sorting or paging.
     */
    public  int  getPendingActionCount(String userId, Vector<String> groups, boolean includeUserId) throws Exception{
        
        StringBuffer buffer = new StringBuffer();

        if ( log.isDebugEnabled() ) { 
            log.debug("Get pending action requests Count");
            log.debug("UserId: " + userId);
            log.debug("Groups: " + groups);
        }
        if (groups != null && groups.size() > 0 ){
            if (includeUserId){
                buffer.append(" or");
            }
            buffer.append("  rpa.groupId in ( ");

            for (int i=0; i< groups.size(); i++) {

                buffer.append(":param").append(i);
                //Comma after every element except the last one
                if (i != groups.size()-1) {
                    buffer.append(",");
                }

            }
            buffer.append(")");
        }





        StringBuilder queryBuffer = new StringBuilder();


        // The statuses appear as literals here, so only the user and group placeholders need
        // binding.
        queryBuffer.append("SELECT count(req) FROM RequestJpaEntity req WHERE req.id IN (SELECT distinct rpa.requestId FROM RequestPendingActionJpaEntity rpa WHERE rpa.status IN (1,5) and");


        if (includeUserId){
            queryBuffer.append(" (rpa.userId = :userId");
        }

        queryBuffer.append(buffer);
        // Without a user clause this parenthesis closes the subquery. With one, it closes the
        // user-or-group clause and the next line closes the subquery, so the text matches
        // getPendingAction's filter.
        queryBuffer.append(")");


        if (includeUserId){
            queryBuffer.append(")");
        }




        Query query = em.createQuery(queryBuffer.toString());

        if (includeUserId){
            query.setParameter("userId", userId); 
        }

        if (groups != null && groups.size() > 0 ){
            for (int i=0; i< groups.size(); i++) {
                query.setParameter("param"+i, groups.get(i));
            }
        }            


        // count returns a Number such as a Long, which intValue narrows to an int.
        int totalRequestCount = ((Number) query.getSingleResult()).intValue();
        log.debug("Total no. of pending requests:" + totalRequestCount);

        return totalRequestCount;

    }
  
    
    /**
     * Sets the status of each listed request with its own bulk UPDATE, so n ids mean n statements;
     * an empty list runs none.
     */
    public void updateStatus(List<Integer> requestEntityList, int status){
        
        // Each Integer is unboxed to int, so a null element throws.
        for (int dataInt  : requestEntityList) {
            // A JPQL bulk update goes straight to the database and does not change
            // RequestJpaEntity instances already loaded in the persistence context.
            Query query = em.createQuery("UPDATE RequestJpaEntity req SET req.status = :status WHERE req.id = :requestId");
            query.setParameter("status", status);
            query.setParameter("requestId", dataInt);
            query.executeUpdate();
            
        }
        
        
        
    }
    
    /**
     * Returns true when the request's subscription details carry more than one distinct non-zero
     * status.
     */
    public boolean isMixedStatus(int reqId){
        log.debug("Get mixed status for requestId"+reqId);
        
        boolean mixedStatus = false;
        
        // Grouping by request and status leaves one row per distinct status other than 0, and more
        // than one row yields 'true'. Statuses 2, 2 and 3 give two rows and true; statuses 0 and 2
        // give one row and false.
        String queryStr = "SELECT" +
                        " CASE WHEN count(mixed.request_id) > 1" + 
                        " THEN 'true' ELSE 'false' END" +
                        " from (select subs.request_id, subs.status "+                
                                "from usm_subscription_detail subs "+
                                "where  subs.request_id = ?param  and subs.status <> 0 group by subs.request_id, subs.status) mixed ";
        
        Query query = em.createNativeQuery(queryStr);
        
        log.debug("Query prepared and setting parameters");
        query.setParameter("param", reqId);
        
        // The CASE value comes back as text, and Boolean.valueOf treats anything other than true,
        // ignoring case, as false.
        mixedStatus = Boolean.valueOf(String.valueOf(query.getSingleResult()));
        
         log.debug("Mixed Status:"+mixedStatus);        
       
        return mixedStatus;
        
    }
    
    /**
     * Returns [name, value] pairs for the request's form values, limited to five field names; a
     * field with no stored row is simply absent.
     */
    public List<Object[]> getRequestValues(int reqId){
        log.debug("Get request form value for request:"+reqId);
        
        List<Object[]> formValues = null;
        
         Query query = em.createQuery("select reqVal.name,reqVal.value from RequestValueJpaEntity reqVal where reqVal.id = :reqId and  reqVal.name in (:type1,:type2,:type3,:type4,:type5) ");
         
         log.debug("Query prepared and setting parameters");
         query.setParameter("type1", "authorization_number");
         query.setParameter("type2", "comments");
         query.setParameter("type3", "cost_center");
         query.setParameter("type4", "gl_code");
         query.setParameter("type5", "project");
         query.setParameter("reqId", reqId);
        
        formValues = query.getResultList();
         
         log.debug("No of form values retreived:"+formValues.size());        

        return  formValues;
        
    }
    
    /**
     * Native query that returns rows of user_id, modified_by and action_type for the request's
     * pending actions.
     */
    public List<Object[]>  getPendingActionExtraFields(int reqId){
        
            // The t3 set gathers action ids from two sources. For status-1 actions with both a
            // user and a group, it takes the action of the newest history row per user and group.
            // For status-5 individual actions (is_group = 0), it takes the highest action id per
            // user. The outer join then keeps this request's actions whose history has action_type
            // 2 or 8, with status 1 or 5 and a user set, and distinct removes repeated rows.
            String queryStr = "select  distinct(t2.user_id) as user_id, t2.modified_by as modified_by, t1.action_type as action_type from usm_request_pending_act_hist t1, usm_request_pending_action t2, (select request_pending_action_id, user_id from usm_request_pending_act_hist s1, usm_request_pending_action s2 where req_pend_act_hist_id in (select max(req_pend_act_hist_id) as req_pend_act_hist_id from usm_request_pending_act_hist s3, usm_request_pending_action s4  where request_id = ?param and status  in (1) and user_id is not null and group_id is not null and s3.req_pend_act_id = s4.request_pending_action_id group by user_id ,group_id) and s1.req_pend_act_id = s2.request_pending_action_id union select max(request_pending_action_id) as request_pending_action_id, user_id from usm_request_pending_action where request_id = ?param and status in (5) and user_id is not null and is_group = 0 group by user_id)   t3 where t1.req_pend_act_id = t2.request_pending_action_id and t1.req_pend_act_id = t3.request_pending_action_id and t2.request_pending_action_id = t3.request_pending_action_id and t2.request_id = ?param and t1.action_type in (2,8) and t2.status in (1,5) and t2.user_id is not null " ;
     
        
         Query query = em.createNativeQuery(queryStr);
         
         log.debug("Query prepared and setting parameters");
         // The request id is bound once under the name used by the ?param placeholders.
         query.setParameter("param", reqId);
                 
        return query.getResultList();
        
    }
    
    /**
     * Returns history entries whose reassigned pending action belongs to the request, has status 5
     * and is assigned to an individual user (isGroup 0).
     */
    public List<RequestPendingActionHistoryJpaEntity> getDelegationUsers(int reqId){
        
        List<RequestPendingActionHistoryJpaEntity> delegateInfoList = null;
        
        StringBuilder queryStr = new StringBuilder("SELECT rpah  FROM RequestPendingActionHistoryJpaEntity rpah ");
                                                    queryStr.append("WHERE rpah.reassignedReqPendAction.requestId = :param and rpah.reassignedReqPendAction.status = 5 ");
                                                    queryStr.append("and rpah.reassignedReqPendAction.userId IS NOT NULL and rpah.reassignedReqPendAction.isGroup = 0 ");
         
         
         Query query = em.createQuery(queryStr.toString());
         
         log.debug("Query prepared and setting parameters");
         query.setParameter("param", reqId);
        
        delegateInfoList = query.getResultList();

      return   delegateInfoList;
        
    }
    
    /**
     * Returns the user ids of the request's status-1 pending actions that have both a user and a
     * group set. There is one entry per matching history row, so a user can appear more than once.
     */
    public List<String> getTakeReturnUser(int reqId){
        
        StringBuilder queryStr = new StringBuilder("Select rpah.reqPendAction.userId FROM RequestPendingActionHistoryJpaEntity rpah ");
                                                        queryStr.append("WHERE rpah.reqPendAction.requestId = :param and rpah.reqPendAction.status = 1 ");
                                                        queryStr.append("and rpah.reqPendAction.userId IS NOT NULL and rpah.reqPendAction.groupId IS NOT NULL ");
          
                                                        
        Query query = em.createQuery(queryStr.toString());
         
         log.debug("Query prepared and setting parameters");
         query.setParameter("param", reqId);                                                
        return query.getResultList();
    }
    
    /**
     * Returns [groupId, description] for each of the request's pending actions that is assigned to
     * a group.
     */
    public List<Object[]> getPendingActionDetails(int reqId){
        
       String queryStr = "select rpa.groupId, rpa.description from RequestPendingActionJpaEntity rpa where rpa.requestId = :reqId and rpa.groupId is not null";
       
       Query query = em.createQuery(queryStr);
         
         log.debug("Query prepared and setting parameters");
         query.setParameter("reqId", reqId);
                 
        return query.getResultList();
        
    }
    
    /**
     * For each offering and object group of the request's pending actions that matches a
     * subscription detail on offering and group, t5 picks the newest history row (highest id). The
     * join with t4 then returns that row's action_type together with the action's is_group flag.
     */
    public List<Object[]> getActions(int reqId){
       
      String queryStr = "select action_type, is_group from (select req_pend_act_hist_id, t1.action_type, t2.is_group from usm_request_pending_act_hist t1, usm_request_pending_action t2 where t1.req_pend_act_id = t2.request_pending_action_id) t4, (select max(t1.req_pend_act_hist_id) as req_pend_act_hist_id, t2.object_group_id, t2.object_id from usm_request_pending_act_hist t1, usm_request_pending_action t2, usm_subscription_detail t3 where t1.req_pend_act_id = t2.request_pending_action_id and t2.object_id = t3.offering_id and t2.object_group_id = t3.group_id and t2.request_id = ?param group by t2.object_id, t2.object_group_id) t5 where t4.req_pend_act_hist_id = t5.req_pend_act_hist_id " ;
       
       Query query = em.createNativeQuery(queryStr);
         
         log.debug("Query prepared and setting parameters");
         query.setParameter("param", reqId);
                 
        return query.getResultList();
        
    
    }
      /**
       * Turns the value into a trimmed string and maps it to ASC or DESC, so ' asc ' gives ASC.
       * Null, blank or any other value gives DESC, with a warning unless the value was DESC.
       */
      private String getSortDirection(Object sortDir) {
        String dir = String.valueOf(sortDir).trim();
        if ("ASC".equalsIgnoreCase(dir)) {
            return "ASC";
        }
        if (!"DESC".equalsIgnoreCase(dir)) {
            log.warn("Ignoring invalid sort direction, using DESC");
        }
        return "DESC";
    }

      /**
       * Turns a comma-separated sort property into alias-qualified columns; with alias req, 'name,
       * createdDate' becomes req.name,req.createdDate.
       */
      private String getSortColumnsWithAlias(String alias, String sortColumn) {
        if(sortColumn == null) {
            log.warn("Sort Column has not been set,updating with default column :"+ DEFAULT_SORT_COLUMN);
            sortColumn = DEFAULT_SORT_COLUMN;
        }
        String colmns[] = sortColumn.split(",");
        String sortColumns = "";
        for (String column : colmns) {
            String trimmed = column.trim();
            // only plain property paths may go into the ORDER BY clause
            if (!trimmed.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
                // A name with spaces or other symbols, such as 'name desc', is dropped while the
                // remaining names are kept.
                log.warn("Ignoring invalid sort column");
                continue;
            }
            sortColumns = sortColumns + alias + "." + trimmed + ",";
        }
        // Removes the trailing comma. If every column was rejected, alias.id is used instead, so
        // ORDER BY is never left empty.
        if(sortColumns.length() > 0) {
            sortColumns = sortColumns.substring(0, sortColumns.length() -1);
} else {
            sortColumns = alias + "." + DEFAULT_SORT_COLUMN;
        }
        return sortColumns;
    }

    
}
