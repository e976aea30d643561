/*
 * Maps rows of usm_branding_template onto a data object whose properties are bound to columns by
 * annotations, and declares a DAO whose methods run the annotated SQL with their arguments bound
 * in order. Each row ties a template id to a tenant; is_default marks the tenant's active
 * template, and a row may point to a parent template. BrandingManager.processTenantTheme clears
 * parent links, deletes the tenant's rows and then inserts the new default, in that order.
 */
package com.ca.usm.producer.branding;

import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

import java.util.List;

/**
 * The key spans template id, is_default and tenant id, so one tenant may hold the same template
 * once as default and once as non-default.
 */
@DBTable("usm_branding_template")
@DBPrimaryKeys({"branding_template_id", "is_default", "tenant_id"})
@DBColumns({
    // Each prop must match a getter/setter pair below, such as templateId for getTemplateId and
    // setTemplateId.
    @DBColumn(prop = "templateId", col = "branding_template_id"),
    @DBColumn(prop = "tenantId", col = "tenant_id"),
    @DBColumn(prop = "description", col = "description"),
    @DBColumn(prop = "defaultMode", col = "is_default"),   
    @DBColumn(prop = "templateParentId", col = "branding_template_parent_id"),
    @DBColumn(prop = "sharedMode", col = "is_shared")
})

public interface BrandingTemplate extends IDataObject {
    
    String getTemplateId();
    void setTemplateId(String templateId);

    String getTenantId();
    void setTenantId(String tenantId);
    
    String getTemplateParentId();
    void setTemplateParentId(String templateParentId);
    
    // Read as an int, and the queries treat 1 as the default row and 0 as non-default.
    int getDefaultMode();
    void setDefaultMode(int defaultMode);
    
    int getSharedMode();
    void setSharedMode(int sharedMode);
    
    void setDescription(String description);
    String getDescription();

   @DBTable("usm_branding_template")
   public static interface Dao extends DBObjectDao {

       @DBSelect("select * from usm_branding_template where tenant_id=?")
       public List<BrandingTemplate> getTemplatesForTenant(String tenant_id);
       
       @DBSelect("select * from usm_branding_template ")
       public List<BrandingTemplate> getAllTemplates();
       
       @DBSelect("select * from usm_branding_template where branding_template_id=?")
       public BrandingTemplate getTemplateByTemplateId(String templateId);
       
       @DBSelect("select * from usm_branding_template where is_default=1")
       public List<BrandingTemplate> getAllDefaultTemplates();
       
       @DBSelect("select * from usm_branding_template where is_default=0 and tenant_id=?")
       public List<BrandingTemplate> getNonDefaultTemplatesForTenant(String tenantId);
       
       /**
        * is_default and is_shared go in as strings, for example "1" and "0" for a default,
        * unshared template.
        */
       @DBUpdate("insert into usm_branding_template(branding_template_id,branding_template_parent_id,tenant_id,description,is_default,is_shared) values(?,?,?,?,?,?)")
       public void addNewTemplate(String templateId,String templateParentId,String tenantId,String description,String is_default,String is_shared);
       
       /**
        * Clearing these links first keeps other templates from pointing at rows that
        * deleteExistingTemplateFromTenant then removes.
        */
       @DBUpdate("update usm_branding_template set branding_template_parent_id = null where branding_template_parent_id in (select branding_template_id from usm_branding_template where tenant_id = ?)")
       void resetTemplateParentIds(String tenantId);
       
       @DBUpdate("update usm_branding_template set branding_template_id =? where tenant_id =? and is_default = 1")
       public void updateTemplateForTenant(String templateId, String tenantId);
       
       /**
        * The second argument is matched with LIKE against usm_tenant_ext.path, so a path prefix
        * ending in % reaches every tenant under that path.
        */
       @DBUpdate("update usm_branding_template set  is_default=1,branding_template_id =? where is_default = 1 and tenant_id in (select tenant_id from usm_tenant_ext where path like ?)")
       public void updateTemplateHierarchyForTenant(String templateId, String tenantId);
       
       /**
        * Paired with updateDefaultTemplate, this leaves the given template as the tenant's only
        * default row.
        */
       @DBUpdate("update usm_branding_template set is_default=0 where branding_template_id !=? and tenant_id=?")
       public void updateNonDefaultTemplates(String templateId, String tenantId);
       
       @DBUpdate("update usm_branding_template set is_default=1 where branding_template_id =? and tenant_id=?")
       public void updateDefaultTemplate(String templateId, String tenantId);
       
       /**
        * Removes every row for the tenant, default or not.
        */
       @DBUpdate("delete from usm_branding_template where tenant_id=?")
       public void deleteExistingTemplateFromTenant(String tenantId);

   }

}
