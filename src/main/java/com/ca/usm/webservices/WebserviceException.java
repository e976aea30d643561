/*
 * RemoteException that carries its own message and int error code. It overrides getMessage and
 * printStackTrace to use them instead of the RemoteException versions.
 */
package com.ca.usm.webservices;

import java.rmi.RemoteException;

/**
 * Webservice Exception.
 *
 */
public class WebserviceException extends RemoteException {
  public static final int UNDEFINED = 0;
  
  private String errorMessage;
  private int errorCode;
  private Exception m_exception = null;
  public WebserviceException(Exception ex)
  {
    this(ex, 0);
  }
  /**
   * Keeps the wrapped exception, so printStackTrace shows where the original failure was thrown.
   * The message is copied from it and may be null.
   */
  public WebserviceException(Exception ex, int ecode) {
	  this(ex.getMessage(),ecode);
	  m_exception = ex;
  }
  public WebserviceException()
  {
    this("", 0);
  }
  public WebserviceException(int ecode)
  {
    this("", ecode);
  }
  public WebserviceException(String msg)
  {
    this(msg, 0);
  }  
  public WebserviceException(String msg, int ecode)
  {
	// For the message-only constructors, printStackTrace prints this freshly made Exception, whose
	// trace starts inside this constructor. An error code of 0 equals UNDEFINED.
	m_exception = new Exception(msg);
    errorMessage = msg;
    errorCode = ecode;    
  }
  public String getMessage ()
  {
    return errorMessage;
  }
  public int getErrorCode()
  {
    return errorCode;
  }
  public void printStackTrace()
  {
	  m_exception.printStackTrace();
  }
}
