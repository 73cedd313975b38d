/*
 * Item click listener that forwards only the first click to onOneOffItemClick and ignores later
 * clicks until reset() is called. This stops, for example, a double tap from opening an item
 * twice.
 */
package com.pelvera.android.framework.listeners;

import android.view.View;
import android.widget.AdapterView;

public abstract class OnOneOffItemClickListener implements AdapterView.OnItemClickListener {
    private boolean bClickable = true;

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if(bClickable) {
            bClickable = false;
            onOneOffItemClick(adapterView, view, i, l);
        }
    }

    public abstract void onOneOffItemClick(AdapterView<?> adapterView, View view, int i, long l);

    public void reset() {
        bClickable = true;
    }
}
