package com.ca.usm.billing.AccountManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * This class represents a simple message transaction that is
 * displayed on account statements. 
 */
public class MessageTran extends Transaction
{
	private static final Log log = LogFactory.getLog(MessageTran.class);
	
	/**
	 * Constructor
	 */
	public MessageTran()
	{
		try
		{
			setType(TY_MESSAGE);
			// Message transactions always carry statement ID -2 from either constructor.
			setStatementID(-2);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Constructor
	 * @param postDate
	 * @param message
	 */
	public MessageTran(
		BillingAccount billingAccount,
		Date postDate,
		String message)
	{
		try
		{
			setType(TY_MESSAGE);
			setBillingAccount(billingAccount);
			setStatementID(-2);
			setDescription(message);
			setDisplayable(true);
		}
		catch (Exception ex)
		{
			log.error("TRAN0000", ex);
		}
	}

   /**
    * @param display true if this message is displayed on the statement
    */
   public void setDisplayable(boolean display)
   {
   	  // The flag is stored as 1 or 0. isDisplayable is true only for exactly 1.
   	  put("enum_7", display ? 1 : 0);
   }
   
   /**
    * @return true if this message is displayed on the statement
    */
   public boolean isDisplayable()
   {
   	  return (getInteger("enum_7") == 1);
   }	
	
}
