/*
 * Holds one maintenance entry: a name, a collection name, three flags and a frequency. Every field
 * is final and set once in the constructor, so an instance never changes after creation. Getters
 * return the values exactly as given, with no checks, defaults or conversions applied.
 */
package com.pelvera.android.framework.data;

public class MaintenanceData {
    private final String sName;
    private final String sMaintenanceCollName;
    private final boolean bExecuteAlways;
    private final boolean bShowErrors;
    private final boolean bRefresh;
    private final long nFrequency;

    public MaintenanceData(String sName, String sMaintenanceCollName, boolean bExecuteAlways, boolean bShowErrors, boolean bRefresh, long nFrequency) {
        this.sName = sName;
        this.sMaintenanceCollName = sMaintenanceCollName;
        this.bExecuteAlways = bExecuteAlways;
        this.bShowErrors = bShowErrors;
        this.bRefresh = bRefresh;
        this.nFrequency = nFrequency;
    }

    public String getName() {
        return this.sName;
    }

    public String getMaintenanceCollName() {
        return this.sMaintenanceCollName;
    }

    public boolean getExecuteAlways() {
        return this.bExecuteAlways;
    }

    public boolean getShowErrors() {
        return this.bShowErrors;
    }

    public boolean getRefresh() {
        return this.bRefresh;
    }

    public long getFrequency() {
        return this.nFrequency;
    }
}
