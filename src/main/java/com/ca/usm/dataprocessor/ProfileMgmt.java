/*
 * Manages import profiles, which are usm_mr_import rows bound to source tables in usm_mr_itable.
 * It lists, edits, saves, activates, deactivates, copies and deletes profiles, and serves lookups
 * for tenants, metrics, schema components, hosts and assure profiles. Each public method takes a
 * Vector of string arguments and checks its size with validParams. It then runs SQL through the
 * inherited select, query and queryUpdate helpers, and most methods finish by returning list() so
 * the caller gets the refreshed profile list. The save paths may first build a target table with
 * createTable, then fill the $TARGET_TABLE$ and $%date%$ placeholders in the stored query
 * expression before writing it back.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.common.Account;
import com.ca.usm.dataprocessor.DcImporter.DcImporter;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.security.authentication.EiamConnectionManager;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The helpers used below (validParams, select, query, queryUpdate, dbHandle, getAcl, unEscapeArg,
 * getTimeZone) are not declared in this class, so they come from DpPluginBase or its parents.
 */
public class ProfileMgmt extends DpPluginBase {
    private static final Log log = LogFactory.getLog(ProfileMgmt.class);

    /**
     * Joins one import with its event-load rows, ordered by insert_time so the load history comes
     * out oldest first.
     */
    private static final String GET_IMPORT_AND_EVENT_LOAD_BY_IMPORT_ID = "select a.id, a.domain, a.name, a.table_id, a.table_name as target_table, a.status as import_status, a.status_date, a.priority, a.import_type, a.build_expr, a.user_text, r.import_id, r.insert_time, r.load_status, r.load_from, r.load_to, r.file_id from usm_mr_ievent_load r, usm_mr_import a where a.id = r.import_id and r.import_id = ? order by r.insert_time";

    /**
     * Both halves keep only field types mapped through usm_mr_imap to the bound value and skip
     * status 2. The first half tags mandatory types (1 or 3) as 1 and the second tags the rest as
     * 2, so mandatory types sort first, then by id. Both placeholders receive the same file type.
     */
    private static final String GET_FIELD_TYPE_FOR_ASSURE_TABLE = "select a.id, a.name, a.field_name, a.field_type, a.field_size, a.field_decimal, 1 as mandatory, a.status from usm_mr_iftype a, usm_mr_imap b where a.id=b.mkey and b.value=? "
        + "and a.status!=2 and ( a.mandatory = 1 or a.mandatory = 3)  union "
        + "select a.id, a.name, a.field_name, a.field_type, a.field_size, a.field_decimal, 2 as mandatory, a.status from usm_mr_iftype a, usm_mr_imap b where a.id=b.mkey and b.value=? "
        + "and a.status!=2 and ( a.mandatory != 1 and a.mandatory != 3) order by mandatory, id ";

    /**
     * The first half is the same as the assure query. The second half adds every non-mandatory
     * field type that is not mapped to the bound value, and the result is ordered by mandatory,
     * then field_name.
     */
    private static final String GET_FIELD_TYPE_FOR_NON_ASSURE_TABLE = "select a.id, a.name, a.field_name, a.field_type, a.field_size, a.field_decimal, 1 as mandatory, a.status from usm_mr_iftype a, usm_mr_imap b where a.id=b.mkey and b.value=? "
        + "and a.status!=2 and ( a.mandatory = 1 or a.mandatory = 3)  union "
        + "select id, name, field_name, field_type, field_size, field_decimal, 2 as mandatory, status from usm_mr_iftype "
        + "where id not in (select a.id from usm_mr_iftype a, usm_mr_imap b where a.id=b.mkey and b.value=?) "
        + "and status!=2 and (mandatory != 1 and mandatory != 3) order by mandatory, field_name";

    /**
     * Clears table_name and resets status to 0, so a later save with an empty table name creates a
     * fresh table through createTable.
     */
    private static final String UPDATE_MR_IMPORT_MODIFY = "update usm_mr_import set table_name=null,status=0,build_expr=? where id=?";

    private static final String GET_MR_ITABLE_ID = "select t.id from usm_mr_itable t, usm_mr_import i where i.table_id = t.id and i.id = ?";

    private static final String UPDATE_MR_IMPORT = "update usm_mr_import set table_name=?,status=?,status_date=?,priority=?,import_type=?,build_expr=?,user_text=?,metric_id=?,event_id=? where id=?";
    
    private static final String UPDATE_MR_ITABLE_STATUS_BY_IMPORT_ID = "update usm_mr_itable set status=? where id=(select distinct table_id from usm_mr_import where id=?)";

    private static final String UPDATE_MR_ITABLE_STATUS = "update usm_mr_itable set status=2 where id=(select table_id from usm_mr_import where id=?)";

    /**
     * Incomplete: deactivate appends the IN list of placeholders.
     */
    private static final String UPDATE_MR_IMPORT_STATUS_BY_IDS = "update usm_mr_import set status=? where id in ";

    /**
     * Incomplete: deactivate appends the IN list and a closing parenthesis, then the NOT IN
     * fragment below.
     */
    private static final String UPDATE_MR_ITABLE_STATUS_BY_IDS = "update usm_mr_itable set status=? "
        + "where id in (select table_id from usm_mr_import where id in ";

    /**
     * Keeps a table out of the update while any import using it still has a status other than the
     * one bound last. deactivate completes this fragment with the IN list and ") and status!=?)".
     */
    private static final String UPDATE_MR_ITABLE_STATUS_BY_NOT_IDS = " and id not in "
        + "(select distinct table_id from usm_mr_import where table_id in "
        + "(select table_id from usm_mr_import where id in ";

    private static final String UPDATE_MR_IMPORT_STATUS_BY_ID = "update usm_mr_import set status=? where id=?";

    private static final String UPDATE_MR_ITABLE_STATUS_BY_ID = "update usm_mr_itable set status=? "
        + "where id=(select table_id from usm_mr_import where id=?)";

    private static final String GET_TABLE_NAME_BY_IMPORT_ID = "select a.table_name as source_table, b.table_name as target_table from usm_mr_itable a, usm_mr_import b "
        + "where a.id=b.table_id and b.id=?";

    /**
     * Incomplete: getFields appends the IN list and the ordering.
     */
    private static final String GET_FIELD_TYPE_BY_TABLE_ID = "select a.field_name, a.field_type, a.field_size, a.field_decimal, b.id as table_id, b.name as table_name "
        + "from usm_mr_iftype a, usm_mr_itable b, usm_mr_ifield c "
        + "where b.id=c.table_id and c.ftype_id=a.id and b.id in ";

    private static final String INSERT_MR_IMPORT = "insert into usm_mr_import (id,domain,name,table_id,status,status_date,priority,import_type) values (?,?,?,?,?,?,?,?)";

    private static final String GET_ACTIVE_OFFERING_DETAILS_BY_TENANT = "select offering_id, offering_name from usm_offering where parent_id != -1 and status = 1 and is_leaf = 1 and domain = ?";

    private static final String GET_METRIC_DETAILS_BY_APPLICATION_ID = "select a.metric_id, a.metric_type, a.name, c.event_id, 'usm_dm_event_data' as table_name, b.application_id from usm_cat_metric a, usm_cat_link_app_metric b, usm_cat_link_event_metric c, usm_cat_event_type d where a.metric_id = b.metric_id and a.metric_id = c.metric_id and c.event_id = d.event_id and b.application_id = ? order by b.application_id, a.metric_id";

    private static final String GET_SCHEMA_COMP_DETAILS_BY_APPLICATION_METRIC_ID = "select a.schema_comp_id, a.comment "
        + "from usm_schema_comp a, usm_link_metric_schema_comp b, usm_metric c "
        + "where a.schema_comp_id = b.schema_comp_id and b.metric_id = c.metric_id and c.schema_id = ? and c.metric_category_id = ?";

    private static final String INSERT_MR_IMPORT_EVENT_LINK ="insert into usm_link_mr_import_event_inst values (?, ?)";
    
    /**
     * Maps a usm_mr_itable id back to the imports that use it; callers read only the first row.
     */
    private static final String GET_MR_IMPORT_ID_BY_TABLE_ID = "select id from usm_mr_import where table_id = ?";

    public Iterator list(Vector args) throws Exception {
        validParams(args, 0);
        String sql = "select a.id, a.domain, a.name, a.table_id, a.table_name as target_table, a.status as import_status, a.status_date, a.priority, a.import_type, a.build_expr, a.user_text, "
            + "b.name as source_table, b.table_name as srctbl_name, b.status, b.user_id, b.file_type, b.file_format "
            + "from usm_mr_import a, usm_mr_itable b "
            + "where a.table_id=b.id";
        // A non-empty ACL fragment is prefixed with "a." so it filters on the import row's
        // columns.
        String sAcl = getAcl();
        sql += (sAcl.length() == 0 ? "" : " and a." + sAcl);
        return select(sql);
    }

    /*
     * List all the provisioning profiles and details
     */
    public Vector provisionProfilelist(Vector args) throws Exception {
        
        Vector content = new Vector();

        // Accepts either no arguments (list everything) or one import id (show that import's load
        // history).
        validParams(args, args.size() == 0 ? 0 : 1);
        
        String sql = "";

        Iterator itr = null;

        if (args.size() == 1) {
            //this will only get the details of the particular provisioning profile and status information
            //from the ievent_load table
            itr = select(GET_IMPORT_AND_EVENT_LOAD_BY_IMPORT_ID, (String) args.elementAt(0));
        } else {
            //List all the provisioning profiles
            //this will list all the provisioning profile details
            sql = "select a.id, a.domain, a.name, a.table_id, a.table_name as target_table, a.status as import_status, a.status_date, a.priority, a.import_type,"
                + " a.build_expr, a.user_text, "
                + "b.name as source_table, b.table_name as srctbl_name, b.status, b.user_id, b.file_type, b.file_format "
                + "from usm_mr_import a, usm_mr_itable b "
                + "where a.table_id=b.id and b.status != 3";

            // Limits the full list to imports that have at least one row in
            // usm_link_mr_import_event_inst, written by setAssureProfEventInstanceID.
            sql += " and a.id in (select distinct import_id from  usm_link_mr_import_event_inst)";
            itr = select(sql);
        }

        while (itr.hasNext()) {
            DBObject dobj = (DBObject) itr.next();
            // Sets time-zone conversion to 0 on each row, and the rows are copied into a Vector so
            // the caller gets a complete collection rather than a live iterator.
            dobj.setTimeZoneConversion(0);
            content.addElement(dobj);
        }

        return content;

    }

    public Iterator add(Vector args) throws Exception {
        validParams(args, 2);
        // Both arguments go unchanged to TableMgmt.doAdd; this method adds nothing but the
        // refreshed list afterwards.
        TableMgmt tm = new TableMgmt();
        tm.doAdd(args);
        return list(new Vector());
    }

    public Hashtable edit(Vector args) throws Exception {
        // Arguments: [0] itable id, [1] existing target table name (empty when none exists yet),
        // [2] import id, [3] file type.
        validParams(args, 4);
        Hashtable hRet = new Hashtable();

        // Offers the profile's own table plus every file_type 0 table whose status is not 3.
        String sql = "select id, name, table_name, file_type, status from usm_mr_itable where id= ? or (file_type=0 and status!=3)";
        hRet.put("tables", select(sql, Arrays.asList(Integer.parseInt((String) args.elementAt(0)))));

        sql = "select a.id, a.name, a.table_id, a.table_name, a.status, a.import_type, a.priority, a.build_expr, a.user_text, b.file_type, a.event_id, a.metric_id "
            + "from usm_mr_import a, usm_mr_itable b "
            + "where a.table_id=b.id and a.id= ?";
        hRet.put("profile", select(sql, Arrays.asList(Integer.parseInt((String) args.elementAt(2)))));

        // With no target table yet, the candidate field types for the file type are returned under
        // "new". Otherwise the real column list of the existing table is returned under "old".
        if (((String) args.elementAt(1)).length() == 0) {
            hRet.put("new", getFieldTypes((String) args.elementAt(3)));
        } else {
            hRet.put("old", dbHandle().getFieldList((String) args.elementAt(1)));
        }

        // Metric and schema lists are added only for file type "2".
        if (((String) args.elementAt(3)).equals(Integer.toString(2))) {
            //get the current set metric id and event id for the current profile
            Iterator itr = select("select metric_id, event_id from usm_mr_import where id= ?", Arrays.asList(Integer.parseInt((String) args.elementAt(2))));

            if (itr.hasNext()) {
                DBObject dobj = (DBObject) itr.next();
                // -1 stands in for a null metric_id or event_id, so the mID > 0 test below skips
                // profiles without a metric.
                int mID = dobj.getInteger("metric_id", -1);
                int eID = dobj.getInteger("event_id", -1);

                //Get the current schema metric list and set it to the page
                hRet.put("schemalist", select("select application_id, name from usm_cat_application order by application_id"));

                if(mID > 0) {
                    // The stored event_id is matched against application_id here. Both ids are
                    // ints, so only digits are concatenated into the SQL.
                    sql = "select a.metric_id, a.metric_type, a.name, c.event_id, 'usm_dm_event_data' as table_name, b.application_id from usm_cat_metric a, usm_cat_link_app_metric b, usm_cat_link_event_metric c, usm_cat_event_type d where a.metric_id = b.metric_id and a.metric_id = c.metric_id and c.event_id = d.event_id and b.application_id = "
                        + Integer.toString(eID);
                    sql += " and b.metric_id = " + Integer.toString(mID) + " order by b.application_id, a.metric_id";
                    hRet.put("metriclist", select(sql));
                }
            }

        }

        return hRet;
    }

    private Iterator getFieldTypes(String sFileType) throws Exception {
        if (Integer.parseInt(sFileType) == 2) {
            // Any file type other than 2 falls through to the non-assure query; a non-numeric
            // value makes parseInt throw.
            return select(GET_FIELD_TYPE_FOR_ASSURE_TABLE, sFileType, sFileType);
        }

        return select(GET_FIELD_TYPE_FOR_NON_ASSURE_TABLE, sFileType, sFileType);
    }

    public Iterator modify(Vector args) throws Exception {
        // Arguments: [0] import id, [1] current target table name, [2] file type, [3] URL-encoded
        // build expression.
        validParams(args, 4);
        Iterator itr = select(GET_MR_ITABLE_ID, args.elementAt(0));
        // The itable status is set to 1 only when the import resolves to a source table.
        if (itr.hasNext()) {
            queryUpdate(UPDATE_MR_ITABLE_STATUS_BY_ID, Arrays.asList(1, args.elementAt(0)));
        }

        String sTableName = (String) args.get(1);
        Iterator itrTbl = select(GET_TABLE_NAME_BY_IMPORT_ID, args.elementAt(0));
        // The table is dropped only when the supplied name equals the target_table recorded for
        // this import, so a mismatched name leaves every table in place.
        if (sTableName != null && sTableName.length() > 0 && itrTbl.hasNext()
            && sTableName.equals(((DBObject) itrTbl.next()).getString("target_table"))) {
            String sql = "drop table if exists " + sTableName;

            // A failed drop is only logged, so the import row is still reset below.
            try {
                query(sql);
            } catch (Exception e) {
                log.warn("delete table " + args.elementAt(1)  + " failed. Ingore it, it should not cause any problem");
            }
        }

        // The expression is URL-decoded before it is unescaped. The update also clears table_name,
        // which is why the next save must create a new table.
        queryUpdate(UPDATE_MR_IMPORT_MODIFY, Arrays.asList(unEscapeArg(URLDecoder.decode((String) args.get(3), "UTF-8")),
            Integer.parseInt((String) args.elementAt(0))));

        // Returns the field types for the file type so the caller can rebuild the field editor.
        return getFieldTypes((String) args.elementAt(2));
    }

    public String test(Vector args) throws Exception {
        // Arguments used: [1] target table name, [2] file type, [5] query expression, [7] field
        // spec. If [1] is empty, a real table is created even though this is only a test.
        validParams(args, 8);

        String sTableName = (String) args.elementAt(1);
        if (sTableName.length() == 0) {
            sTableName = createTable((String) args.elementAt(2), (String) args.elementAt(7));
        }

        // Unlike save, the expression here is unescaped but not URL-decoded before substitution.
        String sql = DbUtil.replace(unEscapeArg((String) args.elementAt(5)), "$TARGET_TABLE$", sTableName);
        sql = replaceDate(sql);
        // Makes the statement match no rows. For example "insert into T select x from S where y>1"
        // becomes "... where 0=1 and y>1", and a query with no " where " gets " where 0=1"
        // appended.
        if (sql.indexOf(" where ") == -1) {
            sql += " where 0=1";
        } else {
            sql = DbUtil.replace(sql, " where ", " where 0=1 and ");
        }

        try {
            query(sql);
            return "0";
        } catch (Exception e) {
            // On database type 0 the message "No row count was produced" counts as success. Any
            // other failure returns the rewritten query with the error text instead of "0".
            if (dbHandle().getType() == 0
                && e.getMessage().equals("No row count was produced"))
                return "0";
            else
                return "The test query is: " + sql + ". The error message is: " + e.getMessage();
        }
    }

    public Iterator save(Vector args) throws Exception {
        // Arguments: [0] import id, [1] table name, [2] file type, [3] priority, [4] import type,
        // [5] encoded query, [6] encoded user text, [7] field spec, [8] metric id, [9] event id.
        validParams(args, 10);
        String sTableName = (String) args.elementAt(1);
        if (sTableName.length() == 0) {
            sTableName = createTable((String) args.elementAt(2), (String) args.elementAt(7));
        }

        // The build expression is stored with the real table name and with each date marker turned
        // into a database expression, not as the raw template.
        String queryExpr = unEscapeArg(URLDecoder.decode((String) args.elementAt(5), "UTF-8"));
        String sQuery = DbUtil.replace(queryExpr, "$TARGET_TABLE$", sTableName);
        sQuery = replaceDate(sQuery);
        String sMetricId = (String) args.elementAt(8);
        String sEventId = (String) args.elementAt(9);

        // An empty metric or event id, or the text "null" in any case, is stored as SQL NULL. The
        // status is reset to 0 and stamped with the current GMT time.
        queryUpdate(UPDATE_MR_IMPORT,
            Arrays.asList(sTableName, 0, CADate.getGMT(), Integer.parseInt((String) args.elementAt(3)),
                Integer.parseInt((String) args.elementAt(4)), sQuery,
                unEscapeArg(URLDecoder.decode((String) args.elementAt(6), "UTF-8")),
                ((sMetricId.isEmpty() || sMetricId.equalsIgnoreCase("null")) ? null : Integer.parseInt(sMetricId)),
                ((sEventId.isEmpty() || sEventId.equalsIgnoreCase("null")) ? null : Integer.parseInt(sEventId)),
                Integer.parseInt((String) args.elementAt(0))));
        // The import id is bound here as the raw string from args, while the update above binds it
        // as an int.
        queryUpdate(UPDATE_MR_ITABLE_STATUS_BY_IMPORT_ID, Arrays.asList(2, args.elementAt(0)));

        return list(new Vector());
    }

    public Iterator saveProfileMaster(Vector args) throws Exception {
        // Takes the same ten arguments and performs the same import update as save. It differs
        // only in parsing the id once and using the fixed-status itable update, which also sets
        // status 2.
        validParams(args, 10);
        String sTableName = (String) args.elementAt(1);
        if (sTableName.length() == 0) {
            sTableName = createTable((String) args.elementAt(2), (String) args.elementAt(7));
        }

        String queryExpr = unEscapeArg(URLDecoder.decode((String) args.elementAt(5), "UTF-8"));
        String sQuery = DbUtil.replace(queryExpr, "$TARGET_TABLE$", sTableName);
        sQuery = replaceDate(sQuery);
        String sMetricId = (String) args.elementAt(8);
        String sEventId = (String) args.elementAt(9);
        int iId = Integer.parseInt((String) args.elementAt(0));

        queryUpdate(UPDATE_MR_IMPORT,
            Arrays.asList(sTableName, 0, CADate.getGMT(), Integer.parseInt((String) args.elementAt(3)),
                Integer.parseInt((String) args.elementAt(4)), sQuery,
                unEscapeArg(URLDecoder.decode((String) args.elementAt(6), "UTF-8")),
                ((sMetricId.isEmpty() || sMetricId.equalsIgnoreCase("null")) ? null : Integer.parseInt(sMetricId)),
                ((sEventId.isEmpty() || sEventId.equalsIgnoreCase("null")) ? null : Integer.parseInt(sEventId)),
                iId));
        queryUpdate(UPDATE_MR_ITABLE_STATUS, Arrays.asList(iId));

        return list(new Vector());
    }

    /**
     * Builds a column list from a spec of "!"-separated entries of the form name|type|size or
     * name|type|size|decimal, where the decimal defaults to "0". For example
     * "amount|3|10|2!label|1|50" produces two column definitions, the second with decimal "0". The
     * table name comes from DbUtil.getTableName for the file type.
     */
    private String createTable(String sFileType, String sParams) throws Exception {
        Iterator itr1;
        Iterator itr2;
        Vector vFields = new Vector();
        String sTableName = DbUtil.getTableName(dbHandle(), sFileType);

        try {
            itr1 = split(sParams, "!");
            while (itr1.hasNext()) {
                itr2 = split((String) itr1.next(), "|");
                String sField = (String) itr2.next();
                sField += " "
                    + DbUtil.getFieldString(dbHandle().getType(), (String) itr2.next(), (String) itr2.next(),
                        itr2.hasNext() ? (String) itr2.next() : "0");
                // Each entry becomes "name " followed by the database-specific type string from
                // DbUtil.getFieldString.
                vFields.addElement(sField);
            }
            TableMgmt tm = new TableMgmt();
            tm.create(sTableName, vFields);
        } catch (Exception e) {
            // Creation errors are logged under this code and rethrown, so callers never receive a
            // partial table name.
            log.error("DPPROMGT020", e);
            throw e;
        }
        return sTableName;
    }

    public Iterator deactivate(Vector args) throws Exception {

        String ids = (String) args.elementAt(0);
        // args[0] is a comma-separated list of import ids. Each id is bound as a string, in the
        // same order as the IN list placeholders from Util.buildInQuery.
        String[] idArr = ids.split(",");
        List<Object> idList = Arrays.asList((Object[]) idArr);
        String inVals = Util.buildInQuery(idArr);

        validParams(args, 1);
        StringBuffer sb = new StringBuffer(UPDATE_MR_IMPORT_STATUS_BY_IDS);
        sb.append(inVals);
        List<Object> subs = new ArrayList<Object>();
        // Imports are set to status 4 first. The table update below depends on this, because its
        // NOT IN subquery looks for imports whose status is not 4.
        subs.add(4);
        subs.addAll(idList);
        queryUpdate(sb.toString(), subs);

        // The full statement reads: set status 3 where id is a table of the given imports, and id
        // is not a table still used by an import of those tables whose status is not 4. A table
        // shared with an active import therefore keeps its status.
        sb = new StringBuffer(UPDATE_MR_ITABLE_STATUS_BY_IDS);
        sb.append(inVals);
        sb.append(")");
        sb.append(UPDATE_MR_ITABLE_STATUS_BY_NOT_IDS);
        sb.append(inVals);
        sb.append(") and status!=?)");
        // The bindings follow placeholder order: 3 for the new status, the ids for the first IN,
        // the ids again for the nested IN, then 4 for the status filter.
        subs = new ArrayList<Object>();
        subs.add(3);
        subs.addAll(idList);
        subs.addAll(idList);
        subs.add(4);
        queryUpdate(sb.toString(), subs);

        return list(new Vector());
    }

    public Iterator delete(Vector args) throws Exception {

        validParams(args, 1);
        // deleteProfile already returns a refreshed list; that result is discarded and list is run
        // again.
        deleteProfile(args);
        return list(new Vector());
    }

    public Iterator deleteProfile(Vector args) throws Exception {
        validParams(args, 1);
        String sql;

        int profTableID = -1;

        try {
            DBSource db = (DBSource) dbHandle();
            try {

                // only numeric ids are put into the statements below
                StringBuilder sbIds = new StringBuilder();
                for (String sId : String.valueOf(args.elementAt(0)).split(",")) {
                    if (sbIds.length() > 0) {
                        sbIds.append(",");
                    }
                    // A non-numeric or blank id makes parseInt throw before any statement runs.
                    sbIds.append(Integer.parseInt(sId.trim()));
                }
                String sIds = sbIds.toString();

                // Only the first row returned is read, so with several ids only one import's
                // tables decide what is dropped and cleaned up below.
                Iterator itr1 = db.executeQuery("select i.table_name, i.table_id, t.file_type, t.table_name as table_name2 from usm_mr_import i, usm_mr_itable t "
                    + "where i.table_id = t.id and i.id in (" + sIds + ")");

                if (itr1.hasNext()) {
                    DBObject dbo1 = (DBObject) itr1.next();

                    String sEventTableName = dbo1.getString("table_name");
                    /*
                     * this gives the table name created for the
                     * provisioning profile (either Alpha-numberic name
                     * or Target table (event table name)
                     */

                    String sEventTableName2 = dbo1.getString("table_name2"); // Event table name

                    profTableID = dbo1.getInteger("table_id");

                    // Assure profiles (file type 2) keep their target table. For other types the
                    // target is dropped only when it is non-empty and differs from the source
                    // table name, so the source table is not dropped twice.
                    if (dbo1.getInteger("file_type") != 2) {
                        if (sEventTableName.length() != 0 && !sEventTableName.equals(sEventTableName2)) {
                            sql = "drop table " + sEventTableName;
                            db.executeUpdate(sql);
                        }
                    }

                }

                db.executeUpdate("delete from usm_mr_import where id in (" + sIds + ")");

                // If no row was found above, profTableID is still -1, and this check and the
                // cleanup use table id -1.
                Iterator itr2 = db.executeQuery("select id from usm_mr_import where table_id = " + Integer.toString(profTableID) + " and id not in ("
                    + sIds + ")");

                // The source table and its field, value, file and table rows are removed only when
                // no import outside the deleted ids still uses that table.
                if (!itr2.hasNext()) { /*
                 * the below step is executed only if there are no
                 * profiles associated with the current file type
                 */

                    db.executeUpdate("delete from usm_mr_ifield where table_id = " + Integer.toString(profTableID));

                    Iterator itr = db.executeQuery("select table_name from usm_mr_itable where id = " + Integer.toString(profTableID));

                    if (itr.hasNext()) {
                        DBObject dbo = (DBObject) itr.next();

                        String sTableName = dbo.getString("table_name");

                        if (sTableName.length() != 0) {
                            db.executeUpdate("drop table " + sTableName);
                        }

                        // usm_mr_ivalue rows are deleted before usm_mr_ifile because they are
                        // found through the file ids of this table.
                        db.executeUpdate("delete from usm_mr_ivalue where file_id in ( select id from usm_mr_ifile where table_id = "
                            + Integer.toString(profTableID) + " )");
                        db.executeUpdate("delete from usm_mr_ifile where table_id = " + Integer.toString(profTableID));
                        db.executeUpdate("delete from usm_mr_itable where id = " + Integer.toString(profTableID));
                    }
                }

                // The work is committed only after every step succeeds. Any failure rolls back, is
                // logged here, then logged again under DPPROMGT021 and rethrown.
                db.commit();
                return list(new Vector());
            } catch (Exception ex) {
                if (db != null) {
                    db.rollback();
                }
                log.error(" Error in deleting:" + ex.getMessage(), ex);
                throw ex;
            }
        } catch (Exception e) {
            log.error("DPPROMGT021", e);
            throw e;
        }
    }

    public Iterator activate(Vector args) throws Exception {
        validParams(args, 1);
        String sSrc = "";
        String sTgt = "";
        Iterator itr = select(GET_TABLE_NAME_BY_IMPORT_ID, args.elementAt(0));
        if (itr.hasNext()) {
            DBObject odb = (DBObject) itr.next();
            sSrc = odb.getString("source_table");
            sTgt = odb.getString("target_table");
        }
        // A missing target table, or a missing import (both names stay empty), gives table status
        // 1. A target table with a source name starting "usm_mr_itemp_" gives 2, and any other
        // case gives 0.
        int iTblStatus = 0;
        if (sTgt.length() == 0) {
            iTblStatus = 1;
        } else if (sTgt.length() > 0 && sSrc.startsWith("usm_mr_itemp_")) {
            iTblStatus = 2;
        }
        // The import is set back to status 0 before its table status is written.
        queryUpdate(UPDATE_MR_IMPORT_STATUS_BY_ID, Arrays.asList(0, args.elementAt(0)));
        queryUpdate(UPDATE_MR_ITABLE_STATUS_BY_ID, Arrays.asList(iTblStatus, args.elementAt(0)));

        return list(new Vector());
    }

    public Iterator getFields(Vector args) throws Exception {
        validParams(args, 1);

        // args[0] holds comma-separated itable ids, each bound as a string to the placeholders
        // that Util.buildInQuery produces.
        String ids = (String) args.elementAt(0);
        String[] idArr = ids.split(",");
        List<Object> idList = Arrays.asList((Object[]) idArr);
        String inVals = Util.buildInQuery(idArr);

        StringBuffer sb = new StringBuffer(GET_FIELD_TYPE_BY_TABLE_ID);
        sb.append(inVals);
        // Rows are grouped per table by ordering on table_name, then field_name.
        sb.append(" order by table_name, field_name");

        return select(sb.toString(), idList);
    }

    public Iterator copy(Vector args) throws Exception {
        // Arguments: [0] domain, [1] name, [2] itable id, [3] priority, [4] import type. The copy
        // gets a new id from the "import_id" sequence, status 0 and the current GMT time, but no
        // table name or build expression.
        validParams(args, 5);

        queryUpdate(INSERT_MR_IMPORT,
            Arrays.asList(Integer.parseInt(validId(DbUtil.getNextId(dbHandle(), "import_id"))), args.elementAt(0), args.elementAt(1), Integer
                .parseInt((String) args.elementAt(2)), 0, CADate.getGMT(), Integer.parseInt((String) args.elementAt(3)), Integer
                .parseInt((String) args.elementAt(4))));

        return list(new Vector());
    }

    public Iterator switchUser(Vector args) throws Exception {
        validParams(args, 2);

        String sUserId = (String) args.elementAt(1);

        // The owner is stored on the source table, so every import sharing that table shows the
        // new user.
        queryUpdate("update usm_mr_itable set user_id=? where id=(select table_id from usm_mr_import where id=?)", Arrays.asList(sUserId, Integer
            .parseInt((String) args.elementAt(0))));

        return list(new Vector());
    }

    public Object searchAccount(Vector args) throws Exception {
        validParams(args, 1);
        HashMap hRet = new HashMap();
        // An empty tenant id lists tenants whose domain_type is 'SP'. Otherwise it lists the
        // tenant's child tenants, its active leaf offerings and its status-1 accounts.
        String sTenant = (String) args.get(0);
        // quotes are doubled for the literal filter expressions below
        String sTenantSql = sTenant.replace("'", "''");
        Vector vfields = new Vector();
        vfields.addElement("tenant_id");
        vfields.addElement("tenant_name");
        vfields.addElement("domain_type");
        if (sTenant.length() == 0) {
            hRet.put("tenantlist", TenantHelper.query(vfields, "domain_type = 'SP'"));
        } else {
            hRet.put("tenantlist", TenantHelper.query(vfields, "parent_tenant_id = '" + sTenantSql + "' and tenant_id != '" + sTenantSql + "'"));

            // The offering query binds the raw tenant id as a parameter, so it uses sTenant rather
            // than the quote-doubled copy.
            hRet.put("offerlist", select(GET_ACTIVE_OFFERING_DETAILS_BY_TENANT, sTenant));

            Vector vflds = new Vector();
            vflds.addElement("account_id");
            vflds.addElement("name");
            vflds.addElement("label");

            hRet.put("accountlist", Account.query(
                vflds,
                "tenant_id = '" + sTenantSql + "' and " + "status" + " = " + 1));
        }
        return hRet;
    }

    public Object listAllAppMetrics(Vector args) throws Exception {
        HashMap hRet = new HashMap();
        // An empty argument returns every application as "schemalist". Any other value is bound as
        // an application_id and returns that application's metrics as "metriclist".
        String sSchemaID = (String) args.get(0);

        if (sSchemaID.length() == 0) {
            hRet.put("schemalist", select("select application_id, name from usm_cat_application order by application_id"));
        } else {
            hRet.put("metriclist", select(GET_METRIC_DETAILS_BY_APPLICATION_ID, sSchemaID));
        }
        return hRet;
    }

    public Object listSchemaComponent(Vector args) throws Exception {
        HashMap hRet = new HashMap();
        // Expects "schemaId:categoryId"; for example "12:3" gives schema "12" and category "3".
        // Without a colon, substring(0, -1) throws, and ":3" returns an empty map.
        String sIDs = ((String) args.get(0)).trim();
        String sMetricSchID = sIDs.substring(0, sIDs.indexOf(":"));
        String sMetricCategoryID = sIDs.substring(sIDs.indexOf(":") + 1);

        if (sMetricSchID.length() > 0) {
            hRet.put("schema_comp_list", select(GET_SCHEMA_COMP_DETAILS_BY_APPLICATION_METRIC_ID, sMetricSchID, sMetricCategoryID));
        }

        return hRet;
    }

    public Object listHost(Vector args) throws Exception {
        HashMap hRet = new HashMap();
        
        String eiamHost = EiamConnectionManager.getInstance().getHost();
        log.trace("Got the eiamHost as: "+ eiamHost);
        
        String dbHost = DBSource.getDBHostname();
        log.trace("Got the DBHost as: "+ dbHost);

        String catHost = Util.getHostName();
        log.trace("Got the CatalogHost as: "+ catHost);
        
        // A set is used so that when two or three of the hosts share a name, that name is listed
        // once; if all three match, one entry results.
        HashSet<String> filterSet = new HashSet<String>();
        
        filterSet.add(catHost);
        filterSet.add(eiamHost);
        filterSet.add(dbHost);
        
        // Ids are assigned from 10001 in the HashSet's iteration order, which is not tied to which
        // source a host came from.
        int startingIndex = 10001;//This is used as a custom index for the host
        
        List list = new ArrayList();

        String hostName;
        Iterator iterator = filterSet.iterator();
        while (iterator.hasNext())
        {
            hostName = (String)iterator.next();
            log.trace("Adding host to list with name: " + hostName);
            Map objectMap = new HashMap();
           
            //Now add a map entry to objectMap with host_id as key and the startingIndex as value
            Map map = new HashMap();
            map.put("host_id", startingIndex);
            map.put("hostname", hostName);
            // Each list element has the shape {"usm_host": {"host_id": n, "hostname": name}}.
            objectMap.put("usm_host", map);

            //Add the map to the List
            list.add(objectMap);

            //increase startingIndex
            startingIndex++;
        }

        hRet.put("host_list", list.iterator());

        return hRet;
    }
    
    public Object getAssureProfile(Vector args) throws Exception {
        HashMap hRet = new HashMap();
        String sProfileID = (String) args.get(0);
        // Lists assure profiles (file_type 2) whose table and import both have a status other than
        // 3.
        String sql = "select a.id, a.name, b.table_name from usm_mr_itable a, usm_mr_import b where a.id = b.table_id and a.status != 3 and b.status != 3 and a.file_type = 2";
        List<Object> subs = new ArrayList<Object>();
        // "-1" means all profiles; any other value is bound as the itable id.
        if (!sProfileID.equals("-1")) {
            sql += " and a.id = ?";
            subs.add(sProfileID);
        }
        hRet.put("AssureProfile", select(sql, subs));
        return hRet;
    }

    //This is given the ProfileID of the metric
    //this will get all the assure profiles which has
    //the records w.r.t the given metric profile
    public Object getAssureProfilesByMetricProfileID(int iMetricID, int profileID, int SchemaID) throws Exception {
        // Returns the same shape as getAssureProfile, but narrowed to imports whose metric_id
        // matches iMetricID and whose event_id matches SchemaID. profileID -1 disables the itable
        // filter, and every value is bound as a string.
        HashMap hRet = new HashMap();

        StringBuffer bsql = new StringBuffer("select a.id, a.name, b.table_name ");
        bsql = bsql.append("from usm_mr_itable a, usm_mr_import b ");
        bsql = bsql.append("where a.id = b.table_id and ");
        bsql = bsql.append("a.status != 3 and ");
        bsql = bsql.append("b.status != 3 and ");
        bsql = bsql.append("a.file_type = 2 and ");
        bsql = bsql.append("b.metric_id = ? and ");
        bsql = bsql.append("b.event_id = ?");

        List<Object> subs = new ArrayList<Object>();
        subs.add(Integer.toString(iMetricID));
        subs.add(Integer.toString(SchemaID));

        if (!(profileID == -1)) {
            bsql = bsql.append(" and a.id = ?");
            subs.add(Integer.toString(profileID));
        }
        hRet.put("AssureProfile", select(bsql.toString(), subs));
        return hRet;
    }
    
    public void setAssureProfEventInstanceID(int profileID, Vector EvntInstanceIDs) throws Exception{
        try
        {
            // profileID is an itable id. Only the first import using that table is read, and if
            // none exists, -1 is used as the import id for the links.
            Iterator itr = select (GET_MR_IMPORT_ID_BY_TABLE_ID, Integer.toString(profileID));
            int importID = -1;
            if (itr.hasNext())
            {
                importID = ( (DBObject) itr.next()).getInteger("id", -1);
            }

            for (int i=0; i<EvntInstanceIDs.size(); i++)
            {
                // The elements must be Integer objects, because of the cast. One link row is
                // inserted per event instance id, and an error logs the message and is rethrown.
                queryUpdate(INSERT_MR_IMPORT_EVENT_LINK, Arrays.asList(Integer.toString(importID), Integer.toString((Integer)EvntInstanceIDs.get(i))));
            }
         }
        catch (Exception ex)
        {
            log.error("Error in setting assure information: " + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Rejects a null start date before delegating. The end date is passed on without a check to
     * DcImporter.ProcessTempDataToAssure.
     */
    public void loadAssureEvent(int ProfileID, CADate startDate, CADate endDate ) throws Exception{
    	if(startDate == null){
    		throw new Exception("Start Date is empty!");
    	}
		
    	DcImporter imp = new DcImporter();
 	    imp.ProcessTempDataToAssure(ProfileID, startDate, endDate);    
    }
    
    public Vector loadAssureEvent(Vector args) throws Exception {
        // Arguments: [0] comma-separated profile ids, [1] start date and [2] end date, both as
        // MM/dd/yyyy. If either date is missing or empty, the method throws before any load.
        validParams(args, 3);
        if (args.elementAt(1)!=null && !"".equals(args.elementAt(1)) && args.elementAt(2)!=null && !"".equals(args.elementAt(2)))
        {
        	// Extends the period to whole days, from 00:00:00 of the first day to 23:59:59 of the
        	// last, parsed as GMT.
        	String s_date1 = args.elementAt(1) + " 00:00:00";
        	String s_date2 = args.elementAt(2) + " 23:59:59";
        	CADate fromDate = new CADate(s_date1, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
        	CADate toDate = new CADate(s_date2, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
        	log.trace(fromDate.toString() + " - " + toDate.toString());
        	StringTokenizer sp = new StringTokenizer((String)args.elementAt(0), ",");
        	while (sp.hasMoreTokens())
        	{
        		String sID = sp.nextToken();
        		// Profiles load one after another in the order given; a bad id or a failed load
        		// stops the remaining ids.
        		loadAssureEvent(Integer.parseInt(sID), fromDate, toDate);
        	}
        }
        else throw new Exception("Select the period!");
        // Returns the full provisioning list, not only the profiles just loaded.
        return provisionProfilelist(new Vector());
    }

    /**
     * Replaces each $%date%$ marker with a database-specific expression. The date inside the
     * marker is read as MM/dd/yyyy HH:mm:ss in the session time zone and converted to GMT. An
     * unterminated $% ends the scan and leaves the rest unchanged.
     */
    private String replaceDate(String sQuery) {
        int iBegin = 0;
        int iEnd;
        String sDt;

        try {
            while (true) {
                iBegin = sQuery.indexOf("$%", iBegin);
                if (iBegin < 0) {
                    break;
                }
                iEnd = sQuery.indexOf("%$", iBegin);
                if (iEnd == -1) {
                    break;
                }

                sDt = sQuery.substring(iBegin + 2, iEnd);
                sDt = dbHandle().getQueryExpr(DateTime.localToGmt(sDt, "MM/dd/yyyy HH:mm:ss", getTimeZone()));
                sQuery = sQuery.substring(0, iBegin) + sDt + sQuery.substring(iEnd + 2);
                iBegin = iEnd + 2;
            }
        } catch (Exception e) {
            log.error("DPPROMGT030", e);
            // Any conversion or expression error is logged and rethrown as
            // IllegalArgumentException that keeps the cause, so save and test fail instead of
            // storing a broken query.
            throw new IllegalArgumentException("Invalid date expression in query: " + e.getMessage(), e);
        }
        return sQuery;
    }
}// end of class
