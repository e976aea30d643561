/*
 * Checked exception carrying an object name read back through getEntityName; the one-argument
 * constructor keeps that text only in objectName, not as the exception message.
 */
package com.ca.usm.oblicore.exception;

import java.io.Serializable;

public class InvalidNameException extends Exception implements Serializable
{

    private String objectName = "";

    public InvalidNameException()
    {
        super();
    }

    public InvalidNameException(String obectName)
    {
        super();
        this.objectName = obectName;
    }

    public String getEntityName()
    {
        return this.objectName;
    }
}
