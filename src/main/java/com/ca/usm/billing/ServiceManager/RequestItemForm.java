/*
 * Stores the name and value pairs that a submitted request form produced for one subscription
 * detail, one row per form element, and turns them into display maps for notifications. Writes go
 * through setRequestFormValues, which matches incoming properties against existing rows, saves
 * changes one commit at a time, and posts a change or create event that carries the element's
 * label. Form definitions come from the subscription detail's text_1 column: ids ending in ".xml"
 * are parsed as XML files, and any other id is looked up as a form designer form through the form
 * entity tables or the export service. modifyRequestFormValues merges the value, visibility, label
 * and attribute maps into ordered value and label maps. The static eType and eId pair is shared by
 * the save and event steps, so it is set and read under the class lock.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.share.formsdesigner.base.dto.AttributeValue;
import com.ca.share.formsdesigner.base.dto.CheckBox;
import com.ca.share.formsdesigner.base.dto.Column;
import com.ca.share.formsdesigner.base.dto.ColumnLayout;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.DateField;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.FieldSet;
import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.share.formsdesigner.base.dto.LabelField;
import com.ca.share.formsdesigner.base.dto.Page;
import com.ca.share.formsdesigner.base.dto.PageLayout;
import com.ca.share.formsdesigner.base.dto.Radio;
import com.ca.share.formsdesigner.base.dto.RadioGroup;
import com.ca.share.formsdesigner.base.dto.SimpleComboBox;
import com.ca.share.formsdesigner.base.dto.Table;
import com.ca.share.formsdesigner.base.service.FormExportService;
import com.ca.share.formsdesigner.base.service.FormRendererService;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;
import com.ca.usm.util.json.JSONWriter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class RequestItemForm extends BillingObject
{
	private static final Log log = LogFactory.getLog( RequestItemForm.class );

	/**
	 * Type and table of the rows this class maps. It is also the object type named in posted event
	 * descriptions and the table in the raw IN query of getRequestFormValues.
	 */
	public static final String TY_REQUEST_ITEM_FORM = "usm_request_item_form" ;
	public static final String TY_SUBSCRIPTION_DETAIL = "usm_subscription_detail" ;

	/**
	 * Keys of the event objects built by getRequestItemMap and setOldValues. FLD_REQ_ID also names
	 * the request_id column read from usm_subscription_detail.
	 */
	public static final String FLD_REQ_ID = "request_id" ;
	public static final String FLD_SD_ID = "subscription_detail_id" ;
	public static final String FLD_NAME = "form_elem_name" ;
	public static final String FLD_VALUE = "form_elem_value" ;
	public static final String FLD_LABEL = "form_elem_label" ;
	public static final String FLD_DOMAIN = "domain" ;
	
	/**
	 * Root node name passed to ParseXML.getNodesNames when field types are read from an XML form.
	 */
	public static final String WF_ROOT_NODE = "document" ;

    /**
     * Event type and id read by postEvent. Every writer sets both inside
     * synchronized(RequestItemForm.class) just before save and postEvent, so the pair an event
     * carries is the one set for that write.
     */
    public static String eType = "" ;
    public static String eId = "" ;

    /**
     * Integer visibility flag per element row. modifyFDRequestFormValues treats 0 or a missing
     * value as hidden, and table columns count as shown only when the value is exactly 1.
     */
    public static final String FLD_VISIBILITY = "is_visible" ;

	/**
	 * Bound to the subscription detail id by queryObjects in getRequestHeaderValues and in the
	 * three map readers.
	 */
	private static final String WHERE_SQL = "subscription_detail_id=?" ;

	/**
	 * Looks up one element's stored value by subscription detail id and element name, the same
	 * pair the primary key uses.
	 */
	private static final String SQL_REQ_FORM_ITEM = "select form_elem_value from usm_request_item_form where subscription_detail_id=? and form_elem_name=?" ;

	/**
	 * The like pattern "%/<formId>/%" matches every entity whose path passes through the form, so
	 * nested components are found too. Each result pairs an entity name with its '_id' attribute
	 * value.
	 */
	private static final String FORM_LABEL_SQL = "select a.form_entity_name, b.attr_value from usm_form_entities a, usm_form_component_attributes b where a.form_entity_id = b.form_comp_id "
			+ "and b.attr_name='_id' and a.form_entity_path like ?" ;

	/**
	 * Returns the system locale labelText of type 10 entities with their position; getFDFormLabels
	 * keys the results by that position.
	 */
	private static final String FORM_LABELS_ONLY_SQL = "select a.form_entity_position,b.attr_value from usm_form_entities a, usm_form_component_attributes b where a.form_entity_id = b.form_comp_id "
			+ "and a.form_entity_type = 10 and b.attr_name='labelText' and b.attr_locale = '_system' and a.form_entity_path like ?" ;

	/**
	 * Binds the locale twice, once for the 'label' attribute of entities that are not type 10 and
	 * once for the labelText of type 10 entities, then binds the path pattern.
	 */
	private static final String FORM_LABEL_EMAIL_SQL = "select a.form_entity_name, b.attr_value from usm_form_entities a, usm_form_component_attributes b "
			+ "where a.form_entity_id = b.form_comp_id "
			+ "and ((a.form_entity_type <> 10  and b.attr_locale = ? and b.attr_name = 'label' ) or (a.form_entity_type = 10 and (b.attr_name='labelText' and b.attr_locale = ? ))) "
			+ "and a.form_entity_path like ?" ;

	// Constructors
	public RequestItemForm()
	{
		super( TY_REQUEST_ITEM_FORM ) ;
	}

	/**
	 * Only the subscription id is set here; name and value must be set before save, because they
	 * complete the primary key and the stored data.
	 */
	public RequestItemForm( int subID )
	{
		super( TY_REQUEST_ITEM_FORM ) ;
		setSubscriptionID( subID ) ;
	}

	/**
	 * The row key is the pair of subscription detail id and element name, so one subscription
	 * detail holds at most one value per element name.
	 */
	@Override
	public String[] getPrimaryKeys()
	{
		final String[] keys =
		{
			FLD_SD_ID, FLD_NAME
		} ;

		return keys ;
	}

	public void setSubscriptionID( int sdID )
	{
		put( FLD_SD_ID, sdID ) ;
	}

	public void setName( String name )
	{
		put( FLD_NAME, name ) ;
	}

	public void setValue( String value )
	{
		put( FLD_VALUE, value ) ;
	}

	public int getSubscriptionID()
	{
		return getInteger( FLD_SD_ID ) ;
	}

	public String getName()
	{
		return getString( FLD_NAME ) ;
	}

	public String getValue()
	{
		return getString( FLD_VALUE ) ;
	}

	/**
	 * Visibility is stored as an integer; setRequestFormValues takes it from the last character of
	 * an incoming value.
	 */
	public void setVisibility( int visibility )
	{
		put( FLD_VISIBILITY, visibility ) ;
	}

	public int getVisibillity()
	{
		return getInteger( FLD_VISIBILITY ) ;
	}

	/**
	 * Returns the raw row iterator for the domain reported by BillingManager.getDomain(), with no
	 * splitting of values.
	 */
	public static Iterator<?> getRequestHeaderValues( int p_subscriptionDetailID ) throws Exception
	{
		if ( log.isTraceEnabled() )
		{
			log.trace( "In RequestItemForm.getRequestHeaderValues..." ) ;
			log.trace( "Subsription detail ID : " + p_subscriptionDetailID ) ;
		}

		IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain() ) ;

		// Add the subscription detail ID
		return db.queryObjects( TY_REQUEST_ITEM_FORM, WHERE_SQL, Arrays.asList( p_subscriptionDetailID ) ) ;
	}

	/**
	 * Maps each element name to its stored visibility. A null visibility column gives a null map
	 * value, and duplicate names keep the last row read.
	 */
	public HashMap<String,Integer> getFormVisibilityMap( int p_subscriptionDetailID, boolean parseValueDisplayName ) throws Exception
	{
		if ( log.isTraceEnabled() )
		{
			log.trace( "In RequestItemForm.getFormVisibilityMap..." ) ;
			log.trace( "Subsription detail ID : " + p_subscriptionDetailID ) ;
		}
		HashMap<String, Integer> formVisibilityMap = new HashMap<String, Integer>() ;

		IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain() ) ;

		// Add the subscription detail ID
		Iterator<IDataObject> itr = db.queryObjects( TY_REQUEST_ITEM_FORM, WHERE_SQL, Arrays.asList( p_subscriptionDetailID ) ) ;

		while ( itr.hasNext() )
		{
			DBObject dbo = ( DBObject ) itr.next() ;
			Integer formRateItemVisibility = dbo.getInteger( RequestItemForm.FLD_VISIBILITY ) ;
			formVisibilityMap.put( (String) dbo.get(RequestItemForm.FLD_NAME), formRateItemVisibility ) ;
		}

		return formVisibilityMap ;
	}

	/**
	 * Works like getFormValueMap, except that the value part is cut to its first 4096 characters
	 * before "~~" is turned back into commas, so the stored result is never longer than 4096.
	 * Display names are not cut. Example: ",A~~B|Alpha~~Beta" with parseValueDisplayName true
	 * gives "A,B" under the element name and "Alpha,Beta" under "DISPLAYNAME_" plus the name.
	 */
	public HashMap<String,String> getFormValueMapTruncated( int p_subscriptionDetailID, boolean parseValueDisplayName ) throws Exception
	{
		if ( log.isTraceEnabled() )
		{
			log.trace( "In RequestItemForm.getFormValueMap..." ) ;
			log.trace( "Subsription detail ID : " + p_subscriptionDetailID ) ;
		}
		HashMap<String, String> formValueMap = new HashMap<String, String>() ;

		IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain() ) ;

		// Add the subscription detail ID
		Iterator<IDataObject> itr = db.queryObjects( TY_REQUEST_ITEM_FORM, WHERE_SQL, Arrays.asList( p_subscriptionDetailID ) ) ;

		while ( itr.hasNext() )
		{
			DBObject dbo = ( DBObject ) itr.next() ;

			String formRateItemValue = (String) dbo.get(RequestItemForm.FLD_VALUE) ;
			// A null stored value becomes "", so the pipe search and replacements below need no
			// null checks.
			if(formRateItemValue == null )
				formRateItemValue = "";
			String formRateItemDisplayName = "";
			// Only the first pipe splits the value; everything after it, including any later
			// pipes, becomes the display name.
			int formElemPipeIdx = formRateItemValue.indexOf('|') ;

			if ( formElemPipeIdx != -1 )
			{
				if(parseValueDisplayName && (formElemPipeIdx < formRateItemValue.length()))
				{
					formRateItemDisplayName = formRateItemValue.substring(formElemPipeIdx+1, formRateItemValue.length()) ;
				}
				formRateItemValue = formRateItemValue.substring(0, formElemPipeIdx) ;
				// Only one leading comma is removed; a value stored as ",,x" keeps ",x".
				if ( formRateItemValue.startsWith(",") )
				{
					formRateItemValue = formRateItemValue.substring(1) ;
				}
				if(parseValueDisplayName)
				{
					//Swap the tildes back out for commas in the display name
					formRateItemDisplayName = formRateItemDisplayName.replace("~~", ",") ;
					formValueMap.put("DISPLAYNAME_" + (String) dbo.get(RequestItemForm.FLD_NAME), formRateItemDisplayName);
				}
			}
			// The cut keeps characters 0 to 4095. Because "~~" is replaced after the cut, a pair
			// split at the boundary stays as a single "~".
			if ( formRateItemValue.length() <= 4096)
			{
				log.debug("getFormValueMapTruncated - String length is safe, less than 65535 characters") ;
				//Converts escaped comma values in stored values (~~) back to readable commas
				formRateItemValue = formRateItemValue.replace("~~", ",") ;
				formValueMap.put((String) dbo.get(RequestItemForm.FLD_NAME), formRateItemValue);
			}
			else
			{
				log.debug("getFormValueMapTruncated - Truncating string of length more than 65535 characters") ;
				formRateItemValue=formRateItemValue.substring(0, 4096) ;
				formRateItemValue = formRateItemValue.replace("~~", ",") ;
				formValueMap.put((String) dbo.get(RequestItemForm.FLD_NAME), formRateItemValue);
			}
		}

		return formValueMap ;
	}

	/**
	 * Builds element name to value for one subscription detail, and, when parseValueDisplayName is
	 * set and the value holds a pipe, a second entry "DISPLAYNAME_<name>" holding the text after
	 * the pipe. Example: row "color" with value ",red|Bright~~Red" gives color=red and
	 * DISPLAYNAME_color="Bright,Red". modifyFDRequestFormValues and modifyWFRequestFormValues read
	 * both kinds of key.
	 */
	public HashMap<String,String> getFormValueMap( int p_subscriptionDetailID, boolean parseValueDisplayName ) throws Exception
	{
		if ( log.isTraceEnabled() )
		{
			log.trace( "In RequestItemForm.getFormValueMap..." ) ;
			log.trace( "Subsription detail ID : " + p_subscriptionDetailID ) ;
		}
		HashMap<String, String> formValueMap = new HashMap<String, String>() ;

		IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain() ) ;

		// Add the subscription detail ID
		Iterator<IDataObject> itr = db.queryObjects( TY_REQUEST_ITEM_FORM, WHERE_SQL, Arrays.asList( p_subscriptionDetailID ) ) ;

		while ( itr.hasNext() )
		{
			DBObject dbo = ( DBObject ) itr.next() ;

			String formRateItemValue = (String) dbo.get(RequestItemForm.FLD_VALUE) ;
			if(formRateItemValue == null )
				formRateItemValue = "";
			String formRateItemDisplayName = "";
			int formElemPipeIdx = formRateItemValue.indexOf('|') ;

			if ( formElemPipeIdx != -1 )
			{
				if(parseValueDisplayName && (formElemPipeIdx < formRateItemValue.length()))
				{
					formRateItemDisplayName = formRateItemValue.substring(formElemPipeIdx+1, formRateItemValue.length()) ;
				}
				formRateItemValue = formRateItemValue.substring(0, formElemPipeIdx) ;
				if ( formRateItemValue.startsWith(",") )
				{
					formRateItemValue = formRateItemValue.substring(1) ;
				}
				if(parseValueDisplayName)
				{
					//Swap the tildes back out for commas in the display name
					formRateItemDisplayName = formRateItemDisplayName.replace("~~", ",") ;
					formValueMap.put("DISPLAYNAME_" + (String) dbo.get(RequestItemForm.FLD_NAME), formRateItemDisplayName);
				}
			}

			//Converts escaped comma values in stored values (~~) back to readable commas
			formRateItemValue = formRateItemValue.replace("~~", ",") ;
			formValueMap.put((String) dbo.get(RequestItemForm.FLD_NAME), formRateItemValue);
		}

		return formValueMap ;
	}

	/**
	 * Accepts ids joined by pipes, such as "12| 15", trims and parses each as a long, and builds
	 * "... in (12,15)". A null argument returns null without a query. A token that is not a number
	 * throws NumberFormatException. An empty string yields no tokens, so removing the last
	 * character of the empty id list throws StringIndexOutOfBoundsException.
	 */
	public static Iterator<?> getRequestFormValues( String p_subscriptionDetailID ) throws Exception
	{
		if ( log.isDebugEnabled() )
		{
			log.trace( "In RequestItemForm.getRequestFormValues..." ) ;
			log.debug( "Subscription IDs : " + p_subscriptionDetailID ) ;
		}

		String qry = null ;
		String subId = "" ;

		if ( p_subscriptionDetailID != null )
		{
			StringTokenizer st = new StringTokenizer( p_subscriptionDetailID, "|" ) ;
			log.debug( "Subscription IDs (st) : " + st.countTokens() ) ;

			
			while ( st.hasMoreTokens() )
			{
				// the ids go into the SQL text, so only numbers are accepted
				subId += Long.parseLong( st.nextToken().trim() ) + "," ;
			}

			//remove the last occurrence of ","
			subId = subId.substring( 0, subId.length() - 1 ) ;
			log.debug( "Subscription IDs (subId) : " + subId ) ;

			
			IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain() ) ;
			qry = "select * from " + TY_REQUEST_ITEM_FORM + " where " + FLD_SD_ID + " in (" + subId + ")" ;

			log.debug( "SQL = " + qry ) ;
			return db.executeQuery( qry ) ;
		}

		return null ;
	}
	
	/**
	 * The service takes a Long array, so the list is copied element by element. The whole form
	 * list is serialized as one JSON string.
	 */
	public String getRequestFormsAsJSON( HttpSession session, List<Long> formIds )
	{
		FormRendererService service = SpringApplicationContext.getBean(FormRendererService.class);
		JSONWriter writer = new JSONWriter();
		
		Long[] idArray = new Long[formIds.size()];
		for ( int i = 0; i < formIds.size(); i++ )
		{
			idArray[i] = formIds.get( i );
		}

		List<Form> forms = service.getForms( session, idArray, true, false );
		
		return writer.getJSONString( forms );
	}

	/**
	 * Returns the raw iterator of matching rows; callers must split any "value|display" content
	 * themselves.
	 */
	public static Iterator<?> getFormRateItem( int p_subscriptionDetailID, String form_elem_name ) throws Exception
	{
		IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain() ) ;
		return db.executeQuery( SQL_REQ_FORM_ITEM, Arrays.asList
		(
			p_subscriptionDetailID,
			form_elem_name
		) ) ;
	}

	/**
	 * Reads only the first matching row and returns the text before the first pipe, with one
	 * leading comma removed. Unlike the map readers, it leaves "~~" as it is. No matching row
	 * returns null; a row whose value is null makes indexOf throw NullPointerException.
	 */
	public static String getFormRateItemValue( int p_subscriptionDetailID, String form_elem_name ) throws Exception
	{
		String formRateItemValue = null ;
		BillingObject bobj = null ;
		if ( log.isDebugEnabled() )
		{
			log.trace( "In RequestItemForm.getFormRateItemValue..." ) ;
			log.debug( "Subscription ID : " + p_subscriptionDetailID ) ;
		}

		Iterator<?> itrReqVals = null ;
		IDataSource db = BillingManager.getBillingDB( BillingManager.getDomain() ) ;

		itrReqVals = db.executeQuery( SQL_REQ_FORM_ITEM, Arrays.asList
		(
			p_subscriptionDetailID,
			form_elem_name
		) ) ;

		if ( itrReqVals.hasNext() )
		{
			bobj = ( BillingObject ) itrReqVals.next() ;
			formRateItemValue = bobj.getString( RequestItemForm.FLD_VALUE ) ;

			int formElemPipeIdx = formRateItemValue.indexOf('|') ;

			if ( formElemPipeIdx != -1 )
			{
				formRateItemValue = formRateItemValue.substring(0, formElemPipeIdx) ;
				if ( formRateItemValue.startsWith(",") )
				{
					formRateItemValue = formRateItemValue.substring(1) ;
				}
			}
		}
		return formRateItemValue ;
	}

	/**
	 * A date field's timestamp is kept under a companion element named with the suffix "_fdms$$",
	 * holding epoch milliseconds. If that element is missing, the null value makes parseLong
	 * throw; any failure is logged with the element name and rethrown.
	 */
	public static Date getFormRateItemDateValue( int p_subscriptionDetailID, String form_elem_name ) throws Exception
	{
		String formRateItemDateValue = getFormRateItemValue( p_subscriptionDetailID, form_elem_name + "_fdms$$" ) ;
		try
		{
			long dateTime=Long.parseLong(formRateItemDateValue);
			CADate dateValue = new CADate(dateTime,true);
			return dateValue.toWvDateAndGMT();
		} catch (Exception e)
		{
			log.error("Error occurred getting form field date time value ["+form_elem_name+"]:"+e.getMessage());
			throw e;
		}
	}

	/**
	 * Runs a full update: stored rows not named in the properties are deleted, and two trailing
	 * characters are stripped from each value.
	 */
	public static void setRequestFormValues(int p_subscriptionDetailID, Properties p_NameValueProps) throws Exception
	{
		setRequestFormValues(p_subscriptionDetailID, p_NameValueProps, null, true);
	}
	
	/**
	 * The flag is passed on as the fourth parameter, fullUpdate, so true deletes rows missing from
	 * the properties and strips the two trailing characters.
	 */
	public static void setRequestFormValues(int p_subscriptionDetailID, Properties p_NameValueProps, boolean partialUpdate) throws Exception
	{
		setRequestFormValues(p_subscriptionDetailID, p_NameValueProps, null, partialUpdate);
	}
	
	/**
	 * Matches incoming name and value properties against the rows already stored for the
	 * subscription detail. Existing rows are deleted when they are absent and this is a full
	 * update, or updated when present; new names become new rows. Each changed or created value is
	 * saved, committed on its own, and announced by an event. The properties object passed in is
	 * changed: every name that matched an existing row is removed from it.
	 */
	public static void setRequestFormValues(int p_subscriptionDetailID, Properties p_NameValueProps, Properties p_NameDataTypeProps, boolean fullUpdate) throws Exception
	{
		if ( log.isDebugEnabled() )
		{
			log.trace( "In RequestItemForm.setRequestFormValues..." ) ;
			log.debug( "Subscription ID : " + p_subscriptionDetailID ) ;
			log.debug( "Properties : " + p_NameValueProps.toString() ) ;
		}

		Iterator<?> itr = getRequestFormValues( Integer.toString( p_subscriptionDetailID ) ) ;
		RequestItemForm reqItmFrm = null ;
		String reqValName = "" ;
		String nvPropVal = "" ;

		// number of trailing visibility characters stripped from each value
		int NumOfVisibilityChars = 2 ;

		if ( fullUpdate )
		{
			NumOfVisibilityChars = 2 ;
		}
		else
		{
			NumOfVisibilityChars = 0 ;
		}
		
		// The map holds domain, request_id, formId and formElements (element id to label) for the
		// event objects. The password map, keyed by element '_id', decides the IsPassword flag of
		// each event.
		Map<String, Object> map = getRequestItemMap(p_subscriptionDetailID);
		String formID = (String)map.get("formId");
		Map<String, String> passwordAttrVals = getFDFormIdAttrValMap(CommonDB.getDB(), formID, "password");

		// Loops over the stored rows. Each name found in the properties is removed after
		// processing, so only new names are left for the creation loop below.
		while ( itr.hasNext() )
		{
			reqItmFrm = ( RequestItemForm ) itr.next() ;

			reqValName = reqItmFrm.getName() ;

			if ( log.isDebugEnabled() )
			{
				log.debug( "reqValName :" + reqValName ) ;
			}

			if ( !p_NameValueProps.containsKey( reqValName ) )
			{
				if ( fullUpdate )
				{
					if ( log.isDebugEnabled() )
					{
						log.debug( "Removing form field:" + reqItmFrm ) ;
					}
					reqItmFrm.destroy();
				}
				// Skipping the removal below is harmless, because the name is not in the
				// properties.
				continue ;
			}
			else
			{

				nvPropVal = p_NameValueProps.getProperty( reqValName ) ;
				int visibility = 1 ;

				// Values that are empty or a single character are neither parsed for visibility
				// nor cut, and no visibility change is saved for them.
				if ( !Util.isEmpty(nvPropVal) && nvPropVal.length() > 1 )
				{
					try {
						// A last character that is not a digit gives the default visibility of 1.
						visibility = Integer.parseInt( nvPropVal.substring( nvPropVal.length()-1, nvPropVal.length() ) ) ;
					} catch ( NumberFormatException nfe ) {
						visibility = 1 ;
					}

					nvPropVal = nvPropVal.substring( 0, nvPropVal.length()-NumOfVisibilityChars ) ;

					// A visibility change is saved at once, even when the value below is
					// unchanged.
					if ( reqItmFrm.getVisibillity() != visibility )
					{
						reqItmFrm.setVisibility( visibility ) ;
						reqItmFrm.save() ;
					}
				}

				if ( log.isDebugEnabled() )
				{
					log.debug( "valName :" + nvPropVal ) ;
				}

				// The comparison uses the value after cutting, so resending the stored value with
				// only a new visibility digit posts no change event.
				if ( !nvPropVal.equals( reqItmFrm.getValue() ) )
				{
					// setOldValues must run before setValue so the old state it records still
					// holds the previous value.
					reqItmFrm.setOldValues((Map<?, ?>)map.get("formElements"), (String)map.get("domain"), (Integer)map.get("request_id"));
					reqItmFrm.setValue( nvPropVal ) ;
					// eType and eId are static and read inside postEvent, so setting them, saving
					// and posting share one lock to keep concurrent updates from mixing event
					// types.
					synchronized ( RequestItemForm.class )
					{
						eType = "OBJECT_CHANGED" ;
						eId = "FORM_ITEM_CHANGE" ;
						if ( log.isTraceEnabled() ) {log.trace("eType :"+eType+"eId :"+eId);} 
						reqItmFrm.save() ;
						// If no subscription detail row was found, request_id is missing and
						// unboxing it throws NullPointerException. Boolean.valueOf of a missing
						// password attribute is false.
						reqItmFrm.postEvent((Map<?, ?>)map.get("formElements"), (String)map.get("domain"), ((Integer)map.get("request_id")).intValue(),
								p_subscriptionDetailID, Boolean.valueOf(passwordAttrVals.get(reqItmFrm.getName())).booleanValue());
					}
				}
			}

			//Finished processing this existing field
			p_NameValueProps.remove( reqValName ) ;
			if ( log.isDebugEnabled() )
			{
				log.debug( "After removing reqItmFrmName " + reqValName + ", p_NameValueProps : " + p_NameValueProps ) ;
			}
		}

		// At this point whatever is left in the p_NameValueProps will be new PropertyNames
		if ( log.isTraceEnabled() ) {log.trace("List of newly added RequestItemForm Form pairs:"+p_NameValueProps.toString());}

		RequestItemForm newReqItmFrm = null ;
		// Names still present here had no stored row. propertyNames also lists names from the
		// Properties defaults.
		Enumeration<?> enumProps = p_NameValueProps.propertyNames() ;

		while ( enumProps.hasMoreElements() )
		{
			String propName = ( String ) enumProps.nextElement() ;
			nvPropVal = p_NameValueProps.getProperty( propName ) ;
			if ( log.isTraceEnabled() ) {log.trace("propVal :"+nvPropVal);} 

			log.debug( "Name:" + propName + "value:" + nvPropVal + "setSubscriptionID:" + p_subscriptionDetailID ) ;
			// The full value is set first and replaced below when it is long enough to carry a
			// visibility suffix.
			newReqItmFrm = new RequestItemForm() ;
			newReqItmFrm.setName( propName ) ;
			newReqItmFrm.setValue( nvPropVal ) ;
			newReqItmFrm.setSubscriptionID( p_subscriptionDetailID ) ;

			// A value of one character or less is stored whole with no visibility set; otherwise
			// the same cutting and digit parsing as for existing rows applies.
			if ( nvPropVal.length() > 1 )
			{
				newReqItmFrm.setValue( nvPropVal.substring( 0, nvPropVal.length()-NumOfVisibilityChars ) ) ;

				try {
					newReqItmFrm.setVisibility( Integer.parseInt( nvPropVal.substring( nvPropVal.length()-1, nvPropVal.length() ) ) ) ;
				} catch ( NumberFormatException nfe ) {
					newReqItmFrm.setVisibility( 1 ) ;
				}
			}
			synchronized ( RequestItemForm.class )
			{
				eType = "OBJECT_CREATED" ;
				eId = "FORM_ITEM_CREATE" ;
				if ( log.isTraceEnabled() ) {log.trace("eType :"+eType+"eId :"+eId);} 

				newReqItmFrm.save() ;
				newReqItmFrm.postEvent((Map<?, ?>)map.get("formElements"), (String)map.get("domain"), ((Integer)map.get("request_id")).intValue(),
						p_subscriptionDetailID, Boolean.valueOf(passwordAttrVals.get(newReqItmFrm.getName())).booleanValue());
			}

			if ( log.isTraceEnabled() ) {log.trace("Added RequestItemForm Form Name, "+newReqItmFrm);} 
		}
	}
	
	/**
	 * Takes the billing DB with an empty domain and commits right away, so each save in
	 * setRequestFormValues is its own transaction.
	 */
	@Override
	public void save() throws Exception
	{
		IDataSource db = BillingManager.getBillingDB("") ;
		db.save(this);
		db.commit();
	}
	
	/**
	 * Deletes this row by its key and commits at once, separate from any other change in the same
	 * update.
	 */
	public void destroy() throws Exception
	{
		IDataSource db = BillingManager.getBillingDB("") ;
		db.destroy(this);
		db.commit();
	}
	
	/**
	 * Builds the new-state object, adds the IsPassword flag, and posts it with the subscription
	 * detail id as the object id, using the current static eType and eId. It must be called after
	 * those are set and under the class lock, as setRequestFormValues does.
	 */
	public void postEvent(Map<?, ?> formMap, String domain, int requestID, int subscriptionDetailID,
			boolean isPassword)
	{

		DBObject newProp = getRequestItemMap(formMap, domain, requestID);

		if (log.isDebugEnabled())
			log.debug("newProp :" + newProp.toString());
		newProp.put("IsPassword", isPassword);

		String subDetId = Integer.toString(getSubscriptionID());
		String evtDesc = "LOGICAL: " + eType + " for " + TY_REQUEST_ITEM_FORM;
		super.postEvent(subDetId, evtDesc, newProp, eType, "LOGICAL", false, eId);
	}

	//Maps each form entity name to its label (or label text) in the given locale.
	//It is a LinkedHashMap, so the query order is kept.
	public static Map<String,String>  getFDFormIdLocalisedLabelMap(IDataSource db, String formId, String userLocale) throws Exception
	{
		Map<String, String> idLabelMap = new LinkedHashMap<String, String>();
		Iterator<?> i = null;

		// The same locale is bound for both attribute kinds, and the path pattern comes last. When
		// several rows share an entity name, the last one read wins.
		i = db.executeQuery(FORM_LABEL_EMAIL_SQL, userLocale, userLocale, "%/"+ formId + "/%" );

		while (i.hasNext())
		{
			DBObject o = (DBObject) i.next();
			idLabelMap.put(o.getString("form_entity_name"), o.getString("attr_value"));               
		}

		return idLabelMap;
	}

	/**
	 * Has two modes. The email mode returns ids mapped to labels in component order, from the
	 * export service walk. The other mode returns '_id' values mapped to entity names from SQL, in
	 * query order. The db argument is used only by the second mode.
	 */
	public static Map<String,String>  getFDFormIdLabelMap(IDataSource db, String formId, boolean emailVersion) throws Exception
	{
		Map<String, String> idLabelMap = new LinkedHashMap<String, String>();


		Iterator<?> i = null;

		if (emailVersion)
		{
			// The map created above is replaced by the walk result, which is also a LinkedHashMap,
			// so order is kept.
			idLabelMap= getFDFormOrderedIdLabelMapEmail( formId ) ;
		}
		else
		{
			i = db.executeQuery(FORM_LABEL_SQL, "%/"+ formId + "/%" );

			while (i.hasNext())
			{
				DBObject o = (DBObject) i.next();
				idLabelMap.put(o.getString("attr_value"), o.getString("form_entity_name"));               
			}
		}

		return idLabelMap;
	}

	// Walks the components of the form in order and maps each field id to its label;
	// table columns get their ids prefixed with "#col#_" and the table id
	public static Map<String,String> getFDFormOrderedIdLabelMapEmail( String p_formID )
	{
		// Walks the form depth first in declared order: the deque works as a stack, and each
		// node's children are reversed and pushed to the front. Table cells are not walked; only
		// the columns of a table's first row are used, and their '_id' is rewritten to
		// "#col#_<tableId>-<colId>-". Example: table 1022 with column 10211 gives
		// "#col#_1022-10211-". Label columns with no '_id' get "-colN-", where N counts across the
		// whole form.
		FormExportService formExportService = (FormExportService) SpringApplicationContext.getBean("FormExportService") ;
		List<Form> forms = formExportService.getForms( new Long[] { Long.parseLong( p_formID) } );
		LinkedHashMap<String, String> idLabelMap = new LinkedHashMap<String, String>();
		int fieldsetID=0;
		int pageID=0;
		int loopIndex = 0;
		Iterator<Form> formItr = forms.iterator();
		// only the first returned form is used
		if (formItr.hasNext())
		{
			Form form = formItr.next();
			List<FDObject> children = form.getChildren();
			ArrayDeque<FDObject> q = new ArrayDeque<FDObject>();
			List<FDObject> compChildren;
			for (FDObject child : children)
			{
				q.add(child);
			}       
			while (!q.isEmpty())
			{
				// Every child returned by the export service is cast to Component; any other
				// FDObject would throw ClassCastException.
				Component component = (Component)q.removeFirst();

				if (component instanceof Table)
				{
					if (component.getChildren().size() > 0)
					{
						compChildren = component.getChildren().get(0).getChildren(); //get the columns of the first row
						for(FDObject column : compChildren)
						{
							Component c = (Component) column;
							AttributeValue id = c.getAttributeValues().get("_id");
							if(id != null)
							{
								id.setValue("#col#_"+((AttributeValue)component.getAttributeValues().get("_id")).getValue()+"-"+id.getValue()+"-");
								if((c instanceof LabelField) && id != null  && !Util.isEmpty(id.getValue()) )
								{
									idLabelMap.put(id.getValue() , c.getName());
								}

							}
							else if(c instanceof LabelField)
							{
								id = c.getAttributeValues().get("labelText");
								if((id != null  && !Util.isEmpty(id.getValue())) )
								{
									id.setValue("#col#_"+((AttributeValue)component.getAttributeValues().get("_id")).getValue()+"-col"+(loopIndex++)+"-");
									idLabelMap.put( id.getValue(), c.getName());
								}
							}
						}
					}
					else
						compChildren = new ArrayList<FDObject>(); //empty list
				}
				else
					compChildren = component.getChildren();

				// Reversing and then pushing each child to the front keeps declared order. For
				// children A and B, the reversed list is B, A, and after the pushes A is removed
				// first, then B, before any later siblings of the parent.
				Collections.reverse(compChildren);
				for (FDObject child : compChildren)
				{
					q.addFirst(child);
				}               

				AttributeValue id = component.getAttributeValues().get("_id");
				// Layout containers, columns and pages get no entry, but their children were
				// already queued and are still walked.
				if (! ((component instanceof ColumnLayout) || (component instanceof Column)
						|| (component instanceof PageLayout) || (component instanceof Page)) )
				{
					if(component instanceof LabelField)
					{
						// Label fields are keyed by '_id' but mapped to their labelText attribute
						// instead of the component name.
						if ((null!=id) && !Util.isEmpty(id.getValue()) && (null!=component.getAttributeValues().get("labelText")))
						{
							idLabelMap.put(id.getValue() , ((AttributeValue)(component.getAttributeValues().get("labelText"))).getValue());
						}
					}
					else if (id != null  && !Util.isEmpty(id.getValue()))
					{
						idLabelMap.put(id.getValue() , component.getName());
					}
					else if(component instanceof FieldSet )
					{
						// Fieldsets without an id are stored the other way round: the name is the
						// key and the value is "fieldset1", "fieldset2" and so on, numbered in
						// walk order.
						fieldsetID=fieldsetID+1;
						idLabelMap.put(component.getName(),"fieldset"+fieldsetID );
					}
				}
			}
		}

		return idLabelMap;
	}

	// Returns the system locale label texts of the label fields, keyed by "label^" and their position
	public static LinkedHashMap<String,String> getFDFormLabels(IDataSource db, String formId) throws Exception
	{
		LinkedHashMap<String, String> labelMap = new LinkedHashMap<String, String>();
		Iterator<?> i = null;

		i = db.executeQuery(FORM_LABELS_ONLY_SQL, "%/"+ formId + "/%" );

		while (i.hasNext())
		{
			DBObject o = (DBObject) i.next();
			labelMap.put("label^"+o.getInteger("form_entity_position"), o.getString("attr_value"));               
		}

		return labelMap;
	}

	/*
	 * Maps the value of each field's '_id' attribute (usm_form_component_attributes)
	 * to the field's form entity name (usm_form_entities).
	 */
	public static Map<String,String>  getFDFormIdLabelMap(IDataSource db, String formId) throws Exception
	{
		return getFDFormIdLabelMap(db, formId, false) ;
	}

	/**
	 * Uses the same depth-first walk and column id rewriting as getFDFormOrderedIdLabelMapEmail,
	 * but maps each id to the component object itself. Components without a usable '_id' fall back
	 * to their labelText value as key, and only for label fields. Layout components are included
	 * when they have an id.
	 */
	public Map<String,FDObject> getFDFormOrderedIdLabelMap(IDataSource db, String formId)
	{
		FormExportService formExportService = (FormExportService) SpringApplicationContext.getBean("FormExportService") ;
		List<Form> forms = formExportService.getForms( new Long[] { Long.parseLong( formId) } );
		LinkedHashMap<String, FDObject> idLabelMap = new LinkedHashMap<String, FDObject>();
		int loopIndex = 0;
		Iterator<Form> formItr = forms.iterator();
		// only the first returned form is used
		if (formItr.hasNext())
		{
			Form form = formItr.next();
			List<FDObject> children = form.getChildren();
			ArrayDeque<FDObject> q = new ArrayDeque<FDObject>();
			List<FDObject> compChildren;
			for (FDObject child : children)
			{
				q.add(child);
			}       
			while (!q.isEmpty())
			{
				Component component = (Component)q.removeFirst();

				if (component instanceof Table)
				{
					if (component.getChildren().size() > 0)
					{
						compChildren = component.getChildren().get(0).getChildren(); //get the columns of the first row
						for(FDObject column : compChildren)
						{
							Component c = (Component) column;
							AttributeValue id = c.getAttributeValues().get("_id");
							if(id != null)
							{
								id.setValue("#col#_"+((AttributeValue)component.getAttributeValues().get("_id")).getValue()+"-"+id.getValue()+"-");

							}
							else if(c instanceof LabelField)
							{
								id = c.getAttributeValues().get("labelText");
								if((null!=id))
								{
									id.setValue("#col#_"+((AttributeValue)component.getAttributeValues().get("_id")).getValue()+"-col"+(loopIndex++)+"-");
								}
							}

						}
					}
					else
						compChildren = new ArrayList<FDObject>(); //empty list
				}
				else
					compChildren = component.getChildren();

				Collections.reverse(compChildren);
				for (FDObject child : compChildren)
				{
					q.addFirst(child);
				}               

			  	// Because the table step above has already rewritten column '_id' values, columns
			  	// queued from a table are stored under their "#col#_..." keys.
			  	AttributeValue id = component.getAttributeValues().get("_id");
			  	if (id != null  && !Util.isEmpty(id.getValue()))
					idLabelMap.put(id.getValue(),  component );
				else if(component instanceof LabelField)
				{
					id = component.getAttributeValues().get("labelText");
					if ((null!=id) && !Util.isEmpty(id.getValue()) )
					{
						idLabelMap.put(id.getValue(),  component );
					}
				}
			}
		}
		if (log.isDebugEnabled())
		{
			log.debug("ordered id label map="+idLabelMap);
		}
		return idLabelMap;
	}

	/**
	 * The entity type is read as a string; duplicate '_id' values keep the last type read.
	 */
	public Map<String,String>  getFDFormIdTypeMap(IDataSource db, String formId) throws Exception
	{
		Map<String, String> idTypeMap = new LinkedHashMap<String, String>();
		Iterator<?> i = null;
		StringBuffer query = new StringBuffer();
		query.append("select a.form_entity_type, b.attr_value");
		query.append(" from usm_form_entities a, usm_form_component_attributes b");
		query.append(" where a.form_entity_id = b.form_comp_id");
		query.append(" and b.attr_name = '_id'");
		query.append(" and a.form_entity_path like ?");

		i = db.executeQuery(query.toString(), "%/"+ formId + "/%" );

		while (i.hasNext())
		{
			DBObject o = (DBObject) i.next();
			idTypeMap.put(o.getString("attr_value"), o.getString("form_entity_type"));
		}

		return idTypeMap;
	}

	/**
	 * Joins two derived tables on the component id: one yields each component's '_id', the other
	 * the chosen attribute. The result maps '_id' to the attribute value, for example the
	 * "password" attribute per field, which callers compare with "true". The path pattern is bound
	 * twice, around the attribute name. Components without that attribute do not appear.
	 */
	public static Map<String,String>  getFDFormIdAttrValMap(IDataSource db, String formId, String attrName) throws Exception
	{
		Map<String, String> idTypeMap = new LinkedHashMap<String, String>();
		Iterator<?> i = null;
		StringBuffer query = new StringBuffer();
		query.append("select compID.id_attr_value,compAttr.attr_value");
		query.append(" from (select b.form_comp_id, b.attr_name as id_attr_name, b.attr_value as id_attr_value");
		query.append(" from usm_form_entities a, usm_form_component_attributes b");
		query.append(" where a.form_entity_id = b.form_comp_id and b.attr_name='_id'");
		query.append(" and a.form_entity_path like ?");
		query.append(") compID,");

		query.append(" (select b.form_comp_id, b.attr_name, b.attr_value");
		query.append(" from usm_form_entities a, usm_form_component_attributes b");
		query.append(" where a.form_entity_id = b.form_comp_id and b.attr_name=?");
		query.append(" and a.form_entity_path like ?");
		query.append(") compAttr");

		query.append(" where compID.form_comp_id = compAttr.form_comp_id");

		i = db.executeQuery(query.toString(), Arrays.asList("%/"+ formId + "/%",attrName,"%/"+ formId + "/%") );

		while (i.hasNext())
		{
			DBObject o = (DBObject) i.next();
			idTypeMap.put(o.getString("id_attr_value"), o.getString("attr_value"));
		}

		return idTypeMap;
	}

	/**
	 * Finds the option whose 'value' attribute equals attrVal and whose entity path contains the
	 * id of the component whose '_id' is attrIDVal within the form, then replaces the entity name
	 * with the option's 'label' in the locale. If several rows match, the last one read wins. With
	 * no match, null is returned.
	 */
	public static String getFDRadioLabel(IDataSource db, String formID, String attrIDVal, String attrVal, String userLocale) throws Exception
	{
		String label = null;
		String formEntityId = null;
		Iterator<?> i = null;

		StringBuilder query = new StringBuilder();
		query.append("select a.form_entity_id, a.form_entity_name");
		query.append(" from usm_form_entities a, usm_form_component_attributes b");
		query.append(" where a.form_entity_id = b.form_comp_id and b.attr_name = 'value'");
		query.append(" and b.attr_value = ? and a.form_entity_path like");
		// The three branches differ only in how the subquery's id is joined with the '%' wildcards
		// in the like pattern; db.getType() chooses the branch.
		if(db.getType() == 1)
		{
			// Oracle string concatenation
			query.append(" '%' || (select c.form_entity_id");
			query.append(" from usm_form_entities c, usm_form_component_attributes d");
			query.append(" where c.form_entity_id = d.form_comp_id and d.attr_name = '_id'");
			query.append(" and d.attr_value = ? and c.form_entity_path like ?) || '%'");
		}
		else if(db.getType() == 2)
		{
			// SQL Server needs the id converted to varchar
			query.append(" '%' + (select convert(varchar,c.form_entity_id) as form_entity_id");
			query.append(" from usm_form_entities c, usm_form_component_attributes d");
			query.append(" where c.form_entity_id = d.form_comp_id and d.attr_name = '_id'");
			query.append(" and d.attr_value = ? and c.form_entity_path like ?) + '%'");
		}
		else
		{
			query.append(" '%' + (select c.form_entity_id");
			query.append(" from usm_form_entities c, usm_form_component_attributes d");
			query.append(" where c.form_entity_id = d.form_comp_id and d.attr_name = '_id'");
			query.append(" and d.attr_value = ? and c.form_entity_path like ?) + '%'");
		}

		// Binding order follows the placeholders: option value first, then the radio group's
		// '_id', then the form path pattern.
		i = db.executeQuery(query.toString(), Arrays.asList(attrVal, attrIDVal, "%/"+ formID + "/%"));

		while (i.hasNext())
		{
			DBObject o = (DBObject) i.next();
			formEntityId = o.getString("form_entity_id");
			label = o.getString("form_entity_name");
		}

		if (!Util.isEmpty(formEntityId)){
			// The default locale comes from WebUtil, based on the JVM's user.language; a non-empty
			// userLocale replaces it. If no label row exists for the locale, the entity name found
			// above is returned.
			String locale = WebUtil.getChosenLocale(new Locale(System.getProperty("user.language"))).getSupportedLanguageLocale().toString();
			if (!Util.isEmpty(userLocale))
			{
				locale = userLocale;
			}
			query = new StringBuilder("select attr_value from usm_form_component_attributes");
			query.append(" where attr_name = 'label' and attr_locale = ?");
			query.append(" and form_comp_id = ?");

			i = db.executeQuery(query.toString(), Arrays.asList(locale, formEntityId));
			while (i.hasNext())
			{
				DBObject o = (DBObject) i.next();
				label = o.getString("attr_value");                      
			}
		}

		return label;
	}

	/**
	 * Captures the current name, value and subscription id, plus the label that formMap holds for
	 * this element name. postEvent sends it as the new state.
	 */
	public DBObject
	getRequestItemMap( Map<?, ?> formMap, String domain, int requestId )
	{
		DBObject dbObj = new DBObject( TY_REQUEST_ITEM_FORM ) ;

		dbObj.put( RequestItemForm.FLD_SD_ID, getSubscriptionID() ) ;
		dbObj.put( RequestItemForm.FLD_NAME, getName() ) ;
		dbObj.put( RequestItemForm.FLD_VALUE, getValue() ) ;
		dbObj.put( RequestItemForm.FLD_LABEL, formMap.get( getName() ) ) ;
		dbObj.put( RequestItemForm.FLD_DOMAIN, domain ) ;
		dbObj.put( RequestItemForm.FLD_REQ_ID, requestId ) ;

		log.debug("dbObj :"+dbObj.toString());
		return dbObj ;
	}

	/**
	 * Reads the form id, domain and request_id of one subscription detail, then loads the element
	 * label map from the XML file or from the form designer tables. The keys of the returned map
	 * are domain, request_id, formId and formElements; domain and request_id are absent when the
	 * row is not found.
	 */
	public static Map<String,Object> getRequestItemMap(int subId) throws Exception
	{
		IDataSource db = BillingManager.getBillingDB("") ;
		Iterator<?> execQry = db.executeQuery
		(
			"select text_1, domain, request_id from usm_subscription_detail where id=?",
			subId
		) ;

		db.commit() ;

		Map<String,Object> map = new HashMap<String,Object>();
		DBObject dbObj=null;
		Map<?, ?> formElements;
		String formId=null;
		if (execQry.hasNext())
		{
			dbObj = ( DBObject ) execQry.next();
			formId = dbObj.getString("text_1");
			map.put("domain",dbObj.getString("domain"));
			map.put("request_id", dbObj.getInteger("request_id"));
			// The values needed have already been copied into the map, so the row object is
			// cleared.
			dbObj.clear();
		}
		execQry=null;

		//.xml form ids are parsed as XML files, all others are Forms Designer forms
		if ((formId != null) && formId.endsWith(".xml"))
		{
			ParseXML parse = new ParseXML();
			parse.setFileLocation(formId);
			formElements = parse.parseFile();
		}
		else
		{
			formElements = getFDFormIdLabelMap(db, formId) ;
			db.commit();
		}
		map.put("formId",formId);
		map.put("formElements",formElements);
		return map;
	}

	/**
	 * Uses the same form id lookup and XML or form designer branch as getRequestItemMap, but
	 * returns only the label map.
	 */
	public static Map<String,String> getFormLabelMap(int p_subscriptionDetailID) throws Exception
	{
		IDataSource db ;
		Iterator<?> execQry ;
		DBObject dbObj=null;
		StringBuffer query = new StringBuffer() ;
		Map<String,String> map;
		String formId=null;
		query.append("select ");
		query.append("text_1").append(", ");
		query.append(FLD_REQ_ID);
		query.append(" from ").append(TY_SUBSCRIPTION_DETAIL);
		query.append(" where id = ?");

		db = BillingManager.getBillingDB( "" ) ;
		execQry = db.executeQuery( query.toString() , Integer.valueOf( p_subscriptionDetailID ) ) ;

		db.commit() ;
		if (execQry.hasNext())
		{
			dbObj = ( DBObject ) execQry.next();
			formId = dbObj.getString("text_1");
		}
		execQry=null;

		//.xml form ids are parsed as XML files, all others are Forms Designer forms
		if ((formId != null) && formId.endsWith(".xml"))
		{
			ParseXML parse = new ParseXML();
			parse.setFileLocation(formId);
			map = parse.parseFile();
		}
		else
		{
			map = getFDFormIdLabelMap(db, formId) ;
			db.commit();
		}

		return map;
	}

	/**
	 * Takes the form id from an already loaded SubscriptionDetails, so no subscription detail
	 * query is run.
	 */
	public static Map<String,String> getFormLabelMap(SubscriptionDetails sdobj) throws Exception
	{
		IDataSource db ;
		String formId=null;
		Map<String,String> map ;

		formId = sdobj.getText1();

		db = BillingManager.getBillingDB( "" ) ;


		if ((formId != null) && formId.endsWith(".xml"))
		{
			ParseXML parse = new ParseXML();
			parse.setFileLocation(formId);
			map = parse.parseFile();
		}
		else
		{
			map = getFDFormIdLabelMap(db, formId) ;
			db.commit();
		}

		return map;
	}

	/**
	 * Returns the text_1 form id of the subscription detail, or null. Because any exception is
	 * only logged at debug level, null can mean either a missing row or a failed query.
	 */
	public static String getFormID(int p_subscriptionDetailID)
	{
		String formID = null;
		StringBuffer query = new StringBuffer();
		query.append("select ").append("text_1");
		query.append(", ").append(FLD_REQ_ID);
		query.append(" from ").append(TY_SUBSCRIPTION_DETAIL);
		query.append(" where id = ?");

		BillingDB db;
		try {
			db = BillingManager.getBillingDB( "" ) ;
			Iterator<?> execQry = db.executeQuery( query.toString() , Integer.valueOf(p_subscriptionDetailID)) ;
			db.onlyCommit() ;

			DBObject dbObj=null;
			if (execQry.hasNext())
			{
				dbObj = ( DBObject ) execQry.next();
				formID = dbObj.getString("text_1");
			}
		} catch(Exception e)
		{
			log.debug("Obtaining formID failed", e);
		}

		return formID;
	}

	/**
	 *
	 * @param p_subscriptionDetailID
	 * @return a map where keys are field names and the values are FDObject objects
	 * (if it is a Form Designer form) or Strings (if it is a CA Workflow form)
	 */
	public Map<String, ?> getFormFieldTypes(int p_subscriptionDetailID)
	{
		Map<String, ?> map = null;

		try
		{
			String formID = getFormID(p_subscriptionDetailID);
			IDataSource db = BillingManager.getBillingDB( "" ) ;
			if ((formID != null) && formID.endsWith(".xml"))
			{
				ParseXML parse = new ParseXML();
				parse.setFileLocation(formID);
				map = parse.getNodesNames(parse.getFileLocation(), WF_ROOT_NODE);
			}
			else
			{
				map = getFDFormOrderedIdLabelMap(db, formID) ;
				db.commit();
			}
		} catch(Exception e)
		{
			log.debug("Obtaining Form Fields Types Map failed", e);
		}

		return map;
	}

	/**
	 *
	 * @param p_subscriptionDetailID
	 * @return Array of Maps: the first element of the array represents "form values map" and, for Form Designer forms,
	 * the second element points to "form labels map"
	 */
	public Map[] modifyRequestFormValues(int p_subscriptionDetailID, String jsonString, String userLocale)
	{
		// Only the XML branch returns a one-element array; callers reading the label map at index
		// 1 must check the length.
		Map[] newFormValMap;
		String formID = getFormID(p_subscriptionDetailID);

		// A null form id from getFormID is handled as a Forms Designer form.
		if ((formID != null) && formID.endsWith(".xml"))
		{
			 newFormValMap = new Map[1];
			 newFormValMap[0] = modifyWFRequestFormValues(p_subscriptionDetailID);
		}
		else
		{
			 newFormValMap = modifyFDRequestFormValues(p_subscriptionDetailID, jsonString, userLocale); 
		}
		return newFormValMap;
	}

	/**
	 * Collects eight maps for the form and the subscription detail, then goes through element ids
	 * in form order from the email label map. For each element it either skips it or adds a label
	 * and a display value. Both returned maps are ordered and filled in place, so if an exception
	 * ends the loop, whatever was added so far is still returned.
	 */
	public Map[] modifyFDRequestFormValues(int p_subscriptionDetailID, String jsonString, String userLocale)
	{
		Map[] ret = new Map[2];
		Map<String, String> newFormValMap = new LinkedHashMap<String, String>();
		Map<String, String> fieldLabelMap = new LinkedHashMap<String, String>();
		Map<String, String> modifiedFieldLabelMap = new LinkedHashMap<String, String>();
		ret[0] = newFormValMap;
		ret[1] = fieldLabelMap;

		try
		{
			IDataSource db = BillingManager.getBillingDB( "" ) ;
			String formID = getFormID(p_subscriptionDetailID);
			// getFormFieldTypes returns FDObject values only for form designer forms, which is the
			// only branch that calls this method.
			Map<String,FDObject> formFieldTypes = (Map<String,FDObject>)getFormFieldTypes(p_subscriptionDetailID);
			Map<String, String> passwordAttrVals = getFDFormIdAttrValMap(db, formID, "password");
			Map<String, String> hiddenAttrVals = getFDFormIdAttrValMap(db, formID, "hidden");
			Map<String, String> includeInEmailAttrVals = getFDFormIdAttrValMap(db, formID, "includeinemail");
			Map<String, String> formValMap = getFormValueMap(p_subscriptionDetailID, true);                 
			Map<String, String> formLabelMap = getFDFormIdLabelMap(db, formID, true); 
			Map<String, String> formLocalisedLabelMap = getFDFormIdLocalisedLabelMap(db, formID, userLocale);
			Map<String, Integer> formVisibilityMap = getFormVisibilityMap(p_subscriptionDetailID, true);

			int labelId = 0;
			
			// Holds, as strings, the FDObject ids of children of skipped elements. A skipped child
			// adds its own children when it is reached later in the walk order, so skipping
			// cascades down through nested keyed elements.
			List<String> elementsToBeSkipped = new ArrayList<String>(); 
			for (String elem : formLabelMap.keySet())
			{
				//elem can be #col#_1022-10211-
				if(elem.startsWith("#col#_"))
				{
					continue; //it will get handled from table element.
				}

				String passwordAttrVal = passwordAttrVals.get(elem);
				String hiddenAttrVal = hiddenAttrVals.get(elem);
				String elemVal = formValMap.get(elem);
				String includeInEmailAttrValue = includeInEmailAttrVals.get(elem);
			
				
				Integer elemVisibility = formVisibilityMap.get(elem);
				FDObject field = formFieldTypes.get(elem);
				// An element with no stored row has no visibility, is treated as 0, and is skipped
				// unless it is a table, page or fieldset.
				if(elemVisibility == null)
				{
					elemVisibility = 0;
				}
				if((field instanceof Table) || (field instanceof Page) ||(field instanceof FieldSet))
				{
					elemVisibility = new Integer(1); //should always be shown 
				}
				
				// The config is read again for each element. When no config object exists, the
				// value is "0". Value "0" cascades skips to children; value "2" leaves fieldsets
				// out of the labels.
				BillingConfig bc=new BillingConfig();
				BillingConfigObject bcObj = bc.getBillingConfigObject("INSTALLED_DEFAULT", "system", "inlcudeinemail_type" );
				String configValue  =((bcObj!=null)? bcObj.getValue() : "0"); 
				// 0 - the children of an excluded element are excluded as well (default)
				// 2 - fieldsets are additionally left out
 
				//Skip fields excluded from the email, invisible fields and children of excluded elements
				if(   
						 ((!Util.isEmpty(includeInEmailAttrValue)) 
						 && 
						  (   (includeInEmailAttrValue.equalsIgnoreCase("false"))
							 || (!Util.evalFormExpressions(includeInEmailAttrValue, jsonString))
						  )
				         )
						 || ((elemVisibility != null) && (elemVisibility.intValue() == 0))
						 || ((field !=null) && (elementsToBeSkipped.contains( String.valueOf( field.getId()) ) ) ) // if field of a field set is to be excluded then exclude the entire fieldset
						)
				{
					
					FDObject parentElement = formFieldTypes.get(elem);
					List<FDObject> childElements=null;
					if (null!=parentElement)
					{
						childElements = parentElement.getChildren();
					}
					// Only direct children of the skipped element are added here; any deeper
					// cascade relies on the walk order noted above.
					if(configValue.equals("0"))
					{
						//mark all the children of this element to be skipped too
						for (int loop=0; ((null!=childElements)&&(loop<childElements.size())); loop++)
						{
							FDObject eachChild = childElements.get(loop);
							if (null!=eachChild)
							{
								elementsToBeSkipped.add( String.valueOf( eachChild.getId()) );
							}
						}
					}
					continue;
				}

				// Keys with no entry in the field map, such as the name keys of fieldsets without
				// an id, are resolved through FormElement.findFieldLabel.
				if(field == null)
				{
					field = FormElement.findFieldLabel(elem, formFieldTypes);
				}              

				// Radio components are left out, because their choice is shown through the
				// enclosing RadioGroup. Fieldsets are left out only when the config value is "2".
				if(field != null &&
						(!(configValue.equals("2") && (field instanceof FieldSet)))
						&&
						(!(field instanceof Radio))
				)
				{
					// The email map yields a name or label for the id, which in turn keys the
					// localized label map. When no localized label exists, the component name is
					// used.
					if(!formLocalisedLabelMap.isEmpty() && !Util.isEmpty(formLocalisedLabelMap.get(formLabelMap.get(elem))))
						fieldLabelMap.put(elem,formLocalisedLabelMap.get(formLabelMap.get(elem)));
					else
					{
						fieldLabelMap.put(elem, field.getName());
					}

					// Any non-empty stored value counts as checked. Example: "on" gives "Yes" and
					// "" gives "No".
					if(field instanceof CheckBox)
					{
						if(elemVal.isEmpty())
						{
							newFormValMap.put(elem, "No");
						}
						else
						{
							newFormValMap.put(elem, "Yes");
						}
					}
					else if(field instanceof SimpleComboBox)
					{
						// Combo boxes show the stored display name text, or its localized label
						// when one exists under that text.
						if(!formLocalisedLabelMap.isEmpty() && !Util.isEmpty(formLocalisedLabelMap.get(formValMap.get("DISPLAYNAME_" + elem))))
							newFormValMap.put(elem, formLocalisedLabelMap.get(formValMap.get("DISPLAYNAME_" + elem)));
						else
							newFormValMap.put(elem, formValMap.get("DISPLAYNAME_" + elem));
					}
					else if (field instanceof DateField)
					{
						// When hidetime is present and not "true", the companion "_fdms$$"
						// millisecond value is shown as "MM/dd/yyyy HH:mm:ss" in the request
						// user's time zone, followed by the zone code; if that value is empty, no
						// entry is added. When hidetime is missing or "true", the stored text is
						// shown.
						AttributeValue attrValue = ((DateField)field).getAttributeValues().get("hidetime");

						String dateValue = formValMap.get(elem);

						//The date time is recorded with the field as a long value in milliseconds
						if(attrValue != null && !attrValue.getValue().equals("true"))
						{

							String millis=formValMap.get(elem+"_fdms$$");
							if (!Util.isEmpty(millis))
							{
								long dateTime=Long.parseLong(millis);
								CADate dateVal = new CADate(dateTime, true);
								String timeZone = CADate.timezoneToCode(Util.getRequestUser().getTimeZone());
								newFormValMap.put(elem, dateVal.toString("MM/dd/yyyy HH:mm:ss", Util.getRequestUser().getTimeZone()) + " " + timeZone);
							}
						}
						else
						{
							newFormValMap.put(elem, dateValue);
						}
					}
					else if(field instanceof RadioGroup)
					{
						// The localized option label comes from getFDRadioLabel; the raw value is
						// used when no label is found, and nothing is added when both are null.
						String fdRadioLabel = getFDRadioLabel(db, formID, elem, elemVal, userLocale);
						if(fdRadioLabel != null)
						{
							newFormValMap.put(elem, fdRadioLabel);
						}
						else if (elemVal != null)
						{
							newFormValMap.put(elem, elemVal);
						}
					}
					else if ((passwordAttrVal != null) && (passwordAttrVal.equals("true")))
					{
						elemVal = "********";
						newFormValMap.put(elem, elemVal);
					}
					else if (field instanceof Table)
					{
						Map<String, String> tempFormLabelMap = new LinkedHashMap<String, String>();
						AttributeValue attr1 = (((Table)field).getAttributeValues().get("_id"));                        
						String tableId = ((AttributeValue)(((Table)field).getAttributeValues().get("_id"))).getValue().toString();
						ArrayList columns = new ArrayList();

						// Column keys look like "#col#_1022-10211-". With the prefix removed, col
						// becomes "1022-10211-". Only keys that start with this table's id followed
						// by "-" and end with "-" are kept.
						for (String col : formLabelMap.keySet())
						{
							if(col.contains("#col#_"))
							{
								col = col.replaceFirst("#col#_", "");
							}
							if(col.startsWith(elem+"-") && col.endsWith("-"))
							{
								columns.add(col);
							}                                                       
						}

						// row numbers the output and visibility keys (1, 2, ... in the first pass
						// and -1, -2, ... in the second), and rowId keeps counting across both
						// passes, so second-pass rows follow the first-pass rows.
						int rowId = 1;
						int row = 1;

						// The row numbers are the last dash-separated part of the value keys
						// starting with "<tableId>-". Shorter ones sort first, so "2" comes
						// before "10".
						List<String> rows = getRowNumbers(formValMap, tableId);                        
						Iterator<String> rowItr = rows.iterator();
						int headFlag = 0;
						while(rowItr.hasNext())
						{
							String rowNum = rowItr.next();
							Iterator itr = columns.iterator();
							Map<String, String> tempFormValMap = new LinkedHashMap<String, String>();
							int notNullCount = 0;
							while(itr.hasNext())
							{
								String col = (String) itr.next();
								String[] colNames = col.split("-");
								if (!Util.isEmpty(formValMap.get("DISPLAYNAME_" + col + rowNum)))
								{
									elemVal=formValMap.get("DISPLAYNAME_" + col + rowNum);
								}
								else
								{
									elemVal=formValMap.get(col + rowNum);
								}

								if(elemVal != null)
								{
									notNullCount++;
								}

								// Visibility is looked up by output row number, not by stored row
								// number, so the column counts as shown only when "<col><row>" is
								// stored with visibility exactly 1.
								boolean isHiddenColumn = ((formVisibilityMap.get(col + row) == null) || (formVisibilityMap.get(col + row) != 1 ));

								// Example: "1022-10211-".split("-") drops the trailing empty
								// string and gives ["1022", "10211"], so the column's own id is
								// "10211" and colNames[0] is the table id "1022".
								if (colNames.length > 0) //the last part of the column key is the column's own id
									includeInEmailAttrValue = includeInEmailAttrVals.get(colNames[colNames.length-1]);

								// A column is included only when its attribute is "true" or its
								// expression evaluates true; an empty attribute excludes the
								// column, whereas for top-level elements an empty attribute
								// includes them.
								boolean includeInEmail =
										((!Util.isEmpty(includeInEmailAttrValue))
												&&
												(   (includeInEmailAttrValue.equalsIgnoreCase("true"))
													 || (Util.evalFormExpressions(includeInEmailAttrValue, jsonString))
												)
										);

								if((!isHiddenColumn) && includeInEmail ) //Exclude fields from table
								{

									tempFormValMap.put(col + row, colNames[0] + "^#td^#" + elemVal + "^#" + rowId);
									// Headers come only from the first output row; headFlag stops
									// the second pass from adding them again.
									if(rowId==1 )
									{
										headFlag =1;
										if(!formLocalisedLabelMap.isEmpty() && !Util.isEmpty(formLocalisedLabelMap.get(formLabelMap.get("#col#_" + col))))
											tempFormLabelMap.put(col + row, colNames[0] + "^#th^#" + formLocalisedLabelMap.get(formLabelMap.get("#col#_" + col)));
										else
											tempFormLabelMap.put(col + row, colNames[0] + "^#th^#" + formLabelMap.get("#col#_" + col));
									}
								}
							}
							if(notNullCount > 0)
							{
								newFormValMap.putAll(tempFormValMap);
								row = row + 1;
								rowId = rowId + 1;
							}
							else
							{
								break;
							}
						}
						// The second pass counts output rows downward from -1, so its keys cannot
						// collide with those of the first pass.
						row = -1;
						rowItr = rows.iterator();
						while(rowItr.hasNext())
						{
							String rowNum = rowItr.next();
							Iterator itr = columns.iterator();
							Map<String, String> tempFormValMap = new LinkedHashMap<String, String>();
							int notNullCount = 0;
							while(itr.hasNext())
							{
								String col = (String) itr.next();
								String[] colSplit = col.split("-");
								if (!Util.isEmpty(formValMap.get("DISPLAYNAME_" + col + "-" + rowNum)))
								{
									elemVal=formValMap.get("DISPLAYNAME_" + col + "-" + rowNum);
								}
								else
								{
									elemVal=formValMap.get(col + "-" + rowNum);
								}

								if(elemVal != null)
								{
									notNullCount++;
								}
	
								boolean isHiddenColumn = ((formVisibilityMap.get(col + row) == null) || (formVisibilityMap.get(col + row) != 1 ));
	
								if (colSplit.length > 0) //the last part of the column key is the column's own id
									includeInEmailAttrValue = includeInEmailAttrVals.get(colSplit[colSplit.length-1]);
	
								boolean includeInEmail =
										((!Util.isEmpty(includeInEmailAttrValue))
												&&
												(   (includeInEmailAttrValue.equalsIgnoreCase("true"))
													 || (Util.evalFormExpressions(includeInEmailAttrValue, jsonString))
												)
										);
	
								if((!isHiddenColumn) && includeInEmail ) //Exclude fields from table
								{
									tempFormValMap.put(col + row, colSplit[0] + "^#td^#" + elemVal + "^#" + rowId);

									if(rowId == 1 && headFlag == 0)
									{

										if(!formLocalisedLabelMap.isEmpty() && !Util.isEmpty(formLocalisedLabelMap.get(formLabelMap.get("#col#_" + col))))
											tempFormLabelMap.put(col + row, colSplit[0] + "^#th^#" + formLocalisedLabelMap.get(formLabelMap.get("#col#_" + col)));
										else
											tempFormLabelMap.put(col + row, colSplit[0] + "^#th^#" + formLabelMap.get("#col#_" + col));
									}
								}
							}
							if(notNullCount > 0)
							{
								newFormValMap.putAll(tempFormValMap);
								row = row - 1;
								rowId = rowId + 1;
							}
							else
							{
								break;
							}
						}
						// A table with no shown header gets no label entry, so only its cell
						// values, if any, remain.
						if (tempFormLabelMap.size() > 0)
							fieldLabelMap.putAll(tempFormLabelMap);
						else
							fieldLabelMap.remove(elem);
					}
					else if(field instanceof LabelField)
					{
						// A label field's value is its label text from the email label map, not a
						// stored value.
						newFormValMap.put(elem, formLabelMap.get(elem));
					}
					else
					{
						newFormValMap.put(elem, elemVal);
					}
				}
			}
		} catch (Exception e)
		{
			log.error("Exception occurred while processing Form Designer form values", e);
		}

		return ret;
	}

	/**
	 * Collects the last dash-separated part of every value key that starts with "<tableId>-". Both
	 * "1022-10211-3" and "1022-10211--3" give "3", and the TreeSet removes duplicates. Keys with a
	 * "DISPLAYNAME_" prefix never match.
	 */
	private List<String> getRowNumbers(Map<String, String> formValMap, String tableId)
	{
		Set<String> keySet = formValMap.keySet();
		Set<String> rowSet = new TreeSet<String>();
		Iterator<String> it = keySet.iterator();
		while(it.hasNext())
		{
			String rowKey = it.next();
			if(rowKey != null && rowKey.startsWith(tableId + "-"))
			{
				String rowSplit[] = rowKey.split("-");
				if(rowSplit.length > 1)
				{
					rowSet.add(rowSplit[rowSplit.length - 1]);
				}
			}
		}
		List<String> rowlist = new ArrayList<String>(rowSet);
		// Shorter strings sort first, which is numeric order for plain digits: "10", "2", "1"
		// becomes "1", "2", "10".
		Collections.sort(rowlist, new Comparator<String>() {
			public int compare(String a, String b) {
				return (a.length() != b.length()) ? (a.length() - b.length()) : a.compareTo(b);
			}
		});
		return rowlist;
	}

	/**
	 * Builds display values for XML forms from the stored value map, looking up each element's
	 * node type. DISPLAYNAME_ entries have no type, so they pass through unchanged. An exception
	 * is logged at debug level and ends the loop, returning the entries added so far.
	 */
	public Map<String, String> modifyWFRequestFormValues(int p_subscriptionDetailID)
	{
		Map<String, String> newFormValMap = new LinkedHashMap<String, String>();
		Map<String,String> formFieldTypes = (Map<String,String>)getFormFieldTypes(p_subscriptionDetailID); 

		try
		{
			Map<String, String> oldFormValMap = getFormValueMap(p_subscriptionDetailID, true);
			String elemType;
			String elemVal;
			String formID = getFormID(p_subscriptionDetailID);

			for (String elem : oldFormValMap.keySet())
			{
				elemType = formFieldTypes.get(elem);
				elemVal = oldFormValMap.get(elem);

				if("radiogroup".equals(elemType))
				{
					//retrieve label from forminfo
					newFormValMap.put(elem,getWFRadioChkboxLabel(formID, elem, elemVal));
				}

				else if("checkbox".equals(elemType))
				{
					// Checkbox values hold comma-separated choices. Each is replaced by its label,
					// and the labels are joined with ", "; for example "a,b" becomes "Label A,
					// Label B".
					StringTokenizer elemValTokens = new StringTokenizer(elemVal, ",");
					StringBuffer displayName = new StringBuffer();
					while (elemValTokens.hasMoreTokens()) 
					{	
						displayName.append(getWFRadioChkboxLabel(formID, elem, elemValTokens.nextToken()));
						if (elemValTokens.hasMoreTokens())
							displayName.append(", ");
					}
					newFormValMap.put(elem,displayName.toString());
				}
				else if("xf:select1".equals(elemType)||"xf:select".equals(elemType))
				{
					//get label from forminfo
					newFormValMap.put(elem,oldFormValMap.get("DISPLAYNAME_"+elem));
				}
				else if("xf:secret".equals(elemType))
				{
					// The mask keeps the value's length: "abc" becomes "***".
					elemVal = new String ("");
					for (int i=0;i< oldFormValMap.get(elem).length();i++)
					{elemVal = elemVal.concat("*");}
					newFormValMap.put(elem,elemVal);
				}
				else
				{
					newFormValMap.put(elem, elemVal);
				}
			}
		} catch (Exception e)
		{
			log.debug("Exception occurred while processing CA Workflow form values", e);
		}
		return newFormValMap;
	}

	/**
	 * Builds a new parser for each call, so every option label lookup reads the form file again.
	 */
	public String getWFRadioChkboxLabel(String formID, String attrIDVal, String attrVal)
			throws Exception
			{
		ParseXML parse = new ParseXML();
		parse.setFileLocation(formID);
		return parse.getWFRadioChkboxLabel(attrIDVal,attrVal);
			}

	/**
	 * Copies the field names in the order given by fields(); getExportValues must follow the same
	 * order for the two vectors to line up.
	 */
	public Vector getExportFields()
	{
		Iterator fldItr = null ;
		Vector fieldsVec = new Vector() ;

		fldItr = fields() ;

		while ( fldItr.hasNext() )
		{
			fieldsVec.addElement( fldItr.next() ) ;
		}
		return fieldsVec ;
	}

	public Vector getExportValues()
	{
		Iterator valuesItr = null ;
		Vector valuesVec = new Vector() ;

		valuesItr = values() ;

		while ( valuesItr.hasNext() )
		{
			valuesVec.addElement( valuesItr.next() ) ;
		}
		return valuesVec ;
	}


	/**
	 * Reads the three property keys given below. "sd_id" is parsed as an int and stored as a
	 * number, an empty "sd_id" is skipped, and the other keys are stored as raw strings. A
	 * non-numeric "sd_id" throws NumberFormatException from getFieldType.
	 */
	public void importData( Properties data )
			throws Exception
			{
		String[] Fields =
		{
			"sd_id","form_elem_name","form_elem_value"
		} ;

		int EMPTY=-4 ;
		int INT=-1 ;
		for ( int i = 0; i < Fields.length; i++ )
		{
			String fieldName=Fields[i] ;
			String fieldValue = data.getProperty( fieldName ) ;
			log.debug(" fieldName = "+fieldName+" ::fieldValue = "+fieldValue) ;

			int fieldvalue = getFieldType( fieldName, fieldValue ) ;

			if ( fieldvalue >= INT )
			{
				put( fieldName, fieldvalue ) ;
			}
			else if ( fieldvalue == EMPTY )
			{
				;
			}
			else
			{
				put( fieldName, fieldValue ) ;
			}
		}
		log.trace(" importData is done  ") ;
			}

	private int getFieldType( String field, String value )
	{
		String[] Fields =
		{
			"sd_id"
		} ;
		// returns the parsed value for integer fields, -4 if such a field is empty
		// and -5 for all other fields
		int i = 0 ;
		log.debug(" field = "+field+" *** value = "+value+" *** length of value = "+(value == null ? 0 : value.length())) ;
		for ( i = 0; i < Fields.length; i++ )
		{
			if ( field.equalsIgnoreCase( Fields[i] ) )
			{
				// A null value reaches the null check only because the identity comparison with ""
				// fails first; any value of length zero returns -4.
				if ( value == "" || value == null || value.length() <=0 )
				{
					return -4 ;
				}
				return Integer.parseInt( value ) ;
			}
		}
		return -5 ;
	}

	/**
	 * The db argument is replaced by CommonDB.getDB(). This method does not commit, and a failure
	 * is rolled back, logged and rethrown.
	 */
	public void saveImport( CommonDB db ) throws Exception
	{
		log.trace( "In Save for RequestItemForm" ) ;
		try {
			log.debug("request_id = "+getSubscriptionID()+" name = "+getName() ) ;
			// Save in DB
			db = CommonDB.getDB();
			db.save( this ) ;
		} catch ( Exception e ) {
			//Rollback so the changes are not reflected to DB
			if (db!=null)
			db.rollback() ;
			log.debug( " saveImport failed RequestItemForm::saveImport()", e ) ;
			throw e ;
		}
			}

	/**
	 * Records the row's current state as m_oldProp, in the same shape as the object
	 * getRequestItemMap builds for events. It must run before setValue so the previous value is
	 * kept.
	 */
	public void setOldValues(Map<?, ?> formMap, String domain, int requestId) {
		 DBObject dbObj = new DBObject( TY_REQUEST_ITEM_FORM ) ;

			dbObj.put( RequestItemForm.FLD_SD_ID, getSubscriptionID() ) ;
			dbObj.put( RequestItemForm.FLD_NAME, getName() ) ;
			dbObj.put( RequestItemForm.FLD_VALUE, getValue() ) ;
			dbObj.put( RequestItemForm.FLD_LABEL, formMap.get( getName() ) ) ;
			dbObj.put( RequestItemForm.FLD_DOMAIN, domain ) ;
			dbObj.put( RequestItemForm.FLD_REQ_ID, requestId ) ;

			log.debug("dbObj :"+dbObj.toString());
		 m_oldProp = dbObj ;

	}
	
	/**
	 * Takes "name=value" pairs joined by commas, where "\," escapes a comma inside a value.
	 * properties maps each element name to its subscription detail id. Pairs with no id, and pairs
	 * whose element is marked as a password, are dropped. The rest are unescaped and joined again.
	 * Example: "user=bob,pw=x\,y" with pw a password field gives "user=bob". Each kept pair loads
	 * its subscription detail and runs a password attribute query.
	 */
	public static String getUpdatedFulfillmentData(Properties properties, String formValues) throws NumberFormatException, Exception {
		String updatedFormValueStr = "";
		// split on commas that are not escaped with a backslash
		String[] formValuesArray = formValues.split("(?<!\\\\),");
		for (String formValue : formValuesArray) {
			// Only the text before the first "=" is used as the element name; the whole pair,
			// including any later "=", is copied into the output.
			String[] formVals = formValue.split("=");
			String subscriptionDetailsID = (String)properties.get(formVals[0]);
			if(!Util.isEmpty(subscriptionDetailsID)) {
				String formID = SubscriptionDetails.getSubscriptionDetails(Integer.valueOf(subscriptionDetailsID).intValue()).getText1();
				Map<String, String> passwordAttrVals = RequestItemForm.getFDFormIdAttrValMap(CommonDB.getDB(), formID, "password");
				if(!Boolean.valueOf(passwordAttrVals.get(formVals[0]))) {
					updatedFormValueStr += formValue.replace("\\,", ",") + ",";
				}
			}
		}
		// Removes the trailing comma left by the joining loop; an empty result stays empty.
		if(!Util.isEmpty(updatedFormValueStr) && updatedFormValueStr.lastIndexOf(",") == (updatedFormValueStr.length() - 1)) {
			updatedFormValueStr = updatedFormValueStr.substring(0, updatedFormValueStr.length() - 1);
		}
		return updatedFormValueStr;
	}

}
