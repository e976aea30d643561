/*
 * Declares an object that also carries named hints, each optionally holding a Variant value, which
 * can be listed, read, set and removed.
 */
package wv;



public interface IMetaObject extends IObject
{
	
	Collection		getHints() throws JavaL1Exception;		

	Variant			getHint(String name) throws JavaL1Exception;		
	


	void			setHint(String name) throws JavaL1Exception;				


	void			setHint(String name, Variant value) throws JavaL1Exception;		


	void			removeHint(String name) throws JavaL1Exception;
}
