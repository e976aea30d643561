/*
 * Base item implementation. It holds an ItemType code, starting at IT_Undefined, which subclasses
 * such as Iterator and NamedCollection overwrite. isCollection and isNamed answer from that code.
 * Equality is by reference: isEqual defers to Object.equals, equals routes Item instances through
 * isEqual, and isNotEqual negates equals.
 */
package wv;


class Item implements IItem
{
	/**
	 * isCollection and isNamed test only IT_Collection and IT_NamedItem, so a NamedCollection
	 * retagged IT_NamedCollection reports isNamed false.
	 */
	protected	int m_typeCode = ItemType.IT_Undefined;

				public Item()
				{
				}

				public Item(Variant var) throws JavaL1RuntimeException
				{
				}

				public Item(IItem anotherItem) throws JavaL1RuntimeException
				{
				}

	public boolean 			isEqual(IItem anIItem) throws JavaL1RuntimeException
				{
					return super.equals(anIItem);
				}

	public boolean equals(Object obj)
				{
					boolean	equal		= false;
					
					// Non-Item arguments, null included, are unequal without calling isEqual; an
					// exception from isEqual is printed and the result stays false.
					if (obj instanceof Item)
					{
						try
						{
							equal	= isEqual((IItem)obj);
						}
						catch (JavaL1RuntimeException e)
						{
							e.printStackTrace();
						}
					}
					return equal;
				}

	public boolean 			isNotEqual(IItem anIItem) throws JavaL1RuntimeException
				{
				if (equals(anIItem))
					return false;
				return true;
				}

	public IItem 			copy() throws JavaL1RuntimeException
				{
				return new Item(this);
				}

	public boolean 			isNil() throws JavaL1RuntimeException
				{
				if (this == null)
					return true;
				return false;
				}

	public boolean 			isCollection() throws JavaL1RuntimeException
				{
				if (m_typeCode == ItemType.IT_Collection)
					return true;
				return false;
				}

	public boolean 			isNamed() throws JavaL1RuntimeException
				{
				if (m_typeCode == ItemType.IT_NamedItem)
					return true;
				return false;
				}

	public boolean 			isCached() throws JavaL1RuntimeException
				{
				return false;
				}

	public int 				getTypeCode() throws JavaL1RuntimeException
				{
				return m_typeCode;
				}

	public void 			clear() throws JavaL1Exception
				{
					try
					{
						finalize();
					}
					catch (Throwable t)
					{
					}
				}
}
