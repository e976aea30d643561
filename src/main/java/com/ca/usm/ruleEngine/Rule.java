package com.ca.usm.ruleEngine;

import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.IDataObject;

import java.util.List;

/**
 * An interface that contains data access object implementation for the
 * usm_rule table.
 * 
 */
@DBTable("usm_rule")
@DBPrimaryKeys(value = {"rule_id"})
@DBColumns(value = {
		@DBColumn(prop = "id", col = "rule_id")
		, @DBColumn(prop = "name", col = "display_name")
		, @DBColumn(prop = "description", col = "description")
		, @DBColumn(prop = "status", col = "status")
		, @DBColumn(prop = "isHidden", col = "is_hidden")
		, @DBColumn(prop = "isSystem", col = "is_system")
		, @DBColumn(prop = "eventId", col = "event_type_id")

})
public interface Rule extends IDataObject {

	@DBTable("usm_rule")
	public interface Dao extends DBObjectDao {
		/**
		 * Method that retrieves all the Rules.
		 * 
		 * @return list of Rule elements.
		 */
		@DBSelect("select * from  usm_rule")
		public List<Rule> findAll();

		/**
		 * Method used to find Rule object by Id.
		 * 
		 * @param id
		 *            - The id of Rule.
		 * @return Rule object.
		 */
		@DBSelect("select * from  usm_rule where rule_id=?")
		public Rule findById(String id);

		/**
		 * Method that find all the Rule objects for event with provided id.
		 * 
		 * @param eventId
		 *            the event id.
		 * @return list of Rule objects.
		 */
		@DBSelect("select * from usm_rule where event_type_id=?")
		public List<Rule> findByEvent(String eventId);

		/**
		 * status=1 is the value Status.ENABLED stores, so changing that enum value changes what
		 * this query returns.
		 */
		@DBSelect("select * from usm_rule where event_type_id=? and status=1")
		public List<Rule> findActiveRulesForEvent(String eventId);

		/**
		 * Declared to return a single row holding only the condition column.
		 */
		@DBSelect("select condition from usm_rule_condition where rule_id=?")
		public IDataObject getRuleCondition(String ruleId);
	}

	public String getId();

	public void setId(String id);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	// Stored in the status column as the enum's int value, 0 or 1.
	public Status getStatus();

	public void setStatus(Status status);

	// eventId maps to event_type_id, the key of EventType.
	public String getEventId();

	public void setEventId(String eventId);

	// isHidden and isSystem are kept as raw ints.
	public int getIsHidden();

	public void setIsHidden(int isHidden);

	public int getIsSystem();

	public void setIsSystem(int isSystem);
}
