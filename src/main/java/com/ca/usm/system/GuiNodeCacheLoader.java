package com.ca.usm.system;

import com.ca.eiam.SafeAttr;
import com.ca.eiam.SafeAuthorizationException;
import com.ca.eiam.SafeAuthorizationResult;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.user.security.EIAMUtil;
import com.ca.usm.user.security.EiamPermission;
import com.ca.usm.user.security.IPermission;
import com.ca.usm.user.security.authentication.EiamAuthHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Fills "guinode.cache" with each role's EEM permission on every usm_guinode and usm_launchpad
 * row, then releases the latch.
 */
public class GuiNodeCacheLoader implements Runnable 
{
	private CountDownLatch latch;
	private static final Log log = LogFactory.getLog(GuiNodeCacheLoader.class);
	/**
	 * The cache is looked up when the loader is constructed, on the constructing thread.
	 */
	private Cache guinodes_cache = getGuinodeCache();
	
	public GuiNodeCacheLoader(CountDownLatch latch) {
		this.latch = latch;
	}

	public void run() 
	{
		List<DBObject> guinodesList = getDBObjects("usm_guinode");
		List<DBObject> launchpadList = getDBObjects("usm_launchpad");
		
		List<String> rolesList = getRoles();
		try 
		{
			// The first exception stops both loads, so a guinode failure leaves every launchpad
			// row uncached. Errors are only logged.
			loadCache(rolesList, guinodesList);
			loadCache(rolesList, launchpadList);
		} 
		catch (SafeAuthorizationException e) 
		{
			log.error(e);
		}  
		catch (SafeException e) 
		{
			log.error(e);
		}
		catch (Exception e)
		{
			log.error(e);
		}
		// Reached whether or not loading threw an Exception, so the waiting thread is released
		// either way.
		latch.countDown();

		log.info("Finished loading Guinode/Lauchpad Cache");
	}


	private void loadCache(List<String> rolesList, List<DBObject> data) throws Exception 
	{
		/*
		 * getEiamDefaultSafeCtx is the API used to connect and authenticate to
		 * EEM.
		 */
		SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
		List<SafeAttr> namedAttrQ = new ArrayList<SafeAttr>();

		/*
		 * SafeAttr objects carry name value pairs. It has two attributes viz
		 * name and value. Contains the named and their values passed by the
		 * policy store needed to evaluate the subject against a resource.
		 */
		namedAttrQ.add(new SafeAttr("release", EiamPermission.releaseVersion));

		for (IDataObject o : data) 
		{
			// One EEM query per row and role: 50 rows and 4 roles make 200 calls.
			for (int i = 0; i < rolesList.size(); i++) 
			{
				String role = rolesList.get(i);
				EiamPermission retPermitObj = EiamPermission.createInstance();
				retPermitObj.setIsAggregated(true);
				/* Identity is the prefix created for each role */
				String identity = EIAMUtil.getRoleIdentity(role);
				String resourceName = EIAMUtil.constructResourceName(o);
				String resourceClassName = EIAMUtil.getResourceClassName(o.getDataClass());
				retPermitObj.setResourceClassName(resourceClassName);

				/*
				 * Returns the actions that this subject can perform on the
				 * resource.
				 */
				List authorizedActions = sc.getAuthorizedActionQWithIdentity(identity, resourceClassName, resourceName, namedAttrQ, null);
				if(authorizedActions == null)
				{
					cachePermission(o, role, EiamPermission.noControl());
				}
				else if (authorizedActions.size() == 7) 
				{
					cachePermission(o, role, EiamPermission.fullControl());
				} 
				else if(authorizedActions.size() == 0) 
				{
					cachePermission(o, role, EiamPermission.noControl());
				}
				else 
				{
					/*
					 * Returns true if the subject can perform the action on the
					 * resource else returns false.
					 */
					SafeAuthorizationResult authResult = sc.authorizeWithIdentity(identity, "read", resourceClassName, resourceName, namedAttrQ, null);
					boolean pass2 = authResult.getResult();
					if (pass2) 
					{
						EiamPermission.setPermissionTrue(retPermitObj, "read");
					}
					cachePermission(o, role, retPermitObj);
				}

			}
		}
	}

	private void cachePermission(IDataObject data, String role, IPermission permission) 
	{
		String role_prefix = EIAMUtil.getRolePrefix(role);
		String resource_prefix = EIAMUtil.getResourcePrefix(data);
		// The key is rolePrefix:resourcePrefix; a later put for the same key replaces the earlier
		// permission.
		guinodes_cache.put(role_prefix + ":" + resource_prefix, permission);
	}

	private Cache getGuinodeCache() 
	{
		return new SystemCacheManager().getCache("guinode.cache");
	}


	/**
	 * Returns the rows read before any failure, or an empty list. The DB is freed when done, and
	 * rolled back first on an exception.
	 */
	private List<DBObject> getDBObjects(String tableName) 
	{
		CommonDB db = null;
		List<DBObject> objects = new ArrayList<DBObject>();
		try 
		{
			db = CommonDB.getDB();
			Iterator list = db.queryObjects(tableName, null);
			while (list.hasNext()) 
			{
				objects.add((DBObject) list.next());
			}
			CommonDB.freeDB();
		} 
		catch (Exception e) 
		{
			log.error(e);
			if (db != null) 
			{
				db.rollback();
				CommonDB.freeDB();
			}
		}
		return objects;
	}

	private List<String> getRoles() 
	{
		CommonDB db = null;
		List<String> roles = new ArrayList<String>();
		try 
		{
			db = CommonDB.getDB();
			Iterator list = db.queryObjects("usm_role", null);
			while (list.hasNext()) 
			{
				DBObject dbObj = (DBObject) list.next();
				roles.add( dbObj.getString("role_id",""));
			}
			CommonDB.freeDB();
		} 
		catch (Exception e) 
		{
			log.error(e);
			if (db != null) 
			{
				db.rollback();
				CommonDB.freeDB();
			}
		}
		return roles;
	}

}
