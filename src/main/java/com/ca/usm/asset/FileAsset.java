package com.ca.usm.asset;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a file on the file system, stored under its parent folder with the asset's name.
 *
 */
public class FileAsset extends Asset {

	private static final Log log = LogFactory.getLog(FileAsset.class);

	public FileAsset() {
	}

	/**
	 * Rejects folder rows, so every FileAsset wraps a non-folder asset.
	 */
	protected FileAsset(Asset obj) throws Exception {
      super(obj);
      if (obj.getIsFolder()) {
      	log.error("Can not construct FileAsset Object: object is not file asset type.");
      	throw new Exception("Can not create FileAsset object since parameter object is not file asset object.");
      }
   }

	/**
	 * See parent documentation for more information.
	 */
	public String getFileSystemPath(boolean absolute) {
		// The path is built from the parent folder's path plus this asset's name. The parent
		// folder must resolve, or the call fails.
		String pid = getParentFolderAssetID();
		FolderAsset pf = FolderAsset.getFolderAsset(pid);
		return pf.getFileSystemPath(absolute).concat(File.separator).concat(this.getName());
	}

	/**
	 * See parent documentation for more information.
	 */
	public String getRelativeUrl() {
		String pid = getParentFolderAssetID();
		FolderAsset pf = FolderAsset.getFolderAsset(pid);
		return pf.getRelativeUrl().concat("/").concat(getName());

	}

	/**
	 * Returns the actual java.io.File object associated with this asset.
	 */
	public File getFile() {
		return new File(getFileSystemPath(true));

	}

	/**
	 * Returns an input stream to read from the actual file in the file system,
	 * or null if the file does not exist or can not be read.
	 *
	 * @exception	FileNotFoundException	If the file can not be opened.
	 */
	public FileInputStream getFileInputStream() throws FileNotFoundException {
		File f = getFile();

		// A missing or unreadable file gives null rather than an exception. Callers must check for
		// null.
		if (f.exists() && f.canRead())
			return new FileInputStream(f);

		return null;
	}

	/**
	 * Return file size of the object associated asset from the file system.
	 */
	public long getFileSize() {
		return getFile().length();
	}

	/**
	 * This method is deprecated.
	 *
	 * @deprecated
	 * @param fileSize			Size of the file.
	 */
	@Deprecated
	public void setFileSize(long fileSize) {
		super.setFileSize(fileSize);
	}

	/**
	 * Returns an output stream used to overwrite the existing file on the file system. If the file does not exist,
	 * this method will create it.
	 *
	 * @exception	Exception Can occur if logged in user does not
	 *                        have MODIFY permission on asset.
	 */
	public FileOutputStream getFileOutputStream(LoggedInUser userObj) throws Exception {

		if (canModify(userObj)) {
			File f = getFile();
			return new FileOutputStream(f);
		}
		throw new Exception("No modify access on Asset");
	}

	/**
	 * Overwrite the destroy method for this implemenation to remove the file from the file system.
	 */
	public void destroy(LoggedInUser userObj) throws Exception {

		log.trace("Deleting FileAsset...");

		// A null user skips the permission check entirely.
		if (userObj != null) {
			if(!canDelete(userObj)) {
				throw new Exception("No authorization to delete.");
			}
		}

		try {
			File assetfile = new File(getFileSystemPath(true));

			// The file is removed before the database row. If the database step then fails and is
			// rolled back, the row remains but the file is already gone.
			if(! assetfile.delete()) {
				log.error("Can not delete file with path:" + getFileSystemPath(true));
				throw new Exception("Can not delete asset, failed File.delete().");
			}

			// Destroy object asset
			CommonDB db = null;
			try {
   			// FileAsset delete
   			DBObject newProp = getAssetMap();
   			String assetId = this.getAssetID();

            db = CommonDB.getDB();

				db.destroy(this);
				Permission.assignPermissions(this, "", true);

   			db.commit();

   			String eType = "OBJECT_DELETED";
			String eId = "DOCUMENT_DELETE";

			log.trace("In Asset Post Event ...");
   			String evtDesc = "LOGICAL: " + eType + " for " + "usm_asset";
			// The event is posted only after the commit, so a deleted asset always has a committed
			// delete behind it.
			super.postEvent(assetId, evtDesc, newProp, eType, "LOGICAL", false,  eId);

			log.trace("Done Asset Post Event");

   		} catch (Exception e) {
            if (db != null) {db.rollback();}
            // Only the message is kept here. The original exception type and stack trace are not
            // passed on.
            throw new Exception(e.getMessage());
         }

		} catch (Exception ex) {

			log.error("Can not delete FileAsset.", ex);
			throw ex;
		}
	}

	/**
	 * Copies this asset to the given folder asset. This method will attempt to preserve the icon and description.
	 *
	 * @param	folder					Folder to copy this asset into.
	 * @param	newName					New name for Asset on copy. If null or empty,
	 *                                 then copies this Asset with the same name
	 *                                 into the new Folder.
	 *
	 * @return							New Asset after copy.
	 */
	public Asset copyTo(LoggedInUser userObj, FolderAsset folder, String newName) throws Exception {

		if (folder.canCreate(userObj)) {

			// A null or empty name keeps the source's name in the target folder.
			if (newName == null || newName.length() == 0) {
				newName = this.getName();
			}
			isValidName(newName);

			// The target asset is created before any bytes are copied. Both failure paths below
			// destroy it again, so no empty copy is left behind.
			FileAsset newasset = (FileAsset)folder.addAsset(false, newName, this.getIcon(), userObj);

			if (newasset != null) {
				newasset.setDescription(getDescription());
				newasset.setKeywords(getKeywords());
				newasset.setAssetRef1(getAssetRef1());
				newasset.setAssetSubscriptionId(getAssetSubscriptionId());

				int bytesRead;
				FileInputStream fis = null;
				FileOutputStream fos = null;

				try {
					try {
						fis = this.getFileInputStream();
						if (fis == null) {
							throw new FileNotFoundException(getFileSystemPath(true));
						}
						fos = newasset.getFileOutputStream(userObj);
						byte[] buffer = new byte[4096];

						while ((bytesRead = fis.read(buffer)) != -1) {
							fos.write(buffer, 0, bytesRead);
						}
					} catch (FileNotFoundException ex) {
						log.error("Error occurred copying file, source file could not be opened.", ex);
						newasset.destroy(userObj);

						// This is not an IOException, so it passes the outer catch and newasset is
						// not destroyed twice.
						throw new Exception("Could not copy file to Folder.");

					} finally {
						if (fos != null) {
							fos.close();
						}
						if (fis != null) {
							fis.close();
						}
					}
				} catch (IOException ex) {
					log.error("Error occurred copying file.", ex);
					newasset.destroy(userObj);

					throw new Exception("Could not copy file to Folder.");

				}

				File newfile = newasset.getFile();
				newasset.setMIMEType(getMIMEType());

				// The modified date is taken from the new file's timestamp in GMT, not copied from
				// the source.
				GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				cal.setTime(new Date(newfile.lastModified()));
				newasset.setModifiedDate(cal);

				try {

				// A failed save is logged and passed on to the caller.
				newasset.save();
				}
				catch (Exception e) {
					log.error("Error in getFileAsset", e);
					throw e;
				}
				return newasset;
			}

			log.error("Can not copy file to Folder, create file failed.");
			throw new Exception("Could not copy file to Folder.");
		}
		log.error("Can not copy file to Folder, create access denied: " + folder.getName());
		throw new Exception("Create access denied on Folder.");
	}

	/**
	 * Sets the file to have the given name. In addition to renaming the asset, this method will attempt to renames the
	 * file on the file system and also attempt to determine the new icon and update it. Return false if the name passed
	 * is null or is an empty string.
	 *
	 * @return							True if asset was renamed successfully.
	 *
	 * @exception	Exception Thrown if parent folder's asset list contains
	 *                        an Asset with the same name, if the user does not
	 *                        have permission to modify the Asset, or if the
	 *                        file can not be renamed.
	 */
	public boolean renameTo(LoggedInUser userObj, String newName) throws Exception {

		if(canModify(userObj)) {

			if (newName == null || newName.length() == 0) {
				return false;
			}

			isValidName(newName);

			if (existAsset(getParentFolderAssetID(), newName)) {
				log.error("Can not rename file, parent folder already contains asset with same name: " + newName);
				throw new Exception("Can not rename since parent folder already contains asset with same name.");
			}

			File assetFile = this.getFile();
			String oldpath = assetFile.getAbsolutePath();
			// This keeps the directory and swaps the last segment. For example, "/root/docs/a.txt"
			// renamed to "b.pdf" becomes "/root/docs/b.pdf".
			String newpath = oldpath.substring(0, oldpath.lastIndexOf(File.separator) + 1);
			newpath += newName;

			log.debug("Rename file to: " + newpath);

			if (assetFile.renameTo(new File(newpath))) {

				this.setName(newName);

				// -- update the icon
				if (newName.indexOf(".") > 0) {
					String ext = newName.substring(newName.indexOf(".") + 1, newName.length());
					Icon icon = Icon.getIcon(ext);
					if (icon != null) {
						this.setIcon(icon.getRelativeUrl());
						this.setMIMEType(icon.getMIMEType());
					}
				}
				return true;
			}

			log.error("Can not rename file.");
			throw new Exception("Can not rename asset.");
		}

		log.error("Can not rename file, modify access denied: " + this.getName());
		throw new Exception("Modify access denied on FileAsset.");
	}

	/**
	 * Return FileAsset object with the given asset id.
	 *
	 * @param	id			Asset ID of the object.
	 * @return				A File Asset Object, or null if none was found.
	 */
	public static FileAsset getFileAsset(String id) {

		FileAsset obj = null;
		try {
			String whereExp = " asset_id = ? ";
			CommonDB db;
			db = CommonDB.getDB();
			Iterator<?> itr = db.queryObjects("usm_asset", whereExp, id);

			// Only the first matching row is used. Any error, including a folder row, yields null.
			if (itr.hasNext()) {
				obj = new FileAsset((Asset)itr.next());
			}
			db.commit();
		} catch (Exception ex) {
			log.error("Error occured FileAsset.getFolderAsset(), id:" + id, ex);
		}
		return obj;
	}

	/**
	 * Return a List with file assets found under the note id that is passed.
	 *
	 * @param	noteId		Note id.
	 * @return				A list of file assets.
	 */
	public static List<FileAsset> getFileAssetsByNotesId(int noteId) {
	    List<FileAsset> retList = new ArrayList<FileAsset>();
        try {
            String whereExp = " note_id = ? ";

            CommonDB db;
            db = CommonDB.getDB();
            Iterator<?> itr = db.queryObjects("usm_asset", whereExp, Integer.valueOf(noteId));

            // A folder row makes the constructor throw and ends the loop, so the list holds only
            // the rows read before it.
            while (itr.hasNext()) {
                retList.add(new FileAsset((Asset)itr.next()));
            }
            db.commit();
        } catch (Exception ex) {
            log.error("Error occured FileAsset.getFileAssetsByNotesId(), id:" + noteId, ex);
        }
        return retList;
	}
}
