/*
 * Contract for page adapters: takes a cell click listener and reports whether a page object is
 * dirty.
 */
package com.pelvera.android.framework.views.gridpageview;

public interface IPageContainerAdapter {
    void setOnItemClickListener(OnItemClickListener listener);
    boolean isDirtyObject(Object object);
}
