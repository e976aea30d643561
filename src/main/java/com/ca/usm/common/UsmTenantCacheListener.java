package com.ca.usm.common;

import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.events.EventUtil;
import com.ca.usm.events.InterViewMessenger;
import com.ca.usm.system.cache.Cache;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Listener for updating/removing tenant cache on views
 * 
 *
 */
public class UsmTenantCacheListener implements MessageListener 
{	
	private static final Log log = LogFactory.getLog(UsmTenantCacheListener.class);
	private static final UsmTenantCacheListener INSTANCE = new UsmTenantCacheListener();
	private static final String USM_TENANT_CACHE_LISTENER = "usmTenantCacheListener";
	private static final String UPDATE_VIEW_TENANT_CACHE = "updateViewTenantCache";
	private static final String CLEAR_VIEW_TENANT_CACHE = "clearViewTenantCache";
	private static final String CLEAR_VIEW_SP_TENANT_CACHE = "clearViewSPTenantCache";
	
	private InterViewMessenger interViewMessenger;

	private UsmTenantCacheListener()
	{
		interViewMessenger = InterViewMessenger.getInstance();
		interViewMessenger.addListener(USM_TENANT_CACHE_LISTENER, this); 
	}

	/**
	 * provides a single instance of UsmTenantCacheListener for 
	 * receiving messages on other view
	 * 
	 * @return listener
	 */
	public synchronized static UsmTenantCacheListener getInstance() 
	{	
		return INSTANCE;	
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		throw new CloneNotSupportedException(); 
	}
	
	/**
	 * handle message from other view, on other view,
	 * request to update, delete or put into global tenant cache
	 */
	public void onMessage(Message message)
	{
		BytesMessage msg = (BytesMessage)message;
		if (msg == null)
		{
			return;
		}
		try 
		{
			String cacheType = msg.getStringProperty("cacheType");

			if (CLEAR_VIEW_SP_TENANT_CACHE.equals(cacheType))
				new UsmTenantDao().clearSPTenantCacheLocally();
			else 
			{
				if (CLEAR_VIEW_TENANT_CACHE.equals(cacheType))
				{
					String tenantId   = msg.getStringProperty("tenantId");
					Cache  tenantCache = TenantHelper.getTenantCache();
					if (tenantCache != null)
					{
						tenantCache.remove(tenantId);
					}
				}
				else
				if (UPDATE_VIEW_TENANT_CACHE.equals(cacheType))
				{
					String tenantId   = msg.getStringProperty("tenantId");
					String tenantName = msg.getStringProperty("tenantName");
					Cache  tenantCache = TenantHelper.getTenantCache();
					if (tenantCache != null)
					{
						tenantCache.put(tenantId, tenantName);
					}
				}
			}
		}
		catch(Exception e) 
		{
			log.error("Unable to refresh tenant cache on other views", e);
		}
	}
	
	/**
	 * send message to other views to remove SP tenant cache 
	 * from their global cache
	 */
	public void clearOtherViewSPTenantCache() 
	{
		try
		{
			BytesMessage msg = EventUtil.getGlobalMapMessage();
			if (msg != null)
			{
				msg.setStringProperty("cacheType", CLEAR_VIEW_SP_TENANT_CACHE);
			}
			interViewMessenger.routeMessage(USM_TENANT_CACHE_LISTENER, msg);
		}
		catch(Exception e)
		{
			log.error("Exception while clearing distributed SP Tenant cache", e);
		}
	}
	
	/**
	 * send messages to other views to remove specific tenant instance 
	 * from their global tenant cache
	 * @param tenantId 
	 */
	public void clearOtherViewTenantCache(String tenantId) 
	{
		try
		{
			BytesMessage msg = EventUtil.getGlobalMapMessage();
			if (msg != null)
			{
				msg.setStringProperty("cacheType", CLEAR_VIEW_TENANT_CACHE);
				msg.setStringProperty("tenantId", tenantId);
			}
			interViewMessenger.routeMessage(USM_TENANT_CACHE_LISTENER, msg);
		}
		catch(Exception e)
		{
			log.error("Exception while clearing distributed SP Tenant cache", e);
		}
	}
	
	/**
	 * send message to other views to update tenant cache with provided
	 * tenant info 
	 * @param tenantId 	  tenant id
	 * @param tenantName  tenant name
	 */
	public void updateOtherViewTenantCache(String tenantId, String tenantName) 
	{
		try
		{
			BytesMessage msg = EventUtil.getGlobalMapMessage();
			if (msg != null)
			{
				msg.setStringProperty("cacheType", UPDATE_VIEW_TENANT_CACHE);
				msg.setStringProperty("tenantId",   tenantId);
				msg.setStringProperty("tenantName", tenantName);
			}
			interViewMessenger.routeMessage(USM_TENANT_CACHE_LISTENER, msg);
		}
		catch(Exception e)
		{
			log.error("Exception while clearing distributed SP Tenant cache", e);
		}
	}
}
