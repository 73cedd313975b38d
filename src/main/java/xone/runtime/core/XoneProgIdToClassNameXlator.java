/*
 * Maps a ProgId string to the name of the runtime class that should represent it, using a lookup
 * table built once when the class loads. Only a few ProgIds map to specialised classes such as
 * XoneCompany, XoneUser and XoneCurrency, and every unknown or unmapped id falls back to
 * "XoneDataObject".
 */
package xone.runtime.core;

import android.text.TextUtils;

import java.util.HashMap;

public class XoneProgIdToClassNameXlator
{
	
	/**
	 * Filled once during static initialization and only read afterwards, by ProgIdToClassName.
	 */
	private static final HashMap<String, String> MAP_ALL_PROGIDS = getAllProgIds();

	private static HashMap<String, String> getAllProgIds()
	{
		HashMap<String, String> mapAll = new HashMap<String, String>();

		mapAll.put("ASData.CASBasicDataObj", "XoneDataObject");
		mapAll.put("ASGestion.CASEmpresa", "XoneCompany");
		mapAll.put("ASGestion.CASAlmacen", "XoneDataObject");
		mapAll.put("ASGestion.CASArticulo", "XoneDataObject");
		mapAll.put("ASGestion.CASClient", "XoneDataObject");
		mapAll.put("ASGestion.CASSuminist", "XoneDataObject");
		mapAll.put("ASGestion.CASUser", "XoneUser");
		mapAll.put("ASGestion.CASDpto", "XoneDataObject");
		mapAll.put("ASGestion.CASDetalle", "XoneDataObject");
		mapAll.put("ASGestion.CASFactura", "XoneDataObject");
		mapAll.put("ASGestion.CASTicket", "XoneDataObject");
		mapAll.put("ASGestion.CASOrdServicio", "XoneDataObject");
		mapAll.put("ASGestion.CASPedido", "XoneDataObject");
		mapAll.put("ASGestion.CASEstado", "XoneDataObject");
		mapAll.put("ASGestion.CASFormaPago", "XoneDataObject");
		mapAll.put("ASGestion.CASMoneda", "XoneCurrency");
		mapAll.put("ASGestion.CASSerie", "XoneDataObject");
		mapAll.put("ASGestion.CASCateg", "XoneDataObject");
		mapAll.put("ASGestion.CASTipoIVA", "XoneDataObject");
		mapAll.put("ASGestion.CASRecibo", "XoneDataObject");
		mapAll.put("ASGestion.CASTipoDoc", "XoneDataObject");		
		mapAll.put("ASGestion.CASTarifa", "XoneDataObject");		
		mapAll.put("ASGestion.CASDetTarifa", "XoneDataObject");
		mapAll.put("ASGestion.CASCamion", "XoneDataObject");
		mapAll.put("ASGestion.CASCartera", "XoneDataObject");
		mapAll.put("ASGestion.CASCaja", "XoneDataObject");
		mapAll.put("ASGestion.CASStock", "XoneDataObject");

		return mapAll;
	}

	/**
	 * The lookup is exact and case-sensitive: "ASGestion.CASUser" gives "XoneUser", but
	 * "asgestion.casuser" or null finds no entry and gives "XoneDataObject".
	 */
	public static String ProgIdToClassName(String strProgId)
	{
		String strClassName = MAP_ALL_PROGIDS.get(strProgId);
		// HashMap.get returns null for a missing key, and TextUtils.isEmpty treats both null and
		// "" as empty, so either case takes the default.
		if (TextUtils.isEmpty(strClassName))
			strClassName = "XoneDataObject";

		return strClassName;
	}
}
