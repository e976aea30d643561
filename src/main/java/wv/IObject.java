/*
 * Declares a stored object: a named collection with a class, named property values, saving and
 * persistence state, removal of one entry or of the whole object, and method invocation with a
 * parameter list.
 */
package wv;


public interface IObject extends INamedCollection
{			

	IClass			myClass() throws JavaL1Exception;							


	Variant			getPropertyValue(String name) throws JavaL1Exception; 		


	
	void			setPropertyValue(String name, Variant value) throws JavaL1Exception; 	 


	void			save() throws JavaL1Exception;									
				

	boolean			isPersistent() throws JavaL1Exception;									
				

	
	void			destroy(String name) throws JavaL1Exception; 			


	void			destroy() throws JavaL1Exception;										



	Variant			invokeMethod(IParamList para) throws JavaL1Exception;	
}
