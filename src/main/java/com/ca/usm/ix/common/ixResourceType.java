/*
 * Moves hierarchical data type records (resource types) between the database and XML files through
 * ixReader and ixWriter. For import, importFile stores the target domain and content-pack name in
 * fields and hands control to the reader, which calls back importData. That sorts the records
 * parents-first, saves each one and links each saved id to its tracking UUID. For export, the
 * active types (all, or one domain's, or one rate item's hierarchy) are each turned into a pair of
 * parallel field and value vectors for the writer. The reader, writer and the old-to-new id map
 * are instance state shared across these calls.
 */
package com.ca.usm.ix.common;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.hdt.HierachicalDataTypes;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

public class ixResourceType extends ixPlugin {
    public static final String RESOURCE_TYPE = "resourcetype";
    private static final String FORMAT = "format";
    private static final String DOMAIN = "domain";
    private static final String TBL_HIERACHICAL_DATA_TYPES = "usm_hierachical_data_types";
    private static final String TRACKING_FIELD = "trackId";

    /**
     * Set by importFile and read by importData; when null or empty, importResourceType falls back
     * to the service provider tenant.
     */
    private String m_Domain = "";
    /**
     * Kept in a field so the record loop can count imported records; it stays null when
     * importResourceTypes is called without importFile, and then nothing is counted.
     */
    private ixReader reader = null;
    private ixWriter writer = null;
    /**
     * A non-empty content-pack name makes importData import every type as read-only, with isSystem
     * forced to 1.
     */
    private String contentpackName = null;
    private static final Log log = LogFactory.getLog(ixResourceType.class);

    @Override
    public String getParamHelp(int cmd) {
        // Option help is indexed by position: 0 is the format option, 1 the domain option, and any
        // other index goes to the superclass.
        switch (cmd) {
        case 0:
            return "[-format xml]";
        case 1:
            return "[-domain id]";
        default:
            return super.getParamHelp(cmd);
        }
    }

    @Override
    public Vector getFormats() {
        Vector formats = super.getFormats();
        formats.addElement("XML");
        return formats;
    }

    @Override
    public IXUtilReport importFile(Map props) throws IXException {
        // Runs outside the try, so a parameter error reaches the caller instead of turning into a
        // null report.
        checkParams(props);

        try {
            // This tool only supports XML
            props.put(FORMAT, "XML");

            // Domain option to be applied
            m_Domain = (String) props.get(DOMAIN);

            this.contentpackName = (String) props.get("contentpack");

            reader = new ixReader();
            reader.initialize("IXRESOURCE0000", props);
            // The reader parses the file and calls back importData on this plugin, which sees
            // m_Domain and contentpackName as set just above.
            reader.importFile(props, this);
            reader.info("Imported Resource Types: " + reader.getCount());
        } catch (Exception ex) {
            log.error("Error importing resourcetypes File", ex);
            // Any failure during import makes the method return a null report instead of a partial
            // one.
            report = null;
        } finally {
            if (reader != null) {
                // Cleanup reader resources
                reader.release(); // Release all resources of reader
            }
        }

        return report;
    }

    @Override
    public void importData(ixReader reader) throws Exception {
        try {
            Properties data = reader.getData(null);
            if (data != null) {
                Enumeration e = ixReader.getChildData(data, RESOURCE_TYPE);
                // Errors inside this call are caught just below and reported to the reader, so
                // importFile still finishes normally after a failed import.
                importResourceTypes(e, m_Domain, !Util.isEmpty(this.contentpackName));
            }
        } catch (Exception ex) {
            reader.error("Error importing resourcetypes data", ex);
        }

    }

    public Map<String, HierachicalDataTypes> importResourceTypes(Enumeration e, String domainId, boolean readonly)
            throws Exception {
        CommonDB db = CommonDB.getDB();
        // Every record is saved on this one connection before the single commit below, so the file
        // is committed as a whole.
        Map<String, HierachicalDataTypes> importedResourceTypes = importResourceTypes(db, e, domainId, readonly);

        // The inner import logs and rethrows its errors, so a failure skips this commit.
        db.commit();

        return importedResourceTypes;

    }

    private Map<String, HierachicalDataTypes> importResourceTypes(IDataSource db, Enumeration e, String domainId,
            boolean readonly) throws Exception {

        Map<String, HierachicalDataTypes> importedTypes = new HashMap<String, HierachicalDataTypes>();
        try {
            if (e != null) {
                // Collections.list drains the enumeration into a list so it can be sorted, which
                // leaves the enumeration exhausted.
                ArrayList list = Collections.list(e);
                // Sorting by path length puts a path like "a/" (2 chars) before "a/b/" (4 chars),
                // so any id change for a parent is already in oldIdNewIdMap when its children are
                // saved.
                Collections.sort(list, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // Shorter paths first, so parents are imported before their children
                        Properties p1 = (Properties) o1;
                        Properties p2 = (Properties) o2;
                        // Collections.sort is stable, so paths of equal length keep their input
                        // order. A record without hdt_path throws here, and the catch below then
                        // logs and rethrows it.
                        return p1.getProperty("hdt_path").length() - p2.getProperty("hdt_path").length();
                    }

                });
                // Elements that are not Properties are skipped but still counted by the reader
                // below.
                for (Object obj : list) {
                    if (obj instanceof Properties) {
                        if (obj != null) {
                            String idInXml = ((Properties) obj).getProperty("hdt_id");
                            HierachicalDataTypes importedType = importResourceType(db, (Properties) obj, domainId,
                                    readonly);
                            // Keyed by the id from the XML, while the value holds the id actually
                            // used in the database; a repeated hdt_id replaces the earlier entry.
                            importedTypes.put(idInXml, importedType);
                        }

                    }
                    if (reader != null) {
                        reader.addCount();
                    }

                }
            }
        } catch (Exception exception) {

            log.error("Error importing Resource Type that is included in the offering", exception);
            throw exception;
        }

        return importedTypes;
    }

    private HierachicalDataTypes importResourceType(IDataSource db, Properties data, String domainId, boolean readonly)
            throws Exception {

        // A record with no trackId gets an empty string here, so the mapping lookup is skipped.
        String trackResourceTypeId = data.getProperty(TRACKING_FIELD, "");
        String mappedObjId = "";

        if (Util.isEmpty(domainId)) {

            domainId = TenantHelper.getServiceProviderID();
            //Just Print info for debugging purpose
            log.info("Resource Type: target domain is not specified -domain : set to SP=" + domainId);
        }

        if (trackResourceTypeId.isEmpty()) {
            log.debug("Resource Type: Track ID doesn't exist in input file");
        } else {
            // Looks up the database object already linked to this tracking UUID within the target
            // domain.
            mappedObjId = IxExportImportMapping.getObjectIdByStringUUID(TBL_HIERACHICAL_DATA_TYPES,
                    trackResourceTypeId, domainId);
            log.debug("Resouce Type: Track ID:" + trackResourceTypeId + ",\tMapped Object ID:" + mappedObjId);
        }

        //Resource Type
        String id = data.getProperty("hdt_id");
        String name = data.getProperty("hdt_name");
        String path = data.getProperty("hdt_path");
        String tenantId = domainId;
        String parentId = data.getProperty("hdt_parent_id");
        String createdDate = data.getProperty("hdt_created_date");
        String lastModifiedDate = data.getProperty("hdt_last_modified_date");
        String createdBy = data.getProperty("userid");
        String isSystemData = data.getProperty("hdt_is_system");
        int isSystem = 0;
        if(isSystemData != null){
            // A non-numeric hdt_is_system throws NumberFormatException, which aborts the whole
            // import.
            isSystem = Integer.parseInt(isSystemData);
        }
        // Read-only imports always mark the type as system data, whatever the file says.
        if (readonly){
            isSystem = 1;
        }
        HierachicalDataTypes type = saveResourceTypes(db, id, mappedObjId, name, path, tenantId, parentId, createdDate,
                lastModifiedDate, createdBy,isSystem);

        // The insert branch runs only when the lookup returned null. With an empty track id,
        // mappedObjId stays "", so the update branch runs instead.
        if (mappedObjId == null) {
            IxExportImportMapping.insertObjectIDTrackID(TBL_HIERACHICAL_DATA_TYPES, type.getId(),
                    trackResourceTypeId, true, domainId, getFlags());
        } else {
            IxExportImportMapping.updateLastExportedImportDate(false, TBL_HIERACHICAL_DATA_TYPES, type.getId(),
                    trackResourceTypeId, getFlags());
        }
        return type;
    }

    @Override
    public IXUtilReport exportFile(Map props) {
        // Export all resource type stuff
        IDataSource db = null;
        try {
            props.put(FORMAT, "XML");

            // Initialize work area
            writer = new ixWriter();
            writer.initialize("IXRESOURCE0000", props);

            String domain = (String) props.get(DOMAIN);

            db = CommonDB.getDB();

            List<HierachicalDataTypes> resourceList = null;
            HierachicalDataTypes.Dao dao = db.buildDao(HierachicalDataTypes.Dao.class);

            // List out active hierchical data types
            if ((domain == null) || (domain.length() <= 0)) {
                resourceList = dao.findAllActiveTypes();
            } else {
                resourceList = dao.findAllActiveTypes(domain);
            }

            // Export it now into the XML file
            Vector fields = new Vector();
            Vector values = new Vector();

            exportResourceTypes(resourceList, fields, values);

            writer.put(fields, values);
            writer.export(RESOURCE_TYPE);

            // The first commit follows the file export; the second, below, covers the export
            // record.
            db.commit();

            // Create export record
            DBObject exportObj = ix.getExportRecord(props);
            // getExportRecord may return null, and then no export record is stored.
            if (exportObj != null) { // Export record was successfully created
                writer.debug("Create export record.");
                exportObj.put("num_records", writer.getCount());
                db.save(exportObj);
            }

            db.commit();

        } catch (Exception ex) {
            writer.critical("Error exporting resourcetypes:", ex);
            if (db != null) {
                // Undoes uncommitted work; if the first commit already ran, only the export record
                // is lost.
                db.rollback();
            }

            report = null;
        } finally {
            if (writer != null) {
                writer.release(); //Release all resources of writer
            }
        }

        writer.info("Exported resourcetypes: " + writer.getCount());
        return report;
    }

    /**
     * Exports the whole hierarchy that holds the type named in text_3 of the rate item's
     * definition. If the query returns several rows, the last row's value wins; if it returns
     * none, nothing is added.
     */
    public void exportResourceTypes(Vector fields, Vector values, int rateItemId) throws Exception {
        IDataSource db = CommonDB.getDB();
        HierachicalDataTypes.Dao dao = db.buildDao(HierachicalDataTypes.Dao.class);

        //Find the hierarchy ID associated with the rate item
        String hdtId = null;


        Iterator<IDataObject> result = db.executeQuery("select text_3 from usm_rate_definition where item_id=?", rateItemId);
        while (result.hasNext()) {
            IDataObject record = result.next();
            hdtId = record.getString("text_3", null);

        }
        if (!Util.isEmpty(hdtId)) { //Rate item definition is associated with a hierarchy
            HierachicalDataTypes hdtObj = dao.findActiveTypeById(hdtId);
            if (hdtObj != null) {
                //Lets export the all the resource types that are below root of the hierarchy .

                String rootNodeId = hdtObj.getPath().substring(0, hdtObj.getPath().indexOf('/'));
                // Used as a SQL LIKE pattern: "r1/%" matches every path under root r1, including
                // the root's own "r1/".
                List<HierachicalDataTypes> resourceList = dao.getDescendants(rootNodeId + "/%"); //include the node too
                exportResourceTypes(resourceList, fields, values);

            } else {
                log.warn("HierachicalDataTypes associated with rate item:" + rateItemId + " is not active:" + hdtId);
            }
        }
    }

    private void exportResourceTypes(List<HierachicalDataTypes> resourceList, Vector fields, Vector values) throws Exception {
        // Export it now into the XML file
        for (IDataObject obj : resourceList) {
            HierachicalDataTypes resourceType = (HierachicalDataTypes) obj;
            String id = resourceType.getId();
            String tenantId = resourceType.getTenantId();

            //setting Track Id to resource Type Object..
            resourceType.put(TRACKING_FIELD, IxExportImportMapping.getTrackingUUID(TBL_HIERACHICAL_DATA_TYPES, id,
                    tenantId, true, getFlags()));

            String contact_UUID = Util.getUuiDString((byte[]) obj.get("hdt_created_by_uuid"));
            // Adds the creator's login id so import can resolve the user by name through
            // getUserObj.
            User user = Util.isEmpty(contact_UUID) ? null : ContactHelper.getUser(Util.getUuiDBytes(contact_UUID));
            if (user != null) {
                resourceType.put("userid", user.getUserID());
            }
            Vector[] rt = exportResourceType(resourceType);
            fields.addElement(RESOURCE_TYPE);
            values.addElement(rt);
            if (writer != null) {
                writer.addCount();
            }

        }
    }

    /**
     * Reads the field names and values in iterator order, and relies on both iterators yielding
     * entries in the same order so index i of one matches index i of the other.
     */
    private Vector<?>[] exportResourceType(IDataObject obj) throws Exception {
        HierachicalDataTypes resourceType = (HierachicalDataTypes) obj;
        Iterator<String> itr1 = resourceType.fields();
        Iterator<?> itr2 = resourceType.values();
        Vector<String> fields = new Vector<String>();
        Vector<Object> values = new Vector<Object>();
        fields.addAll(IteratorUtils.toList(itr1));
        values.addAll(IteratorUtils.toList(itr2));
        int i = fields.indexOf("hdt_created_by_uuid");
        if (i >= 0) {
            // The raw creator UUID bytes are swapped for their string form at the same index,
            // which keeps the two vectors aligned.
            byte[] createdByUuid = (byte[]) values.get(i);
            values.remove(i);
            values.add(i, Util.getUuiDString(createdByUuid));
        }
        Vector<?>[] xml = new Vector[2];
        xml[0] = fields;
        xml[1] = values;

        return xml;
    }

    /**
     * Maps ids from the XML to the ids actually saved. It lives as long as this plugin instance,
     * so mappings from earlier imports on the same instance still apply to later ones.
     */
    private Map<String, String> oldIdNewIdMap = new HashMap<String, String>();

    private HierachicalDataTypes saveResourceTypes(IDataSource db, String id, String mappedId, String name,
            String path, String tenantId, String parentId, String createdDate, String lastModifiedDate, String createdBy,
            int isSystem) throws Exception {
        HierachicalDataTypes.Dao dao = db.buildDao(HierachicalDataTypes.Dao.class);
        HierachicalDataTypes rt = null;
        // A null or empty mapping means no tracked object exists. Reuse the XML id if it is free; if the id
        // is already taken, save under a fresh UUID and remember the old-to-new id.
        if (Util.isEmpty(mappedId)) {
            rt = dao.findById(id);
            if (rt == null) {
                rt = (HierachicalDataTypes) db.newObject(TBL_HIERACHICAL_DATA_TYPES);
                rt.setId(id);
            }
            else {
                //id mapping is not available because there is a duplicate of id of hierarchical data type captured
                String newId = new UUID().toString();
                log.warn("A Hierarchical Data type with id:" + id + " already exists for for tenant:" + rt.getTenantId() + ". New Id for type:" + name + " is " + newId);

                rt = (HierachicalDataTypes) db.newObject(TBL_HIERACHICAL_DATA_TYPES);
                rt.setId(newId);
                oldIdNewIdMap.put(id, newId);

            }
        } else {
            rt = dao.findById(mappedId);
            if (rt == null) {
                rt = (HierachicalDataTypes) db.newObject(TBL_HIERACHICAL_DATA_TYPES);
                rt.setId(mappedId);
            }
            else {
                oldIdNewIdMap.put(id, mappedId);
            }
        }

        // Parents are saved first because of the path-length sort, so a remapped parent id is
        // already known here.
        if (oldIdNewIdMap.containsKey(parentId)) {
            parentId = oldIdNewIdMap.get(parentId);
        }

        String[] ancestors = path.split("/");

        for (String ancestor : ancestors) {
            // Each remapped segment is replaced together with its trailing slash. With b mapped to
            // n, "a/b/" becomes "a/n/", and the node's own segment changes too because its entry
            // was added above.
            if (oldIdNewIdMap.containsKey(ancestor)) {
                path = path.replace(ancestor + "/", oldIdNewIdMap.get(ancestor) + "/");
            }
        }



        rt.setName(name);
        rt.setStatus(HierachicalDataTypes.Status.ACTIVE);
        rt.setPath(path);
        rt.setTenantId(tenantId);
        rt.setParentId(parentId);
        rt.setType(1);

        // Only 0 and 1 are stored; any other parsed value is saved as 0.
        if (isSystem == 1 || isSystem == 0) {
            rt.setIsSystem(isSystem);
        } else {
            rt.setIsSystem(0);
        }

        CADate cDate = null;
        CADate modifiedDate = null;
        if (createdDate != null) {
            // Dates must use the pattern MM/dd/yyyy HH:mm:ss; a missing date is stored as null.
            cDate = new CADate(createdDate, "MM/dd/yyyy HH:mm:ss");
        }
        if (lastModifiedDate != null) {
            modifiedDate = new CADate(lastModifiedDate, "MM/dd/yyyy HH:mm:ss");
        }

        rt.setCreatedDate(cDate);
        rt.setModifiedDate(modifiedDate);

        // Without a userid in the record, the creator UUID is left unset.
        if (createdBy != null) {
            byte[] userId = getUserObj(createdBy);
            rt.setCreatedByUUID(userId);
        }

        db.save(rt);

        return rt;
    }


    /**
     * Resolves a login id to the user's UUID bytes and falls back to the spadmin user. If neither
     * user exists, user.getUserUUID() throws a NullPointerException.
     */
    protected byte[] getUserObj(String userId) throws Exception {
        User user = ContactHelper.getUser(userId);

        if (user == null) {
            user = ContactHelper.getUser("spadmin");
        }

        return (byte[]) user.getUserUUID();
    }
}
