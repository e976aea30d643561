/*
 * Maps content pack enable, disable and uninstall requests onto the policy engine for one tenant.
 * Both enable and uninstall fetch the catalog host service from the Spring context and resolve the
 * context user's UUID bytes to a User, which PolicyOperations needs together with the tenant id.
 * Every policy is reported as uninstallable.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.share.gxt.common.base.dto.User;
import com.ca.share.gxt.common.base.exception.SystemObjectException;
import com.ca.usm.billing.CatalogHostService;
import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.policy.engine.PolicyOperations;
import com.ca.usm.system.SpringApplicationContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CPPolicyUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {

    private static final Log log = LogFactory.getLog(CPPolicyUpdateHandler.class);

    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
        PolicyOperations.PolicyStatus status = null;
        // The boolean selects one of exactly two statuses, and the policy id is passed through
        // unchanged as a string.
        if (enable)
          status = PolicyOperations.PolicyStatus.ENABLED;
        else
          status = PolicyOperations.PolicyStatus.DISABLED;
        CatalogHostService hostService = (CatalogHostService) SpringApplicationContext.getBean("CatalogHostService");
        User user = hostService.getUser((byte[]) context.getUser().getUserUUID());
        new PolicyOperations().policyUpdateEnableDisable(user, context.getTenantId(), object_id, status);
      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        CatalogHostService hostService = (CatalogHostService) SpringApplicationContext.getBean("CatalogHostService");
        User user = hostService.getUser((byte[]) context.getUser().getUserUUID());

        // Only SystemObjectException is swallowed, so a system policy shipped in a pack does not
        // abort the uninstall. Any other failure from deletePolicy, or from the user lookup above,
        // still propagates to the caller.
        try
          {
            new PolicyOperations().deletePolicy(user, context.getTenantId(), object_id);
          }
        catch (SystemObjectException e)
          {
            // post import/upgrade policies in DB contain a policy tagged by the system
            // this is included in the content packs for reference purposes. Ignore the exception if this occurs
            log.debug("Ignored exception while trying to delete policy system object 'accidentally' included in content pack");
          }
      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        return true;
      }
  }
