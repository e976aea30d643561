package com.ca.usm.billing.ContentEngine;

import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionHelper;
import com.ca.usm.domain.catalog.service.ServiceOfferingSelectionUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * CContent class for handling all the ServiceOffering selection from portal.
 */
public class COfferingSelection extends CContentPlugin
{

  private static final Log log = LogFactory.getLog(COfferingSelection.class);

  /**
   * Update the Catalog Layout of the ServiceObjectGroup
   * 
   * @param offeringId Offering ID
   * @param sogId Service Object Group ID
   * @param layoutType layout type
   * @return The list of values as below. content (content for parsing by the
   *         portal tier interface) result (integer) 1 - success, 0 - error
   */
  public Object updateSOGLayout(String offeringId, String sogId, String layoutType)
      throws Exception
  {
    ArrayList<Object> content = new ArrayList<Object>();

    HashMap<String, Object> info = new HashMap<String, Object>();
    info.put("", "info");

    IDataSource db = null; // Database pointer

    try
    {
      // The connection is obtained inside the try. If getDB throws, db stays null, which is why
      // the catch checks it before rolling back.
      db = CommonDB.getDB();

      ServiceOfferingSelectionHelper.updateSOGSelection(db, offeringId, sogId,
          layoutType);

      // The result is set to 1 before the commit. If the commit throws, the catch replaces it with
      // 0, so 1 is only returned after a successful commit.
      info.put("result", 1);

      db.commit();

    }
    catch (Exception ex)
    {
      // Each method logs its own code (COFFSEL001 to 003) so failures can be told apart in the
      // log.
      log.error("COFFSEL001", ex);
      info.put("result", 0);
      if (db != null)
      {
        db.rollback();
      }
    }
    content.add(info);
    return content;
  }

  /**
   * Store Offering Object ACL settings
   * 
   * @param offeringID
   * @param aclInfo
   * @return The list of values as below. content (content for parsing by the
   *         portal tier interface) result (integer) 1 - success, 0 - error
   */
  public Object saveSOGPermissions(String offeringID, String aclInfo)
  {
    ArrayList<Object> content = new ArrayList<Object>();

    HashMap<String, Object> info = new HashMap<String, Object>();
    info.put("", "info");

    IDataSource db = null; // Database pointer

    try
    {
      db = CommonDB.getDB();

      ServiceOfferingSelectionUtil offeringSelectionUtil = new ServiceOfferingSelectionUtil();
      // Rate plan permissions and the rate item permissions in the next method are saved by
      // separate calls. Each commits or rolls back on its own.
      offeringSelectionUtil.setRatePlanPermissions(db, offeringID, aclInfo);

      info.put("result", 1);

      db.commit();

    }
    catch (Exception ex)
    {
      // A failed permission save is reported as result 0 with no message; details go only to the
      // log.
      log.error("COFFSEL002", ex);
      info.put("result", 0);
      if (db != null)
      {
        db.rollback();
      }
    }
    content.add(info);
    return content;
  }

  /**
   * Store Service Option Object ACL settings
   * 
   * @param offeringID
   * @param aclInfo
   * @return The list of values as below. content (content for parsing by the
   *         portal tier interface) result (integer) 1 - success, 0 - error
   */
  public Object saveServiceOPtionPermissions(String offeringID, String aclInfo)
  {
    ArrayList<Object> content = new ArrayList<Object>();

    HashMap<String, Object> info = new HashMap<String, Object>();
    info.put("", "info");

    IDataSource db = null; // Database pointer

    try
    {
      db = CommonDB.getDB();

      ServiceOfferingSelectionUtil offeringSelectionUtil = new ServiceOfferingSelectionUtil();
      offeringSelectionUtil.setRateItemPermissions(db, offeringID, aclInfo);

      info.put("result", 1);

      db.commit();

    }
    catch (Exception ex)
    {
      log.error("COFFSEL003", ex);
      info.put("result", 0);
      if (db != null)
      {
        db.rollback();
      }
    }
    content.add(info);
    return content;
  }
}
