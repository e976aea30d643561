/*
 * Declares a method descriptor: a named, editable set of arguments, each an IProperty, plus a
 * return type and source text that can be read and replaced.
 */
package wv;

public interface IMethod extends IDescriptor 
{

	Collection		getArguments() throws JavaL1Exception;				
	


	void			destroyArgument(String name)  throws JavaL1Exception;
	
	

	IProperty		createArgument(String name) throws JavaL1Exception;		
	


	IProperty		findArgument(String name) throws JavaL1Exception;		
	

	IProperty		getReturnType() throws JavaL1Exception;					


	String			getSource() throws JavaL1Exception;					
	


	void			setSource(String source) throws JavaL1Exception;		
}
