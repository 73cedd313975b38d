/*
 * Describes one permission request: its request code, whether it is mandatory, a message, the
 * permissions to ask for, and callbacks that subclasses implement for the granted and denied
 * permissions. PermissionManager reads the permissions to show the system dialog and matches
 * results back by the request code.
 */
package com.pelvera.android.utils;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.List;

public abstract class PermissionsRequestTask
{
    private final int nRequestCode;
    private final boolean bMandatory;
    private final String sRequestMessage;
    private final String[] sRequestedPermissions;

    public PermissionsRequestTask(boolean bMandatory,
                                  int nRequestCode,
                                  @NonNull String sRequestMessage,
                                  @NonNull String... sRequestedPermissions)
    {
        this.bMandatory             = bMandatory;
        this.nRequestCode           = nRequestCode;
        this.sRequestMessage        = sRequestMessage;
        this.sRequestedPermissions  = sRequestedPermissions;

        // Validation runs after the fields are set, and a null or empty list throws
        // NullPointerException in both cases, so every constructed task asks for at least one
        // permission.
        if (this.sRequestedPermissions == null) {
            throw new NullPointerException("Null permission list when creating permissions request");
        }

        if (this.sRequestedPermissions.length <= 0) {
            throw new NullPointerException("Empty permission list when creating permissions request");
        }
    }

    public PermissionsRequestTask(boolean bMandatory,
                                  int nRequestCode,
                                  @NonNull String sRequestMessage,
                                  @NonNull HashSet<String> requestedPermissions)
    {
        // The array order follows the HashSet's iteration order, which is unspecified.
        this(bMandatory, nRequestCode, sRequestMessage, requestedPermissions.toArray(new String[0]));
    }

    public boolean isMandatory()
    {
        return this.bMandatory;
    }

    public int getRequestCode() {
        return this.nRequestCode;
    }

    public String getRequestMessage() {
        return this.sRequestMessage;
    }

    @NonNull
    public String[] getRequestedPermissions() {
        // Returns the stored array itself, so changes made by the caller affect later uses of this
        // task.
        return this.sRequestedPermissions;
    }

    public abstract void onPermissionsGranted(@NonNull List<String> sGrantedPermissions) throws Exception;
    public abstract void onPermissionsDenied(@NonNull List<String> sDeniedPermissions) throws Exception;
}
