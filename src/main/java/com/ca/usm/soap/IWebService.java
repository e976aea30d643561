package com.ca.usm.soap;

import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.soap.services.UnavailableException;

import java.util.Properties;

/**
 * Interface for web service implementations.
 */
public interface IWebService {

    /**
     * Initialize the web service
     * @param parameters
     * @throws com.ca.usm.soap.services.UnavailableException
     */
    void initialize(Properties parameters) throws UnavailableException;

    /**
     * Uninitialize the web service.
     */
    void uninitialize();

    /**
     * Set the content provider to be used by the web service.
     * @param itfContentProvider
     */
    void setContentInfo(ContentInfo itfContentProvider);
}
