/*
 * Declares one node of a value expression: getExpType gives its int kind and findAt gives its Nth
 * operand.
 */
package wv;

public interface IValueExp extends INamedItem
{
	/**
	 * Operand kinds take 0 to 3; negation and the arithmetic operators take 4 to 8.
	 */
	public static final int VET_PROP	= 0;
	public static final int VET_MCALL	= 1;
	public static final int VET_VALUE	= 2;
	public static final int VET_PATHEXP	= 3;
	
	public static final int VET_NEG	= 4;
	public static final int VET_PLUS	= 5;
	public static final int VET_MINUS	= 6;
	public static final int VET_DIV	= 7;
	public static final int VET_MULT	= 8;

	
	
	int				getExpType() throws JavaL1Exception;		


	IValueExp		findAt(int Nth) throws JavaL1Exception;	
}
