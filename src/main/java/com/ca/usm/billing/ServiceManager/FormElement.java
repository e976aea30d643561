package com.ca.usm.billing.ServiceManager;

import com.ca.share.formsdesigner.base.dto.AttributeValue;
import com.ca.share.formsdesigner.base.dto.Component;
import com.ca.share.formsdesigner.base.dto.DateField;
import com.ca.share.formsdesigner.base.dto.DualList;
import com.ca.share.formsdesigner.base.dto.FDObject;
import com.ca.share.formsdesigner.base.dto.LabelField;
import com.ca.share.formsdesigner.base.dto.RadioGroup;
import com.ca.share.formsdesigner.base.dto.SimpleComboBox;
import com.ca.share.formsdesigner.base.dto.Table;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormElement
{

    private static final Log log = LogFactory.getLog(FormElement.class);
    private String Id = null;
    private String value = null;
    private String label = null;
    private int type;
    private String labelValue = null;

    // Map to store component's details whose id is null
    private static Map<String, FDObject> compWithNullId = new HashMap<String, FDObject>();

    public String getID()
    {
        return Id;
    }

    public void setID( String id )
    {
        Id = id;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel( String label )
    {
        this.label = label;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public String getLabelValue()
    {
        return labelValue;
    }

    public void setLabelValue( String labelValue )
    {
        this.labelValue = labelValue;
    }

    private static final String GET_FORM_ITEM_TYPE_SQL = "select b.item_type from usm_subscription_detail a, usm_rate_definition b where a.item_id=b.item_id and a.id=?";

    private static final String GET_FORM_ELEMS_SQL = "select form_elem_name, form_elem_value from usm_request_item_form where subscription_detail_id=?";

    private static final String GET_FORM_ELEM_TYPE_SQL = "SELECT form_entity_type FROM usm_form_entities,usm_form_component_attributes where form_entity_id = form_comp_id and attr_value = ?";

    private static final String GET_FORM_SELECTED_RADIO_LABEL_SQL = "select form_entity_name from usm_form_entities where form_entity_id = (select distinct min(form_comp_id) from usm_form_component_attributes where form_comp_id in (select form_entity_id from usm_form_entities where form_entity_parent_id = ?) and attr_value =? and attr_name='value')";

    public static Vector< ? > getFormRateItemValues( int subscriptionDetailID, String filename )
    {
        IDataSource db = null;

        HashMap< String, HashMap< String, String >> attributeInfoMap = new HashMap< String, HashMap< String, String >>();
        HashMap< String, String > selectMap = new LinkedHashMap<String, String>();
        HashMap< String, String > typesMap = new LinkedHashMap<String, String>();

        try
        {
            db = BillingManager.getBillingDB( "" );

            //
            // If the rate item is a form, set fdForm to true, otherwise, set
            // it to false.
            // fdForm is a boolean flag used to configure different behaviors
            // based on whether the request item is a form or not.
            //
            boolean fdForm = false;
            Iterator< ? > iter = db
                    .executeQuery( GET_FORM_ITEM_TYPE_SQL, Integer.valueOf( subscriptionDetailID ) );
            if ( iter.hasNext() )
            {
                DBObject o = (DBObject)iter.next();

                fdForm = o.getInteger( "item_type" ) == 14;
            }

            //
            // if fdForm is true, get the list of ordered labels in the form
            // if fdForm is false, parse the requestitem.xml file to get the
            // names and labels
            //
            Map< String, ? > xmlmap = null;
            if ( fdForm )
            {
                RequestItemForm rif = new RequestItemForm();
                xmlmap = rif.getFDFormOrderedIdLabelMap( db, filename );
            }
            else
            {
                ParseXML parse = new ParseXML();
                parse.setFileLocation( filename );
                xmlmap = parse.parseFile();
                attributeInfoMap = parse.getAttributeInfoMap();
                // selectMap maps name.value to an option label and typesMap maps element names to
                // type numbers, both taken from the parsed file.
                selectMap = attributeInfoMap.get( "Select_labels" );
                typesMap = attributeInfoMap.get( "Attribute_types" );
            }

            db.commit();

            //
            // Get the values from the database
            //
            iter = db.executeQuery( GET_FORM_ELEMS_SQL, Integer.valueOf( subscriptionDetailID ) );

            Map< String, String > dbmap = new HashMap< String, String >();
            while ( iter.hasNext() )
            {
                DBObject obj = (DBObject)iter.next();
                String formElemValue = obj.getString( "form_elem_value" );
                String formElemName = obj.getString( "form_elem_name" );
                int formElemPipeIdx = formElemValue.indexOf( "|" );
                // If there is a '|' character:
                // if fdForm = true, the whole value is kept
                // if fdForm = false, the value should be kept, and the
                // section following the '|' should be discarded
                if ( formElemPipeIdx != -1 )
                {
                    if ( fdForm )
                    {
                        FDObject field = (FDObject)xmlmap.get( formElemName );
                        if ( field == null )
                        {
                            field = findFieldLabel( formElemName, (Map< String, FDObject>)xmlmap );
                        }
                    }
                    else
                    {
                        // Keeps only the part before the first '|', e.g. "2|Blue" becomes "2".
                        formElemValue = formElemValue.substring( 0, formElemPipeIdx );
                    }
                }

                dbmap.put( formElemName, formElemValue );
            }

            if ( log.isDebugEnabled() )
            {
                log.debug( "DB map Object :" + dbmap );
                log.debug( "Xml file map Object :" + xmlmap );
                log.debug( "Types Map" + typesMap );
                log.debug( "Select Map" + selectMap );
            }

            //
            // Store each form element in the request in a map. The
            // map is ordered like the form definition.
            //
            LinkedHashMap< String, FormElement > form = new LinkedHashMap<String, FormElement>();

            //
            // loop over the elements in the original form (specified in the
            // xml file and/or form)
            //
            for ( Map.Entry< String, ? > xmlObj : xmlmap.entrySet() )
            {
                //
                // used to store information about the form element
                //
                FormElement e = null;

                //
                // Skip column labels (only used for tables)
                //
                if ( xmlObj.getKey().toString().startsWith( "#col#_" ) )
                    continue;

                //
                // Get the next entity name and value
                //
                String formElemName = xmlObj.getKey();
                Object formObject = xmlObj.getValue();

                // Forms designer forms take the field information from the
                // form definition, other forms from the xml file.
                if ( fdForm )
                {
                    //
                    // Create a new form element (very similar to a FormBean,
                    // but the field names are different). This is how the
                    // data is stored for display to a user. The FormElemID
                    // should be the same in both the database and the form;
                    // it is used to easily identify a request item by the
                    // element it refers to in the form.
                    //
                    e = new FormElement();
                    e.setID( formElemName );

                    int i = -1;
                    FDObject field = null;

                    // get type of object
                    i = Integer.valueOf(( (Component)formObject ).getType() );
                    // Same object as formObject; a value that is not an FDObject throws and the
                    // whole result is null.
                    field = (FDObject)xmlmap.get( formElemName );
                    e.setLabel( field.getName() );
                    e.setType( i );

                    // Null when the request has no stored row for this element.
                    String formElemValue = dbmap.get( formElemName );
                    String formElemValueCopy = formElemValue;
                    String labelValue = null;
                    //
                    // process the label value
                    //
                    if ( field instanceof LabelField )
                    {
                        // Labels show their designed text, not a stored value.
                        AttributeValue attrValue = (AttributeValue)( (LabelField)field ).getAttributeValues()
                                .get( "labelText" );
                        if ( attrValue != null )
                        {
                            e.setValue( attrValue.getValue() );
                        }
                    }
                    else if ( field instanceof SimpleComboBox
                            || field instanceof DualList )
                    {

                        if ( Util.isEmpty(formElemValue) == false )
                        {
                            int formElemPipeIdx = formElemValue.indexOf( "|" );

                            // A value without '|' leaves the element's value and label unset.
                            // Example: "a~~b|Alpha~~Beta" gives value "a~~b" and label
                            // "Alpha~~Beta".
                            if ( formElemPipeIdx != -1 )
                            {
                                formElemValue = formElemValueCopy.substring( 0, formElemPipeIdx );
                                labelValue = formElemValueCopy.substring(
                                        formElemPipeIdx + 1, formElemValueCopy.length() );
                                e.setValue( formElemValue );
                                e.setLabelValue( labelValue );

                                AttributeValue attrValue = (AttributeValue)( (SimpleComboBox)field ).getAttributeValues()
                                        .get( "multiple" );
                                // Only an explicit "false" turns "~~" into ",", giving "a,b" and
                                // "Alpha,Beta" in the example above; a missing attribute or any
                                // other value leaves "~~" in place.
                                if ( attrValue != null && attrValue.getValue().equals( "false" ) )
                                {
                                    e.setLabelValue( labelValue.replace( "~~", "," ) );
                                    e.setValue( formElemValue.replace( "~~", "," ) );
                                }
                            }
                        }
                    }
                    else if ( field instanceof RadioGroup )
                    {

                        // Get the selected value and then find corresponding
                        // label

                        if ( Util.isEmpty(formElemValue) == false )
                        {

                            // The label is the name of the child of this group, lowest
                            // form_comp_id first, whose value attribute equals the stored value.
                            iter = db.executeQuery( GET_FORM_SELECTED_RADIO_LABEL_SQL,
                                    new Object[] { ( (RadioGroup)field ).getId(), formElemValue } );
                            if ( iter.hasNext() )
                            {
                                DBObject o = (DBObject)iter.next();
                                labelValue = o.getString( "form_entity_name" );
                                e.setLabelValue( labelValue );
                            }

                            // The value is kept even when no child matches and the label stays
                            // null.
                            e.setValue( formElemValue );
                        }
                    }
                    else if ( field instanceof DateField )
                    {
                        AttributeValue attrValue = (AttributeValue)( (DateField)field ).getAttributeValues()
                                .get( "hidetime" );
                        String dateValue = dbmap.get( formElemName );
                        // Only a hidetime attribute that is present and not "true" uses the time
                        // companion; without the attribute the stored date text is shown
                        // unchanged.
                        if ( attrValue != null && !attrValue.getValue().equals( "true" ) )
                        {
                            // The time companion is stored under the field name plus "_fdms$$" and
                            // is parsed as a long; non-numeric text throws and the whole call
                            // returns null. It is also emitted as its own element after the
                            // formatted date.
                            String timeValue = dbmap.get( formElemName + "_fdms$$" );

                            if ( timeValue != null && !timeValue.equals( "" ) )
                            {
                                // Defaults used when the field has no non-empty format or
                                // timeformat; they are joined with a space, giving "MM/dd/yyyy
                                // HH:mm:ss".
                                String dateFormat = "MM/dd/yyyy";
                                String timeFormat = "HH:mm:ss";

                                if ( ( ( (DateField)field ).getAttributeValues().get( "format" ) ) != null && Util.isEmpty(((AttributeValue)( (DateField)field ).getAttributeValues().get( "format" )).getValue()) == false)
                                {
                                    dateFormat = ( (AttributeValue)( (DateField)field ).getAttributeValues().get( "format" ) ).getValue();
                                }
                                if ( ( ( (DateField)field ).getAttributeValues().get( "timeformat" ) ) != null && Util.isEmpty(((AttributeValue) ( (DateField)field ).getAttributeValues().get( "timeformat" )).getValue()) == false )
                                {
                                    timeFormat = ( (AttributeValue)( (DateField)field ).getAttributeValues().get( "timeformat" ) ).getValue();
                                }

                                long dateTime = Long.parseLong( timeValue );
                                CADate dateVal = new CADate( dateTime, CADate.GMT, true );
                                e.setValue( dateVal.toGMTString( dateFormat + " " + timeFormat ) );
                                // The date is put before its time companion so it comes first in
                                // the LinkedHashMap; the later put under the same key at the end
                                // of the loop replaces the element but keeps this position.
                                form.put( formElemName, e );

                                FormElement e1 = new FormElement();
                                e1.setID( formElemName + "_fdms$$" );
                                e1.setValue( timeValue );
                                e1.setLabel( formElemName + "_fdms$$" );
                                form.put( formElemName + "_fdms$$", e1 );

                            }
                            else
                            {
                                e.setValue( dateValue );
                            }
                        }
                        else
                            e.setValue( dateValue );
                    }
                    else if ( field instanceof Table )
                    {

                        // The table entry is put first so the rows appended by setTableValues
                        // follow it; the put at the end of the loop keeps this position.
                        form.put( formElemName, e );
                        setTableValues( xmlObj.getKey(), dbmap, (Map< String, ?>)xmlmap, form );

                    }
                    else
                    {
                        // A leading comma is stripped, so ",a,b" is shown as "a,b"; empty values
                        // leave the element's value unset.
                        formElemValue = dbmap.get( formElemName );
                        if ( Util.isEmpty(formElemValue) == false )
                        {
                            if ( formElemValue.startsWith( "," ) )
                                e.setValue( formElemValue.substring( 1 ) );
                            else
                                e.setValue( formElemValue );
                        }
                    }
                }
                else
                {

                    // get type according to typesMap
                    int formType = Integer.valueOf( typesMap.get( formElemName ) );
                    // The type parsed just above must exist in typesMap; a missing or non-numeric
                    // entry throws and ends in the catch, so the whole result is null.
                    e = new FormElement();
                    e.setID( formElemName );
                    e.setType( formType );
                    e.setLabel( (String)xmlmap.get( formElemName ) );

                    String formElemValue = dbmap.get( formElemName );

                    if ( Util.isEmpty(formElemValue) == false )
                    {
                        // Set Label value in case of radio button and Drop downs
                        if ( e.getType() == Integer.valueOf( "9" ) || e.getType() == Integer.valueOf( "12" ) ) // Drop-Down List or Radio button
                        {
                            // The label is looked up in selectMap under name.value, e.g.
                            // "color.2".
                            e.setLabelValue( selectMap.get( formElemName + "." + formElemValue ) );
                        }

                        // Set Label value in case of Dual Box List Box
                        if ( e.getType() == Integer.valueOf( "7" ) ) // Dual List Box
                        {
                            // Each comma-separated value is looked up as name.value; a missing
                            // entry adds the text "null" to the labels.
                            String[] token = formElemValue.split( "," );
                            String multipleLabels = "";
                            for ( int i = 0; i < token.length; i++ )
                            {
                                multipleLabels = multipleLabels + "," + selectMap.get( formElemName + "." + token[i] );
                            }
                            e.setLabelValue( multipleLabels.substring( 1 ) );
                        }

                        if ( formElemValue.startsWith( "," ) )
                        {
                            e.setValue( formElemValue.substring( 1 ) );
                        }
                        else
                        {
                            e.setValue( formElemValue );
                        }
                    }
                }

                form.put( formElemName, e );

            }

            db = null;

            // Elements come back in form order, with table rows and date time companions placed
            // after their owner.
            return new Vector<FormElement>( form.values() );
        }
        catch ( Exception ex )
        {
            // Any failure is logged at debug level only and returns null, so callers must handle a
            // null result.
            log.debug( "Exception in getFormRateItemValues" + ex );
            return null;
        }

    }

    /**
     * 
     * finds the field for an element name
     * 
     * @param formElemName This is the element name
     * @param fieldMap This is a map containing all the fields in the billing form
     * @return The matching field, if there is no matching field, null is returned
     */

    public static FDObject findFieldLabel( String formElemName, Map< String, FDObject> fieldMap )
    {
        for ( Map.Entry< String, FDObject> e : fieldMap.entrySet() )
        {
            // An element name matches a key when "#col#_" plus the name starts with that key, e.g.
            // "qty-2" matches "#col#_qty"; the first matching entry in map order is returned.
            if ( ( "#col#_" + formElemName ).startsWith( e.getKey() ) )
            {
                return e.getValue();
            }
        }

        return null;
    }

    public static synchronized void setTableValues( String formElemName, Map< String, String> dbMap, Map< String, ?> xmlMap,
            LinkedHashMap< String, FormElement> form )
    {

        // Anything but a Table adds nothing to the form.
        FDObject field = (FDObject)xmlMap.get( formElemName );
        String[] colId = null;
        List<FDObject> columns = null;
        ArrayDeque<FDObject> q = new ArrayDeque<FDObject>();
        int user_rowCount = 0;
        int pre_rowCount = 0;
        if ( field instanceof Table )
        {
            Table table = (Table)field;
            Component column = null;

            for ( int j = 0; j < table.getChildren().size(); j++ )
            {
                if ( table.getChildren() != null && table.getChildren().size() > 0 )
                {
                    // A child with no children of its own is handed to setNullIdTableRows, which
                    // reads column texts from its "column0", "column1", ... attributes.
                    if ( ( (FDObject)table.getChildren().get( j ) ).getChildren() == null
                            || ( (FDObject)table.getChildren().get( j ) ).getChildren().size() <= 0 )
                    {
                        setNullIdTableRows( (FDObject)table.getChildren().get( j ), dbMap, form, xmlMap );
                        continue;
                    }
                    else
                        columns = ( (FDObject)table.getChildren().get( j ) ).getChildren();
                }
                colId = new String[columns.size()];
                // addFirst on every child makes the deque a stack, so columns are taken last to
                // first and colId is filled in reverse column order; setTableRows emits cells in
                // that same order.
                for ( FDObject child : columns )
                    q.addFirst( child );

                int i = 0;
                // compWithNullId is static and shared by every call; it is cleared per column
                // group and must still hold this group's entries when setTableRows reads them
                // below.
                compWithNullId.clear();

                // depth first methods is used to loop through table
                while ( !q.isEmpty() )
                {
                    column = (Component)q.removeFirst();
                    // Columns with an "_id" attribute use that id, minus its "#col#_" prefix, to
                    // find their cells among the stored values.
                    if ( column.getAttributeValues().get( "_id" ) != null )
                    {
                        colId[i] = ( (AttributeValue)column.getAttributeValues().get( "_id" ) ).getValue();
                        colId[i] = colId[i].replaceFirst( "#col#_", "" );

                        int preRowCountTemp = 0;
                        int userRowCountTemp = 0;
                        for ( Map.Entry< String, String> dbVal : dbMap.entrySet() )
                        {
                            String formElementId = dbVal.getKey();
                            compWithNullId.put( colId[i], column );
                            // pick row count provided by user in case of text
                            // box list and check box list
                            if ( formElementId.contains( colId[i] + '-' ) )
                            {
                                // User rows are keyed id-N and the largest N is kept, not the
                                // number of keys, so "qty-1" and "qty-3" give three rows and row 2
                                // comes out with a null value.
                                int cnt = Integer.parseInt( formElementId
                                        .substring( formElementId.lastIndexOf( "-" ) + 1 ) );
                                if ( userRowCountTemp < cnt )
                                    userRowCountTemp = cnt;
                            }
                            else if ( formElementId.contains( colId[i] ) )
                            {
                                int cnt = Integer.parseInt( formElementId
                                        .substring( formElementId.lastIndexOf( colId[i] ) + colId[i].length() ) );
                                if ( preRowCountTemp < cnt )
                                    preRowCountTemp = cnt;
                            }
                        }
                        if ( userRowCountTemp > user_rowCount )
                            user_rowCount = userRowCountTemp;
                        if ( preRowCountTemp > pre_rowCount )
                            pre_rowCount = preRowCountTemp;
                        i++;
                        continue;
                    }
                    if ( column.getAttributeValues().get( "labelText" ) != null )
                    {

                        String value = ( (AttributeValue)column.getAttributeValues().get( "labelText" ) ).getValue()
                                .toString();
                        for ( Map.Entry< String, String> dbVal : dbMap.entrySet() )
                        {
                            // A label-only column takes as its id the stored key whose value
                            // equals the label text, ignoring case; with several matches the last
                            // one in HashMap order wins.
                            if ( value.equalsIgnoreCase( dbVal.getValue() ) )
                            {
                                colId[i] = dbVal.getKey();

                                compWithNullId.put( colId[i], column );
                            }
                        }
                        // True only once every column of this group has a key in compWithNullId;
                        // rows are then counted by the number of matching keys rather than by
                        // suffix.
                        if ( compWithNullId.size() == columns.size() )
                        {

                            // this could only be true if we have all null
                            // values
                            // row count for predefined requestItems like get
                            // online form and Get file
                            int preRowCountTemp = 0;
                            int userRowCountTemp = 0;
                            for ( Map.Entry< String, String> dbVal : dbMap.entrySet() )
                            {
                                String formElementId = dbVal.getKey();

                                // pick row count provided by user
                                if ( formElementId.contains( colId[i] + '-' ) )
                                {
                                    userRowCountTemp++;
                                }
                                else if ( formElementId.contains( colId[i] ) )
                                {
                                    preRowCountTemp++;
                                }
                            }

                            if ( userRowCountTemp > user_rowCount )
                                user_rowCount = userRowCountTemp;
                            if ( preRowCountTemp > pre_rowCount )
                                pre_rowCount = preRowCountTemp;

                        }
                    }
                    i++;
                }

                // add pre row counts in case of predefined request items and
                // user row counts in case of resizable table
                setTableRows( pre_rowCount, colId, dbMap, xmlMap, form, true );
                setTableRows( user_rowCount, colId, dbMap, xmlMap, form, false );
                q.clear();
            }

        }
    }

    /**
     * it is used to add table values to the form map
     * 
     * @param rowCount this is count of rows in Table
     * @param colId This is array os column ids
     * @param dbMap This is field value takes from DB
     * @param xmlMap This is filed value takes from resource using filename key
     * @param form This map is used to return the table details
     * @param predefined This is used to identify whether it is Predefined request item page
     */

    public static synchronized void setTableRows( int rowCount, String[] colId, Map< String, String> dbMap,
            Map< String, ?> xmlMap, LinkedHashMap< String, FormElement> form, boolean predefined )
    {
        FormElement e = null;
        String itemName = "";
        String labelValue = "";
        // Rows are numbered from 1; a count of zero adds nothing.
        for ( int j = 1; j <= rowCount; j++ )
        {
            for ( int k = 0; k < colId.length; k++ )
            {
                //
                // Create a new form element (very similar to a FormBean, but
                // the field names are different). This is how the data is
                // stored for display to a user. The FormElemID should be the
                // same in both the database and the form; it is used to easily
                // identify a request item by the element it refers to in the
                // form.
                e = new FormElement();
                // Resizable-table rows are keyed id-row and predefined rows id+row, e.g. "qty-1"
                // versus "qty1".
                if ( predefined == false )
                    itemName = colId[k] + '-' + j;
                else
                    itemName = colId[k] + j;

                String itemVal = dbMap.get( itemName );

                labelValue = itemName;
                FDObject colObj = ( (FDObject)xmlMap.get( "#col#_" + colId[k] ) );
                // Columns with no "#col#_" entry in xmlMap fall back to compWithNullId and use the
                // column id itself as the key, so every row yields the same id and value and later
                // puts replace earlier ones: one element however many rows.
                if ( colObj == null && colId[k] != null )
                {
                    colObj = compWithNullId.get( colId[k] );
                    itemVal = dbMap.get( colId[k] );
                    itemName = colId[k];
                }
                //
                // process the value for simple combo boxes and dual list boxes;
                // if there is a '|', keep the value before the '|' and use
                // the part after it as the label
                //
                if ( ( colObj instanceof SimpleComboBox ) || ( colObj instanceof DualList ) )
                {
                    String formElemValueCopy = itemVal;
                    if ( Util.isEmpty(itemVal) == false )
                    {
                        int formElemPipeIdx = itemVal.indexOf( "|" );
                        if ( formElemPipeIdx != -1 )
                        {
                            itemVal = itemVal.substring( 0, formElemPipeIdx );
                            labelValue = formElemValueCopy.substring( formElemPipeIdx + 1,
                                    formElemValueCopy.length() );
                            e.setLabelValue( labelValue );
                        }
                    }
                }

                if ( colObj != null )
                    e.setLabel( colObj.getName() );

                e.setValue( itemVal );
                e.setID( itemName );
                form.put( e.getID(), e );
            }
        }
    }

    /**
     * is used to process the table component which does not contain column id column values.
     * 
     * @param fdObject This is table component which does not contain column id column values.
     * @param dbMap This is field value takes from DB
     * @param form This map is used to return the table details
     * @param xmlMap This is filed value takes from resource using filename key
     */

    private static synchronized void setNullIdTableRows( FDObject fdObject, Map< String, String> dbMap,
            LinkedHashMap< String, FormElement> form, Map< String, ?> xmlMap )
    {
        Component column = (Component)fdObject;
        FormElement e = null;
        int user_rowCount = 0;
        int pre_rowCount = 0;
        compWithNullId.clear();
        // colId has one slot per attribute, not per column attribute, so slots with no matching
        // "columnN" attribute stay null.
        String[] colId = new String[column.getAttributeValues().size()];

        for ( int i = 0; i < column.getAttributeValues().size(); i++ )
        {
            AttributeValue Attvalue = (AttributeValue)column.getAttributeValues().get( "column" + i );

            if ( Attvalue != null )
            {
                String value = ( (AttributeValue)column.getAttributeValues().get( "column" + i ) ).getValue().toString();
                // "&nbsp" text is removed before the column text is compared with stored values.
                value = value.replaceAll( "&nbsp", "" );
                for ( Map.Entry< String, String> dbVal : dbMap.entrySet() )
                {
                    // A column's id is the stored key whose value equals the column text, ignoring
                    // case; the last match in HashMap order wins.
                    if ( value.equalsIgnoreCase( dbVal.getValue() ) )
                    {
                        colId[i] = dbVal.getKey();

                        compWithNullId.put( colId[i], column );
                    }
                }
                // Rows are emitted only once every attribute of the component has a matching key,
                // that is, when compWithNullId holds as many entries as there are attributes.
                if ( compWithNullId.size() == column.getAttributeValues().size() )
                {

                    int preRowCountTemp = 0;
                    int userRowCountTemp = 0;
                    for ( Map.Entry< String, String> dbVal : dbMap.entrySet() )
                    {
                        String formElementId = dbVal.getKey();

                        // pick row count provided by user
                        if ( formElementId.contains( colId[i] + '-' ) )
                        {
                            userRowCountTemp++;
                        }
                        else if ( formElementId.contains( colId[i] ) )
                        {
                            preRowCountTemp++;
                        }
                    }

                    if ( userRowCountTemp > user_rowCount )
                        user_rowCount = userRowCountTemp;
                    if ( preRowCountTemp > pre_rowCount )
                        pre_rowCount = preRowCountTemp;

                    i++;

                    // add pre row counts for predefined requestItems and use
                    // row counts in case of resizable table
                    setTableRows( pre_rowCount, colId, dbMap, xmlMap, form, true );
                    setTableRows( user_rowCount, colId, dbMap, xmlMap, form, false );
                }

            }

        }
    }
}
