package com.ca.usm.asset;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.ProducerException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.webdav.AssetRepository;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: Asset Domain Object</p>
 * <p>Description: Base class for all Asset Objects.</p>
 *
 */
public class Asset extends BillingObject {

    public static final int OBJECT_TYPE_REQUEST = 100;

    public static final int OBJECT_TYPE_SERVICEDESK_LINK = 200;

	private static final Log log = LogFactory.getLog(Asset.class);
	/**
	 * Regex pattern for invalid chars
	   \\/*"?:<>|
	 */
	public static final Pattern invalidName = Pattern.compile("[\\\\/\\*\"\\?\\:\\<\\>\\|]");
    public static final String REG_CLS_NAME = "icasset";

    protected static final String ASST_ID = "asset_id";
    protected static final String ASST_PARENT_ID = "asset_parent_id";
    protected static final String ASST_ISFOLDER = "is_folder";
    protected static final String ASST_PATH = "path";
    protected static final String ASST_URL = "url";
    protected static final String ASST_FILENAME = "file_name";
    protected static final String ASST_DESC = "description";
    protected static final String ASST_CREATED_DATE = "created_date";
    protected static final String ASST_MODIFIED_DATE = "modified_date";
    protected static final String ASST_IS_SYSTEM = "is_system";
    protected static final String ASST_ICON_USED = "icon_used";
    protected static final String ASST_KEYWORDS = "keywords";
    protected static final String ASST_MIMETYPE = "mime_type";
    protected static final String ASST_FILESIZE = "file_size";
    protected static final String ASST_TENANTID = "tenant_id";
    protected static final String ASST_PARENT_TENANTID = "parent_tenant_id";
    protected static final String ASST_USERID = "user_id";
    protected static final String ASST_LOCKED = "locked";
    protected static final String ASST_LOCKOUT_TIME = "lockout_time";
    protected static final String ASST_OWNER = "owner";
    protected static final String ASST_LOCK_TOKEN = "lock_token";
    protected static final String ASST_REF_1 = "ref_1";
    protected static final String ASST_SUBSCRIPTION_ID = "subscription_id";
    protected static final String ASST_NOTE_ID = "note_id";
    protected static final String ASST_OBJECT_TYPE = "object_type";
    protected static final String ASST_OBJECT_ID = "object_id";

    public static class NameConflictException extends RuntimeException {

        protected NameConflictException(String msg) {
            super(msg);
        }
    }

    public static class CopyPathException extends RuntimeException {

        protected CopyPathException(String msg) {
            super(msg);
        }
    }

    protected static final String TBL_NAME = "usm_asset";
    private boolean sClick = false;
    private boolean isfinalAttachment = true;
    private String attachmentDetails = "";

    /**
     * Every column key is put with null up front, so the object carries the full usm_asset column
     * set before any setter runs.
     */
    public Asset() {
        super(TBL_NAME);
        super.put(ASST_CREATED_DATE, null);
        super.put(ASST_DESC, null);
        super.put(ASST_FILENAME, null);
        super.put(ASST_FILESIZE, null);
        super.put(ASST_ICON_USED, null);
        super.put(ASST_ID, null);
        super.put(ASST_IS_SYSTEM, null);
        super.put(ASST_ISFOLDER, null);
        super.put(ASST_KEYWORDS, null);
        super.put(ASST_LOCKED, null);
        super.put(ASST_LOCKOUT_TIME, null);
        super.put(ASST_LOCK_TOKEN, null);
        super.put(ASST_MIMETYPE, null);
        super.put(ASST_MODIFIED_DATE, null);
        super.put(ASST_OWNER, null);
        super.put(ASST_PARENT_ID, null);
        super.put(ASST_PARENT_TENANTID, null);
        super.put(ASST_PATH, null);
        super.put(ASST_TENANTID, null);
        super.put(ASST_URL, null);
        super.put(ASST_USERID, null);
        super.put(ASST_OBJECT_TYPE, null);
        super.put(ASST_OBJECT_ID, null);
        super.put(ASST_REF_1, null);
        super.put(ASST_SUBSCRIPTION_ID, null);
        super.put(ASST_NOTE_ID, null);

    }

    /**
     * Overides BillingObject for definition of the primary key.
     * @return Array of the primary key column names.
     */
    @Override
    public String[] getPrimaryKeys() {
        // asset_id is the sole primary key column.
        String[] keys = new String[]{ASST_ID};
        return keys;
    }

    /**
     * Copy constructor, copies the values of the given Asset.
     * @param obj Asset
     * @throws Exception
     */
    protected Asset(Asset obj) throws Exception {
        // this() runs first so all column keys exist before cloneFrom() copies the values.
        this();
        cloneFrom(obj);
    }

    /**
     * save()
     * All Invalid data checks need to happen before we get here.
     * @exception Exception Error on save
     */
    @Override
    public void save() throws Exception{
        String eType = "";
        String eId = "";

        try {

            // The modified date is stamped only when an asset ID is already set. If getNowString()
            // fails it returns null, and that clears the modified date.
            if (getAssetID().length() > 0) {
                setModifiedDate(getNowString());
            }

            // set event type
            CommonDB db = CommonDB.getDB();

            // The event type is chosen before db.save() runs, from the state the caller handed in.
            // A saved, unchanged asset leaves eId empty, so no event is posted for it.
            if (isNew()) {
                eType = "OBJECT_CREATED";
                eId = "DOCUMENT_CREATE";
            } else {
                if (isModified()) {
                    eType = "OBJECT_CHANGED";
                    eId = "DOCUMENT_CHANGE";
                }
            }

            // persist through the database
            db.save(this);
            db.commit();
        } catch (Exception e) {
            log.error("Error on Save!", e);
            // The original exception is logged above; only its message travels in the new
            // Exception.
            throw new Exception(e.getMessage());
        }

        // Event posting runs only after the commit. An exception from here reaches the caller even
        // though the row is already saved.
        try {
            if (!Util.isEmpty(eId)) {
                log.trace("In Asset Post Event ...");
                DBObject newProp = getAssetMap();
                String assetId = getAssetID();
                String evtDesc = "LOGICAL: " + eType + " for " + TBL_NAME;
                super.postEvent(assetId, evtDesc, newProp, eType, "LOGICAL", false, eId);

                log.trace("Done Asset Post Event");
            }
        } catch (Exception e) {
            log.error("Exception Posting Asset Event", e);
            throw new Exception(e.getMessage());
        } catch (Throwable t) {
            // Errors as well as exceptions are turned into a checked Exception carrying only the
            // message.
            throw new Exception(t.getMessage());
        }
    }

    /**
     * Builds the event parameters from the row re-read by asset ID, not from this in-memory
     * object. Missing subscription and object IDs default to -1; an asset of no request takes its own tenant as domain.
     */
    protected DBObject getAssetMap() throws Exception {
        BillingManager.getBillingDB();
        DBObject dbObj = getAsset(getAssetID());
        if (dbObj != null) {
            int requestItemID = dbObj.getInteger(ASST_SUBSCRIPTION_ID, -1);
            int requestID = dbObj.getInteger(ASST_OBJECT_ID, -1);
            Request reqObj = Request.getRequest(requestID);
            dbObj.put("domain", reqObj == null ? getTenantID() : reqObj.getDomain());
            TicketRequestItems.addTicketIDAndSubscriptionStatusToEventParameters(dbObj, requestItemID, requestID);
            // A ticket-linked, non-folder attachment with an empty description gets a single
            // space, so the description is never empty.
            if ((!dbObj.getString("sdticketid").equals("-1")) && (dbObj.getInteger("is_folder") == 0) && (dbObj.getString("description").equals(""))) {
                dbObj.put("description", " ");
            }
            dbObj.put("request_name", reqObj == null ? null : reqObj.getName());
            // The object type is read from this in-memory object, not from the re-read row.
            int sdmFlag = getInteger(ASST_OBJECT_TYPE, -1);
            String attachmentURL = "";
            String attachmentFileName = AssetRepository.getOriginalFileName(dbObj.getString(ASST_FILENAME, ""));

            // Service desk links go through the /documents endpoint with the stored link
            // URL-encoded. All other assets use getLink().
            if (sdmFlag == OBJECT_TYPE_SERVICEDESK_LINK) {
                String serviceDeskAttmtLink = dbObj.getString(ASST_URL, "");
                if (!Util.isEmpty(serviceDeskAttmtLink)) {
                    // substring(1) drops the leading slash of the context path. With a context
                    // path of "/app", "app/documents?..." is appended to the server URL.
                    attachmentURL =
                            "<a href='"
                            + Util.getServerURLInformation(false).toString()
                            + Util.getContextPath().substring(1)
                            + "/documents"
                            + "?isServiceDeskAttachment=true&ServiceDeskAttachmentLink="
                            + URLEncoder.encode(serviceDeskAttmtLink,"UTF-8") + "'>"
                            + escapeHtml(attachmentFileName) + "</a>";
                }
            } else {

                attachmentURL = "<a href='" + escapeHtml(getLink()) + "'>" + escapeHtml(attachmentFileName) + "</a>";
            }

            dbObj.put("attachment_url", attachmentURL);
             Notes noteObj = null;
            // Only a final attachment outside a single-click request carries note text and an
            // overriding attachment_url. Every other asset is marked ignore_notification.
            if (isfinalAttachment && !sClick) {
                if (!Util.isEmpty (attachmentDetails))
                {
                    dbObj.put("attachment_url", attachmentDetails);
                }
                noteObj = Notes.getNotesById(getNoteId());
                if (noteObj != null) {
                    dbObj.put("note_text", noteObj.getNoteText());
                }
            } else {
                dbObj.put("ignore_notification", "true");

            }

        }
        // The request ID comes from this object. It is "-1" when no object ID is set.
        String reqID = getString(ASST_OBJECT_ID, "-1");
        String requestUrl = Util.getServerURL() + "?Node=icguinode.requestprofile&Args=" + reqID;
        if (dbObj != null) {
            dbObj.put("request_url", requestUrl);
        }

        return dbObj;
    }

    /**
     * Escapes the five HTML-special characters so text can sit in single- or double-quoted
     * attributes. For example, "a<b>'c" becomes "a&lt;b&gt;&#39;c". Null returns null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Deletes an Asset Object from the database.
     * Publishes a Delete Event. Object is not available after this operation
     * Derived classes need to implement this
     * @param userObj LoggedInUser for access control.
     * @throws Exception
     */
    public void destroy(LoggedInUser userObj) throws Exception {
        // The base class cannot delete. Typed subclasses override this.
        throw new UnsupportedOperationException("This is an abstract method, " +
                "use a typed Asset subclass");
    }

    /**
     * destroy()
     * @exception Exception
     */
    public void destroy() throws Exception {
        destroy(null);
    }

    /**
     * Deletes an Asset Object from the database.
     * Publishes a Delete Event. Object is not available after this operation
     * @throws Exception
     */
    protected void delete() throws Exception {
        // Deletes with no user, the same as destroy().
        destroy(null);
    }

    public Asset getImpl() {
        return this;
    }

    public String getAssetID() {
        return super.getString(ASST_ID);
    }

    public String getID() {
        return this.getAssetID();
    }

    public void setAssetID(String id) {
        super.put(ASST_ID, id);
    }

    /**
     * An asset is a root when it is its own parent.
     */
    public boolean isRoot() {
        return getParentFolderAssetID().equals(getAssetID());
    }

    public String getParentFolderAssetID() {
        return super.getString(ASST_PARENT_ID);
    }

    public void setParentFolderAssetID(String pid) {
        super.put(ASST_PARENT_ID, pid);
    }

    public boolean getIsFolder() {
        return super.getBoolean(ASST_ISFOLDER, false);
    }

    public void setIsFolder(boolean folder) {
        super.put(ASST_ISFOLDER, folder);
    }

    /**
     * Path of the enclosing folder-structure.
     * The root is "/" - the base folder.
     */
    public String getPath() {
        return super.getString(ASST_PATH);
    }

    public void setPath(String path) {
        // The path is stored exactly as given, with no filtering.
        String filteredPath = path;
        super.put(ASST_PATH, filteredPath);
    }

    /**
     * External access to the resource.
     */
    public String getUrl() {
        return super.getString(ASST_URL, "");
    }

    public void setUrl(String url) {
        super.put(ASST_URL, url);
    }

    public String getName() {
        return super.getString(ASST_FILENAME, "");
    }

    public void setName(String name) {
        super.put(ASST_FILENAME, name);
    }

    public void setRequestID(String requestID) {
        super.put(ASST_OBJECT_ID, requestID);
    }

    public String getDescription() {
        return super.getString(ASST_DESC);
    }

    /**
     * Returns the previous description. setKeywords and setMIMEType follow the same pattern.
     */
    public String setDescription(String description) {
        String oldDesc = getDescription();
        super.put(ASST_DESC, description);
        return oldDesc;
    }

    /**
     * Builds the download URL under "/documents/requests/Request%20<id>/", where %20 is an encoded
     * space. Returns null after logging if the server URL cannot be built.
     */
    public String getLink() {
        try {

            String fileName = getString(ASST_FILENAME, "");
            String requestID = getString(ASST_OBJECT_ID, "-1");
            String hostUrl = Util.getServerURLInformation(false).toString() + Util.getContextPath().substring(1);
            return hostUrl + "/documents/requests/Request%20"
                    + requestID + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20") + "?isAttachment=true";
        } catch (MalformedURLException ex) {
            log.error("Error occured while getting server URL", ex);
        } catch (NumberFormatException ex) {
            log.error("Error occured while getting server URL", ex);
        } catch (UnsupportedEncodingException ex) {
            log.error("Error occured while encoding file name", ex);
        }
        return null;
    }


    static public Vector<Object> getNoteAttachmentsNames (String noteID) throws Exception
    {
        CommonDB db = CommonDB.getDB();
        Vector <Object> attmsVec = new Vector <Object> ();
        StringBuilder sql = new StringBuilder();
        String whereSQL = " " + ASST_NOTE_ID + " = ?";

        sql.append(" select " + ASST_ID +"," + ASST_FILENAME + " from " + TBL_NAME);
        sql.append(" where").append(whereSQL).append(" order by created_date ");
        // Rows come back oldest first by created_date. The vector is empty when the note has no
        // attachments.
        Iterator <?> dbItr = db.executeQuery(sql.toString(), noteID);
       while (dbItr.hasNext())
            attmsVec.add (dbItr.next());
        return attmsVec;

    }
    /**
     * Creation date of the Asset
     * It's CADate, which is formatted as yyyy/MM/dd HH:mm:ss
     * @return creationDate GregorianCalendar object
     */
    public GregorianCalendar getCreatedDate() {
        // CADate is converted through its "yyyy/MM/dd HH:mm:ss" text. A parse failure is logged
        // and yields null, the same as an unset date.
        CADate dt = super.getDate(ASST_CREATED_DATE);

        if (dt != null) {
            try {
                return DateTime.stringToCalendar((dt).toString(), "yyyy/MM/dd HH:mm:ss");
            } catch (Exception ex) {
                log.error("Could not get the GregorianCalendar!", ex);
                return null;
            }
        }

        return null;
    }

    public void setCreatedDate(GregorianCalendar cal) {
        // A null calendar clears the stored date.
        if (cal != null) // assume asset is formatted properly
        {                  // same pattern as field's pattern
            CADate dt = new CADate(cal);
            super.put(ASST_CREATED_DATE, dt);

            if (log.isTraceEnabled()) {
                log.trace("Set CreatedDate with: " + cal.getTime().toString());
                log.trace("dt:" + dt.toString());
            }
        } else {
            super.put(ASST_CREATED_DATE, null);
            log.trace("Set CreatedDate with null");
        }
    }

    public GregorianCalendar getModifiedDate() {
        CADate dt = super.getDate(ASST_MODIFIED_DATE);

        if (dt != null) {
            try {
                return DateTime.stringToCalendar((dt).toString(), "yyyy/MM/dd HH:mm:ss");
            } catch (Exception ex) {
                log.error("Could not get the GregorianCalendar!", ex);
                return null;
            }
        }

        return null;
    }

    public void setModifiedDate(GregorianCalendar cal) {
        if (cal != null) {
            CADate dt = new CADate(cal);
            super.put(ASST_MODIFIED_DATE, dt);
        } else {
            super.put(ASST_MODIFIED_DATE, null);
        }
    }

    public boolean getIsSystem() {
        return super.getBoolean(ASST_IS_SYSTEM, false);
    }

    public boolean isSystem() {
        return getIsSystem();
    }

    public void setIsSystem(boolean isSys) {
        super.put(ASST_IS_SYSTEM, isSys);
    }

    public String getIcon() {
        return super.getString(ASST_ICON_USED);
    }

    public void setIcon(String iconurl) {
        super.put(ASST_ICON_USED, iconurl);
    }

    public String getKeywords() {
        return super.getString(ASST_KEYWORDS);
    }

    public String setKeywords(String keywords) {
        String old_key = super.getString(ASST_KEYWORDS);
        super.put(ASST_KEYWORDS, keywords);
        return old_key;
    }

    public String getMIMEType() {
        return super.getString(ASST_MIMETYPE, null);
    }

    public String setMIMEType(String mimeType) {
        String old = getMIMEType();
        super.put(ASST_MIMETYPE, mimeType);
        return old;
    }

    public long getFileSize() {
        // The stored value is read as an int and widened to long.
        return super.getInteger(ASST_FILESIZE);
    }

    public void setFileSize(long fileSize) {
        super.put(ASST_FILESIZE, fileSize);
    }

    public String getTenantID() {
        return super.getString(ASST_TENANTID);
    }

    public void setTenantID(String tid) {
        super.put(ASST_TENANTID, tid);
    }

    public String getParentTenantID() {
        return super.getString(ASST_PARENT_TENANTID);
    }

    public void setParentTenantID(String pid) {
        super.put(ASST_PARENT_TENANTID, pid);
    }

    public String getLockOwnerUserID() {
        return super.getString(ASST_OWNER, null);
    }

    public void setLockOwnerUserID(String id) {
        super.put(ASST_OWNER, id);
    }

    /**
     * Provides the User ID with which this Asset is associated.
     * Any operation on this asset, with the supplied User ID, would be done
     * in the Personal Domain of that user.
     * Set to null if the asset is not meant to be in the Personal Domain.
     * @return userID String
     */
    public String getUserID() {
        return super.getString(ASST_USERID);
    }

    public void setUserID(String id) {
        super.put(ASST_USERID, id);
    }

    /**
     * Getting the Object  type associated with this asset.
     * @return obj type int
     */
    public int getObjectType() {
        return super.getInteger(ASST_OBJECT_TYPE);
    }

    public void setObjectType(int objecttype) {
        super.put(ASST_OBJECT_TYPE, objecttype);
    }

    /**
     * Getting the Object  Id associated with this asset.
     * For example if we are trying to attach the document in the Request, The ObjectID will be Request Id.(objectId = reqId)
     * @return obj id int
     */
    public int getObjectID() {
        return super.getInteger(ASST_OBJECT_ID);
    }

    public void setObjectID(int objectid) {
        super.put(ASST_OBJECT_ID, objectid);
    }

    public void setAssetRef1(int ref1) {
        super.put(ASST_REF_1, ref1);
    }

    public void setAssetSubscriptionId(int subscriptionId) {
        super.put(ASST_SUBSCRIPTION_ID, subscriptionId);
    }

    public int getAssetRef1() {
        return super.getInteger(ASST_REF_1);
    }

    public int getAssetSubscriptionId() {
        return super.getInteger(ASST_SUBSCRIPTION_ID);
    }

    public void setNotedId(int noteId) {
        super.put(ASST_NOTE_ID, noteId);
    }

    public int getNoteId() {
        return super.getInteger(ASST_NOTE_ID);
    }

    /**
     * Makes a copy of itself - ie. creates a new object with the same values.
     * @param userObj LoggedInUser for access control.
     * @param folder The folder to copy this Asset to.
     * @param newName The new name for this asset at. Can be <code>null</code> to not change the name.
     * @exception UnsupportedOperationException
     * @return asset (Asset)
     * @throws Exception
     */
    public Asset copyTo(LoggedInUser userObj, FolderAsset folder, String newName) throws Exception {
        throw new UnsupportedOperationException("This is an abstract method, "
                + "use a typed Asset subclass");
    }

    /**
     * Renames this Asset to the given name.
     * The new File will be located in the same directory as the old.
     * Actual WebDAV Call is not done here, only in derivitives.
     * @param userObj LoggedInUser for access control.
     * @param newName The new name to use.
     * @exception UnsupportedOperationException
     * @return boolean, true if operation was succesful.
     * @throws Exception
     */
    public boolean renameTo(LoggedInUser userObj, String newName) throws Exception {
        throw new UnsupportedOperationException("This is an abstract method, "
                + "use a typed Asset subclass");
    }

    /**
     * Generates the relative path this asset would be in in the Webdav.
     * @exception UnsupportedOperationException
     * @return retval String
     */
    public String getRelativeUrl() {
        throw new UnsupportedOperationException("This is an abstract method, "
                + "use a typed Asset subclass");
    }

    /**
     * isLocked()
     * @return isLocked boolean
     * @see unLock
     * @see lock
     */
    public boolean isLocked() {

        // A lock counts only while its lockout time is in the future. A locked flag with no
        // lockout time is treated as unlocked.
        boolean locked = super.getBoolean(ASST_LOCKED, false);

        if (locked) {

            CADate locktime = super.getDate(ASST_LOCKOUT_TIME);
            if (locktime == null) {   // assumed not locked
                return false;
            }

            try {
                // dates are always stored as GMT so we can compare them
                TimeZone tz = TimeZone.getTimeZone("GMT");
                GregorianCalendar lockexpire = DateTime.stringToCalendar(
                        locktime.toString(),
                        "yyyy/MM/dd HH:mm:ss",
                        tz);

                GregorianCalendar now =
                        (GregorianCalendar) Calendar.getInstance(tz);

                // now.before(lockexpire) is strict, so a lock is already released at its exact
                // expiry second.
                if (now.before(lockexpire)) {
                    locked = true;
                } else {
                    // lock expiration, unlock object and clear fields
                    locked = (!unLock());
                }
            } catch (Exception ex) {
                // If the expiry cannot be parsed, the stored locked flag is returned unchanged.
                log.error("Could not get lock expiration date from object.", ex);
            }
        }

        return locked;
    }

    public String getLockToken() {
        return super.getString(ASST_LOCK_TOKEN);
    }

    /**
     * lock()
     *
     * @param String    locktoken
     * @param int       timeout in seconds
     * @param String    userid - who posses the lock
     *
     * @return boolean  true if lock was honored (successful)
     */
    public boolean lock(String lockToken, int timeout, String userid) {
        boolean locked = false;

        // A null or empty token, or a negative timeout, refuses the lock without touching any
        // field.
        if (lockToken == null || lockToken.length() <= 0 || timeout < 0) {
            return locked;
        }

        try {
            // set the lockstatus for object
            super.put(ASST_LOCKED, true);
            super.put(ASST_LOCK_TOKEN, lockToken);
            // set the expiration date for lock
            // dates are always expected to be in GMT..
            TimeZone tz = TimeZone.getTimeZone("GMT");
            GregorianCalendar now =
                    (GregorianCalendar) Calendar.getInstance(tz);
            // The expiry is GMT now plus timeout seconds. A timeout of 300 expires five minutes
            // from now. A timeout of 0 reads as unlocked at the next isLocked() check.
            now.add(GregorianCalendar.SECOND, timeout);
            super.put(ASST_LOCKOUT_TIME, new CADate(now));
            // record who issued this lock on file
            super.put(ASST_OWNER, userid);
            // save status
            save();
            locked = true;
        } catch (Exception ex) {
            log.error("Could not set lock properties for object.", ex);
        }
        return locked;
    }

    /**
     * unLock()
     *
     * @return boolean true if unlock was honored (successful)
     */
    public boolean unLock() {
        boolean unlock = false;
        try {
            // Clears every lock field together, so isLocked() and getLockToken() agree afterwards.
            super.put(ASST_LOCKED, false);
            super.put(ASST_LOCK_TOKEN, null);
            super.put(ASST_LOCKOUT_TIME, null);
            super.put(ASST_OWNER, null);
            save();
            unlock = true;
        } catch (Exception ex) {
            log.error("Could not set lock properties for object.", ex);
        }
        return unlock;
    }

    /**
     * Checks if the file asset exist.
     * If there is a file Asset in the path (id) then return true,
     * if not then return false.
     * @param id this is the path id
     * @return True - If file exists, False - If file Not exists.
     */
    public boolean existAsset(String id, String newfileName) {

        boolean ret = false;
        newfileName = Util.replaceStr(newfileName, "'", "''");

        CommonDB db = null;
        try {

            List<Object> subs = new ArrayList<Object>();
            subs.add(id);
            subs.add(newfileName);
            // An empty id matches assets that are their own parent, the same root test as
            // isRoot().
            String whereExp = (id.length() > 0) ? ASST_PARENT_ID + " = ? " : ASST_PARENT_ID + " = " + ASST_ID;
            whereExp += " and " + ASST_FILENAME + " = ? ";
            db = CommonDB.getDB();
            Iterator itr = db.queryObjects(TBL_NAME, whereExp, subs);
            if (itr.hasNext()) {
                ret = true;
            }

            db.commit();

        } catch (Exception ex) {
            log.error("Error occured existFileAsset(), id:" + id, ex);
            if (db != null) {
                db.rollback();
            }
        } finally {
            // The connection is freed on every path, success or failure.
            CommonDB.freeDB();
        }

        return ret;
    }

    /**
     * Saves this UN-Persistent object to the database with authorization
     * We don't know if this is an update or an insert. If the Asset had
     * an ID then we're just going to do an update..
     *
     * Makes sure user is entitled to modify
     * @param userObj LoggedInUser for access control.
     * @throws Exception
     */
    public void save(LoggedInUser userObj) throws Exception {
        // Authorization is checked before anything is written. A denied user gets an Exception and
        // nothing is saved.
        if (canModify(userObj)) {
            log.trace("Saving Asset...");

            try {
                save();
            } catch (Exception e) {
                log.error("Error on Save!", e);
                throw new Exception(e.getMessage());
            }
        } else {
            throw new Exception("No authorization to modify.");
        }
    }

    public boolean isPersonal() {
        String uid = getUserID();

        // Request attachments are never personal, even when they carry a user ID. Other assets are
        // personal only with a non-empty user ID.
        return ((this.getObjectType() != OBJECT_TYPE_REQUEST)
                && uid != null
                && uid.length() > 0);
    }

    /**
     * Checks if this User can modify this object.
     * @param user LoggedInUser
     * @return modified boolean
     * @throws ProducerException
     */
    public boolean canModify(LoggedInUser user) throws ProducerException {
        return Permission.checkAccess(
                this, user, Permission.AccessType.MODIFY_ACCESS);
    }

    /**
     * Checks if the User can read this object.
     * @param user LoggedInUser
     * @return read boolean
     * @throws ProducerException
     */
    public boolean canRead(LoggedInUser user) throws ProducerException {
        return Permission.checkAccess(
                this, user, Permission.AccessType.READ_ACCESS);
    }

    /**
     * Checks if the User can delete this object.
     * @param user LoggedInUser
     * @return canDel boolean
     * @throws ProducerException
     */
    public boolean canDelete(LoggedInUser user) throws ProducerException {
        return Permission.checkAccess(
                this, user, Permission.AccessType.DELETE_ACCESS);
    }

    /**
     * Checks if the User can create this object.
     * @param user LoggedInUser
     * @return boolean
     * @throws ProducerException
     */
    public boolean canCreate(LoggedInUser user) throws ProducerException {
        return Permission.checkAccess(
                this, user, Permission.AccessType.CREATE_ACCESS);
    }

    /**
     * A personal asset is owned by its user and has no owning tenant. The tenant methods below
     * return the opposite, so exactly one side is non-null when its field is set.
     */
    public String getOwnerUserID() {

        if (isPersonal()) {
            return getUserID();
        } else {
            return null;
        }
    }

    public String getOwnerTenantID() {

        if (isPersonal()) {
            return null;
        } else {
            return getTenantID();
        }
    }

    public String getOwnerParentTenantID() {

        if (isPersonal()) {
            return null;
        } else {
            return getParentTenantID();
        }
    }

    /**
     * Current GMT time read back through the CADate text format. Returns null if parsing fails.
     */
    protected static GregorianCalendar getNowString() {
        try {
            return DateTime.stringToCalendar(DateTime.gmtNow(),
                    "yyyy/MM/dd HH:mm:ss");
        } catch (Exception ex) {
            log.error("Asset.getNowString Error!", ex);
            return null;
        }
    }

    /**
     * Returns the path to this assets filesystem location.
     *
     * @param absolute If true, then the path is with the filesystem root as the reference,
     *                 otherwise its in the context of ICManager's filesystem root.
     * @return this assets filesystem location path (String)
     */
    public String getFileSystemPath(boolean absolute) {

        // assuming that root is '/' and that the persisted path is the path without
        // the file's name attached
        String fspath = File.separator.concat(this.getName());
        // For a root asset named "x.txt" on a '/' separator system, this returns "/x.txt", or the
        // document root followed by "/x.txt" when absolute.
        if (isRoot()) {
            if (absolute) {
                return AssetRuntimeParams.getDocFileSystemRoot().concat(fspath);
            } else {
                return fspath;
            }
        } else {
            String icpath = this.getPath();
            // For path "/a/b", "/a/b/x.txt" is returned. With absolute set, the document root is
            // placed in front.
            if (icpath.startsWith(File.separator)) {
                if (absolute) {
                    return AssetRuntimeParams.getDocFileSystemRoot().concat(icpath).concat(fspath);
                } else {
                    return icpath.concat(fspath);
                }
            } else {
                // A path that does not start with the separator is returned without the document
                // root, even when absolute is true.
                return icpath.concat(fspath);
            }
        }
    }

    /**
     * Retrieve a persistent <code>Asset</code> objects from a given
     * primary keys.
     */
    public static Asset getAsset(String id) {
        // Returns null when no row has this ID or when the query fails. A failure is rolled back
        // and logged.
        Asset obj = null;
        CommonDB db = null;
        try {
            List<Object> subs = new ArrayList<Object>();
            subs.add(id);
            String whereExp = " " + ASST_ID + " = ?";
            db = CommonDB.getDB();
            Iterator itr = db.queryObjects(TBL_NAME, whereExp, subs);
            if (itr.hasNext()) {
                obj = (Asset) itr.next();
            }

            db.commit();

        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }

            log.error("Error occured Asset.getAsset(), id:" + id, ex);
        } finally {
            // The connection is freed only if getDB() returned one.
            if (db != null) {
                CommonDB.freeDB();
            }
        }


        return obj;
    }

    /**
     * A null user is always denied. Any exception raised while deciding also denies access.
     */
    protected boolean hasDocumentReadAccess(LoggedInUser userObj) throws ProducerException {
        boolean hasAccess = false;
        if (userObj != null) {
            String loggedInUserID = userObj.getUserID();
            boolean isOwner = loggedInUserID.equals(getUserID());
            boolean isStAdmin = (userObj.isSuperAdmin() || userObj.isSuperAdminR());
            boolean isEndUser = (userObj.isEndUser() || userObj.isEndUserR());
            boolean hasReadPermission = Permission.checkAccess(this, userObj, Permission.AccessType.READ_ACCESS);

            try {
                // request attachments without a valid object id are not readable
                if (getObjectType() == OBJECT_TYPE_REQUEST || getObjectType() == OBJECT_TYPE_SERVICEDESK_LINK) {
                    // A negative object ID means the attachment is not tied to a request and is
                    // never readable.
                    if (getObjectID() < 0) {
                        hasAccess = false;
                    } else if (hasReadPermission) {
                        hasAccess = true;
                    }
                } else if (!userObj.isSPAdmin() && !userObj.isSPAdminR()) {

                    // Is Domain Admin in his own domain
                    if (isStAdmin && hasReadPermission) {
                        hasAccess = true;
                    }
                    // This end-user branch can override a grant just made for a staff admin. If
                    // the asset's owner is an end user in the logged-in tenant, a non-owner is
                    // denied even with read permission.
                    if (isEndUser) {
                        // Is logged in user and owner of asset
                        if (isOwner && hasReadPermission) {
                            hasAccess = true;
                        } else {
                            // if the asset owner is an end user in the logged in domain
                            // and the logged in user is not the owner, the asset is not readable
                            User assetOwner = ContactHelper.getUser(getUserID());
                            String domainrole = assetOwner.getRoleInDomain(userObj.getLoggedInTenantID());
                            if ((domainrole != null) && (domainrole.equals("enduser"))) {

                                hasAccess = false;
                            } else {
                                if (hasReadPermission) {
                                    hasAccess = true;
                                }
                            }
                        }
                    } else {
                        // Is Domain's Staff in his own domain
                        if (hasReadPermission) {
                            hasAccess = true;
                        }
                    }
                } else {
                    // Case for SP Admin
                    hasAccess = true;
                }
            } catch (Exception ex) {
                log.error("REGOBJRES005", ex);
                return false;
            }
        }
        return hasAccess;
    }
	/**
	 * Check the name which is valid or not
	 */
	public static void isValidName(String input)
	{
		// Rejects any name containing \ / * " ? : < > | by throwing NameConflictException. An
		// empty name passes.
		Matcher m = invalidName.matcher(input);
	    if (m.find()){
	    	log.error("Invalid file name");
	    	throw new NameConflictException("Invalid file name");
	    }
	}
    /**
     * The single-click and final-attachment flags, and the attachment details, affect only the
     * event parameters built in getAssetMap().
     */
    public void setSingleClickRequest(boolean sClick) {
        this.sClick = sClick;
    }
    public boolean isSingleClickRequest(){
       return this.sClick;
    }

    public void isfinalAttachment(boolean isfinalAtt) {
             this.isfinalAttachment = isfinalAtt;
         }
         
   public void attachmentDetails(String attDetails) {
         this.attachmentDetails = attDetails;
   }

	}
