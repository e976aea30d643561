/*
 * Handles rule engine actions in content pack updates, all through RuleOperations on the common
 * database. Enable and disable set the action's status, and uninstall also works through the same
 * status update, setting it to DELETED.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.ruleEngine.RuleOperations;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CPRuleActionUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {

    private static final Log log = LogFactory.getLog(CPRuleActionUpdateHandler.class);

    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
        // The boolean is mapped to one of two action statuses.
        RuleOperations.RuleActionStatus status = null;
        if (enable)
          status = RuleOperations.RuleActionStatus.ENABLED;
        else
          status = RuleOperations.RuleActionStatus.DISABLED;
        RuleOperations ruleOperations = new RuleOperations();
        ruleOperations.ruleActionUpdate(context.getCommonDb(), object_id, status);
      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        RuleOperations ro = new RuleOperations();
        IDataObject action = ro.getAction(context.getCommonDb(), object_id);
        // Actions that do not exist, or whose is_system column is 1, are skipped with a debug
        // message. A missing is_system value counts as 0, so such an action is treated as
        // non-system and is marked deleted.
        if (action == null || action.getInteger("is_system", 0) == 1)
          {
            log.debug("Action does not exist or is a system action, nothing will be done:" + object_id);
          }
        else
          {
            ro.ruleActionUpdate(context.getCommonDb(), object_id, RuleOperations.RuleActionStatus.DELETED);
          }
      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        // For now rule actions will be deleted, if this has to be changed in the future then
        // probably the rule should be in installable to prevent deletion
        return true;
      }

  }
