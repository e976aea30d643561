/*
 * Asset-backed portal template of type 7 that keeps the asset name under "file_name" alongside
 * "asset_id".
 */
package com.ca.usm.portal;

import com.ca.usm.asset.Asset;
import com.ca.usm.datasource.DBObject;

public class AssetTemplate extends Template{
	public static final int PT_TYPE = 7;


	public AssetTemplate() throws Exception {
		super();
	}

	AssetTemplate(DBObject template) throws Exception {
		this();
		cloneFrom(template);
		// Skipped when the copied record has no asset_id, leaving file_name as copied.
		if (getAssetID() != null) {
            put("file_name", Asset.getAsset(getAssetID()).getName());
		}

	}

	public String getAssetID() {
		return getString("asset_id");
	}

	/**
	 * Marks the template changed and refreshes file_name from the asset before the id is stored.
	 */
	public String setAssetID(String assetID) {
		m_changed = true;
        put("file_name", Asset.getAsset(assetID).getName());
		return (String) put("asset_id", assetID);
	}

	public String getFileName() {
		return getString("file_name");
	}
}
