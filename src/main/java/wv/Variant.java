package wv;

/**  
 * 一个抽象的 WebVoodoo 变量。该类相当于 Delphi 的 Variant，它反映了一种不
 * 同类型变量的持有者。一个变量首先被初始化成类型是00，表示是一个空变量。当
 * 调用该变量的设置方法是，变量类型被自动转换为调用参数的相同的类型。在WW，如果
 * 结构元素期望的类型是实际传递参数的类型的这个变量合法。实际上，这样的检查
 * 仅在下层被调用时才有必要进行。 <p>
 * 变量维持一对变量的值和变量的类型代码。变量的类型代码定义一对变量的数据类
 * 型的范围由接口 VariantType 来定义。 <p>
 * 变量有个标记叫做'byRef'。当变量被创建后，这个标志被传递到这个变量的最低层，
 * 这里也就是WVVariant。如果标志 byRef 是 true，该对变量将维持一个这个变量
 * 独有的变量的引用。换句话说，如果一个变量维持类型 VariantType::VT_Byte 的
 * 话，将是一对值而不是指向实际在内存中的一个指针。 byref标志主要是用来使
 * WW～的语法更加对C++的用户来讲更加接近。它唯一的用法也就是作为一个从C++
 * 到C--编译器的记号。 <p>
 * 变量包含一些静态的或者实例的方法，这些方法被应用到许多稍有一些不同值的变
 * 量。这些实例化方法中有一些的行为在很大程度上取决于变量是否按引用编译或者
 * 按值编译。这样的方法和"byRef"返回true时有关。当使用到这些方法时，会给出
 * 有效标记。
 */
public class Variant
{
	/**
	 * -1 never survives construction, because every constructor sets a real code.
	 */
	private int  m_typeCode = -1;
    private Object m_obj = null;		// 除Variant外的任何其它JavaL1类型都被包装为一个Object
	/**
	 * 构造一个空变量
	 *
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant() throws JavaL1RuntimeException {
		// An empty Variant holds a fresh Object, not null, so isNil() is false here but true after
		// clear().
		m_obj = new Object();
		m_typeCode = VariantType.VT_Empty; 
	}

	/**
	 * 从另外一个变量复制
	 *
	 * @param var 被复制的变量
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(Variant var) throws JavaL1RuntimeException {
			//根据变量的类型引用相应的Variant...
			this.m_obj = var.getObject();
			// Shares the reference, so mutable values such as arrays, Collections and Dates are
			// shared by both Variants.
			this.m_typeCode = var.getTypeCode();
	}

	/**
	 * 从另外一个变量复制
	 *
	 * @param var 被复制的变量
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(Variant var, boolean aByRef) throws JavaL1RuntimeException {
			//根据变量的类型引用相应的Variant...
			this.m_obj = var.getObject();
			// aByRef is ignored, and isByRef() reports true regardless.
			this.m_typeCode = var.getTypeCode();
	}

	/**
	 * 构造byte型变量。
	 *
	 * @param aByte 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(byte aByte) throws JavaL1RuntimeException { 
		// Boxed as Byte because getByte casts to Byte.
		m_obj = new Byte(aByte);
		m_typeCode = VariantType.VT_Byte; 
	}

	/**
	 * 构造byte型变量。
	 *
	 * @param aByte 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(byte aByte, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = new Byte(aByte);
		m_typeCode = VariantType.VT_Byte;
	}

	/**
	 * 构造short型变量。
	 *
	 * @param aShort 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(short aShort) throws JavaL1RuntimeException { 
		m_obj = new Short(aShort);
		m_typeCode = VariantType.VT_Short;
	}

	/**
	 * 构造short型变量。
	 *
	 * @param aShort 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(short aShort, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = new Short(aShort);
		m_typeCode = VariantType.VT_Short;
	}

	/**
	 * 构造int型变量。
	 *
	 * @param ival 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(int ival) throws JavaL1RuntimeException { 
		// Autoboxed to Integer. getInteger casts only to Integer, so a short or byte value is not
		// widened.
		m_obj = ival;
		m_typeCode = VariantType.VT_Integer; 
	}

	/**
	 * 构造int型变量。
	 *
	 * @param ival 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(int ival, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = ival;
		m_typeCode = VariantType.VT_Integer;
	}

	/**
	 * 构造float型变量。
	 *
	 * @param aFloat 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(float aFloat) throws JavaL1RuntimeException {
		m_obj = new Float(aFloat);
		m_typeCode = VariantType.VT_Float;
	}

	/**
	 * 构造float型变量。
	 *
	 * @param aFloat 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(float aFloat, boolean aByRef) throws JavaL1RuntimeException {
		m_obj = new Float(aFloat);
		m_typeCode = VariantType.VT_Float;
	}

	/**
	 * 构造double型变量。
	 *
	 * @param aDouble 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(double aDouble) throws JavaL1RuntimeException {
		m_obj = new Double(aDouble);
		m_typeCode = VariantType.VT_Double;
	}

	/**
	 * 构造double型变量。
	 *
	 * @param aDouble 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(double aDouble, boolean aByRef) throws JavaL1RuntimeException {
		m_obj = new Double(aDouble);
		m_typeCode = VariantType.VT_Double;
	}

	/**
	 * 构造Char型变量。
	 *
	 * @param aChar 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(char aChar) throws JavaL1RuntimeException {
		m_obj = new Character(aChar);
		m_typeCode = VariantType.VT_Char; 
	}

	/**
	 * 构造Char型变量。
	 *
	 * @param aChar 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(char aChar, boolean aByRef) throws JavaL1RuntimeException {
		m_obj = new Character(aChar);
		m_typeCode = VariantType.VT_Char;
	}

	/**
	 * 构造Date型变量。
	 *
	 * @param aDate 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(Date aDate) throws JavaL1RuntimeException {
		// Stores a new Date built from aDate rather than the caller's reference.
		m_obj = new Date(aDate);
		m_typeCode = VariantType.VT_Date;
	}

	/**
	 * 构造Date型变量。
	 *
	 * @param aDate 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Variant(Date aDate, boolean aByRef) throws JavaL1RuntimeException {
		m_obj = new Date(aDate);
		m_typeCode = VariantType.VT_Date;
	}

	/**
	 * 构造String型变量。
	 *
	 * @param str 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(String str) throws JavaL1RuntimeException {
		// Only this constructor turns null into "". The two-argument version and setString keep
		// null, and asString then throws NullPointerException.
		if( str == null ) str = "";
		m_obj = str;
		m_typeCode = VariantType.VT_String;
	}

	/**
	 * 构造String型变量。
	 *
	 * @param str 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Variant(String str, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = str;
		m_typeCode = VariantType.VT_String;

	}

	/**
	 * 构造boolean型变量。
	 *
	 * @param bval 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(boolean bval) throws JavaL1RuntimeException {
		m_obj = bval;
		m_typeCode = VariantType.VT_Boolean;
	}

	/**
	 * 构造boolean型变量。
	 *
	 * @param bval 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(boolean bval, boolean aByRef) throws JavaL1RuntimeException {
		m_obj = bval;
		m_typeCode = VariantType.VT_Boolean;
	}

	/**
	 * 构造Item型变量。
	 *
	 * @param item 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(IItem item) throws JavaL1RuntimeException {
		// Held by reference, so changes to the item are visible through this Variant.
		m_obj = (Object) item;
		m_typeCode = VariantType.VT_Item; 
	}
	
	/**
	 * 构造Item型变量。
	 *
	 * @param item 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(IItem item, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = item;
		m_typeCode = VariantType.VT_Item; 
	}

	/**
	 * 构造字节数组型变量。
	 *
	 * @param str 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(byte[] str) throws JavaL1RuntimeException {
		m_obj = str;
		m_typeCode = VariantType.VT_ByteSeq; 
	}

	/**
	 * 构造字节数组型变量。
	 *
	 * @param str 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Variant(byte[] str, boolean aByRef) throws JavaL1RuntimeException { 

		m_obj = str;
		m_typeCode = VariantType.VT_ByteSeq; 
	}

    /**
     * 构造字符数组型变量。
     *
     * @param str 应用到这个变量的值
     * @exception JavaL1RuntimeException 无此异常
     */
	public Variant(char[] str) throws JavaL1RuntimeException {
		// Held as the String of its characters, so it reads back like Variant(String).
		m_obj = str == null ? null : new String(str);
		m_typeCode = VariantType.VT_String; 
	}

	/**
	 * 构造字符数组型变量。
	 *
	 * @param str 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Variant(char[] str, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = str == null ? null : new String(str);
		m_typeCode = VariantType.VT_String; 

	}

	/**
	 * 构造集合型变量。
	 *
	 * @param aCol 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(Collection aCol) throws JavaL1RuntimeException {
		// Wraps the given collection in a new Collection. getCollection later returns that held
		// object itself.
		m_obj = new Collection(aCol);
		m_typeCode = VariantType.VT_Collection; 
	}

	/**
	 * 构造集合型变量。
	 *
	 * @param aCol 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Variant(Collection aCol, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = new Collection(aCol);
		m_typeCode = VariantType.VT_Collection; 
	}

	/**
	 * 构造UUID型变量。
	 *
	 * @param uuid 应用到这个变量的值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public Variant(UUID uuid) throws JavaL1RuntimeException {
		// Copies the id, so a later change to the caller's UUID reference does not affect this
		// Variant.
		m_obj = new UUID(uuid);
		m_typeCode = VariantType.VT_UUID; 
	}

	/**
	 * 构造UUID型变量。
	 *
	 * @param uuid 应用到这个变量的值
	 * @param aByRef 分配该变量的byRef标志的状态
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Variant(UUID uuid, boolean aByRef) throws JavaL1RuntimeException { 
		m_obj = new UUID(uuid);
		m_typeCode = VariantType.VT_UUID; 
	}

	/**
	 * 返回变量维护的值的字符串形式
	 *
	 * @return  字符串形式的变量
	 * @exception JavaL1RuntimeException 无此异常	 */
	public String asString() throws JavaL1RuntimeException {
		// Strings come back as they are. Other values use toString, so arrays print as type@hash,
		// and a value removed by clear() throws NullPointerException.
		if( m_obj instanceof String )
			return String.valueOf(m_obj);
		
		return m_obj.toString();
	}

	public String toString() {
		String result = null;
		 try {
			// JavaL1RuntimeException is caught and its stack trace printed, and toString then
			// returns null instead of throwing.
			result = this.asString();
		} catch (JavaL1RuntimeException e) {

			e.printStackTrace();
		}
		 
		 return result;
	}
/**
 * 返回一个变量的复制 。<p>
 * 在JavaL1中仅仅通过reference operator ('&')传递一个变量的引用，
 * 而通过 copy() 方法实现一个变量的内存复制，这防止了从JavaL1到相应编程语言
 * 编译器的变量的传递过程，因为从这个观点来看，一个真正的变量复制构造函数 
 * (构造函数 WVVariant(WVVariant &)) 做了相同的事情，而事实上却并不正确。通过对资源进行管理，
 * 内存管理不是一个重复的请求，一旦编译器目标系统内存管理和JavaL1的资源管理不是以一
 * 种相同的系统。例如，通过JNI实现JavaL1 ，一个错误发生时，将直接调用虚拟机的实现算法，
 * 而不是用一种垃圾处理的方式自动对JVM的资源进行释放，而JVM在退出JVM的时候会自动清除其
 * 占用的资源。
 *
 * @return 原始变元的复制
 * @exception JavaL1RuntimeException 无此异常
*/
    public Variant copy() throws JavaL1RuntimeException {

		// Copies the type code and duplicates held Collections, Dates (with their format) and arrays.
		Variant v = new Variant( this );
		if( m_obj instanceof Collection ) v.m_obj = new Collection( (Collection)m_obj );
		else if( m_obj instanceof Date ) { v.m_obj = new Date(); ((Date)v.m_obj).assignTime( (Date)m_obj ); }
		else if( m_obj instanceof byte[] ) v.m_obj = ((byte[])m_obj).clone();
		else if( m_obj instanceof char[] ) v.m_obj = ((char[])m_obj).clone();
		return v;
    }

	/**
	 * 设空变量
	 *
	 * @exception JavaL1RuntimeException 无此异常	 */	
	public void clear() throws JavaL1RuntimeException {
		// Sets the value to null, unlike new Variant(), so isNil() becomes true while the code is
		// still VT_Empty.
		m_obj = null;
	    m_typeCode = VariantType.VT_Empty; 				
	}
	/**
	 * 返回当前变量维护的值的类型
	 *
	 * @return 当前变量维护的值的类型
	 * @exception JavaL1RuntimeException 无此异常	 */
	public int getTypeCode() throws JavaL1RuntimeException {
		return m_typeCode;
	}

	/**
	 * 判定变量是否是一个空指针类型
	 *
	 * @return 当前变量是否是空变量
	 * @exception JavaL1RuntimeException 无此异常	 */
	public boolean isNil() throws JavaL1RuntimeException {
		// Only a null value counts as nil. A freshly built VT_Empty Variant does not.
		if( m_obj == null ) return true;
		return false;
	}

	/**
	 * 判定变量是否有此标志位，此标志位是为js嵌入所准备的
	 *
	 * @return 当前变量是否带有byRef标志位
	 * @exception JavaL1RuntimeException 无此异常	 */
	public boolean isByRef() throws JavaL1RuntimeException {
		// Returns true regardless of any aByRef argument.
		return true;
	}

	/**
	 * 返回变量的Byte值
	 *
	 * @return 当前变量的byte值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public byte getByte() throws JavaL1RuntimeException {
		// The typed getters cast without checking m_typeCode. A mismatch throws
		// ClassCastException, and a value removed by clear() throws NullPointerException.
		return ((Byte)m_obj).byteValue();
	}

	/**
	 * 设变量的Byte值，注意类型同步问题
	 *
	 * @param aByte 变量的Byte值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setByte(byte aByte) throws JavaL1RuntimeException {
		m_obj = new Byte(aByte);
		m_typeCode = VariantType.VT_Byte;
	}

	/**
	 * 返回变量的Shot值
	 *
	 * @return 当前变量的short值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public short getShort() throws JavaL1RuntimeException {
		return ((Short)m_obj).shortValue();	
	}

	/**
	 * 设变量的Shot值，注意类型同步问题
	 *
	 * @param aShort 变量的short值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setShort(short aShort) throws JavaL1RuntimeException {
		m_obj = new Short(aShort);
		m_typeCode = VariantType.VT_Short; 

	}

	/**
	 * 返回变量的整型值
	 *
	 * @return 当前变量的整型值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public int getInteger() throws JavaL1RuntimeException {
		// A VT_Short or VT_Byte value throws ClassCastException here because there is no widening.
		return ((Integer)m_obj).intValue();
	}

	/**
	 * 设变量的整型值
	 *
	 * @param val 变量的整型值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setInteger(int val) throws JavaL1RuntimeException {
		m_obj = val;
		m_typeCode = VariantType.VT_Integer; 
	}

	/**
	 * 返回变量的浮点类型
	 *
	 * @return 当前变量的浮点值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public float getFloat() throws JavaL1RuntimeException {
		return ((Float)m_obj).floatValue();
	}

	/**
	 * 设置变量的浮点值
	 *
	 * @param aFloat 设置变量的浮点值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setFloat(float aFloat) throws JavaL1RuntimeException {
		m_obj = new Float(aFloat);
		m_typeCode = VariantType.VT_Float; 
	}

	/**
	 * 返回变量的Double值
	 *
	 * @return 当前变量的Double值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public double getDouble() throws JavaL1RuntimeException {
		return ((Double)m_obj).doubleValue();
	}

	/**
	 * 设置变量的Double值
	 *
	 * @param aDouble 设置变量的Double值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setDouble(double aDouble) throws JavaL1RuntimeException {
		m_obj = new Double(aDouble);
		m_typeCode = VariantType.VT_Double;
	}

	/**
	 * 返回变量的Char值
	 *
	 * @return 当前变量的Char值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public char getChar() throws JavaL1RuntimeException {
		return ((Character)m_obj).charValue();
	} 

	/**
	 * 设置变量的Char值
	 *
	 * @param aChar 设置变量的Char值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setChar(char aChar) throws JavaL1RuntimeException {
		m_obj = new Character(aChar);
		m_typeCode = VariantType.VT_Char; 
	}
	
	/**
	 * 返回变量的Date值
	 *
	 * @return 当前变量的Date值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Date getDate() throws JavaL1RuntimeException {
		// Returns the held Date itself, although the setter and constructors store a new one.
		return (Date)m_obj;		
	}

	/**
	 * 设置变量的Date值
	 *
	 * @param aDate 设置变量的Date值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setDate(Date aDate) throws JavaL1RuntimeException {
		m_obj = new Date(aDate);
		m_typeCode = VariantType.VT_Date;
	}
	
	/**
	 * 返回变量的String值
	 *
	 * @return 当前变量的String值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public String getString() throws JavaL1RuntimeException {
		// Works for any held type through toString. It throws only when the value is null.
		return m_obj.toString();
	}

	/**
	 * 设置变量的String值
	 *
	 * @param str 设置变量的String值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setString(String str) throws JavaL1RuntimeException {
		// null is stored as is, unlike Variant(String), which turns it into "".
		m_obj = str;
		m_typeCode = VariantType.VT_String;
	}

	/**
	 * 返回变量的Boolean值
	 *
	 * @return 当前变量的Boolean值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public boolean getBoolean() throws JavaL1RuntimeException {
		return ((Boolean)m_obj).booleanValue();
	}

	/**
	 * 设置变量的Boolean值
	 *
	 * @param val 设置变量的Boolean值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setBoolean(boolean val) throws JavaL1RuntimeException {
		m_obj = val;
		m_typeCode = VariantType.VT_Boolean; 
	}

	/**
	 * 返回变量的Item值
	 *
	 * @return 当前变量的IItem值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public IItem getItem() throws JavaL1RuntimeException {
		return (IItem)m_obj;
	}

	/**
	 * 设置变量的Item值
	 *
	 * @param item	设置变量的Item值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setItem(IItem item) throws JavaL1RuntimeException {
		m_obj = item;
		m_typeCode = VariantType.VT_Item;
	}

	/**
	 * 返回变量的Collection值
	 *
	 * @return 当前变量的Collection值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public Collection getCollection() throws JavaL1RuntimeException {
		// Returns the held Collection, not a copy, so changes to it alter this Variant.
		return (Collection)m_obj;
	}

	/**
	 * 设置变量的Collection值
	 *
	 * @param aCollection	设置变量的Collection值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setCollection(Collection aCollection) throws JavaL1RuntimeException {
		m_obj = new Collection(aCollection);
		m_typeCode = VariantType.VT_Collection; 
	}

	/**
	 * 返回变量的UUID值
	 *
	 * @return 当前变量的UUID值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public UUID getUUID() throws JavaL1RuntimeException {
		// Returns the held UUID without copying it.
		return (UUID)m_obj;
	}

	/**
	 * 设置变量的UUID值
	 *
	 * @param uuid	设置变量的UUID值
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setUUID(UUID uuid) throws JavaL1RuntimeException {
		m_obj = new UUID(uuid);
		m_typeCode = VariantType.VT_UUID; 
	}

	/**
	 * 返回变量的ItemPath形式，可通过此结构间接取得变量的IItem值
	 *
	 * @return 当前变量的ItemPath值
	 * @exception JavaL1RuntimeException 无此异常	 */
	public ItemPath getTargetPath() throws JavaL1RuntimeException {
		// Valid only after setTargetPath. Any other held type throws ClassCastException.
		return (ItemPath)m_obj;
	}

	/**
	 * 设置变量的ItemPath结构，单是路径，可维护变量的间接访问
	 *
	 * @param path ItemPath路径结构
	 * @exception JavaL1RuntimeException 无此异常
	 */
	public void setTargetPath( ItemPath path) throws JavaL1RuntimeException {
		m_obj = new ItemPath( path );
		// ItemPath values carry the VT_Shortcut code.
		m_typeCode = VariantType.VT_Shortcut;
	}
	
	public Object getObject(){
		
		// Returns the held reference uncopied, such as the bytes of a byte sequence. The copy
		// constructors rely on it.
		return m_obj;
	}
}
