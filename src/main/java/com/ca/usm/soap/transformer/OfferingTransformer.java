/*
 * Copies a billing offering into a SOAP Offering bean field by field, encoding the leaf flag as a
 * number and dates as strings only when they are set.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.soap.axisInterfaces.Offering;

public class OfferingTransformer {

    /**
     * Returns a new bean on each call; the offering's getters are called without a null check, so
     * the offering must be present.
     */
    public Offering convertToOfferingBean(Offerings offering) {
        Offering offBean = new Offering();

        offBean.setOfferingID(offering.getOfferingID());
        offBean.setOfferingName(offering.getOfferingName());
        offBean.setParentID(offering.getParentID());
        offBean.setBaseOfferingID(offering.getBaseOfferingID());
        offBean.setTopBaseOfferingID(offering.getTopBaseOfferingID());
        // A leaf offering is sent as 1 and any other as 0.
        offBean.setIsLeaf(offering.isLeaf() ? 1 : 0);
        offBean.setDomain(offering.getDomain());
        offBean.setSelectionType(offering.getSelectionType());
        offBean.setStatus(offering.getStatus());
        offBean.setApprovalLevel(offering.getApprovalLevel());
        offBean.setApprovalProcess(offering.getApprovalProcess());
        offBean.setSortOrder(offering.getSortOrder());
        offBean.setSortOrderNo(offering.getSortOrderNumber());
        offBean.setSortOrderType(offering.getSortOrderType());
        offBean.setVersion(offering.getVersion());
        offBean.setType(offering.getType());
        offBean.setCode(offering.getCode());
        offBean.setInfoLink(offering.getInfoLink());
        offBean.setImageFile(offering.getImageFile());
        offBean.setDescription(offering.getDescription());
        offBean.setOverviewText(offering.getOverviewText());
        offBean.setIsMobileEnabled(offering.getMobileEnabled());
        offBean.setrateplanheaderdisplay(offering.getrateplanheaderdisplay());
        
        // Each date is copied only when present. The created, available, cancelled and last
        // modified dates are formatted with getString, while the unavailable date uses toString.
        if (offering.getCreated() != null) {
            offBean.setCreatedDate(offering.getCreated().getString());
        }

        if (offering.getAvailable() != null) {
            offBean.setAvailableDate(offering.getAvailable().getString());
        }

        if (offering.getUnAvailable() != null) {
            offBean.setUnAvailableDate(offering.getUnAvailable().toString());
        }

        if (offering.getCancelled() != null) {
            offBean.setCancelledDate(offering.getCancelled().getString());
        }

        if (offering.getLastModified() != null) {
            offBean.setLastModifiedDate(offering.getLastModified().getString());
        }

        return offBean;
    }
}
