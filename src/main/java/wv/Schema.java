package wv;

class Schema extends NamedCollection implements ISchema {

	public Schema() {		
	}
	
	/**
	 * Ignores the argument and calls no superclass constructor. The Variant constructor does the
	 * same.
	 */
	public Schema(IItem sItem) throws JavaL1RuntimeException {	
	}

	public Schema(Variant var) throws JavaL1RuntimeException {
		
	}
	
    /**
     * 对整个Schema进行编译MCS
     */	
	public void compile() throws JavaL1RuntimeException
	{	
	}

    /**
     * 对schemaName进行编译MCS
     * @param schemaName MCS的名字
     */
	public void compile(String schemaName) throws JavaL1RuntimeException
	{
	}

    /**
     * 对schemaName进行编译MCS
     * @param schemaName MCS的名字
     * @param externalExpression MCS文件
     */
	public void compile(String schemaName,String externalExpression) throws JavaL1RuntimeException
	{
	}

	/**
	 * 对类class进行build，即自动把class完成中的friend属性进行创建，把filter的表达式进行free变量的绑定
	 *
	 * @param className  注意其参数并不是name，因为并不能保证在父级范围内的name是唯一的，这方面应该通过IObject进行操作
	 */
	public void build(String className) throws JavaL1RuntimeException {	
	}
	
	/**
	 * 返回Schema包含的所有Class
	 *
	 * @return	包含所有Class的集合
	 */
	public Collection getClasses() throws JavaL1RuntimeException {	
		// Returns null rather than an empty Collection.
		return null;
	}

	/**
	 * 返回Schema包含的所有某一类别的Class
	 *
	 * @param cType	要返回的Class类型
	 * @return  包含某一类别Class的集合
	 */
	public Collection getClasses(int cType) throws JavaL1RuntimeException {		
		// Returns null for any cType value.
		return null;
	}

	/**
	 * 返回Schema中的所有顶层类，即没有父类的Class
	 *
	 * @return 包含所有顶层类的集合
	 */
	public Collection getTopClasses() throws JavaL1RuntimeException {
		// Top-level classes are those without a superclass. Returns null.
		return null;
	}

	/**
	 * 返回Schema中的所有某一类别的顶层类
	 *
	 * @param cType	要返回的顶层类类型
	 * @return 包含某一类别的顶层类的集合
	 */
	public Collection getTopClasses(int cType) throws JavaL1RuntimeException {
		// Returns null for any cType value.
		return null;
	}

	/**
	 * 对于多重继承的情况，只要是次近父类，无论直接间接，均视为父子关系
	 *
	 * @param cName	Class的名字
	 * @return  包含cName为Class的子类的集合
	 */
	public Collection getSubClasses(String cName) throws JavaL1RuntimeException {
		// Under multiple inheritance, indirect parents count as parents too. Returns null here.
		return null;
	}

	/**
	 * 对于多重继承的情况，只要是次近父类，无论直接间接，均视为父子关系
	 *
	 * @param cName	类的名字
     * @param flag 如果为true，则会把所有子类都返回， 哪怕无初始化的子类
	 * @return 包含cName为Class的子类的集合
	 */
	public Collection getSubClasses(String cName, boolean flag) throws JavaL1RuntimeException {
		// When flag is true, the result is meant to include uninitialised subclasses. Returns
		// null.
		return null;
	}

	/**
	 * 创建一个新的结构对象
	 *
	 * @param cName	类的名字
	 * @param cType	该类的类别
     * @return 新的结构
	 */
	public INamedItem create(String cName, int cType) throws JavaL1RuntimeException {	
		// Returns INamedItem, unlike the other create overloads. Returns null.
		return null;
	}
  
	/**
	 * 创建一个新的Class
	 *
	 * @param cName	类的名字
	 * @param cType	该类的类别
	 * @param superC	该类的父类
	 * @return 一个新Class的引用
	 * @exception JavaL1RuntimeException 无此异常。
	 */
	public IClass create(String cName, int cType, Collection superC)
		throws JavaL1RuntimeException {
		// superC lists the parent classes. Returns null.
		return null;
	}

	/**
	 * 创建一个新的Class
	 *
	 * @param cName	类的名字
	 * @param cType	该类的类别
	 * @param superC	该类的父类
	 * @param interfaces 	该类的接口父类
	 * @return 一个新Class的引用
	 * @exception JavaL1RuntimeException 无此异常。
	 */
	public IClass create(String cName, int cType, Collection superC, Collection interfaces) throws JavaL1RuntimeException {
		// interfaces lists the interface parents separately from superC. Returns null.
		return null;
	}
	
}
