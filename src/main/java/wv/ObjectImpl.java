package wv;

/**  
 * IObject 是 WebVoodoo 中大多数节点对象的抽象，不同的数据源按照本接口提供的标
 * 准方式去操作数据。比较典型的IObject是文件系统和数据库。
 */
class ObjectImpl extends NamedCollection implements IObject 
{
	/**
	 * 构造一个IObject对象
	 *
	 */
	public ObjectImpl() {	
	}
	
	/**
	 * 用条目方式创建一个IObject对象
	 *
	 * @param	item	对象的IItem形式
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public ObjectImpl(IItem item) throws JavaL1RuntimeException {
		super(item);
	}

	/**
	 * 用变量方式创建一个IObject对象
	 *
	 * @param	var	变量的引用
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public ObjectImpl(Variant var) throws JavaL1RuntimeException {
		super(var);
	}

    /**
     * 返回本对象所属的IClass对象
     * @return 本对象所属的IClass对象
     * @exception JavaL1RuntimeException 无此异常
     */
    public IClass myClass() throws JavaL1RuntimeException {
        return null;
    }
    
    /**
     * 返回名字为 name 的属性值
     * @param name 属性名
     * @return 属性值
     * @exception JavaL1RuntimeException 无此异常
     */
    public Variant getPropertyValue(String name) throws JavaL1RuntimeException {
    	// Always holds the new Variant by the time it is returned.
    	Variant result = null;
    	INamedItem item = find(name);
    	// If find yields null, the Variant still carries VT_Item with a null value, so test
    	// isNil() rather than the type code.
    	result = new Variant(item);
    	
        return result;   
    }

    /**
     * 设置名字为 name 的属性为 value
     * @param name 属性名字
     * @param value 属性值
     * @exception JavaL1RuntimeException 无此异常 
     */
    public void setPropertyValue(String name, Variant value) throws JavaL1RuntimeException {
        // Only changes the in-memory collection through update. save() writes nothing.
        update(name, value);
    }
    
    public void save() throws JavaL1RuntimeException {        
    }
    
    public boolean isPersistent() throws JavaL1RuntimeException {
    	// Held in memory only, since save() writes nothing.
    	return false;
    }
    
    /**
     * 删除本对象中名字为 name 的成员
     * @param name 被删除的成员名字
     * @exception JavaL1RuntimeException 无此异常
     */
    public void destroy(String name) throws JavaL1RuntimeException {
    }

    /**
     * 删除并不是自己拥有，而是附加到对象中的IObject，并非删除对象本身，
     * 因为并不是自己拥有，所以删除本身也没有意义，比方说，文件所在的目录
     * 是共目录，那就没有删除意义
     * 特别说明，例如operator方法，如果代表文件对象，那么返回其所在目录，
     * object中的destory()方法则不会删除所在目录，因为并不拥有该目录
     * 因此而引入该方法
     * @exception JavaL1RuntimeException 无此异常
     */
    public void destroy() throws JavaL1RuntimeException {
    }
    
    /**
     * 获得对象的名称
     *
     * @return  名称字符串
     * @exception   JavaL1RuntimeException 无此异常
     */
    public String getName() throws JavaL1RuntimeException{
    	// Always returns null here, whatever name the collection holds.
    	return null;
    }

    /**
     * Unlike the other methods, this one declares the checked JavaL1Exception, so callers must
     * catch or rethrow it.
     */
    public Variant invokeMethod(IParamList pl) throws JavaL1Exception {
    	 return null;
    }
}
