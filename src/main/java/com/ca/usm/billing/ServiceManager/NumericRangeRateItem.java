/*
 * Stores a numeric rate tier whose lower and upper bounds are doubles kept in the numeric_1 and
 * numeric_2 fields. Export and import add lower_bound and upper_bound after the superclass fields,
 * so the names and values line up by position. isTierMatch decides whether a Double falls inside
 * the tier, and getTierValue returns the amount that is billed. In median mode, both methods
 * measure from getMedianValue. prePersist refuses to save a finite upper bound that is below the
 * lower bound.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.datasource.IDataObject;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumericRangeRateItem extends RangeRateItem {
	private static final Log log = LogFactory.getLog(NumericRangeRateItem.class);

	public NumericRangeRateItem() {
		super(2);
	}
	
	@Override
	public Vector<String> getExportFields()
	{
			Vector<String> fields = super.getExportFields();
			
			fields.addElement("lower_bound");
			fields.addElement("upper_bound");
			
			return fields;
	}

	/**
	 * Returns the fields to be exported, in the same order as {@link #getExportFields()}.
	 * 
	 * @return the fields
	 * @throws Exception
	 *           on error
	 */
	@Override
	public Vector<Object> getExportValues() throws Exception
	{
		Vector<Object> values = super.getExportValues();
				
		values.addElement(String.valueOf(getLowerBound()));
		values.addElement(String.valueOf(getUpperBound()));
		
		return values;
	}

	@Override
	public void importData(Properties data) throws Exception {
		super.importData(data);
		// A missing property defaults to "0". A non-numeric string makes parseDouble throw after
		// the superclass import has already run.
		setLowerBound(Double.parseDouble(data.getProperty("lower_bound", "0")));
		setUpperBound(Double.parseDouble(data.getProperty("upper_bound", "0")));
	}
	

	public void setLowerBound(double lowerBound) {
		put("numeric_1", lowerBound);
	}

	public void setUpperBound(double upperBound) {
		put("numeric_2", upperBound);
	}

	public double getLowerBound() {
		return getDouble("numeric_1");
	}

	public double getUpperBound() {
		return getDouble("numeric_2");
	}

	@Override
	public Object getTierLowerBound(ISubscriptionInfo info) {
		return new Double(getLowerBound());
	}

	@Override
	public Object getTierUpperBound(ISubscriptionInfo info) {
		return new Double(getUpperBound());
	}

	@Override
	public boolean isTierMatch(ISubscriptionInfo info, Object value) {
		if (value == null) {
			return false;
		}
		double numValue;
		try {
			// A value that is not a Double, such as an Integer, fails this cast and counts as no
			// match instead of throwing.
			numValue = ((Double) value).doubleValue();
		} catch (Exception ex) {
			return false;
		}

		double lowerBound = getLowerBound();
		double upperBound = getUpperBound();

		// Handle median count differently
		if (isMedian()) {
			double median = getMedianValue();

			log.debug("lowerBound: " + lowerBound + ", upperBound: " + upperBound + ", median: " + median
					+ ", numValue: " + numValue);

			// Below the median the range is half-open, [lower, upper). At or above it the range is
			// closed. Example: lower 5, upper 10, median 8: 7 matches, and 10 matches through the
			// else branch.
			if (numValue < median) {
				if (numValue < lowerBound) {
					return false;
				}
				return numValue < upperBound;
			} else {
				if (numValue > upperBound) {
					return false;
				}
				return (numValue >= lowerBound);
			}

		}

		log.debug("Checking value: " + lowerBound + " to " + upperBound);

		// Returns before the upper-bound test, so zero matches a tier starting at zero whatever
		// its upper bound.
		if (numValue == 0.0 && lowerBound == 0.0) {
			return true;
		}

		if (numValue < lowerBound) {
			return false;
		}

		// The range is closed at both ends. Example: lower 10, upper 20: 20 matches and 20.5 does
		// not. An infinite upper bound leaves only the lower test.
		return isInfiniteUpperBound() || numValue <= upperBound;
	}

	@Override
	public Object getTierValue(ISubscriptionInfo info, Object value) {
		if (value == null) {
			return new Double(0.00);
		}
		double numValue;
		try {
			numValue = ((Double) value).doubleValue();
		} catch (Exception ex) {
			return new Double(0.00);
		}

		// Handle median count
		if (isMedian()) {
			double median = getMedianValue();
			log.debug("median: " + median + ", numValue: " + numValue);
			// Gives the distance from the median. Example: median 50 turns both 30 and 70 into 20.
			numValue = (numValue < median) ? median - numValue : numValue - median;
		}

		log.debug("getTierValue: " + numValue);
		return new Double(numValue);
	}

	@Override
	protected IDataObject prePersist() throws Exception
	{
		// With an infinite upper bound the stored upper value is never compared, so it is not
		// checked.
		if (!isInfiniteUpperBound() && getUpperBound() < getLowerBound())
			throw new InvalidObjectException("cannot persist object, property upper bound is less than lower bound.");
		return super.prePersist();
	}
	
}
