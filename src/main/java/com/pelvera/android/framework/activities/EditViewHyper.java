/*
 * Hosts a screen that edits one data object, laying its layout groups out as swipeable tab pages,
 * side-docked fixed groups and left or right drawers. onCreate waits for the usable screen size
 * and starts EditViewCreationThread; beginEditViewCreation resolves the object and queues the
 * before-edit step, and doLoadTabItemsFinish builds the views. Tab headers, the pager adapter,
 * lstTabGroups with its parallel visibility array, and the fixed-group and tab sizes are shared
 * state read by refresh, navigation and orientation code. Refresh, relayout and group navigation
 * run on the UI thread. onActivityResult turns camera, signature, attachment, barcode and chooser
 * results into field values.
 */
package com.pelvera.android.framework.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evernote.android.job.JobManager;
import com.google.android.material.tabs.TabLayout;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.EditGroupAdapter;
import com.pelvera.android.framework.asynctasks.CreateTabsAsyncTask;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateDataObjectValueRunnable;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.callbacks.OnBeforeEditCallback;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.data.TabTagData;
import com.pelvera.android.framework.data.ValueCallbackWrapper;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.features.HoneywellScannerManager;
import com.pelvera.android.framework.handlers.EditViewHyperHandler;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.listeners.FinishEditViewListener;
import com.pelvera.android.framework.listeners.OnDragListenerCompatibility;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.runnables.PagerAdapterNotifyDataSetChangedRunnable;
import com.pelvera.android.framework.runnables.SetTabBackgroundRunnable;
import com.pelvera.android.framework.threads.EditViewCreationThread;
import com.pelvera.android.framework.tools.GroupsUtils;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditFixedGroup;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.EditGroupViewPager;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnAfterEdit;
import com.pelvera.android.script.events.EventOnBeforeEdit;
import com.pelvera.android.script.events.EventsManager;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.HardwareUtils;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IHardware;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.MacroTools;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.mozilla.javascript.Function;

import xone.runtime.core.CXoneNameValuePair;
import xone.runtime.core.XoneDataObject;
import xone.utils.Base64;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Besides the activity lifecycle, the class answers page changes from the group ViewPager,
 * unselection on material tabs and script-registered activity-result callbacks. The
 * GestureDetector callbacks are implemented as no-ops that return false, so they never consume a
 * gesture.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class EditViewHyper extends XoneBaseActivity implements
        GestureDetector.OnGestureListener,
        TabLayout.OnTabSelectedListener,
        ViewPager.OnPageChangeListener,
        IStartActivityForResult {
    /**
     * Number of group pages the ViewPager keeps alive on each side of the current one when the
     * collection's page-limit-off attribute is missing or not a number; createGroups passes it to
     * setOffscreenPageLimit.
     */
    private static final int DEFAULT_OFFSCREEN_PAGE_LIMIT = 10;
    /**
     * Intent extra carrying the hashCode of an object that is not in its collection:
     * doLaunchCustomObject pushes the object on the app stack under that code, and
     * beginEditViewCreation reads the extra with -1 as default to fetch it again with
     * getEditObject.
     */
    public static final String INTENT_EXTRA_ORPHAN_OBJECT_HASH_CODE = "orphanObjectHashCode";
    /**
     * Request code of the permission task that editCustomObject starts before opening an object
     * whose collection declares permissions.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 7000;
    /**
     * Request codes published for other classes; onActivityResult in this class tests none of the
     * 8001 to 8006 codes itself.
     */
    public static final int REQUEST_CODE_PERMISSIONS_CAMERA_PREVIEW_PROPERTY = 8006;
    public static final int REQUEST_CODE_PERMISSIONS_CAMERA_PROPERTY = 8005;
    public static final int REQUEST_CODE_PERMISSIONS_PHONE_ATTRIBUTE = 8004;
    public static final int REQUEST_CODE_PERMISSIONS_SPEECH_MANAGER = 8002;
    public static final int REQUEST_CODE_PERMISSIONS_START_CAMERA = 8003;
    public static final int REQUEST_CODE_PERMISSIONS_START_GPS = 8001;
    /**
     * Request code used for the WebView file chooser; onActivityResult hands results with this
     * code to doFileChooserResult.
     */
    public static final int RESULT_CODE_FILE_CHOOSER = 12666;
    /**
     * Ids of the groups docked as fixed groups, filled by obtainFixedGroupsList; createTabsBar and
     * createGroups leave these ids out of the tabs, and createFixedGroup builds one view per id in
     * list order.
     */
    private final ArrayList<String> lstFixedGroupIds = new ArrayList<>(); //Array de identificadores de grupos que son fijos
    /**
     * Ids of groups that declare a drawer-orientation, filled by obtainDrawerGroupsList; like
     * fixed groups they get no tab header and no pager page.
     */
    private final ArrayList<String> lstDrawerGroupIds = new ArrayList<>(); //Array de identificadores de grupos con menú
    /**
     * Wrapper layout per fixed group id; each wrapper holds the group's EditFixedGroup as its
     * first child, which refreshFixedGroups relies on when it casts getChildAt(0).
     */
    private final HashMap<String, LinearLayout> mapFixedGroupViews = new HashMap<>(); //Vistas con los grupos fijos
    /**
     * Drawer group views keyed by group id; the key set also answers isDrawerGroup, so ShowTabById
     * opens a drawer instead of switching tab for these ids.
     */
    private final HashMap<String, EditGroupView> mapDrawerGroupViews = new HashMap<>(); //Vistas con los grupos con menú
    /**
     * Tags returned by MaintenanceJob.scheduleNew for this screen; onDestroy cancels every job
     * carrying these tags and clears the list.
     */
    private final ArrayList<String> lstJobTags = new ArrayList<>();
    /**
     * Maintenance actions read from the collection's maintenance node by initAllMaintenanceData
     * and scheduled by runMaintenanceTasks.
     */
    private final ArrayList<MaintenanceData> lstMaintenanceData = new ArrayList<>();
    /**
     * Configuration whose orientation the current layout was built for; applyConfigurationChanges
     * rebuilds only when the new orientation differs, and copies the new one in before rebuilding.
     */
    private Configuration oldConfig; //Configuración actual
    /**
     * Latest configuration received, including while paused; doAfterOnResume compares its
     * orientation with oldConfig and, when they differ, applies the change that arrived during the
     * pause.
     */
    private Configuration pausedConfig; //Configuración al entrar en onPause
    /**
     * True from the moment doLaunchCustomObject opens a child editor until doAfterOnResume
     * consumes it, so the postonchange and onchange handling of the selected property runs once on
     * return.
     */
    private boolean bIsOtherEditViewOpen;
    /**
     * Cached group pager; getGroupViewPager fills it lazily, while refreshGroupVisibility reads
     * the field directly and so needs createGroups or getGroupViewPager to have run first.
     */
    private ViewPager vGroupViewPager;
    private EditGroupAdapter vGroupAdapter;
    /**
     * Horizontal scroller holding the classic tab headers, looked up once by getOldTabsContainer;
     * its first child is the LinearLayout of EditTabHeaderItem views.
     */
    private HorizontalScrollView vOldTabsContainer;
    /**
     * Zoom percentages passed to Utils.getZoom and to the group views; onCreate sets both to 100
     * and nothing in this class changes them afterwards.
     */
    private int nZoomX;
    private int nZoomY;
    /**
     * Total width of fixed groups docked left or right and total height of those docked top or
     * bottom, accumulated by createFixedGroup; drawer, page and refresh sizes subtract these
     * totals from the screen size.
     */
    private int nFixedGroupWidth;
    private int nFixedGroupHeight;
    /**
     * Height reserved for the tab strip: the collection's tab-height, 48dp when material tabs are
     * used, or 0 when notab hides the strip; refreshes subtract it from the available page height.
     */
    private int nTabHeight;
    /**
     * Passed to each refreshContentView call; doRefreshInternal resets it to false in its finally
     * block, so setRefreshChildren(true) affects only the next refresh.
     */
    private boolean bRefreshChildren = false;
    /**
     * Message handler shared with async tasks and execute-node threads; onDestroy clears its queue
     * and sets it to null, after which getHandler returns null and doRefreshInternal does nothing.
     */
    private Handler handler = new EditViewHyperHandler(this);
    /**
     * Hardware manager created by reflection in doAfterAllActions; it stays null when the class or
     * constructor is missing or the hardware reports no support, and onDestroy recycles it.
     */
    private IHardware obsaraManager;
    @Nullable
    private HashMap<Integer, IStartActivityForResultCallback> mapStartActivityForResultCallbacks;
    /**
     * Read when a configuration change arrives: while paused, the new configuration is only stored
     * in pausedConfig and applied later by doAfterOnResume.
     */
    private boolean bIsActivityPaused; //true cuando el activity ha entrado en el método onPause
    /**
     * Thread running the ext-execute node; doExtExecute drops new requests while this thread is
     * alive, so only one ext-execute sequence runs at a time.
     */
    private Thread doExtExecuteThread = null;
    /**
     * Background thread started by onCreate; onDestroy interrupts it when it is still alive.
     */
    private EditViewCreationThread editViewCreationThread;
    /**
     * Set through setIsRefreshing around doRefreshInternal's work and exposed by isRefreshing.
     */
    private boolean bIsRefreshing;
    // variables para el grupo
    private List<String> lstTabGroups;
    /**
     * Parallel to lstTabGroups: entry i tells whether group i was visible at the last check;
     * refreshGroupVisibility updates it in place, and selectTabFromVisibleIndex uses it to map
     * visible positions to header indexes.
     */
    private boolean bTabGroupsVisibility[];
    /**
     * Value of the collection's cache-groups attribute, handed to EditGroupAdapter; false when the
     * attribute is absent.
     */
    private boolean bCacheGroups;
    /**
     * One TabTagData per tab header, in header order, holding the group's onfocus and onlostfocus
     * node names; rebuilt by createTabsBar and indexed by tab position in onTabUnselected.
     */
    private ArrayList<TabTagData> lstTabTags;
    /**
     * Holds the id stored by onOptionsItemSelected until onOptionsMenuClosed acts on it; it is -1
     * after every close, so closing the menu without choosing does nothing.
     */
    private int nMenuItemSelected; //variable para obtener que opción del menú se ha pulsado
    /**
     * Held as Object so the drag listener type is only touched on HONEYCOMB or later;
     * getOnDragListener casts it and returns null on older versions.
     */
    private Object onDragListenerCompatibility;
    /**
     * Tab strip position from the collection's tab-orientation, defaulting to top; bottom moves
     * the strip below the content and flips which corners of the headers are rounded.
     */
    private String sTabOrientation; //Posición de las tabs

    /**
     * Only the window and the bare content view are set up synchronously; everything else waits
     * for the usable screen size callback, and the object and views are then created by
     * EditViewCreationThread. Failures during this setup go to handleError.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, because Android rejects window
        // features requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        logActivityEvent("onCreate");
        setContentView(R.layout.editviewhyper);
        // Sizes used by fixed groups, drawers and pages come from the usable screen size, so the
        // remaining initialisation starts only once that measurement has finished.
        updateUsableScreenSizeAsync(new UpdateUsableScreenSizeCallback() {
            @Override
            public void onFinished() {
                try {
                    applyBackgroundColor();
                    //************************************** variables *************************
                    nZoomX = 100;
                    nZoomY = 100;
                    oldConfig = new Configuration();
                    pausedConfig = new Configuration();
                    // Both configurations start equal to the current one, so the first
                    // doAfterOnResume sees no pending orientation change.
                    oldConfig.updateFrom(getResources().getConfiguration());
                    pausedConfig.updateFrom(oldConfig);
                    nMenuItemSelected = -1; // entendemos que con valor -1 no se ha pulsado ningún item
                    nTabHeight = 0;
                    nFixedGroupHeight = 0;
                    nFixedGroupWidth = 0;
                    bExitAfterError = false;
                    //**************************************************************************
                    if (getAppData() == null) {
                        finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
                        return;
                    }
                    xoneApp app = xoneApp.get();
                    final String sScheme = app.getAppTheme(); // obtenemos el tema que tenemos en la aplicacion padre
                    // The loading screen uses the app theme so it matches the parent screen.
                    setLoadingScreen(LoadingScreenDialog.getNew(EditViewHyper.this, sScheme));
                    bIsRefreshing = false; //instanciamos esta variables por si acaso
                    bIsWaitDialog = false; //instanciamos esta variables por si acaso
                    bIsCreating = false;
                    bBeforeEditOk = true;
                    bIsActivityPaused = false;
                    setPhotoPath(null);
                    // The result starts as no action; save paths, before-edit and after-edit
                    // switch it later to the dirty code.
                    setResultCode(Utils.ACTIVITY_RESULT_CODE_NOACTION);

                    //Determinamos si es un EditViewHyper Padre
                    bIsPanel = getIntent().getBooleanExtra("ispanel", false);

                    //Inicilizamos el valor de este registro
                    setIsOtherEditViewOpen(false);

                    //Inicializar el DragListener
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        onDragListenerCompatibility = new OnDragListenerCompatibility(EditViewHyper.this);
                    }

                    // Applies the app-wide load-imgbk format now; beginEditViewCreation applies
                    // the collection's own load-imgbk on the paths that resolve a collection by
                    // name or content node.
                    applyFormatToMainEdit(getApp().getLoadImgBK());
                    // The loading screen is shown only when the app asks to wait;
                    // doLoadTabItemsFinish and the orientation rebuild hide it again.
                    if (getApp().getLoadWait() == true) {
                        showLoadingScreen(null);
                    } else {
                        hideLoadingScreen();
                    }

                    // Keyboard behaviour comes from the window-keyboard-behaviour intent extra;
                    // see applySoftInputMode.
                    applySoftInputMode();

                    //Comenzamos el hilo de creación del editview, para evitar el ANR
                    editViewCreationThread = new EditViewCreationThread(EditViewHyper.this, savedInstanceState);
                    // Object resolution and view creation run on this thread so the UI thread is
                    // not blocked long enough to raise an ANR; onDestroy interrupts it if it is
                    // still running.
                    editViewCreationThread.start();
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Back is handled in order: ignored while creating; a group web view with history returns to
     * its original URL; an onback node runs through doOnBack; otherwise the menu opens if there is
     * one, a normal screen closes, and a panel opens the main entry's menu instead.
     */
    @Override
    public void onBackPressed() {
        logActivityEvent("onBackPressed");

        if (bIsCreating) {
            return;
        }
        //Detectar si se ha pulsado hacia atrás dentro del webview
        if (getTabSelected() != null) {
            vGroupViewPager = getGroupViewPager();

            String groupSelected = (String) getTabSelected().getTag();

            // Group pages carry a tag built from the ##GROUP## prefix and the group id, while the
            // header's tag is the bare id, so the selected page is found through that format.
            final EditGroupView vTmpGroup = (EditGroupView) vGroupViewPager.findViewWithTag(Utils.getTagFormat("##GROUP##", groupSelected));
            if (vTmpGroup != null) {
                WebView webView = vTmpGroup.getPagesView().getWebView();
                // Only the selected page's web view is checked; goToOriginalUrl is used instead of
                // goBack, so one press returns the page to its starting address rather than one
                // history step.
                if (webView != null && webView.canGoBack()) {
                    vTmpGroup.getPagesView().goToOriginalUrl();
                    return;
                }
            }
        }
        // Without app data the press is swallowed.
        if (getAppData() == null) {
            return;
        }

        if (!doOnBack()) {
            if (hasMenu()) {
                openOptionsMenu();
            } else if (!bIsPanel) {
                // -255 tells finishEditViewActivity to keep the result already set instead of
                // overwriting it.
                finishEditViewActivity(-255);
            } else {
                // A panel never closes itself on back; it hands the press to the main entry's
                // options menu when a main entry exists.
                mainEntry MainEntryInstance = getApp().getMainEntry();
                if (MainEntryInstance != null)
                    MainEntryInstance.openOptionsMenu();
            }
        }
    }

    /**
     * Results are first offered to script callbacks registered for the request code; if none takes
     * it, the built-in codes below update the selected property, run camera scripts or reconnect
     * hardware. Any exception, including those from the update helpers, ends in handleError.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        logActivityEvent("onActivityResult");

        try {
            // A registered callback wins even over the built-in request codes and stops all
            // further handling.
            if (invokeScriptCallback(requestCode, resultCode, intent)) {
                return;
            }
            if (requestCode == Utils.ACTIVITY_EDIT_ITEM) {
                //Actualización del texto de entrada
                //Ver si hay que hacer un refresh
                final IXoneObject dataObject = getDataObject();
                final String prop = getPropSelected();

                String onChange;

                // Only an onchange value that starts with refresh, in any letter case, triggers a
                // full refresh here; for example Refresh or REFRESH(all) both match, while other
                // onchange values are left alone.
                onChange = SafeFieldPropertyValue(dataObject, prop, "onchange", null);

                if (!TextUtils.isEmpty(onChange)) {
                    //Se hace un refresh
                    onChange = onChange.toLowerCase();
                    if (onChange.startsWith("refresh")) {
                        Refresh(true, null);
                    } //if (onChange.startsWith("refresh"))
                } //if (!TextUtils.isEmpty(onChange))

            } else if (requestCode == Utils.ACTIVITY_SIGN) {
                updateSignProperty();
            } else if (requestCode == Utils.ACTIVITY_VIDEO_CAMERA) {
                if (resultCode == Activity.RESULT_OK) {
                    //Obtenemos el URI del video
                    final Uri imageUri = IntentUtils.SafeGetDataUri(intent);
                    final File fRequestedVideo = getPhotoPath();
                    // Checked before updateVideoProperty, which may move and delete this file:
                    // when the camera wrote the requested file, the update callback itself invokes
                    // the success script, so the script is invoked here only for results delivered
                    // through a content URI.
                    final boolean bCameraWroteFile = fRequestedVideo != null && fRequestedVideo.exists() && fRequestedVideo.isFile();
                    updateVideoProperty(imageUri, getPropSelected());

                    //Hay que invocar al callback si es que existe
                    final Function jsCameraOnSuccess = getCameraOnSuccess();
                    if (jsCameraOnSuccess != null && !bCameraWroteFile) {
                        // Script callbacks run on a fresh thread rather than the UI thread; errors
                        // inside it go to handleError.
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final IXoneObject jsObject = getCameraSelfObject();
                                    // The success script receives the file name of the pending
                                    // photo path.
                                    invokeScriptCallback(jsCameraOnSuccess, jsObject, getPhotoPath().getName());
                                } catch (Exception e) {
                                    handleError(e);
                                }
                            }
                        });
                        thread.start();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    //Ha sido cancelado, puede haber callback de este tipo
                    final Function jsCameraOnCancelled = getCameraOnCancelled();
                    // A cancelled capture only invokes the cancel script with the camera's self
                    // object; nothing is written to the property.
                    if (jsCameraOnCancelled != null) {
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final IXoneObject jsObject = getCameraSelfObject();
                                    invokeScriptCallback(jsCameraOnCancelled, jsObject);
                                } catch (Exception e) {
                                    handleError(e);
                                }
                            }
                        });
                        thread.start();
                    } //if (jsCameraOnCancelled != null)
                } //if (resultCode == Activity.RESULT_OK)
            } else if (requestCode == Utils.ACTIVITY_PHOTO_CAMERA) {
                // For photos the success script is not invoked here, because the file branch of
                // updatePhotoProperty invokes it through UpdatePhotoPropertyCallback.
                if (resultCode == Activity.RESULT_OK) {
                    //Obtenemos el URI de la imagen
                    final Uri imageUri = IntentUtils.SafeGetDataUri(intent);
                    updatePhotoProperty(imageUri, getPropSelected());

                } else if (resultCode == Activity.RESULT_CANCELED) {
                    //Ha sido cancelado, puede haber callback de este tipo
                    final Function jsCameraOnCancelled = getCameraOnCancelled();
                    if (jsCameraOnCancelled != null) {
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final IXoneObject jsObject = getCameraSelfObject();
                                    invokeScriptCallback(jsCameraOnCancelled, jsObject);
                                } catch (Exception e) {
                                    handleError(e);
                                }
                            }
                        });
                        thread.start();
                    } //if (jsCameraOnCancelled != null)
                } //if (resultCode == Activity.RESULT_OK)
            } else if (requestCode == Utils.ACTIVITY_PICK_FILE) {
                // A picked file is processed only for RESULT_OK with a non-null intent; a
                // cancelled pick leaves the property unchanged.
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        updateAttachmentProperty(intent);
                    }
                } //if (resultCode == Activity.RESULT_OK)
            } else if (requestCode == Utils.ACTIVITY_MAPCOLL) {
                // Linked-collection pick; doResultMapColl decides how the returned ID reaches the
                // linked property.
                doResultMapColl(resultCode, intent);
            } else if (requestCode == 2) {// Cuando accedemos a los ajustes intentamos conectar de nuevo
                // Request code 2: if the hardware manager still reports the requirement not
                // enabled on return, the user gets a toast and the manager is dropped, so later
                // hardware calls see null.
                if (obsaraManager != null && !obsaraManager.ActionReqEnable()) {
                    Toast.makeText(this, R.string.bluetooth_not_enabled, Toast.LENGTH_LONG).show();
                    obsaraManager = null;
                }
            } else if (requestCode == 1) {
                // Cuando conectamos con dispositivo
                if (resultCode == RESULT_OK) {
                    if (obsaraManager != null) {
                        // Request code 1 with RESULT_OK passes the parcel from the device extra to
                        // the hardware manager.
                        BluetoothDevice device = intent.getParcelableExtra("device");
                        obsaraManager.isConnectedToDevice(device);
                    }
                }
            } else if (requestCode == RESULT_CODE_FILE_CHOOSER) {
                // Answers the WebView file chooser, cancellations included.
                doFileChooserResult(resultCode, intent);
            } else if (requestCode == Utils.ACTIVITY_SCAN_BARCODE) {
                if (resultCode == RESULT_OK) {
                    // A failed or cancelled scan clears the pending barcode target so the next
                    // scan falls back to the selected property.
                    updateBarcodeProperty(intent);
                } else {
                    //Se resetea la propiedad barcode
                    sCurrentBarcodeTarget = null;
                }
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Saves what loadSavedState needs to rebuild the screen: the selected group (from the tab,
     * else the last known group), the object's index and collection name, the selected property,
     * the pending photo path and the scroll position.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        logActivityEvent("onSaveInstanceState");
        //Guardamos las propiedades de la vista
        if (getTabSelected() != null)
            bundle.putString("group", (String) getTabSelected().getTag());
        else if (_lastGroupSelected != null)
            bundle.putString("group", _lastGroupSelected);
        if (getDataObject() != null) {
            // ObjectIndex gives -1 for an object outside its collection; loadSavedState then
            // returns false and the object is resolved from the intent again.
            bundle.putInt("index", getDataObject().getOwnerCollection().ObjectIndex(getDataObject()));
            bundle.putString("collname", getDataObject().getOwnerCollection().getName());
        }
        if (getPropSelected() != null)
            bundle.putString("propselected", getPropSelected());
        if (getPhotoPath() != null)
            bundle.putSerializable("photopath", getPhotoPath());

        bundle.putInt("scrollX", _scrollXSelected);
        bundle.putInt("scrollY", _scrollYSelected);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Web views are stopped at once; the rebuild waits 250 milliseconds for the new usable size.
     * While paused only pausedConfig is updated, and doAfterOnResume applies the change when the
     * screen returns.
     */
    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logActivityEvent("onConfigurationChanged");

        //Suspendemos la página
        try {
            stopWebViews(false);
            updateUsableScreenSizeAsync(new UpdateUsableScreenSizeCallback() {
                @Override
                public void onFinished() {
                    if (bIsActivityPaused) {
                        pausedConfig.updateFrom(newConfig);
                    } else {
                        pausedConfig.updateFrom(newConfig);
                        applyConfigurationChanges(newConfig);
                    }
                }
            }, 250);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        logActivityEvent("onUserLeaveHint");
    }

    /**
     * Marks the screen paused so configuration changes received from now on are deferred.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logActivityEvent("onPause");
        bIsActivityPaused = true;
    }

    /**
     * The base resolution is corrected for the current orientation before the usable size is
     * measured, and the resume work runs only after that measurement.
     */
    @Override
    public void onResume() {
        super.onResume();
        logActivityEvent("onResume");

        bIsActivityPaused = false;
        changeBaseResolution(getResources().getConfiguration().orientation);
        updateUsableScreenSizeAsync(new UpdateUsableScreenSizeCallback() {
            @Override
            public void onFinished() {
                doAfterOnResume();
            }
        });
    }

    /**
     * Stops web view pages when the screen leaves view, passing false rather than the true used on
     * tab changes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        logActivityEvent("onStop");

        //Se cancelan las página de los webviews
        try {
            stopWebViews(false);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * A panel asks its parent view to refresh; a normal editor registers itself as the app's last
     * edit view.
     */
    @Override
    protected void onStart() {
        super.onStart();
        logActivityEvent("onStart");

        if (bIsPanel)
            refreshParentView();
        else
            getApp().setLastEditView(this);
    }

    /**
     * Every touch or key updates the last interaction time, but only when the app tracks
     * inactivity.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        logActivityEvent("onUserInteraction");

        if (xoneApp.get().getHasInactivity()) {
            xoneApp.get().setLastUserInteractionTime(Calendar.getInstance());
        }
    }

    /**
     * Returns true even without a menu. Item 0 of editmenu is the quit item, shown when
     * Utils.checkMask accepts 8 for the edit mask; a save item is added when it accepts 64, and
     * save-and-quit when an ext-execute node exists, titled by its title attribute or a default
     * string. The added items use menu resource ids as item ids, which onOptionsMenuClosed
     * compares against.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        logActivityEvent("onCreateOptionsMenu");

        if (!hasMenu())
            return true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.editmenu, menu);
        //Opciones menú editview item 0
        MenuItem mnuEditViewQuit = menu.getItem(0);
        if (mnuEditViewQuit != null) {
            if (Utils.checkMask(getEditMask(), 8)) {
                mnuEditViewQuit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
                mnuEditViewQuit.setVisible(true);
            } else
                mnuEditViewQuit.setVisible(false);
        }
        //Opciones menú editview item 1 y 2
        if (Utils.checkMask(getEditMask(), 64)) {
            MenuItem save = menu.add(0, R.menu.menu_save, 0,
                    R.string.save);
            save.setIcon(android.R.drawable.ic_menu_save);
        }
        if (getExtExecuteNode() != null) {
            String strMenuLabel = getExtExecuteNode().getAttrValue("title");
            if (StringUtils.IsEmptyString(strMenuLabel))
                strMenuLabel = getString(R.string.saveandquit);
            MenuItem saveQuit = menu.add(0, R.menu.menu_save_quit, 0, strMenuLabel);
            saveQuit.setIcon(android.R.drawable.ic_menu_upload);
        }
        return true;
    }

    /**
     * Menu actions run when the menu closes, not on selection, using the id saved by
     * onOptionsItemSelected. Save-and-quit errors go to the macro-aware handler; all others go to
     * handleError.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        final IXoneApp appData = getAppData();
        if (appData == null)
            return;
        try {
            if (nMenuItemSelected == R.id.menu_item_quit) {
                //miramos si tenemos que comprobar si hay que hacerlo
                final IXoneObject dataObject = getDataObject();

                if (dataObject == null)
                    throw new NullPointerException("Error in onOptionsMenuClosed(), data object is null");

                final IXoneCollection dataCollection = dataObject.getOwnerCollection();
                // With check-dirty-object true, the focused control's value is written back first
                // so the dirty flag reflects it; a dirty object asks the user before quitting, a
                // clean one quits with the current result code.
                final String checkDirtyProp = dataCollection.CollPropertyValue(
                        "check-dirty-object");
                final boolean bIsCheckDirty = StringUtils.ParseBoolValue(checkDirtyProp, false);

                if (bIsCheckDirty) {
                    //Si hay que jugar con el dirty entonces
                    updateLastFocusedView();
                    if (getDataObject().getDirty()) {
                        //El objeto esta sucio, hay que preguntar al usuario si deseamos salvar el objeto
                        checkDirtyObject();
                    } else
                        finishEditViewActivity(getResultCode());
                } else {
                    //En caso contrario salimos del editview
                    finishEditViewActivity(getResultCode());
                }
            } else if (nMenuItemSelected == R.menu.menu_save) {
                if (getDataObject() == null)
                    return;
                // Saving proceeds only if updateLastFocusedView succeeds. Both branches save
                // before the node and quit; EXECUTENODE_QUIT_BEFORE is used when an ext-execute
                // node exists and EXECUTENODE_QUIT_EDITVIEW_BEFORE when none does.
                if (updateLastFocusedView()) {
                    //Se ha marcado para grabar
                    setResultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
                    //Existe el nodo extexecute
                    if (getExtExecuteNode() != null) {
                        //El nodo existe, se ejecuta este antes de salir del editview
                        doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE
                                | EditViewExecuteNode.EXECUTENODE_QUIT_BEFORE);
                    } else {
                        //No hay nodo, se llama sin opciones
                        doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE
                                | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_BEFORE);
                    }
                }
            } else if (nMenuItemSelected == R.menu.menu_save_quit) {
                if (getDataObject() == null)
                    return;
                try {
                    // This item exists only when an ext-execute node exists, so its attributes are
                    // read directly. manualmode true requests only quitting after the node;
                    // otherwise beforesave decides whether the partial save happens before or
                    // after the node, and the screen quits afterwards.
                    if (updateLastFocusedView()) {
                        //Se ha marcado para grabar
                        setResultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
                        //Miramos si el nodo ext-execute tiene el atributo beforesave a true o a false
                        //Para ver si se ejecutará antes o despues de la grabación
                        if (StringUtils.ParseBoolValue(getExtExecuteNode().getAttrValue("manualmode"), false))
                            doExtExecute(EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                        else {
                            if (StringUtils.ParseBoolValue(getExtExecuteNode().getAttrValue("beforesave"), false))
                                //Se ejecuta el nodo de ext-execute antes de hacer la grabación parcial
                                //Se ejecuta salir del editview despues del nodo ext-execute
                                doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE
                                        | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                            else
                                //Se ejecuta el nodo ext-execute después de la grabación parcial y
                                //despues de salir del editview
                                doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_AFTER
                                        | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_AFTER);
                        }
                    } //if (updateLastFocusedView())
                } catch (Exception e) {
                    // Errors here go to handleOnOptionsMenuClosedErrors, which interprets exit and
                    // login macros in the stored app error.
                    handleOnOptionsMenuClosedErrors(appData, e);
                }
            }
        } catch (Exception e) {
            handleError(e);
        } finally {
            //Volver al valor de ningún item seleccionado
            nMenuItemSelected = -1;
        }
    }

    /**
     * Shutdown order: the creation thread is interrupted; the handler queue is cleared and the
     * handler nulled; the last-edit-view reference is released if it is this screen; pager
     * children and the hardware manager are released; maintenance jobs are cancelled; the
     * collection's frame cache is deleted; and the object pushed under the activity id is dropped.
     * Any exception is only printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logActivityEvent("onDestroy");

        try {
            //interrumpimos el hilo del editviewcreationthread.
            if (editViewCreationThread != null && editViewCreationThread.isAlive()) {
                // After interrupting, the UI thread sleeps a fixed two seconds before tearing down
                // the handler and views.
                editViewCreationThread.interrupt();
                Thread.sleep(2000);
            }

            // Removing every callback and message keeps queued work from reaching a destroyed
            // screen; the null field also makes later refreshes return early.
            handler.removeCallbacksAndMessages(null);
            handler = null;

            if ((getApp().getLastEditView() != null) &&
                    (getApp().getLastEditView().equals(this)))
                getApp().setLastEditView(null);

            //eliminar views anteriores
            removeChilds(vGroupViewPager);
            if (obsaraManager != null) {
                obsaraManager.recycle();
                obsaraManager = null;
            }
            // Cancel all scheduled jobs
            JobManager jobManager = JobManager.instance();

            for (String jobTag : lstJobTags) {
                jobManager.cancelAllForTag(jobTag);
            }

            lstJobTags.clear();

            // Clean the cache
            IXoneObject dataObject = getDataObject();

            if (dataObject != null) {
                // Frame cache files are stored per collection name, so the whole collection's
                // cache is deleted with this screen.
                cleanFrameCache(dataObject.getOwnerCollection().getName());
            }

            // Pairs with the pushObject under the activity id done in beginEditViewCreation.
            getApp().dropEditObject(getActivityID());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The parameters are not used; both overloads only re-show the selected tab's group.
     */
    @Override
    public void showTabContent(boolean bForce, String collName, int index, String tabProp,
                               int tabIndex) throws Exception {
        showTabContent(bForce, collName, index, tabProp, tabIndex, null);
    }

    /**
     * Ignores every argument and navigates to the selected tab's group, but only when that group's
     * page exists in the pager and its id is still one of the layout's ordered keys.
     */
    @Override
    public void showTabContent(boolean bForce, String collName, int index, String tabProp,
                               int tabIndex, String sAnimation) throws Exception {
        if (getTabSelected() == null) {
            return;
        }
        final ViewPager vTmpGroupContent = getGroupViewPager();

        if (vTmpGroupContent == null) {
            return;
        }

        final String groupSelected = (String) getTabSelected().getTag();

        final EditGroupView vTmpGroup = (EditGroupView) vTmpGroupContent.findViewWithTag(
                Utils.getTagFormat("##GROUP##", groupSelected));
        if (vTmpGroup != null) {
            if (_XoneViewLayout.getRootLayout().getOrderedKeys().indexOf(groupSelected) >= 0) {
                //Mirar si existe el grupo
                goToGroup(groupSelected);
            }
        }
    }

    @Override
    public void Refresh(HashSet<String> sRefreshFields) {
        Refresh(true, sRefreshFields);
    }

    /**
     * Recargar los valores del último campo seleccionado
     *
     * @param props : propiedades a cargar por si tenemos prioridad de controles
     * @throws Exception Si sucede un error buscando el control
     */
    @Override
    public void refreshValueInternal(LinkedHashSet<String> props) throws Exception {

        // Each property is looked for in the group pager first and then in each fixed group;
        // drawer groups are not searched, and a property found nowhere is skipped silently.
        final ViewPager vGroupContent = (ViewPager) findView(R.id.tabcontent);

        //Obtenemos la propiedad
        for (final String sProp : props) {
            boolean bFound = false;
            bFound = refreshNormalItem(vGroupContent, sProp);
            if (!bFound) {
                //No se ha encontrado el item, se busca de forma secundaria
                for (String tagID : mapFixedGroupViews.keySet()) {
                    bFound = refreshNormalItem(mapFixedGroupViews.get(tagID), sProp);
                    if (bFound) {
                        break;
                    } //if (bFound)
                } //for (String tagID : mapFixedGroupViews.keySet())
            } //if (!bFound)
        } //for (final String sProp : props)
    }

    /**
     * Refresh touches views, so off the UI thread it is posted as a RefreshRunnable that holds
     * this screen weakly.
     */
    @Override
    public void Refresh(boolean bDoCustomNode, final HashSet<String> sRefreshFields) {
        if (Utils.isUiThread())
            doRefreshInternal(bDoCustomNode, sRefreshFields);
        else
            runOnUiThread(new RefreshRunnable(this, bDoCustomNode, sRefreshFields));
    }

    @Override
    public void setIsRefreshing(boolean isRefresing) {
        bIsRefreshing = isRefresing;
    }

    @Override
    public boolean isRefreshing() {
        return bIsRefreshing;
    }

    @Override
    public void finishEditViewActivity() {
        finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_DIRTY);
    }

    /**
     * A result of -255 keeps the current result. The calling thread then waits while bIsCreating
     * is set, checking every 100 ms for at most 100 rounds, about ten seconds, before finishing
     * regardless.
     */
    @Override
    public void finishEditViewActivity(int result) {
        //Con -255 no se modifica el valor de retorno
        if (result != -255)
            setResult(result);
        try {
            int nBgTask = 0;
            while (bIsCreating == true && nBgTask < 100) {
                Thread.sleep(100);
                nBgTask++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finish();
    }

    @Override
    public int getFixedGroupsWidth() {
        return nFixedGroupWidth;
    }

    @Override
    public int getFixedGroupsHeight() {
        return nFixedGroupHeight;
    }

    /**
     * Metodo que muestra el grupo que contiene la propiedad o frame dado
     *
     * @param dataObject : Objeto de la collection
     * @param propID     :   Propiedad o frame del que se requiere hacer el scroll
     * @param itemType   :   Tipo de item
     */
    @Override
    public void EnsureVisible(IXoneObject dataObject, String propID, String itemType) throws Exception {
        // Frames find their group through getGroupFromFrame, other items through the field's group
        // attribute; the pager moves only when the group is one of the layout's ordered keys, and
        // goToGroup then moves to the page holding propID.
        String groupSelected;

        if (TextUtils.isEmpty(propID)) {
            return;
        }

        if ("frame".equals(itemType)) {
            groupSelected = getGroupFromFrame(dataObject, propID);
        } else {
            groupSelected = dataObject.FieldPropertyValue(propID, "group");
        }

        if (!TextUtils.isEmpty(groupSelected)) {
            if (_XoneViewLayout.getRootLayout().getOrderedKeys().indexOf(groupSelected) >= 0) {
                goToGroup(groupSelected, propID);
            }
        }
    }

    /**
     * Metodo que selecciona el tab indicado por sGroupID
     *
     * @param sGroupID          :   Tab que se seleccionara
     * @param sValueRelation    :   NO USADO
     * @param nTargetTabIndex   :   NO USADO
     * @param sraFrameFromGoTo  :   NO USADO
     * @param nIdxFrameFromGoTo :   NO USADO
     * @throws Exception Si sucede un error buscando la vista donde se debe obtener el dibujado
     */
    @Override
    public void ShowTabById(String sGroupID, final String sValueRelation,
                            final int nTargetTabIndex, final String sraFrameFromGoTo,
                            final int nIdxFrameFromGoTo) throws Exception {
        // Drawer groups open their drawer. Otherwise the header whose tag equals the id is
        // selected if its group is visible; when no header matches, the previous selection stays
        // and goToGroup simply re-shows it.
        if (StringUtils.IsEmptyString(sGroupID))
            return;

        if (isDrawerGroup(sGroupID)) {
            openDrawerGroup(sGroupID);
        } else {

            final HorizontalScrollView vTmpOldTabsContainer = getOldTabsContainer();

            if (vTmpOldTabsContainer == null) {
                return;
            }
            final LinearLayout vContainer = (LinearLayout) vTmpOldTabsContainer.getChildAt(0);
            if (vContainer == null) {
                return;
            }
            // Only EditTabHeaderItem children with a String tag take part in the search.
            for (int i = 0; i < vContainer.getChildCount(); i++) {
                final View viewIndex = vContainer.getChildAt(i);
                if (viewIndex instanceof EditTabHeaderItem) {
                    final EditTabHeaderItem viewIndexTab = (EditTabHeaderItem) viewIndex;
                    final Object objTag = viewIndexTab.getTag();

                    if (objTag instanceof String) {
                        // Comprobar si el grupo está visible y si la id es correcta
                        if (isGroupVisible((String) objTag))
                            if (sGroupID.equals(viewIndexTab.getTag())) {
                                setTabSelected(viewIndexTab);
                                break;
                            }
                    }
                }
            }
            if (getTabSelected() != null)
                goToGroup((String) getTabSelected().getTag(), null);
        }
    }

    /**
     * Only remembers the item; the action happens in onOptionsMenuClosed.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        //Se guarda el last id seleccionado
        nMenuItemSelected = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Metodo que abre el objeto pasado por parámetro
     *
     * @param newDataObject : Objeto a abrir
     */
    @Override
    public void editCustomObject(IXoneObject newDataObject) {
        editCustomObject(newDataObject, 0);
    }

    /**
     * Opens the object at once when the platform needs no runtime permission check or the
     * collection's permissions node has no children. Otherwise each permission child is expanded
     * through resolvePermissionGroup into a LinkedHashSet, which drops duplicates and keeps order,
     * and the object opens only once the permissions are granted; a denial leaves the screen as it
     * is.
     */
    @Override
    public void editCustomObject(final IXoneObject newDataObject, final int nView) {
        if (newDataObject == null)
            return;

        final IXoneCollection dataCollection = newDataObject.getOwnerCollection();
        if (dataCollection == null)
            return;

        if (!PermissionManager.isRuntimePermissionCheckNeeded(getApplicationContext())) {
            doLaunchCustomObject(newDataObject, dataCollection, nView);
            return;
        }

        final IXmlNode permissions = dataCollection.GetNode("permissions");
        if (permissions == null) {
            doLaunchCustomObject(newDataObject, dataCollection, nView);
            return;
        } //if (permissions == null)

        final IXmlNodeList permissionList = permissions.getChildNodes();
        if (permissionList == null || permissionList.count() <= 0) {
            doLaunchCustomObject(newDataObject, dataCollection, nView);
            return;
        } //if (permissionList == null || permissionList.count() <= 0)

        final String forceMsg = getString(R.string.you_must_enable_permissions_to_use_this_app);
        final LinkedHashSet<String> permissionListString = new LinkedHashSet<String>();
        for (final IXmlNode currentPermission : permissionList) {
            // A null child aborts the whole request with an exception, which ends in handleError.
            if (currentPermission == null) {
                throw new IllegalArgumentException("Null permission node");
            }

            final String permissionName = currentPermission.getAttrValue("name");
            final List<String> subPermissions = PermissionManager.resolvePermissionGroup(permissionName);
            permissionListString.addAll(subPermissions);
        } //for (final IXmlNode currentPermission : permissionList)

        // Only onPermissionsGranted opens the object; REQUEST_CODE_PERMISSIONS identifies this
        // request.
        final PermissionsRequestTask requestTask = new PermissionsRequestTask(true,
                REQUEST_CODE_PERMISSIONS, forceMsg, permissionListString) {
            @Override
            public void onPermissionsGranted(@NonNull List<String> listGranted) {
                doLaunchCustomObject(newDataObject, dataCollection, nView);
            }

            @Override
            public void onPermissionsDenied(@NonNull List<String> listDenied) {
            }
        };
        try {
            requestNeededPermissions(requestTask);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void setScrollSeleted(int scrollX, int scrollY) {
        _scrollXSelected = scrollX;
        _scrollYSelected = scrollY;
    }

    @Override
    public void setRefreshChildren(boolean bRefreshChildren) {
        this.bRefreshChildren = bRefreshChildren;
    }

    @Override
    public void startReplicator() {
        Utils.startReplicator(getApplicationContext(), "EditViewHyper", null, null);
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Fixed groups are searched first, and only a focusable control there takes focus at once. In
     * the pager the control gets focus through a posted requestFocusFromTouch, so true means the
     * control was found, not that it already has focus. Errors are printed and the search goes on.
     */
    @Override
    public synchronized boolean setControlFocus(String prop) {
        try {
            LinearLayout vTmpEditFixedGroupLayout;
            for (String tagID : mapFixedGroupViews.keySet()) {
                vTmpEditFixedGroupLayout = mapFixedGroupViews.get(tagID);
                if (vTmpEditFixedGroupLayout == null) {
                    continue;
                }
                final View vTmpControl = vTmpEditFixedGroupLayout.findViewWithTag(prop);
                // A control that exists but cannot take focus does not stop the search; the pager
                // is tried next.
                if (vTmpControl != null && vTmpControl.isFocusable()) {
                    vTmpControl.requestFocus();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            final ViewPager vGroupContent = getGroupViewPager();
            if (vGroupContent != null) {
                final View v = vGroupContent.findViewWithTag(prop);
                if (v != null) {
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            v.requestFocusFromTouch();
                        }
                    });
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //La acción del método relayout corresponde al hecho de vaciar las variables lstFixedGroupIds y mapFixedGroupViews
    //y volver a construir completamente la distribución de los controles en el layout del editview y de la tab
    @Override
    public int relayout() {
        // Returns 0 in every case; the rebuild runs on the UI thread, posted as a weakly held
        // runnable when called from another thread.
        if (Utils.isUiThread())
            doRelayoutInternal();
        else
            runOnUiThread(new DoRelayoutRunnable(this));
        return 0;
    }

    /**
     * Known error codes get special handling: -666 triggers a refresh, and descriptions carrying
     * ##EXIT## or ##END##, ##EXITAPP## (optionally with ##STARTREPLICA##) or ##LOGIN_START## close
     * the screen, close the app or run the login macro after clearing the stored error. A known
     * code without description shows NO DESCRIPTION; every other case shows the standard error
     * dialog.
     */
    @Override
    public void HandleErrors(int nErrNumber, CharSequence sErrSource, CharSequence sErrDesc) {
        boolean bHandled = true;
        if (ErrorsJobs.isKnownErrorCode(nErrNumber)) {
            bHandled = true;
            if (nErrNumber == -666) {
                //Se ha producido un error pero se controla.... se hace un refresh
                Refresh(true, null);
            } else if (!TextUtils.isEmpty(sErrDesc)) {
                //tratamos los errores con ##
                final String description = sErrDesc.toString();
                if (description.contains("##EXIT##") || (description.contains("##END##"))) {
                    clearAppDataError();
                    finishEditViewActivity(getResultCode());
                } else if (description.contains("##EXITAPP##")) {
                    clearAppDataError();
                    if (description.contains("##STARTREPLICA##")) {
                        startReplicator();
                    }
                    getApp().setExitApp(true);
                    finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
                } else if (description.contains("##LOGIN_START##")) {
                    clearAppDataError();
                    final IXoneObject dataObject = getDataObject();
                    MacroTools.handleLoginStartMacro(dataObject, description, this);
                } else {
                    bHandled = false;
                }
            } else {
                //Error conocido sin descripción
                showInfoMessageDialog(nErrNumber, sErrSource, "NO DESCRIPTION");
            }
        } else //if (ErrorsJobs.isKnownErrorCode(nErrNumber))
            bHandled = false;

        if (bHandled == false) {
            //No se ha manejado, se muestra el error estandard por cada desconocido
            showInfoMessageDialog(nErrNumber, sErrSource, sErrDesc);
        }
    }

    /**
     * A swipe or programmatic page change syncs the tab header to the new page and runs the new
     * tab's onfocus node.
     */
    @Override
    public void onPageSelected(int groupPosition) {
        try {
            selectedTabFromIndex(groupPosition);
            doGotTabFocus();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Async dispatcher cycles pause while the user drags pages and resume when the pager is idle;
     * the settling state changes nothing.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        ViewDispatcher dispatcher = getDispatcher();

        if (dispatcher != null) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                dispatcher.StopCycle();
            } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                dispatcher.StartCycle();
            }
        }
    }

    /**
     * One callback per request code; registering another with the same code replaces the earlier
     * one.
     */
    @Override
    public void addStartActivityForResultCallback(IStartActivityForResultCallback callback) {
        if (mapStartActivityForResultCallbacks == null) {
            mapStartActivityForResultCallbacks = new HashMap<>();
        }
        mapStartActivityForResultCallbacks.put(callback.getRequestCode(), callback);
    }

    @Override
    public void removeStartActivityForResultCallback(IStartActivityForResultCallback callback) {
        if (mapStartActivityForResultCallbacks != null && mapStartActivityForResultCallbacks.size() > 0) {
            mapStartActivityForResultCallbacks.remove(callback.getRequestCode());
        }
    }

    /**
     * Material tabs only: the unselected tab's position indexes lstTabTags, and its onlostfocus
     * node, when set, is queued on the serial executor so it runs after node tasks already queued.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        TabTagData tabTagData = lstTabTags.get(tab.getPosition());

        if (tabTagData == null) {
            return;
        }

        if (TextUtils.isEmpty(tabTagData.getOnLostFocus())) {
            // No focus lost node
            return;
        } else {
            // Try to execute the focus lost node
            ExecuteNodeAsyncTask executeNode;

            executeNode = new ExecuteNodeAsyncTask(this, getDataObject(), handler, tabTagData.getOnLostFocus());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                executeNode.execute();
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * The first switch maps the window-keyboard-behaviour extra to a window constant; any other
     * text leaves -1, which matches no case in the second switch, so the window keeps its default
     * mode. ADJUST_NOTHING is applied only on HONEYCOMB or later.
     */
    private void applySoftInputMode() {
        final String windowBehaviour = IntentUtils.SafeGetString(getIntent(), "window-keyboard-behaviour", null);

        if (TextUtils.isEmpty(windowBehaviour)) {
            return;
        }

        final Window window = getWindow();

        if (window == null) {
            return;
        }

        int nBehaviour = -1;

        switch (windowBehaviour) {
            case "unspecified":
                nBehaviour = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
                break;
            case "resize":
                nBehaviour = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                break;
            case "pan":
                nBehaviour = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                break;
            case "nothing":
                nBehaviour = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                break;
        }

        switch (nBehaviour) {
            case WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED:
                // Don't take the attribute into account, just use the default
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                break;
            case WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE:
                // Make the window always resizable
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                break;
            case WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN:
                // Make the window always pannable
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                break;
            case WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                break;
        }
    }

    /**
     * Let the file chooser (clicking on a webview with the type="file" attribute)
     * select a file from the media picker.
     */
    private void doFileChooserResult(final int resultCode, @Nullable final Intent intent) {
        // The wrapper's parameter type decides the form of the answer: a one-element Uri array or
        // a single Uri. A cancellation, missing intent or missing URI answers null so the page's
        // file input completes without a file; a missing or unknown type is only logged and the
        // callback gets no answer.
        final ValueCallbackWrapper wrapper = getWebViewFileCallback();

        if (wrapper == null) {
            // Nothing to do
            return;
        }

        final Class parameterType = wrapper.getParameterType();
        final ValueCallback valueCallback = wrapper.getValueCallback();
        final Uri uri;

        if (valueCallback == null) {
            return;
        }

        if (intent == null || resultCode != Activity.RESULT_OK) {
            // Canceled, nothing to do
            valueCallback.onReceiveValue(null);
            return;
        }

        uri = intent.getData();

        if (uri == null) {
            // Empty uri, just send null to cancel the default action
            valueCallback.onReceiveValue(null);
            return;
        }

        if (parameterType == null) {
            // This shouldn't happen, ignore the callback
            Utils.DebugLog("XoneAndroidFramework", "Error in doFileChooserResult(), parameter type is null. Ignoring result");
            return;
        }

        if (parameterType == Uri[].class) {
            valueCallback.onReceiveValue(new Uri[]{uri});
        } else if (parameterType == Uri.class) {
            valueCallback.onReceiveValue(uri);
        } else {
            Utils.DebugLog("XoneAndroidFramework", "Error in doFileChooserResult(), parameter type is of an unknown type ("
                    + parameterType.getName() + "). Ignoring result");
        }
    }

    /**
     * Returns the pager child whose child index equals the current item, cast to
     * CoordinatorLayout.
     */
    public CoordinatorLayout findCoordinatorLayout() {
        final ViewPager vGroupContent = (ViewPager) findView(R.id.tabcontent);
        return (CoordinatorLayout) vGroupContent.getChildAt(vGroupContent.getCurrentItem());
    }

    /*
     * Obtener gestor bluetooth
     */
    public IHardware getObsaraManager() {
        return obsaraManager;
    }

    public void setBeforeEditOk(boolean bBeforeEditOk) {
        this.bBeforeEditOk = bBeforeEditOk;
    }

    /**
     * Looked up once and cached; every tab routine reaches the header strip through here.
     */
    private HorizontalScrollView getOldTabsContainer() {
        if (vOldTabsContainer == null)
            vOldTabsContainer = (HorizontalScrollView) findView(R.id.tabs_container_horizontal_scroll);
        return vOldTabsContainer;
    }

    /**
     * The window background comes from the bgcolor intent extra, white when missing or unparsable;
     * errors while setting it are only printed.
     */
    private void applyBackgroundColor() {
        final String strBackColor = IntentUtils.SafeGetString(getIntent(), "bgcolor");
        final int bgcolor;

        bgcolor = StringUtils.SafeToColor(strBackColor, Color.WHITE);

        final Window window = getWindow();
        if (window == null) {
            return;
        }

        try {
            final ColorDrawable bgColorDrawable = new ColorDrawable(bgcolor);
            window.setBackgroundDrawable(bgColorDrawable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Answers correctly only after createDrawerGroups has filled the map.
     */
    private boolean isDrawerGroup(final String sGroupName) {
        return mapDrawerGroupViews.containsKey(sGroupName);
    }

    /**
     * The onscreenorientation node runs only if the collection defines it, queued on the serial
     * executor like other node tasks.
     */
    private void doOnScreenOrientation() {
        final IXoneObject dataObject = getDataObject();
        if (dataObject == null)
            return;

        final IXoneCollection dataCollection = dataObject.getOwnerCollection();
        if (dataCollection == null)
            return;
        final IXmlNode extExecuteNode = dataCollection.GetNode("onscreenorientation");

        if (extExecuteNode == null) {
            return;
        }

        final ExecuteNodeAsyncTask executeNode = new ExecuteNodeAsyncTask(this, getDataObject(), handler, "onscreenorientation", 0, false, null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            executeNode.execute();
        }
    }

    /**
     * Refrescar los adaptadores de las listview/grid del contenido del group view seleccionado
     */
    public void refreshContentListAdapters(String sCollPropID) {
        // The whole main frame is searched by the property tag; a missing view, or one that is not
        // a collection list, is ignored.
        final View viewTab = findView(R.id.editmainframe);
        final View contentList = viewTab.findViewWithTag(sCollPropID);

        if (contentList == null || !(contentList instanceof ICollectionListView)) {
            return;
        }

        ((ICollectionListView) contentList).refreshListAdapter();
    } //refreshContentListAdapters(String sCollPropID)

    /**
     * Actualizar el valor del footer
     */
    public void updateContentFooter(String sCollPropID, int collCnt) throws Exception {
        // Same lookup as refreshContentListAdapters, passing the new item count to the list's
        // footer.
        final View viewTab = findView(R.id.editmainframe);
        final View contentList = viewTab.findViewWithTag(sCollPropID);

        if (contentList == null || !(contentList instanceof ICollectionListView)) {
            return;
        }

        ((ICollectionListView) contentList).updateFooterState(collCnt);
    }

    /**
     * The first call inflates the info icon stub; afterwards the found view is used directly. The
     * drawable changes only when showing: nInfo 0 selects obsara_ok, any other value obsara_no;
     * the visibility is applied in every case.
     */
    public void showObsaraIcon(int nInfo, int nShow) {
        View infoIcon = findView(R.id.infoicon);
        ImageView infoView;
        if (infoIcon instanceof ViewStub) {
            // If it's a viewstub (not inflated yet), inflate it
            infoView = (ImageView) ((ViewStub) infoIcon).inflate();
        } else {
            infoView = (ImageView) infoIcon;
        }

        if (infoView == null) {
            return;
        }

        if (nShow == View.VISIBLE) {
            if (nInfo == 0) {
                infoView.setBackgroundResource(R.drawable.obsara_ok);
            } else {
                infoView.setBackgroundResource(R.drawable.obsara_no);
            }
        }

        infoView.setVisibility(nShow);
    }

    /**
     * Runs after the screen is built, posted to the handler. The hardware class is loaded by
     * reflection and constructed with this activity and the handler; if any step yields null the
     * manager is simply absent. When the hardware is supported, message 7 with arg1 1 and arg2
     * View.VISIBLE is sent to the handler; otherwise the manager is discarded.
     */
    public void doAfterAllActions() {
        /*
         * Acciones tras crear el editview: se intenta cargar el gestor obsara
         */
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The Obsara scanner is loaded by reflection, so builds without that module
                    // just skip it.
                    final Class scannerClass = WrapReflection.SafeGetClass("com.pelvera.android.hardware.obsara.XoneObsara");
                    if (scannerClass == null) {
                        return;
                    }

                    final Constructor constructor = WrapReflection.SafeGetConstructor(scannerClass, Activity.class, Handler.class);

                    if (constructor == null) {
                        return;
                    }

                    obsaraManager = (IHardware) WrapReflection.SafeNewInstance(constructor, EditViewHyper.this, handler);

                    if (obsaraManager == null) {
                        return;
                    }

                    if (obsaraManager.supportHardware(EditViewHyper.this, getDataObject()) == HardwareUtils.OBSARA_NOT_SUPPORT) {
                        obsaraManager = null;
                    } else {
                        handler.obtainMessage(7, 1, View.VISIBLE).sendToTarget();
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Empties each fixed-group wrapper and, when a parent is given, detaches it from that parent;
     * with null the wrappers are only emptied and stay attached. The map is cleared in both cases.
     */
    private void initFixedGroupsView(final ViewGroup frameFixedGroup) {
        for (final LinearLayout vLayoutGroup : mapFixedGroupViews.values()) {
            try {
                vLayoutGroup.removeAllViews();
                if (frameFixedGroup != null)
                    frameFixedGroup.removeView(vLayoutGroup);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } //for (final LinearLayout vLayoutGroup : mapFixedGroupViews.values())
        mapFixedGroupViews.clear();
    }

    /**
     * Makes room for a docked fixed group by setting only the main frame's margin on that side:
     * width for left or right, height for top or bottom, 0 when the group is hidden. For example
     * left with width 200 sets leftMargin to 200. Other orientations change nothing.
     */
    private void fixMainFrameSize(final View editFrame, final String sDockOrientation,
                                  final boolean isHidden, final int width, final int height) {
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) editFrame.getLayoutParams();

        switch (sDockOrientation) {
            case "left":
                layoutParams.leftMargin = isHidden ? 0 : width;
                break;
            case "right":
                layoutParams.rightMargin = isHidden ? 0 : width;
                break;
            case "top":
                layoutParams.topMargin = isHidden ? 0 : height;
                break;
            case "bottom":
                layoutParams.bottomMargin = isHidden ? 0 : height;
                break;
        }
    }

    /**
     * A fixed-group collection attribute naming an existing group wins and makes it the only fixed
     * group; otherwise every group whose fixed attribute parses true is taken in layout order. For
     * example fixed-group set to header selects just header, even if other groups set fixed to
     * true. Old fixed views are emptied first.
     */
    private void obtainFixedGroupsList() throws Exception {
        final IXoneCollection dataCollection = getDataCollection();

        if (dataCollection == null)
            return;

        //Obtener las propiedades de la collections
        final String sFixedGroupProp = dataCollection.CollPropertyValue("fixed-group");

        //Limpiar fixed group array
        lstFixedGroupIds.clear();
        //Borrar los frames de los fixedgroup si hay
        initFixedGroupsView(null);

        if (StringUtils.IsEmptyString(sFixedGroupProp) || getXoneViewLayout().getRootLayout().get(sFixedGroupProp) == null) {
            // Si no existe el valor o no existe el grupo, se obtiene los grupos con la propiedad 'fixed' a true
            final List<String> lstOrdersKey = _XoneViewLayout.getRootLayout().getOrderedKeys();

            for (int iIndex = 0; iIndex < lstOrdersKey.size(); iIndex++) {
                final String groupProp = lstOrdersKey.get(iIndex);
                final String strIsFixed = dataCollection.GroupPropertyValue(groupProp, "fixed");
                final boolean bIsFixed = StringUtils.ParseBoolValue(strIsFixed, false);
                //Añadir si se cumplen las condiciones
                if (bIsFixed) {
                    lstFixedGroupIds.add(groupProp);
                }
            } //for (int iIndex = 0; iIndex < lstOrdersKey.size(); iIndex++)
        } else {
            //Añadir el grupo especificado en la propiedad
            lstFixedGroupIds.add(sFixedGroupProp);
        }
    }

    /**
     * Any non-empty drawer-orientation marks a group as drawer, whatever the value;
     * createDrawerGroups later rejects values other than left or right.
     */
    private void obtainDrawerGroupsList() throws Exception {
        final IXoneCollection dataCollection = getDataCollection();
        String drawerOrientation;

        if (dataCollection == null)
            return;

        final List<String> orderedKeys = _XoneViewLayout.getRootLayout().getOrderedKeys();

        lstDrawerGroupIds.clear();

        for (final String currentKey : orderedKeys) {
            drawerOrientation = dataCollection.GroupPropertyValue(currentKey, "drawer-orientation");

            if (TextUtils.isEmpty(drawerOrientation)) {
                continue;
            }

            lstDrawerGroupIds.add(currentKey);
        }
    }

    /**
     * Existing drawers are removed first. Width and height default to -1 and are resolved against
     * the base resolution and the maximum screen size; the content is drawn at that size minus the
     * fixed-group totals, so createFixedGroup must run first. Left maps to START gravity and right
     * to END; any other orientation throws.
     */
    private void createDrawerGroups() throws Exception {
        final IXoneCollection dataCollection = getDataCollection();

        if (dataCollection == null) {
            return;
        }

        final DrawerLayout drawerLayout = (DrawerLayout) findView(R.id.group_drawer_layout);

        removeExistingDrawers(drawerLayout);

        for (String currentGroupId : lstDrawerGroupIds) {
            final String drawerOrientation;

            drawerOrientation = dataCollection.GroupPropertyValue(currentGroupId, "drawer-orientation");
            // Multi-value CSS attributes are reduced to a single value, -1 when the attribute is
            // absent.
            final String sOriginalWidthStr = XoneCSS.getStringValueFromMultiplesValues(dataCollection.GroupPropertyValue(currentGroupId, "width"), "-1");
            final String sOriginalHeightStr = XoneCSS.getStringValueFromMultiplesValues(dataCollection.GroupPropertyValue(currentGroupId, "height"), "-1");
            final int width = Utils.getDimensionFromString(this, sOriginalWidthStr, getApp().getBaseWidth(), getMaxScreenWidth(), getMaxScreenWidth());
            final int height = Utils.getDimensionFromString(this, sOriginalHeightStr, getApp().getBaseHeight(), getMaxScreenHeight(), getMaxScreenHeight());
            final EditDrawerGroupView groupView;

            groupView = new EditDrawerGroupView(this);
            groupView.initEditGroupView(handler, getDataObject(),
                    getXoneViewLayout().getRootLayout().get(currentGroupId), currentGroupId,
                    getMaxScreenWidth(), getMaxScreenHeight());
            groupView.createView(width - getFixedGroupsWidth(), height - getFixedGroupsHeight(),
                    100, 100);
            groupView.setClickable(true);
            //Setup the drawer layout
            switch (drawerOrientation) {
                case "left":
                case "right":
                    final DrawerLayout.LayoutParams layoutParameters = new DrawerLayout.LayoutParams(width, height);

                    if (drawerOrientation.compareTo("left") == 0) {
                        layoutParameters.gravity = Gravity.START;
                    } else if (drawerOrientation.compareTo("right") == 0) {
                        layoutParameters.gravity = Gravity.END;
                    }

                    drawerLayout.addView(groupView, layoutParameters);
                    mapDrawerGroupViews.put(currentGroupId, groupView);
                    break;
                default:
                    throw new IllegalArgumentException("createDrawerGroups(): Orientation " +
                            drawerOrientation + " not supported");
            }
        }
    }

    private void removeExistingDrawers() {
        removeExistingDrawers((DrawerLayout) findView(R.id.group_drawer_layout));
    }

    private void removeExistingDrawers(final DrawerLayout drawerLayout) {
        if (mapDrawerGroupViews.size() <= 0) {
            return;
        }

        for (Map.Entry<String, EditGroupView> entry : mapDrawerGroupViews.entrySet()) {
            drawerLayout.removeView(entry.getValue());
        }

        mapDrawerGroupViews.clear();
    }

    /**
     * For each fixed group: registers it with the dispatcher, resolves height, minimum height and
     * width, wraps an EditFixedGroup in a LinearLayout added to the content frame with gravity for
     * its dock side, draws and measures it, adds its size to the totals, animates its visibility
     * and sets the main frame margin. Empty or unknown ids are skipped without error.
     */
    private void createFixedGroup() throws Exception {
        final IXoneCollection dataCollection = getDataCollection();

        if (dataCollection == null)
            return;

        final IXoneObject dataObject = getDataObject();
        final FrameLayout layoutContent = (FrameLayout) findView(android.R.id.content);
        final LinearLayout layoutMainFrame = (LinearLayout) findView(R.id.editmainframe);

        //Inicializo variables
        nFixedGroupWidth = 0;
        nFixedGroupHeight = 0;

        // With no fixed groups both totals stay zero, so pages and drawers get the full screen.
        if (lstFixedGroupIds.size() == 0) {
            return;
        }

        final xoneApp app = getApp();
        for (int iIndexGroup = 0; iIndexGroup < lstFixedGroupIds.size(); iIndexGroup++) {
            final String sGroupName = lstFixedGroupIds.get(iIndexGroup);

            if (StringUtils.IsEmptyString(sGroupName)) {
                continue;
            }

            if (getXoneViewLayout().getRootLayout().get(sGroupName) == null) {
                //No existe el grupo, saltamos el grupo (NO PRODUCIMOS UN ERROR)
                continue;
            }

            int nHeight, nMinHeight, nWidth; //Variables que guardan el tamaño del grupo
            String sOriginalHeightStr;
            String sOriginalMinHeightStr;
            String sOriginalWidthStr;
            // Fixed groups join the dispatcher's list of views that receive async events, so
            // show-async also reaches them.
            final ViewDispatcher dispatcher = getDispatcher();
            if (dispatcher != null) {
                // The dispatcher is not null, add this fixed groupview to the list
                // of groupviews that generate async events
                dispatcher.addFixedGroup(sGroupName);
            }

            //Obtener los valores de alto y ancho
            sOriginalHeightStr = XoneCSS.getStringValueFromMultiplesValues(dataCollection.GroupPropertyValue(sGroupName, "height"), "-2");
            // Height defaults to -2 when unset; a negative result means content-sized, so
            // min-height is read and, if that is negative too, replaced below by the measured
            // height. A non-negative height doubles as the minimum height.
            nHeight = Utils.getDimensionFromString(this, sOriginalHeightStr, app.getBaseHeight(), getMaxScreenHeight(), getMaxScreenHeight());

            if (nHeight < 0) {
                sOriginalMinHeightStr = XoneCSS.getStringValueFromMultiplesValues(dataCollection.GroupPropertyValue(sGroupName, "min-height"), "-2");
                nMinHeight = Utils.getDimensionFromString(this, sOriginalMinHeightStr, app.getBaseHeight(), getMaxScreenHeight(), getMaxScreenHeight());
            } else {
                nMinHeight = nHeight;
            }
            sOriginalWidthStr = XoneCSS.getStringValueFromMultiplesValues(dataCollection.GroupPropertyValue(sGroupName, "width"), "-2");
            // Width also defaults to -2; a negative width is replaced by the measured width below.
            nWidth = Utils.getDimensionFromString(this, sOriginalWidthStr, app.getBaseWidth(), getMaxScreenWidth(), getMaxScreenWidth());

            String sDockOrientation;
            //Obtener el valor orientación y mirar si está correctamente especificado
            sDockOrientation = dataCollection.GroupPropertyValue(sGroupName, "orientation");

            // Si es '' (vacío) intentamos rellenarlo
            if (TextUtils.isEmpty(sDockOrientation)) {
                // An empty orientation docks the group at the top.
                sDockOrientation = "top";
            }

            final LinearLayout newLayout = new LinearLayout(this);
            newLayout.setPadding(0, 0, 0, 0);
            // The wrapper is registered before drawing so refreshes and focus lookups can find it.
            mapFixedGroupViews.put(sGroupName, newLayout);

            if (layoutContent != null) {
                final FrameLayout.LayoutParams layoutParams;
                layoutParams = new FrameLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX),
                        Utils.getZoom(nHeight, nZoomY));
                ControlsUtils.applyGravityToLayout(layoutParams, sDockOrientation, 0);
                layoutParams.setMargins(0, 0, 0, 0);
                layoutContent.addView(newLayout, layoutParams);
            }

            //Crear vista de tipo editfixedgroup
            //Se crea el view del fixed group
            final EditFixedGroup vTmpEditFixedGroup = new EditFixedGroup(this);
            final FrameLayout.LayoutParams layoutContainerParams;
            layoutContainerParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            newLayout.addView(vTmpEditFixedGroup, layoutContainerParams);

            //Usar el valor máximo en ancho o altura según corresponda
            final int nCreateWidth = nWidth > 0 ? nWidth : getMaxScreenWidth();
            // Non-positive sizes are drawn with the full screen width or height.
            if (nHeight <= 0) {
                nHeight = getMaxScreenHeight();
            }
            //Se dibuja el contenido
            vTmpEditFixedGroup.createView(handler, sGroupName, getXoneViewLayout().getRootLayout().get(sGroupName),
                    dataObject, 0, nCreateWidth, nHeight, true, 100, 100);
            //Se añade a los fixedgroup el tag del grupo "##GROUP##"
            vTmpEditFixedGroup.setTag(Utils.getTagFormat("##GROUP##",sGroupName));
            // A negative size means the group is sized by its content, which is not laid out yet,
            // so it is measured within the screen; that size counts here and in the main frame margin.
            newLayout.measure(View.MeasureSpec.makeMeasureSpec(getMaxScreenWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(getMaxScreenHeight(), View.MeasureSpec.AT_MOST));
            // Content-sized groups take their measured height and width, so the totals and the
            // main frame margin use the real size.
            if (nMinHeight < 0) {
                nMinHeight = vTmpEditFixedGroup.getMeasuredHeight();
            }
            if (nWidth < 0) {
                nWidth = vTmpEditFixedGroup.getMeasuredWidth();
            }
            //Modificar el ancho o alto total del Grupo de los fixed groups
            if (sDockOrientation.equals("bottom") || sDockOrientation.equals("top")) {
                // Top and bottom groups add their minimum height and left and right groups their
                // width; for example a top group of 120 and a bottom group of 80 give
                // nFixedGroupHeight 200.
                nFixedGroupHeight += nMinHeight;
            } //if (sDockOrientation.equals("bottom") || sDockOrientation.equals("top"))
            if (sDockOrientation.equals("left") || sDockOrientation.equals("right")) {
                nFixedGroupWidth += nWidth;
            } //if (sDockOrientation.equals("left") || sDockOrientation.equals("right"))

            // Obtener visibilidad
            boolean bIsGroupFixedHidden = getXoneViewLayout().getRootLayout().get(sGroupName).isHidden();
            // Animar visibilidad (si corresponde)
            if (dataObject == null)
                throw new NullPointerException("Error in createFixedGroup(), data object is null");

            final IXoneCollection ownerCollection = dataObject.getOwnerCollection();
            final String animIn = ownerCollection.GroupPropertyValue(sGroupName, "animation-in");
            final String animOut = ownerCollection.GroupPropertyValue(sGroupName, "animation-out");
            final int inDelay = NumberUtils.SafeToInt(ownerCollection.GroupPropertyValue(sGroupName, "animation-in-delay"), 600);
            final int outDelay = NumberUtils.SafeToInt(ownerCollection.GroupPropertyValue(sGroupName, "animation-out-delay"), 600);
            // Entry and exit animations come from group attributes, with 600 as delay when not
            // given as numbers; a hidden group still counts in the totals but gets margin 0.
            AnimateView(this, newLayout, animIn, animOut, bIsGroupFixedHidden, vTmpEditFixedGroup.getVisibility(), inDelay, outDelay);
            //Ajustar los márgenes del frame principal
            fixMainFrameSize(layoutMainFrame, sDockOrientation, bIsGroupFixedHidden, nWidth, nMinHeight);
        } //for (int iIndexGroup = 0; iIndexGroup < lstFixedGroupIds.size(); iIndexGroup++)
    } //createFixedGroup()

    /**
     * fakePosition counts only visible groups. The group id, stripped of its ##GROUP## prefix,
     * drives the dispatcher, the selected header and the header scroll; a negative position skips
     * those. Web views are stopped first, headers refreshed, and the adapter notified on the UI
     * thread.
     */
    private void selectedTabFromIndex(final int fakePosition) throws Exception {
        stopWebViews(true);
        final ViewPager vGroupContent = (ViewPager) findView(R.id.tabcontent);
        String sSelected = null;
        final EditGroupAdapter adapter;

        // Without an EditGroupAdapter the id is taken from the tag of the pager child at that
        // index.
        if (vGroupContent.getAdapter() instanceof EditGroupAdapter) {
            adapter = (EditGroupAdapter) vGroupContent.getAdapter();
        } else {
            adapter = null;
        }

        if (fakePosition >= 0) {
            if (adapter != null) {
                sSelected = Utils.getValueFromTagFormat("##GROUP##", adapter.getItem(fakePosition));
            } else {
                sSelected = Utils.getValueFromTagFormat("##GROUP##", (String)
                        vGroupContent.getChildAt(fakePosition).getTag());
            }
        }
        if (!TextUtils.isEmpty(sSelected)) {
            final ViewDispatcher dispatcher = getDispatcher();
            if (dispatcher != null) {
                dispatcher.setCurrentGroup(sSelected);
            }
            final HorizontalScrollView vTmpOldTabsContainer = getOldTabsContainer();
            final EditTabHeaderItem newTabHeader = (EditTabHeaderItem) vTmpOldTabsContainer.findViewWithTag(sSelected);
            // Change the value of the tab selected
            setTabSelected(newTabHeader);
            // Do scroll
            vTmpOldTabsContainer.smoothScrollTo((int) newTabHeader.getX(), (int) newTabHeader.getY());
        }
        //Realizar el refresco de los Tabs Antiguos
        refreshOldTabs();

        //Notificar los cambios al adaptador
        final PagerAdapter adapterViewPager = vGroupContent.getAdapter();
        if (adapterViewPager != null) {
            //notifyDataSetChanged() debe llamarse desde el UIThread
            if (Utils.isUiThread())
                adapterViewPager.notifyDataSetChanged();
            else
                runOnUiThread(new PagerAdapterNotifyDataSetChangedRunnable(adapterViewPager));
        } //if (adapterViewPager != null)
    }

    /**
     * instantiateItem returns the page already built for that position, and performBitmapQuality
     * is then called on it.
     */
    public void moveFrameToFrame(final EditContentPager viewPager, final int position) throws IOException {
        viewPager.setCurrentItem(position);

        final PagerAdapter pagesAdapter = viewPager.getAdapter();

        if (pagesAdapter == null) {
            throw new NullPointerException("Cannot obtain PagerAdapter");
        }

        final EditFramePage vTmpFrameLayout = (EditFramePage) pagesAdapter.instantiateItem(viewPager, position);

        vTmpFrameLayout.performBitmapQuality();
    }

    private void goToGroup(final String group) throws Exception {
        goToGroup(group, null);
    }

    /**
     * Public entry that keeps navigation on the UI thread; a background caller posts a
     * GoToGroupRunnable that skips a destroyed screen.
     */
    public void goToGroup(@NonNull final String group, @Nullable final String propToGo) throws Exception {
        if (Utils.isUiThread()) {
            doGoToGroupInternal(group, propToGo);
        } else {
            runOnUiThread(new GoToGroupRunnable(this, group, propToGo));
        }
    }

    /**
     * Visibility is refreshed first because the position counts only visible groups. The pager and
     * header move to that position; then, if propToGo is given and the page is an EditGroupView,
     * its inner pager moves to the frame holding that property. A negative position leaves no page
     * to search.
     */
    private void doGoToGroupInternal(@NonNull final String group, @Nullable final String propToGo) throws Exception {
        // Check if the argument is correct
        if (TextUtils.isEmpty(group)) {
            return;
        }

        final String groupSelected = group;
        //Actualizar el valor de los visibles
        refreshGroupVisibility();
        //obtener la posición en funcion de la existencia de los grupos y su visibilidad
        int fakePosition = GroupsUtils.getIndexVisibleGroup(_XoneViewLayout.getRootLayout(), lstTabGroups, groupSelected);
        //Se mueve el grupo al tab actual
        final ViewPager vGroupContent = (ViewPager) findView(R.id.tabcontent);
        // ViewPager clamps a negative item to its first page.
        vGroupContent.setCurrentItem(fakePosition);
        //refesco de los tabs
        selectedTabFromIndex(fakePosition);
        //devolver el item actual creado
        final PagerAdapter pagesAdapter = vGroupContent.getAdapter();
        if (pagesAdapter == null) {
            throw new NullPointerException("Cannot obtain PagerAdapter");
        }

        Object grpInstantiated;
        if (fakePosition >= 0)
            grpInstantiated = pagesAdapter.instantiateItem(vGroupContent, fakePosition);
        else
            grpInstantiated = null;

        if (TextUtils.isEmpty(propToGo)) {
            // No need to move to a page into the group selected
            return;
        }

        if (!(grpInstantiated instanceof EditGroupView)) {
            return;
        }

        final EditGroupView vTmpGroup = (EditGroupView) grpInstantiated;
        final EditContentPager viewPager = vTmpGroup.getPagesView();

        try {
            // isMoving is set to true in order to ignore the dispatcher events
            viewPager.setIsMoving(true);
            // The frame is searched in the inner pager's layout tree through the layout cache.
            final XoneDataLayout frame = XoneViewLayoutV2.findLayoutWithCache(viewPager.getXoneDataLayout(), propToGo);

            if (frame == null) {
                // si no lo encontramos el layout no hay que mostrarlo
                return;
            }

            //Se obtiene la posición del layout para mover al control concreto
            final int indexOF = XoneViewLayoutV2.getLayoutPosition(viewPager.getXoneDataLayout(), frame);
            // A frame whose position is not found is only logged; the group stays selected.
            if (indexOF >= 0) {
                moveFrameToFrame(viewPager, indexOF);
            } else {
                Utils.DebugLog("XoneAndroidFramework", " +++ Layout: Index not found for prop: " + propToGo);
            }
        } finally {
            viewPager.setIsMoving(false);
        }
    }

    /**
     * Order matters: the fixed and drawer id lists must exist before the tab bar and pages leave
     * those groups out, and createFixedGroup computes the totals that createDrawerGroups and later
     * refreshes size against.
     */
    private void doCreateEditDistribution() throws Exception {
        IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            return;
        }

        final IXoneCollection dataCollection = dataObject.getOwnerCollection();

        sTabOrientation = dataCollection.CollPropertyValue("tab-orientation");

        if (TextUtils.isEmpty(sTabOrientation))
            sTabOrientation = "top";

        // A bottom strip is moved below the content before any header is built.
        if (TextUtils.equals(sTabOrientation, "bottom"))
            moveTabsToBottom();

        obtainFixedGroupsList();
        obtainDrawerGroupsList();
        createTabsBar();
        createFixedGroup();
        createGroups();
        createDrawerGroups();
    }

    /**
     * Método para mover el menú de las tabs debajo del tabcontainer.
     * <p/>
     */
    private void moveTabsToBottom() {
        final HorizontalScrollView vTmpOldTabsContainer = getOldTabsContainer();

        if (vTmpOldTabsContainer == null) {
            return;
        }

        final ViewParent vTmpParent = vTmpOldTabsContainer.getParent();

        if (!(vTmpParent instanceof ViewGroup)) {
            return;
        }

        final ViewGroup vTmpParentViewGroup = (ViewGroup) vTmpParent;
        final int nIndex = vTmpParentViewGroup.indexOfChild(vTmpOldTabsContainer);
        int nLastIndex;

        // Only the strip's position among its siblings changes. Example: with two children and the
        // strip at index 0, the last index becomes 1, so the strip is removed and appended; with
        // the strip already at index 1 nothing moves.
        nLastIndex = vTmpParentViewGroup.getChildCount();

        if (nIndex < 0) {
            return;
        }

        //Se mueven si no tiene ya la última posición... decrementamos ya el valor del index
        if (nLastIndex <= 0 || nIndex == --nLastIndex) {
            return;
        }

        //Se borra el tab y se añade al final
        vTmpParentViewGroup.removeView(vTmpOldTabsContainer);
        vTmpParentViewGroup.addView(vTmpOldTabsContainer);
    }

    /**
     * Final build step: layout, selected tab content, header refresh, onfocus of the selected tab,
     * maintenance scheduling, hiding the loading screen and loading hardware support. Any failure
     * is reported with a listener that finishes the screen.
     */
    public void doLoadTabItemsFinish() {
        try {
            doCreateEditDistribution();
            showTabContent();
            refreshOldTabs();
            doGotTabFocus();
            initAllMaintenanceData();
            runMaintenanceTasks();
            hideLoadingScreen();
            doAfterAllActions();

            // The after-edit step is queued as a message only when the collection has at least one
            // after-edit node.
            if (nodeExists("after-edit")) {
                //Debido a ser asincrono, se hace después de haber dibujado el editview
                sendAfterEditMessage();
            }
        } catch (Exception e) {
            handleError(e, new FinishEditViewListener(this));
        }
    }

    /**
     * Shows the property's file-msgfail text, or the default size error when empty, in an error
     * dialog.
     */
    private void sendFailFileMsg() throws Exception {
        final IXoneObject dataObject = getDataObject();
        if (dataObject == null) {
            throw new NullPointerException("Error in sendFailFileMsg(), data object is null");
        }

        String sMsgFail = dataObject.FieldPropertyValue(getPropSelected(), "file-msgfail");

        if (TextUtils.isEmpty(sMsgFail)) {
            sMsgFail = getString(R.string.file_size_error);
        }

        showInfoMessageDialog(-1, R.string.error, sMsgFail);
    }

    /**
     * Takes the signature from the temp file of the signature screen. A file larger than a
     * positive file-maxsize shows the failure message and leaves the temp file in place; otherwise
     * it is copied under a random img_ name in the files path, deleted, and stored as Base64 when
     * embed is true or as the file name.
     */
    private void updateSignProperty() throws Exception {
        final File tempFile = XoneSignActivity.getTempFile(getApplicationContext());

        if (!tempFile.exists()) {
            // The file doesn't exist
            return;
        }

        // Get a fake image name
        final String targetFileName = "img_" + UUID.randomUUID().toString() + ".jpg";
        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("Error in updateSignProperty(), data object is null");
        }

        // A missing or zero file-maxsize means no limit; for example 50000 rejects a 60000-byte
        // signature.
        final long lMaxFileSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(getPropSelected(), "file-maxsize"), 0);
        final boolean bSendFailedMsg = lMaxFileSize > 0 && tempFile.isFile() && tempFile.length() > lMaxFileSize;

        if (bSendFailedMsg) {
            sendFailFileMsg();
        } else {
            // Copio y quito el fichero temporal
            File targetFile = null;

            try {
                targetFile = new File(getApp().getFilesPath(targetFileName));

                Utils.copyFile(tempFile, targetFile);

                if (!tempFile.delete()) {
                    throw new IOException("updateSignProperty(): Cannot delete " + tempFile.getAbsolutePath());
                }
            } catch (Exception ex) {
                // A copy or delete failure is reported, but the value is still written pointing at
                // the target name.
                ErrorsJobs.ErrorMessage(handler, "Sign Error", ex, getAppData());
            }

            final String newFPath;

            if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(getPropSelected(), "embed"), false)) {
                //El valor se tiene que meter como base64
                if (targetFile == null) {
                    throw new NullPointerException("Empty target file for embed property " + getPropSelected());
                }

                newFPath = Base64.encodeFromFile(targetFile.getAbsolutePath());
            } else {
                newFPath = targetFileName;
            }

            // As in the barcode update, this screen is registered as last edit view before the
            // value is written.
            xoneApp.get().setLastEditView(this);
            UpdateDataObjectValue(dataObject, getPropSelected(), newFPath, true);
        }
    }

    /**
     * Accepts only an existing file outside the app's private data directory, compared through
     * canonical paths. A positive file-maxsize rejects larger files with the failure message. The
     * file is copied under its own name into the files path, stored as Base64 or as the name, and
     * the selected view's text and cancel icon are updated.
     */
    private void updateAttachmentProperty(final Intent intent) throws Exception {
        final Uri uri = intent.getData();

        if (uri == null) {
            throw new NullPointerException("Cannot obtain attachment data from intent");
        }

        final String sPath = uri.getPath();

        if (TextUtils.isEmpty(sPath)) {
            throw new NullPointerException("Cannot obtain attachment uri path from intent");
        }

        // The canonical form resolves dot segments and links before the private directory check,
        // so a path is judged by where it really points.
        final File f = new File(sPath).getCanonicalFile();

        if (!f.exists()) {
            return;
        }

        if (isInsideAppDataDir(f)) {
            Utils.DebugLog("XoneAndroidFramework", "updateAttachmentProperty(): Ignoring file from private app storage");
            return;
        }

        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("Error in updateAttachmentProperty(), data object is null");
        }

        final long lMaxFileSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(getPropSelected(), "file-maxsize"), 0);
        final boolean bSendFailedMsg = lMaxFileSize > 0 && f.isFile() && f.length() > lMaxFileSize;

        if (bSendFailedMsg) {
            String sMsgFail = dataObject.FieldPropertyValue(getPropSelected(), "file-msgfail");

            if (TextUtils.isEmpty(sMsgFail)) {
                sMsgFail = getString(R.string.file_size_error);
            }

            showInfoMessageDialog(-1, R.string.error, sMsgFail);
            return;
        }

        // We got a valid file, copy it and store it
        final String fileName = f.getName();
        // The target keeps the source's file name, so a picked file whose name already exists in
        // the files path is written to that same target.
        final File fTarget = new File(getApp().getFilesPath(fileName));

        Utils.copyFile(f, fTarget);

        final boolean bEmbed = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(getPropSelected(), "embed"), false);
        final String newFPath;

        if (bEmbed) {
            // Turn the file into a base64 string and store the field with this string
            newFPath = Base64.encodeFromFile(fTarget.getAbsolutePath());
        } else {
            // Relative path
            newFPath = fileName;
        }

        UpdateDataObjecValue(dataObject, getPropSelected(), newFPath);
        final View currentView = getSelectedView();

        // Only a TextView selection shows the underlined name and toggles its cancel icon.
        if (currentView instanceof TextView) {
            final TextView textView = (TextView) currentView;
            final SpannableString spanString = new SpannableString(newFPath);

            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);

            textView.setText(spanString);

            // Botón de borrar el adjunto
            final ImageView cancelView = (ImageView) Utils.getViewFirstID(currentView, R.id.editattcancel);

            if (cancelView != null) {
                if (!TextUtils.isEmpty(newFPath)) {
                    cancelView.setVisibility(View.VISIBLE);
                } else {
                    cancelView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A separator is appended to both paths so only real descendants match: with data directory
     * /base/app, the file /base/app/x.txt becomes /base/app/x.txt/, which starts with /base/app/,
     * while /base/apple/x.txt/ does not. An empty data directory matches nothing.
     */
    private boolean isInsideAppDataDir(final File file) throws IOException {
        final String dataDir = getApplicationInfo().dataDir;

        if (TextUtils.isEmpty(dataDir)) {
            return false;
        }

        final String basePath = new File(dataDir).getCanonicalPath() + File.separator;

        return (file.getCanonicalPath() + File.separator).startsWith(basePath);
    }

    /**
     * If the camera wrote the requested file, the field update runs through
     * UpdatePhotoPropertyCallback; otherwise the image is read from the content URI, resized to
     * file-maxsize when positive or copied as is, saved as a random ph_ file, stored, and the
     * source deleted from the provider. Without a pending photo path nothing happens.
     */
    public void updatePhotoProperty(final Uri imageUri, final String sPropertyID) throws Exception {
        final File photo = getPhotoPath();

        if (photo == null) {
            return;
        }

        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("Error in updatePhotoProperty(), data object is null");
        }

        if (photo.exists() && photo.isFile()) {
            // If the file exists and it's a valid path (generated by
            // the camera app) update the photo

            final UpdatePhotoPropertyCallback callback = new UpdatePhotoPropertyCallback(this,
                    dataObject, sPropertyID, photo, false);
            final UpdateFieldAsyncTask updateField = new UpdateFieldAsyncTask(callback);

            updateField.run();

        } else {
            // The uri should be valid, get a input stream to work
            // with it
            final ContentResolver contentResolver = getContentResolver();
            // A null descriptor means the provider has nothing for that URI; the property is left
            // unchanged.
            final AssetFileDescriptor afd = contentResolver.openAssetFileDescriptor(imageUri, "r");

            if (afd == null) {
                return;
            }

            final long lMaxFileSize;

            if (sPropertyID != null) {
                // file-maxsize is read only when a property id is given; 0 copies without
                // resizing.
                lMaxFileSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(sPropertyID, "file-maxsize"), 0);
            } else {
                lMaxFileSize = 0;
            }
            // Get a fake image name
            final String targetFileName = "ph_" + UUID.randomUUID().toString() + ".jpg";
            final File targetFile = new File(getApp().getFilesPath(targetFileName));

            final FileInputStream inputStream = afd.createInputStream();

            try {
                if (lMaxFileSize > 0) {
                    PicturesUtils.resizeImageBySize(inputStream, targetFile, lMaxFileSize);
                } else {
                    Utils.copyMediaFile(inputStream, targetFile);
                }
            } finally {
                Utils.closeSafely(inputStream);
            }

            // embed decides between the Base64 content and the relative file name, as for
            // signatures and attachments.
            final boolean bEmbed = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropertyID, "embed"), false);
            String newFPath;
            if (bEmbed) {
                newFPath = Base64.encodeFromFile(targetFile.getAbsolutePath());
            } else {
                newFPath = targetFileName;
            }

            UpdateDataObjectValue(dataObject, sPropertyID, newFPath, false);
            // The provider entry is deleted only after the value has been written.
            contentResolver.delete(imageUri, null, null);

        }
    }

    /**
     * Same flow as updatePhotoProperty with the video flag set on the callback; the content URI
     * path writes a random vd_ file.
     */
    public void updateVideoProperty(final Uri videoUri, final String sPropertyID) throws Exception {
        final File photo = getPhotoPath();

        if (photo == null) {
            return;
        }

        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("Error in updatePhotoProperty(), data object is null");
        }

        if (photo.exists() && photo.isFile()) {
            // If the file exists and it's a valid path (generated by
            // the camera app) update the video

            final UpdatePhotoPropertyCallback callback = new UpdatePhotoPropertyCallback(this,
                    dataObject, sPropertyID, photo, true);
            final UpdateFieldAsyncTask updateField = new UpdateFieldAsyncTask(callback);

            updateField.run();

        } else {
            // The uri should be valid, get a input stream to work
            // with it
            final ContentResolver contentResolver = getContentResolver();
            final AssetFileDescriptor afd = contentResolver.openAssetFileDescriptor(videoUri, "r");

            if (afd == null) {
                return;
            }

            final long lMaxFileSize;

            if (sPropertyID != null) {
                lMaxFileSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(sPropertyID, "file-maxsize"), 0);
            } else {
                lMaxFileSize = 0;
            }
            // Get a fake video name
            final String targetFileName = "vd_" + UUID.randomUUID().toString() + ".3gp";
            final File targetFile = new File(getApp().getFilesPath(targetFileName));

            final FileInputStream inputStream = afd.createInputStream();

            try {
                if (lMaxFileSize > 0) {
                    PicturesUtils.resizeImageBySize(inputStream, targetFile, lMaxFileSize);
                } else {
                    Utils.copyMediaFile(inputStream, targetFile);
                }
            } finally {
                Utils.closeSafely(inputStream);
            }

            final boolean bEmbed = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropertyID, "embed"), false);
            String newFPath;
            if (bEmbed) {
                newFPath = Base64.encodeFromFile(targetFile.getAbsolutePath());
            } else {
                newFPath = targetFileName;
            }

            UpdateDataObjectValue(dataObject, sPropertyID, newFPath, false);
            contentResolver.delete(videoUri, null, null);

        }
    }

    /**
     * A target set before scanning wins and is cleared once used; otherwise the selected property
     * is used, replaced by getPropertyWithBarcode when its barcode attribute is not true. The
     * value is written through the serial runner, and the property is refreshed after success.
     */
    private void updateBarcodeProperty(final Intent intent) throws Exception {
        final String barcode = intent.getStringExtra("SCAN_RESULT");
        String propID;
        final IXoneObject dataObject = getDataObject();

        if (!TextUtils.isEmpty(sCurrentBarcodeTarget)) {
            // There's a property assigned to this barcode, store it to this property
            // reset the value
            propID = sCurrentBarcodeTarget;
            sCurrentBarcodeTarget = null;
        } else {
            // Get the current property selected
            propID = getPropSelected();

            // Check if the property can handle bardcodes. If not, autoselect
            // one
            if (dataObject == null) {
                throw new NullPointerException("Error in updateBarcodeProperty(), data object is null");
            }

            // The barcode attribute must parse true for the selected property to receive the scan.
            if (!StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(propID, "barcode"), false)) {
                propID = getPropertyWithBarcode(dataObject);
            }
        }

        final String finalPropID = propID;
        final UpdateFieldAsyncTask.Callback callback = new UpdateFieldAsyncTask.Callback() {
            @Override
            public void update() {
                final xoneApp app = xoneApp.get();

                // Prevent from calling onfocus or lostfocus on the coming update
                app.setLastEditView(EditViewHyper.this);

                // Set the barcode
                (new UpdateDataObjectValueRunnable(EditViewHyper.this, dataObject,
                        finalPropID, new CharSequence[]{barcode}, false)).run();
            }

            @Override
            public void onSuccessfulUpdate() {
                // Refresh the property
                Refresh(true, Utils.toHashSet(finalPropID));
            }

            @Override
            public void onError(Exception e) {
                handleError(e);
            }
        };

        final UpdateFieldAsyncTask updateValue = new UpdateFieldAsyncTask(callback);
        updateValue.runSerial();
    }

    /**
     * A collection list view under selection processes the result itself. Otherwise the returned
     * ID goes to the selected property's linkedto property, provided linkedfield and linkedto are
     * set, as an Integer unless the collection named by linkedto's mapcol has stringkey true.
     * Example: ID 42 without stringkey stores the number 42; a non-numeric ID then throws.
     */
    private void doResultMapColl(final int resultCode, final Intent data) throws Exception {
        final IXoneApp appData = getAppData();

        if (appData == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {

            final View currentView = getSelectedView();

            // The list handles its own selection, so no linked property is written.
            if (currentView instanceof ICollectionListView) {
                ((ICollectionListView) currentView).doResultMapColl(data);
                return;
            }

            final String sSelectedID = data.getStringExtra("ID");
            final String sPropSelected = getPropSelected();

            if (TextUtils.isEmpty(sSelectedID) || TextUtils.isEmpty(sPropSelected)) {
                return;
            }

            final IXoneObject dataObject = getDataObject();

            if (dataObject == null) {
                throw new NullPointerException("Error in doResultMapColl(), data object is null");
            }

            final String sLinkedField = dataObject.FieldPropertyValue(sPropSelected, "linkedfield");
            // Both linkedfield and linkedto must be set, although only linkedto decides the
            // target.
            final String sLinkedTo = dataObject.FieldPropertyValue(sPropSelected, "linkedto");
            //Si la propiedad esta vacia no hacemos nada
            if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo))
                return;
            //nos traemos la collection enlazada
            final String sCollName = dataObject.FieldPropertyValue(sLinkedTo, "mapcol");
            final IXoneCollection depCol = appData.GetCollection(sCollName);
            // stringkey on the linked collection decides whether IDs are stored as text.
            final String sCheckStringKey = depCol.CollPropertyValue("stringkey");
            final boolean bIsStringKey = StringUtils.ParseBoolValue(sCheckStringKey, false);

            if (!bIsStringKey) {
                UpdateDataObjectValue(dataObject, sLinkedTo, new Object[]{Integer.valueOf(sSelectedID)});
            } else {
                UpdateDataObjectValue(dataObject, sLinkedTo, new Object[]{sSelectedID});
            }
        }
    }

    /**
     * Keeps the base resolution's long side matching the orientation: portrait and square need
     * height at least width, any other orientation width at least height. Example: a base of
     * 800x480 in portrait becomes 480x800.
     */
    private void changeBaseResolution(int orientation) {
        final xoneApp app = xoneApp.get();

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            /**
             * Cuando estamos una orientación vertical el alto de la resolución base
             * siempre debe ser mayor que el ancho.
             */
            if (app.getBaseWidth() > app.getBaseHeight()) {
                app.setBaseResolution(app.getBaseHeight(), app.getBaseWidth());
            }
        } else if (orientation == Configuration.ORIENTATION_SQUARE) {
            if (app.getBaseWidth() > app.getBaseHeight()) {
                app.setBaseResolution(app.getBaseHeight(), app.getBaseWidth());
            }
        } else if (app.getBaseWidth() < app.getBaseHeight()) {
            app.setBaseResolution(app.getBaseHeight(), app.getBaseWidth());
        }
    }


    /**
     * Do the actions after an orientation change
     *
     * @param newConfig Nueva configuración
     */
    public void applyConfigurationChanges(final Configuration newConfig) {
        /**
         * Configuration change
         *
         * If the screen orientation is changed, prevent from restarting the activity
         * and redraw all controls/tabs
         */
        final IXoneApp appData = getAppData();

        // Runs only when the orientation really changed. The orientation macro and visual
        // conditions are updated first; fixed-orientation subclasses stop there. Others clear the
        // layout cache, remove pages and fixed-group views, and rebuild through
        // doContinueAfterConfigurationChange. Without app data the screen closes with the error
        // code.
        if (appData == null) {
            finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);

            return;
        }

        // oldConfig is updated before the rebuild, so a repeated call with the same orientation
        // does nothing.
        final boolean bIsOrientationChanged = (oldConfig.orientation != newConfig.orientation) ? true : false;
        //Redibujada del contenido (SOLO SI EL CONFIG CAMBIA DE ORIENTACIÓN)
        if (bIsOrientationChanged) {
            oldConfig.updateFrom(newConfig);
            // vertical is set for portrait and horizontal for every other orientation, square
            // included.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                //Actualizando ##Orientation##
                appData.SetVisualConditions("vertical", false);
                appData.setGlobalMacro("##CURRENT_ORIENTATION##", "vertical");
            } else {
                appData.SetVisualConditions("horizontal", false);
                appData.setGlobalMacro("##CURRENT_ORIENTATION##", "horizontal");
            }
            //Las subclases de orientación fija no se redibujan
            if (this instanceof EditViewHyperPortrait
                    || this instanceof EditViewHyperLandscape) {
                return;
            }
            /**
             * Vaciar cache de los layout
             */
            if (getXoneViewLayout() != null && getXoneViewLayout().getRootLayout() != null)
                getXoneViewLayout().getRootLayout().clearCache();

            //eliminar los antiguas layout de las tabs definidas despues de cambiar de la orientation
            final ViewPager vGroupContent = (ViewPager) findView(R.id.tabcontent);
            // Pages are removed before the layout is rebuilt so no old views stay in the pager.
            vGroupContent.removeAllViews();

            //Remove all views from fixedgroup views
            initFixedGroupsView((ViewGroup) findView(R.id.editmainframe));

            hideLoadingScreen();

            doContinueAfterConfigurationChange();
        }  //if (bIsOrientationChanged)
    }

    /**
     * Hacer la acción de post en OnChange si tenemos el valor.
     *
     * @param onChangeFunction : onchange script
     * @return true/false indicando si se ha hecho la acción o no
     */
    private boolean doPostOnChange(final String onChangeFunction) {
        // Handles a comma-separated postonchange list. The first executenode(name) item marks the
        // result dirty, queues that node and returns true at once, ignoring later items; refresh
        // items trigger a refresh; any other non-empty item just counts as done. Example: refresh,
        // executenode(save) refreshes, then queues save and returns true.
        if (TextUtils.isEmpty(onChangeFunction)) {
            return false;
        }

        // The split keeps spaces, so items after a comma may start with one.
        final String[] array = onChangeFunction.split(",");
        boolean bResult = false;

        for (String strItem : array) {
            if (!StringUtils.IsEmptyString(strItem)) {
                // EXECUTENODE
                if (strItem.toLowerCase().trim().startsWith("executenode")) {
                    setResultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);
                    // Indexes are taken in the untrimmed item, so leading spaces push the bracket
                    // further right; executenode has 11 letters, placing the bracket at index 11
                    // or later.
                    int iIndex = strItem.indexOf("(");
                    int iIndexFin = strItem.indexOf(")");
                    if (iIndex > 10 && iIndex < iIndexFin) { //executenode siempre tendrá un valor mayor a 10
                        String sExecuteNode = strItem.substring(iIndex + 1, iIndexFin);
                        if (!StringUtils.IsEmptyString(sExecuteNode)) {
                            ExecuteNodeAsyncTask executeNode = new ExecuteNodeAsyncTask(this,
                                    getDataObject(), handler, sExecuteNode);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                executeNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                            } else {
                                executeNode.execute();
                            }
                        } //if (!StringUtils.IsEmptyString(sExecuteNode))
                    } // if (iIndex > 10...
                    return true;
                }
                if (strItem.toLowerCase().startsWith("refresh")) {
                    Refresh(true, null);
                }
                //Cualquier valor no vacío cuenta como acción hecha
                bResult = true;
            }
        } //for (String strItem : array)
        return bResult;
    }

    /**
     * Hacer el refresco de datos, nodos o sincronizar aplicación
     */
    private void doAfterOnResume() {
        // On return: exits if the app is closing, registers this screen, reclaims the scanner if
        // enabled, applies an orientation change deferred during the pause, and, after a child
        // editor closed, runs the selected property's postonchange or, when that did nothing, its
        // onchange refresh.
        final xoneApp appData = xoneApp.get();
        try {
            //Corregir la resolución base en función de la orientación
            changeBaseResolution(getResources().getConfiguration().orientation);
            //Si hay que salir del aplicativo se sale del editview
            if (appData.isExitApp()) {
                finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
                return;
            }
            //Actualizar el último editview
            if (!bIsPanel)
                appData.setLastEditView(this);
            //Actualizar el current activity
            appData.setCurrentActivity(this);
            //Si se requiere activar la deteccción de lectura honeywell se debe hacer esto
            HoneywellScannerManager.reclaimIfNeeded(this, appData.isHoneywellScannerEnabled());
            //Se revisa si hay que actualizar el layout
            if (oldConfig.orientation != pausedConfig.orientation) {
                // The deferred change is applied and the onchange handling is skipped for this
                // resume.
                applyConfigurationChanges(pausedConfig);
                return;
            }

            if (isOtherEditViewOpen()) {
                // Cleared first so the handling runs once per return from a child editor.
                setIsOtherEditViewOpen(false);
                //Propiedad
                final String prop = getPropSelected();
                if (TextUtils.isEmpty(prop)) {
                    return;
                }

                final IXoneObject dataObject = getDataObject();

                if (dataObject == null) {
                    throw new NullPointerException("Error in doAfterOnResume(), data object is null");
                }

                //Se revisa si hay post on change
                final String postOnChange = dataObject.FieldPropertyValue(prop, "postonchange");
                // onchange is considered only when postonchange is empty or has no non-empty item.
                if (!doPostOnChange(postOnChange)) {
                    final String onChange = dataObject.FieldPropertyValue(prop, "onchange");
                    //Ver si hay que hacer un refresh
                    if (!TextUtils.isEmpty(onChange)) {
                        //Se hace un refresh
                        if (onChange.toLowerCase().startsWith("refresh"))
                            Refresh(true, null);
                    }
                } //if (!doPostOnChange(postOnChange))
            } //if (isOtherEditViewOpen())
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Sends a refresh request for the parent view 100 ms later, with arg1 REFRESH_VIEW and arg2 9.
     */
    private void refreshParentView() {
        final int nBgTask = 9;
        Message refreshMessage;
        refreshMessage = handler.obtainMessage();
        refreshMessage.arg1 = Utils.REFRESH_VIEW;
        refreshMessage.arg2 = nBgTask;
        handler.sendMessageDelayed(refreshMessage, 100);
    }

    /**
     * Limpia el contenido de los frames que se hubiesen podido cachear.
     *
     * @param sCollection :   Collection a la que pertenece la propiedad con cache
     * @throws IOException Si no se puede borrar algún archivo en el directorio
     */
    private void cleanFrameCache(String sCollection) throws IOException {
        // Deletes each entry of the collection's frame cache directory; a missing or unlistable
        // directory is ignored, and an entry that cannot be deleted is only logged.
        final String sTmpDirectory = FileUtils.getFrameCacheFileName(getApp().getExecutionPath(), sCollection, "");
        final File vTmpDirectory = new File(sTmpDirectory);

        if (!vTmpDirectory.exists()) {
            return;
        }

        final String[] arrFileList = vTmpDirectory.list();

        if (arrFileList == null) {
            return;
        }

        for (String sCurrentFile : arrFileList) {
            File vCurrentFile = new File(vTmpDirectory, sCurrentFile);

            if (!vCurrentFile.exists()) {
                continue;
            }

            if (!vCurrentFile.delete()) {
                Utils.DebugLog("XoneAndroidFramework", "Cannot delete file " + vCurrentFile.getAbsolutePath());
            }
        }
    }

    /**
     * When a different tab is about to be selected, the old tab's onlostfocus node is queued; the
     * new tab becomes selected in every case, even when it equals the old one.
     */
    public void doLostTabFocus() {
        if (getTabSelected() != null && getTabNewSelected() != null
                && !getTabSelected().equals(getTabNewSelected())) {
            String strOnLostFocus = getTabSelected().getOnLostFocus();

            if (!TextUtils.isEmpty(strOnLostFocus)) {
                ExecuteNodeAsyncTask executeNode = new ExecuteNodeAsyncTask(this, getDataObject(), handler, strOnLostFocus);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    executeNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    executeNode.execute();
                }
            }
        }

        setTabSelected(getTabNewSelected());
    }

    /**
     * Queues the selected tab's onfocus node if it has one.
     */
    private void doGotTabFocus() {
        if (getTabSelected() != null) {
            String strOnFocus = getTabSelected().getOnFocus();

            if (!TextUtils.isEmpty(strOnFocus)) {
                ExecuteNodeAsyncTask executeNode = new ExecuteNodeAsyncTask(this, getDataObject(), handler, strOnFocus);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    executeNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    executeNode.execute();
                }
            }
        }
    }

    /**
     * Crear el tab de grupos
     *
     * @throws Exception Si sucede algún error buscando el valor del group, name, onlostfocus y onfocus
     */
    private void createTabsBar() throws Exception {
        // Rebuilds the classic header strip: one EditTabHeaderItem per group that is neither fixed
        // nor drawer, in layout order, hidden groups included since refreshOldTabs sets visibility
        // later. lstTabTags is rebuilt in the same order. Tab width defaults to 33% of the screen
        // width; notab hides the strip and zeroes nTabHeight; group-theme material adds material
        // tabs.
        IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            return;
        }

        final IXoneCollection dataCollection = dataObject.getOwnerCollection();
        final String sNoTabProp = dataCollection.CollPropertyValue("notab");
        final boolean bNoTab = StringUtils.ParseBoolValue(sNoTabProp, false);
        final HorizontalScrollView vTmpOldTabsContainer = getOldTabsContainer();
        final LinearLayout vTmpOldTabsLayout = (LinearLayout) findView(R.id.tabs_container);

        vTmpOldTabsLayout.removeAllViews();
        // nTabHeight comes from tab-height before any header is added.
        refreshTabsHeight(dataCollection, vTmpOldTabsLayout, vTmpOldTabsContainer);

        //Recorrer el object con el orden
        final List<String> arrOrderKeyList = _XoneViewLayout.getRootLayout().getOrderedKeys();
        lstTabTags = new ArrayList<>();

        for (int iIndexOrder = 0; iIndexOrder < arrOrderKeyList.size(); iIndexOrder++) {
            final String groupID = arrOrderKeyList.get(iIndexOrder);

            // The same filter is used by createGroups, so header index and tab group index stay
            // aligned.
            if (!lstFixedGroupIds.contains(groupID) && !lstDrawerGroupIds.contains(groupID)) {
                // Si no es fijo ni drawer se agrega a la lista de tabs
                final String sTabName = dataCollection.GroupPropertyValue(groupID, "name");
                final String strOnLostFocus = dataCollection.GroupPropertyValue(groupID, "onlostfocus");
                final String strOnFocus = dataCollection.GroupPropertyValue(groupID, "onfocus");
                // Add the values to the array
                final TabTagData tabTagData = new TabTagData(strOnFocus, strOnLostFocus);
                lstTabTags.add(tabTagData);

                final EditTabHeaderItem tabItem = new EditTabHeaderItem(this);
                // The header's tag becomes the bare group id, which other methods match against.
                tabItem.Refresh(dataObject, groupID, sTabName, iIndexOrder, strOnLostFocus, strOnFocus);

                // El ancho por defecto del tab es en %
                final String sTabWidth = SafeGroupPropertyValue(dataCollection, groupID, "tab-width", "33%");
                int nWidth = Utils.getDimensionFromString(this, sTabWidth, getMaxScreenWidth());
                final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        Utils.getZoom(nWidth, nZoomX),
                        ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.setMargins(0, 0, 0, 0);

                layoutParams.gravity = Gravity.TOP;

                vTmpOldTabsLayout.addView(tabItem, layoutParams);
                applyTabHeaderBackground(tabItem, false);

                // notab hides both the header layout and its scroller, and the material tabs are
                // then not created.
                if (bNoTab) {
                    vTmpOldTabsLayout.setVisibility(View.GONE);
                }

                //Obtener el padre (HorizontalScroll) a ver si hay que
                //ocultarlo o no
                View vHorizontalScroll = null;
                if (vTmpOldTabsLayout.getParent() != null)
                    vHorizontalScroll = (View) vTmpOldTabsLayout.getParent();

                if (vHorizontalScroll != null) {
                    if (bNoTab) {
                        //Se oculta
                        vHorizontalScroll.setVisibility(View.GONE);
                        // Zero height tells refreshes that the hidden strip takes no space.
                        nTabHeight = 0; //Se fija la altura a 0, se oculta el control
                    } else {
                        //Lo visible por defecto
                        vHorizontalScroll.setVisibility(View.VISIBLE);
                    }
                }
            }
        } //for (int iIndexOrder = 0; iIndexOrder < arrOrderKeyList.size(); iIndexOrder++)

        // Create the material tabs (if the property configured is 'material')
        if (!bNoTab) {
            final String sGroupTheme = dataCollection.CollPropertyValue("group-theme");
            if (!TextUtils.isEmpty(sGroupTheme) && sGroupTheme.compareTo("material") == 0) {
                createMaterialTabs(dataCollection);
            } //if (!TextUtils.isEmpty(sGroupTheme) && sGroupTheme.compareTo("material") == 0)
        } //if (!bNoTab)
    } //createTabsBar

    /**
     * Builds the group pager. lstTabGroups lists groups that are neither fixed nor drawer; the
     * adapter receives only the visible ones, so position 0 is the first visible group. When no
     * tab is selected, the header of the first visible group is selected. The adapter is detached
     * before group-swipe changes, then the new adapter and the page limit are set.
     */
    private void createGroups() throws Exception {
        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            return;
        }

        EditTabHeaderItem tabSelected;

        tabSelected = getTabSelected();

        // Crear los grupos
        final LinearLayout vOldTabsLayout = (LinearLayout) findView(R.id.tabs_container);

        vGroupViewPager = getGroupViewPager();
        vGroupViewPager.removeAllViews();
        //Borrar todo lo existente
        final XoneDataLayout dataLayout = getXoneViewLayout().getRootLayout();
        final ArrayList<String> lstVisibledGroups = new ArrayList<>();
        final List<String> arrOrderKeyList = dataLayout.getOrderedKeys();

        //empezamos a iterar el layout para obtener las vistas.
        lstTabGroups = EditGroupViewPager.getNormalGroups(lstFixedGroupIds, lstDrawerGroupIds, arrOrderKeyList);
        // One entry per tab group, indexed like lstTabGroups.
        bTabGroupsVisibility = new boolean[lstTabGroups.size()];
        //Se añaden solo los grupos no fijos que sean visibles, de manera que la posición 0
        //sea la primera tab visible.
        //La variable bTabGroupVisibility también estará actualizada con los tabs que no son fijos
        for (int iIndexOrder = 0; iIndexOrder < lstTabGroups.size(); iIndexOrder++) {
            bTabGroupsVisibility[iIndexOrder] = isGroupVisible(lstTabGroups.get(iIndexOrder));
            if (bTabGroupsVisibility[iIndexOrder]) {
                //Añadimos el grupo al array
                lstVisibledGroups.add(lstTabGroups.get(iIndexOrder));
            }
            //Se selecciona el primer tab visible
            if (tabSelected == null && bTabGroupsVisibility[iIndexOrder]) {
                // Header index and group index agree because createTabsBar adds headers with the
                // same filter and order.
                tabSelected = (EditTabHeaderItem) vOldTabsLayout.getChildAt(iIndexOrder);
                setTabSelected(tabSelected);
            }
        } //for (int iIndexOrder = 0; iIndexOrder < lstTabGroups.size(); iIndexOrder++)

        //Cacheo de los grupos cuando se cambia de tab
        bCacheGroups = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("cache-groups"), false);

        // Set the adapter
        vGroupAdapter = new EditGroupAdapter(handler, dataObject, getXoneViewLayout().getRootLayout(),
                lstVisibledGroups, bCacheGroups, getMaxScreenWidth(), getMaxScreenHeight(),
                nZoomX, nZoomY);
        // group-swipe defaults to true; only EditGroupViewPager supports switching it.
        if (vGroupViewPager instanceof EditGroupViewPager) {
            //Set group swipe from the property value
            vGroupViewPager.setAdapter(null);
            ((EditGroupViewPager) vGroupViewPager).setGroupSwipe(
                    StringUtils.ParseBoolValue(
                            dataCollection.CollPropertyValue("group-swipe"), true));
        }
        vGroupViewPager.setAdapter(vGroupAdapter);
        //Actualizar el número de offscreenPageLimit (10 por defecto)
        int nPageLimitOff = NumberUtils.SafeToInt(
                dataObject.getOwnerCollection().CollPropertyValue("page-limit-off"), DEFAULT_OFFSCREEN_PAGE_LIMIT);
        // page-limit-off overrides the default of 10 kept pages.
        vGroupViewPager.setOffscreenPageLimit(nPageLimitOff);
        vGroupViewPager.setBackgroundColor(0);
        vGroupViewPager.setOnPageChangeListener(this);
    }

    private ViewPager getGroupViewPager() {
        if (vGroupViewPager == null) {
            vGroupViewPager = (ViewPager) findView(R.id.tabcontent);
        }

        return vGroupViewPager;
    }

    /**
     * Inflates the material TabLayout stub on first use and links it to the group pager. tab-mode
     * must be fixed or scrollable, defaulting to fixed. The indicator takes the first colour of
     * the company colour list, green if unparsable; nTabHeight becomes 48dp and the classic strip
     * is hidden.
     */
    private void createMaterialTabs(final IXoneCollection dataCollection) {
        final View tabLayout = findView(R.id.tab_layout);
        final TabLayout realTabsLayout;

        if (tabLayout instanceof ViewStub) {
            // If it's a viewstub (not inflated yet), inflate it
            realTabsLayout = (TabLayout) ((ViewStub) tabLayout).inflate();
        } else {
            realTabsLayout = (TabLayout) tabLayout;
        }

        // setupWithViewPager makes the tabs follow the pager adapter's pages.
        realTabsLayout.setupWithViewPager(getGroupViewPager());
        realTabsLayout.addOnTabSelectedListener(this);

        final String selectedMode = SafeCollPropertyValue(dataCollection, "tab-mode", "fixed");
        realTabsLayout.setTabMode(resolveTabMode(selectedMode));
        //Cambiar el color del indicador de la tab seleccionada
        final xoneApp app = xoneApp.get();
        final String strCompanyColor = app.getStringCompanyColor();

        if (!TextUtils.isEmpty(strCompanyColor)) {
            // The company colour is a comma-separated list; only its first entry is used.
            final String arrColors[] = strCompanyColor.split(",");

            if (arrColors.length > 0) {
                realTabsLayout.setSelectedTabIndicatorColor(StringUtils.SafeToColor(arrColors[0], Color.GREEN));
            }
        }

        // Set a new height and hide the old tabs container
        nTabHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, getResources().getDisplayMetrics());
        // The 48dp height is converted by screen density, for example 96 pixels at density 2.0.
        getOldTabsContainer().setVisibility(View.GONE);
    }

    /**
     * Applies tab-height, 50 by default and resolved against the screen height, to both the header
     * layout and its scroller, creating MATCH_PARENT-wide params when a view has none.
     */
    private void refreshTabsHeight(final IXoneCollection dataCollection,
                                   final LinearLayout vOldTabsLayout,
                                   final HorizontalScrollView vHorizontalScrollView) {
        String sOriginalHeight;
        sOriginalHeight = SafeCollPropertyValue(dataCollection, "tab-height", "50");
        // Obtener la altura (si no existe será 50 por defecto)
        nTabHeight = Utils.getDimensionFromString(this, sOriginalHeight, getMaxScreenHeight());

        // Se actualiza la altura del control... le ponemos por defecto un layoutParams si no tiene
        ViewGroup.LayoutParams layoutParams = vOldTabsLayout.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nTabHeight);
        } else {
            layoutParams.height = nTabHeight;
        } //if (layoutParams == null)
        vOldTabsLayout.setLayoutParams(layoutParams);

        ViewGroup.LayoutParams horizColScrollLayoutParams = vHorizontalScrollView.getLayoutParams();
        if (horizColScrollLayoutParams == null) {
            horizColScrollLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, nTabHeight);
        } else {
            horizColScrollLayoutParams.height = nTabHeight;
        } //if (horizColScrollLayoutParams == null)
        vHorizontalScrollView.setLayoutParams(horizColScrollLayoutParams);
    }

    /**
     * Any value besides fixed and scrollable throws, which surfaces as a build error.
     */
    private int resolveTabMode(final String tabMode) {
        switch (tabMode) {
            case "fixed":
                return TabLayout.MODE_FIXED;
            case "scrollable":
                return TabLayout.MODE_SCROLLABLE;
            default:
                throw new IllegalArgumentException("Invalid tab mode");
        }
    }

    /**
     * Walks the pager's current children: group views clean their inner pager directly, and a
     * FrameLayout only when its first child is an EditContentPager. The flag is true on tab
     * changes and false on stop and configuration changes.
     */
    private void stopWebViews(final boolean bStopWebView) throws Exception {
        final ViewPager groupContent = getGroupViewPager();

        if (groupContent == null) {
            return;
        }

        // Recorrer todos los grupos
        for (int j = 0; j < groupContent.getChildCount(); j++) {

            // accedemos a la vista EditGroupView correspondiente
            final View groupView = groupContent.getChildAt(j);

            if (groupView == null) {
                continue;
            }

            if (groupView instanceof EditGroupView) {
                ((EditGroupView) groupView).getPagesView().cleanWebViews(bStopWebView);
            } else if (groupView instanceof FrameLayout) {
                final EditContentPager editContentPager;
                final View textImageView;

                textImageView = ((FrameLayout) groupView).getChildAt(0);

                // Other frame children are skipped.
                if (!(textImageView instanceof EditContentPager)) {
                    continue;
                }

                editContentPager = (EditContentPager) textImageView;
                editContentPager.cleanWebViews(bStopWebView);
            }
        }
    }

    /**
     * Tomar la propiedad para saber si esta visible o hidden.
     *
     * @param tabID : identificador del tab
     * @return Es visible el grupo
     */
    private boolean isGroupVisible(final String tabID) throws InterruptedException {
        // Visibility comes from the group's node in the current layout.
        final XoneViewLayoutV2 dataLayout = getDataLayout();
        final XoneDataLayout rootLayout = dataLayout.getRootLayout().get(tabID);

        return !rootLayout.isHidden();
    }

    private boolean isGroupHidden(final String tabID) throws InterruptedException {
        final XoneViewLayoutV2 dataLayout = getDataLayout();
        final XoneDataLayout rootLayout = dataLayout.getRootLayout().get(tabID);

        return rootLayout.isHidden();
    }

    /**
     * RoundRectShape takes corner radii as pairs for top-left, top-right, bottom-right and
     * bottom-left, so top strips round the top corners and bottom strips the bottom ones. Selected
     * headers use enabled colours and no shadow; others use disabled colours and a one-pixel black
     * shadow. View changes run on the UI thread.
     */
    @SuppressWarnings("deprecation")
    private void applyTabHeaderBackground(final EditTabHeaderItem experimental_tvActive, final boolean bSelected) {
        //Si es tab activo y no activo
        final RoundRectShape corners;

        if (experimental_tvActive == null) {
            return;
        }

        if (TextUtils.equals(sTabOrientation, "bottom")) {
            corners = new RoundRectShape(new float[]{0f, 0f, 0f, 0f, 8f, 8f, 8f, 8f}, null, null);
        } else {
            corners = new RoundRectShape(new float[]{8f, 8f, 8f, 8f, 0f, 0f, 0f, 0f}, null, null);
        }

        final ShapeDrawableBorder shapeDrawable;
        final int nRadioShadow;
        final int nShadowColor;
        final int foreColor;
        final int backColor;

        if (bSelected) {
            foreColor = experimental_tvActive.getForecolorEnabled();
            backColor = experimental_tvActive.getBackgroundColorEnabled();
            nRadioShadow = 0;
            nShadowColor = backColor;
        } else {
            foreColor = experimental_tvActive.getForecolorDisable();
            backColor = experimental_tvActive.getBackgroundColorDisable();
            nRadioShadow = 1;
            nShadowColor = Color.BLACK;
        }
        shapeDrawable = new ShapeDrawableBorder(corners, foreColor, backColor, 0, 1, 1, 1);

        shapeDrawable.setPadding(0, 0, 0, 0);

        if (Utils.isUiThread()) {
            experimental_tvActive.setShadowLayer(nRadioShadow, nRadioShadow, nRadioShadow, nShadowColor);
            experimental_tvActive.setBackgroundDrawable(shapeDrawable);
            experimental_tvActive.setTextColor(foreColor);
        } else {
            runOnUiThread(new SetTabBackgroundRunnable(experimental_tvActive, shapeDrawable, nRadioShadow, nShadowColor, foreColor));
        }
    }

    /**
     * Refrescar los tabs del container: nombre, visibilidad, tab seleccionado y fondo.
     *
     * @throws Exception Si sucede algún error mirando los grupos y refrescando el tab
     */
    private void refreshOldTabs() throws Exception {
        // Refreshes each header from its group's name and focus nodes and hides headers of hidden
        // groups. If the selected header becomes hidden, the last visible header before it is
        // selected, or, if none, the next visible one. Example: A, B, C with B selected and B
        // hidden selects A; with A selected and hidden, B is selected. Backgrounds compare with
        // the selection from before the loop.
        final EditTabHeaderItem oldSelectedTab;
        final LinearLayout tabOldContainer;
        int nShowTab = 0;
        EditTabHeaderItem vTmpTab;
        EditTabHeaderItem vLastShowTabs = null;
        String vTmpTabGroup;
        int nCount;

        oldSelectedTab = getTabSelected();
        tabOldContainer = (LinearLayout) findView(R.id.tabs_container);
        //Obtener las tabs a actualizar
        nCount = tabOldContainer.getChildCount();

        for (int iIndexTab = 0; iIndexTab < nCount; iIndexTab++) {
            vTmpTab = (EditTabHeaderItem) tabOldContainer.getChildAt(iIndexTab);
            vTmpTabGroup = (String) vTmpTab.getTag();

            final String sTabName = dataCollection.GroupPropertyValue(vTmpTabGroup, "name");
            final String strOnLostFocus = dataCollection.GroupPropertyValue(vTmpTabGroup, "onlostfocus");
            final String strOnFocus = dataCollection.GroupPropertyValue(vTmpTabGroup, "onfocus");
            vTmpTab.Refresh(getDataObject(), vTmpTabGroup, sTabName, iIndexTab, strOnLostFocus, strOnFocus);

            // Hidden headers get GONE and skip the background step.
            if (isGroupHidden(vTmpTabGroup)) {
                //Se comprueba si el que hay que ocultar es el tab actual, en cuyo caso, hay que
                //coger el último tab que se vio o, si no hay, el siguiente visible
                if (getTabSelected() != null
                        && getTabSelected() == vTmpTab) {
                    if (vLastShowTabs != null) {
                        //Hay un tab visible anterior, se selecciona
                        setTabSelected(vLastShowTabs);
                    } else {
                        //Se seleccionará el siguiente tab visible
                        nShowTab = 1;
                    }
                }
                vTmpTab.setVisibility(View.GONE);
                continue;
            }

            // A pending reselection takes the first visible header after the hidden selected one.
            if (nShowTab != 0) {
                //Tab seleccionado ahora el primero que se muestre
                setTabSelected(vTmpTab);
                nShowTab = 0;
            } else {
                vLastShowTabs = vTmpTab;
            }

            vTmpTab.setVisibility(View.VISIBLE);

            if (oldSelectedTab == null) { //Esto quiere decir que no hay ninguno
                continue;
            }

            if (!vTmpTabGroup.equals(oldSelectedTab.getTag())) {
                applyTabHeaderBackground(vTmpTab, false);
            } else {
                applyTabHeaderBackground(vTmpTab, true);
            }
        }
    }

    private void showTabContent() throws Exception {
        showTabContent(false, null, -1, null, -1);
    }

    /**
     * Runs the onrefresh node on its own thread; true tells doRefreshInternal to skip the normal
     * refresh. An error returns false, so the normal refresh runs instead.
     */
    private boolean doCustomRefreshNode() {
        if (getOnRefreshNode() == null)
            return false;

        try {
            // Try to execute a custom onrefresh node (if exists)
            final IXoneObject dataObject = getDataObject();

            if (dataObject == null) {
                throw new NullPointerException("Error in doCustomRefreshNode(), data object is null");
            }

            EditViewExecuteNode.getThread(this, dataObject, handler, "onrefresh", 0, true, null, null).start();
            return true;
        } catch (Exception e) {
            handleError(e);
            return false;
        }
    }

    /**
     * Refrescar por los identificadores del grupo
     *
     * @param arrAffectedGroups  Array con lo identificadores de los grupos
     * @param sRefreshProperties Propiedades que refrescar
     * @throws Exception Si sucede algún error al analizar los grupos a refrescar
     */
    private void refreshByLayoutItem(final ArrayList<String> arrAffectedGroups,
                                     final HashSet<String> sRefreshProperties) throws Exception {
        // Refreshes each affected group's page when it is built; pages outside the kept range are
        // logged and skipped. Pages get the screen minus the fixed totals and the tab height.
        final ViewPager groupContent = getGroupViewPager();

        if (groupContent == null) {
            return;
        }

        // Without an adapter no page exists yet.
        if (groupContent.getAdapter() == null) {
            return;
        }

        for (String currentGroup : arrAffectedGroups) {
            final String sTabTag = Utils.getTagFormat("##GROUP##",currentGroup);

            if (TextUtils.isEmpty(sTabTag)) {
                // Si no tiene tag ignorar el nodo
                Utils.DebugLog("XoneAndroidFramework", "Error refreshByLayoutItem(), view tag is null");
                continue;
            }

            // Mirar si existe la vista
            final EditGroupView vTmpGroup = (EditGroupView) groupContent.findViewWithTag(sTabTag);

            if (vTmpGroup == null) {
                Utils.DebugLog("XoneAndroidFramework", "Error refreshByLayoutItem(), cannot find item with tag "
                        + sTabTag + " on view hierarchy");
                continue;
            }

            // Refrescar la vista
            vTmpGroup.refreshContentView(EditViewHyper.this,
                    _XoneViewLayout.getRootLayout().get(currentGroup),
                    (getMaxScreenWidth() - nFixedGroupWidth),
                    (getMaxScreenHeight() - nFixedGroupHeight - nTabHeight),
                    bRefreshChildren, sRefreshProperties, nZoomX, nZoomY);
        }
    }

    /**
     * Maps each property to its group through the layout cache, skipping unknown properties, and
     * collects each group once; example: a and b both in group g1 give one refresh of g1 with both
     * properties. An empty group id throws.
     */
    private void refreshByProps(XoneDataLayout dataLayout,
                                final HashSet<String> sRefreshProperties) throws Exception {
        // 1. Adquirir los identificadores de los grupos a refrescar
        final ArrayList<String> arrAffectedGroups = new ArrayList<>();

        for (final String propName : sRefreshProperties) {

            // The cached search avoids walking the layout tree again for repeated properties.
            final XoneDataLayout layout = XoneViewLayoutV2.findLayoutWithCache(dataLayout, propName);

            if (layout == null) {
                continue;
            }

            final String sGroupID = String.valueOf(layout.getPropData().getGroup());

            if (TextUtils.isEmpty(sGroupID)) {
                throw new IllegalArgumentException("Empty group id");
            }

            if (!arrAffectedGroups.contains(sGroupID)) {
                arrAffectedGroups.add(sGroupID);
            }
        }

        if (arrAffectedGroups.size() > 0) {
            refreshByLayoutItem(arrAffectedGroups, sRefreshProperties);
        }
    }

    /**
     * Actualizar el contenido del grupo
     *
     * @param editItem Origen del elemento
     * @param prop     Propiedad a actualizar
     * @return Si se ha encontrado la propiedad o no
     */
    private boolean refreshNormalItem(@Nullable View editItem, final String prop) throws Exception {
        // Only a view implementing IViewAssignable counts as found; a view with the tag but
        // another type returns false.
        if (editItem == null) {
            return false;
        }

        final View viewProp = editItem.findViewWithTag(prop);

        // Existe el control
        if (viewProp instanceof IViewAssignable) {
            ((IViewAssignable) viewProp).refreshValue(getDataObject(), prop);
            return true;
        }

        return false;
    }

    /**
     * Do the action corresponding to onback
     *
     * @return true (custom action or no data object) / false (default action)
     */
    private boolean doOnBack() {

        // true means back was consumed: with no data object nothing happens, and with an onback
        // node the focused value is written first and the node queued afterwards. false, with no
        // node, lets onBackPressed do the default.
        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            return true;
        }

        // The node is looked up on the data object.
        final IXmlNode onBackNode = dataObject.GetNode("onback");

        if (onBackNode == null) {
            return false;
        }

        final UpdateFieldAsyncTask updateValue = new UpdateFieldAsyncTask(new UpdateFieldAsyncTask.Callback() {
            @Override
            public void update() throws Exception {
                updateLastFocusedViewWithException();
            }

            @Override
            public void onSuccessfulUpdate() {
                // Execute the node
                final ExecuteNodeAsyncTask executeNode = new ExecuteNodeAsyncTask(EditViewHyper.this,
                        getDataObject(), handler, "onback");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    executeNode.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    executeNode.execute();
                }
            }

            @Override
            public void onError(Exception e) {
                handleError(e);
            }
        });

        // The result is true even before the update and node have finished.
        updateValue.run();

        return true;
    }

    /**
     * Clear all errors created previously
     */
    private void clearAppDataError() {
        // Clears the stored app error; failures are only printed.
        try {
            final IXoneApp appData = getApp().appData();
            if (appData == null) {
                return;
            }
            final IXoneError error = appData.getError();
            if (error != null) {
                error.Clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the error thrown from the onOptionsMenuClosed method.
     *
     * @param appData Aplicación con el error
     * @param e       Excepción producida
     */
    private void handleOnOptionsMenuClosedErrors(@Nullable final IXoneApp appData, @NonNull final Throwable e) {
        // Interprets the stored app error after a save-and-quit failure with the same exit,
        // app-exit and login macros as HandleErrors; other descriptions show the error message.
        // The stored error is cleared afterwards; with no stored error the exception itself is
        // shown; with no app data it is only printed.
        if (appData == null) {
            e.printStackTrace();
            return;
        }

        // The stored error is checked before the thrown exception.
        if (appData.getError() != null) {
            final String sErrDesc = appData.getError().getDescription();
            if (!StringUtils.IsEmptyString(sErrDesc)) {
                if (sErrDesc.contains("##EXIT##")) {
                    clearAppDataError();
                    finishEditViewActivity(getResultCode());
                } else if (sErrDesc.contains("##EXITAPP##")) {
                    clearAppDataError();
                    if (sErrDesc.contains("##STARTREPLICA##")) {
                        startReplicator();
                    }
                    getApp().setExitApp(true);
                    finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_EXITAPP);
                } else if (sErrDesc.contains("##LOGIN_START##")) {
                    clearAppDataError();
                    final IXoneObject dataObject = getDataObject();
                    MacroTools.handleLoginStartMacro(dataObject, sErrDesc, this);
                } else {
                    ErrorsJobs.ErrorMessage(handler, "", null, appData);
                }
            }
            appData.getError().Clear();
        } else {
            ErrorsJobs.ErrorMessage(handler, "", e, appData);
        }
    }

    /**
     * The sequence flags are ORed, for example EXECUTENODE_SAVE_BEFORE with
     * EXECUTENODE_QUIT_EDITVIEW_BEFORE, and passed to EditViewExecuteNode with the ext-execute
     * node. A request while the previous thread is alive is dropped.
     */
    public void doExtExecute(final int nExecuteNodeSequence) {
        if (!StringUtils.IsEmptyString("ext-execute")) {
            if (doExtExecuteThread != null && doExtExecuteThread.isAlive())
                return;

            final IXoneObject dataObject = getDataObject();

            if (dataObject == null) {
                throw new NullPointerException("Error in doExtExecute(), data object is null");
            }

            doExtExecuteThread = EditViewExecuteNode.getThread(this, dataObject, handler, "ext-execute", nExecuteNodeSequence, false, null, null);
            doExtExecuteThread.start();
        }
    }

    //Pregunta al usuario si se quiere salvar el objeto dirty
    private void checkDirtyObject() {
        // Yes saves and quits through ext-execute; No quits with the current result code.
        // Dismissing the dialog with back leaves the screen open.
        AlertDialog.Builder ad = UiUtils.getNewThemedAlertDialogBuilder(this);

        ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                //Se ejecuta ext-execute
                doExtExecute(EditViewExecuteNode.EXECUTENODE_SAVE_BEFORE
                        | EditViewExecuteNode.EXECUTENODE_QUIT_EDITVIEW_BEFORE);
            }
        });
        ad.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                //No se ejecuta el nodo... se sale del objeto
                finishEditViewActivity(getResultCode());
            }
        });
        //Se prepara el dialogo
        ad.setMessage(R.string.save_change_message);
        ad.setTitle(R.string.save_change_title);
        //Se muestra el dialogo
        ad.create().show();
    }

    /**
     * Open a new editview that will edit a nested object
     *
     * @param newDataObject item
     * @param nView         modo de apertura
     */
    private void doLaunchCustomObject(IXoneObject newDataObject, final IXoneCollection dataObjectCollection, final int nView) {
        // Builds the intent for the object's editor with collection name, save-and-quit and index.
        // An object outside its collection is pushed on the app stack under its hashCode; an
        // object whose collection has an owner object is pushed under a random parentID with
        // pushobject set, which beginEditViewCreation reads and drops. nView 1 opens without a
        // result; any other value waits for ACTIVITY_EDIT_ITEM.
        Intent objectIntent = getTargetEditView(dataObjectCollection);
        int iColIndex;
        objectIntent.putExtra("collname", dataObjectCollection.getName());
        objectIntent.putExtra("saveandquit", true);
        //Obtenemos el indice del objeto
        iColIndex = newDataObject.getOwnerCollection().ObjectIndex(newDataObject);
        objectIntent.putExtra("index", iColIndex);
        // Index -1 means the child screen cannot find the object by index, so it needs the orphan
        // hash.
        if (iColIndex == -1) {
            // El objeto no está en la collection, añadirlo a la stack de objetos
            int nCode = newDataObject.hashCode();
            objectIntent.putExtra(INTENT_EXTRA_ORPHAN_OBJECT_HASH_CODE, nCode);
            xoneApp.get().pushObject(newDataObject, nCode);
        }

        // Si tiene padre crear parentID
        if (newDataObject.getOwnerCollection().getOwnerObject() != null) {
            // A pushed object is looked up by parentID on the child screen instead of by
            // collection and index.
            objectIntent.putExtra("pushobject", true);
            Integer parentID = getApp().getRandomNumberGenerator().nextInt();
            objectIntent.putExtra("parentID", parentID);

            // Añadir el objeto a la pila de objetos
            getApp().pushObject(newDataObject, parentID);
        }

        // Without a result the return is still seen in doAfterOnResume through the open-editor
        // flag.
        if (nView == 1) {
            startActivity(objectIntent);
        } else if (nView == 2) {
            startActivityForResult(objectIntent, Utils.ACTIVITY_EDIT_ITEM);
        } else {
            // Por defecto se hace un startActivityForResult
            startActivityForResult(objectIntent, Utils.ACTIVITY_EDIT_ITEM);
        }

        // Set for every mode so doAfterOnResume handles the selected property's change handlers on
        // return.
        setIsOtherEditViewOpen(true);
    } //doLaunchCustomObject

    /**
     * Indica si se ha abierto otro editview desde este
     *
     * @param value true si hay otro editview abierto
     */
    public void setIsOtherEditViewOpen(boolean value) {
        bIsOtherEditViewOpen = value;
    }

    public boolean isOtherEditViewOpen() {
        return bIsOtherEditViewOpen;
    }

    /**
     * Se cargan los datos de las acciones del nodo maintenance
     */
    private void initAllMaintenanceData() {
        // Only action children are read, skipping the one named replica; actions
        // getMaintenanceData cannot build are skipped.
        lstMaintenanceData.clear();
        final IXmlNode node = dataCollection.GetNode("maintenance");

        if (node == null) {
            return;
        }

        final IXmlNodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.count(); i++) {
            final IXmlNode currentItem = nodeList.get(i);

            if (!TextUtils.equals("action", currentItem.getName())) {
                continue;
            }

            // Ignore the replicator action
            if (TextUtils.equals("replica", XmlUtils.GetNodeAttr(currentItem, "name"))) {
                continue;
            }

            // The app builds the job data from the action node and the collection.
            final MaintenanceData data = xoneApp.get().getMaintenanceData(currentItem, dataCollection);

            if (data != null) {
                lstMaintenanceData.add(data);
            }
        }
    }

    private void runMaintenanceTasks() {
        // scheduleNew replaces the job of the same tag, so the tags are listed anew.
        lstJobTags.clear();
        // Schedule all the tasks
        for (MaintenanceData currentData : lstMaintenanceData) {
            lstJobTags.add(MaintenanceJob.scheduleNew(currentData));
        }
    }

    /**
     * Returns the base class handler, since getHandler here returns this class's own handler
     * field.
     */
    public Handler getSuperHandler() {
        return super.getHandler();
    }

    /**
     * Gives the main entry its one-off click listener back for when the user returns.
     */
    private void resetMainEntryOnOneOffClickListener() {
        final mainEntry mainEntryInstance = getApp().getMainEntry();
        if (mainEntryInstance == null)
            return;
        mainEntryInstance.resetOnOneOffClickListener();
    }

    /**
     * Recupera el estado guardado del editview
     *
     * @return true si se ha obtenido el objeto del estado guardado
     */
    private boolean loadSavedState(Bundle savedInstanceState) {
        // Restores scroll, group, selected property and photo path before checking collname, so
        // they are restored even when the method returns false. It returns true only when the
        // collection is found and a non-negative index yields the object.
        if (savedInstanceState == null)
            return false;

        //Obtenemos la appData.
        final IXoneApp appData = getAppData();
        if (appData == null) {
            return false;
        }

        //Obtenemos el grupo seleccionado
        _scrollXSelected = savedInstanceState.getInt("scrollX");
        _scrollYSelected = savedInstanceState.getInt("scrollY");
        _lastGroupSelected = savedInstanceState.getString("group");
        // A missing index key reads as 0, but collname is then missing too, since both are saved
        // together.
        int iIndex = savedInstanceState.getInt("index");
        setPropSelected(savedInstanceState.getString("propselected"));
        setPhotoPath((File) savedInstanceState.getSerializable("photopath"));
        final String sCollName = savedInstanceState.getString("collname");
        if (sCollName == null) {
            return false;
        }

        try {
            //Obtenemos la collection de trabajo.
            dataCollection = appData.GetCollection(sCollName);
            //Obtenemos el dataObject.
            if (iIndex >= 0)
                setDataObject(dataCollection.get(iIndex));
            else
                //No hay index
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true; //Se ha obtenido el estado guardado del dataobject
    } //loadSaveState

    /**
     * Función que sirve para analizar si el nodo beforeedit existe para obtener
     * las tabs o para obtener todo.
     */
    public void doBeforeEditNode() {
        // Without a before-edit node the tabs are created at once. Otherwise the node is queued on
        // the serial executor with OnBeforeEditCallback and the result marked dirty; bIsCreating
        // is true only while the task is being queued.
        if (getAppData() == null) {
            Utils.DebugLog("XoneAndroidFramework", "Error, appData is not loaded yet");
            return;
        }

        IXoneObject dataObject = getDataObject();

        //Si no existe es un error grave
        if (dataObject == null) {
            throw new NullPointerException("Error, no data object found");
        }

        //Si no existe el beforeedit no se lanza la ejecución y se crean las tabs
        IXmlNode beforeEdit = dataObject.getOwnerCollection().GetNode("before-edit");

        if (beforeEdit == null) {
            setBeforeEditOk(true);
            // Before-edit is considered passed before the tabs are built.
            CreateTabsAsyncTask createTabs = new CreateTabsAsyncTask(this);
            createTabs.run();
            return;
        }

        //Existe asi que se ejecuta como un nodo más
        bIsCreating = true;
        setResultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);

        OnBeforeEditCallback callback = new OnBeforeEditCallback(this);

        try {
            // The callback receives the node's outcome; the task name aside, it runs the
            // before-edit node.
            ExecuteNodeAsyncTask setErrorDialog = new ExecuteNodeAsyncTask(this, dataObject, handler, "before-edit", 0, false, null, callback);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setErrorDialog.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                setErrorDialog.execute();
            }
        } finally {
            bIsCreating = false;
        }
    }

    /**
     * Ejecuta el callback definido para el onbeforeedit
     */
    public boolean doBeforeEditCallback() {
        // Returns false when there is no data object or no onbeforeedit script handler, so the
        // caller can take another path. Otherwise the handlers get the event as e and, once
        // finished, mark before-edit ok and create the tabs.
        IXoneObject dataObject = getDataObject();
        if (dataObject == null)
            return false;
        EventHolderList eventCallback = dataCollection.getEventCallback("onbeforeedit");
        if (eventCallback == null)
            return false;

        bIsCreating = true;
        setResultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);

        try {
            // Search for scripts which have assigned the event onbeforeedit
            final ArrayList<CXoneNameValuePair> nameValuePairs = new ArrayList<CXoneNameValuePair>();
            final EventOnBeforeEdit eventOnBeforeEdit = new EventOnBeforeEdit(dataObject.getOwnerApp(),
                    dataObject, dataCollection);

            nameValuePairs.add(new CXoneNameValuePair("e", eventOnBeforeEdit));

            final EventCallbackAsyncTask eventCallbackTask = new EventCallbackAsyncTask(this,
                    dataObject, getHandler(), eventCallback, nameValuePairs.toArray(),
                    null, new EventCallbackAsyncTask.OnEventFinishedCallback() {
                @Override
                public void onEventFinished(@Nullable ArrayList<Object> arrResults) {
                    setBeforeEditOk(true);
                    CreateTabsAsyncTask createTabs = new CreateTabsAsyncTask(EditViewHyper.this);
                    createTabs.run();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                eventCallbackTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                eventCallbackTask.execute();
            }
        } finally {
            bIsCreating = false;
        }

        return true;
    }

    /**
     * Queues the after-edit node on the serial executor.
     */
    public void doAfterEditNode() {
        ExecuteNodeAsyncTask afterEdit = new ExecuteNodeAsyncTask(this, getDataObject(), handler, "after-edit");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            afterEdit.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            afterEdit.execute();
        }
    }

    /**
     * Runs the onafteredit script handlers with the event as e; false means there are none.
     */
    public boolean doAfterEditCallback() {
        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            return false;
        }

        // Search for scripts which have assigned the event onafteredit
        EventHolderList eventCallback = dataCollection.getEventCallback("onafteredit");

        if (eventCallback == null) {
            return false;
        }

        final ArrayList<CXoneNameValuePair> nameValuePairs = new ArrayList<CXoneNameValuePair>();
        final EventOnAfterEdit eventOnAfterEdit = new EventOnAfterEdit(dataObject.getOwnerApp(),
                dataObject, dataCollection);

        nameValuePairs.add(new CXoneNameValuePair("e", eventOnAfterEdit));

        final EventCallbackAsyncTask eventCallbackTask = new EventCallbackAsyncTask(this,
                dataObject, getHandler(), eventCallback, nameValuePairs.toArray(), null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            eventCallbackTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            eventCallbackTask.execute();
        }

        return true;
    }

    /**
     * The before-edit step is queued on the handler instead of being called directly.
     */
    private void sendBeforeEditMessage() {
        Message msgbeforeEdit = handler.obtainMessage();
        msgbeforeEdit.what = Utils.EDITVIEW_DOBEFOREEDIT;
        handler.sendMessage(msgbeforeEdit);
    }

    public void sendAfterEditMessage() {
        Message afterEditMessage = handler.obtainMessage();
        afterEditMessage.what = Utils.EDITVIEW_DOAFTEREDIT;
        handler.sendMessage(afterEditMessage);
    }

    /**
     * Resolves the object in this order: saved state; a pushed object under parentID; a content
     * collection of a parent object; a collection by name with either a new object or an existing
     * one found by index, ID or orphan hash. Then it sets the dispatcher, window flags, IDX
     * variable, edit mask, nodes, menu, stacks and events, and queues before-edit.
     */
    public void beginEditViewCreation(final Bundle savedInstanceState) throws Exception {
        // Obtenemos la appData.
        final IXoneApp appData = getAppData();

        if (appData == null) {
            return;
        }

        if (!loadSavedState(savedInstanceState)) {
            //Obtenemos la collection de trabajo.
            if (getIntent().getBooleanExtra("pushobject", false)) {
                // The pushed object is read once and dropped from the app stack right after.
                final Integer parentID = getIntent().getIntExtra("parentID", 0);

                setDataObject(getApp().getEditObject(parentID));

                final IXoneObject dataObject = getDataObject();

                if (dataObject == null) {
                    throw new NullPointerException("Error in beginEditViewCreation(), data object is null");
                }

                dataCollection = dataObject.getOwnerCollection();
                dataObject.putVariables("NEW", 0);

                // Dropping the pushed entry leaves the object reachable only through this screen.
                getApp().dropEditObject(parentID);
            } else {
                final String contentName = getIntent().getStringExtra("contentName");

                if (!TextUtils.isEmpty(contentName)) {
                    // The content of this activity is coming from a content node
                    final Integer parentID = getIntent().getIntExtra("parentID", 0);
                    final IXoneObject parent = getApp().getEditObject(parentID);

                    if (parent == null) {
                        throw new NullPointerException("Parent object not found");
                    }

                    // A content node yields its collection through the parent object, which must
                    // have been pushed under parentID.
                    dataCollection = parent.Contents(contentName);

                    if (dataCollection == null) {
                        throw new NullPointerException("Content collection not found");
                    }
                } else {
                    // El objeto es normal
                    final String collName = getIntent().getStringExtra("collname");

                    if (TextUtils.isEmpty(collName)) {
                        throw new NullPointerException("Empty collection name");
                    }

                    dataCollection = appData.GetCollection(collName);

                    if (dataCollection == null) {
                        throw new NullPointerException("Collection " + collName + " not found");
                    }
                }
                applyFormatToMainEdit(dataCollection.CollPropertyValue("load-imgbk"));

                // newobject true creates or reuses an object; otherwise an existing one is looked
                // up.
                final boolean bNewObject = getIntent().getBooleanExtra("newobject", false);

                if (bNewObject) {
                    try {
                        // Creation waits, polling every 100 ms, until no script is executing.
                        while (appData.IsScriptExecute()) {
                            Thread.sleep(100);
                        }
                        // With navigationbutton true, the collection's current browse item is
                        // opened instead of a new object, if there is one.
                        final String navButton = dataCollection.CollPropertyValue("navigationbutton");
                        final boolean bNavButton = StringUtils.ParseBoolValue(navButton, false);
                        if (bNavButton) {
                            dataCollection.StartBrowse();
                            if (dataCollection.getCurrentItem() != null) {
                                String strObjectID = dataCollection.getCurrentItem().GetObjectIdString();
                                dataCollection.EndBrowse();
                                IXoneObject dbgReplacedObject = dataCollection.get(strObjectID);
                                setDataObject(dbgReplacedObject);
                                if (dbgReplacedObject != null)
                                    dbgReplacedObject.putVariables("NEW", 0);
                            } else {
                                //Cierra el browse mode
                                dataCollection.EndBrowse();
                                //Procedemos de normal con el newobject
                                bIsCreating = true;
                                // A new object is created, added and marked NEW 1 while
                                // bIsCreating holds finishEditViewActivity back.
                                setDataObject(dataCollection.CreateObject());
                                dataCollection.AddItem(getDataObject());

                                final IXoneObject dataObject = getDataObject();

                                if (dataObject == null) {
                                    throw new NullPointerException("Error in beginEditViewCreation(), data object is null");
                                }

                                dataObject.putVariables("NEW", 1);
                            }
                        } else {
                            bIsCreating = true;
                            setDataObject(dataCollection.CreateObject());
                            dataCollection.AddItem(getDataObject());

                            final IXoneObject dataObject = getDataObject();

                            if (dataObject == null) {
                                throw new NullPointerException("Error in beginEditViewCreation(), data object is null");
                            }

                            dataObject.putVariables("NEW", 1);
                            //Mirar si hay que hacer el EditCustomObject
                            final XoneDataObject objFireEvent = (XoneDataObject) getDataObject().getOwnerApp().PopValue();
                            if (objFireEvent != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        IXoneObject dataObject;
                                        //Puede que el editview ya no tenga objeto (error o salida del usuario)
                                        dataObject = getDataObject();
                                        if (dataObject == null)
                                            return;
                                        final IXoneApp appData = dataObject.getOwnerApp();
                                        if (appData.getPushExit()) {
                                            editCustomObject(objFireEvent, 1);
                                            appData.setPushExit(false);
                                            finishEditViewActivity(getResultCode());
                                        } else {
                                            editCustomObject(objFireEvent);
                                        }
                                    }
                                });
                            } //if (objFireEvent != null)
                        }
                    } catch (Exception ex) {
                        final IXoneError appDataError = appData.getError();
                        // Error -8100 closes the screen with the error code; any other error sets
                        // exit-after-error and shows the message.
                        if (appDataError != null && appDataError.getNumber() == -8100) {
                            //Hay que salir del editview, se ha hecho un cancel
                            finishEditViewActivity(Utils.ACTIVITY_RESULT_CODE_ERROR);
                        } else {
                            bExitAfterError = true;
                            ErrorsJobs.ErrorMessage(handler, "Error", ex, appData);
                        }
                        return;
                    } finally {
                        bIsCreating = false;
                    }
                } else {
                    //Aqui obtenemos el identificador del objeto
                    final String prop = getIntent().getStringExtra("ID");
                    // index is preferred over ID; when both fail, the orphan hash from the intent
                    // finds an object pushed by doLaunchCustomObject.
                    int iIndex = getIntent().getIntExtra("index", -1);
                    if (iIndex >= 0) {
                        setDataObject(dataCollection.get(iIndex));
                    } else if (!TextUtils.isEmpty(prop)) {
                        setDataObject(dataCollection.get(prop));
                    }
                    if (getDataObject() == null) {
                        // -1 is the default when the extra is missing.
                        nOrphanObjectHashCode = getIntent().getIntExtra(INTENT_EXTRA_ORPHAN_OBJECT_HASH_CODE, -1);
                        setDataObject(xoneApp.get().getEditObject(nOrphanObjectHashCode));
                    }
                    if (getDataObject() == null) {
                        handleError(LayoutException.newInstance("No data object found"));
                    }
                    getDataObject().putVariables("NEW", 0);
                }
            }
        }

        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("Error in beginEditViewCreation(), data object is null");
        }

        // show-async creates the dispatcher that fixed groups and pages register with.
        final String sShowAsync = dataObject.getOwnerCollection().CollPropertyValue("show-async");
        if (StringUtils.ParseBoolValue(sShowAsync, false)) {
            // Create the dispatcher
            createDispatcher();
        } //if (bshowAsync)

        // Read the disable-keyguard property
        final String disableKeyguardCollProp = dataCollection.CollPropertyValue("disable-keyguard");
        // disable-keyguard shows the screen over the lock screen, dismisses the keyguard and turns
        // the screen on; keep-screen-on turns it on and keeps it on.
        boolean bDisableKeyguard = StringUtils.ParseBoolValue(disableKeyguardCollProp, false);

        // Read the keep-screen-on property
        final String keepScreenOnCollProp = dataCollection.CollPropertyValue("keep-screen-on");
        boolean bKeepScreenOn = StringUtils.ParseBoolValue(keepScreenOnCollProp, false);

        // Change the special flags
        nSpecialWindowFlags = 0;

        if (bDisableKeyguard) {
            nSpecialWindowFlags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            nSpecialWindowFlags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
            nSpecialWindowFlags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        }

        if (bKeepScreenOn) {
            nSpecialWindowFlags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            nSpecialWindowFlags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        }

        // Flags are added on the UI thread, and only when at least one is set.
        if (nSpecialWindowFlags != 0) {
            // At least one flag, apply them to the window
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Window window = getWindow();
                    window.addFlags(nSpecialWindowFlags);
                }
            });
        } //if (nSpecialWindowFlags != 0)

        // Stores the object's index in its collection as the IDX variable, -1 when it is outside.
        getDataObject().putVariables("IDX", getDataObject().getOwnerCollection().ObjectIndex(getDataObject()));

        bSaveAndQuit = getIntent().getBooleanExtra("saveandquit", false);

        // The mask defaults to 16777215; a collection editmask overrides the intent's mask extra
        // and must be a number.
        setEditMask(16777215);

        //Si la collection no tiene valor se coge el del intent
        final String sEditMask = dataCollection.CollPropertyValue("editmask");

        if (StringUtils.IsEmptyString(sEditMask))
            setEditMask(getIntent().getIntExtra("mask", 16777215));
        else
            setEditMask(Integer.valueOf(sEditMask));

        // The onrefresh node is kept so doCustomRefreshNode can replace normal refreshes.
        setOnRefreshNode(dataCollection.GetNode("onrefresh"));

        //Obtenemos la opción del nodo ext-execute
        setExtExecuteNode(dataCollection.GetNode("ext-execute"));
        // An ext-execute node with no children counts as absent, so no save-and-quit item appears.
        if (getExtExecuteNode() != null && !getExtExecuteNode().hasChildNodes())
            setExtExecuteNode(null);

        // Drag and drop does nothing unless the collection has an ondrop node.
        setHasDropOnTargetNode(dataCollection.GetNode("ondrop") != null);

        // A menu exists for a positive mask or an ext-execute node; panels never have one.
        setHasMenu(getEditMask() > 0 || getExtExecuteNode() != null);

        if (bIsPanel) //En modo panel se oculta siempre el menú
            setHasMenu(false);

        // Añadir a la lista de activities
        if (getDataObject() != null) {
            // Pushed under the activity id; onDestroy drops it.
            getApp().pushObject(getDataObject(), getActivityID());
        } //if (getDataObject() != null)

        // The activity is registered on the app's activity stack under the same id.
        getApp().addActivityToStack(this, getActivityID());

        // Add the events
        EventsManager.addEvents(getApp(), getDataObject(), getDataCollection(), "coll", null);

        // Enviar la llamada al onBeforeEdit una vez se ha cargado todo en memoria
        sendBeforeEditMessage();

        // Reset the MainEntry.onOneOffClickListener (when the user comes back the MainEntry needs to have a listener
        resetMainEntryOnOneOffClickListener();
    }

    /**
     * Obtener el nombre de la propiedad si es FRAME o ITEM el tipo de item.
     *
     * @param sName : nombre del drag&drop
     * @return devuelve el nameID
     */
    private static String getPropNameFromTag(final String sName) {
        // Strips a ##FRAME## or ##ITEM## prefix; for example ##FRAME##f1 gives f1, while other
        // names, null or empty included, come back unchanged.
        if (TextUtils.isEmpty(sName)) {
            return sName;
        } //if (TextUtils.IsEmptyString(sName))

        if (sName.startsWith("##FRAME##")) {
            return sName.substring("##FRAME##".length());
        } //if (sName.startsWith("##FRAME##"))

        if (sName.startsWith("##ITEM##")) {
            return sName.substring("##ITEM##".length());
        } //if (sName.startsWith("##ITEM##"))

        //No es de otro tipo
        return sName;
    } //getPropNameFromTag(final String sName)

    /**
     * Obtener en funcion de la posición los datos de los objetos implicados.
     *
     * @param collPropFrom : nombre de la propiedad del dragObject
     * @param collPropTo   : nombre de la propiedad del target
     */
    public void executeDragNode(String collPropFrom, String collPropTo) {
        //Si no tenemos el node ondrop no hay que realizar nada
        if (!hasDropOnTargetNode())
            return;

        // Does nothing without an ondrop node or a source. Both names lose their prefixes and are
        // stored as the drag_object and drop_object collection variables, then the ondrop node
        // runs on its own thread with them as arguments.
        if (TextUtils.isEmpty(collPropFrom)) {
            return;
        } //if (TextUtils.IsEmptyString(collPropFrom))

        //Recogemos la propiedad
        collPropFrom = getPropNameFromTag(collPropFrom);
        collPropTo = getPropNameFromTag(collPropTo);
        //Metemos en la variable definida los identificadores de ambos ControlNames
        dataCollection.setVariables("drag_object", collPropFrom);
        //Se asigna siempre el drop_object para que no quede el valor de un evento anterior
        dataCollection.setVariables("drop_object", collPropTo);

        final IXoneObject dataObject = getDataObject();

        if (dataObject == null) {
            throw new NullPointerException("Error in executeDragNode(), data object is null");
        }

        //Ejecutar el ondrop
        EditViewExecuteNode.getThread(this, dataObject, handler, "ondrop", 0, false, new Object[]{collPropFrom, collPropTo}, null).start();
    } //executeDragNode(String sFrom,String sTo)

    /**
     * Fixed-group views are removed from the content frame, the ids and drawers cleared, and the
     * whole distribution rebuilt through CreateTabsAsyncTask.
     */
    private void doRelayoutInternal() {
        initFixedGroupsView((ViewGroup) findView(android.R.id.content));
        // The fixed ids are cleared here, but obtainFixedGroupsList fills them again during the
        // rebuild.
        lstFixedGroupIds.clear();
        // Remove existing drawers/drawer groups
        removeExistingDrawers();
        //Volver a crearlo todo
        new CreateTabsAsyncTask(EditViewHyper.this).run();
    }

    /**
     * true only when the collection has at least one node with that name.
     */
    public boolean nodeExists(String sNodeID) {
        final IXmlNodeList nodeList = dataCollection.GetNodeList(sNodeID);
        return nodeList != null && nodeList.count() > 0;
    }

    /**
     * Refreshes each fixed group with full width and with height reduced by the fixed totals and
     * tab height, then reapplies its visibility animation.
     */
    private void refreshFixedGroups(final HashSet<String> sRefreshFields) throws Exception {
        //Refrescar todos los frames
        for (String tagID : mapFixedGroupViews.keySet()) {
            final LinearLayout vFixedGroupLayout = mapFixedGroupViews.get(tagID);
            if (vFixedGroupLayout == null) {
                continue;
            }

            // The wrapper's first child is the EditFixedGroup added by createFixedGroup.
            final EditFixedGroup vEditFixedGroup = (EditFixedGroup) vFixedGroupLayout.getChildAt(0);
            if (vEditFixedGroup == null) {
                continue;
            }

            vEditFixedGroup.refreshContentView(this,
                    _XoneViewLayout.getRootLayout().get(tagID),
                    getMaxScreenWidth(),
                    (getMaxScreenHeight() - nFixedGroupHeight - nTabHeight),
                    bRefreshChildren, sRefreshFields, nZoomX, nZoomY);

            //Visible o invisible
            boolean bIsGroupFixedHidden = _XoneViewLayout.getRootLayout().get(tagID).isHidden();
            // Animar visibilidad (si corresponde)
            final IXoneObject dataObject = getDataObject();

            if (dataObject == null) {
                throw new NullPointerException("Error in refreshFixedGroups(), data object is null");
            }

            final IXoneCollection dataCollection = dataObject.getOwnerCollection();
            final String animIn = dataCollection.GroupPropertyValue(tagID, "animation-in");
            final String animOut = dataCollection.GroupPropertyValue(tagID, "animation-out");
            final int inDelay = NumberUtils.SafeToInt(dataCollection.GroupPropertyValue(tagID, "animation-in-delay"), 600);
            final int outDelay = NumberUtils.SafeToInt(dataCollection.GroupPropertyValue(tagID, "animation-out-delay"), 600);
            AnimateView(this, vFixedGroupLayout, animIn, animOut, bIsGroupFixedHidden, vFixedGroupLayout.getVisibility(), inDelay, outDelay);
        }
    }

    /**
     * Same treatment for drawer groups, sized like fixed groups.
     */
    private void refreshDrawerGroups(final HashSet<String> sRefreshFields) throws Exception {
        // Refrescar el contenido de los grupos drawer
        for (String tagID : mapDrawerGroupViews.keySet()) {
            final EditGroupView groupView = mapDrawerGroupViews.get(tagID);

            if (groupView == null) {
                continue;
            } //if (groupView == null)

            groupView.refreshContentView(this,
                    _XoneViewLayout.getRootLayout().get(tagID),
                    getMaxScreenWidth(),
                    (getMaxScreenHeight() - nFixedGroupHeight - nTabHeight),
                    bRefreshChildren, sRefreshFields, nZoomX, nZoomY);

            //Visible o invisible
            boolean bIsGroupFixedHidden = _XoneViewLayout.getRootLayout().get(tagID).isHidden();
            // Animar visibilidad (si corresponde)
            final IXoneObject dataObject = getDataObject();

            if (dataObject == null) {
                throw new NullPointerException("Error in refreshDrawerGroups(), data object is null");
            }

            final IXoneCollection dataCollection = dataObject.getOwnerCollection();
            final String animIn = dataCollection.GroupPropertyValue(tagID, "animation-in");
            final String animOut = dataCollection.GroupPropertyValue(tagID, "animation-out");
            final int inDelay = NumberUtils.SafeToInt(dataCollection.GroupPropertyValue(tagID, "animation-in-delay"), 600);
            final int outDelay = NumberUtils.SafeToInt(dataCollection.GroupPropertyValue(tagID, "animation-out-delay"), 600);
            AnimateView(this, groupView, animIn, animOut, bIsGroupFixedHidden, groupView.getVisibility(), inDelay, outDelay);
        }
    }

    /**
     * Obtener el valor de los TabHeaderHeight
     *
     * @return Altura del tab
     */
    public int getTabHeight() {
        return nTabHeight;
    }

    /**
     * The callback stays registered after use; only removeStartActivityForResultCallback removes
     * it.
     */
    private boolean invokeScriptCallback(final int requestCode, final int resultCode, final Intent data) {
        if (mapStartActivityForResultCallbacks == null || mapStartActivityForResultCallbacks.size() <= 0) {
            return false;
        }

        final IStartActivityForResultCallback callback;

        // Lookup by request code; codes without a callback fall through to built-in handling.
        callback = mapStartActivityForResultCallbacks.get(requestCode);

        if (callback == null) {
            return false;
        }

        callback.onActivityResult(resultCode, data);

        return true;
    }

    /**
     * Refresco de todo; si se pasan propiedades en concreto solo se refrescan esos controles.
     * Si bDoCustomNode es true se buscará el nodo 'onrefresh' y se ejecutará en lugar del refresco.
     *
     * @param bDoCustomNode  Si es true se buscará el nodo 'onrefresh'
     * @param sRefreshFields Campos a actualizar. Si esta a null el refresco es total
     */
    private void doRefreshInternal(boolean bDoCustomNode, final HashSet<String> sRefreshFields) {
        // Skips when a refresh message of the matching kind is already pending in the handler. The
        // onrefresh node can replace the refresh. Otherwise fixed groups, drawers and headers
        // refresh, then either only the groups holding the given fields or the current page after
        // a visibility check. The finally block clears the refresh flags.
        final Handler messageHandler = getHandler();
        if (messageHandler == null)
            return;
        try {
            changeBaseResolution(getResources().getConfiguration().orientation);
            //Si bDoCustomNode y existe onrefresh omitimos el refresco
            if (!(bDoCustomNode && (messageHandler.hasMessages(Utils.REFRESH_VIEW_CUSTOM))) &&
                    !(!bDoCustomNode && (messageHandler.hasMessages(Utils.REFRESH_VIEW)))) {
                // Group id used when no tab is selected.
                String id = "1";
                final ViewPager vLayContent;

                if (bDoCustomNode && doCustomRefreshNode()) {
                    //Salimos del refresh
                    return;
                } //if (bDoCustomNode && doCustomRefreshNode())

                // Marks the refresh as running until the finally block.
                setIsRefreshing(true);

                //Refrescar grupos fijos
                refreshFixedGroups(sRefreshFields);
                //Refrescar grupos drawer
                refreshDrawerGroups(sRefreshFields);

                //obtener el seleccionado
                if (getTabSelected() != null)
                    id = (String) getTabSelected().getTag();

                //Refrescar los viejos tabs
                refreshOldTabs();

                final XoneViewLayoutV2 DataLayout = getDataLayout();
                if (DataLayout == null) {
                    return;
                }

                // With fields given, only their groups are refreshed and the current page is not
                // redrawn.
                if (sRefreshFields != null && sRefreshFields.size() > 0) {
                    //Refrescar solo propiedades en concreto
                    refreshByProps(DataLayout.getRootLayout(), sRefreshFields);
                    // Salir del método ya que se han refrescado por items
                    return;
                } //if (sRefreshFields != null && sRefreshFields.size() > 0)

                //Refrescar todo el contenido
                vLayContent = getGroupViewPager();
                if (vLayContent == null)
                    return;

                final PagerAdapter viewPagerAdapter = vLayContent.getAdapter();
                if (viewPagerAdapter == null)
                    return;

                //Posible cambio de estado en grupos
                refreshGroupVisibility();

                // instantiateItem returns the page already built for the current item.
                final Object itemAdapter = viewPagerAdapter.instantiateItem(vLayContent,
                        vLayContent.getCurrentItem());

                if (itemAdapter instanceof EditGroupView) {
                    final EditGroupView vTmpGroup = (EditGroupView) itemAdapter;
                    vTmpGroup.refreshContentView(this,
                            DataLayout.getRootLayout().get(id),
                            getMaxScreenWidth(),
                            (getMaxScreenHeight() - getFixedGroupsHeight() - getTabHeight()),
                            bRefreshChildren, sRefreshFields, getZoomX(), getZoomY());
                }
            }
        } catch (Exception e) {
            handleError(LayoutException.newInstance(getDataObject(), e));
        } finally {
            setRefreshChildren(false);
            setIsRefreshing(false);
        }
    }

    /**
     * Busca el index en el tabcontainer el index correspondiente
     *
     * @param tabID : posición en el tabcontainer del viewpager
     */
    private void selectTabFromVisibleIndex(final int tabID) {
        // Maps a position among visible groups to its header index. Example: visibility true,
        // false, true and position 1 selects header 2. An out-of-range position selects nothing.
        final ViewGroup tabContainer = (ViewGroup) findView(R.id.tabs_container);
        boolean[] bTabGroupsVisibility = getTabGroupVisibility();
        int nCount = 0;
        for (int iIndex = 0; iIndex < bTabGroupsVisibility.length; iIndex++) {
            // El recorrido es para las tab/grupos
            if (bTabGroupsVisibility[iIndex]) {
                if (nCount == tabID) {
                    // Get the tab with this index
                    setTabSelected((EditTabHeaderItem) tabContainer.getChildAt(iIndex));
                    return;
                }
                nCount++;
            } //if (bTabGroupsVisibility[iIndex])
        } //for (int iIndex = 0; iIndex < bTabGroupsVisibility.length; iIndex++)
    }

    /**
     * Refresca la visibilidad de los tabs, cuando se produce un valor para el adaptador
     * importante tener en cuenta el tema de los cambios en current item debido a que estos producen
     * un comportamiento al mover el tab y no es el esperado (solo pasa el acceso con gestos).
     *
     * @throws Exception Si sucede algún fallo obteniendo la propiedad que indica si esta visible
     */
    private void refreshGroupVisibility() throws Exception {
        // Compares each tab group's visibility with the stored array. A group becoming visible at
        // or before the current index shifts it up one; one disappearing before it shifts it down.
        // Example: A, B, C visible with C current at 2; B hides, so the index becomes 1, still C.
        // On any change the adapter gets the new list, an out-of-range index becomes 0, and header
        // and tabs follow.
        final ArrayList<String> lstGroups = new ArrayList<String>();
        //Comprobar en el caso de que existan NORMALGROUPS definidos
        if (getTabGroupList() == null)
            return;
        int nIndex = vGroupViewPager.getCurrentItem();
        boolean bUpdateAdapter = false;
        int nCount = 0;

        for (String groupID : getTabGroupList()) {
            // Visibility is read from the current layout for each group.
            boolean bFakeVisibledGroup = isGroupVisible(groupID);
            //Comprobamos si realmente ha cambiado el estado
            boolean[] bTabGroupsVisibility = getTabGroupVisibility();
            if (bFakeVisibledGroup != bTabGroupsVisibility[nCount]) {
                //Hay que recalcular la posición de los grupos
                bTabGroupsVisibility[nCount] = bFakeVisibledGroup;
                if (bFakeVisibledGroup) {
                    //Si se ha hecho visible actualizo el nIndex solo si el anterior esta por debajo o es igual
                    if (nCount <= nIndex) {
                        nIndex++;  //se ha hecho visible una tab antes que el index seleccionado
                    }
                } else {
                    //El index que esta debajo del actual debe disminuir 1
                    if (nCount < nIndex)
                        nIndex--;
                } //if (bFakeVisibledGroup)
                bUpdateAdapter = true;
            } //if (bFakeVisibledGroup != bTabGroupsVisibility[nCount])
            // Pages of hidden groups are removed only once a change has been seen in this pass.
            if (!bFakeVisibledGroup) {
                //Eliminar el frame que corresponde a ese grupo
                if (bUpdateAdapter) {
                    View vCView = vGroupViewPager.findViewWithTag(Utils.getTagFormat("##GROUP##", groupID));
                    if (vCView != null)
                        vGroupViewPager.removeView(vCView);
                } //if (bUpdateAdapter)
            } else {
                //Se añade con este tag correcto
                lstGroups.add(groupID);
            } //if (!bFakeVisibledGroup)
            nCount++;
        } //for (String groupID : getTabGroupList())
        //Actualizar el adaptador si son diferentes los items
        if (bUpdateAdapter && vGroupViewPager.getAdapter() instanceof EditGroupAdapter) {
            // Obtener el elemento adaptador el cual tienes los datos
            final PagerAdapter viewPagerAdapter = vGroupViewPager.getAdapter();
            // Detaching and reattaching the adapter makes the pager rebuild its pages from the new
            // list.
            vGroupViewPager.setAdapter(null);
            ((EditGroupAdapter) viewPagerAdapter).setVisibleGroups(lstGroups);
            vGroupViewPager.setAdapter(viewPagerAdapter);
            //Si el index queda fuera de rango se asigna la posición 0
            if (nIndex >= lstGroups.size() || nIndex < 0)
                nIndex = 0;
            // The header selection follows the adjusted index, then headers refresh.
            vGroupViewPager.setCurrentItem(nIndex);
            selectTabFromVisibleIndex(nIndex);
            refreshOldTabs();
        } //if (bUpdateAdapter && vGroupViewPager.getAdapter() instanceof EditGroupAdapter)
    } //refreshGroupVisibility

    private int getZoomX() {
        return nZoomX;
    }

    private int getZoomY() {
        return nZoomY;
    }

    private XoneViewLayoutV2 getDataLayout() {
        return _XoneViewLayout;
    } //getDataLayout()

    private List<String> getTabGroupList() {
        return lstTabGroups;
    } //getTabGroupList()

    private boolean[] getTabGroupVisibility() {
        return bTabGroupsVisibility;
    } //getTabGroupVisibility()

    /**
     * Queues the onscreenorientation node, then rebuilds the layout on the serial executor: the
     * collection's view layout is rebuilt, cloned and bound to the data object, and view work
     * continues on the UI thread. Interruption is logged and ignored; other errors reach
     * handleError.
     */
    public void doContinueAfterConfigurationChange() {
        //Se comprueba si hay un script onscreenorientation
        doOnScreenOrientation();
        //Obtener el contenido
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final IXoneCollection currentColl;
                    final XoneViewLayoutV2 dataLayout;

                    currentColl = getDataCollection();
                    if (currentColl == null) {
                        throw new NullPointerException("doContinueAfterConfigurationChange(): " +
                                "Cannot obtain data collection");
                    }

                    //Obtener el viewlayout segun la collection
                    dataLayout = currentColl.getViewLayout();

                    if (dataLayout == null) {
                        throw new NullPointerException("View layout data not found for collection " + currentColl.getName());
                    }

                    // The shared layout is rebuilt before cloning, so the clone reflects the new
                    // orientation.
                    dataLayout.rebuild();

                    final XoneViewLayoutV2 newLayout = dataLayout.clone(1);
                    setXoneViewLayout(newLayout);
                    newLayout.setHost(getDataObject());
                    //Hacer el resto de acciones
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                doContinueAfterConfigurationChangeStep2();
                            } catch (Exception e) {
                                handleError(e);
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    // An interrupted rebuild leaves the screen as it was.
                    Utils.DebugLog("XoneAndroidFramework", "InterruptedException happened while executing orientation change. Ignoring.");
                } catch (Exception e) {
                    // Handle the rest of the errors
                    handleError(e);
                }
            }
        });
    }

    /**
     * Rebuilds views after an orientation change; unlike doLoadTabItemsFinish it schedules no
     * maintenance and queues no after-edit.
     */
    public void doContinueAfterConfigurationChangeStep2() throws Exception {
        //Una vez actualizado el layoutData se procede a agregar de nuevo los childs
        doCreateEditDistribution();
        showTabContent();
        refreshOldTabs();
        hideLoadingScreen();
    } //doContinueAfterConfigurationChangeStep2

    /**
     * null below HONEYCOMB, where no listener was created.
     */
    public View.OnDragListener getOnDragListener() {
        return (View.OnDragListener) onDragListenerCompatibility;
    }

    /**
     * Gesture callbacks consume nothing.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    /**
     * Posted relayout that holds the screen weakly, so a queued runnable does not keep a finished
     * screen alive; it does nothing once the screen is collected.
     */
    private static class DoRelayoutRunnable implements Runnable {
        private final WeakReference<EditViewHyper> weakReferenceEditViewHyper;

        public DoRelayoutRunnable(@NonNull final EditViewHyper editView) {
            weakReferenceEditViewHyper = new WeakReference<>(editView);
        }

        @Override
        public void run() {
            final EditViewHyper editViewHyper = weakReferenceEditViewHyper.get();

            if (editViewHyper == null) {
                return;
            }

            editViewHyper.doRelayoutInternal();
        }
    }

    /**
     * Posted refresh with the same weak hold, carrying the node flag and the fields.
     */
    private static class RefreshRunnable implements Runnable {
        private final WeakReference<EditViewHyper> weakReferenceEditViewHyper;
        private final boolean bDoCustomNode;
        private final HashSet<String> sRefreshFields;

        public RefreshRunnable(@NonNull final EditViewHyper editView,
                               final boolean bDoCustomNode,
                               final HashSet<String> sRefreshFields) {
            weakReferenceEditViewHyper = new WeakReference<>(editView);
            this.bDoCustomNode = bDoCustomNode;
            this.sRefreshFields = sRefreshFields;
        }

        @Nullable
        private EditViewHyper getEditView() {
            return weakReferenceEditViewHyper.get();
        }

        @Override
        public void run() {
            final EditViewHyper editView = getEditView();

            if (editView == null) {
                return;
            }

            editView.doRefreshInternal(bDoCustomNode, sRefreshFields);
        }
    }

    /**
     * Posted navigation that also does nothing on a destroyed screen; errors go to the screen's
     * handleError.
     */
    private static class GoToGroupRunnable implements Runnable {
        private final WeakReference<EditViewHyper> editViewHyperWeakReference;
        private final String sGoToProp;
        private final String sGroup;

        public GoToGroupRunnable(@NonNull final EditViewHyper editView,
                                 @NonNull final String group,
                                 @Nullable final String goToProp) {
            editViewHyperWeakReference = new WeakReference<>(editView);
            this.sGroup = group;
            this.sGoToProp = goToProp;
        }

        @Nullable
        private EditViewHyper getEditViewHyper() {
            final EditViewHyper editView = editViewHyperWeakReference.get();

            if (editView == null) {
                return null;
            }

            // A destroyed but not yet collected activity is treated as gone.
            if (editView.isDestroyedCompat()) {
                return null;
            }

            return editView;
        }

        @Override
        public void run() {
            final EditViewHyper editView = getEditViewHyper();

            if (editView == null) {
                return;
            }

            try {
                editView.doGoToGroupInternal(sGroup, sGoToProp);
            } catch (Exception e) {
                editView.handleError(e);
            }
        }
    }

    /**
     * Moves a camera file into the files path for a field, resizing photos as attributes require,
     * writes the field and runs the success script. The activity is held weakly.
     */
    private static class UpdatePhotoPropertyCallback extends UpdateFieldAsyncTask.Callback {
        private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;
        private final String sPropSelected;
        private final File fSource;
        private final IXoneObject dataObject;
        private final Function jsCameraOnSuccess;
        private final IXoneObject cameraSelfObject;
        private final boolean isVideo;

        public UpdatePhotoPropertyCallback(@NonNull final XoneBaseActivity baseActivity,
                                           final IXoneObject dataObject,
                                           final String sPropSelected,
                                           @NonNull final File fSource,
                                           boolean isVideo) {

            // The success script and its self object are read from the activity when the callback
            // is built.
            weakReferenceBaseActivity = new WeakReference<>(baseActivity);
            this.dataObject = dataObject;
            this.sPropSelected = sPropSelected;
            this.fSource = fSource;
            this.isVideo = isVideo;

            //Adquirir todas estas variables para ejecutar el callback durante el update
            jsCameraOnSuccess = baseActivity.getCameraOnSuccess();
            cameraSelfObject = baseActivity.getCameraSelfObject();
        }

        @Nullable
        public XoneBaseActivity getBaseActivity() {
            final XoneBaseActivity baseActivity = weakReferenceBaseActivity.get();

            if (baseActivity == null) {
                return null;
            }

            if (baseActivity.isDestroyedCompat()) {
                return null;
            }

            return baseActivity;
        }

        /**
         * Limits come from the property's file attributes, else from the activity, else no limits
         * and quality 90. Width or height limits win over the byte limit; with both, the result
         * size is read back from the file. EXIF data is copied with new size tags when both
         * dimensions are known, else unchanged. The source is then deleted.
         */
        private void updatePhoto() throws Exception {
            // Obtener parametros de las propiedades si es que están definidas sino tomar los valores
            // globales
            final long lMaxFileSize;
            final int nMaxWidth, nMaxHeight, nFileQuality;

            if (!TextUtils.isEmpty(sPropSelected)) {
                lMaxFileSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(sPropSelected, "file-maxsize"), 0);
                nMaxWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "file-maxwidth"), -1);
                nMaxHeight = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "file-maxheight"), -1);
                nFileQuality = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropSelected, "file-quality"), 90);
            } else {
                final XoneBaseActivity baseActivity = getBaseActivity();

                if (baseActivity != null) {
                    lMaxFileSize = baseActivity.getFileMaxSize();
                    nMaxWidth = baseActivity.getFileMaxWidth();
                    nMaxHeight = baseActivity.getFileMaxHeight();
                    nFileQuality = baseActivity.getFileCompressQuality();
                } else {
                    lMaxFileSize = 0;
                    nMaxWidth = -1;
                    nMaxHeight = -1;
                    nFileQuality = 90;
                }
            }

            final int nPhotoWidth, nPhotoHeight;
            // The target keeps the source's name inside the files path.
            final File fTargetFile = new File(XoneBaseActivity.getApp().getFilesPath(fSource.getName()));

            // A width or height limit takes precedence over the byte limit; with both, the image
            // fits inside that box and its final size is read back from the file.
            if (nMaxWidth > 0 || nMaxHeight > 0) {
                // With both limits the image fits inside that box, so neither side is known in
                // advance.
                if (nMaxWidth > 0 && nMaxHeight > 0) {
                    PicturesUtils.resizeImageByWidthAndHeight(fSource, fTargetFile, nMaxWidth, nMaxHeight, nFileQuality);
                    final PicturesUtils.Size photoSize = PicturesUtils.getOriginalSize(fTargetFile);
                    nPhotoWidth = photoSize.getWidth();
                    nPhotoHeight = photoSize.getHeight();
                } else if (nMaxWidth > 0) {
                    // The helper returns the resulting height for a fixed width, and below the
                    // resulting width for a fixed height.
                    nPhotoHeight = PicturesUtils.resizeImageByWidth(fSource, fTargetFile, nMaxWidth, nFileQuality);
                    nPhotoWidth = nMaxWidth;
                } else {
                    nPhotoWidth = PicturesUtils.resizeImageByHeight(fSource, fTargetFile, nMaxHeight, nFileQuality);
                    nPhotoHeight = nMaxHeight;
                } //if (nMaxWidth > 0 && nMaxHeight > 0)
            } else if (lMaxFileSize > 0) {
                // A byte-limited resize leaves the dimensions unknown, so the original EXIF is
                // copied.
                PicturesUtils.resizeImageBySize(fSource, fTargetFile, lMaxFileSize);
                nPhotoWidth = -1;
                nPhotoHeight = -1;
            } else {
                // Simply copy the file
                Utils.copyFile(fSource, fTargetFile);
                nPhotoWidth = -1;
                nPhotoHeight = -1;
            } //if (nMaxWidth > 0 || nMaxHeight > 0)

            //Obtener si se ha redimensionado la imagen
            if (nPhotoWidth > 0 && nPhotoHeight > 0) {
                // Se ha modificado el alto y el ancho de la imagen
                ImageDrawing.copyExifMetadataWithNewSizeTags(fSource, fTargetFile, nPhotoWidth, nPhotoHeight);
            } else {
                //Se guarda el EXIF original
                ImageDrawing.copyExifMetadata(fSource, fTargetFile);
            }

            // A failed delete throws and ends in onError, after the target has been written.
            if (!fSource.delete()) {
                throw new IOException("updatePhotoProperty(): Cannot delete " + fSource.getAbsolutePath());
            }
            final String sPhotoPath;
            final XoneBaseActivity baseActivity = getBaseActivity();

            // Without a property the file is still moved but no field changes; the success script
            // still runs.
            if (!TextUtils.isEmpty(sPropSelected)) {
                sPhotoPath = fTargetFile.getName();
                final String photoPath;

                // embed stores the Base64 content instead of the file name.
                if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropSelected, "embed"), false)) {
                    // Encode the image
                    photoPath = Base64.encodeFromFile(fTargetFile);
                } else {
                    // Relative file path
                    photoPath = sPhotoPath;
                }

                // A gone activity skips the field write and the script.
                if (baseActivity == null) {
                    return;
                }

                // The value is written and then the property's onchange is analysed.
                FrameworkUtils.setDataObjectValue(baseActivity.getApplicationContext(),
                        dataObject, sPropSelected, new String[]{photoPath});

                baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sPropSelected);
            }
            //Comprobar si hay onsuccess
            if (baseActivity != null && jsCameraOnSuccess != null) {
                // The script gets the pending photo path's file name.
                baseActivity.invokeScriptCallback(jsCameraOnSuccess, cameraSelfObject, baseActivity.getPhotoPath().getName());
            }
        }

        /**
         * Videos are never resized: one larger than a positive file-maxsize throws before copying,
         * leaving the source in place; otherwise it is copied and the source deleted.
         */
        private void updateVideo() throws Exception {
            // Obtener parametros de las propiedades si es que están definidas sino tomar los valores
            // globales
            final long lMaxFileSize;

            if (!TextUtils.isEmpty(sPropSelected)) {
                lMaxFileSize = NumberUtils.SafeToLong(dataObject.FieldPropertyValue(sPropSelected, "file-maxsize"), 0);
            } else {
                final XoneBaseActivity baseActivity = getBaseActivity();

                if (baseActivity != null) {
                    lMaxFileSize = baseActivity.getFileMaxSize();
                } else {
                    lMaxFileSize = 0;
                }
            }

            final File fTargetFile = new File(XoneBaseActivity.getApp().getFilesPath(fSource.getName()));

            // Example: file-maxsize 1000000 rejects a 1500000-byte video.
            if (lMaxFileSize > 0 && fSource.length() > lMaxFileSize) {
                throw new IOException("updateVideoProperty(): File is larger than max size.");
            } else {
                // Simply copy the file
                Utils.copyFile(fSource, fTargetFile);
            }

            if (!fSource.delete()) {
                throw new IOException("updateVideoProperty(): Cannot delete " + fSource.getAbsolutePath());
            }
            final String sPhotoPath;
            final XoneBaseActivity baseActivity = getBaseActivity();

            if (!TextUtils.isEmpty(sPropSelected)) {
                sPhotoPath = fTargetFile.getName();
                final String photoPath;

                if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropSelected, "embed"), false)) {
                    // Encode the video
                    photoPath = Base64.encodeFromFile(fTargetFile);
                } else {
                    // Relative file path
                    photoPath = sPhotoPath;
                }

                if (baseActivity == null) {
                    return;
                }

                FrameworkUtils.setDataObjectValue(baseActivity.getApplicationContext(),
                        dataObject, sPropSelected, new String[]{photoPath});

                baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sPropSelected);
            }
            //Comprobar si hay onsuccess
            if (baseActivity != null && jsCameraOnSuccess != null) {
                baseActivity.invokeScriptCallback(jsCameraOnSuccess, cameraSelfObject, baseActivity.getPhotoPath().getName());
            }
        }

        @Override
        public void update() throws Exception {
            // Empty files are rejected before any copy, so the field keeps its value.
            if (fSource.length() <= 0) {
                //Photo returned empty, skip it
                throw new IOException("Error, photo returned by camera app has a file size of 0 bytes");
            }

            // The flag set by the caller chooses between the video and photo flows.
            if (isVideo) {
                updateVideo();
            } else {
                updatePhoto();
            }
        } //update()

        @Override
        public void onSuccessfulUpdate() {
            final XoneBaseActivity baseActivity = getBaseActivity();

            if (baseActivity == null) {
                return;
            }

            // Without a property nothing was written, so nothing is refreshed.
            if (!TextUtils.isEmpty(sPropSelected)) {
                baseActivity.Refresh(Utils.toHashSet(sPropSelected));
            }
        }

        @Override
        public void onError(Exception e) {
            final XoneBaseActivity baseActivity = getBaseActivity();

            if (baseActivity == null) {
                e.printStackTrace();
                return;
            }
            // Handle the exception
            baseActivity.handleError(e);
        }
    }
}
