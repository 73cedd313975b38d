/*
 * Immutable holder for a plugin's package name, alias and class id, set once in the constructor
 * and read through getters.
 */
package com.pelvera.android.script.data;

public class PluginInfo {
    private final String sPackageName;
    private final String sAlias;
    private final String sClassId;

    public PluginInfo(String sPackageName, String sAlias, String sClassId) {
        this.sPackageName = sPackageName;
        this.sAlias = sAlias;
        this.sClassId = sClassId;
    }

    public String getPackageName() {
        return sPackageName;
    }

    public String getAlias() {
        return sAlias;
    }

    public String getClassId() {
        return sClassId;
    }
}
