/*
 * Reads configuration and catalog data through CommonDB and turns one service offering into an
 * event for a queue manager. Static fields are set at class load in declaration order: the
 * database type, the CommonDB returned by getDB, then LOCALE read from
 * al_cdb_configurationparameters, so a locale changed later in the database is not seen while the
 * class stays loaded. getESServerList lists the non-deleted ES servers through its own CommonDB
 * lookup. executeOfferingMessage runs one of two query dialects chosen by dbType and falls back to
 * an unfiltered query when the first returns nothing. It folds the rows into options, option
 * groups and one offering object, then passes the event to the eblServiceOfferingQueueManager
 * bean, all while holding a class-wide lock.
 */
package com.ca.usm.integration.servicepoint.ebl;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.integration.servicepoint.es.ESServer;
import com.ca.usm.system.SpringApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mixes static helpers with one instance method; that method keeps no instance state and works
 * only on the static fields.
 */
public class EBLUtil {
    /**
     * Declared before db and LOCALE because static initializers run in textual order, and getDB
     * and getLocale log through this field while the class loads; placed below them it would still
     * be null at that point.
     */
    private static final Log log = LogFactory.getLog(EBLUtil.class);

	/**
	 * Substituted for the #LOCALE_CODE# token whenever LOCALE is null; getLocale returns the same
	 * literal on its error path.
	 */
	public static final String DEFAULT_LOCALE = "en_US";

    /**
     * Fetched once at class load. executeOfferingMessage uses the SQL Server text only when this
     * equals 2; every other value, -1 included, takes the LISTAGG dialect.
     */
    private static final int dbType = EBLServiceOfferingSQL.getDBType();
	/**
	 * Captured once during class load and null if CommonDB.getDB threw then; while it is null,
	 * executeOfferingMessage skips its queries and returns without sending an event.
	 */
	private static CommonDB db = getDB();
    /**
     * Set through getLocale after db. It holds the last configvalue row for search.server.langkey:
     * null when there is no row or no connection, and en_US when the query fails before any row is
     * read.
     */
    public static final String LOCALE = getLocale();

	/**
	 * Static monitor, so executeOfferingMessage calls are serialized across all EBLUtil instances,
	 * not only per instance.
	 */
	private static final Object lock = new Object();
	

	/**
	 * Taken from the javax.net.ssl.trustStore system property at class load; an unset property
	 * gives an empty string rather than null.
	 */
	public static final String JAVA_TRUST_STORE                  = System.getProperty("javax.net.ssl.trustStore") != null ? System.getProperty("javax.net.ssl.trustStore") : "";
    /**
     * Taken from the javax.net.ssl.trustPass system property at class load, again with an empty
     * string when the property is unset.
     */
    public static final String JAVA_TRUST_PASSWORD                = System.getProperty("javax.net.ssl.trustPass") != null ? System.getProperty("javax.net.ssl.trustPass")  : "";

    
	/**
	 * Returns one ES server entry for each usp_es_servers row whose delete_flag is 0, in the order
	 * the database returns them. Any exception is logged and ends the loop, so the caller gets the
	 * servers built before the failure, or an empty list, rather than null or a thrown exception.
	 */
	public static List<ESServer>getESServerList(){
		List<ESServer> serverList = new ArrayList<ESServer>();

		log.trace("Inside getESServerList");

		// The query has no placeholders, so the empty params list is passed unchanged.
		String esQuery = "SELECT es_servername , http_port, protocol FROM usp_es_servers WHERE delete_flag=0";

		ESServer esServer;
		Iterator<?> results = null;
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();

		sql.append(esQuery);
		log.trace("Query :~" + sql);
		CommonDB db;
		try {
			// Looks up its own CommonDB here instead of using the static db field, so a failed
			// lookup during class load does not affect this method.
			db = CommonDB.getDB();
			results = db.executeQuery(sql.toString(), params);

			while (results.hasNext()) {

				DBObject row = (DBObject) results.next();
				esServer = new ESServer();
				String serverName = row.getString("es_servername");
				String serverPort = row.getString("http_port");
				String serverProtocol = row.getString("protocol");
				esServer.setServerName(serverName);
				// Integer.valueOf throws NumberFormatException for a null or non-numeric http_port
				// such as "80a"; the catch below then drops this row and every later one.
				esServer.setPort(Integer.valueOf(serverPort));
				esServer.setProtocol(serverProtocol);
				serverList.add(esServer);
			}
		} catch (Exception e) {
			// Logs the exception's string form at error level; no stack trace is logged.
			log.error("Error in executing query : " + e);
		}

		return serverList;
	}
	/**
	 * Turns a failed CommonDB.getDB into an info log and a null result, so callers must
	 * null-check, as getLocale and executeOfferingMessage do.
	 */
	public static CommonDB getDB() {
		try {			
			return CommonDB.getDB();
		} catch (Exception e) {
			log.info("Exception occured in getting the DB connetion : " + e.getMessage());
			return null;
		}
	}

    /**
     * Returns the configvalue of the search.server.langkey row. With several matching rows the
     * loop keeps overwriting localeValue, so the last row returned wins. With no connection or no
     * matching row it returns null. Only when the query throws does it substitute en_US, or the
     * value already read if there is one.
     */
    public static String getLocale()
	{
		String sql="select configvalue from al_cdb_configurationparameters where configkey = 'search.server.langkey'";
		Iterator<?> results = null;
		CommonDB commonDB = getDB();
		// Empty because the locale query has no placeholders.
		Object[] params = {};
		String localeValue = null;
		if(commonDB!=null){
		try 
		{
			results =   commonDB.executeQuery(sql.toString(), params);

		while (results.hasNext()) {
			DBObject row = (DBObject) results.next();
			 localeValue = row.getString("configvalue");
			}
		}catch(Exception e){
				log.info("Exception occured in executing query on al_cdb_configurationparameters table : " + e.getMessage());
				// The en_US literal equals DEFAULT_LOCALE, which executeOfferingMessage applies on
				// its own whenever LOCALE ends up null.
				return (localeValue != null) ? localeValue : "en_US";
			}
		}
		
		return localeValue;
	}
     
    
	/**
	 * Builds the service offering object for offeringId and sends it as an event of type
	 * eventType. Nothing is sent when offeringId is null or empty, when db is null, or when both
	 * queries return no rows. Exceptions from the queries, the row mapping, the bean lookup or
	 * sendCommand propagate to the caller, and the lock is released as they leave the synchronized
	 * block.
	 */
	public void executeOfferingMessage(String offeringId,String eventType)  throws Exception
	{
		// The whole body, sendCommand included, runs under the static lock, so a slow query or
		// send delays every other caller.
		synchronized(lock) {
		Iterator<?> results = null;
		List<Object> params = new ArrayList<Object>();
		List<Object> rowList = new ArrayList<Object>();
		EBLServiceOfferingObject eblServiceOfferingObject = null;
		StringBuffer sql = null;
		StringBuffer dummySql = null;


            // When this guard fails, eblServiceOfferingObject stays null and the null check after
            // the block returns without sending anything.
            if (offeringId != null && !offeringId.isEmpty() && db != null) {
                // -1: unsupported database, 2: SQL Server
                if (dbType != -1 && dbType == 2) {

					// SQL Server text. The WHERE keeps rows whose rate definition has rate_col 0,
					// a nonzero rate_row and status 1, or any row of a non-leaf offering; ORDER BY
					// sorts by rate plan, then item. The STUFF(REPLACE(... FOR XML PATH('')))
					// columns join many values into one string: each value gets a "#!" prefix,
					// data() separates values with spaces, REPLACE turns " #!" into the separator,
					// and STUFF drops the first two characters. Keywords a and b go from "#!a #!b"
					// to "#!a,b" to "a,b". The '"' concatenation quotes feature_type as an
					// identifier.
					sql = new StringBuffer("SELECT    usm_offering.offering_id   AS id,           \r\n" +
							"          usm_offering.offering_name AS offering_name, \r\n" +
							"          usm_offering.description   AS offering_description, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='offering_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_offering_name, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#')                           AS locale_offering_description,\r\n" +
							"          usm_offering.status                                                  AS offering_status,\r\n" +
							"          CONVERT(INT, Datediff(second, 25567, usm_offering.date_available))   AS offering_date_available,\r\n" +
							"          CONVERT(INT, Datediff(second, 25567, usm_offering.date_unavailable)) AS offering_date_unavailable,\r\n" +
							"          CONVERT(INT, Datediff(second, 25567, usm_offering.date_cancelled))   AS offering_date_cancelled,\r\n" +
							"          usm_offering.is_leaf                                                 AS is_leaf, \r\n" +
							"          usm_offering.image_file                                              AS image_file,\r\n" +
							"          usm_offering.domain                                                  AS domain, \r\n" +
							"          usm_offering.path                                                    AS path, \r\n" +
							"          usm_offering.mobile_enabled                                          AS mobile_enabled,\r\n" +
							"          usm_rate_plan.rate_plan_id                                           AS og_id,\r\n" +
							"          usm_rate_plan.rate_plan_name                                         AS og_name,\r\n" +
							"          usm_rate_plan.description                                            AS og_desc,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='rate_plan_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_desc,\r\n" +
							"          usm_rate_definition.item_id                AS option_id, \r\n" +
							"          usm_rate_plan.rate_plan_id                 AS options_og_id, \r\n" +
							"          Stuff(Replace( \r\n" +
							"          ( \r\n" +
							"                 SELECT '#!'+ CONVERT(VARCHAR(32), keyword,2) AS 'data()' \r\n" +
							"                 FROM   usm_link_object_keyword \r\n" +
							"                 JOIN   usm_keyword \r\n" +
							"                 ON     usm_link_object_keyword.keyword_id=usm_keyword.keyword_id \r\n" +
							"                 WHERE  keyword != '[]' \r\n" +
							"                 AND    usm_link_object_keyword.object_id=usm_rate_definition.item_id FOR xml path ('')),' #!',','),1,2,'') AS keywords,\r\n" +
							"          usm_rate_definition.item_text                                                                                     AS option_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_definition.item_id \r\n" +
							"                 AND    obj_tbl_id=3 \r\n" +
							"                 AND    attr_name='item_text' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_option_name,\r\n" +
							"          'catalog'                                  AS ctg_source, \r\n" +
							"          usm_offering.parent_id                     AS parent_id, \r\n" +
							"          usm_offering.sort_order_type               AS sort_order_type, \r\n" +
							"          usm_offering.sort_order_no                 AS sort_order_no, \r\n" +
							"          usm_offering.sort_order                    AS sort_order, \r\n" +
							"          Stuff(Replace( \r\n" +
							"          ( \r\n" +
							"                 SELECT '#!'+ CONVERT(VARCHAR(32), featured_in_offering_id,2) AS 'data()' \r\n" +
							"                 FROM   usm_featured_offering \r\n" +
							"                 WHERE  featured_offering_id=usm_offering.offering_id FOR xml path ('')),' #!',', '),1,2,'') AS featured_in_offering_id,\r\n" +
							"          Stuff(Replace( \r\n" +
							"          ( \r\n" +
							"                 SELECT '#!'+ CONVERT(VARCHAR(32), "+ '"'+"feature_type"+'"'+",2) AS 'data()' \r\n" +
							"                 FROM   usm_featured_offering \r\n" +
							"                 WHERE  featured_offering_id=usm_offering.offering_id FOR xml path ('')),' #!',', '),1,2,'') AS feature_type,\r\n" +
							"          feature_sort_order_type                                                                            AS feature_sort_order_type,\r\n" +
							"          feature_sort_order                                                                                 AS feature_sort_order\r\n" +
							"FROM   usm_offering\r\n" +
							"       LEFT JOIN usm_offering_ratedef_inclusion\r\n" +
							"              ON usm_offering_ratedef_inclusion.parent_id =\r\n" +
							"                 usm_offering.offering_id\r\n" +
							"       LEFT JOIN usm_rate_definition\r\n" +
							"              ON usm_rate_definition.item_id =\r\n" +
							"                 usm_offering_ratedef_inclusion.child_id\r\n" +
							"       LEFT JOIN usm_rate_plan\r\n" +
							"              ON usm_rate_plan.rate_plan_id = usm_rate_definition.rate_plan_id\r\n" +
							"WHERE  offering_id = offering_id_replace  \r\n" +
							"       AND ( ( usm_rate_definition.rate_col = 0\r\n" +
							"               AND usm_rate_definition.rate_row <> 0\r\n" +
							"               AND usm_rate_definition.status = 1 )\r\n" +
							"              OR usm_offering.is_leaf = 0 )\r\n" +
							"ORDER  BY usm_offering.offering_id,\r\n" +
							"          usm_rate_plan.rate_plan_id,\r\n" +
							"          usm_rate_definition.item_id ");

					// Same select list and joins as sql, but without the rate-definition filter or
					// ORDER BY. It returns every joined row of the offering, including definitions
					// the filter would drop, in no guaranteed order. The row mapping below reads
					// the same column names from either text, so a change to the select list has
					// to be made in both.
					dummySql = new StringBuffer("SELECT    usm_offering.offering_id   AS id,           \r\n" +
							"          usm_offering.offering_name AS offering_name, \r\n" +
							"          usm_offering.description   AS offering_description, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='offering_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_offering_name, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#')                           AS locale_offering_description,\r\n" +
							"          usm_offering.status                                                  AS offering_status,\r\n" +
							"          CONVERT(INT, Datediff(second, 25567, usm_offering.date_available))   AS offering_date_available,\r\n" +
							"          CONVERT(INT, Datediff(second, 25567, usm_offering.date_unavailable)) AS offering_date_unavailable,\r\n" +
							"          CONVERT(INT, Datediff(second, 25567, usm_offering.date_cancelled))   AS offering_date_cancelled,\r\n" +
							"          usm_offering.is_leaf                                                 AS is_leaf, \r\n" +
							"          usm_offering.image_file                                              AS image_file,\r\n" +
							"          usm_offering.domain                                                  AS domain, \r\n" +
							"          usm_offering.path                                                    AS path, \r\n" +
							"          usm_offering.mobile_enabled                                          AS mobile_enabled,\r\n" +
							"          usm_rate_plan.rate_plan_id                                           AS og_id,\r\n" +
							"          usm_rate_plan.rate_plan_name                                         AS og_name,\r\n" +
							"          usm_rate_plan.description                                            AS og_desc,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='rate_plan_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_desc,\r\n" +
							"          usm_rate_definition.item_id                AS option_id, \r\n" +
							"          usm_rate_plan.rate_plan_id                 AS options_og_id, \r\n" +
							"          Stuff(Replace( \r\n" +
							"          ( \r\n" +
							"                 SELECT '#!'+ CONVERT(VARCHAR(32), keyword,2) AS 'data()' \r\n" +
							"                 FROM   usm_link_object_keyword \r\n" +
							"                 JOIN   usm_keyword \r\n" +
							"                 ON     usm_link_object_keyword.keyword_id=usm_keyword.keyword_id \r\n" +
							"                 WHERE  keyword != '[]' \r\n" +
							"                 AND    usm_link_object_keyword.object_id=usm_rate_definition.item_id FOR xml path ('')),' #!',','),1,2,'') AS keywords,\r\n" +
							"          usm_rate_definition.item_text                                                                                     AS option_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_definition.item_id \r\n" +
							"                 AND    obj_tbl_id=3 \r\n" +
							"                 AND    attr_name='item_text' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_option_name,\r\n" +
							"          'catalog'                                  AS ctg_source, \r\n" +
							"          usm_offering.parent_id                     AS parent_id, \r\n" +
							"          usm_offering.sort_order_type               AS sort_order_type, \r\n" +
							"          usm_offering.sort_order_no                 AS sort_order_no, \r\n" +
							"          usm_offering.sort_order                    AS sort_order, \r\n" +
							"          Stuff(Replace( \r\n" +
							"          ( \r\n" +
							"                 SELECT '#!'+ CONVERT(VARCHAR(32), featured_in_offering_id,2) AS 'data()' \r\n" +
							"                 FROM   usm_featured_offering \r\n" +
							"                 WHERE  featured_offering_id=usm_offering.offering_id FOR xml path ('')),' #!',', '),1,2,'') AS featured_in_offering_id,\r\n" +
							"          Stuff(Replace( \r\n" +
							"          ( \r\n" +
							"                 SELECT '#!'+ CONVERT(VARCHAR(32), "+ '"'+"feature_type"+'"'+",2) AS 'data()' \r\n" +
							"                 FROM   usm_featured_offering \r\n" +
							"                 WHERE  featured_offering_id=usm_offering.offering_id FOR xml path ('')),' #!',', '),1,2,'') AS feature_type,\r\n" +
							"          feature_sort_order_type                                                                            AS feature_sort_order_type,\r\n" +
							"          feature_sort_order                                                                                 AS feature_sort_order\r\n" +
							"FROM   usm_offering\r\n" +
							"       LEFT JOIN usm_offering_ratedef_inclusion\r\n" +
							"              ON usm_offering_ratedef_inclusion.parent_id =\r\n" +
							"                 usm_offering.offering_id\r\n" +
							"       LEFT JOIN usm_rate_definition\r\n" +
							"              ON usm_rate_definition.item_id =\r\n" +
							"                 usm_offering_ratedef_inclusion.child_id\r\n" +
							"       LEFT JOIN usm_rate_plan\r\n" +
							"              ON usm_rate_plan.rate_plan_id = usm_rate_definition.rate_plan_id\r\n" +
							"WHERE  offering_id = offering_id_replace");

                } else {
					// Text for every dbType other than 2. Dates become seconds since 1970-01-01:
					// subtracting the DATE literal gives days, and the result is multiplied by
					// 24*60*60, so a date two days later gives 2*86400 = 172800. LISTAGG builds
					// the lists directly, sorted by value. Keywords are joined with ", " here but
					// with a bare comma in the SQL Server text, so the keywords string differs
					// between the two databases.
					sql = new StringBuffer("SELECT    usm_offering.offering_id   AS id, \r\n" +
							"          usm_offering.offering_name AS offering_name, \r\n" +
							"          usm_offering.description   AS offering_description, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='offering_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_offering_name, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#')                 AS locale_offering_description,\r\n" +
							"          usm_offering.status                                        AS offering_status, \r\n" +
							"          (usm_offering.date_available   - DATE '1970-01-01')*24*60*60 AS offering_date_available, \r\n" +
							"          (usm_offering.date_unavailable - DATE '1970-01-01')*24*60*60 AS offering_date_unavailable, \r\n" +
							"          (usm_offering.date_cancelled   - DATE '1970-01-01')*24*60*60 AS offering_date_cancelled, \r\n" +
							"          usm_offering.is_leaf                                         AS is_leaf, \r\n" +
							"          usm_offering.image_file                                      AS image_file, \r\n" +
							"          usm_offering.domain                                          AS domain, \r\n" +
							"          usm_offering.path                                            AS path, \r\n" +
							"          usm_offering.mobile_enabled                                  AS mobile_enabled, \r\n" +
							"          usm_rate_plan.rate_plan_id                                   AS og_id,\r\n" +
							"          usm_rate_plan.rate_plan_name                                 AS og_name,\r\n" +
							"          usm_rate_plan.description                                    AS og_desc,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='rate_plan_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_desc,\r\n" +
							"          usm_rate_definition.item_id                AS option_id, \r\n" +
							"          usm_rate_plan.rate_plan_id                 AS options_og_id, \r\n" +
							"          ( \r\n" +
							"                   SELECT   Listagg(To_char(keyword), ', ') within GROUP (ORDER BY keyword) \r\n" +
							"                   FROM     usm_link_object_keyword \r\n" +
							"                   join     usm_keyword \r\n" +
							"                   ON       usm_link_object_keyword.keyword_id=usm_keyword.keyword_id \r\n" +
							"                   WHERE    keyword != '[]' \r\n" +
							"                   AND      usm_link_object_keyword.object_id=usm_rate_definition.item_id) AS keywords,\r\n" +
							"          usm_rate_definition.item_text                                                    AS option_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_definition.item_id \r\n" +
							"                 AND    obj_tbl_id=3 \r\n" +
							"                 AND    attr_name='item_text' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_option_name,\r\n" +
							"          'catalog'                                  AS ctg_source, \r\n" +
							"          usm_offering.parent_id                     AS parent_id, \r\n" +
							"          usm_offering.sort_order_type               AS sort_order_type, \r\n" +
							"          usm_offering.sort_order_no                 AS sort_order_no, \r\n" +
							"          usm_offering.sort_order                    AS sort_order, \r\n" +
							"          ( \r\n" +
							"                   SELECT   Listagg(featured_in_offering_id, ', ') within GROUP (ORDER BY featured_in_offering_id)\r\n" +
							"                   FROM     usm_featured_offering \r\n" +
							"                   WHERE    featured_offering_id=usm_offering.offering_id) AS featured_in_offering_id,\r\n" +
							"          ( \r\n" +
							"                   SELECT   Listagg(feature_type, ', ') within GROUP (ORDER BY feature_type) \r\n" +
							"                   FROM     usm_featured_offering \r\n" +
							"                   WHERE    featured_offering_id=usm_offering.offering_id) AS feature_type,\r\n" +
							"          feature_sort_order_type                                          AS feature_sort_order_type,\r\n" +
							"          feature_sort_order                                               AS feature_sort_order\r\n" +
							"FROM   usm_offering\r\n" +
							"       LEFT JOIN usm_offering_ratedef_inclusion\r\n" +
							"              ON usm_offering_ratedef_inclusion.parent_id =\r\n" +
							"                 usm_offering.offering_id\r\n" +
							"       LEFT JOIN usm_rate_definition\r\n" +
							"              ON usm_rate_definition.item_id =\r\n" +
							"                 usm_offering_ratedef_inclusion.child_id\r\n" +
							"       LEFT JOIN usm_rate_plan\r\n" +
							"              ON usm_rate_plan.rate_plan_id = usm_rate_definition.rate_plan_id\r\n" +
							"WHERE  offering_id = offering_id_replace  \r\n" +
							"       AND ( ( usm_rate_definition.rate_col = 0\r\n" +
							"               AND usm_rate_definition.rate_row <> 0\r\n" +
							"               AND usm_rate_definition.status = 1 )\r\n" +
							"              OR usm_offering.is_leaf = 0 )\r\n" +
							"ORDER  BY usm_offering.offering_id,\r\n" +
							"          usm_rate_plan.rate_plan_id,\r\n" +
							"          usm_rate_definition.item_id ");

					// Unfiltered, unordered counterpart of the sql text above for the same
					// dialect, run only by the empty-result fallback.
					dummySql = new StringBuffer("SELECT    usm_offering.offering_id   AS id, \r\n" +
							"          usm_offering.offering_name AS offering_name, \r\n" +
							"          usm_offering.description   AS offering_description, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='offering_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_offering_name, \r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_offering.offering_id \r\n" +
							"                 AND    obj_tbl_id=1 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#')                 AS locale_offering_description,\r\n" +
							"          usm_offering.status                                        AS offering_status, \r\n" +
							"          (usm_offering.date_available   - DATE '1970-01-01')*24*60*60 AS offering_date_available, \r\n" +
							"          (usm_offering.date_unavailable - DATE '1970-01-01')*24*60*60 AS offering_date_unavailable, \r\n" +
							"          (usm_offering.date_cancelled   - DATE '1970-01-01')*24*60*60 AS offering_date_cancelled, \r\n" +
							"          usm_offering.is_leaf                                         AS is_leaf, \r\n" +
							"          usm_offering.image_file                                      AS image_file, \r\n" +
							"          usm_offering.domain                                          AS domain, \r\n" +
							"          usm_offering.path                                            AS path, \r\n" +
							"          usm_offering.mobile_enabled                                  AS mobile_enabled, \r\n" +
							"          usm_rate_plan.rate_plan_id                                   AS og_id,\r\n" +
							"          usm_rate_plan.rate_plan_name                                 AS og_name,\r\n" +
							"          usm_rate_plan.description                                    AS og_desc,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='rate_plan_name' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_plan.rate_plan_id \r\n" +
							"                 AND    obj_tbl_id=2 \r\n" +
							"                 AND    attr_name='description' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_og_desc,\r\n" +
							"          usm_rate_definition.item_id                AS option_id, \r\n" +
							"          usm_rate_plan.rate_plan_id                 AS options_og_id, \r\n" +
							"          ( \r\n" +
							"                   SELECT   Listagg(To_char(keyword), ', ') within GROUP (ORDER BY keyword) \r\n" +
							"                   FROM     usm_link_object_keyword \r\n" +
							"                   join     usm_keyword \r\n" +
							"                   ON       usm_link_object_keyword.keyword_id=usm_keyword.keyword_id \r\n" +
							"                   WHERE    keyword != '[]' \r\n" +
							"                   AND      usm_link_object_keyword.object_id=usm_rate_definition.item_id) AS keywords,\r\n" +
							"          usm_rate_definition.item_text                                                    AS option_name,\r\n" +
							"          ( \r\n" +
							"                 SELECT attr_localized_value \r\n" +
							"                 FROM   usm_localization_value \r\n" +
							"                 WHERE  obj_id=usm_rate_definition.item_id \r\n" +
							"                 AND    obj_tbl_id=3 \r\n" +
							"                 AND    attr_name='item_text' \r\n" +
							"                 AND    locale_code='#LOCALE_CODE#') AS locale_option_name,\r\n" +
							"          'catalog'                                  AS ctg_source, \r\n" +
							"          usm_offering.parent_id                     AS parent_id, \r\n" +
							"          usm_offering.sort_order_type               AS sort_order_type, \r\n" +
							"          usm_offering.sort_order_no                 AS sort_order_no, \r\n" +
							"          usm_offering.sort_order                    AS sort_order, \r\n" +
							"          ( \r\n" +
							"                   SELECT   Listagg(featured_in_offering_id, ', ') within GROUP (ORDER BY featured_in_offering_id)\r\n" +
							"                   FROM     usm_featured_offering \r\n" +
							"                   WHERE    featured_offering_id=usm_offering.offering_id) AS featured_in_offering_id,\r\n" +
							"          ( \r\n" +
							"                   SELECT   Listagg(feature_type, ', ') within GROUP (ORDER BY feature_type) \r\n" +
							"                   FROM     usm_featured_offering \r\n" +
							"                   WHERE    featured_offering_id=usm_offering.offering_id) AS feature_type,\r\n" +
							"          feature_sort_order_type                                          AS feature_sort_order_type,\r\n" +
							"          feature_sort_order                                               AS feature_sort_order\r\n" +
							"FROM   usm_offering\r\n" +
							"       LEFT JOIN usm_offering_ratedef_inclusion\r\n" +
							"              ON usm_offering_ratedef_inclusion.parent_id =\r\n" +
							"                 usm_offering.offering_id\r\n" +
							"       LEFT JOIN usm_rate_definition\r\n" +
							"              ON usm_rate_definition.item_id =\r\n" +
							"                 usm_offering_ratedef_inclusion.child_id\r\n" +
							"       LEFT JOIN usm_rate_plan\r\n" +
							"              ON usm_rate_plan.rate_plan_id = usm_rate_definition.rate_plan_id\r\n" +
							"WHERE  offering_id = offering_id_replace");

                }

				// Added before the first query so the fallback query can reuse the same list.
				params.add(offeringId);
				// The "offering_id_replace" token becomes the single "?" bound to offeringId, and
				// "#LOCALE_CODE#" becomes LOCALE as fixed at class load, or DEFAULT_LOCALE when
				// LOCALE is null. params holds exactly one
				// value, so any extra "?" or token added to the query text needs a matching entry.
				// replace() matches the token literally. replaceAll() reads its pattern as a
				// regex, and "#" has no special meaning there.
				results = db.executeQuery(sql.toString().replace("offering_id_replace", "?").replaceAll("#LOCALE_CODE#",LOCALE != null ? LOCALE : DEFAULT_LOCALE), params);

				// Fall back to the unfiltered query when the rate-definition filter yields no rows
				if (!results.hasNext())
				{
					 // Gets the same token substitutions as the first query and replaces results
					 // entirely; if this result is empty too, the row count check below returns.
					 results = db.executeQuery(dummySql.toString().replace("offering_id_replace", "?").replaceAll("#LOCALE_CODE#",LOCALE != null ? LOCALE : DEFAULT_LOCALE), params);
                }

				// Gets one entry per row, duplicates included, because each row adds an option
				// without checking for an earlier one.
				List<Options> optionsList = new ArrayList<Options>();
				List<OptionGroups> optionGroupsList = new ArrayList<OptionGroups>();
				// LinkedHashMap keeps groups in first-seen order, which follows the ORDER BY of
				// the filtered query; rows with og_id A, A, B give groups [A, B].
				Map<String,OptionGroups> tempOgMap = new LinkedHashMap<String, OptionGroups>();
				// Rows are copied into a list because the mapping below walks them twice, and an
				// Iterator can be read only once.
				while (results.hasNext()) {
                	rowList.add(results.next());
                }
                
                // Neither query returned a row, so the method returns before any object or event
                // is built.
                if (rowList.size()==0 || rowList.size()<0) {
					return;
				}

                // First pass: gathers the options and option groups from every row, so the
                // offering object built in the second pass carries all of them.
                for (Object item : rowList) {

					DBObject row = (DBObject) item;
                    Map<String, String> names = new HashMap<String, String>();
					Map<String, String> localeNames = new HashMap<String, String>();
					names.put("option_name", row.getString("option_name"));
					localeNames.put("option_name", row.getString("locale_option_name"));

                    // Arguments are og id, option id, keywords, then two maps that both use the
                    // key option_name, one for the base text and one for the localized text.
                    Options option = new Options(row.getString("options_og_id"), row.getString("option_id"),
                            row .getString("keywords"), names, localeNames);
					optionsList.add(option);
					
					Map<String, String> ogNames = new HashMap<String, String>();
					Map<String, String> ogLocaleName = new HashMap<>();
					ogNames.put("og_name", row.getString("og_name"));
					ogNames.put("og_desc", row.getString("og_desc"));
					ogLocaleName.put("og_name", row.getString("locale_og_name"));
					ogLocaleName.put("og_desc", row.getString("locale_og_desc"));

					// A group object is built for every row, but only the first one seen for each
					// og_id is kept. Later rows of the same group are discarded without comparing
					// their names or descriptions.
					OptionGroups optionGroups = new OptionGroups(row.getString("og_id"), ogNames, ogLocaleName);
					if (!tempOgMap.containsKey(row.getString("og_id"))) {
						tempOgMap.put(row.getString("og_id"), optionGroups);
					}
					
				}
            	// Copies the deduplicated groups in insertion order.
            	optionGroupsList.addAll(tempOgMap.values());
				// Second pass: builds an offering object from each row's offering columns. Every
				// candidate gets the complete options and groups arrays gathered in the first
				// pass.
				for (Object item : rowList) {
					Map<String, String> names = new HashMap<String, String>();
                	Map<String, String> localeNames = new HashMap<String, String>(); 
					DBObject row = (DBObject) item;
				    names.put("offering_name", row.getString("offering_name"));
				    names.put("offering_description", row.getString("offering_description"));
				    localeNames.put("offering_name", row.getString("locale_offering_name"));
				    localeNames.put("offering_description", row.getString("locale_offering_description"));
				    
				    // Date columns that come back as empty strings are passed as null. ctg_source
				    // is set from the literal catalog, which matches the constant column in both
				    // queries, rather than read from the row.
				    eblServiceOfferingObject = new EBLServiceOfferingObject.EBLServiceOfferingObjectBuilder
							(
									row.getString("id"),
									row.getString("offering_status"),
									!row.getString("offering_date_available").isEmpty()? row.getString("offering_date_available"):null,
									!row.getString("offering_date_unavailable").isEmpty()? row.getString("offering_date_unavailable"):null,
									!row.getString("offering_date_cancelled").isEmpty()? row.getString("offering_date_cancelled"):null,
									row.getString("is_leaf"),
									row.getString("image_file"),
									row.getString("domain"),
									row.getString("path"),
									row.getString("mobile_enabled"),
									row.getString("parent_id"),
									row.getString("sort_order_type"),
									row.getString("sort_order_no"),
									row.getString("sort_order"),
									names,localeNames
							)
							.setCtg_source("catalog")
							.setOptions(optionsList.toArray(new Options[] {}))
							.setOption_groups(optionGroupsList.toArray(new OptionGroups[]{}))
							.setFeatured_in_offering_id(row.getString("featured_in_offering_id"))
							.setFeature_sort_order(row.getString("feature_sort_order"))
							.setFeature_sort_order_type(row.getString("feature_sort_order_type"))
							.setFeature_type(row.getString("feature_type"))
							.build();
					// Stops at the first row whose id string equals offeringId. Both queries
					// filter on offering_id = ?, so when the id comes back in the same form this
					// is the first row. If no id string matches exactly, the loop runs to the end
					// and the object built from the last row is used.
					if (row.getString("id").equals(offeringId)) {
						break;
					}
                }
			}

			// Also reached when the opening guard failed; no event is sent in that case.
			if (eblServiceOfferingObject == null) {
				return;
			}
			// The event carries the literal type service_offering, the caller's eventType and the
			// built object; its offering id is then set from offeringId as the caller passed it,
			// not from the row.
			EBLServiceOfferingEvent eblServiceOfferingEvent = new EBLServiceOfferingEvent("service_offering",
					eventType, eblServiceOfferingObject);
			eblServiceOfferingEvent.setServiceOfferingId(offeringId);
            log.info("Service Offering Json Object for " +eblServiceOfferingObject.getId()+" is " + eblServiceOfferingObject.toString());
			// The bean is looked up by name on every call; if the bean has another type, the cast
			// throws ClassCastException and the exception propagates.
			EBLServiceOfferingQueueManager eblServiceOfferingQueueManager =(EBLServiceOfferingQueueManager)SpringApplicationContext.getBean("eblServiceOfferingQueueManager");
			// Runs while the lock is still held, so this method's sendCommand calls are made one
			// at a time.
			eblServiceOfferingQueueManager.sendCommand(eblServiceOfferingEvent);

		}
}
}
