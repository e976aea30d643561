/*
 * Declares an item with a name, a path and a single Variant value, plus identity comparison and
 * copying.
 */
package wv;


public interface INamedItem extends IItem
{

	String		getName() throws JavaL1Exception;		


	ItemPath	getPath() throws JavaL1Exception;		


	String		toString() throws JavaL1Exception;		



	boolean		isIdentical(INamedItem anINamedItem) throws JavaL1Exception; 
	

	Variant		getValue() throws JavaL1Exception;		



	void		setValue(Variant value) throws JavaL1Exception; 


	IItem		copy() throws JavaL1Exception;
}
