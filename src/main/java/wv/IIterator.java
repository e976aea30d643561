package wv;

/**
 * Iterator over the elements of a Collection.
 */

public interface IIterator extends IItem {

	/**
	 * Check if the end of this Iterator exists.
	 * @return True if no more elements exist otherwise false.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public boolean inRange() throws JavaL1Exception;

	/**
	 * Iterate over elements in a collection.  Retrieves the next unnamed item.
	 * @return The next item in the collection.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public Variant getNext() throws JavaL1Exception;

	/**
	 * Iterate over elements in a collection.  Returns all items within a collection,
	 * including classes.
	 * @return The next item in the collection.
	 * @throws JavaL1Exception A JavaL1 related exception.
	 */
	public INamedItem getNextItem() throws JavaL1Exception;
}
