package com.pelvera.android.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.jaltemex.db.impl.gps.CGSGPSDownloadThread;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.LoginFailAsyncTask;
import com.pelvera.android.framework.asynctasks.LoginOkAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.data.GpsServiceVersion;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.data.RefreshMode;
import com.pelvera.android.framework.features.HoneywellScannerManager;
import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.android.script.runtimeobjects.AmazonAppStore;
import com.pelvera.android.script.runtimeobjects.AndroidIntent;
import com.pelvera.android.script.runtimeobjects.Animation;
import com.pelvera.android.script.runtimeobjects.BleSerialPort;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;
import com.pelvera.android.script.runtimeobjects.DeviceInfo;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.script.runtimeobjects.HttpRuntimeObject;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.script.runtimeobjects.IniParser;
import com.pelvera.android.script.runtimeobjects.NativeObjectWrapper;
import com.pelvera.android.script.runtimeobjects.PaymentManager;
import com.pelvera.android.script.runtimeobjects.PushMessage;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;
import com.pelvera.android.script.runtimeobjects.ScriptCrypto;
import com.pelvera.android.script.runtimeobjects.ScriptOauth2;
import com.pelvera.android.script.runtimeobjects.ScriptSensorManager;
import com.pelvera.android.script.runtimeobjects.SqlManager;
import com.pelvera.android.script.runtimeobjects.SystemDebug;
import com.pelvera.android.script.runtimeobjects.SystemSettings;
import com.pelvera.android.script.runtimeobjects.WebWorker;
import com.pelvera.android.script.runtimeobjects.XOneBiometricsManager;
import com.pelvera.android.script.runtimeobjects.XOneClipboard;
import com.pelvera.android.script.runtimeobjects.XOneDebugTools;
import com.pelvera.android.script.runtimeobjects.XOneFileManager;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;
import com.pelvera.android.script.runtimeobjects.XOnePackageManager;
import com.pelvera.android.script.runtimeobjects.XOneValidator;
import com.pelvera.android.script.runtimeobjects.XOneWebSocket;
import com.pelvera.android.script.runtimeobjects.XOneWifiConfiguration;
import com.pelvera.android.script.runtimeobjects.XOneWifiManager;
import com.pelvera.android.script.runtimeobjects.XoneCreateObject;
import com.pelvera.android.script.runtimeobjects.XoneFileObject;
import com.pelvera.android.script.runtimeobjects.XoneFileSystemObject;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.securelib.CryptoFiles;
import com.pelvera.android.sms.SmsSenderService;
import com.pelvera.android.sms.SmsService;
import com.pelvera.android.svgparser.SvgDrawable;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.NinePatchBitmapFactory;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.HotswapServer;
import com.pelvera.interfaces.HotswapServerTransport;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IReflectedActivity;
import com.pelvera.interfaces.IReflectedIntentService;
import com.pelvera.interfaces.IReflectedService;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.maps.XoneGPSService;
import com.pelvera.maps.XoneGPSServiceV2;
import com.pelvera.tracking.XOneTracking;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.gifsupport.GifDecoder;
import com.pelvera.ui.gifsupport.GifDrawable;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Besides being the Application, this object serves as the file loader and object factory handed
 * to the app model, as the JobCreator registered with JobManager, as the process-wide default
 * uncaught exception handler, and as a process lifecycle observer that tracks whether the app is
 * in the foreground.
 */
public class xoneApp extends Application implements IXoneAndroidApp, IXoneFileLoader, IXoneObjectFactory, JobCreator, Thread.UncaughtExceptionHandler, LifecycleObserver {
    /**
     * Assigned at the very start of onCreate. get() throws a NullPointerException if anything
     * reads it before then.
     */
    @SuppressLint("StaticFieldLeak")
    private static xoneApp instance;
    /**
     * Most recent load task. When no edit view is available, showMessageBox uses it as a fallback
     * to reach the LoadAppActivity.
     */
    private LoadAppAsyncTask loadAppAsyncTask = null;
    private boolean bIsInForeground;
    /**
     * Public flags that other classes read directly. launchEntryPoint and doLoginOk set
     * bLoginFinished to true, and closeApplication resets both flags to false.
     */
    public boolean bLoadAppFinished = false;
    public boolean bLoginFinished = false;
    private boolean bExitApp;
    private boolean bMessageBoxCreated;
    private String sAppName;
    private ArrayList<MenuParentItem> lstMenus;
    private RefreshMode refreshMode;
    /**
     * Comma-separated list of colour strings. getCompanyColor parses only the first entry, so with
     * this default it yields the colour written before the comma.
     */
    private String sCompanyColor = "#FFB22C1B,#FFFFFFFF";
    private String sCompanyExtraColor = "#FFFFFFFF"; 
    private String sDefaultForecolor = "#FF000000";
    private String sAppVersion;
    private boolean bHypermedia;
    private boolean bCompatibilityMode;
    /**
     * Static and shared by every caller. It is keyed by the integer code an activity registers
     * with, and it holds weak references so the stack never keeps a finished activity alive.
     * Entries can outlive their activity until they are removed or cleared.
     */
    private static final SparseArray<WeakReference<IXoneActivity>> activityStack = new SparseArray<WeakReference<IXoneActivity>>();
    private String sFilesPath;
    /**
     * addDefaultSettings creates it and closeApplication nulls it, so getNotifyIDs returns null
     * after a close until settings are applied again.
     */
    private Vector<String> notifyIds;
    /**
     * Objects handed to message boxes, keyed by the hash code that showMessageBox puts in the
     * message. Created on first push and read once through popMsgBoxObject.
     */
    private SparseArray<IXoneObject> messageBoxObjects;  
    /**
     * Data objects parked for edit views, keyed by a caller-chosen code: either an orphan object's
     * hash code or a random parent id from editCustomObject. Created lazily and dropped entirely
     * in closeApplication.
     */
    private SparseArray<IXoneObject> editObjects;
    private boolean bDeleteCacheOnExit;
    /**
     * Inactivity window in minutes. addDefaultSettings sets it to 3, and it can be changed with
     * setInactivity before the next timer schedule.
     */
    private int nInactivityTime;
    private boolean bIsWatchDevice;




    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because later steps such as isBlackberryBesWrappedAPK and the cookie
        // setup call get(), which throws while instance is null.
        instance = this;

        // Register an observer to detect when application goes into background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Records fixed flavour and build-type strings in Utils for code that asks for them later.
        Utils.setCompilationFlavor("targetSdkVersion29");
        Utils.setBuildType("release");
        bIsWatchDevice = Utils.isWatchDevice(this);

        // Looks up setLogFile(Context) on the replicator logger class by name and calls it through
        // the Safe* reflection helpers, with the Application as the argument, instead of making a
        // direct static call.
        WrapReflection.SafeStaticInvoke(WrapReflection.SafeGetMethod("com.pelvera.replicator.RplLogger", "setLogFile", new Class[]{Context.class}), this);

        // Done before any network objects are set up below, so that connections made later in the
        // process can use the security provider that Play Services installs.
        installGooglePlayServicesConscrypt();

        // Check if this APP is BES wrapped.
        if (isBlackberryBesWrappedAPK()) {
            // A package name ending in ".SEC_APP" switches CustomLog to override the standard
            // android.util logging for the rest of the process.
            CustomLog.bOverrideAndroidUtilLog = true;
        }

        // Only records whether the embedded live-services class can be loaded. isXOneLiveEmbedded
        // and startXOneLive rely on this having run.
        initXOneLiveLibrary();

        // Enable StrictMode VM policies.
        enableDebugPolicies();

        // Init singletons.
        initSingletons();

        // Init external directories.
        initExternalDirectories();
        
        // Watch devices skip all cookie setup, so neither WebView cookies nor the java.net default
        // cookie handler are configured there.
        if (!isWatchDevice()) {
            // The sync manager must exist before CookieManager is used on older platform levels.
            // File-scheme cookies can only be enabled on levels above HONEYCOMB_MR2.
            CookieSyncManager.createInstance(get());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                CookieManager.setAcceptFileSchemeCookies(true);
            CookieManager.getInstance().setAcceptCookie(true);
            // Bridges cookies from java.net connections into the WebView store. Every cookie the
            // java.net manager is offered is copied into the WebView CookieManager under the
            // cookie's domain, so pages in a WebView see cookies set by HTTP calls made with
            // HttpURLConnection.
            java.net.CookieManager manager = new java.net.CookieManager();
            manager.setCookiePolicy(new CookiePolicy() {
                @Override
                public boolean shouldAccept(URI uri, HttpCookie cookie) {
                    // Only the name and value are copied, as "name=value;". Path, expiry and
                    // secure attributes are not passed to the WebView store.
                    String CookieString = cookie.getName() + "=" + cookie.getValue() + ";";
                    CookieManager.getInstance().setCookie(cookie.getDomain(), CookieString);
                    // Returning true also keeps the cookie in the java.net manager's own store, so
                    // both stores hold it.
                    return true;
                }
            });
            CookieHandler.setDefault(manager);
        }

        // Any failure to start the hotswap server is printed and swallowed, so a debug build
        // without a working server still finishes onCreate.
        try {
            // Starting hotswap server (if applicable).
            startHotswapServer();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Registers this object as the factory for scheduled jobs (see create). closeApplication
        // calls JobManager.instance(), which depends on this call having run.
        JobManager.create(this).addJobCreator(this);

        // The previous default handler is saved before this object replaces it, so
        // uncaughtException can hand the crash on to it afterwards.
        this.systemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Installs the secondary dex files as soon as the base context exists, before onCreate or
        // any class that lives outside the main dex is loaded.
        MultiDex.install(context);
    }

    /**
     * The default uncaught handler that was in place before onCreate, or null if there was none.
     */
    private Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler;

    /**
     * Runs on the thread that crashed. It builds a bug report from the throwable's message and
     * stack trace and sends it synchronously, blocking that thread until the send finishes. A
     * failure while reporting is printed and then ignored.
     */
    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        ex.printStackTrace();

        try {
            String description = Utils.getThrowableMessage(ex);
            String bugDetail = Utils.getThrowableStackTrace(ex);
            SendBugReportTask sendBugReport = new SendBugReportTask(this, (View) null, description, bugDetail);

            Utils.DebugLog("XoneAndroidFramework", "An error has happened, sending bug report...");

            boolean result = sendBugReport.sendBugReportSync();
            sendBugReport.doLogResult(result);
        } catch (Exception regex) {
            regex.printStackTrace();
        }

        // Delegating to the saved handler keeps the platform's normal crash handling. Without a
        // saved handler the method simply returns and only the report is sent.
        if (this.systemUncaughtExceptionHandler != null)
            systemUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * Daemon Timer created on first use by startTimer. closeApplication cancels and purges it,
     * then sets it to null so the next startTimer makes a fresh one.
     */
    @Nullable
    private Timer timer;

    /** @noinspection unused*/
    public int getId() {
        // Ids come from one static atomic counter shared by all callers, so concurrent calls never
        // get the same value. The first call returns START_ID + 1, and each later call returns one
        // more.
        return xoneApp.nLastId.addAndGet(1);
    }

    public String getExecutionPath() {
        return sExecutionPath;
    }

    @Nullable
    public IXoneApp appData() {
        return getAppData();
    }


    private static final int START_ID = 1610612736;
    private static final AtomicInteger nLastId = new AtomicInteger(START_ID);
    private String sExecutionPath;

    public String getAppName() {
        return sAppName;
    }
    public boolean useTranslation() {
        return bUseTranslation;
    }
    /**
     * Resolves a script-style path against the execution path. Example with execution path
     * "/data/x/app_A/": "./img/a.png" and "img/a.png" both give "/data/x/app_A/img/a.png",
     * "../img/a.png" gives the same because the "../" is simply dropped, and "/sdcard/a.png" is
     * returned unchanged. A null path returns null.
     */
    public String getFormatPathFile(String sPathFile) {
        StringBuilder sb = new StringBuilder(sExecutionPath);
        if(sPathFile == null)
            return null;

        if (sPathFile.startsWith("./"))
            sb.append(sPathFile.substring(2));
        else if (sPathFile.startsWith("/"))
            return sPathFile;
        else if (sPathFile.startsWith("../"))
            sb.append(sPathFile.substring(3));
        else
            sb.append(sPathFile);
        return sb.toString();
    }


    /**
     * Uses the application itself as the context for resources and localization.
     */
    public <T extends Drawable> T loadExternalResFile(String sResFileName, int nIddr) {
        return loadExternalResFile(this, sResFileName, nIddr);
    }

    /**
     * The file name is first resolved with getFormatPathFile and then swapped for its localized
     * variant when translation is on. An existing file is decoded into a BitmapDrawable. Otherwise
     * the drawable resource nIddr is used, and 0 means no fallback, so the result is null.
     */
    public <T extends Drawable> T loadExternalResFile(@NonNull Context context, String sResFileName, int nIddr) {
        String sExecPath = LocalizationUtils.getLocaleFileName(context, getFormatPathFile(sResFileName), useTranslation());
        if (xoneApp.fileExists(sExecPath)) {
            return (T) new BitmapDrawable(context.getResources(), sExecPath);
        } else {
            if (nIddr == 0) {
                return null;
            } else {
                Resources resources = context.getResources();
                return (T) resources.getDrawable(nIddr);
            }
        }
    }

    /**
     * These overloads fill in the application context and true for bMantainAspectRatio and forward
     * to the full version below.
     */
    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(String sResFileName, int nIddr, int nWidth, int nHeight) throws IOException {
        return loadExternalFixedDrawableFile(this, sResFileName, nIddr, nWidth, nHeight, true);
    }

    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(@NonNull Context context, String sResFileName, int nIddr, int nWidth, int nHeight) throws IOException {
        return loadExternalFixedDrawableFile(context, sResFileName, nIddr, nWidth, nHeight, true);
    }

    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(String sResFileName, int nIddr, int nWidth, int nHeight, boolean bMantainAspectRatio) throws IOException {
        return loadExternalFixedDrawableFile(this, sResFileName, nIddr, nWidth, nHeight, bMantainAspectRatio);
    }

    @Nullable
    public <T extends Drawable> T loadExternalFixedDrawableFile(@NonNull Context context, String sResFileName, int nIddr, int nWidth, int nHeight, boolean bMantainAspectRatio) throws IOException {

        String sExPath = null;
        Bitmap customBmpError = null;

        if (!TextUtils.isEmpty(sResFileName)) {

            URL uri;

            // Plain paths such as "img/a.png" are not valid URLs, so they throw, leave uri null,
            // and are then handled as files.
            try {
                uri = new URL(sResFileName);
            } catch (MalformedURLException e) {
                uri = null;
            }

            if (uri != null) {
                String scheme = uri.getProtocol();

                // A prefix check on the protocol, so both "http" and "https" URLs are downloaded.
                if (scheme.startsWith("http")) {
                    return (T) new BitmapDrawable(PicturesUtils.getPicture(uri, nWidth, nHeight));
                }
            }

            String sPathFormat = getFormatPathFile(sResFileName);

            if (fileExists(sPathFormat)) {
                try {
                    final String sLocalePath = LocalizationUtils.getLocaleFileName(context, sPathFormat, useTranslation());
                    // Lower-cased copy only used to check the extension.
                    sExPath = sLocalePath.toLowerCase(Locale.US);

                    // The extension is tested on a lower-cased copy, so ".GIF" also matches, but
                    // the file is opened through the original path. If the file is not a valid
                    // GIF, the code falls through to the later checks and ends up decoded as a
                    // plain bitmap.
                    if (sExPath.endsWith(".gif")) {
                        try {
                            GifDrawable gifDrawable = new GifDrawable(sLocalePath);
                            gifDrawable.setSize(nWidth, nHeight);
                            return (T) gifDrawable;
                        } catch (GifDecoder.InvalidGifFile invalidGifFile) {
                            invalidGifFile.printStackTrace();
                        }
                    }

                    if (sExPath.endsWith(".9.png")) {
                        Bitmap ninepatch = BitmapFactory.decodeFile(sLocalePath);
                        return (T) NinePatchBitmapFactory.createNinePatchDrawable(getResources(), ninepatch);
                    }

                    if (sExPath.endsWith(".svg")) {
                        return (T) new SvgDrawable(sLocalePath);
                    }

                    // The plain-bitmap decode uses the requested width and height.
                    customBmpError = PicturesUtils.getPicture(new File(sLocalePath), nWidth, nHeight, false);

                    return (T) new BitmapDrawable(context.getResources(), customBmpError);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (nIddr == 0)
            return null;

        // Only BitmapDrawable resources can be scaled here. Vector or other drawable types end in
        // a null result.
        Drawable drawable = ContextCompat.getDrawable(this, nIddr);

        if (drawable == null)
            return null;

        Bitmap tempImg = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bmDraw = (BitmapDrawable) drawable;
            tempImg = bmDraw.getBitmap();
        }

        if (tempImg == null)
            return null;

        int realWidth = tempImg.getWidth();
        int realHeight = tempImg.getHeight();

        int postWidth;
        int postHeight;

        // Only one dimension may be given, and the other is derived from the aspect ratio.
        // Example: a 200x100 resource with nWidth 0 and nHeight 50 gives width 200*50/100 = 100,
        // so 100x50. Any other combination, including both dimensions given, keeps the resource's
        // own size.
        if ((nWidth == 0) && (nHeight > 0)) {
            postHeight = nHeight;
            postWidth = (realWidth * nHeight) / realHeight;
        } else if ((nWidth > 0) && (nHeight == 0)) {
            postWidth = nWidth;
            postHeight = (realHeight * nWidth) / realWidth;
        } else {
            postWidth = realWidth;
            postHeight = realHeight;
        }

        Bitmap bmp = Bitmap.createScaledBitmap(tempImg, postWidth, postHeight, false);

        return (T) new BitmapDrawable(bmp);
    }

    /**
     * Set by initXOneLiveLibrary when the embedded live-services class can be loaded. When it is
     * non-null, isXOneLiveEmbedded is true.
     */
    private static Class<?> clsCheckServiceStatus = null;

    /**
     * Returns the number of entries before this call, not the new key. A null object is not
     * stored, but the map is still created. Putting a second object under an existing code
     * replaces the first.
     */
    public int pushObject(IXoneObject dataObject, Integer iCodeID) {

        if(editObjects == null)
            editObjects = new SparseArray<IXoneObject>();

        int nCount = editObjects.size();

        if(dataObject != null)
            editObjects.put(iCodeID, dataObject);

        return nCount;
    }

    /**
     * Returns the live static array itself, so changes the caller makes affect the stack every
     * caller sees.
     */
    public SparseArray<WeakReference<IXoneActivity>> getActivityStack() {
        return activityStack;
    }

    @Nullable
    public IXoneActivity getActivityFromObject(@NonNull final IXoneObject object) {

        if (object == null) return null;

        final int arraySize = activityStack.size();

        for (int index = 0; index < arraySize; index++) {
            final Integer currentKey = activityStack.keyAt(index);
            final IXoneActivity testActivity = activityStack.get(currentKey).get();

            if (testActivity == null) continue;

            final IXoneObject testObject = testActivity.getDataObject();

            if (testObject == null) continue;

            if (object.equals(testObject)) {
                if (testActivity.isDestroyedCompat()) {
                    // Si el activity fue destruido, lo borro del stack.
                    activityStack.remove(currentKey);
                    return null;
                }
                else {
                    return testActivity;
                }
            }
        }

        return null;
    }

    /**
     * Parses only the first comma-separated entry. A parse failure, such as an empty or malformed
     * string, is printed and gives white.
     */
    public int getCompanyColor() {
        try {
            String arrayColr[] = sCompanyColor.split(",");
            if(arrayColr.length == 0)
                return Color.WHITE;

            return Color.parseColor(arrayColr[0]);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return Color.WHITE;
    }

    public String getStringCompanyColor() {
        return sCompanyColor;
    }

    /**
     * Plain concatenation with no handling of "./" or leading "/", unlike getFormatPathFile.
     */
    public String getAbsolutePath(String sFile) {
        return sExecutionPath + sFile;
    }

    /**
     * One shared SecureRandom. editCustomObject draws parent ids from it, and
     * getRandomNumberGenerator hands out the same instance.
     */
    private final SecureRandom random = new SecureRandom();

    public Random getRandomNumberGenerator() {
        return random;
    }

    /**
     * Opens an edit view for an arbitrary object on top of the main entry activity. The object is
     * found by the target activity either through its collection name and index, or through the
     * extras set below when it has no index or belongs to a child collection. Does nothing if the
     * object is null, there is no live main entry, or the object has no owner collection.
     */
    public void editCustomObject(IXoneObject dataObject) {

        if (dataObject == null) return;

        final mainEntry refActivity = getMainEntry();

        if (refActivity == null) {
            xoneApp.DebugLog("xoneApp.editCustomObject(): Error, mainEntryActivity == null");
            return;
        }

        try {
            final ActivityManager activityManager = getActivityManager();

            // Bringing the main entry's task to the front needs REORDER_TASKS. Without it this
            // step only logs, and the edit view is still started.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (PermissionManager.isPermissionGrantedFullCheck(this, Manifest.permission.REORDER_TASKS)) {
                    int ID = refActivity.getTaskId();
                    activityManager.moveTaskToFront(ID, 0);
                } else {
                    Utils.DebugLog("XoneAndroidFramework", "xoneApp.editCustomObject(): Permission Manifest.permission.REORDER_TASKS is not granted, cannot move mainEntry to the foreground.");
                }
            }

            IXoneCollection collection = dataObject.getOwnerCollection();

            if(collection == null) return;

            Intent intent = XoneBaseActivity.getTargetEditView(collection);
            intent.putExtra("collname", collection.getName());
            intent.putExtra("saveandquit", true);
            int index = dataObject.getOwnerCollection().ObjectIndex(dataObject);
            intent.putExtra("index", index);

            // An index of -1 means the collection does not list the object. The object is then
            // parked in editObjects under its hash code, and that code is passed as
            // "orphanObjectHashCode" so the edit view can find it.
            if (index == -1) {
                final int hashCode = dataObject.hashCode();
                intent.putExtra("orphanObjectHashCode", hashCode);
                get().pushObject(dataObject, hashCode);
            }

            // For an object in a child collection, a random id is passed as "parentID" and the
            // object is parked under that id as well. An orphan child is therefore stored twice,
            // under two keys.
            if (dataObject.getOwnerCollection().getOwnerObject() != null) {
                intent.putExtra("pushobject", true);
                Integer uniqueID = getRandomNumberGenerator().nextInt();
                intent.putExtra("parentID", uniqueID);
                pushObject(dataObject, uniqueID);
            }

            refActivity.startActivity(intent);

        } catch (Exception ex) {
            // Any failure while building or starting the intent goes to the main entry activity's
            // error handling and is not rethrown.
            refActivity.handleError(ex);
        }
    }

    /**
     * Set and read by whoever runs the GPS service. The app itself never assigns it.
     */
    private IGpsService gpsServiceInstance;

    public void setGpsInstance(IGpsService gpst) {
        this.gpsServiceInstance = gpst;
    }

    public IGpsService getGpsInstance() {
        return this.gpsServiceInstance;
    }

    /**
     * Prefers the last edit view: it posts message 705 to that view's handler with all parameters
     * in the Bundle. Without an edit view it asks the LoadAppActivity held by a
     * NormalLoadAppAsyncTask, then the main entry activity. If none of these exists, it throws.
     */
    public void showMessageBox(int options, String title, String message, String sound, String vibrate, int repeat) {
        IXoneActivity lastEditView = getLastEditView();

        if(lastEditView != null) {
            Handler h = lastEditView.getHandler();
            final Message msg = h.obtainMessage(705);
            msg.what = 705;
            Bundle data = new Bundle();
            data.putInt("options", options);
            data.putString("title", title);
            data.putString("message", message);
            data.putString("sound", sound);
            data.putString("vibrate", vibrate);
            data.putInt("repeat", repeat);
            msg.setData(data);
            h.sendMessage(msg);
        } else {
            // No hay activity visible (puede que el LoadApp todavia no haya finalizado con el Setup)
            // Intento obtener el ultimo NormalLoadAppAsyncTask
            LoadAppAsyncTask lastLoadAppTask = getLoadAppAsyncTask();

            if (lastLoadAppTask instanceof NormalLoadAppAsyncTask) {
                NormalLoadAppAsyncTask normalLoadAppTask = (NormalLoadAppAsyncTask) lastLoadAppTask;

                // Obtengo el LoadAppActivity retenido por la instancia del AsyncTask
                LoadAppActivity loadAppActivity = normalLoadAppTask.getLoadAppActivity();

                if (loadAppActivity != null) {
                    loadAppActivity.showMessageBox(options, title, message, sound, vibrate, repeat);
                    return;
                }
            }

            // No queda otra, tengo que usar casting a mainEntry.
            final mainEntry refActivity = getMainEntry();

            if (refActivity != null) {
                refActivity.showMessageBox(options, title, message, sound, vibrate, repeat);
            } else {
                throw new NullPointerException("No edit view is visible");
            }
        }
    }

     public String getCompanyExtraColor() {
        return this.sCompanyExtraColor;
    }

	/**
	 * Chooses the service implementation from getGpsServiceVersion. Version 1 ignores the
	 * callback, interval and flag arguments. Any other enum value does nothing.
	 */
	public void startGps(String sCallBack, long nTimeBtwUpdate, int nFlag) {

        switch (getGpsServiceVersion()) {
            case VERSION_1:
                startGpsV1Service();
                break;
            case VERSION_2:
                startGpsV2Service(sCallBack, nTimeBtwUpdate, nFlag);
                break;
            default:
                // NO-OP
                break;
        }
    }

    /**
     * Returns what stopService reports for the chosen service class. An unknown version throws
     * instead of returning.
     */
    public boolean stopGps() {

        switch (getGpsServiceVersion()) {
            case VERSION_1:
                return stopGpsV1Service();
            case VERSION_2:
                return stopGpsV2Service();
            default:
                throw new UnsupportedOperationException("stopGps(): Unknown GPS service version");
        }
    }

    public String getAppTheme() {
        return this.sAppTheme;
    }

    /**
     * Null if no main entry was registered, if the weak reference has been cleared, or if the
     * activity reports it is destroyed.
     */
    @Nullable
    public mainEntry getMainEntry() {
        if (this.weakReferenceMainEntry == null) return null;

        final mainEntry mainEntryActivity = this.weakReferenceMainEntry.get();

        if (mainEntryActivity == null) return null;

        if (mainEntryActivity.isDestroyedCompat()) return null;

        return mainEntryActivity;
    }

    /** @noinspection unchecked*/
    @Nullable
    public <T extends Activity> T getCurrentActivity() {
        if (this.weakReferenceCurrentActivity == null) return null;

        Activity currentActivity = this.weakReferenceCurrentActivity.get();

        if (currentActivity == null) return null;

        if (currentActivity instanceof IXoneActivity) {
            IXoneActivity xoneActivity = (IXoneActivity) currentActivity;

            if (xoneActivity.isDestroyedCompat()) return null;
        }

        if (currentActivity instanceof IMainEntry) {
            IMainEntry xoneActivity = (IMainEntry) currentActivity;

            if (xoneActivity.isDestroyedCompat()) return null;
        }

        return (T) currentActivity;
    }

    /** @noinspection unused*/
    @Nullable
    public <T extends FragmentActivity> T getLastEditView() {
        if (this.weakReferenceLastEditView == null) return null;

        final IXoneActivity lastEditView = this.weakReferenceLastEditView.get();

        if (lastEditView == null) return null;

        if (lastEditView.isDestroyedCompat()) return null;

        return (T) lastEditView;
    }

    public void setEmsCompatibilityMode(boolean bEmsCompMode){
        bEmsCompatibilityMode = bEmsCompMode;
    }
    
    public void setScaleFontsize(boolean bScale){
        bScaleFontsize = bScale;
    }

    public boolean getCompatibilityMode() {
        return this.bCompatibilityMode;
    }

    /**
     * Leaves the login stage and shows the app. If the last edit view was opened as the
     * custom-login wizard, it is finished with a "dirty" result. The login is then marked
     * finished, and the main entry shows the entry point if the main menu initialises, or the app
     * wizard otherwise. Does nothing without a live main entry, and throws if there is no edit
     * view.
     */
    public void launchEntryPoint() throws Exception {
        final mainEntry refActivity = getMainEntry();

        if (refActivity == null) return;

        final XoneBaseActivity lastEditView = (XoneBaseActivity) getLastEditView();

        if (lastEditView == null) {
            throw new NullPointerException("Cannot find EditView");
        }

        // Reads the request code the edit view was launched with, defaulting to 0 when none is
        // set.
        final int requestCode = IntentUtils.SafeGetInteger(lastEditView, "requestCode", 0);

        // Edit view opened as the setup wizard.
        if (requestCode == Utils.ACTIVITY_CUSTOM_LOGIN) {
            lastEditView.setResultCodeAndData(Utils.ACTIVITY_RESULT_CODE_DIRTY, null);
            lastEditView.finishEditViewActivity(-255);
        }

        get().bLoginFinished = true;

        if (refActivity.doInitMainMenu()) {
            refActivity.doShowEntryPoint();
        }
        else {
            refActivity.doShowAppWizard();
        }
    }

    public void returnToLogin() {
        // Broadcasts a close to all activities except the main entry, which then runs the login
        // process again.
        closeAllActivities(false, true);

        final mainEntry refActivity = getMainEntry();

        if (refActivity == null) return;//Puede ser null si se cierra desde el setup

        refActivity.doLoginProcess();
    }

    /**
     * Falls back to the handler the main entry registered when no edit view is alive. That handler
     * may be null.
     */
    public Handler getCurrentHandler() {
        final IXoneActivity lastEditActivity = getLastEditView();

        if( lastEditActivity != null )
            return lastEditActivity.getHandler();

        return this.mainEntryHandler;
    }

    /**
     * Maps the availability status code to a yes or no answer: a fixed set of codes returns true,
     * and every other code returns false. Only when this returns true does
     * installGooglePlayServicesConscrypt try ProviderInstaller.
     */
    private boolean isGooglePlayServicesUpdatedOrRepairable() {
        final int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        switch (errorCode) {
            case 0:
            case 2:
            case 4:
            case 14:
            case 17:
                return true;
            default:
                return false;
        }
    }

    /**
     * Name matching ignores case. Plugin-backed names go through loadPlugin and throw
     * PluginNotInstalledException when the loader returns null. Built-in names construct a new
     * object on each call. A name containing a comma is taken as an explicit package and class.
     * Anything else is looked up as a plugin alias and throws if no plugin matches.
     */
    public IRuntimeObject CreateObject(String sModuleName) {

        if(sModuleName.compareToIgnoreCase("XOnePrinter") == 0) {
            IRuntimeObject sPrinter;

            sPrinter = loadPlugin("com.pelvera.android.printer", "com.pelvera.android.printer.XOnePrinter");

            if(sPrinter == null)
                throw new PluginNotInstalledException(getString(R.string.printer_module_not_installed));

            return sPrinter;
        }
        else if(sModuleName.compareToIgnoreCase("XOnePDF") == 0) {
            IRuntimeObject sPdf;

            sPdf = loadPlugin("com.pelvera.android.pdf", "com.pelvera.android.pdf.XOnePDF");

            if(sPdf == null) {
                throw new PluginNotInstalledException(getString(R.string.pdf_module_not_installed));
            }

            return sPdf;
        }
        else if(sModuleName.compareToIgnoreCase("BarcodeGenerator") == 0) {
            IRuntimeObject sBarcodeGen;

            sBarcodeGen = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.BarcodeGeneratorPlugin");

            if(sBarcodeGen == null) {
                throw new PluginNotInstalledException(getString(R.string.barcode_generator_module_not_installed));
            }

            return sBarcodeGen;
        }
        else if (sModuleName.compareToIgnoreCase("QRGenerator") == 0) {
            // Loading plugin dynamically.
            IRuntimeObject qrCodeGenerator = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.QRGenerator");

            if (qrCodeGenerator == null) {
                throw new PluginNotInstalledException(getString(R.string.qr_generator_module_not_installed));
            }

            return qrCodeGenerator;
        }
        else if(sModuleName.compareToIgnoreCase("XOneOCR") == 0) {
            IRuntimeObject sOCR;

            sOCR = loadPlugin("com.pelvera.android.ocr", "com.pelvera.android.ocr.XOneOCR");

            if(sOCR == null) {
                throw new PluginNotInstalledException(getString(R.string.ocr_module_not_installed));
            }

            return sOCR;
        } else  if(sModuleName.compareToIgnoreCase("XOneSumUp") == 0) {

            IRuntimeObject sXOneSumUp;

            sXOneSumUp = loadPlugin("com.pelvera.android.sumup", "com.pelvera.android.sumup.XOneSumUp");

            if(sXOneSumUp == null) {
                throw new PluginNotInstalledException(getString(R.string.sum_up_module_not_installed));
            }

            return sXOneSumUp;
        } else if (sModuleName.compareToIgnoreCase("XOneVoIP") == 0) {
            final IRuntimeObject sXOneSumUp;

            sXOneSumUp = loadPlugin("com.pelvera.android.voip", "com.pelvera.android.voip.XOneVoIP");

            if (!Utils.isInstalled(getApplicationContext(), "com.pelvera.android.voip")) {
                throw new PluginNotInstalledException(getString(R.string.voip_module_not_installed));
            }

            return sXOneSumUp;
        } else if (sModuleName.compareToIgnoreCase("XOneTwitter") == 0) {
            final IRuntimeObject sXOneTwitter;

            sXOneTwitter = loadPlugin("com.pelvera.android.twitter", "com.pelvera.db.twitter.TwitterRuntimeObject");

            if (sXOneTwitter == null) {
                throw new PluginNotInstalledException(getString(R.string.twitter_module_not_installed));
            }

            return sXOneTwitter;
        }else if (sModuleName.compareToIgnoreCase("XOneSigner") == 0) {
            IRuntimeObject sPdf;

            sPdf = loadPlugin("com.pelvera.android.signer", "com.pelvera.android.signer.SignerHelper");

            if(sPdf == null) {
                throw new PluginNotInstalledException(getString(R.string.signer_module_not_installed));
            }

            return sPdf;
        } else if(sModuleName.compareToIgnoreCase("KeyStore") == 0) {
            IRuntimeObject sKeyStore;

            sKeyStore = loadPlugin("com.pelvera.android.signer", "com.pelvera.android.signer.XOneKeyStore");

            if(sKeyStore == null) {
                throw new PluginNotInstalledException(getString(R.string.signer_module_not_installed));
            }

            return sKeyStore;
        } else if(sModuleName.compareToIgnoreCase("MobbSign") == 0) {
            IRuntimeObject sMobbSign;

            sMobbSign = loadPlugin("com.pelvera.mobbsign", "com.pelvera.mobbsign.XoneMobbSign");

            if(sMobbSign == null){
                throw new PluginNotInstalledException(getString(R.string.mobb_sign_module_not_installed));
            }

            return sMobbSign;
        } else if (sModuleName.compareToIgnoreCase("PinpadPayment") == 0) {
            IRuntimeObject sRuntimeObject;

            sRuntimeObject = loadPlugin("com.pelvera.android.pinpad", "com.pelvera.android.pinpad.PinpadPayment");

            if (sRuntimeObject == null) {
                throw new PluginNotInstalledException(getString(R.string.pinpad_module_not_installed));
            }

            return sRuntimeObject;
        } else if (sModuleName.compareToIgnoreCase("Loomis") == 0) {
            IRuntimeObject sRuntimeObject;

            sRuntimeObject = loadPlugin("com.pelvera.android.loomis", "com.pelvera.android.loomis.LoomisManager");

            if (sRuntimeObject == null) {
                throw new PluginNotInstalledException(getString(R.string.loomis_module_not_installed));
            }

            return sRuntimeObject;
        } else if (sModuleName.compareToIgnoreCase("system.debug") == 0) {
            return new SystemDebug(this, getAppData());
        } else if (sModuleName.compareToIgnoreCase("XOneNFC") == 0) {
            IRuntimeObject sRuntimeObject;

            sRuntimeObject = loadEmbeddedPlugin("com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime");

            if(sRuntimeObject == null) {
                throw new PluginNotInstalledException(getString(R.string.nfc_module_not_installed));
            }

            return sRuntimeObject;
        }
        else if (sModuleName.compareToIgnoreCase("FileManager") == 0) {
            return new XOneFileManager(this, appData());
        }
        else if (sModuleName.compareToIgnoreCase("DebugTools") == 0) {
            return new XOneDebugTools(this, appData());
        }
        else if (sModuleName.compareToIgnoreCase("GpsTools") == 0) {
            return new GpsTools(this, appData());
        }
        else if (sModuleName.compareToIgnoreCase("ImageDrawing") == 0) {
            return new ImageDrawing(this, appData());
        }
        else if (sModuleName.compareToIgnoreCase("BluetoothSerialPort") == 0) {
            return new BluetoothSerialPort(this, appData());
        }
        else if (sModuleName.compareToIgnoreCase("SerialPort") == 0) {
            if (serialPort == null) {
                final String sPackageName = "com.pelvera.android.serialport";
                final String sClassName = "com.pelvera.android.serialport.SerialPort";

                serialPort = loadPlugin(sPackageName, sClassName);
            }

            return serialPort;
        }
        else if (sModuleName.compareToIgnoreCase("AndroidIntent") == 0) {
            return new AndroidIntent(this, (IScriptRuntime)appData());
        }
        else if (sModuleName.compareToIgnoreCase("Bundle") == 0) {
            return new ScriptBundleWrapper((Bundle)null);
        }
        else if (sModuleName.compareToIgnoreCase("AmazonAppStore") == 0) {
            return new AmazonAppStore(this, (IScriptRuntime)appData());
        }
        else if (sModuleName.compareToIgnoreCase("NativeObjectWrapper") == 0) {
            return new NativeObjectWrapper(this, (IScriptRuntime)appData());
        }
        else if (sModuleName.compareToIgnoreCase("scripting.filesystemobject") == 0 ||
                sModuleName.compareToIgnoreCase("filesystemobject") == 0 ||
                sModuleName.compareToIgnoreCase("FileCtl.FileSystem") == 0) {
            return new XoneFileSystemObject((IScriptRuntime)appData());
        }
        else if (sModuleName.compareToIgnoreCase("xonereplicaconsole") == 0){
            return new XoneReplicaConsole(this, (IScriptRuntime) appData());

        }
        else if (sModuleName.compareToIgnoreCase("FileCtl.File") == 0 ||
                sModuleName.compareToIgnoreCase("fileobject") == 0) {

            return new XoneFileObject(this, (IScriptRuntime)appData());
        } else if (sModuleName.compareToIgnoreCase("XOneValidator") == 0) {
            return new XOneValidator(this, appData());

        }else if (sModuleName.compareToIgnoreCase("IniParser") == 0) {
            return new IniParser(this, appData());
        
        }else if (sModuleName.compareToIgnoreCase("WifiManager") == 0) {
            return new XOneWifiManager(this, appData());
        
        }else if (sModuleName.compareToIgnoreCase("WifiConfiguration") == 0) {
            return new XOneWifiConfiguration(this, appData());
        
        } else if (sModuleName.compareToIgnoreCase("Animation") == 0) {
            // Animations solo se admite desde API 12+
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
                throw new UnsupportedOperationException("Animations are only available on API levels equal or greater than Android Honeycomb");
            
            return new Animation(this, appData());
        } else if (sModuleName.compareToIgnoreCase("SqlManager") == 0) {
            return new SqlManager(this, appData());
        } else if (sModuleName.compareToIgnoreCase("WebSocket") == 0) {
            return new XOneWebSocket(this);
        } else if (sModuleName.compareToIgnoreCase("AccountManager") == 0) {
            return new ScriptAccountManager(this, (IScriptRuntime)appData());
        } else if (sModuleName.compareToIgnoreCase("Worker") == 0) {
            return new WebWorker();
        } else if (sModuleName.compareToIgnoreCase("OAuth2") == 0) {
            return new ScriptOauth2(this, appData());
        } else if (sModuleName.contains(",")) {
            // Soporte para plugin loading dinamico (de plugins que no se encuentran embebidos en el framework),
            // nombre de paquete y clase separadas por ",", los espacios se eliminan, y los certificados se separan por ";".
            final String[] sSplitted = sModuleName.replaceAll(" ", "").split(",");

            if (sSplitted.length != 2 && sSplitted.length != 3) {
                throw new IllegalArgumentException("Invalid parameter count");
            }

            if (!Utils.isInstalled(this, sSplitted[0])) {
                throw new PluginNotInstalledException(String.format(getString(R.string.plugin_is_not_installed), sSplitted[0]));
            }

            if (sSplitted.length == 3) {
                final String[] sPlugins = sSplitted[2].split(";");
                final HashSet<String> certificates = new HashSet<String>(sPlugins.length);

                Collections.addAll(certificates, sPlugins);

                return loadPlugin(sSplitted[0], sSplitted[1], certificates);
            }

            return loadPlugin(sSplitted[0], sSplitted[1]);
        }
        else {
            // Podria ser un alias.
            PluginInfo pluginInfo = XOnePluginLoader.findPluginByAlias(this, sModuleName);

            if (pluginInfo == null) {
                throw new PluginNotInstalledException(String.format(getString(R.string.plugin_is_not_installed), sModuleName));
            }

            return loadPlugin(pluginInfo.getPackageName(), pluginInfo.getClassId());
        }
    }
    

    /**
     * Returns null for a null or empty argument array. Otherwise it wraps the whole array in a
     * XoneCreateObject bound to the app model.
     */
    public IRuntimeObject CreateObjectEx(Object[] arrayobject) {
        if(arrayobject == null || arrayobject.length < 1)
            return null;

        return new XoneCreateObject((IScriptRuntime) appData(), arrayobject);
    }

    /**
     * Instances cached by GetReservedObject, created on first request and kept for the life of the
     * process. closeApplication does not reset them.
     */
    private SystemSettings systemSettings;
    private DeviceInfo deviceInfo;
    private XOnePackageManager packageManager;
    private SmsService smsServiceService;
    private PushMessage pushMessage;

    private IRuntimeObject codeScanner;
    private HttpRuntimeObject httpRuntimeObject = null;
    private XOneFingerprintManager fingerprintManager = null;
    private XOneBiometricsManager biometricsManager = null;
    private XOneClipboard clipboard = null;
    private IRuntimeObject serialPort;
    private IRuntimeObject btSerialPort;
    private IRuntimeObject bleSerialPort;
    private IRuntimeObject sensorManager;
    private IRuntimeObject crypto;
    private IRuntimeObject efiDiagItv;
    private PaymentManager paymentManager;

    /**
     * Returns shared singletons for script-reserved names, creating each on first request.
     * Exceptions: "xonesigner" and "xonenfc" go through CreateObject with no caching, and
     * "replica" builds a new console on every call. An unknown or empty name returns null rather
     * than throwing.
     */
    public IRuntimeObject GetReservedObject(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        else if (name.compareToIgnoreCase("xonesigner") == 0) {
            return CreateObject("XoneSigner");
        }
        else if(name.compareToIgnoreCase("xonenfc") == 0){
            return CreateObject("XoneNFC");

        } else if (name.compareToIgnoreCase("replica") == 0) {
            return new XoneReplicaConsole(this, (IScriptRuntime) appData());
        } else if (name.compareToIgnoreCase("SystemSettings") == 0) {
            if (systemSettings == null) {
                systemSettings = new SystemSettings(this, (IScriptRuntime) appData());
            }

            return systemSettings;
        } else if (name.compareToIgnoreCase("DeviceInfo") == 0) {
            // Built without an app model, unlike the other cached objects.
            if (deviceInfo == null) {
                deviceInfo = new DeviceInfo(this, null);
            }

            return deviceInfo;
        }
        else if (name.compareToIgnoreCase("PushMessage") == 0 || name.compareToIgnoreCase("Push") == 0) {
            if (pushMessage == null) {
                pushMessage = new PushMessage(this, appData());
            }

            return pushMessage;
        }
        else if (name.compareToIgnoreCase("CodeScanner") == 0) {
            if (codeScanner == null) {
                final String sPackageName = "com.pelvera.android.plugin.barcode";
                final String sClassName = "com.pelvera.android.barcodeplugin.CodeScanner";

                codeScanner = loadPlugin(sPackageName, sClassName);
            }

            return codeScanner;
        }
        else if (name.compareToIgnoreCase("$http") == 0) {
            if (httpRuntimeObject == null) {
                httpRuntimeObject = new HttpRuntimeObject(this, appData());
            }

            return httpRuntimeObject;
        }
        else if (name.compareToIgnoreCase("FingerprintManager") == 0) {
            if (fingerprintManager == null) {
                fingerprintManager = new XOneFingerprintManager(this, appData());
            }

            return fingerprintManager;
        }
        else if (name.compareToIgnoreCase("BiometricsManager") == 0) {
            if (biometricsManager == null) {
                biometricsManager = new XOneBiometricsManager(this, appData());
            }

            return biometricsManager;
        }
        else if (name.compareToIgnoreCase("clipboard") == 0) {
            if (clipboard == null) {
                clipboard = new XOneClipboard(this, appData());
            }

            return clipboard;
        }
        else if (name.compareToIgnoreCase("PackageManager") == 0) {
            if (packageManager == null) {
                packageManager = new XOnePackageManager(this, appData());
            }

            return packageManager;
        }
        else if (name.compareToIgnoreCase("SmsService") == 0) {
            if (smsServiceService == null) {
                smsServiceService = new SmsService(this, appData());
            }

            return smsServiceService;
        }
        else if (name.compareToIgnoreCase("Serial") == 0) {
            if (serialPort == null) {
                final String sPackageName = "com.pelvera.android.serialport";
                final String sClassName = "com.pelvera.android.serialport.SerialPort";

                serialPort = loadPlugin(sPackageName, sClassName);
            }

            return serialPort;
        }
        else if (name.compareToIgnoreCase("BluetoothSerial") == 0) {
            if (btSerialPort == null) {
                btSerialPort = new BluetoothSerialPort(this, appData());
            }

            return btSerialPort;
        }
        else if (name.compareToIgnoreCase("BleSerial") == 0) {
            if (bleSerialPort == null) {
                bleSerialPort = new BleSerialPort(this, appData());
            }

            return bleSerialPort;
        }
        else if (name.compareToIgnoreCase("Crypto") == 0) {
            if (crypto == null) {
                crypto = new ScriptCrypto();
            }

            return crypto;
        }
        else if (name.compareToIgnoreCase("SensorManager") == 0) {
            if (sensorManager == null) {
                sensorManager = new ScriptSensorManager(this, appData());
            }

            return sensorManager;
        }
        else if (name.compareToIgnoreCase("EfiDiagItv") == 0) {
            if (efiDiagItv == null) {
                final String sPackageName = "com.pelvera.android.efidiagitv";
                final String sClassName = "com.pelvera.android.efidiagitv.EfiDiagItv";

                efiDiagItv = loadPlugin(sPackageName, sClassName);
            }

            return efiDiagItv;
        }
        else if (name.compareToIgnoreCase("PaymentManager") == 0) {
            if (paymentManager == null) {
                paymentManager = new PaymentManager(this);
            }

            return paymentManager;
        }

        return null;
    }

    @Override
    public int getBaseWidth() {
        return this.nBaseWidth;
    }

    @Override
    public int getBaseHeight() {
        return this.nBaseHeight;
    }

    public void setExitApp(boolean bExitApp) {
        this.bExitApp = bExitApp;
    }

    /**
     * Key material filled with 17 random bytes the first time an encrypted file is resolved, then
     * reused for every later decrypt in this process.
     */
    private byte[] m_masterPass;

    /**
     * Resolves the name against the execution path, using the crypto variant of the file name when
     * bForceCrypto is set, and then its localized variant. If that file is missing, only a name
     * that itself ends in ".sec" with bForceCrypto set gets a second try under its plain localized
     * name. Any other miss returns null.
     */
    @Nullable
    @Override
    public InputStream LoadFile(@NonNull String sFileName, boolean bForceCrypto) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        final String sFile = sExecutionPath + LocalizationUtils.getCryptoFormatFile(sFileName, bForceCrypto);

        final String sPathTraduc = LocalizationUtils.getLocaleFileName(this, sFile, useTranslation());

        File fNormalFile = new File(sPathTraduc);

        if (!fNormalFile.exists() || !fNormalFile.isFile()) {
            if (bForceCrypto) {
                if (!sFileName.toLowerCase().endsWith(".sec")) {
                    return null;
                }
            }
            else {
                return null;
            }

            final String sPathDefault = LocalizationUtils.getLocaleFileName(getApplicationContext(), sExecutionPath + sFileName, useTranslation());

            fNormalFile = new File(sPathDefault);

            if (!fNormalFile.exists() || !fNormalFile.isFile()) {
                return null;
            }
        }

        final String sPath = fNormalFile.getAbsolutePath();
        // The extension of the file actually found decides the reading mode: ".sec" files are
        // opened as a decrypting stream and all others as plain file streams.
        final boolean bIsEncrypted = sPath.toLowerCase().endsWith(".sec");

        if (bIsEncrypted) {
            if (m_masterPass == null) {
                m_masterPass = new byte[17];

                SecureRandom random = new SecureRandom();
                random.nextBytes(m_masterPass);
            }

            return CryptoFiles.getDecryptedInputStream(fNormalFile, m_masterPass);
        }

        return new FileInputStream(fNormalFile);
    }

    /**
     * Follows exactly the same lookup and fallback as LoadFile, including creating the key
     * material for ".sec" files, but only reports whether a file was found.
     */
    @Override
    public boolean FileExist(@NonNull String sFilePath, boolean bForceCrypto) {
        final String sFile = sExecutionPath + LocalizationUtils.getCryptoFormatFile(sFilePath, bForceCrypto);

        final String sPathTraduc = LocalizationUtils.getLocaleFileName(this, sFile, useTranslation());

        File fNormalFile = new File(sPathTraduc);

        if (!fNormalFile.exists() || !fNormalFile.isFile()) {
            if (bForceCrypto) {
                if (!sFilePath.toLowerCase().endsWith(".sec")) {
                    return false;
                }
            }
            else {
                return false;
            }

            final String sPathDefault = LocalizationUtils.getLocaleFileName(getApplicationContext(), sExecutionPath + sFilePath, useTranslation());

            fNormalFile = new File(sPathDefault);

            if (!fNormalFile.exists() || !fNormalFile.isFile()) {
                return false;
            }
        }

        final String sPath = fNormalFile.getAbsolutePath();
        final boolean bIsEncrypted = sPath.toLowerCase().endsWith(".sec");

        if (bIsEncrypted) {
            if (m_masterPass == null) {
                m_masterPass = new byte[17];

                SecureRandom random = new SecureRandom();
                random.nextBytes(m_masterPass);
            }
        }

        return true;
    }

    /**
     * Unlike LoadFile, there is no retry under the plain name. A missing file throws
     * FileNotFoundException with the absolute path, and an empty resolved path throws a
     * NullPointerException.
     */
    @Override
    public String getIncludeFilePath(String sPath, boolean bForceCrypto) throws FileNotFoundException {
        final String sFile = sExecutionPath + LocalizationUtils.getCryptoFormatFile(sPath, bForceCrypto);

        final String sPathTraduc = LocalizationUtils.getLocaleFileName(this, sFile, useTranslation());

        if (TextUtils.isEmpty(sPathTraduc)) {
            throw new NullPointerException("sPath == null");
        }

        final File file = new File(sPathTraduc);

        if (!file.exists() || !file.isFile()) {
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " not found");
        }

        return sPathTraduc;
    }

    private boolean bEmsCompatibilityMode = false, bScaleFontsize = false;

    /**
     * False until the phone listener singleton exists and reports a service state. True only for
     * STATE_IN_SERVICE.
     */
    public boolean isMobileNetworkAvailable() {

        final XOnePhoneServiceListener phoneServiceListener = XOnePhoneServiceListener.getInstance();

        if (phoneServiceListener == null) {
            return false;
        }

        final ServiceState serviceState = phoneServiceListener.getServiceState();

        return serviceState != null && serviceState.getState() == ServiceState.STATE_IN_SERVICE;
    }

    /**
     * Created at most once: a server that already exists is returned again. Non-debuggable builds
     * and builds without the hotswap class return null. If the class exists but its start method
     * or the transport it returns is missing, the call throws, and onCreate catches and prints
     * that.
     */
    @Nullable
    public HotswapServer startHotswapServer() throws Exception {

        if (this.hotswapServer != null) return this.hotswapServer;

        if (!Utils.isDebuggable(this)) return null;

        final Class<?> klass = WrapReflection.SafeGetClass("com.pelvera.android.hotswap.HotswapUtils");

        if (klass == null) {
            xoneApp.DebugLog("Hotswap server is not present on this build.");
            return null;
        }

        final Method startServerMethod = WrapReflection.SafeGetMethod(klass, "startServer", IXoneAndroidApp.class, String.class);

        if (startServerMethod == null) {
            throw new NullPointerException("Cannot obtain startServer() method!");
        }

        // Calls the static startServer(app, "websocket") on the hotswap class and keeps the
        // transport it returns. The server object is then taken from that transport.
        this.hotswapServerTransport = (HotswapServerTransport) WrapReflection.UnsafeInvoke(null, startServerMethod, this, "websocket");

        if (this.hotswapServerTransport == null ) {
            // Error al intentar iniciar el server.
            throw new NullPointerException("Error starting hotswap server in debug build, transport is null! Check stack trace for details");
        }

        this.hotswapServer = this.hotswapServerTransport.getImplementation();


        return this.hotswapServer;
    }

    public HotswapServerTransport getHotswapServerTransport() {
        return this.hotswapServerTransport;
    }

    public HotswapServer getHotswapServer() {
        return this.hotswapServer;
    }

    public boolean isHotswappingCode() {
        return this.hotswapServer != null && this.hotswapServer.isHotswappingCode();
    }

    public void setIsHotswappingCode(boolean isHotswapping) {

        if (this.hotswapServer == null) return;

        this.hotswapServer.setIsHotswappingCode(isHotswapping);
    }

    private HotswapServer hotswapServer;
    private HotswapServerTransport hotswapServerTransport;

    public boolean isEmsCompatibilityMode()
    {
        return bEmsCompatibilityMode;
    }
    
    public boolean isScaleFontsize()
    {
        return bScaleFontsize;
    }

    /**
     * Loader cache for loadPlugin, keyed by "package,class" and kept for the life of the process.
     */
    private final HashMap<String, XOnePluginLoader> loadedPlugins = new HashMap<String, XOnePluginLoader>();
    /**
     * Starts as true, so runDebugguerIfNeeded is gated only by the debuggable flag until
     * setDebugSocket(false) is called.
     */
    private boolean bDebugSocket = true;

    /**
     * Matches job tags by prefix, so tags such as "maintenanceJob" followed by a suffix all map to
     * a new MaintenanceJob. Unknown tags return null, so this creator supplies no job for them.
     */
    @Override
    public Job create(@NonNull String tag) {
        if (tag.startsWith("maintenanceJob")) {
            return new MaintenanceJob();
        } else if (tag.startsWith("CloseFrameworkJob")) {
            return new CloseFrameworkJob(this);
        }

        return null;
    }

    /** @noinspection unused*/
    public boolean isInForeground() {
        return this.bIsInForeground;
    }

    /** @noinspection unused*/
    public boolean isInBackground() {
        return !this.bIsInForeground;
    }

    /**
     * Called for the process-level lifecycle, not for a single activity: ON_START arrives when the
     * first activity becomes visible and ON_STOP shortly after the last one stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
        this.bIsInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackground() {
        this.bIsInForeground = false;
    }

    /**
     * Throws instead of returning null, so callers never need a null check. Calling it before
     * onCreate has run fails.
     */
    @NonNull
    public static xoneApp get() {
        if (instance == null)
            throw new NullPointerException("Error. instance == null");

        return instance;
    }

    @Deprecated
    @NonNull
    public static xoneApp getApplication() {
        return get();
    }

    @NonNull
    public static Context getContext() {
        return get();
    }

    public static Resources getAppResources() {
        return get().getResources();
    }

    /** @noinspection unused*/
    public boolean isWatchDevice() {
        return this.bIsWatchDevice;
    }

    /**
     * Null before initAllApp and after closeApplication.
     */
    @Nullable
    public static IXoneApp getAppData() {
        return get().appData;
    }
	
    /**
     * Resets per-app state at the end of initAllApp. The files path is rebuilt from whatever
     * sStorePath holds at that moment, and the last edit view, main entry handler and exit flag
     * are cleared.
     */
    private void addDefaultSettings() {

        sAppVersion = "1.0";
        sFilesPath = sStorePath + "/files/";

        lstMenus = null;
        notifyIds = new Vector<String>();

        setHasInactivity(false);
        this.nInactivityTime = 3;
        this.mainEntryHandler = null;
        bCompatibilityMode = false;

        setLastEditView(null);

        setExitApp(false);
    }

    private String sScreenOrientation;
    private boolean bAppIsLoad;
    private String sAppTheme;
    private IXoneApp appData;
    private String sStorePath;

    private int nBaseWidth, nBaseHeight;
    private String sLoadImageBackground;
    private boolean bLoadWait;
    private String sEntryPointMode;
    private boolean bUseTranslation;

    /**
     * Must run before setAppName, which throws while appData is null. It creates a fresh app
     * model, passing this app in as well as the application context.
     */
    public void initAllApp() {
        this.sScreenOrientation = null;
        this.bAppIsLoad = false;
        this.sAppName = "";
        appData = new XoneApplication(this, getApplicationContext(), this);

        // A partir de Android 10 se usa el almacenamiento interno en lugar de la tarjeta SD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            final File dataDir = getFilesDir();
            final File parentDataDir = dataDir.getParentFile();
            // sAppName was just set to "", so this store folder ends in "app_". setAppName later
            // recomputes every path with the real name.
            final File rootStoreFolder = new File(parentDataDir, "app_" + sAppName);

            final File rootFilesFolder = new File(rootStoreFolder, "files");

            sStorePath = rootStoreFolder.getAbsolutePath();
            sFilesPath = rootFilesFolder.getAbsolutePath() + "/";
        }
        else {
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                sExecutionPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/" + sAppName;
                sStorePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_" + sAppName;
            } else {
                // Without mounted storage on older levels, the execution path becomes "", so later
                // file paths are left relative.
                sExecutionPath = "";
            }
        }

        addDefaultSettings();
    }

    /**
     * Starts process-wide helpers that do not depend on any loaded app: the phone listener, the
     * SMS sender service, tracking, and the scanner manager, which is initialised when the device
     * has that scanner.
     */
    private void initSingletons() {
        XOnePhoneServiceListener.getInstance();
        SmsSenderService.start(this, true, 0L); // Lanzo el servicio de envio de SMS si es que no esta corriendo.

        XOneTracking.getInstance(this).start();

        // Inicializa la libreria de honeywell si se encuentra en el device.
        HoneywellScannerManager.getInstance(this);
    }

    /**
     * Only logs the app-specific external directories that can be read and written. Nothing is
     * stored or created.
     */
    private void initExternalDirectories() {
        // Variable para debug: obtengo los directorios sobre los que tengo permisos de lectura/escritura
        File[] files = ContextCompat.getExternalFilesDirs(this, null);

        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file != null) {
                    Utils.DebugLog("XoneAndroidFramework", "Found external/shared/removable directory: " + file.getAbsolutePath());
                }
            }
        }
        else {
            Utils.DebugLog("XoneAndroidFramework", "No external/shared/removable directories found.");
        }
    }

    /**
     * Both repairable and unavailable errors are printed and ignored, so startup continues with
     * the platform's existing provider.
     */
    private void installGooglePlayServicesConscrypt() {
        try {
            if (isGooglePlayServicesUpdatedOrRepairable()) {

                ProviderInstaller.installIfNeeded(this);
            }
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /** @noinspection unused*/
    public void startTimer() {
        setLastUserInteractionTime(Calendar.getInstance());
        startTimer(this.nInactivityTime);
    }

    /**
     * Schedules a one-shot task nTime minutes ahead. Example: 3 gives 3*60*1000 = 180000 ms. The
     * Timer is a daemon, so it does not keep the process alive by itself.
     */
    private void startTimer(int nTime) {
        if (timer == null)
            timer = new Timer(true);

        timer.schedule(new InactivityTimerTask(this), nTime * 60 * 1000);
    }

    private static void killProc() {
        // Kills this process immediately. No further cleanup or lifecycle callbacks run after
        // this.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** @noinspection unused*/
    public synchronized void setInactivity(int minute) {
        this.nInactivityTime = minute;
    }

    /** @noinspection unused*/
    public synchronized void setLastUserInteractionTime(Calendar c) {
        this.dateFrom = c;
    }

    /**
     * Time of the last recorded user interaction. InactivityTimerTask measures the window from
     * here.
     */
    private Calendar dateFrom;

    /**
     * Accepts the attribute under either of the two spellings shown, preferring "frequency". A
     * missing or non-numeric value gives 300. The result is in the unit chosen by the node's
     * "period" attribute.
     */
    public static long getFrequencyCompat(IXmlNode maintenance) {
        String sFrequency = XmlUtils.GetNodeAttr(maintenance, "frequency", null);

        if (TextUtils.isEmpty(sFrequency)) {
            sFrequency = XmlUtils.GetNodeAttr(maintenance, "frecuency", null);
        }

        if (TextUtils.isEmpty(sFrequency)) {
            return 300;
        }

        return NumberUtils.SafeToLong(sFrequency, 300);
    }

    /**
     * Returns null for a missing node or one with no children. Otherwise it converts the frequency
     * to milliseconds from the node's "period" attribute, which defaults to "X", and collects the
     * node's flags.
     */
    @Nullable
    public MaintenanceData getMaintenanceData(@Nullable IXmlNode maintenance, IXoneCollection collection) {
        if (maintenance == null)
            return null;

        if(maintenance.getChildren() == null)
            return null;

        if(maintenance.getChildren().size() == 0)
            return null;

        String sPeriod = XmlUtils.GetNodeAttr(maintenance, "period", "X");

        long nFrequency = getFrequencyCompat(maintenance);

        // Examples: frequency 5 with period "S" gives 5000 ms. The default 300 with period "X"
        // gives 300*60*1000 = 18000000 ms. Any other period letter leaves the raw number
        // unchanged.
        if ("X".equals(sPeriod)) // 'X' MINUTOS
            nFrequency = (nFrequency * 60 * 1000);
        else if("S".equals(sPeriod))// 'S' SEGUNDOS
            nFrequency = (nFrequency * 1000);
        else if("H".equals(sPeriod))// 'H' HORAS
        nFrequency = (nFrequency * 60 * 60 * 1000);

        // "executealways" defaults to true, while "show-errors" and "refresh" default to false.
        boolean bExecuteAlways = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintenance, "executealways", "true"), true);
        String sName = XmlUtils.GetNodeAttr(maintenance, "name");
        final boolean showErrors = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintenance, "show-errors", "false"), false);
        final boolean refresh = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintenance, "refresh", "false"), false);
        String sCollName = collection.getName();

        return new MaintenanceData(sName, sCollName, bExecuteAlways, showErrors, refresh, nFrequency);
    }

    /**
     * Fixes every path for the named app and pushes them into the app model, which must already
     * exist from initAllApp. The execution path always sits under the app's internal data
     * directory, while the store and files paths depend on the platform level and on external
     * storage.
     */
    public void setAppName(@NonNull String sAppName) throws IOException {
        if (TextUtils.isEmpty(sAppName))
            throw new NullPointerException("sAppName == null");

        this.sAppName = sAppName;
        this.sExecutionPath = getApplicationContext().getFilesDir().getParent() + "/app_" + this.sAppName + "/";
        
        String SDCardPath = null;

        // A partir de Android 10 se usa el almacenamiento interno en lugar de la tarjeta SD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            final File dataDir = getFilesDir();
            final File parentDataDir = dataDir.getParentFile();
            final File rootStoreFolder = new File(parentDataDir, "app_" + sAppName);

            final File rootFilesFolder = new File(rootStoreFolder, "files");

            sStorePath = rootStoreFolder.getAbsolutePath();
            sFilesPath = rootFilesFolder.getAbsolutePath() + "/";
            // On Q and above the SD card path is set to "" rather than null.
            SDCardPath = "";
        }
        else {
            if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();

                this.sStorePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_" + sAppName;
                this.sFilesPath = this.sStorePath + "/files/";

                File sdCardFiles = new File(this.sFilesPath);

                // The files directory is created only when write permission is already granted.
                // Without permission it is left missing and no error is raised. A mkdirs failure
                // with permission throws IOException.
                if (!sdCardFiles.exists()) {
                    if (PermissionManager.isPermissionGrantedFullCheck(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (!sdCardFiles.mkdirs()) {
                            throw new IOException("Cannot create directory " + sdCardFiles.getAbsolutePath());
                        }
                    }
                }

            }else{
                this.sFilesPath = sExecutionPath + "/files/";
                this.sStorePath = sExecutionPath;
            }
        }

        if (this.appData == null) {
            throw new NullPointerException("appData == null");
        }

        this.appData.setAppPath(sExecutionPath);
        this.appData.setApplicationName(sAppName);
        this.appData.setFilesPath(this.sFilesPath);
        this.appData.setSDCardPath(SDCardPath);
    }



    public String getAbsoluteFilePath() {
        return this.sFilesPath;
    }

    @NonNull
    public File getFilePath(String file) {
        return new File(sExecutionPath, file);
    }

    public void setAppisLoad(boolean StatusApp) {
        this.bAppIsLoad = StatusApp;
    }

    public boolean getAppisLoad() {
        return this.bAppIsLoad;
    }

    /**
     * Menus are kept in the order added. The item's user properties are replaced by lstArgs before
     * it is stored.
     */
    public void setMenusItem(MenuParentItem item, ArrayList<Pair<String, String>> lstArgs) {
        if (this.lstMenus == null) {
            this.lstMenus = new ArrayList<MenuParentItem>();
        }

        item.setUserProps(lstArgs);
        this.lstMenus.add(item);
    }

    /**
     * With one menu, that menu is returned without any check. With several, the first whose user
     * properties match the object wins, and the first menu is the default when none match. No
     * menus gives null.
     */
    public MenuParentItem getMenusItem(@Nullable IXoneObject xoneObject) throws Exception {
        if (this.lstMenus == null)
            return null;

        if (this.lstMenus.size() == 0)
            return null;

        if (this.lstMenus.size() == 1)
            return lstMenus.get(0);

        for (int i = 0; i < this.lstMenus.size(); i++) {
            MenuParentItem tmp = this.lstMenus.get(i);
            if (evalNodeUser(tmp, xoneObject))
                return tmp;
        }

        return this.lstMenus.get(0);
    }

    /**
     * A menu matches only if it has at least one property pair with a non-empty id, and every such
     * pair with a non-empty value equals the object's raw field. A pair with an empty value acts
     * as a wildcard. Example: ("role","admin") matches only when the field is "admin", while
     * ("role","") matches any object.
     */
    private static boolean evalNodeUser(@Nullable MenuParentItem menu, @Nullable IXoneObject xoneObject) throws Exception {
        if (menu == null)
            return false;

        if (xoneObject == null)
            return false;

        ArrayList<Pair<String, String>> lstArgs = menu.getUserProps();

        if (lstArgs == null)
            return false;

        if (lstArgs.size() == 0)
            return false;

        boolean bValidateAll = false;

        for (int i = 0; i < lstArgs.size(); i++) {
            Pair<String, String> pair = lstArgs.get(i);
            String sId = pair.first;

            if (TextUtils.isEmpty(sId))
                continue;

            String sValue = pair.second;

            if (!TextUtils.isEmpty(sValue)) {
                String sDbValue = xoneObject.GetRawStringField(sId);

                if (!TextUtils.equals(sValue, sDbValue)) {
                    return false;
                }
            }

            bValidateAll = true;
        }

        return bValidateAll;
    }

    public void setUseTranslation(boolean bValue) {
        this.bUseTranslation = bValue;
    }
	
    /**
     * Same rules as getFormatPathFile, but relative names resolve against the files path. Example
     * with files path "/x/files/": "./a.txt" gives "/x/files/a.txt".
     */
    public String getFilesPath(String sValue) {
        StringBuilder sb = new StringBuilder(getAbsoluteFilePath());

        if (sValue == null)
            return null;

        if (sValue.startsWith("./"))
            sb.append(sValue.substring(2));
        else if (sValue.startsWith("/"))
            return sValue;
        else if (sValue.startsWith("../"))
            sb.append(sValue.substring(3));
        else
            sb.append(sValue);

        return sb.toString();
    }

    /**
     * True only for an existing regular file. Directories, empty strings and null give false.
     */
    public static boolean fileExists(String sPath) {
        if (TextUtils.isEmpty(sPath))
            return false;

        File f = new File(sPath);

        return (f.exists() && f.isFile());
    }

    /**
     * A null object is ignored. An existing entry under the same code is replaced.
     */
    public void pushMsgBoxObject(IXoneObject msgBoxObject, Integer iCodeID) {

        if (messageBoxObjects == null)
            messageBoxObjects = new SparseArray<IXoneObject>();

        if (msgBoxObject != null)
            messageBoxObjects.put(iCodeID, msgBoxObject);
    }

    /** @noinspection Contracts*/
    public IXoneObject popMsgBoxObject(Integer iCodeID) {

        if (messageBoxObjects == null) {
            return null;
        }

        IXoneObject msgBoxObject = messageBoxObjects.get(iCodeID);

        if (msgBoxObject != null) {
            messageBoxObjects.delete(iCodeID);
        }

        return msgBoxObject;
    }

    /**
     * A null activity removes the code. Only activities that implement IXoneActivity are stored,
     * so other activities are ignored without notice.
     */
    public void addActivityToStack(@Nullable Activity activity, @NonNull Integer NCodeID) {
        if (activity == null) {
            activityStack.remove(NCodeID);
        }

        if (activity instanceof IXoneActivity) {
            xoneApp.activityStack.put(NCodeID, new WeakReference<IXoneActivity>((IXoneActivity) activity));
        }
    }

    public void removeActivityFromStack(@NonNull Integer NCodeID) {
        if (xoneApp.activityStack.indexOfKey(NCodeID) >= 0) {
            xoneApp.activityStack.remove(NCodeID);
        }
    }

    /**
     * Removing a code that was never stored is harmless, and nothing happens before the map
     * exists.
     */
    public void dropEditObject(Integer iCodeID) {

        if (editObjects == null)
            return;

        editObjects.remove(iCodeID);
    }

    public IXoneObject getEditObject(Integer iCodeID) {

        if (editObjects == null)
            return null;

        return editObjects.get(iCodeID);
    }

    /** @noinspection unused*/
    public void setCompanyColor(String value) {
        this.sCompanyColor = value;
    }

    /** @noinspection unused*/
    public void setDefaultForecolor(String sDefaultForecolor) {
        this.sDefaultForecolor = sDefaultForecolor;
    }

    /**
     * An unparsable colour string gives black instead of throwing.
     */
    public int getDefaultForecolor() {
        try {
            return Color.parseColor(this.sDefaultForecolor);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public Vector<String> getNotifyIDs() {
        return this.notifyIds;
    }

    private boolean bHasInactivity;

    public void setHasInactivity(boolean bHasTime) {
        this.bHasInactivity = bHasTime;
    }

    public boolean getHasInactivity() {
        return this.bHasInactivity;
    }

    /**
     * Unlike the other showMessageBox, this one requires an edit view and throws without one. It
     * drops the request without notice once the exit flag is set. An object is passed by hash
     * code, after being parked so the receiver can fetch it with popMsgBoxObject; without one, the
     * message id goes as "templatename".
     */
    public void showMessageBox(IXoneObject Object, String sMessageID, String sTitle, String sMessage) {

        IXoneActivity refActivity = getLastEditView();

        if(refActivity == null)
            throw new IllegalStateException("No activity found");

        if (isExitApp())
            return;

        Handler h = refActivity.getHandler();
        final Message msg = h.obtainMessage(705);
        msg.what = 705;
        Bundle data = new Bundle();

        if (Object != null) {
            pushMsgBoxObject(Object, Object.hashCode());
            data.putInt("objectId", Object.hashCode());
        } else {
            data.putString("templatename", sMessageID);
        }

        data.putString("title", sTitle);
        data.putString("message", sMessage);
        msg.setData(data);

        refActivity.getHandler().sendMessage(msg);
    }


    /** @noinspection unused*/
    public void closeApplication(@NonNull String caller, boolean hardKill) throws Exception {
        Utils.DebugLog("XoneAndroidFramework", "xoneApp.closeApplication() invoked by " + caller);

        this.stopGps();
        this.bLoadAppFinished = false;
        this.bLoginFinished = false;

        // The finally block nulls the timer even if cancel or purge throws, so a later startTimer
        // always builds a new one.
        try {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
            }
        }
        finally {
            this.timer = null;
        }

        // Cancelo todos los trabajos pendientes y en ejecucion.
        try { // JobManager.instance() throws IllegalStateException until JobManager.create() has run
            xoneApp.DebugLog("Cancelled " + JobManager.instance().cancelAll() + " pending and running jobs with JobManager");
        } catch (IllegalStateException ignored) {
        }

        // Removing hidden data objects.
        if (editObjects != null) {
            for(int index = 0; index < this.editObjects.size(); index++) {
                final int key = editObjects.keyAt(index);
                final IXoneObject object = editObjects.get(key);

                if(object instanceof XoneDataObject) {
                    final XoneDataObject tmpObj = (XoneDataObject) object;
                    tmpObj.ClearAllVariables();
                }
            }

            editObjects.clear();
            editObjects = null;
        }

        // Clears the static stack shared by every caller.
        activityStack.clear();

        if (this.notifyIds != null) {
            this.notifyIds.clear();
        }

        if (this.lstMenus != null) {
            this.lstMenus.clear();
        }

        if (this.lstMenus != null) {
            this.lstMenus.clear();
            this.lstMenus = null;
        }

        if (this.appData != null) {
            xoneApp.DebugLog("onCloseApplication(): Disposing appData.");
            this.appData.TerminateApp();
            this.appData = null;
        }

        this.bAppIsLoad = false;

        editObjects = null;
        notifyIds = null;
        this.lstMenus = null;

        this.setExitApp(false);

        if (hardKill) {
            xoneApp.killProc();
        }
    }

    public void setCompanyExtraColor(String value) {
        this.sCompanyExtraColor = value;
    }

    /**
     * Handler the main entry registers. getCurrentHandler falls back to it, and addDefaultSettings
     * resets it to null.
     */
    private Handler mainEntryHandler;

    public void setMainEntryHandler(Handler mainEntryHandler) {
        this.mainEntryHandler = mainEntryHandler;
    }

    public Handler getMainEntryHandler() {
        return this.mainEntryHandler;
    }

    private GpsServiceVersion gpsServiceVersion;

    /**
     * "v1" selects version 1. "v2" selects version 2 only when Play Services reports success and
     * otherwise falls back to version 1. Any other string throws. The check ignores case.
     */
    public void setGpsServiceVersion(@NonNull String sServiceVersion) {

        if (sServiceVersion.compareToIgnoreCase("v1") == 0) {
            this.gpsServiceVersion = GpsServiceVersion.VERSION_1;
        }
        else if (sServiceVersion.compareToIgnoreCase("v2") == 0) {
            final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(xoneApp.getContext());

            // 0: Google Play Services available.
            if (resultCode == ConnectionResult.SUCCESS) {
                this.gpsServiceVersion = GpsServiceVersion.VERSION_2;
            }
            else {
                this.gpsServiceVersion = GpsServiceVersion.VERSION_1;
            }
        }
        else {
            throw new IllegalArgumentException("Unsupported GPS service version " + sServiceVersion);
        }
    }

    /**
     * Defaults to version 2 when no version was ever set, without checking Play Services
     * availability.
     */
    public GpsServiceVersion getGpsServiceVersion() {
        if (this.gpsServiceVersion == null) {
            this.gpsServiceVersion = GpsServiceVersion.VERSION_2;
        }

        return gpsServiceVersion;
    }

    private boolean bIsHoneywellScannerEnabled;

    public boolean isHoneywellScannerEnabled() {
        return bIsHoneywellScannerEnabled;
    }

    public void setIsHoneywellScannerEnabled(boolean enabled) {
        this.bIsHoneywellScannerEnabled = enabled;
    }

    /**
     * Returns false and only logs when the last edit view is missing or not a XoneBaseActivity.
     * Exceptions from the activity's scanner start are passed to the caller.
     */
    public boolean startScanner(String sScannerID, String sParams) throws Exception {
        final IXoneActivity refActivity = getLastEditView();

        if (!(refActivity instanceof XoneBaseActivity)) {
            xoneApp.DebugLog("xoneApp.startScanner(): No last edit view found");
            return false;
        }

        XoneBaseActivity refBaseActivity = (XoneBaseActivity) refActivity;
        refBaseActivity.startScanner(sScannerID, sParams);

        return true;
    }

    public void startGps(NativeObject gpsParameters) {

        switch (getGpsServiceVersion()) {
            case VERSION_1:
                startGpsV1Service(gpsParameters);
                break;
            case VERSION_2:
                startGpsV2Service(gpsParameters);
                break;
            default:
                // NO-OP
                break;
        }
    }

    /**
     * Reads the script parameters with defaults of "", 0 and 0. The -1 defaults of the overload
     * below therefore do not apply to missing keys here.
     */
    public void startGpsV2Service(NativeObject gpsParameters) {
        final String sCallBack = RhinoUtils.SafeGetString(gpsParameters, "nodeName", "");
        final long nTimeBtwUpdate = RhinoUtils.SafeGetLong(gpsParameters, "timeBetweenUpdates", 0);
        final int nFlag = RhinoUtils.SafeGetInt(gpsParameters, "flag", 0);

        startGpsV2Service(sCallBack, nTimeBtwUpdate, nFlag);
    }

    /**
     * -1 means use the defaults: an interval of 60000 ms and flag 0. A null or empty callback
     * becomes "". These values reach the service as intent extras.
     */
    public void startGpsV2Service(String sCallBack, long nTimeBtwUpdate, int nFlag) {

        if (TextUtils.isEmpty(sCallBack))
            sCallBack = "";

        if (nTimeBtwUpdate == -1)
            nTimeBtwUpdate = 60000;

        if (nFlag == -1)
            nFlag = 0;

        Intent gpsService = new Intent();
        gpsService.setClass(getApplicationContext(), XoneGPSServiceV2.class);

        gpsService.putExtra("callback_nodename", sCallBack);
        gpsService.putExtra("gps_interval", nTimeBtwUpdate);
        gpsService.putExtra("gps_flag", nFlag);

        // startService returns null when the service cannot be found, and that case is only
        // logged.
        if(startService(gpsService) == null){
            xoneApp.DebugLog("Cannot start gps v2 service");
        }
    }

    public boolean stopGpsV2Service()
    {
        Intent gpsService = new Intent();
        gpsService.setClass(getApplicationContext(), XoneGPSServiceV2.class);
        return stopService(gpsService);
    }

    /**
     * Starts the version 1 service with the update time and minimum distance from the script
     * parameters, which default to 0 and 3. If the service is already running, it instead starts a
     * CGSGPSDownloadThread with "localhost" and 4242 as arguments.
     */
    public void startGpsV1Service(NativeObject gpsParameters) {
        if (isServiceNotRunning(com.pelvera.maps.XoneGPSService.class)) {
            Intent gpsService = new Intent();
            gpsService.setClass(getApplicationContext(), XoneGPSService.class);
            int nTimeBtwUpdate = RhinoUtils.SafeGetInt(gpsParameters, "timeBetweenUpdates", 0);
            int nMetrosDist = RhinoUtils.SafeGetInt(gpsParameters, "minimumMetersDistanceRange", 3);
            gpsService.putExtra("time_between_updates", nTimeBtwUpdate);
            gpsService.putExtra("meters_distance_range", nMetrosDist);
            startService(gpsService);
        } else {
            CGSGPSDownloadThread gps = new CGSGPSDownloadThread(this.getApplicationContext(), "localhost", 4242);
            gps.start();
        }
    }

    public void startGpsV1Service() {
        if (isServiceNotRunning(com.pelvera.maps.XoneGPSService.class)) {
            Intent gpsService = new Intent();
            gpsService.setClass(getApplicationContext(), XoneGPSService.class);
            startService(gpsService);
        } else {
            CGSGPSDownloadThread gps = new CGSGPSDownloadThread(this.getApplicationContext(), "localhost", 4242);
            gps.start();
        }
    }

    public boolean stopGpsV1Service() {
        Intent gpsService = new Intent();
        gpsService.setClass(getApplicationContext(), XoneGPSService.class);
        return stopService(gpsService);
    }

    /**
     * Matches both this package's name and the exact class name among the services the
     * ActivityManager lists.
     */
    public boolean isServiceNotRunning(Class<?> cls) {
        String className = cls.getName();
        ActivityManager manager = getActivityManager();
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < services.size(); i++) {
            if (this.getPackageName().equals(services.get(i).service.getPackageName()) && className.equals(services.get(i).service.getClassName())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null and empty themes are both stored as "".
     */
    public void setAppTheme(String sTheme) {
        if (TextUtils.isEmpty(sTheme)) {
            this.sAppTheme = "";
        } else {
            this.sAppTheme = sTheme;
        }
    }

    private WeakReference<mainEntry> weakReferenceMainEntry;

    /**
     * A null activity clears the reference. Otherwise only a weak reference is kept, so this field
     * never keeps the activity alive.
     */
    public void setMainEntry(mainEntry activity) {
        if (activity == null) {
            this.weakReferenceMainEntry = null;
        }
        else {
            this.weakReferenceMainEntry = new WeakReference<mainEntry>(activity);
        }
    }

    private WeakReference<Activity> weakReferenceCurrentActivity;

    public void setCurrentActivity(Activity activity) {
        if (activity == null) {
            this.weakReferenceCurrentActivity = null;
        }
        else {
            this.weakReferenceCurrentActivity = new WeakReference<Activity>(activity);
        }
    }

    private WeakReference<IXoneActivity> weakReferenceLastEditView;

    public void setLastEditView(IXoneActivity lastEditView) {
        if (lastEditView == null) {
            this.weakReferenceLastEditView = null;
        }
        else {
            this.weakReferenceLastEditView = new WeakReference<IXoneActivity>(lastEditView);
        }
    }

    public void setCompatibilityMode(boolean compat) {
        bCompatibilityMode = compat;
    }

    public void setDeletecacheonexit(boolean value) {
        this.bDeleteCacheOnExit = value;
    }

    public boolean isDeletecacheonexit() {
        return this.bDeleteCacheOnExit;
    }

    public void setMessageBoxCreated(boolean boolr){
        this.bMessageBoxCreated = boolr;
    }

    /**
     * Inverse of the stored flag, which is false until setMessageBoxCreated(true) is called.
     */
    public boolean isMessageBoxNotCreated(){
        return this.bMessageBoxCreated == false;
    }

    public String getScreenOrientation() {
        return sScreenOrientation;
    }

    public void setScreenOrientation(String sOrientation) {
        sScreenOrientation = sOrientation;
    }

    public String getStorePath() {
        return this.sStorePath;
    }

    private boolean bAutoLogon;

    public void setAutologon(boolean autoLogon) {
        bAutoLogon = autoLogon;
    }

    public boolean isAutologon() {
        return bAutoLogon;
    }

    public void setHypermedia(boolean bValue) {
        bHypermedia = bValue;
    }

    public boolean isHypermedia() {
        return this.bHypermedia;
    }

    public void setAppVersion(String sVersion) {
        sAppVersion = sVersion;
    }
	
    public String getAppVersion() {
        return this.sAppVersion;
    }

    /**
     * Null or empty means "manual". Only the exact lower-case values "manual", "auto" and
     * "full-auto" are accepted, and anything else throws.
     */
    public void setRefreshMode(String refreshModeAttrValue) {

        if (TextUtils.isEmpty(refreshModeAttrValue)) {
            refreshModeAttrValue = "manual";
        }

        switch (refreshModeAttrValue) {
            case "manual":
                this.refreshMode = RefreshMode.Manual;
                break;
            case "auto":
                this.refreshMode = RefreshMode.Auto;
                break;
            case "full-auto":
                this.refreshMode = RefreshMode.FullAuto;
                break;
            default:
                throw new IllegalArgumentException("Invalid refresh mode attribute value " + refreshModeAttrValue);
        }
    }

    @Nullable
    public RefreshMode getRefreshMode() {
        return refreshMode;
    }

    public void setBaseResolution(int w, int h) {
        this.nBaseWidth = w;
        this.nBaseHeight = h;
    }

    public String getLoadImgBK() {
        return this.sLoadImageBackground;
    }

    public void setLoadImgBK(String sValue) {
        this.sLoadImageBackground = sValue;
    }

    public boolean getLoadWait() {
        return this.bLoadWait;
    }

    public void setLoadWait(boolean bValue) {
        this.bLoadWait = bValue;
    }

    public String getEntryPointMode() {
        return this.sEntryPointMode;
    }

    public void setEntryPointMode(String sValue) {
        this.sEntryPointMode = sValue;
    }

    /**
     * Decided only by the package name ending in ".SEC_APP".
     */
    public static boolean isBlackberryBesWrappedAPK() {
        final xoneApp app = get();

        return app.getPackageName().endsWith(".SEC_APP");
    }

    @SuppressLint("PackageManagerGetSignatures")
    private HashSet<String> getOwnSignatureHashes() {
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            final Signature[] signatures = packageInfo.signatures;

            if (signatures == null || signatures.length <= 0) {
                throw new SignatureException("Error, no signatures found on framework APK");
            }

            final HashSet<String> certSet = new HashSet<String>(signatures.length);

            for (final Signature signature : signatures) {
                final byte[] signatureBytes = signature.toByteArray();

                final CertificateFactory certFactory = CertificateFactory.getInstance("X509");
                final ByteArrayInputStream stream = new ByteArrayInputStream(signatureBytes);

                try {
                    final X509Certificate certificate = (X509Certificate) certFactory.generateCertificate(stream);

                    MessageDigest messageDigest = MessageDigest.getInstance("SHA1");

                    final byte[] certificateEncoded = certificate.getEncoded();
                    final byte[] fingerprint = messageDigest.digest(certificateEncoded);

                    certSet.add(XOnePluginLoader.toHexFormattedString(fingerprint));
                }
                finally {
                    // The stream is closed whether or not certificate parsing succeeds.
                    Utils.closeSafely(stream);
                }
            }

            return certSet;
        }
        catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
            throw new SignatureException("Error, cannot get framework APK signatures", e);
        }
    }

    @Nullable
    private IRuntimeObject loadEmbeddedPlugin(@NonNull final String sClassName) {
        if (TextUtils.isEmpty(sClassName)) return null;

        final Class<?> klass = WrapReflection.SafeGetClass(sClassName);

        if (klass == null) return null;

        final Constructor<?> ctor = WrapReflection.SafeGetConstructor(klass, new Class[] { Context.class, IXoneApp.class });

        if (ctor == null) return null;

        return (IRuntimeObject) WrapReflection.SafeNewInstance(ctor, this, appData());
    }

    /**
     * Builds a fresh set on every call: the framework's own fingerprints plus the fixed entries
     * below. Callers may therefore change the returned set without affecting later calls.
     */
    public HashSet<String> getTrustedSigningCertificates() {
        final HashSet<String> trustedSigningCertificates = this.getOwnSignatureHashes();

        // Additional trusted plugin signing certificates (SHA1 fingerprints).
        trustedSigningCertificates.add("60:98:35:E9:80:AB:E2:99:E8:10:25:B7:03:1C:00:32:24:26:2F:8B");
        trustedSigningCertificates.add("26:2A:E8:AA:52:11:8E:F9:D5:41:E8:BB:C5:FF:19:35:F6:E2:05:B8");
        trustedSigningCertificates.add("A4:FE:AA:71:21:ED:72:19:D2:9D:08:57:B2:25:AA:26:96:DC:05:AB");

        return trustedSigningCertificates;
    }

    @SuppressLint("NewApi")
    public IRuntimeObject loadPlugin(String sPackageName, String sClassName) {

        return loadPlugin(sPackageName, sClassName, getTrustedSigningCertificates());
    }

    @SuppressLint("NewApi")
    public IRuntimeObject loadPlugin(String sPackageName, String sClassName, HashSet<String> trustedSigningCertificates) {

        try {
            String pluginID = sPackageName + "," + sClassName;

            XOnePluginLoader pluginInstance = loadedPlugins.get(pluginID);

            if (pluginInstance == null) {
                pluginInstance = new XOnePluginLoader(this, sPackageName, sClassName, trustedSigningCertificates);

                if (!pluginInstance.isLoaded()) return null;

                loadedPlugins.put(pluginID, pluginInstance);
            }
            else {
                pluginInstance.update(trustedSigningCertificates);
            }

            return pluginInstance.getNewObject(this, this.appData());
        }
        catch (com.pelvera.android.script.exceptions.SignatureException e) {
            throw e;
        }
        catch (Exception e) {
            xoneApp.DebugLog(String.format(this.getString(R.string.error_loading_plugin), sPackageName));
            e.printStackTrace();
        }

        return null;
    }

    @SuppressLint("NewApi")
    @Nullable
    public IReflectedActivity loadPluginActivity(@NonNull String packageName, @NonNull String className) {
        try {
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            XOnePluginLoader.doApkSecuritySignatureCheck(packageInfo.signatures, getTrustedSigningCertificates());

            String apkName = packageInfo.applicationInfo.sourceDir;
            String libsPath = packageInfo.applicationInfo.dataDir + "/lib";
            PathClassLoader classLoader = new PathClassLoader(apkName, libsPath, getClassLoader());

            // Loading the activity class.
            Class<?> runtimeActivityClass = classLoader.loadClass(className);

            // Obtains the no-args constructor.
            Constructor<?> constructor = runtimeActivityClass.getConstructor();

            // Creates a new instance of the plugin activity.
            return (IReflectedActivity) constructor.newInstance();
        }
        catch (PackageManager.NameNotFoundException packageNotFoundException) {
            return searchActivityClassInPackage(className);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @SuppressLint("NewApi")
    @Nullable
    public IReflectedService loadPluginService(@NonNull String packageName, @NonNull String className) {
        try {
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            XOnePluginLoader.doApkSecuritySignatureCheck(packageInfo.signatures, getTrustedSigningCertificates());

            String apkName = packageInfo.applicationInfo.sourceDir;
            String libsPath = packageInfo.applicationInfo.dataDir + "/lib";
            PathClassLoader classLoader = new PathClassLoader(apkName, libsPath, getClassLoader());

            // Loading the service class.
            Class<?> runtimeServiceClass = classLoader.loadClass(className);

            // Obtains the no-args constructor.
            Constructor<?> constructor = runtimeServiceClass.getConstructor();

            // Creates a new instance of the plugin service.
            return (IReflectedService) constructor.newInstance();
        }
        catch (PackageManager.NameNotFoundException packageNotFoundException) {
            return searchServiceClassInPackage(className);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Instantiates the class by name on the framework's own class path through WrapReflection. The
     * caller casts the result, so a class of the wrong type fails there.
     */
    @Nullable
    public static IReflectedActivity searchActivityClassInPackage(@NonNull final String sClass)
    {
        return (IReflectedActivity) WrapReflection.SafeNewInstance(sClass);
    }

    @Nullable
    public static IReflectedService searchServiceClassInPackage(@NonNull final String sClass)
    {
        return (IReflectedService) WrapReflection.SafeNewInstance(sClass);
    }

    @Nullable
    public static IReflectedIntentService searchIntentServiceClassInPackage(@NonNull final String sClass)
    {
        return (IReflectedIntentService) WrapReflection.SafeNewInstance(sClass);
    }

    @SuppressLint("NewApi")
    public IReflectedIntentService loadPluginIntentService(String packageName, String className) {
        try {
            final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            XOnePluginLoader.doApkSecuritySignatureCheck(packageInfo.signatures, getTrustedSigningCertificates());

            String apkName = packageInfo.applicationInfo.sourceDir;
            String libsPath = packageInfo.applicationInfo.dataDir + "/lib";
            PathClassLoader classLoader = new PathClassLoader(apkName, libsPath, getClassLoader());

            // Loading the intent service class.
            Class<?> runtimeActivityClass = classLoader.loadClass(className);

            // Obtains the no-args constructor.
            Constructor<?>  constructor = runtimeActivityClass.getConstructor();

            // Creates a new instance of the plugin intent service.
            return (IReflectedIntentService) constructor.newInstance();
        }
        catch (PackageManager.NameNotFoundException packageNotFoundException) {
            xoneApp.DebugLog("El modulo " + packageName + " no esta instalado como paquete externo. Buscando en el paquete del framework.");
            return searchIntentServiceClassInPackage(className);
        }
        catch (Exception e) {
            xoneApp.DebugLog("Fallo al invocar el modulo " + packageName);
            e.printStackTrace();
        }

        return null;
    }

    public boolean isExitApp() {
        return this.bExitApp;
    }

    /** @noinspection unused*/
    public InputStream LoadFileThrowsFileNotFoundException(@NonNull Context context, @NonNull String sPath) throws FileNotFoundException {
        try {
            return new FileInputStream(LocalizationUtils.getLocaleFileName(context, sExecutionPath + sPath, useTranslation()));
        }
        catch (FileNotFoundException x) {
            throw x;
        }
        catch ( Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    /** @noinspection unused*/
    @SuppressLint("NewApi")
    public static void enableDebugPolicies() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return;

        StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();

        StrictMode.VmPolicy.Builder vmPolicyBuilder;

        if ((vmPolicy != null) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)) {
            vmPolicyBuilder = new StrictMode.VmPolicy.Builder(vmPolicy);
        }
        else {
            vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        }

        vmPolicyBuilder.detectLeakedSqlLiteObjects();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vmPolicyBuilder.detectLeakedClosableObjects();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            vmPolicyBuilder.detectLeakedRegistrationObjects();
        }

        vmPolicyBuilder.penaltyLog();

        StrictMode.setVmPolicy(vmPolicyBuilder.build());
    }

    /** @noinspection unused*/
    @SuppressLint("NewApi")
    public static void enableDebugPoliciesDetectAll() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            return;

        StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        vmPolicyBuilder.detectAll();
        vmPolicyBuilder.penaltyLog();

        StrictMode.setVmPolicy(vmPolicyBuilder.build());

        StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder();
        threadPolicyBuilder.detectAll();
        threadPolicyBuilder.penaltyLog();

        StrictMode.setThreadPolicy(threadPolicyBuilder.build());
    }

    /** @noinspection unused*/
    public boolean isXOneLiveEmbedded() {
        return xoneApp.clsCheckServiceStatus != null;
    }

    /**
     * True when the live-services class is embedded, or when at least one installed app declares
     * the live-services meta-data flag.
     */
    public boolean isXOneLivePresent() {
        if (isXOneLiveEmbedded())
            return true;

        final ArrayList<ApplicationInfo> xOneLiveApps = getXOneLiveApps();

        if (xOneLiveApps.size() <= 0)
            return false;

        return true;
    }

    /**
     * Class.forName is attempted once at startup. A missing class only logs, which leaves the
     * embedded check false.
     */
    private void initXOneLiveLibrary() {
        try {
            xoneApp.clsCheckServiceStatus = Class.forName("com.pelvera.live.services.CheckServiceStatus");
        }
        catch (ClassNotFoundException cnf) {
            xoneApp.DebugLog("XOneLiveServices is not embedded on XOneAndroidFramework. Skipping initialization.");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the live-services setup screen: the embedded class if present, otherwise the same
     * class name in each installed app that declares the flag. reason is a string resource id and
     * is sent as its text, or "" when it is 0 or less. Returns false when no target exists or an
     * unexpected error occurs.
     */
    public boolean startXOneLive(int reason) {
        try {
            if (isXOneLiveEmbedded()) {
                final Intent intent = new Intent(getContext(), xoneApp.clsCheckServiceStatus);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String args = "";

                if (reason > 0)
                    args = getString(reason);

                intent.putExtra("reason", args);
                intent.putExtra("launch_setup", true);

                getContext().startActivity(intent);
                return true;
            }

            final ArrayList<ApplicationInfo> xOneLiveApps = getXOneLiveApps();

            if (xOneLiveApps == null)
                return false;

            if (xOneLiveApps.size() <= 0)
                return false;

            // Every flagged app is tried. A SecurityException skips to the next app, and the
            // method still returns true even if every launch was refused.
            for (ApplicationInfo ai : xOneLiveApps) {
                Intent intent = new Intent();

                intent.setClassName(ai.packageName, "com.pelvera.live.services.CheckServiceStatus");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String args = "";

                if (reason > 0)
                    args = getString(reason);

                intent.putExtra("reason", args);
                intent.putExtra("launch_setup", true);

                try {
                    getContext().startActivity(intent);
                }
                catch(SecurityException e){
                    // Se ignora y se sigue con la siguiente aplicacion.
                }
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @NonNull
    public static ArrayList<ApplicationInfo> getXOneLiveApps() {

        final ArrayList<ApplicationInfo> result = new ArrayList<ApplicationInfo>();

        final xoneApp currentApp = xoneApp.get();
        final PackageManager packageManager = currentApp.getPackageManager();
        final List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        if (appInfoList == null)
            return result;

        for (ApplicationInfo applicationInfo : appInfoList) {
            final Bundle metaData = applicationInfo.metaData;

            if (metaData == null) continue;

            if (BundleUtils.SafeGetBoolean(metaData, "isXOneLive", false)) {
                result.add(applicationInfo);
            }
        }

        return result;
    }

    /** @noinspection unused*/
    public boolean isDebugMode() {

        try {
            final IXoneApp appData = this.appData;

            if (appData != null) {
                return appData.isDebugMode();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Retorno false por compatibilidad
        return false;
    }
	
    public boolean getDebugSocket() {
        return this.bDebugSocket;
    }

    public void setDebugSocket(boolean bValue) {
        this.bDebugSocket = bValue;
    }

    public static void closeAllActivities() {
        closeAllActivities(false, false);
    }

    /**
     * Sends a local broadcast that any activity listening for this action can react to. The two
     * extras tell receivers whether to spare the entry point or the main entry activity. It only
     * reaches receivers within this process.
     */
    public static void closeAllActivities(boolean bExceptEntryPoint, boolean bExceptMainEntry) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());

        Intent intent = new Intent("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

        intent.putExtra("bExcludeEntryPoint", bExceptEntryPoint);
        intent.putExtra("bExcludeMainEntry", bExceptMainEntry);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Nullable
    private String getSplitParameter(@Nullable String sParameter) {

        if (sParameter == null)
            return null;

        String[] arrParams = sParameter.split(",");

        if (arrParams.length == 1) return sParameter;

        return arrParams[1];
    }

    /**
     * Logs in against the app's login collection. No match leads to doUserNotFound, and a match
     * leads to doLoginOk. Returns without effect when there is no main entry, no app model, no
     * login collection name, or no collection properties. Any exception goes to the main entry's
     * custom user error display.
     */
    public void doCustomLogin(String sUser, String sPass, int indice) {
        final mainEntry refActivity = getMainEntry();

        if (refActivity == null)
            return;

        try {
            IXmlNode collProperties = null;
            IXoneApp app = getAppData();

            if(app == null)
                return;

            String sCollName = app.getLoginCollectionName(app.GetCurrentVisualConditions());
            IXoneCollection collExternalLogin = null;

            if (!TextUtils.isEmpty(sCollName)) {
                collExternalLogin = app.GetCollection(sCollName);
                collProperties = collExternalLogin.getProperties();
            }

            if (collProperties == null)
                return;

            String errorDescripcion = getString(R.string.usererror);

            // The default error text is passed in so the app model can use it when the logon
            // fails.
            IXoneObject object = app.LogonUser(sUser, sPass, errorDescripcion);

            if (object == null)
                doUserNotFound(refActivity, collExternalLogin, indice, errorDescripcion);
            else
                doLoginOk(refActivity, collExternalLogin, indice, sUser);

        } catch (Exception exc) {
            refActivity.showCustomUserError(exc);
        }
    }

    /**
     * Does nothing for an empty collection or a missing object at the given index. It puts the app
     * model's error text, or the default text when none is set, into the login object's variables
     * under "##LOGIN_ERRORDESCRIPTION##". Then the failure task runs on the serial executor, so
     * login tasks run one after another.
     */
    private void doUserNotFound(final mainEntry refActivity, @NonNull IXoneCollection coll, int indice, String errorDescripcion) {
        if (coll.getCount() <= 0)
            return;

        IXoneObject loginObject = coll.get(indice);

        if (loginObject == null)
            return;

        try {
            refActivity.setIsInLoginProccess(true);

            IXoneError xoneError = loginObject.getOwnerApp().getError();
            String finalErrorDesc = xoneError == null || TextUtils.isEmpty(xoneError.getDescription()) ? errorDescripcion : xoneError.getDescription();
            loginObject.putVariables("##LOGIN_ERRORDESCRIPTION##", finalErrorDesc);

            final LoginFailAsyncTask taskLoginFail = new LoginFailAsyncTask(refActivity, coll, indice, errorDescripcion);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                taskLoginFail.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                taskLoginFail.execute();
            }
        } catch (Exception ex) {
            ErrorsJobs.ErrorMessage(refActivity.getHandler(), "Error", ex, appData);
        }
    }

    /**
     * The user name's second comma part is stored as the last used user under "<appName>##user".
     * Without a "login-ok" node in the collection properties, the entry point or wizard is shown
     * right away. With one, LoginOkAsyncTask takes over, and bLoginFinished is not set here on
     * that path.
     */
    private void doLoginOk(final mainEntry refActivity, IXoneCollection coll, int indice, String sUser) throws Exception {

        if (!TextUtils.isEmpty(sUser))
            refActivity.setLastAppExecutedField(getSplitParameter(sUser), getAppName() + "##user");

        IXmlNode loginOk = coll.getProperties().SelectSingleNode("login-ok");

        if (loginOk == null) {
            get().bLoginFinished = true;
            if (refActivity.doInitMainMenu())
                refActivity.doShowEntryPoint();
            else
                refActivity.doShowAppWizard();
        } else {

            final LoginOkAsyncTask taskLoginOk = new LoginOkAsyncTask(refActivity, coll, indice);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                taskLoginOk.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                taskLoginOk.execute();
            }
        }
    }

    public LoadAppAsyncTask getLoadAppAsyncTask() {
        return loadAppAsyncTask;
    }

    public void setLoadAppAsyncTask(LoadAppAsyncTask loadAppAsyncTask) {
        this.loadAppAsyncTask = loadAppAsyncTask;
    }

    private static void DebugLog(@Nullable CharSequence message) {
        Utils.DebugLog("XoneAndroidFramework", message);
    }

    /**
     * The cast to T is unchecked, so asking for the wrong type fails at the caller's assignment.
     * An empty name or a service the system does not return throws a NullPointerException.
     */
    @NonNull
    public static <T> T getService(@NonNull String serviceId) {
        if (TextUtils.isEmpty(serviceId)) throw new NullPointerException("Service name parameter is null");

        final Object service = xoneApp.get().getSystemService(serviceId);

        if (service == null) {
            throw new NullPointerException("Cannot obtain service " + serviceId);
        }

        return (T) service;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @NonNull
    public static ActivityManager getActivityManager() {
        final Object activityService = xoneApp.get().getSystemService(Context.ACTIVITY_SERVICE);

        if (activityService == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service instance");
        }

        if (!(activityService instanceof ActivityManager)) {
            throw new NullPointerException("Returned service is not an instance of ActivityManager");
        }

        return (ActivityManager) activityService;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @NonNull
    public static NotificationManager getNotificationManager() {
        final Object notificationManager = xoneApp.get().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            throw new NullPointerException("Cannot obtain NotificationManager service instance");
        }

        if (!(notificationManager instanceof NotificationManager)) {
            throw new NullPointerException("Returned service is not an instance of NotificationManager");
        }

        return (NotificationManager) notificationManager;
    }

    /**
     * Starts debugging only when the APK is debuggable, the debug-socket flag is on, and an app
     * model exists. Every other case just logs and returns.
     */
    public void runDebugguerIfNeeded() {
        final boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (!isDebuggable || !getDebugSocket()) {
            Utils.DebugLog("XoneAndroidFramework", "Debugguing is disabled");
            return;
        }

        Utils.DebugLog("XoneAndroidFramework", "Starting debugguer");

        // Iniciando servidor de debugging.
        IXoneApp appData = this.appData();

        if (appData == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error while starting debugger, appData is null");
            return;
        }

        appData.StartDebugging();
    }

    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(@NonNull Context context, String sResFileName, boolean bMantainAspectRatio, int nIddr, int nWidth, int nHeight) {
        return null;
    }


    /**
     * One-shot task that reschedules itself. Each run either closes the app and kills the process,
     * or schedules a new task for the remaining minutes through startTimer. It reads dateFrom and
     * nInactivityTime from the app without holding the app's lock.
     */
    private static class InactivityTimerTask extends TimerTask {
        @NonNull
        private final xoneApp app;

        /**
         * Holds a strong reference to the app. That causes no leak because the Application object
         * lives as long as the process.
         */
        public InactivityTimerTask(@NonNull xoneApp instance) {
            super();
            this.app = instance;
        }

        /**
         * Runs on the Timer's daemon thread, not the main thread. It compares the last recorded
         * user interaction plus the inactivity window against now. If the window has passed, it
         * closes the application and kills the process. Otherwise it reschedules itself for the
         * whole minutes that remain. Example: nInactivityTime 3, last interaction 70 seconds ago,
         * so 70000 / 60000 is 1 minute and the task is rescheduled for 3 - 1 = 2 minutes. dateFrom
         * is the timer's start until the first user interaction.
         */
        public void run() {
            try {

                Calendar c = new GregorianCalendar();
                c.setTime(app.dateFrom.getTime());
                c.add(Calendar.MINUTE, app.nInactivityTime);

                Calendar cDateTo = Calendar.getInstance();

                if(c.equals(cDateTo) || c.before(cDateTo)) {
                    app.closeApplication("InactivityTimerTask.run()", true);
                    return;
                }

                long diff = cDateTo.getTimeInMillis() - app.dateFrom.getTimeInMillis();
                int nDiffMinute = (int) diff / (60000);
                diff = app.nInactivityTime - nDiffMinute;

                if (diff <= 0) {
                    app.closeApplication("InactivityTimerTask.run()", true);
                    return;
                }

                app.startTimer((int)(diff));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
