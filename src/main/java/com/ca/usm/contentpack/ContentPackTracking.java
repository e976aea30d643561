/*
 * Maps usm_content_pack_tracking rows, keyed by pack id, tenant id and a byte-array tracking id,
 * with all three properties bound to their underscore columns. The DAO offers one bulk delete,
 * which ContentPackManager.deleteContentPack runs before destroying the pack row.
 */
package com.ca.usm.contentpack;

import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

@DBTable("usm_content_pack_tracking")
@DBPrimaryKeys({"content_pack_id", "tenant_id", "tracking_id"})
@DBColumns({
	@DBColumn(prop = "tenantId", col = "tenant_id"),
	@DBColumn(prop = "contentPackId", col = "content_pack_id"),
	@DBColumn(prop = "trackingId", col = "tracking_id")
})
public interface ContentPackTracking extends IDataObject {

	String getContentPackId();

	void setContentPackId(String contentPackId);

	String getTenantId();

	void setTenantId(String tenantId);

	byte[] getTrackingId();

	void setTrackingId(byte[] trackingId);

	@DBTable("usm_content_pack_tracking")
	public static interface Dao extends DBObjectDao {

		/**
		 * Removes all tracking rows for the given pack in the given tenant, leaving other tenants'
		 * rows untouched.
		 */
		@DBUpdate("delete from usm_content_pack_tracking where content_pack_id=? and tenant_id=?")
		void deleteTrackingRecords(String id, String tenantId);

	}

}
