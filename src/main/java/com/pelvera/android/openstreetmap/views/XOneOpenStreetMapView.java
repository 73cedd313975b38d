/*
 * Hosts an osmdroid MapView inside a DrawerLayout, with a side ListView of points of interest, and
 * builds both from the settings of one property of a data object. createView, or Refresh on its
 * first call, runs init and then doCreateView, which reads the options and hands off to
 * doOpenStreetMapCreate. That method configures osmdroid storage, builds the map, adds the
 * navigation overlays and starts an asynchronous marker load from the property's contents
 * collection. Script calls add markers, areas, lines and routes, which are kept in per-kind maps
 * by id and inserted at fixed start slots through addNewOverlay. A later Refresh removes the
 * non-navigation overlays, reloads markers and redraws the kept shapes according to the
 * clear-on-refresh options. Map taps, long presses and marker drags go to script event handlers on
 * a serial AsyncTask, and work started off the UI thread is moved onto it.
 */
package com.pelvera.android.openstreetmap.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.openstreetmap.R;
import com.pelvera.android.openstreetmap.adapters.OpenStreetPoisListAdapter;
import com.pelvera.android.openstreetmap.callbacks.OnMapActivityLifecycleCallback;
import com.pelvera.android.openstreetmap.callbacks.OnMouseWheelCallback;
import com.pelvera.android.openstreetmap.data.OpenStreetMarkerData;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.OSRMRoadManager;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.Road;
import com.pelvera.android.openstreetmap.osmdroidbonuspack.RoadManager;
import com.pelvera.android.openstreetmap.other.DottedPathEffect;
import com.pelvera.android.openstreetmap.other.OpenStreetTools;
import com.pelvera.android.openstreetmap.other.Osm2PoRouteTools;
import com.pelvera.android.openstreetmap.script.OpenStreetMarkerScriptWrapper;
import com.pelvera.android.openstreetmap.threads.OpenStreetExecuteSelectedItemNodeAsyncTask;
import com.pelvera.android.openstreetmap.threads.OpenStreetLoadMarkersAsyncTask;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnMapClicked;
import com.pelvera.android.script.events.EventOnMapLongClicked;
import com.pelvera.android.script.events.EventOnMarkerDragEnd;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Implementing the osmdroid listener interfaces lets this view itself receive marker clicks,
 * marker drags and taps from the MapEventsOverlay; it also handles clicks on the POI button.
 */
@ScriptAllowed @TargetApi(14)
public class XOneOpenStreetMapView extends DrawerLayout implements
        IXoneView, IMapScriptObject, Marker.OnMarkerClickListener,
        View.OnClickListener, MapEventsReceiver,
        Marker.OnMarkerDragListener
{
    /**
     * Sizes of the POI button in dp; toPixels converts them. The width doubles as the horizontal
     * shift that moves the compass clear of the button.
     */
    private static final float POIS_BUTTON_HEIGHT_DP = 45;
    private static final float POIS_BUTTON_WIDTH_DP = 80;

    // Fixed positions of each overlay kind inside the map overlay list
    private static final int MAP_EVENTS_OVERLAY_INDEX_START_POSITION = 0;
    /**
     * Slot 0 is reserved: addNewOverlay throws for anything other than a MapEventsOverlay there.
     * Slots 1 to 4 hold markers, areas, lines and routes, and the later slots hold the navigation
     * overlays.
     */
    public static final int MARKER_OVERLAY_INDEX_START_POSITION = 1;
    private static final int AREA_OVERLAY_INDEX_START_POSITION = 2;
    private static final int LINE_OVERLAY_INDEX_START_POSITION = 3;
    private static final int ROUTE_OVERLAY_INDEX_START_POSITION = 4;
    private static final int LOCATION_OVERLAY_INDEX_START_POSITION = 5;
    private static final int ROTATION_OVERLAY_INDEX_START_POSITION = 6;
    private static final int COMPASS_OVERLAY_INDEX_START_POSITION = 7;
    private static final int SCALE_OVERLAY_INDEX_START_POSITION = 8;
    private static final int MINIMAP_OVERLAY_INDEX_START_POSITION = 9;

    /**
     * Runs marker loads on the serial executor so they run one after another, in the order they
     * were started.
     */
    @SuppressLint("NewApi")
    public static void executeDownloadTask(OpenStreetLoadMarkersAsyncTask loadMarkersAsyncTask)
    {
        // executeOnExecutor only exists from Honeycomb on, so older devices fall back to plain
        // execute; the lint suppression covers that call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            loadMarkersAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        else
        {
            loadMarkersAsyncTask.execute();
        }
    }

    private static final String PACKAGE_NAME_GOOGLE_MAPS = "com.google.android.apps.maps";
    private static final String PACKAGE_NAME_OSMAND = "net.osmand";
    private static final String PACKAGE_NAME_OSMAND_PLUS = "net.osmand.plus";

    /**
     * Chosen from the mode string given to drawLine. drawLineOnMap turns DASHED and DOTTED into
     * path effects.
     */
    private enum LinePattern
    {
        NORMAL,
        DASHED,
        DOTTED,
        MIXED
    }

    /**
     * Set by refreshVisibility; while it is true, doRefreshInternal stops after hiding the view
     * and leaves every overlay untouched.
     */
    private boolean bDisableVisible;
    /**
     * These options are read in doCreateView from attributes of the map property. Once the view is
     * created, Refresh does not read them again.
     */
    private boolean bShowPois;
    private boolean bZoomToPois;
    private boolean bZoomToMyLocation;
    private boolean bClearLinesOnRefresh;
    private boolean bClearMarkersOnRefresh;
    private boolean bAllowRotate;
    private boolean bShowCompass;
    private boolean bShowScale;
    private boolean bShowMinimap;
    private boolean bIgnoreGeocodingErrors;
    private boolean bFollowLocationOnBackground;
    private boolean bOfflineMaps;

    /**
     * Becomes true only at the very end of doCreateView, after the map exists. When the host
     * activity is not a FragmentActivity, doCreateView returns earlier, so the flag stays false
     * and every Refresh goes through createView again.
     */
    private boolean bIsCreated;

    /**
     * Screen and parent sizes supplied by the host. refreshSize resolves the width and height
     * attributes against them.
     */
    private int nScreenWidth;
    private int nScreenHeight;
    private int nParentWidth;
    private int nParentHeight;
    /**
     * Name of the map property. It is the key for FieldPropertyValue lookups and for event
     * callbacks, and it is also the view's tag.
     */
    private String sPropName;
    /**
     * doOpenStreetMapCreate accepts "never" or "always"; any other value, including the default,
     * makes the zoom buttons show and fade out.
     */
    private String sZoomButtonsVisibility;

    /**
     * Typed as Object and created lazily on the first attach. The same instance is registered on
     * every attach and unregistered on detach.
     */
    private Object lifecycleCallback;

    /**
     * Null until doOpenStreetMapCreate runs. Several helpers return early while it is null.
     */
    private MapView openStreetMap;
    /**
     * Each overlay field is null while its overlay is not shown. hideMinimap, hideScale and
     * disableRotation drop the instance. hideCompass only disables its overlay and keeps it.
     */
    private CompassOverlay compassOverlay;
    private ScaleBarOverlay scaleBarOverlay;
    private MinimapOverlay minimapOverlay;
    private MyLocationNewOverlay myLocationOverlay;
    private RotationGestureOverlay rotationGestureOverlay;

    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    private FrameLayout innerFrameLayout;
    /**
     * Created only when POIs are shown. onClick compares against it by identity.
     */
    private Button vShowPoisButton;

    private IEditBaseContent vParent;

    /**
     * The contents collection resolved in doCreateView. Every marker load reads from it.
     */
    private IXoneCollection dataCollection;
    private String sStoragePath;
    /**
     * Backs navList and serves as the id lookup for onMarkerClick. addMarkerInternal adds an entry
     * for every marker placed on the map.
     */
    private OpenStreetPoisListAdapter poisListAdapter;
    
    private ListView navList;
    
    /**
     * Polylines grouped by route or line id. Repeated draws under the same id add to the list, and
     * clearing an id removes all of them. The entries survive a refresh so that they can be
     * redrawn.
     */
    private final HashMap<String, ArrayList<Polyline>> mapRoutePolylines = new HashMap<>();
    private final HashMap<String, ArrayList<Polyline>> mapLinePolylines = new HashMap<>();
    
	/**
	 * The marker load in progress, if any. It is cancelled before a new load starts and when the
	 * view is detached.
	 */
	private OpenStreetLoadMarkersAsyncTask loadMarkersAsyncTask;

	/**
	 * Concurrent maps, because script methods can be called from threads other than the UI thread,
	 * as their isUiThread checks show. Only markers added with persist true are stored in
	 * mapExternalMarkers, keyed by marker id.
	 */
	private final ConcurrentHashMap<String, OpenStreetMarkerScriptWrapper> mapExternalMarkers = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, Polygon> mapExternalAreas = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, Polyline> mapExternalPolylines = new ConcurrentHashMap<>();
	
	/**
	 * The constructors only build the DrawerLayout. Its children are added later by init, inside
	 * createView.
	 */
	public XOneOpenStreetMapView(@NonNull Context context)
	{
		super(context);
	}
	
	public XOneOpenStreetMapView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public XOneOpenStreetMapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
    /**
     * Registers the lifecycle callback with the Application each time the view is attached.
     * Because the instance is created lazily, a re-attached view reuses the same callback, and
     * onDetachedFromWindow can unregister exactly that object.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (this.lifecycleCallback == null) {
            this.lifecycleCallback = new OnMapActivityLifecycleCallback(this);
        }
        ((Application)this.getApplicationContext()).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)this.lifecycleCallback);
    }

    /**
     * Cancels any marker loading still running, so it does not work on a detached view, and
     * detaches the map once its activity is destroyed. Destroy mode is off, so a view detached
     * and attached again keeps a working map.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (this.loadMarkersAsyncTask != null)
        {
            this.loadMarkersAsyncTask.cancel(true);
            this.loadMarkersAsyncTask = null;
        }

        // When the view is detached but its activity is still alive, the map is left intact so it
        // can be attached again.
        if (this.openStreetMap != null && (!(this.getContext() instanceof Activity) || ((Activity)this.getContext()).isDestroyed())) {
            this.openStreetMap.onDetach();
        }

        // This check also covers the null case, which happens when the view was never attached and
        // so has no callback to unregister.
        if (!(this.lifecycleCallback instanceof Application.ActivityLifecycleCallbacks)) {
            return;
        }
        ((Application)this.getApplicationContext()).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)this.lifecycleCallback);
    }

    /**
     * Only clicks on the POI button are handled here. When the start drawer is locked closed the
     * tap is only logged; otherwise the POI list slides in.
     */
    @Override
    public void onClick(View v) {
        if (v == this.vShowPoisButton)
        {
            if (getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                OpenStreetTools.DebugLog("No POIs to show.");
            else
                openDrawer(Gravity.START);
        }
    }

    @Override
    public void createView(Context context, IXoneAndroidApp appImp,
                           IEditBaseContent vParentImp, IXoneObject dataObjectImp,
                           XoneDataLayout dataLayoutImp,
                           Boolean bLocalVisualization, Boolean bLocalButtonHide,
                           Boolean bLocalInputData, Boolean bMobileControl,
                           IXoneCSSBaseObject cssClassImp,
                           int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight,
                           int nXmlFixedFont,
                           List<FrameBitmapData> arrButtonIcons,
                           int nCalendarImage, int nImageAssociate) throws Exception
    {
        // init builds the inner frame and the POI list first, because doCreateView and refreshSize
        // use both of them.
        init();
        this.vParent = vParentImp;
        this.dataObject = dataObjectImp;
        this.dataLayout = dataLayoutImp;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.sPropName = this.dataLayout.getPropData().getPropName();
        this.innerFrameLayout.removeAllViews();
        this.setTag(this.sPropName);
        this.doCreateView();
    }

    /**
     * The new host values are stored before anything else, so that createView or doRefreshInternal
     * works with them. On first use the call is turned into createView; bInputData ends up in the
     * bMobileControl position.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp appImp,
                        IEditBaseContent vParentImp, IXoneObject dataObjectImp,
                        XoneDataLayout dataLayoutImp, Boolean bInputData,
                        IXoneCSSBaseObject cssClassImp,
                        int nParentWidth, int nParentHeight,
                        int nScreenWidth, int nScreenHeight,
                        int nXmlFixedFont,
                        List<FrameBitmapData> arrButtonIcons,
                        int nCalendarImage, int nImageAssociate) throws Exception {
        this.vParent = vParentImp;
        this.dataObject = dataObjectImp;
        this.dataLayout = dataLayoutImp;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        if (!this.isCreated()) {
            this.createView(context, appImp, vParentImp, dataObjectImp, dataLayoutImp, false, false, false, bInputData, cssClassImp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nXmlFixedFont, arrButtonIcons, nCalendarImage, nImageAssociate);
            return;
        }
        this.doRefreshInternal();
    }

    @Override
    public boolean isCreated() {
        return this.bIsCreated;
    }

    /**
     * A false return leaves the tap unconsumed. That happens when the marker's id is not in the
     * POI adapter, or when its entry has no data object.
     */
    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        try {
            OpenStreetMarkerData markerData = this.poisListAdapter.findMarkerDataById(marker.getId());
            if (markerData == null) {
                return false;
            }
            if (markerData.getDataObject() == null) {
                return false;
            }
            return this.executeSelectedItem(markerData.getDataObject());
        }
        catch (Exception e) {
            // Any failure is reported to the activity's error handler, and the tap is left
            // unconsumed.
            this.handleError(e);
            return false;
        }
    }

    /**
     * Called for taps on the MapEventsOverlay. When the property has an "onmapclicked" handler, an
     * event carrying the tapped latitude and longitude is passed as "e" to the handlers, which run
     * asynchronously. The method returns true to consume the tap; with no handler it returns
     * false.
     */
    @Override
    public boolean singleTapConfirmedHelper(GeoPoint point)
    {
        // The context is cast to IXoneActivity further down, so this flow needs the host activity
        // to implement that interface.
        final EventHolderList lstEventHolder = this.dataObject.getEventCallback("onmapclicked", this.sPropName);
        if (lstEventHolder != null)
        {
            final ArrayList<CXoneNameValuePair> args = new ArrayList<>();
            EventOnMapClicked eventOnMapClicked = new EventOnMapClicked(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName, point.getLatitude(), point.getLongitude());
            args.add(new CXoneNameValuePair("e", eventOnMapClicked));
            EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask((IXoneActivity)this.getActivity(), this.dataObject, ((IXoneActivity)this.getActivity()).getHandler(), lstEventHolder, args.toArray(), null, null);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
            else {
                eventCallbackAsyncTask.execute(new Void[0]);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean longPressHelper(GeoPoint point)
    {
        // Same flow as singleTapConfirmedHelper, but for the "onmaplongclicked" event.
        final EventHolderList lstEventHolder = this.dataObject.getEventCallback("onmaplongclicked", this.sPropName);
        if (lstEventHolder != null)
        {
            final ArrayList<CXoneNameValuePair> args = new ArrayList<>();
            EventOnMapLongClicked eventOnMapLongClicked = new EventOnMapLongClicked(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName, point.getLatitude(), point.getLongitude());
            args.add(new CXoneNameValuePair("e", eventOnMapLongClicked));
            EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask((IXoneActivity)this.getActivity(), this.dataObject, ((IXoneActivity)this.getActivity()).getHandler(), lstEventHolder, args.toArray(), null, null);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
            else {
                eventCallbackAsyncTask.execute(new Void[0]);
            }
            return true;
        }
        return false;
    }

    /**
     * Drag start and intermediate drag moves are ignored; only the end of a drag is reported.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker)
    {
        // Reads the dropped position. If the property has an "onmarkerdragend" handler, the
        // handler gets these coordinates and a fresh wrapper around the dragged marker; that
        // wrapper has no script callback.
        GeoPoint markerPosition = marker.getPosition();
        final EventHolderList lstEventHolder = this.dataObject.getEventCallback("onmarkerdragend", this.sPropName);
        if (lstEventHolder != null)
        {
            final ArrayList<CXoneNameValuePair> args = new ArrayList<>();
            EventOnMarkerDragEnd eventOnMarkerDragEnd = new EventOnMarkerDragEnd(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName, markerPosition.getLatitude(), markerPosition.getLongitude(), null);
            eventOnMarkerDragEnd.marker = new OpenStreetMarkerScriptWrapper(this.openStreetMap, marker);
            args.add(new CXoneNameValuePair("e", eventOnMarkerDragEnd));
            EventCallbackAsyncTask eventCallbackAsyncTask = new EventCallbackAsyncTask((IXoneActivity)this.getActivity(), this.dataObject, ((IXoneActivity)this.getActivity()).getHandler(), lstEventHolder, args.toArray(), null, null);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                eventCallbackAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
            }
            else {
                eventCallbackAsyncTask.execute(new Void[0]);
            }
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    @ScriptAllowed
    public void zoomTo(Object... args)
    {
        // Exactly two arguments are required. Each is parsed from its string form, so a value that
        // is not a number throws NumberFormatException. showLocation then zooms in no closer than
        // level 16.
        Utils.CheckNullParameters("ZoomTo", args);
        Utils.CheckIncorrectParamCount("ZoomTo", args, 2);
        double latitude = Double.parseDouble(StringUtils.SafeToString(args[0]));
        double longitude = Double.parseDouble(StringUtils.SafeToString(args[1]));
        showLocation(new GeoPoint(latitude, longitude));
    }

    @Override
    @ScriptAllowed
    public void zoomToBounds(Object... args)
    {
        throw new UnsupportedOperationException("ZoomToBounds" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public Object zoomToMyLocation(Object... args)
    {
        throw new UnsupportedOperationException("ZoomToMyLocation" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public void restrictMapToBounds(Object... args) {
        throw new UnsupportedOperationException("RestrictMapToBounds" + "(): Not implemented yet");
    }

    /**
     * Drawer calls have to run on the UI thread, so calls from other threads are posted through
     * the activity.
     */
    @Override
    @ScriptAllowed
    public void showPoisMenu() {
        if (Utils.isUiThread()) {
            showDrawer();
        }
        else {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XOneOpenStreetMapView.this.showDrawer();
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void hidePoisMenu() {
        // Same thread handling as showPoisMenu.
        if (Utils.isUiThread()) {
            hideDrawer();
        }
        else {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XOneOpenStreetMapView.this.hideDrawer();
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void togglePoisMenu() {
        // Same thread handling as showPoisMenu.
        if (Utils.isUiThread()) {
            toggleDrawer();
        }
        else {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    XOneOpenStreetMapView.this.toggleDrawer();
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public boolean zoomToEncodeData(Object... args)
    {
        // The argument may be one script array or a list of values. Either way it becomes a String
        // array, which OpenStreetTools.getBoundingBox turns into the area to show.
        Utils.CheckNullParameters("ZoomToEncodeData", args);
        final String[] coordinates;
        if (args[0] instanceof NativeArray) {
            coordinates = StringUtils.convertObjectArray(((NativeArray)args[0]).toArray());
        }
        else {
            coordinates = StringUtils.convertObjectArray(args);
        }
        // An empty list returns false. Otherwise the method returns true as soon as the zoom is
        // done or queued; a failure on the UI thread goes to handleError instead.
        if (coordinates != null && coordinates.length > 0) {
            final BoundingBox boundingBox = OpenStreetTools.getBoundingBox(coordinates);
            if (Utils.isUiThread()) {
                this.openStreetMap.zoomToBoundingBox(boundingBox, true);
            }
            else {
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XOneOpenStreetMapView.this.openStreetMap.zoomToBoundingBox(boundingBox, true);
                        }
                        catch (Exception e) {
                            XOneOpenStreetMapView.this.handleError(e);
                        }
                    }
                });
            }
            return true;
        }
        return false;
    }

    @Override
    @ScriptAllowed
    public boolean removePolylines(Object... args) {
        throw new UnsupportedOperationException("RemovePolylines" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public boolean removeArea(Object... args) {
        // Takes one area id, as returned by drawArea or drawEncodeArea. An empty or unknown id
        // returns false and changes nothing.
        Utils.CheckNullParameters("RemoveArea", args);
        Utils.CheckIncorrectParamCount("RemoveArea", args, 1);
        final String id = StringUtils.SafeToString(args[0]);
        if (TextUtils.isEmpty(id) || !this.mapExternalAreas.containsKey(id)) {
            return false;
        }
        final Polygon polygon = this.mapExternalAreas.remove(id);
        if (polygon != null) {
            this.openStreetMap.getOverlays().remove(polygon);
        }
        return true;
    }

    @Override
    @ScriptAllowed
    public String drawEncode(Object... args) {
        throw new UnsupportedOperationException("DrawEncode" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public String drawEncodeArea(Object... args) {
        // Anything other than a script object returns an empty string and draws nothing. The
        // object's "data" string is decoded into points before the shared area drawing runs.
        Utils.CheckNullParameters("DrawEncodeArea", args);
        Utils.CheckIncorrectParamCount("DrawEncodeArea", args, 1);
        if (args[0] instanceof NativeObject) {
            return this.internalDrawEncodeArea((NativeObject) args[0]);
        }
        return "";
    }

    @Override
    @ScriptAllowed
    public String drawArea(Object... args) {
        // Anything other than a script object returns an empty string. Here "data" is read as a
        // raw object and converted to points by OpenStreetTools.safeGetPolygon.
        Utils.CheckNullParameters("DrawArea", args);
        Utils.CheckIncorrectParamCount("DrawArea", args, 1);
        if (args[0] instanceof NativeObject) {
            final NativeObject areaDetailsObject = (NativeObject)args[0];
            final List<GeoPoint> lstPolygonPoints = OpenStreetTools.safeGetPolygon(RhinoUtils.SafeGetObject(areaDetailsObject, "data", null));
            return this.internalDrawArea(areaDetailsObject, lstPolygonPoints);
        }
        return "";
    }

    @Override
    @ScriptAllowed
    public void clearAllPolylines() {
        throw new UnsupportedOperationException("ClearAllPolylines" + "(): Not implemented yet");
    }

    /**
     * Removes only the areas drawn from script, then forgets them. Markers, lines and routes stay.
     */
    @Override
    @ScriptAllowed
    public synchronized void clearAllAreas()
    {
        if (this.mapExternalAreas.size() <= 0) {
            return;
        }
        final List<Overlay> mapOverlays = this.openStreetMap.getOverlays();
        for (final Map.Entry<String, Polygon> polygonEntry : this.mapExternalAreas.entrySet()) {
            mapOverlays.remove(polygonEntry.getValue());
        }
        this.mapExternalAreas.clear();
    }

    @Override
    @ScriptAllowed
    public void startDistanceMeter(Object... args) {
        throw new UnsupportedOperationException("StartDistanceMeter" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public void stopDistanceMeter() {
        throw new UnsupportedOperationException("StopDistanceMeter" + "(): Not implemented yet");
    }

    /**
     * Creates the overlay when there is none. disableRotation removes it from the map and clears
     * the field, so after that enableRotation adds it again.
     */
    @Override
    @ScriptAllowed
    public void enableRotation() {
        // The slot 6 used here is ROTATION_OVERLAY_INDEX_START_POSITION.
        if (this.rotationGestureOverlay == null) {
            (this.rotationGestureOverlay = new RotationGestureOverlay(this.openStreetMap)).setEnabled(true);
            this.addNewOverlay(6, this.rotationGestureOverlay);
        }
    }

    @Override
    @ScriptAllowed
    public void disableRotation() {
        // removeOverlaySafe also copes with a map that does not exist yet.
        if (this.rotationGestureOverlay == null) {
            return;
        }
        this.removeOverlaySafe(this.rotationGestureOverlay);
        this.rotationGestureOverlay = null;
    }

    /**
     * The minimap is a fifth of the screen in each dimension, for example 216 by 384 on a 1080 by
     * 1920 display. Hiding drops the instance, so calling showMinimap again adds it back.
     */
    @Override
    @ScriptAllowed
    public void showMinimap() {
        if (this.minimapOverlay == null) {
            final DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
            this.minimapOverlay = new MinimapOverlay(this.getContext(), this.openStreetMap.getTileRequestCompleteHandler());
            this.minimapOverlay.setWidth(displayMetrics.widthPixels / 5);
            this.minimapOverlay.setHeight(displayMetrics.heightPixels / 5);
            // The slot 9 used here is MINIMAP_OVERLAY_INDEX_START_POSITION.
            this.addNewOverlay(9, this.minimapOverlay);
        }
    }

    @Override
    @ScriptAllowed
    public void hideMinimap() {
        // Hiding when nothing is shown does nothing.
        if (this.minimapOverlay == null) {
            return;
        }
        this.openStreetMap.getOverlays().remove(this.minimapOverlay);
        this.minimapOverlay = null;
    }

    /**
     * The scale bar is centred at half the screen width, 10 px from the top. Hiding drops the
     * instance, so calling showScale again adds it back.
     */
    @Override
    @ScriptAllowed
    public void showScale() {
        if (this.scaleBarOverlay == null) {
            final DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
            (this.scaleBarOverlay = new ScaleBarOverlay(this.openStreetMap)).setCentred(true);
            this.scaleBarOverlay.setScaleBarOffset(displayMetrics.widthPixels / 2, 10);
            // The slot 8 used here is SCALE_OVERLAY_INDEX_START_POSITION.
            this.addNewOverlay(8, this.scaleBarOverlay);
        }
    }

    @Override
    @ScriptAllowed
    public void hideScale() {
        if (this.scaleBarOverlay == null) {
            return;
        }
        this.openStreetMap.getOverlays().remove(this.scaleBarOverlay);
        this.scaleBarOverlay = null;
    }

    @Override
    @ScriptAllowed
    public void showCompass() {
        // An existing compass is only enabled again, since hideCompass keeps it in the overlay
        // list.
        if (this.compassOverlay == null) {
            this.compassOverlay = new CompassOverlay(this.getContext(), new InternalCompassOrientationProvider(this.getContext()), this.openStreetMap);
            if (this.bShowPois) {
                final float compassCenterX = 35.0f; // the served CompassOverlay starts its centre at (35, 35)
                final float compassCenterY = 35.0f;
                // Adds 80, the same value as POIS_BUTTON_WIDTH_DP, so the compass sits to the
                // right of the POI button, at a centre of (115, 35).
                this.compassOverlay.setCompassCenter(compassCenterX + 80.0f, compassCenterY);
            }
            this.compassOverlay.enableCompass();
            this.addNewOverlay(7, this.compassOverlay);
        }
        else {
            this.compassOverlay.enableCompass();
        }
    }

    @Override
    @ScriptAllowed
    public void hideCompass() {
        // Disables the compass but keeps it in the overlay list, so showCompass can turn it back
        // on without adding a second one.
        if (this.compassOverlay == null) {
            return;
        }
        this.compassOverlay.disableCompass();
    }

    @Override
    @ScriptAllowed
    public void drawRoute(Object... args) throws IOException, JSONException {
        // Takes either one options object or positional arguments, up to seven. The object form
        // reads route, either waypoints or the destination and source coordinates, mode,
        // strokeColor, strokeWidth, urlType and url. The positional form reads id, destination
        // latitude and longitude, source latitude and longitude, and optionally mode and color.
        Utils.CheckNullParameters("DrawRoute", args);
        Utils.CheckIncorrectParamRange("DrawRoute", args, 1, 7);

        String routeId;
        String travelMode = "driving";
        String routeServiceType;
        ArrayList<GeoPoint> locationsArray;
        int color = Color.parseColor("#0000FF");
        float width = 5;
        String serverUrl = null;

        if (args[0] instanceof NativeObject)
        {
            NativeObject optionsObject = (NativeObject)args[0];
            routeId = RhinoUtils.SafeGetString(optionsObject, "route", "");
            if (optionsObject.containsKey("waypoints"))
            {
                NativeArray lstPoints = RhinoUtils.SafeGetNativeArray(optionsObject, "waypoints", null);
                locationsArray = OpenStreetTools.toGeoPointList(lstPoints);
            }
            else if (optionsObject.containsKey("destinationLatitude"))
            {
                // A missing or non-numeric coordinate falls back to -200 before
                // OpenStreetTools.validate checks the point. The list built here holds the
                // destination first and the source second.
                double latitude = RhinoUtils.SafeGetDouble(optionsObject, "destinationLatitude", -200);
                double longitude = RhinoUtils.SafeGetDouble(optionsObject, "destinationLongitude", -200);
                GeoPoint destinationPoint = new GeoPoint(latitude, longitude);
                OpenStreetTools.validate(destinationPoint);
                locationsArray = new ArrayList<>();
                locationsArray.add(destinationPoint);
                latitude = RhinoUtils.SafeGetDouble(optionsObject, "sourceLatitude", -200);
                longitude = RhinoUtils.SafeGetDouble(optionsObject, "sourceLongitude", -200);
                GeoPoint sourcePoint = new GeoPoint(latitude, longitude);
                OpenStreetTools.validate(sourcePoint);
                locationsArray.add(sourcePoint);
            }
            else
            {
                // An options object with neither waypoints nor destinationLatitude is rejected.
                throw new IllegalArgumentException("DrawRoute" + "(): Error, empty destination latitude");
            }
            travelMode = RhinoUtils.SafeGetString(optionsObject, "mode", "driving");
            String strokeColor = RhinoUtils.SafeGetString(optionsObject, "strokeColor", "#0000FF");
            color = Color.parseColor(strokeColor);
            width = RhinoUtils.SafeGetFloat(optionsObject, "strokeWidth", 5);
            routeServiceType = RhinoUtils.SafeGetString(optionsObject, "urlType", "default");
            serverUrl = RhinoUtils.SafeGetString(optionsObject, "url", null);
        }
        else
        {
            // The positional form keeps the default width of 5, has no url and always uses the
            // default service.
            routeId = StringUtils.SafeToString(args[0]);
            double latitude = NumberUtils.SafeToDouble(args[1], -200);
            double longitude = NumberUtils.SafeToDouble(args[2], -200);
            final GeoPoint destinationPoint = new GeoPoint(latitude, longitude);
            OpenStreetTools.validate(destinationPoint);
            locationsArray = new ArrayList<>();
            locationsArray.add(destinationPoint);
            latitude = NumberUtils.SafeToDouble(args[3], -200);
            longitude = NumberUtils.SafeToDouble(args[4], -200);
            final GeoPoint sourcePoint = new GeoPoint(latitude, longitude);
            OpenStreetTools.validate(sourcePoint);
            locationsArray.add(sourcePoint);
            if (args.length >= 6) {
                travelMode = StringUtils.SafeToString(args[5]);
            }
            if (args.length >= 7) {
                color = Color.parseColor(StringUtils.SafeToString(args[6]));
            }
            routeServiceType = "default";
        }

        // An urlType given as an empty string is rejected here.
        if (TextUtils.isEmpty(routeServiceType)) {
            throw new IllegalArgumentException("Empty route service type");
        }

        final Road road;
        switch (routeServiceType) {
            case "osm2po":
                road = this.getRoadFromOsm2PoServer("DrawRoute", serverUrl, locationsArray);
                break;
            // There is no break after "default": it sets the built-in OSRM server and falls
            // through to "osrm". An explicit "osrm" uses the caller's url and throws if that url
            // is empty.
            case "default":
                serverUrl = "http://router.project-osrm.org/route/v1/";
            case "osrm":
                road = this.getRoadFromOsrmServer("DrawRoute", serverUrl, travelMode, locationsArray);
                break;
            default:
                throw new IllegalArgumentException("DrawRoute" + "(): Unknown service type " + routeServiceType);
        }

        // No road found becomes an IOException, so nothing is drawn or stored.
        if (road == null) {
            throw new IOException("DrawRoute" + "(): Route not found");
        }

        // The polyline takes the route id as its own id, and is added to that id's list. Drawing
        // twice with id "a" therefore leaves two polylines under "a", and clearRoute("a") removes
        // both.
        final Polyline routeLine = RoadManager.buildRoadOverlay(road, color, width);
        routeLine.setId(routeId);
        ArrayList<Polyline> routeLines;
        if ((routeLines = this.mapRoutePolylines.get(routeId)) == null) {
            (routeLines = new ArrayList<>()).add(routeLine);
            this.mapRoutePolylines.put(routeId, routeLines);
        }
        else {
            routeLines.add(routeLine);
        }

        // The slot 4 used here is ROUTE_OVERLAY_INDEX_START_POSITION.
        this.addNewOverlay(4, routeLine);
    }

    @NonNull
    private Road getRoadFromOsm2PoServer(@NonNull final String functionName, @NonNull String serverUrl, @NonNull final ArrayList<GeoPoint> locationsArray) throws IOException, JSONException {
        // Only the first two points are passed on; with fewer than two points, get(1) throws
        // IndexOutOfBoundsException.
        if (TextUtils.isEmpty(serverUrl)) {
            throw new IllegalArgumentException(functionName + "(): Empty url argument");
        }

        return Osm2PoRouteTools.getRoute(serverUrl, locationsArray.get(0), locationsArray.get(1));
    }

    @NonNull
    private Road getRoadFromOsrmServer(@NonNull final String functionName, @NonNull final String url, @NonNull final String travelMode, @NonNull final ArrayList<GeoPoint> locationsArray) throws IOException, JSONException {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException(functionName + "(): Empty url argument");
        }

        // The whole point list is passed to OSRM. The user agent is the app name followed by "/1";
        // an app named X sends "X/1".
        final OSRMRoadManager roadManager = new OSRMRoadManager(this.getApplicationContext());
        roadManager.setService(url);
        roadManager.setUserAgent(this.getAndroidApp().getAppName() + "/1");
        roadManager.setMode(travelMode);

        return roadManager.getRoad(locationsArray);
    }

    @Override
    @ScriptAllowed
    public void clearRoute(String... arrRoutes) {
        if (arrRoutes == null) {
            return;
        }
        if (arrRoutes.length <= 0) {
            return;
        }
        for (final String routeId : arrRoutes) {
            if (!this.mapRoutePolylines.containsKey(routeId)) {
                return;
            }
            ArrayList<Polyline> polylines;
            if ((polylines = this.mapRoutePolylines.get(routeId)) == null) {
                return;
            }
            // On the UI thread each polyline is removed at once; from other threads the removal is
            // posted to this view. Each posted runnable holds its own polyline, so the removal
            // still works after the id has been dropped from the map.
            for (final Polyline polyLine : polylines) {
                if (Utils.isUiThread()) {
                    this.openStreetMap.getOverlays().remove(polyLine);
                }
                else {
                    this.post((Runnable)new Runnable() {
                        @Override
                        public void run() {
                            XOneOpenStreetMapView.this.openStreetMap.getOverlays().remove(polyLine);
                        }
                    });
                }
            }
            polylines.clear();
            this.mapRoutePolylines.remove(routeId);
        }
    }

    @Override
    @ScriptAllowed
    public void clearAllRoutes(){
        // The keys are copied into an array first, because clearRoute removes entries from the
        // same map while it loops over them.
        if (this.mapRoutePolylines.size() <= 0) {
            return;
        }
        this.clearRoute(this.mapRoutePolylines.keySet().toArray(new String[0]));
    }

    @Override
    @ScriptAllowed
    public void routeTo(Object... args)
    {
        Utils.CheckNullParameters("RouteTo", args);
        Utils.CheckIncorrectParamCount("RouteTo", args, 1);
        // Only an options object is handled. The "source" key decides where the route goes, and a
        // missing or empty source counts as "internal".
        if (args[0] instanceof NativeObject) {
            NativeObject options = null;
            options = (NativeObject)args[0];
            String source = RhinoUtils.SafeGetString(options, "source", "internal");
            if (TextUtils.isEmpty(source)) {
                source = "internal";
            }
            switch (source) {
                case "internal":
                    options.remove("source");
                    return;
                case "google_maps":
                // "google_maps" and "external" both open Google Maps. Before an external app is
                // launched, doApplicationInstalledCheck throws IllegalArgumentException if that
                // app is missing.
                case "external":
                    this.doApplicationInstalledCheck("RouteTo", "com.google.android.apps.maps");
                    this.launchRouteToIntent(options, "com.google.android.apps.maps");
                    return;
                case "osmand":
                    this.doApplicationInstalledCheck("RouteTo", "net.osmand");
                    this.launchRouteToIntent(options, "net.osmand");
                    return;
                case "osmand_plus":
                    this.doApplicationInstalledCheck("RouteTo", "net.osmand.plus");
                    this.launchRouteToIntent(options, "net.osmand.plus");
                    return;
                default:
                    // Any other source is taken as the package name of a map application
                    this.doApplicationInstalledCheck("RouteTo", source);
                    this.launchRouteToIntent(options, source);
                    return;
            }
        }
    }

    @Override
    @ScriptAllowed
    public void drawLine(Object... args){
        // Takes an options object (line, strokeColor, mode, locations) or positional arguments:
        // id, color, mode, then either one numeric array or flat latitude and longitude values.
        Utils.CheckNullParameters("DrawLine", args);
        Utils.CheckIncorrectParamRange("DrawLine", args, 1, -1);
        String sLine;
        String sMode;
        final ArrayList<GeoPoint> lstPoints;
        int nStrokeColor;
        if (args[0] instanceof NativeObject)
        {
            NativeObject options = (NativeObject)args[0];
            sLine = RhinoUtils.SafeGetString(options, "line", "");
            // strokeColor has no usable default: when it is absent, parseColor gets an empty
            // string and throws IllegalArgumentException.
            nStrokeColor = Color.parseColor(RhinoUtils.SafeGetString(options, "strokeColor", ""));
            sMode = RhinoUtils.SafeGetString(options, "mode", "normal");
            NativeArray locations = RhinoUtils.SafeGetNativeArray(options, "locations", null);
            lstPoints = OpenStreetTools.toLatLngList(locations);
        }
        else
        {
            sLine = StringUtils.SafeToString(args[0]);
            nStrokeColor = Color.parseColor(StringUtils.SafeToString(args[1]));
            sMode = StringUtils.SafeToString(args[2], "normal");

            Object[] points;
            if (args[3] instanceof NativeArray) {
                points = (Object[]) TypeConverter.toJava(((NativeArray) args[3]), Double[].class);
            } else {
                points = new Object[args.length - 3];
                System.arraycopy(args, 3, points, 0, args.length - 3);
            }

            lstPoints = new ArrayList<>();
            // Values are read as latitude and longitude pairs, and an odd trailing value is
            // ignored. For example, five values give i = 0 and 2, so two points. A non-numeric
            // value becomes -1.
            for (int i = 0; i <= points.length - 2; i += 2) {
                // Convert to double and add to point list
                double latitude = NumberUtils.SafeToDouble(points[i], -1D);
                double longitude = NumberUtils.SafeToDouble(points[i+1], -1D);
                lstPoints.add(new GeoPoint(latitude, longitude));
            }
        }

        // At least one point is required.
        if (lstPoints.size() <= 0) {
            throw new IllegalArgumentException("DrawLine" + "(): List of points is empty");
        }

        final String sFinalLine = sLine;
        final int nFinalStrokeColor = nStrokeColor;
        final String sFinalMode = sMode;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // compareTo(...) == 0 is an exact, case-sensitive match, so "Dashed" falls to the
                // last branch and draws a solid line.
                if (sFinalMode.compareTo("dashed") == 0) {
                    XOneOpenStreetMapView.this.drawLineOnMap(sFinalLine, nFinalStrokeColor, LinePattern.DASHED, lstPoints);
                }
                else if (sFinalMode.compareTo("dotted") == 0) {
                    XOneOpenStreetMapView.this.drawLineOnMap(sFinalLine, nFinalStrokeColor, LinePattern.DOTTED, lstPoints);
                }
                else if (sFinalMode.compareTo("mixed") == 0) {
                    XOneOpenStreetMapView.this.drawLineOnMap(sFinalLine, nFinalStrokeColor, LinePattern.MIXED, lstPoints);
                }
                else {
                    XOneOpenStreetMapView.this.drawLineOnMap(sFinalLine, nFinalStrokeColor, LinePattern.NORMAL, lstPoints);
                }
            }
        };
        // Runs at once on the UI thread; otherwise the work is posted to this view, and drawLine
        // returns before the line exists.
        if (Utils.isUiThread()) {
            runnable.run();
        }
        else {
            this.post(runnable);
        }
    }

    @Override
    @ScriptAllowed
    public void clearLine(String... arrLines)
    {
        // Same removal flow as clearRoute. Here the polylines are removed through
        // removeOverlaySafe, which tolerates a missing map.
        if (this.mapLinePolylines.size() <= 0) {
            return;
        }
        if (arrLines == null) {
            return;
        }
        if (arrLines.length <= 0) {
            return;
        }
        for (String routeId : arrLines) {
            if (!this.mapLinePolylines.containsKey(routeId)) {
                return;
            }
            ArrayList<Polyline> lstPolylines;
            if ((lstPolylines = this.mapLinePolylines.get(routeId)) == null) {
                return;
            }
            for (final Polyline sectionLine : lstPolylines) {
                if (Utils.isUiThread()) {
                    this.removeOverlaySafe(sectionLine);
                }
                else {
                    this.post((Runnable)new Runnable() {
                        @Override
                        public void run() {
                            XOneOpenStreetMapView.this.removeOverlaySafe(sectionLine);
                        }
                    });
                }
            }
            lstPolylines.clear();
            this.mapLinePolylines.remove(routeId);
        }
    }

    @Override
    @ScriptAllowed
    public void clearAllLines() {
        // The keys are copied first, because clearLine removes entries while it loops over them.
        if (this.mapLinePolylines.size() <= 0) {
            return;
        }
        this.clearLine(this.mapLinePolylines.keySet().toArray(new String[0]));
    }

    @Override
    @Nullable
    public Object getUserLocation() {
        // Returns null when there is no location overlay, when it is disabled, or when no fix has
        // arrived yet. Otherwise it returns a script object with latitude and longitude.
        if (this.myLocationOverlay == null) {
            return null;
        }
        if (!this.myLocationOverlay.isMyLocationEnabled()) {
            return null;
        }
        final Location location = this.myLocationOverlay.getLastFix();
        if (location == null) {
            return null;
        }
        NativeObject userLocation = new NativeObject();
        RhinoUtils.SafePutDouble(userLocation, "latitude", location.getLatitude());
        RhinoUtils.SafePutDouble(userLocation, "longitude", location.getLongitude());
        return userLocation;
    }

    @Override
    @ScriptAllowed
    public boolean isUserLocationEnabled(){
        return this.myLocationOverlay != null && this.myLocationOverlay.isMyLocationEnabled();
    }

    @Override
    @ScriptAllowed
    public void enableUserLocation(){
        // addOverlays always creates the location overlay, so once the map exists this usually
        // takes the enable branch. The new overlay uses slot 5, which is
        // LOCATION_OVERLAY_INDEX_START_POSITION.
        if (this.myLocationOverlay == null) {
            this.myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this.getContext()), this.openStreetMap);
            this.myLocationOverlay.enableMyLocation();
			this.addNewOverlay(5, this.myLocationOverlay);
        }
        else if (Utils.isUiThread()) {
            this.myLocationOverlay.enableMyLocation();
        }
        else {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        XOneOpenStreetMapView.this.myLocationOverlay.enableMyLocation();
                    }
                    catch (Exception e) {
                        XOneOpenStreetMapView.this.handleError(e);
                    }
                }
            });
        }
    }

    @Override
    @ScriptAllowed
    public void disableUserLocation(){
        // Only disables the overlay, which stays in the list; isUserLocationEnabled then returns
        // false.
        if (this.myLocationOverlay == null) {
            return;
        }
        this.myLocationOverlay.disableMyLocation();
    }

    @Override
    @ScriptAllowed
    public Object addMarker(Object... args)
    {
        // Takes one options object or two coordinates. In the object form, latitude and longitude
        // are cast straight to Double, so a missing value or one of another type throws. In the
        // positional form, a non-numeric value becomes 0.
        Utils.CheckNullParameters("AddMarker", args);
        Utils.CheckIncorrectParamRange("AddMarker", args, 1, 2);

        double nLatitude;
        double nLongitude;
        double nAlpha = 1;
        double nRotation = 0;
        boolean bDraggable = false;
        String sIconPath = null;
        boolean bPersist = true;
        Object oExtraData = null;
        Function jsCallback = null;

        if (args.length == 1)
        {
            NativeObject options = (NativeObject)args[0];
            nLatitude = (Double)options.get("latitude");
            nLongitude = (Double)options.get("longitude");
            String sIconPathAux = (String)options.get("icon");
            // The icon path is resolved against the app's execution path. When the resulting file
            // does not exist, the built-in POI drawable is used instead.
            sIconPath = Utils.getAbsolutePath(this.getAndroidApp().getAppName(), this.getAndroidApp().getExecutionPath(), sIconPathAux, 2);
            bDraggable = RhinoUtils.SafeGetBoolean(options, "draggable", false);
            bPersist = RhinoUtils.SafeGetBoolean(options, "persist", true);
            nAlpha = RhinoUtils.SafeGetFloat(options, "alpha", 1);
            nRotation = RhinoUtils.SafeGetFloat(options, "rotation", 0);
            oExtraData = RhinoUtils.SafeGetObject(options, "tag", null);
            jsCallback = RhinoUtils.SafeGetFunction(options, "callback", null);
        }
        else
        {
            nLatitude = NumberUtils.SafeToDouble(args[0],0);
            nLongitude = NumberUtils.SafeToDouble(args[1],0);
        }

        final GeoPoint position = new GeoPoint(nLatitude, nLongitude);
        final Marker marker = new Marker(this.openStreetMap);
        marker.setPosition(position);

        File fileIcon = (!TextUtils.isEmpty(sIconPath) ? new File(sIconPath) : null);
        if (fileIcon != null && fileIcon.exists() && fileIcon.isFile()) {
            marker.setIcon(Drawable.createFromPath(fileIcon.getAbsolutePath()));
        }
        else {
            marker.setIcon(this.getResources().getDrawable(R.drawable.ic_spotlight_poi));
        }

        marker.setDraggable(bDraggable);
        if (bDraggable) {
            marker.setOnMarkerDragListener(this);
        }
        marker.setAlpha((float)nAlpha);
        marker.setRotation((float)nRotation);
        // The marker id is the tag's string form, or a random UUID when there is no tag. Two
        // persisted markers with the same tag share an id, and the later one replaces the earlier
        // in mapExternalMarkers; the earlier marker stays on the map.
        if (oExtraData != null) {
            marker.setId(oExtraData.toString());
        }
        else {
            marker.setId(UUID.randomUUID().toString());
        }

        this.addMarkerInternal(marker);

        String markerId = marker.getId();
        // The wrapper carries the map, the marker, the optional script callback and the self
        // object. Only persisted wrappers are stored, so a marker added with persist false cannot
        // be removed by id and is not redrawn after a refresh.
        OpenStreetMarkerScriptWrapper markerRef = new OpenStreetMarkerScriptWrapper(this.openStreetMap, marker, jsCallback, this.getSelfObject());
        if (bPersist) {
            this.mapExternalMarkers.put(markerId, markerRef);
        }
        return markerRef;
    }

    /**
     * Accepts a marker id string or a wrapper. A wrapper is removed through the id of its
     * marker.
     */
    @Override
    @ScriptAllowed
    public boolean removeMarker(Object... args)
    {
        Utils.CheckNullParameters("removeMarker", args);
        Utils.CheckIncorrectParamCount("removeMarker", args, 1);

        // A string id only counts when it belongs to a persisted marker. For a wrapper, the call
        // recurses with its marker's id, so a non-persisted wrapper returns false. Any other type
        // also returns false.
        if (args[0] instanceof CharSequence)
        {
            String markerId = args[0].toString();
            if (this.mapExternalMarkers.containsKey(markerId))
            {
                OpenStreetMarkerScriptWrapper markerRef = this.mapExternalMarkers.remove(markerId);
                if (markerRef != null) {
                    this.removeMarkerInternal(markerRef.getMarker());
                }
                return true;
            }
        }
        else if (args[0] instanceof OpenStreetMarkerScriptWrapper)
        {
            return this.removeMarker(((OpenStreetMarkerScriptWrapper)args[0]).getMarker().getId());
        }
        return false;
    }
	
    private void removeMarkerInternal(Marker marker)
    {
        if (this.openStreetMap == null) {
            return;
        }
        // osmdroid's Marker.remove takes the marker out of the map's overlays.
        marker.remove(this.openStreetMap);
    }
	
    private void refreshVisibility() throws InterruptedException {
        // Whether the property is hidden is decided by ControlsUtils from the data object and
        // layout. GONE also frees the view's space in the layout, unlike INVISIBLE.
        bDisableVisible = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, this.sPropName);
        if (bDisableVisible) {
            this.setVisibility(GONE);
        } else {
            this.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns false when there is no property name, no contents collection, or no "selecteditem"
     * node in that collection. Otherwise it starts the selected-item task and returns true, which
     * consumes the marker tap.
     */
    private boolean executeSelectedItem(@NonNull IXoneObject dataObjectParam) throws Exception {
        if (TextUtils.isEmpty(this.sPropName)) {
            return false;
        }

        final IXoneCollection lstCollection = this.getContentCollection();
        if (lstCollection == null) {
            return false;
        }

        if (lstCollection.getProperties().SelectSingleNode("selecteditem") == null) {
            return false;
        }

        final IXoneActivity activity = (IXoneActivity) this.getActivity();
        // The activity is passed as a weak reference, so a pending task does not keep a finished
        // activity in memory.
        final OpenStreetExecuteSelectedItemNodeAsyncTask executeSelectedItemTask = new OpenStreetExecuteSelectedItemNodeAsyncTask(this.getAndroidApp(), new WeakReference<>(activity), dataObjectParam, activity.getHandler());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            executeSelectedItemTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            executeSelectedItemTask.execute();
        }

        return true;
    }
	
    /**
     * Reads the property's "contents" attribute. It returns null when there is no data object or
     * no property name.
     */
    public String getContentName() throws Exception {
        if ((this.dataObject != null) && !TextUtils.isEmpty(this.sPropName)) {
            return this.dataObject.FieldPropertyValue(this.sPropName, "contents");
        }
        return null;
    }

	@Nullable
    private IXoneCollection getContentCollection() throws Exception {
        final String contentName = this.getContentName();
        if (TextUtils.isEmpty(contentName)) {
            return null;
        }
        return this.dataObject.Contents(contentName);
    }
	
	/**
	 * The application context has to implement IXoneAndroidApp; otherwise this cast throws
	 * ClassCastException.
	 */
	private IXoneAndroidApp getAndroidApp() {
		return (IXoneAndroidApp)this.getApplicationContext();
	}
	
    /**
     * Needs API 14 or later. DrawerLayout takes its main content as the first child and drawers
     * after it, so the map frame goes first and the POI list second; refreshSize later gives the
     * list its START gravity.
     */
    private void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            throw new UnsupportedOperationException("OpenStreetMap is not available on API levels lower than 14 (Ice Cream Sandwich)");
        }
        this.bIsCreated = false;
        this.innerFrameLayout = new FrameLayout(this.getContext());
        this.navList = new ListView(getContext());
        navList.setBackgroundColor(Color.WHITE);

        this.poisListAdapter = new OpenStreetPoisListAdapter(this);
        this.navList.setAdapter(this.poisListAdapter);

        this.addView(this.innerFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.addView(this.navList);
    }

    private void refreshSize() throws Exception
    {
        // Width and height come from the property's attributes, resolved against the base, parent
        // and screen sizes.
        int nWidth = Utils.getDimensionFromString(this.getContext(), this.dataObject.FieldPropertyValue(this.sPropName, "width"), this.getAndroidApp().getBaseWidth(), this.nParentWidth, this.nScreenWidth);
        int nHeight = Utils.getDimensionFromString(this.getContext(), this.dataObject.FieldPropertyValue(this.sPropName, "height"), this.getAndroidApp().getBaseHeight(), this.nParentHeight, this.nScreenHeight);

        LinearLayout.LayoutParams mainFrameLayoutParam = new LinearLayout.LayoutParams(nWidth, nHeight);
        this.setLayoutParams(mainFrameLayoutParam);

        // The POI drawer is two thirds of the view's width and its full height: a view 900 pixels
        // wide gets a 600-pixel drawer.
        DrawerLayout.LayoutParams osmLayoutParams = new DrawerLayout.LayoutParams((int) (nWidth / 1.5), nHeight);
        osmLayoutParams.gravity = Gravity.START;
        this.navList.setLayoutParams(osmLayoutParams);
    }

	/**
	 * The steps run in this order: size, then contents, then options, then the host check, and
	 * only then the map. A missing "contents" attribute or an unknown collection throws before
	 * anything is shown.
	 */
	private void doCreateView() throws Exception {
        this.refreshSize();
        String contentName = this.getContentName();
        if (TextUtils.isEmpty(contentName)) {
            throw new IllegalArgumentException("Property " + this.sPropName + " in collection " + this.dataObject.getOwnerCollection().getName() + " has not declared contents attribute");
        }
        this.dataCollection = this.dataObject.Contents(contentName);
        if (this.dataCollection == null) {
            throw new IllegalArgumentException("Collection " + contentName + " not found");
        }
        this.bZoomToMyLocation = NumberUtils.SafeToBool(this.dataObject.FieldPropertyValue(this.sPropName, "zoom-to-my-location"), false);
        // zoom-to-pois, show-pois, clear-lines-on-refresh, compass, scale and minimap default to
        // true; the other options default to false.
        this.bZoomToPois = NumberUtils.SafeToBool(this.dataObject.FieldPropertyValue(this.sPropName, "zoom-to-pois"), true);
        this.bShowPois = NumberUtils.SafeToBool(this.dataObject.FieldPropertyValue(this.sPropName, "show-pois"), true);
        this.bClearLinesOnRefresh = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "clear-lines-on-refresh"), true);
        this.bClearMarkersOnRefresh = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "clear-markers-on-refresh"), false);
        this.bAllowRotate = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "allow-rotate"), false);
        this.bShowCompass = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "show-compass"), true);
        this.bShowScale = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "show-scale"), true);
        this.bShowMinimap = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "show-minimap"), true);
        this.bOfflineMaps = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "offline-maps"), false);
        this.sStoragePath = StringUtils.SafeToString(this.dataObject.FieldPropertyValue(this.sPropName, "storage-path"), null);
        this.bIgnoreGeocodingErrors = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "ignore-geocoding-errors"), false);
        this.bFollowLocationOnBackground = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "follow-location-on-background"), false);
        this.sZoomButtonsVisibility = StringUtils.SafeToString(this.dataObject.FieldPropertyValue(this.sPropName, "zoom-buttons-visibility"), "show_and_fade");

        // When the host is not a FragmentActivity the method stops here: no map is built and
        // bIsCreated stays false.
        if (!(this.vParent.getXoneActivity() instanceof FragmentActivity)) {
            return;
        }
        this.innerFrameLayout.setId(this.getAndroidApp().getId());
        this.vParent.addViewToContentList(this);

        // With POIs hidden, no button is created and the drawer is locked closed, which makes the
        // drawer helpers do nothing.
        if (this.arePoisVisible()) {
            this.addShowPoisButton();
        } else {
            this.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
        }

        this.doOpenStreetMapCreate();
        this.bIsCreated = true;
    }

    private void doOpenStreetMapCreate()
    {
        final IXoneAndroidApp androidApp = this.getAndroidApp();
        // osmdroid's Configuration is shared by the whole process, so these paths apply to every
        // MapView. They are set before the MapView is constructed. Tiles are cached under
        // cacheDir/openStreetMap/tiles unless storage-path names another directory.
        final IConfigurationProvider config = Configuration.getInstance();
        final File storageDirectory = (TextUtils.isEmpty(this.sStoragePath) ? new File(androidApp.getCacheDir(), "openStreetMap") :
                Utils.getFile(androidApp.getAppName(), androidApp.getExecutionPath(), this.sStoragePath, false, 1));

        config.setOsmdroidBasePath(storageDirectory);
        config.setOsmdroidTileCache(new File(storageDirectory, "tiles"));
        config.setUserAgentValue(androidApp.getAppName());

        this.openStreetMap = new MapView(this.getContext());
        this.openStreetMap.setDestroyMode(false);
        this.openStreetMap.setTileSource(TileSourceFactory.MAPNIK);
        // In offline mode the map downloads no tiles and shows only what is already stored
        // locally.
        this.openStreetMap.setUseDataConnection(!this.bOfflineMaps);
        this.limitMapToKnownWorld();

        // The two -1 values are MATCH_PARENT for width and height.
        this.innerFrameLayout.addView(this.openStreetMap, -1, -1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // Generic motion events from a mouse wheel are passed to a zoom handler; that listener
            // exists from API 12.
            this.openStreetMap.setOnGenericMotionListener((View.OnGenericMotionListener)new OnMouseWheelCallback(this.openStreetMap));
        }

        final CustomZoomButtonsController zoomController = this.openStreetMap.getZoomController();
        switch (this.sZoomButtonsVisibility) {
            case "never":
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER);
                break;
            // default sits just before "show_and_fade" and falls through into it, so any unknown
            // value behaves like "show_and_fade".
            default:
            case "show_and_fade":
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
                break;
            case "always":
                zoomController.setVisibility(CustomZoomButtonsController.Visibility.ALWAYS);
                break;
        }

        this.openStreetMap.setMultiTouchControls(true);
        this.openStreetMap.setTilesScaledToDpi(true);
        // Overlays are added before the marker load. showMyLocationIfFirstTime has to come last,
        // because it uses the location overlay that addOverlays creates.
        this.addOverlays();
        this.loadMarkers();
        this.showMyLocationIfFirstTime();
    }
	
	private void addOverlays()
	{
        DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();

        // Starting from an empty list, the events overlay takes slot 0. The location overlay at
        // slot 5 then gets four empty pads at 1 to 4, and rotation, compass, scale and minimap
        // follow at 6 to 9. When a step is skipped, the next one is padded in its place; without
        // rotation, the compass at 7 gets one pad at 6.
        this.addNewOverlay(XOneOpenStreetMapView.MAP_EVENTS_OVERLAY_INDEX_START_POSITION, new MapEventsOverlay(this));

        this.myLocationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(this.getContext()), this.openStreetMap);
        // Auto-stop is turned off only when follow-location-on-background is set.
        this.myLocationOverlay.setEnableAutoStop(this.bFollowLocationOnBackground ? false : true);
        this.myLocationOverlay.enableMyLocation();
        this.addNewOverlay(XOneOpenStreetMapView.LOCATION_OVERLAY_INDEX_START_POSITION, this.myLocationOverlay);

        if (this.bAllowRotate)
        {
            this.rotationGestureOverlay = new RotationGestureOverlay(this.openStreetMap);
            this.rotationGestureOverlay.setEnabled(true);
            this.addNewOverlay(XOneOpenStreetMapView.ROTATION_OVERLAY_INDEX_START_POSITION, this.rotationGestureOverlay);
        }

        if (this.bShowCompass)
        {
            this.compassOverlay = new CompassOverlay(this.getContext(), new InternalCompassOrientationProvider(this.getContext()), this.openStreetMap);
            if (this.bShowPois) {
                float compassCenterX = 35.0f; // the served CompassOverlay starts its centre at (35, 35)
                float compassCenterY = 35.0f;
                // Shifts the compass centre by the button width, from (35, 35) to (115, 35).
                this.compassOverlay.setCompassCenter(compassCenterX + POIS_BUTTON_WIDTH_DP, compassCenterY);
            }
            this.compassOverlay.enableCompass();
            this.addNewOverlay(XOneOpenStreetMapView.COMPASS_OVERLAY_INDEX_START_POSITION, this.compassOverlay);
        }

        if (this.bShowScale)
        {
            this.scaleBarOverlay = new ScaleBarOverlay(this.openStreetMap);
            this.scaleBarOverlay.setCentred(true);
            // Centred at half the screen width: 540 pixels on a screen 1080 pixels wide, and 10
            // pixels from the top.
            this.scaleBarOverlay.setScaleBarOffset(displayMetrics.widthPixels / 2, 10);
            this.addNewOverlay(XOneOpenStreetMapView.SCALE_OVERLAY_INDEX_START_POSITION, this.scaleBarOverlay);
        }

        if (this.bShowMinimap)
        {
            this.minimapOverlay = new MinimapOverlay(getContext(), this.openStreetMap.getTileRequestCompleteHandler());
            // One fifth of the display in each dimension.
            this.minimapOverlay.setWidth(displayMetrics.widthPixels / 5);
            this.minimapOverlay.setHeight(displayMetrics.heightPixels / 5);
            this.addNewOverlay(XOneOpenStreetMapView.MINIMAP_OVERLAY_INDEX_START_POSITION, this.minimapOverlay);
        }
	}
	
	/**
	 * Inserts at a fixed slot so that overlays of one kind stay grouped in the map overlay list.
	 * When the list is shorter than the index, empty overlays that draw and handle nothing are
	 * appended first so that add(index, ...) does not throw IndexOutOfBoundsException; osmdroid
	 * passes touches and lifecycle calls to every entry, so a slot is never null. For example, on
	 * an empty list, index 5 gets five empty overlays at positions 0 to 4 and the overlay at
	 * position 5. Later inserts at lower indices shift everything after them to the right, so the
	 * constants mark start positions, not exact final positions.
	 */
	public void addNewOverlay(final int index, final Overlay overlay)
	{
		List<Overlay> mapOverlays = this.openStreetMap.getOverlays();
		// Guards the reserved first slot.
		if ((index == XOneOpenStreetMapView.MAP_EVENTS_OVERLAY_INDEX_START_POSITION) && !(overlay instanceof MapEventsOverlay)) {
			throw new IllegalArgumentException("Overlay at index " + XOneOpenStreetMapView.MAP_EVENTS_OVERLAY_INDEX_START_POSITION + " can only be the maps event overlay");
		}
		if (index > mapOverlays.size()) {
			final int nNumElementsToBeAdded = index - mapOverlays.size();
            for (int i = 0; i < nNumElementsToBeAdded; ++i) {
				mapOverlays.add(new Overlay() {});
			}
		}
		// When the list is already long enough, this is a plain insert, and everything from that
		// index onward moves one place to the right.
		mapOverlays.add(index, overlay);
	}
	
	private void showMyLocationIfFirstTime() {
		// Only used when zoom-to-my-location is set. osmdroid may run the first-fix runnable off
		// the UI thread; showLocation handles either case.
		if (!this.bZoomToMyLocation) {
			return;
		}
        this.myLocationOverlay.runOnFirstFix((Runnable)new Runnable() {
            @Override
            public void run() {
                try {
                    XOneOpenStreetMapView.this.showLocation(XOneOpenStreetMapView.this.myLocationOverlay.getLastFix());
                }
                catch (Exception e) {
                    XOneOpenStreetMapView.this.handleError(e);
                }
            }
        });
	}
	
	private boolean arePoisVisible() {
		return bShowPois;
	}
	
	private void addShowPoisButton() {
		this.vShowPoisButton = new Button(this.getContext());
		this.vShowPoisButton.setBackgroundResource(R.drawable.map_style_bg);
		this.vShowPoisButton.setTextColor(Color.parseColor("#777777"));
		this.vShowPoisButton.setText(R.string.pois);
		vShowPoisButton.setOnClickListener(this);
		// At a density of 2, the 80 by 45 dp button becomes 160 by 90 pixels, with margins of 20
		// pixels on the left and 18 pixels on top.
		int bottons_width  = toPixels(POIS_BUTTON_WIDTH_DP);
		int bottons_height = toPixels(POIS_BUTTON_HEIGHT_DP);

        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(bottons_width, bottons_height);
        layoutParams.setMargins( (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getContext().getResources().getDisplayMetrics())), (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, this.getContext().getResources().getDisplayMetrics())), 0, 0);
        this.innerFrameLayout.addView(this.vShowPoisButton, layoutParams);
	}

	/**
	 * Converts dp to pixels and drops the fraction: 45 dp at a density of 2.75 is 123.75, which
	 * becomes 123.
	 */
	private int toPixels(float dp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getContext().getResources().getDisplayMetrics());
	}

	private void limitMapToKnownWorld(){
		ArrayList<IGeoPoint> lstBox = new ArrayList<>();
		// 85 degrees of latitude sits just inside the limit of about 85.05 degrees of the Web
		// Mercator tiles, so the user cannot scroll past the poles. Minimum zoom 1.1 keeps the
		// world from shrinking below the view.
		lstBox.add(new GeoPoint(85.0, -180.0)); //NorthWest
		lstBox.add(new GeoPoint(-85.0, 180.0)); //SouthEast
		BoundingBox box = OpenStreetTools.getBoundingBox(lstBox);
		this.openStreetMap.setScrollableAreaLimitDouble(box);
		this.openStreetMap.setMinZoomLevel(1.1);
	}

	private void loadMarkers()
	{
		// Cancelling the earlier load keeps it from filling the adapter after the newer one. The
		// new task waits behind it on the serial executor.
		if (this.loadMarkersAsyncTask != null) {
            this.loadMarkersAsyncTask.cancel(true);
		}
		// With no map, the method returns after cancelling and no new load starts.
		if (this.openStreetMap == null) {
			return;
		}
		this.loadMarkersAsyncTask = new OpenStreetLoadMarkersAsyncTask(this, this.poisListAdapter, this.bIgnoreGeocodingErrors, this.dataCollection);

        XOneOpenStreetMapView.executeDownloadTask(this.loadMarkersAsyncTask);
	}
	
	/**
	 * Unlike enableUserLocation, this does nothing when the overlay does not exist.
	 */
	public void enableMyLocation()
	{
        if (this.myLocationOverlay == null) {
            return;
        }
        this.myLocationOverlay.enableMyLocation();
	}
	
	public void disableMyLocation()
	{
        if (this.myLocationOverlay == null) {
            return;
        }
        this.myLocationOverlay.disableMyLocation();
	}
	
	/**
	 * Fits all the given points with a 20 dp border, up to the map's maximum zoom, animated over
	 * 2000 ms. A null or empty list, or a missing map, does nothing, and errors go to handleError.
	 */
	public void zoomToCoverAllMarkers(List<IGeoPoint> lstPoints) {
		if (lstPoints == null) {
			return;
		}
		try
		{
			if (lstPoints.size() == 0) {
				return;
			}
			if (this.openStreetMap == null) {
				return;
			}
			final BoundingBox boundingBox = OpenStreetTools.getBoundingBox(lstPoints);
            this.openStreetMap.zoomToBoundingBox(boundingBox, true, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, this.getDisplayMetrics()), this.openStreetMap.getMaxZoomLevel(), Long.valueOf(2000L));
		}
		catch (Exception e) {
			this.handleError(e);
		}
	}
	
	private Context getApplicationContext() {
		return this.getContext().getApplicationContext();
	}
	
	private DisplayMetrics getDisplayMetrics() {
		return this.getResources().getDisplayMetrics();
	}
	
	/**
	 * Exposes the zoom-to-pois option, whose default is true.
	 */
	public boolean isZoomToPois() {
		return this.bZoomToPois;
	}
	
    /**
     * Steps: apply visibility, remove every non-navigation overlay, start a fresh marker load,
     * then put back the kept shapes according to the clear options. With clear-lines-on-refresh
     * left at its default of true, routes, lines and areas disappear from the map, but their
     * entries stay in the maps.
     */
    private void doRefreshInternal() throws InterruptedException {
        this.refreshVisibility();
        if (this.bDisableVisible) {
            return;
        }
        this.clearNonNavigationOverlays();
        this.loadMarkers();
        if (!this.bClearMarkersOnRefresh) {
            this.redrawExternalMarkers();
        }
        if (!this.bClearLinesOnRefresh) {
            this.redrawAllRoutes();
            this.redrawAllLines();
            this.redrawAllExternalsPolylines();
            this.redrawAllExternalsAreas();
        }
    }

	/**
	 * Removes every overlay except the navigation and UI overlays: rotation, compass, scale,
	 * minimap, my location and map events. Markers, areas, lines and routes are removed. The empty
	 * padding overlays from addNewOverlay are not matched by instanceof, so they are removed too.
	 */
	private void clearNonNavigationOverlays()
    {
        if (this.openStreetMap == null) {
            return;
        }

        final List<Overlay> lstOverlays = this.openStreetMap.getOverlays();
        if (lstOverlays == null || lstOverlays.size() <= 0) {
            return;
        }

        final ArrayList<Overlay> lstDeleteOverlays = new ArrayList<Overlay>();
        for (Overlay mOverlay : lstOverlays)
        {
            // Overlays kept because of their type survive a refresh. Everything else is collected
            // first and removed in one removeAll, so the list is not changed while it is being
            // iterated.
            if (mOverlay instanceof RotationGestureOverlay || mOverlay instanceof CompassOverlay || mOverlay instanceof ScaleBarOverlay || mOverlay instanceof MinimapOverlay || mOverlay instanceof MyLocationNewOverlay || mOverlay instanceof MapEventsOverlay) {
                continue;
            }
            lstDeleteOverlays.add(mOverlay);
        }

        lstOverlays.removeAll(lstDeleteOverlays);
    }
	
	public MapView getOpenStreetMap() {
		return this.openStreetMap;
	}
	
    /**
     * An unchecked cast of the context. The type is inferred at each call site, so a context of
     * another type throws ClassCastException there.
     */
    private <T extends Activity> T getActivity()
    {
        return (T)this.getContext();
    }
    
    /**
     * The context must implement IErrorHandler. The stack trace is printed only when the context
     * is null.
     */
    public void handleError(final Throwable e)
    {
        final IErrorHandler activity = (IErrorHandler)this.getActivity();
        if (activity == null) {
            e.printStackTrace();
        } else {
            activity.handleError(e);
        }
    }
    
    /**
     * With no map nothing is drawn and nothing is recorded. Otherwise the polyline is 5 pixels
     * wide and geodesic, so segments follow great circles. It goes to slot 3,
     * LINE_OVERLAY_INDEX_START_POSITION, and is recorded under its key for clearLine and refresh
     * redraws.
     */
    private void drawLineOnMap(final String key, final int color, @NonNull final LinePattern pattern, final ArrayList<GeoPoint> lstPoints) {
        if (this.openStreetMap == null) {
            return;
        }

        final Polyline sectionLine = new Polyline();
        sectionLine.setPoints(lstPoints);
        sectionLine.setWidth(5.0f);
        sectionLine.setColor(color);
        sectionLine.setGeodesic(true);

        final Paint linePaint = sectionLine.getPaint();
        PathEffect pathEffect;
        switch (pattern) {
            default:
                pathEffect = null;
                break;
            case DASHED:
                // Dashes of 10 pixels drawn, 20 pixels skipped, starting at phase 0.
                pathEffect = new DashPathEffect(new float[] { 10.0f, 20.0f }, 0.0f);
                break;
            case DOTTED:
                pathEffect = new DottedPathEffect(40.0f);
                break;
        }

        if (pathEffect != null) {
            linePaint.setPathEffect(pathEffect);
        }

        this.addNewOverlay(XOneOpenStreetMapView.LINE_OVERLAY_INDEX_START_POSITION, sectionLine);
        this.addPointToLine(key, sectionLine);
    }

    /**
     * Used for area outlines. An empty or unknown name returns null, and setPathEffect(null)
     * leaves the outline solid.
     */
    private static PathEffect getPattern(final String patternName){
        if (TextUtils.equals(patternName, "dashed")){
            return new DashPathEffect(new float[] { 10.0f, 20.0f }, 0.0f);
        }
        if (TextUtils.equals(patternName, "dotted")){
            return new DottedPathEffect(40.0f);
        }
        if (TextUtils.equals(patternName, "mixed")){
        }
        return null;
    }

    /**
     * Appends the polyline to the list for this key, creating the list when the key is new.
     */
    public void addPointToLine(final String key, final Polyline sectionLine) {
        ArrayList<Polyline> lstPolylines = this.mapLinePolylines.get(key);
        if (lstPolylines == null) {
            lstPolylines = new ArrayList<Polyline>();
            this.mapLinePolylines.put(key, lstPolylines);
        }
        lstPolylines.add(sectionLine);
    }

    private String internalDrawEncodeArea(final NativeObject areaDetailsObject)
    {
        final String encodedAreaData = RhinoUtils.SafeGetString(areaDetailsObject, "data", "");
        // The "data" string is decoded into points by OpenStreetTools.decode.
        final List<GeoPoint> decodedAreaPoints = OpenStreetTools.decode(encodedAreaData);
        return this.internalDrawArea(areaDetailsObject, decodedAreaPoints);
    }
    
    private String internalDrawArea(final NativeObject areaDetailsObject, final List<GeoPoint> lstPolygonPoints)
    {
        // Closes the ring when it is open and has more than two points: [A, B, C] becomes [A, B,
        // C, A]. Two points are left as they are. The list passed in is changed in place.
        if (!OpenStreetTools.isClosedPolygon(lstPolygonPoints) && lstPolygonPoints.size() > 2) {
            lstPolygonPoints.add(new GeoPoint(lstPolygonPoints.get(0).getLatitude(), lstPolygonPoints.get(0).getLongitude()));
        }
        
        // Without an "id" key, the id is the string form of the point list's hashCode, taken after
        // the ring was closed.
        final String id = RhinoUtils.SafeGetString(areaDetailsObject, "id", StringUtils.SafeToString(lstPolygonPoints.hashCode()));
        final Polygon areaPolygon = new Polygon();
        areaPolygon.setPoints(lstPolygonPoints);
        // Defaults when keys are missing: black outline, fill #339966, width 2.
        areaPolygon.setStrokeColor(Color.parseColor(RhinoUtils.SafeGetString(areaDetailsObject, "color", "#000000")));
        areaPolygon.getOutlinePaint().setPathEffect(XOneOpenStreetMapView.getPattern(RhinoUtils.SafeGetString(areaDetailsObject, "pattern", "")));
        areaPolygon.setFillColor(Color.parseColor(RhinoUtils.SafeGetString(areaDetailsObject, "fillcolor", "#339966")));
        areaPolygon.setStrokeWidth(NumberUtils.SafeToFloat(RhinoUtils.SafeGetString(areaDetailsObject, "width", "2")));

        // Reusing an id replaces the area: the old polygon is removed, the new one goes to slot 2
        // and the map entry is overwritten. Off the UI thread this whole swap is queued, but the
        // id is returned at once.
        if (Utils.isUiThread()) {
            if (this.mapExternalAreas.containsKey(id)) {
                final Polygon oldAreaPolygon = this.mapExternalAreas.get(id);
                if (oldAreaPolygon != null) {
                    this.openStreetMap.getOverlays().remove(oldAreaPolygon);
                }
            }
            this.addNewOverlay(XOneOpenStreetMapView.AREA_OVERLAY_INDEX_START_POSITION, areaPolygon);
            this.mapExternalAreas.put(id, areaPolygon);
        } else {
            this.getActivity().runOnUiThread((Runnable)new Runnable() {
                @Override
                public void run() {
                    if (XOneOpenStreetMapView.this.mapExternalAreas.containsKey(id)) {
                        final Polygon oldAreaPolygon = XOneOpenStreetMapView.this.mapExternalAreas.get(id);
                        if (oldAreaPolygon != null) {
                            XOneOpenStreetMapView.this.openStreetMap.getOverlays().remove(oldAreaPolygon);
                        }
                    }
                    XOneOpenStreetMapView.this.addNewOverlay(XOneOpenStreetMapView.AREA_OVERLAY_INDEX_START_POSITION, areaPolygon);
                    XOneOpenStreetMapView.this.mapExternalAreas.put(id, areaPolygon);
                }
            });
        }
        return id;
    }
    
    /**
     * Does nothing when the map or the overlay is missing.
     */
    private void removeOverlaySafe(@Nullable final Overlay overlay) {
        if (this.openStreetMap == null) {
            return;
        }
        if (overlay == null) {
            return;
        }
        final List<Overlay> overlays = this.openStreetMap.getOverlays();
        if (overlays != null && overlays.size() > 0) {
            overlays.remove(overlay);
        }
    }

    /**
     * Converts an Android Location into a GeoPoint for the overload below.
     */
    public void showLocation(final Location location) {
        this.showLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
    }
    
    public void showLocation(final GeoPoint location) {
        // A null location or a missing map does nothing.
        if (this.openStreetMap == null || location == null) {
            return;
        }
        
        final BoundingBox boundingBox = OpenStreetTools.getBoundingBox(location);

        if (Utils.isUiThread()) {
            // Frames the point with a 20 dp border, animated over 2000 ms. Zoom level 16 is the
            // maximum, so the map never zooms in closer than that.
            this.openStreetMap.zoomToBoundingBox(boundingBox, true, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, this.getDisplayMetrics()), 16.0, 2000L);
        } else {
            this.getActivity().runOnUiThread((Runnable)new Runnable() {
                @Override
                public void run() {
                    try {
                        XOneOpenStreetMapView.this.openStreetMap.zoomToBoundingBox(boundingBox, true, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, XOneOpenStreetMapView.this.getDisplayMetrics()), 16.0, 2000L);
                    } catch (Exception e) {
                        XOneOpenStreetMapView.this.handleError(e);
                    }
                }
            });
        }
    }
    
    private void showDrawer() {
        // Returns early when the drawer reports this lock mode. doCreateView sets a locked-closed
        // mode when POIs are hidden.
        if (this.getDrawerLockMode(8388611) == 1) {
            return;
        }
        this.openDrawer(8388611);
    }

    private void hideDrawer() {
        if (this.getDrawerLockMode(8388611) == 1) {
            return;
        }
        this.closeDrawer(8388611);
    }

    private void toggleDrawer() {
        // Opens the drawer when it is closed and closes it when it is open, unless it is locked.
        if (this.getDrawerLockMode(8388611) == 1) {
            return;
        }
        if (this.isDrawerOpen(8388611)) {
            this.closeDrawer(8388611);
        } else {
            this.openDrawer(8388611);
        }
    }
    
    /**
     * Puts the kept line polylines back at slot 3 after clearNonNavigationOverlays has removed
     * them. The map is read but not changed, so iterating over its keys directly is fine.
     */
    private void redrawAllLines() {
        if (this.mapLinePolylines.size() <= 0) {
            return;
        }
        if (this.openStreetMap == null) {
            return;
        }
        for (String lineName : this.mapLinePolylines.keySet()) {
            final ArrayList<Polyline> lineList = this.mapLinePolylines.get(lineName);
            if (lineList != null) {
                for (final Polyline routeLine : lineList) {
                    this.addNewOverlay(XOneOpenStreetMapView.LINE_OVERLAY_INDEX_START_POSITION, routeLine);
                }
            }
        }
    }

    private void redrawAllExternalsPolylines() {
        if (this.mapExternalPolylines.size() <= 0) {
            return;
        }
        if (this.openStreetMap == null) {
            return;
        }
        final Set<String> lstKeys = this.mapExternalPolylines.keySet();
        for (final String linePolylineKey : lstKeys.toArray(new String[0])) {
            final Polyline sectionLine = this.mapExternalPolylines.get(linePolylineKey);
            if (sectionLine != null) {
                this.mapExternalPolylines.put(linePolylineKey, sectionLine);
            }
        }
    }

    /**
     * Puts the kept areas back at slot 2, iterating over a snapshot of the keys so that concurrent
     * script changes do not disturb the loop.
     */
    private void redrawAllExternalsAreas() {
        if (this.mapExternalAreas.size() <= 0) {
            return;
        }
        if (this.openStreetMap == null) {
            return;
        }
        final Set<String> lstKeys = this.mapExternalAreas.keySet();
        for (final String sAreaKey : lstKeys.toArray(new String[0])) {
            final Polygon areaPolygon = this.mapExternalAreas.get(sAreaKey);
            if (areaPolygon != null) {
                this.addNewOverlay(XOneOpenStreetMapView.AREA_OVERLAY_INDEX_START_POSITION, areaPolygon);
            }
        }
    }
    
    /**
     * Each wrapper stays in mapExternalMarkers and its marker is added to the map and the POI
     * list again, so later refreshes redraw it too.
     */
    private void redrawExternalMarkers() {
        // Iterates over a snapshot of the keys, since script calls may add or remove markers at
        // the same time.
        final Set<String> keys = this.mapExternalMarkers.keySet();
        for (final String key : keys.toArray(new String[0])) {
            final OpenStreetMarkerScriptWrapper markerRef = this.mapExternalMarkers.get(key);
            if (markerRef != null) {
                this.addMarkerInternal(markerRef.getMarker());
            }
        }
    }

    /**
     * Puts the kept route polylines back at slot 4.
     */
    private void redrawAllRoutes() {
        if (this.mapRoutePolylines.size() <= 0) {
            return;
        }
        if (this.openStreetMap == null) {
            return;
        }
        for (final String routeId : this.mapRoutePolylines.keySet()) {
            final ArrayList<Polyline> routeLines = this.mapRoutePolylines.get(routeId);
            if (routeLines != null) {
                for (final Polyline routeLine : routeLines) {
                    this.addNewOverlay(XOneOpenStreetMapView.ROUTE_OVERLAY_INDEX_START_POSITION, routeLine);
                }
            }
        }
    }
    
    /**
     * Every marker placed on the map also gets a POI list entry, which is how onMarkerClick finds
     * it by id.
     */
    private void addMarkerInternal(@NonNull final Marker marker) {
        this.addNewOverlay(XOneOpenStreetMapView.MARKER_OVERLAY_INDEX_START_POSITION, marker);
        this.poisListAdapter.add(new OpenStreetMarkerData(marker));
    }

    private void launchRouteToIntent(@NonNull final NativeObject options, @NonNull final String packageName)
    {
        // -1 marks a missing coordinate. The point is used unless both values are exactly -1, so
        // latitude -1 with longitude 5 still counts as a destination.
        final double lat = RhinoUtils.SafeGetDouble(options, "destinationLatitude", -1D);
        final double lng = RhinoUtils.SafeGetDouble(options, "destinationLongitude", -1D);
        final String address = RhinoUtils.SafeGetString(options, "address", null);
        final String travelMode = RhinoUtils.SafeGetString(options, "mode", "driving");
        final GeoPoint destinationPoint = ((lat != -1D || lng != -1D) ? new GeoPoint(lat, lng) : null);
        // Only the first letter of the mode is sent: "driving" becomes "d" and "walking" becomes
        // "w". An empty mode becomes "d".
        final String sTravelMode = (TextUtils.isEmpty(travelMode) ? "d" : travelMode.substring(0, 1));
        this.launchRouteToIntent(address, destinationPoint, sTravelMode, packageName);
    }

    private void doApplicationInstalledCheck(@NonNull final String functionName, @NonNull final String packageName)
    {
        if (TextUtils.isEmpty(functionName)) {
            throw new IllegalArgumentException("Empty function name argument");
        }
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException(functionName + "(): Empty package name argument");
        }
        final PackageManager packageManager = this.getContext().getApplicationContext().getPackageManager();
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed.
            // That exception becomes an IllegalArgumentException, with a readable app name for the
            // three known packages.
            packageManager.getApplicationInfo(packageName, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            switch (packageName) {
                default:
                    throw new IllegalArgumentException(functionName + "(): Map application " + packageName + " is not installed on this device");
                case "net.osmand.plus":
                    throw new IllegalArgumentException(functionName + "(): OsmAnd+ is not installed on this device");
                case "net.osmand":
                    throw new IllegalArgumentException(functionName + "(): OsmAnd is not installed on this device");
                case "com.google.android.apps.maps":
                    throw new IllegalArgumentException(functionName + "(): Google Maps is not installed on this device");
            }
        }
    }
    
    private void launchRouteToIntent(final String address, final IGeoPoint destinationPoint, final String mode, final String packageName) {
        final StringBuilder builder = new StringBuilder();
        // Builds a navigation URI such as google.navigation:q=40.5,-3.7&mode=d. A point takes
        // priority over an address, and with neither the method returns without launching
        // anything.
        builder.append("google.navigation:q=");

        if (destinationPoint != null) {
            final double latitude = destinationPoint.getLatitude();
            final double longitude = destinationPoint.getLongitude();
            builder.append(latitude);
            builder.append(",");
            builder.append(longitude);
        } else {
            if (TextUtils.isEmpty(address)) {
                return;
            }
            builder.append(address);
        }
        if (!TextUtils.isEmpty(mode)) {
            builder.append("&mode=");
            builder.append(mode);
        }

        final Uri mapUri = Uri.parse(builder.toString());
        final Intent mapIntent = new Intent("android.intent.action.VIEW", mapUri);
        // setPackage restricts the intent to the chosen app. If that app cannot handle it,
        // startActivity throws ActivityNotFoundException.
        mapIntent.setPackage(packageName);
        this.getActivity().startActivity(mapIntent);
    }

    @Nullable
    private IXoneObject getSelfObject()
    {
        // Prefers the script's global "self" when it is a data object, and falls back to the
        // view's own data object.
        final Object selfObject = XOneJavascript.getGlobalScope().get("self");
        if (selfObject instanceof IXoneObject) {
            return (IXoneObject)selfObject;
        }
        return this.dataObject;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem()
    {
        // No CSS object is kept, so this returns null.
        return null;
    }

    @Override
    public void setExternalEnabled(boolean newValue) {}

}
