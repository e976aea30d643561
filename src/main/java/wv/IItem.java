package wv;

/**
 * This is the base interface for all JavaL1 types.  Every type must support
 * these base functions.
 */
public interface IItem {

	/**
	 * Checks two items for equivalence.
	 * @param item
	 * @return true if the items are equivalent otherwise false.
	 * @throws JavaL1Exception
	 */
	public boolean isEqual(IItem item) throws JavaL1Exception;
	
	/**
	 * Checks two items for equivalence.
	 * @param obj
	 * @return true if the items are equivalent otherwise false.
	 */
	@Override
	public boolean equals(Object obj);

	/**
	 * Checks two items for non-equivalence.
	 * @param item
	 * @return false if the items are equivalent otherwise true.
	 * @throws JavaL1Exception
	 */
	public boolean isNotEqual(IItem item) throws JavaL1Exception;

	/**
	 * Creates a copy of the current item.
	 * @return The newly created copy of the item.
	 * @throws JavaL1Exception
	 */
	public IItem copy() throws JavaL1Exception;

	/**
	 * Checks to see if the Item is nil.
	 * @return True if it the Item is nil, otherwise false.
	 * @throws JavaL1Exception
	 */
	public boolean isNil() throws JavaL1Exception;

	/**
	 * Checks to see if the Item is a collection.
	 * @return True if it the Item is a collection, otherwise false.
	 * @throws JavaL1Exception
	 */
	public boolean isCollection() throws JavaL1Exception;

	/**
	 * Checks to see if the Item is a named item.
	 * @return True if it the Item is a named item, otherwise false.
	 * @throws JavaL1Exception
	 */
	public boolean isNamed() throws JavaL1Exception;

	/**
	 * Checks to see if the item is cached.
	 * @return True if it the Item is cached, otherwise false.
	 * @throws JavaL1Exception
	 */
	public boolean isCached() throws JavaL1Exception;

	/**
	 * Returns an integer indicating the data type.
	 * @return Type code for the Item.
	 * @throws JavaL1Exception
	 */
	public int getTypeCode() throws JavaL1Exception;

	/**
	 * Removes all attributes of an item.
	 * @throws JavaL1Exception
	 */
	public void clear() throws JavaL1Exception;

}
