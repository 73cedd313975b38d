/*
 * Holds two strings, one for when a tab gains focus and one for when it loses it, stored as given
 * and possibly null.
 */
package com.pelvera.android.framework.data;

public class TabTagData {
    private final String sOnFocus;
    private final String sOnLostFocus;

    public TabTagData(String sOnFocus, String sOnLostFocus){
        this.sOnFocus = sOnFocus;
        this.sOnLostFocus = sOnLostFocus;
    }

    public String getOnFocus(){
        return this.sOnFocus;
    }

    public String getOnLostFocus(){
        return this.sOnLostFocus;
    }
}
