/*
 * Wraps a row view for a RecyclerView adapter, adding no state or behaviour of its own.
 */
package com.pelvera.android.script.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DeviceListItemHolder extends RecyclerView.ViewHolder
{
	public DeviceListItemHolder(View v)
	{
		super(v);
	}
}
