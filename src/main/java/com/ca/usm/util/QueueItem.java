package com.ca.usm.util;

import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;

import java.io.InvalidObjectException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	Object to represent a queue item
 */
@SuppressWarnings("serial")
public class QueueItem extends DBObject {
	private final static Log log = LogFactory.getLog(QueueItem.class);
	/** queue item status inactive */
	public static final int ST_INACTIVE = 0;
	
	/** queue item status active */
	public static final int ST_ACTIVE = 1;
	
	/** queue item status processing */
	public static final int ST_PROCESSING = 2;
	
	/** queue item status processed OK */
	public static final int ST_PROCESSED_OK = 3;
	
	/** queue item status processed error */
	public static final int ST_PROCESSED_ERROR = 4;
		
	/** queue item never delete */
	public static final int DI_NEVER = 0;
	
	/** queue item delete on process start*/
	public static final int DI_PROCESS_START = 1;
	
	/** queue item delete on process OK */
	public static final int DI_PROCESS_OK = 2;
	
	/** queue item delete process error */
	public static final int DI_PROCESS_ERROR  = 3;
	
	/** queue table name */
	public static final String TBL_QUEUE_ITEM  = "usm_queue_item";
	
	/** queue item Group type ICanbill invoicing*/
	public static final String TY_ICANBILL_INVOICING = "ICANBILL_INVOICING";

	/** queue item Group type ICanBill Rating */ 
	public static final String TY_ICANBILL_RATING = "ICANBILL_RATING";
	
	/** queue item Group type Print Group */
	public static final String TY_PRINT_GROUP = "PRINT_GROUP";
	
	/** queue item Group type Export */
	public static final String TY_EXPORT = "EXPORT";
	
	/** queue item Group type ICAN Provision */
	public static final String TY_ICANPROVISION = "ICANPROVISION";

	/** queue item Group type Reports */
	public static final String TY_REPORTING = "REPORTING";


	/**
	 * Initialize obejcts variables
	 */
	public QueueItem() {
		super(TBL_QUEUE_ITEM);
		setQeueItemID(-1);
		put("status", ST_INACTIVE);
		setPriorityNo(0);
		setDeleteItem(DI_NEVER);
	}
	/**
	 * {@inheritDoc}
	 */
	public String[] getPrimaryKeys()
	{
		String[] keys = {"queue_item_id","created_time"};
		return keys;
	}
	/**
	 * {@inheritDoc}
	 */
	protected IDataObject prePersist() throws Exception {
		if (getString("queue_item_name").length() == 0) {
			throw new InvalidObjectException("Queue item name connot be empty");
		}
		if (getString("group_id").length() == 0) {
			throw new InvalidObjectException("Group id connot be empty");
		}
		if (getString("type").length() == 0) {
			throw new InvalidObjectException("Type connot be empty");
		}
		if (getCreatedTime() == null) {
			put("created_time", CADate.getGMT());
		}
		remove("queue_item_details_count");
		return super.prePersist();
	} 
	
	/**
	 * Persist the queue item to the database
	 * @throws Exception
	 */
	public void save() throws Exception {
		CommonDB db = CommonDB.getDB();
		db.save(this);
	}
	
	/**
	 * set queue item id
	 * @param queueItemID
	 */
	private void setQeueItemID(int queueItemID) {
		put("queue_item_id", queueItemID);
	}
	
	/**
	 * set the status of the queue item
	 * @param status
	 */
	public void setStatus(int status) {
		processed(status,null);
	}
	
	/**
	 * set GroupID
	 * @param groupID
	 */
	public void setGroupID(String groupID) {
		put("group_id", groupID);
	}

	/**
	 * set the type of the queue item
	 * @param type
	 */
	public void setType(String type) {
		put("type", type);
	}

	/**
	 * set queue item created time
	 * @param createdTime
	 */
	public void setCreatedTime(CADate createdTime) {
		put("created_time", createdTime);
	}
	
	/**
	 * set name of the queue item
	 * @param name
	 */
	public void setName(String name) {
		put("queue_item_name", name);
	}
	
	/**
	 * set the owner of the queue item
	 * @param owner
	 */
	public void setOwner(String owner) {
		put("owner", owner);
	}
	
	/**
	 * set the start time of the queue item
	 * @param startTime
	 */
	public void setStartTime(CADate startTime) {
		put("start_time", startTime);
	}
	
	/**
	 * set the end time of the queue item
	 * @param endTime
	 */
	public void setEndTime(CADate endTime) {
		put("end_time", endTime);
	}
	
	/**
	 * set the delete item value of the queue item
	 * @param deleteItem
	 */
	public void setDeleteItem(int deleteItem) {
		put("delete_item", deleteItem);
	}
	
	/**
	 * set the deleted time of the queue item
	 * @param deletedTime
	 */
	public void setDeletedTime(CADate deletedTime) {
		put("deleted_time", deletedTime);
	}
	
	/**
	 * set the priority for the queue item unders process
	 * @param priorityNo
	 */
	public void setPriorityNo(int priorityNo) {
		put("priority_no", priorityNo);
	}
	
	/**
	 * Set the comments for the queue item
	 * @param comment
	 */
	public void setComment(String comment) {
		put("item_comment", comment);
	}
	
	/**
	 * Set the data1 field for the queue item
	 * @param data1
	 */
	public void setData1(String data1) {
		put("data1", data1);
	}
	
	/**
	 * Set the data2 field for the queue item
	 * @param data2
	 */
	public void setData2(String data2) {
		put("data2", data2);
	}
	
	/**
	 * Set the data3 field for the queue item
	 * @param data3
	 */
	public void setData3(String data3) {
		put("data3", data3);
	}
	
	/**
	 * get the queue item id
	 * @return
	 */
	public int getQueueItemID() {
		return getInteger("queue_item_id");
	}
	
	/**
	 * get the status of the queue
	 * @return
	 */
	public int getStatus() {
		return getInteger("status");
	}
	
	/**
	 * get group id 
	 * @return
	 */
	public String getGroupID() {
		return getString("group_id");
	}
	
	/**
	 * Get the created time
	 * @return
	 */
	public CADate getCreatedTime() {
		return getDate("created_time");
	}
	
	/**
	 * Get the type of the queue item
	 * @return
	 */
	public String getType() {
		return getString("type");
	}

	/**
	 * Get Name of the queue item
	 * @return
	 */
	public String getName() {
		return getString("queue_item_name");
	}
	
	/**
	 * Get the owner of the queue item
	 * @return
	 */
	public String getOwner() {
		return getString("owner");
	}
	
	/**
	 * Get the start time of the queue item
	 * @return
	 */
	public CADate getStartTime() {
		return getDate("start_time");
	}
	
	/**
	 * Get the end time of the queue item
	 * @return
	 */
	public CADate getEndTime() {
		return getDate("end_time");
	}
	
	/**
	 * Get the delete item of the queue item
	 * @return
	 */
	public int getDeleteItem() {
		return getInteger("delete_item");
	}
	
	/**
	 * Get the deleted time of the queue item
	 * @return
	 */
	public CADate getDeletedTime() {
		return getDate("deleted_time");
	}
	
	/**
	 * Get the priority number of the queue item
	 * @return
	 */
	public int getPriorityNo() {
		return getInteger("priority_no");
	}
	
	/**
	 * Get the comment for the queue item
	 * @return
	 */
	public String getComment() {
		return getString("item_comment");
	}
	
	/**
	 * Get the data1 of owner specific data
	 * @return
	 */
	public String getData1() {
		return getString("data1");
	}
	
	/**
	 * Get the data2 of owner specific data
	 * @return
	 */
	public String getData2() {
		return getString("data2");
	}
	
	/**
	 * Get the data3 of owner specific data
	 * @return
	 */
	public String getData3() {
		return getString("data3");
	}
	
	/**
	 * update queue items with status processed OK
	 * @param endTime
	 */
	public void processedOk(CADate endTime) {
		processed(ST_PROCESSED_OK, endTime);
	}
	
	/**
	 * update queue items with status processed error
	 * @param endTime
	 */
	public void processedError(CADate endTime) {
		processed(ST_PROCESSED_ERROR, endTime);
	}
	
	/**
	 * update queue items
	 * @param status
	 * @param time
	 */
	public void processed(int status, CADate time) {
		
		if (time == null) {
			time = CADate.getGMT();
		}
		if (status == ST_PROCESSING || status == ST_ACTIVE) {
			put("start_time", time);
		} else {
			put("end_time", time);
		}
		put("status", status);
		processDeleteItem();
	}
	
	/**
	 * Method to delete queue items based on the status
	 * i.e queue item status is ST_PROCESSING and 
	 * deleteItem  = DI_PROCESS_START then the
	 * QueueItem and its details are deleted from the database.
	 */
	public boolean processDeleteItem() {
		boolean delete = false;
		switch(getDeleteItem()) {
		case DI_PROCESS_START:
			if (getStatus() == ST_PROCESSING) {
				delete = true;
			}
			break;
		case DI_PROCESS_OK:
			if (getStatus() == ST_PROCESSED_OK) {
				delete = true;
			}
			break;
		case DI_PROCESS_ERROR:
			if (getStatus() == ST_PROCESSED_ERROR) {
				delete = true;
			}
			break;
		}
		if (delete) {
			try {
				CommonDB db = CommonDB.getExistingDB();
				if (db != null) {
					QueueItemDetails.delete(getQueueItemID(), getCreatedTime());
					db.destroy(this);
				}
			} catch (Exception e) {
				log.error("QITM0001", e);
			}
		}
		return delete;
	}
	
	/**
	 * Doubles single quotes so a value can be placed inside a SQL string literal
	 * @param value
	 * @return
	 */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * returns available queue items from database with this item's type
	 * and owner, without detailed item count
	 * @return
	 */
	public Vector getAllQueueItems(){
		return getAllQueueItems(getType(), getOwner(), false);	
	}
	
	/**
	 * returns available queue items from database in the passed type
	 * and owner with detailed item count
	 * @param type
	 * @param owner
	 * @param returnQueueItemDetailsCount
	 * @return
	 */
	public static Vector getAllQueueItems(String type, String owner, boolean returnQueueItemDetailsCount) {

		Vector Qitems = new Vector();
		try	{
			int count = 0;
			String whereExp = " type='" + escapeSql(type) + "'";
			if (owner != null && owner.length() > 0){
				whereExp = whereExp + " and owner ='" + escapeSql(owner) + "'";
			}
			CommonDB db = CommonDB.getExistingDB();
			Iterator itr = db.queryObjects(TBL_QUEUE_ITEM,whereExp);
			while (itr.hasNext()){
				QueueItem qObj = (QueueItem)itr.next();
				if (returnQueueItemDetailsCount) {
					count = QueueItemDetails.count(qObj.getQueueItemID(),qObj.getCreatedTime());
					qObj.put("queue_item_details_count", count);
				}
				Qitems.add(qObj);
			}
			itr = null;

		}catch(Exception ex){
			log.error("Error occured QueueItem.getAllQueueItems(), type:" + type + ", owner:" + owner, ex);
		}
		return Qitems;	
	}

	/**
	 * returns queue item details from database which match this queue item id,
	 * createdTime and owner
	 * @return
	 */
	public Iterator getQueueItemDetails(){
		Iterator itr = null;
		try	{
			CommonDB db = CommonDB.getExistingDB();
			String owner = getOwner();
			String whereExp = " queue_item_id = " + getQueueItemID() + " and created_time = " + db.getQueryExpr(getCreatedTime());
			if (owner != null && owner.length() > 0){
				whereExp = whereExp + " and owner ='" + escapeSql(owner) + "'";
			}
			log.debug("Getting all QueueItemDetails: " + whereExp);
			itr = db.queryObjects("usm_queue_item_detail",whereExp);
		}catch(Exception ex){
			log.error("Error occured in QueueItem.getQueueItemDetails",ex);
		}
		return itr;	
	}


	/**
	 * Static method to query the database by providing where expression
	 * @param whereExp
	 * @return
	 * @throws Exception
	 */
	public static Iterator query(String whereExp) 
		throws Exception {
		return query(null,whereExp);
	}
	
	/**
	 * Query method by providing fields and where expression
	 * @param fields
	 * @param whereExp
	 * @return
	 * @throws Exception
	 */
	public static Iterator query(Vector fields, String whereExp) 
		throws Exception {
		Iterator iter = null;
		CommonDB db = CommonDB.getDB();

		if (whereExp == null) 
			whereExp = "";	

		StringBuffer flds = new StringBuffer();
		if (fields == null || fields.size() == 0)
			flds.append("* ");
		else {
			boolean first = true;
			for (Enumeration e = fields.elements();e.hasMoreElements();) {
				if(!first)
					flds.append(", ");
				flds.append(e.nextElement());
				first = false;
			}
		}
		String sql = "select " + 
		flds.toString() +
		" from " + 
		TBL_QUEUE_ITEM +
		" where " +
		whereExp;

		iter = db.executeQuery(sql);
		return iter;
	}	
	
	/**
	 * Static method to get the queue item from the database 
	 * by providing queue item ID and createdTime
	 * @param queueItemID
	 * @param createdTime
	 * @return
	 */
	public static QueueItem find(int queueItemID, CADate createdTime) {
		QueueItem qObj = null;
		try  {
			CommonDB db = CommonDB.getExistingDB();
			Object[] objIDs = new Object[2];
			objIDs[0] = Integer.valueOf(queueItemID);
			objIDs[1] = createdTime;
			qObj = (QueueItem)db.getObject(TBL_QUEUE_ITEM, objIDs);
		} catch (Exception ex) {
			log.error("Error occured QueueItem.find(), queueItemID:" + queueItemID + ", createdTime:" + createdTime, ex);
		}
		return qObj;
	}
	
	/**
	 * @param type
	 * @param owner
	 * @param startTime
	 * @return QueueItem
	 */
	public static QueueItem getNext(String type, String owner, CADate startTime) 
	throws IncorrectDataException {
		log.debug("In QueueItem.getNext() for owner=" + owner + " type=" + type);
		Vector types = new Vector();
		types.addElement(type);
		return getNext(types, owner, startTime);
	}
	
	/**
	 * @param types
	 * @param owner
	 * @param startTime
	 * @return QueueItem
	 */
	public static QueueItem getNext(Vector types, String owner, CADate startTime) 
	throws IncorrectDataException {
		log.debug("In QueueItem.getNext() for owner=" + owner);
		QueueItem qObj = null;
		if (owner == null || owner.length() <= 0){
			throw new IncorrectDataException("Owner field is empty");
		}
		if ( types != null && types.size() > 0){
			if (startTime == null){
				startTime = CADate.getGMT();
			}
			CommonDB db = null;
			try{
				db = CommonDB.getDB();
				String startTimeStr = db.getQueryExpr(startTime);
				String typestr = ""; String type = "";
				for (int i = 0;i < types.size(); i++) {
					type = (String)types.elementAt(i);
					if (i != 0){
						typestr = typestr + ",";
					}
					typestr = typestr + "'" + escapeSql(type) + "'";
				}

				String str = " type in (" + typestr + ") and status = " + ST_ACTIVE;
				String str1 = "(select min(queue_item_id) from " + TBL_QUEUE_ITEM + " where " + str +
				" and created_time in (select min(created_time) from " + TBL_QUEUE_ITEM + " where " + str +
				" and queue_item_id in (select queue_item_id from  " + TBL_QUEUE_ITEM + " where " + str +
				" and priority_no in (select max(priority_no) from " + TBL_QUEUE_ITEM + " where " + str +"))))";

				StringBuffer qryStr = new StringBuffer("update " + TBL_QUEUE_ITEM + " set status = ");
				qryStr.append(ST_PROCESSING);
				qryStr.append(", owner = '").append(escapeSql(owner)).append("' ");
				qryStr.append(",start_time = ").append(startTimeStr);
				qryStr.append(" where queue_item_id in ").append(str1); 

				int rowCount = db.executeUpdate(qryStr.toString());
				log.trace( "updated rows:" + rowCount );

				if (rowCount > 0){
					qryStr = null;

					str = " type in (" + typestr + ") and status = " + ST_PROCESSING + " and start_time = " + startTimeStr;

					str1 = "(select max(queue_item_id) from " + TBL_QUEUE_ITEM + " where " + str +
					" and created_time in (select max(created_time) from " + TBL_QUEUE_ITEM + " where " + str +
					" and queue_item_id in (select queue_item_id from  " + TBL_QUEUE_ITEM + " where " + str +
					" and priority_no in (select min(priority_no) from " + TBL_QUEUE_ITEM + " where " + str +"))))";

					String str2 = "select * from " + TBL_QUEUE_ITEM + " where owner='" + escapeSql(owner) + "' and queue_item_id in ";
					qryStr = new StringBuffer(str2).append(str1); 

					Iterator itr = db.executeQuery(qryStr.toString()); 

					int count = 0;
					while (itr.hasNext()){
						qObj = (QueueItem)itr.next();
						qObj.processDeleteItem();
						count++;
					}
					itr = null;
					if (count > 1){
						log.debug(count + " QueueItem(s) found returning the last item: " + qObj.getQueueItemID());
					}
				}
				db.commit();
			} catch (Exception ex) {
				log.error("Error occured QueueItem.getNext()", ex);
				if (db != null){
					db.rollback();
				}
			} finally {
				CommonDB.freeDB();
			}
			if (qObj != null){
				log.debug("Found QueueItem QueueItemID=" + qObj.getQueueItemID());
			}
			log.debug("Done QueueItem.getNext()");
		} else { 
			throw new IncorrectDataException("Type field is empty");
		}
		return qObj;
	}
	
	/**
	 * Method to search queue items based on status and owner
	 * and return with flag true if it's found else false
	 * @param owner
	 * @param status
	 * @return
	 * @throws Exception
	 */
	public static boolean checkQueueItemsByOwner(String owner, int status) 
	throws Exception {
		boolean itemsExist = false;
		if (owner == null || owner.length() <= 0){
			throw new IncorrectDataException("Owner field is empty");
		}

		String queryString = "owner='" + escapeSql(owner) + "' and status=" + status;
		Iterator itr = query(null, queryString);
		if (itr.hasNext()){
			itemsExist = true;
		}
		return itemsExist;
	}
	
	/**
	 * Method to update the queue items with status
	 * by providing owner,status from, status to
	 * @param owner
	 * @param statusFrom
	 * @param statusTo
	 * @return
	 * @throws Exception
	 */
	public static int updateQueueItemStatus(String owner, int statusFrom, int statusTo)
	throws Exception {
		int count = 0;
		if (owner == null || owner.length() <= 0){
			throw new IncorrectDataException("Owner field is empty");
		}
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			StringBuffer sql = new StringBuffer();
			sql.append("update ").append(TBL_QUEUE_ITEM);
			sql.append(" set status=").append(statusTo);
			sql.append(" where status=").append(statusFrom);
			sql.append(" and owner='").append(escapeSql(owner)).append("'");
			count = db.executeUpdate(sql.toString());
		} catch (Exception ex) {
			log.error("Error occured QueueItem.updateQueueItemStatus()", ex);
			if (db != null){
				db.rollback();
			}
			throw ex;
		} finally {
			CommonDB.freeDB();
		}
		return count;
	}
}
