/*
 * Maps usm_reservation rows onto an IDataObject interface, with the Status enum converting between
 * the stored integer codes and constants. The nested Dao holds the annotated queries: lookup by
 * id, by sub-detail through the link table, and by external system and user through the
 * request-access view. It also scans for open reservations past a given end date and updates the
 * end and last-modified dates.
 */
package com.ca.usm.integration.reservationmgr.data;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.DBUpdate;
import com.ca.usm.datasource.IDataObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@DBTable("usm_reservation")
@DBPrimaryKeys({"reservation_id"})
@DBColumns({
					@DBColumn(prop="reservationId", col="reservation_id"),
					@DBColumn(prop="systemId", col="external_system_id"),
					@DBColumn(prop="trackingId", col="external_system_track_id"),
					@DBColumn(prop="status", col="status"),
					@DBColumn(prop="startDate", col="start_date"),
					@DBColumn(prop="endDate", col="end_date"),
					@DBColumn(prop="createdDate", col="created_date"),
          @DBColumn(prop="lastModifiedDate", col="last_modified_date")
})

public interface Reservation extends IDataObject {
	public String getReservationId();
	public void setReservationId(String reservationId);

	public String getSystemId();
	public void setSystemId(String systemId);

	public String getTrackingId();
	public void setTrackingId(String trackingId);

	public Status getStatus();
	public void setStatus(Status status);

	public CADate getStartDate();
	public void setStartDate(CADate startDate);

	public CADate getEndDate();
	public void setEndDate(CADate endDate);

	public CADate getCreatedDate();
	public void setCreatedDate(CADate createdDate);

    public CADate getLastModifiedDate();
    public void setLastModifiedDate(CADate lastModifiedDate);

	// Status is stored by integer code, not by name: getDbValue writes the code and lookup reads
	// it back through LOOKUP, so codes must stay distinct or a later constant replaces an earlier
	// one in the map.
	public enum Status implements IDataObject.Enum {
          CREATED(100),
          READY(200),
          CANCELLED(300),
          COMPLETED(400);

    private final int value;

    Status() {
    	value = -1;
    }

    Status(int value) {
      this.value = value;
    }

    public int value() {
      return value;
    }

    private final static Map<Integer, Status> LOOKUP = new HashMap<Integer, Status>();

    static {
        for (Status s : Status.values()) {
            LOOKUP.put(s.value(), s);
        }
    }

    /**
     * Returns null for a code with no constant, e.g. get(250); get(300) gives CANCELLED.
     */
    public static Status get(int value) {
      return LOOKUP.get(value);
    }

    @Override
    public Object getDbValue() {
      return value;
    }

    @Override
    public java.lang.Enum<Status> lookup(Object val) {
      return LOOKUP.get(val);
    }

  }
	
	@DBTable("usm_reservation")
    public interface Dao extends DBObjectDao {

    	@DBSelect("SELECT * FROM usm_reservation WHERE reservation_id=?")
    	public Reservation findReservationById(String reservationId);
    	
    	/**
    	 * The sub-select gathers distinct reservation ids linked to the sub-detail, so a
    	 * reservation linked through several requests is returned once.
    	 */
    	@DBSelect("SELECT * from usm_reservation WHERE reservation_id IN (SELECT distinct reservation_id FROM usm_link_request_reservation WHERE reservation_sub_detail_id=?)")
        public List<Reservation> findReservationBySdId(int reservationSdId);
    	
    	/**
    	 * Binds system id first, then user id; distinct drops the repeats that arise when the user
    	 * can access several requests linked to the same reservation.
    	 */
    	@DBSelect("SELECT distinct a.* FROM usm_reservation a, usm_vw_request_access b, usm_link_request_reservation c WHERE a.external_system_id = ? and a.reservation_id = c.reservation_id and b.user_id=? and b.request_id=c.request_id")
    	public List<Reservation> findReservationsByExternalSystemByUser(String systemId, String userId);

      /**
       * 300 and 400 are the CANCELLED and COMPLETED codes, so only CREATED or READY reservations
       * ending before the date match; a null status or end date fails the SQL comparison and is
       * left out.
       */
      @DBSelect("SELECT * from usm_reservation WHERE status <> 300 AND status <> 400 AND end_date < ?")
      public List<Reservation> getFinishedReservations(CADate endDate);

      /**
       * Arguments follow the placeholder order: end date, modified date, then reservation id.
       */
      @DBUpdate("UPDATE usm_reservation SET end_date=?, last_modified_date=? WHERE reservation_id=?")
      public void updateEndDate(CADate endDate, CADate lastModifiedDate, String reservationId);

    }
}
