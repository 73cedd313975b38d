/*
 * Declares what a screen offers the rest of the framework: writing a new value into a data
 * object's property, editing a custom object, tracking the selected property, view and scroll
 * position, refreshing, and creating a map view.
 */
package com.pelvera.ui.interfaces;

import android.view.View;

import com.pelvera.interfaces.IXoneObject;

import java.io.File;

public interface IXoneCommonUI {

    /**
     * The overloads differ only in the value's form (array, string or file) and an optional
     * binding flag.
     */
    public void UpdateDataObjecValue(IXoneObject obj, String name, Object[] value);
    public void UpdateDataObjecValue(IXoneObject obj, String name, String value);
    public void UpdateDataObjecValue(IXoneObject obj,String name,String value,Boolean binding);
    public void UpdateDataObjecValue(IXoneObject obj,String name,Object[] value,Boolean binding);
    public void UpdateDataObjecValue(IXoneObject obj, String name, File value);
    public void editCustomObject(IXoneObject objView);
    public String getPostOnchange();
    public void setPostOnchange(String onchange);
    public String getPropSelected();
    public void setPropSelected(String propName);
    public void setViewSelected(View view);
    public void Refresh();
    public void setScrollSeleted(int x, int y);
    public boolean updateLastFoscusView();
    public void createMapView(IXoneObject obj, String sMemo);

}
