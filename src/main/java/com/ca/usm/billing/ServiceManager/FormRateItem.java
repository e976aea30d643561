/*
 * Rate item of type code 13 whose record value text_1 names a form file; it exports and imports
 * that value after the base fields and, on subscribe, marks the subscription details with type 4
 * and copies the same text into them. Static helpers read the billing database. getFormRateItem
 * builds a standalone instance from the usm_rate_definition row for an item id and attaches that
 * form's elements for one subscription detail. getFormRateItemValues returns a name-to-value map
 * of stored form elements. isFormRateItem tells whether an item id has a definition of type 13 or
 * 14.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormRateItem extends RateItem {
	
	
	private static final Log log = LogFactory.getLog(FormRateItem.class);
	
	 /**
	  * The IDs, file name, form name and elements are plain Java fields, not record values set
	  * through put, so export, import and subscribe never see them; getFormRateItem is what fills
	  * them.
	  */
	 private int rateItemID;
	 
	 private int rateplanID;
	 
	 private int offeringID ;
	 
	 private int subscriptionDetailID;
	 
	 private String fileName = null; 
	 private String formName = null; 
	 private Vector<?> formElements = null;  
	 
	public FormRateItem() {
		super(13);
	}
		
    /**
     * Adds text_1 after the base export fields; getExportValues appends getFormFileName at the
     * matching last position.
     */
    @Override
    public Vector<String> getExportFields() {
        Vector<String> fields = super.getExportFields();
        fields.addElement("text_1");
        return fields;
    }

    @Override
    public Vector<Object> getExportValues() throws Exception {
        Vector<Object> values = super.getExportValues();
        values.addElement(getFormFileName());
        return values;
    }

    @Override
    public void importData(Properties data) throws Exception {
        super.importData(data);
        setFormFileName(data.getProperty("text_1"));
    }
    
    /**
     * Stores the value under record key text_1, the same key that getFormFileName, export and
     * importData use.
     */
    public void setFormFileName (String fileValue){
    	put ("text_1",fileValue);
    }
    
    public String getFormFileName(){
    	return getString("text_1");
    }

    public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFormName() {
		return formName;
	}

	/**
	 * Names longer than 50 characters are cut to 47 characters plus "...", exactly 50 in all, so a
	 * 60-character name becomes 50; null and shorter names are kept unchanged.
	 */
	public void setFormName(String formName) {
		if(null != formName && formName.length()  > 50)
			formName = formName.substring(0,47)+"...";
		this.formName = formName;
	}

	public int getOfferingID() {
		return offeringID;
	}

	public void setOfferingID(int offeringID) {
		this.offeringID = offeringID;
		 log.debug("getName value Pair() offeringID"+offeringID);
	}

	public int getRateItemID() {
		return rateItemID;
	}

	public void setRateItemID(int rateItemID) {
		 this.rateItemID = rateItemID;
		 log.debug("getName value Pair() rateItemID"+rateItemID);
	}

	public int getRateplanID() {
		return rateplanID;
	}

	public void setRateplanID(int rateplanID) {
		this.rateplanID = rateplanID;
	}

	public int getSubscriptionDetailID() {
		return subscriptionDetailID;
	}

	public void setSubscriptionDetailID(int subscriptionDetailID) {
		this.subscriptionDetailID = subscriptionDetailID;
	}

	/**
	 * Runs the base subscribe first and returns false if it refuses; only then are the details
	 * marked with type 4 and given the form file name in text1.
	 */
	@Override
    public boolean subscribe(
    	ISubscriptionInfo info) throws Exception {
    	
        if (!super.subscribe(info)) {
            return false;
        }
        log.debug("Subscribing to form rate item...");
        SubscriptionDetails sd = info.getSubscriptionDetails();
        sd.setSubscriptionType(4);
        sd.setText1(getFormFileName());

        return true;
    }
    
    /**
     * Returns null when the query finds no rows or when any exception occurs; otherwise each value
     * is cut at its first pipe, so "red|2" is stored as "red".
     */
    public static Hashtable<?, ?> getFormRateItemValues(int subscriptionDetailID) {
        IDataSource db = null;
        Iterator<?> iter = null;
        Hashtable<String, String> hash = new Hashtable<String, String>();
        
        try {
            db = BillingManager.getBillingDB("");
            String query = "select form_elem_name, form_elem_value from usm_request_item_form where subscription_detail_id = " + subscriptionDetailID;
            iter = db.executeQuery(query);
            if (db.getCount() == 0) {
            	return null;
            }
            db.commit();
            db = null;
            while (iter.hasNext()) {
                DBObject obj = (DBObject)iter.next();
                String name = obj.getString("name");
                String value = obj.getString("value");
                // keep only the part before the first pipe
                int valuePipeIdx = value.indexOf("|");
                if ( valuePipeIdx != -1){
                	value = value.substring(0, valuePipeIdx);
                }
                	
                // Hashtable rejects null keys and values, so a row with a null name or value
                // throws, and the catch then discards the whole map.
                hash.put(name, value);
            }
        } catch (Exception ex) {
            hash = null;
        }
        return hash;    
    }   
    
    /**
     * Runs IS_FORM_RATE_ITEM_QRY with the id and returns true if any definition row exists; types
     * 13 and 14 are the codes the FormRateItem and NewFormRateItem constructors pass to RateItem.
     */
    public boolean isFormRateItem(int item_id) {
    	
    	try{
	    	IDataSource db = null;
	    	
	    	db = BillingManager.getBillingDB("");
	    	db.executeQuery(IS_FORM_RATE_ITEM_QRY,item_id);
	    	if (db.getCount() != 0  ){
	    		return true; 
	    	}
	    	else{
	    		log.debug(" Rate Item is Not Form Rate Item ");
	    		return false;
	    	}
    	}
    	catch(Exception e){
    		
    		return true;
    	}
    	
        
    }
    
    private static final String IS_FORM_RATE_ITEM_QRY = "select * from usm_rate_definition where item_id = ? and item_type in (13,14)" ; 
    		
    /**
     * Reads only the first usm_rate_definition row for item_id, copying item_id, item_text and
     * text_1 into the rate item ID, form name and file name fields, then loads form elements for
     * the given subscription detail.
     */
    public static FormRateItem getFormRateItem (int item_id,int subscriptionDetailID) throws Exception {
        
    	IDataSource db = null;
    	
    	db = BillingManager.getBillingDB("");
    	FormRateItem formObj = new FormRateItem();
    	
    	String query = "item_id = "+item_id;
        Iterator<?> itrformDetails = db.queryObjects ("usm_rate_definition",query );
        
    	DBObject dbObj = null;
        String itemid = null;
        String itemLabel = null;
        String filename = "";
        try{
        	// With no matching row, the fields stay unset and filename stays empty, and that empty
        	// name is still passed to the FormElement lookup.
        	if (itrformDetails.hasNext ()) {
        		dbObj = (DBObject) itrformDetails.next ();
        		itemid = Integer.toString(dbObj.getInteger("item_id"));
        		itemLabel = dbObj.getString("item_text");
        		filename = dbObj.getString("text_1");
        		
        		if (filename != null){
        			formObj.setFileName(filename);
        		}
        		if (itemid != null){
        			formObj.setRateItemID(Integer.valueOf(itemid));
        		}
        		if (itemLabel != null){
        			formObj.setFormName(itemLabel);
        		}
        	}
        	log.debug(" filename"+ filename);
        	formObj.setFormElements(FormElement.getFormRateItemValues (subscriptionDetailID,filename));
        }
        catch(Exception ex){
        	log.error("Exception in  getFormRateItem"+ex);
        }
        db.commit();
        db = null;  
        return formObj;
    }


	public void setFormElements(Vector<?> formElements) {
		this.formElements = formElements;
	}
	
	public Vector<?> getFormelements() {
		return formElements;
	}

}
