/*
 * Exports policy folders and policies to an XML IX file and imports them back. On export,
 * exportFile picks what to export: named policies, named folders, a whole tenant or the roots.
 * exportPolicy then recursively builds matching field-name and value vectors for each object,
 * nesting children as sub-vectors for ixWriter to write. On import, importFile stores the command
 * options in fields and hands control to ixReader, which calls back importData. importData runs
 * importPolicy on each record and its children, matching existing objects by tracking id or by
 * name, then updating or inserting. The counters and the inherited report are shared across the
 * recursion and reported once at the end.
 */
package com.ca.usm.ix.common;

import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.base.exception.DuplicateObjectException;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ix.IXEnum;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.policy.base.dto.PDObject;
import com.ca.usm.policy.base.dto.Policy;
import com.ca.usm.policy.base.dto.PolicyFolder;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;
import com.ca.usm.policy.base.service.PolicyExportService;
import com.ca.usm.policy.base.service.PolicyImportService;
import com.ca.usm.user.CAContact;
import com.ca.usm.util.Util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * To enable Policy Import and Export using IX.
 */

public class ixPolicy extends ixPlugin {

	private static final Log log = LogFactory.getLog(ixPolicy.class);

	/**
	 * Holds the total number of policies exported by policy basic export
	 * operation.
	 */
	int policyExportCount = 0;

	/**
	 * Holds the value true is the -disable option is provided to import the
	 * policies.
	 */
	boolean isDisabled = false;

	/**
	 * Holds the value of content pack name for importing the policies which are
	 * considered as the system objects.
	 */
	String contentPackName = null;

	/**
	 * Holds the true value is duplicates are to be disallowed.
	 */
	boolean disallowDuplicates;

	/**
	 * Table name passed to every IxExportImportMapping lookup, insert, update and delete, so
	 * export and import use one tracking-id mapping for policy entities.
	 */
	public static final String TBL_USM_POLICY_ENTITIES = "usm_policy_entities";

	/**
	 * Provides agent name associated with the operation.
	 */
	private String POLICY_NAME = "policy";

	/**
	 * The Constructor.
	 * 
	 * @param flagsObj
	 *            - To provide any flags required with the IX operation
	 */
	public ixPolicy(Map<String, Object> flagsObj) {
		super(flagsObj);
	}

	/**
	 * The empty Constructor.
	 */
	public ixPolicy() {
		super();
	}

	/**
	 * Method to provide the help of the command individually for each operation
	 * type [Export / Import]
	 * 
	 * @param cmd
	 *            int, Export / Import generic parameter type
	 */
	@Override
	public String getParamHelp(int cmd) {
		// Command 0 returns the import help and command 1 the export help, matching the options
		// read by importFile and exportFile; any other code falls back to the base help.
		switch (cmd) {
		case 0:
			return "[-format xml] [-businessunit id] [-disable] "
					+ "[-contentpack name] [-disallow_duplicates]";
		case 1:
			return "[-format xml] [-folder foldername[,foldername2]]|[-policy "
					+ "policyname[,policyname2]] [-businessunit id]";
		default:
			return super.getParamHelp(cmd);
		}
	}

	/**
	 * Provides the specific formats supported by the operation.
	 * 
	 * @return Vector
	 */
	@Override
	public Vector getFormats() {
		Vector formats = super.getFormats();
		// XML is appended to whatever formats the base class already offers.
		formats.addElement("XML");
		return formats;
	}

	/**
	 * Method to retrieve data from DB and based on the action required,
	 * creating the XML and writing it to the output stream.
	 * 
	 * @param props
	 *            - holds the properties associated with the Export IX operation
	 * @return IXUtilReport
	 */
	@Override
	public IXUtilReport exportFile(Map props) throws IXException {
		boolean exportByTenant = false;
		String pName = null;
		String pSingleName = null;
		String domain = null;
		List<PDObject> policies = null;
		List<PDObject> policiesForName = null;
		ixWriter util = null;

		try {
			log.trace("Starting Policy Export.");

			util = new ixWriter();
			util.initialize("IXPolicy0000", props);

			log.trace("Initialized Policy Export Environment.");

			int type;
			// domain is the business unit id; when no policy list is given, pName is reused for
			// the comma-separated folder list.
			domain = (String) props.get("domain");
			pName = (String) props.get("policy");

			// type 2 selects policies by name, type 1 selects folders by name
			if (pName != null && pName.length() > 0) {
				type = 2;
			} else {
				pName = (String) props.get("folder");
				type = 1;
			}

			ApplicationContext context = getApplicationContext();
			PolicyExportService policyExportSvc = (PolicyExportService) context
					.getBean("PolicyExportService");

			// Names require a domain. Each comma-separated name is looked up separately and the
			// matches are merged in order, so "a,b" gives the objects for a followed by those for
			// b. The first name with no match aborts the export with an IXException, whose handler
			// deletes the partial output file.
			if (pName != null && pName.length() > 0) {
				if (domain != null && domain.length() > 0) {
					StringTokenizer st = new StringTokenizer(pName, ",");

					while (st.hasMoreTokens()) {
						pSingleName = st.nextToken();
						policiesForName = null;
						policiesForName = policyExportSvc.getPoliciesByName(
								pSingleName, type, domain);
						if (policiesForName != null
								&& policiesForName.size() != 0) {
							if (policies == null) {
								policies = new ArrayList<PDObject>(
										policiesForName);
							} else {
								policies.addAll(policiesForName);
							}
						} else {
							log.error("Error Exporting Policies: "
									+ "No policies found for the name: "
									+ pSingleName + " under the given domain");
							if (type == 2) {
								throw new IXException(
										IXEnum.POLICY_INVALID_POLICIES_BU_INPUT_TRY_AGAIN);
							} else if (type == 1) {
								throw new IXException(
										IXEnum.POLICY_INVALID_FOLDERS_BU_INPUT_TRY_AGAIN);
							}
						}
					}
				} else {
					IXException ex = new IXException(
							IXEnum.COMMON_BUSINESSUNIT_VAL_REQ_SPECIFIED_FIELDS);
					log.error(ex.getMessage());
					throw ex;
				}
			} else {
				// Without names, a domain exports everything of that tenant. With no domain,
				// export starts from the root policies and domain stays null, so exportPolicy does
				// not filter children by tenant.
				if (domain != null && domain.length() > 0) {
					policies = policyExportSvc.getPoliciesByTenant(domain);
					exportByTenant = true;
				} else {
					policies = policyExportSvc.getRootPolicies();
					domain = null;
				}
			}

			if ((policies != null) && (policies.size() > 0)) {
				for (PDObject entity : policies) {
					try {
						// For a tenant export the list holds nested objects as well as their
						// ancestors. An entry is written only if it is its own parent or its
						// parent folder is not in the list, because exportPolicy already writes
						// descendants inside their ancestor. Non-tenant exports write every entry.
						if (!(exportByTenant)
								|| (entity.getId().equals(entity.getParent()
										.getId()))
								|| !(parentExists(entity.getParent().getId(),
										policies))) {
							// childVec[0] holds the field names and childVec[1] the values,
							// including nested child vectors; the record tag is folder or policy
							// depending on the entity's class.
							Vector childVec[] = exportPolicy(entity, domain);
							util.put((Vector<String>) childVec[0], childVec[1]);
							if (entity instanceof PolicyFolder) {
								util.export("folder");
							} else if (entity instanceof Policy) {
								util.export("policy");
							}
						}
					}

					catch (Exception e) {
						report = null;
						e.printStackTrace();
					}
				}
			}
		} catch (IXException ixex) {
			// On an IXException the writer is released and the partly written output file removed
			// before rethrowing; other exceptions are only logged and clear report.
			if (util != null) {
				util.release();
				if (util.deleteOutputFile()) {
					util.info("Following output file is deleted: "
							+ util.getOutputFile().getPath());
				}
			}
			throw ixex;
		} catch (Exception ex) {
			report = null;
			log.fatal("Error Exporting Policies:", ex);
		} finally {
			// The report is generated only when no error has cleared it.
			if (util != null) {
				log.trace("Import Policy complete. Generating Report.");
				if (report != null) {
					generateReport(POLICY_NAME);
				}
				util.release();
			}
		}

		log.info("Exported Policies: " + policyExportCount);

		return report;
	}

	/**
	 * This method is called recursively to create the XML for each policy and
	 * child of each policy
	 * 
	 * @param pdObj
	 *            - PDObject object.
	 * @param domain
	 *            - the Business Unit Id to fetch the respective Policies.
	 */
	public Vector<? extends Object>[] exportPolicy(PDObject pdObj, String domain)
			throws Exception {
		// FieldsVec to hold the keys
		Vector<String> fieldsVec = new Vector<String>(
				Arrays.asList(new String[] { "id", "name", "description",
						"type", "tenant", "parentId", "condition",
						"createdBy", "created", "last_modified",
						"lastModifiedBy", "systemObject", "priority", "status",
						"action" }));

		// valuesVec to hold the values
		Vector valuesVec;
		// Slot 0 gets fieldsVec and slot 1 valuesVec; both grow in step, so position i in the
		// names describes position i in the values.
		Vector<? extends Object> xml[] = new Vector[2];
		valuesVec = this.getExportValues(pdObj);
		String idStr = pdObj.getId();
		// The tracking id is looked up from the object's id and tenant, then appended as a trackId
		// field so a later import can match the same object again.
		String trackUUID = IxExportImportMapping.getTrackingUUID(
				TBL_USM_POLICY_ENTITIES, idStr, pdObj.getTenant().getId(),
				true, getFlags());
		setTrackingIdInPolicyObj(valuesVec, trackUUID, fieldsVec);

		// Type 1 is the folder type, as populatePDObject also treats it, so only non-folder
		// objects log their tracking id.
		if (pdObj.getType() != 1) {
			log.trace("adding tracking id to the policy. Policy Name: "
					+ pdObj.getName() + ". Tracking ID: " + trackUUID);
		}
		xml[0] = fieldsVec;
		xml[1] = valuesVec;

		List<PDObject> childObj = pdObj.getChildren();

		// Each child is exported recursively and appended as a nested vector under a folder or
		// policy field name. With a domain, children of other tenants are skipped; with domain
		// null every child is kept.
		if (childObj.size() > 0) {
			Iterator<PDObject> itrObj = childObj.listIterator();
			while (itrObj.hasNext()) {
				PDObject obj = itrObj.next();
				Vector child[] = null;
				if ((domain == null) || (obj.getTenant().getId().equals(domain))) {
					if (obj instanceof PolicyFolder) {
						child = this.exportPolicy(obj, domain);
						fieldsVec.addElement("folder");
					} else if (obj instanceof Policy) {
						child = this.exportPolicy(obj, domain);
						fieldsVec.addElement("policy");
					}

					valuesVec.addElement(child);
				}
			}
		}

		// Only non-folder objects raise policyExportCount and addCount and are listed in the add
		// detail, keyed by the id and name found by field position. The inherited report is
		// dereferenced here, so it must be non-null whenever exportPolicy runs.
		if (!(pdObj instanceof PolicyFolder)) {
			policyExportCount++;
			int idIndex = xml[0].indexOf("id");
			int nameIndex = xml[0].indexOf("name");
			String key = String.valueOf(xml[1].elementAt(idIndex));
			String name = xml[1].elementAt(nameIndex).toString();
			addCount++;
			processIxObjToExportReport(key, name, report.getAddDetailReport(),
					POLICY_NAME);
		}
		return xml;
	}

	/**
	 * This method is used to import Policies from the IX xml file.
	 * 
	 * @param props
	 *            - properties from the cmd line.
	 */
	@Override
	public IXUtilReport importFile(Map props) throws Exception {

		// Parameters are checked and a leaf business unit is rejected before any reader is
		// created.
		checkParams(props);
		validateImportProperties(props);
		ixReader util = null;
		try {
			log.info("Starting Policy Import");
			// The format is forced to XML whatever the command line gave.
			props.put("format", "XML");

			// These options are kept in fields because populatePDObject and importPolicy read them
			// for every record during the reader's callbacks.
			if ((props.get("disable")) != null) {
				isDisabled = (Boolean) props.get("disable");
			}

			if ((props.get("contentpack")) != null) {
				contentPackName = (String) props.get("contentpack");
			}

			// Presence of the key alone turns the flag on, whatever value it carries.
			disallowDuplicates = props.containsKey("disallow_duplicates");
			util = new ixReader();
			// The reader calls back importData on this plugin, which does the work for each
			// record.
			util.importFile(props, this);

			log.info("--------------------------------");
			log.info("Policies Imported");
			log.info("--------------------------------");

		} catch (DuplicateObjectException dupEx) {
			log.error("Object already present", dupEx);
			report = null;
		} catch (IXException ixex) {
			log.error(null, ixex);
			throw ixex;
		} catch (Exception ex) {
			log.fatal("Error importing PDObjects", ex);
			report = null;
		} finally {
			if (report != null) {
				generateReport(POLICY_NAME);
			}

			if (util != null) {
				util.release();
			}
		}
		return report;
	}

	private void validateImportProperties(Map props) throws IXException {
		// An empty domain skips the check; otherwise importing into a leaf tenant is refused with
		// the POLICY_NO_POLICIES_FOLDERS_IN_LEAF_TENANT error.
		if (!(Util.isEmpty((String) props.get("domain")))) {
			com.ca.usm.common.Tenant tenant = TenantHelper.getTenant((String) props.get("domain"));
			if (tenant.isLeafTenant()) {
				throw new IXException(
						IXEnum.POLICY_NO_POLICIES_FOLDERS_IN_LEAF_TENANT);
			}
		}
	}

	/**
	 * The IX Import Data.
	 * 
	 * @param util
	 *            - ixReader Object.
	 */
	@Override
	public void importData(ixReader util) throws Exception {
		try {
			ApplicationContext context = getApplicationContext();
			PolicyImportService policyImpServ = (PolicyImportService) context
					.getBean("PolicyImportService");
			// Import starts at the reader's top record with no parent id, so top-level objects get
			// the fixed default parent chosen in importPolicy.
			importPolicy(util.getData(null), util.getCAWFDomain(), null,
					policyImpServ);
		} catch (Exception ex) {
			log.error("Error importing Policies", ex);
			throw ex;
		}
	}

	/**
	 * Imports one record, then, depth first, its child folders and then its child policies,
	 * passing this record's resulting id as their parent.
	 */
	public void importPolicy(Properties data, String cawfDomain,
			String parentId, PolicyImportService policyImpServ)
			throws Exception {
		boolean found = false;
		String policyId = "";
		String objectId = "";

		String tenant_id = data.getProperty("tenant");
		// A missing tenant, or the literal "null", uses the reader's domain if that tenant exists,
		// otherwise the service provider; an unknown tenant id also falls back to the service
		// provider.
		if (tenant_id == null || tenant_id.equalsIgnoreCase("null")) {
			if (TenantHelper.isTenantExist(cawfDomain)) {
				tenant_id = cawfDomain;
			} else {
				tenant_id = TenantHelper.getServiceProviderID();
			}
		} else if (!TenantHelper.isTenantExist(tenant_id)) {
			tenant_id = TenantHelper.getServiceProviderID();
		}

		PDObject pdObject = populatePDObject(data, getTenant(tenant_id));
		String tenantId = pdObject.getTenant().getId();
		// The acting user is the record's creator as resolved by populatePDObject, which already
		// substituted spadmin for unknown ids.
		User pdUser = new User();
		pdUser = getUserObj(ContactHelper.getUserFromDb(pdObject
				.getCreatedBy().getUserId(), false, false), pdUser);

		// Top-level records get a fixed parent id when none is passed.
		if (parentId == null || parentId.length() < 1)
			parentId = "4E55BB49-2058-4F62-BAFE-0DA31B2A7708";

		String uuid = data.getProperty("trackId");

		// If the tracking id maps to an object that still exists, that object is updated. A
		// mapping that points to a deleted object is removed instead, so the record is inserted
		// again with a fresh mapping.
		if (uuid != null) {
			log.trace("Searching for objectId based on tracking id : " + uuid);
			objectId = IxExportImportMapping.getObjectIdByStringUUID(
					TBL_USM_POLICY_ENTITIES, uuid, tenantId);
			if (objectId != null) {
				if (policyImpServ.existsPolicy(objectId)) {
					log.trace("Policy with this object ID exists.");
					found = true;
					pdObject.setId(objectId);
				}

				else {
					log.trace("Policy was deleted. Removing the entry from usm_import_export_mapping table.");
					IxExportImportMapping.deleteObjectIDTrackID(
							TBL_USM_POLICY_ENTITIES, objectId, uuid);
				}
			}
		}

		// Name matching is a fallback only when the tracking id found nothing; the first entity
		// with the same name and type in the tenant is reused.
		if (!(found) && disallowDuplicates) {
			List<PDEntity> policies = policyImpServ.getPolicyByName(
					pdObject.getName(), pdObject.getType(), tenantId);
			if (policies.size() > 0) {
				found = true;
				pdObject.setId(policies.get(0).getId());
			}
		}

		if (found) {
			// Updates refresh the mapping's last import date and count in modCount; inserts go
			// through importPolicyObject and count in addCount.
			policyId = policyImpServ.updatePolicy(pdUser, tenantId, parentId,
					pdObject);
			log.trace("Updating the exisiting policy. PolicyId : " + policyId);

			IxExportImportMapping.updateLastExportedImportDate(false,
					TBL_USM_POLICY_ENTITIES, objectId, uuid, getFlags());
			modCount++;
			processIxObjToExportReport(pdObject.getId(), pdObject.getName(),
					report.getModDetailReport(), POLICY_NAME);

		} else {
			policyId = importPolicyObject(pdObject, parentId, tenantId, uuid,
					pdUser, policyImpServ);
			log.trace("Added new policy. PolicyId : " + policyId);
			addCount++;
			processIxObjToExportReport(pdObject.getId(), pdObject.getName(),
					report.getAddDetailReport(), POLICY_NAME);
		}

		// Child folders are imported before child policies, each with this record's policyId as
		// parent, so a parent always exists before its children.
		Enumeration<?> childFolders = (Enumeration<?>) ixReader.getChildData(
				data, "folder");
		while (childFolders != null && childFolders.hasMoreElements()) {
			importPolicy((Properties) childFolders.nextElement(), cawfDomain,
					policyId, policyImpServ);
		}

		Enumeration<?> childPolicies = (Enumeration<?>) ixReader.getChildData(
				data, "policy");
		while (childPolicies != null && childPolicies.hasMoreElements()) {
			importPolicy((Properties) childPolicies.nextElement(), cawfDomain,
					policyId, policyImpServ);
		}
	}

	/**
	 * A helper method to populate PDObject from the properties;
	 * 
	 * @param data
	 *            - properties.
	 */
	protected PDObject populatePDObject(Properties data, Tenant tenObject)
			throws Exception {

		PDObject policy = null;
		// Type "1" builds a PolicyFolder and any other value a Policy. type, priority and status
		// must be numeric strings, since Integer.parseInt throws NumberFormatException otherwise.
		if (data.getProperty("type").equals("1")) {
			policy = new PolicyFolder();
		} else {
			policy = new Policy();
		}

		policy.setName(data.getProperty("name"));

		int type = Integer.parseInt(data.getProperty("type"));
		policy.setType(type);
		policy.setTenant(tenObject);

		// A content pack name marks every imported object as a system object, overriding the
		// file's systemObject value.
		if (!Util.isEmpty(contentPackName)) {
			policy.setSystemObject(true);
		} else {
			policy.setSystemObject(Boolean.parseBoolean((data
					.getProperty("systemObject"))));
		}

		policy.setPriority(Integer.parseInt((data.getProperty("priority"))));

		// With -disable every object gets status 1 instead of the exported status.
		if (isDisabled) {
			policy.setStatus(1);
		} else {
			policy.setStatus(Integer.parseInt(data.getProperty("status")));
		}

		policy.setDescription(data.getProperty("description"));

		policy.setPolicyCondition(data.getProperty("condition"));

		// policy actions apply only to policy types 3 and 4
		String paStr = data.getProperty("action");
		// An empty action string is ignored.
		if ((paStr != null) && (paStr.length() > 0)
				&& ((type == 3) || (type == 4))) {
			policy.setPolicyActionObject(new PolicyApprovalEntity()
					.convertPolicyActionStrToPolicyActionObj(paStr));
		}

		// Unknown creator and modifier ids resolve to spadmin through getUserObj.
		User usr = new User();
		String userId = data.getProperty("createdBy");
		usr = getUserObj(userId, usr);

		policy.setCreatedBy(usr);

		// Dates must be in Timestamp.valueOf form (yyyy-mm-dd hh:mm:ss[.f...]) and are converted
		// from UTC, the reverse of convertToUTC in getExportValues. last_modified is required; a
		// missing created date reuses it.
		String strDateLastModified = data.getProperty("last_modified");
		Timestamp ts3 = Timestamp.valueOf(strDateLastModified);
		policy.setLastModified(new Timestamp(convertFromUTC(ts3).getTime())
				.toString());
		String strDateCreated = data.getProperty("created");
		if (Util.isEmpty(strDateCreated)) {
			strDateCreated = strDateLastModified;
		}
		Timestamp ts2 = Timestamp
				.valueOf(strDateCreated);
		policy.setCreated(new Timestamp(convertFromUTC(ts2).getTime())
				.toString());

		User usrLm = new User();
		userId = data.getProperty("lastModifiedBy");
		usrLm = getUserObj(userId, usrLm);

		policy.setLastModifiedBy(usrLm);

		return policy;
	}

	/**
	 * This method will update/insert the policy object.
	 * 
	 * @param pdObject
	 *            - The policy object which needs to be updated /inserted
	 * @param parentId
	 *            - Parent id of the object.
	 * @param tenantId
	 *            - The Tenant ID.
	 * @param uuid
	 *            - The tracking id for the object.
	 * @param pdUser
	 *            - The user who will own the object
	 * @return The object id of the updated/inserted object.
	 */
	private String importPolicyObject(PDObject pdObject, String parentId,
			String tenantId, String uuid, User pdUser,
			PolicyImportService policyImpServ) throws Exception {
		// Both branches replace this initial value with the id returned by the service.
		String policyId = "1l";
		// Type 1 goes to importFolder and every other type to importPolicy.
		if (pdObject.getType() == 1) {
			policyId = policyImpServ.importFolder(pdUser, tenantId, parentId,
					(PolicyFolder) pdObject);
		} else {
			policyId = policyImpServ.importPolicy(pdUser, tenantId, parentId,
					(Policy) pdObject);
		}
		// The new id is written back so the caller's report lists it. A mapping from that id to
		// uuid is stored, so importing the same file again updates the object instead of adding a
		// duplicate.
		pdObject.setId(policyId);
		IxExportImportMapping.insertObjectIDTrackID(
				TBL_USM_POLICY_ENTITIES, policyId, uuid,
				true, tenantId, getFlags());
		return policyId;
	}

	/**
	 * This method returnsTrue if the parentId records is present in the list.
	 * 
	 * @param parentId
	 *            - id of the parent entity
	 * @param policies
	 *            - list containing the entity
	 * @return boolean.
	 */
	private boolean parentExists(String parentId, List<PDObject> policies) {
		// Only folders are compared, as the candidate parents; a null or empty list gives false.
		if ((policies != null) && (policies.size() > 0)) {
			for (PDObject entity : policies) {
				if (entity instanceof PolicyFolder) {
					if (parentId.equals(entity.getId())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns the values vector of the policy object for the export.
	 * 
	 * @param pdObj
	 *            - PDObject
	 * @return Vector
	 */
	private Vector<Object> getExportValues(PDObject pdObj) {
		// Values are added in exactly the order of the field names in exportPolicy, so adding or
		// moving one here needs the same change there. For example, index 8 holds created
		// converted to UTC, matching the name "created".
		Vector<Object> valuesVec = new Vector<Object>();
		valuesVec.add(pdObj.getId());
		valuesVec.add(pdObj.getName());
		valuesVec.add(pdObj.getDescription());
		valuesVec.add(pdObj.getType());
		valuesVec.add(pdObj.getTenant().getId());
		valuesVec.add(pdObj.getParent().getId());
		valuesVec.add(pdObj.getPolicyCondition());
		valuesVec.add(pdObj.getCreatedBy().getUserId());
		Timestamp created = Timestamp.valueOf(pdObj.getCreated());
		valuesVec.add(new Timestamp(convertToUTC(created).getTime())
				.toString());
		Timestamp lastModified = Timestamp.valueOf(pdObj.getLastModified());
		valuesVec.add(new Timestamp(convertToUTC(lastModified).getTime())
				.toString());
		valuesVec.add(pdObj.getLastModifiedBy().getUserId());
		valuesVec.add(pdObj.isSystemObject());
		valuesVec.add(pdObj.getPriority());
		valuesVec.add(pdObj.getStatus());
		valuesVec.add(pdObj.getPolicyActionStr());

		return valuesVec;
	}

	private void setTrackingIdInPolicyObj(Vector<Object> valuesVec,
			String trackId, Vector<String> fieldsVec) {
		// trackId comes after the fifteen fixed fields, so it sits at index 15 in both vectors,
		// before any child entries.
		fieldsVec.add("trackId");
		valuesVec.add(trackId);
	}

	protected User getUserObj(String userId, User usr) throws Exception {
		// An unknown user id falls back to the spadmin account, so imported objects still get a
		// resolvable creator and modifier; the passed User is filled in and returned.
		CAContact m_user = ContactHelper.getUserFromDb(userId, false, false);
		if (m_user != null) {
			usr.setUserId(userId);
			usr.setUserUUID(m_user.getUserUUID());
		} else {
			m_user = ContactHelper.getUserFromDb("spadmin", false, false);
			usr.setUserId("spadmin");
			usr.setUserUUID(m_user.getUserUUID());
		}
		return usr;
	}

	private User getUserObj(CAContact user, User pdUser) {
		// Copies the contact's names, id and UUID into the given User.
		pdUser.setFirstName(user.getFirstName());
		pdUser.setLastName(user.getLastName());
		pdUser.setUserId(user.getUserID());
		pdUser.setUserUUID(user.getUserUUID());
		return pdUser;
	}

	private com.ca.share.gxt.common.base.dto.Tenant getTenant(String tenant_id) {
		// Converts the service-side tenant into the DTO tenant that PDObject holds, copying id,
		// name and path.
		com.ca.usm.common.Tenant actualTenant = TenantHelper
				.getTenant(tenant_id);
		com.ca.share.gxt.common.base.dto.Tenant tenObject = new com.ca.share.gxt.common.base.dto.Tenant();
		tenObject.setId(actualTenant.getTenantID());
		tenObject.setName(actualTenant.getTenantName());
		tenObject.setPath(actualTenant.getPath());
		return tenObject;
	}

	public Vector<? extends Object>[] exportPolicyById(String policyId, String domain)
			throws Exception {
		ApplicationContext context = getApplicationContext();
		PolicyExportService policyExportSvc = (PolicyExportService) context
				.getBean("PolicyExportService");
		// Exports only the first object returned for the id, with its subtree filtered by domain
		// as in exportPolicy; an empty result makes get(0) throw IndexOutOfBoundsException.
		List<PDObject> obj = policyExportSvc.getPolicyById(policyId);

		return exportPolicy(obj.get(0), domain);

	}

	/**
	 * Checks the validity of the object type specific parameters.
	 * 
	 * @param parameterName
	 *            - String, object specific parameter name
	 * @return boolean
	 */
	@Override
	public boolean checkObjectSpecificParam(String parameterName) {
		// policy and folder are the export selectors read in exportFile; they are accepted
		// alongside whatever the base class recognizes.
		if ("policy".equals(parameterName)
				|| "folder".equals(parameterName)) {
			return true;
		}

		return super.checkObjectSpecificParam(parameterName);
	}

}
