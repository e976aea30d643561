package com.ca.usm.billing.AccountManager;

/**
 * The SendException is used to report a failure to send an invoice or payment.
 */
public class SendException extends Exception{
  /**
   * This is a checked exception, so throwers must declare or catch it.
   */
  public SendException() {
    super();
  }

  public SendException(String message) {
    super(message);
  }
}
