package com.ca.usm.producer.branding;

import com.ca.usm.datasource.DBObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of usm_branding_variable. The key is variable id plus template id, so one variable id
 * can exist under several templates.
 */
public class BrandingVariable extends DBObject {

   private static final long serialVersionUID = 1L;

   public enum BrandingTemplateType { PASS1_PATH, PASS2_PATH, INLINE }

   /**
    * Creates a new instance of <code>BrandingVariable</code>
    * 
    */
   public BrandingVariable() {
      super("usm_branding_variable");
   }

   /* (non-Javadoc)
    * @see com.ca.usm.datasource.DBObject#getPrimaryKeys()
    */
   @Override
   public String[] getPrimaryKeys() {
      return new String[] { "variable_id", "branding_template_id" };
   }
   
   /**
    * Get the branding variable ID.
    *
    * @return  Variable ID
    */
   public String getId()
   {
      return getString("variable_id");
   }

   /**
    * Get the branding template ID for this branding variable.
    *
    * @return  Branding template ID
    */
   public String getBrandingTemplateId()
   {
      return getString("branding_template_id");
   }
   
      
   /**
    * @return
    * 	The type of the branding template
    * @see BrandingTemplateType
    */
   public BrandingTemplateType getBrandingTemplateType()
   {
      // valueOf throws IllegalArgumentException when the stored type is not PASS1_PATH, PASS2_PATH
      // or INLINE. toMap and toString then fail too.
      return BrandingTemplateType.valueOf(getString("type"));
   }

   /**
    * Get the value associated with this variable.
    *
    * @return  Branding variable value
    */
   public String getValue()
   {
      return getString("value", null);
      
   }
   
	/**
	 * Method to return map for this branding variable.
	 *    
	 * @return Return value.
	 */
	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The record name "icvariable" sits under the empty-string key, beside the ic-prefixed
		// fields.
		map.put("", "icvariable");
		map.put("icvariableid", getId());
		map.put("ictype", getBrandingTemplateType().toString());
		map.put("icvalue", getValue());
		return map;
	}
	 
	/* (non-Javadoc)
	* @see java.lang.Object#toString()
	*/
	@Override
	public String toString() {
		return "BrandingVariable [getBrandingTemplateId()="
		+ getBrandingTemplateId() + ", getBrandingTemplateType()="
		+ getBrandingTemplateType() + ", getValue()=" + getValue()
		+ ", getVariableId()=" + getId() + "]";
	}   

}
