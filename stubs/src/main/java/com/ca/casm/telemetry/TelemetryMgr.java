// Stand-in for the telemetry SDK's manager. It sends nothing anywhere: settings are kept in memory
// for the database named at construction, and usage records are only written to the local file
// the caller names.
package com.ca.casm.telemetry;

import com.ca.casm.telemetry.exception.DBException;
import com.ca.casm.telemetry.util.DbType;
import com.ca.casm.telemetry.util.TelemetryData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class TelemetryMgr {

	private final String database;
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private boolean connected = false;

	public TelemetryMgr(String hostPort, DbType dbType, String dbName, String user, String password) throws DBException {
		if (hostPort == null || dbType == null) {
			throw new DBException("no telemetry database given");
		}
		this.database = dbType + " " + hostPort + "/" + dbName + " as " + user;
	}

	/** Registers the product setting keys, empty until set. */
	public void initSettings(String skuKey, String skuDescriptionKey) {
		if (!settings.containsKey(skuKey)) {
			settings.put(skuKey, "");
		}
		if (!settings.containsKey(skuDescriptionKey)) {
			settings.put(skuDescriptionKey, "");
		}
	}

	/** All settings (the argument would narrow them to one group; the stand-in has one). */
	public Map<String, String> getAllSettings(String group) {
		return new LinkedHashMap<String, String>(settings);
	}

	public void setProxyServerDetail(String host, String user, String password) {
		settings.put("proxy.host", host);
		settings.put("proxy.user", user);
	}

	/** Nothing is ever sent upstream, so a sender cannot be set up. */
	public void initDataSender(String writeKey, String user) throws IOException {
		throw new IOException("telemetry upload is not available in this installation");
	}

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public TelemetryData buildTelemetryLicenseData(String eventName, int count, String productCode, String productVersion,
			String extra) {
		return new TelemetryData(eventName, count, productCode, productVersion, extra);
	}

	/** Appends the record as one line to the file. */
	public void writeLicenseData(File file, TelemetryData data) throws IOException {
		if (!connected) {
			throw new IOException("not connected to " + database);
		}
		Writer out = new FileWriter(file, true);
		try {
			out.write(data.toString() + System.getProperty("line.separator"));
		} finally {
			out.close();
		}
	}
}
