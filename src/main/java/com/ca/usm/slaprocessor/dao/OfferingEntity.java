/*
 * JPA entity for one row of the usm_offering table, keyed by a non-null integer offering id and
 * holding a calendar id and a business hour id as strings, which the calendar and business hour
 * accessors read and write.
 */
package com.ca.usm.slaprocessor.dao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "usm_offering")
public class OfferingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "offering_id", nullable = false)
	private Integer id;

	@Column(name = "calendar_id")
	private String calendarId;
	
	@Column(name = "business_hour_id")
	private String businessHourId;
	
	/**
	 * Inverse side of the relation: the offering field of SLADefinitionEntity owns the foreign
	 * key, so editing only this list writes nothing. The list is fetched lazily on first access.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "offering")
	private List<SLADefinitionEntity> slaDefs = new ArrayList<SLADefinitionEntity>();

	public void setId(Integer offeringId) {
		this.id = offeringId;
	}
	
	public Integer getId() {
		return this.id;
	}
	
	
	public void setCalendar(String c) {
		this.calendarId = c;
	}
	public String getCalendar() {
		return this.calendarId;
	}
	
	
	public void setBusinessHour(String h) {
		this.businessHourId = h;
	}
	public String getBusinessHour() {
		return this.businessHourId;
	}
}
