/*
 * Enables, disables and deletes catalog offerings stored in the billing database during content
 * pack updates. Enable state is expressed through the offering's available and unavailable dates.
 * The handler loads the offering, works out the date strings, and rewrites every column through
 * updateOffering with the current values plus the new dates before saving. Uninstall hands off to
 * the content engine's deleteOffering, and every offering is reported as uninstallable.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.datasource.CADate;

import wv.Date;

public class CPOfferingsUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler
  {

    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception
      {
        Offerings offering = (Offerings) context.getBillingDb().getObject("usm_offering", Integer.parseInt(object_id));
        // An id with no offering row is skipped without error.
        if (offering != null)
          {
            // enable/disable is handled via available and unavailable fields
            String unavailableDate = "";
            // In both branches an offering without an available date gets today's GMT date, so a
            // date can always be formatted for updateOffering below. Example: disabling an
            // offering that has no available date sends today as both the available and the
            // unavailable date. Enabling the same offering sends today as available and an empty
            // unavailable string.
            Date availableDate = offering.getAvailable();
            CADate now = new CADate(CADate.GMT);
            if (!enable)
              {
                // disable
                unavailableDate = now.toString("MM/dd/yyyy");
                if (availableDate == null)
                  offering.setAvailable(now.toWvDate());
              }
            else
              {
                // enable
                if (availableDate == null)
                  offering.setAvailable(now.toWvDate());
              }
            // use exisiting cancelled date, if any
            String cancelledDate = "";
            // The existing cancelled date is carried over as a MM/dd/yyyy string, and an empty
            // string is passed when none is set.
            if (offering.getCancelled() != null)
              cancelledDate = CADate.convert(offering.getCancelled()).toString("MM/dd/yyyy");
            // explicitly set a default status (if not yet set) so it will work
            if (offering.getDefaultOnApprovalStatus() != SubscriptionDetails.ST_FULFILLED && offering.getDefaultOnApprovalStatus() != SubscriptionDetails.ST_PENDING_FULFILLMENT)
              offering.setDefaultOnApprovalStatus(SubscriptionDetails.ST_FULFILLED);
            // update the necessary columns
            offering.updateOffering(context.getUser(), offering.getOfferingName(),
                    CADate.convert(offering.getAvailable()).toString("MM/dd/yyyy"), unavailableDate,
                    cancelledDate, offering.getDescription(), offering.getInfoLink(), offering.getSelectionType(),
                    offering.getImageFile(), offering.getCode(), offering.getApprovalLevel(),
                    offering.getApprovalProcess(), offering.getVersion(), offering.getSortOrderType(),
                    offering.getSortOrderNumber(), offering.getSortOrder(), offering.getType(),
                    offering.getDefaultOnApprovalStatus(), offering.getFolderDisplayType());
            offering.save();
          }

      }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception
      {
        CService cs = new CService();
        cs.deleteOffering(context.getBillingDb(), context.getUser(), object_id);
      }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception
      {
        return true;
      }

  }
