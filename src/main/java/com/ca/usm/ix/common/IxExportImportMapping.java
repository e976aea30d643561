package com.ca.usm.ix.common;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Links a row of some table, keyed by table name and id, to a tracking UUID held as bytes in
 * usm_import_export_mapping, with creation and last import or export dates. Each write method
 * commits on its own.
 */
public class IxExportImportMapping
{
	private static final String SELECT_MAPPING_UUID_QRY = "select uuid from usm_import_export_mapping where table_name = ? and id = ?";
	private static final String SELECT_MAPPING_OBJECT_ID_QRY = "select id from usm_import_export_mapping where table_name = ? and uuid = ? and domain = ?";
	private static final String SELECT_MAPPING_OBJECT_ID_NO_DOMAIN_QRY = "select id from usm_import_export_mapping where table_name = ? and uuid = ?";
	private static final String INSERT_MAPPING_OBJECT_ID_QRY_BY_IMPORT = "insert into usm_import_export_mapping (table_name,id,uuid,domain,created_date,last_import_date) values (?,?,?,?,?,?)";
	private static final String INSERT_MAPPING_OBJECT_ID_QRY_BY_EXPORT = "insert into usm_import_export_mapping (table_name,id,uuid,domain,created_date,last_export_date) values (?,?,?,?,?,?)";
	private static final String UPDATE_MAPPING_MODIFIED_DATE_QRY_BY_IMPORT = "update usm_import_export_mapping set last_import_date=? where table_name = ? and id = ? and uuid = ?";
	private static final String UPDATE_MAPPING_MODIFIED_DATE_QRY_BY_EXPORT = "update usm_import_export_mapping set last_export_date=? where table_name = ? and id = ? and uuid = ?";
	private static final String DELETE_MAPPING_OBJECT_ID_QRY = "delete from usm_import_export_mapping where table_name = ? and id = ? and uuid = ?";
	private static final String SELECT_CONTENT_PACK_OBJ_TRACK_ID_QRY = "select tracking_id from usm_content_pack_tracking where content_pack_id = ? and tracking_id = ? and tenant_id = ?";
	private static final String INSERT_CONTENT_PACK_OBJ_TRACK_ID_QRY = "insert into usm_content_pack_tracking values (?,?,?)";
	private static final String UPDATE_MAPPING_OBJECT_ID = "update usm_import_export_mapping set id = ? where uuid = ?";

    /**
     * Gets the tracking UUID.
     * @param objectTableName  the object table name
     * @param objectId the object id
     * @param domainId the domain id
     * @param exportFlag the flag indicating if export is underway
     * @param flags the content pack flags, may be null
     * @return the tracking uuid
     * @throws Exception the exception
     */
    public static String getTrackingUUID(
            String objectTableName, 
            String objectId, 
            String domainId,
            boolean exportFlag,
            Map<String,Object> flags
            ) throws Exception
    {
        String strMapUUID = "";

        // Returns an empty string when no mapping exists. The check below relies on that.
        strMapUUID = getTrackingIDByObjectID(objectTableName, objectId);

        if(!Util.isEmpty(strMapUUID))
        {
            updateLastExportedImportDate(exportFlag, objectTableName, objectId, strMapUUID, flags);
        }
        else
        {
            // A new row is always inserted with importFlag false, so it gets last_export_date
            // rather than last_import_date, whatever exportFlag is.
            strMapUUID = insertObjectIDTrackID(objectTableName, objectId, false, domainId, flags);
        }

        return strMapUUID;
    }
    
    
    /**
     * Gets the tracking UUID.
     *
     * @param objectTableName the object table name
     * @param objectId the object id
     * @param domainId the domain id
     * @param exportFlag Indicates that the operation is Export
     * @param updateExportImportDate Indicates if we should update the last import or export date
     * @param insertIfNotExist Indicates if we should insert a new record if one is not found
     * @param flags the content pack flags, may be null
     * @return the tracking uuid
     * @throws Exception the exception
     */
    public static String getTrackingUUID(
            String objectTableName, 
            String objectId, 
            String domainId,
            boolean exportFlag,
            boolean updateExportImportDate,
            boolean insertIfNotExist,
            Map<String,Object> flags
            ) throws Exception
    {
        String strMapUUID = "";

        strMapUUID = getTrackingIDByObjectID(objectTableName, objectId);

        // With insertIfNotExist false, a missing mapping comes back as an empty string and nothing
        // is written.
        if(!Util.isEmpty(strMapUUID))
        {
        	if (updateExportImportDate)
        	{
        		updateLastExportedImportDate(exportFlag, objectTableName, objectId, strMapUUID, flags);
        	}
        }
        else if (insertIfNotExist)
        {
            strMapUUID = insertObjectIDTrackID(objectTableName, objectId, false, domainId, flags);
        }

        return strMapUUID;
    } 


    /**
     * Gets the object id by UUID string.
     * @param objectTableName the object table name
     * @param uuid the uuid
     * @param domainID the domain id
     * @return  the objectID
     * @throws Exception the exception
     */
    public static String getObjectIdByStringUUID(
    		String objectTableName, 
    		String uuid,
    		String domainID) throws Exception
    {
        byte[] mapUUID = Util.getUuiDBytes(uuid);

        String objectID = null;
		CommonDB db = CommonDB.getDB();

        // The domain must match too. A null domainID matches no row, because SQL equality with
        // NULL is never true.
        Iterator<?> itr = db.executeQuery(SELECT_MAPPING_OBJECT_ID_QRY, Arrays.asList(objectTableName, mapUUID, domainID));
        // Only the first row is used. Without an ORDER BY, which row that is among duplicates is
        // not defined.
        if(itr.hasNext())
        {
            objectID = ((DBObject)itr.next()).getString("id");
        }

		return objectID;
    }
    
    /**
     * Gets the object id by UUID string without searching for domain.
     * @param objectTableName the object table name
     * @param uuid the uuid
     * @return  the objectID
     * @throws Exception the exception
     */
    public static String getObjectIdByStringUUIDWithoutDomain(
    		String objectTableName, 
    		String uuid) throws Exception
    {
        byte[] mapUUID = Util.getUuiDBytes(uuid);

        String objectID = null;
		CommonDB db = CommonDB.getDB();

        Iterator<?> itr = db.executeQuery(SELECT_MAPPING_OBJECT_ID_NO_DOMAIN_QRY, Arrays.asList(objectTableName, mapUUID));
        if(itr.hasNext())
        {
            objectID = ((DBObject)itr.next()).getString("id");
        }

		return objectID;
    }
    

    /**
     * Insert object id track id.
     * @param objectTableName the object table name
     * @param objectID the object id
     * @param importFlag the import flag
     * @param domainId the domain id
     * @param flags the content pack flags, may be null
     * @return the string
     * @throws Exception the exception
     */
    public static String insertObjectIDTrackID(
    		String objectTableName, 
    		String objectID, 
    		boolean importFlag, 
    		String domainId,
    		Map<String,Object> flags
    		) throws Exception
    {
    	return insertObjectIDTrackID(objectTableName, objectID, null, importFlag, domainId, flags);
    }
    
    
    
    /**
     * Insert object id track id.
     * @param objectTableName the object table name
     * @param objectID the object id
     * @param uuid the uuid to use; a new one is generated if null or empty
     * @param importFlag the import flag
     * @param domainId the domain id
     * @param flags the content pack flags, may be null
     * @return the string
     * @throws Exception the exception
     */
    public static String insertObjectIDTrackID(
    		String objectTableName, 
    		String objectID, 
    		String uuid,
    		boolean importFlag, 
    		String domainId,
    		Map<String,Object> flags
    		) throws Exception
    {
        byte[] mapUUID = null;
        
        // A supplied UUID is stored as given, so an existing tracking id can be reused. A null or
        // empty one gets a fresh UUID.
        if (uuid!= null && !uuid.isEmpty()){
        	mapUUID = Util.getUuiDBytes(uuid);
        }else{
            mapUUID = Util.getUUID();
        }
        
		CommonDB db = CommonDB.getDB();

        if(importFlag)
		{
            // created_date and last_import_date come from separate getGMT calls, so they may
            // differ slightly.
            db.executeUpdate(INSERT_MAPPING_OBJECT_ID_QRY_BY_IMPORT,Arrays.asList(objectTableName, objectID, mapUUID, domainId, CADate.getGMT(), CADate.getGMT()));
		}
		else
		{
            db.executeUpdate(INSERT_MAPPING_OBJECT_ID_QRY_BY_EXPORT,Arrays.asList(objectTableName, objectID, mapUUID, domainId, CADate.getGMT(), CADate.getGMT()));

		}
        // A content pack tracking row is written only when flags has a "contentpack" key and the
        // "command" entry equals "import". If "contentpack" is present, "command" must be too,
        // since its value is dereferenced.
        if(flags != null && flags.containsKey("contentpack") && flags.get("command").equals("import"))
        {
        	// The UUID string is rebuilt from the stored bytes, so the tracking row matches the
        	// value this method returns.
        	insertContentPackObjectTrackID((String)flags.get("contentPackId"), Util.getUuiDString(mapUUID), (String)flags.get("contentPackTenantId"));
        }
    	
    	db.commit();
        
        return Util.getUuiDString(mapUUID);
    }


    /**
     * Update last exported/imported date.
     * @param exportFlag the export flag
     * @param objectTableName the object table name
     * @param objectId the object id
     * @param trackUUID the track uuid
     * @param flags the content pack flags, may be null
     * @throws Exception the exception
     */
    public static void updateLastExportedImportDate(
    		boolean exportFlag, 
    		String objectTableName, 
    		String objectId,
    		String trackUUID,
    		Map<String,Object> flags
    		) throws Exception
    {
		byte[] mapUUID = Util.getUuiDBytes(trackUUID);

		CommonDB db = CommonDB.getDB();

		if(exportFlag)
		{
            // Updates only the row whose table name, id and UUID all match. If they do not match,
            // no row changes.
            db.executeUpdate(UPDATE_MAPPING_MODIFIED_DATE_QRY_BY_EXPORT, Arrays.asList(CADate.getGMT(), objectTableName, objectId, mapUUID));
		}
		else
		{
            db.executeUpdate(UPDATE_MAPPING_MODIFIED_DATE_QRY_BY_IMPORT, Arrays.asList(CADate.getGMT(), objectTableName, objectId, mapUUID));
		}
    	// Applies the same content pack rule as the insert path, using the tracking UUID string as
    	// passed in.
    	if(flags != null && flags.containsKey("contentpack") && flags.get("command").equals("import"))
    	{
    		insertContentPackObjectTrackID((String)flags.get("contentPackId"), trackUUID, (String)flags.get("contentPackTenantId"));
    	}
    	db.commit();
    }

    /**
	 * Delete object id track id.
	 * @param objectTableName the object table name
	 * @param objectId the object id
	 * @param uuidStr the uuid string
	 * @throws Exception the exception
	 */
	public static void  deleteObjectIDTrackID(String objectTableName, String objectId, String uuidStr) throws Exception
	{
		byte[] mapUUID = Util.getUuiDBytes(uuidStr);
		
		CommonDB db = CommonDB.getDB();
        // Removes only the row matching all three keys, not every mapping for the object.
        db.executeUpdate(DELETE_MAPPING_OBJECT_ID_QRY, Arrays.asList(objectTableName, objectId, mapUUID));
        
        db.commit();
	}

    /**
     * Insert the content pack object's tackingID in usm_content_pack_tracking
     * @param contentPackID the content pack id
     * @param objectTrackID the track id
     * @param tenantID the tenant id
     * @throws Exception the exception  
     */
    public static void  insertContentPackObjectTrackID(String contentPackID, String objectTrackID, String tenantID) throws Exception
    {
    	// With a null content pack id, nothing is recorded and nothing is committed.
    	if(contentPackID == null)
    	{
    		return;
    	}
		CommonDB db = CommonDB.getDB();

        // The pack id is trimmed in both the lookup and the insert, so stored and queried values
        // agree.
        Iterator<IDataObject> itr = db.executeQuery(SELECT_CONTENT_PACK_OBJ_TRACK_ID_QRY,Arrays.asList(contentPackID.trim(), Util.getUuiDBytes(objectTrackID), tenantID));
        // Checking first keeps a single row per pack, tracking id and tenant.
        if(!itr.hasNext())
        {
        	// The insert has no column list, so the argument order must match the table's column
        	// order.
        	db.executeUpdate(INSERT_CONTENT_PACK_OBJ_TRACK_ID_QRY,Arrays.asList(contentPackID.trim(), Util.getUuiDBytes(objectTrackID), tenantID));
        }
        
        db.commit();
        db = null;
    }

    /**
     * Update usm_import_export_mapping object_id corresponding to the tracking ID
     * @param objectId the object id
     * @param trackUUID the track UUID
     * @throws Exception the exception
     */
    public static void updateObjectIdForTrackingId(String objectId, String trackUUID) throws Exception
    {
		byte[] mapUUID = Util.getUuiDBytes(trackUUID);

		CommonDB db = CommonDB.getDB();
		// Matches on UUID alone, with no table name, so every mapping row with that UUID gets the
		// new id.
		db.executeUpdate(UPDATE_MAPPING_OBJECT_ID, Arrays.asList(objectId, mapUUID));
		db.commit();
    }

	/**
     * Gets the tracking uuid by object id.
     *
     * @param type the type
     * @param objectID the object id
     * @return the tracking uuid by object id
     * @throws Exception the exception
     */
	public static String getTrackingIDByObjectID(String type, String objectID) throws Exception
    {
        byte[] mapUUID = null;
        String strMapUUID = "";

		CommonDB db = CommonDB.getDB();

        Iterator<?> itr = db.executeQuery(SELECT_MAPPING_UUID_QRY, Arrays.asList(type, objectID));

        if(itr.hasNext())
        {
            // The uuid column is read as raw bytes and turned into string form. Callers pass
            // strings, which are converted back with getUuiDBytes before each query.
            mapUUID = (byte[]) ((DBObject)itr.next()).get("uuid");
            strMapUUID = Util.getUuiDString(mapUUID);
        }
        
        return strMapUUID;
    }
}
