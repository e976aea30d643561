/*
 * Subclass of JavaL1Exception that adds no state; getException is a package-level factory
 * returning a new instance with the given message and code.
 */
package wv;


public class JavaL1RuntimeException extends JavaL1Exception
{
	public JavaL1RuntimeException(int err)
	{
		super(err);
	}

	public JavaL1RuntimeException(String msg)
	{
		super(msg);
	}

	public JavaL1RuntimeException(String msg, int err)
	{
		super(msg, err);
	}

	static JavaL1RuntimeException getException(String msg, int errCode)
	{
		return new JavaL1RuntimeException(msg, errCode);
	}
}
