/*
 * Copies domain account objects into SOAP beans field by field. convertToAccountBean handles a
 * tenant account: it turns dates into strings, converts the contact into a user bean through
 * UserTransformer, and turns the users into an array of user IDs. Any exception during that copy
 * is logged, and the bean filled so far is returned. convertToBillingAccountBean copies a billing
 * account without such a catch, so its failures reach the caller. It turns dates and amounts into
 * strings only when they are present.
 */
package com.ca.usm.soap.transformer;

import com.ca.usm.soap.axisInterfaces.Account;
import com.ca.usm.soap.axisInterfaces.BillingAccount;
import com.ca.usm.user.User;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Account transformer which transforms domain accounts to SOAP {@link Account} beans.
 *
 */
public class AccountTransformer {
    
    /** The logger for this class */
    private static final Log log = LogFactory.getLog(AccountTransformer.class);
    
    /**
     * Converts a domain account to the format expected by the SOAP service.
     *
     * @param account the domain account
     *
     * @return the converted {@link Account} for SOAP service
     */
    @SuppressWarnings("unchecked")
    public Account convertToAccountBean(com.ca.usm.common.Account account) {

        Account accountBean = new Account();

        // Because every step is inside the try, a failure part way, for example in the contact
        // conversion, leaves the remaining fields unset but still returns a bean. The error is
        // logged under code SOAPTENSVC017.
        try {

            accountBean.setAccountID(account.getAccountID());
            accountBean.setAccountLabel(account.getLabel());

            // Dates are sent as their toString text and are left unset when absent.
            if (account.getOpenedDate() != null) {
                accountBean.setOpenedDate(account.getOpenedDate().toString());
            }

            if (account.getClosedDate() != null) {
                accountBean.setClosedDate(account.getClosedDate().toString());
            }

            accountBean.setEmail(account.getEmail());
            accountBean.setWebsite(account.getWebsite());
            accountBean.setTimeZoneCode(account.getTimeZoneCode());

            if (account.getContact() != null) {
            	
            	accountBean.setContact(new UserTransformer().convertToUserBean(account.getContact()));
            	
            }

            // The users iterator is drained into a list first, so its size can set the length of
            // the ID array.
            List users = IteratorUtils.toList(account.getUsers());

            String[] userIDs = new String[users.size()];

            Iterator itr = users.iterator();

            int i = 0;

            while (itr.hasNext()) {

                User user = (User)itr.next();

                userIDs[i] = user.getUserID();

                i++;
            }

            // An account with no users gets a null ID array rather than an empty one; two users u1
            // and u2 give [u1, u2] in iteration order.
            if (users.size() > 0) {
                accountBean.setUserID(userIDs);
            } else {
                accountBean.setUserID(null);
            }

            
            // Location fields keep their values, but some are renamed: postal code becomes zip,
            // location comment becomes location description, and tenant ID becomes business unit
            // ID.
            accountBean.setLocationUUID(account.getLocationUuid());
            accountBean.setLocationName(account.getLocationName());
            accountBean.setAddress(account.getAddress());
            accountBean.setCity(account.getCity());
            accountBean.setCountry(account.getCountry());
            accountBean.setCounty(account.getCounty());
            accountBean.setLocationFax(account.getLocationFax());
            accountBean.setZip(account.getPostalCode());
            accountBean.setState(account.getState());
            accountBean.setStatus(account.getStatus());
            accountBean.setLocationPhone(account.getLocationPhone());
            accountBean.setLocationDescription(account.getLocationComment());
            accountBean.setBusinessUnitID(account.getTenantID());

            accountBean.setData1(account.getData1());
            accountBean.setData2(account.getData2());
            accountBean.setData3(account.getData3());
            accountBean.setData4(account.getData4());
            accountBean.setData5(account.getData5());
            accountBean.setData6(account.getData6());
            accountBean.setData7(account.getData7());
        } catch (Exception e) {
            log.error("SOAPTENSVC017", e);
        }

        return accountBean;
    }

    /**
     * Converts a billing account to the format expected by the SOAP service.
     *
     * @param account the billing account
     *
     * @return the converted {@link BillingAccount} for SOAP service
     */
    public BillingAccount convertToBillingAccountBean(
            com.ca.usm.billing.AccountManager.BillingAccount account) {

        BillingAccount accountBean = new BillingAccount();

        accountBean.setAccountLabel(account.getAccountLabel());

        // The SOAP account ID carries the billing account number.
        accountBean.setAccountID(account.getAccountNo());

        accountBean.setAccountType(account.getAccountType());
        accountBean.setActivity(account.getActivity());
        accountBean.setAggregationType(account.getAggregationType());
        accountBean.setAutomaticInvoicing(account.getAutomaticInvoicing());

        // The bill date is formatted with getString and is not null-checked, so the account must
        // have one; the dates below use toString and are optional.
        accountBean.setBillDate(account.getBillDate().getString());
        accountBean.setBillingCycle(account.getBillingCycle());

        // The billing cycle, closed, invoice sent, last invoice and opened dates all follow the
        // same rule: converted with toString when set, skipped when null.
        if (account.getBillingCycleDate() != null) {

            accountBean.setBillingCycleDate(account.getBillingCycleDate()
                    .toString());
        }

        accountBean.setBillingCycleInterval(account.getBillingCycleInterval());
        accountBean.setBillingType(account.getBillingType());

        if (account.getClosedDate() != null) {

            accountBean.setClosedDate(account.getClosedDate().toString());
        }

        accountBean.setComments(account.getComments());

        // Credit and debit amounts become strings only when present; otherwise the bean field is
        // left unset.
        if (account.getCreditAmountC() != null) {

            accountBean.setCreditAmountC(account.getCreditAmountC().toString());
        }

        accountBean.setCurrency(account.getCurrency());
        accountBean.setCurrencySymbol(account.getCurrencySymbol());
        accountBean.setCurrencyTypeCode(account.getCurrencyTypeCode());
        accountBean.setDaysDue(account.getDaysDue());

        if (account.getDebitAmountC() != null) {

            accountBean.setDebitAmountC(account.getDebitAmountC().toString());
        }

        accountBean.setDomain(account.getDomain());
        accountBean.setGraceDays(account.getGraceDays());
        accountBean.setInvoiceMethod(account.getInvoiceMethod());

        if (account.getInvoiceSentDate() != null) {

            accountBean.setInvoiceSentDate(account.getInvoiceSentDate()
                    .toString());
        }

        accountBean.setKey(account.getKey());

        if (account.getLastInvoiceDate() != null) {

            accountBean
                    .setLastInvoiceDate(account.getLastInvoiceDate().toString());
        }

        accountBean.setLastStatementID(account.getLastStatementID());
        accountBean.setNotificationDays(account.getNotificationDays());
        accountBean.setNotificationMethod(account.getNotificationMethod());
        accountBean.setNotifyStmtID(account.getNotifyStmtID());
        accountBean.setNotifyStmtMethod(account.getNotifyStmtMethod());
        accountBean.setNotifyStmtSent(account.getNotifyStmtSent());
        accountBean.setNotifyStmtTo(account.getNotifyStmtTo());

        if (account.getOpenedDate() != null) {

            accountBean.setOpenedDate(account.getOpenedDate().toString());
        }

        accountBean.setParentDomain(account.getParentDomain());
        accountBean.setPaymentAppliedMethod(account.getPaymentAppliedMethod());
        accountBean.setPaymentMethod(account.getPaymentMethod());
        accountBean.setPlanSetCode((account.getPlanSetCode()));
        accountBean.setPurchaseOrderNo(account.getPurchaseOrderNo());
        accountBean
                .setRevenueSharingAccount(account.getRevenueSharingAccount());
        accountBean.setStatus(account.getStatus());
        accountBean.setStatusReason(account.getStatusReason());
        accountBean.setSummarizeStatements(account.getSummarizeStatements());
        accountBean.setTaxable(account.getTaxable());
        accountBean.setTenantID(account.getTenantID());

        return accountBean;
    }
}
