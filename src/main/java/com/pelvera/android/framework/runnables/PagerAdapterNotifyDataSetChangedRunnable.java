/*
 * Tells a ViewPager adapter that its data changed, and does nothing if the adapter is null.
 */
package com.pelvera.android.framework.runnables;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

public class PagerAdapterNotifyDataSetChangedRunnable implements Runnable
{
	private final PagerAdapter adapter;

	public PagerAdapterNotifyDataSetChangedRunnable(@NonNull PagerAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void run()
	{
		if (adapter == null)
			return;

		adapter.notifyDataSetChanged();
	}
}
