/*
 * Stores a search definition as a DBObject row in usm_search_node and turns it into a paged SQL
 * query. A definition holds a comma-separated parameter list of field[:type] entries, plus the
 * table name, stored criteria, ordering, tenant-domain columns and bucket size; getSearch loads
 * one and copies derived values into its map. select builds the select-from part, then a where
 * clause from four sources in order: the filter vector (each entry translated by getCondition),
 * the stored criteria, the caller's filter and a tenant restriction. Every value is bound through
 * ? placeholders collected in the subs list. It then pages by bucket number and size, runs the
 * query and records the total count.
 */
package com.ca.usm.common;

import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Search extends DBObject {
    private static final Log log = LogFactory.getLog(Search.class);
    /**
     * Table the records live in; it is also the table name given to DBObject and used by getSearch
     * for the lookup.
     */
    static final String TBL_SEARCH_NODE = "usm_search_node";

    /**
     * Operator ids carried as the second element of each filter condition; ids 1 to 4 (after, up
     * to, after or on, before or on) have no constants and getCondition matches them as literals.
     */
    public static final int OP_EQUALS = 0;

    public static final int OP_NOT_EQUALS = 5;
    public static final int OP_CONTAINS = 6;
    /**
     * The pattern and list operators are offsets from OP_CONTAINS, giving ids 7 to 12.
     */
    public static final int OP_STARTS_WITH = OP_CONTAINS + 1;

    public static final int OP_ENDS_WITH = OP_CONTAINS + 2;
    public static final int OP_IN = OP_CONTAINS + 3;
    public static final int OP_NOT_CONTAINS = OP_CONTAINS + 4;
    public static final int OP_IN_FOR_NTEXT = OP_CONTAINS + 5;
    public static final int OP_NOT_IN = OP_CONTAINS + 6;
    /**
     * Condition strings read by select; setFilter stores the caller's Vector itself, so clear
     * empties that same Vector.
     */
    Vector m_filter = null;
    /**
     * One-based page number; select turns it into a row offset of (m_bucket_num - 1) times the
     * bucket size.
     */
    int m_bucket_num = 1;
    /**
     * Row count reported by the data source after the last select.
     */
    int m_total_count = 0;
    String m_dummy_criteria = null;
    /**
     * When set through setSql, replaces the generated select ... from prefix; the where, order by
     * and paging parts are still appended to it.
     */
    String m_query = null;

    /**
     * Zone used to parse date filter values; when null, select takes it from parameter 0 of the
     * request content info and keeps it until clear.
     */
    TimeZone m_tz = null;
    /**
     * Tenant that decides the domain restriction; when null, select takes it from parameter 3 of
     * the request content info.
     */
    Tenant m_tenant = null;

    public void setTenant(Tenant ten) {
        m_tenant = ten;
    }

    public void setTimeZone(TimeZone tz) {
        m_tz = tz;
    }

    /**
     * Loads the definition by id, commits the read, and throws when no row exists. Derived values
     * are then copied into the record's map: the split parameter list under both parameters and
     * params, and the in-memory total count and bucket number. Any failure rolls back the
     * connection and is rethrown after logging.
     */
    public static Search getSearch(String id) throws Exception {
        CommonDB db = null;
        Search s = null;
        try {
            db = CommonDB.getDB();
            log.debug(id);
            s = (Search) db.getObject(TBL_SEARCH_NODE, id);
            db.commit();
            if (s == null) {
                log.debug("Search Node doesn't exist:" + id);
                throw new Exception("Search Node doesn't exist:" + id);
            }
            else {
                s.put("parameters", s.getParameters());
                s.put("params", s.getParameters());
                s.put("total_count", s.getTotalCount());
                log.debug("" + s.getTotalCount());
                s.put("bucket_num", s.getBucketNum());
            }

        } catch (Exception e) {
            if (db != null)
                db.rollback();

            log.error("Error in getSearch:" + e.getMessage());
            throw e;
        }
        // The location search drops the comment parameter and selects the comments column aliased
        // as location_comment instead; that entry has no type, so getParametersAndTypes keys it by
        // the whole aliased text and getSelectFields emits it unchanged.
        if (id.equalsIgnoreCase("location")) {
            s.removeParameter(XSL_COMMENT);
            s.addParamenterType(LOC_COMMENT + " as location_comment",
                    null);
        }
        return s;
    }

    /**
     * Column and parameter names swapped by getSearch for the location search.
     */
    public static final String LOC_COMMENT = "comments";
    public static final String XSL_COMMENT = "comment";

    /**
     * Constructor
     */
    public Search() {
        super(TBL_SEARCH_NODE);
    }

    @Override
    public String[] getPrimaryKeys() {
        // Single key column that DBObject uses to identify the record.
        String[] keys = {"search_node_id"};
        return keys;
    }

    @Override
    protected IDataObject prePersist() throws Exception {
        // A record without a node id cannot be persisted, because the id is its only key.
        if (getSearchNodeID() == null) {
            throw new InvalidObjectException("Search Node ID cannot be empty");
        }

        return super.prePersist();
    }

    public void save() throws Exception {
        // Saves through the shared CommonDB connection and commits at once.
        CommonDB db = CommonDB.getDB();
        db.save(this);
        db.commit();
    }

    public void setSearchNodeID(String id) {
        put("search_node_id", id);
    }

    private void setParams(String p) {
        put("params", p);
    }

    public void setSearchLimit(int sl) {
        put("search_limit", sl);
    }

    public void setDefaultParam(String dp) {
        put("default_param", dp);
    }

    public void setBucketSize(int bs) {
        put("bucket_size", bs);
    }

    public void setTableName(String tn) {
        put("table_name", tn);
    }

    public void setOrderBy(String ob) {
        put("order_by", ob);
    }

    public void setParamDomain(String pd) {
        put("param_domain", pd);
    }

    public void setParamParentDomain(String ppd) {
        put("param_parent_domain", ppd);
    }

    public void setCriteria(String c) {
        put("criteria", c);
    }

    public void setSql(String sql) {
        m_query = sql;
    }

    public String getSearchNodeID() {
        return getString("search_node_id");
    }

    private String getParams() {
        // Stored values may be wrapped in square brackets, e.g. '[name, id:integer]'; the brackets
        // are removed so callers get a plain comma-separated list like 'name, id:integer'.
        String paramStr = getString("params");
        if (paramStr.startsWith("[") && paramStr.endsWith("]")) {
            try {
                paramStr = paramStr.substring(1, paramStr.length() - 1);

            } catch (IndexOutOfBoundsException ex) {
                return "";
            }
        }
        return paramStr;
    }

    public int getSearchLimit() {
        return getInteger("search_limit");
    }

    public String getDefaultParam() {
        return getString("default_param");
    }

    public int getBucketSize() {
        return getInteger("bucket_size");
    }

    public String getTableName() {
        return getString("table_name");
    }

    public String getOrderBy() {
        return getString("order_by");
    }

    public String getParamDomain() {
        return getString("param_domain");
    }

    public String getParamParentDomain() {
        return getString("param_parent_domain");
    }

    public String getCriteria() {
        return getString("criteria");
    }

    public void setFilter(Vector f) {
        m_filter = f;
        put("filter", m_filter);
    }

    public void setBucketNum(int bn) {
        // Kept both in the field that select reads and in the map.
        m_bucket_num = bn;
        put("bucket_num", bn);
    }

    public int getBucketNum() {
        return m_bucket_num;
    }

    public Vector getFilter() {
        return m_filter;
    }

    public void setTotalCount(int tc) {
        // Kept both in the field read by getTotalCount and in the map.
        m_total_count = tc;
        put("total_count", tc);
    }

    public int getTotalCount() {
        return m_total_count;
    }

    public void setDummyCriteria(String str) {
        m_dummy_criteria = str;
    }

    /**
     * returns parameters associated with the search in a Vector form.
     *
     * @return
     */
    public Vector<String> getParameters() {
        Vector<String> parameterVector = new Vector<String>();
        // Splits on commas and trims each entry; StringTokenizer skips empty tokens, so 'a,,b'
        // yields two entries and an empty string yields an empty Vector.
        StringTokenizer parameterTok = new StringTokenizer(getParams(), ",");
        while (parameterTok.hasMoreTokens()) {
            String parameter = parameterTok.nextToken().trim();
            parameterVector.addElement(parameter);
        }
        return parameterVector;

    }

    public void setParameters(Vector<String> parameters) {
        // A null or empty list is ignored and the stored params stay as they were.
        if (parameters == null || parameters.size() == 0) {
            return;
        }
        // Joined with commas, so an entry must not itself contain a comma; getParameters splits on
        // them again.
        setParams(Util.join(parameters, ","));
    }

    private void removeParameter(String parameter) {
        // Round-trips through the field-to-type map, where keys are the text before ':' with any '
        // as ' alias cut off. The rebuilt list therefore loses aliases on typed entries and
        // follows HashMap order, not the original order; if no entries remain, setParameters keeps
        // the old list.
        HashMap fieldType = getParametersAndTypes();
        fieldType.remove(parameter);
        setParametersAndTypes(fieldType);
    }

    private void addParamenterType(String parameter, String type) {
        String params = getParams();
        String param;
        // A null or empty type appends the bare name; otherwise the entry is 'name:type'.
        if (type == null || type.length() == 0) {
            param = parameter;
        } else {
            param = parameter + ":" + type;
        }
        if (params == null || params.length() == 0) {
            params = param;
        } else {
            params = params + ", " + param;
        }
        // Stores the combined list as a Vector of trimmed entries rather than as text, e.g. 'a, b'
        // plus 'c:date' gives [a, b, c:date].
        put("params", convertParamsStrtoMap(params));
    }

    private Vector convertParamsStrtoMap(String params) {
        // Splits the text on commas into a Vector of trimmed entries, skipping empty tokens.
        Vector parameterVector = new Vector();
        StringTokenizer parameterTok = new StringTokenizer(params, ",");
        while (parameterTok.hasMoreTokens()) {
            String parameter = parameterTok.nextToken().trim();
            parameterVector.addElement(parameter);
        }
        return parameterVector;
    }

    private LinkedHashSet<String> getSelectFields() {
        // Builds the select column list from each entry's text before the first ':' (the whole
        // entry when there is no ':' or it comes first), so 'name as n:string' gives 'name as n'.
        // The LinkedHashSet drops repeats while keeping parameter order.
        LinkedHashSet<String> selectFields = new LinkedHashSet<String>();
        for (Object param : getParameters()) {
            String fieldAndType = String.valueOf(param);
            int k = fieldAndType.indexOf(":");
            if (k > 0) {
                selectFields.add(fieldAndType.substring(0, k));
            } else {
                selectFields.add(fieldAndType);
            }
        }
        return selectFields;
    }

    public HashMap getParametersAndTypes() {
        // Maps each field to its type. For 'name:enum:x' the key is 'name' and the type 'enum',
        // the part between the first and second ':'. An ' as ' alias is cut from the key, so
        // 'c.name as n:string' maps 'c.name' to 'string'. Entries with no ':' map to null, and a
        // later duplicate key overwrites an earlier one.
        HashMap fieldType = new HashMap();
        Iterator i = getParameters().iterator();
        while (i.hasNext()) {
            String sp = (String) i.next();
            int k = sp.indexOf(":");
            if (k > 0) {

                int k2 = sp.indexOf(":", k + 1);
                String key = sp.substring(0, k);
                key = key.toLowerCase().contains(" as ") ? key.substring(0, key.toLowerCase().indexOf(" as ")) : key;
                fieldType.put(key,
                        sp.substring(k + 1, (k2 < 0) ? sp.length() : k2));
            } else
                fieldType.put(sp, null);
        }
        return fieldType;
    }

    public void setParametersAndTypes(HashMap m) {
        // Rebuilds entries as 'field:type' or bare 'field' in the map's iteration order and stores
        // them through setParameters, so an empty map changes nothing.
        Vector tmp = new Vector();
        Iterator i = m.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry pt = (Map.Entry) i.next();
            String field = (String) pt.getKey();
            String type = (String) pt.getValue();
            String concat;
            if (type != null) {
                concat = field + ":" + type;
            } else {
                concat = field;
            }
            tmp.addElement(concat);
        }
        setParameters(tmp);
    }

    /**
     * @param db
     * @param filter
     * @return
     * @throws Exception
     * @deprecated use select(db, filter, subs)
     */

    @Deprecated
    public Iterator<?> select(IDataSource db, String filter) throws Exception {
        // Passes a fresh, empty binding list, so only the values generated from the filter vector
        // and the tenant test get bound.
        List<Object> subs = new ArrayList<Object>();
        return select(db, filter, subs);
    }


    public Iterator<?> select(IDataSource db, String filter, List<Object> subs) throws Exception {
        // Runs with escapedArgsFlag false, so string filter values are bound as given, without
        // Util.unescapeArg.
        return select(db, filter, subs, false);
    }

    public Iterator<?> select(IDataSource db, String filter, List<Object> subs, boolean escapedArgsFlag)
            throws Exception {

        // The zone and tenant are resolved from the request context only when missing and are then
        // kept in the fields, so later calls reuse them until clear or the setters replace them.
        if (m_tz == null) {
            ContentInfo cinfo = Util.getRequestContentInfo();
            m_tz = (TimeZone) cinfo.getParameter(0);
            if (m_tz == null) {
                throw new Exception(
                        "could not get the timezone in common search");
            }

        }

        if (m_tenant == null) {
            ContentInfo cinfo = Util.getRequestContentInfo();
            m_tenant = (Tenant) cinfo.getParameter(3);
            if (m_tenant == null) {
                throw new Exception("could not get the tenant in common search");
            }
        }
        StringBuffer buf = new StringBuffer();

        HashMap fieldType = getParametersAndTypes();
        // Without a custom query, the six listed node ids select only their configured columns (or
        // * when the list is empty or '*'); every other node selects all columns of the table.
        if (m_query == null) {
            buf.append("select distinct ");
            String id = getSearchNodeID();
            if (id.equalsIgnoreCase("serviceconfig")
                    || id.equalsIgnoreCase("tenant")
                    || id.equalsIgnoreCase("user")
                    || id.equalsIgnoreCase("account")
                    || id.equalsIgnoreCase("location")
                    || id.equalsIgnoreCase("allaccounts")) {
                String parms = getParams();
                if (parms == null || parms.length() == 0 || parms.equals("*")) {
                    buf.append("*");
                } else {
                    Iterator<String> i = getSelectFields().iterator();
                    while (i.hasNext()) {
                        buf.append(i.next());
                        if (i.hasNext())
                            buf.append(", ");
                    }

                }
                buf.append(" from ").append(getTableName());
            } else {
                buf.append("* from ").append(getTableName());
            }
        } else {
            buf.append(m_query);
        }

        if (log.isDebugEnabled()) {
            log.debug("buf: " + buf.toString());
        }
        // wbuf collects the where clause in this order: filter vector conditions, stored criteria,
        // the caller's filter, then the tenant domain test; each later part is ANDed onto the
        // earlier text, which is wrapped in parentheses.
        StringBuffer wbuf = new StringBuffer();
        if (getFilter() != null) {
            Iterator<?> i = getFilter().iterator();
            List<Object> filterSubs = new ArrayList<Object>();
            String joiner = null;
            while (i.hasNext()) {
                // Util.getSubArgs splits each entry into field, operator id, value and,
                // optionally, a joiner and a parenthesis marker; blank entries and those for which
                // getCondition returns null add nothing.
                String sCond = (String) i.next();
                if (sCond.length() > 0) {
                    Vector<String> subArgs = Util.getSubArgs(sCond);
                    sCond = getCondition(subArgs, fieldType, m_tz, db, filterSubs, escapedArgsFlag);
                    if (sCond != null) {
                        if (joiner != null)
                            wbuf.append(joiner);
                        // A fifth argument opens one parenthesis per 'L' before the condition and
                        // closes one per 'R' after it, e.g. 'LL' prepends two, so a group can span
                        // several entries.
                        if (subArgs.size() == 5 && subArgs.get(4).contains("L")) {
                            char[] chr = subArgs.get(4).toUpperCase().toCharArray();
                            for (int j = 0; j < chr.length; j++) {
                                if (chr[j] == 'L')
                                    wbuf.append(" ( ");
                            }
                        }
                        wbuf.append(sCond);
                        if (subArgs.size() == 5 && subArgs.get(4).contains("R")) {
                            char[] chr = subArgs.get(4).toUpperCase().toCharArray();
                            for (int j = 0; j < chr.length; j++) {
                                if (chr[j] == 'R')
                                    wbuf.append(" ) ");
                            }
                        }
                        // The fourth argument decides how the next accepted condition is joined:
                        // 'or' gives ' or ', anything else ' and '; the first condition gets no
                        // joiner.
                        if (subArgs.size() >= 4 && subArgs.get(3).equals("or"))
                            joiner = " or ";
                        else
                            joiner = " and ";

                    }
                }
            }
            // The generated bindings go to the front of subs because these conditions come before
            // the caller's filter text in the where clause.
            subs.addAll(0, filterSubs);
        }

        // Stored criteria are ANDed with the filter conditions; e.g. conditions 'a=?' and criteria
        // 'b=1' become '( a=? ) and b=1'.
        String criteria = getCriteria();
        if (criteria != null && criteria.length() > 0) {

            if (getSearchNodeID().equalsIgnoreCase("user") && criteria.indexOf("c.inactive") >= 0) {
				/*if user search has already specified the active flag then do not add
                     a default flag added in criteria
					     *
					     */
                if (wbuf.indexOf("c.inactive") < 0 && (filter == null || filter.indexOf("c.inactive") < 0)) {
                    if (wbuf.length() > 0) {
                        wbuf.insert(0, "( ").append(" ) and ").append(criteria);
                    } else {
                        wbuf.append(criteria);
                    }
                }
            } else {
                if (wbuf.length() > 0) {
                    wbuf.insert(0, "( ").append(" ) and ").append(criteria);
                } else {
                    wbuf.append(criteria);
                }
            }
        }

        // The caller's filter text is ANDed after the stored criteria; any subs the caller passed
        // in now follow the generated ones, matching this position.
        if (filter != null && filter.length() > 0) {
            if (wbuf.length() > 0) {
                wbuf.insert(0, "( ").append(" ) and ").append(filter);
            } else {
                wbuf.append(filter);
            }
        }
        // now add domain criteria
        if (!m_tenant.isServiceProvider()) {
            String myDomain = m_tenant.getTenantID();
            String parent = getParamParentDomain();
            String domain = getParamDomain();
            if (parent == null)
                parent = "";
            if (domain == null)
                domain = "";
            if (m_tenant.isSuperTenant()) {
                // With both columns configured, a super tenant sees rows of its own domain or rows
                // whose parent is it, e.g. '( ... ) and (d=? or p=?)' with the tenant id bound
                // twice.
                if (domain.length() > 0 && parent.length() > 0) {
                    if (wbuf.length() > 0) {
                        wbuf.insert(0, "( ").append(" ) and (").append(domain)
                                .append("=? or ").append(parent).append("=?)");
                        subs.add(myDomain);
                        subs.add(myDomain);
                    } else {
                        wbuf.append(" (").append(domain).append("=? or ").append(
                                parent).append("=?)");
                        subs.add(myDomain);
                        subs.add(myDomain);
                    }
                } else {
                    // Here at most one of the two columns is configured, so at most one of the
                    // following tests is added.
                    if (parent.length() > 0) {
                        if (wbuf.length() > 0) {
                            subs.add(myDomain);
                            wbuf.insert(0, "( ").append(" ) and ").append(parent)
                                .append("=?");
                        } else {
                            subs.add(myDomain);
                            wbuf.append(" ").append(parent).append("=?");
                        }
                    }
                    if (domain.length() > 0) {
                        if (wbuf.length() > 0) {
                            subs.add(myDomain);
                            wbuf.insert(0, "( ").append(" ) and ").append(domain)
                                .append("=?");
                        } else {
                            subs.add(myDomain);
                            wbuf.append(" ").append(domain).append("=?");
                        }
                    }
                }
            } else {
                // Ordinary tenants are matched on the domain column alone; with no domain column
                // configured, no restriction is added.
                if (domain.length() > 0) {
                    if (wbuf.length() > 0) {
                        subs.add(myDomain);
                        wbuf.insert(0, "( ").append(" ) and ").append(domain)
                                .append("=?");
                    } else {
                        subs.add(myDomain);
                        wbuf.append(" ").append(domain).append("=?");
                    }
                }
            }
        }

        if (wbuf.length() > 0) {
            buf.append(" where ").append(wbuf.toString());
        }
        String sOrderBy = getOrderBy();

        if (sOrderBy != null && sOrderBy.length() > 0) {
            buf.append(" order by ").append(sOrderBy);
        }

        // Paging: bucket 3 with size 20 gives an offset of (3 - 1) * 20 = 40 and 20 rows; a bucket
        // number of 0 or less is treated as the first bucket.
        int iBktSize = getBucketSize();
        int iBktNum = getBucketNum() - 1;
        if (iBktNum < 0)
            iBktNum = 0;

        if(log.isDebugEnabled()){
            log.debug("entered select " + iBktSize + " " + iBktNum);
            log.debug(buf.toString());
        }

        Iterator<?> i = db.executeQuery(buf.toString(), subs, iBktNum * iBktSize,
                iBktSize);
        // The data source reports the total count after running the query, and it is stored for
        // the caller.
        setTotalCount(db.getCount());

        return i;
    }

    public static String getCondition(Vector vArgs, HashMap fieldType, TimeZone tz,
                                      IDataSource db, List<Object> subs) throws Exception {
        // Same as the full overload with escapedArgsFlag false.
        return getCondition(vArgs, fieldType, tz, db, subs, false);
    }

    public static String getCondition(Vector vArgs, HashMap fieldType, TimeZone tz,
                                      IDataSource db, List<Object> subs, boolean escapedArgsFlag) throws Exception {
        // Turns one parsed condition [field, operator id, value, ...] into an SQL fragment and
        // appends the values for its ? placeholders to subs, in placeholder order. It returns null
        // and adds nothing for fewer than three arguments, a blank value or a hidden field. The
        // field's type comes from fieldType and defaults to string.
        if (log.isDebugEnabled()) {
            log.debug("entered getCondition >> " + vArgs.size() + " and " + fieldType);
        }
        if (vArgs.size() < 3)
            return null;

        String sField = (String) vArgs.elementAt(0);
        // A non-numeric operator id throws NumberFormatException.
        int iOperId = Integer.parseInt((String) vArgs.elementAt(1));

        String sValue = (String) vArgs.elementAt(2);
        String sType = (String) fieldType.get(sField);
        String[] caseSensitiveFieldArrays = {"parent_tenant_id", "t.tenant_id"};
        // The field name is concatenated into the SQL text, so it must match
        // Util.SQL_FIELD_PATTERN or the condition throws and the whole select fails.
        Matcher m = Util.SQL_FIELD_PATTERN.matcher(sField);
        if (!m.matches()) {
            throw new Exception("Invalid input: " + sField);
        }
        if (sValue.trim().length() == 0) {
            /**
             * continue to the next filter criteria
             * this filter will not be added
             */
            return null;
        }

        if (sType == null)
            sType = "string";
        if (sType.equalsIgnoreCase("hidden")) {
            /*
             * Hidden fields are never added as criteria.
             *
             * continue to execute the next filter criteria
             */
            return null;
        } else if (sType.equalsIgnoreCase("date")) {
            // A value with a space after its first character is parsed with a time of day,
            // otherwise as a date only; either way it is read in the given zone and converted to
            // GMT.
            boolean bTime = (sValue.indexOf(" ") > 0);
            CADate sDate = new CADate(sValue, (bTime) ? "MM/dd/yyyy HH:mm:ss"
                    : "MM/dd/yyyy", tz).toGMT();
            // Day ranges use the parsed instant D and D plus one day: equals is D <= f < D+1,
            // after is f >= D+1, up to is f < D, after or on is f >= D, before or on is f < D+1,
            // and not equal is f >= D+1 or f < D.
            switch (iOperId) {
                case OP_EQUALS: {
                    // Equal
                    CADate sDate0 = sDate.clone();
                    // sDate0 keeps D, because add moves sDate itself forward a day.
                    sDate.add(Calendar.DAY_OF_MONTH, 1);
                    // Without a data source, the two bounds are returned as ')('-separated parts,
                    // and the upper bound is bound as formatted text.
                    if (db == null) {
                        subs.add(sDate0);
                        subs.add(sDate.toString("yyyy/MM/dd HH:mm:ss"));
                        return (sField + " >= ? )(" + sField + " <= ?");
                    } else {
                        subs.add(sDate0);
                        subs.add(sDate);
                        return (sField + " >= ?  and " + sField + " < ?");
                    }
                }
                case 1: {
                    // After (greater than)
                    sDate.add(Calendar.DAY_OF_MONTH, 1);
                    if (db == null) {
                        subs.add(sDate);
                        return (sField + " >= ?");
                    } else {
                        subs.add(sDate);
                        return (sField + " >= ?");
                    }
                }
                case 2: {
                    // Up to (less than)
                    if (db == null) {
                        subs.add(sDate);
                        return (sField + " < ?");
                    } else {
                        subs.add(sDate);
                        return (sField + " < ?");
                    }
                }
                case 3: {
                    // After or on (greater than or equal to)
                    if (db == null) {
                        subs.add(sDate);

                        return (sField + " >= ?");
                    } else {
                        subs.add(sDate);
                        return (sField + " >= ?");
                    }
                }
                case 4: {
                    // Before or on (less than or equal to)
                    sDate.add(Calendar.DAY_OF_MONTH, 1);
                    if (db == null) {
                        subs.add(sDate);
                        return (sField + " < ?");
                    } else {
                        subs.add(sDate);
                        return (sField + " < ?");
                    }
                }
                case OP_NOT_EQUALS: {
                    // not equal

                    CADate sDate1 = sDate.clone();
                    sDate.add(Calendar.DAY_OF_MONTH, 1);
                    if (db == null) {
                        subs.add(sDate);
                        subs.add(sDate1);
                        return (sField + " >= ? )( " + sField
                                + " <= ?");
                    } else {
                        subs.add(sDate);
                        subs.add(sDate1);
                        return (sField + " >= ? or " + sField + " < ?");
                    }

                }
            }
        } else if (sType.equalsIgnoreCase("date_utc")) {
            boolean bTime = (sValue.indexOf(" ") > 0);
            CADate sDate = new CADate(sValue, (bTime) ? "MM/dd/yyyy HH:mm:ss"
                    : "MM/dd/yyyy", tz).toGMT();

            // Epoch seconds; the next-day bound adds 86,400, e.g. 1,000,000 becomes 1,086,400.
            // Both are bound as decimal strings and follow the same day ranges as the date type.
            Long utcDate = sDate.getTimeInMillis() / 1000;
            Long utcDate1 = utcDate + 24 * 3600;
            switch (iOperId) {
                case OP_EQUALS: {
                    // Equal
                    subs.add(Long.toString(utcDate));
                    subs.add(Long.toString(utcDate1));
                    if (db == null) {
                        return (sField + " >= ? )(" + sField + " <= ?");
                    } else {
                        return (sField + " >= ?  and " + sField + " < ?");
                    }
                }
                case 1: {
                    // After (greater than)
                    subs.add(Long.toString(utcDate1));
                    if (db == null) {
                        return (sField + " >= ?");
                    } else {
                        return (sField + " >= ?");
                    }
                }
                case 2: {
                    // Up to (less than)
                    subs.add(Long.toString(utcDate));
                    if (db == null) {
                        return (sField + " < ?");
                    } else {
                        return (sField + " < ?");
                    }
                }
                case 3: {
                    // After or on (greater than or equal to)
                    subs.add(Long.toString(utcDate));
                    if (db == null) {
                        return (sField + " >= ?");
                    } else {
                        return (sField + " >= ?");
                    }
                }
                case 4: {
                    // Before or on (less than or equal to)
                    subs.add(Long.toString(utcDate1));
                    if (db == null) {
                        return (sField + " < ?");
                    } else {
                        return (sField + " < ?");
                    }
                }
                case OP_NOT_EQUALS: {
                    // not equal
                    subs.add(Long.toString(utcDate1));
                    subs.add(Long.toString(utcDate));
                    if (db == null) {
                        return (sField + " >= ?)(" + sField + " < ?");
                    } else {
                        return (sField + " >= ? or " + sField + " < ?");
                    }
                }
            }
        } else if (sType.equalsIgnoreCase("date_milliutc")) {
            boolean bTime = (sValue.indexOf(" ") > 0);
            CADate sDate = new CADate(sValue, (bTime) ? "MM/dd/yyyy HH:mm:ss"
                    : "MM/dd/yyyy", tz).toGMT();

            // Same ranges in epoch milliseconds, so the day step is 86,400,000.
            Long utcDate = sDate.getTimeInMillis();
            Long utcDate1 = utcDate + 24 * 3600 * 1000;
            switch (iOperId) {
                case OP_EQUALS: {
                    // Equal
                    subs.add(Long.toString(utcDate));
                    subs.add(Long.toString(utcDate1));
                    if (db == null) {
                        return (sField + " >= ?)(" + sField + " <= ?");
                    } else {
                        return (sField + " >= ? and " + sField + " < ?");
                    }
                }
                case 1: {
                    // After (greater than)
                    subs.add(Long.toString(utcDate1));
                    if (db == null) {
                        return (sField + " >= ?")    ;
                    } else {
                        return (sField + " >= ?");
                    }
                }
                case 2: {
                    // Up to (less than)
                    subs.add(Long.toString(utcDate));
                    if (db == null) {
                        return (sField + " < ?");
                    } else {
                        return (sField + " < ?");
                    }
                }
                case 3: {
                    // After or on (greater than or equal to)
                    subs.add(Long.toString(utcDate));
                    if (db == null) {
                        return (sField + " >= ?");
                    } else {
                        return (sField + " >= ?");
                    }
                }
                case 4: {
                    // Before or on (less than or equal to)
                    subs.add(Long.toString(utcDate1));
                    if (db == null) {
                        return (sField + " < ?");
                    } else {
                        return (sField + " < ?");
                    }
                }
                case OP_NOT_EQUALS: {
                    // not equal
                    subs.add(Long.toString(utcDate1));
                    subs.add(Long.toString(utcDate));
                    if (db == null) {
                        return (sField + " >= ?)(" + sField + " < ?");
                    } else {
                        return (sField + " >= ? or " + sField + " < ?");
                    }
                }
            }
        } else if (sType.equalsIgnoreCase("string")
                || sType.equalsIgnoreCase("string_unicode")
                || sType.equalsIgnoreCase("string_ntext")) {
            // Wildcard for the pattern operators is '%' with a data source and '*' otherwise;
            // contains wraps the value ('ab' becomes '%ab%'), starts-with appends the wildcard and
            // ends-with prepends it.
            char c = (db == null) ? '*' : '%';

            String[] inArrays = null;
            switch (iOperId) {
                case OP_CONTAINS:
                    sValue = c + sValue + c;
                    break;
                case OP_STARTS_WITH:
                    sValue = sValue + c;
                    break;
                case OP_ENDS_WITH:
                    sValue = c + sValue;
                    break;
                case OP_IN:
                case OP_NOT_IN:
                    inArrays = sValue.split(",");
                    break;
            }

            // If the sValue has any _, it needs to be escaped with \
            if ((OP_CONTAINS == iOperId) || (OP_STARTS_WITH == iOperId)
                    || (OP_ENDS_WITH == iOperId)) {
                // In LIKE, an unescaped '_' would match any single character; e.g. '%a_b%' becomes
                // '%a\_b%'.
                if (sValue.indexOf("_") > -1) {
                    sValue = sValue.replace("_", "\\_");
                }
            }
            // normalize
            if (sType.equalsIgnoreCase("string_ntext")) {
                // For string_ntext, equals becomes a LIKE test and not-equals a NOT LIKE; the
                // wrapping above has already run, so these values carry no wildcards. IN becomes
                // OP_IN_FOR_NTEXT, an OR of LIKE tests, while NOT IN is kept.
                switch (iOperId) {
                    case OP_EQUALS:
                        iOperId = OP_CONTAINS;
                        break;
                    case OP_NOT_EQUALS:
                        iOperId = OP_NOT_CONTAINS;
                        break;
                    case OP_IN:
                        iOperId = OP_IN_FOR_NTEXT;
                        break;
                }
            }
            // With escapedArgsFlag, each list item, or else the single value, goes through
            // Util.unescapeArg before binding; for lists, sValue then holds inArray's placeholder
            // text, e.g. '?,?'.
            if (inArrays != null) {
                if (escapedArgsFlag) {
                    for (int k = 0; k < inArrays.length; k++) {
                        inArrays[k] = Util.unescapeArg(inArrays[k]);
                    }
                }
                sValue = inArray(subs, inArrays);
            } else {
                if (escapedArgsFlag) {
                    sValue = Util.unescapeArg(sValue);
                }

                subs.add(sValue);
            }
        } else if (sType.equalsIgnoreCase("enum")
                || sType.equalsIgnoreCase("integer")) {
            // Enum and integer values are bound as raw strings and split on commas for the list
            // operators.
            if (iOperId == OP_IN || iOperId == OP_NOT_IN) {
                String[] inArrays = sValue.split(",");
                sValue = inArray(subs, inArrays);
            } else {
                subs.add(sValue);
            }
        } else {
            // Any other type is bound the same way.
            if (iOperId == OP_IN || iOperId == OP_NOT_IN) {
                sValue = inArray(subs, sValue.split(","));
            } else {
                subs.add(sValue);
            }
        }

        // On SQL Server, string comparisons on the two listed tenant fields use a case-sensitive
        // collation; every other string field is compared as LOWER(field) under the database's
        // default collation.
        if (db.getType() == IDataSource.DB_SQLServer
                && (sType.equalsIgnoreCase("string")
                || sType.equalsIgnoreCase("string_unicode") || sType
                .equalsIgnoreCase("string_ntext"))) {
            boolean caseSensitive = false;
            for (int i = 0; i <= caseSensitiveFieldArrays.length - 1; i++) {
                if (caseSensitiveFieldArrays[i].equalsIgnoreCase(sField)) {
                    caseSensitive = true;
                    break;
                }
            }

            if (caseSensitive) {
                // Case-sensitive fields are compared without LOWER.
                sField = sField + " collate SQL_Latin1_General_CP1_CS_AS ";
            } else {
                sField = "LOWER(" + sField + ") collate database_default  ";
            }
        }

        // Builds the final fragment from the operator, which may have been normalized above; with
        // a data source, after and up to are strict > and <, and without one they are >= and <=.
        switch (iOperId) {
            case OP_EQUALS:
                // Equal
                return (sField + "=?");
            case 1:
                // After (greater than)
                return (sField + ((db == null) ? ">=?" : ">?"));
            case 2:
                // Up to (less than)
                return (sField + ((db == null) ? "<=?" : "<?"));
            case 3:
                // After or on (greater than or equal to)
                return (sField + ">=?");
            case 4:
                // Before or on (less than or equal to)
                return (sField + "<=?");
            case OP_NOT_EQUALS:
                // not equal

                return ((db == null) ? "!(" + sField + "=?)" : sField + "!=?");
            case OP_CONTAINS:
            case OP_STARTS_WITH:
            case OP_ENDS_WITH:
                // A value containing [, % or _ (which includes every wildcard-wrapped value) gets
                // ESCAPE '\' so that the backslash added before '_' is honoured.
                if (Util.isPatternMatch(sValue, ".*[\\[\\%\\_].*")) {
                    return ((db == null) ?sField + "=?" : sField + " like ? ESCAPE '\\' ");
                } else {
                    return ((db == null) ? sField + "=?" : sField + " like ? ");
                }
            case OP_IN:
                // sValue here is inArray's placeholder list, giving e.g. 'f in (?,?,?)'.
                return (sField + " in (" + sValue + ")");
            case OP_NOT_IN:
                return (sField + " not in (" + sValue + ")");
            case OP_NOT_CONTAINS:
                if (Util.isPatternMatch(sValue, ".*[\\[\\%\\_].*")) {
                    return ((db == null) ? "!(" + sField + "=?)" : sField + " not like ? ESCAPE '\\' ");
                } else {
                    return ((db == null) ? "!(" + sField + "=?)" : sField + " not like ? ");
                }

            case OP_IN_FOR_NTEXT: {
                // sValue is inArray's '?,?' text here, so splitting it counts the bound items.
                // 'a,b' therefore yields '( (f like ? ) or ( f like ? ) )', one LIKE per item,
                // with no ESCAPE because the placeholder text holds no special characters.
                String likeStatement = Util.isPatternMatch(sValue, ".*[\\[\\%\\_].*")?" like ? ESCAPE '\\' ":" like ? ";
                likeStatement = ((db == null) ? sField + "=?" : sField + likeStatement);
                String[] args = sValue.split(",");
                StringBuffer condition = new StringBuffer();
                condition.append("( ");
                condition.append("(").append(likeStatement).append(")");
                for (int i = 1; i < args.length; i++) {
                    condition.append(" or ").append("( ").append(likeStatement)
                            .append(")");
                }
                condition.append(" )");
                return condition.toString();
            }

            // Any other operator id yields null, and select then skips the condition.
            default:
                // Unsupported
                return null;
        }
    }

    /**
     * Binds each item in order and returns one placeholder per item, e.g. ['x','y','z'] gives
     * '?,?,?'; an empty array binds nothing and returns an empty string.
     */
    public static String inArray(List<Object> subs, String[] inArrays) {
        StringBuilder buf = new StringBuilder();
        if (inArrays.length > 0) {
            subs.add(inArrays[0]);
            buf.append("?");
        }
        for (int i = 1; i < inArrays.length; i++) {
            buf.append(",?");
            subs.add(inArrays[i]);
        }
        return buf.toString();
    }

    /**
     * Null or empty criteria are ignored. Otherwise both sides are parenthesized, e.g. 'a=1' plus
     * 'b=2' gives '(a=1) and (b=2)', and a first criteria 'b=2' is stored as '(b=2)'.
     */
    public void AddAndCriteria(String criteria) {
        if (criteria == null || criteria.length() == 0) {
            return;
        }

        if (getCriteria() != null && getCriteria().length() > 0) {
            setCriteria("(" + getCriteria() + ") and (" + criteria + ")");
        } else {
            setCriteria("(" + criteria + ")");
        }
    }

    /**
     * Same as AddAndCriteria but joined with or, and without the empty check: the text is always
     * wrapped and added.
     */
    public void AddOrCriteria(String criteria) {
        if (getCriteria() != null && getCriteria().length() > 0) {
            setCriteria("(" + getCriteria() + ") or (" + criteria + ")");
        } else {
            setCriteria("(" + criteria + ")");
        }
    }

    @Override
    public void clear() {
        // Resets the map through DBObject and the transient fields to their constructor defaults,
        // including the resolved zone and tenant so the next select looks them up again; the
        // filter Vector is emptied in place rather than dropped.
        super.clear();
        if (m_filter != null)
            m_filter.clear();
        m_bucket_num = 1;
        m_total_count = 0;
        m_dummy_criteria = null;
        m_query = null;
        m_tz = null;
        m_tenant = null;


    }
}
