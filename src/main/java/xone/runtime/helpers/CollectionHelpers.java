/*
 * Sorts vectors of data objects by a text sort spec and hands virtual-table creation and search to
 * a per-context, per-script DatabaseSearchHelper. The string overload parses the spec into
 * (column, descending) pairs and passes them to the list overload. The list overload sorts with a
 * comparator that compares the string values of each column in order.
 */
package xone.runtime.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

public class CollectionHelpers
{
	public static Vector<XoneDataObject> sortCollection(Vector<XoneDataObject> vds, String sortMembers)
	{
		// sortMembers must not be null, since trim() would throw; a blank spec returns the vector
		// unsorted.
		String sortColumns = sortMembers.trim();

		if (TextUtils.isEmpty(sortColumns))
			return vds;

		// For "name desc,age" this builds [(name, true), (age, false)]. Only the second word is
		// checked, and any word other than "desc" means ascending.
		Scanner c = new Scanner(sortColumns);
		c.useDelimiter(",");
		List<Pair<String, Boolean>> sortList = new ArrayList<>();

		while(c.hasNext())
		{
			String columns = c.next();

			if (TextUtils.isEmpty(columns))
				continue;

			Scanner cols = new Scanner(columns);

			cols.useDelimiter("\\s");

			if (!cols.hasNext())
				continue;

			String columnName = cols.next();

			boolean desc = cols.hasNext() && "desc".equalsIgnoreCase(cols.next());

			sortList.add(new Pair<>(columnName, desc));
		}

		return sortCollection(vds, sortList);
	}

	public static Vector<XoneDataObject> sortCollection(Vector<XoneDataObject> vds, List<Pair<String,Boolean>> listColumnSort)
	{
		// Sorts the vector in place and returns the same instance. Collections.sort is stable, so
		// rows that compare equal keep their order.
		Collections.sort(vds, new DataObjectComparator(listColumnSort));

		return vds;
	}

	private static class DataObjectComparator implements Comparator<IXoneObject>
	{
		@NonNull
		private final List<Pair<String, Boolean>> lstSort;

		public DataObjectComparator(@NonNull List<Pair<String,Boolean>> lstSort)
		{
			this.lstSort = lstSort;
		}

		@Override
		public int compare(IXoneObject arg1, IXoneObject arg2)
		{
			int retVal = 0;

			for(Pair<String,Boolean> nextSort: this.lstSort)
			{
				// Values are compared as strings, so "10" sorts before "9". A null object or an
				// empty column name compares as "".
				retVal = getString(arg1, nextSort.first).compareTo(getString(arg2, nextSort.first));

				// A descending column reverses the order by negating the result before the zero
				// check.
				if (nextSort.second)
				{
					retVal = -retVal;
					if (retVal != 0)
					{
						break;
					}
				}
				else if (retVal != 0)
				{
					break;
				}
			}

			// Returns 0 when every column is equal or the list is empty.
			return retVal;
		}

		@NonNull
		private static String getString(IXoneObject object, String columnName)
		{
			if (object == null)
				return "";

			if (TextUtils.isEmpty(columnName))
				return "";

			try
			{
				// Any exception from get is wrapped in a RuntimeException and escapes the sort.
				return StringUtils.SafeToString(object.get(columnName), "");
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	public static void stopThreadPool()
	{
	}

	public static void createVirtualDatabase(Context context,String scriptID, String tableName, XoneDataCollection xdc, String[] fieldsArray, Vector<XoneDataObject> records, int virtualType) throws Exception
	{
		DatabaseSearchHelper dbSearchHelper = DatabaseSearchHelper.getInstance(context, scriptID);
		
		// The table is created before records are inserted, and both calls use the same field
		// list.
		dbSearchHelper.createVirtualTable(tableName,xdc, fieldsArray, virtualType);
		dbSearchHelper.insertRecordVirtualTable(tableName,xdc,fieldsArray,records);
	}

	public static ArrayList<Integer> doSearch(Context context, String scriptId, String tableName,String search)
	{
		DatabaseSearchHelper dbSearchHelper = DatabaseSearchHelper.getInstance(context, scriptId);
		return dbSearchHelper.doSearch(tableName, search);	
	}


}
