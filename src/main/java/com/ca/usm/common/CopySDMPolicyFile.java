/*
 * On application start, looks up the file record that a configuration parameter points to by
 * joining the file table to the configuration table. It then writes that record's bytes into the
 * directory named by the usm.home system property, unless a file of that name already exists
 * there. Failures are logged, not thrown.
 */
package com.ca.usm.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.system.ApplicationLifecycleListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Executed when the application starts.
 * <p>
 * Extracts the policy file configured in the database into the
 * usm home directory, unless it is already present there.
 */
public class CopySDMPolicyFile implements ApplicationLifecycleListener
{
  /** create the logger for this class */
  private static final Log log = LogFactory.getLog (CopySDMPolicyFile.class);
	
	@Override
	public void applicationStarted ()
	{
		try
    {
			log.info ("Copying the CA SM policy file");
			CommonDB db = CommonDB.getExistingDB ();

			String sql = "select f.file_size, f.content, f.file_name from al_cdb_files f, al_cdb_configurationparameters p where f.file_id = p.configvalue and p.machinename = ? and p.productcode = ? and p.configkey = ?";
			
			// The three values bind, in order, to the machinename, productcode and configkey
			// placeholders.
			List<String> list = new ArrayList<String> ();
			list.add ("common");
			list.add ("9");
			list.add ("sdm.ws_key_file_id");
			
			Iterator<?> itr = null;
			try
      {
	      itr = db.executeQuery (sql, list);
      }
      catch (Exception e)
      {
	      log.error ("Unable to execute the query " + sql);
      }
			
			// A failed query leaves itr null, so a query error and an empty result both stop here
			// without writing anything.
			if (itr == null || (itr.hasNext () == false))
			{
				log.info ("Unable to file the policy file in the database");
				return;
			}
			
			// Only the first matching row is used.
			IDataObject f = (IDataObject) itr.next ();
			
			byte [] content = (byte[]) f.get("content");
			
			String fileName  = (String) f.get ("file_name");
			// file_size limits how many content bytes are written; a size larger than the array
			// makes write throw, which the outer catch logs.
			int size = Integer.parseInt (f.get("file_size").toString());
			
			File file = new File (System.getProperty ("usm.home") + File.separator + fileName);
			// An existing file is never overwritten.
			if (file.exists () == true)
			{
				log.info ("The file already imported. Skipping");
			}
			else
			{
				FileOutputStream fos = new FileOutputStream (file.getAbsolutePath ());
				try
	      {

			    fos.write(content, 0, size);
	      }
	      finally
	      {
	      	fos.close ();
	      }
			}
    }
    catch (Exception e)
    {
    	log.error ("Unable to import the policy file. Skipping", e);
    }
		finally
		{
			// Runs even after the early return, ending this thread's database session.
			ThreadDbSession.endSession ();
		}
	}

	@Override
	public void applicationDestroyed ()
	{
	}

}
