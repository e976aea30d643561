/*
 * Base for content plugins that runs SQL through the data source from dbHandle, committing after
 * each statement that succeeds and rolling back and rethrowing when it fails.
 */
package com.ca.usm.util;

import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.IDataSource;

import java.util.Iterator;
import java.util.List;

public abstract class PluginBase extends CContentPlugin {

	/**
	 * The result iterator is returned only after commit, so callers read rows from an already
	 * committed query.
	 */
	protected Iterator select(String str) throws Exception {
		IDataSource ids = dbHandle();
		try {
			Iterator itr = ids.executeQuery(str);
			ids.commit();
			return itr;
		} catch (Exception e) {
			ids.rollback();
			throw e;
		}

	}

	protected int query(String str) throws Exception {

		IDataSource ids = dbHandle();
		int iRet;
		try {
			iRet = ids.executeUpdate(str);
			ids.commit();
			return iRet;
		} catch (Exception e) {
			ids.rollback();
			throw e;
		}

	}
	
	/**
	 * The substitution list goes to executeUpdate with the SQL, and the affected-row count it
	 * returns is passed back.
	 */
	protected int queryUpdate(String str,List substitutions) throws Exception {

		IDataSource ids = dbHandle();
		int iRet;
		try {
			iRet = ids.executeUpdate(str,substitutions);
			ids.commit();
			return iRet;
		} catch (Exception e) {
			ids.rollback();
			throw e;
		}

	}
}
