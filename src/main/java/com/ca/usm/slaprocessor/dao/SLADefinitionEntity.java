/*
 * Maps one row of usm_offering_sla to a JPA entity that holds an offering item's SLA settings:
 * start and end statuses, warning and violation thresholds in milliseconds, flags and timestamps.
 * The package-private constructors fill every scalar column through the public setters and stamp
 * both timestamps with the same instant. The first of them leaves the id for the persistence
 * provider to generate, and the second assigns it. The offering, history and instance links are
 * lazily loaded, and toString and toHashmap turn the scalar values into text.
 */
package com.ca.usm.slaprocessor.dao;

import com.ca.share.eclipselink.base.util.UTCConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;

/**
 * Persistent SLA definition for one offering item, stored in usm_offering_sla.
 */
@Entity
@Table(name="usm_offering_sla")
@Converter(
        name="utcConverter",
        converterClass=UTCConverter.class 
)
public class SLADefinitionEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The id is unset until the generator fills it on persist, unless a caller passes it to the
	 * second constructor or to setOfferingSLADefId.
	 */
	@Id
	@Column(name="offering_sla_def_id", nullable=false,updatable=true)
	@GeneratedValue(generator="system-uuid")
	private String offering_sla_def_id; //primary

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
	 * The warning and violation thresholds are durations in milliseconds; toString divides them by
	 * 1000 to show seconds.
	 */
	@Column(name="wrn_millis")
	private long wrn_millis;

	@Column(name="vio_millis")
	private long vio_millis;

	/**
	 * The field name differs from its column: isCriticalSLA is stored in is_option_decision_sla,
	 * and toHashmap reports it under that column name.
	 */
	@Column(name="is_option_decision_sla")
	private int isCriticalSLA;
	
	@Column(name="is_active")
	private int isActiveSLA;
	
	@Column(name="sla_expectation_level")
	private int sla_expectation_level;

	/**
	 * Both timestamp columns pass through the utcConverter declared on the class when read or
	 * written.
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
	 * Because this join column is neither insertable nor updatable, only the offering_id field
	 * writes the foreign key. Calling setOffering alone changes no stored value.
	 */
	@ManyToOne(targetEntity = OfferingEntity.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "offering_id", updatable = false, insertable = false)
	private OfferingEntity offering;
	
	/**
	 * The other side owns this relationship through slaDefinition.
	 */
	@OneToMany (mappedBy="slaDefinition",fetch=FetchType.LAZY)
	private Collection<SLAInstanceEntity> slaInstances;
	
	public SLADefinitionEntity () {
		
	}

	/**
	 * The id is left null here so the generator assigns one on persist.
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
		// The calendar's time is fixed when it is created, so both getTime calls return the same
		// instant and the created and last-modified stamps start out equal.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		this.setCreatedTime(c.getTime());
		this.setLastModifiedDate(c.getTime());
		
	}
	
	/**
	 * Fills the same fields as the constructor above, then sets the caller's id so the row keeps
	 * that key.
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
		this.setOfferingSLADefId(DefId);
		
	}
	
	public SLALinkDefitionHistoryEntity getLinkSlaHistory() {
		return this.linkSlaHistory;
	}

	public void setLinkSlaHistory(SLALinkDefitionHistoryEntity linkSlaHistory) {
		this.linkSlaHistory = linkSlaHistory;
	}

	public void setOfferingId(int offeringId) {
		this.offering_id = offeringId;
	}
	
	public int getOfferingId() {
		return this.offering_id;
	}
	
	public void setItemId(int itemId) {
		this.item_id = itemId;
	}
	
	public int getItemId() {
		return this.item_id; 
	}
	
	public void setStartStatus(int startStatus) {
		this.start_status = startStatus;
	}
	
	public int getStartStatus() {
		return this.start_status;
	}
	
	public void setEndStatus(int endStatus) {
		this.end_status = endStatus;
	}
	
	public int getEndStatus() {
		return this.end_status;
	}
	
	public void setWarningThreshhold(long warn_millis) {
		this.wrn_millis = warn_millis;
	}
	
	public long getWarningThreshhold() {
		return this.wrn_millis;
	}
	
	public void setViolationThreshhold(long vio_millis) {
		this.vio_millis = vio_millis;
	}
	
	public long getViolationThreshhold() {
		return this.vio_millis;
	}
	
	public void setIsCriticalSLA(int isCriticalSLA) {
		this.isCriticalSLA = isCriticalSLA;
	}
	
	public int isCriticalSLA() {
		return this.isCriticalSLA;
	}

	public void setIsActiveSLA(int isActiveSLA) {
		this.isActiveSLA = isActiveSLA;
	}
	
	public int getIsActiveSLA() {
		return this.isActiveSLA;
	}

	public void setOfferingSLADefId(String offering_sla_def_id) {
		this.offering_sla_def_id = offering_sla_def_id;
	}
	
	public String getOfferingSLADefId() {
		return this.offering_sla_def_id;
	}
	
	public Collection<SLAInstanceEntity> getInstances(){
		return this.slaInstances;
	}
	
	/**
	 * Integer division truncates the thresholds, so 1500 ms prints as 1 sec. Only a flag value of
	 * 1 prints as Active or Critical; any other value prints as Inactive or NotCritical.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("SLADefinition : OfferingID: ["+ getOfferingId() +"], ");
		buf.append("ItemId: ["+ getItemId() +"], ");
		buf.append("StartStatus: ["+ getStartStatus() +"], ");
		buf.append("EndStatus: ["+ getEndStatus() +"], ");
		buf.append("WarnThreshold: ["+ getWarningThreshhold() / 1000 +" sec], ");
		buf.append("ViolateThreshold: ["+ getViolationThreshhold() / 1000 +" sec], ");
		buf.append("ActiveStatus: ["+ (getIsActiveSLA() == 1? "Active": "Inactive") +"], ");
		buf.append("IsCriticalSLA: ["+ (isCriticalSLA() == 1? "Critical": "NotCritical") +"]");
		
		return buf.toString();
	}
	
	/*
	 *  hashmap builder
	 * 
	 *  */
	public HashMap<String, String> toHashmap() {
		// Keys are column names and values are their text forms. The name, expectation level and
		// dates are not included.
		HashMap<String, String> hMap = new HashMap<String, String>();
		
		// The table name is stored under the empty-string key, which no column name uses.
		hMap.put("", "usm_offering_sla");
		hMap.put("offering_sla_def_id",getOfferingSLADefId());
		hMap.put("offering_id", Integer.toString(getOfferingId()));
		hMap.put("item_id",Integer.toString(getItemId()));
		hMap.put("start_status", Integer.toString(getStartStatus()));
		hMap.put("end_status", Integer.toString(getEndStatus()));
		hMap.put("wrn_millis",Long.toString(getWarningThreshhold()));
		hMap.put("vio_millis",Long.toString(getViolationThreshhold()));
		hMap.put("is_option_decision_sla",Integer.toString(isCriticalSLA()));
		hMap.put("is_active",Integer.toString(getIsActiveSLA()));
		
		return hMap;
	}

	public void setSlaDefName(String sla_def_name) {
		this.sla_def_name = sla_def_name;
	}
	
	public String getSlaDefName() {
		return this.sla_def_name;
	}
	
	public void setSLAExpectationLevel(int sla_expectation_level) {
		this.sla_expectation_level = sla_expectation_level;
	}
	
	public int getSLAExpectationLevel() {
		return this.sla_expectation_level;
	}

	public void setCreatedTime(Date createdDate) {
		// The value is copied into a new Timestamp, so later changes to the caller's Date do not
		// reach the entity. A null argument throws NullPointerException.
		this.created_date = new Timestamp(createdDate.getTime());
	}
	
	public Date getCreatedTime() {
		return this.created_date;
	}
	
	public void setLastModifiedDate (Date last_modified_date) {
		// As with setCreatedTime, the Date is copied and a null argument throws
		// NullPointerException.
		this.last_modified_date = new Timestamp(last_modified_date.getTime());
	}
	
	public Date getLastModifiedDate() {
		return this.last_modified_date;
	}
	
	public OfferingEntity getOffering() {
		return this.offering;
	}

	public void setOffering(OfferingEntity offering) {
		this.offering = offering;
	}
}
