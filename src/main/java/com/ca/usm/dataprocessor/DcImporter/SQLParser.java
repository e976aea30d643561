/*
 * Splits semicolon-separated SQL into trimmed statements collected in m_sqls, and builds
 * single-quoted SQL literals.
 */
package com.ca.usm.dataprocessor.DcImporter;

import java.util.LinkedList;
import java.util.StringTokenizer;

public class SQLParser {
	public LinkedList m_pos		= new LinkedList();
	public LinkedList m_sqls	= new LinkedList();	

	final static String SQLSEMICOLON = ";";
	final static int MAX_ERR_MSG = 256;	
	
	public int parseSubSqls(String sql) {
		// StringTokenizer skips empty pieces, so "a;;b" yields 2 statements. A semicolon inside a
		// quoted literal also splits. The count returned includes earlier calls until clear() is
		// run.
		StringTokenizer st = new StringTokenizer(sql, SQLSEMICOLON);	

		while (st.hasMoreTokens()) {
			m_sqls.addLast(st.nextToken().trim());	
		}

		return m_sqls.size();
	}
	
	public void clear() {
		m_pos.clear();
		m_sqls.clear();
	}
	
	public static String buildSQLString(String sql, String f, String v) {
		String rsql	= sql + f;
		// Null, empty or "null" yields sql + "null" without f. Otherwise the value is cut to 256
		// characters before quotes are doubled: it's becomes 'it''s'.
		if (v == null || v.length() == 0 || v.equals("null")) {
			rsql = sql + "null";
			return rsql;
		}
		rsql += "'";

		String err_msg = v;
		if (v.length() > MAX_ERR_MSG) {
			err_msg = v.substring(0,MAX_ERR_MSG);
		}
		err_msg = err_msg.replaceAll("'","''");
		rsql += err_msg + "'";

		return rsql;
	}	
}
