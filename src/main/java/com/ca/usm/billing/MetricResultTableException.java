/*
 * Checked exception carrying an optional message and nothing more.
 */
package com.ca.usm.billing;

public class MetricResultTableException extends Exception {
    public MetricResultTableException() {
        super();
    }
    public MetricResultTableException(String realmStr ) {
        super(realmStr);
    }

}
