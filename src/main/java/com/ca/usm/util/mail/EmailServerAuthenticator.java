package com.ca.usm.util.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * An extention to the Authenticator java class.
 */
public class EmailServerAuthenticator extends Authenticator{
    private String userID = null;
    private String password = null;
    private PasswordAuthentication passwordAuthentication = null;
    
    /**
     * Public Constructor
     * @param userID String user name 
     * @param password String password
     */
    public EmailServerAuthenticator(String userID, String password){
        super();
        this.userID = userID;
        this.password = password;
    }
    
    /**
     * Returns the PasswordAuthentication instance
     * @return PasswordAuthentication
     */
    @Override
	protected PasswordAuthentication getPasswordAuthentication(){
        // Built on the first request and reused for every later authentication. It holds the
        // values given at construction, which are empty strings when no login is configured.
        if (passwordAuthentication == null){
            passwordAuthentication = new PasswordAuthentication(userID, password);
        }
        return passwordAuthentication;
    }
}
