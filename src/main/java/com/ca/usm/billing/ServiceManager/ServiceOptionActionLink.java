/*
 * Maps rows of usm_link_option_ruleaction, each linking one service option id to one rule action
 * id. The nested Dao reads, inserts and deletes those links through annotated SQL. Because the two
 * ids together form the key, a single link is found or removed by both values.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

import java.util.ArrayList;
import java.util.List;

@DBTable("usm_link_option_ruleaction")
@DBPrimaryKeys({"service_option_id", "rule_action_id"})
@DBColumns({
	@DBColumn(prop="serviceoptionId", col="service_option_id"),
	@DBColumn(prop="actionId",col="rule_action_id")
	})
public interface ServiceOptionActionLink extends IDataObject {
	String getActionId();
	void setActionId(String actionId);
	
	int getServiceOptionId();
	void setServiceOptionId(int serviceOptionId);
	
	@DBTable("usm_link_option_ruleaction")
	public interface Dao extends DBObjectDao {
		
		@DBSelect("select * from usm_link_option_ruleaction where service_option_id=?")
		public List<ServiceOptionActionLink> getActionsForServiceOption(int optionId);
		
		@DBSelect("select * from usm_link_option_ruleaction where rule_action_id=?")
		public List<ServiceOptionActionLink> getServiceOptionForRuleAction(String actionId);
		
		/**
		 * Arguments bind in placeholder order, so the action id comes first and the option id
		 * second. A non-empty list means the link exists.
		 */
		@DBSelect("select * from usm_link_option_ruleaction where rule_action_id=? and service_option_id=?")
		public List<ServiceOptionActionLink> existsServiceOptionRuleAction(String ruleactionId, int serviceOptionId);
		
		/**
		 * Returns links only for the distinct service options that have a rate definition with
		 * status 1 under the given rate plan.
		 */
		@DBSelect("select a.* from usm_link_option_ruleaction a, (select distinct service_option_id from usm_rate_definition where rate_plan_id = ? and status = 1) b where b.service_option_id = a.service_option_id")
		public List<ServiceOptionActionLink> getAllServiceOptionsActionsByRatePlanId(int planId);
		
		/**
		 * The service option id binds first and the action id second, matching the column order in
		 * the insert.
		 */
		@DBUpdate("insert into usm_link_option_ruleaction(service_option_id,rule_action_id) values (?,?)")
		public void addLinkToAction(int serviceOptionId, String actionId);
		
		@DBUpdate("delete from usm_link_option_ruleaction where service_option_id=? and rule_action_id=?")
		public void deleteLinkFromServiceOption(int serviceOptionId, String actionId);
		
		/**
		 * The :in_1 placeholder takes the whole list as the IN set, so every link of each listed
		 * option id is removed in one statement.
		 */
		@DBUpdate("delete from usm_link_option_ruleaction where service_option_id in :in_1")
		public void deleteAllLinksForServiceOption( ArrayList<String> list);
	}		
}
