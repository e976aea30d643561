package com.ca.usm.workflow;

/**
 * A class to hold Workflow Exceptions.
 * 
 */
public class WorkflowException extends Exception {

    /**
     * Unknown type definition
     */
    public static final int UNDEFINED = 0;

    /**
     * The error message for this exception.
     */
    private String errorMessage;

    /**
     * The error code for this exception.
     */
    private int errorCode;

    
    private Exception m_exception = null;

    /**
     * @param ex the wrapped exception
     */
    public WorkflowException(Exception ex) {
        this(ex, UNDEFINED);
    }

    /**
     * @param ex the wrapped exception
     * @param ecode the code for this exception
     */
    public WorkflowException(Exception ex, int ecode) {
        this(ex.getMessage(), ecode);
        m_exception = ex;
    }

    /**
     * WorkFlowException.
     */
    public WorkflowException() {
        this("", UNDEFINED);
    }

    /**
     * WorkFlowException.
     * @param ecode The code for this exception.
     */
    public WorkflowException(int ecode) {
        this("", ecode);
    }

    /**
     * WorkFlowException.
     * 
     * @param msg The message of the exception.
     */
    public WorkflowException(String msg) {
        this(msg, UNDEFINED);
    }

    /**
     * WorkFlowException.
     * 
     * @param msg the message of the exception.
     * @param ecode the code for this exception.
     */
    public WorkflowException(String msg, int ecode) {
        m_exception = new Exception(msg);
        errorMessage = msg;
        errorCode = ecode;
    }

    /**
     * This method will return the message of the exception.
     * 
     * @return the error message that resulted in the exception.
     */
    public String getMessage() {
        return errorMessage;
    }

    /**
     * This method will return the code of the exception.
     * 
     * @return a code that represents this exception.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * This method will print the stack trace for this exception.
     */
    public void printStackTrace() {
        m_exception.printStackTrace();
    }

}
