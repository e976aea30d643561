package com.ca.usm.billing.Planning;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.StatementEngine.InvoiceHistory;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.io.InvalidObjectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Persistent fiscal period row in usm_fiscal_period keyed by fp_id.
 */
public class FiscalPeriod extends BillingObject{
	
	private static final Log log = LogFactory.getLog(FiscalPeriod.class);

	/**
	 * PD_ALL doubles as the "not set" marker for both period and year.
	 */
	public static final int PD_ALL		=-1;
	public static final int PD_MONTHLY	=0;
	public static final int PD_QUATERLY	=1;
	public static final int PD_YEARLY	=2;

	public FiscalPeriod(){
		super("usm_fiscal_period");
		// Defaults give an empty domain, no dates, and year and period at PD_ALL. Any exception
		// from the setters is swallowed.
		try{
			setDomain("");
			setStartDate(null);
			setEndDate(null);
			setPeriod(PD_ALL);
			setYear(PD_ALL);
		}
		catch(Exception ex){}
	}
	@Override
	public String[] getPrimaryKeys(){
		return new String[]{"fp_id"};
	}

	/**
	 * Set ID of this Fiscal Period.
	 * 
	 * @param v Value to set
	 */
	public void setID(int v){put("fp_id",v);}
	
	/**
	 * Set domain name of this Fiscal Period.
	 * 
	 * @param v Value to set
	 */
	public void setDomain(String v){put("domain",v);}

	/**
	 * Set name of this Fiscal Period.
	 * 
	 * @param v Value to set
	 */
	public void setName(String v){put("name",v);}

	/**
	 * Set year of this Fiscal Period.
	 * 
	 * @param v Value to set
	 */
	public void setYear(int v){put("year",v);}
	
	/**
	 * Set the start date of this Fiscal Period.
	 * 
	 * @param v Value to set
	 */
	public void setStartDate(Date v){put("start_date",v);}

	/**
	 * Set the end date of this Fiscal Period.
	 * 
	 * @param v Value to set
	 */
	public void setEndDate(Date v){put("end_date",v);}
	
	/**
	 * Set the period of this Fiscal Period.
	 * 
	 * @param v Value to set
	 */
	public void setPeriod(int v){put("period",v);}
	
	/**
	 * Get ID of this Fiscal Period.
	 */
	public int getID(){return getInteger("fp_id");}

	/**
	 * Get domain name of this Fiscal Period.
	 */
	public String getDomain(){return getString("domain");}
	
	/**
	 * Get name of this Fiscal Period.
	 */
	public String getName(){return getString("name");}

	/**
	 * Get year of this Fiscal Period.
	 */
	public int getYear(){return getInteger("year");}
	
	/**
	 * Get start date of this Fiscal Period.
	 */
	public Date getStartDate(){return (Date)get("start_date");}
	
	/**
	 * Get end date of this Fiscal Period.
	 */
	public Date getEndDate(){return (Date)get("end_date");}

	/**
	 * Get period of this Fiscal Period.
	 */
	public int getPeriod(){return getInteger("period");}
	
	/**
	 * Override prePersist() to validate the object
	 * before save.
	 * 
	 * @throws InvalidObjectException if domain, year, start date or end date is missing
	 */
	@Override
	protected IDataObject prePersist()throws Exception{
		if(getDomain().length()==0)
			throw new InvalidObjectException("Domain must be specified");
		// Only year is checked against PD_ALL; a period still at PD_ALL is accepted.
		if(getYear()==PD_ALL)
			throw new InvalidObjectException("Year must be specified");
		if(getStartDate()==null)
			throw new InvalidObjectException("Start Date must be specified");
		if(getEndDate()==null)
			throw new InvalidObjectException("End Date must be specified");

		return super.prePersist();
	}
	/**
	 * This method queries all the fiscal periods in a specific
	 * domain, ordered by year, period, start-date.
	 * 
	 * @param db the datasource connection
	 * @param domain the domain name
	 * @return iterator of fiscal periods
	 * 
	 * @throws Exception
	 */
	static public Iterator<?> queryFiscalPeriods(IDataSource db,String domain)throws Exception{
		StringBuffer sql=new StringBuffer();
		sql.append("select * from ").append("usm_fiscal_period");
		sql.append(" where domain=").append(db.getQueryExpr(domain));
		sql.append(" order by year, ");
		sql.append("period, start_date");
		return db.executeQuery(sql.toString());
	}

	/**
	 * This method deletes all the fiscal periods in the identified
	 * idList. All the plan data associated to the fiscal
	 * periods being deleted will also be deleted.
	 * 
	 * @param db the datasource connection
	 * @param idList a list of fiscal period ids
	 * 
	 * @throws Exception
	 */
	static public void deleteFiscalPeriod(IDataSource db,ArrayList<String> idList)throws Exception{
		// Plan data is deleted before the periods, so no plan row keeps a removed fp_id.
		if(idList!=null && idList.size()!=0){
			StringBuffer sql=new StringBuffer();
			sql.append("delete from ").append("usm_plan_data");
			sql.append(" where fp_id in (").append(db.getQueryExpr(idList)).append(")");
			db.executeUpdate(sql.toString());
	
			sql.setLength(0);
			sql.append("delete from ").append("usm_fiscal_period");
			sql.append(" where fp_id in (").append(db.getQueryExpr(idList)).append(")");
			db.executeUpdate(sql.toString());
		}
	}
	
	/**
	 * This method gets the FiscalPeriod from the database that matches the
	 * billing period of an invoice history.
	 * 
	 * @param db the datasource connection
	 * @param ih the invoice history
	 * @return the last matching FiscalPeriod, or null if none
	 * @throws Exception
	 */
	static public FiscalPeriod queryFiscalPeriod(IDataSource db,InvoiceHistory ih)throws Exception{
		FiscalPeriod fp=null;
		
		// Currently only utilizing Monthly fiscal periods
		if (!ih.getBillingCycle().equalsIgnoreCase("Monthly")){
			return null;
		}

		// Set the period
		int period = 0;
		int bcInterval = ih.getBillingCycleInterval();
		// Interval 1 maps to monthly (0), 3 to quarterly (1) and 12 to yearly (2). Any other
		// interval stays at 0.
		switch (bcInterval){
			case 1:
				period = 0;
				break;
			case 3:
				period = 1;
				break;
			case 12:
				period = 2;
				break;
			default:
				break;
		}

		Date wvStartDate = ih.getPeriodFromDate();
		Date wvEndDate = ih.getPeriodToDate();
		
		// Convert wvDate to CADate
		CADate startDate = CADate.convert(wvStartDate);
		CADate endDate = CADate.convert(wvEndDate);
		// Moves an end at midnight back to 23:59:59 of the previous day, matching the generated
		// periods, which end at 23:59:59.
		endDate.add(Calendar.SECOND, -1);
		
		StringBuffer sql=new StringBuffer();
		sql.append("select * from ").append("usm_fiscal_period");
		sql.append(" where ")
		.append("domain").append(" = ")
		.append(db.getQueryExpr(BillingManager.getDomain()));
		sql.append(" and ")
		.append("period").append(" = ")
		.append(period);
		// Both ends are widened by 12 hours. Example: 1 Mar 00:00 to 1 Apr 00:00 searches
		// start_date >= 28 Feb 12:00 and end_date <= 1 Apr 11:59:59.
		startDate.add(Calendar.HOUR,-12);
		endDate.add(Calendar.HOUR,12);
		log.debug("startDate:"+startDate +" and endDate:"+endDate);
		sql.append(" and ")
		.append("start_date").append(" >= ")
		.append(db.getQueryExpr(startDate));
		sql.append(" and ")
		.append("end_date").append(" <= ")
		.append(db.getQueryExpr(endDate));
		Iterator<?> i = db.executeQuery(sql.toString());
		
		// Every row is read and the last one is kept. The query has no order by, so which of
		// several matches wins is not fixed.
		while (i.hasNext())
		{
			fp = (FiscalPeriod) i.next();
		}
		return fp;
	}

	/**
	 * This method determines if the current fiscal period is used by a plan data.
	 * 
	 * @param db the datasource connection
	 * 
	 * @return true if fiscal period is used, false otherwise
	 * @throws Exception
	 */
	public boolean isUsed(IDataSource db)throws Exception{
		Iterator<?> itr = PlanData.queryPlanData(db,"fp_id = "+this.getID());
		if (itr.hasNext())
			return true;
		return false;
	}

	/**
	 * Returns true when no other period of the same domain, year and period type overlaps this
	 * one's dates. The first clause catches periods inside this one and the second catches any
	 * overlap. fpid excludes this period's own row.
	 */
	public boolean verifyPeriod(IDataSource db,int fpid,int type)throws Exception{
		StringBuffer sql=new StringBuffer();
		sql.append("select * from ").append("usm_fiscal_period");
		sql.append(" where domain=").append(db.getQueryExpr(getDomain()));
		sql.append(" and year=").append(getYear());

		sql.append(" and ( ")
		.append("(").append("start_date>=").append(db.getQueryExpr(getStartDate()))
		.append(" and ").append("end_date<=").append(db.getQueryExpr(getEndDate()))
		.append(")");

		sql.append(" or ")
		.append("(").append("start_date<=").append(db.getQueryExpr(getEndDate()))
		.append(" and ").append("end_date>=").append(db.getQueryExpr(getStartDate()))
		.append(")");
		
		sql.append(" )");
		
		sql.append(" and fp_id!=").append(fpid);
		sql.append(" and period=").append(type);
		Iterator<?> i=db.executeQuery(sql.toString());
		return !i.hasNext();
	}
	
	public static ArrayList<String> getPeriodIDs(IDataSource db,int period,CADate sdate,CADate edate)throws Exception{
		ArrayList<String> fpList=new ArrayList<String>();
		
		StringBuffer sql=new StringBuffer();
		sql.append("select * from ").append("usm_fiscal_period");
		// Only periods lying wholly inside sdate..edate, bounds included, are listed. Periods of
		// every domain are included.
		sql.append(" where period=").append(period);

		sql.append(" and ( ")
		.append("start_date").append(" between ").append(db.getQueryExpr(sdate))
		.append(" and ").append(db.getQueryExpr(edate)).append(")");

		sql.append(" and ( ")
		.append("end_date").append(" between ").append(db.getQueryExpr(sdate))
		.append(" and ").append(db.getQueryExpr(edate)).append(")");
		sql.append(" order by start_date");
		
		Iterator<?> i=db.executeQuery(sql.toString());
		while(i.hasNext()){
			FiscalPeriod fp=(FiscalPeriod)i.next();
			fpList.add(String.valueOf(fp.getID()));
		}
		return fpList;
	}
	
	/**
	 * Nothing is generated when the domain already has any period for year. With year <= 0 the
	 * year filter is dropped, so a period in any year blocks generation, and the year comes from
	 * CADate.getGMT().
	 */
	public static void generateMonthlyFiscalPeriods(int year,String domain) {
		
		BillingDB db = null;
		
		try{
			log.trace("In generateMonthlyFiscalPeriods");
			db=BillingManager.getBillingDB("");
			if(domain==null || domain.length()==0) 
				domain=TenantHelper.getServiceProviderID();
			
			StringBuffer sql=new StringBuffer();
			sql.append("select * from ").append("usm_fiscal_period");
			sql.append(" where domain=").append(db.getQueryExpr(domain));
			if (year > 0) {
			   sql.append(" and year=").append(db.getQueryExpr(Integer.valueOf(year)));
			}

			Iterator<?> i=db.executeQuery(sql.toString());
			db.commit();

			if (!i.hasNext()){
				for (int month = 0; month <= 11; month++) {
						CADate sDt = CADate.getGMT();
						if (year > 0) {
							sDt.set(Calendar.YEAR, year);
						} 
						sDt.set(Calendar.MONTH, month);
						sDt.set(Calendar.DATE, 1);
						sDt.setTimeOfDay(0, 0, 0);

						// Last second of the month
						CADate eDt = sDt.clone();
						// First day of the next month minus one day. Example: for month 1, 1 Mar
						// minus one day gives 29 Feb of a leap year, ending at 23:59:59.
						eDt.set(Calendar.MONTH, month + 1);
						eDt.add(Calendar.DATE, -1);
						eDt.setTimeOfDay(23, 59, 59);

						// Mid-month date used for the name and year
						CADate mDt = sDt.clone();
						// The name and year come from the 16th. SimpleDateFormat formats in the
						// default time zone, which could shift the 1st, 00:00 GMT into the
						// previous month.
						mDt.add(Calendar.DATE, 15);

						// Four or more M letters give the full month name in the default locale.
						SimpleDateFormat sdf = new SimpleDateFormat("MMMMMMM");
						String monthStr = sdf.format(mDt.getTime());
						int yr = mDt.get(Calendar.YEAR);

						log.debug("FP: Start:" + sDt.toString() + ", End:"
								+ eDt.toString() + ", Year:" + yr + ", Month:"
								+ monthStr + ", tz=" + sDt.getTimeZone().toString());

						FiscalPeriod fp = new FiscalPeriod();
						fp.setDomain(domain);
						fp.setName(monthStr);
						fp.setPeriod(FiscalPeriod.PD_MONTHLY);
						fp.setYear(yr);
						fp.setStartDate(sDt.toWvDate());
						fp.setEndDate(eDt.toWvDate());
						fp.save();
				}
					db.commit();
					
			} else
				log.debug("Fiscal Period already exist");
			
			i=null;
		
		}
		catch(Exception ex){
			log.error("FP0000", ex);
			if(db!=null) db.rollback();
			// Any failure rolls back and is passed to the caller as an unchecked exception.
			throw new RuntimeException(ex);
		}
		log.trace("Done generateMonthlyFiscalPeriods");
	}

	static public void usage(){
		log.debug("Usage:");
		log.debug("java com.ca.usm.billing.Planning.FiscalPeriod <method number> [year]");
		log.debug("where method numbers are:");
		log.debug("0 = Generate Monthly Fiscal Periods for the year specified");
		log.debug("[year] = The year to generate fiscal period, defaults to current year");
	}
	static public void createFiscalPeriod(){
		FiscalPeriod fp = new FiscalPeriod();
		// -1 and null mean the current year and the service provider domain.
		fp.generateMonthlyFiscalPeriods(-1,null);
	}
	/**
	 * Command line calling routine
	 * 
	 * @param argv	Command line arguments
	 * 				The first argument is the method number to call
	 * 				The second is optional for some methods and specifies the 
	 * 				year for Monthly FP generation. 
	 */
	static public void main(String argv[]){
		try{
			if(argv.length<1){
				log.debug("Invalid Parameters");
				usage();
				System.exit(1);
			}
				
			int methodNo=Integer.parseInt(argv[0]);
			int year = -1;
			if (argv.length > 1) {
				year = Integer.parseInt(argv[1]);
			}
			
			BillingManager.connect("");

			FiscalPeriod fp=new FiscalPeriod();
			
			// Only method 0 exists. An unknown number prints usage and still exits with status 0.
			switch(methodNo) {
			case 0:
				fp.generateMonthlyFiscalPeriods(year,null);
				break;
			default:
				log.debug("Error Invalid Argument: Method number out of range");
				usage();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
