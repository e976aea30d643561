/*
 * Converts amounts between currencies through a base currency, which is USD unless the billing
 * configuration names another. The rates come from a static map keyed by symbol, where each entry
 * is a Vector of alternating date and rate values read in date order from usm_exchange_rate.
 * getInstance reloads this cache when it is older than fifteen minutes and returns a new instance.
 * refresh only clears the load timestamp, so the next getInstance reloads. Lookups and reloads
 * synchronize on the map, so a lookup never sees the cache while it is being cleared and refilled.
 */
package com.ca.usm.billing;

import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class ExchangeRates implements IExchangeRates {
    /**
     * Maps each symbol to a Vector of [date, rate, date, rate, ...], with dates ascending as
     * ordered by the query.
     */
    private static Map m_rates = new ConcurrentHashMap();
    private static String m_keyCurrency = null;
    /**
     * Time of the last successful load in milliseconds; a value of 0 forces a reload.
     */
    private static long m_lastLoad = 0;
    private static String baseCurrency = "USD";
    private static final Log log = LogFactory.getLog(ExchangeRates.class );

    static {
        // The base currency may be overridden by the billing configuration.
        BillingConfig bc = new BillingConfig();
        BillingConfigObject bcObj = bc.getBillingConfigObject("INSTALLED_DEFAULT", "system", "basecurrency");
        if (bcObj != null) {
            baseCurrency = bcObj.getValue();
            if(log.isDebugEnabled())log.debug("Base currency found in configuration : " + baseCurrency);
        }
    }

    private static void refreshExchangeRatesCache() {
        synchronized (m_rates) {
            // reload at most once per 15 minutes
            if ( ( System.currentTimeMillis() - m_lastLoad ) < 15 * 60 * 1000 ) {
                return;
            }
            log.trace( "Loading exchange rates..." );
            IDataSource db = null;
            // Cleared before loading. If the load fails, the map stays empty or partial until the
            // next call reloads, because m_lastLoad is not stamped.
            m_rates.clear();
            try {
                if ( m_keyCurrency == null ) {
                    Tenant spTenant = TenantHelper.getServiceProvider();
                    m_keyCurrency = spTenant.getCurrencyTypeCode();
                }

			    db = BillingManager.getBillingDB("");
                Iterator<?> rows = db.executeQuery("select symbol_1, exchange_date, rate from usm_exchange_rate order by symbol_1,exchange_date" );
                // each symbol maps to a flat list of (date, rate) pairs
                Vector tempExchangeRates = null;
                while ( rows.hasNext() ) {
				    Iterator<?> columns = ( (IDataObject) rows.next() ).values();
                    Object symbol   = columns.next();
                    Date exchangeDate = (Date) columns.next();
                    Object rate     = columns.next();
                    // Rows arrive sorted by symbol, so each symbol's pairs are appended to one
                    // list in date order.
                    if(m_rates.get(symbol) != null) {
                        tempExchangeRates = (Vector)m_rates.get(symbol);
                    } else {
                        tempExchangeRates = new Vector();
                    }
                    tempExchangeRates.add(exchangeDate);
                    tempExchangeRates.add(rate);
                    m_rates.put( symbol, tempExchangeRates );
                }
            } catch (Exception ex) {
                log.error( "Error loading   rates: " + ex.getMessage() );
				if (db != null) {
					db.rollback();
				}
				return;
            }

            m_lastLoad = System.currentTimeMillis();
        }
    }

    public static void refresh() {
        synchronized (m_rates) {
            // With 0 stored, the next age check exceeds fifteen minutes and getInstance reloads.
            m_lastLoad = 0;
        }
    }

	static IExchangeRates getInstance() {
		IExchangeRates rates = null;
		synchronized (m_rates) {
			refreshExchangeRatesCache();
			rates = new ExchangeRates();
		}

		return rates;
	}

	private ExchangeRates() {
	}

	@Override
	public double lookup( String from, String to, double value ) throws Exception {
	    // With no periods given, the latest rate dated at or before now is used.
	    return lookup( from, to, value, null, null );
	}

	@Override
	public double lookup( String from, String to, double value, CADate fromPeriod, CADate toPeriod ) throws Exception {

	    // Zero converts to zero; null or empty codes, and equal codes, return the value
	    // unconverted.
	    if( value == 0 ) {
	        return value;
	    }

	    if( from == null || from.isEmpty() ) {
	        log.debug( "From currency is null");
	        return value;
	    }

	    if( to == null || to.isEmpty() ) {
	        log.debug( "To currency is null");
	        return value;
	    }

	    if (from.equals(to)) {
	        return value;
	    }

        // Converts in two steps through the base currency: divide by the base-to-source rate, then
        // multiply by the base-to-target rate. With base USD, EUR at 0.9 and GBP at 0.8, 90 EUR
        // becomes 100 USD and then 80 GBP.
        synchronized (m_rates) {
            if (!from.equals(baseCurrency)) {
                Object rate = findExchangeRate(baseCurrency, from, fromPeriod, toPeriod);
                if(rate == null) {
                    log.info("Exchange rate not found: " + (from ));
                    // A missing source rate returns the input unchanged.
                    return value;
                } else {
                    // The rate goes through toString, so any numeric column type parses.
                    value /= Double.parseDouble(rate.toString());
                    log.debug(" value: "+value);
                }
            }
            if (!to.equals(baseCurrency)) {
                Object rate = findExchangeRate(baseCurrency, to, fromPeriod, toPeriod);
                if(rate == null) {
                    log.info("Exchange rate not found: " + (to ));
                    // A missing target rate returns the amount already converted into the base
                    // currency, not the original input.
                    return value;
                } else {
                    value *= Double.parseDouble(rate.toString());
                    log.debug(" value: "+value);
                }
            }

			return value;
		}
	}
    
    private Object findExchangeRate(String from, String to, CADate fromPeriod, CADate toPeriod) {
        
        Object rate = null;
        
        // The list is found by the target symbol alone; the from argument does not select which
        // rows are used.
        Vector exchangeRates = (Vector)m_rates.get(to);
        if (exchangeRates == null) {
            return null;
        }
        // A single pair is used whatever its date and whatever periods were given.
        if (exchangeRates.size() == 2 ) {
            rate = exchangeRates.lastElement();
        } else if(exchangeRates.size() > 2 && (fromPeriod == null && toPeriod == null)) {
            int exchangeRatesCount = 0;
            Date exchangeRateDate = null;
            while(exchangeRatesCount < exchangeRates.size()) {
                exchangeRateDate = (Date) exchangeRates.elementAt(exchangeRatesCount);
                CADate currentSystemTime = null;
                final TimeZone tzGMT = CADate.GMT;
                currentSystemTime = new CADate(tzGMT);
                Date currentSystemTimeWv = currentSystemTime.toWvDateAndGMT();
                if(!(exchangeRateDate.greaterThan(currentSystemTimeWv))) {
                    rate = exchangeRates.elementAt(exchangeRatesCount+1);
                }                
                exchangeRatesCount += 2;
            }
        } else {
            
            // Reached when a period bound is given; both bounds are dereferenced here.
            final Date fromDate = fromPeriod.toWvDate();
            final Date toDate = toPeriod.toWvDate();
            
            
            for(int count = 0; count < exchangeRates.size();) {
                Date date = (Date) exchangeRates.get(count);
                // A pair dated before fromDate, or otherwise not after toDate, overwrites rate.
                // When fromDate is not after toDate, the last pair dated on or before toDate wins.
                // For example, rates on the 1st and the 20th with toDate on the 10th give the rate
                // from the 1st.
                if(!(date.greaterThan(fromDate)) && !(date.equals(fromDate) )) {
                   rate = exchangeRates.get(count+1);
                } else if(date.before(toDate ) ||date.equals(toDate) ) {
                    rate = exchangeRates.get(count+1);
                } 
                count+=2;
            }
        }
       return rate; 
    }
}
