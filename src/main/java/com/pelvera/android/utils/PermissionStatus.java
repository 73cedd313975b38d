/*
 * Holds the result for one permission built by
 * PermissionManager.getAllNotGrantedNonSystemPermissions: its name and whether the user has denied
 * it permanently.
 */
package com.pelvera.android.utils;

public class PermissionStatus
{
    private String sPermissionName;
    /**
     * False when the permission is being listed for the first time, even if it is not granted.
     */
    private boolean bUserHasDeniedPermissionPermanently;

    public void setPermissionName(String sPermissionName) {
        this.sPermissionName = sPermissionName;
    }

    public void setUserHasDeniedPermissionPermanently(boolean bUserHasDeniedPermissionPermanently) {
        this.bUserHasDeniedPermissionPermanently = bUserHasDeniedPermissionPermanently;
    }

    public String getPermissionName() {
        return this.sPermissionName;
    }

    public boolean userHasDeniedPermissionPermanently() {
        return this.bUserHasDeniedPermissionPermanently;
    }
}
