package wv;

/**  
 * QueryBuilder 是一组静态方法的集合，它被用于构造 QueryExp，QueryExp 
 * 是一个 IValueExp 或者IQueryExp。这些方法可以被用于 IQuery，以便创造
 * 出更有创意的查询功能。QueryBuilder 设计模式继承于 WebVoodoo，该设计模
 * 式是从函数式语言 LISP 的相关概念上发展而来，有兴趣的读者可以去查询相关文档。
 */
public class QueryBuilder {
    /**
     * 创建一个 IValueExp，它表示一个属性引用。
     * @param propName 属性名称
     * @return IValueExp 的一个实例，它可以被返回属性的值。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IValueExp prop(String propName) throws JavaL1RuntimeException
	{
		// Returns null, so every expression composed from prop() holds null operands.
		return null;
	}
	
    /**
     * 创建一个 IValueExp，它表示一个方法调用。
     * @param mcall 方法参数列表，列表中第一个参数元素为启动方法的名称
     * @return IValueExp 的一个实例，它可以被用方法的输出值。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IValueExp mcall(IParamList mcall) throws JavaL1RuntimeException
	{
		// The first list element is meant to be the method name. Returns null.
		return null;
	}
	
	/**
	 * 创建一个 IValueExp，它表示一个IItem的值，例如字符串，Integer
	 *
	 * @param val 变量值
	 * @return IValueExp 的一个实例，它可以被用方法的输出值。
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public static IValueExp value(Variant val) throws JavaL1RuntimeException 
	{
		// Returns null for any value, including an empty Variant.
		return null;
	}

	/**
	 * Pairs an item path with a property name. Returns null.
	 */
	public static IValueExp pathexp(ItemPath path, String propName) throws JavaL1RuntimeException
	{
		// The path and property name are not used.
		return null;
	}

	/**
	 * Overload that takes a method-call list instead of a property name. Also returns null.
	 */
	public static IValueExp pathexp(ItemPath path, IParamList mcall) throws JavaL1RuntimeException
	{
		return null;

	}

    /**
     * 创建一个 IValueExp，它表示 valExp 的负值。
     * @param valexp 一个任意的 IValueExp 表达式，要注意的是，它必须是一个数值
     * 表达式，否则就没有意义，因此负号运算符也没有什么意义。
     * @return IValueExp 的一个实例，它可以被返回数值属性参数的负值。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IValueExp minus(IValueExp valexp) throws JavaL1RuntimeException
	{
		// The unary minus is only meaningful on numeric expressions. Returns null.
		return null;
	}
	
    /**
     * 创建一个 IValueExp，它表示 lValExp 和 rValExp 的加法运算。
     * @param lValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @return IValueExp 的一个实例，它表示两个边表达式的加成
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IValueExp plus(IValueExp lValExp,IValueExp rValExp) 
	throws JavaL1RuntimeException
	{
		// Both operands should evaluate to numeric items. Returns null.
		return null;	
	}
	
    /**
     * 创建一个 IValueExp，它表示 lValExp 和 rValExp 的减法运算。
     * @param lValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @return IValueExp 的一个实例，它表示两个边表达式的差。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IValueExp minus(IValueExp lValExp,IValueExp rValExp) 
	throws JavaL1RuntimeException
	{
		// Binary overload of minus. The unary form takes one argument. Returns null.
		return null;
	}
	
    /**
     * 创建一个 IValueExp，它表示 lValExp 和 rValExp 的除法运算。
     * @param lValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @return IValueExp 的一个实例，它表示两个边表达式的除法。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IValueExp div(IValueExp lValExp,IValueExp rValExp) 
	throws JavaL1RuntimeException
	{
		// Division by a zero-valued expression is not guarded here, because nothing is built.
		// Returns null.
		return null;	
	}
	
    /**
     * 创建一个 IValueExp，它表示 lValExp 和 rValExp 的乘法运算。
     * @param lValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个数值的IItem对象
     * 表达式。
     * @return IValueExp 的一个实例，它表示两个边表达式的乘法。
     * @exception JavaL1RuntimeException 无此异常
     */	
	public static IValueExp mult(IValueExp lValExp,IValueExp rValExp) 
	throws JavaL1RuntimeException
	{
		// Both sides should be numeric. Returns null.
		return null;	
	}

    /**
     * 创建一个 IQueryExp，它表示 lValExp 大于 rValExp。
     * @param lValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @return IQueryExp 的一个实例，它表示两个表达式的大于比较。
     * @exception JavaL1RuntimeException 无此异常
     */		
	public static IQueryExp gt(IValueExp lValExp, IValueExp rValExp) 
		throws JavaL1RuntimeException
	{
		// Both sides must be comparable. Returns null.
		return null;		
	}
	
    /**
     * 创建一个 IQueryExp，它表示 lValExp 小于 rValExp。
     * @param lValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @return IQueryExp 的一个实例，它表示两个表达式的小于比较。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp lt(IValueExp lValExp, IValueExp rValExp) 
		throws JavaL1RuntimeException
	{
		// Both sides must be comparable. Returns null.
		return null;		
	}

    /**
     * 创建一个 IQueryExp，它表示 lValExp 大于或等于 rValExp。
     * @param lValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @return IQueryExp 的一个实例，它表示两个表达式的大于或等于比较。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp geq(IValueExp lValExp, IValueExp rValExp) 
		throws JavaL1RuntimeException
	{
		// Greater-or-equal comparison. Returns null.
		return null;
	}

    /**
     * 创建一个 IQueryExp，它表示 lValExp 小于或等于 rValExp。
     * @param lValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @param rValExp 任意的表达式，该表达式的值必须是一个可比较大小的表达式。
     * @return IQueryExp 的一个实例，它表示两个表达式的小于或等于比较。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp leq(IValueExp lValExp, IValueExp rValExp) 
		throws JavaL1RuntimeException
	{
		// Less-or-equal comparison. Returns null.
		return null;
	}


    /**
     * 创建一个 IQueryExp，它表示 lValExp 等于 rValExp。
     * @param lValExp 任意的表达式，该表达式的值可以是任意的表达式。
     * @param rValExp 任意的表达式，该表达式的值可以是任意的表达式。
     * @return IQueryExp 的一个实例，它表示两个表达式的等于比较。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp eq(IValueExp lValExp, IValueExp rValExp) 
		throws JavaL1RuntimeException
	{
		// Operands may be of any type. Returns null.
		return null;
	}
	
    /**
     * 创建一个 IQueryExp，它表示 lValExp 不等于 rValExp。
     * @param lValExp 任意的表达式，该表达式的值可以是任意的表达式。
     * @param rValExp 任意的表达式，该表达式的值可以是任意的表达式。
     * @return IQueryExp 的一个实例，它表示两个表达式的不等于比较。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp neq(IValueExp lValExp, IValueExp rValExp) 
		throws JavaL1RuntimeException
	{
		// Operands may be of any type. Returns null.
		return null;
	}

    /**
     * 创建一个 IQueryExp，它表示 propValExp 和 str 的模式查询。
     * @param propValExp 任意的表达式，该表达式的值可以是任意的.
     * @param str 串的有效模式字符层
     * @return IQueryExp 的一个实例，它表示表达式和模式字符串的查询，如果QueryExp匹配于pattern的内容，则
     * 返回true，否则为false
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp like(IValueExp propValExp, String str) 
		throws JavaL1RuntimeException
	{
		// The pattern string is not examined. Returns null.
		return null;
	}

    /**
     * 创建一个 IQueryExp，它表示 valExp 和 str 的模式查询。
     * @param valExp 任意的表达式，该表达式的值可以是任意的.
     * @param str 串的有效模式字符层
     * @param escChar 字符串中的escape字符
     * @return IQueryExp 的一个实例，它表示表达式和模式字符串的查询，如果QueryExp匹配于pattern的内容，则
     * 返回true，否则为false
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp like(IValueExp valExp, String str, String escChar) throws JavaL1RuntimeException {
		// The escape character is passed as a String, not a char. Returns null.
		return null;
	}

    /**
     * 创建一个 IQueryExp，它表示 lQueryExp 或 rQueryExp。
     * @param lQueryExp 查询表达式，可以是一个任意的表达式
     * @param rQueryExp 查询表达式，可以是一个任意的表达式
     * @return IQueryExp 的一个实例，表示两个查询表达式的或运算。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp or(IQueryExp lQueryExp,IQueryExp rQueryExp) 
		throws JavaL1RuntimeException
	{
		// Passing null operands is not rejected. Returns null.
		return null;
	}

    /**
     * 创建一个 IQueryExp，它表示 lQueryExp 和 rQueryExp。
     * @param lQueryExp 查询表达式，可以是一个任意的表达式
     * @param rQueryExp 查询表达式，可以是一个任意的表达式
     * @return IQueryExp 的一个实例，表示两个查询表达式的与运算。
     * @exception JavaL1RuntimeException 无此异常
     */
	public static IQueryExp and(IQueryExp lQueryExp,IQueryExp rQueryExp)
		throws JavaL1RuntimeException
	{
		// Returns null, so and(or(...), ...) is also null.
		return null;
	}
	
    /**
     * 创建一个 IQueryExp，它表示 queryExp 的否定值。
     * @param queryExp 查询表达式，可以是一个任意的表达式
     * @return IQueryExp 的一个实例，表示查询表达式的否定值。
     * @exception JavaL1RuntimeException 无此异常
     */	
	public static IQueryExp not(IQueryExp queryExp) 
		throws JavaL1RuntimeException
	{
		// Returns null for every input.
		return null;
	}
}
