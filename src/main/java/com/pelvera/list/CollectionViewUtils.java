/*
 * Builds ordered PropData lists (property name, title, line and position) that describe which
 * columns of a collection a list view shows and where, and measures the content height of a
 * ListView. getListNodes picks one of two strategies: if any property is marked listview-visible
 * it keeps those with their configured line and position and sorts them; otherwise it walks every
 * property, keeps those whose visibility bits match, and assigns lines from their newline flags.
 * In both strategies an optional view name and value filter the properties. The height helpers are
 * independent of the list building.
 */
package com.pelvera.list;

import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.Collections;

import xone.utils.StringUtils;

public class CollectionViewUtils
{
	public static ArrayList<PropData> getListNodes(IXoneCollection oCol, int iVisibility) throws Exception
	{
		// Null view arguments disable the view filter in both branches: the property-by-property
		// check is skipped and the group-level check in the else branch passes because
		// TextUtils.isEmpty(null) is true.
		return getListNodes(oCol, iVisibility, null, null, null);
	}

	public static ArrayList<PropData> getListNodes(IXoneCollection oCol, int iVisibility, String viewName, String viewValue, String defaultViewValue) throws Exception
	{
		ArrayList<PropData> rtnResult = new ArrayList<>();


		//Si la vista mostraba ya las columnas, las muestra en ese mismo orden.
		IXmlNodeList lstProps = oCol.getProperties().SelectNodes("prop", "listview-visible", "true", true);
		// When no property carries listview-visible="true", the configured-order branch below runs
		// instead.
		if (lstProps.count() > 0)
		{
			Integer iDefaultLine = 0;

			for (int iProps = 0; iProps < lstProps.count(); iProps++)
			{
				IXmlNode ndProp = lstProps.get(iProps);
				String sPropName = ndProp.getAttrValue("name");
				String sLine = oCol.FieldPropertyValue(sPropName, "listview-line");

				Integer iLine = parseInteger(sLine, iDefaultLine);
				iDefaultLine++;

				// A missing or non-numeric listview-position puts the property at position 1.
				Integer listviewPos = parseInteger(oCol.FieldPropertyValue(sPropName, "listview-position"), 1);

				if (viewName != null)
				{
					String propValue = oCol.FieldPropertyValue(sPropName, viewName);

					// A property matches when its view attribute equals viewValue, or when it has
					// no such attribute and viewValue is the default. For example, with viewValue
					// "a" and default "a", a property without the attribute is kept.
					if (StringUtils.StringsAreEqual(viewValue, propValue) ||
						(StringUtils.IsEmptyString(propValue) && StringUtils.StringsAreEqual(viewValue, defaultViewValue)))
						rtnResult.add(new PropData(sPropName, oCol.PropertyTitle(sPropName), iLine, listviewPos));
				}
				else
					rtnResult.add(new PropData(sPropName, oCol.PropertyTitle(sPropName), iLine, listviewPos));
			}

			// Order comes from PropData's own compareTo.
			Collections.sort(rtnResult);
		}
		else
		{
			//Si no le mandan nada ordena por orden configurado.
			int iLine = 0, iListviewPos = 1;
			Boolean bNewLine = true;

			// The loop runs only if there is no view filter, the requested value is the default,
			// or at least one prop node has viewName equal to viewValue. Otherwise the method
			// returns an empty list.
			if (TextUtils.isEmpty(viewName) || TextUtils.isEmpty(viewValue) || TextUtils.equals(viewValue, defaultViewValue) ||
					(oCol.getProperties().SelectSingleNode("prop", viewName, viewValue) != null))
			{
				int iPropCount = oCol.getPropertyCount();
				for (int iProps = 0; iProps < iPropCount; iProps++)
				{
					String sPropName = oCol.PropertyName(iProps);
					String sVisibility = oCol.PropVisibility(sPropName);
					// Integer.decode also accepts hexadecimal and octal forms. A non-numeric
					// visibility throws out of the method.
					int iVisibilityVal = Integer.decode(sVisibility);

					// Bitmask test: a visibility of "3" with iVisibility 2 gives 3 & 2 = 2, so the
					// property is kept.
					if ((iVisibilityVal & iVisibility) != 0)
					{
						Boolean bIsFilter = viewName == null;

						if (!bIsFilter)
						{
							String viewNameValue = oCol.FieldPropertyValue(sPropName, viewName);
							bIsFilter = (StringUtils.StringsAreEqual(viewValue, viewNameValue) ||
									(StringUtils.IsEmptyString(viewNameValue) && StringUtils.StringsAreEqual(viewValue, defaultViewValue)));
						}

						if (bIsFilter)
						{
							// Grid mode (iVisibility 2) combines grid-newline with newline through
							// XoneCSS.getStringValueFromMultiplesValues. An unparseable flag
							// counts as true, which means a new line.
							if (iVisibility == 2)
							{
								bNewLine = StringUtils.ParseBoolValue(XoneCSS.getStringValueFromMultiplesValues(oCol.FieldPropertyValue(sPropName, "grid-newline"), oCol.FieldPropertyValue(sPropName, "newline")), true);
							}
							else
								bNewLine = StringUtils.ParseBoolValue(oCol.FieldPropertyValue(sPropName, "newline"), true);

							if (bNewLine || rtnResult.isEmpty())
								iLine++;
							else
								iListviewPos++;

							rtnResult.add(new PropData(sPropName, oCol.PropertyTitle(sPropName), iLine, iListviewPos));
						}
					}
				}
			}
		}

		return rtnResult;
	}

	// Parses a numeric property value, falling back to the default when it is empty or not a number
	private static Integer parseInteger(String sValue, Integer nDefault)
	{
		// Null or empty input returns the default. Trimming lets " 3 " parse as 3, while "x" falls
		// back to the default.
		if (TextUtils.isEmpty(sValue))
			return nDefault;
		try
		{
			return Integer.valueOf(sValue.trim());
		}
		catch (NumberFormatException e)
		{
			return nDefault;
		}
	}

	/**
	 * Computes the total height of the ListView from the measured height of its children.
	 */
	public static int getListViewHeightBasedOnChildren(ListView listView)
	{
		// -1 means measure every item the adapter has.
		return getListViewHeightBasedOnChildren(listView, -1);
	}

	public static int getListViewHeightBasedOnChildren(ListView listView, int iMaxItems)
	{
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
		{
			// pre-condition
			return 0;
		}

		int totalHeight = 0;
		// -1 or a value above the count is clamped to the count. With 0, or any other negative
		// value, the loop does not run, the divider term is max(n - 1, 0) = 0, and the result is
		// 0.
		if (iMaxItems == -1 || iMaxItems > adapter.getCount())
			iMaxItems = adapter.getCount();

		for (int i = 0; i < iMaxItems; i++)
		{
			// A null convertView makes the adapter build a fresh view for each item. measure(0, 0)
			// passes UNSPECIFIED specs, so each view reports its natural height.
			View listItem = adapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		// Dividers are counted only between the measured items; none are counted when no item
		// is measured.
		totalHeight += listView.getDividerHeight() * Math.max(iMaxItems - 1, 0);

		return totalHeight;
	}
}
