/*
 * Maps a subscription detail to a JPA entity with scalar columns for account, domain, offering,
 * plan, item, status and type, two date-only columns, and a many-to-one link to its request. The
 * DAO filters on status, subscriptionType, accountNo and the request link's id, so renaming those
 * fields breaks its JPQL strings. No id generator is declared, so a caller must assign id before
 * persisting.
 */
package com.ca.usm.subscription.entity;

import com.ca.usm.base.entity.RequestJpaEntity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Subscription detail row of usm_subscription_detail.
 */
@Entity
@Table(name = "usm_subscription_detail")
public class SubscriptionDetailEntity implements Serializable {

    /**
     * The DAO's id lists and its getBySubscriptionType result are matched against and drawn from
     * this value.
     */
    @Id
    @Column(name = "id", nullable = false)
    private int id;

    /**
     * filterRequests compares this value for equality with its accountId argument.
     */
    @Column(name = "account_no", nullable = false)
    private String accountNo;

    @Column(name = "account_label", nullable = false)
    private String accountLabel;

    @Column(name = "parent_domain", nullable = false)
    private String parentDomain;

    @Column(name = "offering_id", nullable = false)
    private int offeringId;

    @Column(name = "rate_plan_id", nullable = false)
    private int ratePlanId;

    @Column(name = "item_id", nullable = false)
    private int itemId;

    /**
     * updateStatus overwrites this value in bulk for the listed ids, and filterRequests keeps only
     * details where it equals 2.
     */
    @Column(name = "status", nullable = false)
    private int status;

    /**
     * getBySubscriptionType matches this value against its type argument.
     */
    @Column(name = "subscription_type", nullable = false)
    private int subscriptionType;

    /**
     * TemporalType.DATE stores only the calendar date, so any time of day held in the Date is
     * dropped when saved.
     */
    @Column(name = "subscribed_date", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date subscribedDate;

    /**
     * Like subscribedDate, this keeps only the date part in the column.
     */
    @Column(name = "charge_date", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date chargeDate;

    @Column(name = "domain", nullable = false)
    private String domain;

    @Column(name = "group_id", nullable = false)
    private int groupId;

    /**
     * Stored through the request_id foreign key, and the DAO's queries reach request.id through
     * this link.
     */
    @ManyToOne
    @JoinColumn(name = "request_id")
    private RequestJpaEntity request;

    /**
     * A changed request is written as a new request_id value when the entity is flushed.
     */
    public void setRequest(RequestJpaEntity request) {
        this.request = request;
    }

    public RequestJpaEntity getRequest() {
        return this.request;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAccountNo() {
        return this.accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAccountLabel() {
        return this.accountLabel;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public String getParentDomain() {
        return this.parentDomain;
    }

    public void setParentDomain(String parentDomain) {
        this.parentDomain = parentDomain;
    }

    public int getOfferingId() {
        return this.offeringId;
    }

    public void setOfferingId(int offeringId) {
        this.offeringId = offeringId;
    }

    public int getRatePlanId() {
        return this.ratePlanId;
    }

    public void setRatePlanId(int ratePlanId) {
        this.ratePlanId = ratePlanId;
    }

    public int getItemId() {
        return this.itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubscriptionType() {
        return this.subscriptionType;
    }

    public void setSubscriptionType(int subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public Date getSubscribedDate() {
        return this.subscribedDate;
    }

    public void setSubscribedDate(Date subscribedDate) {
        this.subscribedDate = subscribedDate;
    }

    public Date getChargeDate() {
        return this.chargeDate;
    }

    public void setChargeDate(Date chargeDate) {
        this.chargeDate = chargeDate;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * JPA needs this no-argument constructor to build instances for the rows it loads.
     */
    public SubscriptionDetailEntity() {
        super();
    }
    /**
     * A fixed serial version keeps serialized instances readable across builds as long as this
     * value stays unchanged.
     */
    static final long serialVersionUID = 8148785007437723382L;

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
