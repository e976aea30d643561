/*
 * Checked exception that carries an integer code next to its message, so callers can branch on
 * getExceptionCode. The constructors without a code set DEFAULT_EXCEPTION_CODE (0), and the
 * ERR_TY_ constants give the other codes defined here.
 */
package com.ca.usm.common;

public class CommonException extends Exception {

    protected int   exceptionCode;

    public static final int DEFAULT_EXCEPTION_CODE = 0;
    
    public static final int ERR_TY_NO_USER = 1; // No user for the account
    public static final int ERR_TY_INVALID_ROLES = 2;
    
    public static final int ERR_TY_INVALID_NUMERICAL_VALUE = 3;

    public CommonException() {
        super();
        this.exceptionCode = DEFAULT_EXCEPTION_CODE;
    }

    public CommonException(String message) {
        super(message);
        this.exceptionCode = DEFAULT_EXCEPTION_CODE;
    }

    public CommonException(int code, String message) {
        super(message);
        this.exceptionCode = code;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
