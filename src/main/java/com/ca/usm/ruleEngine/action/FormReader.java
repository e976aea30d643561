package com.ca.usm.ruleEngine.action;

import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The constructor fills three maps: prefixed attributes, numbered properties and all other named
 * components.
 */
public class FormReader {
	
	/**
	 * Utility class to parse the json form data posted for a request.
	 * 			FormKey : key of the component array inside the form data
     		FormData : the json form data
		   AttrKey : attribute prefix of the component names
		   PropsKey : property prefix of the component names
  */
	Log log = LogFactory.getLog(FormReader.class);
	/**
	 * TreeMap keeps property values ordered by their numeric id.
	 */
	TreeMap<Integer,String> propValues = new TreeMap<Integer,String>();
	Map<String,String> formAttrValues = new HashMap<String,String>();
	Map<String,String> otherAttrs = new HashMap<String,String>();
	
	
	/**
	 * A missing formKey leaves all maps empty. Any failure, including a bad property id, is
	 * rethrown wrapped with its message.
	 */
	public FormReader(String formKey, String formData, String attrKey, String propsKey) throws Exception{
		try {
		JSONParser jsonParser = new JSONParser();
		JSONObject forms =  (JSONObject) jsonParser.parse(formData);
		JSONArray form = (JSONArray) forms.get(formKey);
		if (null == form){
			return;
		}
		final int FORM_ATTR_KEY_LEN = attrKey.length();
		final int FORM_PROP_KEY_LEN = propsKey.length();
		for (int i=0; i<form.size(); i++) {
			JSONObject component = (JSONObject) form.get(i);
			// A component with no name gets the key "null".
			String componentKey = String.valueOf(component.get("name"));
			String componentValue = getComponentValue(componentKey, component.get("value"),component.get("type"));
			if (null == componentValue){
				//skip this component
				continue;
			}
			
			//remove fmdb suffix from key if it present
			if (componentKey.endsWith("_fdms$$")){
				// The suffix is stripped before the prefix checks, so file components are sorted
				// like the others. replace removes every occurrence, not just the trailing one.
				componentKey = componentKey.replace("_fdms$$", "");
			}
			// The attribute prefix is tested first, so a name matching both prefixes becomes an
			// attribute. With attrKey "attr_", "attr_cost" is stored as "cost".
			if (componentKey.startsWith(attrKey)){
				//add each prefixed attribute to Map
				formAttrValues.put(componentKey.substring(FORM_ATTR_KEY_LEN), componentValue);
			} else if ((componentKey.startsWith(propsKey))&&!Util.isEmpty(propsKey)){ // process property component	
				Integer propKey = null;
				
				try {
					//check for the checkbox type
					//if type is checkbox assign the value yes or no
					if (component.get("type")!=null && "7".equals(String.valueOf(component.get("type")))){
						//an empty value means the box is not checked so set no else yes
						componentValue = "".equals(componentValue)?"NO":"YES";
					}
					// The text after propsKey must be an integer: with "prop_", "prop_12" gives
					// 12. A repeated id overwrites the earlier value.
					propKey = Integer.parseInt(componentKey.substring(FORM_PROP_KEY_LEN));
					propValues.put(propKey, componentValue);
				} catch (NumberFormatException e) {
					log.error("Invalid key "+componentKey + " set to the form component.");
					throw new Exception("Invalid Component id for the property.",e);	
				}
			} else {
				//these components represents some generic key in the request
				otherAttrs.put(componentKey, componentValue);
			}
		}	
		} catch (Exception e){
			log.error("Error occured while parsing the form data.");
			throw new Exception("Error Occurred while parsing the form data. "+e.getMessage(), e);
		}
	}
	
	/**
	 * Returns null to make the caller skip the component. The listed types pass the raw text, type
	 * 9 keeps the first segment, and 14 and unknown types are skipped. A non-numeric type throws
	 * NumberFormatException.
	 */
	private String getComponentValue(String key, Object value, Object type){
		String retVal = null;
		if (null==type){
			//the type is null so it may be a file component read only the value without extension
			if (key.endsWith("_fdms$$")){
				String tmp = String.valueOf(value);
				if (!Util.isEmpty(tmp)){
					// Drops the last three characters: "abcxyz" gives "abc".
					retVal = tmp.substring(0, tmp.length()-3);
				}
			}
			return retVal;
		} else {
			switch (Integer.valueOf(String.valueOf(type))) {
				case 5:
				case 7:
				case 8:
				case 12:
				case 17:
				case 20:
				case 23:					
					retVal = String.valueOf(value);
					 break;
				case 9:
					// Pattern.quote is needed because '|' is regex alternation. "a|b" gives "a".
					String [] retValArry = String.valueOf(value).split(Pattern.quote("|"));
					// only the value selected on the first drop down is used
					if (retValArry.length > 0){
						retVal = retValArry[0];
					}
					break;
				case 14:
					retVal = null;
					break;
				default: 
					retVal = null;
					break;
			}
		}
		return retVal;
	}

	
	/**
	 * getter for form aatribute KV pairs.
	 */
	public Map<String,String> getFormAttrValues(){
		// Returns the live map, not a copy, as do the other getters.
		return formAttrValues;
	}

	/**
	 * get getter for form property KV pairs.	
	 */
	public TreeMap<Integer,String> getPropValues(){
		return propValues;
	}
	
	/**
	 * get the getter for other attributes data
	 * this is a map with name components in the form data whose name does not start
	 * with known prefix. 
	 */
	public Map<String,String>getOtherAttrs(){
		return otherAttrs;
	}
	
	@Override
	public String toString(){
		return "AttributeValues:["+formAttrValues+"]\n"+"PropertyValues:["+propValues+"]\n"+"OtherAttributes:["+otherAttrs+"]";
	}
}
