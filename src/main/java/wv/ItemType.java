/*
 * Item kind codes 100 to 111, stored in Item.m_typeCode and tested by isCollection and isNamed.
 * They are separate from the Variant type codes 10, 12 and 16 that IUtil tests.
 */
package wv;


public interface ItemType
{
	public static final int	IT_Undefined	= 100;
	public static final int	IT_Collection	= 101;
	public static final int	IT_Item			= 102;
	public static final int	IT_Iterator		= 103;
	public static final int	IT_NamedCollection	= 104;
	public static final int	IT_NamedItem	= 105;
	public static final int	IT_Object		= 106;
	public static final int	IT_Session		= 107;
	public static final int	IT_Namespace	= 108;
	public static final int	IT_Class		= 109;
	public static final int	IT_Stream		= 110;
	public static final int	IT_Query		= 111;
}
