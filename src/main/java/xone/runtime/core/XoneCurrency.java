package xone.runtime.core;

import java.util.Date;

import xone.interfaces.ICurrencyConversion;
import xone.utils.NumberUtils;

/**
 * Currency object (ProgID ASGestion.CASMoneda). Each currency of the collection holds its rate in
 * the CAMBIO field; the amount is taken to this currency through those rates.
 */
public class XoneCurrency extends XoneDataObject implements ICurrencyConversion {

	public XoneCurrency(XoneDataCollection dc) {
		super(dc);
	}

	/**
	 * The rate date is not used: each currency holds a single rate.
	 */
	@Override
	public double ConvertAmount(double dbAmount, int idFromCurrency, Date rateDate) {
		if (idFromCurrency == getId())
			return dbAmount;

		try {
			XoneDataObject pFrom = getOwnerCollection().get(String.valueOf(idFromCurrency));
			double dbRate = NumberUtils.SafeToDouble(get("CAMBIO"));
			// An unknown source currency or a zero rate on this currency returns the amount
			// unchanged, so the division below never divides by zero.
			if (pFrom == null || dbRate == 0)
				return dbAmount;

			// From-rate over this rate: 100 from a currency with CAMBIO 2, taken to one with
			// CAMBIO 4, gives 100 * 2 / 4 = 50.
			return dbAmount * NumberUtils.SafeToDouble(pFrom.get("CAMBIO")) / dbRate;
		} catch (Exception e) {
			e.printStackTrace();
			return dbAmount;
		}
	}
}
