/*
 * Declares the Android-side host that the runtime talks to. It hands out platform objects such as
 * the context, resources, package manager, preferences, system services and cache and file
 * directories. It also tracks activities and foreground state, loads external drawables, and
 * controls GPS, message boxes and a hotswap server. It is linked both ways with the runtime model:
 * appData() yields an IXoneApp, and that object's getAndroidApp() yields an IXoneAndroidApp again.
 */
package com.pelvera.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Random;

import xone.interfaces.IRuntimeObject;

public interface IXoneAndroidApp {

	/**
	 * Marked Nullable, so a service name the platform does not provide can come back as null, and
	 * callers need a check before use.
	 */
	@Nullable
    public Object getSystemService(String name);

    /**
     * The caller chooses T by assignment, so the cast is unchecked. Assigning the result to a
     * FragmentActivity variable compiles even when the current activity is a plain Activity, and
     * it then fails with ClassCastException at the call site.
     */
    public <T extends Activity> T getCurrentActivity();

    public Handler getCurrentHandler();
    public String getAppName();
    
	public String getFilesPath(String path);

    public void editCustomObject(IXoneObject object);
    public int pushObject(IXoneObject object, Integer appId);

    public String getFormatPathFile(String aFileName);

    public boolean isMobileNetworkAvailable();
    public IXoneActivity getActivityFromObject(IXoneObject object);

    public String getString(int resID);
    public int getCompanyColor();
    public String getStringCompanyColor();
    public String getCompanyExtraColor();

    public void showMessageBox(int resID,String aB1, String aB2, String aB3, String aB4, int duration);
	public void startGps(String aApp, long aTimeMIlisec, int aDistance) throws IOException;
    public boolean stopGps();
    public void returnToLogin();
    public void setExitApp(boolean aApp);
    public boolean getCompatibilityMode();
    public String getPackageName();

    public PackageManager getPackageManager();

    public SharedPreferences getSharedPreferences(String name, int mode);

    public int getId();
    
    public boolean isInForeground();
    
    public boolean isInBackground();
    public String getAbsoluteFilePath();
    public String getExecutionPath();

    /**
     * Entries are weak references, so an activity that has been garbage collected leaves a
     * reference whose get() returns null. Check each referent for null while iterating.
     */
    public SparseArray<WeakReference<IXoneActivity>> getActivityStack();
    
    /**
     * Uses the same caller-chosen unchecked cast as getCurrentActivity, bounded to
     * FragmentActivity.
     */
    public <T extends FragmentActivity>T getLastEditView();

    public Random getRandomNumberGenerator();

    public void sendBroadcast(Intent intent);

    public boolean useTranslation();

    public boolean isHotswappingCode();

    public void setIsHotswappingCode(boolean hotswappingCode);

    public HotswapServer getHotswapServer();

    public HotswapServer startHotswapServer() throws Exception;

    public HotswapServerTransport getHotswapServerTransport();

    public ApplicationInfo getApplicationInfo();

    @Nullable
    public IMainEntry getMainEntry();

    public void launchEntryPoint() throws Exception;

    public Context getApplicationContext();

    public String getAppTheme();

    public IXoneApp appData();

    public HashSet<String> getTrustedSigningCertificates();

    public boolean isEmsCompatibilityMode();

    public void setEmsCompatibilityMode(boolean emsCompatibilityMode);

    /**
     * The five overloads differ in an optional Context, an optional fixedSizeMode flag and
     * argument order. All of them are Nullable and throw IOException, so callers must handle both
     * a missing drawable and a read failure.
     */
    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(String drawableId, int width, int height, int scaleType) throws IOException;
    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(String drawableId, int width, int height, int scaleType, boolean fixedSizeMode) throws IOException;
    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(@NonNull Context context, String drawableId, int width, int height, int scaleType) throws IOException;
    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(@NonNull Context context, String drawableId, int width, int height, int scaleType, boolean fixedSizeMode) throws IOException;
    /**
     * This overload puts fixedSizeMode before the size arguments, and Java picks an overload by
     * argument types. So (ctx, id, true, 64, 64, 0) lands here, while (ctx, id, 64, 64, 0, true)
     * lands on the overload above.
     */
    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(@NonNull Context context, String drawableId, boolean fixedSizeMode, int width, int height, int scaleType) throws IOException;

    /**
     * Unlike the fixed-size loaders, this takes a fallback resource id and declares neither
     * Nullable nor IOException.
     */
    public <T extends Drawable> T loadExternalResFile(String drawableId, int defaultDrawableId);

    public <T extends Drawable> T loadExternalResFile(@NonNull Context context, String drawableId, int defaultDrawableId);

    public boolean isScaleFontsize();

    public void setScaleFontsize(boolean scaleFontsize);
    public File getCodeCacheDir();
    public File getCacheDir();

    public File getFilesDir();

    public int getBaseHeight();
    public int getBaseWidth();

    public Resources getResources();

    public void setGpsInstance(IGpsService aGps);

    public IGpsService getGpsInstance();

    public IRuntimeObject GetReservedObject(String objectName);
}
