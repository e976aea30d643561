/*
 * Reads, writes and copies per-locale translated strings for catalog objects, sending each
 * attribute to one of two DAOs: attributes listed in LocalizationConstants.nTextAttributes go to
 * the ntext DAO, all others to the plain one. Reads for object table 1 merge the results of both
 * DAOs. Saving parses a properties-style payload and, for each locale key, inserts, updates or
 * deletes one row, then bumps the last-modified date of the related offerings and fires a MODIFIED
 * event for them. The DAOs and the validator are set only by the IDataSource constructor.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.LocalizationNTextValue;
import com.ca.usm.domain.catalog.model.LocalizationValue;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalizationService {

	LocalizationValue.Dao l10nDao = null;
	LocalizationNTextValue.Dao l10nNTextDao = null;
	LocalizationValidator l10nValidator = null;
	private static final Log log = LogFactory.getLog(LocalizationService.class);
	/**
	 * Leaves both DAOs and the validator null, so any later call that reaches one of them throws
	 * NullPointerException.
	 */
	public LocalizationService() {
		
	}		
	public LocalizationService(IDataSource db) {
		buildDao(db);
		l10nValidator = new LocalizationValidator();
	}
	
	public List<LocalizationValue> getL10nStringsByObjectAndLocale(int objectTableId, String objectId, 
			String languageCode) throws Exception {
		l10nValidator.validate(objectTableId, objectId);
		l10nValidator.validateLanguageCode(languageCode);
		l10nValidator.validateObject(objectTableId, objectId);
		
		List<LocalizationValue> l10nValues = null;
		// An empty language code falls back to every locale of the object, which also includes the
		// ntext rows when the table id is 1.
		if (Util.isEmpty(languageCode)) {
			l10nValues = getL10nStringsByObject(objectTableId, objectId);
		}
		else {
			l10nValues = l10nDao.getL10nValuesByObjectAndLocale(objectTableId, objectId, languageCode);
			
			// object table 1 (service) also has ntext attributes
			if (objectTableId == 1) {
				// Appends to the list the DAO returned, so that list must be modifiable.
				l10nValues.addAll(l10nNTextDao.getL10nValuesByObjectAndLocale(objectTableId, objectId, languageCode));
			}
		}
		return l10nValues;	
	}
	
	/**
	 * Unlike the locale variant, this method runs no validation of its own.
	 */
	public List<LocalizationValue> getL10nStringsByObject(int objectTableId, String objectId) throws Exception {
		List<LocalizationValue> l10nValues = null;
		
		l10nValues = l10nDao.getL10nValuesByObject(objectTableId, objectId);
		if (objectTableId == 1) {
			l10nValues.addAll(l10nNTextDao.getL10nValuesByObject(objectTableId, objectId));
		}
				
		return l10nValues;
	}
	
	
	public List<LocalizationValue> getL10nStringsByObjectAttribute(int objectTableId, String objectId, 
			String attributeName) throws Exception {
		l10nValidator.validate(objectTableId, objectId, attributeName);
		
		List<LocalizationValue> l10nValues = null;
		// The DAO is chosen by attribute name alone, whatever the table id.
		if (isNTextAttribute(attributeName)) {
			l10nValues = l10nNTextDao.getL10nValuesByObjectAttribute(objectTableId, objectId, attributeName);
		}
		else {
			l10nValues = l10nDao.getL10nValuesByObjectAttribute(objectTableId, objectId, attributeName);
		}		
				
		return l10nValues;	
	}

	public void saveL10nStrings(int objectTableId, String objectId, String attributeName, 
			String newL10nStrings) throws Exception {
		
		l10nValidator.validate(objectTableId, objectId, attributeName, newL10nStrings);
		
		// Validation runs first, so a bad object still fails even when there is nothing to save.
		if (Util.isEmpty(newL10nStrings)) {
			return;
		}
		
		CADate now = new CADate(CADate.GMT);
		// Existing rows are read once, before the loop, so every locale in the payload is checked
		// against the state before this save.
		List<LocalizationValue> l10nValues = getL10nStringsByObjectAttribute(objectTableId, objectId, attributeName);
		
		List<String> l10nCodes = getL10nCodes(l10nValues);
		Properties l10NValues = Util.convertStringDataToProperties(newL10nStrings);
		Set<Object> newL10nCodes = l10NValues.keySet();
		String localeCode;
		String l10nValue;
		for (Object newL10nCode : newL10nCodes) {			
			l10nValue = "";
			// Each property value is a Vector. Only its first element is used, and a missing or
			// empty vector leaves the value as "". For example, "fr" with no value when a French
			// row already exists ends in a delete.
			Vector<?> valuesVector = (Vector<?>) l10NValues.get(newL10nCode);
			if (valuesVector != null && valuesVector.size() > 0) {
				l10nValue = String.valueOf(valuesVector.get(0));
				// Stored values are decoded with Util.caDecodeUserData, so callers pass them
				// encoded.
				l10nValue = Util.caDecodeUserData(l10nValue);
			}		
			localeCode = String.valueOf(newL10nCode);
			if (isNTextAttribute(attributeName)) {
				saveL10nNTextString(objectTableId, objectId, attributeName, now,
						l10nCodes, newL10nCode, l10nValue, localeCode);				
			}
			else {
				saveL10nString(objectTableId, objectId, attributeName, now, l10nCodes,
						newL10nCode, l10nValue, localeCode);
			}			
		}
	}
	
	
	public void copyL10nStrings(String fromObjId, String toObjId, String attributeType, int objTblId) throws Exception {
		
		// The whole copy is skipped while the static isL10nEnabled flag is false.
		if(LocalizationSQLQueries.isL10nEnabled ){
			CADate now = new CADate(CADate.GMT);
			
			if (Util.isEmpty(fromObjId) || Util.isEmpty(toObjId)) {
				throw new Exception("Invalid object id");
			}			
			// attribute type "4" is stored in the ntext table
			if (!Util.isEmpty(attributeType)  && attributeType.equals("4")) {
				l10nNTextDao.copyL10nValues(fromObjId, toObjId, now, now, objTblId);		
			}
			else if (!Util.isEmpty(fromObjId) && !fromObjId.equalsIgnoreCase("-1") && !Util.isEmpty(toObjId) && !toObjId.equalsIgnoreCase("-1")){
				l10nDao.copyL10nValues(fromObjId, toObjId, now, now, objTblId);		
			}
		}
	}


	private void saveL10nNTextString(int objectTableId, String objectId,
			String attributeName, CADate now, List<String> l10nCodes,
			Object newL10nCode, String l10nValue, String localeCode) {
		// The payload key is compared with the locale codes of the existing rows. A match with an
		// empty value deletes the row, a match with a value updates it, and no match inserts a new
		// row.
		if (l10nCodes.contains(newL10nCode)) {
			if (Util.isEmpty(l10nValue)) {						
				l10nNTextDao.deleteL10nValue(localeCode, objectTableId, 
						objectId, attributeName);	
			}
			else {
				l10nNTextDao.updateL10nValue(l10nValue, now, localeCode, objectTableId, 
						objectId, attributeName);				
			}					
		}
		else {
			l10nNTextDao.insertL10nValue(objectTableId, objectId, localeCode, 
					attributeName, l10nValue, now, now);
		}
		// Runs once per locale, so a payload with three locales bumps the date and fires events
		// three times.
		updateServiceModifiedDate(objectTableId, objectId);
	}


	private void saveL10nString(int objectTableId, String objectId,
			String attributeName, CADate now, List<String> l10nCodes,
			Object newL10nCode, String l10nValue, String localeCode) {
		// Same decision as the ntext variant, applied to the plain localization DAO.
		if (l10nCodes.contains(newL10nCode)) {
			if (Util.isEmpty(l10nValue)) {						
				l10nDao.deleteL10nValue(localeCode, objectTableId, 
						objectId, attributeName);	
			}
			else {
				l10nDao.updateL10nValue(l10nValue, now, localeCode, objectTableId, 
						objectId, attributeName);				
			}					
		}
		else {
			l10nDao.insertL10nValue(objectTableId, objectId, localeCode, 
					attributeName, l10nValue, now, now);
		}
		updateServiceModifiedDate(objectTableId, objectId);
	}

	/**
	 * Rows of ntext attributes are cast to LocalizationNTextValue, so those rows must be instances
	 * of it or a ClassCastException follows.
	 */
	private List<String> getL10nCodes(List<LocalizationValue> l10nValues) {
		List<String> l10nCodes = new ArrayList<String>();
		
		if (l10nValues != null) {
			for (LocalizationValue l10nVal: l10nValues) {
				if (isNTextAttribute(l10nVal.getAttributeName())) {
					LocalizationNTextValue l10nNtextVal = (LocalizationNTextValue) l10nVal;
					l10nCodes.add(l10nNtextVal.getLocaleCode());
				}
				else {
					l10nCodes.add(l10nVal.getLocaleCode());
				}
			}
		}
		return l10nCodes;
	}

	/**
	 * Fills only fields that are still null.
	 */
	private void buildDao(IDataSource db) 
	{
		if ((this.l10nDao == null)) {
			this.l10nDao = db.buildDao(LocalizationValue.Dao.class);
		}
		if ((this.l10nNTextDao == null)) {
			this.l10nNTextDao = db.buildDao(LocalizationNTextValue.Dao.class);
		}
	}

	private boolean isNTextAttribute(String attributeName) {
		// Builds a list on each call and scans it, so the cost grows with the number of ntext
		// attributes.
		return Arrays.asList(LocalizationConstants.nTextAttributes).
			contains(attributeName);
	}
	
	/**
	 * The object is validated once here. Each map entry then goes through the full per-attribute
	 * save, in the map's key order.
	 */
	public void saveL10nStrings(int objectType, String objectId, Map<String, String> translationsMap) throws Exception {
		l10nValidator.validate(objectType, objectId);	
		l10nValidator.validateObject(objectType, objectId);	
		
		Set <String> attributeNames = translationsMap.keySet();
		for (String attributeName : attributeNames) {
			String translations = translationsMap.get(attributeName);	
			saveL10nStrings(objectType, objectId, attributeName, translations);
		}		
	}
	private void updateServiceModifiedDate(int objectType, String objectId){
		try{
			// Type 1 is the offering itself. Types 2 and 3 look up the associated offerings
			// through ServiceOfferingHelper and update each one. Any other type does nothing.
			switch(objectType){
			case 1 :
				// The date is updated before the emptiness check, which guards only the event.
				updateServiceModifiedDate(objectId);
				if(objectId != null && !objectId.isEmpty())
					sendEvents(Integer.parseInt(objectId));
			break;
			
			
			case 2 :
				// A non-numeric objectId throws NumberFormatException, which the catch below only
				// logs.
				List<String> serviceIds = ServiceOfferingHelper.getAssociatedOfferingIds(Integer.parseInt(objectId));
				for(String serviceId : serviceIds){
					updateServiceModifiedDate(serviceId);
					if(serviceId != null && !serviceId.isEmpty())
						sendEvents(Integer.parseInt(serviceId));
				}
			break;
			
			case 3 :
				List<String> serviceIds1 =  ServiceOfferingHelper.getAssociatedOfferingIdsBySOE(Integer.parseInt(objectId));
				for(String serviceId : serviceIds1){
					updateServiceModifiedDate(serviceId);
					if(serviceId != null && !serviceId.isEmpty())
						sendEvents(Integer.parseInt(serviceId));
				}
			break;
			}
		}catch(Exception e){
			// Failures are logged and swallowed, so a save never fails because of this
			// bookkeeping.
			log.error("There is an error while updating last modified date for Service");
			e.printStackTrace();
		}
	}
	private void updateServiceModifiedDate(String serviceId) {
		Offerings service = ServiceOfferingHelper.getOffering(serviceId);
		if(service != null)
			service.updateDateLastModified();
	}
	/**
	 * An id of 0 sends nothing. Otherwise a MODIFIED event is fired on a usm_offering DBObject
	 * keyed by offering_id.
	 */
	private void sendEvents(int offeringID) throws Exception {

		CommonDB commonDB = null;
		if (offeringID == 0)
			return;
		try {
			commonDB = CommonDB.getDB();
	
			String[] keys = { "id" };
			DBObject dbObject = new DBObject("usm_offering");
			dbObject.put("offering_id", offeringID);
			dbObject.setPrimaryKeys(keys);
			String eventType = "MODIFIED";
			commonDB.fireEvent(dbObject, eventType);
		} catch (Exception e) {

			// The error is logged and the method returns normally despite its throws clause. The
			// finally block still commits.
			log.error("Exception occurred while sending event during option group deletions", e);
			return;

		} finally {
			if (commonDB != null) {
				commonDB.commit();
			}
		}
	}
}
