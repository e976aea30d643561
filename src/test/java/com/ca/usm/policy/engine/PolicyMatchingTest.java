/*
 * Builds approval policies in memory with priorities, tenant paths, conditions and JSON actions,
 * sorts them with the engine and matches them against a JSON request evaluated in a
 * PolicyJSONEvaluator session that is always closed in a finally block. setUp installs a Spring
 * context holding a stub host service through reflection and tearDown removes it. The second test
 * checks the text functions and the service-option wildcard on their own.
 */
package com.ca.usm.policy.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.share.gxt.common.base.dto.Tenant;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.policy.PolicyMatchResult;
import com.ca.usm.policy.base.actions.ApprovalPolicyActionContext;
import com.ca.usm.policy.base.actions.Approver;
import com.ca.usm.policy.base.actions.PluginPolicyAction;
import com.ca.usm.policy.base.actions.PolicyActionResult;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;
import com.ca.usm.policy.base.service.PDHostService;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.util.json.JSONEvaluatorSession;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Approval policy matching: the highest priority, deepest tenant policies whose conditions hold
 * are selected, and the selected policy's level gives the approvers to assign.
 */
public class PolicyMatchingTest {

	/**
	 * One level with one group requiring 2 of its approvers: user jdoe and group g1 named Buyers.
	 */
	private static final String LEVELS = "{\"type\":\"approval\",\"levels\":[{\"level\":1,\"groups\":[{\"requirement\":2,"
			+ "\"operation\":1,\"approvers\":[{\"type\":\"user\",\"id\":\"jdoe\"},{\"type\":\"group\",\"id\":\"g1\",\"name\":\"Buyers\"}]}]}]}";

	@Before
	public void setUp() throws Exception {
		GenericApplicationContext ctx = new GenericApplicationContext();
		// Stub host service: every user lookup gives an empty User and no policy has dependencies.
		ctx.registerBean("CatalogHostService", PDHostService.class, () -> new PDHostService() {
			public User getUser(byte[] uuid) {
				return new User();
			}

			public Boolean getPolicyDependencies(String policyId) {
				return false;
			}
		});
		ctx.refresh();
		setSpringContext(ctx);
	}

	@After
	public void tearDown() throws Exception {
		setSpringContext(null);
	}

	@Test
	public void selectsHighestPriorityDeepestMatches() {
		List<PDEntity> policies = new ArrayList<PDEntity>();
		// Sorted, the order is notMatching (9), then costly and byPlugin (5 at /sp/t1/),
		// parentTenant (5 at the shallower /sp/) and lowPriority (1).
		policies.add(policy("lowPriority", 1, "/sp/t1/", "true", null));
		policies.add(policy("parentTenant", 5, "/sp/", "true", null));
		policies.add(policy("costly", 5, "/sp/t1/", "_.cost > 100", LEVELS));
		// The plugin variables are an expression evaluated against the request; with dept IT it
		// gives the map dept to IT.
		policies.add(policy("byPlugin", 5, "/sp/t1/", "eq(_.dept,'IT')",
				"{\"type\":\"plugin\",\"pluginId\":\"approvers\",\"pluginVars\":\"({dept: _.dept})\"}"));
		// Highest priority, but 150 is not above 1000, so it fails and matching moves on.
		policies.add(policy("notMatching", 9, "/sp/t1/", "_.cost > 1000", null));

		PolicyEvaluationEngine engine = new PolicyEvaluationEngine();
		// Sorts the list in place, which the matching call relies on.
		engine.sortPolicyListByPriorityAndTenantDepth(policies);
		PolicyJSONEvaluator jsE = new PolicyJSONEvaluator();
		JSONEvaluatorSession session = jsE.getNewSession();
		List<PolicyMatchResult> matches;
		try {
			// Request has cost 150 and dept IT, so costly and byPlugin hold; the assertions expect
			// the shallower and lower-priority policies to be left out even though their
			// conditions are true.
			matches = engine.getMatchingPolicyFromList("{\"sog\":{},\"cost\":150,\"dept\":\"IT\"}", policies, jsE, session, -1);
		} finally {
			jsE.closeSession(session);
		}

		assertEquals(2, matches.size());
		assertEquals("costly", matches.get(0).getPdObject().getId());
		assertEquals("byPlugin", matches.get(1).getPdObject().getId());
		assertTrue(matches.get(1).getPdObject().getPolicyActionObject() instanceof PluginPolicyAction);
		assertEquals("IT", String.valueOf(matches.get(1).getPluginVariablesMap().get("dept")));

		ApprovalPolicyActionContext context = new ApprovalPolicyActionContext();
		// Selects level 1 of the LEVELS action.
		context.setLevelNumber(1);
		PolicyActionResult result = matches.get(0).getPdObject().getPolicyActionObject().execute(context);
		List<Approver> assignees = result.getAssigneeList();
		// Approvers come back in the order the JSON lists them.
		assertEquals(2, assignees.size());
		assertEquals("jdoe", assignees.get(0).getApproverId());
		assertEquals("group", assignees.get(1).getApproverType());
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("levelNo", 1);
		Map<String, Object> stored = result.getResultMap(info);
		// The Integer 1 passed in is stored as the string "1".
		assertEquals("1", stored.get("levelNo"));
		assertTrue(stored.containsKey("level"));
	}

	@Test
	public void textFunctionsAndServiceOptionWildcard() {
		PolicyJSONEvaluator jsE = new PolicyJSONEvaluator();
		JSONEvaluatorSession session = jsE.getNewSession();
		try {
			String json = "{\"dept\":\"IT\",\"sog\":{\"Desktops\":{\"serviceoption\":{\"1\":{\"name\":\"Tower\"}}},"
					+ "\"Laptops\":{\"serviceoption\":{\"1\":{\"name\":\"Ultrabook\"}}}}}";
			// Both checks give false for IT, showing they test the start and end rather than
			// containment.
			assertEquals("false", jsE.evalExpressionObj(session, json, "startsWith(_.dept,'T')", -1).getResultAsString());
			assertEquals("false", jsE.evalExpressionObj(session, json, "endsWith(_.dept,'I')", -1).getResultAsString());
			// The serviceoption path reaches options across every sog entry; Desktops option 1 is
			// named Tower, so the result is true.
			assertEquals("true", jsE.evalExpressionObj(session, json, "hasProperty(_.serviceoption,'name',eq,'Tower')", -1)
					.getResultAsString());
		} finally {
			jsE.closeSession(session);
		}
	}

	/**
	 * Builds an active approval entity of type 3 whose id doubles as its name, with a tenant
	 * derived from the path.
	 */
	private static PDEntity policy(String id, int priority, String tenantPath, String condition, String action) {
		PolicyApprovalEntity entity = new PolicyApprovalEntity();
		entity.setId(id);
		entity.setName(id);
		entity.setType(3);
		entity.setPriority(priority);
		entity.setStatus(0);
		entity.setPolicyCondition(condition);
		entity.setPolicyAction(action);
		Tenant tenant = new Tenant();
		// Takes the last path segment: for /sp/t1/ (length 7), lastIndexOf slash from index 5 is
		// 3, so substring(4, 6) gives t1; /sp/ gives sp.
		tenant.setId(tenantPath.substring(tenantPath.lastIndexOf('/', tenantPath.length() - 2) + 1, tenantPath.length() - 1));
		tenant.setPath(tenantPath);
		entity.setTenant(tenant);
		return entity;
	}

	/**
	 * Opens the non-public constructor by reflection and sets the context that the engine resolves
	 * its beans from.
	 */
	private static void setSpringContext(GenericApplicationContext ctx) throws Exception {
		Constructor<SpringApplicationContext> c = SpringApplicationContext.class.getDeclaredConstructor();
		c.setAccessible(true);
		c.newInstance().setApplicationContext(ctx);
	}
}
