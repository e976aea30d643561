/*
 * Expands a list of resource ids to include all of their descendants, following parent links in
 * the resource item table.
 */
package com.ca.usm.request.resource;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.IDataObject;

import java.util.List;

public class RequestResourceHelper
{

	public List<String> getResourceHierarchy(CommonDB db, List<String> resources)
	{
		if(resources.isEmpty()){
			return resources;
		}

		// Find out child resources
		HelperDao dao = db.buildDao(HelperDao.class);
		return getSubResources(dao, resources);

	}

	private List<String> getSubResources(HelperDao dao, List<String> resources)
	{
		if(resources.isEmpty()){
			return resources;
		}
		
		// Uses the caller's list as a queue, so it must be mutable, and reuses it as the result:
		// for A with children B and C, and D under B, it returns D, C, B, A, with descendants
		// before ancestors.
		String resourceItemId = resources.remove(0);
		List<IDataObject> subResources = dao.getChildResources(resourceItemId);
		for(IDataObject r : subResources){
			resources.add((String) r.get("resource_item_id"));
		}
		
		List<String> descendantResources = getSubResources(dao, resources);
		descendantResources.add(resourceItemId);
		
		return descendantResources;
		
	}

	@DBTable("usm_request_resource_item")
	private static interface HelperDao
			extends
				DBObjectDao
	{

		/**
		 * Leaving out self-parented roots keeps a root from being queued as its own child.
		 */
		@DBSelect("SELECT DISTINCT resource_item_id FROM usm_request_resource_item WHERE resource_item_parent_id=? and resource_item_id <> resource_item_parent_id")
		List<IDataObject> getChildResources(String parentId);

	}

}
