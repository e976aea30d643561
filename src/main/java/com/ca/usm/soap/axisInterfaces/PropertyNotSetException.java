package com.ca.usm.soap.axisInterfaces;

/**
* Thrown if a required property of a given (input)object is not set.
*/
public class PropertyNotSetException extends WebServiceException {

    /**
     * Both constructors only delegate to WebServiceException and add no state.
     */
    public PropertyNotSetException() {
        super();
    }

    public PropertyNotSetException(String message) {
        super(message);
    }

}
