/*
 * Creates a fresh database and starts the Spring context through its servlet listener, so that the
 * policyDaoImpl bean can be looked up. Two approval policies are stored through that DAO. Status
 * changes and removal go through PolicyOperations, and each result is checked by reading the row
 * back through the same DAO. The context is destroyed in a finally block, so a failing assertion
 * still shuts it down.
 */
package com.ca.usm.policy.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.base.exception.SystemObjectException;
import com.ca.usm.policy.base.dao.PolicyDao;
import com.ca.usm.policy.base.entity.PolicyApprovalEntity;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;

import javax.servlet.ServletContextEvent;

import org.junit.Test;

/**
 * Approval policies: a policy is disabled, enabled and removed through PolicyOperations, as
 * content packs do; a system policy is not removed.
 */
public class PolicyOperationsTest {

	@Test
	public void enableDisableAndRemove() throws Exception {
		WebTestSupport.createDatabase();
		ServletContextEvent event = new ServletContextEvent(WebTestSupport.servletContext());
		SpringContextLoaderListener spring = new SpringContextLoaderListener();
		// The listener is started by hand, as a servlet container would at start, before any bean
		// is fetched from SpringApplicationContext.
		spring.contextInitialized(event);
		try {
			PolicyDao dao = (PolicyDao) SpringApplicationContext.getBean("policyDaoImpl");
			// p1 is an ordinary policy and p2 a system object; only p2 is expected to resist
			// removal below.
			dao.save(policy("p1", false));
			dao.save(policy("p2", true));
			User user = new User();
			user.setUserId("spadmin");
			user.setUserUUID(new byte[16]);
			PolicyOperations operations = new PolicyOperations();

			// The stored status reads 1 after DISABLED and 0 after ENABLED, so the row keeps the
			// status as those two integers.
			operations.policyUpdateEnableDisable(user, "ServiceProvider", "p1", PolicyOperations.PolicyStatus.DISABLED);
			assertEquals(1, dao.getById("p1").getStatus());
			operations.policyUpdateEnableDisable(user, "ServiceProvider", "p1", PolicyOperations.PolicyStatus.ENABLED);
			assertEquals(0, dao.getById("p1").getStatus());
			operations.deletePolicy(user, "ServiceProvider", "p1");
			// Once the row is removed, getById answers null.
			assertNull(dao.getById("p1"));
			try {
				// Removing the system policy must throw SystemObjectException. If the call
				// returns, the test fails with its own AssertionError, which the catch does not
				// swallow because it is not a SystemObjectException.
				operations.deletePolicy(user, "ServiceProvider", "p2");
				throw new AssertionError("system policy removed");
			} catch (SystemObjectException expected) {
			}
		} finally {
			spring.contextDestroyed(event);
		}
	}

	/**
	 * Builds an approval policy for the ServiceProvider tenant whose id also serves as its name,
	 * with the condition text true; the system flag marks it as a system object.
	 */
	private static PolicyApprovalEntity policy(String id, boolean system) {
		PolicyApprovalEntity entity = new PolicyApprovalEntity();
		entity.setId(id);
		entity.setName(id);
		entity.setType(3);
		entity.setTenantId("ServiceProvider");
		entity.setPolicyCondition("true");
		entity.setSystemObject(system);
		return entity;
	}
}
