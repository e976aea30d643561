/*
 * Declares a schema: a named collection of classes. It can be compiled whole, by name or with
 * option text, and built by name. Classes can be listed in full, as top-level classes or as
 * subclasses of a name, optionally recursively, with int flags where given. Its create overloads
 * add a class from a name, type, superclass collection and optional property collection.
 */
package wv;


public interface ISchema extends INamedCollection
{		

	void			compile() throws JavaL1Exception;									

	void			compile(String name) throws JavaL1Exception;					

	void			compile(String name, String options) throws JavaL1Exception;	


	void			build(String name) throws JavaL1Exception;					

	

	Collection			getClasses() throws JavaL1Exception;								

	Collection			getClasses(int flags) throws JavaL1Exception;						
	

	Collection			getTopClasses() throws JavaL1Exception;							

	Collection			getTopClasses(int flags) throws JavaL1Exception;					
	

	Collection			getSubClasses(String name) throws JavaL1Exception;				
	

	Collection			getSubClasses(String name, boolean recursive) throws JavaL1Exception;	


	INamedItem		create(String name, int itemType) throws JavaL1Exception;			
	


	IClass				create(String name, int type, Collection classes) throws JavaL1Exception;					


	IClass				 	create(String name, int type, Collection classes, 
							   Collection properties) throws JavaL1Exception;			
}
