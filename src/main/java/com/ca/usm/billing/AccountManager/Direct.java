/*
 * Adds institution and routing numbers to the base payment method, storing them under the generic
 * keys text_1 and text_2 through the inherited put and getString. It also extends the base export
 * and import so the two values travel under the names pm_institution_id and pm_routing_number.
 */
package com.ca.usm.billing.AccountManager;

import java.util.Properties;
import java.util.Vector;

/**
 * <p>The Direct Class is implemented for the manipulating the CPaymentMethod class object.</p>
 */
public class Direct extends CPaymentMethod {

	/**
	 * <p>This constructor is package private.</p>
	 */
    Direct() {
    	m_instNumber = null;
    	m_routingNumber = null;
    }
    
    String m_instNumber;
    String m_routingNumber;

    public Vector<String> getExportFields() {
    	Vector<String> v = super.getExportFields();
    	v.addElement("pm_institution_id");
    	v.addElement("pm_routing_number");
    	return v;
    }
    
    /**
     * Values are appended in the same order as the names in getExportFields, so each value lines
     * up with its field name by position.
     */
    public Vector<String> getExportValues() throws Exception {
		Vector<String> v = super.getExportValues();
		v.addElement(getInstNumber());
		v.addElement(getRoutingNumber());
		return v;
    }
    
    public void importData( Properties props ) throws Exception {
    	super.importData(props);
    	this.setInstNumber(props.getProperty("pm_institution_id"));
    	this.setRoutingNumber(props.getProperty("pm_routing_number"));
    }
    
    public void setInstNumber(String istnum) {
    	this.put("text_1",istnum);
    }
    public String getInstNumber() {
    	return this.getString("text_1");
    }
    public void setRoutingNumber(String routing) {
    	this.put("text_2",routing);
    }
    public String getRoutingNumber() {
    	return this.getString("text_2");
    }
    

}
