/*
 * Declares one node of a query condition: getExpType gives its kind as an int and findAt gives its
 * Nth child.
 */
package wv;


public interface IQueryExp extends INamedItem
{
	/**
	 * Comparisons occupy 0 to 6; OR, AND and NOT follow at 7 to 9.
	 */
	public static final int QET_GT	=0;
	public static final int QET_LT	=1;
	public static final int QET_GEQ	=2;
	public static final int QET_LEQ	=3;
	public static final int QET_EQ	=4;
	public static final int QET_NEQ	=5;
	public static final int QET_LIKE	=6;
	public static final int QET_OR	=7;
	public static final int QET_AND	=8;
	
	public static final int QET_NOT	=9;
	

	int				getExpType() throws JavaL1Exception;			
	

	INamedItem		findAt(int Nth) throws JavaL1Exception;		
}
