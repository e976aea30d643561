package wv;

/**  
 * IQuery 封装了 WebVoodoo 的查询机制，它可以被用于对 WVNamespace 或 IObject
 * 进行查询。
 * 该接口可被用于运行查询，以及创建一个简单的 SQL 查询表达式。对于复杂的查询，WebVoodoo 
 * 提供了一个查询构造器，它可以被用来创建复杂的查询表达式，然后由 IQuery 运行。查询构造器的
 * 接口是静态接口，它被封装在简单的命名空间 QueryBuilder 中。
 */
class Query extends NamedCollection implements IQuery
{

	public Query() {		
	}
	
	/**
	 * Ignores the argument and does not call the matching superclass constructor. The Variant
	 * constructor does the same.
	 */
	public Query(IItem item) throws JavaL1RuntimeException {
	}
	
	public Query(Variant var) throws JavaL1RuntimeException {
	}

    /* 返回本查询所属的IClass对象 */
    public IClass myClass() throws JavaL1RuntimeException {
        // Returns null, so callers get no class for a query.
        return null;
    }

	/**
	 * 使用查询并返回查询结果。
     * @return 查询结果集的迭代器
     * @exception JavaL1RuntimeException 无此异常
     */
	public IIterator run() throws JavaL1RuntimeException {
		// Returns null rather than an empty iterator, so check before iterating.
		return null;
	}
	
	/**
	 * 使用查询并返回查询结果。
	 * 本方法用于附加结果集的裁减，即返回的IItem只包含attrs指定的属性列表中的属性，
	 * 而不包含其它属性
	 *
     * @param attrs 返回的属性列表
     * @exception JavaL1RuntimeException 无此异常
     */
	public IIterator run(Collection attrs) throws JavaL1RuntimeException {
		// The attrs list is ignored and the result is null.
		return null;
	}

	/**
	 * 过滤表达式
	 * 本方法主要用于walk in 模式下，其输入和输出均为Iterator，这样可以与遍历很好的相容
	 *
	 * @param iter	输入的Iterator
     * @exception JavaL1RuntimeException 无此异常
     */
	public IIterator filter(IIterator iter) throws JavaL1RuntimeException {
		// Returns null, not the input iterator, so chaining filter then sort passes null along.
		return null;
	}

	/**
	 * 排序
	 * 本方法主要用于walk in 模式下，其输入和输出均为Iterator，这样可以与遍历很好的相同
	 *
	 * @param iter	输入的Iterator
     * @exception JavaL1RuntimeException 无此异常
     */
	public IIterator sort(IIterator iter) throws JavaL1RuntimeException {	
		// The input iterator is neither returned nor consumed.
		return null;
	}

	/**
	 * 设置WebVoodoo查询表达式。
	 *
     * @param queryexp 查询表达式
     * @exception JavaL1RuntimeException 无此异常
     */
	public void setQueryExp(IQueryExp queryexp) throws JavaL1RuntimeException {	
	}

	/**
	 * 设置WebVoodoo查询表达式。
	 *
     * @param sql 查询语句，为WebVoodoo定义的格式。
     * @exception JavaL1RuntimeException 无此异常
     */
	public void setQueryExp(String sql) throws JavaL1RuntimeException {	
	}

	/**
	 * 使用给定的原始字符串和参数表设置参数。该方法组合调用了 QueryExp 和 ParamList。
	 * 首先由 setQueryExp 设置查询表达式，然后向返回的 QueryExp 中设置参数集。
	 *
     * @param str 查询表达式
     * @param args 查询参数列表
     * @exception JavaL1RuntimeException 无此异常
     */
	public void setQueryExp(String str, Variant[] args) throws JavaL1RuntimeException {
	}

	/**
	 * 得到查询表达式
	 *
	 * @return 为当前Query中查询表达式。 该表达式的任何修改都直接影响当前的Query。
     * @exception JavaL1RuntimeException 无此异常
     */
	public IQueryExp getQueryExp() throws JavaL1RuntimeException {
		// setQueryExp keeps nothing, so this returns null even right after a setQueryExp call.
		return null;
	}

	/**
	 * Query是否为空，即自最初设置Query后，Query还没有设定Expression
	 *
	 * @return 为当前Query中查询表达式是否为空。
     * @exception JavaL1RuntimeException 无此异常
     */
	public boolean isEmptyExp() throws JavaL1RuntimeException {
		// setQueryExp keeps nothing, so the expression is always empty.
		return true;
	}
	
    /**
     * 本方法也用于arrage值，如果未作定义，系统将对Order缺省进行升序排序，大于1的为降序
     *
     * @param qAttrPathName 查询属性的路径名，只要是IItem形式即可
     * @param order 排序标识，非正数，升序，正数，降序
     * @exception JavaL1RuntimeException 无此异常
     */
	public void addOrderBy(String qAttrPathName, int order)
		throws JavaL1RuntimeException {
	}

	/**
	 * 去掉由addOrderBy定义的排序
	 *
     * @param	qAttrPathName 为属性路径名
     * @exception JavaL1RuntimeException 无此异常
     */
	public void removeOrderBy(String qAttrPathName) throws JavaL1RuntimeException {
		
	}

	/**
	 * 得到一个Attribute目前的排序标识
	 *
     * @param attrPath 属性路径
     * @return 标识符，非正数，升序，正数，降序
     * @exception JavaL1RuntimeException 无此异常
     */
	public int getOrderBy(String attrPath) throws JavaL1RuntimeException {
		// -1 is non-positive, which reads as ascending for every attribute. Order values of 0 or
		// less mean ascending and positive values mean descending, so 0 and -3 ascend while 1
		// descends.
		return -1;
	}

	/**
	 * 获得OrderBy列表
	 *
     * @return 一个 List， 其值为 IKeyItem 的 List。
     * @exception JavaL1RuntimeException 无此异常
     */
	public Collection getOrderByList() throws JavaL1RuntimeException {	
		// Returns null, not an empty list, even after addOrderBy calls.
		return null;
	}

	/**
	 * 计算查询表达式是否符合查询条件
	 *
     * @param wvobj 被计算的IObject
     * @param qExp	Query中的查询表达式
     * @return 符合返回true，否则false
     * @exception	JavaL1RuntimeException 无此异常。
     */
	public boolean evalQueryExp(IObject wvobj, IQueryExp qExp) throws JavaL1RuntimeException {
		// Returns false, so no object ever matches any expression.
		return false;
	}

	/**
	 * 计算值表达式的结果, 根据传入对象与IValueExp的结构，计算出IValueExp的定义
	 *
     * @param wvobj 被计算的IObject
     * @param valExp Query中的值表达式
     * @return 值表达式的返回结果，根据valExp的不同可返回不同的数据类型，参见ValueExp定义
     * @exception	JavaL1RuntimeException 无此异常。
     */
	public Variant evalValueExp(IObject wvobj, IValueExp valExp) throws JavaL1RuntimeException {
		// Returns null for any object and value expression.
		return null;
	}
}
