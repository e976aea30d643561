package wv;

/**  
 * 所有具有名字的Item的基类。目前实现的方法均为临时性的
 */
class NamedItem extends Item implements INamedItem 
{
	private String m_name = null;
	private Object m_value = null;

	public NamedItem() {
		// Every constructor sets type code 105 after the superclass constructor has run, so this
		// value replaces whatever the superclass assigned.
		m_typeCode = 105;
	}
	/**
	 * 完成一个变量到NamedItem的转换
	 *
	 * @param	var	被转换的变量
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public NamedItem(Variant var) throws JavaL1RuntimeException {
		super(var);
		
		m_typeCode = 105;
	}
    
	public NamedItem(IItem i) throws JavaL1RuntimeException {
		super(i);
		
		m_typeCode = 105;
	}
    
	public String toString() {
		// m_value starts as null and only setValue fills it, so this returns "null"
		// until a non-null value has been set.
		return String.valueOf(m_value);
	}

	/**
	 * 检查两个NamedItem在值上是否相同
	 *
	 * @param	i	被检查的NamedItem
	 * @return	true: 检查的NamedItem与this在值上相同; false: 否则
	 * @exception	JavaL1RuntimeException	无此异常
	 */
	public boolean isIdentical(INamedItem i) throws JavaL1RuntimeException {
		// The result is exactly equals(i), so a null argument gets whatever equals returns for
		// null.
		return this.equals(i);
	}
	
	/**
	 * 获得NamedItem的值
	 *
	 * @return  变量形式的NamesItem类型
	 * @exception   JavaL1RuntimeException 无此异常
	 */
	public Variant getValue() throws JavaL1RuntimeException {
		// Returns null until setValue is called. The cast cannot fail because setValue only
		// accepts a Variant.
		return (Variant)m_value;
	}
	
	/**
	 * 设置当前NamedItem的值
	 *
	 * @param	value	变量形式的NamedItem值
	 * @exception	JavaL1RuntimeException	无此异常
	 */
	public void setValue( Variant value ) throws JavaL1RuntimeException  {
		m_value = (Object) value;
	}
	
	/**
	 * 获得NamedItem的名称
	 *
	 * @return  名称字符串
	 * @exception   JavaL1RuntimeException 无此异常
	 */
	public String getName() throws JavaL1RuntimeException {
		return m_name;
	}

	/**
	 * 设置NamedItem的名称
	 *
	 * @param	name 名称字符串
	 * @exception	JavaL1RuntimeException	无此异常
	 */
	public void setName(String name) throws JavaL1RuntimeException {
		m_name = name;
	}

	/**
	 * 获得指定NamedItem的路径
	 *
	 * @return  返回当前NamedItem的路径
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public ItemPath getPath() throws JavaL1RuntimeException{
		// Builds a new path from the name alone on each call. A null name is passed through
		// unchanged.
		return new ItemPath(m_name);
	}
	
}
