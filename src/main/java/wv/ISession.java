/*
 * Declares a session that exposes its root namespace and its SessionID.
 */
package wv;




public interface ISession extends IItem
{

	INamespace	getRoot()	throws JavaL1Exception;				


	SessionID		getSessionID() throws JavaL1Exception;	
}
