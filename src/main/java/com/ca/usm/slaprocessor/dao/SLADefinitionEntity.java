package com.ca.usm.slaprocessor.dao;

import com.ca.share.eclipselink.base.util.UTCConverter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Persistent SLA definition for one offering item, stored in usm_offering_sla. All public
 * accessors route through the _persistence_ methods, so fetch-group checks and change events
 * apply. Assigning the fields directly would bypass both.
 */
@Entity
@Table(name="usm_offering_sla")
@Converter(
        name="utcConverter",
        converterClass=UTCConverter.class 
)
public class SLADefinitionEntity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity,
		PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
		PersistenceWeavedChangeTracking, PersistenceWeavedRest {
	
	/**
	 * Keep this value stable while serialized instances may still be read back.
	 */
	private static final long serialVersionUID = 1L;
	
	@Id
	@Column(name="offering_sla_def_id", nullable=false,updatable=true)
	@GeneratedValue(generator="system-uuid")
	private String offering_sla_def_id; //primary
	
	
	/**
	 * A primitive int, so a new entity holds 0 until it is set. This column, not the offering
	 * relationship, is what gets written.
	 */
	@Column(name="offering_id", nullable=false)
    private int offering_id;
	

	@Column(name="sla_def_name")
	private String sla_def_name;

	@Column(name="item_id", nullable=false)
	private int item_id;
	
	
	
	@Column(name="start_status", nullable=false)
	private int start_status;
	
	
	@Column(name="end_status", nullable=false)
	private int end_status;
	
	/**
	 * Warning threshold in milliseconds; toString shows it in whole seconds.
	 */
	@Column(name="wrn_millis")
	private long wrn_millis;

	/**
	 * Violation threshold in milliseconds; toString shows it in whole seconds.
	 */
	@Column(name="vio_millis")
	private long vio_millis;

	/**
	 * Mapped to the is_option_decision_sla column; 1 is treated as critical in toString.
	 */
	@Column(name="is_option_decision_sla")
	private int isCriticalSLA;
	
	/**
	 * 1 means active, as toString reads it.
	 */
	@Column(name="is_active")
	private int isActiveSLA;
	
	@Column(name="sla_expectation_level")
	private int sla_expectation_level;
	
	
	/**
	 * Stored through the utcConverter declared on the class.
	 */
	@Column(name="created_date")
	@Convert("utcConverter") 
	private Timestamp created_date;
	
	@Column(name="last_modified_date")
	@Convert("utcConverter")
	private Timestamp last_modified_date;
	
	
	/* list of
	     other related Entities 
	 * 
	 * */
	@OneToOne(mappedBy = "definition", fetch=FetchType.LAZY)
	private SLALinkDefitionHistoryEntity linkSlaHistory;
	
	/**
	 * The foreign key column is written only through offering_id, because this join column is
	 * neither insertable nor updatable. Calling setOffering alone does not change the stored
	 * offering; set the offering id as well.
	 */
	@ManyToOne(targetEntity = OfferingEntity.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "offering_id", updatable = false, insertable = false)
	private OfferingEntity offering;
	
	/**
	 * The other side owns this relationship through slaDefinition. Unlike offering, it has no
	 * value holder here, so the getter returns the field as it stands after the fetch check.
	 */
	@OneToMany (mappedBy="slaDefinition",fetch=FetchType.LAZY)
	private Collection<SLAInstanceEntity> slaInstances;
	
	public SLADefinitionEntity () {
		
	}

	/**
	 * Leaves the id unset so that the system-uuid generator assigns it on persist.
	 */
	SLADefinitionEntity(int offeringId, int itemId, int startStatus, int endStatus, long warnTime
			, long violationTime, int keySla, int isActive, String slaName, int expLevel) {
	
		this.setOfferingId(offeringId);		
		this.setItemId(itemId);
		this.setStartStatus(startStatus);
		this.setEndStatus(endStatus);
		this.setWarningThreshhold(warnTime);
		this.setViolationThreshhold(violationTime);
		this.setIsCriticalSLA(keySla);
		this.setIsActiveSLA(isActive);
		this.setSlaDefName(slaName);
		this.setSLAExpectationLevel(expLevel);
		// The Date taken from the Calendar is an instant in epoch milliseconds, so the GMT zone
		// does not alter the stored value. Both timestamps are read from the same unchanged
		// Calendar, so on a new definition the created and last-modified times are equal.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		this.setCreatedTime(c.getTime());
		this.setLastModifiedDate(c.getTime());
		
	}
	
	/**
	 * Same as the other constructor, but takes the id from the caller instead of leaving it to the
	 * generator.
	 */
	SLADefinitionEntity(String DefId, int offeringId, int itemId, int startStatus, int endStatus, long warnTime
			, long violationTime, int keySla, int isActive, String slaName, int expLevel) {
	
		this.setOfferingId(offeringId);		
		this.setItemId(itemId);
		this.setStartStatus(startStatus);
		this.setEndStatus(endStatus);
		this.setWarningThreshhold(warnTime);
		this.setViolationThreshhold(violationTime);
		this.setIsCriticalSLA(keySla);
		this.setIsActiveSLA(isActive);
		this.setSlaDefName(slaName);
		this.setSLAExpectationLevel(expLevel);
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		this.setCreatedTime(c.getTime());
		this.setLastModifiedDate(c.getTime());
		// The id is assigned last. The setters before it do not depend on it.
		this.setOfferingSLADefId(DefId);
		
	}
	
	public SLALinkDefitionHistoryEntity getLinkSlaHistory() {
		return _persistence_get_linkSlaHistory();
	}

	public void setLinkSlaHistory(SLALinkDefitionHistoryEntity linkSlaHistory) {
		_persistence_set_linkSlaHistory(linkSlaHistory);
	}

	public void setOfferingId(int offeringId) {
		_persistence_set_offering_id(offeringId);
	}
	
	public int getOfferingId() {
		return _persistence_get_offering_id();
	}
	
	public void setItemId(int itemId) {
		_persistence_set_item_id(itemId);
	}
	
	public int getItemId() {
		return _persistence_get_item_id(); 
	}
	
	public void setStartStatus(int startStatus) {
		_persistence_set_start_status(startStatus);
	}
	
	public int getStartStatus() {
		return _persistence_get_start_status();
	}
	
	public void setEndStatus(int endStatus) {
		_persistence_set_end_status(endStatus);
	}
	
	public int getEndStatus() {
		return _persistence_get_end_status();
	}
	
	public void setWarningThreshhold(long warn_millis) {
		_persistence_set_wrn_millis(warn_millis);
	}
	
	public long getWarningThreshhold() {
		return _persistence_get_wrn_millis();
	}
	
	public void setViolationThreshhold(long vio_millis) {
		_persistence_set_vio_millis(vio_millis);
	}
	
	public long getViolationThreshhold() {
		return _persistence_get_vio_millis();
	}
	
	public void setIsCriticalSLA(int isCriticalSLA) {
		_persistence_set_isCriticalSLA(isCriticalSLA);
	}
	
	/**
	 * Returns the raw int; 1 marks a critical SLA.
	 */
	public int isCriticalSLA() {
		return _persistence_get_isCriticalSLA();
	}

	public void setIsActiveSLA(int isActiveSLA) {
		_persistence_set_isActiveSLA(isActiveSLA);
	}
	
	public int getIsActiveSLA() {
		return _persistence_get_isActiveSLA();
	}

	public void setOfferingSLADefId(String offering_sla_def_id) {
		_persistence_set_offering_sla_def_id(offering_sla_def_id);
	}
	
	public String getOfferingSLADefId() {
		return _persistence_get_offering_sla_def_id();
	}
	
	/**
	 * Goes through the fetch check only; no lazy holder wraps this collection.
	 */
	public Collection<SLAInstanceEntity> getInstances(){
		return _persistence_get_slaInstances();
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("SLADefinition : OfferingID: ["+ getOfferingId() +"], ");
		buf.append("ItemId: ["+ getItemId() +"], ");
		buf.append("StartStatus: ["+ getStartStatus() +"], ");
		buf.append("EndStatus: ["+ getEndStatus() +"], ");
		// Integer division drops the remainder; for example, 90500 ms is shown as 90 sec.
		buf.append("WarnThreshold: ["+ getWarningThreshhold() / 1000 +" sec], ");
		buf.append("ViolateThreshold: ["+ getViolationThreshhold() / 1000 +" sec], ");
		// Only 1 reads as Active; 0 or any other value reads as Inactive.
		buf.append("ActiveStatus: ["+ (getIsActiveSLA() == 1? "Active": "Inactive") +"], ");
		// Only 1 reads as Critical; any other value reads as NotCritical.
		buf.append("IsCriticalSLA: ["+ (isCriticalSLA() == 1? "Critical": "NotCritical") +"]");
		
		return buf.toString();
	}
	
	/*
	 *  hashmap builder
	 * 
	 *  */
	public HashMap<String, String> toHashmap() {
		// Values are strings. A definition without an id yet is stored with a null value, which
		// HashMap allows.
		HashMap<String, String> hMap = new HashMap<String, String>();
		
		hMap.put("", "usm_offering_sla");
		hMap.put("offering_sla_def_id",getOfferingSLADefId());
		hMap.put("offering_id", Integer.toString(getOfferingId()));
		hMap.put("item_id",Integer.toString(getItemId()));
		hMap.put("start_status", Integer.toString(getStartStatus()));
		hMap.put("end_status", Integer.toString(getEndStatus()));
		hMap.put("warn_millis",Long.toString(getWarningThreshhold()));
		hMap.put("vio_millis",Long.toString(getViolationThreshhold()));
		hMap.put("is_option_decision_sla",Integer.toString(isCriticalSLA()));
		hMap.put("is_active",Integer.toString(getIsActiveSLA()));
		
		return hMap;
	}

	public void setSlaDefName(String sla_def_name) {
		_persistence_set_sla_def_name(sla_def_name);
	}
	
	public String getSlaDefName() {
		return _persistence_get_sla_def_name();
	}
	
	public void setSLAExpectationLevel(int sla_expectation_level) {
		_persistence_set_sla_expectation_level(sla_expectation_level);
	}
	
	public int getSLAExpectationLevel() {
		return _persistence_get_sla_expectation_level();
	}

	/**
	 * A null date throws NullPointerException. The value is copied into a new Timestamp, so later
	 * changes to the caller's Date do not reach the entity.
	 */
	public void setCreatedTime(Date createdDate) {
		_persistence_set_created_date(new Timestamp(createdDate.getTime()));
	}
	
	/**
	 * Returns the stored Timestamp itself as a Date.
	 */
	public Date getCreatedTime() {
		return _persistence_get_created_date();
	}
	
	/**
	 * A null date throws NullPointerException. The stored Timestamp is a new object built from the
	 * same milliseconds.
	 */
	public void setLastModifiedDate (Date last_modified_date) {
		_persistence_set_last_modified_date(new Timestamp(last_modified_date.getTime()));
	}
	
	public Date getLastModifiedDate() {
		return _persistence_get_last_modified_date();
	}
	
	public OfferingEntity getOffering() {
		return _persistence_get_offering();
	}

	public void setOffering(OfferingEntity offering) {
		_persistence_set_offering(offering);
	}


////////////// EclipseLink generated code
        protected transient Object _persistence_primaryKey;
        protected transient CacheKey _persistence_cacheKey;
        /**
         * Holder for the lazy linkSlaHistory relationship. It is excluded from mapping and XML
         * binding.
         */
        @Transient
        @XmlTransient
        protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_linkSlaHistory_vh;
        /**
         * Holder for the lazy offering relationship. It is excluded from mapping and XML binding.
         */
        @Transient
        @XmlTransient
        protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_offering_vh;
        protected transient PropertyChangeListener _persistence_listener;
        /**
         * A null fetch group means the entity is fully fetched.
         */
        @Transient
        @XmlTransient
        protected FetchGroup _persistence_fetchGroup;
        protected transient boolean _persistence_shouldRefreshFetchGroup;
        protected transient Session _persistence_session;
        protected transient List _persistence_relationshipInfo;
        protected transient Link _persistence_href;

        /**
         * After a shallow copy, the value holders are cloned so that the copy does not share
         * lazy-load state with the source. The listener, fetch group, session and primary key
         * cache are cleared so that the copy is not tracked as the original.
         */
        public Object _persistence_post_clone() {
            if(_persistence_linkSlaHistory_vh != null) {
                _persistence_linkSlaHistory_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_linkSlaHistory_vh.clone();
            }
            if(_persistence_offering_vh != null) {
                _persistence_offering_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)_persistence_offering_vh.clone();
            }
            _persistence_listener = null;
            _persistence_fetchGroup = null;
            _persistence_session = null;
            _persistence_primaryKey = null;            
            return this;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public Object _persistence_shallow_clone() {
            // The class implements Cloneable, so Object.clone is not expected to fail. Any
            // Throwable is still rethrown unchecked, without wrapping.
            try {
                return super.clone();
            } catch(java.lang.Throwable e) {
                throw rethrow(e);
            }
        }
        
        public Object _persistence_getId() {
            return _persistence_primaryKey;
        }
        
        public void _persistence_setId(Object id) {
            this._persistence_primaryKey = id;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
            return _persistence_cacheKey;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
            _persistence_cacheKey = cacheKey;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public Object _persistence_new(PersistenceObject parent) {
            // Returns a fresh, empty instance through the public constructor; the parent is not
            // used.
            return new SLADefinitionEntity();
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public Object _persistence_get(String name){
            // Primitive fields come back boxed. An unrecognised name returns null instead of
            // throwing.
            if(name == "sla_expectation_level")
                return sla_expectation_level;
            if(name == "end_status")
                return end_status;
            if(name == "isCriticalSLA")
                return isCriticalSLA;
            if(name == "item_id")
                return item_id;
            if(name == "last_modified_date")
                return last_modified_date;
            if(name == "offering_sla_def_id")
                return offering_sla_def_id;
            if(name == "offering_id")
                return offering_id;
            if(name == "start_status")
                return start_status;
            if(name == "vio_millis")
                return vio_millis;
            if(name == "sla_def_name")
                return sla_def_name;
            if(name == "isActiveSLA")
                return isActiveSLA;
            if(name == "linkSlaHistory")
                return linkSlaHistory;
            if(name == "offering")
                return offering;
            if(name == "wrn_millis")
                return wrn_millis;
            if(name == "created_date")
                return created_date;
            if(name == "slaInstances")
                return slaInstances;
            return null;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set(String name, Object value) {
            // A value of the wrong type throws ClassCastException. A null value for a primitive
            // field throws NullPointerException on unboxing. An unrecognised name is ignored.
            if(name == "sla_expectation_level") {
                this.sla_expectation_level = ((Integer)value).intValue();
                return;
            }
            if(name == "end_status") {
                this.end_status = ((Integer)value).intValue();
                return;
            }
            if(name == "isCriticalSLA") {
                this.isCriticalSLA = ((Integer)value).intValue();
                return;
            }
            if(name == "item_id") {
                this.item_id = ((Integer)value).intValue();
                return;
            }
            if(name == "last_modified_date") {
                this.last_modified_date = (Timestamp)value;
                return;
            }
            if(name == "offering_sla_def_id") {
                this.offering_sla_def_id = (String)value;
                return;
            }
            if(name == "offering_id") {
                this.offering_id = ((Integer)value).intValue();
                return;
            }
            if(name == "start_status") {
                this.start_status = ((Integer)value).intValue();
                return;
            }
            if(name == "vio_millis") {
                this.vio_millis = ((Long)value).longValue();
                return;
            }
            if(name == "sla_def_name") {
                this.sla_def_name = (String)value;
                return;
            }
            if(name == "isActiveSLA") {
                this.isActiveSLA = ((Integer)value).intValue();
                return;
            }
            if(name == "linkSlaHistory") {
                this.linkSlaHistory = (SLALinkDefitionHistoryEntity)value;
                return;
            }
            if(name == "offering") {
                this.offering = (OfferingEntity)value;
                return;
            }
            if(name == "wrn_millis") {
                this.wrn_millis = ((Long)value).longValue();
                return;
            }
            if(name == "created_date") {
                this.created_date = (Timestamp)value;
                return;
            }
            if(name == "slaInstances") {
                this.slaInstances = (Collection)value;
                return;
            }
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public int _persistence_get_sla_expectation_level() {
            _persistence_checkFetched("sla_expectation_level");
		return sla_expectation_level;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_sla_expectation_level(int sla_expectation_level) {
            _persistence_checkFetchedForSet("sla_expectation_level");
            // Every primitive setter follows this order: check the fetch group, report the change
            // with the old value, then assign. Assigning first would report the new value as the
            // old one.
            _persistence_propertyChange("sla_expectation_level", new Integer(this.sla_expectation_level), new Integer(sla_expectation_level));
		this.sla_expectation_level = sla_expectation_level;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public int _persistence_get_end_status() {
            _persistence_checkFetched("end_status");
		return end_status;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_end_status(int end_status) {
            _persistence_checkFetchedForSet("end_status");
            _persistence_propertyChange("end_status", new Integer(this.end_status), new Integer(end_status));
		this.end_status = end_status;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public int _persistence_get_isCriticalSLA() {
            _persistence_checkFetched("isCriticalSLA");
		return isCriticalSLA;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_isCriticalSLA(int isCriticalSLA) {
            _persistence_checkFetchedForSet("isCriticalSLA");
            _persistence_propertyChange("isCriticalSLA", new Integer(this.isCriticalSLA), new Integer(isCriticalSLA));
		this.isCriticalSLA = isCriticalSLA;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public int _persistence_get_item_id() {
            _persistence_checkFetched("item_id");
		return item_id;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_item_id(int item_id) {
            _persistence_checkFetchedForSet("item_id");
            _persistence_propertyChange("item_id", new Integer(this.item_id), new Integer(item_id));
		this.item_id = item_id;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public Timestamp _persistence_get_last_modified_date() {
            _persistence_checkFetched("last_modified_date");
		return last_modified_date;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_last_modified_date(Timestamp last_modified_date) {
            _persistence_checkFetchedForSet("last_modified_date");
            // Timestamps are compared by reference for the event, so setting an equal but distinct
            // Timestamp still fires a change.
            _persistence_propertyChange("last_modified_date", this.last_modified_date, last_modified_date);
		this.last_modified_date = last_modified_date;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public String _persistence_get_offering_sla_def_id() {
            _persistence_checkFetched("offering_sla_def_id");
		return offering_sla_def_id;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_offering_sla_def_id(String offering_sla_def_id) {
            _persistence_checkFetchedForSet("offering_sla_def_id");
            _persistence_propertyChange("offering_sla_def_id", this.offering_sla_def_id, offering_sla_def_id);
		this.offering_sla_def_id = offering_sla_def_id;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public int _persistence_get_offering_id() {
            _persistence_checkFetched("offering_id");
		return offering_id;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_offering_id(int offering_id) {
            _persistence_checkFetchedForSet("offering_id");
            _persistence_propertyChange("offering_id", new Integer(this.offering_id), new Integer(offering_id));
		this.offering_id = offering_id;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public int _persistence_get_start_status() {
            _persistence_checkFetched("start_status");
		return start_status;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_start_status(int start_status) {
            _persistence_checkFetchedForSet("start_status");
            _persistence_propertyChange("start_status", new Integer(this.start_status), new Integer(start_status));
		this.start_status = start_status;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public long _persistence_get_vio_millis() {
            _persistence_checkFetched("vio_millis");
		return vio_millis;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_vio_millis(long vio_millis) {
            _persistence_checkFetchedForSet("vio_millis");
            _persistence_propertyChange("vio_millis", new Long(this.vio_millis), new Long(vio_millis));
		this.vio_millis = vio_millis;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public String _persistence_get_sla_def_name() {
            _persistence_checkFetched("sla_def_name");
		return sla_def_name;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_sla_def_name(String sla_def_name) {
            _persistence_checkFetchedForSet("sla_def_name");
            _persistence_propertyChange("sla_def_name", this.sla_def_name, sla_def_name);
		this.sla_def_name = sla_def_name;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public int _persistence_get_isActiveSLA() {
            _persistence_checkFetched("isActiveSLA");
		return isActiveSLA;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_isActiveSLA(int isActiveSLA) {
            _persistence_checkFetchedForSet("isActiveSLA");
            _persistence_propertyChange("isActiveSLA", new Integer(this.isActiveSLA), new Integer(isActiveSLA));
		this.isActiveSLA = isActiveSLA;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        protected void _persistence_initialize_linkSlaHistory_vh() {
            // The holder is created lazily around whatever the field holds at that moment and
            // flagged as new. The flag makes the next holder getter re-sync the field and holder.
            if (_persistence_linkSlaHistory_vh == null) {
            	_persistence_linkSlaHistory_vh = new ValueHolder(linkSlaHistory);
                _persistence_linkSlaHistory_vh.setIsNewlyWeavedValueHolder(true);
            }
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_linkSlaHistory_vh() {
            _persistence_initialize_linkSlaHistory_vh();
            // A holder that is coordinated with the property, or was just created, may disagree
            // with the field. The field is pushed back through the setter so that both point to
            // the same object before the holder is handed out.
            if (_persistence_linkSlaHistory_vh.isCoordinatedWithProperty() || _persistence_linkSlaHistory_vh.isNewlyWeavedValueHolder()) {
            	SLALinkDefitionHistoryEntity newLinkSlaHistory = (SLALinkDefitionHistoryEntity)this._persistence_get_linkSlaHistory();
                if(newLinkSlaHistory != _persistence_linkSlaHistory_vh.getValue()) {
                	this._persistence_set_linkSlaHistory(newLinkSlaHistory);
                }
            }            
            return _persistence_linkSlaHistory_vh;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_linkSlaHistory_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface linkSlaHistory_vh) {
            _persistence_linkSlaHistory_vh = linkSlaHistory_vh;
            // An instantiated holder already has its value, so the field is aligned with it. An
            // uninstantiated holder leaves the field null until the next getter loads it.
            if (_persistence_linkSlaHistory_vh.isInstantiated()) {
            	SLALinkDefitionHistoryEntity newLinkSlaHistory = (SLALinkDefitionHistoryEntity)this._persistence_get_linkSlaHistory();
            	SLALinkDefitionHistoryEntity oldLinkSlaHistory = (SLALinkDefitionHistoryEntity)_persistence_linkSlaHistory_vh.getValue();
                if(newLinkSlaHistory != oldLinkSlaHistory) {
                	this._persistence_set_linkSlaHistory((SLALinkDefitionHistoryEntity)oldLinkSlaHistory);
                }
            } else {
                this.linkSlaHistory = null;
            }
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public SLALinkDefitionHistoryEntity _persistence_get_linkSlaHistory() {
            // Reads always go through the value holder so the lazy one-to-one loads on first
            // access. Any value assigned directly to the field without the holder is replaced
            // here.
            this._persistence_checkFetched("linkSlaHistory");
            _persistence_initialize_linkSlaHistory_vh();
            this.linkSlaHistory = (SLALinkDefitionHistoryEntity)_persistence_linkSlaHistory_vh.getValue();
		return linkSlaHistory;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_linkSlaHistory(SLALinkDefitionHistoryEntity linkSlaHistory) {
            // Same order as the offering setter: refresh the field from the holder to get a real
            // old value, fire the change, then update both the field and the holder.
            this._persistence_checkFetchedForSet("linkSlaHistory");
            _persistence_initialize_linkSlaHistory_vh();
            this.linkSlaHistory = (SLALinkDefitionHistoryEntity)_persistence_linkSlaHistory_vh.getValue();
            this._persistence_propertyChange("linkSlaHistory", this.linkSlaHistory, linkSlaHistory);
		this.linkSlaHistory = linkSlaHistory;
            _persistence_linkSlaHistory_vh.setValue(linkSlaHistory);
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        protected void _persistence_initialize_offering_vh() {
            if (_persistence_offering_vh == null) {
            	_persistence_offering_vh = new ValueHolder(offering);
                _persistence_offering_vh.setIsNewlyWeavedValueHolder(true);
            }
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_offering_vh() {
            _persistence_initialize_offering_vh();
            if (_persistence_offering_vh.isCoordinatedWithProperty() || _persistence_offering_vh.isNewlyWeavedValueHolder()) {
            	OfferingEntity newOffering = (OfferingEntity)this._persistence_get_offering();
                if(newOffering != _persistence_offering_vh.getValue()) {
                	this._persistence_set_offering(newOffering);
                }
            }            
            return _persistence_offering_vh;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_offering_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface offering_vh) {
            // An uninstantiated holder clears the field, so a stale offering cannot be returned
            // before the lazy load runs.
            _persistence_offering_vh = offering_vh;
            if (_persistence_offering_vh.isInstantiated()) {
            	OfferingEntity newOffering = (OfferingEntity)this._persistence_get_offering();
            	OfferingEntity oldOffering = (OfferingEntity)_persistence_offering_vh.getValue();
                if(newOffering != oldOffering) {
                	this._persistence_set_offering((OfferingEntity)oldOffering);
                }
            } else {
                this.offering = null;
            }
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public OfferingEntity _persistence_get_offering() {
            // The value holder is the source for this relationship. The field is overwritten from
            // the holder on every read, which also triggers the lazy load on first access.
            this._persistence_checkFetched("offering");
            _persistence_initialize_offering_vh();
            this.offering = (OfferingEntity)_persistence_offering_vh.getValue();
		return offering;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_offering(OfferingEntity offering) {
            // The field is first refreshed from the value holder so that the change event reports
            // the loaded old value and not a stale field. Then the field and the holder are both
            // set, which keeps them in step for the next getter.
            this._persistence_checkFetchedForSet("offering");
            _persistence_initialize_offering_vh();
            this.offering = (OfferingEntity)_persistence_offering_vh.getValue();
            this._persistence_propertyChange("offering", this.offering, offering);
		this.offering = offering;
            _persistence_offering_vh.setValue(offering);
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public long _persistence_get_wrn_millis() {
            _persistence_checkFetched("wrn_millis");
		return wrn_millis;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_wrn_millis(long wrn_millis) {
            _persistence_checkFetchedForSet("wrn_millis");
            _persistence_propertyChange("wrn_millis", new Long(this.wrn_millis), new Long(wrn_millis));
		this.wrn_millis = wrn_millis;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public Timestamp _persistence_get_created_date() {
            _persistence_checkFetched("created_date");
		return created_date;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_created_date(Timestamp created_date) {
            _persistence_checkFetchedForSet("created_date");
            _persistence_propertyChange("created_date", this.created_date, created_date);
		this.created_date = created_date;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public Collection _persistence_get_slaInstances() {
            _persistence_checkFetched("slaInstances");
		return slaInstances;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_set_slaInstances(Collection slaInstances) {
            _persistence_checkFetchedForSet("slaInstances");
            _persistence_propertyChange("slaInstances", this.slaInstances, slaInstances);
		this.slaInstances = slaInstances;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
		_persistence_listener = listener;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
        	// Events fire only once a listener is attached, so changes on an unmanaged entity go
        	// unreported. The old and new values are compared by reference. The primitive setters
        	// box both values with new Integer or new Long, so those references always differ and
        	// an event fires even when the number is unchanged. For String, Timestamp, entity and
        	// collection fields, passing the same instance that is already held sends no event.
        	if (this._persistence_listener != null) {
        		if (oldValue != newValue) {
        			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
			}
        	}
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public Session _persistence_getSession() {
            return _persistence_session;
        }
        
        /**
         * This method was generated by the EclipseLink weaver.
         */
        public void _persistence_setSession(Session session){
            this._persistence_session = session;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public FetchGroup _persistence_getFetchGroup() {
        	return _persistence_fetchGroup;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        	_persistence_fetchGroup = fetchGroup;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public boolean _persistence_shouldRefreshFetchGroup() {
        	return _persistence_shouldRefreshFetchGroup;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        	_persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_resetFetchGroup() {
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public boolean _persistence_isAttributeFetched(String attribute) {
            // A null fetch group means the entity was fully fetched, so every attribute counts as
            // present.
            return (_persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute));
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_checkFetched(String attribute) {
        	// Only when the attribute is outside the fetch group does the entity manager step in,
        	// loading it before the value is read.
        	if (! _persistence_isAttributeFetched(attribute)) {
        		EntityManagerImpl.processUnfetchedAttribute(this, attribute);
			}
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_checkFetchedForSet(String attribute) {
        	// Setting an unfetched attribute takes its own path, so a partial entity is handled
        	// before the write is recorded.
        	if (! _persistence_isAttributeFetched(attribute)) {
        		EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
			}
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public List _persistence_getRelationships() {
            return _persistence_relationshipInfo;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_setRelationships(List relationships) {
            _persistence_relationshipInfo = relationships;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link
                                _persistence_getHref(){
            return _persistence_href;
        }

        /**
        * This method was generated by the EclipseLink weaver.
        */
        public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link href){
            _persistence_href = href;
        }

        // Rethrows any Throwable unchecked, without wrapping it.
        private static <T extends Throwable> RuntimeException rethrow( Throwable exception ) throws T {
            // The cast is unchecked, so the compiler lets a checked exception leave without a
            // throws clause.
            throw (T) exception;
        }
}
