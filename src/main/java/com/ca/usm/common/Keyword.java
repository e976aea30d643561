/*
 * Maps usm_keyword rows through the inherited DBObject key-value store and links keywords to
 * objects through usm_link_object_keyword. The query methods build a select on usm_keyword from a
 * where fragment plus bound values. Both find methods join the link table and return distinct
 * object_id and object_type pairs. addKeywords, linkToObjectByID and removeOldLinks keep the
 * keyword table and the links of an object in step with a comma-separated list.
 */
package com.ca.usm.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keywords stored in usm_keyword and linked to objects through usm_link_object_keyword.
 */
public class Keyword extends DBObject {
	private static final Log log = LogFactory.getLog(Keyword.class);
	public static final String TABLE_NAME = "usm_keyword";
	/**
	 * Only a where fragment, passed to query; its two placeholders take the object type and id.
	 */
	private static final String GET_KEYWORD_LIST_SQL = "keyword_id in (select distinct keyword_id from usm_link_object_keyword where object_type=? and object_id=?)";
	private static final String FIND_SQL = "select distinct lok.object_id, lok.object_type from usm_keyword kw join usm_link_object_keyword lok on kw.keyword_id = lok.keyword_id ";
	/**
	 * The subquery is left open; removeOldLinks appends a "keyword in (...)" list and the closing
	 * parenthesis.
	 */
	private static final String REMOVE_OLD_LINKS_SQL = "delete from usm_link_object_keyword " + "where object_type=? and object_id=? " + "and keyword_id not in " + "(select keyword_id from usm_keyword where ";

	public Keyword() {
		super(TABLE_NAME);
	}

	public Keyword(String keyword) {
		super(TABLE_NAME);
		setKeyword(keyword);
	}

	@Override
	public String[] getPrimaryKeys() {
		String keys[] = { "keyword_id" };
		return keys;
	}

	/**
	 * Commits straight after saving, so each keyword is stored in its own transaction.
	 */
	public void save() throws Exception {
		CommonDB db = CommonDB.getDB();
		db.save(this);
		db.commit();
	}

	@Override
	protected IDataObject prePersist() throws Exception {
		return super.prePersist();
	}

	public void setKeywordID(int keywordID) {
		this.put("keyword_id", keywordID);
	}

	public void setKeyword(String keyword) {
		this.put("keyword", keyword);
	}

	public int getKeywordID() {
		return this.getInteger("keyword_id");
	}

	public String getKeyword() {
		return this.getString("keyword");
	}

	public static Keyword getKeyword(int keywordID) {
		if (log.isDebugEnabled()) {
			log.debug("In Keyword.getKeyword, keywordID = " + keywordID);

		}
		Keyword kwObj = null;
		try {

			CommonDB db = CommonDB.getDB();
			kwObj = (Keyword) db.getObject(TABLE_NAME, keywordID);
		} catch (Exception ex) {
			log.error("Error occured Keyword.getKeyword keywordID:" + keywordID, ex);
			// Any lookup failure is logged and turned into null; linkToObjectByID relies on this
			// to report a missing keyword.
			return null;
		}
		return kwObj;
	}

	public static String getKeywordList(String type, int objectID) throws Exception {
		Vector<String> fields = new Vector<String>();
		fields.add("keyword");
		String keywords = "";
		// Matching keywords are joined with commas, for example "red,blue", and the result is an
		// empty string when there is no link.
		Iterator<IDataObject> i = Keyword.query(fields, GET_KEYWORD_LIST_SQL, new Object[] { type, objectID });
		while (i.hasNext()) {
			DBObject obj = (DBObject) i.next();
			keywords += obj.getString("keyword");
			if (i.hasNext()) {
				keywords += ",";
			}
		}
		return keywords;
	}

	public static Iterator<IDataObject> query(Vector<String> fields, String whereExp, Object[] subs) throws Exception {
		CommonDB db = CommonDB.getExistingDB();
		if (whereExp == null) {
			whereExp = "";
		}
		String selectFields = " * ";
		if (fields != null && fields.size() > 0) {
			selectFields = Util.join(fields, ",");
		}

		// The where keyword is always added, so whereExp has to hold a condition.
		String sql = "select " + selectFields + " from " + TABLE_NAME + " where " + whereExp;
		try {
			return db.executeQuery(sql, subs);
		} finally {
			// The commit in finally runs whether executeQuery returns or throws.
			db.commit();
		}
	}

	public static Vector<Integer> getKeywordIDs(String list) throws Exception {
		Vector<Integer> keywordIDs = new Vector<Integer>();
		Iterator<?> itr = getKeywordsByKeywordList(list);
		while (itr.hasNext()) {
			Keyword keywordObj = (Keyword) itr.next();
			keywordIDs.add(keywordObj.getKeywordID());
		}
		return keywordIDs;
	}

	public static Iterator<IDataObject> getKeywordsByKeyword(String keyword) throws Exception {
		return query(null, "keyword=?", new Object[] { keyword });
	}

	public static Iterator<IDataObject> getKeywordsByKeywordList(String list) throws Exception {
		// The bound values are the split tokens, one for each placeholder produced by
		// keywordInExpr.
		String[] keywords = list.split(",");
		StringBuilder where = keywordInExpr(keywords);
		return query(null, where.toString(), keywords);
	}

	public static StringBuilder keywordInExpr(String[] keywords) {
		StringBuilder where = new StringBuilder("keyword in (");
		for (String key : keywords) {
			where.append("?,");
		}
		where.replace(where.length() - 1, where.length(), ")");
		return where;
	}

	public static Iterator<IDataObject> exactMatch(String keyword) throws Exception {
		return find(keyword, true);
	}

	public static Iterator<IDataObject> find(String keyword, boolean exact) throws Exception {
		if (log.isTraceEnabled()) {
			log.trace(" In exactMatch");
			log.debug(" Search keyword = " + keyword);
		}
		// A list separated by commas is searched token by token, matching any of them.
		if (keyword.contains(",")) {
			return find(keyword.split(","), exact);
		}

		StringBuilder sql = new StringBuilder(FIND_SQL);
		if (exact) {
			sql.append("where kw.keyword=?");
		} else {
			// No wildcard characters are added here, so a like match depends on any the caller
			// includes.
			sql.append("where kw.keyword like ?");
		}
		CommonDB db = CommonDB.getExistingDB();
		Iterator<IDataObject> iKeyword = db.executeQuery(sql.toString(), keyword);
		db.commit();
		db = null;
		log.trace(" Done exactMatch");
		return iKeyword;
	}

	// Finds objects linked to any of the given keywords
	public static Iterator<IDataObject> find(String[] keywords, boolean exact) throws Exception {
		StringBuilder sql = new StringBuilder(FIND_SQL);
		String operator = null;
		if (exact) {
			operator = " = ";
		} else {
			operator = " like ";
		}
		StringBuilder whereClause = new StringBuilder("where ");

		for (String key : keywords) {
			whereClause.append("kw.keyword " + operator + "? OR ");
		}
		// Remove the last OR
		whereClause.replace(whereClause.length() - 3, whereClause.length(), "");
		sql.append(whereClause);
		if (log.isTraceEnabled()) {
			log.trace(" In find keywords from tokens");
			log.debug(" Keyword Query = " + sql.toString());
		}
		CommonDB db = CommonDB.getExistingDB();
		Iterator<IDataObject> iKeyword = db.executeQuery(sql.toString(), (Object[]) keywords);
		db.commit();
		db = null;
		log.trace(" Done exactMatch");
		return iKeyword;
	}

	public static Iterator<IDataObject> contains(String keyword) throws Exception {
		return find(keyword, false);
	}

	private static boolean keywordExists(String keyword) throws Exception {
		boolean exists = false;
		if (getKeywordsByKeyword(keyword).hasNext()) {
			exists = true;
		}
		return exists;
	}

	private static boolean keywordsInListExist(String list) throws Exception {
		boolean exists = false;
		if (getKeywordsByKeywordList(list).hasNext()) {
			exists = true;
		}
		return exists;
	}

	public static void addKeywords(String keywordList) throws Exception {
		Keyword k = null;
		// Checking once up front lets a list with no existing keywords skip the per-keyword
		// lookups until one is saved. Empty tokens are never saved.
		boolean keywordsExist = Keyword.keywordsInListExist(keywordList);
		// For "a,a" when neither is stored, the first "a" skips the lookup and is saved. The
		// second is then looked up, found and skipped.
		String[] keywords = keywordList.split(",");
		for (int i = 0; i < keywords.length; i++) {
			// If a keyword doesn't exist already
			if (!(keywordsExist && Keyword.keywordExists(keywords[i]))) {
				if (!Util.isEmpty(keywords[i])) {
					k = new Keyword(keywords[i]);
					k.save();
					keywordsExist = true;
				}
			}
		}
	}

	public void linkToObject(String type, int objID) throws Exception {
		CommonDB db = CommonDB.getDB();
		DBObject link = new DBObject("usm_link_object_keyword");
		link.put("object_type", type);
		link.put("object_id", objID);
		link.put("keyword_id", this.getKeywordID());
		// This method issues no commit.
		db.save(link);
	}

	public static boolean objectLinkExists(String type, int objID, int keywordID) throws Exception {
		CommonDB db = CommonDB.getDB();
		return db.queryObjects("usm_link_object_keyword", "object_type=? and " + "object_id=? and keyword_id=?", Arrays.asList(new Object[] { type, objID, keywordID })).hasNext();
	}

	public static void linkToObjectByID(String type, int objID, int keywordID) throws Exception {
		Keyword k = getKeyword(keywordID);
		if (k == null) {
			throw new Exception("Keyword could not be loaded, keywordID:" + keywordID);
		}
		// A link that already exists is not added again, so repeated calls leave one row for each
		// keyword and object.
		if (!objectLinkExists(type, objID, keywordID)) {
			k.linkToObject(type, objID);
		}
	}

	public static void removeOldLinks(String type, int objID, String keywords) throws Exception {
		// An empty list returns without deleting anything, so existing links are kept.
		if (Util.isEmpty(keywords)) {
			return;
		}

		String[] keywordList = keywords.split(",");
		StringBuilder sql = new StringBuilder(REMOVE_OLD_LINKS_SQL);
		sql.append(keywordInExpr(keywordList)).append(")");
		ArrayList<Object> subs = new ArrayList<Object>();
		subs.add(type);
		subs.add(objID);
		// The order of bound values follows the placeholders: type, id, then each keyword. For
		// "a,b" this gives type, id, "a", "b".
		subs.addAll(Arrays.asList(keywordList));

		CommonDB db = CommonDB.getExistingDB();
		db.executeUpdate(sql.toString(), subs);
	}
}
