/*
 * Checked exception that takes its error code and message from one ContentPackEnum constant.
 */
package com.ca.usm.contentpack.util;

/**
 * Exception class for content pack specific errors
 *
 */
public class ContentPackException extends Exception {
    String errorCode;
    String message;

    public ContentPackException(ContentPackEnum cpEnum) {
        errorCode = cpEnum.getCode();
        message = cpEnum.getMessage();
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Throwable's own message stays null here, because no message is passed to super, so this
     * override supplies the enum's text.
     */
    @Override
    public String getMessage() {
        return message;
    }

}
