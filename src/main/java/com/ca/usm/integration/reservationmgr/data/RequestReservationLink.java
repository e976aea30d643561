/*
 * Maps rows of usm_link_request_reservation, which ties a request to a reservation and one of its
 * sub-details, onto an IDataObject interface. The DBColumns annotation binds each getter and
 * setter pair to a column. The nested Dao, built by the data layer, runs the annotated select to
 * read every link row for one sub-detail id.
 */
package com.ca.usm.integration.reservationmgr.data;

import com.ca.usm.datasource.DBColumn;
import com.ca.usm.datasource.DBColumns;
import com.ca.usm.datasource.DBObjectDao;
import com.ca.usm.datasource.DBPrimaryKeys;
import com.ca.usm.datasource.DBSelect;
import com.ca.usm.datasource.DBTable;
import com.ca.usm.datasource.IDataObject;

import java.util.List;

@DBTable("usm_link_request_reservation")
@DBPrimaryKeys({"request_id", "reservation_sub_detail_id", "reservation_id"})
@DBColumns({@DBColumn(prop="requestId", col="request_id"),
    @DBColumn(prop="reservationSdId", col="reservation_sub_detail_id"),
    @DBColumn(prop="reservationId", col="reservation_id"),
    @DBColumn(prop="reservationFormId", col="reservation_form_sub_detail_id")
})
public interface RequestReservationLink extends IDataObject {

    public int getRequestId();
    public void setRequestId(int requestId);

    public int getReservationSdId();
    public void setReservationSdId(int reservationSdId);

    public String getReservationId();
    public void setReservationId(String reservationId);

    public int getReservationFormId();
    public void setReservationFormId(int reservationFormId);

    @DBTable("usm_link_request_reservation")
    public interface Dao extends DBObjectDao {

    	/**
    	 * Returns every link row with the given sub-detail id; with no ORDER BY, list order is
    	 * whatever the database yields.
    	 */
    	@DBSelect("select * from usm_link_request_reservation where reservation_sub_detail_id=?")
        public List<RequestReservationLink> getLinksBySdId(int reservationSdId);

    }

}
