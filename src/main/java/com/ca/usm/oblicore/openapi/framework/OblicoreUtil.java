package com.ca.usm.oblicore.openapi.framework;

/**
 * OblicoreUtil class is used to get Oblicore's required Date format
 * 
 */
public final class OblicoreUtil {

	private OblicoreUtil() {

	}

	/**
	 * oblicoreReportDate is used to get Date Format which is being populated in reports
	 * 
	 * @param date
	 *            the date
	 * @return date format based on Oblicore requirement
	 * 
	 * **/
	public static String oblicoreReportDate(String date) {
		// Expects day/month/year, optionally followed by a space and a time, so "DD/MM/YYYY hh:mm"
		// becomes "YYYY/MM/DD". Input with fewer than two slashes throws
		// ArrayIndexOutOfBoundsException.
		String[] temp = date.split("/");

		StringBuilder sb = new StringBuilder();
		sb.append(temp[2].split(" ")[0]).append("/").append(temp[1]).append("/")
				.append(temp[0]);

		return sb.toString();
	}
}
