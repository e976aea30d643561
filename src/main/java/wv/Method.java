/*
 * Package-private IMethod implementation layered on Descriptor. Each of its constructors runs only
 * Descriptor's no-argument constructor. Its methods declare JavaL1RuntimeException, which may
 * replace the interface's JavaL1Exception because it is a subclass of it.
 */
package wv;


class Method extends Descriptor implements IMethod
{

	public Method()
	{
	}
	
	public Method(Variant aVariant) throws JavaL1RuntimeException
	{
	}
	
	public Method(IItem aNormalItemToCopy) throws JavaL1RuntimeException
	{
	}
	
	public Collection getArguments() throws JavaL1RuntimeException
	{
		return null;
	}

	public void destroyArgument(String name) throws JavaL1RuntimeException
	{
	}

	public IProperty createArgument(String name) throws JavaL1RuntimeException
	{
		return null;
	}

	public IProperty findArgument(String name) throws JavaL1RuntimeException
	{
		return null;
	}
	
	public IProperty getReturnType() throws JavaL1RuntimeException
	{
		return null;
	}

	public String getSource() throws JavaL1RuntimeException
	{
		return null;
	}

	public void setSource(String source) throws JavaL1RuntimeException
	{
	}
}
