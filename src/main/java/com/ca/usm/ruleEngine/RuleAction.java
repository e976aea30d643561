/*
 * Maps a rule action row to a typed object, with the annotations tying properties to columns of
 * the rule action table and the rule action id as key. Only id, name, executionMode, isSystem,
 * ruleId and status appear in the column list. The nested Dao loads actions by id or by owning
 * rule.
 */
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
 * usm_rule_action table.
 */
@DBTable("usm_rule_action")
@DBPrimaryKeys(value = {"rule_action_id"})
@DBColumns(value = {
		@DBColumn(prop = "id", col = "rule_action_id")
		, @DBColumn(prop = "name", col = "display_name")
		, @DBColumn(prop = "executionMode", col = "exec_mode")
		, @DBColumn(prop = "isSystem", col = "is_system")
		, @DBColumn(prop = "ruleId", col = "rule_id")
		, @DBColumn(prop = "status", col = "status")

})
public interface RuleAction extends IDataObject {

	// findByRuleActive filters on status 1, the database value of Status.ENABLED, while findByRule
	// also returns disabled actions.
	@DBTable("usm_rule_action")
	public interface Dao extends DBObjectDao {
		/**
		 * Method that retrieves all the active RuleActions associated with
		 * provided rule_id.
		 * 
		 * @param ruleId
		 *            the rule id.
		 * @return list of RuleAction elements.
		 */
		@DBSelect("select * from usm_rule_action where rule_id=? and status=1")
		public List<RuleAction> findByRuleActive(String ruleId);

		@DBSelect("select * from usm_rule_action where rule_id=?")
		public List<RuleAction> findByRule(String ruleId);

		@DBSelect("select * from usm_rule_action where rule_action_id=?")
		public RuleAction findById(String id);
	}

	public String getId();

	public void setId(String id);

	public String getType();

	public void setType(String type);

	public String getAction();

	public void setAction(String action);

	public String getName();

	public void setName(String name);

	public String getDescription();

	public void setDescription(String description);

	public int getIsSystem();

	public void setIsSystem(int isSystem);

	// Holds the rule id that both rule queries in Dao match on.
	public String getRuleId();

	public void setRuleId(String ruleId);

	public String getOptions();

	public void setOptions(String options);

	public int getExecutionMode();

	public void setExecutionMode(int execMode);

	public int getTimeout();

	public void setTimeout(int timeout);

	// The status column holds the Status code, 0 for DISABLED and 1 for ENABLED, which is read
	// back through Status.lookup.
	public Status getStatus();

	public void setStatus(Status status);

}
