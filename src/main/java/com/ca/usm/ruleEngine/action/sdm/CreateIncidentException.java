/*
 * Checked exception carrying a message, a cause or both. CloseIncidentAction throws it when the
 * request id or item id fails to parse.
 */
package com.ca.usm.ruleEngine.action.sdm;

public class CreateIncidentException extends Exception {
    
    private static final long serialVersionUID = 597259591221300921L;

    public CreateIncidentException(String message) {
        super(message);
    }
    
    public CreateIncidentException(Throwable e) {
        super(e);
    }
    public CreateIncidentException(String msg, Throwable e) {
        super(msg, e);
    }
    
}
