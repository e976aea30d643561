/*
 * Maintains a tenant's tree of resource types in usm_hierachical_data_types, where each row stores
 * its parent id and a path string ending in "/". saveHDT creates or edits one type and
 * saveAssociatedChilderen detaches or re-parents children. Both rewrite the hdt_path of a moved
 * subtree with one prefix-replacing UPDATE, chosen by whether the database is Oracle. Listing goes
 * through the public getAllResourceTypes, which hands off to selectAssociatedChildren when a tenth
 * argument is present; that method turns the type's ancestry into an exclusion filter for the
 * private query builder. saveHDT, saveAssociatedChilderen and getAssociatedChilderen all finish by
 * calling editResourceTypes, so callers get back the type and its direct children.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.hdt.HierachicalDataTypes;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Collection;
import wv.INamedCollection;
import wv.Jasmine;
import wv.UUID;
import wv.Variant;

public class CResourceTypes extends CContentPlugin {
    private static final Log log = LogFactory.getLog(CResourceTypes.class);

    /**
     * Values accepted for the action flag of saveAssociatedChilderen: 1 only detaches each listed
     * child, 2 detaches it and then attaches it under the given type; any other value returns an
     * empty result.
     */
    private static final int ACTION_DELETE_ONLY = 1;
    private static final int ACTION_INSERT = 2;

    /**
     * Finds one reason a type is in use: an active type of the same tenant whose parent it is, or
     * an active rate definition whose text_3 holds its id. The parameters are the id, the tenant
     * id and the id again; getAllResourceTypes keeps only the first row's usedby.
     */
    private static final String SELECT_IN_USE_HDT = "select hdt_id as usedby from usm_hierachical_data_types where hdt_id != hdt_parent_id and hdt_parent_id = ? and hdt_tenant_id = ? and hdt_status = 1" +
            " union select text_3 as usedby from usm_rate_definition where text_3 = ? and status = 1";
    /**
     * Oracle variant, which casts text_3 to varchar2(64) so both union branches return a string
     * column.
     */
    private static final String SELECT_IN_USE_HDT_ORACLE = "select hdt_id as usedby from usm_hierachical_data_types where hdt_id != hdt_parent_id and hdt_parent_id = ? and hdt_tenant_id = ? and hdt_status = 1" +
            " union select cast(text_3 as varchar2(64)) as usedby from usm_rate_definition where text_3 = ? and status = 1";
    /**
     * Makes a row its own parent, which is how roots are marked.
     */
    final static String SQL_UPDATE_PARENT_ID = "update usm_hierachical_data_types set hdt_parent_id = hdt_id where hdt_id=? and hdt_tenant_id=?";
    final static String SQL_UPDATE_NEW_PARENT_ID = "update usm_hierachical_data_types set hdt_parent_id = ? where hdt_id=? and hdt_tenant_id=?";
    /**
     * Prefix rewrite for a subtree. The parameters are the new prefix, the 1-based position where
     * the kept tail starts, and a LIKE pattern made of the old prefix plus %. Because SUBSTRING is
     * 1-based, passing the old prefix length plus one keeps everything after the old prefix.
     */
    final static String UPDATE_HDT_PATH_SQL_SERVER = "update usm_hierachical_data_types set hdt_path = ? + substring(hdt_path, ?, len(hdt_path)) where hdt_path like ?";
    /**
     * Same rewrite using Oracle's || and substr.
     */
    final static String UPDATE_HDT_PATH_ORACLE = "update usm_hierachical_data_types set hdt_path = ? || substr(hdt_path, ?, length(hdt_path)) where hdt_path like ?";
    final static String UPDATE_RELATED_HDT_PATH = "update usm_hierachical_data_types set hdt_path = ? where hdt_path like ?";


    /**
     * Args are the type number, id, URL-encoded name, tenant id and parent id (blank for a root).
     * An id with no active row is treated as an insert and replaced by a fresh UUID. Any failure
     * is rolled back and logged, and the method then returns an empty Vector instead of throwing.
     */
    public Vector<Object> saveHDT(Vector args) throws Exception {
        Vector<Object> vList = new Vector<Object>();
        CommonDB db = CommonDB.getDB();

        try {
            String type = (String) args.elementAt(0);
            String id = (String) args.elementAt(1);
            String name = URLDecoder.decode((String) args.elementAt(2), "UTF-8");
            String tenantId = (String) args.elementAt(3);
            String parentId = (String) args.elementAt(4);
            // Parsed before any lookup, so a non-numeric type ends in the catch with nothing
            // saved.
            int iType = Integer.parseInt(type);
            Vector<String> cArgs;
            String oldPrefix = null;

            HierachicalDataTypes.Dao dao = db.buildDao(HierachicalDataTypes.Dao.class);
            HierachicalDataTypes hdtObj = dao.findActiveTypeById(id);

            //get current logged in user
            LoggedInUser user = getUserObj();

            if (hdtObj == null) { // We are trying to add HDT
                hdtObj = (HierachicalDataTypes) db.newObject("usm_hierachical_data_types");
                id = new UUID().toString();
                hdtObj.setId(id);
                hdtObj.setType(iType);
                hdtObj.setName(name);
                hdtObj.setTenantId(tenantId);
                hdtObj.setParentId(parentId);
                hdtObj.setStatus(HierachicalDataTypes.Status.ACTIVE);
                // A root is its own parent, and its path is its own id plus "/". A child's path is
                // the parent's path plus the parent id plus "/". If the parent is not found,
                // findResourceType returns null and the resulting NullPointerException ends in the
                // rollback below.
                if (null == parentId || parentId.isEmpty()) {
                    hdtObj.setParentId(id);
                    hdtObj.setPath(id + "/");
                } else {
                    HierachicalDataTypes parentObj = findResourceType(parentId);
                    hdtObj.setPath(parentObj.getPath() + parentId + "/");
                }

                hdtObj.setCreatedDate(CADate.getGMT());
                hdtObj.setModifiedDate(CADate.getGMT());
                hdtObj.setCreatedByUUID((byte[]) user.getUserUUID());

            } else { // We are trying to update HDT
                // Captured before any change: this is the prefix that every descendant's path
                // starts with, namely this row's path plus its own id and "/".
                oldPrefix = hdtObj.getPath() + id + "/";
                hdtObj.setType(iType);
                hdtObj.setName(name);
                hdtObj.setTenantId(tenantId);
                if (null == parentId || parentId.isEmpty()) {
                    hdtObj.setParentId(id);
                    hdtObj.setPath(id + "/");
                } else if (!id.equals(parentId)) {
                    HierachicalDataTypes parentObj = findResourceType(parentId);
                    hdtObj.setPath(parentObj.getPath() + parentId + "/");
                }
                hdtObj.setParentId((null == parentId || parentId.isEmpty()) ? id : parentId);
                hdtObj.setModifiedDate(CADate.getGMT());
            }

            db.save(hdtObj);
            // The row is committed before descendants are rewritten, so the rollback in the catch
            // no longer covers it if the path update fails.
            db.commit();
            String newPrefix = hdtObj.getPath() + id + "/";
            // Only an update that changed the prefix rewrites descendants; the statement has no
            // tenant condition. Example: with oldPrefix "P/X/" (length 4) and newPrefix "Q/X/",
            // the descendant path "P/X/C/" keeps its tail from position 5, "C/", and becomes
            // "Q/X/C/".
            if (oldPrefix != null && !oldPrefix.equals(newPrefix)) {
                IDataSource idb = dbHandle();
                if (idb.getType() == IDataSource.DB_Oracle) {
                    idb.executeUpdate(UPDATE_HDT_PATH_ORACLE, Arrays.asList(new Object[]{newPrefix, Integer.valueOf(oldPrefix.length() + 1), oldPrefix + "%"}));
                } else {
                    idb.executeUpdate(UPDATE_HDT_PATH_SQL_SERVER, Arrays.asList(new Object[]{newPrefix, Integer.valueOf(oldPrefix.length() + 1), oldPrefix + "%"}));
                }
                idb.commit();
            }
            // editResourceTypes reads the tenant id and id at indexes 1 and 2 and returns the
            // saved type and its direct children.
            cArgs = new Vector<String>();
            cArgs.addElement(Integer.toString(hdtObj.getType()));
            cArgs.addElement(hdtObj.getTenantId());
            cArgs.addElement(hdtObj.getId());
            vList = editResourceTypes(cArgs);
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("save failed", e);
        }
        return vList;
    }


    /**
     * Lists candidate types that could become children of the type whose id is at argument index
     * 9; without that id it returns the plain listing. The result is the private
     * getAllResourceTypes output followed by the modal-window info object. Errors are logged, and
     * whatever was gathered so far is returned.
     */
    public Vector<Object> selectAssociatedChildren(Vector<String> args) throws Exception {
        Vector<Object> objs = null;
        Vector<Object> content = new Vector<Object>();
        String hdtId = "";
        if (args.size() > 9) {
            hdtId = args.elementAt(9).trim();
        }
        try {
            if (hdtId.isEmpty()) {
                objs = getAllResourceTypes(args, false, "");
                log.info("selectAssociatedChildren:" + args.toString());
            } else {
                // exclude the parent's subtree, the current children and all ancestors
                HierachicalDataTypes obj = findResourceType(hdtId);
                // If the type or its parent is not found, obj or parentObj is null and the
                // NullPointerException lands in the catch. For a root, the parent is the type
                // itself.
                HierachicalDataTypes parentObj = findResourceType(obj.getParentId());
                String parentPath = parentObj.getPath();				
                String[] grandParents = parentPath.split("/");
                // Excludes rows whose path begins with the parent's path, rows that are already
                // children of hdtId, and each id named in the parent's path. Values are placed in
                // the SQL as literals, so each one passes through escapeLiteral.
                StringBuilder sbFilterCond = new StringBuilder("(a.hdt_path not like '" + escapeLiteral(parentPath)+"%') and  a.hdt_parent_id != '"+escapeLiteral(hdtId)+"' ");
                StringBuilder sbFilter = new StringBuilder();
                // Example: the parent path "R/R/" splits into ["R","R"], because split drops the
                // trailing empty string. This gives the clause a.hdt_id not in ('R','R').
                for(int i=0; i<grandParents.length; i++){
                    if(i>0){
                        sbFilter.append("','");
                    }
                    else{
                        sbFilter.append("('");
                    }
                    sbFilter.append(escapeLiteral(grandParents[i]));
                }
                // split never returns an empty array here; an empty path yields [""] and so the
                // clause ('').
                if(grandParents.length>0){
                    sbFilter.append("')");
                    sbFilterCond.append(" and a.hdt_id not in ").append(sbFilter.toString());
                }
                
                objs = getAllResourceTypes(args, true, sbFilterCond.toString());
            }

            for (Object e : objs) {
                content.addElement(e);
            }
            // Appended even when hdtId is empty; in that case its rt_parent query looks up an
            // empty id.
            content.addElement(getExtraSearchInformationTag(hdtId));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return content;
    }

    /**
     * Builds the trailing element: modalwindow=1, plus rt_parent, which is the result of selecting
     * the active row with this id.
     */
    private IDataObject getExtraSearchInformationTag(String hdtId) throws Exception {
        IDataObject modalWindowInfo = new DBObject("MondalWindowInfo");
        modalWindowInfo.put("modalwindow", 1);
        modalWindowInfo.put("rt_parent", select("select * from usm_hierachical_data_types where hdt_id=? and hdt_status=1", hdtId));
        return modalWindowInfo;
    }

    /**
     * Copies each argument, which must be a String, into a parameter list under the names id0, id1
     * and so on, and returns that list as the single element of a collection Variant. Any failure,
     * such as a non-String element, is logged and an empty collection is returned.
     */
    public Variant returnFrameArgs(Vector args) {
        Collection col = new Collection();
        try {
            INamedCollection nc = Jasmine.createParamList("dummy");
            for (int i = 0; i < args.size(); i++) {
                String name = "id" + i;
                nc.update(name, new Variant((String) args.elementAt(i)), true);
            }
            col.add(new Variant(nc));
        } catch (Exception e) {
            log.warn("Failed in returnFrameArgs: " + e.getMessage(), e);
        }
        return new Variant(col);
    }


    /**
     * More than nine arguments means index 9, the type being edited, is present, so the
     * association filter applies.
     */
    public Vector<Object> getAllResourceTypes(Vector<String> args) throws Exception {
        if (args.size() > 9) {
            return selectAssociatedChildren(args);
        }
        return getAllResourceTypes(args, false, "");
    }

    /**
     * Reads the tenant id at index 1 and the type id at index 2; index 0 is not read. An id of
     * "-1", in any case, returns an empty Vector. Otherwise the Vector holds the type (null if not
     * found) and the children map (null when there are no children).
     */
    public Vector<Object> editResourceTypes(Vector args) throws contentAccessDeniedException {
        Vector<Object> vList = new Vector<Object>();
        String tenantId = (String) args.elementAt(1);
        String id = (String) args.elementAt(2);
        if (!id.equalsIgnoreCase("-1")) {
            vList.add(findResourceType(id));
            vList.add(findResourceTypeChildren(tenantId, id));
        }
        return vList;
    }


    /**
     * Returns null both when no active type has this id and when the lookup throws; callers that
     * dereference the result depend on their own catch.
     */
    private HierachicalDataTypes findResourceType(String id) {
        try {
            HierachicalDataTypes.Dao dao = CommonDB.getDB().buildDao(HierachicalDataTypes.Dao.class);
            return dao.findActiveTypeById(id);
        } catch (Exception e) {
            log.warn("find Resource Type failed", e);
        }
        return null;
    }


    /**
     * Returns a one-entry map holding the direct descendants under hdt_children, or null when
     * there are none or the lookup fails.
     */
    private Object findResourceTypeChildren(String tenantId, String parentId) {
        try {
            HierachicalDataTypes.Dao dao = CommonDB.getDB().buildDao(HierachicalDataTypes.Dao.class);
            List<HierachicalDataTypes> rtChildren = dao.getDirectDescendants(parentId);
            if (rtChildren.size() <= 0)
                return null;
            HashMap<String, List<HierachicalDataTypes>> hm = new HashMap<String, List<HierachicalDataTypes>>();
            hm.put("hdt_children", rtChildren);
            return hm;
        } catch (Exception e) {
            log.warn("find Resource Type failed", e);
        }
        return null;
    }


    /**
     * Builds the listing as [domain info, Search, rows]. Args: 1 is the tenant id (blank means the
     * current tenant), 2 the bucket size, 3 the bucket number, 4 the search type and 5 the filter
     * string. filterSql is ANDed in as raw SQL, and only when extraFilterFlag is set.
     */
    private Vector<Object> getAllResourceTypes(Vector<String> args, boolean extraFilterFlag, String filterSql) throws Exception {
        Vector<Object> content = new Vector<Object>();
        Vector<String> searchFilter;
        String domain_id = args.elementAt(1);
         boolean accessDomain =false;
         LoggedInUser userObj = getUserObj();
        
        if (domain_id == null || domain_id.length() == 0) {
            domain_id = getTenantObj().getTenantID();
        }
        // Runs before the try block, so an IncorrectDataException for an unknown tenant reaches
        // the caller before anything is added.
        IDataObject domainInfo = getAdditionalDomainInfo(domain_id);                 
     if (userObj.hasDomainAccess(domain_id)) {
	    domainInfo.put("authenticate", 1);
	    accessDomain = true;
    }
        // Forces result to 1, overriding the default 0 set by getAdditionalDomainInfo.
        domainInfo.put("result", 1);
        content.add(domainInfo);

        try {
            Search s = Search.getSearch("cat_resource_types");
            s.setSql("select a.*, p.hdt_name as hdt_parent_name from usm_hierachical_data_types a, usm_hierachical_data_types p ");
            
            String cr = s.getCriteria();

            // Keeps the configured criteria of the cat_resource_types search inside parentheses
            // and narrows them to this tenant and to active rows.
            StringBuffer sb = new StringBuffer("");
            if (cr.length() > 0) {
                sb.append(" (");
                sb.append(cr);
                sb.append(") and a.hdt_tenant_id = '");
                sb.append(escapeLiteral(domain_id));
                sb.append("' ");
                sb.append(" and a.hdt_status=1 ");
                if(extraFilterFlag){
                    sb.append("and "+filterSql);
                }
            } else {
                sb.append(" a.hdt_tenant_id = '");
                sb.append(escapeLiteral(domain_id));
                sb.append("' ");
                sb.append(" and a.hdt_status=1 ");
                if(extraFilterFlag){
                    sb.append("and "+filterSql);
                }
                
            }
            s.setCriteria(sb.toString());
            // Paging and filter settings are read only when the argument list is long enough. A
            // non-numeric bucket value throws and is caught below, which leaves only the domain
            // info in the result.
            if (args.size() > 2 )
                s.setBucketSize(Integer.parseInt(args.elementAt(2)));
            if (args.size() > 3)
                s.setBucketNum(Integer.parseInt(args.elementAt(3)));
            if (args.size() > 5) {
                searchFilter = Util.getArgs(args.elementAt(5));
                s.setFilter(searchFilter);
                s.put("query", args.elementAt(5));
                s.put("searchtype", args.elementAt(4));
            }
            content.addElement(s);
            
            // Rows are added only when the user has access to the tenant. With the extra filter,
            // the raw result iterator is returned as is. Otherwise each row is collected and
            // tagged with used, which is the first usedby value from the in-use query or an empty
            // string; this costs one extra query per row.
            if (accessDomain) {
                if(extraFilterFlag){
                    content.addElement(s.select(dbHandle(), "", new ArrayList()));
                }
                else{
                    Iterator<?> itr = s.select(dbHandle(), "", new ArrayList());
                    IDataSource idb = dbHandle();
                    Vector<IDataObject> objList = new Vector<IDataObject>();
                    String selectStmt = SELECT_IN_USE_HDT;
                    if (idb.getType() == IDataSource.DB_Oracle)
                        selectStmt = SELECT_IN_USE_HDT_ORACLE;
                    while (itr.hasNext()) {
                        IDataObject dobj = (IDataObject) itr.next();
                        String hdtId = dobj.getString("hdt_id", "");
                        Iterator<?> lkItr = idb.executeQuery(selectStmt,
                                Arrays.asList(new Object[]{hdtId, domain_id, hdtId}));
                        if (lkItr.hasNext()) {
                            dobj.put("used", ((IDataObject) lkItr.next()).getString("usedby", ""));
                        } else {
                            dobj.put("used", "");
                        }

                        objList.add(dobj);
                    }
                    content.addElement(objList);
                }
            }
                    
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return content;
    }
    
    /**
     * Doubles single quotes so the value can sit inside a SQL string literal; null becomes an
     * empty string.
     */
    private static String escapeLiteral(String value) {
        return value == null ? "" : value.replace("'", "''");
    }

    /**
     * Starts with authenticate=0 and result=0, and adds domainid, domainname and domaintype when
     * the tenant exists. An unknown tenant rethrows IncorrectDataException. Any other failure is
     * logged, and the defaults come back without the domain fields.
     */
    private IDataObject getAdditionalDomainInfo(String domain_id) throws IncorrectDataException {
      	log.debug("getting Additional Information for domain:" + domain_id);
      	IDataObject ncAdditionalInfo = new DBObject("AdditionalInfo");
      	//Default values..nothing to return
      	ncAdditionalInfo.put("authenticate", 0);
      	ncAdditionalInfo.put("result", 0);
      	try {
      			Tenant tentObj = TenantHelper.getTenant(domain_id);
      			if(tentObj == null )
      				throw new IncorrectDataException("Invalid domain Id");
      		  ncAdditionalInfo.put("domainid", domain_id);
      		  ncAdditionalInfo.put("domainname", tentObj.getTenantName());
      		  ncAdditionalInfo.put("domaintype", tentObj.getDomainType());
	    ncAdditionalInfo.put("authenticate", 0);
	    ncAdditionalInfo.put("result", 0);
      	} catch(IncorrectDataException e){
      		   throw e;
      	} catch(Exception e){
      		log.error(e.getMessage());
      		//Donothing...an exception shuld not thrown..
      	}
      	return ncAdditionalInfo;
    }


    /**
     * Args are the target type id, the ';'-separated child ids (empty tokens are skipped), the
     * action flag and the tenant id. Each child is first detached: it becomes its own parent and
     * its subtree's paths are re-rooted at its id. With ACTION_INSERT it is then attached under
     * the target. Commits happen per child, so an error midway leaves earlier children changed;
     * errors are rethrown as a new Exception that carries only the message.
     */
    public Vector<Object> saveAssociatedChilderen(Vector<String> args) throws Exception {
        String hdtId = args.elementAt(0).toString();
        String hdtChildrens = args.elementAt(1).toString();
        int actionFlag = Integer.parseInt(args.elementAt(2).toString().trim());
        String hdtTenantId = args.elementAt(3).toString();
        Vector<String> e_ids = new Vector<String>();
        Vector<Object> vList = new Vector<Object>();
        Vector<String> cArgs;

        if (actionFlag != ACTION_DELETE_ONLY && actionFlag != ACTION_INSERT) {
            log.warn("passed Action Type Args [" + actionFlag + "] not supported");
            return vList;
        }
        StringTokenizer stoken = new StringTokenizer(hdtChildrens, ";");
        while (stoken.hasMoreElements())
            e_ids.add(stoken.nextToken());

        if (log.isTraceEnabled()) {
            log.trace(" ARGS: " + args.toString());
            log.trace(" ARGS: " + e_ids.toString());
        }

        try {
            IDataSource idb = dbHandle();
            HierachicalDataTypes.Dao dao = CommonDB.getDB().buildDao(HierachicalDataTypes.Dao.class);
            HierachicalDataTypes hdtObj = dao.findActiveTypeById(hdtId);

            if ((actionFlag == ACTION_DELETE_ONLY || actionFlag == ACTION_INSERT) && e_ids.size() > 0) {
                for (int i = 0; i < e_ids.size(); i++) {
                    HierachicalDataTypes hdtChildObj = dao.findActiveTypeById(e_ids.elementAt(i));
                    //Reset the current hdt id of this children
                    idb.executeUpdate(SQL_UPDATE_PARENT_ID, e_ids.elementAt(i), hdtTenantId);
                    // In the detach rewrite, the kept tail starts at the path length (1-based),
                    // which is the path's final "/". Example: for child X with path "P/" (length
                    // 2), its own row becomes "X" + "/" = "X/", and a row "P/X/" becomes "X/X/".
                    // The LIKE matches every row whose path starts with "P/".
                    String currentPath = hdtChildObj.getPath();
                    int currentPathSize = currentPath.length();
                    if (idb.getType() == IDataSource.DB_Oracle) {
                        idb.executeUpdate(UPDATE_HDT_PATH_ORACLE, Arrays.asList(new Object[]{e_ids.elementAt(i), Integer.valueOf(currentPathSize), currentPath + "%"}));
                    } else {
                        idb.executeUpdate(UPDATE_HDT_PATH_SQL_SERVER, Arrays.asList(new Object[]{e_ids.elementAt(i), Integer.valueOf(currentPathSize), currentPath + "%"}));
                    }
                    idb.commit();
                    //Reset the parent id of this children
                    if (actionFlag == ACTION_INSERT) {
                        // Reloaded so that its path reflects the detach just committed.
                        hdtChildObj = dao.findActiveTypeById(e_ids.elementAt(i));
                        idb.executeUpdate(SQL_UPDATE_NEW_PARENT_ID, hdtObj.getId(), e_ids.elementAt(i), hdtTenantId);

                        // In the attach rewrite, the child's whole current path is replaced by the
                        // target's descendant prefix. Example: target H with path "R/" gives
                        // "R/H/". The child row "X/" (length 2) keeps the tail from position 3,
                        // which is "", and becomes "R/H/"; a row "X/X/" becomes "R/H/X/".
                        String newParentPath = hdtObj.getPath() + hdtObj.getId() + "/";
                        String clildParentPathLike = hdtChildObj.getPath() + "%";
                        int childPathSize = hdtChildObj.getPath().length();

                        if (idb.getType() == IDataSource.DB_Oracle) {
                            idb.executeUpdate(UPDATE_HDT_PATH_ORACLE, Arrays.asList(new Object[]{newParentPath, Integer.valueOf(childPathSize + 1), clildParentPathLike}));
                        } else {
                            idb.executeUpdate(UPDATE_HDT_PATH_SQL_SERVER, Arrays.asList(new Object[]{newParentPath, Integer.valueOf(childPathSize + 1), clildParentPathLike}));
                        }
                        idb.commit();
                    }
                }
            }

            // An unknown target leaves hdtObj null, which throws here or in the attach step and
            // ends in the catch.
            cArgs = new Vector<String>();
            cArgs.addElement(Integer.toString(hdtObj.getType()));
            cArgs.addElement(hdtObj.getTenantId());
            cArgs.addElement(hdtObj.getId());
            vList = editResourceTypes(cArgs);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return vList;
    }

    /**
     * Returns the editResourceTypes output for the type at index 0. An unknown id causes a
     * NullPointerException, which is logged and rethrown as a plain Exception with only the
     * message.
     */
    public Vector<Object> getAssociatedChilderen(Vector<String> args) throws Exception {
        Vector<Object> vList = new Vector<Object>();
        String hdtId = args.elementAt(0).toString();
        Vector<String> cArgs;
        if (log.isTraceEnabled()) {
            log.trace(" ARGS: " + args.toString());
        }
        try {
            HierachicalDataTypes.Dao dao = CommonDB.getDB().buildDao(HierachicalDataTypes.Dao.class);
            HierachicalDataTypes hdtObj = dao.findActiveTypeById(hdtId);
            
            cArgs = new Vector<String>();
            cArgs.addElement(Integer.toString(hdtObj.getType()));
            cArgs.addElement(hdtObj.getTenantId());
            cArgs.addElement(hdtObj.getId());
            vList.addAll(editResourceTypes(cArgs));
        } catch (Exception e) {
        	log.error(e.getMessage());
            throw new Exception(e.getMessage());
        }
        return vList;
    }

    /**
     * Deletes the type whose id is at index 1; a blank id becomes "-1", and a one-element list
     * passes an empty id. An empty map means success. On failure the map carries deleted_rt_id=-1
     * and errorMessage, and the exception is not rethrown.
     */
    public Map<String, String> deleteResourceType(Vector<String> args) throws Exception {
        HashMap<String, String> hRet = new HashMap<String, String>();

        try {
            String rtId = "";
            if (args.size() > 1) {
                rtId = args.elementAt(1).trim();
                if (rtId.isEmpty()) rtId = "-1";
            }

            CommonDB db = CommonDB.getDB();
            HierachicalDataTypes.Dao dao = db.buildDao(HierachicalDataTypes.Dao.class);
            dao.deleteType(rtId);

            db.commit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            hRet.put("deleted_rt_id", "-1");
            hRet.put("errorMessage", e.getMessage());
        }
        return hRet;
    }
	
    /**
     * Returns the first path segment, the part before the first "/"; for example, "R/" and "R/R/"
     * both give "R". An unknown id throws a NullPointerException, and a path without "/" throws a
     * StringIndexOutOfBoundsException.
     */
    public String getHierarcyRoot(String hdtId) throws Exception {
        HierachicalDataTypes.Dao dao = CommonDB.getDB().buildDao(HierachicalDataTypes.Dao.class);
        HierachicalDataTypes hdtObj = dao.findActiveTypeById(hdtId);
        return hdtObj.getPath().substring(0,hdtObj.getPath().indexOf('/'));

    }
}
