package com.ca.usm.user;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Read-only view of a session's user: id, display name, tenant, roles, domain names, locale and
 * time zone, and serializable.
 */
public interface SessionUser extends Serializable {

    public String getUserID();

    public String getCommonName();
    public TimeZone getTimeZone();
    public List<String> getRoles();
    public Iterator<?> getDomainNames();
    public String getLoggedInTenantID();
    public String getLocale();
    public Locale getLocaleObject();
}
