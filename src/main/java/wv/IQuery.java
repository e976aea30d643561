/*
 * Declares a query over objects of one class. It holds a condition, given as an IQueryExp or as
 * text with optional Variant parameters, and a list of sort keys. It runs over everything, over a
 * given collection or over an iterator's results. It can also evaluate a condition or a value
 * expression against a single object.
 */
package wv;


public interface IQuery extends INamedCollection
{
	/**
	 * Ordering values for addOrderBy: ascending is 0 and descending is 1.
	 */
	public static final int ASC		=0;
	public static final int DESC	=1;

	IClass			myClass() throws JavaL1Exception;						



	IIterator		run() throws JavaL1Exception;							



	IIterator		run(Collection from) throws JavaL1Exception;			



	IIterator		filter(IIterator from) throws JavaL1Exception;			



	IIterator		sort(IIterator from) throws JavaL1Exception;



	void			setQueryExp(IQueryExp condition) throws JavaL1Exception;	



	void			setQueryExp(String condition) throws JavaL1Exception;		



	void			setQueryExp(String condition, Variant[] parameters) throws JavaL1Exception;	


	IQueryExp		getQueryExp() throws JavaL1Exception;					


	boolean			isEmptyExp() throws JavaL1Exception;						



	void			addOrderBy(String propertyPath, int ordering) throws JavaL1Exception; 



	void			removeOrderBy(String propertyPath)  throws JavaL1Exception; 



	int				getOrderBy(String propertyPath) throws JavaL1Exception;	


	Collection		getOrderByList() throws JavaL1Exception; 						



	boolean			evalQueryExp(IObject object, IQueryExp expression) throws JavaL1Exception; 



	Variant			evalValueExp(IObject object, IValueExp value) throws JavaL1Exception;	
}
