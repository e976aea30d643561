/*
 * Reservation rate item that keeps four extra text values (operation, system, ready status and
 * failure status) in the generic text_1, text_3, text_4 and text_5 fields. getExportFields,
 * getExportValues and importData each extend the parent's behaviour with the same four columns.
 * The field names and values must be added in matching order, so all three overrides have to
 * change together.
 */
package com.ca.usm.billing.ServiceManager;

import java.util.Properties;
import java.util.Vector;

/**
 * {@inheritDoc}
 * <p>
 * Rate Item for Service Manager reservations.
 *
 */
public class ReservationRateItem extends RateItem {

	private static final long serialVersionUID = 1L;
	
	//***************** Constructor
	
	public ReservationRateItem(){
		super(15);
	}
	
	@Override
	public Vector<String> getExportFields() {
		Vector<String> v = super.getExportFields();

		// These names go after the parent's field list. Their order must match the order in which
		// getExportValues appends values.
		v.addElement("text_3");
		v.addElement("text_1");
		v.addElement("text_4");
		v.addElement("text_5");
		
		return v;
	}

	@Override
	public Vector<Object> getExportValues() throws Exception {
		Vector<Object> v = super.getExportValues();

		// The values follow the same order as the names in getExportFields, so each value pairs
		// with the name at the same index.
		v.addElement(getReservationOperation());
		v.addElement(getReservationSystem());
		v.addElement(getReservationReadyStatus());
		v.addElement(getReservationFailureStatus());

		return v;	
	}

	@Override
	public void importData(Properties data) throws Exception {
		super.importData(data);

		// Properties.getProperty returns null for an absent key, so a column missing from the data
		// stores null in that field.
		setReservationOperation(data.getProperty("text_3"));
		setReservationSystem(data.getProperty("text_1"));
		setReservationReadyStatus(data.getProperty("text_4"));
		setReservationFailureStatus(data.getProperty("text_5"));
		
		
	}

		
	
	/****************GETTER/SETTER methods ****************/
	
	public void setReservationOperation(String textValue){
		put("text_3", textValue);
	}

	public String getReservationOperation(){
		return getString("text_3");
	}
	
	public void setReservationSystem(String reservationSystem){
		put("text_1", reservationSystem);
	}
	
	public String getReservationSystem(){
		return getString("text_1");
	}
	
	public String getReservationReadyStatus(){
		return getString("text_4");
	}
	public String getReservationFailureStatus() {
		return getString("text_5");
	}
	public void setReservationReadyStatus(String textValue){
		put("text_4", textValue);
	}
	public void setReservationFailureStatus(String textValue){
		put("text_5", textValue);
	}
	

}
