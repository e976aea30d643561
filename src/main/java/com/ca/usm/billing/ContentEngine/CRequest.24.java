package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.util.json.JSONWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import wv.Date;

/*
 * Builds form-field lists for emails and assembles an ordered list of
 * activities from notes and status history.
 */
public class CRequest extends CService
{
	private Vector getEmailFormFieldsIdsAndLabels(Iterator itr) 
	{
		Vector formFieldsVec = new Vector();
		int flag = 0;
		int fieldFlag = 0;
		// This Variable is used to store the label value while traversing the Iterator
		String currentId = null;
		// This Variable is used to store the label values.
		String label = null;
		// This Variable is used to store the tempId.
		String previousId = "";
		
		// flag 1 means the inner loop already read the first header of a new table into label, so
		// this pass must handle that entry without calling next() again.
		while (itr.hasNext() || flag == 1) {
            // This variable used to store the Map.Entry values of iterator
            Map.Entry pairs = null;
            // This variable used to store the values of HashMap
            Map labelsMap=new HashMap();
            // This variable used to store the Hastable object
            Hashtable fieldHT = new Hashtable();
            // for Getting the <label> value if the Iterator hasNext single value inside
            // table tag
            if(flag==0){
                pairs = (Map.Entry)itr.next();
                // This variable used to get label value while traversing Iterator
                currentId=(String)pairs.getKey();
            	// This variable used to get label values while traversing Iterator
                label=(String)pairs.getValue();
            }
            // This variable used to reset the flag value for getting into the
            // currentId
            flag=0;
            // Entries with a null value produce no field at all.
            if(label != null){
            	// This variable used to stored the tempId values
            	String[] splitId = label.split("\\^#");
            	// This condition used to check the TH table tags increse the Ids
                if(splitId.length>2 && splitId[1].contains("th")){
                	// This variable used to store the Vector
                    Vector fieldVal = new Vector();
                    // This variable used to store the splitId[0] values
                    String tempId = splitId[0];
                    //  This function used to assign splitId[0] values to previousID
                    previousId = splitId[0];
                    // This function used to put id and value into HashMap
                    labelsMap.put("id",splitId[0]);
                    // Only the first header map of a group has "id" and the "table" marker; later
                    // headers have just "label". For example, "A^#th^#Name", "A^#th^#Qty" gives
                    // [{id:A, table:table, label:Name}, {label:Qty}].
                    labelsMap.put("table","table");
                    labelsMap.put("label", splitId[2]);
                    fieldVal.addElement(labelsMap);
                    while(itr.hasNext()){
                    	pairs = (Map.Entry)itr.next();
                        label = (String)pairs.getValue();
                        if(label == null)
                            continue;
                        splitId = label.split("\\^#");
                        if(splitId.length>2 && splitId[1].contains("th")){
                            tempId = splitId[0];
                            if(!previousId.equals(tempId)){
                                // This condition used get rows values of table
                                // It exit from the while loop 
                            	flag=1;
                            	// label now holds the first header of a different table. Breaking
                            	// with flag 1 makes the outer loop start a new group from it, so
                            	// consecutive tables with different ids stay separate.
                            	break;
                            }
                            labelsMap = new HashMap();
                            labelsMap.put("label", splitId[2]);
                            fieldVal.addElement(labelsMap);
                        }
                        else{
                            // Stored in the fieldFlag into 1 for getting into the
                            // condition
                        	fieldFlag=1;
                        	// A non-header entry ends the table. The table group is added first
                        	// and this entry after the loop, so the output keeps input order.
                        	fieldHT.put("field",fieldVal);
                            formFieldsVec.addElement(fieldHT);
                            labelsMap = new HashMap();
                            labelsMap.put("id", (String)pairs.getKey());
                            labelsMap.put("label", label);
                            break;
                        }
                    }
                    // This condition used to store the table values in hastable The
                    // Inner while loop traversing already got out of the loop.
                    // So it goes to the outer while loop.
                    if(fieldFlag == 1){
                        fieldHT = new Hashtable();
                        fieldHT.put("field",labelsMap);
                        formFieldsVec.addElement(fieldHT);
                        // For not Getting inside into the condition this Condition
                        // is used
                        fieldFlag=0;
                    }
                    else{
                        fieldHT.put("field",fieldVal);
                        formFieldsVec.addElement(fieldHT);
                    }
                }
                // This else condition used to store the normal values into the
                // hashtable field values.
                else{
                    // Any value that is not a three-part "th" entry becomes a single map with its
                    // key as "id".
                    fieldHT.put("field",getLabelsMap(currentId,label));
                    formFieldsVec.addElement(fieldHT);
                }
			}
		}
		return formFieldsVec;
	}
	
	private Map getLabelsMap(String idVal, String value)
	{
		Map labelsMap = new HashMap();
		// This variable used for creating the jsonwriter object
		JSONWriter jsonWriter = new JSONWriter();
		if(idVal != null)
			labelsMap.put("id",idVal);
		labelsMap.put("label", value);
		return labelsMap;
	}
	
	private Vector getEmailFormFieldsIdsAndValues(Iterator itr) 
	{
		Vector formFieldsVec = new Vector();
		int flag = 0;
		int fieldFlag = 0;
		// This Variable is used to store the label value while traversing the Iterator
		String currentId = null;
		// This Variable is used to store the label values.
		String value = null;
		// This Variable is used to store the tempId.
		String previousId = "";
		String previousRow = "";
		
		while (itr.hasNext() || flag == 1) {
            // This variable used to store the Map.Entry values of iterator
            Map.Entry pairs = null;
            // This variable used to store the values of HashMap
            Map valuesMap=new HashMap();
            // This variable used to store the Hastable object
            Hashtable fieldHT = new Hashtable();
            // for Getting the <label> value if the Iterator hasNext single value inside
            // table tag
            if(flag==0){
                pairs = (Map.Entry)itr.next();
                // This variable used to get label value while traversing Iterator
                currentId=(String)pairs.getKey();
            	// This variable used to get label values while traversing Iterator
                value=(String)pairs.getValue();
            }
            // This variable used to reset the flag value for getting into the
            // currentId
            flag=0;
            if(value != null){
            	// This variable used to stored the tempId values
            	String[] splitValue = value.split("\\^#");
            	// This condition used to check the td table tags increse the Ids
                if(splitValue.length>2 && splitValue[1].contains("td")){
                	// This variable set the row id events
                	int row=1;
                    // This variable used to store the Vector
                    Vector fieldVal = new Vector();
                    // This variable used to store the splitId[0] values
                    String tempId = splitValue[0];
                    //  This function used to assign splitId[0] values to previousID
                    previousId = splitValue[0];
                    // Remember the row of the first cell
                    previousRow = splitValue[3];
                    // The first cell of each row has the table id and later cells have none. A td
                    // entry must have a fourth part, the row, because splitValue[3] is read.
                    fieldVal.addElement(getValuesMap(null,splitValue[0],splitValue[2]));
                    while(itr.hasNext()){
                    	pairs = (Map.Entry)itr.next();
                        value = (String)pairs.getValue();
                        if(value == null)
                            continue;
                        splitValue = value.split("\\^#");
                        if(splitValue.length>2 && splitValue[1].contains("td")){
                            tempId = splitValue[0];
                            if(!previousId.equals(tempId)){
                                // This condition used get rows values of table
                            	// It exit from the while loop 
                            	flag=1;
                            	break;
                            }
                            // call this function for each columns into the rows 
                            if(previousRow.equals(splitValue[3])){
                                // A row change is only detected against the cell just before. If a
                                // row value comes back later, it starts another row entry.
                                fieldVal.addElement(getValuesMap(null,null,splitValue[2]));
                            }
                            // This condition used to break the each row into a new Hashtable
                            else{
                            	// This condition assign the new row values
                            	previousRow = splitValue[3];
                                // Each finished row becomes its own FORM_ITEM entry, so a table
                                // yields one entry per row. For example, "T^#td^#a^#1",
                                // "T^#td^#b^#1", "T^#td^#c^#2" gives [{id:T,value:a},{value:b}]
                                // and then [{id:T,value:c}].
                                fieldHT.put("FORM_ITEM",fieldVal);
                            	formFieldsVec.addElement(fieldHT);
                            	// assign empty values 
                            	fieldHT = new Hashtable();
                            	fieldVal = new Vector();
                            	// assign new row values
                            	valuesMap = new HashMap();
                            	valuesMap = getValuesMap(null,splitValue[0],splitValue[2]);
                            	fieldVal.addElement(valuesMap);
                            }
                        }
                        else{
                            // Stored in the fieldFlag into 1 for getting into the
                            // condition
                        	fieldFlag=1;
                        	// Unlike the labels version, a plain entry's key is stored as "name",
                        	// not "id".
                        	fieldHT.put("FORM_ITEM",fieldVal);
                            formFieldsVec.addElement(fieldHT);
                            valuesMap = new HashMap();
                            valuesMap = getValuesMap((String)pairs.getKey(),null,value);
                            break;
                        }
                    }
                    // This condition used to store the table values in hastable The
                    // Inner while loop traversing already got out of the loop.
                    // So it goes to the outer while loop.
                    if(fieldFlag == 1){
                        fieldHT = new Hashtable();
                        fieldHT.put("FORM_ITEM",valuesMap);
                        formFieldsVec.addElement(fieldHT);
                        // For not Getting inside into the condition this Condition
                        // is used
                        fieldFlag=0;
                    }
                    // This condition used to store the last rows values into a respective HashTable.
                    else{
                        fieldHT.put("FORM_ITEM",fieldVal);
                        formFieldsVec.addElement(fieldHT);
                    }
                }
                // This else condition used to store the normal values into the
                // hashtable field values.
                else{
                	fieldHT.put("FORM_ITEM",getValuesMap(currentId,null,value));
                    formFieldsVec.addElement(fieldHT);
                }
			}
		}
		return formFieldsVec;
	}
	
	private Map getValuesMap(String nameVal, String idVal, String value)
	{
		Map valuesMap = new HashMap();
		// This variable used for creating the jsonwriter object
		JSONWriter jsonWriter = new JSONWriter();
		if(nameVal != null)
			valuesMap.put("name",nameVal);
		if(idVal != null)
			valuesMap.put("id",idVal);
		// The literal string "null" counts as missing. Both value and jsonValue then become a
		// single space, so "value" is always present. For example, ("f1", null, "null") gives
		// {name:f1, value:" ", jsonValue: escaped " "}.
		if(value != null && !value.equals("null")){
			valuesMap.put("value",value);
			valuesMap.put("jsonValue",jsonWriter.escape(value));
		} else {
			valuesMap.put("value"," ");
			valuesMap.put("jsonValue",jsonWriter.escape(" "));
		}
		return valuesMap;
		
	}
	public HashMap<String,String> getNoteActivity(Notes note) throws Exception {
		HashMap activity = new HashMap();
		activity.put("", "activity");
		activity.put("cn", ContactHelper.getUserFromDb( (String) note.get("user_id")).getCommonName());
		activity.put("note", note.get("note_text"));
		activity.put("type", "note");
		CADate noteDate = null;
		Date tempDate = (wv.Date) note.get("created_date");
		// "time" must hold a CADate because getRequestActivity casts it to CADate and compares it
		// with status timestamps.
		noteDate = (com.ca.usm.datasource.CADate) CADate.convert(tempDate);
		activity.put("time", noteDate);
		return activity;
	}
	
	public HashMap<String,String> getStatusActivity(HashMap status) {

		HashMap activity = new HashMap();
		activity.put("", "activity");
		activity.put("cn", status.get("user_cn"));
		// The status timestamp must already be a CADate, or the cast in getRequestActivity fails.
		activity.put("time", status.get("timestamp"));
		activity.put("new_status", status.get("status"));
		activity.put("modified_by", status.get("modified_by"));
		activity.put("type", "status");
		return activity;
	}
	
	public HashMap<String,String> getPendingActionActivity(HashMap status) {

		HashMap activity = new HashMap();
		activity.put("", "activity");
		activity.put("modified_by", status.get("modified_by"));
		activity.put("time", status.get("timestamp"));
		activity.put("action_type", status.get("action_type"));
		activity.put("item_name", status.get("item_name"));
		// For pending actions, "cn" comes from user_id, not user_cn.
		activity.put("cn", status.get("user_id"));
		activity.put("type", "pending_action");
		return activity;
	}
	public Object getRequestActivity(String NspPath, String ObjectID,
	        String p_RequestID) throws Exception {

		Vector activities = new Vector();
		HashMap activity = null;
		Notes note = null;
		HashMap status = null;
		CADate statusDate = null;
		CADate noteDate = null;
		CADate activityDate;
		int i = 0;

		Vector statusHistory = (Vector) getStatusHistory(NspPath, ObjectID,
		        p_RequestID);

		Vector notes = (Vector) getAllRequestNotes(NspPath, ObjectID,
		p_RequestID);

		LinkedList activities2 = new LinkedList();

		// Both history calls must return a Vector whose element 0 is the list, because
		// elementAt(0) throws on an empty Vector.
		Iterator notesItr = ( (Vector) (notes.elementAt(0))).iterator();
		Iterator statusItr = ( (LinkedList) (statusHistory.elementAt(0)))
		        .iterator();

		// Each activity is inserted so that the list stays ordered by time,
		// newest first.
		int j;

		while (notesItr.hasNext()) {
			activity = (HashMap) getNoteActivity( (Notes) notesItr.next());
			activityDate = (CADate) activity.get("time");
			// This scans from the tail and stops at the first existing activity that is later than
			// this one, then inserts right after it. For example, inserting 7 into [10,5] checks
			// 5, then stops at 10 and gives [10,7,5].
			for (j = activities2.size(); j > 0; j--) {
				HashMap tempActivity = (HashMap) activities2.get(j - 1);
				CADate tempDate = (CADate) tempActivity.get("time");
				// The comparison is strict, so an activity whose time equals existing ones goes in
				// front of them. Notes are inserted first, so a status with the same time as a
				// note ends up ahead of the note.
				if (activityDate.compareTo(tempDate) < 0) {
					break;
				}
			}
			activities2.add(j, activity);
		}

		while (statusItr.hasNext()) {
			status = (HashMap) statusItr.next();

			// A history row with no status is treated as a pending action.
			if (status.get("status") == null) {
				activity = (HashMap) getPendingActionActivity(status);
			} else {
				activity = (HashMap) getStatusActivity(status);
			}

			activityDate = (CADate) activity.get("time");
			// The activity is built first but dropped when it has no cn. It never enters the
			// ordered list.
			if (activity.get("cn") == null) {
				continue;
			}
			for (j = activities2.size(); j > 0; j--) {
				HashMap tempActivity = (HashMap) activities2.get(j - 1);

				CADate tempDate = (CADate) tempActivity.get("time");
				if (activityDate.compareTo(tempDate) < 0) {
					break;
				}
			}
			activities2.add(j, activity);
		}

		return activities2;
	}
	
}
