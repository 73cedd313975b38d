/*
 * Converts an amount from a currency id at the rate for a date.
 */
package xone.interfaces;

import java.util.Date;

public interface ICurrencyConversion 
{
	double ConvertAmount (double dbAmount, int idFromCurrency, Date rateDate);
}
