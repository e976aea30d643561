package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Dependency;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The public methods catch their own exceptions, roll back and return an empty, partly filled or
 * null result instead of throwing.
 */
public class CService extends BillingContentPlugin {

	private static final Log log = LogFactory.getLog(com.ca.usm.billing.ContentEngine.CService.class);

	private String m_imagepath = null;
	private String m_formpath = null;

	/**
	 * The directory's canonical path gets a trailing separator before the prefix test, so a
	 * sibling such as "img2" next to "img" does not pass as inside "img". Names that climb out
	 * through ".." or a link throw IOException instead of returning a file.
	 */
	private static File resolveImageFile(String dir, String name) throws IOException {
		String base = new File(dir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		File f = new File(dir, name);
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Image file is not inside the image directory: " + name);
		}
		return f;
	}

	private int getSOGCount(String objectID, IDataSource db) throws Exception {
		StringBuilder SOGCOUNT_SQL = new StringBuilder();
		SOGCOUNT_SQL.append("SELECT COUNT(1) as count FROM ");
		SOGCOUNT_SQL.append("usm_offering_rplan_inclusion");
		SOGCOUNT_SQL.append(" WHERE parent_id = ?");
		Iterator<IDataObject> itr = db.executeQuery(SOGCOUNT_SQL.toString(),
						Arrays.asList(new Object[] { objectID }));
		// A query with no rows counts as zero.
		if (itr.hasNext()) {
			DBObject obj = (DBObject) itr.next();
			return obj.getInteger("count");
		}
		return 0;
	}

	public Hashtable<String, Object> getPathHierarchyNames(IDataSource db,
			Offerings offObj) {
		StringBuffer pathHierarchy = new StringBuffer();
		Hashtable<String, Object> ht = new Hashtable<String, Object>();
		try {
			ht.put("", "hierarchy");
			String path = offObj.getPath();
			// Every path segment must parse as an integer id. Any failure leaves the map holding
			// only the "hierarchy" entry, without "path_names".
			String[] ids = path.split("/");
			for (int i = 0; i < ids.length; i++) {
				pathHierarchy.append("/"
						+ ServiceOfferingHelper
								.getOfferingNameFromID(db, Integer.parseInt(ids[i])));
			}
			ht.put("path_names", pathHierarchy);
		} catch (Exception e) {
			CService.log.error("Exception in retrieving path Names");
			db.rollback();
		}
		return ht;
	}

	public Object getOffering(String NspPath, String ObjectID,
			String offeringID) {
		Vector<Object> content = new Vector<Object>();
			IDataSource db = null;
		try {
			// "checkName" is a reserved ObjectID. It returns only the lookup for offeringID
			// instead of the defaults and the offering.
			if ("checkName".equals(ObjectID)) { // check if offering name
												// exists
				content.add(ServiceOfferingHelper.find(NspPath, offeringID));
			} else {
				if (CService.log.isTraceEnabled()) {
					CService.log.trace("getting offering: " + offeringID);
				}
					content.addElement(getSystemDefaults());
					db = BillingManager.getBillingDB();
				Offerings offrObj = getOffering(db, offeringID);
				offrObj.setTimeZoneConversion(0);
				content.addElement(offrObj);
			}
		} catch (Exception ex) {
			CService.log.error("CSRV0016", ex);
			if (db != null)
				db.rollback();
		}
		return content;
	}

	public Object getSPOfferings(String NspPath, String ObjectID,
			String sortProperty, String sortOrder) {
		// Offerings for the SP domain are listed with an empty ObjectID.
		return getSTOfferings(NspPath, "", getSPDomain(), sortProperty, sortOrder);
	}

	public Object getSTOfferings(String NspPath, String ObjectID,
			String domain, String sortProperty, String sortOrder) {
		Vector<Object> content = new Vector<Object>();
		IDataSource db = null;
		try {
			Tenant tenant = TenantHelper.getTenant(domain);
			db = BillingManager.getBillingDB(domain);
			// The result keeps a fixed order: tenant info, then the catalog domain map, then the
			// offerings or the root.
			content.addElement(getTenantInfo2("ictenantrequested", tenant,
					tenant.getTenantID()));

			// get catalog domain for tenant
			String catDomain = myCatalogDomain(tenant, false);
			HashMap<String, String> catDomainMap = new HashMap<String, String>();
			catDomainMap.put("catalogDomain", catDomain);
			content.addElement(catDomainMap);

			StringBuffer sql = new StringBuffer("status");
			sql.append("!=");
			sql.append(0);
			// quotes are doubled and the sort column is checked to keep the SQL intact
			sql.append(" AND domain='").append(domain == null ? null : domain.replace("'", "''")).append("'");
			// A sort column with characters outside letters, digits, '_' and '.' drops the ORDER
			// BY entirely rather than failing. A sortOrder of "1" sorts ascending, and any other
			// value sorts descending.
			if (sortProperty == null || sortProperty.matches("[\\w.]+")) {
				sql.append(" ORDER BY ").append(sortProperty);
				if (!sortOrder.equalsIgnoreCase("1")) {
					sql.append(" DESC");
				}
			}
			Iterator<?> i = db.queryObjects("usm_offering", sql.toString());
			if (i.hasNext()) {
				while (i.hasNext()) {
					content.addElement(i.next());
				}
			} else {
				Offerings root = ServiceOfferingHelper.getRootOffering(domain);
				if (root == null) {
					db.commit();
					root = ServiceOfferingHelper.createRootOffering(domain);
				}
				content.addElement(root);
			}
			db.commit();
		} catch (Exception ex) {
			CService.log.error("CSRV0017", ex);
			if (db != null)
				db.rollback();
		}
		return content;
	}

	public Object getAllOfferings(String NspPath, String ObjectID,
			String sortProperty, String sortOrder) {
		CService.log.trace("getting all offerings... ");
		Vector<Object> content = new Vector<Object>();

		Tenant tenant = getTenantObj();
		String domain = "";
		try {
			// If the tenant id cannot be read, an empty vector without the two slots is returned.
			domain = tenant.getTenantID();
		} catch (Exception ex) {
			CService.log.error("CSRV0000", ex);
			return content;
		}
		Object c1, c2;
		// The result always has two slots, and only one of them is filled by isUseSP. Callers read
		// the lists by position.
		if (isUseSP(tenant)) {
			c1 = getSTOfferings(NspPath, ObjectID, domain, sortProperty, sortOrder);
			c2 = new Vector<Object>();
		} else {
			c1 = new Vector<Object>();
			c2 = getSTOfferings(NspPath, ObjectID, domain, sortProperty, sortOrder);
		}
		content.addElement(c1);
		content.addElement(c2);
		return content;
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type, String defaultStatusOnApproval,
			String showSubFolderInBrowseCatalog, String defaultBusinessHourId, String defaultCalendarId) {
		CService.log.trace("In method for adding offering through Catalog Builder UI...");
		return addOffering(NspPath, ObjectID, offeringName, status, dateAvailable, dateUnavailable, dateCreated,
				dateCancelled, description, infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version,
				sortType, sortNumber, sortOrder, null, isLeaf, aclInfo, type, defaultStatusOnApproval,
				showSubFolderInBrowseCatalog, defaultBusinessHourId, defaultCalendarId);
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type) {
		CService.log.trace("Calling addOffering Method Signature 4 ");
		return addOffering(NspPath, ObjectID, offeringName, status, dateAvailable,
				dateUnavailable, dateCreated, dateCancelled, description, infoLink,
				selectionType, imageFile, code, approvalLevel, approvalProcess, version, sortType,
				sortNumber, sortOrder, null, isLeaf, aclInfo, type, "-1",
				"-1", null, null);
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String sortType, String sortNumber,
			String sortOrder, byte[] image, String isLeaf, String aclInfo,
			String type) {
		CService.log.trace("Calling addOffering Method Signature 5 ");
		return addOffering(NspPath, ObjectID, offeringName, status, dateAvailable,
				dateUnavailable, dateCreated, dateCancelled, description, infoLink,
				selectionType, imageFile, code, approvalLevel, approvalProcess, "", sortType,
				sortNumber, sortOrder, null, isLeaf, aclInfo, type, "-1",
				"-1", null, null);
	}

	public Object addOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, byte[] image, String isLeaf,
			String aclInfo, String type, String defaultOnApprovalStatus,
			String showSubFolderInBrowseCatalog, String defaultBusinessHourId, String defaultCalendarId) {
		CService.log.trace("In common addOffering method");
		CService.log.trace("adding offering to: " + ObjectID);
		Object content = null;
		IDataSource db = null;

		LoggedInUser loggedInUserObj = getUserObj();
		Offerings newOffering = new Offerings();
		String tenantId = "";
		try {
			db = BillingManager.getBillingDB("");

			Offerings parentOffering = getOffering(db, ObjectID);
			// Offerings that inherit from the parent are read before the parent gains its new
			// child. Each of them later gets its own inherited copy of the new offering.
			Iterator<Offerings> iter = parentOffering.queryOneLevelAllInheritedOfferings();
			db.commit();
			tenantId = parentOffering.getDomain();
			newOffering.setDomain(tenantId);
			// Only "0" clears the leaf flag, and any other value leaves the default. A null isLeaf
			// throws and the add is rolled back.
			if (isLeaf.equals("0")) {
				newOffering.setLeaf(false);
			}
			// Unlike editOffering, addOffering takes the name, description and code as given,
			// without URL-decoding them.
			String offeringNameDecoded = offeringName;
			String descriptionDecoded = description;
			String codeDecoded = code;
			parentOffering.addChildOffering(newOffering);

			// For each numeric field below, an empty value keeps the shown default and a
			// non-numeric one throws NumberFormatException. That rolls back everything and the
			// method returns null.
			int iSelectionType = -1;
			if (!Util.isEmpty(selectionType)) {
				iSelectionType = Integer.parseInt(selectionType);
			}
			int iApprovalLevel = -1;
			if (!Util.isEmpty(approvalLevel)) {
				iApprovalLevel = Integer.parseInt(approvalLevel);
			}
			int iApprovalProcess = -1;
			if (!Util.isEmpty(approvalProcess)) {
				iApprovalProcess = Integer.parseInt(approvalProcess);
			}
			int iSortType = -1;
			if (!Util.isEmpty(sortType)) {
				iSortType = Integer.parseInt(sortType);
			}
			int iSortNumber = -1;
			if (!Util.isEmpty(sortNumber)) {
				iSortNumber = Integer.parseInt(sortNumber);
			}
			int iSortOrder = -1;
			if (!Util.isEmpty(sortOrder)) {
				iSortOrder = Integer.parseInt(sortOrder);
			}
			int iType = -1;
			if (!Util.isEmpty(type)) {
				iType = Integer.parseInt(type);
			} else
				iType = 0; // set iType to 0 instead of -1 when no value is given
			int iDefaultOnApprovalStatus = -1;
			if (!Util.isEmpty(defaultOnApprovalStatus)) {
				iDefaultOnApprovalStatus = Integer.parseInt(defaultOnApprovalStatus);
			} else {
				// When no value is given, the approval status falls back to 2000. In editOffering
				// an empty value stays at -1.
				iDefaultOnApprovalStatus = 2000;
			}
			int iShowSubFolderInBrowseCatalog = 0;
			if (!Util.isEmpty(showSubFolderInBrowseCatalog)) {
				iShowSubFolderInBrowseCatalog = Integer.parseInt(showSubFolderInBrowseCatalog);
			}
			newOffering.updateOffering(loggedInUserObj, offeringNameDecoded,
					dateAvailable, dateUnavailable, dateCancelled,
					descriptionDecoded, infoLink, iSelectionType, imageFile, codeDecoded,
					iApprovalLevel, iApprovalProcess, version, iSortType,
					iSortNumber, iSortOrder, iType, iDefaultOnApprovalStatus,
					iShowSubFolderInBrowseCatalog, defaultBusinessHourId, defaultCalendarId, 0, 0); // mobileEnabled and ratePlanHeaderDisplay

			if (CService.log.isTraceEnabled()) {
				CService.log.trace("Checking for new image file...");
				CService.log.trace("imageFile: " + imageFile);
			}
			// A failed image write is only logged, and the offering is still saved and committed
			// without the file.
			if (imageFile != null && imageFile.length() > 0 && image != null
					&& image.length > 0) {
				try {
					CService.log.debug("Creating file: " + imageFile
							+ " in directory " + m_imagepath);
					File f = new File(m_imagepath);
					f.mkdirs();
					f = resolveImageFile(m_imagepath, imageFile);
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(image);
					fo.close();
				} catch (Exception ex) {
					CService.log.error("CSRV0020", ex);
				}
			}
			CService.log.trace("newOffering = " + newOffering.toString());
			db.save(newOffering);
			db.save(parentOffering);
			// need to set offering path
			newOffering.setOfferingPathAndLevel(db, newOffering);

			// set DateLastModified
			newOffering.updateDateLastModified();

			// create the new offering under each inheriting offering as well
			while (iter.hasNext()) {
				Offerings inheritedOffering = iter.next();
				Offerings offering = newOffering.inheritNew();
				inheritedOffering.addChildOffering(offering);
				db.save(inheritedOffering);
				db.save(offering);
			}
			db.commit();
			// permissions are set after the commit
			newOffering.setPermission(aclInfo, false);
			newOffering.setResultNumber(0);
			content = newOffering;
		} catch (IncorrectDataException idex) {
			if (db != null)
				db.rollback();
			CService.log.warn("IncorrectDataException id:" + idex.toString());
			CService.log.warn("IncorrectDataException:" + idex.getMessage());
		} catch (Exception ex) {
			CService.log.error("CSRV0019", ex);
			if (db != null)
				db.rollback();
		}

		return content;
	}

	public Object editOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type, String defaultOnApprovalStatus,
			String showSubFolderInBrowseCatalog, String businessHourId, String calendarId) {
		CService.log.trace("In method for edit offering through Catalog Builder UI...");
		// An empty type becomes "0", matching the add path. The image and the mobile and rate plan
		// header values are passed as null, which the common method turns into -1.
		if (Util.isEmpty(type)) {
			type = String.valueOf(0);
		}
		return editOffering(NspPath, ObjectID, offeringName, status, dateAvailable, dateUnavailable, dateCreated,
				dateCancelled, description, infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version,
				sortType, sortNumber, sortOrder, null, isLeaf, aclInfo, type,
				defaultOnApprovalStatus, showSubFolderInBrowseCatalog, businessHourId, calendarId, null, null);
	}

	public Object editOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, String isLeaf,
			String aclInfo, String type) {
		CService.log.trace("Calling editOffering Method Signature 4 ");
		// The trailing nulls leave the approval status, mobile and rate plan header values at -1
		// and the subfolder flag at 0.
		return editOffering(NspPath, ObjectID, offeringName, status, dateAvailable,
				dateUnavailable, dateCreated, dateCancelled, description, infoLink,
				selectionType, imageFile, code, approvalLevel, approvalProcess, version,
				sortType, sortNumber, sortOrder, null, isLeaf, aclInfo,
				type, null, null, null, null, null, null);
	}

	public Object editOffering(String NspPath, String ObjectID,
			String offeringName, String status, String dateAvailable,
			String dateUnavailable, String dateCreated, String dateCancelled,
			String description, String infoLink, String selectionType,
			String imageFile, String code, String approvalLevel,
			String approvalProcess, String version, String sortType,
			String sortNumber, String sortOrder, byte[] image, String isLeaf,
			String aclInfo, String type, String defaultOnApprovalStatus,
			String showSubFolderInBrowseCatalog, String businessHourId, String calendarId,
			String mobileenabled, String rateplanheaderdisplay) {
		if (CService.log.isTraceEnabled()) {
			CService.log.trace("In common editOffering method");
			CService.log.trace("editing offering: " + ObjectID);
		}
			IDataSource db = null;
			Offerings offeringObj = null;

		LoggedInUser loggedInUserObj = getUserObj();

		Object content = null;
		try {
			db = BillingManager.getBillingDB("");

			offeringObj = getOffering(db, ObjectID);
			// The inherited offerings are queried before the first commit and pushed by
			// updateInheritedOfferings before this offering is saved.
			Iterator<Offerings> io = offeringObj.queryAllInheritedOfferingsAlongTree();
			db.commit();
			// Name, description and code come in URL-encoded. For example "a%20b+c" decodes to "a
			// b c". A null value throws, which rolls back and returns null.
			String offeringNameDecoded = URLDecoder.decode(
					offeringName, "UTF-8");
			String descriptionDecoded = URLDecoder.decode(description, "UTF-8");
			String codeDecoded = URLDecoder.decode(code, "UTF-8");

			int iSelectionType = -1;
			if (!Util.isEmpty(selectionType)) {
				iSelectionType = Integer.parseInt(selectionType);
			}
			int iApprovalLevel = -1;
			if (!Util.isEmpty(approvalLevel)) {
				iApprovalLevel = Integer.parseInt(approvalLevel);
			}
			int iApprovalProcess = -1;
			if (!Util.isEmpty(approvalProcess)) {
				iApprovalProcess = Integer.parseInt(approvalProcess);
			}
			int iSortType = -1;
			if (!Util.isEmpty(sortType)) {
				iSortType = Integer.parseInt(sortType);
			}
			int iSortNumber = -1;
			if (!Util.isEmpty(sortNumber)) {
				iSortNumber = Integer.parseInt(sortNumber);
			}
			int iSortOrder = -1;
			if (!Util.isEmpty(sortOrder)) {
				iSortOrder = Integer.parseInt(sortOrder);
			}
			int iType = -1;
			if (!Util.isEmpty(type)) {
				iType = Integer.parseInt(type);
			}
			int iDefaultOnApprovalStatus = -1;
			if (!Util.isEmpty(defaultOnApprovalStatus)) {
				iDefaultOnApprovalStatus = Integer.parseInt(defaultOnApprovalStatus);
			}
			int iShowSubFolderInBrowseCatalog = 0;
			if (!Util.isEmpty(showSubFolderInBrowseCatalog)) {
				iShowSubFolderInBrowseCatalog = Integer.parseInt(showSubFolderInBrowseCatalog);
			}
			int imobileenabled = -1;
			int irateplanheaderdisplay = -1;
			if (!Util.isEmpty(mobileenabled)) {
				imobileenabled = Integer.parseInt(mobileenabled);
			}
			if (!Util.isEmpty(rateplanheaderdisplay)) {
				irateplanheaderdisplay = Integer.parseInt(rateplanheaderdisplay);
			}

			boolean isInheritedPropModified = offeringObj.updateOffering(
					loggedInUserObj, offeringNameDecoded, dateAvailable,
					dateUnavailable, dateCancelled, descriptionDecoded, infoLink,
					iSelectionType, imageFile, codeDecoded, iApprovalLevel,
					iApprovalProcess, version, iSortType, iSortNumber,
					iSortOrder, iType, iDefaultOnApprovalStatus,
					iShowSubFolderInBrowseCatalog, businessHourId, calendarId,
					imobileenabled, irateplanheaderdisplay); // mobileenabled and rateplanheaderdisplay
			// Inheritance is broken only when all three hold: the offering is inherited, it is
			// modified, and updateOffering reported a change to an inherited property.
			boolean needDisableInheritance = false;
			if ((offeringObj.isInherited() && offeringObj.isModified()&& isInheritedPropModified) )
				needDisableInheritance = true;
			// save inherited offerings
			offeringObj.updateInheritedOfferings(io);
			if (imageFile != null && imageFile.length() > 0 && image != null
					&& image.length > 0) {
				try {
					CService.log.trace("Creating file: " + imageFile
							+ " in directory " + m_imagepath);
					File f = new File(m_imagepath);
					f.mkdirs();
					f = resolveImageFile(m_imagepath, imageFile);
					FileOutputStream fo = new FileOutputStream(f);
					fo.write(image);
					fo.close();
				} catch (Exception ex) {
					CService.log.error("CSRV0021", ex);
				}
			}
			db.save(offeringObj);
			if (needDisableInheritance) {
				offeringObj.disableInheritanceOffering(offeringObj
						.getTopBaseOfferingID());
				db.save(offeringObj);
				offeringObj.put("brokeInheritance", "true");
			}

			// for status 4 the dependencies of the offering are removed right away
			if(offeringObj.getStatus() == 4) {
				Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
			}
			db.commit();
			// The root cache is refreshed only after the commit, so it never holds uncommitted
			// changes.
			if (offeringObj.isRoot()) {
				ServiceOfferingHelper.updateRootOfferingCache(offeringObj);
			}

			// permissions are set after the commit
			offeringObj.setPermission(aclInfo,true);
			offeringObj.setResultNumber(0);

			content = offeringObj;
		} catch (IncorrectDataException idexp) {
			if (db != null)
				db.rollback();
		} catch (Exception ex) {
			CService.log.error("CSRV0023", ex);
			if (db != null)
				db.rollback();
		}

		return content;
	}

	public Object listForms(String NspPath, String ObjectID) {

		Vector<String> ret = new Vector<String>();
		try {

			CService.log.trace("In listForms, m_formpath" + m_formpath );
			File dir = new File(m_formpath);

			// listFiles returns null when the directory is missing or not a directory. The
			// resulting exception is logged at info level, and an empty list is returned.
			File[] fs = dir.listFiles();
		    for ( int i = 0; i < fs.length; i++ )
		    {
		    	File f = fs[i];
		    	// Subdirectories are skipped. The order of names follows listFiles and is not
		    	// sorted. For example "my form.html" is returned as "my+form.html".
		    	if ( f.isFile() ) {
		    		// names are URL-encoded so non-ASCII characters are kept
		    		ret.addElement(URLEncoder.encode(f.getName(), "UTF-8"));
		    	}
		    }
			CService.log.trace("Done listForms");
		}
		catch (Exception ex)
		{
			CService.log.info("Exception listing Forms.", ex);
		}
		return ret;

		}

	}
