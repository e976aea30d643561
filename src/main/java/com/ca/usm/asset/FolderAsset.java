package com.ca.usm.asset;

import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.producer.ProducerException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.IPermission;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * This class represents a folder asset
 * 
 */

public class FolderAsset extends Asset {

    private static final Log log = LogFactory.getLog(FolderAsset.class);

    private static final String GET_PARENT_ASSET = " select * from usm_asset where url = ? and file_name = ? ";
    private static final String GET_CHILD_ASSET = " select * from usm_asset where asset_parent_id = ? and asset_id <> asset_parent_id and file_name = ?";

    /**
     * Creates a new FolderAsset object.
     */
    public FolderAsset() {

    }

    /**
     * Creates a new instance of FolderAsset
     */
    protected FolderAsset(Asset obj) throws Exception {
	// A FolderAsset requires a folder row with a non-empty path and url. Otherwise construction
	// fails, and createTypedAsset returns null.
	super(obj);
	if (!obj.getIsFolder()) {
	    log.error("Can not construct FolderAsset Object: object is not folder type.");
	    throw new Exception(
		    "Can not create FolderAsset object since parameter object is not folder object.");
	}

	String path = obj.getPath();
	if (path == null || path.length() == 0) {
	    log.error("Can not construct FolderAsset Object: folder doesn't contain icpath.");
	    throw new Exception(
		    "Can not create FolderAsset object since parameter object doesn't contain path property.");
	}

	String url = obj.getUrl();
	if (url == null || url.length() == 0) {
	    log.error("Can not construct FolderAsset Object: folder doesn't contain icurl.");
	    throw new Exception(
		    "Can not create FolderAsset object since parameter object doesn't contain url property.");
	}

    }

    /**
     * Deletes (deletes folders and removes all subfolders and assets, if any)
     * all objects under the Asset object and deletes the database references,
     * folder tree.
     * 
     * @return boolean, true on success.
     */

    private boolean deleteAssetTree() {
	CommonDB db = null;

	try {
	    db = CommonDB.getDB();
	} catch (Exception e) {
	    log.error("Couldn't get a DB handle to destroy folder asset");
	    return false;
	}

	// The tree is walked depth first with an explicit stack instead of recursion. Files are
	// destroyed as they are popped, and folders are deleted bottom-up.
	Stack<Asset> stack = new Stack<Asset>();
	stack.push(this);

	while (true) {
	    Asset asset = stack.pop();

	    if (asset instanceof FolderAsset) {
		try {
		    String whereExp = "asset_id<>asset_parent_id and "
			    + "asset_parent_id=?";

		    Iterator<?> i = db.queryObjects("usm_asset", whereExp,
			    Arrays.asList(new Object[] { asset.getAssetID() }));

		    if (i.hasNext()) {
			// The folder goes back on the stack beneath its children, so it is popped again only
			// after every child has been handled. On that second visit the query finds no children
			// and the empty-folder branch deletes it.
			stack.push(asset); // Pushing the current folder

			while (i.hasNext()) {
			    stack.push(createTypedAsset((Asset) i.next()));
			}

		    } else { // If folder is empty
			File dir = new File(
				((FolderAsset) asset).getFileSystemPath(true));
			// File.delete removes a directory only when it is empty, which is why this branch runs
			// only after the query found no children left.
			boolean deleted = dir.delete();

			if (!deleted) {
			    throw new Exception(
				    "Couldn't delete folder asset's directory");
			}

			// The database row is removed only after the directory is gone, so a failed directory
			// delete leaves the record in place.
			db.destroy(asset); // delete db reference;

			// remove all permissions associated with this
			// objects
			Permission.assignPermissions(asset, "", true);
		    }
		} catch (Exception e) {
		    log.error("Couldn't destroy folder asset, id="
			    + asset.getAssetID());
		    return false;
		} finally {
		    try {
			// This commits on every path, including the failure return, so rows destroyed before
			// an error stay destroyed.
			db.commit();
		    } catch (Exception e) {
		    }
		}

	    } else { // Handle file asset related objects and retrieve
		     // reference to the file and delete it
		try {
		    asset.destroy(); // Destroy the FileAsset if it is under
				     // the Folder
		    Permission.assignPermissions(asset, ""); // remove all
							     // permissions
		    // associated
		    // with this objects
		} catch (Exception e) {
		    log.error("Couldn't destroy file asset, id="
			    + asset.getAssetID());
		    return false;
		}
	    }

	    // The folder this method was called on is the last entry popped, so an empty stack means
	    // the whole tree has been removed.
	    if (stack.isEmpty()) {
		return true;
	    }

	}

    }

    /**
     * 
     * Deletes the object from database.
     * 
     * @param userObj
     *            the logged in user object.
     * @return void.
     */

    @Override
    public void destroy(LoggedInUser userObj) throws Exception {

	// A null user skips the permission and system-folder checks, but the root can never be
	// deleted.
	if ((userObj != null) && (!canDelete(userObj))) {
	    throw (new Exception("No authorization to delete."));
	}

	log.trace("Deleting FolderAsset...");

	if (isRoot()) {// If "/" asset can not delete
	    log.error("Can not delete Root FolderAsset.");
	    throw (new Exception("Can not delete Root FolderAsset."));
	}

	if ((userObj != null) && getIsSystem()) { // If "/" asset is system, can
						  // not allow to delete by API
	    log.error("Can not delete System FolderAssets.");
	    throw (new Exception("Can not delete System FolderAssets."));
	}

	if (!deleteAssetTree()) {
	    log.error("Can not delete folder with path:"
		    + getFileSystemPath(true));
	    throw (new Exception(
		    "Can not delete asset, failed to delete folder tree."));
	}
    }

    /**
     * Gets the full path fo the asset object relative to the domain namespace.
     * 
     * @return String containing the relative path(the URL)
     * 
     */

    @Override
    public String getRelativeUrl() {
	// The root has no url of its own, so its url is "/" plus its name. Otherwise, a url "/lib" and
	// name "docs" give "/lib/docs".
	if (isRoot()) // If the object is the Root Asset object
	    return ("/".concat(getName())); // for the root asset icPath
					    // property is undefined
	else
	    return (getUrl().concat("/").concat(getName()));
    }

    public static FolderAsset getFolder(String id, LoggedInUser userObj)
	    throws Exception {
	log.trace("Getting FolderAsset...");

	FolderAsset fa = null;

	try {
	    // A row that is not a folder fails this cast and surfaces as the generic exception below.
	    fa = (FolderAsset) getAssetWithUser(id, userObj);
	} catch (Exception ex) {
	    log.error("ASSETFOLD011", ex);
	    throw new Exception("Can't get the Folder Asset");
	}

	return fa;
    }

    /**
     * Construction failures are logged and turned into null, so callers may receive null for a
     * row.
     */
    private static Asset createTypedAsset(Asset asset) {
	try {
	    if (asset.getIsFolder())
		return new FolderAsset(asset);
	    else
		return new FileAsset(asset);

	} catch (Exception ex) {
	    log.error("Error Message:" + ex.getMessage());
	    return null;
	}
    }

    /**
     * Returns a child of this folder with specified name
     * or null in case there is no one.
     * 
     * @param userObj
     *            the logged in user object.
     * @param filename
     *            the name of the child.
     * @return the child asset or null.
     * 
     */

    public Asset getChildWithName(LoggedInUser userObj, String filename) {
	log.trace("Getting FolderAsset Contents.");

	Asset node = null;
	CommonDB db = null;

	try {

	    String uid = userObj.getUserID();
	    String whereExp = "";
	    List<Object> params;
	    boolean ispersonal = isPersonal();

	    // In a personal folder only the user's own rows match, and the per-object read check is
	    // skipped.
	    if (ispersonal) {
		whereExp = " asset_parent_id = ? and "
			+ "asset_id <> asset_parent_id " + "and user_id = ? "
			+ "and file_name = ?";
		params = Arrays.asList(new Object[] { getAssetID(), uid,
			filename });
	    } else {
		whereExp = " (asset_parent_id = ? and "
			+ "asset_id <> asset_parent_id) and  "
			+ "(file_name = ?) ";
		params = Arrays.asList(new Object[] { getAssetID(), filename });
	    }

	    try {
		db = CommonDB.getDB();
		Iterator<?> itr = db.queryObjects("usm_asset", whereExp, params);

		// Only the first matching row is used.
		if (itr.hasNext()) {
		    Asset obj = (Asset) itr.next();

		    if (obj != null
			    && (ispersonal || obj.canRead(userObj))) {
			if (obj.getIsFolder()) {
			    node = new FolderAsset(obj);
			} else {
			    node = new FileAsset(obj);
			}
		    }
		}

		itr = null;
		db.commit();

	    } catch (Exception ex) {
		log.error("Error occured Asset.getChildren(), query:"
			+ whereExp, ex);
	    }
	} catch (Exception ex) {
	    log.error("Exception getting FolderAsset Contents.", ex);
	}

	return node;
    }

    /**
     * Adds a content to this folder asset. The object type and object id of
     * this folder are copied to the newly created asset.
     * 
     * @param isFolder
     *            true to create a folder, false to create a file.
     * @param filename
     *            , String, file name.
     * @param iconurl
     *            , String, icon of the new asset.
     * @param userObj
     *            the logged in user object.
     * @return the asset created
     * @exception NameConflictException
     */

    public Asset addAsset(boolean isFolder, String filename, String iconurl,
	    LoggedInUser userObj) throws NameConflictException, ProducerException {
	log.trace("Adding Content to FolderAsset...");

	if (this.canCreate(userObj)) {

	    Asset t = null;

	    try {
		// Name validation and the duplicate check happen before any object is built. A duplicate
		// name is never created.
		isValidName(filename); // Validate the name

		if (existAsset(getAssetID(), filename)) {
		    log.trace("Can not add Asset since one already exists.");
		    throw new NameConflictException("Asset already exists.");
		}

		if (isFolder) {
		    FolderAsset fa = new FolderAsset();
		    fa.setAssetID(new UUID().toString());
		    fa.setParentFolderAssetID(getAssetID());
		    fa.setName(filename);
		    fa.setIcon(iconurl);
		    fa.setIsFolder(isFolder);
		    // A child folder records this folder's full relative path and url as its own path and
		    // url.
		    fa.setPath(this.getFileSystemPath(false));
		    fa.setUrl(getRelativeUrl());
		    fa.setCreatedDate(Asset.getNowString());
		    fa.setModifiedDate(Asset.getNowString());
		    fa.setObjectType(this.getObjectType());
		    fa.setObjectID(this.getObjectID());
		    fa.setUserID(userObj.getUserID());
		    fa.setTenantID(userObj.getLoggedInTenantID());

		    // Set Parent Tenant
		    String ptid = getParentTenantID();
		    if (ptid != null && ptid.length() > 0)
			fa.setParentTenantID(ptid);

		    t = fa;

		} else {
		    FileAsset fla = new FileAsset();
		    fla.setAssetID(new UUID().toString());
		    fla.setParentFolderAssetID(getAssetID());
		    fla.setName(filename);
		    fla.setIcon(iconurl);
		    fla.setIsFolder(isFolder);
		    fla.setCreatedDate(Asset.getNowString());
		    fla.setModifiedDate(Asset.getNowString());
		    fla.setObjectType(this.getObjectType());
		    fla.setObjectID(this.getObjectID());
		    fla.setUserID(userObj.getUserID());
		    fla.setTenantID(userObj.getLoggedInTenantID());

		    // Set Parent Tenant
		    String ptid = getParentTenantID();
		    if (ptid != null && ptid.length() > 0)
			fla.setParentTenantID(ptid);

		    t = fla;
		}

		File assetFile = new File(t.getFileSystemPath(true));

		// A new folder needs a path that does not exist yet. A new file is only refused when a
		// directory already has that name.
		if (!assetFile.exists()) {
		    if (isFolder) {
			if (!assetFile.mkdirs()) {
			    log.error("Could not File.mkdir("
				    + assetFile.toString()
				    + "), deleting created Asset Object...");
			    // On a file system conflict the new object is deleted and null is returned instead
			    // of the asset.
			    t.delete();
			    t = null;
			}
		    }

		} else {
		    if (isFolder) {
			log.error("A folder with the same name exists, can not create directory, deleting created Object...");
			t.delete();
			t = null;
		    } else {
			if (assetFile.isDirectory()) {
			    log.error("A folder with the same name exists, can not create file, deleting created Object...");
			    t.delete();
			    t = null;
			}
		    }
		}

		return t;
	    } catch (NameConflictException ex) {
		throw ex;
	    } catch (Exception ex) {
		log.warn("Exception adding content to FolderAsset:"
			+ ex.getMessage());
		// A name conflict or an invalid name (NameConflictException) is passed on. Any other
		// failure is reported as a null result, the same as having no create access.
		return null;
	    }
	} else {
	    return null;
	}

    }

    /**
     * Gets the root folder asset on the current namespace.
     * 
     * @return com.ca.usm.asset.FolderAsset object of the root Folder in the
     *         Namespace.
     */

    public static FolderAsset getRoot() {
	return getRoot(-1, -1, null);
    }

    /**
     * Gets the root folder asset on the specified namespace.
     * 
     * @param iObjectType
     *            Int. Type of the object.
     * @param lObjectID
     *            given ObjectID according to object type.
     * @param user
     *            is the logged in user
     * @return com.ca.usm.asset.FolderAsset object of the root Folder in the
     *         Namespace.
     */

    public static FolderAsset getRoot(int iObjectType, int lObjectID,
	    LoggedInUser user) {
	return getRoot(iObjectType, lObjectID, user, true);
    }

    /**
     * 
     * Gets the root folder asset on the specified namespace.
     * 
     * @param iObjectType
     *            Int. Type of the object.
     * @param lObjectID
     *            given objID according to object type.
     * @param user
     *            is the logged in user
     * @param creatRootObjIfItDoesntExist
     *            if true it will create the objectroot for the objectID for one
     *            doesnt exist.
     * @return com.ca.usm.asset.FolderAsset object of the root Folder in the
     *         Namespace.
     */

    public static FolderAsset getRoot(int iObjectType, int lObjectID,
	    LoggedInUser user, boolean creatRootObjIfItDoesntExist) {
	log.trace("Getting Root FolderAsset...");

	Asset obj = null;
	FolderAsset fobj = null;
	CommonDB db = null;

	String whereExp = "";
	// -1 selects the global root: a row that is its own parent and has no object type.
	if (iObjectType == -1) {
	    whereExp = "asset_parent_id = asset_id and (object_type is null or object_type <= 0)";
	} else {
	    // A type root's asset id is the type number as a string (see addObjectRoot), so an object
	    // root is matched through that parent id. The values joined into this expression are ints.
	    if (lObjectID > 0)
		whereExp = "asset_parent_id = '" + iObjectType
			+ "' and object_type = " + iObjectType
			+ " and object_id = " + lObjectID;
	    else
		whereExp = "object_type = " + iObjectType + " and object_id = "
			+ lObjectID;
	}

	try {
	    db = CommonDB.getDB();
	    Iterator<?> itr = db.queryObjects("usm_asset", whereExp);

	    if (itr.hasNext()) {
		obj = (Asset) itr.next();
		fobj = (FolderAsset) createTypedAsset(obj);

		File assetFolder = new File(fobj.getFileSystemPath(true));
		// A root row whose directory is missing gets the directory recreated. If that fails, the
		// row is deleted.
		if (!assetFolder.exists()) {
		    log.warn("Asset folder not found at:"
			    + fobj.getFileSystemPath(true));
		    if (!assetFolder.mkdirs()) {
			log.error("Could not create an asset folder, deleting mismatched folder asset object:"
				+ fobj.getAssetID());
			fobj.delete();
			fobj = null;
		    }
		}

	    } else {
		/*
		 * Create Object Root
		 */
		if (creatRootObjIfItDoesntExist && (iObjectType > 0 || lObjectID > 0)) {
		    fobj = addObjectRoot(iObjectType, lObjectID, user);
		}
	    }

	    itr = null;
	    db.commit();
	} catch (Exception ex) {
	    log.error("Error occured Asset.getRoot(), query:" + whereExp, ex);
	} finally {
	    db = null;
	    // Released in finally so the handle is freed even when the query or creation fails.
	    CommonDB.freeDB();
	}
	return fobj;
    }

    /**
     * Adds a new folder to the provided namespace
     * 
     * @param iObjectType
     *            Int. Type of the object
     * @param lObjectID
     *            given objID according to object type
     * @param user
     *            is the logged in user
     * @return FolderAsset obj, the newly created folder's asset object.
     * @exception Exception
     */

    public static FolderAsset addObjectRoot(int iObjectType, int lObjectID,
	    LoggedInUser user) throws Exception {
	log.debug("Adding Object Root FolderAsset for Object Type "
		+ iObjectType + " and Object ID " + lObjectID);

	try {

	    Tenant tenantobj = user.getLoggedInTenant();
	    String domain = tenantobj.getTenantID();
	    String ptid = tenantobj.getParentTenantID();
	    FolderAsset librootobj = null;
	    // An object root hangs under its type root, which getRoot creates first if it is missing.
	    // A type root hangs under the global root.
	    if (lObjectID > 0) {
		librootobj = getRoot(iObjectType, -1, user);
	    } else {
		librootobj = getRoot();
	    }
	    String sObjectType = "";
	    String sObjectName = "";
	    // Names are set only for type 100. Any other type gets an empty type and object name.
	    if (iObjectType == OBJECT_TYPE_REQUEST) {
		sObjectType = "requests";
		sObjectName = "Request";
	    }

	    String sAssetID = "";
	    // Asset ids come from the numbers. Type 100 with object 42 gives "100-42", and type 100
	    // alone gives "100". This matches the parent-id lookup in getRoot.
	    if (lObjectID > 0) {
		sAssetID = Integer.toString(iObjectType) + "-"
			+ Integer.toString(lObjectID);
	    } else {
		sAssetID = Integer.toString(iObjectType);
	    }
	    FolderAsset fa = new FolderAsset();
	    fa.setAssetID(sAssetID);
	    fa.setParentFolderAssetID(librootobj.getAssetID());
	    fa.setTenantID(domain);

	    // Set Parent Tenant
	    if (ptid != null && ptid.length() > 0)
		fa.setParentTenantID(ptid);
	    if (lObjectID > 0) {
		fa.setName(sObjectName + " " + Integer.toString(lObjectID));
	    } else {
		fa.setName(sObjectType);
	    }
	    fa.setIsSystem(true);
	    fa.setIsFolder(true);
	    fa.setIcon("images/icon-role-sp.gif");
	    if (lObjectID > 0) {
		fa.setDescription("Root Folder for " + sObjectName + " "
			+ Integer.toString(lObjectID));
	    } else {
		fa.setDescription("Root Folder for " + sObjectType);
	    }
	    fa.setPath(librootobj.getFileSystemPath(false));
	    fa.setUrl(librootobj.getRelativeUrl());
	    fa.setCreatedDate(Asset.getNowString());
	    fa.setModifiedDate(Asset.getNowString());
	    fa.setObjectType(iObjectType);
	    fa.setObjectID(lObjectID);
	    // Standard permissions are attached to type roots only. Object roots get none here.
	    if (lObjectID <= 0){
	    	Permission.appendPermission(fa,Arrays.asList(IPermission.StandardPermission.SPADMIN_FULL,
	    		IPermission.StandardPermission.STADMIN_FULL,IPermission.StandardPermission.ADMIN_FULL, IPermission.StandardPermission.ENDUSER_LIST_AND_READ_ONLY));
	    }
	    try {
		fa.save();
	    } catch (Exception ex) {
		log.error("Can not add Object Root.", ex);
		return null;
	    }

	    File assetFile = new File(fa.getFileSystemPath(true));

	    // An existing directory is reused. Only a failed mkdirs rolls back the saved row.
	    if (!assetFile.exists()) {
		if (!assetFile.mkdirs()) {
		    log.error("Could not File.mkdir(), deleting created object...");
		    fa.delete();
		    fa = null;
		}
	    }

	    return fa;

	} catch (Exception ex) {
	    log.error("Error creating Object Root.", ex);
	    return null;
	}
    }

    /**
     * Gets an asset from this folder asset.
     * 
     * @param assetID
     *            Agiven assetID.
     * @param user
     *            is the logged in user
     * @return the asset object with the given id or null if does not exists.
     */

    public static Asset getAsset(String assetID, LoggedInUser user) {
	log.trace("Getting Asset from Folder...");
	return getAssetWithUser(assetID, user);
    }

    public static List<Asset> getListOfAssetsForRequest(int requestId) {
	return getListOfAssets(requestId, -1, -1);
    }

    public static List<Asset> getListOfAssetsForOffering(int requestId, int id) {
	return getListOfAssets(requestId, id, -1);
    }

    public static List<Asset> getListOfAssetsBySubscriptionId(int subscriptionId) {
	return getListOfAssets(-1, -1, subscriptionId);
    }

    public static List<Asset> getListOfAssetsBySubscriptionIds(
	    String subscriptionIds, String userid) {
	Asset asset = null;
	CommonDB db = null;
	List<Asset> assetsList = new ArrayList<Asset>();
	try {
	    db = CommonDB.getDB();
	    Iterator<?> itr = null;
	    String dbQuery = "subscription_id in (";
	    // Ids are separated by '!', with one placeholder per id. "3!7" gives "subscription_id in
	    // (?,?) and user_id=?" with parameters 3, 7 and the user id. An empty string still yields
	    // one empty id.
	    String[] subIds = subscriptionIds.split("!");
	    List<Object> params = new ArrayList<Object>(Arrays.asList(subIds));

	    for (int i = 0; i < subIds.length; i++) {
		if (i < subIds.length - 1)
		    dbQuery += "?,";
		else
		    dbQuery += "?)";
	    }
	    dbQuery += " and user_id=?";
	    params.add(userid);
	    itr = db.queryObjects("usm_asset", dbQuery, params);
	    while (itr != null && itr.hasNext()) {
		asset = createTypedAsset((Asset) itr.next());
		assetsList.add(asset);
	    }
	    db.commit();
	} catch (Exception ex) {
	    log.error("Error occured FolderAsset.getListOfAssets(), subscriptionIds:"
		    + subscriptionIds, ex);
	}
	return assetsList;
    }

    private static List<Asset> getListOfAssets(int requestId, int id,
	    int subscriptionId) {
	Asset asset = null;
	CommonDB db = null;
	List<Asset> assetsList = new ArrayList<Asset>();
	try {
	    db = CommonDB.getDB();
	    Iterator<?> itr = null;
	    String dbQuery;
	    List<Object> params;
	    // -1 is the "not given" value for each argument. A subscription id takes precedence over
	    // the request and ref_1 filters.
	    if (subscriptionId != -1) {
		dbQuery = "subscription_id = ? ";
		params = Arrays.asList(new Object[] { subscriptionId });
	    } else {
		dbQuery = "object_id=?";
		if (id != -1) {
		    dbQuery += " and ref_1=?";
		    params = Arrays.asList(new Object[] { requestId, id });
		} else
		    params = Arrays.asList(new Object[] { requestId });
	    }
	    itr = db.queryObjects("usm_asset", dbQuery, params);
	    while (itr != null && itr.hasNext()) {
		asset = createTypedAsset((Asset) itr.next());
		assetsList.add(asset);
	    }
	    db.commit();
	} catch (Exception ex) {
	    log.error("Error occured FolderAsset.getListOfAssets(), requestId:"
		    + requestId, ex);
	}

	return assetsList;
    }

    /**
     * Gets an asset by URL.
     * 
     * @param url
     *            The URL of the resource relative to the namespace.
     * @param userObj
     *            is the logged in user
     * @return the asset object with the given name or null if does not exists.
     */

    public static Asset getAssetByUrl(String url, LoggedInUser userObj) {
	return getAssetByUrl(url, userObj, false);
    }

    /**
     * Gets an asset by URL.
     * 
     * @param url
     *            The URL of the resource relative to the namespace.
     * @param userObj
     *            is the logged in user
     * @param ignoreAccess
     *            if true the request access checks are skipped.
     * @return the asset object with the given name or null if does not exists.
     */

    public static Asset getAssetByUrl(String url, LoggedInUser userObj,
	    boolean ignoreAccess) {
	log.trace("Getting Asset from Folder by URL...");

	try {
	    if ((url == null) || (url.length() <= 1) || url.charAt(0) != '/') {
		log.info("Invalid URL for Asset: " + url);
		return null;
	    }

	    // The URL is split into three names. For "/a/b/c" this gives parenturl "/a/b", icfilename
	    // "c", icparenturl "/a" and icparentfilename "b".
	    String parenturl = url.substring(0, url.lastIndexOf("/"));
	    String icfilename = url.substring(url.lastIndexOf("/") + 1,
		    url.length());

	    // A one-segment URL such as "/x" leaves parenturl empty, and the root is returned whatever
	    // the last segment is.
	    if (parenturl.length() == 0)
		return getRoot();

	    String icparenturl = parenturl.substring(0,
		    parenturl.lastIndexOf("/"));
	    String icparentfilename = parenturl.substring(
		    parenturl.lastIndexOf("/") + 1, parenturl.length());

	    // For "/a/c" the grandparent part is empty. It becomes "/", the url stored for folders
	    // directly under the root.
	    if (icparenturl.length() == 0) {
		icparenturl = "/";
	    }

	    if (!ignoreAccess) {
		// These checks are case-sensitive. A parent named like "Request 42" is checked as a
		// request itself. A parent whose name contains "request", such as "requests", has its
		// child name checked instead.
		if (icparentfilename != null
			&& (icparentfilename.trim().indexOf("Request") != -1)) {
		    if (!checkRequestAccess(
			    icparentfilename, userObj)) {
			return null;
		    }
		}

		if (icparentfilename != null
			&& (icparentfilename.trim().indexOf("request") != -1)) {
		    if (!checkRequestAccess(
			    icfilename, userObj)) {
			return null;
		    }
		}
	    }

	    try {
		Asset obj = null;
		CommonDB db = null;
		try {
		    db = CommonDB.getDB();
		    // The parent row is found by its url and name. The child is then looked up by the
		    // parent's asset id, and self-parented rows are excluded.
		    Iterator<?> itr = db
			    .executeQuery(
				    " select * from usm_asset where url = ? and file_name = ? ",
				    new Object[] { icparenturl,
					    icparentfilename });

		    if (itr.hasNext()) {
			obj = (Asset) itr.next();
			Iterator<?> itr2 = db
				.executeQuery(
					GET_CHILD_ASSET,
					new Object[] { obj.getAssetID(),
						icfilename });
			obj = (itr2.hasNext()) ? createTypedAsset((Asset) itr2
				.next()) : null;

			// Read access is checked on the child only. A child the user cannot read is reported
			// as not found, the same as a missing child.
			if (obj != null && !obj.hasDocumentReadAccess(userObj)) {
			    obj = null;
			}

		    } else {
			log.trace("Parent Asset Not Found.");
		    }

		} catch (Exception ex) {
		    log.error("Error occured FolderAsset.getAssetByUrl()", ex);
		    return null;
		} finally {
		    if (db != null)
			db.commit();
		}

		return obj;
	    } catch (Exception ex) {
		log.error("No access to or no folder Asset exists");
		return null;
	    }

	} catch (Exception ex) {
	    log.error("No access to or Asset exists with url: " + url, ex);
	    return null;
	}

    }

    /**
     * 
     * This is a method to check whether a request is accessible or not.
     * 
     * @param filename
     *            A String of the form "Request &lt;requestid&gt;".
     * @param userObj
     *            A logged in user object.
     * 
     * @return true if the user has access to the request. False if no access
     * 
     */
    private static boolean checkRequestAccess(String filename,
	    LoggedInUser userObj) throws Exception {
	// Everything after the first space is taken as the request id, so "Request 42" gives "42".
	// Text that is not a number makes parseInt throw, and the caller turns that into a null
	// result.
	String requestId = filename.substring(filename.trim().indexOf(" ") + 1,
		filename.trim().length());
	Request requestObj = Request.getRequest(Integer.parseInt(requestId));
	if (requestObj == null) {
	    return false;
	}

	if (!userObj.hasAccessToRequest(requestObj)) {
	    return false;
	}
	return true;
    }

    /**
     * Creates a cpoy of the asset object and all its subitems and places it at
     * the new folder.
     * 
     * @param userObj
     *            is the logged in user
     * @param folder
     *            The new directory to place the cloned asset in.
     * @param newName
     *            The new name of the asset.
     * @return the newly created folder asset
     */

    @Override
    public Asset copyTo(LoggedInUser userObj, FolderAsset folder, String newName)
	    throws Exception, NameConflictException, CopyPathException {

	// System folders are never copied, and the destination folder must grant create access.
	if ((folder.canCreate(userObj)) && !getIsSystem()) {
	    if (newName == null || newName.length() == 0) {
		newName = getName();
	    }
	    this.isValidName(newName);

	    // A trailing "/" is added on both sides so sibling prefixes are not confused. Copying
	    // "/lib/a" to "/lib/ab" is allowed, while "/lib/a/x" is rejected.
	    if ((folder.getRelativeUrl() + "/")
		    .startsWith(this.getRelativeUrl() + "/")) {
		log.error("Source folder contains destination folder");
		throw new CopyPathException(
			"Source folder contains destination folder");
	    }

	    FolderAsset newasset = (FolderAsset) folder.addAsset(true, newName,
		    getIcon(), userObj);

	    if (newasset != null) {
		newasset.setDescription(getDescription());
		newasset.setKeywords(getKeywords());
		newasset.save();

		// Children are copied recursively through their own copyTo, each keeping its name under
		// the new folder.
		Iterator<?> i = this.getChildren(userObj).iterator();
		Asset child = null;

		while (i.hasNext()) {
		    child = createTypedAsset((Asset) i.next());
		    child.copyTo(userObj, newasset, child.getName());
		}
	    } else {
		log.error("Can not copy folder to Folder, create folder failed.");
		throw new Exception("Could not copy folder to Folder.");
	    }

	    return newasset;

	} else {
	    log.error("Can not copy folder to Folder, create access denied: "
		    + folder.getName());
	    throw new Exception("Create access denied on Folder.");
	}
    }

    /**
     * 
     * Renames a folder
     * 
     * @param userObj
     *            is the logged in user
     * @param newName
     *            String, the new name.
     * @return true if the asset object has been successfully renamed or false
     *         otherwise.
     * 
     */

    @Override
    public boolean renameTo(LoggedInUser userObj, String newName)
	    throws Exception {
	if (canModify(userObj)) {
	    if (newName == null || newName.length() == 0) {
		return false;
	    }

	    this.isValidName(newName);
	    if (existAsset(this.getParentFolderAssetID(), newName)) {
		log.error("Can not rename file, parent folder already contains asset with same name: "
			+ newName);
		throw new Exception(
			"Can not rename since parent folder already contains asset with same name.");
	    }

	    String oldfspath = this.getFileSystemPath(true);
	    String oldfspathrel = this.getFileSystemPath(false);
	    String oldurl = this.getRelativeUrl();
	    // Only the last path segment is replaced. ".../lib/old" with newName "new" becomes
	    // ".../lib/new", and the relative path is handled the same way.
	    String newfspath = (oldfspath.substring(0,
		    oldfspath.lastIndexOf(File.separator) + 1)).concat(newName);
	    String newfspathrel = (oldfspathrel.substring(0,
		    oldfspathrel.lastIndexOf(File.separator) + 1))
		    .concat(newName);

	    File assetFolder = new File(oldfspath);

	    if (log.isDebugEnabled()) {
		log.debug("Rename folder to: " + newfspath);
	    }

	    // The directory is renamed before any database change. Database updates run only when the
	    // file system rename succeeds.
	    if (assetFolder.renameTo(new File(newfspath))) {
		this.setName(newName);
		String newurl = this.getRelativeUrl();
		Asset a = null;
		CommonDB db = null;
		try {
		    db = CommonDB.getDB();
		    // Rows whose url is the old url or starts with the old url and "/" are selected, and the
		    // old prefix of their path and url is replaced with the new one.
		    Iterator<?> itr = db.queryObjects("usm_asset",
			    "url = ? or url like ?",
			    Arrays.asList(new String[] { oldurl, oldurl + "/%" }));
		    while (itr.hasNext()) {
			a = (Asset) itr.next();

			String apath = a.getPath();
			a.setPath(newfspathrel.concat(apath.substring(
				oldfspathrel.length(), apath.length())));
			String aurl = a.getUrl();
			a.setUrl(newurl.concat(aurl.substring(oldurl.length(),
				aurl.length())));
			a.save();
		    }
		    // The folder's own row is saved after its descendants, then everything is committed
		    // together.
		    this.save();
		    db.commit();
		} catch (Exception ex) { // handle query error.
		    log.error("Error occured FolderAsset.nameto(), name:"
			    + newName, ex);
		    throw new Exception("Can not get the assets by the path");
		}

		return true;
	    } else {
		log.error("Can not rename folder.");
		throw new Exception("Can not rename asset.");
	    }

	} else {
	    log.error("Can not rename folder, modify access denied: "
		    + getName());
	    throw new Exception("Modify access denied on FolderAsset.");
	}
    }

    /**
     * 
     * This method is print all the fields of the FolderAsset.
     * 
     * 
     * @return void
     * 
     */
    public void printAllValue() {
	if (this.getIsFolder()) {
	    log.debug("isFolder is true");
	} else {
	    log.debug("isFolder is false");
	}

	if (log.isDebugEnabled()) {
	    log.debug(this.getAssetID());
	    log.debug(this.getName());
	    log.debug(this.getDescription());
	}

    }

    /*****************************************************************************
     * Static methods
     ****************************************************************************/

    /**
     * 
     * Creates a new Namespace for the respective domain.
     * 
     * @param domain
     *            The domain whose namespace is to be created.
     * @return the FolderAsset object with the newly created namespace or null in
     *         case error.
     */

    public static FolderAsset addDomainNamespace(String domain)
	    throws Exception {
	try {
	    Tenant tenantobj = TenantHelper.getTenant(domain);
	    FolderAsset fa = null;

	    try {
		fa = addDomainNamespace(tenantobj);
	    } catch (Exception e) {
		log.error("ASSETFOLD047", e);
	    }

	    return fa;
	} catch (Exception ex) {
	    log.error("Error fetching the tenant: " + domain, ex);
	    return (null);
	}
    }

    /**
     * Adds a new Namespace for the respective domain.
     * 
     * @param tenantobj
     *            The tenant whose namespace is to be created.
     * @return the FolderAsset object with the newly created namespace or null in
     *         case of error.
     * @exception Exception
     */

    public static FolderAsset addDomainNamespace(Tenant tenantobj)
	    throws Exception {
	log.trace("Adding Domain Namespace FolderAsset...");

	try {
	    String ptid = tenantobj.getParentTenantID();
	    String iconid = tenantobj.getDomainType().toLowerCase()
		    .concat("folder");

	    /*
	     * If asset with same name exists in root
	     */
	    String name = tenantobj.getLoginDomain();
	    // The namespace name is cut to its first 128 characters before the duplicate check, so two
	    // long domains sharing that prefix conflict.
	    if (name.length() > 128) {
		name = name.substring(0, 128);
	    }
	    FolderAsset librootobj = getRoot();
	    if (librootobj.existAsset(librootobj.getAssetID(), name)) {
		log.error("Can not add Domain Namespace Asset since an Asset of same name already exists.");
		throw new Exception("Asset already exists.");
	    }

	    FolderAsset fa = new FolderAsset();
	    // The namespace folder's asset id is the tenant id, which is what getFolderAsset(domainID)
	    // looks up.
	    fa.setAssetID(tenantobj.getTenantID());
	    fa.setParentFolderAssetID(librootobj.getAssetID());
	    fa.setTenantID(tenantobj.getTenantID());

	    // Set Parent Tenant
	    if (ptid != null && ptid.length() > 0)
		fa.setParentTenantID(ptid);

	    fa.setName(name);
	    fa.setIsSystem(true);
	    fa.setIsFolder(true);
	    fa.setIcon(Icon.getIcon(iconid).getRelativeUrl());
	    fa.setDescription("Tenant Folder");
	    fa.setPath(librootobj.getFileSystemPath(false));
	    fa.setUrl(librootobj.getRelativeUrl());
	    fa.setCreatedDate(Asset.getNowString());
	    fa.setModifiedDate(Asset.getNowString());
	    Permission.appendPermission(fa,Arrays.asList(IPermission.StandardPermission.SPADMIN_FULL,
	    		IPermission.StandardPermission.STADMIN_FULL,IPermission.StandardPermission.ADMIN_FULL, IPermission.StandardPermission.ENDUSER_LIST_AND_READ_ONLY));

	    try {
		fa.save();
	    } catch (Exception ex) {
		log.error("Can not add Domain Name Space.", ex);
		return null;
	    }

	    File assetFile = new File(fa.getFileSystemPath(true));

	    // mkdir, not mkdirs, is used, so the root directory must already exist. An existing file
	    // or folder of the same name also rolls back the saved row.
	    if (!assetFile.exists()) {
		if (!assetFile.mkdir()) {
		    log.warn("Could not File.mkdir(), deleting created object...");
		    fa.delete();
		    fa = null;
		}
	    } else {
		log.warn("A folder/file with the same name exists, can not create directory, deleting created object...");
		fa.delete();
		fa = null;
	    }

	    return fa;
	} catch (Exception ex) {
	    log.error("Error creating Domain Namespace Asset ", ex);
	    return null;
	}
    }

    /**
     * 
     * Creates a new Namespace for the respective user id.
     * 
     * @param userID
     *            The user whose namespace is to be created(Format:
     *            username@domain)
     * @return the FolderAsset object with the newly created namespace or null in
     *         case of error.
     */

    public static FolderAsset addUserNamespace(String userID) throws Exception {
	log.trace("Adding User Namespace FolderAsset...");

	CommonDB db = null;

	try {
	    // userID must have the form "name@domain". Without an "@" the substring call throws and
	    // null is returned.
	    String username = userID.substring(0, userID.indexOf("@"));
	    String domainid = userID.substring(userID.indexOf("@") + 1,
		    userID.length());

	    FolderAsset root = getRoot();
	    FolderAsset domainnsp = null;
	    String path = null;
	    String url = null;

	    // Users of the service provider get their folder directly under the root. Other users go
	    // under their tenant's namespace folder.
	    if ((TenantHelper.getServiceProviderID())
		    .equalsIgnoreCase(domainid)) {
		domainnsp = root;
		path = domainnsp.getPath();
		url = domainnsp.getUrl();
	    } else {
		// A tenant namespace is a system folder whose asset id is the domain and whose parent is
		// the root.
		String whereExp = " asset_id = ? and  "
			+ "asset_parent_id = ? and asset_id <> asset_parent_id and  is_folder = 1 and is_system = 1";

		try {
		    db = CommonDB.getDB();
		    Iterator<?> itr = db.queryObjects("usm_asset", whereExp,
			    Arrays.asList(new Object[] { domainid,
				    root.getAssetID() }));

		    if (itr.hasNext()) {
			domainnsp = (FolderAsset) createTypedAsset((Asset) itr
				.next());
			// For a tenant with url "/lib" and name "acme", the user folder's url becomes
			// "/lib/acme".
			path = domainnsp.getPath().concat(File.separator);
			url = domainnsp.getUrl().concat("/");
		    } else {
			log.info("Can not add User Namespace Asset since Domain Namespace doesn't exist: "
				+ domainid);
			db.commit();
			return null;
		    }
		    db.commit();
		} catch (Exception ex) { // handle query error.
		    // A failed query leaves domainnsp null. The next call then throws, and the outer catch
		    // returns null.
		    log.error("Error occured FolderAsset.addUserNamespace()", ex);
		}
	    }

	    /*
	     * If asset with same name exists
	     */

	    if (domainnsp.existAsset(domainnsp.getAssetID(), username)) {
		log.error("Can not add User Namespace Asset since an Asset of same name already exists.");
		throw new Exception("Asset already exists.");
	    }

	    FolderAsset fa = new FolderAsset();
	    // The user folder's asset id is the full userID, which destroyUserNamespace uses to find
	    // it.
	    fa.setAssetID(userID);
	    fa.setParentFolderAssetID(domainnsp.getAssetID());
	    fa.setUserID(userID);
	    fa.setName(username);
	    fa.setIsSystem(true);
	    fa.setIsFolder(true);
	    fa.setIcon(Icon.getIcon("vfolder").getRelativeUrl());
	    fa.setPath(path.concat(domainnsp.getName()));
	    fa.setUrl(url.concat(domainnsp.getName()));
	    fa.setCreatedDate(Asset.getNowString());
	    fa.setModifiedDate(Asset.getNowString());

	    try {
		fa.save();
	    } catch (Exception ex) {
		log.error("Can not add Domain Name Space.", ex);
		return null;
	    }

	    File assetFile = new File(fa.getFileSystemPath(true));

	    if (!assetFile.exists()) {
		if (!assetFile.mkdir()) {
		    log.info("Could not File.mkdir(), deleting created object...");
		    try {
			fa.delete();
			fa = null;
		    } catch (Exception e) {
			log.error("Error destroying folder asset with id="
				+ userID, e);
			fa = null;
		    }
		}
	    } else {
		log.info("A folder/file with the same name exists, can not create directory, deleting created object...");
		try {
		    fa.delete();
		    fa = null;
		} catch (Exception e) {
		    log.error("Error destroying folder asset with id=" + userID,
			    e);
		    fa = null;
		}
	    }

	    return fa;
	} catch (Exception ex) {
	    log.error("Error creating User Namespace Asset: " + userID, ex);
	    return null;
	}
    }

    /**
     * 
     * Deletes the user namespace.
     * 
     * @param userID
     *            String. The user whose namespace is to be deleted(Format:
     *            username@domain)
     * @return void
     */

    public static void destroyUserNamespace(String userID) {
	log.trace("Deleting User Namespace...");

	FolderAsset userAssetFolder = getFolderAsset(userID);

	if (userAssetFolder == null) {
	    log.error("Error in destroyUserNamespace, id=" + userID
		    + " does not exist");
	} else {

	    try {
		userAssetFolder.destroy();
	    } catch (Exception ex) {
		log.error("Error destroying asset with id=" + userID, ex);
	    }
	}
    }

    /**
     * Deletes the domain namespace.
     * 
     * @param domainID
     *            The domain whose namespace is to be deleted
     * @return void
     */

    public static void destroyDomainNamespace(String domainID) {
	log.trace("Deleting Domain Namespace...");

	// The service provider's namespace is never destroyed or reported as existing here.
	if (domainID != null
		&& !(TenantHelper.isServiceProvider(domainID))) {
	    FolderAsset fa = getFolderAsset(domainID);
	    if (fa != null) {
		try {
		    fa.destroy();
		} catch (Exception e) {
		    log.error("Asset destroy error");
		}
	    } else {
		log.info("Namespace for " + domainID + " not found");
	    }
	}

    }

    /**
     * Checks if a domain has a namespace.
     * 
     * @param domainID
     *            String object, domain name
     * @return true if the namespace exists else false.
     */

    public static boolean hasDomainNamespace(String domainID) {
	if (domainID != null
		&& !(TenantHelper.isServiceProvider(domainID))) {
	    FolderAsset fa = getFolderAsset(domainID);
	    return (fa != null);
	}

	return false;
    }

    /**
     * 
     * Relocates namespace.
     * 
     * @param domainID
     *            String. The domain whose domain namespace has to be relocated.
     * @param newPath
     *            String
     * @return void
     */

    public static synchronized void relocateNamespace(String domainID,
	    String newPath) {

	log.trace("Relocating Domain Namespace...");

	FolderAsset sourcensp = getFolderAsset(domainID);
	FolderAsset root = getRoot();

	// Only system folders directly under the root, and never the root itself, can be relocated.
	if (sourcensp.getIsSystem() && newPath != null
		&& newPath.length() > 0
		&& !(sourcensp.getAssetID().equals(root.getAssetID()))
		&& sourcensp.getParentFolderAssetID().equals(root.getAssetID())) {
	    // One trailing separator is dropped, so "/lib/x/" and "/lib/x" are treated the same.
	    if (File.separatorChar == newPath.charAt(newPath.length() - 1)) {
		newPath = newPath.substring(0, newPath.length() - 1);
	    }

	    if (newPath.length() == 0 || !newPath.startsWith(File.separator)) {
		log.debug("Bad path: " + newPath);
		return;
	    }

	    // The target must lie strictly below the root folder's own directory.
	    if (!(newPath.startsWith(root.getPath() + root.getName()
		    + File.separator))) {
		log.debug("New path '" + newPath
			+ "' must be below root asset folder path");
		return;
	    }

	    // Separators are added on both sides so that moving "/lib/a" to "/lib/ab" is allowed,
	    // while a target inside "/lib/a" is rejected.
	    if ((newPath + File.separator)
		    .startsWith(sourcensp.getPath() + File.separator
			    + sourcensp.getName() + File.separator)) {
		log.debug("Source path '" + sourcensp.getFileSystemPath(true)
			+ "' can not contain the new path '" + newPath + "'");
		return;
	    }

	    log.debug("Relocating from '" + sourcensp.getFileSystemPath(true)
		    + "' to '" + newPath + "'");

	    try {
		CommonDB db = CommonDB.getDB();
		recurseRelocate(sourcensp, newPath,
			AssetRuntimeParams.getDocFileSystemRoot(), db);
	    } catch (Exception ex) {
		log.error("Error relocating asset");
	    }

	}
    }

    private static void recurseRelocate(Asset asset, String newPath,
	    String pathPrefix, IDataSource db) {
	if (asset instanceof FolderAsset) {
	    log.trace("Relocating Folder...");
	    FolderAsset folder = (FolderAsset) asset;

	    File oldfolder = new File(folder.getFileSystemPath(true));
	    // pathPrefix is the document file system root. newPath is relative to it, and the asset's
	    // name is appended to get the destination.
	    String newfspath = pathPrefix.concat(newPath);
	    String newfsfullpath = (newfspath.concat(File.separator)).concat(asset
		    .getName());
	    boolean recurse = false;

	    File destfolder = new File(newfsfullpath);

	    if (!destfolder.exists()) {
		if (destfolder.mkdirs()) {
		    log.debug("Created Folder: " + newfsfullpath);
		    // The folder's path is updated only when the destination directory exists or was
		    // created. Otherwise its children are left alone.
		    folder.setPath(newPath);
		    recurse = true;
		}
	    } else if (destfolder.isDirectory()) {
		log.debug("Folder already exists: " + newfsfullpath);
		folder.setPath(newPath);
		recurse = true;
	    }

	    if (recurse) {
		try {
		    // Children are relocated under this folder's new location.
		    newPath = newPath.concat(File.separator).concat(
			    folder.getName());
		    String whereExp = "asset_parent_id = ? and asset_id<>asset_parent_id";
		    Iterator<?> itr = ((CommonDB) db).queryObjects("usm_asset", whereExp,
			    Arrays.asList(new Object[] { folder.getAssetID() }));
		    db.commit();
		    Asset obj = null;
		    while (itr.hasNext()) {
			// recusively iterate through all the folder assets
			obj = createTypedAsset((Asset) itr.next());
			recurseRelocate(obj, newPath, pathPrefix, db);
		    }
		    // The old directory is removed after its children have moved. File.delete fails while
		    // anything is still inside.
		    oldfolder.delete();
		} catch (Exception ex) { // handle query error
		    log.error("Error occured while relocating the asset", ex);
		}
	    }
	    try {
		// Saved whether or not the move succeeded, so an unchanged path is written back unchanged.
		folder.save();
	    } catch (Exception ex) {
		log.error("Error occured while relocating the asset");
	    }
	    db = null;
	} else {
	    FileAsset file = (FileAsset) asset;
	    String newfspath = pathPrefix.concat(newPath);

	    String newfsfullpath = (newfspath.concat(File.separator)).concat(asset
		    .getName());

	    File oldfile = file.getFile();

	    log.debug("Relocating File from " + oldfile + " to " + newfsfullpath);

	    FileOutputStream fout = null;
	    FileInputStream fin = null;
	    boolean copied = false;

	    try {
		try {
		    fout = new FileOutputStream(newfsfullpath);
		    fin = file.getFileInputStream();

		    // The file is copied in 4096-byte chunks. Only the bytes read on each pass are
		    // written.
		    byte[] buffer = new byte[4096];
		    int bytesRead;

		    // Now create result file
		    while ((bytesRead = fin.read(buffer)) != -1) {
			fout.write(buffer, 0, bytesRead);
		    }
		    copied = true;
		} catch (Exception ex) {
		    log.error("Could not Relocate File from "
			    + asset.getFileSystemPath(true) + " to "
			    + newfsfullpath, ex);
		} finally {
		    if (fout != null) {
			fout.close();
		    }

		    if (fin != null) {
			fin.close();
		    }
		}
		// only remove the source once it has been copied
		if (copied) {
		    // The source is deleted only after a complete copy, so a failed copy keeps the
		    // original.
		    oldfile.delete();
		}
	    } catch (Exception ex) {
		log.error("Exception Relocate File from "
			+ asset.getFileSystemPath(true) + " to " + newfsfullpath,
			ex);
	    }
	}
    }

    public static FolderAsset getFolderAsset(String id) {
	FolderAsset obj = null;
	CommonDB db = null;

	try {
	    String whereExp = " asset_id = ?";
	    db = CommonDB.getDB();
	    Iterator<?> itr = db.queryObjects("usm_asset", whereExp,
		    Arrays.asList(new Object[] { id }));

	    if (itr.hasNext()) {
		// A record that is not a folder fails this cast, and null is returned.
		obj = (FolderAsset) createTypedAsset((Asset) itr.next());
	    }

	    db.commit();
	} catch (Exception ex) {
	    log.error("Error occured FolderAsset.getFolderAsset(), id:" + id,
		    ex);
	}

	return obj;
    }

    private static Asset getAssetWithUser(String id, LoggedInUser userObj) {
	Asset obj = null;
	CommonDB db = null;
	try {

	    try {
		db = CommonDB.getDB();
		Iterator<?> itr = db.queryObjects("usm_asset",
			"asset_id=?", Arrays.asList(new Object[] { id }));

		if (itr.hasNext()) {
		    obj = createTypedAsset((Asset) itr.next());
		}

		db.commit();
	    } catch (Exception ex) {
		log.error("Error occured FolderAsset.getFolderAsset(), id:"
			+ id, ex);
	    }
	} catch (Exception e) {
	    log.error("getAssetWithUser: Error", e);
	}

	return obj;
    }

    /**
     * 
     * Returns the contents of the folder. It actually creates and returns
     * FileAssets or FolderAssets.
     * 
     * @param userObj
     *            A LoggedIn UserObject.
     * @return A Vector that contains FileAsset and FolderAssets of this
     *         Folder.
     * 
     */

    public java.util.Vector<Asset> getChildren(LoggedInUser userObj) {
	log.trace("Getting FolderAsset Children.");
	// Root rows are their own parent, so excluding asset_id = asset_parent_id keeps a folder from
	// listing itself.
	String whereExp = " (asset_parent_id = ? and asset_id <> asset_parent_id) ";
	return queryObjects(whereExp,
		Arrays.asList(new Object[] { this.getAssetID() }), userObj);
    }

    public java.util.Vector<Asset> getRequestAttachments(LoggedInUser userObj) {
	log.trace("Getting FolderAsset Children.");
	// Request attachments are children with no subscription, meaning null or -1.
	String whereExp = " (asset_parent_id = ? and (subscription_id is null or subscription_id = -1) and asset_id <> asset_parent_id) ";
	return queryObjects(whereExp,
		Arrays.asList(new Object[] { this.getAssetID() }), userObj);
    }

    public java.util.Vector<Asset> getSubscriptionAttachments(
	    int subscriptionID, LoggedInUser userObj) {
	log.trace("Getting FolderAsset Contents.");

	String whereExp = " (asset_parent_id = ? and subscription_id= ? and asset_id <> asset_parent_id) ";
	return queryObjects(whereExp, Arrays.asList(new Object[] { this
		.getAssetID(), subscriptionID }), userObj);
    }

    public java.util.Vector<Asset> queryObjects(String whereExp,
	    List<Object> params, LoggedInUser userObj) {

	Vector<Asset> nodes = new Vector<Asset>();
	Asset obj = null;
	CommonDB db = null;

	try {
	    db = CommonDB.getDB();
	    Iterator<?> itr = db.queryObjects("usm_asset", whereExp, params);

	    while (itr.hasNext()) {
		obj = createTypedAsset((Asset) itr.next());

		// Rows that cannot be typed or read by the user are dropped, so the result may be shorter
		// than the query.
		if (obj != null && obj.hasDocumentReadAccess(userObj)) {
		    nodes.addElement(obj);
		}
	    }

	    itr = null;
	    db.commit();
	} catch (Exception ex) { // handle query error.
	    db.rollback();
	    log.error("Error occured Asset.queryObjects(), query:" + whereExp,
		    ex);
	    // An error gives null, not an empty vector. Callers such as copyTo iterate the result
	    // directly.
	    return null;
	} finally {
	    db = null;
	    CommonDB.freeDB();
	}

	return nodes;
    }

}
