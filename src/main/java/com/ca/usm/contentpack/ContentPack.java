/*
 * Maps the usm_content_pack table to a data-object interface keyed by id plus tenant_id, with
 * tenantId bound to the tenant_id column. The Status enum is stored as its integer code. The
 * nested DAO reads one pack, or the pack-to-content view in either direction: from a pack to its
 * objects, or from an object back to every pack that lists it.
 */
package com.ca.usm.contentpack;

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

@DBTable("usm_content_pack")
@DBPrimaryKeys({"id", "tenant_id"})
@DBColumns({
	@DBColumn(prop = "tenantId", col = "tenant_id")
})
public interface ContentPack extends IDataObject {

	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	String getVersion();

	void setVersion(String version);

	String getPrompt();

	void setPrompt(String prompt);

	String getDescription();

	void setDescription(String desc);

	String getAuthor();

	void setAuthor(String author);

	Status getStatus();

	void setStatus(Status status);

	String getTenantId();

	void setTenantId(String tenantId);

	public static enum Status implements IDataObject.Enum
	{
		DISABLED(0), ENABLED(1), SYSTEM(2);

		private final int value;
		/**
		 * Filled once by the static block from each constant's code, so get(1) returns ENABLED and
		 * an unknown code such as 7 returns null.
		 */
		private static final Map<Integer,Status> LOOKUP = new HashMap<Integer,Status>();
		static
		{
			for(Status s : Status.values())
			{
				LOOKUP.put(s.value(), s);
			}
		}

		private Status()
		{
			value = -1;
		}
		private Status(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		public static Status get(int val)
		{
			return LOOKUP.get(val);
		}

		public Object getDbValue() {
			return value;
		}

		/**
		 * Keys are boxed Integers, so only an Integer argument can match; a Long 1 or the string
		 * "1" yields null.
		 */
		public java.lang.Enum<Status> lookup(Object val) {
			return LOOKUP.get(val);
		}

	}

	@DBTable("usm_content_pack")
	public static interface Dao extends DBObjectDao {
		@DBSelect("select * from usm_content_pack where id=? and tenant_id=?")
		ContentPack getById(String id, String tenantId);

		@DBSelect("select * from usm_vw_content_pack_content where content_pack_id=? and tenant_id=?")
		List<IDataObject> getContent(String id, String tenantId);

		/**
		 * Not filtered by tenant; ContentPackManager counts these rows to decide whether an object
		 * belongs to a single pack.
		 */
		@DBSelect("select * from usm_vw_content_pack_content where id=? and type = ?")
		List<IDataObject> getObjectContentpacks(String objId, String objType);
	}

}
