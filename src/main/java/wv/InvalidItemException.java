/*
 * Unchecked exception for an invalid item, carrying a message and an error code.
 */
package wv;

public class InvalidItemException extends JavaL1RuntimeException
{
	public InvalidItemException(String msg, int ecode)
	{
		super(msg, ecode);
	}
}
