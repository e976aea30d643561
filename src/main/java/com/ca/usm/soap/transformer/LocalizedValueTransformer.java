/*
 * Converts localization data between catalog values, SOAP LocalizedValue beans and the row vectors
 * used for export. Catalog values map one to one onto beans in list order. Incoming beans are
 * folded into one pipe-delimited string per property, and each locale code is validated on the
 * way. Object types map to numeric table IDs, and export rows follow the column order returned by
 * getL10nFields.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.domain.catalog.model.LocalizationValue;
import com.ca.usm.domain.catalog.service.LocalizationValidator;
import com.ca.usm.soap.axisInterfaces.L10nObjectType;
import com.ca.usm.soap.axisInterfaces.LocalizedValue;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The Class LocalizedValueTransformer.
 */
public class LocalizedValueTransformer {

    /** Delete all localized values flag */
    public static final boolean REMOVE_TRANSLATIONS = true;

    /** Do not delete all localized values flag */
    public static final boolean DO_NOT_REMOVE_TRANSLATIONS = false;
    
    /**
     * Keeps the list order and length; an empty list gives an empty array.
     */
    public LocalizedValue[] convertToLocalizedValueArray(List<LocalizationValue> l10nValues){
        
        LocalizedValue[] translations = new LocalizedValue[l10nValues.size()];
        
        for(int i = 0; i < l10nValues.size(); i++){
            
        	translations[i] = convertToLocalizedValue(l10nValues.get(i));
            
        }
        
        return translations;
        
    }
    
    /**
     * The catalog attribute name becomes the property name, and its localized value becomes the
     * translated text.
     */
    private LocalizedValue convertToLocalizedValue(LocalizationValue l10nVal){
        
        LocalizedValue localizedVal = new LocalizedValue();
        localizedVal.setLocaleCode(l10nVal.getLocaleCode());
        localizedVal.setPropertyName(l10nVal.getAttributeName());
        localizedVal.setTranslatedText(l10nVal.getAttributeL10nValue());
        
        return localizedVal;
        
    }
    
    /**
     * Entries for the same property are appended in input order as locale:text| pairs. For
     * example, (name, en, Hi) and (name, fr, Salut) give {name=en:Hi|fr:Salut|}, and with
     * removeFlag true they give {name=en:|fr:|}.
     */
    public Map<String, String> convertToTranslationsMap(LocalizedValue[] translations, boolean removeFlag) throws Exception {
        
        if (translations == null || translations.length == 0) {
            throw new Exception("Please provide the translations");
        }

        Map<String,String> attributeTranslationsMap = new HashMap<String,String>();
        StringBuilder translationsString = null;

        for (LocalizedValue translation : translations) {
        	
            String paramName = translation.getPropertyName();

            // Starts from the text already gathered for this property, or from a fresh builder
            // when Util.isEmpty reports none.
            String translatedString = attributeTranslationsMap.get(paramName);

            if (Util.isEmpty(translatedString)) {
                translationsString = new StringBuilder("");
            }
            else {
                translationsString = new StringBuilder(translatedString);
            }
            String localeCode = translation.getLocaleCode();
            LocalizationValidator l10nValidator = new LocalizationValidator();
            // Each locale code goes through LocalizationValidator before it is written into the
            // string.
            l10nValidator.validateLanguageCode(localeCode);
            translationsString.append(localeCode);
            translationsString.append(":");
            // With removeFlag set, the text is dropped but the locale stays, leaving a locale:|
            // entry for each translation.
            String l10nString = (removeFlag == true) ? "" : translation
                    .getTranslatedText();
            translationsString.append(l10nString);
            translationsString.append("|");
            attributeTranslationsMap.put(paramName, translationsString.toString());
        }
            
        
        return attributeTranslationsMap;
    }
    
    /**
     * OFFERING maps to 1, SOG to 2 and SOE to 3; any other type yields -1, and a null type throws
     * NullPointerException at the switch.
     */
    public int convertToObjectTableId(L10nObjectType l10nObjType){
        
        int objectType = -1;
        switch(l10nObjType){
            case OFFERING:
                objectType = 1;
                break;
            case SOG:
                objectType = 2;
                break;
            case SOE:
                objectType = 3;
                break;
            default:
                break;
        }
        
        return objectType;
    }
    
    /**
     * A new vector is built on each call, and its order matches the values added by both
     * convertToL10nExportObject methods.
     */
    public Vector<String>getL10nFields(){
        
        Vector<String> fields = new Vector<String> ();
        
        fields.add("object_type");
        fields.add("object_id");
        fields.add("name");
        fields.add("locale");
        fields.add("value");
       
        return fields;
    }
    
    /**
     * The string must hold at least three colon-separated parts, or indexing throws; extra parts
     * are ignored. For example, "1:42:name" with locale "en" gives [1, 42, name, en, value], in the
     * order of getL10nFields().
     */
    public Vector<Object>convertToL10nExportObject(String localizedValueStr, Object propertyValue, String localeCode){
        
        Vector<Object> l10nValue = new Vector<Object>();
        
        String[] objectProps = localizedValueStr.split(":");
        
        String objectType = objectProps[0];
        l10nValue.add(objectType);
        l10nValue.add(objectProps[1]);
        l10nValue.add(objectProps[2]);
        l10nValue.add(localeCode);
        l10nValue.add(propertyValue);
        
        return l10nValue;
    }
    
    /**
     * Values are added in the order of getL10nFields(): object type, object ID, property name,
     * locale, value.
     */
    public Vector<Object>convertToL10nExportObject(String localeCode, String objectType, String objectId, String propertyName, String propertyValue){
        
        Vector<Object> l10nValue = new Vector<Object>();
        
        l10nValue.add(objectType);
        l10nValue.add(objectId);
        l10nValue.add(propertyName);
        l10nValue.add(localeCode);
        l10nValue.add(propertyValue);
       
        return l10nValue;
    }
    
}
