package com.ca.usm.subscription.entity;

import com.ca.usm.base.entity.RequestJpaEntity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Getters and setters go through the _persistence_ accessors so fetch-group checks and change
 * events run. Code that writes the fields directly, as _persistence_set does, skips both.
 */
@Entity
@Table(name = "usm_subscription_detail")
public class SubscriptionDetailEntity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    /**
     * No generator is declared, so id must be set before the entity is persisted.
     */
    @Id
    @Column(name = "id", nullable = false)
    private int id;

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

    @Column(name = "status", nullable = false)
    private int status;

    @Column(name = "subscription_type", nullable = false)
    private int subscriptionType;

    /**
     * TemporalType.DATE maps to a date-only column, so the time of day is not kept.
     */
    @Column(name = "subscribed_date", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date subscribedDate;

    @Column(name = "charge_date", nullable = false)
    @Temporal(TemporalType.DATE)
    private Date chargeDate;

    @Column(name = "domain", nullable = false)
    private String domain;

    @Column(name = "group_id", nullable = false)
    private int groupId;

    /**
     * Unlike the other columns, request_id is not marked non-null.
     */
    @ManyToOne
    @JoinColumn(name = "request_id")
    private RequestJpaEntity request;

    public void setRequest(RequestJpaEntity request) {
        this._persistence_set_request(request);
    }

    public RequestJpaEntity getRequest() {
        return this._persistence_get_request();
    }

    public int getId() {
        return this._persistence_get_id();
    }

    public void setId(int id) {
        this._persistence_set_id(id);
    }

    public String getAccountNo() {
        return this._persistence_get_accountNo();
    }

    public void setAccountNo(String accountNo) {
        this._persistence_set_accountNo(accountNo);
    }

    public String getAccountLabel() {
        return this._persistence_get_accountLabel();
    }

    public void setAccountLabel(String accountLabel) {
        this._persistence_set_accountLabel(accountLabel);
    }

    public String getParentDomain() {
        return this._persistence_get_parentDomain();
    }

    public void setParentDomain(String parentDomain) {
        this._persistence_set_parentDomain(parentDomain);
    }

    public int getOfferingId() {
        return this._persistence_get_offeringId();
    }

    public void setOfferingId(int offeringId) {
        this._persistence_set_offeringId(offeringId);
    }

    public int getRatePlanId() {
        return this._persistence_get_ratePlanId();
    }

    public void setRatePlanId(int ratePlanId) {
        this._persistence_set_ratePlanId(ratePlanId);
    }

    public int getItemId() {
        return this._persistence_get_itemId();
    }

    public void setItemId(int itemId) {
        this._persistence_set_itemId(itemId);
    }

    public int getStatus() {
        return this._persistence_get_status();
    }

    public void setStatus(int status) {
        this._persistence_set_status(status);
    }

    public int getSubscriptionType() {
        return this._persistence_get_subscriptionType();
    }

    public void setSubscriptionType(int subscriptionType) {
        this._persistence_set_subscriptionType(subscriptionType);
    }

    public Date getSubscribedDate() {
        return this._persistence_get_subscribedDate();
    }

    public void setSubscribedDate(Date subscribedDate) {
        this._persistence_set_subscribedDate(subscribedDate);
    }

    public Date getChargeDate() {
        return this._persistence_get_chargeDate();
    }

    public void setChargeDate(Date chargeDate) {
        this._persistence_set_chargeDate(chargeDate);
    }

    public String getDomain() {
        return this._persistence_get_domain();
    }

    public void setDomain(String domain) {
        this._persistence_set_domain(domain);
    }

    public int getGroupId() {
        return this._persistence_get_groupId();
    }

    public void setGroupId(int groupId) {
        this._persistence_set_groupId(groupId);
    }
    /**
     * The transient fields below are left out of Java serialization.
     */
    protected transient PropertyChangeListener _persistence_listener;
    /**
     * The fetch group is excluded from JPA and JAXB mapping but is still kept by Java
     * serialization.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;
    protected transient Object _persistence_primaryKey;
    protected transient CacheKey _persistence_cacheKey;

    public SubscriptionDetailEntity() {
        super();
    }

    /**
     * Clears the listener, fetch group, session and primary key so a clone is not tracked as the
     * original. The cache key, href, relationships and refresh flag are kept.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * The class is Cloneable, so CloneNotSupportedException is not expected. Any throwable is
     * still passed on unchanged through sneakyThrow.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * This is the cached primary key object, separate from the int id field and its accessors.
     */
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object o) {
        this._persistence_primaryKey = o;
    }

    public CacheKey _persistence_getCacheKey() {
        return this._persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey cacheKey) {
        this._persistence_cacheKey = cacheKey;
    }

    @Override
    public Object _persistence_new(PersistenceObject obj) {
        return new SubscriptionDetailEntity(obj);
    }
    /**
     * Keep this fixed so serialized instances stay readable after the class changes.
     */
    static final long serialVersionUID = 8148785007437723382L;

    /**
     * The argument is ignored, and the new instance starts with every field at its default.
     */
    public SubscriptionDetailEntity(PersistenceObject obj) {
    }

    /**
     * Names are compared with ==, so only interned strings such as literals match. Any other name
     * returns null, and int fields come back boxed.
     */
    @Override
    public Object _persistence_get(String attrName) {
        if (attrName == "request") {
            return this.request;
        } else if (attrName == "ratePlanId") {
            return this.ratePlanId;
        } else if (attrName == "groupId") {
            return this.groupId;
        } else if (attrName == "offeringId") {
            return this.offeringId;
        } else if (attrName == "parentDomain") {
            return this.parentDomain;
        } else if (attrName == "itemId") {
            return this.itemId;
        } else if (attrName == "subscribedDate") {
            return this.subscribedDate;
        } else if (attrName == "subscriptionType") {
            return this.subscriptionType;
        } else if (attrName == "accountNo") {
            return this.accountNo;
        } else if (attrName == "domain") {
            return this.domain;
        } else if (attrName == "id") {
            return this.id;
        } else if (attrName == "chargeDate") {
            return this.chargeDate;
        } else if (attrName == "accountLabel") {
            return this.accountLabel;
        } else if (attrName == "status") {
            return this.status;
        }
        return null;
    }

    /**
     * Unknown or non-interned names are ignored. A null value for an int attribute throws
     * NullPointerException on unboxing, and a value of the wrong type throws ClassCastException.
     */
    @Override
    public void _persistence_set(String attrName, Object value) {
        if (attrName == "request") {
            this.request = (RequestJpaEntity) value;
        } else if (attrName == "ratePlanId") {
            this.ratePlanId = (Integer) value;
        } else if (attrName == "groupId") {
            this.groupId = (Integer) value;
        } else if (attrName == "offeringId") {
            this.offeringId = (Integer) value;
        } else if (attrName == "parentDomain") {
            this.parentDomain = (String) value;
        } else if (attrName == "itemId") {
            this.itemId = (Integer) value;
        } else if (attrName == "subscribedDate") {
            this.subscribedDate = (Date) value;
        } else if (attrName == "subscriptionType") {
            this.subscriptionType = (Integer) value;
        } else if (attrName == "accountNo") {
            this.accountNo = (String) value;
        } else if (attrName == "domain") {
            this.domain = (String) value;
        } else if (attrName == "id") {
            this.id = (Integer) value;
        } else if (attrName == "chargeDate") {
            this.chargeDate = (Date) value;
        } else if (attrName == "accountLabel") {
            this.accountLabel = (String) value;
        } else if (attrName == "status") {
            this.status = (Integer) value;
        }
    }

    /**
     * The fetch group is checked before the read, so an attribute outside it is handed to
     * EntityManagerImpl first.
     */
    public RequestJpaEntity _persistence_get_request() {
        _persistence_checkFetched("request");
        return request;
    }

    public void _persistence_set_request(RequestJpaEntity request) {
        // The change event goes out before the field is written, so the listener still sees the
        // old value both in the event and on the entity.
        _persistence_checkFetchedForSet("request");
        _persistence_propertyChange("request", this.request, request);
        this.request = request;
    }

    public int _persistence_get_ratePlanId() {
        _persistence_checkFetched("ratePlanId");
        return ratePlanId;
    }

    public void _persistence_set_ratePlanId(int ratePlanId) {
        _persistence_checkFetchedForSet("ratePlanId");
        // Two fresh Integer objects are never the same reference. An event fires even when the
        // value is unchanged, for example setting 5 over 5.
        _persistence_propertyChange("ratePlanId", new Integer(this.ratePlanId), new Integer(ratePlanId));
        this.ratePlanId = ratePlanId;
    }

    public int _persistence_get_groupId() {
        _persistence_checkFetched("groupId");
        return groupId;
    }

    public void _persistence_set_groupId(int groupId) {
        _persistence_checkFetchedForSet("groupId");
        _persistence_propertyChange("groupId", new Integer(this.groupId), new Integer(groupId));
        this.groupId = groupId;
    }

    public int _persistence_get_offeringId() {
        _persistence_checkFetched("offeringId");
        return offeringId;
    }

    public void _persistence_set_offeringId(int offeringId) {
        _persistence_checkFetchedForSet("offeringId");
        _persistence_propertyChange("offeringId", new Integer(this.offeringId), new Integer(offeringId));
        this.offeringId = offeringId;
    }

    public String _persistence_get_parentDomain() {
        _persistence_checkFetched("parentDomain");
        return parentDomain;
    }

    public void _persistence_set_parentDomain(String parentDomain) {
        _persistence_checkFetchedForSet("parentDomain");
        _persistence_propertyChange("parentDomain", this.parentDomain, parentDomain);
        this.parentDomain = parentDomain;
    }

    public int _persistence_get_itemId() {
        _persistence_checkFetched("itemId");
        return itemId;
    }

    public void _persistence_set_itemId(int itemId) {
        _persistence_checkFetchedForSet("itemId");
        _persistence_propertyChange("itemId", new Integer(this.itemId), new Integer(itemId));
        this.itemId = itemId;
    }

    public Date _persistence_get_subscribedDate() {
        _persistence_checkFetched("subscribedDate");
        return subscribedDate;
    }

    public void _persistence_set_subscribedDate(Date subscribedDate) {
        _persistence_checkFetchedForSet("subscribedDate");
        _persistence_propertyChange("subscribedDate", this.subscribedDate, subscribedDate);
        this.subscribedDate = subscribedDate;
    }

    public int _persistence_get_subscriptionType() {
        _persistence_checkFetched("subscriptionType");
        return subscriptionType;
    }

    public void _persistence_set_subscriptionType(int subscriptionType) {
        _persistence_checkFetchedForSet("subscriptionType");
        _persistence_propertyChange("subscriptionType", new Integer(this.subscriptionType), new Integer(subscriptionType));
        this.subscriptionType = subscriptionType;
    }

    public String _persistence_get_accountNo() {
        _persistence_checkFetched("accountNo");
        return accountNo;
    }

    public void _persistence_set_accountNo(String accountNo) {
        _persistence_checkFetchedForSet("accountNo");
        _persistence_propertyChange("accountNo", this.accountNo, accountNo);
        this.accountNo = accountNo;
    }

    public String _persistence_get_domain() {
        _persistence_checkFetched("domain");
        return domain;
    }

    public void _persistence_set_domain(String domain) {
        _persistence_checkFetchedForSet("domain");
        _persistence_propertyChange("domain", this.domain, domain);
        this.domain = domain;
    }

    public int _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

    public void _persistence_set_id(int id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", new Integer(this.id), new Integer(id));
        this.id = id;
    }

    public Date _persistence_get_chargeDate() {
        _persistence_checkFetched("chargeDate");
        return chargeDate;
    }

    public void _persistence_set_chargeDate(Date chargeDate) {
        _persistence_checkFetchedForSet("chargeDate");
        _persistence_propertyChange("chargeDate", this.chargeDate, chargeDate);
        this.chargeDate = chargeDate;
    }

    public String _persistence_get_accountLabel() {
        _persistence_checkFetched("accountLabel");
        return accountLabel;
    }

    public void _persistence_set_accountLabel(String accountLabel) {
        _persistence_checkFetchedForSet("accountLabel");
        _persistence_propertyChange("accountLabel", this.accountLabel, accountLabel);
        this.accountLabel = accountLabel;
    }

    public int _persistence_get_status() {
        _persistence_checkFetched("status");
        return status;
    }

    public void _persistence_set_status(int status) {
        _persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", new Integer(this.status), new Integer(status));
        this.status = status;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }

    /**
     * While this is null, _persistence_propertyChange sends no events.
     */
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    /**
     * Events are skipped when no listener is set or when old and new are the same reference. An
     * equal but distinct String or Date still fires an event.
     */
    public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
        if (this._persistence_listener != null && oldValue != newValue) {
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
        }
    }

    public Session _persistence_getSession() {
        return this._persistence_session;
    }

    public void _persistence_setSession(Session session) {
        this._persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean sharedCacheFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = sharedCacheFetchGroup;
    }

    /**
     * Empty on purpose: resetting the fetch group changes nothing on this entity.
     */
    @Override
    public void _persistence_resetFetchGroup() {
    }

    /**
     * A null fetch group means no partial load is in effect, so every attribute counts as fetched.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    public void _persistence_checkFetched(String attribute) {
        // Only an attribute outside the current fetch group reaches the entity manager; fetched
        // ones cost one check.
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    public void _persistence_checkFetchedForSet(String attribute) {
        // Same check as for reads, using the set-side handler so a write to an unfetched attribute
        // is handled before the event and assignment.
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    public List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationshipInfo) {
        this._persistence_relationshipInfo = relationshipInfo;
    }

    public Link _persistence_getHref() {
        return this._persistence_href;
    }

    public void _persistence_setHref(Link href) {
        this._persistence_href = href;
    }

    /**
     * T is inferred as RuntimeException at the call site, letting a checked exception escape
     * without a throws clause. The method never returns normally, and its return type lets callers
     * write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
