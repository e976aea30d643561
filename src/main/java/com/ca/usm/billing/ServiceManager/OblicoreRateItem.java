/*
 * Stores one key/value extension entry for a rate item: callers set the item id, key and value
 * through the public fields or accessors, then call save with a data source, which inserts a
 * single row. Any failure is logged and rethrown unchecked.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OblicoreRateItem {

    private static Log log = LogFactory.getLog(OblicoreRateItem.class);

    public String extKey = null;
    /**
     * Defaults to a boxed Integer zero, not null.
     */
    public Object extValue = 0;
    public int itemId = 0;

    public void save(IDataSource mDb) {

        try {

            // Each call generates a new id, so saving the same object twice inserts two rows.
            byte[] uuid = Util.getUUID();

            mDb.executeUpdate("insert into usm_rate_def_ext(id, item_id, ext_key, ext_value) values (?,?,?,?)",
                    Arrays.asList(uuid, itemId, extKey, extValue));

        }

        catch (Exception e) {
            log.error(e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public String getExtKey() {
        return extKey;
    }

    public void setExtKey(String extKey) {
        this.extKey = extKey;
    }

    public Object getExtValue() {
        return extValue;
    }

    public void setExtValue(Object extValue) {
        this.extValue = extValue;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

}
