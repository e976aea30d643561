package com.ca.usm.billing.util;

import com.ca.usm.datasource.CADate;

/**
 * Exchange rate lookup interface. This interface can be used to handle 
 * conversion of items with different currencies to a standard one.  
 *
 */
public interface IExchangeRates
{
	/**
	 * Converts the amount from the source currency to destination currency
	 * @param fromCurrency The ISO Code of the source currency
	 * @param toCurrency The ISO Code of the destination currency
	 * @param amount The amount to be converted
	 * @return The amount in destination currency
	 */
	public double lookup(String fromCurrency, String toCurrency, double amount) throws Exception;
	
	/**
	 * Converts the amount from the source currency to destination currency
	 * @param fromCurrency The ISO Code of the source currency
	 * @param toCurrency The ISO Code of the destination currency
	 * @param amount The amount to be converted
	 * @param fromDate CADate from which the conversion is calculated
	 * @param toDate CADate from which the conversion ends
	 * @return The amount in destination currency
	 */
	public double lookup(String fromCurrency, String toCurrency, double amount, CADate fromDate, CADate toDate) throws Exception;	
}
