package wv;

/**  
 * 一个 Variant 所支持的不同类型的集合。<p>WebVoodoo 支持简单类型 Byte、Shot、Int、Float、Double、
 *     String、Char、Date、Boolean，这些类型按照 C++ 的类型而采取相同的可占空间。另外，它也支持一种复杂类型，例如对象、集合、各种序列、
 *     每个条目间的引用和 UUID。和 C++ 类型的不同，它是以原型或者以指向实际内存空间的指针存在，将根据其否按引用传递来确定。
 */
public class VariantType {
    /**
     * These codes are compared as plain ints. Code 13 is not assigned, and Variant itself uses -1
     * only before construction.
     */
    public static final int VT_Empty      = 0;
    public static final int VT_Byte       = 1;
    public static final int VT_Short      = 2;
    public static final int VT_Integer    = 3;
    public static final int VT_Float      = 4;
    public static final int VT_Double     = 5;
    public static final int VT_Char       = 6;
    public static final int VT_Date       = 7;
    public static final int VT_String     = 8;
    /**
     * Byte arrays given to Variant are tagged with this code.
     */
    public static final int VT_ByteSeq    = 9;
    /**
     * Set by Variant.setTargetPath for ItemPath values.
     */
    public static final int VT_Shortcut   = 10;
    public static final int VT_Boolean    = 11;
    public static final int VT_Item       = 12;
    public static final int VT_Decimal    = 14;
    public static final int VT_Stream     = 15;
    public static final int VT_Collection = 16;
    public static final int VT_UUID       = 17;
    /**
     * No Variant constructor or setter produces this code.
     */
    public static final int VT_Long       = 18;
}
