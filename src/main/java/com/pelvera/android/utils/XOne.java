/*
 * Answers questions about a companion services package and about device-policy ownership, and
 * starts that package's status screen and push transport. Whether the companion is present is
 * decided once, at class load, by resolving its status class by name, and both the launch and the
 * presence check read that cached result. Each ownership check returns false below Lollipop or
 * when no DevicePolicyManager is available, and gets the service through getDpm. The push
 * transport is reached only through WrapReflection, so a missing class or method, or a failed
 * call, yields null rather than an exception.
 */
package com.pelvera.android.utils;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Helpers for detecting and talking to the com.pelvera.live.services companion package and the device
 * policy state.
 */
public class XOne {
    /**
     * Resolved once when the class loads; it stays null if the class is not on this app's class
     * path, and then startXOneLive does nothing.
     */
    private static Class<?> clsCheckServiceStatus = WrapReflection.SafeGetClass("com.pelvera.live.services.CheckServiceStatus");

    public static final String XONE_MDM_TARGET_MESSAGE_RESULT_ACTION = "target_message_result_action";
    public static final String XONE_MDM_IS_PASSWORD_SECURED = "isPasswordSecured";
    public static final String XONE_MDM_TARGET_ACTION = "target";
    public static final String XONE_MDM_MESSAGE = "message";

    public static final String XONE_MDM_PACKAGE_NAME = "com.pelvera.live.services";
    public static final String XONE_MDM_DEVICE_ADMIN_CLASS_NAME = "com.pelvera.mdm.receivers.XOneDeviceAdminReceiver";
    public static final String XONE_MDM_MESSAGES_RECEIVER_CLASS_NAME = "com.pelvera.mdm.receivers.MessagesReceiver";

    public static void startXOneLive(Context oContext) {
        if(!isXOneLivePresent())
            return;

        Context oApplicationContext = oContext.getApplicationContext();
        // The intent targets the resolved class directly, and FLAG_ACTIVITY_NEW_TASK is needed
        // because an application context, not an activity, starts it.
        Intent oIntent = new Intent(oApplicationContext, clsCheckServiceStatus);
        oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        oApplicationContext.startActivity(oIntent);
    }

    public static boolean isXOneLivePresent() {
        return clsCheckServiceStatus != null;
    }

    public static boolean isMdmManagedProfileActive(Context oContext)
    {
        // Profile-owner queries exist from Lollipop (API 21), so older releases report false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
        
        Context oApplicationContext = oContext.getApplicationContext();
        DevicePolicyManager oDpm = getDpm(oApplicationContext);
        if(oDpm == null)
            return false;

        return oDpm.isProfileOwnerApp(XONE_MDM_PACKAGE_NAME);
    }

    public static boolean isMdmManagedProfileOrDeviceOwnerActive(Context oContext) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        // Profile ownership is checked first, and device ownership of the same package is tested
        // only if that check fails.
        if(isMdmManagedProfileActive(oContext))
            return true;

        DevicePolicyManager oDpm = getDpm(oContext);
        if(oDpm == null)
            return false;

        return oDpm.isDeviceOwnerApp(XONE_MDM_PACKAGE_NAME);
    }

    @Nullable
    private static DevicePolicyManager getDpm(Context oContext) {
        Context oApplicationContext = oContext.getApplicationContext();
        DevicePolicyManager oDpm;

        // The device policy service exists from Froyo (API 8); below that, or when
        // getSystemService yields null, callers get null and report false.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            return null;

        oDpm = (DevicePolicyManager) oApplicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        return oDpm;
    }

    @NonNull
    public static ComponentName getDpmName(Context context) {
        Context applicationContext = context.getApplicationContext();

        // The component pairs this app's own package, taken from the context, with the receiver
        // class name, not with the companion package.
        return new ComponentName(applicationContext, XONE_MDM_DEVICE_ADMIN_CLASS_NAME);
    }

    public static Object getMdmPushTransportInstance(Context context) {
        // A missing MdmTools class gives a null class, then a null method, then a null result,
        // since each WrapReflection step passes null through.
        Method tmpMethod = WrapReflection.SafeGetMethod(
                WrapReflection.SafeGetClass("com.pelvera.mdm.utils.MdmTools"),
                "getPushTransportInstance",
                new Class[] {Context.class}
        );

        return WrapReflection.SafeStaticInvoke(
                tmpMethod,
                context
        );
    }

    public static Object startMdmPushTransportInstance(Context context) {
        // Looks up a no-argument start on the instance's runtime class; a null instance or a
        // missing method returns null.
        return WrapReflection.SafeInvoke(getMdmPushTransportInstance(context), "start");
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isRunningOnAnyManagedProfile(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        DevicePolicyManager dpm = getDpm(context);
        if(dpm == null)
            return false;

        // getActiveAdmins returns null when no admin is active, hence the check.
        List<ComponentName> componentList = dpm.getActiveAdmins();
        if(componentList == null)
            return false;

        // True as soon as any active admin's package owns a profile, whether or not that package
        // is this app or the companion.
        for(ComponentName component : componentList)
            if(dpm.isProfileOwnerApp(component.getPackageName()))
                return true;

        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isProfileOrDeviceOwner(Context context) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        DevicePolicyManager dpm = getDpm(context);
        if(dpm == null)
            return false;

        // Only the calling app's own package is tested, as profile owner or device owner.
        String packageName = context.getPackageName();

        return dpm.isProfileOwnerApp(packageName) || dpm.isDeviceOwnerApp(packageName);
    }
}
