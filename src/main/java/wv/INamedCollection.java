/*
 * Declares a named item that holds further named items, addressed by name or by ItemPath, with
 * creation, update, removal, lookup, counting and iteration; NamedCollection implements it over
 * one backing collection.
 */
package wv;


public interface INamedCollection extends INamedItem
{

	INamedItem		create() throws JavaL1Exception;						


	INamedItem		create(String name) throws JavaL1Exception;				


	INamedItem		create(String name, int type) throws JavaL1Exception;	
	


	void			update(String name, Variant value) throws JavaL1Exception;	


	/**
	 * The boolean chooses between strictly replacing an existing entry and inserting or replacing;
	 * NamedCollection names it add.
	 */
	void			update(String name, Variant value, boolean replace) throws JavaL1Exception;	


	void			destroy(String name) throws JavaL1Exception;			

	INamedItem		find(String name) throws JavaL1Exception;				


	INamedItem		find(ItemPath ipath) throws JavaL1Exception;				


	INamedItem		deepFind(String path) throws JavaL1Exception;			
	

	int				count() throws JavaL1Exception;							


	IIterator		iterate() throws JavaL1Exception;							
}
