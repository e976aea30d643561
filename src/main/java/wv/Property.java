package wv;

/**
 * The IItem and Variant constructors ignore their argument, so they build the same object as
 * Property().
 */
class Property extends Descriptor implements IProperty
{
	public Property() {	
	}
	
	/**
	 * 构造一个的Property对象
	 *
	 * @param	pro	Property的IItem形式
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public Property(IItem pro) throws JavaL1RuntimeException {	
	}

	/**
	 * 用变量方式创建一个Property对象
	 *
	 * @param	var	Property的变量形式
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public Property(Variant var) throws JavaL1RuntimeException {
	}
}
