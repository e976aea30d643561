/*
 * Declares a namespace: a named collection that also exposes its schema, child namespaces,
 * top-level objects, owning session and capabilities. It runs queries, either as raw passthru text
 * or as an IQuery, optionally over a given object collection. It also handles method invocations
 * and subject/role associations between items. Every declaration throws JavaL1Exception, which is
 * unchecked.
 */
package wv;

public interface INamespace extends INamedCollection
{

	ISchema		getSchema() throws JavaL1Exception;						
				

	Collection		getNamespaces() throws JavaL1Exception;				
				

	IIterator	getTopObjects() throws JavaL1Exception;					


	IIterator	iterate() throws JavaL1Exception;							
	

	ISession	getSession()  throws JavaL1Exception;						


	INamedCollection	getCapabilities() throws JavaL1Exception;		



	IIterator	passthruQuery(String query) throws JavaL1Exception;



	IIterator	runQuery(IQuery iQuery) throws JavaL1Exception;		



	IIterator	runQuery(IQuery iQuery, Collection objects) throws JavaL1Exception;


	Variant		invokeMethod(String name, IParamList iPara) throws JavaL1Exception;



	Variant		invokeMethod(IParamList iPara) throws JavaL1Exception;


	IIterator	getAssociatedItems(String subject, String role) throws JavaL1Exception;


	IObject		addAssociatedItem(String subject, String role, ItemPath associatedItem) throws JavaL1Exception;



	void		removeAssociatedItem(String subject, String role, ItemPath associatedItem) throws JavaL1Exception;

	


	IIterator	getAssociationPairs(String subject, String role) throws JavaL1Exception;


	
	IObject 	getDescriptorObject() throws JavaL1Exception;
}
