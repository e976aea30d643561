package com.ca.usm.serviceconfig.entity;

import com.ca.usm.subscription.entity.SubscriptionDetailEntity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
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
 * Every public getter and setter routes through its _persistence_ pair. That pair loads an
 * attribute the fetch group left out, and a setter notifies the change listener before writing.
 */
@Entity
@Table(name = "usm_serviceconfig")
public class ServiceConfigEntity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	/**
	 * Primary key with no generation strategy declared, so it must be set before persisting.
	 */
	@Id
	@Column(name = "serviceconfig_id", nullable = false)
	private String id;

	/**
	 * Mapped as DATE, so only the calendar day is stored and the time of day is lost.
	 */
	@Column(name = "time_stamp")
	@Temporal(TemporalType.DATE)
	private Date timeStamp;

	@Column(name = "partition_id")
	private String partitionId;

	@Column(name = "sla_engine_id")
	private int slaEngineId;

	@Column(name = "sla_instance_id")
	private int slaInstanceId;

	@Column(name = "metric_instance_id")
	private int metricInstanceId;

	@Column(name = "schema_id")
	private int schemaId;

	@Column(name = "schema_instance_id")
	private String schemaInstanceId;

	@Column(name = "contract_id")
	private int contractId;

	@Column(name = "requestor")
	private String requestor;

	/**
	 * The DAO's updateResource writes 1 here through native SQL, without going through setStatus.
	 */
	@Column(name = "status")
	private int status;

	@Column(name = "slo_instance_id")
	private int sloInstanceId;

	@Column(name = "account_id")
	private String accountId;

	@Column(name = "metric_category_id")
	private int metricCategoryId;

	@Column(name = "comments")
	private String comments;

	/**
	 * Joined on subscription_detail_id against the detail's id column, the same column the DAO's
	 * native queries match on.
	 */
	@OneToOne
	@JoinColumn(name = "subscription_detail_id", referencedColumnName = "id")
	private SubscriptionDetailEntity subscriptiondetail;

	/**
	 * No-argument constructor required by JPA.
	 */
	public ServiceConfigEntity() {

	}

	public SubscriptionDetailEntity getSubscriptiondetail() {
		return this._persistence_get_subscriptiondetail();
	}

	public void setSubscriptiondetail(SubscriptionDetailEntity subscriptiondetail) {
		this._persistence_set_subscriptiondetail(subscriptiondetail);
	}

	public String getId() {
		return this._persistence_get_id();
	}

	public void setId(String id) {
		this._persistence_set_id(id);
	}

	public Date getTimeStamp() {
		return this._persistence_get_timeStamp();
	}

	public void setTimeStamp(Date timeStamp) {
		this._persistence_set_timeStamp(timeStamp);
	}

	public String getPartitionId() {
		return this._persistence_get_partitionId();
	}

	public void setPartitionId(String partitionId) {
		this._persistence_set_partitionId(partitionId);
	}

	public int getSlaEngineId() {
		return this._persistence_get_slaEngineId();
	}

	public void setSlaEngineId(int slaEngineId) {
		this._persistence_set_slaEngineId(slaEngineId);
	}

	public int getSlaInstanceId() {
		return this._persistence_get_slaInstanceId();
	}

	public void setSlaInstanceId(int slaInstanceId) {
		this._persistence_set_slaInstanceId(slaInstanceId);
	}

	public int getMetricInstanceId() {
		return this._persistence_get_metricInstanceId();
	}

	public void setMetricInstanceId(int metricInstanceId) {
		this._persistence_set_metricInstanceId(metricInstanceId);
	}

	public int getSchemaId() {
		return this._persistence_get_schemaId();
	}

	public void setSchemaId(int schemaId) {
		this._persistence_set_schemaId(schemaId);
	}

	public String getSchemaInstanceId() {
		return this._persistence_get_schemaInstanceId();
	}

	public void setSchemaInstanceId(String schemaInstanceId) {
		this._persistence_set_schemaInstanceId(schemaInstanceId);
	}

	public int getContractId() {
		return this._persistence_get_contractId();
	}

	public void setContractId(int contractId) {
		this._persistence_set_contractId(contractId);
	}

	public String getRequestor() {
		return this._persistence_get_requestor();
	}

	public void setRequestor(String requestor) {
		this._persistence_set_requestor(requestor);
	}

	public int getStatus() {
		return this._persistence_get_status();
	}

	public void setStatus(int status) {
		this._persistence_set_status(status);
	}

	public int getSloInstanceId() {
		return this._persistence_get_sloInstanceId();
	}

	public void setSloInstanceId(int sloInstanceId) {
		this._persistence_set_sloInstanceId(sloInstanceId);
	}

	public String getAccountId() {
		return this._persistence_get_accountId();
	}

	public void setAccountId(String accountId) {
		this._persistence_set_accountId(accountId);
	}

	public int getMetricCategoryId() {
		return this._persistence_get_metricCategoryId();
	}

	public void setMetricCategoryId(int metricCategoryId) {
		this._persistence_set_metricCategoryId(metricCategoryId);
	}

	/**
	 * Returns the same reference as getSubscriptiondetail, with the same fetch check.
	 */
	public SubscriptionDetailEntity getSubscriptionDetails() {
		return this._persistence_get_subscriptiondetail();
	}

	public String getComments() {
		return this._persistence_get_comments();
	}

	public void setComments(String comments) {
		this._persistence_set_comments(comments);
	}

	/**
	 * Keep this unchanged, or previously serialized instances fail to deserialize.
	 */
	static final long serialVersionUID = 647762694820046144L;

	/**
	 * Clears the tracking state the shallow clone copied, so the copy has no listener, fetch
	 * group, session or key object of its own.
	 */
	public Object _persistence_post_clone() {
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// This is a shallow copy, so the clone shares the same subscriptiondetail, Date and
			// other referenced objects.
			return super.clone();
		} catch (Throwable e) {
			// CloneNotSupportedException cannot occur because the class implements Cloneable. Any
			// throwable is rethrown unchanged rather than wrapped.
			throw rethrow(e);
		}
	}

	/**
	 * getter
	 */
	public Object _persistence_getId() {
		// This key object is held for the persistence layer and is separate from the mapped id
		// field. It is nulled on clone.
		return this._persistence_primaryKey;
	}

	/**
	 * setter
	 */
	public void _persistence_setId(Object id) {
		this._persistence_primaryKey = id;
	}

	/**
	 * getter
	 */
	public CacheKey _persistence_getCacheKey() {
		return this._persistence_cacheKey;
	}

	/**
	 * setter
	 */
	public void _persistence_setCacheKey(CacheKey cacheKey) {
		this._persistence_cacheKey = cacheKey;
	}

	public Object _persistence_new(PersistenceObject parent) {
		// Makes a blank instance of the same type.
		return new ServiceConfigEntity(parent);
	}

	/**
	 * Parent is not stored, and all fields keep their defaults.
	 */
	public ServiceConfigEntity(PersistenceObject parent) {
	}

	/**
	 * Reads a field directly, with no fetch check and no listener call. Int fields come back
	 * boxed, and an unknown name gives null.
	 */
	public Object _persistence_get(String attribute) {
		// Names are compared with ==, so only the identical interned string, such as a literal,
		// matches. An equal string built at runtime falls through and null is returned.
		if (attribute == "subscriptiondetail") {
			return this.subscriptiondetail;
		}
		if (attribute == "metricCategoryId") {
			return this.metricCategoryId;
		}
		if (attribute == "comments") {
			return this.comments;
		}
		if (attribute == "partitionId") {
			return this.partitionId;
		}
		if (attribute == "slaEngineId") {
			return this.slaEngineId;
		}
		if (attribute == "metricInstanceId") {
			return this.metricInstanceId;
		}
		if (attribute == "sloInstanceId") {
			return this.sloInstanceId;
		}
		if (attribute == "requestor") {
			return this.requestor;
		}
		if (attribute == "timeStamp") {
			return this.timeStamp;
		}
		if (attribute == "accountId") {
			return this.accountId;
		}
		if (attribute == "slaInstanceId") {
			return this.slaInstanceId;
		}
		if (attribute == "schemaId") {
			return this.schemaId;
		}
		if (attribute == "contractId") {
			return this.contractId;
		}
		if (attribute == "id") {
			return this.id;
		}
		if (attribute == "schemaInstanceId") {
			return this.schemaInstanceId;
		}
		if (attribute == "status") {
			return this.status;
		}
		return null;
	}

	/**
	 * Writes a field directly, skipping the fetch check and change notification. An unknown name
	 * is ignored.
	 */
	public void _persistence_set(String attribute, Object value) {
		// Names use the same reference comparison as _persistence_get, so an equal but distinct
		// string sets nothing.
		if (attribute == "subscriptiondetail") {
			this.subscriptiondetail = (SubscriptionDetailEntity) value;
			return;
		}
		if (attribute == "metricCategoryId") {
			// Unboxing here means a null value for any int attribute throws NullPointerException.
			// A value that is not an Integer throws ClassCastException.
			this.metricCategoryId = (Integer) value;
			return;
		}
		if (attribute == "comments") {
			this.comments = (String) value;
			return;
		}
		if (attribute == "partitionId") {
			this.partitionId = (String) value;
			return;
		}
		if (attribute == "slaEngineId") {
			this.slaEngineId = (Integer) value;
			return;
		}
		if (attribute == "metricInstanceId") {
			this.metricInstanceId = (Integer) value;
			return;
		}
		if (attribute == "sloInstanceId") {
			this.sloInstanceId = (Integer) value;
			return;
		}
		if (attribute == "requestor") {
			this.requestor = (String) value;
			return;
		}
		if (attribute == "timeStamp") {
			this.timeStamp = (Date) value;
			return;
		}
		if (attribute == "accountId") {
			this.accountId = (String) value;
			return;
		}
		if (attribute == "slaInstanceId") {
			this.slaInstanceId = (Integer) value;
			return;
		}
		if (attribute == "schemaId") {
			this.schemaId = (Integer) value;
			return;
		}
		if (attribute == "contractId") {
			this.contractId = (Integer) value;
			return;
		}
		if (attribute == "id") {
			this.id = (String) value;
			return;
		}
		if (attribute == "schemaInstanceId") {
			this.schemaInstanceId = (String) value;
			return;
		}
		if (attribute == "status") {
			this.status = (Integer) value;
			return;
		}
	}

	/**
	 * getter
	 */
	public SubscriptionDetailEntity _persistence_get_subscriptiondetail() {
		// Triggers loading when the fetch group excludes this attribute. With no fetch group
		// nothing happens.
		_persistence_checkFetched("subscriptiondetail");
		return this.subscriptiondetail;
	}

	/**
	 * setter
	 */
	public void _persistence_set_subscriptiondetail(SubscriptionDetailEntity subscriptiondetail) {
		// The fetch check runs before the old value is read, so the change event carries the
		// loaded old value rather than an unfetched default.
		_persistence_checkFetchedForSet("subscriptiondetail");
		// The listener sees the old and new values before the field changes. With no listener this
		// step does nothing.
		_persistence_propertyChange("subscriptiondetail", this.subscriptiondetail, subscriptiondetail);
		this.subscriptiondetail = (SubscriptionDetailEntity) (subscriptiondetail);
	}

	/**
	 * getter
	 */
	public int _persistence_get_metricCategoryId() {
		_persistence_checkFetched("metricCategoryId");
		return this.metricCategoryId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_metricCategoryId(int metricCategoryId) {
		_persistence_checkFetchedForSet("metricCategoryId");
		// Both values are boxed into new objects, so an event fires whenever a listener is set,
		// even for an unchanged number such as 5 to 5.
		_persistence_propertyChange("metricCategoryId", new Integer(this.metricCategoryId), new Integer(metricCategoryId));
		this.metricCategoryId = (int) (metricCategoryId);
	}

	/**
	 * getter
	 */
	public String _persistence_get_comments() {
		_persistence_checkFetched("comments");
		return this.comments;
	}

	/**
	 * setter
	 */
	public void _persistence_set_comments(String comments) {
		_persistence_checkFetchedForSet("comments");
		// Strings are compared by reference, so an equal but distinct string still raises an
		// event, while the same instance does not.
		_persistence_propertyChange("comments", this.comments, comments);
		this.comments = (String) (comments);
	}

	/**
	 * getter
	 */
	public String _persistence_get_partitionId() {
		_persistence_checkFetched("partitionId");
		return this.partitionId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_partitionId(String partitionId) {
		_persistence_checkFetchedForSet("partitionId");
		_persistence_propertyChange("partitionId", this.partitionId, partitionId);
		this.partitionId = (String) (partitionId);
	}

	/**
	 * getter
	 */
	public int _persistence_get_slaEngineId() {
		_persistence_checkFetched("slaEngineId");
		return this.slaEngineId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_slaEngineId(int slaEngineId) {
		_persistence_checkFetchedForSet("slaEngineId");
		_persistence_propertyChange("slaEngineId", new Integer(this.slaEngineId), new Integer(slaEngineId));
		this.slaEngineId = (int) (slaEngineId);
	}

	/**
	 * getter
	 */
	public int _persistence_get_metricInstanceId() {
		_persistence_checkFetched("metricInstanceId");
		return this.metricInstanceId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_metricInstanceId(int metricInstanceId) {
		_persistence_checkFetchedForSet("metricInstanceId");
		_persistence_propertyChange("metricInstanceId", new Integer(this.metricInstanceId), new Integer(metricInstanceId));
		this.metricInstanceId = (int) (metricInstanceId);
	}

	/**
	 * getter
	 */
	public int _persistence_get_sloInstanceId() {
		_persistence_checkFetched("sloInstanceId");
		return this.sloInstanceId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_sloInstanceId(int sloInstanceId) {
		_persistence_checkFetchedForSet("sloInstanceId");
		_persistence_propertyChange("sloInstanceId", new Integer(this.sloInstanceId), new Integer(sloInstanceId));
		this.sloInstanceId = (int) (sloInstanceId);
	}

	/**
	 * getter
	 */
	public String _persistence_get_requestor() {
		_persistence_checkFetched("requestor");
		return this.requestor;
	}

	/**
	 * setter
	 */
	public void _persistence_set_requestor(String requestor) {
		_persistence_checkFetchedForSet("requestor");
		_persistence_propertyChange("requestor", this.requestor, requestor);
		this.requestor = (String) (requestor);
	}

	/**
	 * getter
	 */
	public Date _persistence_get_timeStamp() {
		_persistence_checkFetched("timeStamp");
		return this.timeStamp;
	}

	/**
	 * setter
	 */
	public void _persistence_set_timeStamp(Date timeStamp) {
		_persistence_checkFetchedForSet("timeStamp");
		// The Date is stored as given, so later changes to the caller's Date alter this field
		// without any event.
		_persistence_propertyChange("timeStamp", this.timeStamp, timeStamp);
		this.timeStamp = (Date) (timeStamp);
	}

	/**
	 * getter
	 */
	public String _persistence_get_accountId() {
		_persistence_checkFetched("accountId");
		return this.accountId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_accountId(String accountId) {
		_persistence_checkFetchedForSet("accountId");
		_persistence_propertyChange("accountId", this.accountId, accountId);
		this.accountId = (String) (accountId);
	}

	/**
	 * getter
	 */
	public int _persistence_get_slaInstanceId() {
		_persistence_checkFetched("slaInstanceId");
		return this.slaInstanceId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_slaInstanceId(int slaInstanceId) {
		_persistence_checkFetchedForSet("slaInstanceId");
		_persistence_propertyChange("slaInstanceId", new Integer(this.slaInstanceId), new Integer(slaInstanceId));
		this.slaInstanceId = (int) (slaInstanceId);
	}

	/**
	 * getter
	 */
	public int _persistence_get_schemaId() {
		_persistence_checkFetched("schemaId");
		return this.schemaId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_schemaId(int schemaId) {
		_persistence_checkFetchedForSet("schemaId");
		_persistence_propertyChange("schemaId", new Integer(this.schemaId), new Integer(schemaId));
		this.schemaId = (int) (schemaId);
	}

	/**
	 * getter
	 */
	public int _persistence_get_contractId() {
		_persistence_checkFetched("contractId");
		return this.contractId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_contractId(int contractId) {
		_persistence_checkFetchedForSet("contractId");
		_persistence_propertyChange("contractId", new Integer(this.contractId), new Integer(contractId));
		this.contractId = (int) (contractId);
	}

	/**
	 * getter
	 */
	public String _persistence_get_id() {
		_persistence_checkFetched("id");
		return this.id;
	}

	/**
	 * setter
	 */
	public void _persistence_set_id(String id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = (String) (id);
	}

	/**
	 * getter
	 */
	public String _persistence_get_schemaInstanceId() {
		_persistence_checkFetched("schemaInstanceId");
		return this.schemaInstanceId;
	}

	/**
	 * setter
	 */
	public void _persistence_set_schemaInstanceId(String schemaInstanceId) {
		_persistence_checkFetchedForSet("schemaInstanceId");
		_persistence_propertyChange("schemaInstanceId", this.schemaInstanceId, schemaInstanceId);
		this.schemaInstanceId = (String) (schemaInstanceId);
	}

	/**
	 * getter
	 */
	public int _persistence_get_status() {
		_persistence_checkFetched("status");
		return this.status;
	}

	/**
	 * setter
	 */
	public void _persistence_set_status(int status) {
		_persistence_checkFetchedForSet("status");
		_persistence_propertyChange("status", new Integer(this.status), new Integer(status));
		this.status = (int) (status);
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		this._persistence_listener = listener;
	}

	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
		// This is a reference comparison. For the boxed ints from the setters, only a null
		// listener suppresses the event.
		if (this._persistence_listener != null && oldValue != newValue) {
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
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

	public void _persistence_setFetchGroup(FetchGroup group) {
		this._persistence_fetchGroup = group;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		this._persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the whole object was loaded, so every attribute counts as
		// fetched.
		return (_persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute));
	}

	public void _persistence_checkFetched(String attribute) {
		if (!(_persistence_isAttributeFetched(attribute))) {
			// Loads the missing attribute through the entity manager before a read.
			EntityManagerImpl.processUnfetchedAttribute((FetchGroupTracker) this, attribute);
		}
	}

	public void _persistence_checkFetchedForSet(String attribute) {
		if (!(_persistence_isAttributeFetched(attribute))) {
			// Loads the missing attribute before a write, so the listener gets the real old value.
			EntityManagerImpl.processUnfetchedAttributeForSet((FetchGroupTracker) this, attribute);
		}
	}

	public List _persistence_getRelationships() {
		return this._persistence_relationshipInfo;
	}

	public void _persistence_setRelationships(List rels) {
		this._persistence_relationshipInfo = rels;
	}

	public Link _persistence_getHref() {
		return this._persistence_href;
	}

	public void _persistence_setHref(Link href) {
		this._persistence_href = href;
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		// The unchecked cast lets any throwable, checked ones included, escape without a throws
		// clause. The method never returns, and its return type only lets callers write throw
		// rethrow(e).
		throw (T) t;
	}

	/**
	 * This and the other Java-transient fields are dropped on serialization and come back null or
	 * false.
	 */
	protected transient Object _persistence_primaryKey;

	protected transient CacheKey _persistence_cacheKey;

	/**
	 * Set by the persistence layer to track changes. While it is null, setters raise no events.
	 */
	protected transient PropertyChangeListener _persistence_listener;

	/**
	 * Not mapped and left out of XML binding, but not Java-transient, so it is serialized with the
	 * entity.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient Session _persistence_session;

	protected transient List _persistence_relationshipInfo;

	protected transient Link _persistence_href;
}
