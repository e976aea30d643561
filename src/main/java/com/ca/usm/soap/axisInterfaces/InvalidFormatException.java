package com.ca.usm.soap.axisInterfaces;

/**
 * Exception thrown by the Web Service class.
 *
 */
public class InvalidFormatException extends WebServiceException {

    /**
     * Default constructor.
     */
    public InvalidFormatException() {
    }

    /**
     * Constructs a new <code>InvalidFormatException</code> with the specified detail message.
     *
     * @param message
     *            The detail message.
     */
    public InvalidFormatException(final String message) {
        // The message is handed to WebServiceException unchanged and may be null.
        super(message);
    }
}
