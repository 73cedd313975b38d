/*
 * Shows one data collection as a scrolling list. The collection name comes from the "collname"
 * intent extra. Real setup waits until the usable screen size is known: onFinished runs
 * doOnCreate, which builds the list, an optional toolbar header, an optional bottom filter drawer
 * and side drawer groups, then starts the first block load through ListModeAsyncTask. Load tasks
 * report back through the ICollectionListView getters and setters and post adapter and footer
 * updates through the handler. Tapping a row opens the edit view for a result, or returns the row
 * ID in mapcoll mode. Long press offers view, edit or delete options according to the permission
 * mask. An extra link filter is added to the collection while the activity is visible and removed
 * on stop.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.ListModeAsyncTask;
import com.pelvera.android.framework.handlers.MainListCollectionHandler;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.MainListViewCustom;
import com.pelvera.android.framework.views.SortListView;
import com.pelvera.android.framework.views.XoneASFilter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Acts as its own click, item, long-press, date/time, screen-size and drawer listener. The UI
 * reaches the data through the ICollectionListView members, which hold paging state (last index,
 * end-of-records, refreshing flag) shared with the load tasks.
 */
public class MainListCollectionActivity extends XoneBaseActivity
implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ICollectionListView, DatePickerDialog.OnDateSetListener,
TimePickerDialog.OnTimeSetListener, XoneBaseActivity.UpdateUsableScreenSizeCallback, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener{
    /**
     * Built in code in doOnCreate, not inflated, and added to the container with the id main_list
     * so notifyAdapterDataChange can find it again.
     */
    private MainListViewCustom vMainListViewCustom;
    private LinearLayout vFooter;
    private RelativeLayout vListCollectionContainer;
    /**
     * Stays null unless the collection has an "asfilter" node; onBackPressed and the drawer
     * callbacks rely on that.
     */
    private SlidingDrawer vFilterSlider;
    private RelativeLayout vHeader;
    /**
     * Only the columns marked grid-header="true". When this is non-empty, addHeaderToListView
     * builds a fixed header row and addSortView adds no sort list.
     */
    private ArrayList<PropData> lstPropDataHeader;
    /**
     * Every list column of the collection, handed out through getListPropData.
     */
    private ArrayList<PropData> lstPropData;
    private ListModeAdapter listAdapter;
    /**
     * Only the most recently started load task is kept here, so stopProgressThread can cancel only
     * that one.
     */
    private ListModeAsyncTask loadDataThread;
    /**
     * Permission bits read from the "mask" extra, 0xFF by default. In this class bit 1 allows new
     * records, bit 2 edit, bit 4 delete and 0x200 a locked view.
     */
    private int nCollMask;
    /**
     * True while the filter drawer is open; row taps and long presses are ignored meanwhile.
     */
    private boolean bIsFilterSlideShow;
    /**
     * Set by applyLinkFilter and cleared by restoreLinkFilter, so an onStop/onRestart pair undoes
     * and redoes the combined filter exactly once.
     */
    private boolean bIsLinkFilterApplied;
    private String sLinkFilter;
    /**
     * Current dynamic filter, set from the "filter" extra, the search box or createFilter, and
     * read by load tasks through getFilter; null means no filter.
     */
    private String sFilter;
    /**
     * The collection's own "linkfilter" captured in doOnCreate before applyLinkFilter alters it;
     * restoreLinkFilter puts it back.
     */
    private String sOldLinkFilter;
    /**
     * editItem does nothing while this is true; returning from the edit view clears it.
     */
    private boolean bIsEditOneObject;
    private String sCollectionName;
    private int nScreenWidth;
    private int nScreenHeight;
    private boolean bHasAsFilter;
    /**
     * Record ID (the row view's tag) of the last long-pressed row; the long-press actions and the
     * delete confirmation act on it.
     */
    private String sLongPressID;
    /**
     * Display height minus the status bar, in pixels, given to every load task.
     */
    private int nMaxHeight;
    /**
     * Block size for each load, from the "records-limit" collection property with 20 as the
     * default.
     */
    private int nMaxRecordsBlocks;
    /**
     * True from the moment the long-press dialog is built until an option is picked or the dialog
     * is cancelled; ordinary row taps are ignored meanwhile.
     */
    private boolean bLongClickExecute;
    private boolean bIsListViewRefreshing;
    private int nLastIndexObjectView;
    private boolean bIsRecordsEof;
    /**
     * Drawer group views already added to the DrawerLayout, keyed by group name, so they can be
     * removed before drawers are rebuilt.
     */
    private HashMap<String, EditGroupView> mapDrawerGroupViews;
    public static final String EXTRA_IS_MAPCOL_LIST_EXTENDED = "isMapCollListExtended";

    /**
     * UI-thread handler that background tasks and the message helpers below post to; it holds the
     * activity through a weak reference.
     */
    private final WeakReferenceHandler<MainListCollectionActivity> handler = new MainListCollectionHandler(this);
    
    /**
     * Only inflates the layout here; the rest of the setup is deferred to onFinished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logActivityEvent("onCreate");
        setContentView(R.layout.list_collection_layout);

        // The activity itself is the UpdateUsableScreenSizeCallback; when measuring ends,
        // onFinished runs doOnCreate.
        updateUsableScreenSizeAsync(this);
    }

    /**
     * Back handling in priority order: close an open filter drawer, else run the collection's
     * "onback" node, else finish normally.
     */
    @Override
    public void onBackPressed() {
    	logActivityEvent("onBackPressed");
        try {
            // Without app data the back press is swallowed and the activity stays open.
            if (getAppData()==null) {return;}
            
    		// If filter is opened, close it
	        if (vFilterSlider!=null) {
	        	if (vFilterSlider.isOpened()) {
	        		vFilterSlider.close();
	        		return;
	        	}
	        }
            // doOnBack returns true once it has launched the "onback" node task; the default back
            // behaviour is then skipped and the node decides what happens.
            if(!doOnBack()){
            	super.onBackPressed();
            }
        } catch (Exception e) {
            handleError((e));
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        logActivityEvent("onResume");
        // Registers this activity as the app's current one each time it returns to the foreground.
        xoneApp.get().setCurrentActivity(this);

    	mainEntry me = xoneApp.get().getMainEntry();
    	if (me!=null) {
    		me.resetOnOneOffClickListener();
    	}
    }
    
    @Override
    public void onUserInteraction() {
		super.onUserInteraction();
	    logActivityEvent("onUserInteraction");
		// The last interaction time is recorded only when the app tracks inactivity.
		if (xoneApp.get().getHasInactivity()) {
			xoneApp.get().setLastUserInteractionTime(Calendar.getInstance());
		}
    }

    @Override
   	protected void onUserLeaveHint() {
    	super.onUserLeaveHint();
        logActivityEvent("onUserLeaveHint");
   	}

    /**
     * Restores the combined link filter that onStop removed, so the collection is filtered again
     * when the activity comes back.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
        logActivityEvent("onRestart");
        try {
	        applyLinkFilter();
		} catch (Exception ex) {
			handleError((ex));
		}
    }
    
    /**
     * Puts the collection's own link filter back while the activity is hidden, so other screens
     * using the same collection do not see the added condition.
     */
    @Override
    protected void onStop() {
    	super.onStop();
        logActivityEvent("onStop");
        try {
        	restoreLinkFilter();
		} catch (Exception ex) {
			handleError((ex));
		}
    }

	/**
	 * Only the return from the edit view (ACTIVITY_EDIT_ITEM) is handled; any other request code
	 * only logs.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        logActivityEvent("onActivityResult");

        IXoneApp app = getAppData();
        if (app==null) {return;}
        
        switch (requestCode) {
        	// Vuelta de la vista de edición
        	case Utils.ACTIVITY_EDIT_ITEM:
        		try {
                    //No estamos editando.
                    bIsEditOneObject = false;
                    // Reloads the list unless the collection's "autorefresh" property says
                    // otherwise; true is passed to ParseBoolValue as the default.
                    if (StringUtils.ParseBoolValue(app.GetCollection(sCollectionName).CollPropertyValue("autorefresh"), true)) {
                        startProgressThread();
                    }
                    // A DIRTY result code from the edit view means data changed, so the replicator
                    // is started.
                    if (resultCode==Utils.ACTIVITY_RESULT_CODE_DIRTY) {
                        startReplicator();
                    }
				} catch (Exception ex) {
					handleError(ex);
				}
        		break;
		}
	}

    /**
     * A long-press dialog with no stored row ID is dismissed before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        logActivityEvent("onPrepareDialog");

        switch (id){
            case Utils.LONGPRESS_DIALOG_ID:
                if(TextUtils.isEmpty(sLongPressID)){
                    dialog.dismiss();
                }
                break;
        }
    }

    /**
     * Builds the dialogs requested through showDialog. An unknown id or any exception (after
     * handleError) yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        logActivityEvent("onCreateDialog");
        try{
            Calendar xTempDate;
            View view;
            switch (id) {
                // The date picker always starts at today; onDateSet writes the chosen date into
                // the selected view.
                case Utils.DATE_DIALOG_ID:
                    xTempDate = Calendar.getInstance();
    	        	return new DatePickerDialog(this, UiUtils.resolveAlertDialogTheme(xoneApp.get().getAppTheme()), this, xTempDate.get(Calendar.YEAR), xTempDate.get(Calendar.MONTH),xTempDate.get(Calendar.DAY_OF_MONTH));
                case Utils.TIME_DIALOG_ID:
                    xTempDate = Calendar.getInstance();
                    // The time picker starts at the time already shown in the selected view,
                    // parsed with the device time format; an empty view keeps the current time,
                    // and unparseable text throws into the catch, so no dialog is made.
                    view = getSelectedView();
                    if (view!=null) {
                    	StringBuilder xText = new StringBuilder(((TextView)view).getText());
                        if (xText.length()>0) {
                        	Date xTime = DateFormat.getTimeFormat(this).parse(xText.toString());
                            xTempDate.set(Calendar.HOUR_OF_DAY, xTime.getHours());
                            xTempDate.set(Calendar.MINUTE, xTime.getMinutes());
                        }
                    }
                	return new TimePickerDialog(this, UiUtils.resolveAlertDialogTheme(xoneApp.get().getAppTheme()), this, xTempDate.get(Calendar.HOUR_OF_DAY), xTempDate.get(Calendar.MINUTE), true);
                case Utils.LONGPRESS_DIALOG_ID:
                    return createLongPressDialog();
                case Utils.EDITINLINE_DIALOG_ID:
                    return createListEditInlineDialog();
                // Plain spinner dialog with no message set here.
                case Utils.WAIT_DIALOG_ID:
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    return progressDialog;
            }
        } catch (Exception ex){
            handleError(ex);
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logActivityEvent("onDestroy");
        // Cancels the running block load before fields are cleared.
        stopProgressThread();

        //Liberar objetos.
        this.vFilterSlider = null;
        this.vHeader = null;
        if(this.lstPropData != null){
            this.lstPropData.clear();
        }
    }

    /**
     * Dispatches clicks by view id: header buttons (new, search, refresh, sort) and the filter
     * drawer's apply button.
     */
    @Override
    public void onClick(View v) {
    	IXoneApp app = getAppData();
    	if (app==null) {return;}
        try {
            if (v.getId() == R.id.mainlistheadernew) {
                // Opens the edit view for a new record in the current collection; the result comes
                // back to onActivityResult, which may reload.
                final Intent editIntent = getTargetEditView(app.GetCollection(sCollectionName));
                editIntent.setAction("android.intent.action.MAIN");
                editIntent.putExtra("collname", sCollectionName);
                editIntent.putExtra("newobject", true);
                startActivityForResult(editIntent, Utils.ACTIVITY_EDIT_ITEM);
            } else if (v.getId() == R.id.mainlistheadersearchbutton) {
                // Search copies the box text into sFilter and reloads; if the box is missing,
                // nothing happens at all.
                EditText field = (EditText) vHeader.findViewById(R.id.mainlistheadersearchtext);
                if (field != null) {
                    if (field.getText() != null)
                        sFilter = field.getText().toString();
                    startProgressThread();
                }
            } else if (v.getId() == R.id.mainlistheaderrefresh) {
                // Empties the search box and reloads the list.
                EditText field = (EditText) vHeader.findViewById(R.id.mainlistheadersearchtext);
                if (field != null) {
                    field.setText(null);
                }
                startProgressThread();
            } else if (v.getId() == R.id.mainlistheadersort) {
                // Toggles the sort list under the header. When opened, its height is capped at 60%
                // of the screen minus the status bar. Example: 2000 px display and 80 px status
                // bar give 1120; with 400 px of sort rows and a 100 px refresh button the content
                // total is 500, which is below 1120 and above 100, so the sort list gets 400 and
                // the header's minimum height 500. Otherwise the sort list gets 1120 − 100 = 1020.
                SortListView llSort = (SortListView) vHeader.findViewById(R.id.sort_list_view);
                if (llSort != null) {
                    if (llSort.getVisibility() == View.GONE) {
                        //Obtenemos la altura de refrescar para calcular el total.
                        ImageButton btnRefresh = (ImageButton) vHeader.findViewById(R.id.mainlistheaderrefresh);

                        llSort.setVisibility(View.VISIBLE);
                        llSort.setEnabled(true);

                        // Measuring with unspecified specs gives the button's natural height even
                        // before a layout pass has run.
                        btnRefresh.measure(0, 0);
                        int nHeightRefrest = btnRefresh.getMeasuredHeight();
                        // Local value that hides the nMaxHeight field; the field is not changed
                        // here.
                        int nMaxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f) - (Utils.getStatusBarHeight(getWindow()));

                        // Fijamos la altura
                        ViewGroup.LayoutParams params = llSort.getLayoutParams();
                        int nNewHeight = CollectionViewUtils.getListViewHeightBasedOnChildren(llSort) + nHeightRefrest;
                        if ((nNewHeight < nMaxHeight) && (nNewHeight > nHeightRefrest)) {
                            nMaxHeight = nNewHeight;
                        }
                        params.height = nMaxHeight - nHeightRefrest;
                        llSort.setLayoutParams(params);
                        vHeader.setMinimumHeight(nMaxHeight);
                    } else {
                        llSort.setVisibility(View.GONE);
                        // Closing the sort list also drops the header's minimum height back to
                        // zero.
                        vHeader.setMinimumHeight(0);
                    }
                    llSort.requestLayout();
                }
            } else if (v.getId() == R.id.asfilterbutton) {
                // Creamos el filtro
                createFilter(v.getParent());
                if (vHeader != null) {
                    EditText field = (EditText) vHeader.findViewById(R.id.mainlistheadersearchtext);
                    if (field != null) {
                        field.setText(null);
                    }
                }
                // Lanzamos el filtro
                startProgressThread();
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
        //Si estamos en modo mostrar mapcoll, seleccionamos un item y devolvemos el resgitro.
    	try {
    		// In extended mapcoll mode a tap returns the row's ID to the caller; otherwise it
    		// opens the edit view.
    		if (this.isMapCollListExtended()) {
                if (bIsFilterSlideShow || bLongClickExecute) {return;}

                // Rows without a string tag, such as the header and footer views, are ignored.
                if (v==null) {return;}
            	String sID = (String)v.getTag();
            	if (sID==null) {return;}
            	this.finishMapcollActivity(sID);
            } else {
                if (bIsFilterSlideShow || bLongClickExecute) { return;}

                if (v==null) {return;}
                String sID = (String)v.getTag();
                if (sID == null) {return;}

                // Edit permission (bit 2) wins over view-only (0x200); for example, a mask of
                // 0x202 opens the editable form, and 0x200 alone opens it locked.
                if ((nCollMask & 2)>0) {
                    editItem(sID, false);
                } else if ((nCollMask & 0x200)>0) {
                    editItem(sID, true);
                }
            }
    	} catch(Exception ex) {
        	handleError(ex);
        }
    }
    
    /**
     * Stores the pressed row's ID and shows the option dialog when the mask allows any option.
     * Returning true consumes the event even when no dialog is shown, so no item click follows.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
        if (bIsFilterSlideShow) {return false;}

        String sID = (String)v.getTag();
        if (sID==null) {return false;}
        sLongPressID = sID;

        //Mostramos el menu solo si es necesario.
        if (this.hasLongPressOptionsEnabled()){
            this.showDialog(Utils.LONGPRESS_DIALOG_ID);
        }

        return true;
    }

    /**
     * Writes the picked date into the selected view in the device's locale format. DatePicker and
     * Calendar both count months from zero, so month is passed unchanged.
     */
    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {
        IXoneApp app = getAppData();
        if (app==null) {return;}

        try{
            View view = getSelectedView();
            if(view != null){
                Calendar xDate = Calendar.getInstance();
                // Only year, month and day are set; the time of day stays at the current time.
                xDate.set(year, month, day);
                ((TextView)view).setText(Utils.toDeviceLocaleDate(MainListCollectionActivity.this, xDate));
            }
        } catch(Exception ex){
            ErrorsJobs.ErrorMessage(handler, "", ex, app);
        }
    }

    @Override
    public void onTimeSet(TimePicker tp, int hora, int minutos) {
        IXoneApp app = getAppData();
        if (app==null) {return;}

        try{
            View view = getSelectedView();
            if(view != null){
                StringBuilder xTime = new StringBuilder();
                xTime.append(hora).append(":").append(minutos);
                ((TextView)view).setText(xTime.toString());
            }
        } catch(Exception ex){
            ErrorsJobs.ErrorMessage(handler, "", ex, app);
        }
    }
    
    /**
     * Loads the next block by starting a task that gets false where startProgressThread passes
     * true. The serial executor makes queued loads run one after another.
     */
    @Override
    public void getMoreRecords() {
    	IXoneApp app = getAppData();
    	if (app==null) {return;}
    	try {
        	loadDataThread = new ListModeAsyncTask(this, listAdapter, app.GetCollection(sCollectionName), false, nMaxRecordsBlocks, nMaxHeight);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loadDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                loadDataThread.execute();
            }
    	} catch(Exception ex) {
        	handleError(ex);
        }
    }

    /**
     * Opens the object's collection in EditViewHyper at the object's index in a new task. When the
     * owner collection itself has an owner object, the object is pushed into the app under a
     * random integer, and the same number goes into the "parentID" extra.
     */
    @Override
    public void editCustomObject(IXoneObject xCustomObject) {
        if(xCustomObject == null){
            return;
        }

        try {
            Intent i = new Intent(this, EditViewHyper.class);
            i.setAction("android.intent.action.MAIN");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("collname", xCustomObject.getOwnerCollection().getName());
            i.putExtra("saveandquit", true);
            i.putExtra("index", xCustomObject.getOwnerCollection().ObjectIndex(xCustomObject));

            if (xCustomObject.getOwnerCollection().getOwnerObject()!=null) {
                i.putExtra("pushobject", true);
                Integer nParentAppObjectID = xoneApp.get().getRandomNumberGenerator().nextInt();
                i.putExtra("parentID", nParentAppObjectID);
                xoneApp.get().pushObject(xCustomObject, nParentAppObjectID);
            }

            startActivity(i);
        } catch(Exception ex) {
            ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", ex.getMessage());
        }
    }

    @Override
    public boolean getIsListViewRefreshing(){
        return this.bIsListViewRefreshing;
    }

    /**
     * The cast is unchecked, so the caller picks the view type; a wrong type fails at the call
     * site with ClassCastException.
     */
    @SuppressWarnings("unchecked")
	@Override
    public <T extends View> T getFooterView() {
        return (T) vFooter;    }

    public ListModeAdapter getListAdapter() {
        return this.listAdapter;
    }

    @Override
    public boolean getRecordsEof() {
        return this.bIsRecordsEof;
    }

    @Override
    public int getLastIndexObjectView() {
        return this.nLastIndexObjectView;
    }

    @Override
    public String getFilter() {
        return this.sFilter;
    }

    @Override
    public List<PropData> getListPropData() {
        return this.lstPropData;
    }

    /**
     * Always returns 0 without laying anything out.
     */
    @Override
    public int relayout(){
       return 0;
    }
    
    @Override
    public void setIsListViewRefreshing(boolean bIsLVRefreshing){
        this.bIsListViewRefreshing = bIsLVRefreshing;
    }

    @Override
    public void setLastIndexObjectView(int nLastIndex){
        this.nLastIndexObjectView = nLastIndex;
    }

    @Override
    public void setRecordsEof(boolean bIsRecordsEOF){
        this.bIsRecordsEof = bIsRecordsEOF;
    }

    /**
     * Posts a message instead of touching the adapter directly, so load tasks can call this from a
     * background thread; the handler acts on it on the thread it was created on.
     */
    @Override
    public void refreshListAdapter(){
        Message message = handler.obtainMessage();
        message.arg1 = Utils.DATALIST_ADAPTER_NOTIFY_CHANGE;
        handler.sendMessage(message);
    }

    /**
     * The load index rides in arg2 so the handler can pass it on to the footer update.
     */
    @Override
    public void refreshFooter(int index){
        Message message = handler.obtainMessage();
        message.arg1 = Utils.DATALIST_UPDATE_FOOTER;
        message.arg2 = index;
        handler.sendMessage(message);
    }

    /**
     * Footer state machine. Index 0 means a load is starting: the list is disabled and the footer
     * shows a pulsing image and "loading". Any other index enables the list and then shows "no
     * data" when nothing was loaded, hides the footer once all records are loaded, or shows it at
     * wrap height when more remain.
     */
    @Override
    public void updateFooterState(int index){
        if(index == 0){
            ImageView img;
            TextView text;

            vMainListViewCustom.setEnabled(false);
            if(getFooterView() != null){
                img = (ImageView)getFooterView().findViewById(R.id.footerimg);
                if(img != null){
                    // Slides the image from 36 px above its place down to rest over one second; a
                    // repeat count of -1 repeats without end until removed.
                    TranslateAnimation pulse = new TranslateAnimation(0, 0, -36, 0);

                    pulse.setRepeatCount(-1);
                    pulse.setDuration(1000);
                    img.setAnimation(pulse);
                }
                text = (TextView)getFooterView().findViewById(R.id.footertxt);
                if(text != null){
                    text.setText(R.string.loading);
                }
            }
        } else {
            vMainListViewCustom.setEnabled(true);
            if(getLastIndexObjectView() == 0){
                LinearLayout footer = (LinearLayout)getFooterView();

                if(footer != null){
                    footer.setVisibility(View.VISIBLE);
                    ImageView img = (ImageView)footer.findViewById(R.id.footerimg);
                    if (img!=null) {
                    	if (img.getAnimation()!=null) {
                    		// Duration is set to zero before the animation is detached, so it
                    		// stops at once.
                    		img.getAnimation().setDuration(0);
                    		img.setAnimation(null);
                    	}
                    	img.setVisibility(View.GONE);
                    }

                    TextView text = (TextView)footer.findViewById(R.id.footertxt);

                    if(text != null){
                        text.setText(R.string.nodata);
                    }
                }
            } else if(getRecordsEof()){
                ViewGroup.LayoutParams lp;
                LinearLayout footer = (LinearLayout)getFooterView();

                if(footer != null){
                    footer.setVisibility(View.GONE);
                    lp = footer.getLayoutParams();
                    if(lp != null){
                        // Gone plus a 5 px height keeps the footer view in the list while taking
                        // almost no space.
                        lp.height = 5;
                        footer.setLayoutParams(lp);
                    }
                    ImageView img = (ImageView)footer.findViewById(R.id.footerimg);
                    if(img != null){
                    	if (img.getAnimation()!=null) {
                    		img.getAnimation().setDuration(0);
                    		img.setAnimation(null);
                    	}
                    }
                }
            } else {
                ViewGroup.LayoutParams lp;
                LinearLayout footer = (LinearLayout)getFooterView();
                if(footer != null){
                    footer.setVisibility(View.VISIBLE);
                    lp = footer.getLayoutParams();
                    if(lp != null){
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        footer.setLayoutParams(lp);
                    }
                }
            }

            // Runs for every non-zero index, so rows appended by the task are shown.
            getListAdapter().notifyDataSetChanged();
        }
    }

    @Override
	public void Refresh(HashSet<String> nodes) {
    	this.Refresh(true, nodes);
    }

    /**
     * Ignores both arguments and only asks the handler to refresh the adapter.
     */
    @Override
	public void Refresh(boolean force, HashSet<String> nodes) {
        refreshListAdapter();
    }

    @Override
	public void startReplicator() {
		Utils.startReplicator(getApplicationContext(), "MainListCollectionActivity", null, null);
	}

    @Override
    public Handler getHandler() {
         return handler;
    }


    /**
     * This list never reports a refresh in progress.
     */
    @Override
    public boolean isRefreshing(){
        return false;
    }

    @Override
    public void setIsRefreshing(boolean isRefresh){
    }

    @Override
    public void setRefreshChildren(boolean refreshChildren){
    }

    /**
     * Reports success without moving focus.
     */
    @Override
    public synchronized boolean setControlFocus(String propname){
        return true;
    }

    @Override
    public void setScrollSeleted(int dx, int dy){
    }

    /**
     * The force flag is ignored.
     */
    @Override
    public final void setSelectedView(View v, boolean force){
        super.setSelectedView(v);
    }

    /**
     * Unchecked cast to whatever view type the caller expects.
     */
    @Override
    public <T extends View> T findView(int id){
		return (T) findViewById(id);
    }

    @Override
    public void setCurrentViewDataValue(Object[] value, boolean callTriggers){
    }

    @Override
    public void setCurrentDateTimeValue(String prop, String value, boolean callTriggers){
    }

    @Override
    public void setCurrentViewDataValue(String zCompleteProp, Object[] aParams, boolean callTriggers){
    }

    @Override
    public String getCellImgBK(){
        return null;
    }

    @Override
    public void refreshItem(int index){
    }

    @Override
    public void refreshCurrentItem(){
    }

    @Override
   	public void refreshValueInternal(LinkedHashSet<String> propNames) {
    }

    /**
     * Delegates to the property remembered by the base class.
     */
    @Override
    public String getSelectedProperty(){
		return this.getPropSelected();
    }

    @Override
	public void editCustomObject(IXoneObject xParent, int nColumn) {
	}

	/**
	 * Always null; this list has no single selected object.
	 */
	@Override
	public IXoneObject getSelectedObject() {
		
		return null;
	}

	/**
	 * Two sentinel messages close the activity instead of showing a dialog: "##EXIT##" and
	 * "##EXITAPP##" both finish it with the NOACTION result. Any other message, or an empty one,
	 * is shown in an info dialog.
	 */
	@Override
    public void HandleErrors(int errtype, CharSequence title, CharSequence message) {
    	if (!TextUtils.isEmpty(message)) {
    		String sMsg = message.toString();
    		if ("##EXIT##".equals(sMsg)) {
    			this.setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
    			this.finish();
    		} else if ("##EXITAPP##".equals(sMsg)) {
    			this.setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
    			this.finish();
    		} else {
    			this.showInfoMessageDialog(errtype, title, message);
    		}
    	} else {
    		this.showInfoMessageDialog(errtype, title, message);
    	}
    }
    /**
     * The typeface is applied after show(), once the dialog's message view can be looked up; if it
     * is not found, the default typeface stays.
     */
    @Override
	public void showInfoMessageDialog(int errtype, CharSequence title, CharSequence message) {
        AlertDialog alert = getInfoMessageDialog(errtype, title, message);
        alert.show();
        TextView xTxtMsg = (TextView)alert.findViewById(android.R.id.message);
        if (xTxtMsg!=null) {
        	xTxtMsg.setTypeface(this.getDefaultTypeface());
        }
    }

    /**
     * Error type 0 gets the info icon, every other value the alert icon. The dialog cannot be
     * cancelled, so only the accept button closes it.
     */
    @Override
    @NonNull
    public AlertDialog getInfoMessageDialog(int errtype, CharSequence title, CharSequence message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // set the icon according with the errtype
    	if (errtype==0)
    		alert.setIcon(android.R.drawable.ic_dialog_info);
    	else
    		alert.setIcon(android.R.drawable.ic_dialog_alert);
    	
    	// set the title if not null
    	if (!StringUtils.IsEmptyString(title))
    		alert.setTitle(title);
    	
    	// set the message
        alert.setMessage(message);
        alert.setCancelable(false);
        alert.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {

            @Override
			public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        
    	return alert.create();
    }
    
    @Override
    public void ShowTabById(String tabName, String tabCaption, int refresh, String caption, int source) {	
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public <T extends Activity> T getParentActivity() {
        return null;	
    }

    @Override
    public void showTabContent(boolean toshow, String tabName, int refresh, String caption, int source) {	
    }

    @Override
    public int getXOneWidth() {
        return 0;
    }

    @Override
    public int getXOneHeight() {
        return 0;
    }

    @Override
    public void doResultMapColl(Intent data){
    }

    @Override
    public void finishEditViewActivity() {
    }

    @Override
    public void finishEditViewActivity(int nResultCode) {
    }

    @Override
    public int getFixedGroupsWidth() {
        return 0;
    }

    @Override
    public int getFixedGroupsHeight() {
        return 0;
    }

    /**
     * Called when the usable screen size is known; all real setup happens here so that sizes
     * computed in doOnCreate use it.
     */
    @Override
    public void onFinished(){
        try {
            doOnCreate();
        } catch (Exception ex){
            handleError(ex);
        }
    }

    /**
     * Full setup. The order matters: the link filter is captured and applied before columns are
     * read, header and footer are attached before the adapter, and the first load starts only once
     * the adapter exists.
     */
    private void doOnCreate() throws Exception{
        this.sFilter = Utils.getSafeStringIntentExtra(getIntent(), "filter");
        this.sLinkFilter = Utils.getSafeStringIntentExtra(getIntent(), "linkfilter");
        this.sLongPressID = null;
        // Each state flag is reset, so the setup also holds if it runs again.
        this.sCollectionName = getIntent().getStringExtra("collname");
        this.vFilterSlider = null;
        bIsFilterSlideShow = false;
        bIsLinkFilterApplied = false;
        bIsEditOneObject = false;
        bLongClickExecute = false;
        bIsListViewRefreshing = false;
        nLastIndexObjectView = 0;
        bIsRecordsEof = false;

        vMainListViewCustom = new MainListViewCustom(this);
        vMainListViewCustom.setDivider(null);
        // Rows are spaced by 4 dp of empty divider instead of a drawn line.
        vMainListViewCustom.setDividerHeight((int)Utils.toPixels(this.getApplicationContext(), 4));
        vMainListViewCustom.setSelector( R.drawable.listselectortemplate);
        vMainListViewCustom.setId(R.id.main_list);

        nScreenWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: a 1920 px high display with a 72 px status bar gives 1848 for both nMaxHeight
        // and nScreenHeight.
        nMaxHeight = getResources().getDisplayMetrics().heightPixels - (Utils.getStatusBarHeight(getWindow()));
        nScreenHeight = nMaxHeight;

        vListCollectionContainer = findView(R.id.list_collection_container);
        // -1 for width and height is MATCH_PARENT, so the list fills the container.
        vListCollectionContainer.addView(vMainListViewCustom, -1, -1);

        IXoneApp app = getAppData();
        if (app == null)
            throw new NullPointerException("Cannot obtain appData");
		
        this.dataCollection = app.GetCollection(sCollectionName);
        // An unknown collection closes the activity at once without error.
        if (dataCollection==null) {
            this.finish();
            return;
        }

        if (this.lstPropData == null){
            this.lstPropData = new ArrayList<PropData>();
        } else {
            this.lstPropData.clear();
        }

        // Read before applyLinkFilter changes it; otherwise restoreLinkFilter would restore an
        // already combined filter.
        sOldLinkFilter = dataCollection.CollPropertyValue("linkfilter");
        applyLinkFilter();

        // Column lists are read after the link filter is applied; the header list keeps only nodes
        // whose "grid-header" attribute is true.
        this.lstPropData = CollectionViewUtils.getListNodes(dataCollection, 2);
        this.lstPropDataHeader = CollectionViewUtils.getListNodes(dataCollection, 2, "grid-header", "true", "false");
        this.nCollMask = 0xFF;

        try {
            // A missing extra keeps 0xFF, and any exception while reading it is swallowed with the
            // same result.
            this.nCollMask = getIntent().getIntExtra("mask", 0xFF);
        } catch( NumberFormatException nfe ) {
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.nMaxRecordsBlocks = Utils.getIntegerValue(dataCollection.CollPropertyValue("records-limit"), 20);

        String bgColor = dataCollection.CollPropertyValue("bgcolor");
        // An empty "bgcolor" gives white; a value Color.parseColor cannot read throws, ending
        // setup in onFinished's handler.
        if (TextUtils.isEmpty(bgColor))
            vMainListViewCustom.setBackgroundColor(Color.WHITE);
        else
            vMainListViewCustom.setBackgroundColor(Color.parseColor(bgColor));

        //Recuperamos las propiedades de autofilter.
        bHasAsFilter = false;
        // With an "asfilter" node the drawer is inflated, the filter inputs go first in its
        // content above the apply button, and the drawer is pinned to the container bottom.
        if(dataCollection.getProperties().SelectSingleNode("asfilter") != null){
            bHasAsFilter = true;
            vFilterSlider = (SlidingDrawer) View.inflate(this, R.layout.asfiltertemplate, null);
            LinearLayout llContentLayout = (LinearLayout) vFilterSlider.findViewById(R.id.asfiltercontentLayout);
            if(llContentLayout != null){
                XoneASFilter filter = new XoneASFilter(this, this.dataCollection);
                Button btnFilter = (Button) llContentLayout.findViewById(R.id.asfilterbutton);
                btnFilter.setOnClickListener(this);

                llContentLayout.addView(filter, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                vListCollectionContainer.addView(vFilterSlider, params);

                // An initial filter only comes from the drawer fields when no "filter" extra was
                // given, so a filter passed in the intent wins.
                if(TextUtils.isEmpty(sFilter)){
                    //Creamos el filtro.
                    createFilter(llContentLayout);
                }

                vFilterSlider.setOnDrawerOpenListener(this);
                vFilterSlider.setOnDrawerCloseListener(this);
            }
        }

        //Agregamos en indicado de cabecera si lo hay.
        this.addHeaderToListView();
        if(vHeader != null){
            // The header row is selectable; the footer added next is not.
            vMainListViewCustom.addHeaderView(vHeader, null, true);
        }
        vMainListViewCustom.addFooterView(addFooterView(), null, false);
        vMainListViewCustom.setTextFilterEnabled(false);
        vMainListViewCustom.setOnItemClickListener(this);
        vMainListViewCustom.setOnItemLongClickListener(this);

        if(dataCollection != null){
            // "show-selected-item" defaults to true; then an optional "cell-selected-bgcolor"
            // replaces the template selector, and false makes selection invisible.
            if( StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("show-selected-item"), true)){
                String strColor = dataCollection.CollPropertyValue("cell-selected-bgcolor");
                if( !TextUtils.isEmpty(strColor)){
                    vMainListViewCustom.setSelector(new ColorDrawable(Color.parseColor(strColor)));
                }
            } else {
                vMainListViewCustom.setSelector(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        listAdapter = new ListModeAdapter(this, dataCollection, 0);
        // Set after addHeaderView and addFooterView; older Android versions reject header views
        // added after the adapter.
        vMainListViewCustom.setAdapter(listAdapter);

        // First load; drawer groups are built afterwards and need the data object this may create.
        startProgressThread();
        //Creamos los grupos drawer.
        createDrawerGroups();
    }
    
    /**
     * Runs the collection's "onback" node when there is one. If no data object is set, a new one
     * is created and stored first so the node has an object to run on. Returns true when the node
     * task was started, false when there is no node.
     */
    private boolean doOnBack() throws Exception{
        if (dataCollection.GetNode("onback") == null) {
            return false;
        }
        IXoneObject dataObject = getDataObject();
        if (dataObject == null) {

            dataObject = dataCollection.CreateObject();
            setDataObject(dataObject);
        }
        if (dataObject != null) {
        	ExecuteNodeAsyncTask ent = new ExecuteNodeAsyncTask(this, this.getDataObject(), handler, "onback");
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        		ent.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        	}
        	else {
        		ent.execute();
        	}
        	return true;
        }
        return false;
    }

    /**
     * Builds side drawers from the collection's view layout. It works on a clone of the layout,
     * walks the root groups in their stated order and uses only groups with a
     * "drawer-orientation". "left" docks at START and "right" at END; any other value throws and
     * stops the remaining groups. Width and height default to "-1" before conversion to pixels.
     */
    private void createDrawerGroups() throws Exception {
        if (this.dataCollection==null) { return;}

        XoneViewLayoutV2 xViewLayout = dataCollection.getViewLayout();
        if (xViewLayout==null) { return;}

        XoneViewLayoutV2 clonedViewLayout = xViewLayout.clone(1);
        if(clonedViewLayout == null){
            return;
        }

        XoneDataLayout root = clonedViewLayout.getRootLayout();
        if (root==null) {return;}
        
        ArrayList<String> lstOrderedKeys = root.getOrderedKeys();

        DrawerLayout vDrawerLayout = (DrawerLayout) this.findView(R.id.list_collection_drawer_layout);
        if (vDrawerLayout==null) {return;}

        // Removes drawers from an earlier run so groups are not added twice; it also creates the
        // map filled below.
        removeExistingDrawers(vDrawerLayout);
        //Recorremos los grupos del mobile layout
        for (String sGroupName : lstOrderedKeys) {
            String sOrientation = dataCollection.GroupPropertyValue(sGroupName, "drawer-orientation");
            if (TextUtils.isEmpty(sOrientation)) continue;

            // A data object is created only when at least one drawer group exists.
            if (getDataObject()==null) {
                this.setDataObject(dataCollection.CreateObject());
            }

            String sWidth = XoneCSS.getStringValueFromMultiplesValues(dataCollection.GroupPropertyValue(sGroupName, "width"), "-1");
            String sHeight = XoneCSS.getStringValueFromMultiplesValues(dataCollection.GroupPropertyValue(sGroupName, "height"), "-1");

            int nWidth = Utils.getDimensionFromString(this, sWidth, getApp().getBaseWidth(), this.getMaxScreenWidth(), this.getMaxScreenWidth());
            int nHeight = Utils.getDimensionFromString(this, sHeight, getApp().getBaseHeight(), this.getMaxScreenHeight(), this.getMaxScreenHeight());

            EditDrawerGroupView egv = new EditDrawerGroupView(this);
            egv.initEditGroupView(handler, this.getDataObject(),  root.get(sGroupName), sGroupName, getMaxScreenWidth(), getMaxScreenHeight());
            // The size given to the view excludes the fixed group sizes, which are 0 in this
            // class, so the view fills the drawer's params.
            egv.createView(nWidth - this.getFixedGroupsWidth(), nHeight - this.getFixedGroupsHeight(), 100, 100);
            egv.setClickable(true);

            if ((sOrientation.compareTo("left")==0) || (sOrientation.compareTo("right")==0)) {
                DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(nWidth, nHeight);

                if (sOrientation.compareTo("left")==0) {
                    params.gravity = Gravity.START;
                }
                else if (sOrientation.compareTo("right")==0) {
                    params.gravity = Gravity.END;
                }
                vDrawerLayout.addView(egv, params);

                this.mapDrawerGroupViews.put(sGroupName, egv);
            }
            else {
                throw new IllegalArgumentException("createDrawerGroups(): Orientation " + sOrientation + " not supported");
            }

        }
    }

    /**
     * Creates the map on first use and returns, because nothing has been added yet. Later calls
     * detach every stored view from the drawer layout and empty the map.
     */
    private void removeExistingDrawers(DrawerLayout vDrawer) {
        if (this.mapDrawerGroupViews==null) {
            this.mapDrawerGroupViews = new HashMap<String, EditGroupView>();
            return;
        }
        if (this.mapDrawerGroupViews.size()<=0) {return;}
        
        //Remove views
        for(Map.Entry<String, EditGroupView> entry : this.mapDrawerGroupViews.entrySet()) {
            EditGroupView egv = entry.getValue();
            vDrawer.removeView(egv);
        }
        this.mapDrawerGroupViews.clear();
    }

    /**
     * Starts a fresh full load with true as the flag, unlike getMoreRecords, on the serial
     * executor so it queues behind any block load already running. A null app skips the load
     * silently.
     */
    public void startProgressThread() throws Exception {
    	IXoneApp app = getAppData();
    	if (app==null) {return;}

    	loadDataThread = new ListModeAsyncTask(this, listAdapter, app.GetCollection(sCollectionName), true, nMaxRecordsBlocks, nMaxHeight);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            loadDataThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            loadDataThread.execute();
        }
    }

    private void stopProgressThread(){
        if (loadDataThread==null) {return;}

        // true lets the task's thread be interrupted if it is already running.
        loadDataThread.cancel(true);
        loadDataThread = null;
    }

    /**
     * Enables or disables only the direct children; nested views keep their own state.
     */
    private void setEnableToViewInViewGroup(ViewGroup vGroup, Boolean bIsEnable) {
        if (vGroup==null) {return;}
        
        for (int i=0; i<vGroup.getChildCount(); i++){
            try{
                // A failing child is logged and skipped so the rest are still handled.
                vGroup.getChildAt(i).setEnabled(bIsEnable);
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Adds the hidden sort list under the refresh button. It is skipped when grid-header columns
     * exist and added only once per header; the columns offered are those marked "auto-sort".
     */
    private void addSortView(RelativeLayout vHeader) throws Exception {
    	IXoneApp app = getAppData();
    	if (app==null) {return;}

        //Recuperamos el grupo header-grid
        if(lstPropDataHeader != null) {
            if (lstPropDataHeader.size()>0) return;
        }

        SortListView xLayoutSortListView = (SortListView) vHeader.findViewById(R.id.sort_list_view);
        if (xLayoutSortListView==null) {
            SortListView xListViewSort = new SortListView(this, 
            		handler, 
            		CollectionViewUtils.getListNodes(app.GetCollection(sCollectionName), 2, "auto-sort", "true", "true"));
            xListViewSort.setId(R.id.sort_list_view);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.BELOW, R.id.mainlistheaderrefresh);
            vHeader.addView(xListViewSort,params);
            xListViewSort.setVisibility(View.GONE);
        }
    }
    
    /**
     * Also stored in vFooter, which getFooterView and updateFooterState use. The footer ignores
     * clicks and touch focus.
     */
    private LinearLayout addFooterView() {
    	vFooter = (LinearLayout) View.inflate(this, R.layout.mainfooter, null);
        vFooter.setClickable(false);
        vFooter.setFocusableInTouchMode(false);
        return vFooter;
    }
    
    /**
     * Styles the toolbar from collection properties. "toolbar-align" picks center, right (END) or
     * otherwise START. "toolbar-border-width", default 2, becomes equal padding on all sides. With
     * no "toolbar-bgcolor" the company colours are drawn; otherwise a rounded background with
     * corner radius 4 uses "toolbar-forecolor", falling back to the company colour.
     */
    private void applyFormatToHeader(IXoneCollection xColl, RelativeLayout vRL) throws Exception {
    	if (vRL==null) {return;}
    	
    	// get the correct format for collection
        final String sToolBarAlign = XoneCSS.getStringValueFromMultiplesValues(xColl.CollPropertyValue("toolbar-align"), "left");
        final int nToolBarBorderWidth = Utils.getIntegerValue(xColl.CollPropertyValue("toolbar-border-width"), 2);
		final String sBGColor = xColl.CollPropertyValue("toolbar-bgcolor");
		if (TextUtils.isEmpty(sBGColor)) {
			DrawUtils.drawBackgroundCompanyColors(xoneApp.get().getCompanyColor(), vRL);
		}
		else {
	        String defFC = xoneApp.get().getStringCompanyColor();
	        vRL.setBackgroundDrawable(DrawUtils.getBackgroundColors(
	        		UtilsColors.getIntegerColors(xColl.CollPropertyValue("toolbar-bgcolor")),
	        		1,
	        		UtilsColors.getIntegerColor(xColl.CollPropertyValue("toolbar-forecolor"), defFC),
	        		new float[] { 4,4,4,4,4,4,4,4 }, 4));
		}

        //Estableceos la alineación
        if (TextUtils.equals(sToolBarAlign, "center")) {
        	vRL.setGravity(Gravity.CENTER);
        }
        else if (TextUtils.equals(sToolBarAlign, "right")) {
        	vRL.setGravity(Gravity.END);
        }
        else {
        	vRL.setGravity(Gravity.START);
        }
        
        //Fijamos el borde
        vRL.setPadding(nToolBarBorderWidth, nToolBarBorderWidth, nToolBarBorderWidth, nToolBarBorderWidth);
    }
	
    /**
     * Builds the toolbar header and leaves vHeader null when no header should show. Without an
     * asfilter the mask must pass Utils.checkMask(nCollMask, 95); "show-toolbar" false also
     * suppresses it.
     */
    private void addHeaderToListView() throws Exception {
    	IXoneApp app = getAppData();
    	if (app==null) {return;}
    	// Reset first so an early return leaves doOnCreate with nothing to add.
    	vHeader = null;
    	
    	// Recuperamos la coleccion 
    	IXoneCollection xColl = app.GetCollection(sCollectionName);
    	
    	// Si tenemos filtro, mostramos cabeceras
    	if(!this.bHasAsFilter) {
            //Comprobamos si tenemos aplicada alguna mascara.
            if(!Utils.checkMask(this.nCollMask, 95)){
                return;
            }
        }

    	if (!StringUtils.ParseBoolValue(xColl.CollPropertyValue("show-toolbar"), true)) {return;}
    	
        // Obtenemos la cabecera
        vHeader = (RelativeLayout) View.inflate(this, R.layout.mainlistheader, null);
        if (vHeader!=null) {
            //Definimos el formato a aplicar al formulario.
            applyFormatToHeader(xColl, vHeader);

            //Añadimos la vista de ordenacion.
            addSortView(vHeader);

            //Refresh Button
            ImageButton aRefresh = (ImageButton) vHeader.findViewById(R.id.mainlistheaderrefresh);
            if (aRefresh!=null) {
            	// Each toolbar button is shown and wired only when its "show-toolbar-icon-*"
            	// property allows it, which defaults to true.
            	if (StringUtils.ParseBoolValue(xColl.CollPropertyValue("show-toolbar-icon-refresh"), true)) {
            		aRefresh.setVisibility(View.VISIBLE);
            		aRefresh.setOnClickListener(this);
            	}
            	else {
            		aRefresh.setVisibility(View.GONE);
            	}
            }

            //New Record Button
            ImageButton aNew = (ImageButton) vHeader.findViewById(R.id.mainlistheadernew);
            if (aNew!=null) {
            	// The new-record button also needs mask bit 1.
            	if (Utils.checkMask(nCollMask, 1)) {
            		if (StringUtils.ParseBoolValue(xColl.CollPropertyValue("show-toolbar-icon-new"), true)) {
                		aNew.setVisibility(View.VISIBLE);
                		aNew.setBackgroundResource(R.drawable.add_button);
                		aNew.setOnClickListener(this);
                	}
                	else {
                		aNew.setVisibility(View.GONE);
                	}
            	}
            	else {
            		aNew.setVisibility(View.GONE);
            	}
            }

            //Filter Button
            ImageButton aFilter = (ImageButton) vHeader.findViewById(R.id.mainlistheadersearchbutton);
            if (aFilter!=null) {
            	if (!bHasAsFilter) {
            		aFilter.setVisibility(View.VISIBLE);
            		aFilter.setOnClickListener(this);
            	}
            	else {
            		// With an asfilter the drawer replaces the search box, so the box is hidden.
            		EditText xEditText = (EditText)vHeader.findViewById(R.id.mainlistheadersearchtext);
                    if (xEditText!=null) {
                    	xEditText.setVisibility(View.GONE);
                    }
            	}
            	aFilter.setVisibility(View.GONE);
            }

            //Sort Button
            ImageButton aSort = (ImageButton) vHeader.findViewById(R.id.mainlistheadersort);
            if (aSort!=null) {
            	if (StringUtils.ParseBoolValue(xColl.CollPropertyValue("show-toolbar-icon-sort"), true)) {
            		aSort.setVisibility(View.VISIBLE);
            		aSort.setOnClickListener(this);
                }
                else {
                	aSort.setVisibility(View.GONE);
                }
            }

            //Creamos la cabecera.
            if ((this.lstPropDataHeader!=null) && (this.lstPropDataHeader.size()>0)){
                LinearLayout xHeaderLayout = (LinearLayout)vHeader.findViewById(R.id.mainlistheaderitems);

                ListItemProperties modelProps = new ListItemProperties(xColl, this.lstPropDataHeader, 2, true);
                xHeaderLayout.addView(new MainListCollItem(
                        this,
                        app.GetCollection(sCollectionName),
                        modelProps,
                        this.lstPropDataHeader,
                        nScreenWidth, nScreenHeight,
                        100, 100));

                // Bind background
                final String sColor = xColl.CollPropertyValue("grid-header-color");
                if (!TextUtils.isEmpty(sColor)) {
                    // Color.parseColor throws on an unreadable "grid-header-color", which ends
                    // header setup.
                    final int nColor = Color.parseColor(sColor);
                    DrawUtils.drawBackgroundColors(xHeaderLayout, nColor, nColor, nColor);
                }
            }

            // Header item is not focusable
            vHeader.setFocusable(false);
        }
	}
	
	/**
	 * Adds sLinkFilter to the collection's own link filter. Example: own filter "A=1" and extra
	 * "B=2" give "A=1 AND (B=2)"; an empty own filter gives "(B=2)". Without an extra nothing
	 * changes and the flag stays false.
	 */
	private void applyLinkFilter() throws Exception {
        IXoneApp app = getAppData();
        if(app == null){
            return;
        }

        if(!TextUtils.isEmpty(sLinkFilter)){
            bIsLinkFilterApplied = true;
            StringBuilder sbCollFilter = new StringBuilder(sOldLinkFilter);
            if(sbCollFilter.length() > 0){
                sbCollFilter.append(" AND ");
            }
            sbCollFilter.append("(").append(sLinkFilter).append(")");
            app.GetCollection(sCollectionName).setLinkFilter(sbCollFilter.toString());
        }
    }

    /**
     * Undoes applyLinkFilter only when it actually changed the filter, then clears the flag.
     */
    private void restoreLinkFilter() throws Exception {
    	IXoneApp app = getAppData();
    	if(app == null){
            return;
        }

        if(bIsLinkFilterApplied){
            app.GetCollection(sCollectionName).setLinkFilter(sOldLinkFilter);
            bIsLinkFilterApplied = false;
        }
    }

    /**
     * Notifies the adapter found on the list itself. Because header and footer views are added,
     * ListView wraps the ListModeAdapter in a HeaderViewListAdapter, so the wrapped adapter is
     * unwrapped before notifying.
     */
    public synchronized void notifyAdapterDataChange(){
        if(this.vListCollectionContainer == null){
            this.vListCollectionContainer = (RelativeLayout)this.findView(R.id.list_collection_container);
        }

        if(this.vListCollectionContainer == null){
            return;
        }

        ListView lvTemp = (ListView)this.vListCollectionContainer.findViewById(R.id.main_list);
        ListAdapter la = lvTemp.getAdapter();
        if(la == null){
            return;
        }

        if(la instanceof ListModeAdapter){
            ((ListModeAdapter) la).notifyDataSetChanged();
        } else if(la instanceof HeaderViewListAdapter){
            ListAdapter laWrapped = ((HeaderViewListAdapter) la).getWrappedAdapter();
            if(laWrapped != null){
                ((ListModeAdapter) laWrapped).notifyDataSetChanged();
            }
        }
	}

    /**
     * Realiza la acción definida en el item seleccionado.
     */
    private void doLongPressItemSelectedAction(SimpleAdapter ad, int id) throws Exception {
    	// Maps the picked option's "mask" value back to an action: 2 edits, 4 asks to delete, 512
    	// (0x200) views locked; a missing or other value does nothing.
    	final Map<String,Object> map = (Map<String,Object>) ad.getItem(id);
        final Integer mask = (Integer)map.get("mask");

        if (mask==null) {return;}

        switch (mask) {
			case 2:
				editItem(sLongPressID, false);
				break;
			case 4:
				removeItem();
				break;
			case 512:
				editItem(sLongPressID, true);
				break;
		}
    }

    /**
     * Añade un elemento al mensaje largo.
     * @param list : Map con la lista de elementos a utilizar
     * @param titleId : Id del recurso del texo a mostrar
     * @param nOpId : Tipo de elemento.
     */
    private void createLongPressItem(ArrayList<HashMap<String, Object>> list, int titleId, int nOpId) {
        // Resolves the string resource and delegates to the String overload.
        createLongPressItem(list, getString(titleId), nOpId);
    }

    /**
     * Añade un elemento al mensaje largo.
     * @param list : Map con la lista de elementos a utilizar
     * @param title : Titulo a mostrar
     * @param nOpId : Tipo de elemento.
     */
    private void createLongPressItem(ArrayList<HashMap<String, Object>> list, String title, int nOpId) {
        // "title" is what the SimpleAdapter shows; "mask" is read back in
        // doLongPressItemSelectedAction.
        final HashMap<String,Object> map = new HashMap<String, Object>();
        map.put("title", title);
        map.put("mask", nOpId);

        list.add(map);
    }

    /**
     * Crea las opciones del menú en función de los permisos (máscara) de la colección.
     * @return opciones del menu.
     */
    @NonNull
    private ArrayList<HashMap<String,Object>> createLongPressOptionFromMask(){
        // Options appear in the order view, edit, delete, each only when its mask bit is set.
        ArrayList<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();

        if ((nCollMask & 0x200)>0) {this.createLongPressItem(list, R.string.view, 512);}
        if ((nCollMask & 2)>0) {this.createLongPressItem(list, R.string.edit, 2);}
        if ((nCollMask & 4)>0) {this.createLongPressItem(list, R.string.delete, 4);}

        return list;
    }

    /**
     * Devuelve el contenido de un mapCOll
     * @param sProp : Nombre de la propiedad a mostrar en el combo
     * @param sCollName : Nombre de la colección
     */
    @NonNull
    protected ArrayList<HashMap<String, Object>> getMapColData(String sProp, String sCollName) throws Exception{
        // Inicializamos variables
        ArrayList<HashMap<String, Object>> fill = new ArrayList<HashMap<String, Object>>();

        // Chequeamos la aplicacion
        IXoneApp app = getAppData();
        if ( app==null )
            return fill;

        // Chequeamos la coleccion
        IXoneCollection xCurrentColl = app.GetCollection(sCollName);
        if ( xCurrentColl==null ) 
            return fill;

        // Reset filter
        xCurrentColl.setFilter(null);

        // Cargo las propiedades visibles del map coll
        ArrayList<String> aProps = new ArrayList<String>();
        IXmlNodeList xProps = xCurrentColl.getProperties().SelectNodes("prop", "visible", "15");
        if ( xProps.count()==0 ) {
            aProps.add(sProp);            
        }
        else {
            for (int nCount=0; nCount<xProps.count(); nCount++) {
                aProps.add(xProps.get(nCount).getAttrValue("name"));
            }
        }

        // Combo con todos los datos
        if (StringUtils.ParseBoolValue(xCurrentColl.CollPropertyValue("loadall"), false))
            this.getMapCollDataFromLoadAll(xCurrentColl, aProps, fill, "", "ID");
        else
            this.getMapCollDataFromStartBrowse(xCurrentColl, aProps, fill, "", "ID", NumberUtils.SafeToInt(xCurrentColl.CollPropertyValue("records-limit"), 1000));

        aProps.clear();
        xProps.clear();

        return fill;
    }

    @Nullable
    private AlertDialog createListEditInlineDialog() throws Exception {
        // Obtenemos le aplicación
        IXoneApp app = getAppData();
        if (app == null) {
            return null;
        }

        // Obtenemos el título de la propiedad seleccionada
        String sPropShow = app.GetCollection(sCollectionName).PropertyTitle(this.getPropSelected());

        // Obtenemos la vista seleccionada
        View vTemp = this.getSelectedView();
        if (vTemp == null) {
            // A combo dialog without a selected view cannot work, so this throws to
            // onCreateDialog's handler.
            throw new NullPointerException("Error, selected view was not set");
        }

        vTemp = Utils.getViewFirstID(vTemp, R.id.editcombobutton);
        if (vTemp == null) {
            throw new NullPointerException("Error, no view found");
        }

        // Obtenemos la propiedad desde donde obtendremos los datos
        String sLinkedColl = (String) vTemp.getTag();

        // Cream,os el dialog
        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this);
        builder.setTitle(sPropShow);

        //Obtenemos los datos
        ArrayList<HashMap<String, Object>> fill = getMapColData(this.getPropSelected(), sLinkedColl);
        if (fill.size() <= 0) {
            return null;
        }

        // Creamos la vista de los elementos
        SimpleAdapter adapter = new SimpleAdapter(this, fill, R.layout.simple_list_item_1, new String[] { "title" }, new int[] { android.R.id.text1 });
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Items are the maps from getMapColData; only their "title" is copied into the
                // selected view, which must be an EditText.
                Object oItem = ((AlertDialog)dialog).getListView().getAdapter().getItem(which);
                if (oItem instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String,Object> oItemMap = (Map<String,Object>) oItem;
                    ((EditText)getSelectedView()).setText(String.valueOf(oItemMap.get("title")));
                }

                //Cerramos el dialogo.
                dialog.dismiss();
                // Removing the dialog, not only dismissing it, makes the next showDialog call
                // build it again with fresh data.
                removeDialog(Utils.EDITINLINE_DIALOG_ID);

                // Refrescamos la vista
                Refresh(true, null);
            }
        });

        return builder.create();
    }

    private AlertDialog createLongPressDialog(){
        // Blocks row taps until an option is picked or the dialog is cancelled.
        bLongClickExecute = true;
        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this);

        builder.setTitle(R.string.selectoption);
        SimpleAdapter adapterTmp = new SimpleAdapter(this, createLongPressOptionFromMask(), R.layout.simple_list_item_1, new String[] { "title" }, new int[] { android.R.id.text1 });

        builder.setSingleChoiceItems(adapterTmp, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    bLongClickExecute = false;
                    // The list view's adapter is the SimpleAdapter given above, so the cast holds.
                    doLongPressItemSelectedAction((SimpleAdapter)((AlertDialog)dialog).getListView().getAdapter(), which);
                    dismissDialog(Utils.LONGPRESS_DIALOG_ID);
                } catch(Exception ex) {
                    handleError(ex);
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                bLongClickExecute = false;
            }
        });
        return builder.create();
    }

    /**
     * Rebuilds sFilter from the values typed in the asfilter input views under vpDataHolder. Each
     * "field" node is matched to a view tagged with its name; empty values are skipped. Its "oper"
     * template, by default "##FLD## like '%##VAL##%'", gets its value tokens replaced by formatted
     * values and ##FLD## by "fldname", or by "name" when there is none. Each result is wrapped in
     * parentheses and joined with " AND ".
     */
    private void createFilter(ViewParent vpDataHolder) throws Exception{
        IXoneApp app = getAppData();
        if (app==null) {return;}

        IXoneCollection xColl = app.GetCollection(sCollectionName);
        if(xColl == null) {
            return;
        }

        IXmlNode xNode = xColl.getProperties().SelectSingleNode("asfilter");
        if(xNode == null){
            return;
        }

        StringBuilder sbFilter = new StringBuilder();
        IXmlNodeList xFldList = xNode.SelectNodes("field");
        for(int nCount = 0; nCount < xFldList.count(); nCount++){
            IXmlNode xField = xFldList.get(nCount);
            String sName = xField.getAttrValue("name");
            String sFieldName = xField.getAttrValue("fldname");
            String sOper = xField.getAttrValue("oper");

            if(sOper == null){
                sOper = "##FLD## like '%##VAL##%'";
            }

            View vTemp = Utils.getViewFirstTag((View)vpDataHolder, sName);
            if(vTemp != null){
                CharSequence value = Utils.getValueFromView(vTemp);
                if(!StringUtils.IsEmptyString(value)){
                    // The FFVAL, FTVAL and FVAL tokens are each filled with the value formatted
                    // for that token; a template may use none of them.
                    if (sOper.contains("FFVAL")) {
                    	sOper = sOper.replace("##FFVAL##", Utils.getFilterStringFormatValue(this, value, "##FFVAL##"));
                    }
                    if (sOper.contains("FTVAL")) {
                    	sOper = sOper.replace("##FTVAL##", Utils.getFilterStringFormatValue(this, value, "##FTVAL##"));
                    }
                	if (sOper.contains("FVAL")) {
                    	sOper = sOper.replace("##FVAL##", Utils.getFilterStringFormatValue(this, value, "##FVAL##"));
                    }
                    if (sOper.contains("##VAL##")) {
                        if (!TextUtils.isEmpty(sFieldName)) {
                            sOper = sOper.replace("##FLD##", sFieldName).replace("##VAL##", Utils.getFilterStringFormatValue(this, value, "##VAL##"));
                        } else {
                            sOper = sOper.replace("##FLD##", sName).replace("##VAL##", Utils.getFilterStringFormatValue(this, value, "##VAL##"));
                        }
                    }
                    
                    // The final expression reuses sName; ##FLD## is replaced here too, so
                    // templates without ##VAL## still get the field name.
                    sName = sOper.replace("##FLD##", !TextUtils.isEmpty(sFieldName) ? sFieldName : sName);
                    
                    if (sbFilter.length()>0) {
                    	sbFilter.append(" AND ");
                    }
                    sbFilter.append("(");
                    sbFilter.append(sName);
                    sbFilter.append(")");
                }
            }
        }
        
        // if we have filter expression, then set the filter to dynamic filter
        if (sbFilter.length()>0) {
        	// With no non-empty field, sFilter becomes null, which removes any earlier filter.
        	this.sFilter = sbFilter.toString();
        } else {
        	this.sFilter = null;
        }
    }

    /**
     * Opens the edit view for one record and waits for the result. The running load is cancelled
     * first. A "remote-mapcoll" property redirects editing to that collection, whose name is then
     * sent. bIsLocked opens the form read-only.
     */
    private void editItem(String sID, Boolean bIsLocked) throws Exception{
        if (bIsEditOneObject) {return;}

        IXoneApp app = getAppData();
        if (app==null) {return;}

        this.stopProgressThread();

        String sCollName = this.sCollectionName;
        IXoneCollection xCurColl = app.GetCollection(sCollName);

        if(xCurColl != null) {
            if(!TextUtils.isEmpty(xCurColl.CollPropertyValue("remote-mapcoll"))) {
                sCollName = xCurColl.CollPropertyValue("remote-mapcoll");
                xCurColl = app.GetCollection(sCollName);
            }
        }

        if (xCurColl==null) {
            // Only reached when neither the list collection nor its redirect target exists.
            throw new NullPointerException("Cannot obtain data collection");
        }

        final Intent editIntent = getTargetEditView(xCurColl);
            editIntent.setAction("android.intent.action.MAIN");
            editIntent.putExtra("collname", sCollName);
            editIntent.putExtra("ID", sID);
        editIntent.putExtra("locked", bIsLocked);
        startActivityForResult(editIntent, Utils.ACTIVITY_EDIT_ITEM);
    }

    /**
     * Asks for confirmation, then deletes the long-pressed record, clears sLongPressID, starts the
     * replicator and reloads the list. Cancel only closes the dialog.
     */
    private void removeItem() {
        final IXoneApp app = getAppData();
        if (app==null) {return;}

        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.deletequestion);
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Nothing is deleted when no row ID is stored.
                    if (TextUtils.isEmpty(sLongPressID)) return;
                    IXoneCollection xCurColl =  app.GetCollection(sCollectionName);
                    xCurColl.DeleteItem(sLongPressID);

                    //Iniciamos los hilos.
                    sLongPressID = null;
                    startReplicator();
                    startProgressThread();

                    dialog.dismiss();
                } catch(Exception ex){
                    handleError(ex);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.setOwnerActivity(this);
        alert.show();
    }

    /**
     * Cerramos la venta del mapcoll con sus propiedades.
     * @param sID : ID al que hay que posicionarse
     */
    private void finishMapcollActivity(String sID){
        Intent intent = new Intent();
        intent.putExtra("ID", sID);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Retonrna true si la ventana se muestra en modo mapcoll con propiedades.
     * False en caso contrario.
     */
    private boolean isMapCollListExtended(){
        // False unless the caller set the EXTRA_IS_MAPCOL_LIST_EXTENDED extra.
        return IntentUtils.SafeGetBoolean(this.getIntent(), EXTRA_IS_MAPCOL_LIST_EXTENDED, false);
    }

    private boolean hasLongPressOptionsEnabled(){
       // Checks the same three bits createLongPressOptionFromMask uses, so the dialog is shown
       // only when it has at least one option.
       return ((this.nCollMask & 0x200) > 0) ||
              ((this.nCollMask & 2) > 0) ||
              ((this.nCollMask & 4) > 0);
    }

    /**
     * While the filter drawer is open, row taps are ignored and the header buttons are disabled;
     * closing it undoes both.
     */
    @Override
    public void onDrawerOpened() {
        bIsFilterSlideShow = true;
        this.setEnableToViewInViewGroup(vHeader, false);
    }

    @Override
    public void onDrawerClosed() {
        bIsFilterSlideShow = false;
        this.setEnableToViewInViewGroup(vHeader, true);
    }

    public String getCollectionName() {
        return this.sCollectionName;
    }
}
