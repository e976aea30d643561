package com.ca.usm.billing.ContentEngine;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationService;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CLocalization extends CContentPlugin
{
  private static final Log log = LogFactory.getLog(CLocalization.class);

  /**
   * Returns Object Type, Object and Attribute specific L10N strings.
   *
   * @param objectTableId (Object) Table ID as specified in obj_hdr db table
   * @param objectId (Object) ID as in the corresponding Object db table
   * @param attributeName Attribute name
   * @return The list of values as below.
   * content (content for parsing by the portal tier interface)
   * result (integer)
   *      1 - success, 0 - error, -1 - invalid object table ID
   */
  public Object getL10nStrings(String objectTableId, String objectId, String attributeName)
  {
    ArrayList<Object> content = new ArrayList<Object>();

    HashMap<String, Object> info = new HashMap<String, Object>();
    // The empty key names this map's role ("info") for the portal tier parser. The "data" map
    // below is tagged the same way.
    info.put("", "info");

    IDataSource db = null;      // Database pointer
    int result = 1;             // Result Status

    try
    {
      // ObjectTableId sanity check
      int objTblIdIntVal = Util.parseInt(objectTableId, -1);
      // -1 is the fallback given to Util.parseInt, so a table ID of literally "-1" is treated the
      // same as one that does not parse. In both cases no database is opened and the result is -1.
      if (objTblIdIntVal != -1) {
        db = CommonDB.getDB();
        LocalizationService service = new LocalizationService(db);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("", "data");
        data.put("l10n_values", service.getL10nStringsByObjectAttribute(objTblIdIntVal, objectId, attributeName));
        data.put("tbl_id", objectTableId);
        data.put("obj_id", objectId);
        data.put("attr_name", attributeName);
        data.put("system_locales", SystemInstall.getInstalledLocales());
        content.add(data);
      } else {
        // Invalid ObjectTableId
        result = -1;
      }
      // db is still null on the -1 branch, so there is nothing to commit.
      if (db != null)
        db.commit();

    } catch (Exception ex) {
      log.error(ex);
      // Any failure reports 0 and rolls back, but the info map is still appended, so the caller
      // always receives a result.
      result = 0;
      if (db != null)
        db.rollback();
    }
    info.put("result", result);
    // Info goes last: content is [data, info] on success and [info] on the -1 or error paths.
    content.add(info);
    return content;
  }

  /**
   * Save all the provided L10N strings for given object type and ID and attribute
   * @param objectTableId (Object) Table ID as specified in obj_hdr db table
   * @param objectId (Object) ID as in the corresponding Object db table
   * @param attributeName Attribute name
   * @param l10nStrings String containing all the attribute strings
   * @return The list of values as below.
   * content (content for parsing in PORTAL)
   * result (integer)
   *      1 - success, 0 - error, -1 - invalid object table ID
   */
  public Object saveL10nStrings(String objectTableId, String objectId, String attributeName,
                                String l10nStrings)
  {
    ArrayList<Object> content = new ArrayList<Object>();

    HashMap<String, Object> info = new HashMap<String, Object>();
    info.put("", "info");

    IDataSource db = null;      // Database pointer
    int result = 1;             // Result Status

    try
    {
      // ObjectTableId sanity check
      int objTblIdIntVal = Util.parseInt(objectTableId, -1);
      if (objTblIdIntVal != -1) {
        db = CommonDB.getDB();
        LocalizationService service = new LocalizationService(db);

        // Save the L10N strings
        service.saveL10nStrings(objTblIdIntVal, objectId, attributeName, l10nStrings);

      } else {
        // Invalid ObjectTableId
        result = -1;
      }
      // db is null when the table ID was rejected, so no commit is attempted.
      if (db != null)
        db.commit();

    } catch (Exception ex) {
      log.error(ex);
      result = 0;
      if (db != null)
        db.rollback();
    }

    info.put("result", result);
    content.add(info);
    return content;
  }
}
