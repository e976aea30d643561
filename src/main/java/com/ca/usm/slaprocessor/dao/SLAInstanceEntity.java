/*
 * A JPA entity mapping one row of usm_request_sla_instance, which tracks one SLA instance for a
 * request: its numeric status, active flag, warn and violate durations, next scheduled event, and
 * a timestamp for each lifecycle transition. Callers move the instance through its states with the
 * setSLAStatus and setSlaStatus methods, each of which writes a status code and stamps the
 * matching time through a private setter. The timestamp columns pass through the converter
 * registered at class level. The linked definition is loaded eagerly, and toString renders the
 * state as one comma-separated line.
 */
package com.ca.usm.slaprocessor.dao;

import com.ca.share.eclipselink.base.util.UTCConverter;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;

@Entity
@Table(name = "usm_request_sla_instance")
@Converter(name = "utcConverter", converterClass = UTCConverter.class)
public class SLAInstanceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The String key is filled by the generator named system-uuid; setSLAInstanceID can also
	 * assign it directly.
	 */
	@Id
	@GeneratedValue(generator = "system-uuid")
	@Column(name = "sla_instance_id", nullable = false)
	private String sla_instance_id;

	@Column(name = "subscription_detail_id", nullable = false)
	private int subscription_detail_id;
	
	@Column(name = "request_id", nullable = false)
	private int request_id;
	
	/**
	 * Stored as an int, 1 for active and 0 for inactive; setSLAActive, setSLAInActive and the
	 * violated, completed and paused transitions are what change it.
	 */
	@Column(name = "is_sla_active", nullable = false)
	private int is_sla_active;

	/**
	 * Codes written by the transition methods and decoded in toString: 0 created, 1 warned, 2
	 * violated, 3 completed, 4 paused, 5 resumed, 6 canceled.
	 */
	@Column(name = "sla_status", nullable = false)
	private int sla_status;
	
	/**
	 * toString labels both durations as milliseconds.
	 */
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
	 * Each transition timestamp stays null until its transition method runs, so its getter returns
	 * null before then.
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
	
	public SLADefinitionEntity getSlaDefinition() {
		return this.slaDefinition;
	}

	public void setSlaDefinition(SLADefinitionEntity slaDefinition) {
		this.slaDefinition = slaDefinition;
	}
	
	public void setSubscriptionId(int subId){
		this.subscription_detail_id = subId;
	}
	
	public int getSubscriptionId(){
		return this.subscription_detail_id;
	}
	
	public void setRequestId(int request_id){
		this.request_id = request_id;
	}
	
	public int getRequestId(){
		return this.request_id;
	}
	
	public void setSLAActive(){
		this.is_sla_active = 1;
	}
	
	public void setSLAInActive(){
		this.is_sla_active = 0;
	}
	
	public int getSLAActiveInAcitve(){
		return this.is_sla_active;
	}
	
	/**
	 * Setting the created status leaves is_sla_active untouched, so setSLAActive must be called
	 * separately.
	 */
	public void setSLAStatusCreated(Date CreatedTime){
		this.setSlaStatus(0);
		this.setCreatedTime(CreatedTime);
	}
	
	public void setSLAStatusWarned(Date WarnedTime){
		this.setSlaStatus(1);
		this.setWarnedTime(WarnedTime);
	}
	/**
	 * Violation is terminal for the active flag: status 2 and the flag drops to 0 in the same
	 * call.
	 */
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
	/**
	 * Pausing clears the active flag; resuming below does not set it back, so setSLAActive must
	 * follow if the instance should count as active again.
	 */
	public void setSlaStatusPaused(Date PausedTime){
		this.setSlaStatus(4);
		this.setPausedTime(PausedTime);
		setSLAInActive();
	}
	public void setSlaStatusResumed(Date ResumedTime){
		this.setSlaStatus(5);
		this.setResumedTime(ResumedTime);
	}
	public void setSlaStatusCanceled(Date CanceledTime){
		this.setSlaStatus(6);
		this.setCanceledTime(CanceledTime);
	}
	
	public void setTimeToWarn(long ttWarn){
		this.time_to_warn = ttWarn;
	}
	
	public long getTimeToWarn(){
		return this.time_to_warn;
	}
	
	public void setTimeToViolate(long ttVoilate){
		this.time_to_violate = ttVoilate;
	}
	
	public long getTimeToViolate(){
		return this.time_to_violate;
	}
	
	public void setLastEventTime(long lastEventTime){
		this.last_event_time = lastEventTime;
	}
	
	public long getLastEventTime(){
		return this.last_event_time;
	}
	
	/**
	 * The boxed Long is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setNextEventTime(Long nextEventTime){
		this.next_event_time = nextEventTime;
	}
	
	public long getNextEventTime(){
		return this.next_event_time;
	}
	
	public void setNextEventType(int _next_event_type){
		this.next_event_type = _next_event_type;
	}
	
	public int getNextEventType(){
		return this.next_event_type;
	}
	
	public void setSLAInstanceID(String slaInstanceId){
		this.sla_instance_id = slaInstanceId;
	}
	
	public String getSLAInstanceID(){
		return this.sla_instance_id;
	}
	
    /**
     * Returns the same field as getSlaDefinition.
     */
    public SLADefinitionEntity getSLADefinition(){
    	return this.slaDefinition;
    }
    
    /**
     * Copies the milliseconds into a new Timestamp, so later changes to the caller's Date do not
     * reach the entity; a null Date throws NullPointerException.
     */
    private void setCreatedTime(Date created_time) {
		this.created_time = new Timestamp(created_time.getTime());
	}

	/**
	 * Declares throws Exception although the body throws nothing, so every caller must catch or
	 * declare it, as toString does.
	 */
	public Date getCreatedTime() throws Exception {
		return this.created_time;
	}

	private void setWarnedTime(Date warned_time) {
		this.warned_time = new Timestamp(warned_time.getTime());
	}

	public Date getWarnedTime() throws Exception {
		return this.warned_time;
	}
	
	private void setViolatedTime(Date violated_time) {
		this.violated_time = new Timestamp(violated_time.getTime());
	}

	public Date getViolatedTime() throws Exception {
		return this.violated_time;
	}
	
	private void setCompletedTime(Date completed_time) {
		this.completed_time = new Timestamp(completed_time.getTime());
	}

	public Date getCompletedTime() throws Exception {
		return this.completed_time;
	}
	
	private void setPausedTime(Date paused_time) {
		this.paused_time = new Timestamp(paused_time.getTime());
	}

	public Date getPausedTime() throws Exception {
		return this.paused_time;
	}
	
	private void setResumedTime(Date resumed_time) {
		this.resumed_time = new Timestamp(resumed_time.getTime());
	}

	public Date getResumedTime() throws Exception {
		return this.resumed_time;
	}
	
	private void setCanceledTime(Date canceled_time) {
		this.canceled_time = new Timestamp(canceled_time.getTime());
	}

	public Date getCanceledTime() throws Exception {
		return this.canceled_time;
	}
	
	private void setSlaStatus(int _sla_status){
		this.sla_status = _sla_status;
	}
	
	public int getSlaStatus(){
		return this.sla_status;
	}
	
	/**
	 * Fields are appended in a fixed order with trailing commas. The Inactive marker appears only
	 * when the flag is 0. A status code outside 0 to 6 matches no case and adds no status text.
	 */
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("SLA Instance Id:"+ this.getSLAInstanceID()+",");
		buf.append("Last Event Time:"+ this.getLastEventTime()+" ms,");
		buf.append("Next Event Time:"+ this.getNextEventTime()+" ms,");
		buf.append("Request Id:"+ this.getRequestId()+",");
		if(this.getSLAActiveInAcitve() == 0)
			buf.append("Inactive"+":"+"Inactive"+ ",");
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
		
		// Times are formatted in the JVM default zone, and each append sits in its own try.
		// Formatting a null time throws, and the catch skips that entry. For example, an instance
		// that has only been created prints Created Time and omits the six other time entries.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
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
			// Only this last entry has no trailing comma, so when the warned time is unset the
			// string ends with the comma left by the previous entry.
			buf.append("Warned Time"+":"+ formatter.format(this.getWarnedTime()));
		} catch (Exception e) {}

		return buf.toString();
	}

}
