/*
 * Unchecked exception raised by Jasmine session lookups and by NamedCollection.update when a name
 * is missing.
 */
package wv;


public class ItemNotFoundException extends JavaL1RuntimeException
{
	public ItemNotFoundException(String msg)
	{
		super(msg);
	}

	public ItemNotFoundException(String msg, int ecode)
	{
		super(msg, ecode);
	}
}
