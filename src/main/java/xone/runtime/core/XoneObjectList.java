/*
 * A string-keyed object map that Android can parcel. It also offers positional access by walking
 * the key enumeration. Storing null removes the key, because Hashtable rejects null values.
 */
package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvera.android.utils.ParcelableUtils;

import java.util.Enumeration;
import java.util.Hashtable;

public class XoneObjectList implements Parcelable
{
	private Hashtable<String, Object> m_lstInnerList;

	public XoneObjectList()
	{
		m_lstInnerList = new Hashtable<String, Object>();
	}

	/**
	 * Returns null for a missing key.
	 */
	public Object get(String strKey)
	{
		if(m_lstInnerList.containsKey(strKey))
		{
			return m_lstInnerList.get(strKey);
		}
		return null;
	}

	public void put(String strKey, Object objValue)
	{
		if(objValue == null)
		{
			m_lstInnerList.remove(strKey);
		}
		else
		{
			m_lstInnerList.put(strKey, objValue);
		}
	}

	/**
	 * Positions follow Hashtable enumeration order, not insertion order, and can shift after puts
	 * or removes. An index at or beyond size returns null, and a negative index walks every key
	 * and also returns null.
	 */
	public Object get(int index)
	{
		if(index >= m_lstInnerList.size())
		{
			return null;
		}
		int nActual = 0;
		Enumeration<String> keys = m_lstInnerList.keys();
		while(keys.hasMoreElements())
		{
			String strKey = keys.nextElement();
			if(nActual == index)
				return m_lstInnerList.get(strKey);
			nActual++;
		}
		return null;
	}

	/**
	 * Replaces the value stored under the key at that position. An out-of-range index changes
	 * nothing and adds no entry.
	 */
	public void put(int index, Object objValue)
	{
		int nActual = 0;
		Enumeration<String> keys = m_lstInnerList.keys();
		while(keys.hasMoreElements())
		{
			String strKey = keys.nextElement();
			if(nActual == index)
			{
				m_lstInnerList.put(strKey, objValue);
				break;
			}
			nActual++;
		}
	}

	public boolean containsKey(String strKey)
	{
		return m_lstInnerList.containsKey(strKey);
	}

	public int size()
	{
		return m_lstInnerList.size();
	}

	public Enumeration<String> keys()
	{
		return m_lstInnerList.keys();
	}

	public void clear()
	{
		m_lstInnerList.clear();
	}

	public void remove(String strKey)
	{
		if(m_lstInnerList.containsKey(strKey))
		{
			m_lstInnerList.remove(strKey);
		}
	}

	// Parcelable

	public XoneObjectList(Parcel p)
	{
		// The map is rebuilt only from the parcel, so the field is set solely by readFromParcel.
		readFromParcel(p);
	}

	private void readFromParcel(Parcel p)
	{
		// The read must mirror writeObjectMap in writeToParcel for the entries to round-trip.
		m_lstInnerList = (Hashtable) ParcelableUtils.readObjectMap(p, new Hashtable<String, Object>(), XoneApplication.class);
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1)
	{
		ParcelableUtils.writeObjectMap(dest, m_lstInnerList);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Android requires this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<XoneObjectList> CREATOR = new Parcelable.Creator<XoneObjectList>()
	{
		@Override
		public XoneObjectList createFromParcel(Parcel in)
		{
			return new XoneObjectList(in);
		}

		@Override
		public XoneObjectList[] newArray(int size)
		{
			return new XoneObjectList[size];
		}
	};
}
