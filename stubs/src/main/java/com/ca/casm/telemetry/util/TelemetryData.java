// Stand-in for the telemetry SDK: one usage record (event, count, product, version, extra text).
package com.ca.casm.telemetry.util;

public class TelemetryData {

	private final String eventName;
	private final int count;
	private final String productCode;
	private final String productVersion;
	private final String extra;
	private final long time = System.currentTimeMillis();

	public TelemetryData(String eventName, int count, String productCode, String productVersion, String extra) {
		this.eventName = eventName;
		this.count = count;
		this.productCode = productCode;
		this.productVersion = productVersion;
		this.extra = extra;
	}

	/** One line: time, event, count, product, version, extra, split by tabs. */
	public String toString() {
		return time + "\t" + eventName + "\t" + count + "\t" + productCode + "\t" + productVersion + "\t" + (extra == null ? "" : extra);
	}
}
