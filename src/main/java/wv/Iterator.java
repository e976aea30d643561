/*
 * Adapts a java.util.Enumeration of Variants to IIterator: inRange checks for more elements, and
 * both getters consume the next one.
 */
package wv;

import java.util.Enumeration;


class Iterator extends Item implements IIterator
{
	Enumeration	m_enum	= null;
	
	public Iterator(Enumeration lenum)
	{
		m_enum	= lenum;
		m_typeCode = ItemType.IT_Iterator;
	}
	
	public boolean inRange() throws JavaL1RuntimeException
	{
		return m_enum.hasMoreElements();
	}

	public Variant getNext() throws JavaL1RuntimeException
	{
		// Throws ClassCastException for a non-Variant element and NoSuchElementException once
		// exhausted, so check inRange first.
		return (Variant)	m_enum.nextElement();
	}

	public INamedItem getNextItem() throws JavaL1RuntimeException
	{
		Variant	variant	= (Variant)	m_enum.nextElement();
		
		// The Variant's item must be an INamedItem, or the cast fails.
		return	(INamedItem)	variant.getItem();
	}
}
