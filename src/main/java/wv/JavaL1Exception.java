/*
 * Root exception of this package, unchecked because it extends RuntimeException. It keeps its own
 * copy of the message and an integer error code, which defaults to UNDEFINED (1000) when none is
 * given.
 */
package wv;



public class JavaL1Exception extends RuntimeException
{
	final static int UNDEFINED	= 1000;

	final static int PROXY_TYPE_CODE	= 1001;

	/**
	 * Left as the empty string by the constructors that take no message.
	 */
	String 				message = "";
	int     errCode;

	public JavaL1Exception() 
	{
		super("");
		errCode = UNDEFINED;
		message = "";
	}
	
	public JavaL1Exception(int ecode) 
	{
		super("");
		errCode = ecode;
		message = "";
	}
	
	public JavaL1Exception(String msg) 
	{
		super(msg);
		errCode = UNDEFINED;
		message = msg;
	}

	public JavaL1Exception(String msg, int ecode) 
	{
        super(msg);
        errCode = ecode;
        message = msg;
	}

	public  String getErrorMessage() 
	{ 
		return message; 
	}
 
	public  int getErrorCode() 
	{ 
		return errCode; 
	}
 }
