package com.ca.usm.billing.ServiceManager;

import java.util.Properties;
import java.util.Vector;

/** The textRateItem class represents a text portion of a Text Control. 
 * The instances of this class represents actual text control values that 
 * will be part of a Subscription Offering.
 */
  
public class TextRateItem extends AssociatingRateItem {
	public static final String TEXT_VALUE = "text_value";
	/**
	 * The text value starts as "" rather than null, so export writes an empty string.
	 */
	public TextRateItem() {
		super(0);
		setTextValue("");
	}
	@Override
	public Vector<String> getExportFields() {
		// TEXT_VALUE is appended last in both fields and values, keeping the two vectors aligned
		// by position.
		Vector<String> fields = super.getExportFields();				
		fields.addElement(TEXT_VALUE);		
		return fields;	
	}
	
	@Override
	public Vector<Object> getExportValues() throws Exception {
		Vector<Object> values = super.getExportValues();			
		values.addElement(getTextValue());
		return values;	
	}
	
	@Override
	public void importData(Properties data)  throws Exception  {
		super.importData(data);
		// A missing property imports as "".
		setTextValue(data.getProperty(TEXT_VALUE,""));
	}	
	
	public void setTextValue(String textValue) {			
		put("text_1", textValue);
	}
	
	public String getTextValue() {
		return getString("text_1");			
	} 

	/**
	 * The tier value is the text itself.
	 */
	@Override
	public Object getTierValue(ISubscriptionInfo i_subInfo) {
		return getTextValue();
	}

}
