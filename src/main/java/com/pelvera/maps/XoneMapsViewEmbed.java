package com.pelvera.maps;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.openstreetmap.other.OpenStreetTools;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnMapClicked;
import com.pelvera.android.script.events.EventOnMapLongClicked;
import com.pelvera.android.script.events.EventOnMapMoveEnded;
import com.pelvera.android.script.events.EventOnMapMoveStarted;
import com.pelvera.android.script.events.EventOnMapReady;
import com.pelvera.android.script.events.EventOnMarkerDragEnd;
import com.pelvera.android.script.events.EventParamObject;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.maps.asynctasks.DrawRouteAsyncTask;
import com.pelvera.maps.asynctasks.ExecuteSelectedItemNodeAsyncTask;
import com.pelvera.maps.asynctasks.GoogleMapLoadMarkersAsyncTask;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.osmdroid.util.GeoPoint;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Google map embedded in an edit view ("mapview" contents with mapview-embedded), or filling the
 * full-screen map activity. It is a drawer: the map fragment (MapviewFragment) sits in the first
 * child and the POI list in the drawer. The markers come from the contents collection, loaded by
 * GoogleMapLoadMarkersAsyncTask, or from the lists the full-screen activity hands over.
 *
 * Scripts reach it through IMapScriptObject. Google's map has no scale bar or minimap, and
 * drawEncode, zoomToBounds, restrictMapToBounds, the polyline and the distance calls are not
 * implemented yet (nor on OpenStreetMap); those throw.
 */
@ScriptAllowed
public class XoneMapsViewEmbed extends DrawerLayout implements
        IXoneView, IMapScriptObject, OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener
{
    /**
     * Separates latitude and longitude in a preloaded coordinate: "40.4##-3.7".
     */
    private static final String PREFIX_COORDS_SEPARATOR = "##";
    /**
     * Starts the hidden item id in a preloaded description: "Shop##ID##42" shows as "Shop".
     */
    private static final String PREFIX_DESCRIPTION_ID = "##ID##";

    /**
     * Set only once the map fragment has been added; until then Refresh keeps calling createView.
     */
    private boolean bIsCreated;
    private boolean bDisableVisible;
    private boolean bShowPois = true;
    private boolean bZoomToPois = true;
    private boolean bIgnoreGeocodingErrors;
    /**
     * Also the zoom for a single POI and for zoomTo without a zoom argument.
     */
    private int nStartZoom = 16;

    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private String sPropName;

    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    private IXoneCollection dataCollection;
    private IEditBaseContent vParent;

    private FrameLayout innerFrameLayout;
    private ListView navList;
    private PoisListAdapter poisListAdapter;
    private MapviewFragment mapFragment;
    private GoogleMap googleMap;
    private GoogleMapLoadMarkersAsyncTask loadMarkersAsyncTask;

    // Full-screen mode: one entry per item, in the same order (see XOneMapsViewButton)
    private ArrayList<String> lstPreloadedDescriptions;
    private ArrayList<String> lstPreloadedCoords;
    private ArrayList<String> lstPreloadedAddresses;
    private String sPreloadedMarkerIcon;

    /**
     * Script routes and lines, each id holding every polyline drawn under it.
     */
    private final HashMap<String, ArrayList<Polyline>> mapRoutePolylines = new HashMap<>();
    private final HashMap<String, ArrayList<Polyline>> mapLinePolylines = new HashMap<>();
    /**
     * Areas and script markers are read and written both from the script's thread and from the UI
     * thread.
     */
    private final ConcurrentHashMap<String, Polygon> mapExternalAreas = new ConcurrentHashMap<>();
    /**
     * Still names the route after clearRoute removes it; clearLastRoute then finds nothing to
     * remove.
     */
    private String sLastRoute;
    private final ConcurrentHashMap<String, MarkerScriptWrapper> mapExternalMarkers = new ConcurrentHashMap<>();

    public XoneMapsViewEmbed(@NonNull Context context)
    {
        super(context);
    }

    public XoneMapsViewEmbed(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public XoneMapsViewEmbed(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // A load still running would otherwise fill a map nobody sees
        if (this.loadMarkersAsyncTask != null)
        {
            // cancel(true) also interrupts the task's thread if it is running.
            this.loadMarkersAsyncTask.cancel(true);
            this.loadMarkersAsyncTask = null;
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
        this.vParent = vParentImp;
        this.dataObject = dataObjectImp;
        this.dataLayout = dataLayoutImp;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.sPropName = this.dataLayout.getPropData().getPropName();
        this.setTag(this.sPropName);

        // The POI collection is required; both missing cases throw before anything is built.
        final String sContentName = this.dataObject.FieldPropertyValue(this.sPropName, "contents");
        if (TextUtils.isEmpty(sContentName))
            throw new IllegalArgumentException("Property " + this.sPropName + " in collection " + this.dataObject.getOwnerCollection().getName() + " has not declared contents attribute");

        this.dataCollection = this.dataObject.Contents(sContentName);
        if (this.dataCollection == null)
            throw new IllegalArgumentException("Collection " + sContentName + " not found");

        // Unset attributes give zoom-to-pois and show-pois true, ignore-geocoding-errors false and
        // start-zoom 16.
        this.bZoomToPois = NumberUtils.SafeToBool(this.dataObject.FieldPropertyValue(this.sPropName, "zoom-to-pois"), true);
        this.bShowPois = NumberUtils.SafeToBool(this.dataObject.FieldPropertyValue(this.sPropName, "show-pois"), true);
        this.bIgnoreGeocodingErrors = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(this.sPropName, "ignore-geocoding-errors"), false);
        this.nStartZoom = NumberUtils.SafeToInt(this.dataObject.FieldPropertyValue(this.sPropName, "start-zoom"), 16);

        // The map is a support fragment, so it needs a FragmentActivity; elsewhere the view stays
        // uncreated and each Refresh tries again.
        if (!(this.vParent.getXoneActivity() instanceof FragmentActivity))
            return;

        // init must come first: refreshSize resizes the list it creates, and addMapFragment needs
        // the id of its frame.
        this.init();
        this.refreshSize();
        this.vParent.addViewToContentList(this);
        this.addMapFragment((FragmentActivity) this.vParent.getXoneActivity());
        this.bIsCreated = true;
    }

    /**
     * Refresh creates the view when it has not been created yet; otherwise it reloads the markers.
     * The map is cleared first, so script routes, lines, areas and markers go with it.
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
                        int nCalendarImage, int nImageAssociate) throws Exception
    {
        if (!this.isCreated())
        {
            this.createView(context, appImp, vParentImp, dataObjectImp, dataLayoutImp, false, false, false, bInputData, cssClassImp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nXmlFixedFont, arrButtonIcons, nCalendarImage, nImageAssociate);
            return;
        }

        this.vParent = vParentImp;
        this.dataObject = dataObjectImp;
        this.dataLayout = dataLayoutImp;

        // A hidden map is neither cleared nor reloaded.
        this.bDisableVisible = ControlsUtils.isPropertyHidden(this.dataObject, this.dataLayout, this.sPropName);
        this.setVisibility(this.bDisableVisible ? GONE : VISIBLE);
        // Before onMapReady there is no map to reload; onMapReady loads the markers itself.
        if (this.bDisableVisible || this.googleMap == null)
            return;

        // The map forgets all its objects here, so the script maps are emptied too and no id keeps
        // pointing at removed objects.
        this.googleMap.clear();
        this.mapRoutePolylines.clear();
        this.mapLinePolylines.clear();
        this.mapExternalAreas.clear();
        this.mapExternalMarkers.clear();
        this.loadMarkers();
    }

    @Override
    public boolean isCreated()
    {
        return this.bIsCreated;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem()
    {
        return null;
    }

    @Override
    public void setExternalEnabled(boolean newValue) {}

    /**
     * Full-screen mode (FullScreenGoogleMapActivity): the items come as lists, one entry per item.
     * A coordinate is "latitude##longitude" or null, in which case the address is geocoded; a
     * description may end in "##ID##" and the item id, which is not shown. The marker icon is a
     * path in the app folder. Google draws the user's position itself, so myPointIcon is not used.
     */
    public void createViewWithPreloadedData(String sPropName, String sContentName,
                                            ArrayList<String> lstDescriptions,
                                            ArrayList<String> lstCoords,
                                            ArrayList<String> lstAddresses,
                                            String sMarkerIcon, String sMyPointIcon)
    {
        this.sPropName = sPropName;
        this.lstPreloadedDescriptions = lstDescriptions;
        this.lstPreloadedCoords = lstCoords;
        this.lstPreloadedAddresses = lstAddresses;
        this.sPreloadedMarkerIcon = sMarkerIcon;
        this.setTag(sPropName);

        this.init();
        // The context must be a FragmentActivity here, or this cast throws.
        this.addMapFragment((FragmentActivity) this.getContext());
        this.bIsCreated = true;
    }

    /**
     * The frame holding the map fills the view and the POI list is the START drawer.
     */
    private void init()
    {
        this.innerFrameLayout = new FrameLayout(this.getContext());
        // A generated id, different for each instance, lets the fragment manager place the map in
        // this frame even with several maps on screen.
        this.innerFrameLayout.setId(View.generateViewId());
        this.navList = new ListView(this.getContext());
        this.navList.setBackgroundColor(Color.WHITE);

        this.poisListAdapter = new PoisListAdapter(this);
        this.navList.setAdapter(this.poisListAdapter);

        // Added first with no gravity, so the DrawerLayout treats it as the content and the list
        // below as the drawer.
        this.addView(this.innerFrameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Two thirds of the screen until refreshSize gives the control's own size
        DrawerLayout.LayoutParams navListLayoutParams = new DrawerLayout.LayoutParams((int) (this.getResources().getDisplayMetrics().widthPixels / 1.5), -1);
        navListLayoutParams.gravity = Gravity.START;
        this.addView(this.navList, navListLayoutParams);
    }

    /**
     * The drawer list takes two thirds of the control's width.
     */
    private void refreshSize() throws Exception
    {
        // Width and height come from the property's attributes, resolved against the base size,
        // the parent and the screen.
        int nWidth = Utils.getDimensionFromString(this.getContext(), this.dataObject.FieldPropertyValue(this.sPropName, "width"), this.getAndroidApp().getBaseWidth(), this.nParentWidth, this.nScreenWidth);
        int nHeight = Utils.getDimensionFromString(this.getContext(), this.dataObject.FieldPropertyValue(this.sPropName, "height"), this.getAndroidApp().getBaseHeight(), this.nParentHeight, this.nScreenHeight);

        this.setLayoutParams(new LinearLayout.LayoutParams(nWidth, nHeight));

        // A 600 px wide control gets a 400 px drawer, as tall as the control.
        DrawerLayout.LayoutParams navListLayoutParams = new DrawerLayout.LayoutParams((int) (nWidth / 1.5), nHeight);
        navListLayoutParams.gravity = Gravity.START;
        this.navList.setLayoutParams(navListLayoutParams);
    }

    /**
     * MapviewFragment finds this view as its parent once its view exists and asks for the map,
     * which arrives in onMapReady.
     */
    private void addMapFragment(@NonNull FragmentActivity activity)
    {
        this.mapFragment = MapviewFragment.newInstance(new GoogleMapOptions());
        FragmentFactory.addFragment(activity.getSupportFragmentManager(), this.innerFrameLayout.getId(), this.mapFragment, false);
    }

    public SupportMapFragment getMapFragment()
    {
        return this.mapFragment;
    }

    @Nullable
    public GoogleMap getGoogleMap()
    {
        return this.googleMap;
    }

    public boolean arePoisVisible()
    {
        return this.bShowPois;
    }

    public boolean isZoomToPois()
    {
        return this.bZoomToPois;
    }

    @Override
    public void onMapReady(@NonNull GoogleMap map)
    {
        // The listeners are set before the markers load, so clicks on the first markers are
        // already handled.
        this.googleMap = map;
        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerDragListener(this);
        map.setOnCameraMoveStartedListener(this);
        map.setOnCameraIdleListener(this);

        // Only with the fine location permission; setMyLocationEnabled throws a SecurityException
        // without it.
        if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);

        // The contents collection wins over the preloaded lists; at most one of them is loaded.
        if (this.dataCollection != null)
            this.loadMarkers();
        else if (this.lstPreloadedCoords != null)
            this.loadPreloadedMarkers();

        // In full-screen mode there is no data object, so none of the script events fire.
        if (this.dataObject != null)
            this.fireEvent("onmapready", new EventOnMapReady(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName));
    }

    /**
     * Any earlier load is cancelled first, so only the latest one fills the POI list.
     */
    private void loadMarkers()
    {
        // Cancelled with interruption, so a slow earlier load does not fill the list after this
        // one.
        if (this.loadMarkersAsyncTask != null)
            this.loadMarkersAsyncTask.cancel(true);

        this.loadMarkersAsyncTask = new GoogleMapLoadMarkersAsyncTask(this, this.poisListAdapter, this.dataCollection, this.bIgnoreGeocodingErrors, this.googleMap);
        // The serial executor runs it after any task queued before it.
        this.loadMarkersAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Addresses are geocoded on a worker thread; the markers are added on the UI thread. Items
     * found neither way are left out.
     */
    private void loadPreloadedMarkers()
    {
        final Context appContext = this.getContext().getApplicationContext();
        final File fMarkerIcon = this.getPreloadedMarkerIcon();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<MarkerData> lstMarkerData = new ArrayList<>();
                // The coordinate list sets the item count; a shorter address or description list
                // gives null for the missing entries.
                for (int i = 0; i < lstPreloadedCoords.size(); i++)
                {
                    final String sCoords = lstPreloadedCoords.get(i);
                    final String sAddress = i < lstPreloadedAddresses.size() ? lstPreloadedAddresses.get(i) : null;
                    String sDescription = i < lstPreloadedDescriptions.size() ? lstPreloadedDescriptions.get(i) : null;

                    LatLng location = null;
                    if (!TextUtils.isEmpty(sCoords) && sCoords.contains(PREFIX_COORDS_SEPARATOR))
                    {
                        // Each half that does not convert becomes 0.
                        final String[] asCoords = sCoords.split(PREFIX_COORDS_SEPARATOR);
                        location = new LatLng(NumberUtils.SafeToDouble(asCoords[0], 0), NumberUtils.SafeToDouble(asCoords[1], 0));
                    }
                    else if (!TextUtils.isEmpty(sAddress))
                        location = GoogleMapLoadMarkersAsyncTask.getLatLngWithGeocoder(appContext, sAddress);

                    // Items without a location are skipped, so list positions no longer match the
                    // preloaded indexes.
                    if (location == null)
                        continue;

                    if (sDescription != null && sDescription.contains(PREFIX_DESCRIPTION_ID))
                        sDescription = sDescription.substring(0, sDescription.indexOf(PREFIX_DESCRIPTION_ID));

                    final MarkerData markerData = new MarkerData();
                    markerData.setLocation(location);
                    markerData.setAddress(sAddress);
                    markerData.setDescription(sDescription);
                    markerData.setMarkerIcon(fMarkerIcon);
                    lstMarkerData.add(markerData);
                }

                // Markers may only be added on the UI thread.
                XoneMapsViewEmbed.this.post(new Runnable() {
                    @Override
                    public void run() {
                        addPreloadedMarkers(lstMarkerData);
                    }
                });
            }
        }, "LoadPreloadedMarkers").start();
    }

    private void addPreloadedMarkers(@NonNull ArrayList<MarkerData> lstMarkerData)
    {
        // The view may have lost its map while geocoding ran; the results are then dropped.
        if (this.googleMap == null)
            return;

        // The list is replaced, not added to.
        this.poisListAdapter.reset();
        for (MarkerData markerData : lstMarkerData)
        {
            final MarkerOptions markerOptions = new MarkerOptions().position(markerData.getLocation()).title(markerData.getDescription());
            final File fIcon = markerData.getMarkerIcon();
            // A missing or unreadable icon file keeps Google's default marker.
            if (fIcon != null && fIcon.isFile())
                markerOptions.icon(BitmapDescriptorFactory.fromPath(fIcon.getAbsolutePath()));

            // The marker id links the POI entry to the marker, so a marker click finds its entry.
            markerData.setGoogleMarkerId(this.googleMap.addMarker(markerOptions).getId());
            this.poisListAdapter.add(markerData);
        }

        if (this.bZoomToPois)
            this.zoomToCoverAllMarkers(this.poisListAdapter.getPoisLocationCopy());

        // With no markers the drawer is locked closed, which also makes showPoisMenu and
        // togglePoisMenu leave it shut.
        this.setDrawerLockMode(lstMarkerData.size() > 0 ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        this.poisListAdapter.notifyDataSetChanged();
    }

    @Nullable
    private File getPreloadedMarkerIcon()
    {
        if (TextUtils.isEmpty(this.sPreloadedMarkerIcon))
            return null;

        final IXoneApp appData = this.getAndroidApp().appData();
        if (appData == null)
            return null;

        // The icon path is resolved inside the app folder; an empty result means no icon.
        final String sAbsolutePath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), this.sPreloadedMarkerIcon, false, 2);
        return TextUtils.isEmpty(sAbsolutePath) ? null : new File(sAbsolutePath);
    }

    /**
     * One point is centred at the start zoom; more are fitted with a 20 dp border.
     */
    public void zoomToCoverAllMarkers(@Nullable ArrayList<LatLng> lstPoints)
    {
        // Null, empty or no map yet: the camera stays where it is.
        if (lstPoints == null || lstPoints.size() == 0 || this.googleMap == null)
            return;

        try
        {
            // Bounds of one point have no extent, so the point is centred at the start zoom
            // instead.
            if (lstPoints.size() == 1)
            {
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lstPoints.get(0), this.nStartZoom));
                return;
            }

            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : lstPoints)
                builder.include(point);

            // 20 dp is 60 px at a density of 3.
            final int nPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, this.getResources().getDisplayMetrics());
            // Before the map's first layout the size must be given explicitly
            if (this.getWidth() > 0 && this.getHeight() > 0)
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), this.getWidth(), this.getHeight(), nPadding));
            else
                this.googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), nPadding));
        }
        catch (Exception e)
        {
            // A camera update that fails goes to the error handler instead of the caller.
            this.handleError(e);
        }
    }

    /**
     * Route segments are kept under their route id, so clearRoute can remove them; the id given
     * last is the "last route".
     */
    public void addPointToRoute(String sRoute, Polyline polyline)
    {
        // Segments accumulate: several calls with the same id build one route that clearRoute
        // removes as a whole.
        ArrayList<Polyline> lstPolylines = this.mapRoutePolylines.get(sRoute);
        if (lstPolylines == null)
        {
            lstPolylines = new ArrayList<>();
            this.mapRoutePolylines.put(sRoute, lstPolylines);
        }
        lstPolylines.add(polyline);
        this.sLastRoute = sRoute;
    }

    public void clearLastRoute()
    {
        if (this.sLastRoute != null)
            this.clearRoute(this.sLastRoute);
    }

    /**
     * A POI marker with a data object runs the collection's selecteditem node; a script marker
     * with a callback runs it, with the marker wrapper as argument. Otherwise the default
     * behaviour (info window) stays.
     */
    @Override
    public boolean onMarkerClick(@NonNull Marker marker)
    {
        try
        {
            // Only markers added by addMarker with persist are found here, by Google's marker id.
            final MarkerScriptWrapper markerRef = this.mapExternalMarkers.get(marker.getId());
            if (markerRef != null && markerRef.hasCallback())
            {
                final IXoneObject selfObject = this.getSelfObject();
                // The callback runs on its own thread, not the UI thread; returning true stops the
                // default info window and camera move.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            markerRef.invokeCallback(selfObject, markerRef);
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                }, "MarkerCallback").start();
                return true;
            }

            final MarkerData markerData = this.poisListAdapter.findMarkerDataById(marker.getId());
            // False lets Google show the marker's info window.
            if (markerData == null || markerData.getDataObject() == null)
                return false;

            return this.executeSelectedItem(markerData.getDataObject());
        }
        catch (Exception e)
        {
            this.handleError(e);
            return false;
        }
    }

    private boolean executeSelectedItem(@NonNull IXoneObject itemObject) throws Exception
    {
        // Without a selecteditem node nothing runs and the default behaviour stays.
        if (this.dataCollection == null || this.dataCollection.getProperties().SelectSingleNode("selecteditem") == null)
            return false;

        // The context must be an IXoneActivity, or this cast throws.
        final IXoneActivity activity = (IXoneActivity) this.getContext();
        final ExecuteSelectedItemNodeAsyncTask executeSelectedItemTask = new ExecuteSelectedItemNodeAsyncTask(this.getAndroidApp(), new WeakReference<>(activity), itemObject, activity.getHandler());
        executeSelectedItemTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        return true;
    }

    @Override
    public void onMapClick(@NonNull LatLng latLng)
    {
        // No data object in full-screen mode, so there is nowhere to send the event.
        if (this.dataObject == null)
            return;

        this.fireEvent("onmapclicked", new EventOnMapClicked(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName, latLng.latitude, latLng.longitude));
    }

    @Override
    public void onMapLongClick(@NonNull LatLng latLng)
    {
        if (this.dataObject == null)
            return;

        this.fireEvent("onmaplongclicked", new EventOnMapLongClicked(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName, latLng.latitude, latLng.longitude));
    }

    /**
     * Both move events carry the camera target: where the move starts, and where it ends.
     */
    @Override
    public void onCameraMoveStarted(int nReason)
    {
        // The reason is not passed on: gestures and camera moves made by code fire the same event.
        if (this.dataObject == null)
            return;

        final EventOnMapMoveStarted eventOnMapMoveStarted = new EventOnMapMoveStarted(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName);
        // googleMap is set before these listeners are registered, so it is never null here.
        eventOnMapMoveStarted.latitude = this.googleMap.getCameraPosition().target.latitude;
        eventOnMapMoveStarted.longitude = this.googleMap.getCameraPosition().target.longitude;
        this.fireEvent("onmapmovestarted", eventOnMapMoveStarted);
    }

    @Override
    public void onCameraIdle()
    {
        if (this.dataObject == null)
            return;

        final EventOnMapMoveEnded eventOnMapMoveEnded = new EventOnMapMoveEnded(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName);
        eventOnMapMoveEnded.latitude = this.googleMap.getCameraPosition().target.latitude;
        eventOnMapMoveEnded.longitude = this.googleMap.getCameraPosition().target.longitude;
        this.fireEvent("onmapmoveended", eventOnMapMoveEnded);
    }

    @Override
    public void onMarkerDragStart(@NonNull Marker marker) {}

    @Override
    public void onMarkerDrag(@NonNull Marker marker) {}

    /**
     * The event carries the drop position, the script tag given to addMarker and a new wrapper of
     * the marker.
     */
    @Override
    public void onMarkerDragEnd(@NonNull Marker marker)
    {
        if (this.dataObject == null)
            return;

        MarkerOptions markerOptions = null;
        Object scriptTag = null;
        // Only markers whose tag is a MarkerOptionsWrapper carry options and a script tag; others
        // get null for both.
        if (marker.getTag() instanceof MarkerOptionsWrapper)
        {
            markerOptions = ((MarkerOptionsWrapper) marker.getTag()).getMarkerOptions();
            scriptTag = ((MarkerOptionsWrapper) marker.getTag()).getScriptTag();
        }

        final LatLng position = marker.getPosition();
        final EventOnMarkerDragEnd eventOnMarkerDragEnd = new EventOnMarkerDragEnd(this.dataObject.getOwnerApp(), this.dataObject, this.sPropName, position.latitude, position.longitude, scriptTag);
        // A new wrapper, not the one kept for addMarker, so it carries no callback.
        eventOnMarkerDragEnd.marker = new MarkerScriptWrapper(marker, markerOptions, scriptTag);
        this.fireEvent("onmarkerdragend", eventOnMarkerDragEnd);
    }

    /**
     * Runs the property's script event, if declared, on the serial executor with the event as "e".
     */
    private void fireEvent(@NonNull String sEventName, @NonNull EventParamObject event)
    {
        // No script declared for this event and property: nothing runs.
        final EventHolderList lstEventHolder = this.dataObject.getEventCallback(sEventName, this.sPropName);
        if (lstEventHolder == null)
            return;

        final IXoneActivity activity = (IXoneActivity) this.getContext();
        final Object[] args = new Object[]{new CXoneNameValuePair("e", event)};
        // The serial executor keeps the events in the order they fired.
        new EventCallbackAsyncTask(activity, this.dataObject, activity.getHandler(), lstEventHolder, args, null, null).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    //
    // IMapScriptObject
    //

    /**
     * Accepts an options object (route, waypoints or destinationLatitude/destinationLongitude and
     * optionally sourceLatitude/sourceLongitude, mode, strokeColor, strokeWidth, accurate), or the
     * positional form (id, destLat, destLng, [srcLat, srcLng], [mode], [color]). Without a source
     * the route starts at the user's location. The route is asked from the Google Directions
     * service in the background and drawn under its id.
     */
    @Override
    @ScriptAllowed
    public void drawRoute(Object... args)
    {
        Utils.CheckNullParameters("DrawRoute", args);
        // Between 1 and 7 arguments; the positional form is checked again below for at least 3.
        Utils.CheckIncorrectParamRange("DrawRoute", args, 1, 7);

        final String sRoute;
        String sMode = "driving";
        int nColor = Color.BLUE;
        float nWidth = 5;
        boolean bAccurate = false;
        ArrayList<LatLng> lstWaypoints = null;
        LatLng source = null;
        LatLng destination = null;

        if (args[0] instanceof NativeObject)
        {
            final NativeObject options = (NativeObject) args[0];
            sRoute = RhinoUtils.SafeGetString(options, "route", "");
            // Waypoints win: a destination given as well is ignored.
            if (options.containsKey("waypoints"))
                lstWaypoints = GoogleMapTools.toLatLngList(RhinoUtils.SafeGetNativeArray(options, "waypoints", null));
            else if (options.containsKey("destinationLatitude"))
            {
                // A missing coordinate becomes -200, outside any valid latitude or longitude.
                destination = GoogleMapTools.toLatLng(RhinoUtils.SafeGetDouble(options, "destinationLatitude", -200), RhinoUtils.SafeGetDouble(options, "destinationLongitude", -200));
                if (options.containsKey("sourceLatitude"))
                    source = GoogleMapTools.toLatLng(RhinoUtils.SafeGetDouble(options, "sourceLatitude", -200), RhinoUtils.SafeGetDouble(options, "sourceLongitude", -200));
            }
            else
                throw new IllegalArgumentException("DrawRoute" + "(): Error, empty destination latitude");

            sMode = RhinoUtils.SafeGetString(options, "mode", "driving");
            // parseColor throws an IllegalArgumentException for a string it does not recognise.
            nColor = Color.parseColor(RhinoUtils.SafeGetString(options, "strokeColor", "#0000FF"));
            nWidth = RhinoUtils.SafeGetFloat(options, "strokeWidth", 5);
            bAccurate = RhinoUtils.SafeGetBoolean(options, "accurate", false);
        }
        else
        {
            Utils.CheckIncorrectParamRange("DrawRoute", args, 3, 7);
            sRoute = StringUtils.SafeToString(args[0]);
            destination = GoogleMapTools.toLatLng(NumberUtils.SafeToDouble(args[1], -200), NumberUtils.SafeToDouble(args[2], -200));
            // The source needs both values: with 4 arguments the fourth is ignored and the route
            // starts at the user's location.
            if (args.length >= 5)
                source = GoogleMapTools.toLatLng(NumberUtils.SafeToDouble(args[3], -200), NumberUtils.SafeToDouble(args[4], -200));
            if (args.length >= 6)
                sMode = StringUtils.SafeToString(args[5]);
            if (args.length >= 7)
                nColor = Color.parseColor(StringUtils.SafeToString(args[6]));
        }

        // An empty waypoints array is rejected here, before any task starts.
        if (lstWaypoints != null && lstWaypoints.size() == 0)
            throw new IllegalArgumentException("DrawRoute" + "(): Error, empty waypoints");

        final DrawRouteAsyncTask drawRouteAsyncTask;
        if (lstWaypoints != null)
            drawRouteAsyncTask = new DrawRouteAsyncTask(this, lstWaypoints, sMode, nColor, nWidth, bAccurate, sRoute);
        else
            drawRouteAsyncTask = new DrawRouteAsyncTask(this, source, destination, sMode, nColor, nWidth, bAccurate, sRoute);

        // onPreExecute reads the map, so the task starts on the UI thread
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawRouteAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        }, this);
    }

    /**
     * Unknown ids are skipped.
     */
    @Override
    @ScriptAllowed
    public void clearRoute(String... arrRoutes)
    {
        removePolylines(this.mapRoutePolylines, arrRoutes);
    }

    /**
     * Removes from the map the polylines kept under each id; unknown ids are skipped.
     */
    private void removePolylines(HashMap<String, ArrayList<Polyline>> mapPolylines, String[] arrIds)
    {
        // A null id list removes nothing.
        if (arrIds == null)
            return;

        for (final String sId : arrIds)
        {
            // The id is dropped at once on the calling thread; its polylines leave the map later
            // on the UI thread.
            final ArrayList<Polyline> lstPolylines = mapPolylines.remove(sId);
            if (lstPolylines == null)
                continue;

            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (Polyline polyline : lstPolylines)
                        polyline.remove();
                }
            }, this);
        }
    }

    @Override
    @ScriptAllowed
    public void clearAllRoutes()
    {
        // The ids are copied first, as clearRoute removes entries from the map this comes from.
        this.clearRoute(this.mapRoutePolylines.keySet().toArray(new String[0]));
    }

    @Override
    @ScriptAllowed
    public void zoomTo(Object... args)
    {
        Utils.CheckNullParameters("ZoomTo", args);
        Utils.CheckIncorrectParamRange("ZoomTo", args, 2, 3);
        final LatLng location = GoogleMapTools.toLatLng(NumberUtils.SafeToDouble(args[0], -200), NumberUtils.SafeToDouble(args[1], -200));
        // Without a third argument the start zoom is used.
        final float nZoom = args.length > 2 ? NumberUtils.SafeToFloat(args[2]) : this.nStartZoom;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Before the map is ready the call does nothing.
                if (googleMap != null)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, nZoom));
            }
        }, this);
    }

    /**
     * Moves the camera to the user's last known position at the start zoom and returns it as
     * {latitude, longitude}, or null when it is not known.
     */
    @Override
    @ScriptAllowed
    public Object zoomToMyLocation(Object... args)
    {
        final Object location = this.getUserLocation();
        if (location == null)
            return null;

        // Two arguments only, so the camera moves at the start zoom.
        this.zoomTo(((NativeObject) location).get("latitude"), ((NativeObject) location).get("longitude"));
        return location;
    }

    /**
     * Null unless the user location layer is on and a position is known.
     */
    @Override
    @Nullable
    public Object getUserLocation()
    {
        // The map can only be read on the UI thread; from any other thread this waits for the
        // answer.
        final Location location = this.runOnUiThreadAndGet(new RunnableWithResult<Location>() {
            @Override
            public void run() {
                bFinished = false;
                result = (googleMap != null && googleMap.isMyLocationEnabled()) ? googleMap.getMyLocation() : null;
                bFinished = true;
            }
        });
        if (location == null)
            return null;

        final NativeObject userLocation = new NativeObject();
        RhinoUtils.SafePutDouble(userLocation, "latitude", location.getLatitude());
        RhinoUtils.SafePutDouble(userLocation, "longitude", location.getLongitude());
        return userLocation;
    }

    @Override
    @ScriptAllowed
    public boolean isUserLocationEnabled()
    {
        final Boolean bEnabled = this.runOnUiThreadAndGet(new RunnableWithResult<Boolean>() {
            @Override
            public void run() {
                bFinished = false;
                result = googleMap != null && googleMap.isMyLocationEnabled();
                bFinished = true;
            }
        });
        // No answer counts as disabled.
        return bEnabled != null && bEnabled;
    }

    /**
     * Needs the location permission; without it the SecurityException goes to the error handler.
     */
    @Override
    @ScriptAllowed
    public void enableUserLocation()
    {
        this.setUserLocationEnabled(true);
    }

    @Override
    @ScriptAllowed
    public void disableUserLocation()
    {
        this.setUserLocationEnabled(false);
    }

    private void setUserLocationEnabled(final boolean bEnabled)
    {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (googleMap != null)
                        googleMap.setMyLocationEnabled(bEnabled);
                } catch (SecurityException e) {
                    handleError(e);
                }
            }
        }, this);
    }

    /**
     * Accepts an options object (latitude, longitude, icon, draggable, alpha, rotation, tag,
     * persist, callback) or a latitude and longitude pair, and returns the marker's script
     * wrapper. With persist (the default) the wrapper is kept by marker id, so removeMarker and a
     * marker click find it.
     */
    @Override
    @ScriptAllowed
    public Object addMarker(Object... args)
    {
        Utils.CheckNullParameters("AddMarker", args);
        Utils.CheckIncorrectParamRange("AddMarker", args, 1, 2);

        final MarkerOptions markerOptions = new MarkerOptions();
        Object scriptTag = null;
        Function jsCallback = null;
        boolean bPersist = true;

        // A single argument must be an options object, or this cast throws.
        if (args.length == 1)
        {
            final NativeObject options = (NativeObject) args[0];
            markerOptions.position(GoogleMapTools.toLatLng(RhinoUtils.SafeGetDouble(options, "latitude", -200), RhinoUtils.SafeGetDouble(options, "longitude", -200)));

            final String sIconPath = RhinoUtils.SafeGetString(options, "icon", null);
            if (!TextUtils.isEmpty(sIconPath))
            {
                // The icon path is resolved against the app's execution path; a missing file keeps
                // the default icon.
                final File fIcon = new File(Utils.getAbsolutePath(this.getAndroidApp().getAppName(), this.getAndroidApp().getExecutionPath(), sIconPath, 2));
                if (fIcon.isFile())
                    markerOptions.icon(BitmapDescriptorFactory.fromPath(fIcon.getAbsolutePath()));
            }

            markerOptions.draggable(RhinoUtils.SafeGetBoolean(options, "draggable", false));
            markerOptions.alpha(RhinoUtils.SafeGetFloat(options, "alpha", 1));
            markerOptions.rotation(RhinoUtils.SafeGetFloat(options, "rotation", 0));
            scriptTag = RhinoUtils.SafeGetObject(options, "tag", null);
            bPersist = RhinoUtils.SafeGetBoolean(options, "persist", true);
            jsCallback = RhinoUtils.SafeGetFunction(options, "callback", null);
        }
        else
            markerOptions.position(GoogleMapTools.toLatLng(NumberUtils.SafeToDouble(args[0], -200), NumberUtils.SafeToDouble(args[1], -200)));

        // Checked on the caller's thread, before anything is posted to the UI thread.
        if (this.googleMap == null)
            throw new IllegalStateException("AddMarker" + "(): The map is not ready yet");

        // Waits for the UI thread, because the marker id is needed below.
        final Marker marker = this.runOnUiThreadAndGet(new AddMarkerRunnable(this.googleMap, markerOptions, scriptTag));
        final MarkerScriptWrapper markerRef = new MarkerScriptWrapper(marker, markerOptions, scriptTag, jsCallback);
        // With persist false the wrapper is not kept: removeMarker returns false for it and a
        // click never runs its callback.
        if (bPersist)
            this.mapExternalMarkers.put(marker.getId(), markerRef);

        return markerRef;
    }

    /**
     * Accepts a marker id or a marker wrapper; false when the marker was not added by addMarker.
     */
    @Override
    @ScriptAllowed
    public boolean removeMarker(Object... args)
    {
        Utils.CheckNullParameters("RemoveMarker", args);
        Utils.CheckIncorrectParamCount("RemoveMarker", args, 1);

        final String sMarkerId;
        if (args[0] instanceof MarkerScriptWrapper)
            sMarkerId = ((MarkerScriptWrapper) args[0]).getId();
        else
            sMarkerId = StringUtils.SafeToString(args[0]);

        // Only persisted markers can be removed this way.
        final MarkerScriptWrapper markerRef = this.mapExternalMarkers.remove(sMarkerId);
        if (markerRef == null)
            return false;

        markerRef.remove();
        return true;
    }

    @Override
    @ScriptAllowed
    public void showPoisMenu()
    {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A list locked closed, as when there are no POIs, is not opened.
                if (getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    openDrawer(GravityCompat.START);
            }
        }, this);
    }

    @Override
    @ScriptAllowed
    public void hidePoisMenu()
    {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the list even when it is locked.
                closeDrawer(GravityCompat.START);
            }
        }, this);
    }

    @Override
    @ScriptAllowed
    public void togglePoisMenu()
    {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isDrawerOpen(GravityCompat.START))
                    closeDrawer(GravityCompat.START);
                else if (getDrawerLockMode(GravityCompat.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                    openDrawer(GravityCompat.START);
            }
        }, this);
    }

    @Override
    @ScriptAllowed
    public void showCompass()
    {
        this.setUiSetting(true, true);
    }

    @Override
    @ScriptAllowed
    public void hideCompass()
    {
        this.setUiSetting(true, false);
    }

    @Override
    @ScriptAllowed
    public void enableRotation()
    {
        this.setUiSetting(false, true);
    }

    @Override
    @ScriptAllowed
    public void disableRotation()
    {
        this.setUiSetting(false, false);
    }

    /**
     * The compass when bCompass is set, otherwise the rotation gestures.
     */
    private void setUiSetting(final boolean bCompass, final boolean bEnabled)
    {
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null)
                    return;

                if (bCompass)
                    googleMap.getUiSettings().setCompassEnabled(bEnabled);
                else
                    googleMap.getUiSettings().setRotateGesturesEnabled(bEnabled);
            }
        }, this);
    }

    @Override
    @ScriptAllowed
    public void showScale()
    {
        throw new UnsupportedOperationException("ShowScale" + "(): Google maps have no scale bar");
    }

    @Override
    @ScriptAllowed
    public void hideScale()
    {
        throw new UnsupportedOperationException("HideScale" + "(): Google maps have no scale bar");
    }

    @Override
    @ScriptAllowed
    public void showMinimap()
    {
        throw new UnsupportedOperationException("ShowMinimap" + "(): Google maps have no minimap");
    }

    @Override
    @ScriptAllowed
    public void hideMinimap()
    {
        throw new UnsupportedOperationException("HideMinimap" + "(): Google maps have no minimap");
    }

    /**
     * Accepts an options object (line, strokeColor, mode, locations) or the form (id, color,
     * mode, lat1, lng1, ...), whose coordinates may also come as one array in the fourth argument.
     * The pairs are read in order: an odd last value is dropped, a value that does not convert is
     * -1. The line is drawn 5 wide and geodesic, "dashed" or "dotted" by mode, under its id; lines
     * drawn again under an id are added to it.
     */
    @Override
    @ScriptAllowed
    public void drawLine(Object... args)
    {
        Utils.CheckNullParameters("DrawLine", args);
        Utils.CheckIncorrectParamRange("DrawLine", args, 1, -1);

        final String sLine;
        final String sMode;
        final int nStrokeColor;
        final ArrayList<LatLng> lstPoints;
        if (args[0] instanceof NativeObject)
        {
            final NativeObject options = (NativeObject) args[0];
            sLine = RhinoUtils.SafeGetString(options, "line", "");
            // Without strokeColor parseColor throws, as on OpenStreetMap
            nStrokeColor = Color.parseColor(RhinoUtils.SafeGetString(options, "strokeColor", ""));
            sMode = RhinoUtils.SafeGetString(options, "mode", "normal");
            lstPoints = GoogleMapTools.toLatLngList(RhinoUtils.SafeGetNativeArray(options, "locations", null));
        }
        else
        {
            sLine = StringUtils.SafeToString(args[0]);
            // The color is parsed at once, so a bad color throws before any point is read.
            nStrokeColor = Color.parseColor(StringUtils.SafeToString(args[1]));
            sMode = StringUtils.SafeToString(args[2], "normal");

            final Object[] points;
            if (args[3] instanceof NativeArray)
                points = TypeConverter.toJava((NativeArray) args[3], Double[].class);
            else
                points = Arrays.copyOfRange(args, 3, args.length);

            lstPoints = new ArrayList<>();
            // Five values give two points: (v0, v1) and (v2, v3); v4 is dropped.
            for (int i = 0; i <= points.length - 2; i += 2)
                lstPoints.add(new LatLng(NumberUtils.SafeToDouble(points[i], -1), NumberUtils.SafeToDouble(points[i + 1], -1)));
        }

        // Checked on the caller's thread, so the error reaches the script.
        if (lstPoints.size() <= 0)
            throw new IllegalArgumentException("DrawLine" + "(): List of points is empty");

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null)
                    return;

                // 5 px wide; "normal" and any other unknown mode give a solid line.
                final Polyline polyline = googleMap.addPolyline(new PolylineOptions().addAll(lstPoints).width(5).color(nStrokeColor).geodesic(true).pattern(getPattern(sMode)));
                // Ids are kept on the UI thread; a missing "line" key files the line under "".
                ArrayList<Polyline> lstPolylines = mapLinePolylines.get(sLine);
                if (lstPolylines == null)
                {
                    lstPolylines = new ArrayList<>();
                    mapLinePolylines.put(sLine, lstPolylines);
                }
                lstPolylines.add(polyline);
            }
        }, this);
    }

    /**
     * Unknown ids are skipped.
     */
    @Override
    @ScriptAllowed
    public void clearLine(String... arrLines)
    {
        removePolylines(this.mapLinePolylines, arrLines);
    }

    @Override
    @ScriptAllowed
    public void clearAllLines()
    {
        this.clearLine(this.mapLinePolylines.keySet().toArray(new String[0]));
    }

    /**
     * Like drawArea, with data an encoded polyline. Returns "" when the argument is no options
     * object.
     */
    @Override
    @ScriptAllowed
    public String drawEncodeArea(Object... args)
    {
        Utils.CheckNullParameters("DrawEncodeArea", args);
        Utils.CheckIncorrectParamCount("DrawEncodeArea", args, 1);
        if (!(args[0] instanceof NativeObject))
            return "";

        final NativeObject options = (NativeObject) args[0];
        // A missing data key decodes "".
        return this.internalDrawArea(options, OpenStreetTools.decode(RhinoUtils.SafeGetString(options, "data", "")));
    }

    /**
     * Accepts an options object: data (an array of points, a "lat,lng lat,lng ..." string or an
     * encoded polyline), id, color, fillcolor, width and pattern ("dashed" or "dotted"). Returns
     * the area's id, or "" when the argument is no options object.
     */
    @Override
    @ScriptAllowed
    public String drawArea(Object... args)
    {
        Utils.CheckNullParameters("DrawArea", args);
        Utils.CheckIncorrectParamCount("DrawArea", args, 1);
        if (!(args[0] instanceof NativeObject))
            return "";

        final NativeObject options = (NativeObject) args[0];
        return this.internalDrawArea(options, OpenStreetTools.safeGetPolygon(RhinoUtils.SafeGetObject(options, "data", null)));
    }

    /**
     * False for an empty or unknown id.
     */
    @Override
    @ScriptAllowed
    public boolean removeArea(Object... args)
    {
        Utils.CheckNullParameters("RemoveArea", args);
        Utils.CheckIncorrectParamCount("RemoveArea", args, 1);

        final String sId = StringUtils.SafeToString(args[0]);
        // An empty id is not looked up.
        final Polygon polygon = TextUtils.isEmpty(sId) ? null : this.mapExternalAreas.remove(sId);
        if (polygon == null)
            return false;

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                polygon.remove();
            }
        }, this);
        return true;
    }

    @Override
    @ScriptAllowed
    public void clearAllAreas()
    {
        // The ids are copied first, as removeArea removes entries from the map this comes from.
        for (String sId : this.mapExternalAreas.keySet().toArray(new String[0]))
            this.removeArea(sId);
    }

    /**
     * Accepts an options object (source, destinationLatitude/destinationLongitude or address,
     * mode) and opens the route in a map application: "google_maps" and "external" are Google
     * Maps, "osmand" and "osmand_plus" OsmAnd, any other source a package name. "internal", the
     * default, only drops the source key. Only the mode's first letter is passed ("d" when empty).
     */
    @Override
    @ScriptAllowed
    public void routeTo(Object... args)
    {
        Utils.CheckNullParameters("RouteTo", args);
        Utils.CheckIncorrectParamCount("RouteTo", args, 1);
        if (!(args[0] instanceof NativeObject))
            return;

        final NativeObject options = (NativeObject) args[0];
        final String sSource = RhinoUtils.SafeGetString(options, "source", "internal");
        String sPackageName = sSource;
        // "internal" or empty removes the source key from the script's own options object and
        // opens nothing.
        if (TextUtils.isEmpty(sSource) || sSource.equals("internal"))
        {
            options.remove("source");
            return;
        }
        else if (sSource.equals("google_maps") || sSource.equals("external"))
            sPackageName = "com.google.android.apps.maps";
        else if (sSource.equals("osmand"))
            sPackageName = "net.osmand";
        else if (sSource.equals("osmand_plus"))
            sPackageName = "net.osmand.plus";

        try
        {
            // Throws NameNotFoundException when the package is not installed, which becomes the
            // named error below.
            this.getContext().getPackageManager().getApplicationInfo(sPackageName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            String sAppName = "Map application " + sPackageName;
            if (sPackageName.equals("com.google.android.apps.maps"))
                sAppName = "Google Maps";
            else if (sPackageName.equals("net.osmand"))
                sAppName = "OsmAnd";
            else if (sPackageName.equals("net.osmand.plus"))
                sAppName = "OsmAnd+";
            throw new IllegalArgumentException("RouteTo" + "(): " + sAppName + " is not installed on this device");
        }

        final double nLatitude = RhinoUtils.SafeGetDouble(options, "destinationLatitude", -1);
        final double nLongitude = RhinoUtils.SafeGetDouble(options, "destinationLongitude", -1);
        final String sAddress = RhinoUtils.SafeGetString(options, "address", null);
        final String sMode = RhinoUtils.SafeGetString(options, "mode", "driving");
        final String sDestination;
        // Coordinates win over the address; both at -1, the default, count as missing, and with
        // neither given nothing opens.
        if (nLatitude != -1 || nLongitude != -1)
            sDestination = nLatitude + "," + nLongitude;
        else if (!TextUtils.isEmpty(sAddress))
            sDestination = sAddress;
        else
            return;

        // "walking" is passed as "w": "google.navigation:q=40.4,-3.7&mode=w".
        final Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + sDestination + "&mode=" + (TextUtils.isEmpty(sMode) ? "d" : sMode.substring(0, 1))));
        // Tied to the chosen package, so no other map application handles it.
        mapIntent.setPackage(sPackageName);
        this.getContext().startActivity(mapIntent);
    }

    @Override
    @ScriptAllowed
    public String drawEncode(Object... args)
    {
        throw new UnsupportedOperationException("DrawEncode" + "(): Not implemented yet");
    }

    /**
     * Accepts encoded polylines, as arguments or in one array, and fits the camera to all their
     * points. False when none is given.
     */
    @Override
    @ScriptAllowed
    public boolean zoomToEncodeData(Object... args)
    {
        Utils.CheckNullParameters("ZoomToEncodeData", args);
        // Either one array argument or each encoded polyline as its own argument.
        final String[] arrEncoded = StringUtils.convertObjectArray(args[0] instanceof NativeArray ? ((NativeArray) args[0]).toArray() : args);
        if (arrEncoded.length <= 0)
            return false;

        final ArrayList<LatLng> lstPoints = new ArrayList<>();
        for (String sEncoded : arrEncoded)
            lstPoints.addAll(toLatLngList(OpenStreetTools.decode(sEncoded)));

        // The camera is moved on the UI thread.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                zoomToCoverAllMarkers(lstPoints);
            }
        }, this);
        return true;
    }

    @Override
    @ScriptAllowed
    public void restrictMapToBounds(Object... args)
    {
        throw new UnsupportedOperationException("RestrictMapToBounds" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public void zoomToBounds(Object... args)
    {
        throw new UnsupportedOperationException("ZoomToBounds" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public boolean removePolylines(Object... args)
    {
        throw new UnsupportedOperationException("RemovePolylines" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public void clearAllPolylines()
    {
        throw new UnsupportedOperationException("ClearAllPolylines" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public void startDistanceMeter(Object... args)
    {
        throw new UnsupportedOperationException("StartDistanceMeter" + "(): Not implemented yet");
    }

    @Override
    @ScriptAllowed
    public void stopDistanceMeter()
    {
        throw new UnsupportedOperationException("StopDistanceMeter" + "(): Not implemented yet");
    }

    //
    // Helpers
    //

    /**
     * The id defaults to the points' hashCode; drawing again under an id replaces that area. The
     * id is returned at once, before the area is drawn on the UI thread.
     */
    private String internalDrawArea(@NonNull NativeObject options, @NonNull List<GeoPoint> lstGeoPoints)
    {
        final ArrayList<LatLng> lstPoints = toLatLngList(lstGeoPoints);
        // Without an id, the points list's hashCode is used: the same points give the same id, so
        // drawing them again replaces that area.
        final String sId = RhinoUtils.SafeGetString(options, "id", StringUtils.SafeToString(lstPoints.hashCode()));
        final PolygonOptions polygonOptions = new PolygonOptions().addAll(lstPoints)
                .strokeColor(Color.parseColor(RhinoUtils.SafeGetString(options, "color", "#000000")))
                .strokePattern(getPattern(RhinoUtils.SafeGetString(options, "pattern", "")))
                .fillColor(Color.parseColor(RhinoUtils.SafeGetString(options, "fillcolor", "#339966")))
                .strokeWidth(NumberUtils.SafeToFloat(RhinoUtils.SafeGetString(options, "width", "2")));

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (googleMap == null)
                    return;

                // put hands back the area drawn earlier under this id, which is then removed from
                // the map, so one area stays per id.
                final Polygon oldPolygon = mapExternalAreas.put(sId, googleMap.addPolygon(polygonOptions));
                if (oldPolygon != null)
                    oldPolygon.remove();
            }
        }, this);
        return sId;
    }

    /**
     * "dashed" is 10 drawn and 20 skipped, "dotted" dots 40 apart; any other name is a solid line.
     */
    @Nullable
    private static List<PatternItem> getPattern(String sPattern)
    {
        // Lengths are in pixels.
        if (TextUtils.equals(sPattern, "dashed"))
            return Arrays.<PatternItem>asList(new Dash(10), new Gap(20));
        if (TextUtils.equals(sPattern, "dotted"))
            return Arrays.<PatternItem>asList(new Dot(), new Gap(40));
        // A null pattern draws a solid stroke.
        return null;
    }

    /**
     * Points read by the OpenStreetMap tools, which parse and decode the script's data.
     */
    @NonNull
    private static ArrayList<LatLng> toLatLngList(@NonNull List<GeoPoint> lstGeoPoints)
    {
        final ArrayList<LatLng> lstPoints = new ArrayList<>();
        for (GeoPoint point : lstGeoPoints)
            lstPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
        return lstPoints;
    }

    /**
     * Map objects may only be touched on the UI thread; from another thread this waits for it.
     */
    private <T> T runOnUiThreadAndGet(@NonNull RunnableWithResult<T> runnable)
    {
        // On the UI thread the runnable runs inline; posting it and waiting there would block the
        // very thread that has to run it.
        if (Utils.isUiThread())
        {
            runnable.run();
            return runnable.result;
        }

        this.post(runnable);
        return runnable.getResult();
    }

    private IXoneAndroidApp getAndroidApp()
    {
        // The application must implement IXoneAndroidApp, or this cast throws.
        return (IXoneAndroidApp) this.getContext().getApplicationContext();
    }

    /**
     * The script's global self when it is a data object, otherwise this view's data object.
     */
    @Nullable
    private IXoneObject getSelfObject()
    {
        final Scriptable globalScope = XOneJavascript.getGlobalScope();
        // No global scope, or a self that is no data object, falls back to this view's data
        // object.
        final Object selfObject = globalScope == null ? null : globalScope.get("self", globalScope);
        if (selfObject instanceof IXoneObject)
            return (IXoneObject) selfObject;

        return this.dataObject;
    }

    /**
     * Errors go to the hosting activity when it handles them.
     */
    public void handleError(final Throwable e)
    {
        final Context context = this.getContext();
        // The hosting activity handles the error when it can; otherwise only the stack trace is
        // printed.
        if (context instanceof IErrorHandler)
            ((IErrorHandler) context).handleError(e);
        else
            e.printStackTrace();
    }
}
