package com.ca.usm.soap.axisInterfaces;

import java.io.Serializable;

/**
 * Exception thrown by the Web Service class.
 */
public class ItemNotFoundException extends WebServiceException implements Serializable {

    /**
     * Default constructor.
     */
    public ItemNotFoundException() {
    }

    /**
     * Constructs a new <code>ItemNotFoundException</code> with the specified detail message.
     *
     * @param message
     *            The detail message.
     */
    public ItemNotFoundException(final String message) {
        // The message is handed to WebServiceException unchanged and may be null.
        super(message);
    }
}
