/*
 * Rate item of type code 14 that links to a form by id in record key text_1, with a form name in
 * text_2, hidden and disabled expressions in text_3 and text_4, a reservation id field in text_5
 * and an integer reservation association in enum_1. Export and import map these keys. Subscribe
 * marks the subscription details with type 5 and the form id. Two query helpers collect the form
 * ids in use by active requests and by active type-14 definitions.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class NewFormRateItem extends RateItem {
	/**
	 * SQL for retrieving the form IDs used by active subscription details of active requests
	 */
	private static final String FORMS_ASSOCIATED_WITH_REQUESTS_SQL = "select distinct d.text_1 from usm_subscription_detail d left outer join usm_request r on d.request_id = r.request_id where d.subscription_type=5 and d.status != 0 and r.status != 0";

	public NewFormRateItem () {
		super (14);
	}
	
    /**
     * The added keys follow the base fields in this order, with text_5 placed before text_3 and
     * text_4.
     */
    @Override
    public Vector<String> getExportFields() {
        Vector<String> fields = super.getExportFields();
        fields.addElement("text_1");
        fields.addElement("text_2");
        fields.addElement("text_5");
        fields.addElement("text_3");
        fields.addElement("text_4");
        fields.addElement("enum_1");
        return fields;
    }

    @Override
    public Vector<Object> getExportValues() throws Exception {
        Vector<Object> values = super.getExportValues();
        values.addElement(getFormId());
        values.addElement(getFormName());
        values.addElement(getReservationIdField());
        values.addElement(getHiddenExpression());
        values.addElement(getDisabledExpression());
        return values;
    }

    public Long getFormId ()
    {
        return getLong ("text_1");
    }

    public Long getFormName ()
    {
        return getLong ("text_2");
    }

    public String getReservationIdField ()
    {
        return getString ("text_5");
    }

    public String getHiddenExpression ()
    {
        return getString ("text_3");
    }

    public String getDisabledExpression ()
    {
        return getString ("text_4");
    }

    public void setFormId (String textValue)
    {
        put ("text_1",textValue);
    }
    
    public void setAssociateToReservation (int textValue)
    {
        put ("enum_1",textValue);
    }
    
    public int getAssociateToReservation ()
    {
        return getInteger ("enum_1");
    }
    
    /**
     * As in FormRateItem, names longer than 50 characters become 47 characters plus "...", 50 in
     * all; null is stored as given.
     */
    public void setFormName (String textValue)
    {
    	if(null != textValue && textValue.length() > 50)
            textValue = textValue.substring(0,47)+"...";
    	put ("text_2",textValue);
    }
    
    public void setReservationIdField (String textValue)
    {
    	put ("text_5",textValue);
    }

    public void setHiddenExpression (String textValue)
    {
    	put ("text_3",textValue);
    }

    public void setDisabledExpression (String textValue)
    {
    	put ("text_4",textValue);
    }

    /**
     * True only when the RateItem category is 4 and its category class is 10.
     */
    public boolean isCASSRMAssociatedForm () {
    	return getCategory() == 4 && getCategoryClass() == 10;
    }

    /**
     * After the base subscribe accepts, sets type 5, which getRequestedFormSet filters on;
     * getFormId().toString() throws NullPointerException if getFormId returns null.
     */
    @Override
    public boolean subscribe(ISubscriptionInfo info) throws Exception {

        if (!super.subscribe(info)) {
            return false;
        }
        SubscriptionDetails sd = info.getSubscriptionDetails();
        sd.setSubscriptionType(5);
        sd.setText1(getFormId().toString());
        return true;
    }

    /*
     * Get the list of IDs of requested forms
     */
    public Set<Long> getRequestedFormSet(){
    	String sqlQry;
    	Iterator<?> sqlItr;
    	IDataSource db;
    	IDataObject obj;
    	String formId;

    	Set<Long> requestedFormsSet = new HashSet<Long>();
    	
    	// Counts only type-5 details with non-zero status whose request also has non-zero status;
    	// the r.status condition drops details whose left join found no request row.
    	sqlQry = FORMS_ASSOCIATED_WITH_REQUESTS_SQL;
    	
		try {
			db = BillingDB.getBillingDB();
	    	sqlItr = db.executeQuery(sqlQry);
	    	while(sqlItr.hasNext()){
		        obj = (IDataObject) sqlItr.next();
		        formId = (String) obj.get("text_1");
		        // Blank ids are skipped; a non-numeric id makes parseLong throw, the catch ends
		        // the loop, and the ids gathered so far are returned.
		        if( null != formId && formId.trim().length() > 0 ) {
		         requestedFormsSet.add(Long.parseLong(formId));
		        }
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return requestedFormsSet;
    }

    
    public Set<Long> getSOGFormSet(){
    	String sqlQry;
    	Iterator<?> sqlItr;
    	IDataSource db;
    	IDataObject obj;
    	String formId;

    	Set<Long> SOGFormsSet = new HashSet<Long>();

    	// Takes distinct text_1 values of type-14 definitions with status 1; parsing and error
    	// handling work as in getRequestedFormSet.
    	sqlQry = "select distinct text_1 from usm_rate_definition where item_type = 14 and status = 1";
    	
		try{ 
	    	db = BillingDB.getBillingDB();
	    	sqlItr = db.executeQuery(sqlQry);
	    	while(sqlItr.hasNext()){
		        obj = (IDataObject) sqlItr.next();
		        formId = (String) obj.get("text_1");
		        if( null != formId && formId.trim().length() > 0 ) {
		         SOGFormsSet.add(Long.parseLong(formId));
		        }
	    	}
		} catch (Exception e){
			e.printStackTrace();
		}
    	
    	return SOGFormsSet;
    }
    
    @Override
    public void importData(Properties data) throws Exception {
        super.importData(data);
        setFormId(data.getProperty("text_1"));
        setFormName(data.getProperty("text_2"));
        setReservationIdField(data.getProperty("text_5"));
        setHiddenExpression(data.getProperty("text_3"));
        setDisabledExpression(data.getProperty("text_4"));
        // enum_1 is parsed only when Util.isEmpty reports the property non-empty; a non-numeric
        // value throws NumberFormatException out of importData after the other properties have
        // already been set.
        if(!Util.isEmpty(data.getProperty("enum_1"))){
        	setAssociateToReservation(Integer.parseInt(data.getProperty("enum_1")));
        }
    }
}
