/*
 * Enables, disables or deletes a policy for a user and tenant. Each call fetches the
 * "policyService" bean from the Spring context and delegates to it.
 */
package com.ca.usm.policy.engine;

import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.policy.base.service.PolicyService;
import com.ca.usm.system.SpringApplicationContext;

public class PolicyOperations {

    /**
     * Integer values are ENABLED 0 and DISABLED 1.
     */
    public enum PolicyStatus {
        ENABLED(0), DISABLED(1);

        private final int status;

        private PolicyStatus(int value) {
            this.status = value;
        }

        public int getStatusValue() {
            return this.status;
        }
    }

    public void policyUpdateEnableDisable(User user, String tenantId, String policyID, PolicyStatus status) throws Exception {
        PolicyService service = (PolicyService)SpringApplicationContext.getBean("policyService");
        // Only ENABLED gives true; DISABLED or a null status both disable.
        service.enablePolicy(user, tenantId, policyID, status==PolicyStatus.ENABLED);
    }

    public void deletePolicy(User user, String tenantId, String policyId) throws Exception {
        PolicyService service = (PolicyService)SpringApplicationContext.getBean("policyService");
        service.removeEntity(user, tenantId, policyId, true);
    }
}
