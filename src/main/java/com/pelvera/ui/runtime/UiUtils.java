/*
 * Static helpers for window and dialog setup. They turn the application's theme name into a
 * ContextThemeWrapper, an AlertDialog theme, or a themed AlertDialog.Builder or ProgressDialog.
 * Every theme name is checked against the running API level, and names the device cannot support
 * fall back to the light device-default theme. Separate helpers switch on hardware acceleration
 * where the API has it, and copy the dialog list-item text color from a theme onto TextViews.
 */
package com.pelvera.ui.runtime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

public class UiUtils {

    /**
     * Returns false only for one exact manufacturer and model pair. compareTo == 0 is a
     * case-sensitive exact match.
     */
    public static boolean deviceSupportsHardwareAcceleration() {
        return !(Build.MANUFACTURER.compareTo("samsung") == 0 && Build.MODEL.compareTo("GT-S7560") == 0);
    }

    public static void enableHardwareAcceleration(@NonNull final Activity activity) {
        enableHardwareAcceleration(activity.getWindow());
    }

    /**
     * Below API 11 the flag does not exist, so the call does nothing there.
     */
    public static void enableHardwareAcceleration(@NonNull final Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    @NonNull
    public static ContextThemeWrapper getNewThemedContext(@NonNull final Context context) {
        // The application object must implement IXoneAndroidApp, or the cast throws
        // ClassCastException. The same holds for the other one-argument overloads.
        final String appTheme = ((IXoneAndroidApp) context.getApplicationContext()).getAppTheme();
        return getNewThemedContext(context, appTheme);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @NonNull
    public static ContextThemeWrapper getNewThemedContext(@NonNull final Context context, @Nullable final String appTheme) {
        // Each name is used only on API levels that have its theme; otherwise it falls through to
        // the default. For example, "material_dark" on API 19 yields the light device-default
        // theme.
        if (TextUtils.isEmpty(appTheme))
            return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);

        if (appTheme.compareTo("classic") == 0)
            return new ContextThemeWrapper(context, android.R.style.Theme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (appTheme.compareTo("holo_light") == 0)
                return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light);

            if (appTheme.compareTo("holo_dark") == 0)
                return new ContextThemeWrapper(context, android.R.style.Theme_Holo);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (appTheme.compareTo("device_default_light") == 0)
                return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);

            if (appTheme.compareTo("device_default_dark") == 0)
                return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appTheme.compareTo("material_light") == 0)
                return new ContextThemeWrapper(context, android.R.style.Theme_Material_Light);

            if (appTheme.compareTo("material_dark") == 0)
                return new ContextThemeWrapper(context, android.R.style.Theme_Material);
        }

        // Default case (passed theme name is not recognized)
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static int resolveAlertDialogTheme(@Nullable final String appTheme) {
        if (TextUtils.isEmpty(appTheme))
            return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

        if (appTheme.compareTo("classic") == 0)
            return AlertDialog.THEME_TRADITIONAL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (appTheme.compareTo("holo_light") == 0)
                return AlertDialog.THEME_HOLO_LIGHT;

            if (appTheme.compareTo("holo_dark") == 0)
                return AlertDialog.THEME_HOLO_DARK;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (appTheme.compareTo("device_default_light") == 0)
                return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

            if (appTheme.compareTo("device_default_dark") == 0)
                return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (appTheme.compareTo("material_light") == 0)
                return android.R.style.Theme_Material_Light_Dialog_Alert;

            if (appTheme.compareTo("material_dark") == 0)
                return android.R.style.Theme_Material_Dialog_Alert;
        }

        // Default case (passed theme name is not recognized)
        return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    @NonNull
    public static AlertDialog.Builder getNewThemedAlertDialogBuilder(@NonNull final Context context) {
        final String appTheme = ((IXoneAndroidApp) context.getApplicationContext()).getAppTheme();
        return getNewThemedAlertDialogBuilder(context, appTheme);
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public static AlertDialog.Builder getNewThemedAlertDialogBuilder(@NonNull final Context context, @Nullable final String appTheme) {
        // The theme-taking constructor arrived in API 11, so on API 10 and below the builder uses
        // the context's own theme and appTheme is ignored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
            return new AlertDialog.Builder(context);

        return new AlertDialog.Builder(context, resolveAlertDialogTheme(appTheme));
    }

    /**
     * Create ProgressDialog instance, with theme depending on the theme currently selected for the application
     *
     * @param context Context used for the ProgressDialog
     * @return ProgressDialog object with the same theme as the one selected for the application
     */
    @NonNull
    public static ProgressDialog getNewThemedProgressDialog(@NonNull final Context context) {
        final String appTheme = ((IXoneAndroidApp) context.getApplicationContext()).getAppTheme();
        return getNewThemedProgressDialog(context, appTheme);
    }

    @NonNull
    public static ProgressDialog getNewThemedProgressDialog(@NonNull final Context context, @Nullable final String appTheme) {
        // Uses the same API-level split as the builder above, with the same theme resolution.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
            return new ProgressDialog(context);

        return new ProgressDialog(context, resolveAlertDialogTheme(appTheme));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void applyDialogThemeTextColor(@NonNull final Resources.Theme theme, @NonNull final TextView... textViewTargets) {
        final int[] textColorEditItemAttribute = new int[]{android.R.attr.textColorAlertDialogListItem};

        for (final TextView textView : textViewTargets) {
            TypedArray appearance = null;
            try {
                // The TypedArray is obtained per view and recycled in finally, even when the
                // lookup throws.
                appearance = theme.obtainStyledAttributes(textColorEditItemAttribute);
                textView.setTextColor(appearance.getColor(0, Color.BLACK));
            } catch (final Resources.NotFoundException e) {
                Utils.DebugLog("XoneAndroidFramework", "textColorAlertDialogListItem not found");
            } finally {
                if (appearance != null)
                    appearance.recycle();
            }
        }
    }
}
