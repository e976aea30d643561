package com.ca.usm.slaprocessor.dao;

import com.ca.share.eclipselink.base.util.UTCConverter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
@Table(name = "usm_request_sla_instance")
@Converter(name = "utcConverter", converterClass = UTCConverter.class)
public class SLAInstanceEntity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest
{

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "system-uuid")
	@Column(name = "sla_instance_id", nullable = false)
	private String sla_instance_id;

	@Column(name = "subscription_detail_id", nullable = false)
	private int subscription_detail_id;
	
	@Column(name = "request_id", nullable = false)
	private int request_id;
	
	/**
	 * 1 marks the instance active, 0 inactive, as set by setSLAActive and setSLAInActive.
	 */
	@Column(name = "is_sla_active", nullable = false)
	private int is_sla_active;

	/**
	 * Status code 0 to 6; the list is at setSLAStatusCreated.
	 */
	@Column(name = "sla_status", nullable = false)
	private int sla_status;
	
	@Column(name = "time_to_warn")
	private long time_to_warn;
	
	@Column(name = "time_to_violate")
	private long time_to_violate;
	
	@Column(name = "last_event_time")
	private long last_event_time;
	
	@Column(name = "next_event_time")
	private long next_event_time;
	
	@Column(name = "next_event_type")
	private int next_event_type;
	
	/**
	 * Each Timestamp column passes through utcConverter on read and on write.
	 */
	@Column(name = "created_time")
	@Convert("utcConverter")
	private Timestamp created_time;
	
	@Column(name = "warned_time")
	@Convert("utcConverter")
	private Timestamp warned_time;
	
	@Column(name = "violated_time")
	@Convert("utcConverter")
	private Timestamp violated_time;
	
	@Column(name = "completed_time")
	@Convert("utcConverter")
	private Timestamp completed_time;
	
	@Column(name = "paused_time")
	@Convert("utcConverter")
	private Timestamp paused_time;
	
	@Column(name = "resumed_time")
	@Convert("utcConverter")
	private Timestamp resumed_time;
	
	@Column(name = "canceled_time")
	@Convert("utcConverter")
	private Timestamp canceled_time;
	
	//Field Association
	@ManyToOne(targetEntity=SLADefinitionEntity.class, fetch=FetchType.EAGER)
	@JoinColumn(name = "offering_sla_def_id", nullable = false)
	protected SLADefinitionEntity slaDefinition;

	/**
	 * These transient fields hold per-session tracking state and are dropped by Java
	 * serialization. The fetch group is kept by serialization but left out of the table and the
	 * XML binding.
	 */
	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	protected transient PropertyChangeListener _persistence_listener;
	@Transient
	@XmlTransient
	protected FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient Session _persistence_session;
	protected transient List _persistence_relationshipInfo;
	protected transient Link _persistence_href;
	
	public SLADefinitionEntity getSlaDefinition() {
		return _persistence_get_slaDefinition();
	}

	public void setSlaDefinition(SLADefinitionEntity slaDefinition) {
		this._persistence_set_slaDefinition(slaDefinition);
	}
	
	public void setSubscriptionId(int subId){
		this._persistence_set_subscription_detail_id(subId);
	}
	
	public int getSubscriptionId(){
		return _persistence_get_subscription_detail_id();
	}
	
	public void setRequestId(int request_id){
		this._persistence_set_request_id(request_id);
	}
	
	public int getRequestId(){
		return _persistence_get_request_id();
	}
	
	public void setSLAActive(){
		this._persistence_set_is_sla_active(1);
	}
	
	public void setSLAInActive(){
		this._persistence_set_is_sla_active(0);
	}
	
	/**
	 * Returns the raw flag, 1 after setSLAActive and 0 after setSLAInActive.
	 */
	public int getSLAActiveInAcitve(){
		return _persistence_get_is_sla_active();
	}
	
	/**
	 * Status codes are 0 created, 1 warned, 2 violated, 3 completed, 4 paused, 5 resumed and 6
	 * canceled, matching toString. Only violated, completed and paused also clear the active flag,
	 * and no status setter sets it back to 1.
	 */
	public void setSLAStatusCreated(Date CreatedTime){
		this.setSlaStatus(0);
		this.setCreatedTime(CreatedTime);
	}
	
	public void setSLAStatusWarned(Date WarnedTime){
		this.setSlaStatus(1);
		this.setWarnedTime(WarnedTime);
	}
	public void setSLAStatusViolated(Date VioaltedTime){
		this.setSlaStatus(2);
		this.setViolatedTime(VioaltedTime);
		setSLAInActive();
	}
	public void setSLAStatusCompleted(Date CompletedTime){
		this.setSlaStatus(3);
		this.setCompletedTime(CompletedTime);
		setSLAInActive();
	}
	public void setSlaStatusPaused(Date PausedTime){
		this.setSlaStatus(4);
		this.setPausedTime(PausedTime);
		setSLAInActive();
	}
	/**
	 * Leaves is_sla_active unchanged, so a paused instance stays inactive until setSLAActive is
	 * called.
	 */
	public void setSlaStatusResumed(Date ResumedTime){
		this.setSlaStatus(5);
		this.setResumedTime(ResumedTime);
	}
	/**
	 * Leaves the active flag as it was.
	 */
	public void setSlaStatusCanceled(Date CanceledTime){
		this.setSlaStatus(6);
		this.setCanceledTime(CanceledTime);
	}
	
	public void setTimeToWarn(long ttWarn){
		this._persistence_set_time_to_warn(ttWarn);
	}
	
	public long getTimeToWarn(){
		return _persistence_get_time_to_warn();
	}
	
	public void setTimeToViolate(long ttVoilate){
		this._persistence_set_time_to_violate(ttVoilate);
	}
	
	public long getTimeToViolate(){
		return _persistence_get_time_to_violate();
	}
	
	public void setLastEventTime(long lastEventTime){
		this._persistence_set_last_event_time(lastEventTime);
	}
	
	public long getLastEventTime(){
		return _persistence_get_last_event_time();
	}
	
	/**
	 * The Long is unboxed on the call, so null throws NullPointerException.
	 */
	public void setNextEventTime(Long nextEventTime){
		this._persistence_set_next_event_time(nextEventTime);
	}
	
	public long getNextEventTime(){
		return _persistence_get_next_event_time();
	}
	
	public void setNextEventType(int _next_event_type){
		this._persistence_set_next_event_type(_next_event_type);
	}
	
	public int getNextEventType(){
		return _persistence_get_next_event_type();
	}
	
	public void setSLAInstanceID(String slaInstanceId){
		this._persistence_set_sla_instance_id(slaInstanceId);
	}
	
	public String getSLAInstanceID(){
		return _persistence_get_sla_instance_id();
	}
	
    /**
     * Gives the same result as getSlaDefinition.
     */
    public SLADefinitionEntity getSLADefinition(){
    	return _persistence_get_slaDefinition();
    }
    
    /**
     * Copies the milliseconds into a new Timestamp, so later changes to the caller's Date do not
     * reach the entity. Nanos below a millisecond in a Timestamp argument are lost. A null Date
     * throws NullPointerException, and each status setter passes its argument straight to one of
     * these private setters.
     */
    private void setCreatedTime(Date created_time) {
		_persistence_set_created_time(new Timestamp(created_time.getTime()));
	}

	/**
	 * Returns the stored Timestamp, or null while unset. Declared to throw Exception, so callers
	 * must catch it, as toString does.
	 */
	public Date getCreatedTime() throws Exception {
		return _persistence_get_created_time();
	}

	private void setWarnedTime(Date warned_time) {
		_persistence_set_warned_time(new Timestamp(warned_time.getTime()));
	}

	public Date getWarnedTime() throws Exception {
		return _persistence_get_warned_time();
	}
	
	private void setViolatedTime(Date violated_time) {
		_persistence_set_violated_time(new Timestamp(violated_time.getTime()));
	}

	public Date getViolatedTime() throws Exception {
		return _persistence_get_violated_time();
	}
	
	private void setCompletedTime(Date completed_time) {
		_persistence_set_completed_time(new Timestamp(completed_time.getTime()));
	}

	public Date getCompletedTime() throws Exception {
		return _persistence_get_completed_time();
	}
	
	private void setPausedTime(Date paused_time) {
		_persistence_set_paused_time(new Timestamp(paused_time.getTime()));
	}

	public Date getPausedTime() throws Exception {
		return _persistence_get_paused_time();
	}
	
	private void setResumedTime(Date resumed_time) {
		_persistence_set_resumed_time(new Timestamp(resumed_time.getTime()));
	}

	public Date getResumedTime() throws Exception {
		return _persistence_get_resumed_time();
	}
	
	private void setCanceledTime(Date canceled_time) {
		_persistence_set_canceled_time(new Timestamp(canceled_time.getTime()));
	}

	public Date getCanceledTime() throws Exception {
		return _persistence_get_canceled_time();
	}
	
	private void setSlaStatus(int _sla_status){
		this._persistence_set_sla_status(_sla_status);
	}
	
	public int getSlaStatus(){
		return _persistence_get_sla_status();
	}
	
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("SLA Instance Id:"+ this.getSLAInstanceID()+",");
		buf.append("Last Event Time:"+ this.getLastEventTime()+" ms,");
		buf.append("Next Event Time:"+ this.getNextEventTime()+" ms,");
		buf.append("Request Id:"+ this.getRequestId()+",");
		// Only the inactive state is printed; an active instance adds nothing here.
		if(this.getSLAActiveInAcitve() == 0)
			buf.append("Inactive"+":"+"Inactive"+ ",");
		// Codes 0 to 6 match the status setters; any other value prints no status.
		switch(this.getSlaStatus()){
			case 0:	buf.append("SLA Status" +":"+ "Created"+ ",");
					break;
			case 1:	buf.append("SLA Status" +":"+ "Warned"+ ",");
					break;
			case 2:	buf.append("SLA Status" +":"+ "Violated"+ ",");
					break;
			case 3:	buf.append("SLA Status" +":"+ "Completed"+ ",");
					break;
			case 4:	buf.append("SLA Status" +":"+ "Paused"+ ",");
					break;
			case 5:	buf.append("SLA Status" +":"+ "Resumed"+ ",");
					break;
			case 6:	buf.append("SLA Status"	+":"+ "Canceled"+ ",");
					break;
			
		}
		
		buf.append("Subscription Id"+":"+ this.getSubscriptionId()+",");
		buf.append("Time To Violate"+":"+ this.getTimeToViolate()+" ms,");
		buf.append("Time To Warn"+":"+ this.getTimeToWarn()+" ms,");
		
		// Built on each call because SimpleDateFormat is not thread-safe. It formats in the JVM
		// default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		// An unset time is null, and format then throws NullPointerException. The empty catch
		// drops only that entry and keeps the rest.
		try {
			buf.append("Cancelled Time"+":"+ formatter.format(this.getCanceledTime())+",");
		} catch (Exception e) {}
		try {
			buf.append("Completed Time"+":"+ formatter.format(this.getCompletedTime())+",");
		} catch (Exception e) {}
		try {
			buf.append("Created Time"+":"+ formatter.format(this.getCreatedTime())+",");
		} catch (Exception e) {}
		try {
			buf.append("Paused Time"+":"+ formatter.format(this.getPausedTime())+",");
		} catch (Exception e) {}
		try {
			buf.append("Resumed Time"+":"+ formatter.format(this.getResumedTime())+",");
		} catch (Exception e) {}
		try {
			buf.append("Violated Time"+":"+ formatter.format(this.getViolatedTime())+",");
		} catch (Exception e) {}
		try {
			// Last entry, so it has no trailing comma.
			buf.append("Warned Time"+":"+ formatter.format(this.getWarnedTime()));
		} catch (Exception e) {}
		
		
		return buf.toString();
	}
		

    //These methods are generated by weaving.

    public Object _persistence_post_clone() {
        // Clears the listener, fetch group, session and key so the copy shares no tracking with
        // its source. The cache key, href and relationship list are left as copied.
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_shallow_clone() {
        try {
            // The class implements Cloneable, so Object.clone copies every field shallowly. Any
            // throwable still leaves unwrapped through rethrow.
            return super.clone();
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        _persistence_primaryKey = id;
    }

    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey cacheKey) {
        _persistence_cacheKey = cacheKey;
    }

    /**
     * Returns an empty instance; the original is not read.
     */
    public Object _persistence_new(PersistenceObject original) {
        return new SLAInstanceEntity();
    }

    /**
     * Names are matched with ==, by reference, so the argument must be the same interned string as
     * these literals. An equal string built at runtime finds nothing. Primitive fields come back
     * boxed, and an unknown name returns null.
     */
    public Object _persistence_get(String attribute) {
        if (attribute == "created_time") {
            return created_time;
        }
        if (attribute == "next_event_time") {
            return next_event_time;
        }
        if (attribute == "violated_time") {
            return violated_time;
        }
        if (attribute == "canceled_time") {
            return canceled_time;
        }
        if (attribute == "last_event_time") {
            return last_event_time;
        }
        if (attribute == "paused_time") {
            return paused_time;
        }
        if (attribute == "is_sla_active") {
            return is_sla_active;
        }
        if (attribute == "sla_status") {
            return sla_status;
        }
        if (attribute == "sla_instance_id") {
            return sla_instance_id;
        }
        if (attribute == "slaDefinition") {
            return slaDefinition;
        }
        if (attribute == "subscription_detail_id") {
            return subscription_detail_id;
        }
        if (attribute == "warned_time") {
            return warned_time;
        }
        if (attribute == "time_to_violate") {
            return time_to_violate;
        }
        if (attribute == "resumed_time") {
            return resumed_time;
        }
        if (attribute == "completed_time") {
            return completed_time;
        }
        if (attribute == "time_to_warn") {
            return time_to_warn;
        }
        if (attribute == "next_event_type") {
            return next_event_type;
        }
        if (attribute == "request_id") {
            return request_id;
        }
        return null;
    }

    /**
     * Names are matched by reference, as in _persistence_get. A value of the wrong type throws
     * ClassCastException. A null for an int or long field throws NullPointerException on unboxing.
     * An unknown name is ignored without error.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "created_time") {
            created_time = (Timestamp)value;
            return;
        }
        if (attribute == "next_event_time") {
            next_event_time = (Long)value;
            return;
        }
        if (attribute == "violated_time") {
            violated_time = (Timestamp)value;
            return;
        }
        if (attribute == "canceled_time") {
            canceled_time = (Timestamp)value;
            return;
        }
        if (attribute == "last_event_time") {
            last_event_time = (Long)value;
            return;
        }
        if (attribute == "paused_time") {
            paused_time = (Timestamp)value;
            return;
        }
        if (attribute == "is_sla_active") {
            is_sla_active = (Integer)value;
            return;
        }
        if (attribute == "sla_status") {
            sla_status = (Integer)value;
            return;
        }
        if (attribute == "sla_instance_id") {
            sla_instance_id = (String)value;
            return;
        }
        if (attribute == "slaDefinition") {
            slaDefinition = (SLADefinitionEntity)value;
            return;
        }
        if (attribute == "subscription_detail_id") {
            subscription_detail_id = (Integer)value;
            return;
        }
        if (attribute == "warned_time") {
            warned_time = (Timestamp)value;
            return;
        }
        if (attribute == "time_to_violate") {
            time_to_violate = (Long)value;
            return;
        }
        if (attribute == "resumed_time") {
            resumed_time = (Timestamp)value;
            return;
        }
        if (attribute == "completed_time") {
            completed_time = (Timestamp)value;
            return;
        }
        if (attribute == "time_to_warn") {
            time_to_warn = (Long)value;
            return;
        }
        if (attribute == "next_event_type") {
            next_event_type = (Integer)value;
            return;
        }
        if (attribute == "request_id") {
            request_id = (Integer)value;
            return;
        }
    }

    public Timestamp _persistence_get_created_time() {
        _persistence_checkFetched("created_time");
        return created_time;
    }

    public void _persistence_set_created_time(Timestamp value) {
        _persistence_checkFetchedForSet("created_time");
        _persistence_propertyChange("created_time", this.created_time, value);
        this.created_time = value;
    }

    public long _persistence_get_next_event_time() {
        _persistence_checkFetched("next_event_time");
        return next_event_time;
    }

    public void _persistence_set_next_event_time(long value) {
        _persistence_checkFetchedForSet("next_event_time");
        _persistence_propertyChange("next_event_time", new Long(this.next_event_time), new Long(value));
        this.next_event_time = value;
    }

    public Timestamp _persistence_get_violated_time() {
        _persistence_checkFetched("violated_time");
        return violated_time;
    }

    public void _persistence_set_violated_time(Timestamp value) {
        _persistence_checkFetchedForSet("violated_time");
        _persistence_propertyChange("violated_time", this.violated_time, value);
        this.violated_time = value;
    }

    public Timestamp _persistence_get_canceled_time() {
        _persistence_checkFetched("canceled_time");
        return canceled_time;
    }

    public void _persistence_set_canceled_time(Timestamp value) {
        _persistence_checkFetchedForSet("canceled_time");
        _persistence_propertyChange("canceled_time", this.canceled_time, value);
        this.canceled_time = value;
    }

    public long _persistence_get_last_event_time() {
        _persistence_checkFetched("last_event_time");
        return last_event_time;
    }

    public void _persistence_set_last_event_time(long value) {
        _persistence_checkFetchedForSet("last_event_time");
        _persistence_propertyChange("last_event_time", new Long(this.last_event_time), new Long(value));
        this.last_event_time = value;
    }

    public Timestamp _persistence_get_paused_time() {
        _persistence_checkFetched("paused_time");
        return paused_time;
    }

    public void _persistence_set_paused_time(Timestamp value) {
        _persistence_checkFetchedForSet("paused_time");
        _persistence_propertyChange("paused_time", this.paused_time, value);
        this.paused_time = value;
    }

    public int _persistence_get_is_sla_active() {
        _persistence_checkFetched("is_sla_active");
        return is_sla_active;
    }

    public void _persistence_set_is_sla_active(int value) {
        _persistence_checkFetchedForSet("is_sla_active");
        _persistence_propertyChange("is_sla_active", new Integer(this.is_sla_active), new Integer(value));
        this.is_sla_active = value;
    }

    public int _persistence_get_sla_status() {
        _persistence_checkFetched("sla_status");
        return sla_status;
    }

    public void _persistence_set_sla_status(int value) {
        _persistence_checkFetchedForSet("sla_status");
        _persistence_propertyChange("sla_status", new Integer(this.sla_status), new Integer(value));
        this.sla_status = value;
    }

    public String _persistence_get_sla_instance_id() {
        _persistence_checkFetched("sla_instance_id");
        return sla_instance_id;
    }

    public void _persistence_set_sla_instance_id(String value) {
        _persistence_checkFetchedForSet("sla_instance_id");
        _persistence_propertyChange("sla_instance_id", this.sla_instance_id, value);
        this.sla_instance_id = value;
    }

    public SLADefinitionEntity _persistence_get_slaDefinition() {
        _persistence_checkFetched("slaDefinition");
        return slaDefinition;
    }

    public void _persistence_set_slaDefinition(SLADefinitionEntity value) {
        _persistence_checkFetchedForSet("slaDefinition");
        _persistence_propertyChange("slaDefinition", this.slaDefinition, value);
        this.slaDefinition = value;
    }

    public int _persistence_get_subscription_detail_id() {
        _persistence_checkFetched("subscription_detail_id");
        return subscription_detail_id;
    }

    public void _persistence_set_subscription_detail_id(int value) {
        _persistence_checkFetchedForSet("subscription_detail_id");
        _persistence_propertyChange("subscription_detail_id", new Integer(this.subscription_detail_id), new Integer(value));
        this.subscription_detail_id = value;
    }

    public Timestamp _persistence_get_warned_time() {
        _persistence_checkFetched("warned_time");
        return warned_time;
    }

    public void _persistence_set_warned_time(Timestamp value) {
        _persistence_checkFetchedForSet("warned_time");
        _persistence_propertyChange("warned_time", this.warned_time, value);
        this.warned_time = value;
    }

    public long _persistence_get_time_to_violate() {
        _persistence_checkFetched("time_to_violate");
        return time_to_violate;
    }

    public void _persistence_set_time_to_violate(long value) {
        _persistence_checkFetchedForSet("time_to_violate");
        _persistence_propertyChange("time_to_violate", new Long(this.time_to_violate), new Long(value));
        this.time_to_violate = value;
    }

    public Timestamp _persistence_get_resumed_time() {
        _persistence_checkFetched("resumed_time");
        return resumed_time;
    }

    public void _persistence_set_resumed_time(Timestamp value) {
        _persistence_checkFetchedForSet("resumed_time");
        _persistence_propertyChange("resumed_time", this.resumed_time, value);
        this.resumed_time = value;
    }

    public Timestamp _persistence_get_completed_time() {
        _persistence_checkFetched("completed_time");
        return completed_time;
    }

    public void _persistence_set_completed_time(Timestamp value) {
        _persistence_checkFetchedForSet("completed_time");
        _persistence_propertyChange("completed_time", this.completed_time, value);
        this.completed_time = value;
    }

    public long _persistence_get_time_to_warn() {
        _persistence_checkFetched("time_to_warn");
        return time_to_warn;
    }

    public void _persistence_set_time_to_warn(long value) {
        _persistence_checkFetchedForSet("time_to_warn");
        _persistence_propertyChange("time_to_warn", new Long(this.time_to_warn), new Long(value));
        this.time_to_warn = value;
    }

    public int _persistence_get_next_event_type() {
        _persistence_checkFetched("next_event_type");
        return next_event_type;
    }

    public void _persistence_set_next_event_type(int value) {
        _persistence_checkFetchedForSet("next_event_type");
        _persistence_propertyChange("next_event_type", new Integer(this.next_event_type), new Integer(value));
        this.next_event_type = value;
    }

    public int _persistence_get_request_id() {
        _persistence_checkFetched("request_id");
        return request_id;
    }

    public void _persistence_set_request_id(int value) {
        _persistence_checkFetchedForSet("request_id");
        _persistence_propertyChange("request_id", new Integer(this.request_id), new Integer(value));
        this.request_id = value;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * Change events go out only while a listener is attached and the two values differ by
     * reference. The primitive setters box into new Long or Integer objects, so they always fire,
     * even when the number is unchanged. For Timestamp, String and the definition, passing the
     * same instance fires nothing, while an equal but separate instance still fires.
     */
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if (_persistence_listener != null) {
            if (oldValue != newValue) {
                _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
            }
        }
    }

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup() {
    }

    public boolean _persistence_isAttributeFetched(String attribute) {
        // A null fetch group means the object is fully loaded, so every attribute counts as
        // fetched.
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    /**
     * Runs before every read so that an attribute left out of a partial fetch is loaded first.
     */
    public void _persistence_checkFetched(String attribute) {
        if (! _persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * The write-side counterpart, run before each setter assigns its field.
     */
    public void _persistence_checkFetchedForSet(String attribute) {
        if (! _persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationships) {
        _persistence_relationshipInfo = relationships;
    }

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link href) {
        _persistence_href = href;
    }

    // Rethrows any throwable without declaring it (sneaky throw).
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call, so a checked exception passes through
        // undeclared and unwrapped. The return type only exists so callers can write throw
        // rethrow(...).
        throw (T) thrown;
    }

}
