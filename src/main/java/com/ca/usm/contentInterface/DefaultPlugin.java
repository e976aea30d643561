/*
 * Simpler plugin base that keeps its context in a plain field and reads the user, tenant, service
 * provider and time zone from it.
 */
package com.ca.usm.contentInterface;

import com.ca.usm.common.Tenant;
import com.ca.usm.user.LoggedInUser;

import java.util.TimeZone;

public class DefaultPlugin implements Plugin {
	private ContentInfo context;
	
	@Override
	public void setContext(PluginContext context) {
		this.context = (ContentInfo)context;
	}

	/**
	 * Does nothing, so the last context stays in place until the next setContext replaces it.
	 */
	@Override
	public void clearContext() {
		
	}

	/**
	 * Each getter throws IllegalArgumentException when the stored ContentInfo was never
	 * initialized.
	 */
	protected LoggedInUser getUser() {
		return ((LoggedInUser)context.getParameter(ContentInfo.CI_USER));
	}

	protected String getUserId() {
		return (String)context.getParameter(ContentInfo.CI_USER_ID);	
	}

	protected Tenant getTenant() {
		return (Tenant)context.getParameter(ContentInfo.CI_TENANT);	
	}

	protected String getTenantId() {
		return (String)context.getParameter(ContentInfo.CI_TENANT_ID);	
	}

	protected Tenant getServiceProvider() {
		return (Tenant)context.getParameter(ContentInfo.CI_SP);	
	}

	protected String getServiceProviderId() {
		return (String)context.getParameter(ContentInfo.CI_SP_ID);	
	}
	
	protected TimeZone getTimeZone() {
		return (TimeZone)context.getParameter(ContentInfo.CI_TIMEZONE);
	}
}
