/*
 * Content engine contract that turns a numeric request type and a set of context properties into
 * an IAuthenticate result.
 */
package com.ca.usm.user.security.authentication;

import com.ca.usm.contentInterface.ContentEngine;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.contentProcessRequestException;

import java.util.Properties;

public interface IAuthContent extends ContentEngine {
    public IAuthenticate processRequest(int requestType, Properties contextData)
            throws contentProcessRequestException, IncorrectDataException;
}
