package com.ca.usm.soap.axisInterfaces;

/**
 * Exception thrown by the Web Service class.
 *
 */
public class InvalidUserException extends WebServiceException {

    /**
     * Default constructor.
     */
    public InvalidUserException() {
    }

    /**
     * Constructs a new <code>InvalidUserException</code> with the specified detail message.
     *
     * @param message
     *            The detail message.
     */
    public InvalidUserException(final String message) {
        // The message is handed to WebServiceException unchanged and may be null.
        super(message);
    }
}
