// Stand-in for the telemetry SDK: names of the telemetry settings.
package com.ca.casm.telemetry.util;

public class Constants {

	public static final String SETTINGS_KEY_SLCM_SKU = "slcm.sku";
	public static final String SETTINGS_KEY_SLCM_SKU_DESC = "slcm.sku.desc";
	public static final String SETTINGS_KEY_SLCM_STANDALONE_SKU_ID = "slcm.standalone.sku";
	public static final String SETTINGS_KEY_PROXY_PSWD = "proxy.password";
	public static final String SETTINGS_KEY_WRITE_KEY = "write.key";
	public static final String SETTINGS_KEY_UPD_DURATION = "update.duration";
	public static final String ADMIN_USER = "admin";
}
