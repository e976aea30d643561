/*
 * Maps one row of the usm_sla_calendar table to a JPA entity holding a calendar's name,
 * description, numeric type, domain and two timestamps run through a UTC converter. The full
 * constructor stamps creation and last-modified times with one shared instant. Two lazy
 * one-to-many collections reach link and event-group entities, which own those relationships.
 * toString and toHashmap render the scalar fields as text or as a column-keyed map.
 */
package com.ca.usm.slaprocessor.calendar.dao;

import com.ca.share.eclipselink.base.util.UTCConverter;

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

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;

@Entity
@Table(name = "usm_sla_calendar")
@Converter( 
		name="utcConverter", 
		converterClass=UTCConverter.class 
		)
public class SLACalendarEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * No setter exists; the value comes from the generator named system-uuid when the entity is
	 * persisted, so a new, unsaved instance returns null from getId.
	 */
	@Id
	@GeneratedValue(generator = "system-uuid")
	@Column(name = "calendar_id", nullable = false)
	private String id;
	
	@Column(name = "domain")
	private String tenantId;
	
	@Column(name = "calendar_type", nullable = false)
	private int calendarType;
	
	@Column(name = "calendar_name", nullable = false)
	private String calendarName;
	
	@Column(name = "calendar_desc")
	private String calendarDesc;	
	
	@Column(name = "created_date")
	@Convert("utcConverter")
	private Timestamp created_date;
	
	@Column(name = "last_modified_date")
	@Convert("utcConverter")
	private Timestamp last_modified_date;

	/**
	 * mappedBy makes the child entity's field the owner of this link; persist and merge cascade to
	 * the children, but removal does not.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "calendar", cascade = { CascadeType.MERGE, CascadeType.PERSIST })
	Collection<SLALinkCalendarEventEntity> childLinks;
	
	@OneToMany(mappedBy = "calendarEventGroup", fetch = FetchType.LAZY, cascade = { CascadeType.MERGE, CascadeType.PERSIST })
	Collection<SLACalendarEventGroupEntity> eventGroupLinks;
	
	public String getId() {
		return this.id;
	}
	
	public String getDomain() { 
		return this.tenantId; 
	}
	
	public void setDomain(String iDomain) { 
		this.tenantId = iDomain;
	}
	
	public int getCalendarType() {
		return this.calendarType;
	}
	
	public void setCalendarType(int iCalendarType) {
		this.calendarType = iCalendarType;
	}
	
	public String getCalendarName() {
		return this.calendarName;
	}
	
	public void setCalendarName(String iName) {
		this.calendarName = iName;
	}
	
	public String getCalendarDesc() {
		return this.calendarDesc;
	}
	
	public void setCalendarDesc(String iDesc) {
		this.calendarDesc = iDesc;
	}
	
	/**
	 * A null date throws NullPointerException; the stored Timestamp is built from the date's
	 * millisecond value.
	 */
	private void setCreatedDate(Date d) {
		this.created_date = new Timestamp(d.getTime());
	}
	
	public Date getCreatedDate() throws Exception {
		return this.created_date;
	}
	
	public void setLastModifiedDate(Date d) {
		this.last_modified_date = new Timestamp(d.getTime());
	}
	
	public Date getLastModifiedDate() throws Exception {
		return this.last_modified_date;
	}
	
	public SLACalendarEntity() {
	}
	
	/**
	 * A null iType throws NullPointerException when it is unboxed into the int field.
	 */
	public SLACalendarEntity(String iName,
						   String iDesc,
						   Integer iType,
						   String iDomain) {
		// getTime returns the current instant, which does not depend on the GMT zone chosen, and
		// both timestamps receive this same value.
		Date d = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
		this.calendarName = iName;
		this.calendarDesc = iDesc;
		this.calendarType = iType;
		this.tenantId = iDomain;
		setCreatedDate(d);
		setLastModifiedDate(d);
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Type 1 prints Calendar, 2 prints Business Hour, and any other value, such as 0 or 3,
		// prints Event Group.
		sb.append("Name = '" + this.calendarName
				  + "', Desc = '" + this.calendarDesc
				  + "', type = '" + (this.calendarType == 1 ? "Calendar" :
					  	this.calendarType == 2 ? "Business Hour" : "Event Group") + "', Domain = '" + this.tenantId + "'");
		
		return sb.toString();
	}
	
	public HashMap<String, String> toHashmap() {
		HashMap<String, String> hMap = new HashMap<String, String>();
		// The table name sits under an empty-string key beside entries keyed by column name; the
		// calendar_id entry is null before the entity is persisted.
		hMap.put("", "usm_sla_calendar");
		hMap.put("calendar_name", this.getCalendarName());
		hMap.put("calendar_desc", this.getCalendarDesc());
		hMap.put("calendar_type", Integer.toString(this.getCalendarType()));
		hMap.put("calendar_id", this.getId());
		hMap.put("domain", this.getDomain());
		return hMap;
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
} // end class SLACalendarEntity
