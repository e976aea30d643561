/*
 * Uninstalls rule engine events and decides whether an event may be removed, using RuleOperations
 * against the common database. Events have no enable state, so enableObject does nothing. Missing
 * events and events flagged is_system are never deleted, and a user event can only be uninstalled
 * when none of its rules is a non-system rule.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.ruleEngine.RuleOperations;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CPRuleEventUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {

    private static final Log log = LogFactory.getLog(CPRuleEventUpdateHandler.class);

    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
        // For now as enable/disable is not an event concept, do nothing
      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        RuleOperations ro = new RuleOperations();
        IDataObject event = ro.getEvent(context.getCommonDb(), object_id);
        // A missing is_system value defaults to 0, so an event without the column is treated as
        // user-defined and is deleted.
        if (event == null || event.getInteger("is_system", 0) == 1)
          {
            log.debug("Event does not exist or is a system event, nothing will be done:" + object_id);
          }
        else
          {
            ro.deleteEvent(context.getCommonDb(), object_id);
          }
      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        // Missing and system events both return true, since uninstallObject skips them anyway.
        boolean uninstallable = true;
        RuleOperations ro = new RuleOperations();
        IDataObject event = ro.getEvent(context.getCommonDb(), object_id);
        if (event == null)
          {
            if (log.isDebugEnabled())
              log.debug("Could not find an event with the given id, uninstall can proceed:" + object_id);
          }
        else if (event.getInteger("is_system", 0) == 1)
          {
            if (log.isDebugEnabled())
              log.debug("Event is a system object and will not be uninstalled, uninstall can proceed");
          }
        else
          {
            List<IDataObject> rules = (new RuleOperations()).getRules(context.getCommonDb(), object_id);
            // if any of the rules associated to this event are non-system rules, this event cannot be uninstalled
            for (IDataObject o : rules)
              {
                // Here the default is -1, so only rules that explicitly carry is_system 0 block
                // the uninstall. The loop does not stop at the first match, so every blocking rule
                // is logged. For example, rules with is_system 1, 0 and 0 give two error lines and
                // a result of false.
                if (o.getInteger("is_system", -1) == 0)
                  {
                    log.error("Cannot uninstall event with id:" + object_id + " because it contains a non-system rule:"
                            + o.getString("display_name", "") + ":"
                            + o.getString("rule_id", ""));
                    if (uninstallable)
                      uninstallable = false;
                  }
              }
          }
        return uninstallable;
      }

  }
