/*
 * Enables, disables and deletes rate plans during content pack updates. Enable state lives in the
 * rate plan's unavailable date. enableObject rereads the plan and saves it back through
 * ServiceOptionGroupHelper with every other field unchanged, while uninstall loads the plan from
 * the billing database and deletes it.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.datasource.CADate;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;

import wv.Date;

public class CPRatePlanUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {
    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
        // A non-numeric object_id makes parseInt throw NumberFormatException before any lookup,
        // and a missing rate plan is skipped without error.
        int ratePlanId = Integer.parseInt(object_id);
        RatePlan ratePlan = ServiceOptionGroupHelper.getRatePlan(ratePlanId, false);
        if (ratePlan != null)
          {
            // enable/disable is handled via unavailable field (null = enabled)
            Date unavailableDate = null;
            // Enabling passes a null unavailable date, and disabling passes the current time
            // converted to GMT.
            if (!enable)
              {
                unavailableDate = (new CADate()).toWvDateAndGMT();
              }
            ServiceOptionGroupHelper.saveRatePlan(context.getUser(), ratePlanId, ratePlan.getDomain(),
                    ratePlan.getRatePlanName(), ratePlan.getAvailable(), unavailableDate, ratePlan.getCancelled(),
                    ratePlan.getRatePlanType(), ratePlan.getSelectionType(), ratePlan.getCode(),
                    ratePlan.getDescription(), ratePlan.getSortOrderNumber(), false);
          }
      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        BillingDB billingDb = context.getBillingDb();
        RatePlan ratePlan = (RatePlan) billingDb.getObject("usm_rate_plan", Integer.parseInt(object_id));
        // Rate plans that are missing or already in deleted status are left alone, so repeating an
        // uninstall does not call deleteRatePlan again.
        if (ratePlan != null && ratePlan.getStatus() != RatePlan.ST_DELETED)
          ratePlan.deleteRatePlan(billingDb, context.getUser());
      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        return true;
      }

  }
