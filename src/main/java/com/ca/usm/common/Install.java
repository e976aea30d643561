/*
 * Records and queries product registrations in the ca_application_registration table, both for
 * callers inside the application and from a command-line entry point. Most queries first translate
 * a short product code through m_productNum into the numeric value stored in the product_code
 * column. Each database method borrows a connection with CommonDB.getDB(), rolls back and logs on
 * error, and releases the connection with CommonDB.freeDB() in a finally block. Three static
 * caches keep installed-state and install-count answers for the life of the class, and
 * createInstall and deleteInstall write to one of them. main parses -m, -h, -p, -n, -v, -d, -t and
 * -r flags, dispatches to createInstall, deleteInstall or getPropertyValue, and exits with
 * RC_SUCCESS or RC_FAILED.
 */
package com.ca.usm.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.user.security.authentication.EiamConnectionManager;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps track of the various Service Delivery Products that get installed,
 * using the application registration table.
 */

public class Install {
	private static final Log log = LogFactory.getLog(Install.class);

	/**
	 * MDRB Table names
	 */

	/** CA_APPLICATION_REGISTRATION TABLE_NAME */
	public static final String TBL_INSTALL = "ca_application_registration";

	/** Version read from the registration table */
	private String version = null;

	/**
	 * Product Code Definitions The various product codes used by the new
	 * Service Delivery Suite The product code begin with US which stands for
	 * Unicenter Service.
	 */
	/** Product Code for Service View */
	public static final String PC_VIEW = "USV";
	/** Product Code for Service Accounting */
	public static final String PC_ACCOUNTING = "USA";
	/** Product Code for Service Catalog */
	public static final String PC_CATALOG = "USC";
	/** Product Code for Service Fulfillment */

	public static final String PC_FULFILLMENT = "USF";

	/**
	 * Common Field Names. These fields are common to all tables related to
	 * installation registration DB tables. The field names are as follows:
	 * 
	 */

	/** Host ID */
	protected static final String FLD_HOST_ID = "host_id";
	/** Product Code */
	protected static final String FLD_PRODUCT_CODE = "product_code";

	/** Name of the parameter for installation. e.g. setup_location */
	protected static final String FLD_NAME = "name";

	/**
	 * Value of the parameter for installation.
	 */
	protected static final String FLD_VALUE = "value";

	/**
	 * This is the data type of the value. Valid types are: 0=String,
	 * 1=Integer, 2=Float, 3=Date, 4=Decimal, 5=Double, 6=Binary
	 */
	protected static final String FLD_DATA_TYPE = "data_type";

	/*
	 * Formal return codes used for external Install script.
	 */
	/** Return code if successful */
	public static final int RC_SUCCESS = 0;

	/** Return Code if failure occurs. * */
	public static final int RC_FAILED = 1;

	/**
	 * Keyed by short product code. isProductInstalled stores only true results, createInstall
	 * stores true and deleteInstall stores false. Any stored value, true or false, is returned by
	 * isProductInstalled without a query.
	 */
	private static Map<String, Boolean> m_cacheProduct = new ConcurrentHashMap<String, Boolean>(
			4);

	/**
	 * Only true results of isProductMenuInstalled are stored here, and nothing in this class
	 * removes an entry, so a product seen once stays reported as having its menu installed.
	 */
	private static Map<String, Boolean> m_cacheProductMenu = new ConcurrentHashMap<String, Boolean>(
			4);

	/**
	 * Filled only by getInstallCount when a row is found. createInstall and deleteInstall change
	 * install_count in the table without touching this map.
	 */
	private static Map<String, Integer> m_cacheProductInstalledCount = new ConcurrentHashMap<String, Integer>(
			4);

	/**
	 * Short product code to product number in string form, as bound to the product_code column. A
	 * code outside the four keys gives null here.
	 */
	private static Map<String, String> m_productNum = new ConcurrentHashMap<String, String>(
			4);

	/**
	 * Product names written to the product_name column when createInstall inserts a first row for
	 * a product.
	 */
	public static final Map<String, String> m_productNames = new ConcurrentHashMap<String, String>(
			4);

	/**
	 * Only the presence of a row matters to isProductMenuInstalled, so the selected column is not
	 * read.
	 */
	private static final String FIND_PRODUCT_VERSION_SQL1 = "select distinct product_code from ca_application_registration where product_code = ?";

	private static final String IS_PRODUCT_INSTALLED_SQL = "select product_code from ca_application_registration where product_code = ?";
	/**
	 * Same existence check as above, narrowed to one major and minor version.
	 */
	private static final String IS_PRODUCT_INSTALLED_VERSION_SQL = "select product_code from ca_application_registration where product_code = ? and major_version=? and minor_version=?";

	/**
	 * Used with UPDATE_INSTALL_COUNT_SQL as a read, commit, then write sequence in createInstall
	 * and deleteInstall, keyed by product number and version.
	 */
	private static final String GET_INSTALL_COUNT_SQL = "select install_count from ca_application_registration where product_code=? and major_version=? and minor_version=?";
	private static final String UPDATE_INSTALL_COUNT_SQL = "update ca_application_registration set install_count=? where product_code=? and major_version=? and minor_version=?";

	/**
	 * Product numbers stored through m_productNum. Each one is converted with String.valueOf
	 * before it is bound as a parameter.
	 */
	public static final int PRODUCT_CODE_CATALOG = 2007;
	public static final int PRODUCT_CODE_FULFILLMENT = 2009;
	public static final int PRODUCT_CODE_VIEW = 2012;
	public static final int PRODUCT_CODE_ACCOUNTING = 2008;

	static {
		// Both maps get the same four keys at class load, so a product code that has a name also
		// has a number, and the reverse.
		m_productNames.put(PC_VIEW, "Service View");
		m_productNames.put(PC_CATALOG, "CA Service Catalog");
		m_productNames.put(PC_ACCOUNTING, "CA Service Accounting");
		m_productNames.put(PC_FULFILLMENT, "Service Fulfillment");
		m_productNum.put(Install.PC_VIEW, String.valueOf(PRODUCT_CODE_VIEW));
		m_productNum.put(Install.PC_CATALOG,
				String.valueOf(PRODUCT_CODE_CATALOG));
		m_productNum.put(Install.PC_ACCOUNTING,
				String.valueOf(PRODUCT_CODE_ACCOUNTING));
		m_productNum.put(Install.PC_FULFILLMENT,
				String.valueOf(PRODUCT_CODE_FULFILLMENT));

	}

	/**
	 * Holds the "major.minor" text set by getInstall. It stays null on an instance that setValue
	 * has not touched.
	 */
	public String getValue() {
		return version;
	}

	private void setValue(String version) {
		this.version = version;
	}

	public static String getProductName(String prodCode) {
		return m_productNames.get(prodCode);
	}

	public String getHostName() {
		return Util.getHostName();
	}

	/**
	 * Builds an ordered, duplicate-free set: the local host first, then the host of the
	 * EiamConnectionManager instance, then the configured database host. If two of these are the
	 * same string, the later one is dropped and the first keeps its position.
	 */
	public static Set<String> getHosts(String productCode, String version) {
		LinkedHashSet<String> hosts = new LinkedHashSet<String>();
		hosts.add(Util.getHostName());

		/** Host of the EIAM connection **/
		hosts.add(EiamConnectionManager.getInstance().getHost());

		/** Host of the configured DB source **/
		hosts.add(DBSource.getDBHostname());
		return hosts;
	}

	/**
	 * Matches product_code against the argument as given, with no m_productNum translation. A
	 * failed query is logged and rolled back, and an empty iterator is returned, so callers never
	 * receive null.
	 */
	public static Iterator<?> getInstalls(String productCode) {

		Iterator<?> installObjs = null;
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			installObjs = db.queryObjects(TBL_INSTALL, FLD_PRODUCT_CODE + "=?",
					Arrays.asList((Object) productCode));
		} catch (Exception ex) {
			log.error("INST0000", ex);
			if (db != null) {
				db.rollback();
			}
		} finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
		if (installObjs == null) {
			// Return an empty iterator
			installObjs = new Vector<Object>(1).iterator();
		}
		return installObjs;
	}

	/**
	 * Gets the table entry from the installation registration database for
	 * a given host ID, product code, and name.
	 * 
	 * @param hostID
	 *            The host id.
	 * @param productCode
	 *            The product code.
	 * @param name
	 *            The name field.
	 * @return An installation object is Found otherwise null.
	 */
	public static Install getInstall(int hostID, String productCode, String name) {
		Install installObj = null;
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			// Only the first matching row is used. Its major_version and minor_version are joined
			// with a dot, so 11 and 3 give "11.3". When no row matches, null is returned.
			Iterator<?> itr = db.queryObjects(TBL_INSTALL, FLD_HOST_ID
					+ "=? and " + FLD_PRODUCT_CODE + "=? and " + FLD_NAME
					+ "=?", Arrays.asList((Object) new Integer(hostID),
					productCode, name));

			if (itr.hasNext()) {
				DBObject dBObject = (DBObject) itr.next();
				installObj = new Install();
				installObj.setValue(dBObject.get("major_version") + "."
						+ dBObject.get("minor_version"));
			}
		} catch (Exception ex) {
			log.error("INST0000", ex);
			if (db != null) {
				db.rollback();
			}
		}

		finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
		return installObj;
	}

	/**
	 * Matches only on the product number mapped from productCode. The first row returned supplies
	 * the "major.minor" value. The result is null when no row matches, when the query fails, or
	 * when the code has no mapping.
	 */
	public static Install getInstall(String hostName, String productCode,
			String name) {
		Install installObj = null;
		CommonDB db = null;
		try {
			StringBuffer whereSql = new StringBuffer();
			db = CommonDB.getDB();

			List<Object> subs = new ArrayList<Object>();

			whereSql.append(FLD_PRODUCT_CODE + "=?");
			subs.add(m_productNum.get(productCode));

			Iterator<?> itr = db.queryObjects(TBL_INSTALL, whereSql.toString(),
					subs);

			if (itr.hasNext()) {
				DBObject dBObject = (DBObject) itr.next();

				String value = dBObject.get("major_version") + "."
						+ dBObject.get("minor_version");
				installObj = new Install();
				installObj.setValue(value);
			}
		} catch (Exception ex) {
			log.error("INST0000", ex);
			if (db != null) {
				db.rollback();
			}
		}

		finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
		return installObj;
	}

	/**
	 * This method determines if the menu for a specific product is installed or
	 * not.
	 * 
	 * @param productCode
	 *            The product to test.
	 * @return True if product is installed. False otherwise.
	 */
	public static boolean isProductMenuInstalled(String productCode) {

		Boolean productInstalled = m_cacheProductMenu.get(productCode);
		if (null != productInstalled)
			return productInstalled;

		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Iterator<IDataObject> itr = db.executeQuery(
					FIND_PRODUCT_VERSION_SQL1,
					Arrays.asList((Object) (m_productNum.get(productCode))));
			// A hit is cached. A miss or an exception returns false without caching, so that
			// product is queried again on the next call.
			if (itr.hasNext()) {
				m_cacheProductMenu.put(productCode, true);
				productInstalled = true;
			} else {
				productInstalled = false;
			}

		} catch (Exception ex) {
			log.error("INST0000", ex);
			productInstalled = false;
		} finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
		return productInstalled;
	}

	/**
	 * This method will determine if a product is installed or not.
	 * 
	 * @param productCode
	 *            The product to test.
	 * @return True if product is installed. False otherwise.
	 */
	public static boolean isProductInstalled(String productCode) {

		// A cached false can come only from deleteInstall, because this method caches hits alone.
		Boolean productInstalled = m_cacheProduct.get(productCode);
		if (null != productInstalled)
			return productInstalled;

		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Iterator<?> itr = db.executeQuery(IS_PRODUCT_INSTALLED_SQL,
					m_productNum.get(productCode));
			if (itr.hasNext()) {
				productInstalled = true;
				m_cacheProduct.put(productCode, true);
			} else {
				productInstalled = false;
			}
		} catch (Exception e) {
			log.error("INST0003", e);
			productInstalled = false;
		} finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
		return productInstalled;
	}

	/**
	 * This method will determine if a product is installed or not.
	 * 
	 * @param productCode
	 *            The product to test.
	 * @return True if product is installed. False otherwise.
	 */
	public static boolean isProductInstalled(String productCode,
			int majorVersion, int minorVersion) {

		// The cache is keyed by product code alone. An entry recorded for any version, or by
		// createInstall or deleteInstall, answers here before majorVersion and minorVersion are
		// checked.
		Boolean productInstalled = m_cacheProduct.get(productCode);
		if (null != productInstalled)
			return productInstalled;

		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			Iterator<?> itr = db.executeQuery(IS_PRODUCT_INSTALLED_VERSION_SQL,
					m_productNum.get(productCode), majorVersion, minorVersion);
			if (itr.hasNext()) {
				productInstalled = true;
				m_cacheProduct.put(productCode, true);
			} else {
				productInstalled = false;
			}
		} catch (Exception e) {
			log.error("INST0003", e);
			productInstalled = false;
		} finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}
			}
		}
		return productInstalled;
	}

	/**
	 * Creates an Install entry in the installation database.
	 * 
	 * @param hostName
	 * @param productCode
	 * @param name
	 * @param value
	 * @param dataType
	 * @throws Exception
	 */
	public static void createInstall(String hostName, int portNo,
			String productCode, String name, String value, int dataType,
			String hostTypeID, String release) throws Exception {
		CommonDB db = null;
		try {
			log.debug("In createInstall hostName:" + hostName
					+ ", productCode:" + productCode + ", name:" + name
					+ ", value:" + value + ", dataType:" + dataType
					+ ", hostTypeID:" + hostTypeID);

			db = CommonDB.getDB();

			log.debug("Registering in ca_application_registration");

			// Without a release, or with one that has no dot, the version stays 11.0. Otherwise
			// the text before the first dot is the major and everything after it is the minor, so
			// "12.5" gives 12 and 5. "12.5.1" leaves "5.1" for the minor, and parseInt throws; the
			// exception is logged, rolled back and rethrown.
			int majorVer = 11;
			int minorVer = 0;
			int i = -1; // Find the dot in 11.3
			if (release != null) {
				i = release.indexOf(".");
			}
			if (i > -1) {
				majorVer = Integer.parseInt(release.substring(0, i));
				minorVer = Integer.parseInt(release.substring(i + 1));
			}

			SystemInstall sysInstall = SystemInstall.getSystemInstall();
			String pNum = m_productNum.get(productCode);

			// Built from the http scheme, the given host and port, and the servlet name from
			// SystemInstall. It is stored in product_specific_data only when a first row is
			// inserted.
			String productURL = "http://" + hostName + ":" + portNo + "/"
					+ sysInstall.getServletName();
			String description = "CA Service Delivery Products";
			int installCount = 0;

			// Only the name is_installed (in any case) with a mapped product code writes to the
			// table. Any other combination just logs and leaves the cache unchanged.
			if (name.equalsIgnoreCase("is_installed") && pNum != null) {
				Iterator<?> itr = db.executeQuery(GET_INSTALL_COUNT_SQL,
						pNum, majorVer, minorVer);

				/** If there is no release data = release does not exist. **/
				boolean productInstalledOnce = false;
				if (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					// Only the first matching row is read, with 0 passed as the default for
					// install_count.
					installCount = obj.getInteger("install_count", 0);
					log.debug("Product was previously installed install count is:"
							+ installCount);
					productInstalledOnce = true;
				}
				itr = null;

				// Ends the read before the insert or update is issued.
				db.commit();

				// Increment the Install Count;
				installCount++;

				// A first registration inserts a row with count 1. A later registration of the
				// same product and version rewrites the count, so 2 becomes 3.
				if (productInstalledOnce) {

					// Update the Install Count information
					db.executeUpdate(UPDATE_INSTALL_COUNT_SQL, Arrays
							.asList(
									(Object) installCount, pNum, majorVer,
									minorVer));

				} else {
					// Install the Table the first time.
					String pName = m_productNames.get(productCode);

					if (pName == null) {
						pName = "";
					}
					String insertSQL = "insert into "
							+ TBL_INSTALL
							+ "  (product_code,major_version,minor_version,install_count,product_name,product_specific_data,description) "
							+ " values (?,?,?,?,?,?,?)";
					db.executeUpdate(insertSQL, Arrays.asList(
							(Object) pNum, majorVer, minorVer, installCount,
							pName, productURL, description));
				}

				db.commit();

				// Set only after the second commit succeeds, so a failed insert or update never
				// marks the product installed.
				m_cacheProduct.put(productCode, true);
			} else {
				// Generate a Warning Error Message so that we know about it
				log
						.info("Warning: Product number not found for: "
								+ productCode
								+ " unable to register with MDB");
			}
		} catch (Exception ex) {
			log.error("INST0000", ex);
			if (db != null) {
				db.rollback();
			}

			// Rethrown after rollback, so callers such as main see the failure and set RC_FAILED.
			throw ex;
		} finally {
			if (null != db) {
				try {
					// Commit also runs on the error path, after the rollback and before the
					// connection is freed. A failure here is only logged.
					db.commit();
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
	}

	/**
	 * Removes every row for the product whose version differs from major.minor, keeping only rows
	 * that match it exactly. Returns the count reported by executeUpdate. Errors are logged,
	 * rolled back and rethrown.
	 */
	public static int cleanPriorRegistrationEntries(int major, int minor,
			String productCode) throws Exception {
		CommonDB db = null;

		int noOfRowDel = 0;

		try {
			log.debug("Cleaning the old registration entires");
			db = CommonDB.getDB();
			// Major is bound twice. With 12.5, rows for 11.0 fail the first test on major and are
			// deleted, rows for 12.4 fail the minor test and are deleted, and rows for 12.5 are
			// kept.
			String sql = "delete from ca_application_registration where product_code = ? and "
					+ "(major_version <> ? or (major_version = ? and minor_version <> ?))";
			List<Object> subs = new ArrayList<Object>();

			subs.add(m_productNum.get(productCode));
			subs.add(major);
			subs.add(major);
			subs.add(minor);
			noOfRowDel = db.executeUpdate(sql, subs);
			log.debug("No. of registration entries removed :" + noOfRowDel);
		}

		catch (Exception e) {
			log.error("Exception raised cleaning the old entries", e);
			if (db != null) {
				db.rollback();
			}
			throw e;
		} finally {
			if (null != db) {
				try {
					db.commit();
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
		return noOfRowDel;
	}

	/**
	 * Uses the same version filter as cleanPriorRegistrationEntries but returns the rows instead
	 * of deleting them. The list is empty, never null, when nothing matches, and errors are
	 * rethrown after rollback.
	 */
	public static List<DBObject> findPriorRegistrationEntries(int major,
			int minor, String productCode) throws Exception {
		CommonDB db = null;
		List<DBObject> dbObj = new ArrayList<DBObject>();
		try {
			log.debug("Reading prior registration entires");
			db = CommonDB.getDB();
			String sql = "select * from ca_application_registration where product_code = ? and "
					+ "(major_version <> ? or (major_version = ? and minor_version <> ?))";
			List<Object> subs = new ArrayList<Object>();

			subs.add(m_productNum.get(productCode));
			subs.add(major);
			subs.add(major);
			subs.add(minor);
			Iterator<IDataObject> rows = db.executeQuery(sql, subs);
			while (rows.hasNext()) {
				DBObject obj = (DBObject) rows.next();
				dbObj.add(obj);
			}
			log.debug("No of prioir entries:" + dbObj.size());
		}

		catch (Exception e) {
			log.error("Exception raised cleaning the old entries", e);
			if (db != null) {
				db.rollback();
			}
			throw e;
		} finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}

			}
		}
		return dbObj;
	}

	/**
	 * Deletes the install object with the hostname, productcode and name
	 * 
	 * @param hostName
	 * @param productCode
	 * @param name
	 * @throws Exception
	 */
	public static void deleteInstall(String hostName, String productCode,
			String name, String release) throws Exception {
		CommonDB db = null;
		try {
			log.debug("In deleteInstall hostName:" + hostName
					+ ", productCode:" + productCode + ", name:" + name);

			db = CommonDB.getDB();

			// Delete all entries for the product code

			String whereSql = "";
			List<Object> subs = new ArrayList<Object>();

			whereSql = FLD_PRODUCT_CODE + "=?";
			// This delete binds productCode as given, not the mapped product number, and is
			// committed before the counter logic below runs.
			subs.add(productCode);

			String releaseSQL = "delete from " + TBL_INSTALL + " where "
					+ whereSql;

			db.executeUpdate(releaseSQL, subs);

			// Commit all changes up till now
			db.commit();

			log.debug("Unregistering from ca_application_registration");

			// A dotted release replaces both parts. Without a dot, the whole string becomes the
			// major and the minor stays 5, so "13" gives 13.5. A null release reaches parseInt in
			// the else branch and throws.
			int majorVer = 12;
			int minorVer = 5;
			int i = -1; // Find the dot in 11.3
			if (release != null) {
				i = release.indexOf(".");
			}
			if (i > -1) {
				majorVer = Integer.parseInt(release.substring(0, i));
				minorVer = Integer.parseInt(release.substring(i + 1));
			} else {
				// If no minor version use the major version only
				majorVer = Integer.parseInt(release);
			}

			String pNum = m_productNum.get(productCode);
			if (name.equalsIgnoreCase("is_installed") && pNum != null) {

				int installCount = 0;
				// When no row matches, installCount stays 0.
				Iterator<?> itr = db.executeQuery(GET_INSTALL_COUNT_SQL,
						pNum, majorVer, minorVer);

				if (itr.hasNext()) {
					DBObject obj = (DBObject) itr.next();
					installCount = obj.getInteger("install_count", 0);
					log.debug("Install count is:" + installCount);

				}

				itr = null;

				db.commit();

				// Do nothing if the Install Count is 0 or less;
				if (--installCount > -1) {
					// Update the Install Count
					db.executeUpdate(UPDATE_INSTALL_COUNT_SQL, Arrays.asList(
							(Object) installCount, pNum, majorVer, minorVer));

					db.commit();
				}

				// Set to false whatever count remains, so later isProductInstalled(productCode)
				// calls return false from the cache without a query.
				m_cacheProduct.put(productCode, false);
			}
		} catch (Exception ex) {
			log.error("INST0000", ex);
			if (db != null) {
				db.rollback();
			}
			throw ex;
		} finally {
			if (null != db) {
				try {
					db.commit();
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}
			}
		}
	} // deleteInstall

	/**
	 * Gives the local host name when getInstalls finds at least one row for productCode, otherwise
	 * null.
	 */
	private static String getHostNameByProductCode(String productCode) {
		String hostName = null;
		Iterator<?> itr = getInstalls(productCode);
		if (itr.hasNext()) {
			// The row is not used; the local host name comes from Util.
			itr.next();
			hostName = Util.getHostName();
		}
		return hostName;
	}

	/**
	 * Serves the G mode of main. The name "hostname" (any case) reports where the product is
	 * registered; any other name reads the version through getInstall. A host argument spelled
	 * "null" in any case becomes a real null. The result, or "" when nothing is found, is written
	 * to buffer.txt.
	 */
	private static void getPropertyValue(String hostName, String productCode,
			String name) {
		String value = "";
		log.debug("In getPropertyValue, hostName:" + hostName
				+ ", productCode:" + productCode + ", name:" + name);

		if (name.toLowerCase().equals("hostname")) {
			value = getHostNameByProductCode(productCode);
			if (value == null) {
				log.info("No Host Found for product:" + productCode);
			}
		}

		else {
			if (hostName.toLowerCase().equals("null")) {
				hostName = null;
			}
			Install instObj = getInstall(hostName, productCode, name);

			value = (instObj != null) ? instObj.getValue() : null;

		}
		if (value == null) {
			value = "";
		}
		writeToFile(value);
	}

	/**
	 * Returns RC_SUCCESS or RC_FAILED. Any earlier buffer.txt is replaced.
	 */
	private static int writeToFile(String str) {
		int rc = RC_SUCCESS;
		try {
			// Without the usm.home property the path becomes the separator followed by buffer.txt,
			// which places the file at the root of the file system.
			String usmHome = System.getProperty("usm.home");
			if (usmHome == null) {
				usmHome = "";
			}

			String fileName = usmHome + File.separator + "buffer.txt";
			File file = new File(fileName);
			// Deletes any earlier file first, so the result holds only this call's value.
			if (file.exists()) {
				file.delete();

			}
			log.debug("Writing output to file:" + fileName);

			log.debug("Writing contents:" + str);

			FileOutputStream fout = new FileOutputStream(file);
			try {
				// Encodes with the platform default charset. The finally block closes the stream
				// even if the write fails.
				fout.write(str.getBytes());
			} finally {
				fout.close();
			}
		} catch (Exception ex) {
			log.error("INST0000", ex);
			rc = RC_FAILED;
		}
		return rc;
	}

	/**
	 * Every line goes to the debug level, so the usage text appears only when debug logging is
	 * enabled.
	 */
	private static void printSyntax() {
		log.debug("");
		log.debug("Valid parameters...");
		log
				.debug("Syntax: Install -mMode -hHostName -pProductCode -nName -vValue -dDataType -tHostTypeID [-rRelease]");
		log.debug("Where:");
		log
				.debug("-m=Mode the valid modes are: C for Create, D for delete, G=Get the property sepcified in the -n option ");
		log.debug("HostName: Is the host name where the product is installed");
		log.debug("Product Code:");
		log.debug("\tUSV=Unicenter Service View");
		log.debug("\tUSC=Unicenter Service Catalog");
		log.debug("\tUSA=Unicenter Service Accounting");
		log.debug("\tUSM=Unicenter Service Meter");
		log.debug("\tUSF=Unicenter Service Fulfillment");
		log.debug("\tUSS-BA=Unicenter Service Metric Analysis");
		log.debug("\tUSS-AD=Unicenter Service Assure");
		log.debug("\tEIAM=Embedded Identity and Access Management");
		log.debug("\tINGRES=INGRES");
		log.debug("Name: Field name for the installation parameter");
		log.debug("Value: Field value for the installation parameter");
		log
				.debug("Data Type: The data type of the value field. The various data types are:");
		log
				.debug("\t0=String, 1=Integer, 2=Float, 3=Date, 4=Decimal, 5=Double, 6=Binary");
		log.debug("HostTypeID:");
		log
				.debug("\t0=Unknown, 1=Windows 2000,2=Windows NT,3=Windows 2003,4=Windows XP, 5=AIX, 6=HPUX,7=Linux");
		log
				.debug("\t8=Solaris, 9=Router, 10=Bay Router, 11=Cisco Router, 12=Switch, 13=Cisco Switch");
		log.debug("-r Product Release");
		log.debug("When mode is 'H' allows you to fetch the hostname of where a product is installed");
		log.debug("-hnull");
		log.debug("-p product Code ");
		log.debug("");
		log.debug("e.g.");
		log
				.debug("Install -mC -hlab01 -pUSC -nis_installed -v1 -d1 -t1 -r11.0");
		log.debug("");
		log.debug("Install -mD -hlab01 -pUSC -n__ALL__");
		log.debug("");
		log.debug("Install -mG -hnull -pUSC -nhostname");
		log.debug("");
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		CommonDB db = null;
		int rc = RC_SUCCESS;
		try {
			log.debug("In Install Object");

			String mode = "";
			String hostName = null;
			String productCode = null;
			String name = null;
			String value = null;
			int dataType = 0;
			String hostTypeID = "";
			// Used when no -r flag is given.
			String release = "11.0";

			// Each argument is a flag glued to its value, so -pUSC sets productCode to "USC".
			// Unrecognised arguments are ignored, a repeated flag keeps its last value, and a
			// non-numeric -d value throws here.
			for (int i = 0; i < args.length; i++) {

				String arg = args[i];
				if (arg.startsWith("-m")) {
					mode = arg.substring(2);
				} else if (arg.startsWith("-h")) {
					hostName = arg.substring(2);
				} else if (arg.startsWith("-p")) {
					productCode = arg.substring(2);
				} else if (arg.startsWith("-n")) {
					name = arg.substring(2);
				} else if (arg.startsWith("-v")) {
					value = arg.substring(2);
				} else if (arg.startsWith("-d")) {
					dataType = Integer.parseInt(arg.substring(2));
				} else if (arg.startsWith("-t")) {
					hostTypeID = arg.substring(2);
				} else if (arg.startsWith("-r")) {
					release = arg.substring(2);
				}
			}

			// Host, product and name are required in every mode. For G mode, -hnull stands for no
			// host.
			if ((mode == null) || (hostName == null) || (productCode == null)
					|| (name == null)) {
				throw new Exception("Invalid Arguments");
			}

			// Addtitional Checking
			if ((mode.toLowerCase().startsWith("c"))) {
				if (value == null) {
					throw new Exception("Invalid Arguments");
				}
			}

			db = CommonDB.getDB();

			log.debug("Mode=" + mode);
			mode = mode.toLowerCase();
			// Only the first letter of the mode counts, compared in lower case, so -mCreate also
			// creates. The port passed to createInstall is always 8080.
			if (mode.startsWith("c")) {
				createInstall(hostName, 8080, productCode, name, value,
						dataType, hostTypeID, release);
			} else if (mode.startsWith("d")) {
				deleteInstall(hostName, productCode, name, release);
			} else if (mode.startsWith("g")) {

				getPropertyValue(hostName, productCode, name);
			} else {
				throw new Exception("Invalid Argument value for mode:" + mode);
			}
			db.commit();

		} catch (Exception e) {
			rc = RC_FAILED;
			e.printStackTrace();

			if (db != null) {
				db.rollback();
			}
			// Any failure, including bad arguments, prints the usage text after rollback.
			printSyntax();
		} finally {
			try {
				db.commit();
			} catch (Exception e) {
				log.error("Error while trying to commit database ", e);
			}
			CommonDB.freeDB();
		}

		log.debug("Done Install Object");
		// The process exit status carries the result to the calling install script.
		if (rc == RC_FAILED) {
			System.exit(RC_FAILED);
		}
		System.exit(RC_SUCCESS);

	}

	/**
	 * Returns the install count of a product, cached after the first lookup.
	 * 
	 * @param productCode
	 *            The product code.
	 * @return The install count, or 0 if not found.
	 */
	public static int getInstallCount(String productCode) {

		// A count is cached only when a row exists. A missing row or a failed query returns 0
		// without caching. The query has no version filter, so the first row returned for the
		// product supplies the count.
		Integer productInstalledCount = m_cacheProductInstalledCount
				.get(productCode);
		if (null != productInstalledCount)
			return productInstalledCount;

		int installCount = 0;
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			String pNum = m_productNum.get(productCode);
			Iterator<?> itr = db.executeQuery(
					"select install_count from ca_application_registration where product_code=?",
					pNum);
			if (itr.hasNext()) {
				DBObject obj = (DBObject) itr.next();
				installCount = obj.getInteger("install_count", 0);
				m_cacheProductInstalledCount.put(productCode, installCount);
			}
			itr = null;
		} catch (Exception e) {
			log.error("INST0003", e);
		} finally {
			if (null != db) {
				try {
					CommonDB.freeDB();
				} catch (Exception e) {
					log.error("Error while trying to commit database ", e);
				}
			}
		}
		return installCount;
	}

}
