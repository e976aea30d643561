/*
 * Maps localized attribute values stored in usm_localization_value, with one row per locale,
 * object table id, object id and attribute name. Its Dao holds annotated SQL that looks up values
 * by object, attribute or locale, and that updates, deletes, inserts or copies them. Select
 * results are typed as LocalizationValue, the type LocalizationNTextValue extends for its own
 * table.
 */
package com.ca.usm.domain.catalog.model;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

import java.util.List;

@DBTable("usm_localization_value")
@DBPrimaryKeys("locale_code, obj_tbl_id, obj_id, attr_name")
@DBColumns({
    @DBColumn(prop = "objectTableId", col = "obj_tbl_id"),
    @DBColumn(prop = "objectId", col = "obj_id"),
    @DBColumn(prop = "localeCode", col = "locale_code"),
    @DBColumn(prop = "attributeName", col = "attr_name"),
    @DBColumn(prop = "attributeL10nValue", col = "attr_localized_value"),
    @DBColumn(prop = "createdDate", col = "created_date"),
    @DBColumn(prop = "lastModifiedDate", col = "last_modified_date")})
public interface LocalizationValue extends IDataObject {
 
    public int getObjectTableId();

    public void setObjectTableId(int objectTableId);

    public String getObjectId();

    public void setObjectId(String objectId);

    public String getLocaleCode();

    public void setLocaleCode(String localeCode);

    public String getAttributeName();

    public void setAttributeName(String attributeName);

    public String getAttributeL10nValue();

    public void setAttributeL10nValue(String attributeL10nValue);

    public CADate getCreatedDate();

    public void setCreatedDate(CADate createdDate);

    public CADate getLastModifiedDate();

    public void setLastModifiedDate(CADate lastModifiedDate);

    
    // In the three selects the int argument is compared with obj_tbl_id and the String with
    // obj_id.
    @DBTable("usm_localization_value")
    public static interface Dao extends DBObjectDao {
        
        /**
         * Reads only the locale, value and attribute name columns, so the result holds one entry
         * per locale for that attribute.
         */
        @DBSelect("select locale_code, attr_localized_value, attr_name from "
                + "usm_localization_value where obj_tbl_id = ? and obj_id = ? and attr_name = ?")
        public List<LocalizationValue> getL10nValuesByObjectAttribute(int objId, String objTypeId, String attrName);
        
        /**
         * Every attribute of the object in every locale.
         */
        @DBSelect("select locale_code, attr_localized_value, attr_name from "
                + "usm_localization_value where obj_tbl_id = ? and obj_id = ?")
        public List<LocalizationValue> getL10nValuesByObject(int objId, String objTypeId);
        
        /**
         * One entry per attribute that has a value in the given locale.
         */
        @DBSelect("select locale_code, attr_localized_value, attr_name from "
                + "usm_localization_value where obj_tbl_id = ? and obj_id = ? and locale_code = ?")
        public List<LocalizationValue> getL10nValuesByObjectAndLocale(int objId, String objTypeId, String localeCode);

        /**
         * Matches the full primary key, so at most one row is rewritten and its created_date is
         * left alone.
         */
        @DBUpdate("UPDATE usm_localization_value SET attr_localized_value=?, last_modified_date=? " + 
                "WHERE locale_code = ? and obj_tbl_id = ? and obj_id = ? and attr_name = ?")
        public void updateL10nValue(String attrValue, CADate lastUpdated, 
                String localeCode, int objTypeId, String objId, String attrName);
        
        /**
         * Removes at most one row because the whole key is matched.
         */
        @DBUpdate("DELETE FROM usm_localization_value " + 
                "WHERE locale_code = ? and obj_tbl_id = ? and obj_id = ? and attr_name = ?")
        public void deleteL10nValue(String localeCode, int objTypeId, String objId, String attrName);

        /**
         * Values bind in column list order, and repeating an existing key combination conflicts
         * with the primary key.
         */
        @DBUpdate("INSERT INTO usm_localization_value(obj_tbl_id,obj_id,locale_code,attr_name,attr_localized_value,"
                + "created_date,last_modified_date) VALUES (?,?,?,?,?,?,?)")
        public void insertL10nValue(int objTypeId, String objId, String localeCode, 
                String attrName, String attrValue,CADate createdDate, CADate lastUpdated);
        
        /**
         * Duplicates the rows selected by obj_id and obj_tbl_id within this table. The locale,
         * attribute and value are kept from each source row, while the obj_id and both dates come
         * from the markers in the select list.
         */
        @DBUpdate("INSERT INTO usm_localization_value(obj_tbl_id,obj_id,locale_code,attr_name,"
                + "attr_localized_value,created_date,last_modified_date) SELECT obj_tbl_id,:?2,"
                + "locale_code,attr_name,attr_localized_value,:?3,:?4 from usm_localization_value"
                + " where obj_id = ? and obj_tbl_id = ?")
        void copyL10nValues(String fromObjId, String toObjId, CADate createdDate, CADate lastUpdated, int objTypeId);
        
    }
}
