/*
 * Maps a resource item row to a typed object, with the annotations tying each property to a column
 * of the resource item table and the id column as key. The nested Dao runs the annotated selects
 * to load items by id or by subscription detail. Status stores its constants as integer codes that
 * are read back through a lookup map.
 */
package com.ca.usm.request.resource;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.IDataObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DBTable("usm_request_resource_item")
@DBPrimaryKeys("resource_item_id")
@DBColumns({@DBColumn(prop = "id", col = "resource_item_id"),
			@DBColumn(prop = "parentId", col = "resource_item_parent_id"),
			@DBColumn(prop = "resourceTypeId", col = "resource_item_hdt_id"),
			@DBColumn(prop = "status", col = "resource_item_status"),
			@DBColumn(prop = "sdId", col = "resource_item_sub_detail_id"),
			@DBColumn(prop = "createdDate", col = "resource_item_create_date"),
			@DBColumn(prop = "resourceName", col = "resource_item_name"),
			@DBColumn(prop = "resourceId", col = "resource_item_identifier"),
			@DBColumn(prop = "resourceUrl", col = "resource_item_url")})
public interface RequestResource
		extends
			IDataObject
{

	String getParentId();

	public void setParentId(String parentId);

	String getResourceTypeId();

	public void setResourceTypeId(String resourceTypeId);

	RequestResource.Status getStatus();

	public void setStatus(RequestResource.Status status);

	CADate getCreatedDate();

	public void setCreatedDate(CADate createdDate);

	String getResourceName();

	public void setResourceName(String resourceName);

	String getResourceId();

	public void setResourceId(String resourceId);

	String getResourceUrl();

	public void setResourceUrl(String resourceUrl);

	String getId();

	public void setId(String id);

	// Holds the subscription detail id that removeResource compares and that
	// getBySybscriptionDetailId filters on.
	int getSdId();

	public void setSdId(int sdId);

	@DBTable("usm_request_resource_item")
	public static interface Dao
			extends
				DBObjectDao
	{

		@DBSelect("select * from usm_request_resource_item where resource_item_id=?")
		RequestResource getById(String id);

		/**
		 * Joins to the type table to add each row's hdt_name, so a resource whose type id has no
		 * matching type row is left out.
		 */
		@DBSelect("select a.*, b.hdt_name from usm_request_resource_item a, usm_hierachical_data_types b where a.resource_item_hdt_id=b.hdt_id AND resource_item_sub_detail_id = ?")
		List<RequestResource> getBySybscriptionDetailId(int subscriptionDetailId);

	}

	enum Status
			implements
				IDataObject.Enum
	{
		CREATED(100),
		READY(200),
		CANCELLED(300),
		COMPLETED(400);
		private final int value;

		private static final Map<Integer, Status> LOOKUP = new HashMap<Integer, Status>();
		static {
			for (final Status s : values()) {
				// Keys are the integer codes, so get(200) returns READY and any code not listed
				// returns null.
				LOOKUP.put(s.value(), s);
			}
		}

		/**
		 * No constant uses this constructor; it would give the code -1.
		 */
		private Status() {
			this.value = -1;
		}

		private Status(final int value) {
			this.value = value;
		}

		public int value() {
			return this.value;
		}

		public static Status get(final int value) {
			return LOOKUP.get(value);
		}

		@Override
		public Object getDbValue() {
			return this.value;
		}

		@Override
		public java.lang.Enum<Status> lookup(Object val) {
			// The map is keyed by Integer, so a value of another type, such as a Long 100, finds
			// nothing and yields null.
			return LOOKUP.get(val);
		}
	}

}
