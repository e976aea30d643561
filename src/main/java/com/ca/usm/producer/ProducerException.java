package com.ca.usm.producer;

/** 
 * This class is used to enumerate the types of errors that can be generated in the producer.
 * 
 */

public class ProducerException extends Exception
{
    /** Indicates that the user is denied access to the node. */
    public static final int ACCESS_DENIED = 1000;

    /** Indicates that the specified node could not be found. */
    public static final int NODE_NOT_FOUND = 1001;

    /** Indicates that the specified node has invalid data. */
    public static final int INVALID_NODE = 1002;

    /** Indicates that an unspecified error occurred in the presentation engine. */
    public static final int ENGINE_ERROR = 1003;
    
    /** Indicates that an error occurred applying a style sheet to the document. */
    public static final int APPLY_STYLE_ERROR = 1004;
    
    /** Indicates that the data in the request to producer are invalid. */
    public static final int INVALID_REQUEST = 1005;

    /** Common error. */
    public static final int COMMON_ERROR = 1006;

    /** Product not installed. */
    public static final int PRODUCT_NOT_INSTALLED = 1007;

    /** Transformer error. */
    public static final int TRANSFORMER_ERROR = 1008;

    /** Pda not enabled. */
    public static final int PDA_NOT_ENABLED = 1009;

    /** Invalid PDA URL. */
    public static final int INVALID_PDA_URL = 1010;
    
    /**
     * The codes run consecutively from 1000. This class stores none of them, so a code has to be
     * carried separately from the exception.
     */
    public static final int INVALID_DATA = 1011;    

    /**
     * Creates producer exception without specifying any message.
     */
    public ProducerException()
    {
        // Creates the exception with no message and no cause, so getMessage() returns null.
        super();
    }

    /**
     * Creates producer exception with the string <i>message</i> that can 
     * be retrieved by getMessage().
     * 
     * @param message - the detail message
     */
    public ProducerException(String message)
    {
        // Only a message is stored. There is no constructor that takes a cause, so the original
        // exception must be reported some other way.
        super(message);
    }

    public static void main(String[] args) 
    {
    }
}
