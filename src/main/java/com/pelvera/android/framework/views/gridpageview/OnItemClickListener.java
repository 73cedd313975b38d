/*
 * Callback that receives the clicked view and a position when a cell is clicked.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
