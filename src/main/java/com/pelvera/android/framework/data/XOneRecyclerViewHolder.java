/*
 * RecyclerView holder whose item view is a ContentFramePage. It carries one untyped id slot that
 * callers set and read, and that slot is null until first set.
 */
package com.pelvera.android.framework.data;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.views.ContentFramePage;

public class XOneRecyclerViewHolder extends RecyclerView.ViewHolder {

    private Object dataObjectId;

    @SuppressWarnings("unused")
    public XOneRecyclerViewHolder(ContentFramePage page) {
        super(page);
    }

    public void setDataObjectId(Object dataObjectId) {
        this.dataObjectId = dataObjectId;
    }

    public Object getDataObjectId() {
        return this.dataObjectId;
    }

}
