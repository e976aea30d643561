/*
 * Checked exception holding only an optional detail message, nothing else.
 */
package com.ca.usm.billing;

public class SMNotInstalledException extends Exception {
    public SMNotInstalledException() {
        super();
    }

    public SMNotInstalledException(String str) {
        super(str);
    }
}
