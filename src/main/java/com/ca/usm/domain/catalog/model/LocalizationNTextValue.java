/*
 * Maps localized attribute text stored in usm_localization_ntext_value, with one row per locale,
 * object table id, object id and attribute name. It declares a Dao whose annotated SQL reads,
 * updates, deletes, inserts and copies those rows. The type repeats the LocalizationValue
 * properties, column mapping and query set against its own table, so both tables are reached
 * through the same property names and method signatures.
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

import java.util.List;

@DBTable("usm_localization_ntext_value")
@DBPrimaryKeys("locale_code, obj_tbl_id, obj_id, attr_name")
@DBColumns({
    @DBColumn(prop = "objectTableId", col = "obj_tbl_id"),
    @DBColumn(prop = "objectId", col = "obj_id"),
    @DBColumn(prop = "localeCode", col = "locale_code"),
    @DBColumn(prop = "attributeName", col = "attr_name"),
    @DBColumn(prop = "attributeL10nValue", col = "attr_localized_value"),
    @DBColumn(prop = "createdDate", col = "created_date"),
    @DBColumn(prop = "lastModifiedDate", col = "last_modified_date")})
public interface LocalizationNTextValue extends LocalizationValue {

    @Override
    public int getObjectTableId();

    @Override
    public void setObjectTableId(int objectTableId);

    @Override
    public String getObjectId();

    @Override
    public void setObjectId(String objectId);

    @Override
    public String getLocaleCode();

    @Override
    public void setLocaleCode(String localeCode);

    @Override
    public String getAttributeName();

    @Override
    public void setAttributeName(String attributeName);

    @Override
    public String getAttributeL10nValue();

    @Override
    public void setAttributeL10nValue(String attributeL10nValue);

    @Override
    public CADate getCreatedDate();

    @Override
    public void setCreatedDate(CADate createdDate);

    @Override
    public CADate getLastModifiedDate();

    @Override
    public void setLastModifiedDate(CADate lastModifiedDate);

    
    // In each select the int argument sits where obj_tbl_id is compared and the String sits where
    // obj_id is compared.
    @DBTable("usm_localization_ntext_value")
    public static interface Dao extends DBObjectDao {

        /**
         * Only the locale, localized value and attribute name columns are read, and the key leaves
         * one row per locale for the given attribute.
         */
        @DBSelect("select locale_code, attr_localized_value, attr_name from "
                + "usm_localization_ntext_value where obj_tbl_id = ? and obj_id = ? and attr_name = ?")
        public List<LocalizationValue> getL10nValuesByObjectAttribute(int objId, String objTypeId, String attrName);
        
        /**
         * Returns every stored attribute of the object in every locale.
         */
        @DBSelect("select locale_code, attr_localized_value, attr_name from "
                + "usm_localization_ntext_value where obj_tbl_id = ? and obj_id = ?")
        public List<LocalizationValue> getL10nValuesByObject(int objId, String objTypeId);
        
        /**
         * Yields one row per attribute that has text in the given locale.
         */
        @DBSelect("select locale_code, attr_localized_value, attr_name from "
                + "usm_localization_ntext_value where obj_tbl_id = ? and obj_id = ? and locale_code = ?")
        public List<LocalizationValue> getL10nValuesByObjectAndLocale(int objId, String objTypeId, String localeCode);

        /**
         * The where clause covers the whole four-column primary key, so at most one row changes
         * and its created_date stays as stored.
         */
        @DBUpdate("UPDATE usm_localization_ntext_value SET attr_localized_value=?, last_modified_date=? " + 
                "WHERE locale_code = ? and obj_tbl_id = ? and obj_id = ? and attr_name = ?")
        public void updateL10nValue(String attrValue, CADate lastUpdated, 
                String localeCode, int objTypeId, String objId, String attrName);
        
        /**
         * Matches the full primary key, so at most one row is removed.
         */
        @DBUpdate("DELETE FROM usm_localization_ntext_value " + 
                "WHERE locale_code = ? and obj_tbl_id = ? and obj_id = ? and attr_name = ?")
        public void deleteL10nValue(String localeCode, int objTypeId, String objId, String attrName);

        /**
         * Placeholders follow the column list order, and a row whose four key values already exist
         * conflicts with the primary key.
         */
        @DBUpdate("INSERT INTO usm_localization_ntext_value(obj_tbl_id,obj_id,locale_code,attr_name,attr_localized_value,"
                + "created_date,last_modified_date) VALUES (?,?,?,?,?,?,?)")
        public void insertL10nValue(int objTypeId, String objId, String localeCode, 
                String attrName, String attrValue,CADate createdDate, CADate lastUpdated);
        
        /**
         * Copies each row whose obj_id and obj_tbl_id match into the same table. Locale, attribute
         * name and localized value come from the source row, while the new obj_id and both dates
         * come from the indexed markers in the select list.
         */
        @DBUpdate("INSERT INTO usm_localization_ntext_value(obj_tbl_id,obj_id,locale_code,attr_name,"
                + "attr_localized_value,created_date,last_modified_date) SELECT obj_tbl_id,:?2,"
                + "locale_code,attr_name,attr_localized_value,:?3,:?4 from usm_localization_ntext_value"
                + " where obj_id = ? and obj_tbl_id = ?")
        void copyL10nValues(String fromObjId, String toObjId, CADate createdDate, CADate lastUpdated, int objTypeId);
    }
    
}
