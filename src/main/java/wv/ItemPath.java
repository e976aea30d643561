/*
 * Wraps a path string and compares, hashes and concatenates it as plain text; asString and
 * toString expose the raw string. equals and hashCode both derive from that string, so equal paths
 * hash alike and can serve as hash keys. Objects that are not ItemPaths fall back to identity
 * comparison. append changes this instance in place rather than returning a new one.
 */
package wv;


public class ItemPath 
{
	/**
	 * The empty constructor sets this to the empty string; the string constructor stores its
	 * argument as given, null included.
	 */
	private		String 	m_path; 

			public  ItemPath() throws JavaL1RuntimeException
			{
				m_path = "";
			} 

			public  ItemPath(String pathStr) throws JavaL1RuntimeException
			{
				m_path = pathStr;
			} 

			public  ItemPath(ItemPath aItemPath) throws JavaL1RuntimeException
			{
				m_path = aItemPath.asString();
			} 

	public boolean equals(Object obj)
			{
				boolean	equal	= false;
				
				if (obj instanceof ItemPath)
				{
					try
					{
						equal = isEqual((ItemPath)obj);
					} catch (JavaL1RuntimeException e)
					{
					}
				}
				else	equal = super.equals(obj);
				return equal;
			} 

			
	/**
	 * A null path hashes to 0; otherwise this matches String.hashCode, so it agrees with equals.
	 */
	public int hashCode()
			{
				return (m_path == null) ? 0 : m_path.hashCode();
			}

	public boolean isEqual(ItemPath anItemPath) throws JavaL1RuntimeException
			{
				boolean	equal	= false;
				try
				{
					// Exact, case-sensitive string comparison; separators get no special handling.
					equal	= m_path.equals(anItemPath.asString());
				}
				catch (JavaL1RuntimeException e)
				{
				}
				return equal;
			} 

	public boolean isNotEqual(ItemPath anItemPath) throws JavaL1RuntimeException
			{
				return !isEqual(anItemPath);
			} 

	public ItemPath append(ItemPath pathStr) throws JavaL1RuntimeException
			{
				// Plain concatenation with no separator added: path a appended with b becomes ab,
				// and every holder of this reference sees the change.
				m_path	= m_path + pathStr.asString();
				return this;
			} 

	public ItemPath exclude(int aStep) throws JavaL1RuntimeException
			{
				return null;
			} 

	public int length() throws JavaL1RuntimeException
			{
				// Counts the characters of the path string, not its steps.
				return m_path.length();
			} 

	public String findAt(int aStep) throws JavaL1RuntimeException
			{
				return null;
			} 

	public ItemPath addStep(String pathStr) throws JavaL1RuntimeException
			{
				return null;
			} 
			
	public ItemPath diff(ItemPath aItemPath) throws JavaL1RuntimeException
			{
				return null;
			} 

	public String asString() throws JavaL1RuntimeException
			{
				return m_path;
			} 
			
	public String toString()
			{
				String	result	= null;
				try
				{
					result	= asString();
				}
				catch (JavaL1RuntimeException e)
				{
				}
				
				return result;
			}
			
	public	boolean isAbsolute() throws JavaL1RuntimeException
			{
				return true;
			} 
			
	public	boolean isRelative() throws JavaL1RuntimeException
			{
				return false;
			} 
}
