// Stand-in for the telemetry SDK: failure reaching the telemetry settings.
package com.ca.casm.telemetry.exception;

public class DBException extends Exception {

	public DBException(String message) {
		super(message);
	}
}
