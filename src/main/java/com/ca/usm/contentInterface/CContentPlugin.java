/*
 * Base for plugins that read request context kept per thread, convert date strings, check argument
 * counts, run single-statement database calls that commit or roll back at once, and decode
 * '$'-escaped arguments. The engine calls setContext before invoking a plugin method and
 * clearContext afterwards. Between the two, the protected getters on the calling thread resolve
 * the user, tenant, service provider and time zone from the ContentInfo stored there.
 */
package com.ca.usm.contentInterface;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class CContentPlugin implements Plugin {
	private static final Log log = LogFactory.getLog(CContentPlugin.class);
	/**
	 * mDelimiter0 starts an escape in unEscapeArg; the other three are characters an escape can
	 * stand for.
	 */
	public static final String mDelimiter0 = "$";
	public static final String mDelimiter1 = "!";
	public static final String mDelimiter2 = "|";
	public static final String mDelimiter3 = "^";

	/**
	 * Code table for unEscapeArg, built on first use and then reused by all instances.
	 */
	private static volatile Map<String, String> mDltHash = null;

	/**
	 * Thread-local, so one plugin instance can serve several threads, each seeing only the context
	 * set on it.
	 */
	private ThreadLocal<PluginContext> m_cInfoObj = new ThreadLocal<PluginContext>();

	@Override
	public final void setContext(PluginContext context) {
		m_cInfoObj.set(context);
	}

	@Override
	public final void clearContext() {
		m_cInfoObj.remove();
	}

	public ContentInfo getContext() {
		return (ContentInfo) m_cInfoObj.get();
	}

	/**
	 * Returns null, logging at debug level, when ContentInfo rejects the request because it is not
	 * initialized or the id is unsupported.
	 */
	private Object getContentEngineObj(int id) {
		try {
			ContentInfo info = (ContentInfo) m_cInfoObj.get();
			return info.getParameter(id);
		} catch (IllegalArgumentException e) {
			log.debug("CPLUGIN002", e);
		}
		return null;
	}

	protected LoggedInUser getUserObj() {
		return (LoggedInUser) getContentEngineObj(ContentInfo.CI_USER);
	}

	protected Tenant getTenantObj() {
		return (Tenant) getContentEngineObj(ContentInfo.CI_TENANT);
	}

	protected String getUserID() {
		return (String) getContentEngineObj(ContentInfo.CI_USER_ID);
	}

	protected String getTenantID() {
		return (String) getContentEngineObj(ContentInfo.CI_TENANT_ID);
	}

	protected Tenant getServiceProvider() {
		return (Tenant) getContentEngineObj(ContentInfo.CI_SP);
	}

	protected String getServiceProviderID() {
		return (String) getContentEngineObj(ContentInfo.CI_SP_ID);
	}

	protected TimeZone getTimeZone() {
		return (TimeZone) getContentEngineObj(ContentInfo.CI_TIMEZONE);
	}

	protected CADate parseDate(String strDate) throws Exception {
		return parseDate(strDate, true, getTimeZone());
	}

	protected CADate parseDate(String strDate, boolean startOfDay)
			throws Exception {
		return parseDate(strDate, startOfDay, getTimeZone());
	}

	@SuppressWarnings("deprecation")
	protected CADate parseDate(String strDate, boolean startOfDay, TimeZone tz)
			throws Exception {
		// An empty string yields null. A date-only value of up to 11 characters gets midnight or
		// 23:59:59 appended, depending on startOfDay, so both forms parse with the same pattern.
		if (strDate.length() == 0) {
			return null;
		}
		if (strDate.length() <= 11) {
			strDate += (startOfDay) ? " 00:00:00" : " 23:59:59";
		}
		return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);
	}

	protected void validParams(Vector<?> vArgs, int iNumArgs) throws Exception {
		if (vArgs.size() != iNumArgs) {
			String msg = "Invalid calling parameters. The number of expected arguments is "
					+ iNumArgs
					+ ", but actual arguments="
					+ vArgs.toString();
			log.info(msg);
			throw new Exception(msg);
		}
	}

	/**
	 * Accepts either count; for example, with 2 and 3 allowed, a vector of 4 arguments throws.
	 */
	protected void validParams(Vector<?> vArgs, int iNumArgs1, int iNumArgs2)
			throws Exception {
		if (vArgs.size() != iNumArgs1 && vArgs.size() != iNumArgs2) {
			String msg = "Invalid calling parameters. The number of expected arguments is "
					+ iNumArgs1
					+ " or "
					+ iNumArgs2
					+ ", but actual arguments="
					+ vArgs.toString();
			log.info(msg);
			throw new Exception(msg);
		}
	}

	/**
	 * Each helper below takes a handle, commits right after its single call, and rolls back then
	 * rethrows on failure, so no transaction spans two helper calls.
	 */
	protected IDataSource dbHandle() throws Exception {
		return CommonDB.getDB();
	}

	/**
	 * @deprecated use {@link #select(String, Object...)} instead
	 */
	@Deprecated
	protected Iterator<IDataObject> select(String sql) throws Exception {
		IDataSource ids = dbHandle();
		try {
			// The commit happens before the caller starts reading the returned iterator.
			Iterator<IDataObject> itr = ids.executeQuery(sql);
			ids.commit();
			return itr;
		} catch (Exception ex) {
			ids.rollback();
			throw ex;
		}
	}

	protected Iterator<IDataObject> select(String sql, Object... subs)
			throws Exception {
		return (select(sql, Arrays.asList(subs)));
	}

	protected Iterator<IDataObject> select(String sql, List<Object> subs)
			throws Exception {
		IDataSource ids = dbHandle();
		try {
			Iterator<IDataObject> itr = ids.executeQuery(sql, subs);
			ids.commit();
			return itr;
		} catch (Exception ex) {
			ids.rollback();
			throw ex;
		}
	}

	protected IDataObject getObject(String tblName, String primaryKey)
			throws Exception {
		IDataObject dbObj = null;
		IDataSource ids = dbHandle();
		try {
			dbObj = ids.getObject(tblName, primaryKey);
			ids.commit();
			return dbObj;
		} catch (Exception ex) {
			ids.rollback();
			throw ex;
		}
	}

	protected IDataObject getObject(String tblName, int primaryKey)
			throws Exception {
		IDataObject dbObj = null;
		IDataSource ids = dbHandle();
		try {
			dbObj = ids.getObject(tblName, Integer.valueOf(primaryKey));
			ids.commit();
			return dbObj;
		} catch (Exception ex) {
			ids.rollback();
			throw ex;
		}
	}

	/**
	 * @deprecated Use {@link #query(String, List)} instead
	 */
	@Deprecated
	protected int query(String sql) throws Exception {
		IDataSource ids = dbHandle();
		try {
			int iRet = ids.executeUpdate(sql);
			ids.commit();
			return iRet;
		} catch (Exception ex) {
			ids.rollback();
			throw ex;
		}
	}

	protected int query(String sql, List<Object> subs) throws Exception {
		IDataSource ids = dbHandle();
		try {
			int iRet = ids.executeUpdate(sql, subs);
			ids.commit();
			return iRet;
		} catch (Exception ex) {
			ids.rollback();
			throw ex;
		}
	}

	/**
	 * Decodes escapes made of '$' followed by a code character: 7 gives '$', 1 gives '!', 2 gives
	 * '|', 3 gives '^'. For example, "a$1b" tokenizes to "a", "$", "1b" and becomes "a!b". An
	 * unknown code such as "$9" throws inside the loop, so the argument comes back unchanged, as
	 * "$$" does. A lone trailing '$' is dropped.
	 */
	protected String unEscapeArg(String arg) {
		String sRet = "";
		boolean bFlag = false;
		if (mDltHash == null) {
			Map<String, String> dltHash = new ConcurrentHashMap<String, String>();
			dltHash.put("7", mDelimiter0);
			dltHash.put("1", mDelimiter1);
			dltHash.put("2", mDelimiter2);
			dltHash.put("3", mDelimiter3);
			mDltHash = dltHash;
		}
		try {
			// Returning delimiters as tokens lets the loop see each '$' and read the next token's
			// first character as the code.
			StringTokenizer stkn = new StringTokenizer(arg,
					mDelimiter0, true);
			while (stkn.hasMoreTokens()) {
				String token = stkn.nextToken();
				if (bFlag) {
					String delimiter = mDltHash.get(token.substring(0, 1));
					if (delimiter == null) {
						throw new Exception();
					}
					sRet += (delimiter + token.substring(1));
					bFlag = false;
				} else if (token.equals(mDelimiter0)) {
					bFlag = true;
				} else {
					sRet += token;
				}
			}
		} catch (Exception e) {
			log.info("unEscapeArg failed, arg=" + arg);
			sRet = arg;
		}

		return sRet;
	}
}
