/*
 * Holds one service offering as a value object built in two steps through the nested builder. The
 * builder's constructor takes the sixteen core fields; chained setters add options, option groups,
 * feature fields and the source. build then passes the builder to the constructor, which copies
 * every value into final fields. The message listener turns the object into JSON with Gson, which
 * reads fields directly, so each field name becomes a JSON key. toString gives a multi-line text
 * dump.
 */
package com.ca.usm.integration.servicepoint.ebl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * The object travels inside a Serializable event over an ObjectMessage, so every field's runtime
 * value, including the maps and array elements, must be serializable as well.
 */
public class EBLServiceOfferingObject implements Serializable {
  
    public final static String OFFERINGS= "service_offering";

    /**
     * Field names are the JSON keys Gson writes, so renaming a field changes the document sent on;
     * Gson leaves out null fields by default, so unset optional fields vanish from the JSON.
     */
    private final String id;
    private final String offering_status;
    private final String offering_date_available;
    private final String offering_date_unavailable;
    private final String offering_date_cancelled;
    private final String is_leaf;
    private final String image_file;
    private final String domain;
    private final String path;
    private final String mobile_enabled;
    private final String parent_id;
    private final String sort_order_type;
    private final String sort_order_no;
    private final String sort_order;
    /**
     * Final stops reassignment only: maps and arrays are kept by reference, and changes made to
     * them through any holder show up in this object.
     */
    private final Map<String, String> def;
    /**
     * The listener replaces every occurrence of the text locale_name in the JSON with the locale
     * code, so this map's key in the output becomes that code.
     */
    private final Map<String, String> locale_name;
    private final String featured_in_offering_id;
    private final String feature_type;
    private final String feature_sort_order_type;
    private final String feature_sort_order;
    private final Options[] options;
    private final OptionGroups[] option_groups;
    /**
     * Has no getter and is left out of toString, yet Gson still writes it because it reads fields,
     * not getters.
     */
    private final String ctg_source;
    
    /**
     * Each value is taken from the builder by reference; any optional setter never called leaves
     * its field null.
     */
    public EBLServiceOfferingObject(EBLServiceOfferingObjectBuilder builder){
        this.id = builder.id;
        this.offering_status = builder.offering_status;
        this.offering_date_available = builder.offering_date_available;
        this.offering_date_unavailable = builder.offering_date_unavailable;
        this.offering_date_cancelled = builder.offering_date_cancelled;
        this.is_leaf = builder.is_leaf;
        this.image_file = builder.image_file;
        this.domain = builder.domain;
        this.path = builder.path;
        this.mobile_enabled = builder.mobile_enabled;
        this.parent_id = builder.parent_id;
        this.sort_order_type = builder.sort_order_type;
        this.sort_order_no = builder.sort_order_no;
        this.sort_order = builder.sort_order;
        this.def = builder.def;
        this.locale_name = builder.locale_name;
        this.options = builder.options;
        this.featured_in_offering_id = builder.featured_in_offering_id;
        this.feature_type = builder.feature_type;
        this.feature_sort_order_type = builder.feature_sort_order_type;
        this.feature_sort_order = builder.feature_sort_order;
        this.option_groups = builder.option_groups;
        this.ctg_source = builder.ctg_source;
    }
    
    /**
     * The fourteen final String fields are fixed by the constructor; the two maps have no setters
     * after it, while each of the seven optional fields has its own setter.
     */
    public static class EBLServiceOfferingObjectBuilder{
        
        private final String id;
        private final String offering_status;
        private final String offering_date_available;
        private final String offering_date_unavailable;
        private final String offering_date_cancelled;
        private final String is_leaf;
        private final String image_file;
        private final String domain;
        private final String path;
        private final String mobile_enabled;
        private final String parent_id;
        private final String sort_order_type;
        private final String sort_order_no;
        private final String sort_order;
        private  Map<String, String> def;
        private  Map<String, String> locale_name;
        private  String featured_in_offering_id;
        private  String feature_type;
        private  String feature_sort_order_type;
        private  String feature_sort_order;
        private Options[] options;
        private OptionGroups[] option_groups;
        private String ctg_source;
        
        /**
         * All parameters but the two maps are Strings, so swapping two positions, e.g.
         * sort_order_no with sort_order, compiles and silently mixes the fields; the order here
         * must match each caller.
         */
        public EBLServiceOfferingObjectBuilder(final String id, 
                                               final String offering_status,
                                               final String offering_date_available,
                                               final String offering_date_unavailable,
                                               final String offering_date_cancelled,
                                               final String is_leaf,
                                               final String image_file,
                                               final String domain,
                                               final String path,
                                               final String mobile_enabled,
                                               final String parent_id,
                                               final String sort_order_type,
                                               final String sort_order_no,
                                               final String sort_order,
                                               final Map<String, String> def,
                                               final Map<String, String> locale_name){
            this.id = id;
            this.offering_status =  offering_status;
            this.offering_date_available = offering_date_available;
            this.offering_date_unavailable = offering_date_unavailable;
            this.offering_date_cancelled = offering_date_cancelled;
            this.is_leaf = is_leaf;
            this.image_file = image_file;
            this.domain = domain;
            this.path =  path;
            this.mobile_enabled = mobile_enabled;
            this.parent_id = parent_id;
            this.sort_order_type = sort_order_type;
            this.sort_order_no = sort_order_no;
            this.sort_order = sort_order;
            this.def = def;
            this.locale_name = locale_name;
        }
 
        /**
         * Each setter returns the builder so calls chain, as in new
         * EBLServiceOfferingObjectBuilder(...).setOptions(o).setCtg_source(s).build(); a repeated
         * call keeps the last value.
         */
        public EBLServiceOfferingObjectBuilder setOptions(final Options[] options){
            // The caller's array is stored as is, so later edits to it reach any object built from
            // this builder.
            this.options = options;
            return this;
        }
        
        public EBLServiceOfferingObjectBuilder setOption_groups(final OptionGroups[] option_groups){
            this.option_groups = option_groups;
            return this;
        }

        public EBLServiceOfferingObjectBuilder setFeatured_in_offering_id(String featured_in_offering_id) {
            this.featured_in_offering_id = featured_in_offering_id;
            return this;
        }
        
        public EBLServiceOfferingObjectBuilder setFeature_type(String feature_type) {
            this.feature_type = feature_type;
            return this;
        }
        
        public EBLServiceOfferingObjectBuilder setFeature_sort_order_type(String feature_sort_order_type) {
            this.feature_sort_order_type = feature_sort_order_type;
            return this;
        }

        public EBLServiceOfferingObjectBuilder setFeature_sort_order(String feature_sort_order) {
            this.feature_sort_order = feature_sort_order;
            return this;
        }
        
        public EBLServiceOfferingObjectBuilder setCtg_source(String ctg_source) {
            this.ctg_source = ctg_source;
            return this;
        } 
        
        /**
         * May be called more than once; each call makes a new object sharing the same map and
         * array references.
         */
        public EBLServiceOfferingObject build() {
            return new EBLServiceOfferingObject(this);
        }
    }

    
    public String getId() {
        return id;
    }

    public String getOffering_status() {
        return offering_status;
    }

    public String getOffering_date_available() {
        return offering_date_available;
    }

    public String getOffering_date_unavailable() {
        return offering_date_unavailable;
    }

    public String getOffering_date_cancelled() {
        return offering_date_cancelled;
    }

    public String getIs_leaf() {
        return is_leaf;
    }

    public String getImage_file() {
        return image_file;
    }

    public String getDomain() {
        return domain;
    }

    public String getPath() {
        return path;
    }

    public String getMobile_enabled() {
        return mobile_enabled;
    }

    public String getParent_id() {
        return parent_id;
    }

    public String getSort_order_type() {
        return sort_order_type;
    }

    public String getSort_order_no() {
        return sort_order_no;
    }

    public String getSort_order() {
        return sort_order;
    }

    /**
     * Returns the stored map itself, so callers can change the object's contents through it.
     */
    public Map<String, String> getDef() {
        return def;
    }

    public Map<String, String> getLocale_name() {
        return locale_name;
    }
   
    public String getFeatured_in_offering_id() {
        return featured_in_offering_id;
    }

    public String getFeature_type() {
        return feature_type;
    }

    public String getFeature_sort_order_type() {
        return feature_sort_order_type;
    }

    public String getFeature_sort_order() {
        return feature_sort_order;
    }

    /**
     * Returns the stored array itself, so element writes by a caller change this object.
     */
    public Options[] getOptions() {
        return options;
    }

    public OptionGroups[] getOption_groups() {
        return option_groups;
    }

    @Override
    public String toString() {
        // Fields are printed in declaration order with the builder's optional fields after the
        // maps; ctg_source is not printed.
        final StringBuilder sb = new StringBuilder();
        sb.append("***** EBLServiceOffering *****\n");
        sb.append("id = " + this.getId() + "\n");
        sb.append("Offering_status = " + this.getOffering_status() + "\n");
        sb.append("Offering_date_available = " + this.getOffering_date_available() + "\n");
        sb.append("Offering_date_unavailable = " + this.getOffering_date_unavailable() + "\n");
        sb.append("Offering_date_cancelled = " + this.getOffering_date_cancelled() + "\n");
        sb.append("Is_leaf = " + this.getIs_leaf() + "\n");
        sb.append("Image_file = " + this.getImage_file() + "\n");
        sb.append("Domain = " + this.getDomain() + "\n");
        sb.append("Path = " + this.getPath() + "\n");
        sb.append("Mobile_enabled = " + this.getMobile_enabled() + "\n");
        sb.append("Parent_id = " + this.getParent_id() + "\n");
        sb.append("Sort_order_type = " + this.getSort_order_type() + "\n");
        sb.append("Sort_order_no = " + this.getSort_order_no() + "\n");
        sb.append("Sort_order = " + this.getSort_order() + "\n");
        // The labels differ from the JSON keys: def prints as DefOfferingInfo and locale_name as
        // LocaleSpecificOfferingInfo, each through its map's own toString.
        sb.append("DefOfferingInfo = " + this.getDef() + "\n");
        sb.append("LocaleSpecificOfferingInfo = " + this.getLocale_name() + "\n");
        sb.append("Featured_in_offering_id = " + this.getFeatured_in_offering_id() + "\n");
        sb.append("Feature_type = " + this.getFeature_type() + "\n");
        sb.append("Feature_sort_order_type = " + this.getFeature_sort_order_type() + "\n");
        sb.append("Feature_sort_order = " + this.getFeature_sort_order() + "\n");
        // Arrays.toString shows each element's own toString instead of the array identity, and
        // prints null for an unset array.
        sb.append("Options = " + Arrays.toString(this.getOptions()) + "\n");
        sb.append("OptionGroups = " + Arrays.toString(this.getOption_groups()) + "\n");
        sb.append("*****************************");
        return sb.toString();
    }

}
