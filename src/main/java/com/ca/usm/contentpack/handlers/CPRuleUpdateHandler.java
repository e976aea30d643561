/*
 * Enables, disables and uninstalls rule engine rules through RuleOperations on the common
 * database, and decides whether a rule may be removed. Enable maps the flag to an ENABLED or
 * DISABLED value of the rule action status enum and updates the rule. Missing rules and rules
 * flagged is_system are never deleted, and a user rule can only be uninstalled when none of its
 * actions is a non-system action.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.ruleEngine.RuleOperations;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CPRuleUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {

    private static final Log log = LogFactory.getLog(CPRuleUpdateHandler.class);

    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
        RuleOperations.RuleActionStatus status = null;
        if (enable)
          status = RuleOperations.RuleActionStatus.ENABLED;
        else
          status = RuleOperations.RuleActionStatus.DISABLED;
        new RuleOperations().ruleUpdateEnableDisable(context.getCommonDb(), object_id, status);
      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        RuleOperations ro = new RuleOperations();
        IDataObject rule = ro.getRule(context.getCommonDb(), object_id);
        // With the default of 0, a rule that lacks is_system counts as user-defined and is
        // deleted.
        if (rule == null || rule.getInteger("is_system", 0) == 1)
          {
            log.debug("Rule does not exist or is a system rule, nothing will be done:" + object_id);
          }
        else
          {
            ro.deleteRule(context.getCommonDb(), object_id);
          }
      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        // A missing or system rule returns true, matching uninstallObject, which leaves those
        // rules untouched.
        boolean uninstallable = true;
        RuleOperations ro = new RuleOperations();
        IDataObject rule = ro.getRule(context.getCommonDb(), object_id);
        if (rule == null)
          {
            if (log.isDebugEnabled())
              log.debug("Could not find an rule with the given id, uninstall can proceed:" + object_id);
          }
        else if (rule.getInteger("is_system", 0) == 1)
          {
            if (log.isDebugEnabled())
              log.debug("Rule is a system object and will not be uninstalled, uninstall can proceed");
          }
        else
          {
            List<IDataObject> actions = (new RuleOperations()).getActions(context.getCommonDb(), object_id);
            // if any of the actions associated to this rule are non-system actions, this rule cannot be uninstalled
            for (IDataObject o : actions)
              {
                // The default of -1 means an action without is_system never blocks; only an
                // explicit 0 does. Every blocking action is logged before returning, so two
                // non-system actions out of three give two error lines and a result of false.
                if (o.getInteger("is_system", -1) == 0)
                  {
                    log.error("Cannot uninstall rule with id:" + object_id + " because it contains a non-system action:"
                            + o.getString("display_name", "") + ":"
                            + o.getString("rule_action_id", ""));
                    if (uninstallable)
                      uninstallable = false;
                  }
              }
          }
        return uninstallable;
      }

  }
