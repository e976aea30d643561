/*
 * Checked exception with an optional message; WPFFramework.processRequest reports its failures
 * through it.
 */
package com.ca.usm.producer.framework;

public class ProducerException extends Exception
  {

  public ProducerException()
    {
       super();
    }

    public ProducerException(String msg)
    {
       super(msg);
    }
}
