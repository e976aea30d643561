/*
 * Decides which catalog offerings a logged-in user may see, by requiring LIST access on every
 * ancestor in an offering's path, while SP admins skip all checks. A single offering is checked
 * through its ancestor iterator and one batch permission call. A batch of ids is handled by
 * querying the offerings, splitting each stored path into ancestor ids, and asking for permissions
 * once on the union of those ancestors. An id is kept only if all its ancestors came back allowed.
 * Any exception is logged and treated as denial.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OfferingsPermission {
    public static final Log log = LogFactory.getLog(OfferingsPermission.class);

    /**
     * An offering with no ancestors passes, since 0 > 0 is false. If getOfferingID itself throws,
     * the error log shows -1.
     */
    public boolean hasPermission(Offerings oferingObj , LoggedInUser usrObj){
        int offeringID = -1;
        try
        {
            long startTime = System.currentTimeMillis();
            offeringID = oferingObj.getOfferingID();
            log.debug("In hasPermission() for offering: " + offeringID) ;
            if (!usrObj.isSPAdmin()) {
                Iterator<?> ancestorsIter = oferingObj.getOfferingsInPath(false); // do not include the offering itself
                List<Offerings> ancestors = IteratorUtils.toList(ancestorsIter);
                // The returned list holds the ancestors the user may list, so a shorter list than
                // the input means at least one ancestor was denied.
                List<? extends IDataObject> allowedAncestors = Permission.getBatchPermissions(ancestors, usrObj,
                    Permission.AccessType.LIST_ACCESS);
                // denied if any ancestor lacks LIST permission
                if (ancestors.size() > allowedAncestors.size()) {
                    if (log.isDebugEnabled()) {
                        log.debug("No permission to offering: " + offeringID);
                        log.trace("If ** In hasPermission...elapsedTime = " + (System.currentTimeMillis() - startTime));
                    }
                    return false;
                }
            }

            if (log.isTraceEnabled())
                log.trace("In hasPermission...elapsedTime = " + (System.currentTimeMillis() - startTime));

            return true;
        }
        catch(Exception ex)
        {
            log.error("Error in hasPermission() for offering: " + offeringID, ex);
            return false;
        }

    }

    /**
     * Null or empty input returns an empty list without touching the database.
     */
    public List<String> getAllowedOfferingIdList(Collection<String> offeringIdList, LoggedInUser usrObj) {
        List<String> allowedOfferingsIdList = new ArrayList<String>();
        if (offeringIdList != null && offeringIdList.size() > 0) {
            String[] offeringIds = new String[offeringIdList.size()];
            allowedOfferingsIdList = getAllowedOfferingIdList(offeringIdList.toArray(offeringIds), usrObj);
        }
        return allowedOfferingsIdList;
    }

    /**
     * If an exception is thrown, the empty list made here is returned, so a failure denies the
     * whole batch. For SP admins the result is backed by the input array and cannot grow or
     * shrink.
     */
    private List<String> getAllowedOfferingIdList(String[] offeringIds, LoggedInUser usrObj){
        List<String> allowedOfferingIds = new ArrayList<String>();

        try {
            long startTime = System.currentTimeMillis();
            log.debug("In getAllowedOfferingIdList()");

            if (!usrObj.isSPAdmin()) {
                // Query db for ancestors, store ancestors to a map. key = offeringId, value= List of ancestor ids
                Map<Integer, List<String>> offeringAncestorsMap = this.getOfferingAncestorsMap(offeringIds);
                // create a set of ancestor ids that should be checked for LIST permission
                Set<String> ancestorIdSet = new HashSet<String>();
                // The set collapses ancestors shared by many offerings, so each id is checked only
                // once.
                for (Integer offeringId : offeringAncestorsMap.keySet()) {
                    ancestorIdSet.addAll(offeringAncestorsMap.get(offeringId));
                }
                List<IDataObject> tempAncestorObjList = createTempOfferingObjects(ancestorIdSet);

                List<? extends IDataObject> allowedAncestors = Permission.getBatchPermissions(tempAncestorObjList, usrObj,
                    Permission.AccessType.LIST_ACCESS);
                List<String> allowedAncestorIds = getOfferingIdList(allowedAncestors);
                // for each offering id, check LIST permission of the whole path
                allowedOfferingIds = filterAllowedOfferingIds(offeringIds, allowedAncestorIds, offeringAncestorsMap);
            }else{
                allowedOfferingIds = Arrays.asList(offeringIds);
            }

            if (log.isTraceEnabled())
                log.trace("In getAllowedOfferingIdList()...elapsedTime = " + (System.currentTimeMillis() - startTime));
        } catch (Exception ex) {
            log.error("Error in getAllowedOfferingIdList()", ex);
        }

        return allowedOfferingIds;
    }


    /**
     * Ids that the query does not return get no map entry. filterAllowedOfferingIds then drops
     * them.
     */
    private Map<Integer, List<String>> getOfferingAncestorsMap(String[] offeringIds) {
        Map<Integer, List<String>> offeringAncestorsMap = new HashMap<Integer, List<String>>();

        List<Offerings> offeringObjList = ServiceOfferingHelper.queryOfferings(offeringIds);
        for (Offerings offeringObj : offeringObjList) {
            List<String> ancestorIds = getAncestorIds(offeringObj);

            offeringAncestorsMap.put(offeringObj.getOfferingID(), ancestorIds);
        }

        return offeringAncestorsMap;
    }

    /**
     * Each object carries only the table name, its primary key name and the id string. Nothing
     * else is loaded from the database.
     */
    private List<IDataObject> createTempOfferingObjects(Set<String> offeringIdSet) {
        List<IDataObject> tempOfferingObjects = new ArrayList<IDataObject>();

        for (String offeringID : offeringIdSet) {
            DBObject tmpOffObj = new DBObject("usm_offering");
            String[] keys = new String[1];
            keys[0] = "offering_id";
            tmpOffObj.setPrimaryKeys(keys);
            tmpOffObj.put("offering_id", offeringID);
            tempOfferingObjects.add(tmpOffObj);
        }

        return tempOfferingObjects;
    }

    private List<String> filterAllowedOfferingIds(String[] offeringIds, List<String> allowedOfferingAndAncestorIdList,
        Map<Integer, List<String>> offeringAncestorIdsMap) {
        List<String> allowedOfferingIdsList = new ArrayList<String>();

        for (String offeringId : offeringIds) {
            // Integer.valueOf throws on a non-numeric id, which aborts the caller into its catch
            // block. Duplicate input ids are kept as many times as they appear.
            List<String> ancestorIds = offeringAncestorIdsMap.get(Integer.valueOf(offeringId));
            // With the sample ancestors ["3", "7", "12"], the id is kept only when all three
            // strings appear in the allowed list.
            if (ancestorIds != null && allowedOfferingAndAncestorIdList.containsAll(ancestorIds)) {
                allowedOfferingIdsList.add(offeringId);
            }
        }

        return allowedOfferingIdsList;
    }

    private List<String> getOfferingIdList(List<? extends IDataObject> offeringList) {
        List<String> offeringIdList = new ArrayList<String>();
        for (IDataObject dbObj : offeringList) {
            // The value is stringified so it compares equal to the string ids from path segments.
            // A missing value becomes the string "null".
            offeringIdList.add(String.valueOf(dbObj.get("offering_id")));
        }
        return offeringIdList;
    }


    private List<String> getAncestorIds(Offerings offeringObj) {
        String path = offeringObj.getPath();
        // A path "3/7/12/" becomes "3/7/12" and splits into ["3", "7", "12"]. An empty path makes
        // substring throw, which ends up in the caller's catch block.
        path = path.substring(0, path.length() - 1); // removing the last "/" from the paths
        String[] ancestors = path.split("/");
        return Arrays.asList(ancestors);
    }
}
