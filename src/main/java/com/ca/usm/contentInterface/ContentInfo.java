/*
 * Holds the per-request context handed to plugins: the logged-in user and their tenant, locale and
 * time zone, plus the service provider tenant. initialize must run first, because getParameter
 * refuses every id until it has completed. After that, setParameter can override only the time
 * zone or locale. The service provider sits in static fields, so it is looked up once and shared
 * by all instances.
 */
package com.ca.usm.contentInterface;

import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;

import java.io.InvalidObjectException;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentInfo implements PluginContext {
	private static final Log log = LogFactory.getLog(ContentInfo.class);
	/**
	 * Ids accepted by getParameter; only CI_TIMEZONE and CI_LOCALE are accepted by setParameter.
	 */
	public static final int CI_TIMEZONE = 0;
	public static final int CI_LOCALE = 1;
	public static final int CI_USER = 2;
	public static final int CI_TENANT = 3;
	public static final int CI_SP = 4;

	public static final int CI_USER_ID = 5;
	public static final int CI_TENANT_ID = 6;
	public static final int CI_SP_ID = 7;

	private boolean m_isProcessedTimeZone = false;
	private boolean m_isProcessedLocale = false;
	private boolean m_isInitialized = false;

	private TimeZone m_sTz = null;
	private String m_locale = null;
	private LoggedInUser m_userObj = null;
	private Tenant m_tenantObj = null;

	private String m_userID = "";
	private String m_tenantID = "";

	/**
	 * Static: filled by the first initialize that succeeds in fetching the service provider, then
	 * reused by every later instance.
	 */
	private static String m_spID = "";
	private static Tenant m_spObj = null;

	/**
	 * A null user is allowed; user, tenant, locale and time zone then keep their defaults and only
	 * the service provider is loaded. Failures inside the process steps are logged rather than
	 * thrown.
	 */
	public void initialize(LoggedInUser usrObj)
			throws contentInitializeException {
		try {
			if (usrObj != null) {
				m_userObj = usrObj;
				m_userID = m_userObj.getUserID();
			}
			processTenant();
			processSP();
			processLocale();
			processTimeZone();

			m_isInitialized = true;
		} catch (Exception e) {
			throw new contentInitializeException(
					"Error in ContentInfo.initialize(): " + e.getMessage());
		}
	}

	public void setParameter(int type, Object obj)
			throws IllegalArgumentException, InvalidObjectException {
		switch (type) {
		case CI_TIMEZONE:
			// A wrong type raises ClassCastException here, which is reported as
			// InvalidObjectException.
			try {
				m_sTz = (TimeZone) obj;
			} catch (Exception e) {
				throw new InvalidObjectException("Invalid Object "
						+ obj.toString());
			}
			break;
		case CI_LOCALE:
			try {
				m_locale = (String) obj;
			} catch (Exception e) {
				throw new InvalidObjectException("Invalid Object "
						+ obj.toString());
			}
			break;
		default:
			throw new IllegalArgumentException("Parameter Type: " + type
					+ " not supported.");
		}
	}

	public Object getParameter(int type) throws IllegalArgumentException {
		if (!this.m_isInitialized) {
			throw new IllegalArgumentException(
					"Content Info class not initialized....");
		}
		switch (type) {
		case CI_TIMEZONE: {
			// Retried on each read while the user is absent or reading the zone failed, since the
			// flag is set only on success.
			if (!this.m_isProcessedTimeZone) {
				this.processTimeZone();
			}
			return m_sTz;
		}
		case CI_LOCALE: {
			if (!this.m_isProcessedLocale) {
				this.processLocale();
			}
			return m_locale;
		}
		case CI_USER:
			return m_userObj;
		case CI_TENANT:
			return m_tenantObj;
		case CI_SP:
			return m_spObj;
		case CI_USER_ID:
			return m_userID;
		case CI_TENANT_ID:
			return m_tenantID;
		case CI_SP_ID:
			return m_spID;
		default:
			throw new IllegalArgumentException("Parameter Type: " + type
					+ " not supported.");
		}
	}

	private void processLocale() {
		if (m_userObj != null) {
			try {
				m_locale = m_userObj.getLocale();
			} catch (Exception ignore) {
				log.trace("Unexpected exception", ignore);
			}
			m_isProcessedLocale = true;
		}
	}

	private void processTimeZone() {
		try {
			if (m_userObj != null) {
				m_sTz = m_userObj.getTimeZone();
				m_isProcessedTimeZone = true;
			}
		} catch (Exception ex) {
			log.error("CINFO0021", ex);
		}
	}

	private void processTenant() {
		if (m_userObj != null) {
			try {
				String domain = m_userObj.getLoggedInTenantID();
				m_tenantObj = m_userObj.getLoggedInTenant();
				// A missing tenant is treated as an error and logged, leaving the tenant null and
				// its id empty.
				if (m_tenantObj == null) {
					throw new Exception("Error retrieving tenant " + domain);
				}
				m_tenantID = m_tenantObj.getTenantID();
			} catch (Exception ex) {
				log.error("Error while retrieving the domain of the user..", ex);
			}
		}
	}

	private void processSP() {
		try {
			if (m_spObj != null)
				return;
			m_spObj = TenantHelper.getServiceProvider();
			m_spID = m_spObj.getTenantID();
		} catch (Exception ex) {
			log.error("Error while retrieving the domain of the user..", ex);
		}
	}
}
