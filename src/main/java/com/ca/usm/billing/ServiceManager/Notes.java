package com.ca.usm.billing.ServiceManager;

import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FileAsset;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.webdav.AssetRepository;

import java.io.InvalidObjectException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * A row of usm_note keyed by notes_id. It is tied to its owner by source type and source id, and
 * has three ref and three type slots that hold -1 (TY_NONE) when unused. Every save posts a
 * logical event whose parameters are read back from the stored row.
 */
public class Notes extends BillingObject {

	private static final Log log = LogFactory.getLog(Notes.class);
	public static final String TBL_NOTE = "usm_note";
	public static final int ST_DELETED = 0;
	public static final int ST_ACTIVE = 1;
	public static final int TY_NONE = -1;
	public static final int TY_OFFERINGS = 0;
	public static final int TY_RATE_PLANS = 1;
	public static final int TY_RATE_DEFINITION = 2;
	public static final int TY_SUBSCRIPTION = 3;
	public static final int TY_BILLING_ACCOUNT = 4;
	public static final int TY_REQUEST = 5;
	private static final int TY_TOTAL = 5;
	public static final int NOTE_TY_INFORMATIONAL = 0;
	public static final int NOTE_TY_NORMAL = 1;
	public static final int NOTE_TY_CRITICAL = 2;
	public static final int NOTE_TY_SERVICEDESK = 9;

	protected static final String FLD_NOTES_ID = "notes_id";
	protected static final String FLD_SOURCE_TYPE = "source_type";
	protected static final String FLD_SOURCE_ID = "source_id";
	protected static final String FLD_REF_1 = "ref_1";
	protected static final String FLD_REF_2 = "ref_2";
	protected static final String FLD_REF_3 = "ref_3";
	protected static final String FLD_TYPE_1 = "type_1";
	protected static final String FLD_TYPE_2 = "type_2";
	protected static final String FLD_TYPE_3 = "type_3";
	protected static final String FLD_STATUS = "status";
	protected static final String FLD_DOMAIN = "domain";
	protected static final String FLD_ACCOUNT_LABEL = "account_label";
	protected static final String FLD_ACCOUNT_ID = "account_id";
	protected static final String FLD_USER_ID = "user_id";
	protected static final String FLD_NOTE_TYPE = "note_type";
	protected static final String FLD_NOTE_TEXT = "note_text";
	protected static final String FLD_CREATED_DATE = "created_date";
	protected static final String FLD_NOTE_ACL = "note_acl";
	protected static final String FLD_NOTE_UNFORMATTED_TEXT = "note_unformatted_text";

	// when set to true, the posted event is marked to be ignored for notification
	private boolean sClick = false;
	/**
	 * When true, the event does not list existing attachments and is marked ignore_notification.
	 */
	private boolean hasAttachments = false;
	/**
	 * Asset ids listed here are left out of the attachment links built for the event.
	 */
	private Vector<String> deletedAttachmentDBIds;
	
	/**
	 * A new note starts as deleted (status 0) with every source, type and ref field at -1; addNote
	 * switches it to active. The empty catch only covers setStatus, which cannot throw for
	 * ST_DELETED.
	 */
	public Notes() {
		super(TBL_NOTE);
		try{
			setStatus(ST_DELETED);
			// default created date to right now
			setCreatedDate(Util.getTodayAsGMT());
			put(FLD_SOURCE_TYPE, TY_NONE);
			put(FLD_SOURCE_ID, TY_NONE);
			put(FLD_TYPE_1, TY_NONE);
			put(FLD_TYPE_2, TY_NONE);
			put(FLD_TYPE_3, TY_NONE);
			put(FLD_REF_1, TY_NONE);
			put(FLD_REF_2, TY_NONE);
			put(FLD_REF_3, TY_NONE);
		} catch (Exception e) {}
	}

	@Override
	public String[] getPrimaryKeys() {
		String[] keys = { FLD_NOTES_ID };
		return keys;
	}

	public int getNotesID() {
		return (getInteger(FLD_NOTES_ID));
	}

	public int getSourceType() {
		return (getInteger(FLD_SOURCE_TYPE));
	}

	/**
	 * Accepts -1 through TY_TOTAL (5) inclusive; any other value throws before the field changes.
	 */
	public void setSourceType(int type) throws InvalidObjectException {
		if ((type < TY_NONE) || (type > TY_TOTAL))
			throw new InvalidObjectException("Invalid argument passed to setSourceType");
		put(FLD_SOURCE_TYPE, type);
	}

	public int getSourceID() {
		return (getInteger(FLD_SOURCE_ID));
	}

	public void setSourceID(int ID) {
		put(FLD_SOURCE_ID, ID);
	}

	public int getType1() {
		return (getInteger(FLD_TYPE_1));
	}

	/**
	 * Same -1 to 5 range as setSourceType.
	 */
	public void setType1(int type) throws InvalidObjectException {
		if ((type < TY_NONE) || (type > TY_TOTAL))
			throw new InvalidObjectException("Invalid argument passed to setType1");
		put(FLD_TYPE_1, type);
	}

	public int getType2() {
		return (getInteger(FLD_TYPE_2));
	}

	public void setType2(int type) throws InvalidObjectException {
		if ((type < TY_NONE) || (type > TY_TOTAL))
			throw new InvalidObjectException("Invalid argument passed to setType2");
		put(FLD_TYPE_2, type);
	}

	public int getType3() {
		return (getInteger(FLD_TYPE_3));
	}

	public void setType3(int type) throws InvalidObjectException {
		if ((type < TY_NONE) || (type > TY_TOTAL))
			throw new InvalidObjectException("Invalid argument passed to setType3");
		put(FLD_TYPE_3, type);
	}

	public int getRef1() {
		return (getInteger(FLD_REF_1));
	}

	public void setRef1(int ID) {
		put(FLD_REF_1, ID);
	}

	public int getRef2() {
		return (getInteger(FLD_REF_2));
	}

	public void setRef2(int ID) {
		put(FLD_REF_2, ID);
	}

	public int getRef3() {
		return (getInteger(FLD_REF_3));
	}

	public void setRef3(int ID) {
		put(FLD_REF_3, ID);
	}

	public int getStatus() {
		return (getInteger(FLD_STATUS));
	}

	/**
	 * Only 0 (deleted) and 1 (active) are accepted.
	 */
	public void setStatus(int status) throws InvalidObjectException {
		if ((status < ST_DELETED) || (status > ST_ACTIVE))
			throw new InvalidObjectException("Invalid argument passed to setStatus");
		put(FLD_STATUS, status);
	}

	public String getDomain() {
		return (getString(FLD_DOMAIN));
	}

	public void setDomain(String domain) {
		put(FLD_DOMAIN, domain);
	}

	public String getAccountLabel() {
		return (getString(FLD_ACCOUNT_LABEL));
	}

	public void setAccountLabel(String accountLabel) {
		put(FLD_ACCOUNT_LABEL, accountLabel);
	}

	public Date getCreatedDate() {
		return (Date) get(FLD_CREATED_DATE);
	}

	public void setCreatedDate(Date date) {
		put(FLD_CREATED_DATE, date);
	}

	public String getNoteText() {
		return getString(FLD_NOTE_TEXT);
	}

	public void setNoteText(String text) {
		put(FLD_NOTE_TEXT, text);
	}

	public int getNoteType() {
		return getInteger(FLD_NOTE_TYPE);
	}

	public void setNoteType(int noteType) {
		put(FLD_NOTE_TYPE, noteType);
	}

	public String getAccountId() {
		return (getString(FLD_ACCOUNT_ID));
	}

	public void setAccountId(String accountId) {
		put(FLD_ACCOUNT_ID, accountId);
	}

	public String getUserId() {
		return (getString(FLD_USER_ID));
	}

	public void setUserId(String userId) {
		put(FLD_USER_ID, userId);
	}

	/**
	 * Adds an active note with no type values and an empty domain.
	 * 
	 * @param sourceType
	 * @param sourceID
	 * @param ref1ID
	 * @param ref2ID
	 * @param ref3ID
	 * @param notesText
	 * @param noteType
	 * @param accountId
	 * @param userObj
	 * @throws Exception
	 */

	public static void addNote(int sourceType, int sourceID, int ref1ID, int ref2ID, int ref3ID, String notesText,
			int noteType, String accountId, User userObj) throws Exception {
		// Passes -1 for all type slots and false for sClick and hasAttachments, so the create
		// event is not marked ignore_notification.
		addNote(sourceType, sourceID, ref1ID, ref2ID, ref3ID, -1, -1, -1, notesText, noteType, "", accountId, userObj,
				false, false);
	}

	/**
	 * @param sourceType
	 * @param sourceID
	 * @param ref1ID
	 * @param ref2ID
	 * @param ref3ID
	 * @param notesText
	 * @param noteType
	 * @param accountId
	 * @param userObj
	 * @param domain
	 * @throws Exception
	 * Adds an active note with no type values for the given domain.
	 */
	
	public static void addNote(int sourceType, int sourceID, int ref1ID, int ref2ID, int ref3ID, String notesText,
			int noteType, String accountId, User userObj, String domain) throws Exception {
		addNote(sourceType, sourceID, ref1ID, ref2ID, ref3ID, -1, -1, -1, notesText, noteType, domain, accountId,
				userObj, false, false);
	}
	
	/**
	 * @param sourceType
	 * @param sourceID
	 * @param ref1ID
	 * @param ref2ID
	 * @param ref3ID
	 * @param notesText
	 * @param noteType
	 * @param accountId
	 * @param userObj
	 * @param domain
	 * @param sClick
	 * @param hasAttachments
	 * @throws Exception
	 * Adds an active note with no type values for the given domain.
	 */
	
	public static void addNote(int sourceType, int sourceID, int ref1ID, int ref2ID, int ref3ID, String notesText,
			int noteType, String accountId, User userObj, String domain, boolean sClick, boolean hasAttachments) throws Exception {
		addNote(sourceType, sourceID, ref1ID, ref2ID, ref3ID, -1, -1, -1, notesText, noteType, domain, accountId,
				userObj, sClick, hasAttachments);
	}
	
	/**
	 * @param sourceType
	 * @param sourceID
	 * @param ref1ID
	 * @param ref2ID
	 * @param ref3ID
	 * @param type1ID 
	 * @param type2ID  
	 * @param type3ID  
	 * @param noteText
	 * @param noteType
	 * @param domain
	 * @param accountId
	 * @param userObj
	 * @param sClick
	 * @param hasAttachments
	 * @throws Exception
	 */
	public static void addNote(int sourceType, int sourceID, int ref1ID, int ref2ID, int ref3ID, int type1ID,
			int type2ID, int type3ID, String noteText, int noteType, String domain, String accountId, User userObj,
			boolean sClick, boolean hasAttachments) throws Exception {

		// Create and fill the object
		Notes newNote = new Notes();
		// An out-of-range source type throws here, before anything is saved.
		newNote.setSourceType(sourceType);
		newNote.setSourceID(sourceID);
		newNote.setStatus(ST_ACTIVE);

		newNote.setRef1(ref1ID);
		newNote.setRef2(ref2ID);
		newNote.setRef3(ref3ID);
		newNote.setType1(type1ID);
		newNote.setType2(type2ID);
		newNote.setType3(type3ID);

		newNote.setNoteText(noteText);
		newNote.setNoteType(noteType);
		newNote.setAccountId(accountId);

		// userObj must be non-null. For TY_REQUEST notes it must also be a LoggedInUser, or the
		// cast below fails after the note is already saved.
		newNote.setUserId(userObj.getUserID());

		newNote.setDomain(domain);
		// Look up the account to get its label
		BillingAccount account = BillingAccount.getBillingAccount(accountId);
		// The account label is copied onto the note when it is created.
		newNote.setAccountLabel(account.getAccountLabel());
		
		newNote.sClick = sClick;
		newNote.hasAttachments = hasAttachments;

		// The note is saved and its create event posted before the request is touched. If the
		// request update fails, the note stays saved and the exception reaches the caller.
		newNote.save();
		if (sourceType == Notes.TY_REQUEST) {
			// if source type is request, update request and save.
			// for request notes, setNotesAction will be "Added" or "Removed", based on
			// note being added, or deleted
			
			Request reqObj = Request.getRequest(sourceID);
			reqObj.setNewNote(newNote);
			reqObj.setNotesAction("Added");
			reqObj.setLoggedInUser((LoggedInUser) userObj);
			reqObj.save();
		}

	}

	/**
	 * Deletes every request note with this source_id, and commits at once. Errors
	 * are logged, not thrown.
	 */
	public static void removeNoteByRequestId(int requestId) {
		try {
			CommonDB db = CommonDB.getDB();
			String dbQuery = "delete from usm_note where source_id=? and source_type=?";
			db.executeUpdate(dbQuery, Arrays.asList(new Object[] { requestId, TY_REQUEST }));
			db.commit();
		} catch (Exception ex) {
			log.error("Error occured removeNoteByRequestId, requestId:" + requestId, ex);
		}
	}

	/** Edits the request notes
	 * @param notesId : note id
	 * @param notesText : note text 
	 * @param noteType : note type
	 * @param hasAttachments : indicates if note has file attachments or not
	 * @param deletedAttachmentDBIds : Vector of deleted attachment DB Id
	 */
	public static void editNoteByNotesId(int notesId, String notesText, int noteType, boolean hasAttachments, Vector<String> deletedAttachmentDBIds) {
		try{
			// If no note has this id, noteObj is null and the resulting exception is logged here,
			// not thrown.
			Notes noteObj = getNotesById(notesId);
			noteObj.setNoteText(notesText); // update only the notes text
			noteObj.setNoteType(noteType); // update only the note type
			noteObj.hasAttachments = hasAttachments;
			// Read only while building event parameters in save(), to drop these attachments from
			// attachment_url.
			noteObj.deletedAttachmentDBIds = deletedAttachmentDBIds;
			log.trace("Saving the Notes");
			noteObj.save();				
		}catch(Exception ex){
			log.error("Error occured editNoteByNotesId, requestId:" + notesId, ex);
		}
	}
	
	/** Edits the request notes
	 * Passes hasAttachments and deletedAttachmentDBIds as false and null;
	 * @param notesId : note id
	 * @param notesText : note text
	 * @param noteType : note type
	 */
	public static void editNoteByNotesId(int notesId, String notesText, int noteType) {
		editNoteByNotesId(notesId, notesText, noteType, false, null);
	}

	
	/**
	 * The delete is committed before the request is marked "Removed", so a failing request update
	 * does not undo it.
	 */
	public static void removeNoteByOfferingId(int requestId, int offeringId) {
		try {
			CommonDB db = CommonDB.getDB();
			String dbQuery = "delete from usm_note where source_id=? and ref_1=?";
			db.executeUpdate(dbQuery, Arrays.asList(new Object[] { requestId, offeringId }));
			db.commit();
			Request reqObj = Request.getRequest(requestId);
			reqObj.setNotesAction("Removed");
			reqObj.save();
		} catch (Exception ex) {
			log.error("Error occured removeNoteByOfferingId, requestId:" + requestId, ex);
		}
	}

	/**
	 * Returns active notes for the source that are either unscoped (all refs -1) or match all
	 * three refs exactly. Keying by notes_id keeps a note found by both queries from appearing
	 * twice. The result is in HashMap order, not database order.
	 */
	public static Vector<Object> getAllNotes(int sourceType, int sourceID, int ref1ID, int ref2ID, int ref3ID)
			throws Exception { // returns the active notes with all refs at -1 together with those matching the given refs
		// query the DB to find the matching object
		Map<String, Object> map = new HashMap<String, Object>();

		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		StringBuffer sql = new StringBuffer();
		sql.append("select * from ").append(TBL_NOTE).append(" where ");
		sql.append(FLD_SOURCE_TYPE).append("=").append(sourceType).append(" and ");
		sql.append(FLD_SOURCE_ID).append("=").append(sourceID).append(" and ");
		sql.append(FLD_REF_1).append("=").append(" -1 ").append(" and ");
		sql.append(FLD_REF_2).append("=").append(" -1 ").append(" and ");
		sql.append(FLD_REF_3).append("=").append(" -1 ").append(" and ");
		sql.append(FLD_STATUS).append("=").append(ST_ACTIVE);

		Iterator<?> dbItr = db.executeQuery(sql.toString());
		while (dbItr.hasNext()) {
			DBObject o = (DBObject) dbItr.next();
			map.put(o.getString(FLD_NOTES_ID), o);
		}

		StringBuffer sql2 = new StringBuffer();
		sql2.append("select * from ").append(TBL_NOTE).append(" where ");
		sql2.append(FLD_SOURCE_TYPE).append("=").append(sourceType).append(" and ");
		sql2.append(FLD_SOURCE_ID).append("=").append(sourceID).append(" and ");
		sql2.append(FLD_REF_1).append("=").append(ref1ID).append(" and ");
		sql2.append(FLD_REF_2).append("=").append(ref2ID).append(" and ");
		sql2.append(FLD_REF_3).append("=").append(ref3ID).append(" and ");
		sql2.append(FLD_STATUS).append("=").append(ST_ACTIVE);

		dbItr = db.executeQuery(sql2.toString());
		while (dbItr.hasNext()) {
			DBObject o = (DBObject) dbItr.next();
			map.put(o.getString(FLD_NOTES_ID), o);
		}

		// place on a vector for return;
		Vector<Object> notesVec = new Vector<Object>();
		for (Object o : map.values()) {
			notesVec.add(o);
		}
		db.commit();
		return notesVec;

	}

	/**
	 * Returns active notes for the source whose refs equal the given ones; a ref of -999 places no
	 * filter on that slot.
	 */
	public static Vector<Object> getNotes(int sourceType, int sourceID, int ref1ID, int ref2ID, int ref3ID)
			throws Exception { // query the DB to find the matching object
		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());

		StringBuffer whereClause = new StringBuffer();
		whereClause.append(FLD_SOURCE_TYPE).append("=").append(sourceType).append(" and ");
		whereClause.append(FLD_SOURCE_ID).append("=").append(sourceID).append(" and ");

		// only add to where clause if it is not -999, this value represents to get all including one's default to -1

		if (ref1ID != -999)
			whereClause.append(FLD_REF_1).append("=").append(ref1ID).append(" and ");
		if (ref2ID != -999)
			whereClause.append(FLD_REF_2).append("=").append(ref2ID).append(" and ");
		if (ref3ID != -999)
			whereClause.append(FLD_REF_3).append("=").append(ref3ID).append(" and ");

		whereClause.append(FLD_STATUS).append("=").append(ST_ACTIVE);

		Iterator<?> dbItr = db.queryObjects(TBL_NOTE, whereClause.toString());
		db.commit();
		// place on a vector for return;
		Vector<Object> notesVec = new Vector<Object>();
		while (dbItr.hasNext())
			notesVec.add(dbItr.next());
		db.commit();
		return notesVec;
	}

	@Override
	public void save() throws Exception {

		log.debug("Saving Note object: " + getNotesID());

		IDataSource db = BillingManager.getBillingDB();

		String eType = "";
		String eId = "";

		// The event kind is chosen before the row is written.
		if (isNew()) {
			eType = "OBJECT_CREATED";
			eId = "NOTES_CREATE";
		} else {
			eType = "OBJECT_CHANGED";
			eId = "NOTES_CHANGE";
		}

		// Must run before postEvent, because the event parameters are read back from the stored
		// row by notes id.
		db.save(this);

		// postEvent logs its own exceptions, so only failures outside it reach these catches. They
		// are rethrown with the message only.
		try {
			// Now attempt to post the event
			postEvent(eType, "LOGICAL", false, eId);
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} catch (Throwable t) {
			throw new Exception(t.getMessage());
		}

	}

	/**
	 * Failures are logged, never thrown, so a save still succeeds when the event cannot be posted.
	 */
	protected void postEvent(String evtType, String component, boolean force, String evtId) {

		try {

			log.trace("In Notes Post Event ...");

			// Get the event properties of the note
			DBObject newProp = getNotesMap();

			String notesId = Integer.toString(getNotesID());

			String evtDesc = "LOGICAL: " + evtType + " for " + TBL_NOTE;

			super.postEvent(notesId, evtDesc, newProp, evtType, component, force, evtId);

			log.trace("Done Notes Post Event.");
		} catch (Exception e) {
			log.error("Exception Posting Notes Event..", e);
		}
	}

	/**
	 * Builds event parameters from the stored row, not from this object's fields, and returns null
	 * when the row is missing. It adds unformatted text, ticket and subscription data taken from
	 * ref_2 and source_id, and the request name.
	 */
	protected DBObject getNotesMap() throws Exception {
		// Declaring for attachment event parameter
		Asset asset = null;
		String fileName = "";
		String fileFullName = "";
		String assetNameList = "";
		
		IDataSource db = BillingManager.getBillingDB();
		DBObject dbObj = (DBObject) db.getObject(TBL_NOTE, getNotesID());
		if (dbObj != null) {
			// Strip out HTML
			String noteText = dbObj.getString(FLD_NOTE_TEXT);
			dbObj.put(FLD_NOTE_TEXT, noteText);
			String unformattedText = stripOutHTML(noteText);
			dbObj.put(FLD_NOTE_UNFORMATTED_TEXT, unformattedText);
			int requestItemID = dbObj.getInteger(FLD_REF_2, -1);
			int requestID = dbObj.getInteger(FLD_SOURCE_ID, -1);
			TicketRequestItems.addTicketIDAndSubscriptionStatusToEventParameters(dbObj, requestItemID, requestID);

			Request reqObj = Request.getRequest(requestID);
			dbObj.put("request_name", reqObj.getName());

			//If the note has no attachments, then get the details of existing attachments to be sent in event as
			//event parameter
			if(!hasAttachments){
				Vector filesvector = FileAsset.getNoteAttachmentsNames(Integer.toString(this.getNotesID()));
				FileAsset tempFileAsset = null;
				
				if(filesvector != null)
				{			 
				
					for (int i=0 ; i < filesvector.size(); i++)
					{
						asset =(Asset)filesvector.get(i);
						// Attachments whose asset id is in deletedAttachmentDBIds are not listed.
						if(!Util.checkIfArgExists(deletedAttachmentDBIds, asset.getAssetID())){
							tempFileAsset = new FileAsset();
							fileFullName = asset.getName();
							fileName = AssetRepository.getOriginalFileName(fileFullName);
							tempFileAsset.setRequestID(Integer.toString(this.getSourceID()));
							tempFileAsset.setName(fileFullName);
							// Each kept attachment adds a line break and a link labelled with its
							// original file name. attachment_url is set whenever the lookup
							// returns a vector, even if no link was added.
							assetNameList += "<br><a href='" + tempFileAsset.getLink() + "'>" + fileName+ "</a>";
						}
					}
				
					dbObj.put("attachment_url", assetNameList);
				}
			}

			if(sClick || hasAttachments){
				dbObj.put("ignore_notification", "true");
			}
		}
		return dbObj;
	}

	/**
	 * Removes tags, then entities, then collapses whitespace runs to one space. Example:
	 * "<p>a&nbsp;&amp;  b</p>" becomes "a b". Only lowercase tag names match, and the closing > is
	 * optional. The entity pattern runs lazily from & to the next ;, so "a & b; c" becomes "a c".
	 * A null argument throws.
	 */
	public static String stripOutHTML(String htmlString) {
		String replacePattern = "<\\/?([a-z][a-z0-9]*)\\b[^>]*>?";
		htmlString = htmlString.replaceAll(replacePattern, "");

		replacePattern = "&(.|\n)+?;";
		htmlString = htmlString.replaceAll(replacePattern, "");

		replacePattern = "\\s{2,}";
		htmlString = htmlString.replaceAll(replacePattern, " ");
		return htmlString;
	}

	/** get the notes object for the parameter passed
	 * @param notesId
	 * @return Notes object
	 */
	public static Notes getNotesById(int notesId) {
		// Returns the last matching row, or null when none matches or the query fails. Once the DB
		// was obtained, it is freed on every path.
		Notes noteObj = null;
		IDataSource db = null;
		try{
			String whereSQL = " notes_id = ?";
			db = BillingManager.getBillingDB();
			Iterator ite = db.queryObjects(TBL_NOTE, whereSQL, Arrays.asList(new Object[] { notesId }));
			
			while (ite.hasNext()) {
				noteObj = (Notes) ite.next();
			}
		}catch(Exception ex){
			if(db != null){
				db.rollback();
			}
			log.error("Error occured in getNotesById...", ex);
		}finally{
			if(db != null){
				CommonDB.freeDB();
			}
		}
		return noteObj;
	}
	
}
