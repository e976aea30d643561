/*
 * Maps rows of usm_offering_sla, keyed by offering_sla_def_id, onto a BillingObject with typed
 * getters and setters for each column. Static helpers create or update a definition (addSLA), load
 * one by id or a filtered set for an offering and item, and apply a batch of edits. The batch
 * edits come as one delimited string: some definitions are saved and others deleted, and all of it
 * is committed or rolled back together. getRequestItemAvg runs a request fulfillment report for an
 * offering and item and returns its rows as ReportObjects.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.reporting.Plugins.RequestFulfillmentReport;
import com.ca.usm.reporting.ReportObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

public class OfferingSLA extends BillingObject
{
    private static final Log log = LogFactory.getLog( OfferingSLA.class );
    public static final String TBL_OFFERING_SLA = "usm_offering_sla";
    protected static final String FLD_OFFERING_SLA_DEF_ID = "offering_sla_def_id";
    protected static final String FLD_OFFERING_ID = "offering_id";
    protected static final String FLD_ITEM_ID = "item_id";
    protected static final String FLD_START_STATUS = "start_status";
    protected static final String FLD_END_STATUS = "end_status";
    protected static final String FLD_WRN_MILLIS = "wrn_millis";
    protected static final String FLD_VIO_MILLIS = "vio_millis";
    protected static final String FLD_IS_OPTION_DECISION_SLA = "is_option_decision_sla";
    protected static final String FLD_IS_ACTIVE = "is_active";
    protected static final String FLD_NAME = "sla_def_name";
    protected static final String FLD_EXPECTATION_LEVEL = "sla_expectation_level";
    protected static final String FLD_CREATED_DATE = "created_date";
    protected static final String FLD_LAST_MODIFIED_DATE = "last_modified_date";
    /**
     * Value of a record's ninth field that asks saveOfferingSLA to delete the definition named in
     * its sixth field.
     */
    private static final String MARKER_DELETE = "D";

    public OfferingSLA()
    {
        super( TBL_OFFERING_SLA );

        // Only the definition id is the primary key, so offering and item ids are ordinary columns
        // here.
        String[] pkeys = { FLD_OFFERING_SLA_DEF_ID };
        setPrimaryKeys( pkeys );
    }

    public String getOfferingSLADefId()
    {
        return getString( FLD_OFFERING_SLA_DEF_ID );
    }

    public int getOfferingID()
    {
        return getInteger( FLD_OFFERING_ID );
    }

    public int getItemID()
    {
        return getInteger( FLD_ITEM_ID );
    }

    public int getStartStatus()
    {
        return getInteger( FLD_START_STATUS );
    }

    public int getEndStatus()
    {
        return getInteger( FLD_END_STATUS );
    }

    public int getWrnMillis()
    {
        return getInteger( FLD_WRN_MILLIS );
    }

    public int getVioMillis()
    {
        return getInteger( FLD_VIO_MILLIS );
    }

    public String getName()
    {
        return getString( FLD_NAME );
    }

    public int getExpectationLevel()
    {
        return getInteger( FLD_EXPECTATION_LEVEL );
    }

    public boolean isDecisionSLA()
    {
        return getBoolean( FLD_IS_OPTION_DECISION_SLA, false );
    }

    public boolean isActive()
    {
        return getBoolean( FLD_IS_ACTIVE, false );
    }

    public void setOfferingSLADefId(String val)
    {
        put( FLD_OFFERING_SLA_DEF_ID, val);
    }
    public void setOfferingID(int val)
    {
        put( FLD_OFFERING_ID, val);
    }

    public void setItemID(int val)
    {
        put( FLD_ITEM_ID, val );
    }

    public void setStartStatus( int val)
    {
        put( FLD_START_STATUS, val);
    }

    public void setEndStatus(int val)
    {
        put( FLD_END_STATUS, val);
    }

    public void setWrnMillis(long val)
    {
        put( FLD_WRN_MILLIS, val );
    }

    public void setVioMillis(long val)
    {
        put( FLD_VIO_MILLIS, val );
    }

    public void setDecisionSLA( boolean val)
    {
        put( FLD_IS_OPTION_DECISION_SLA, val );
    }

    public void setActive( boolean val )
    {
        put( FLD_IS_ACTIVE, val );
    }

    public void setName(String name)
    {
        put( FLD_NAME, name );
    }

    public void setExpectationLevel(int level)
    {
        put( FLD_EXPECTATION_LEVEL, level );
    }

    public void setCreatedDate( CADate d)
    {
        put( FLD_CREATED_DATE, d );
    }

    public void setLastModifiedDate( CADate d )
    {
        put( FLD_LAST_MODIFIED_DATE, d );
    }

    public CADate getCreatedDate( )
    {
        return getDate( FLD_CREATED_DATE );
    }

    public CADate getLastModifiedDate( )
    {
        return getDate( FLD_LAST_MODIFIED_DATE );
    }

    /**
     * Creates a new definition when defId is empty; otherwise it loads and updates the existing
     * one. Every call marks the row active, stamps the last modified date with the current GMT
     * time, and saves it.
     */
    public static void addSLA(int lOfferingID,
                              int lItemID,
                              int iStartStatus,
                              int iEndStatus,
                              long lWrnMillis,
                              long lVioMillis,
                              int decisionSLA,
                              String defId,
                              String name,
                              int expLevel
                              )
            throws Exception
    {
        OfferingSLA slaObj = null;

        CADate d = CADate.getGMT();

        // New rows get a fresh UUID, the offering and item ids and a created date. Existing rows
        // keep theirs, because those setters run only in this branch.
        if ( defId.isEmpty() )
        {
            slaObj = new OfferingSLA();
            slaObj.setOfferingSLADefId( new UUID().toString() );
            slaObj.setOfferingID( lOfferingID );
            slaObj.setItemID( lItemID );
            slaObj.setCreatedDate( d );
        }
        else
        {
            slaObj = getOfferingSLA( defId );
        }

        slaObj.setName( name );
        slaObj.setExpectationLevel( expLevel );
        slaObj.setLastModifiedDate( d );

        // decisionSLA is an int flag: exactly 1 means true, and any other value, such as 0 or 2,
        // means false.
        if ( decisionSLA == 1 )
            slaObj.setDecisionSLA( true );
        else
            slaObj.setDecisionSLA( false );

        slaObj.setActive( true );
        slaObj.setStartStatus(iStartStatus);
        slaObj.setEndStatus(iEndStatus);
        slaObj.setWrnMillis(lWrnMillis);
        slaObj.setVioMillis(lVioMillis);

        // save() writes through the object's own storage. Callers such as saveOfferingSLA commit
        // separately.
        slaObj.save();
    }

    public static OfferingSLA getOfferingSLA( String offeringSLADefId )
            throws Exception
    {
        IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());

        return ( OfferingSLA ) db.getObject( TBL_OFFERING_SLA, offeringSLADefId );
    }

    public static Vector<Object> getOfferingSLA( int lOfferingID, int lItemID )
            throws Exception
    {
        return getOfferingSLA( lOfferingID, lItemID, -1, -1 );
    }

    /**
     * A start or end status of zero or less leaves that filter out, and only active rows are
     * returned. Decision SLAs are sorted first.
     */
    public static Vector<Object> getOfferingSLA( int lOfferingID,
                                                 int lItemID,
                                                 int iStartStatus,
                                                 int iEndStatus )
            throws Exception
    {
        IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
        StringBuffer whereClause = new StringBuffer();

        // Example: (10, 20, -1, 5) builds "end_status=5 and offering_id=10 and item_id=20 and
        // is_active=1 order by is_option_decision_sla desc".
        if (iStartStatus > 0)
            whereClause.append(FLD_START_STATUS).append("=").append(iStartStatus).
                    append(" and ");

        if (iEndStatus > 0)
            whereClause.append(FLD_END_STATUS).append("=").append(iEndStatus).
                    append(" and ");

        whereClause.append(FLD_OFFERING_ID).append("=").append(lOfferingID).
                append(" and ");
        whereClause.append(FLD_ITEM_ID).append("=").append(lItemID).
                append(" and ");

        whereClause.append(FLD_IS_ACTIVE).append("=").append(1);

        whereClause.append(" order by ").append(FLD_IS_OPTION_DECISION_SLA).
                append(" desc ");

        Iterator< ? > dbItr = db.queryObjects(TBL_OFFERING_SLA, whereClause.toString());

        // The iterator is drained into a Vector so callers get a complete, reusable list.
        Vector<Object> vec = new Vector<Object>();

        while ( dbItr.hasNext())
        {
            vec.add(dbItr.next());
        }

        return vec;
    }
    /**
     * sSLA holds records separated by '|' whose fields are separated by '!': start status, end
     * status, warn millis, violation millis, decision flag, definition id, name, expectation
     * level, marker. Saves run per record as they are parsed. Deletes are gathered into one
     * statement run afterwards, and a single commit or rollback covers both.
     */
    public static void saveOfferingSLA( int lOfferingID, int lItemID, String sSLA)
            throws Exception
    {
        IDataSource db = null;
        try
        {
            db = BillingManager.getBillingDB(BillingManager.getDomain());
            StringBuffer sql = new StringBuffer("delete from ").append(TBL_OFFERING_SLA).append(" where ");
            sql.append( FLD_OFFERING_SLA_DEF_ID ).append(" in (");
            List<Object> deleteParams = new ArrayList<Object>();
            boolean notFirst = false;
            int deleteCount = 0;
            // An empty string skips parsing and deletes nothing, but still commits.
            if (sSLA.length() > 0)
            {
                String[] arrSLA = sSLA.split("\\|");
                for (int i=0;i<arrSLA.length;i++)
                {
                    String[] arrData = arrSLA[i].toString().split("!");
                    // Example: "1!2!60000!120000!0!!Review!3!X" has no D marker and an empty id,
                    // so addSLA creates a new definition named Review with expectation level 3.
                    // "0!0!0!0!0!abc!x!!D" queues id abc for deletion.
                    if (arrData[8].equals(OfferingSLA.MARKER_DELETE))
                    {
                        if (notFirst)
                            sql.append(",");
                        else
                            notFirst = true;
                        sql.append("?");
                        // Each deleted id is bound as a parameter, and one placeholder is appended
                        // per id, comma-separated after the first.
                        deleteParams.add(arrData[5]);
                        deleteCount++;
                    }
                    else
                        OfferingSLA.addSLA(lOfferingID, lItemID, Integer.parseInt( arrData[0] ), Integer.parseInt( arrData[1] ), Long.parseLong( arrData[2] ), Long.parseLong( arrData[3] ), Integer.parseInt( arrData[4] ), arrData[5], arrData[6], arrData[7].isEmpty()?0:Integer.valueOf(arrData[7]));
                }
            }
            // The delete runs only if at least one record carried the marker, so the statement is
            // never sent with an empty "in (" list.
            if (deleteCount > 0 ) {
                sql.append(")");
                log.debug("delete query = " + sql.toString());
                db.executeUpdate(sql.toString(), deleteParams);
            }
            db.commit();
        }
        catch(Exception ex)
        {
            log.error("OFFSLA0001", ex);
            // Saves and deletes made so far are rolled back together, and the original exception
            // is rethrown.
            if (db != null)
            {
                db.rollback();
            }

            throw ex;
        }
    }

    /**
     * Runs a RequestFulfillmentReport with these values as its variables and copies each result
     * map into a ReportObject.
     */
    public static Iterator<ReportObject> getRequestItemAvg( String sOfferingID,
                                                            String sItemID,
                                                            String sStatusRanges,
                                                            String sDomain,
                                                            String sStartDate,
                                                            String sEndDate )
            throws Exception
    {
        try
        {
            log.trace( "In getRequestItemAvg()" );
            // Nulls are replaced with empty strings because a Hashtable rejects null values and
            // would throw on put.
            if (sOfferingID == null )
                sOfferingID = "";
            if (sItemID == null)
                sItemID = "";
            if (sStatusRanges == null)
                sStatusRanges = "";
            if (sDomain == null)
                sDomain = "";
            if (sStartDate == null)
                sStartDate = "";
            if (sEndDate == null)
                sEndDate = "";

            Map< String, Object > vars  = new Hashtable< String, Object >();
            vars.put( "OFFERING_ID", sOfferingID );
            vars.put( "RATE_ITEM_ID", sItemID );
            vars.put( "STATUS_RANGES", sStatusRanges );
            vars.put( "DOMAIN", sDomain );
            vars.put( "START_DATE", sStartDate );
            vars.put( "END_DATE", sEndDate );
            // The type id is fixed for every call; callers cannot change it.
            vars.put( "TYPE_ID", "2" );

            RequestFulfillmentReport rfr = new RequestFulfillmentReport();
            rfr.setVariables( vars );

            Iterator< Map< String, Object > > results = rfr.getRows(null, 0, 0 );

            List<ReportObject> rows = new ArrayList<ReportObject>();

            while( results.hasNext())
            {
                ReportObject rObj = new ReportObject();
                rObj.fromMap( results.next() );
                rows.add(rObj);
            }

            // Rows are copied into a list before returning, so the iterator does not depend on the
            // report's result iterator.
            return rows.iterator();
        }
        catch(Exception ex)
        {
            log.error("OFFSLA0002", ex);

            throw ex;
        }

    }
}
