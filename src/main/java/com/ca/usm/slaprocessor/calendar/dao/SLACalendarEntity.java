package com.ca.usm.slaprocessor.calendar.dao;

import com.ca.share.eclipselink.base.util.UTCConverter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;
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

@Entity
@Table(name = "usm_sla_calendar")
@Converter( 
		name="utcConverter", 
		converterClass=UTCConverter.class 
		)
public class SLACalendarEntity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The key is produced by the named generator when the row is persisted, so getId() returns
	 * null before then.
	 */
	@Id
	@GeneratedValue(generator = "system-uuid")
	@Column(name = "calendar_id", nullable = false)
	private String id;
	
	/**
	 * The field name differs from its column; the public accessors use "Domain".
	 */
	@Column(name = "domain")
	private String tenantId;
	
	@Column(name = "calendar_type", nullable = false)
	private int calendarType;
	
	@Column(name = "calendar_name", nullable = false)
	private String calendarName;
	
	@Column(name = "calendar_desc")
	private String calendarDesc;	
	
	/**
	 * Both timestamps pass through utcConverter on every read and write.
	 */
	@Column(name = "created_date")
	@Convert("utcConverter")
	private Timestamp created_date;
	
	@Column(name = "last_modified_date")
	@Convert("utcConverter")
	private Timestamp last_modified_date;

	/**
	 * Links load lazily on first access. Only merge and persist cascade, so removing a calendar
	 * does not remove its links.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "calendar", cascade = { CascadeType.MERGE, CascadeType.PERSIST })
	Collection<SLALinkCalendarEventEntity> childLinks;
	
	@OneToMany(mappedBy = "calendarEventGroup", fetch = FetchType.LAZY, cascade = { CascadeType.MERGE, CascadeType.PERSIST })
	Collection<SLACalendarEventGroupEntity> eventGroupLinks;
	
	/**
	 * Each public accessor goes through the fetch and change-tracking helpers instead of the
	 * field.
	 */
	public String getId() {
		return _persistence_get_id();
	}
	
	public String getDomain() { 
		return _persistence_get_tenantId(); 
	}
	
	public void setDomain(String iDomain) { 
		_persistence_set_tenantId(iDomain);
	}
	
	public int getCalendarType() {
		return _persistence_get_calendarType();
	}
	
	public void setCalendarType(int iCalendarType) {
		_persistence_set_calendarType(iCalendarType);
	}
	
	public String getCalendarName() {
		return _persistence_get_calendarName();
	}
	
	public void setCalendarName(String iName) {
		_persistence_set_calendarName(iName);
	}
	
	public String getCalendarDesc() {
		return _persistence_get_calendarDesc();
	}
	
	public void setCalendarDesc(String iDesc) {
		_persistence_set_calendarDesc(iDesc);
	}
	
	/**
	 * Private, so the creation date is set only by the constructor.
	 */
	private void setCreatedDate(Date d) {
		// A null date throws NullPointerException. The Timestamp is a new object, so later changes
		// to d do not reach the field.
		_persistence_set_created_date(new Timestamp(d.getTime()));
	}
	
	public Date getCreatedDate() throws Exception {
		return _persistence_get_created_date();
	}
	
	public void setLastModifiedDate(Date d) {
		_persistence_set_last_modified_date(new Timestamp(d.getTime()));
	}
	
	public Date getLastModifiedDate() throws Exception {
		return _persistence_get_last_modified_date();
	}
	
	public SLACalendarEntity() {
	}
	
	public SLACalendarEntity(String iName,
						   String iDesc,
						   Integer iType,
						   String iDomain) {
		// A Date is an instant, so the GMT zone has no effect on getTime(). Both timestamps get
		// this one value, making created equal to last-modified on a new object.
		Date d = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
		// Fields are assigned directly, so no change events fire for them.
		this.calendarName = iName;
		this.calendarDesc = iDesc;
		// A null iType throws NullPointerException on unboxing.
		this.calendarType = iType;
		this.tenantId = iDomain;
		setCreatedDate(d);
		setLastModifiedDate(d);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Type code 1 prints "Calendar", 2 prints "Business Hour", and any other value prints
		// "Event Group".
		sb.append("Name = '" + _persistence_get_calendarName()
				  + "', Desc = '" + _persistence_get_calendarDesc()
				  + "', type = " + (_persistence_get_calendarType() == 1 ? "Calendar" :
					  	_persistence_get_calendarType() == 2 ? "Business Hour" : "Event Group") + "', Domain = '" + _persistence_get_tenantId() + "'");
		
		return sb.toString();
	}
	
	public HashMap<String, String> toHashmap() {
		HashMap<String, String> hMap = new HashMap<String, String>();
		hMap.put("", "usm_sla_calendar");
		hMap.put("calendar_name", this.getCalendarName());
		hMap.put("calendar_desc", this.getCalendarDesc());
		// The type is stored as decimal text, for example 2 becomes "2". Null fields become null
		// map values.
		hMap.put("calendar_type", Integer.toString(this.getCalendarType()));
		hMap.put("calendar_id", this.getId());
		hMap.put("domain", this.getDomain());
		return hMap;
	}
	
	/**
	 * INTERNAL:
	 */
	public Object _persistence_post_clone() {
		// Clears the listener, fetch group, session and primary key so the clone shares no
		// tracking state with its source. The cache key is left as it is.
		this._persistence_listener = null;
		this._persistence_fetchGroup = null;
		this._persistence_session = null;
		this._persistence_primaryKey = null;
		return this;
	}

    /**
     * INTERNAL:
     */	
	public Object _persistence_shallow_clone() {
		try {
			// The copy is shallow, so both link collections are shared with the source. The class
			// is Cloneable, and the checked exception is rethrown unchecked.
			return super.clone();
		} catch (CloneNotSupportedException exception) {
			throw sneakyThrow(exception);
		}
	}

	/**
	 * Transient, so it is dropped on serialization and must be set again afterwards.
	 */
	protected transient Object _persistence_primaryKey;
					
	public Object _persistence_getId() {
		return _persistence_primaryKey;
	}
			
	public void _persistence_setId(Object id) {
		_persistence_primaryKey = id;
	}

	protected transient CacheKey _persistence_cacheKey;

	/**
     * INTERNAL:
     * Return the cache key used to cache the object. 
     */
	public CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}
					
	/**
     * INTERNAL:
     * Set the cache key used to cache the object. 
     */
	public void _persistence_setCacheKey(CacheKey key) {
		_persistence_cacheKey = key;
	}

	/**
     * INTERNAL:
     * Create a new instance of this class.  
     */
	public Object _persistence_new(PersistenceObject original) {
		// The original is ignored; the result is a blank instance.
		return new SLACalendarEntity();
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public Object _persistence_get(String attribute) {
		// Names are compared by reference, so the caller must pass the same interned String, such
		// as a literal; an equal string built at run time falls through. Unknown names return
		// null.
		if (attribute == "calendarName") {
			return calendarName;
		}
		if (attribute == "eventGroupLinks") {
			return eventGroupLinks;
		}
		if (attribute == "calendarType") {
			return calendarType;
		}
		if (attribute == "tenantId") {
			return tenantId;
		}
		if (attribute == "childLinks") {
			return childLinks;
		}
		if (attribute == "last_modified_date") {
			return last_modified_date;
		}
		if (attribute == "id") {
			return id;
		}
		if (attribute == "created_date") {
			return created_date;
		}
		if (attribute == "calendarDesc") {
			return calendarDesc;
		}
		return null;
		
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set(String attribute, Object value) {
		// Names are matched by reference, as in _persistence_get, and an unknown name is ignored.
		// A null or non-Integer value for calendarType throws on the cast or unboxing.
		if (attribute == "calendarName") {
			calendarName = (String)value;
			return;
		}
		if (attribute == "eventGroupLinks") {
			eventGroupLinks = (Collection)value;
			return;
		}
		if (attribute == "calendarType") {
			calendarType = (Integer)value;
			return;
		}
		if (attribute == "tenantId") {
			tenantId = (String)value;
			return;
		}
		if (attribute == "childLinks") {
			childLinks = (Collection)value;
			return;
		}
		if (attribute == "last_modified_date") {
			last_modified_date = (Timestamp)value;
			return;
		}
		if (attribute == "id") {
			id = (String)value;
			return;
		}
		if (attribute == "created_date") {
			created_date = (Timestamp)value;
			return;
		}
		if (attribute == "calendarDesc") {
			calendarDesc = (String)value;
			return;
		}
		
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public String _persistence_get_calendarName() {
		_persistence_checkFetched("calendarName");
		return this.calendarName;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_calendarName(String calendarName) {
		_persistence_checkFetchedForSet("calendarName");
		_persistence_propertyChange("calendarName", this.calendarName, calendarName);
		this.calendarName = calendarName;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public Collection _persistence_get_eventGroupLinks() {
		_persistence_checkFetched("eventGroupLinks");
		return this.eventGroupLinks;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_eventGroupLinks(Collection eventGroupLinks) {
		_persistence_checkFetchedForSet("eventGroupLinks");
		_persistence_propertyChange("eventGroupLinks", this.eventGroupLinks, eventGroupLinks);
		this.eventGroupLinks = eventGroupLinks;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public int _persistence_get_calendarType() {
		_persistence_checkFetched("calendarType");
		return this.calendarType;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_calendarType(int calendarType) {
		_persistence_checkFetchedForSet("calendarType");
		// Boxing into two fresh Integer objects makes them distinct references, so an event fires
		// even when the type is unchanged.
		_persistence_propertyChange("calendarType", new Integer(this.calendarType), new Integer(calendarType));
		this.calendarType = calendarType;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public String _persistence_get_tenantId() {
		_persistence_checkFetched("tenantId");
		return this.tenantId;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_tenantId(String tenantId) {
		_persistence_checkFetchedForSet("tenantId");
		_persistence_propertyChange("tenantId", this.tenantId, tenantId);
		this.tenantId = tenantId;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public Collection _persistence_get_childLinks() {
		_persistence_checkFetched("childLinks");
		return this.childLinks;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_childLinks(Collection childLinks) {
		_persistence_checkFetchedForSet("childLinks");
		_persistence_propertyChange("childLinks", this.childLinks, childLinks);
		this.childLinks = childLinks;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public Timestamp _persistence_get_last_modified_date() {
		_persistence_checkFetched("last_modified_date");
		return this.last_modified_date;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_last_modified_date(Timestamp last_modified_date) {
		_persistence_checkFetchedForSet("last_modified_date");
		_persistence_propertyChange("last_modified_date", this.last_modified_date, last_modified_date);
		this.last_modified_date = last_modified_date;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public String _persistence_get_id() {
		_persistence_checkFetched("id");
		return this.id;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_id(String id) {
		_persistence_checkFetchedForSet("id");
		_persistence_propertyChange("id", this.id, id);
		this.id = id;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public Timestamp _persistence_get_created_date() {
		_persistence_checkFetched("created_date");
		return this.created_date;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_created_date(Timestamp created_date) {
		_persistence_checkFetchedForSet("created_date");
		_persistence_propertyChange("created_date", this.created_date, created_date);
		this.created_date = created_date;
	}

	/**
     * INTERNAL:
     * Get the named field's value. 
     */
	public String _persistence_get_calendarDesc() {
		_persistence_checkFetched("calendarDesc");
		return this.calendarDesc;
	}

	/**
     * INTERNAL:
     * Set the named field's value. 
     */
	public void _persistence_set_calendarDesc(String calendarDesc) {
		_persistence_checkFetchedForSet("calendarDesc");
		_persistence_propertyChange("calendarDesc", this.calendarDesc, calendarDesc);
		this.calendarDesc = calendarDesc;
	}

	
	protected transient PropertyChangeListener _persistence_listener;
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	
	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	
	public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue){
		// Fires only with a listener attached and when old and new are different references. Two
		// distinct but equal objects still fire; the same reference, including null to null, does
		// not.
		if (_persistence_listener != null && oldValue != newValue){
			_persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
		}
	}

	/**
	 * The fetch group attribute is used to store the fetch group.
	 */
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;

	protected transient Session _persistence_session;

	public Session _persistence_getSession(){
		return _persistence_session;
	}
	
	public void _persistence_setSession(Session  session){
		_persistence_session = session;
	}
	
	public FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup) { 
		_persistence_fetchGroup = fetchGroup;
	}

	protected transient boolean _persistence_shouldRefreshFetchGroup;
	public boolean _persistence_shouldRefreshFetchGroup() { 
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}
		
	/**
	 * Intentionally does nothing; there is no state to reset.
	 */
	public void _persistence_resetFetchGroup() {
	}
	
	public boolean _persistence_isAttributeFetched(String attribute) {
		// A null fetch group means the whole object was loaded, so every attribute counts as
		// fetched.
		return (_persistence_fetchGroup == null) || _persistence_fetchGroup.containsAttributeInternal(attribute);
	}

	/**
	 * On a partially fetched instance, the entity manager handles the missing attribute before the
	 * field is read.
	 */
	public void _persistence_checkFetched(String attribute) {
		if (! _persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttribute(this, attribute);
		}
	}

	/**
	 * Same check before a write, so a setter never overwrites a field that was never loaded.
	 */
	public void _persistence_checkFetchedForSet(String attribute) {
		if (! _persistence_isAttributeFetched(attribute)) {
			EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
		}
	}

	/**
	 * List of relationship names.
	 */
	protected transient java.util.List _persistence_relationshipInfo;
	
	public java.util.List _persistence_getRelationships() {
		return _persistence_relationshipInfo;
	}
	
	public void _persistence_setRelationships(java.util.List relationhipInfo) {
		_persistence_relationshipInfo = relationhipInfo;
	}

	/**
     * Href link object
     */
	protected transient Link _persistence_href;
	
	public Link _persistence_getHref() {
		return _persistence_href;
	}
	
	public void _persistence_setHref(Link href) {
		_persistence_href = href;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at run time, so the original throwable propagates unchanged. The
		// return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
	
} // end class SLACalendarEntity
