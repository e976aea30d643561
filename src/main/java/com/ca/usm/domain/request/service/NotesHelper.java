/*
 * Reads and deletes rows of the usm_note table for requests. Single notes are fetched or deleted
 * by notes_id. Bulk removal deletes one user's notes whose ref_2 matches any id in a '!'-separated
 * list, then marks the request's notes action as Removed. Deleting a conversation destroys a
 * note's file assets before deleting its row.
 */
package com.ca.usm.domain.request.service;

import com.ca.usm.asset.FileAsset;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NotesHelper {

	public static Log log = LogFactory.getLog(NotesHelper.class);
	
	public static Notes getNotesById(int notesId) throws Exception {
		IDataSource db = null;
		IDataObject dbObject;
		db = BillingManager.getBillingDB(BillingManager.getDomain());
		Iterator<?> dbItr = db.queryObjects("usm_note", "notes_id = ?", notesId);
		db.commit();

		// Only the first matching row is used, cast to Notes; with no match the method returns
		// null.
		if (dbItr.hasNext()) {
			dbObject = (IDataObject) dbItr.next();
			return (Notes) dbObject;
		}
		return null;
	}
	
	public static void deleteNotesById(int notesId) throws Exception{
		CommonDB db = CommonDB.getDB();
		
		String dbQuery = "delete from usm_note where notes_id=?";
		db.executeUpdate(dbQuery,Arrays.asList(notesId));
		db.commit();
		
	}
	
	public static void deleteNotesBySubscriptionIds(String p_removedItems,int requestId,String userid) {
	        try {
	            CommonDB db = CommonDB.getDB();
	    
	           String dbQuery = "delete from usm_note where ";

	            dbQuery = dbQuery + "ref_2 in (" ; 
	            // Example: "12!15" splits into ["12","15"], the loop below builds "ref_2 in
	            // (?,?)", and the params end up as 12, 15, userid in placeholder order.
	            String[] subIds =  p_removedItems.split("!");
	            // Construct and collect the subscription ids for the request.
	            ArrayList<Object> params = new ArrayList<Object>(Arrays.asList(subIds));

	            for(int i=0; i<subIds.length;i++){
	            if(i < subIds.length - 1) 
	            	dbQuery = dbQuery +"?,";
	            else
	            	dbQuery = dbQuery +"?)";
	            }

	            dbQuery = dbQuery + " and user_id=?";  
	            // The user id is added after all the ids so that it binds to the final
	            // placeholder, the one in the user_id clause.
	            params.add(userid);
	            
	            db.executeUpdate(dbQuery,params);

	    		db.commit();
	    		
	            // The request is updated only after the delete commits; any exception here,
	            // including one from a null list, is logged and not rethrown.
	            Request reqObj = Request.getRequest(requestId);
	            reqObj.setNotesAction("Removed");
	            reqObj.save();
	    		
	       }catch(Exception ex) {
			log.error("Error occured removeNoteBySubscriptionIds:", ex);
			}
	}
	
	public static void deleteConversation(LoggedInUser userObj, int notesId) {
		try {
			List<FileAsset> fileAssets = FileAsset.getFileAssetsByNotesId(notesId);
			
			// Attached files are destroyed before the note row is deleted; if a destroy throws,
			// the note stays and the error is logged and passed on to the caller.
			for (FileAsset fileAsset: fileAssets) {
				fileAsset.destroy(userObj);
			}
			
			deleteNotesById(notesId);			
			
		}catch(Exception ex) {
			log.error("Error occured deleteConversation, requestId:" + notesId, ex);
			throw new RuntimeException(ex);
			}
	}
}
