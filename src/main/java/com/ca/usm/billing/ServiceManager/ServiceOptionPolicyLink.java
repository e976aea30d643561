/*
 * Maps rows of usm_link_option_policy, each pairing a service option id with a policy id. The
 * nested Dao looks these links up, adds them and deletes them through annotated SQL. Both ids
 * together are the key, so an existence check or single delete needs both.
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

@DBTable("usm_link_option_policy")
@DBPrimaryKeys({"service_option_id", "policy_id"})
@DBColumns({
	@DBColumn(prop="serviceoptionId", col="service_option_id"),
	@DBColumn(prop="policyId",col="policy_id")
	})
public interface ServiceOptionPolicyLink extends IDataObject {
	String getPolicyId();
	void setPolicyId(String policyId);
	
	int getServiceOptionId();
	void setServiceOptionId(int serviceOptionId);
	
	@DBTable("usm_link_option_policy")
	public interface Dao extends DBObjectDao {
		
		@DBSelect("select * from usm_link_option_policy where service_option_id=?")
		public List<ServiceOptionPolicyLink> getPoliciesForServiceOption(int optionId);
		
		@DBSelect("select * from usm_link_option_policy where policy_id=?")
		public List<ServiceOptionPolicyLink> getServiceOptionForPolicy(String policyId);
		
		/**
		 * The policy id binds to the first placeholder and the option id to the second. An empty
		 * list means no such link is stored.
		 */
		@DBSelect("select * from usm_link_option_policy where policy_id=? and service_option_id=?")
		public List<ServiceOptionPolicyLink> existsServiceOptionPolicy(String policyId, int serviceOptionId);
		
		/**
		 * Limited to the options that have a rate definition with status 1 in the given plan; each
		 * option counts once through the distinct subquery.
		 */
		@DBSelect("select a.* from usm_link_option_policy a, (select distinct service_option_id from usm_rate_definition where rate_plan_id = ? and status = 1) b where b.service_option_id = a.service_option_id")
		public List<ServiceOptionPolicyLink> getAllServiceOptionsPoliciesByRatePlanId(int planId);
	
		/**
		 * Bind order is option id, then policy id, matching the column list.
		 */
		@DBUpdate("insert into usm_link_option_policy(service_option_id,policy_id) values (?,?)")
		public void addLinkToOption(int serviceOptionId, String policyId);

		@DBUpdate("delete from usm_link_option_policy where service_option_id=? and policy_id=?")
		public void deleteLinkFromServiceOption(int serviceOptionId, String policyId);
		
		/**
		 * Removes all links for every option id in the list at once, with the list expanded into
		 * the :in_1 set.
		 */
		@DBUpdate("delete from usm_link_option_policy where service_option_id in :in_1")
		public void deleteAllLinksForServiceOption( ArrayList<String> list);
	}		
}
