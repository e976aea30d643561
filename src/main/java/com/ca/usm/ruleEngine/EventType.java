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
 * usm_rule_event_type table.
 * 
 */
@DBTable("usm_rule_event_type")
@DBPrimaryKeys(value = {"event_type_id"})
@DBColumns(value = {
		@DBColumn(prop = "id", col = "event_type_id")
		, @DBColumn(prop = "name", col = "display_name")
		, @DBColumn(prop = "description", col = "description")
		, @DBColumn(prop = "type", col = "class")
		, @DBColumn(prop = "parameters", col = "params")
		, @DBColumn(prop = "operation", col = "event_name")
		, @DBColumn(prop = "path", col = "nsp_path")
		, @DBColumn(prop = "isSystem", col = "is_system")
		, @DBColumn(prop = "saveLevel", col = "save_level")

})
public interface EventType extends IDataObject {

	// The select * queries rely on the DBColumns mapping above to fill properties.
	@DBTable("usm_rule_event_type")
	public interface Dao extends DBObjectDao {
		/**
		 * Method that retrieves all the Events Types.
		 * 
		 * @return list of EventType elements.
		 */
		@DBSelect("select * from  usm_rule_event_type ")
		public List<EventType> findAll();

		/**
		 * Method used to find Event object by name.
		 * 
		 * @param name
		 *            -The name of event.
		 * @return EventType.
		 */
		@DBSelect("select * from usm_rule_event_type where display_name=?")
		public EventType findByName(String name);

		/**
		 * Method used to find Event object by Id.
		 * 
		 * @param id
		 *            - The id of event.
		 * @return EventType object.
		 */
		@DBSelect("select * from usm_rule_event_type where event_type_id=?")
		public EventType findById(String id);
	}

	public String getId();

	public void setId(String id);

	// name is read from display_name, the column findByName matches.
	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	// type maps to the column named class.
	public String getType();

	public void setType(String type);

	// parameters maps to params and is held as one String.
	public String getParameters();

	public void setParameters(String parameters);

	// operation maps to event_name.
	public String getOperation();

	public void setOperation(String operation);

	// path maps to nsp_path.
	public String getPath();

	public void setPath(String path);

	// isSystem and saveLevel are stored as plain ints.
	public int getIsSystem();

	public void setIsSystem(int isSystem);

	public int getSaveLevel();

	public void setSaveLevel(int saveLevel);
}
