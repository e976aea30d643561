/*
 * Exception for an invalid ID that keeps the offending ID, readable through getItemId, alongside
 * an optional message passed to WebServiceException.
 */
package com.ca.usm.soap.services;

/**
 * Use this when an ID  is invalid
 */

public class ItemNotFoundException extends WebServiceException
{
    String m_id = null;


    public ItemNotFoundException( String id)
    {
        m_id = id;
    }
    public ItemNotFoundException( String id, String message)
    {
        super(message);
        m_id = id;
    }


    public String getItemId()
    {
        return m_id;
    }
}
