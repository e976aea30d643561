// Stand-in for the telemetry SDK: database kinds the telemetry settings can live in.
package com.ca.casm.telemetry.util;

public enum DbType {
	MSSQL, ORACLE
}
