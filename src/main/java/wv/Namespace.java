package wv;

/**  
 * 接口 INamespace 封装了 WebVoodoo 的 Schema，它代表一个命名空间
 * 在WebVoodoo中，命名空间是一组顶层WVObject对象。换言之，一个命名空间代
 * 表一个 WebVoodoo 应用程序，该应用程序由一个 Schema 和包含在命名空间中的
 * 一组顶层对象构成。
 * 一个命名空间可以包含其它命名空间，就象目录结构一样。命名空间操作的目录结
 * 构位于 WVURL 指定的 会话 下。
 */
class Namespace extends NamedCollection implements INamespace {
	/**
	 * 构造一个命名空间对象
	 *
	 */
	public Namespace() {	
	}

	/**
	 * 用条目方式创建一个命名空间对象
	 *
	 * @param	nsp	命名空间的IItem形式
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public Namespace(IItem nsp) throws JavaL1RuntimeException {
	}

	/**
	 * 用变量方式创建一个命名空间对象
	 *
	 * @param	var	命名空间的变量形式
	 * @exception	JavaL1RuntimeException	类型转换失败
	 */
	public Namespace(Variant var) throws JavaL1RuntimeException  {
	}

    /**
     * 返回本命名空间的模式对象
     * @return 属于本命名空间的Schema对象
     * @exception JavaL1RuntimeException 无此异常
     */
    public ISchema getSchema() throws JavaL1RuntimeException {
        // Always returns null, so callers must handle a missing schema.
        return null;
    }

    /**
     * 返回本命名空间中包含的子命名空间
     * @return 包含INamesapce对象的Collection
     * @exception JavaL1RuntimeException 无此异常
     */
    public Collection getNamespaces() throws JavaL1RuntimeException {
        // Returns null rather than an empty Collection.
        return null;
    }

    /**
     * 返回命名空间中包含的所有顶层对象
     * @return IIterator对象引用
     * @exception JavaL1RuntimeException 无此异常
     */
	public IIterator getTopObjects() throws JavaL1RuntimeException {
		// Returns null, not an empty iterator, so iterating the result needs a null check first.
		return null;
	}

    /**
     * 返回命名空间中包含的所有顶层对象。 <p>
     * 返回的 IIterator 仅包含顶层对象，不包含那些无效对象。
     * @return IIterator对象引用
     * @exception JavaL1RuntimeException 无此异常
     */
	public IIterator iterate() throws JavaL1RuntimeException {
		// Same result as getTopObjects: null.
		return null;
	}

    /**
     * 返回本命名空间所依赖的会话
     * @return ISession 接口引用
     * @exception JavaL1RuntimeException 无此异常
     */
	public ISession getSession() throws JavaL1RuntimeException  {
		// Always returns null, so the namespace cannot reach its session from here.
		return null;
	}

	/**
	 * 返回本命名空间的能力集合。该能力集合是一个命名变量的集合，每个
	 * 命名变量的名字没有任何意义，而命名变量的值则代表一种能力，在 
	 * JavaL1 支持的能力可参考 WebVoodoo 文档。
	 *
	 * @return  INamedCollection 返回一个 INamedCollection 接口指针
	 * @exception	JavaL1RuntimeException	无此异常。
     */
	public INamedCollection getCapabilities() throws JavaL1RuntimeException {
		// Returns null, so the capability collection cannot be read through this class.
		return null;
	}
    
	/**
	 * 对命名空间对象执行底层引擎的查询。由于底层引擎的查询语法千差万别，因此，
	 * 该方法是和第二层（JavaL2）紧密相关的。
	 *
	 * @param	query	查询语句
	 * @return  返回一个 IIterator 接口指针
     * @exception JavaL1RuntimeException	无此异常。
     */
	public IIterator passthruQuery(String query) throws JavaL1RuntimeException {
		// Returns null for every query string, including an empty one.
		return null;
	}
    
    /**
     * 对命名空间对象执行查询。
     * @param q 以 IQuery 表示的查询。
     * @return 一个 IIterator 接口指针。
     * @exception JavaL1RuntimeException 无此异常。
     */
	public IIterator runQuery(IQuery q) throws JavaL1RuntimeException {
		// Does not delegate to runQuery(q, attrs), so a subclass that overrides only that overload
		// leaves this one returning null.
		return null;
	}

    /**
     * 对命名空间对象执行查询。该方法是核心查询的通道，任何对一个命名空间
     * 执行的查询都要通过该方法，如果需要实现自己的Query接口，则可以重载
     * 该方法，最终实现自己的Query逻辑。
     * @param q 以 IQuery 表示的查询。
     * @param attrs 结果返回的属性列表
     * @return 一个 IIterator 接口指针。
     * @exception JavaL1RuntimeException 无此异常。
     */
	public IIterator runQuery(IQuery q, Collection attrs) throws JavaL1RuntimeException {
		// Documented as the path every query takes, but runQuery(IQuery) does not call it. Returns
		// null.
		return null;
	}

    /**
     * 执行一个命定命名空间的函数，如果该函数存在的话。一个命名空间调用的函数
     * 不属于任何对象。只是为了方便而已。
     * @param objName 对象名字
     * @param pl 方法参数列表，该列表包含首元素为方法名，之后是该方法所需要的
     * 变量的值。
     * @return 方法执行结果
     * @exception JavaL1RuntimeException 无此异常
     */
	public Variant invokeMethod(String objName, IParamList pl) throws JavaL1RuntimeException {
		// Returns null whatever objName and parameter list are given.
		return null;
	}
    
    /**
     * 因为object包含的invokeMethod函数被隐藏了，要执行命名空间中的method
     * 这个级别没有办法访问，为此额外加一个访问通道。
     * @param pl 方法参数列表，该列表包含首元素为方法名，之后是该方法所需要的
     * 变量的值。
     * @return 方法执行结果
     * @exception JavaL1RuntimeException 无此异常
     */
	public Variant invokeMethod(IParamList pl) throws JavaL1RuntimeException {
		// Does not forward to invokeMethod(objName, pl). Always returns null.
		return null;
	}

    
    /**
     * 该函数将返回构造该NameSpace的描述对象。
     * @return IObject对象
     */
	public IObject getDescriptorObject() throws JavaL1RuntimeException {
		// Returns null, so no descriptor object is available.
		return null;
	}

    /**
     * 该函数将返回以objName为目标，通过associationName与objName相联系的所有对象，为了使用方便，其返回值将会以Iterator返回
     * @param objName 源对象名字
     * @param associationName 与源对象关联的关系名称
     * @return 返回结果迭代器，叶子节点为IObject对象
     * @exception JavaL1RuntimeException 无此异常。
     */
	public IIterator getAssociatedItems(String objName, String associationName) throws JavaL1RuntimeException {
		// Returns null rather than an empty iterator when there are no associations.
		return null;
	}

    /**
     * 该函数将向已有的两个对象建立关联关系，并返回第二个对象。
     * @param objName 源对象名字
     * @param associationName 与源对象关联的关系名称
     * @param AssociatedObjName	结果对象的路径
     * @return 返回结果对象的IObject对象形式
     * @exception JavaL1RuntimeException 无此异常。
     */
	public IObject addAssociatedItem(String objName, String associationName, ItemPath AssociatedObjName) throws JavaL1RuntimeException {
		// Returns null, so callers cannot use the result as the second object.
		return null;
	}

    /**
     * 该函数将解除两个对象间的关联关系。在关联关系存在循环的情况下，将仅仅解除一次关联关系。
     * @param objName 源对象名字
     * @param associationName 与源对象关联的关系名称
     * @param AssociatedObjName	结果对象的路径
     * @exception JavaL1RuntimeException 无此异常。
     */
	public void removeAssociatedItem(String objName, String associationName, ItemPath AssociatedObjName) throws JavaL1RuntimeException {
	}

    /**
     * 该函数将对objName对象的关联集合进行操作，并将之返回为一个迭代器，由迭代器中的INamedCollection表示一对关联，INamedCollection的Name是源
     * 对象的表达，INamedCollection中的内容，第一项是对第一个对象的表达(ObjectName)，第二项是第二个对象的表达(ObjectName)。
     * @param objName 源对象名字
     * @param associationName 与源对象关联的关系名称
     * @return 返回结果迭代器，叶子节点为INamedCollection对象
     * @exception JavaL1RuntimeException 无此异常。
     */
	public IIterator getAssociationPairs(String objName, String associationName) throws JavaL1RuntimeException {
		// Returns null, so no association pairs can be iterated.
		return null;
	}

}
