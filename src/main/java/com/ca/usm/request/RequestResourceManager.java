/*
 * Validates and stores resource items for a subscription detail, and looks them up by id or by
 * detail id. addResource checks the optional parent and the resource type before it fills in
 * generated fields and saves, so a rejected item is left unchanged. removeResource deletes an item
 * only when it exists and belongs to the given detail.
 */
package com.ca.usm.request;

import com.ca.usm.base.exception.InvalidInputException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.hdt.HierachicalDataTypes;
import com.ca.usm.request.resource.RequestResource;
import com.ca.usm.util.Util;

import java.util.List;

import wv.UUID;

public class RequestResourceManager
{

	public void addResource(IDataSource db, int sdId, RequestResource resourceItem)
			throws InvalidInputException, Exception
	{
		// Check Resource Parent exist
		String resourceParentId = resourceItem.getParentId();
		// A blank parent id means a new root, and only a non-blank id has to match an existing
		// resource.
		if (!Util.isEmpty(resourceParentId)) {
			RequestResource.Dao resourceDao = db.buildDao(RequestResource.Dao.class);
			if (null == resourceDao.getById(resourceParentId)) {
				throw new InvalidInputException("resourceParentId", resourceParentId,
						"Could not find parent resource with id:" + resourceParentId);
			}
		}

		// Get Resource Type Id
		String resourceTypeId = resourceItem.getResourceTypeId();
		if (Util.isEmpty(resourceTypeId)) {
			throw new InvalidInputException("resourceTypeId", "", "Could not find resource type with blank id");
		}

		// Check that resource type exist
		HierachicalDataTypes.Dao hDao = db.buildDao(HierachicalDataTypes.Dao.class);
		// The type must be returned by findActiveTypeById; a null result ends the call with an
		// InvalidInputException before any field is set.
		HierachicalDataTypes resourceType = hDao.findActiveTypeById(resourceTypeId);
		if (null == resourceType) {
			throw new InvalidInputException("resourceTypeId", resourceTypeId, "Could not find resource type with id:"
					+ resourceTypeId);
		}

		// All ok, set other fields
		resourceItem.setCreatedDate(new CADate(CADate.GMT));
		// The id is always generated here, so any id the caller set is overwritten.
		resourceItem.setId(new UUID().toString());
		resourceItem.setSdId(sdId);
		// A root points to itself as its parent, which is why the id must be set first; the child
		// query in RequestResourceHelper leaves out such self-parented rows.
		if (Util.isEmpty(resourceParentId)) {
			resourceItem.setParentId(resourceItem.getId());
		} else {
			resourceItem.setParentId(resourceParentId);
		}
		db.save(resourceItem);

	}

	public void removeResource(IDataSource db, int sdId, String resourceId)
			throws InvalidInputException, Exception
	{
		RequestResource.Dao dao = db.buildDao(RequestResource.Dao.class);
		RequestResource resource = dao.getById(resourceId);

		// Check if resource with id exists
		if (null == resource) {
			throw new InvalidInputException("resourceId", resourceId, "Could not find resource with id:" + resourceId);
		}

		// Check if resource with id is associated to sd specified
		if (resource.getSdId() != sdId) {
			throw new InvalidInputException("sdId", String.valueOf(sdId), "Could not find resource associated to sd:"
					+ sdId);
		}

		// All ok, now remove
		db.destroy(resource);
	}

	public RequestResource getResource(IDataSource db, String resourceId)
	{
		RequestResource.Dao dao = db.buildDao(RequestResource.Dao.class);
		return dao.getById(resourceId);
	}

	public List<RequestResource> getResources(CommonDB db, int requestItemId)
	{
		RequestResource.Dao dao = db.buildDao(RequestResource.Dao.class);
		return dao.getBySybscriptionDetailId(requestItemId);
	}
}
