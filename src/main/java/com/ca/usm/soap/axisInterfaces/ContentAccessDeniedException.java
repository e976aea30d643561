package com.ca.usm.soap.axisInterfaces;

/**
 * Exception thrown by the web service when a user is not allowed to access a content.
 */
public class ContentAccessDeniedException extends WebServiceException {

    /**
     * Default constructor.
     */
    public ContentAccessDeniedException() {
    }

    /**
     * Constructs a new <code>ContentAccessDeniedException</code> with the specified detail message.
     *
     * @param message
     *            The detail message.
     */
    public ContentAccessDeniedException(final String message) {
        // The message is handed to WebServiceException unchanged; a null message is passed on as
        // is.
        super(message);
    }
}
