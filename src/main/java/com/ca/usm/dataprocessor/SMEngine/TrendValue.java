/*
 * Plain holder for one trend aggregate: a row count plus rollup, minimum and maximum values, all
 * zero by default.
 */
package com.ca.usm.dataprocessor.SMEngine;

class TrendValue {
	int row_count  ;
	double rollup_value;
	double min_value;
	double max_value;

	TrendValue(){
		row_count  = 0;
		min_value  = 0.0;
		max_value  = 0.0;
		rollup_value  = 0.0;
	}

	TrendValue(int count, double rollup_v, double min, double max){
		row_count  = count;
		min_value  = min;
		max_value  = max;
		rollup_value  = rollup_v;
	}
}
