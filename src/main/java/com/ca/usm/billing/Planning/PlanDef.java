/*
 * Stores one plan definition per row of usm_plan_def, keyed by pd_id, and builds, checks and
 * queries those rows. The constructor fills numeric fields with -1 and the domain with an empty
 * string, and prePersist rejects a record while any of these unset values remain. For a new
 * record, prePersist then takes the next pd_id from the single-row counter table usm_id_pd.
 * queryPlanDef turns optional filters into a where clause. parseDetails turns a delimited request
 * string into PlanDefs, saves each one, and returns them keyed by the caller's own pdID.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class PlanDef extends BillingObject
{
	private final static Log log = LogFactory.getLog(PlanDef.class);
	
	/**
	 * Used in queryPlanDef as a "no filter" threshold: only a lvl or period greater than -1 adds a
	 * condition.
	 */
	public static final int PD_ALL            = -1;

	/**
	 * Level values; prePersist demands a level type only for the two catalog levels, 1 and 2.
	 */
	public static final int LV_ACCOUNT            = 0;
	public static final int LV_CATALOG            = 1;
	public static final int LV_CATALOG_ACCOUNT    = 2;

	/**
	 * Level type -1 means unset; queryPlanDef filters on lvl_type only for values above it.
	 */
	public static final int LT_NA                      = -1;
	public static final int LT_OFFERING                = 0;
	public static final int LT_RATE_PLAN               = 1;
	public static final int LT_RATE_DEFINITION         = 2;
	public static final int LT_OFFERING_RATEPLAN       = 3;
	public static final int LT_OFFERING_RATEPLAN_RATEDEF    = 4;
	public static final int LT_RATEPLAN_RATEDEF        = 5;

	/**
	 * Period codes; queryPlanDef forces PD_YEARLY whenever an end year is given.
	 */
	public static final int PD_MONTHLY        = 0;
	public static final int PD_QUTERLY        = 1;
	public static final int PD_YEARLY        = 2;

	/**
	 * Creates a new empty plan def
	 */
	public PlanDef()
	{
		// The -1 values and empty domain are the markers prePersist checks. Start date, end date
		// and set code are not set here, so callers must supply them before saving.
		super( "usm_plan_def" );

		// Set up the default values
		setID(-1);
		setDomain("");
		setYear( -1);
        setPeriod( -1);
        setLevel( -1);
		setLevelType( -1 );
		setActivity( 0 );
	}

	/**
	 * Returns the list of primary key names
	 * 
	 * @return the list of primary key names
	 */
	public String[] getPrimaryKeys()
	{
		String[] keys =
		{
			"pd_id"
		};
		return keys;
	}

	/**
	 * Package-private; prePersist overwrites pd_id with a generated value for new records anyway.
	 */
	void setID( int pd_id )
	{
		put( "pd_id", pd_id );
	}

	public void setDomain( String domain )
	{
		put( "domain", domain );
	}

	public void setYear( int year )
	{
        put( "year", year );
	}

	public void setStartDate( CADate date )
	{
		// Stored as a wv Date converted to GMT; getStartDate converts it back using CADate.GMT.
		Date wvdate = date.toWvDateAndGMT();
		put( "start_date", wvdate );
	}

	public void setEndDate( CADate date )
	{
		Date wvdate = date.toWvDateAndGMT();
		put( "end_date", wvdate );
	}

	public void setPeriod( int period )
	{
        put( "period", period );
	}

	public void setLevel( int level )
	{
		put( "lvl", level );
	}

	public void setLevelType( int levelType )
	{
		put( "lvl_type", levelType );
	}

	public void setPlanSetCode( String planSetCode )
	{
		put( "set_code", planSetCode );
	}

	public void setActivity( int activity )
	{
		put( "activity", activity );
	}

	public int getID()
	{
		return getInteger( "pd_id" );
	}

	public String getDomain()
	{
		return getString( "domain" );
	}

	public int getYear()
	{
		return getInteger( "year" );
	}

	/**
	 * Gets the start date as a GMT CADate
	 * 
	 * @return the start date as a GMT CADate
	 */
	public CADate getStartDate()
	{
		Date startDate = (Date)get( "start_date" );
		return CADate.convert( startDate, CADate.GMT);
	}

	/**
	 * Gets the end date as a GMT CADate
	 * 
	 * @return the end date as a GMT CADate
	 */
	public CADate getEndDate()
	{
		Date endDate = (Date)get( "end_date" );
		return CADate.convert( endDate, CADate.GMT);
	}

	public int getPeriod()
	{
		return getInteger( "period" );
	}

	public int getLevel()
	{
		return getInteger( "lvl" );
	}

	public int getLevelType()
	{
		return getInteger( "lvl_type" );
	}

	public String getPlanSetCode()
	{
		return getString( "set_code" );
	}

	public int getActivity()
	{
		return getInteger( "activity" );
	}

    
	/**
	 * Perform validation before record insertion 
	 * 
	 * @return a DBObject to be persisted
	 */
	protected IDataObject prePersist() throws Exception
	{
		// Checks run in order, and the first one that fails throws InvalidObjectException, so
		// nothing is persisted.
		if( getDomain().length() == 0 )
			throw new InvalidObjectException( "Domain must be specified" );

		if( getYear() == -1 )
			throw new InvalidObjectException( "Year must be specified" );

		if( getStartDate() == null )
			throw new InvalidObjectException( "Start Date must be specified" );

		if( getEndDate() == null )
			throw new InvalidObjectException( "End Date must be specified" );

		if( getPeriod() == -1 )
			throw new InvalidObjectException( "Period must be specified" );

		if( getLevel() == -1 )
			throw new InvalidObjectException( "Level must be specified" );

		int level = getLevel();
		// For LV_ACCOUNT (0), a level type of -1 is accepted; only catalog levels must name one.
		if( level == LV_CATALOG || level == LV_CATALOG_ACCOUNT )
		{
			if( getLevelType() == -1 )
				throw new InvalidObjectException( "Level type must be specified" );
		}

		if( getPlanSetCode() == null )
			throw new InvalidObjectException( "Set code must be specified" );

		// start entry by getting next id
		if (isNew())
		{
			// The id is drawn from the counter in the billing database of this record's own
			// domain.
			IDataSource db = BillingManager.getBillingDB(getDomain());
			put( "pd_id", getNextID(db) );
		}
		
		return super.prePersist();
	}

	/**
	 * Bumps the counter row, then reads it back. If the counter is 41, the update makes it 42 and
	 * 42 is returned. If the update touches no row because the table is empty, a row with 0 is
	 * inserted, so the first id issued is 0.
	 */
	private static int getNextID( IDataSource db ) throws Exception
	{
	
		StringBuffer sql = new StringBuffer();

		// update last used id
		sql.append( "update usm_id_pd set id=id+1" );
		int count = db.executeUpdate( sql.toString() );
		db.resetStates();
		
		// if no records, then set to 0
		if( count == 0 )
		{
			sql.setLength( 0 );
			sql.append( "insert into usm_id_pd values( 0 )" );
			db.executeUpdate( sql.toString() );
			db.resetStates();
		}
		
		// get updated id
		sql.setLength( 0 );
		sql.append( "select id from usm_id_pd" );
		Iterator<?> i = db.executeQuery( sql.toString() );
		db.resetStates();
				
		if( i.hasNext() )
		{
			// Takes the first column value of the first row, whatever its name, and reads it as a
			// Number.
			Number newID = (Number)((IDataObject)i.next()).values().next();
			return newID.intValue();
		}
		else
		{
			throw new Exception( "next plan_def id not found." );
		}

	}

    /**
     * Unpacks request fields by name; note this reads the domain from "fpdomain", while
     * parseDetails reads "domainid".
     */
    public static Iterator<?> queryPlanDef(IDataSource db, DBObject info) throws Exception 
    {
        return queryPlanDef(
                    db,
                    info.getString("fpdomain"),
                    info.getInteger("lvl"), 
                    info.getInteger("lvl_type"), 
                    info.getInteger("start_year"),
                    info.getInteger("end_year"),
                    info.getInteger("period"),
                    (CADate)info.get("start"),
                    (CADate)info.get("end"),
                    (ArrayList)info.get("set_code"),
                    (ArrayList)info.get("activity")
                    );
        
    }

    public static Iterator<?> queryPlanDef(
            IDataSource db, 
            String domain,
            int lvl, 
            int lvlType, 
            int start_year,
            int end_year,
            int period,
            CADate startDate,
            CADate endDate,
            ArrayList<?> setCode,
            ArrayList<?> activity
                ) throws Exception 
    {
        // With no data source given, the domain's billing database is used.
        if(db == null )
            db = BillingManager.getBillingDB(domain);
        
        // build optimal sql query
        StringBuffer sql = new StringBuffer();
        // The domain condition is always present, so every later clause can start with " and".
        sql.append("domain=").append( db.getQueryExpr(domain) );
        if (lvl > PlanDef.PD_ALL)
            sql.append(" and lvl=").append(lvl);

        if (lvlType > PlanDef.LT_NA)
            sql.append(" and lvl_type=").append(lvlType);

        if (setCode != null)
            sql.append(" and set_code in (").append(db.getQueryExpr(setCode)).append(")");

        if (activity != null)
            sql.append(" and activity in (").append(Util.collToSQL(activity)).append(")");

        // Year-range mode: start_year 5 and end_year 7 yield "year between 5 and 7 and period=2".
        // The period, startDate and endDate arguments are ignored in this mode.
        if ( end_year != -1) 
        {
            sql.append(" and year between ").append(start_year).append(" and ").append(end_year);
            // when end year != -1, we want yearly pmap objects
            sql.append(" and period=").append(PlanDef.PD_YEARLY);
        }
        else
        {
            // Single-year mode: start_year must match exactly, and the period and date bounds
            // apply only when they are given.
            sql.append(" and year=").append(start_year);
    
            if (period > PlanDef.PD_ALL) sql.append(" and period=").append(period);
    
            if (startDate != null)
            {
                // Converted to a GMT wv Date to match the form that setStartDate stores.
                sql.append(" and start_date>=").append( db.getQueryExpr(startDate.toWvDateAndGMT()) );
            }
            if (endDate != null)
            {
                sql.append(" and end_date<=").append( db.getQueryExpr(endDate.toWvDateAndGMT()) );
            }
        }
        // Sort by period within the year
        sql.append(" order by year, period, start_date");
        
        return db.queryObjects("usm_plan_def", sql.toString());
    } // end of query

    /** Parse a set of PlanDefs that have been passed in as a string
     * and persist the them in the DB
     * 
     */
    public static HashMap<Integer, PlanDef> parseDetails(
              IDataSource db
            , DBObject info
            , String planDefDetails
            , TimeZone tz
            ) throws Exception
    {
        // Domain, level and level type are shared by every parsed definition; each detail
        // contributes the remaining fields as name=value pairs.
        log.trace("Inside PlanDef.parseDetails...");
        
        // Track the PlanDefs
        HashMap<Integer, PlanDef> pdMap = new HashMap<Integer, PlanDef> ();
        
        // Get the common values
        String domain = info.getString("domainid");
        int level = info.getInteger("lvl");
        int levelType = info.getInteger("lvl_type");
        
        // Get the plan definitions
        Iterator<String> iDets = Util.getArgs(planDefDetails).iterator();
        while (iDets.hasNext())
        {
            // Get the plan definition detail
            String detStr = iDets.next();
            log.debug("Parsing detail: " + detStr);
            Iterator<String> iDet = Util.getSubArgs(detStr).iterator();
            
            // Fill in the fields of the plan definition
            PlanDef pd = new PlanDef();
            pd.setDomain( domain );
            pd.setLevel( level );
            pd.setLevelType( levelType );
            // Stays -1 if a detail has no pdID pair, so several such details share key -1 and the
            // last one saved replaces the earlier ones in the map.
            int pdID = -1;
            while (iDet.hasNext())
            {
                // Get the name value pair
                String detail = iDet.next();
                String name = Util.getArgName(detail);
                String value = Util.getArgValue(detail);
                
                // Names are matched case-insensitively. pdID is used only as the map key; the
                // stored pd_id comes from prePersist.
                if (name.equalsIgnoreCase("pdID"))
                {
                    pdID = Integer.parseInt(value);
                }
                else if (name.equalsIgnoreCase("start"))
                {
                    // Start dates are parsed at the beginning of the day and end dates at
                    // 23:59:59, both in tz, and the zone is set to GMT before storing.
                    CADate date = parseDate(value, true, tz);
                    if (date != null)
                    {
                        date.setTimeZone(CADate.GMT);
                        pd.setStartDate( date);
                    }
                }
                else if (name.equalsIgnoreCase("end"))
                {
                    CADate date = parseDate(value, false, tz);
                    if (date != null)
                    {
                        date.setTimeZone(CADate.GMT);
                        pd.setEndDate( date);
                    }
                }
                else if (name.equalsIgnoreCase("period") ||
                        name.equalsIgnoreCase("activity") ||
                        name.equalsIgnoreCase("year"))
                {
                    // Stored as integers under the name exactly as it was sent.
                    pd.put(name,Integer.parseInt(value));
                }
                else if (!name.equalsIgnoreCase("pd_id") &&
                        !name.equalsIgnoreCase("domain") &&
                        !name.equalsIgnoreCase("lvl") &&
                        !name.equalsIgnoreCase("lvl_type"))
                {
                    pd.put(name,value);
                }
            }
            
            // Saving runs prePersist validation; if it throws, the remaining details are not
            // processed, while earlier ones have already been passed to save.
            db.save( pd );
            
            pdMap.put(pdID, pd);
        }
        
        return pdMap;
    }
    
    
    private static CADate parseDate(String strDate, boolean startOfDay, TimeZone tz) 
    	throws Exception
    {
        // An empty value returns null, so the date field is left unset.
        if (strDate.length() == 0) return null;
        // A value shorter than 11 characters, such as a 10-character MM/dd/yyyy date, is treated
        // as date-only and gets the time of day appended.
        if (strDate.length() < 11)
        {
            strDate += (startOfDay?" 00:00:00":" 23:59:59");
        }
        return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);
    }
    
}
