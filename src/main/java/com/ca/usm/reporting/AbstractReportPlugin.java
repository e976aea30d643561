package com.ca.usm.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * <p>
 * This class may be extended to create additional iCan Plugin fields.
 * Subclasses implement the getRows method to return the values of the
 * requested plugin fields.
 * <br>
 * The getRows method is passed a List of the plugin fields that
 * are to be returned, along with the bucket size and bucket number used for paging.
 *
 * @see com.ca.usm.reporting.IReportPlugin#getRows
 */
public abstract class AbstractReportPlugin implements IReportPlugin{

	protected Map<String,Object> variables = new HashMap<String,Object>();

    public AbstractReportPlugin() {
    }
    /**
     * Override Method called when unloading this class
     *
     */
    public void uninitialize() {
    }
    /**
     * Override Method to receive the time zone; ignored by default.
     *
     */
    public void setTimeZone(TimeZone tz) {
    }
    /**
     * Override Method to receive the report variables.
     *
     */
    public void setVariables(Map<String,Object> vars) {
    	// The caller's map is kept by reference, not copied, so later changes on either side are
    	// seen by the other.
    	variables = vars;
    }

    /**
     * Returns the index of the first row of the bucket, or 0 when the bucket size is negative.
     */
    protected int getStart(int nBucketSize,int nBucketNumber) {
      // Buckets are numbered from 1, so with size 50, bucket 3 starts at row 100. A negative size
      // means no paging, and the start is 0.
      int start = nBucketSize * (nBucketNumber - 1);
      if (nBucketSize < 0) {
        start = 0;
      }
      return start;
    }

    /**
     * Returns the end index of the bucket, or numResults when the bucket size is negative.
     */
    protected int getEnd(int nBucketSize,int start,int numResults) {
      // The end is start plus size, so start 100 and size 50 give 150. It is not limited to
      // numResults, so callers must bound it by the row count. A negative size returns numResults,
      // which makes the whole result one bucket.
      int end = start + nBucketSize;
      if (nBucketSize < 0) {
        end = numResults;
      }
      return end;
    }

}
