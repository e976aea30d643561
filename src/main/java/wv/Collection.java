package wv;

import java.util.Vector;

/**
 * Collection of Variants.
 */
public class Collection extends Vector {

	/**
	 * Creates an empty Collection.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Collection() throws JavaL1RuntimeException {
		super();
	}

	/**
	 * Creates a copy of a Collection.
	 * @param col The Collection to copy.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Collection(Collection col) throws JavaL1RuntimeException {
		super(col);
	}

	/**
	 * Retrieves a Variant from a collection.
	 * @param pos The position of the element to retrieve.
	 * @return The element in <code>pos</code>.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Variant elem(int pos) throws JavaL1RuntimeException {
		// An out-of-range pos throws ArrayIndexOutOfBoundsException. A stored non-Variant element
		// throws ClassCastException.
		return (Variant) elementAt(pos);
	}

	/**
	 * Adds a Variant to a collection.
	 * @param var The Variant to add.
	 * @return the position of the added element.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public int add(Variant var) throws JavaL1RuntimeException {
		addElement(var);
		// The new element is appended, so its position is the last index.
		return size() - 1;
	}

	/**
	 * Removes element from a Collection.  If the Variant contains a name then remove
	 * the element with the same name.  Otherwise remove the Variant.
	 * @param var The Variant to remove.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public void remove(Variant var) throws JavaL1RuntimeException {
		INamedItem in = null;
		Object obj = null;
		INamedItem ni = null;
		int pos;
		String name;
		String n;

		//
		// If the elem is a NamedItem (type code 12) then remove item with same name.
		//
		if (var.getTypeCode() == 12) {
			in = (INamedItem) var.getItem();
			// Only elements with type code 12 are cast to INamedItem; other elements are skipped.
			name = in.getName();
			pos = -1;

			for (int i = 0; i < size(); i++) {
				obj = get(i);
				if (((Variant) obj).getTypeCode() != 12)
					continue;
				ni = (INamedItem) ((Variant) obj).getItem();
				n = ni.getName();

				// Only the first match is removed; elements with a null name never match.
				if (n != null && n.equals(name)) {
					pos = i;
					break;
				}
			}

			// With no match, pos stays -1 and nothing is removed.
			if (pos != -1)
				removeByPos(pos);
		} else {
			// Removes the first element equal to var; nothing happens if none is found.
			super.remove(var);
		}
	}

	/**
	 * Removes element from a Collection by position.
	 * @param pos The position of the element to remove.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public void removeByPos(int pos) throws JavaL1RuntimeException {
		removeElementAt(pos);
	}

	/**
	 * Removes all elements in a collection.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public void removeAll() throws JavaL1RuntimeException {
		removeAllElements();
	}

	/**
	 * Replace element in a Collection.
	 * @param pos The position of the element to replace.
	 * @param elem The element to replace.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public void replace(int pos, Variant elem) throws JavaL1RuntimeException {
		// Removing and then inserting at the same pos keeps the other elements in order. pos must
		// be below size().
		removeElementAt(pos);
		insertElementAt(elem, pos);
	}

	/**
	 * Determine the size of a collection.
	 * @return The size of the collection.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public int count() throws JavaL1RuntimeException {
		return size();
	}

	/**
	 * Check if two collections are equal.
	 * @param col The collection to check if equal.
	 * @return True if equal otherwise false.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public boolean isEqual(Collection col) throws JavaL1RuntimeException {
		// Vector equality requires the same size and pairwise equal elements in the same order.
		return super.equals(col);
	}
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof Collection) {
			try {
				result = isEqual((Collection) obj);
			} catch (JavaL1RuntimeException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Check if two collections are not equal.
	 * @param col The collection to check if not equal.
	 * @return True if not equal otherwise false.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public boolean isNotEqual(Collection col) throws JavaL1RuntimeException {

		if (isEqual(col))
			return false;
		else
			return true;
	}

	/**
	 * Iterate a collection
	 * @return An Iterator over the Collection.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public IIterator iterate() throws JavaL1RuntimeException {
		// The iterator reads the live vector through an Enumeration, not a snapshot.
		return new Iterator(this.elements());
	}

	/**
	 * Find a named item in a collection
	 * @param name The name to find.
	 * @return The INamedItem that matches name.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public INamedItem find(String name) throws JavaL1RuntimeException {
		INamedItem ni = null;
		Object obj = null;
		String n;

		for (int i = 0; i < size(); i++) {
			obj = get(i);
			// type code 12: named item
			if (((Variant) obj).getTypeCode() == 12) {
				ni = (INamedItem) ((Variant) obj).getItem();
				n = ni.getName();

				if (n != null && n.equals(name))
					return ni;
			}
		}

		// A missing name throws instead of returning null.
		throw new ItemNotFoundException("Item not found: " + name);
	}

	/**
	 * Creates a copy of a collection
	 * @return A copy of this collection.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Collection copy() throws JavaL1RuntimeException {
		// The clone is shallow: both collections share the same Variant objects.
		return (Collection) clone();
	}

	/**
	 * Retrieves the intersect of two collections
	 * @param col The other collection to intersect with.
	 * @return An intersection of the Collection.
	 * @throws JavaL1RuntimeException A JavaL1 related exception.
	 */
	public Collection intersect(Collection col) throws JavaL1RuntimeException {
		Collection newCol = new Collection();
		Object obj = null;

		for (int i = 0; i < size(); i++) {
			obj = get(i);

			// The order of this collection is kept, duplicates in this collection are kept, and
			// contains matches by equals.
			if (col.contains(obj)) {
				newCol.addElement(obj);
			}
		}

		return newCol;
	}
}
