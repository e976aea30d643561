// Stand-in for the shared persistence library: an EclipseLink converter that stores timestamps in UTC.
package com.ca.share.eclipselink.base.util;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * The column holds the UTC wall-clock time; the attribute holds the instant in the JVM's zone.
 */
public class UTCConverter implements Converter {
	private static final long serialVersionUID = 1L;

	@Override
	public Object convertObjectValueToDataValue(Object objectValue, Session session) {
		if (!(objectValue instanceof Date)) {
			return objectValue;
		}
		long millis = ((Date) objectValue).getTime();
		Timestamp ts = new Timestamp(millis - TimeZone.getDefault().getOffset(millis));
		if (objectValue instanceof Timestamp) {
			ts.setNanos(((Timestamp) objectValue).getNanos());
		}
		return ts;
	}

	@Override
	public Object convertDataValueToObjectValue(Object dataValue, Session session) {
		if (!(dataValue instanceof Date)) {
			return dataValue;
		}
		long utcWallClock = ((Date) dataValue).getTime();
		// The offset is taken at the local instant the UTC wall-clock time stands for.
		int offset = TimeZone.getDefault().getOffset(utcWallClock);
		offset = TimeZone.getDefault().getOffset(utcWallClock + offset);
		Timestamp ts = new Timestamp(utcWallClock + offset);
		if (dataValue instanceof Timestamp) {
			ts.setNanos(((Timestamp) dataValue).getNanos());
		}
		return ts;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public void initialize(DatabaseMapping mapping, Session session) {
	}
}
