/*
 * Static lookup table pairing eight numeric ids with metric-type names, searched linearly in both
 * directions.
 */
package com.ca.usm.oblicore.openapi.framework;

import java.util.ArrayList;
import java.util.List;

public class MetricType {

	
	/**
	 * Filled once in the static block; the order of entries has no effect on the lookups.
	 */
	private static List<Metric> list = null;
	static {
		list = new ArrayList<Metric>();
		list.add(new Metric(101,"KQI"));
		list.add(new Metric(104,"Incentive"));
		list.add(new Metric(103,"Price Item"));
		list.add(new Metric(102,"SLO"));
		list.add(new Metric(100,"KPI"));
		list.add(new Metric(107,"Interim"));
		list.add(new Metric(106,"Consumption"));
		list.add(new Metric(105,"Informational"));
	}
	
	/**
	 * Name matching ignores case, so "kqi" finds "KQI"; returns 0 when nothing matches, including
	 * null input, since equalsIgnoreCase(null) is false.
	 */
	public static int getMetricTypeId(String metricType) {
		
		int retValue = 0;
		
		for(Metric metric : list){
			if(metric.getName().equalsIgnoreCase(metricType)){
				retValue =  metric.getId();
				break;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Returns null when no entry has the given id.
	 */
	public static String getMetricType(int metricTypeId) {
		String retValue = null;
		
		for(Metric metric : list){
			if (metric.getId() == metricTypeId) {
				retValue = metric.getName();
				break;
			}
		}
		
		return retValue;
	}
}
