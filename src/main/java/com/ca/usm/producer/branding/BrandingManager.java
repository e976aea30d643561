package com.ca.usm.producer.branding;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;
import com.ca.usm.util.syncutil.ItemNotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a per-instance map from tenant id to branding template id. The constructor fills it, and
 * processTenantTheme forces a reload.
 */
public class BrandingManager {
	
    private static final Log log = LogFactory.getLog(BrandingManager.class);
    
    HashMap<String, String> templateTenantMap = new HashMap<String, String>();

    /**
     * Removes the variables of every template the tenant owns, except rows whose template id is
     * 'ca_default_top'. The single bind parameter is the tenant id.
     */
    private static final String deleteBrandingVariableByTemplateTenantId = "delete from usm_branding_variable where branding_template_id != 'ca_default_top' and branding_template_id in " +
                                                                           "(select branding_template_id from usm_branding_template where tenant_id = ?)";

    /**
     * Matches tenants that own no branding template row. Such tenants inherit a theme from an
     * ancestor.
     */
    private static final String TENANT_SQL = "tenant_id not in (select tenant_id from usm_branding_template)";

   /**
    * Creates a new instance of <code>BrandingManager</code>
    * 
    */
   public BrandingManager() {
	  // The field initializer has already run, so the map is empty here and this always loads from
	  // the database.
	  templateTenantMap = this.getTemplateTenantMap(false);
   }

   /**
    * Get all branding variables.
    * 
    * @param db    <code>CommonDB</code> instance
    * @param brandingTemplateId  Branding Template ID (not used for filtering)
    * 
    * @return  <code>List</code> of <code>BrandingVariable</code> objects
    * 
    * @throws Exception
    */
   public List<BrandingVariable> getVariables(CommonDB db, String brandingTemplateId) throws Exception {

      ArrayList<BrandingVariable> variables = new ArrayList<BrandingVariable>();

      // "1=1" selects every row, so brandingTemplateId never narrows the result.
      Iterator<BrandingVariable> varObjs = db.queryObjects("usm_branding_variable", "1=1");

      while(varObjs.hasNext())
         variables.add(varObjs.next());

      return variables;
   }

   private void deleteVariablesByTemplateTenantId(CommonDB db, String tenantId)
   throws Exception {
	      db.executeUpdate(deleteBrandingVariableByTemplateTenantId, tenantId);
   }
   
   
   /**
    * This method will retrive the tenant-theme map from the database.
    * 
    * @return HashMap containing the tenant-theme map.
    */
   public HashMap<String, String> getTemplateTenantMap(boolean isTenantUpdated) {
	   try {
		   // Loads only when the map is empty or the caller forces it. The map is cleared once the
		   // default templates are read, so a reload starts from fresh entries.
		   if(templateTenantMap.isEmpty() || isTenantUpdated){
		   CommonDB db = CommonDB.getDB();
	       BrandingTemplate.Dao dao = db.buildDao(BrandingTemplate.Dao.class);
	       BrandingTemplate template = null;
	       // Default templates go in first because getParentBranding, called below, resolves
	       // inheriting tenants against this same map.
	       List<BrandingTemplate> templateList = dao.getAllDefaultTemplates();
	       templateTenantMap.clear();
	       for(int i=0; i< templateList.size();i++){
	    	   template = templateList.get(i);
	    	   templateTenantMap.put(template.getTenantId(), template.getTemplateId());
	       }
	       
	       Iterator<?> tenantItr = db.queryObjects("usm_tenant_ext", TENANT_SQL, new ArrayList());
	       
	       while(tenantItr.hasNext()) {
	           DBObject obj = (DBObject)tenantItr.next();
	           String tenantId = (String)obj.get("tenant_id");
	           // An inheriting tenant whose nearest ancestor also inherits finds that ancestor
	           // only if it was put earlier in this loop. Otherwise the walk keeps going up.
	           String parentTheme = getParentBranding(tenantId);
	           templateTenantMap.put(tenantId, parentTheme);
	       }
	      }
	   }
	   catch(Exception e) {
		   log.error("Exception in retrieving the templates ",e);
	   }
	   
	return templateTenantMap;
   }
   
   /**
    * This method is to get the parent branding of the creating tenant, by traversing 
    * the tenant tree hierarchy. If no parent branding is found till SP, then the default
    * SP theme will be used.
    * 
    * @param tenantId
    * 			New tenant being created.
    * @return <code>String</code>
    * 			Parent theme name for the created tenant
    */
   public String getParentBranding(String tenantId){ 
	   String parentTheme = "";
	   boolean found = false;
	   String spTenantId = TenantHelper.getServiceProviderID();
	   Tenant tenant = TenantHelper.getTenant(tenantId);
       Tenant parent = tenant.getParentTenant();
	   // This is a live view, so entries added while loading are seen by later walks.
	   Set<String> tenantIds = templateTenantMap.keySet();
	   while(!found){
		   // Check until the SP or any parent of tenant has branding
		   String parentId = parent.getTenantID();
		   // The walk starts at the parent, never the tenant itself, and stops at the first
		   // ancestor with a map entry or at the service provider. Example: C under B under SP,
		   // with B absent, gets SP's value, or null if SP has no entry.
		   if(tenantIds.contains(parentId)|| parentId.equals(spTenantId)){
			   parentTheme = templateTenantMap.get(parentId);
			   found = true;
	   	   }
		   else{
			   parent = parent.getParentTenant();
		   }
	   }
	   return parentTheme;
   }
   
   /**
    * This method will retrive the theme of the tenant.
    * 
    * @param tenantId
    * 
    * @return the name of the theme
    * @throws Exception
    */
   public String getTenantTheme(String tenantId)
   throws Exception {
	   // Reloads only when empty. An unknown tenant yields null.
	   templateTenantMap = getTemplateTenantMap(false);
       return templateTenantMap.get(tenantId);
   }
   
   
   /**
    * This method will retrieve the list of the available theme names from the filestore.
    * 
    * @return  <code>List</code> of <code>String</code> objects containing the theme names.
    */
   public List<String> getAvailableThemeNames(){
	   ArrayList<String> themes = new ArrayList<String>();
	   // "themes" is appended directly, so the root path must end with a separator.
	   String fileStoreThemePath = Util.getFileStoreRootPath() + "themes";
	   File dir = new File(fileStoreThemePath); 
	   File[] files = dir.listFiles();
	   for(int i=0;i<files.length;i++){
		   if(files[i].isDirectory())
		   themes.add(files[i].getName());
	   }
	   // The "common" directory is never offered as a theme.
	   themes.remove("common");
	   return themes;
   }
   
   /**
    * This method will check if the given template is in the list of templates.
    * 
    * @param templateId
    * 			The template which is to be matched with the listed templates.
    * @param themeList
    * 			The templates which are searched.
    * @return true or false depending on template found or not.
    */
   public boolean checkIfTemplateExistsForTenant(String templateId, List<BrandingTemplate> themeList){
	   boolean found = false;
	   for(int i=0; i<themeList.size();i++){
	   BrandingTemplate btheme= themeList.get(i);
		   // Case-sensitive match; stops at the first hit.
		   if(btheme.getTemplateId().equals(templateId)){
			   // Template found
			   found = true;
			   break;		   
		   		}
		   	}
	   return found;
	   }
   
   /**
    * This method will assign the theme to the tenant.
    * 
    * @param tenantId
    * @param templateId
    * @throws Exception 
    */
   public void processTenantTheme(String tenantId, String templateId)
   throws Exception{
	   CommonDB db = CommonDB.getDB();
	   BrandingTemplate.Dao dao = db.buildDao(BrandingTemplate.Dao.class);
	   // With a null tenant nothing is written, but the map is still reloaded.
	   if(tenantId != null){
	    // An empty id or "NIL" means inherit from the nearest branded ancestor. Any other id must
	    // be a directory under the filestore themes folder.
	    if(Util.isEmpty(templateId) || templateId.equals("NIL")){
	   	    templateId = getParentBranding(tenantId);
	     }
	    else{ 
	   	  if (!isThemeAvailable(templateId)) {
	   	    log.error("The theme "+templateId+" is not available at the filestore location.Please verify");
	   	    throw new ItemNotFoundException();
	    	 }
	    }
	    // Variables go first because their delete finds templates through this tenant's
	    // usm_branding_template rows. After deleteExistingTemplateFromTenant that subquery would
	    // match nothing. Parent references are cleared before the rows they point at are removed.
	    deleteVariablesByTemplateTenantId(db, tenantId);
	    dao.resetTemplateParentIds(tenantId);
	    dao.deleteExistingTemplateFromTenant(tenantId);
	    // Inserted as default ("1") and not shared ("0"), with no parent, so
	    // getAllDefaultTemplates picks it up on the reload below.
	    dao.addNewTemplate(templateId,null,tenantId,null,"1","0");
	    db.commit();
	   }
	    // The forced reload replaces this tenant's old entry with the new template.
	    templateTenantMap = getTemplateTenantMap(true);
   }
   
   /**
    * Check whether the theme being assigned is available at filestore location or not.
    * @param theme
    * 		The theme being assigned to tenant
    * @return true or false depending on the theme is available at filestore location
    */
   public boolean isThemeAvailable(String theme){
	   boolean isAvailable = false;
	   List<String> availableThemes = getAvailableThemeNames();
	   if(availableThemes.contains(theme))
		   isAvailable = true;
	   return isAvailable;
   }
   
   /**
    * Keyed by variable id. Variable ids repeat across templates, so a later row with the same id
    * replaces an earlier one. A new BrandingManager also reloads the tenant map from the database.
    * On error, the entries added so far are returned.
    */
   public Object getVariables(){
		Map<String, Map<String, Object>> brandingVars = null;
		if(brandingVars == null){			
			brandingVars = new HashMap<String, Map<String, Object>>();
			try {
				CommonDB db = CommonDB.getDB();
				BrandingManager manager = new BrandingManager();
				List<BrandingVariable> variables = manager.getVariables(db,"r7");
				for (BrandingVariable variable : variables) {
					String varId = variable.getId();
					brandingVars.put(varId, variable.toMap());
				}
			} catch (Exception e) {
				log.error("Error in processing Environment variables." + e.getMessage(), e);
			} finally {	
				// Releases the database obtained above on both success and failure.
				CommonDB.freeDB();
			}
		}
		return brandingVars;
	}
}
