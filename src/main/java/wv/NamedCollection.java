/*
 * Named item that stores named entries in a package Collection, m_coll. After each update or
 * destroy, it sets its own value to a Variant wrapping that collection, so getValue reflects the
 * entries. Lookups go to m_coll.find by name; the ItemPath and deepFind forms pass the whole path
 * string as one name without walking its steps. The create overloads only set the type code and
 * name, and they return this instance rather than a new entry.
 */
package wv;

class NamedCollection extends NamedItem implements INamedCollection
{

	/**
	 * Backing store; update adds each entry as a Variant wrapping a new NamedItem.
	 */
	Collection m_coll = new  Collection();

	public NamedCollection()
		{
		}
	
	public NamedCollection(Variant var) throws JavaL1RuntimeException
		{
			super(var);
		}
	
	public NamedCollection(IItem col) throws JavaL1RuntimeException
		{
			super(col);
		}
	
	public INamedItem create() throws JavaL1RuntimeException
		{
			// create() tags the item IT_NamedItem, but the first update retags it
			// IT_NamedCollection.
			m_typeCode = ItemType.IT_NamedItem;
			return this;
		}

	public INamedItem create(String name) throws JavaL1RuntimeException
		{
			m_typeCode = ItemType.IT_NamedItem;
			 setName(name);
			return this;
		}

	public INamedItem create(String name, int type) throws JavaL1RuntimeException
		{
			m_typeCode = type;
			setName(name);
			return this;
		}

	public void update(String name, Variant value) throws JavaL1RuntimeException
		{
			// The two-argument form is the strict one: the name must already exist.
			this.update(name, value,false) ;
		}

	public void update(String name, Variant value, boolean add) throws JavaL1RuntimeException
		{
		    m_typeCode=ItemType.IT_NamedCollection;
			if(add)
				{	
					// Upsert: any existing entry of that name is removed first, and a lookup
					// failure is ignored, so a new name is simply added.
					try{
					INamedItem ini = m_coll.find(name);
					if(ini!=null)
						m_coll.remove(new Variant(ini));
					}
					catch(ItemNotFoundException e){
					}
					NamedItem ni=new NamedItem();
					ni.setName(name);
					ni.setValue(value);
					m_coll.add(new Variant(ni));
					// Rewrapping after each change keeps getValue in step with m_coll.
					setValue(new Variant(m_coll));
				}
			else
				{
					// A missing name ends in an exception, raised either by find or by the null
					// check below.
					INamedItem ini = m_coll.find(name);
					if (ini == null) throw new ItemNotFoundException("Item Not Found:"+name);
					m_coll.remove(new Variant(ini));
					NamedItem ni=new NamedItem();
					ni.setName(name);
					ni.setValue(value);
					m_coll.add(new Variant(ni));
					setValue(new Variant(m_coll));
				}
		}

	public void destroy(String name) throws JavaL1RuntimeException
		{
			INamedItem item = m_coll.find(name);
			m_coll.remove(new Variant(item));
			setValue(new Variant(m_coll));
		}

	public INamedItem find(String name) throws JavaL1RuntimeException
		{
			return m_coll.find(name);
		}

	public INamedItem find(ItemPath start) throws JavaL1RuntimeException
		{
			// ItemPath.toString returns the raw path string, so this is a name lookup on the whole
			// path.
			return m_coll.find(start.toString());
		}

	public INamedItem deepFind(String path) throws JavaL1RuntimeException
		{
			return find(path);
		}

	public int count() throws JavaL1RuntimeException
		{
			// The number of direct entries in m_coll, not of nested items.
			return m_coll.size();
		}

	public IIterator iterate() throws JavaL1RuntimeException
		{
			return m_coll.iterate();
		}

}
