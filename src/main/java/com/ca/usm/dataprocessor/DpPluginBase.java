/*
 * Shared helpers for data-processor plugins built on PluginBase. They parse and convert date
 * strings between the plugin's time zone and GMT, split strings while keeping empty fields,
 * zero-pad ids, build an SQL filter from the logged-in user's roles, and list the registered
 * databases. The string date converters all go through the four-argument convertDate. It uses GMT
 * when getTimeZone throws, and returns the input unchanged when conversion fails.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.common.UsmTenantDao;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.PluginBase;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public abstract class DpPluginBase extends PluginBase
{
	private static final Log log = LogFactory.getLog(DpPluginBase.class);



	/**
	 * An empty string yields null, and a null argument throws NullPointerException from length().
	 * The parsed value is read as local time in the plugin's time zone.
	 */
	protected Date parsewvDate(String strDate) throws Exception
	{
		if (strDate.length() == 0)
			return null;
		// Inputs of 11 characters or fewer are treated as date-only, so a value in MM/dd/yyyy form
		// gets midnight appended before parsing.
		if (strDate.length() <= 11)
			strDate += " 00:00:00";
		return DateTime.localToGmt(strDate, "MM/dd/yyyy HH:mm:ss", getTimeZone());
	}



	/**
	 * Same as parsewvDate, except the text is read as GMT rather than in the plugin's time zone.
	 */
	protected Date parsewvGMTDate(String strDate) throws Exception
	{
		if (strDate.length() == 0)
			return null;
		if (strDate.length() <= 11)
			strDate += " 00:00:00";
		return DateTime.localToGmt(strDate, "MM/dd/yyyy HH:mm:ss", TimeZone.getTimeZone("GMT"));
	}



	// Splits on the separator, keeping an empty entry between consecutive separators
	// and after a trailing separator.
	protected Iterator<String> split(String str, String sep)
	{
		Vector<String> vRet = new Vector<String>();
		boolean bFlag = false;
		// The separator is expected to be one character, because StringTokenizer returns
		// delimiters one character at a time. For example, "a,,b," gives a, "", b, "". A leading
		// separator produces no empty entry.
		StringTokenizer stkn = new StringTokenizer(str, sep, true);
		while (stkn.hasMoreTokens())
		{
			String token = stkn.nextToken();

			if (token.equals(sep))
			{
				if (bFlag)
					vRet.addElement("");
				bFlag = true;
			}
			else
			{
				vRet.addElement(token);
				bFlag = false;
			}
		}

		if (bFlag)
			vRet.addElement("");

		return vRet.iterator();
	}



	/**
	 * Left-pads to six characters, so 42 becomes "000042". Longer values are returned unchanged.
	 */
	protected String validId(int id) throws Exception
	{
		String retId = String.valueOf(id);
		for (int i = retId.length(); i < 6; ++i)
		{
			retId = "0" + retId;
		}
		return retId;
	}



	// Escapes single quotes for use inside an SQL string literal.
	private static String sqlQuote(Object value)
	{
		return String.valueOf(value).replace("'", "''");
	}



	protected String getAcl() throws Exception
	{
		try
		{
			List<?> vGroups = getUserObj().getLoggedInRoles();
			String sRet = null;

			// The checks run from the broadest role down, so the first match wins. An empty string
			// means no restriction.
			if (vGroups.contains("spadministrator"))
			{
				sRet = "";
			}
			else if (vGroups.contains("stadministrator"))
			{
				// Covers the tenant and its child tenants. A tenant T with children A and B yields
				// domain in ('T','A','B').
				sRet = "domain in ('" + sqlQuote(getTenantID()) + "'";
				Vector<String> vIds = new UsmTenantDao().getChildTenantIDs(getTenantObj().getTenantID());
				for (int i = 0; i < vIds.size(); ++i)
				{
					sRet += ",'" + sqlQuote(vIds.elementAt(i)) + "'";
				}
				sRet += ")";
			}
			else if (vGroups.contains("administrator"))
			{
				sRet = "domain='" + sqlQuote(getTenantID()) + "'";
			}
			else if (vGroups.contains("servicemanager"))
			{
				sRet = "user_id='" + sqlQuote(getUserID()) + "'";
			}
			else
			{
				// In standard SQL, comparing with = null is never true, so this filter matches no
				// rows.
				sRet = "user_id=null";
			}
			log.debug(sRet);
			return sRet;
		}
		catch (Exception e)
		{
			log.info("DPPIBASE031", e);
			throw e;
		}
	}



	protected String localToGmt(String sDateIn)
	{
		return convertDate(sDateIn, true);
	}

	protected String localToGmt(String sDateIn, String inFmt, String outFmt)
	{
		return convertDate(sDateIn, true, inFmt, outFmt);
	}

	protected String gmtToLocal(String sDateIn)
	{
		// Reverses the default localToGmt formats, reading yyyy/MM/dd as GMT and writing
		// MM/dd/yyyy local.
		return convertDate(sDateIn, false, "yyyy/MM/dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss");
	}

	protected String gmtToLocal(String sDateIn, String gmtFmt)
	{
		return convertDate(sDateIn, false, gmtFmt, "MM/dd/yyyy HH:mm:ss");
	}

	private String convertDate(String sDateIn, boolean bToGmt)
	{
		return convertDate(sDateIn, bToGmt, "MM/dd/yyyy HH:mm:ss", "yyyy/MM/dd HH:mm:ss");
	}

	private String convertDate(String sDateIn, boolean bToGmt, String inFmt, String outFmt)
	{
		// Empty input is returned as is, without any conversion.
		String sDateOut = sDateIn;
		if (sDateIn.length() > 0)
		{
			try
			{
				// Padding applies only when there is no space and the length is under 11.
				if ((sDateIn.trim().indexOf(" ") == -1) && (sDateIn.length() < 11))
				{
					sDateIn += " 00:00:00";
				}
				TimeZone tz = null;
				try
				{
					tz = getTimeZone();
				}
				catch (Exception e)
				{
					log.info("Cotent Time Zone is not set. Setting to GMT default...");
					tz = TimeZone.getTimeZone("GMT");
				}

				if (bToGmt)
				{
					sDateOut = DateTime.localToGmt(sDateIn, inFmt, tz, outFmt, Locale.ENGLISH);
				}
				else
				{
					// Going from GMT to local parses the text as GMT and then formats it in the
					// target zone.
					CADate gmtDate = new CADate(sDateIn, inFmt, CADate.GMT, Locale.ENGLISH);
					sDateOut = gmtDate.toString(outFmt, tz);
				}
			}
			catch (Exception e)
			{
				log.error("Error, convert date failed. " + e.getMessage() + ", return original string", e);
				// The value returned here may already carry the appended " 00:00:00".
				sDateOut = sDateIn;
			}
		}
		return sDateOut;
	}



	protected String getGmtTime() throws Exception
	{
		// Takes the current moment as a GMT calendar and renders it as a query expression for the
		// plugin's database.
		return dbHandle().getQueryExpr(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
	}



	protected String convertDbId(String icdbid)
	{
		return icdbid.equals("mdb") ? "mdb" : icdbid;
	}



	// Returns the mdb entry plus all registered databases except the internal system ones.
	public Vector<DBObject> getDbList() throws Exception
	{
		Vector<DBObject> list = new Vector<DBObject>();
		// A synthetic mdb entry with status 1 is always placed first.
		DBObject icdb = new DBObject("usm_db");
		icdb.put("db_id", "mdb");
		icdb.put("status", 1);
		list.addElement(icdb);

		CommonDB db = null;
		try
		{
			db = CommonDB.getDB();
			String query = "select db_id, status from usm_db";
			Iterator<?> itr = db.executeQuery(query);
			while (itr.hasNext())
			{
				DBObject obj = (DBObject) itr.next();
				// The id is trimmed so that padded values still match the excluded system database
				// names.
				String dbid = obj.getString("db_id").trim();

				if (dbid.equals("billingdb"))
				{
					continue;
				}
				if (dbid.equals("commondb"))
				{
					continue;
				}
				if (dbid.equals("commondb_rmi"))
				{
					continue;
				}
				if (dbid.equals("sladb"))
				{
					continue;
				}
				if (dbid.equals("smdb"))
				{
					continue;
				}
				if (dbid.equals("workflowdb"))
				{
					continue;
				}

				list.addElement(obj);
			}
			itr = null;
		}
		catch (Exception e)
		{
			// On failure the error is logged, and the list gathered so far is still returned.
			if (db != null)
			{
				db.rollback();
			}
			log.error("DPPIBASE041", e);
		}
		finally
		{
			if (db != null)
			{
				// Runs whether or not the query succeeded, provided getDB returned a handle.
				CommonDB.freeDB();
			}
		}
		return list;
	}
}
