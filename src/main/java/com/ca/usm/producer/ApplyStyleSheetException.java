package com.ca.usm.producer;

/**
 * An error occured while attempting to apply the style sheet.
 */
public class ApplyStyleSheetException extends Exception {

    /**
     * Default constructor
     */
    public ApplyStyleSheetException() {
    }

    /**
     * Constructor with message
     * 
     * @param message
     *            message describing the error.
     */
    public ApplyStyleSheetException(final String message) {
        // Only the message is kept; no cause is attached, so the originating failure reaches
        // callers as message text only.
        super(message);
    }

}
