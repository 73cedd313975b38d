/*
 * Shows one collection from the app data as a scrolling list that the user can filter, sort, open,
 * edit and delete from. onCreate reads the "collname" and "mask" extras, builds the list view with
 * an optional header (refresh, new, sort, grid-header row), a footer and an optional sliding
 * filter drawer, then starts a LoadCollectionAsyncTask that fills a ListModeAdapter. The bit mask
 * nCollMask decides which header buttons, tap actions and long-press options exist. Every reload
 * goes through startProgressThread or the GET_MORE_RECORDS handler case, and both stop the running
 * task first, so at most one load task is referenced at a time. Background threads and dialog
 * callbacks report back to the UI thread through the weak-reference handler.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.framework.asynctasks.LoadCollectionAsyncTask;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.MainListViewCustom;
import com.pelvera.android.framework.views.SortListView;
import com.pelvera.android.framework.views.XoneASFilter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import xone.utils.StringUtils;

/**
 * Many ICollectionListView methods below are empty or return fixed null, zero or false values.
 * Only a few are backed by fields: the list-refreshing flag, footer view, last object index,
 * end-of-records flag, filter text and property list.
 */
public class MapCollListCollectionActivity extends XoneBaseActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ICollectionListView,
		SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

	//region Fields
	private  List<PropData> lstPropData;
	/**
	 * Properties selected by the "grid-header" attribute. When this list is non-empty, a header
	 * row is drawn from them and addSortView adds no sort list.
	 */
	private  List<PropData> lstHeaderProperties;
	//endregion

	//region Private Members
	private int nCollMask;
	/**
	 * Collection name from the "collname" extra. Every method looks the collection up again
	 * through appData.GetCollection with this name instead of keeping a reference to it.
	 */
	private String sCollName;
	/**
	 * Filter text exposed by getFilter. It is null when no filter applies, and is set either from
	 * the header search box or by createFilter from the drawer fields.
	 */
	private String sFilter;
	/**
	 * Tag of the row that was long-pressed. The delete and edit options act on it, onPrepareDialog
	 * dismisses the option dialog while it is empty, and a successful delete resets it to null.
	 */
	private String sLongPressId;
	private ListModeAdapter listAdapter;
	/**
	 * Equal to nMaxHeight, which is the usable display height. It is passed to the grid-header
	 * row.
	 */
	private int nScreenHeight;
	private int nScreenWidth;
	/**
	 * Display height minus the status bar. Both load-task constructions pass it to
	 * LoadCollectionAsyncTask as the height limit.
	 */
	private int nMaxHeight;
	private SlidingDrawer vFilterSlider;
	private LinearLayout vFooter;
	private RelativeLayout vHeader;
	/**
	 * True only when the collection has an "asfilter" node and mask bit 16 is set. It decides
	 * whether the drawer is built and whether the search button gets a listener.
	 */
	private boolean bHasAsFilter;
	/**
	 * True while the filter drawer is open. onItemClick and onItemLongClick ignore rows during
	 * that time.
	 */
	private boolean bIsFilterSlideShow;
	/**
	 * Set when the long-press dialog is created and cleared when an option is picked or the dialog
	 * is cancelled. While it is set, onItemClick does nothing.
	 */
	private boolean bLongClickExecute;
	/**
	 * Read and written by the load task through getIsListViewRefreshing and
	 * setIsListViewRefreshing, and toggled around notifyAdapterDataChange by the handler.
	 * stopProgressThread only retries cancel while this is true.
	 */
	private boolean bIsListViewRefreshing;
	/**
	 * Last object index, stored only for the load task through the getter and setter below.
	 */
	private int nLastIndexObjectView;
	/**
	 * End-of-records flag, stored for the load task through getRecordsEof and setRecordsEof.
	 */
	private boolean bRecordsEof;
	/**
	 * Current load task. stopProgressThread sets it to null, and getMoreRecords polls its state
	 * from a worker thread.
	 */
	private LoadCollectionAsyncTask progressThread = null;
	//endregion

	private final WeakReferenceHandler<MapCollListCollectionActivity> handler = new MapCollListCollectionHandler(this);

	/**
	 * Order matters here: nCollMask and bHasAsFilter must be set before addHeaderToListView reads
	 * them. Both the header and the footer must be attached before setAdapter. Any exception,
	 * including the deliberate one when there is no app data, ends in handleError.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_collection_layout);

		try {
			IXoneApp appData = xoneApp.getAppData();

			if (appData == null) {
				throw new NullPointerException("appData == null");
			}

			sFilter = null;
			sLongPressId = null;
			sCollName = getIntent().getStringExtra("collname");
			vFilterSlider = null;
			bIsFilterSlideShow = false;
			bLongClickExecute = false;
			bIsListViewRefreshing = false;
			nLastIndexObjectView = 0;
			bRecordsEof = false;

			// 4 dp converted to pixels. It is used as the gap between rows because the divider
			// drawable is removed.
			int nPadding = (int)Utils.toPixels(getApplicationContext(),4.0F);

			MainListViewCustom lvMainList = new MainListViewCustom(this);
			lvMainList.setDivider(null);
			lvMainList.setDividerHeight(nPadding);
			lvMainList.setSelector(R.drawable.listselectortemplate);
			lvMainList.setId(R.id.main_list);
			nScreenWidth = getResources().getDisplayMetrics().widthPixels;
			// Usable height, for example 1920 px display minus a 48 px status bar gives 1872.
			nMaxHeight = getResources().getDisplayMetrics().heightPixels - Utils.getStatusBarHeight(getWindow());
			nScreenHeight = nMaxHeight;

			RelativeLayout roMain = findViewById(R.id.list_collection_container);
			roMain.addView(lvMainList, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			IXoneCollection collection = appData.GetCollection(sCollName);

			// Without the named collection there is nothing to show, so the activity closes before
			// any view setup that needs the collection.
			if (collection == null) {
				finish();
				return;
			}

			if (lstPropData == null) lstPropData = new ArrayList<PropData>();
			else lstPropData.clear();
	        lstPropData = CollectionViewUtils.getListNodes(collection, 2);
			lstHeaderProperties = CollectionViewUtils.getListNodes(collection, 2,"grid-header","true","false");

			try {
				// 255 is the mask used when the intent has no "mask" extra.
				nCollMask = getIntent().getIntExtra("mask", 255);
			} catch (NumberFormatException e) {
				e.printStackTrace();

				nCollMask = 255; // Rollback
			}

			String sBgColor = collection.CollPropertyValue("bgcolor");

			if (TextUtils.isEmpty(sBgColor)) {
				lvMainList.setBackgroundColor(Color.WHITE);
			} else {
				// Color.parseColor throws IllegalArgumentException for an unknown colour string.
				// That exception reaches the outer catch and handleError, and the rest of onCreate
				// is skipped.
				lvMainList.setBackgroundColor(Color.parseColor(sBgColor));
			}

			// region Can create a Filter

			bHasAsFilter = false;

			// Both conditions are needed: the collection must define an "asfilter" node and the
			// mask must pass bit 16.
			if (collection.getProperties().SelectSingleNode("asfilter") != null && Utils.checkMask(nCollMask, 16)) {
				bHasAsFilter = true;

				RelativeLayout rlMainContainer = findViewById(R.id.list_collection_container);

				if (rlMainContainer != null) {
					// The drawer is inflated without a parent and then added to the container,
					// aligned to its bottom edge.
					vFilterSlider = (SlidingDrawer) View.inflate(this, R.layout.asfiltertemplate, null);

					LinearLayout vFilterContent = vFilterSlider.findViewById(R.id.asfiltercontentLayout);

					if (vFilterContent != null) {
						XoneASFilter xoneFilter = new XoneASFilter(this, collection);

						Button btFilter = vFilterContent.findViewById(R.id.asfilterbutton);
						btFilter.setOnClickListener(this);

						vFilterContent.addView(xoneFilter, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						rlMainContainer.addView(vFilterSlider, params);

						// Builds sFilter from whatever the new filter controls already hold, so
						// that the first load started below uses it.
						createFilter(vFilterContent);

						vFilterSlider.setOnDrawerOpenListener(this);
						vFilterSlider.setOnDrawerCloseListener(this);
					}

				}
			}

			// endregion

			// region Header View (Search Panel)

			addHeaderToListView();

			// Only added when addHeaderToListView produced a header. Passing true makes the header
			// row selectable.
			if (vHeader != null) {
				lvMainList.addHeaderView(vHeader, null, true);
			}

			// endregion

			vFooter = addFooterView();

			// false keeps the footer row from being selected or clicked. getFooterView hands this
			// same view to the load task.
			lvMainList.addFooterView(vFooter, null, false);

			// The collection is fetched again by name here; the earlier local reference is the
			// same lookup.
			listAdapter = new ListModeAdapter(this, appData.GetCollection(sCollName), 0);

			lvMainList.setAdapter(listAdapter);
			lvMainList.setTextFilterEnabled(false);
			lvMainList.setOnItemClickListener(this);
			lvMainList.setOnItemLongClickListener(this);

			// First load of the list; paging is then driven through getMoreRecords.
			startProgressThread();
		} catch (Exception e) {
			handleError(e);
		}


	}

	/**
	 * Stops any running task before creating a new one, so two tasks never fill the adapter at
	 * once. Passing true here, and false in the GET_MORE_RECORDS case, is the only difference
	 * between the two ways a load is started.
	 */
	private void startProgressThread() throws Exception {
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null) {
			return;
		}

		stopProgressThread();

		// Limitar la lista al nMaxHeight
		progressThread = new LoadCollectionAsyncTask(this, listAdapter, appData.GetCollection(sCollName), true, nMaxHeight,30);
		progressThread.execute(true);
	}

	/**
	 * A worker thread waits, checking every 100 ms, until the current task leaves STATE_RUNNING.
	 * It then posts GET_MORE_RECORDS, so the next task is created and executed on the handler's
	 * thread rather than on the worker.
	 */
	@Override
	public void getMoreRecords() {
		new Thread(new Runnable() {
			public void run() {
				// Espera a que termine la carga en curso
				while (progressThread != null && progressThread.getState() == LoadCollectionAsyncTask.STATE_RUNNING) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Thread.yield();
				}

                // The request travels in arg1, which is the field the handler switches on.
                Message msg = handler.obtainMessage();
                msg.arg1 = Utils.GET_MORE_RECORDS;

                handler.sendMessage(msg);
            }
		}).start();
	}

	/**
	 * Runs on the caller's thread. It retries cancel every 50 ms only while the list is refreshing
	 * and cancel keeps returning true, with at most 100 rounds, so it sleeps for at most 100 × 50
	 * ms = 5 s. The field is set to null at the end whether or not the cancel took effect.
	 */
	private void stopProgressThread() throws InterruptedException {
		if (progressThread == null) return;

		long round = 0;
		while ((bIsListViewRefreshing) && round < 100 && progressThread.cancel(true)) {
			round++;

			Thread.sleep(50);
		}
		progressThread = null;
	}

	/**
	 * Changes only direct children; views nested deeper keep their state.
	 */
	private void setEnableToViewInViewGroup(ViewGroup view, Boolean status) {
		int value;
		for (value = 0; value < view.getChildCount(); value++) {
			View child = view.getChildAt(value);
			child.setEnabled(status);
		}
	}

	/**
	 * Skipped when a grid-header row exists. The findViewById check makes the sort list be created
	 * only once per header. It is laid out below the refresh button and starts hidden; the sort
	 * button in onClick toggles it and sizes it. It gets the handler and the properties marked
	 * "auto-sort".
	 */
	private void addSortView(RelativeLayout rlHeader) throws Exception {
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null) {
			return;
		}

		if (!(lstHeaderProperties != null && lstHeaderProperties.size() > 0)) {

			SortListView sortListView = rlHeader.findViewById(R.id.sort_list_view);

			if (sortListView == null) {
				sortListView = new SortListView(this, handler, CollectionViewUtils.getListNodes(appData.GetCollection(sCollName), 2, "auto-sort", "true", "true"));
				sortListView.setId(R.id.sort_list_view);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);

				params.addRule(RelativeLayout.BELOW, R.id.mainlistheaderrefresh);

				rlHeader.addView(sortListView, params);
				sortListView.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Inflated without a parent; onCreate attaches it as a non-selectable footer.
     */
    private LinearLayout addFooterView() {
        return (LinearLayout) View.inflate(this, R.layout.mainfooter, null);
    }

	/**
	 * Sets vHeader to null first, and returns early unless there is a filter drawer or
	 * Utils.checkMask accepts nCollMask against 95. In that case onCreate adds no header. Each
	 * header button either gets this activity as click listener or is hidden.
	 */
	private void addHeaderToListView() throws Exception{
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null) {
			return;
		}

		vHeader = null;

		if (!bHasAsFilter && !Utils.checkMask(nCollMask, 95)) {
			return;
		}

		vHeader = (RelativeLayout) View.inflate(this, R.layout.mainlistheader, null);

		if (vHeader != null) {
			DrawUtils.drawBackgroundCompanyColors(xoneApp.get().getCompanyColor(), vHeader);
			addSortView(vHeader);

			ImageButton imageButton = vHeader.findViewById(R.id.mainlistheaderrefresh);

			if (imageButton != null) {
				// The refresh and sort buttons test a constant mask rather than nCollMask.
				if (Utils.checkMask(16777215, 256)) {
					imageButton.setOnClickListener(this);
				} else {
					imageButton.setVisibility(View.GONE);
				}
			}

			imageButton = vHeader.findViewById(R.id.mainlistheadernew);

			if (imageButton != null) {
				// The "new" button appears only with mask bit 1, and onClick then opens an empty
				// edit screen.
				if (Utils.checkMask(nCollMask, 1)) {
					imageButton.setOnClickListener(this);
				} else {
					imageButton.setVisibility(View.GONE);
				}
			}

			imageButton = vHeader.findViewById(R.id.mainlistheadersearchbutton);

			if (imageButton != null) {
				// With a filter drawer the search text is hidden. The search button itself is
				// hidden in every case by the line after this block.
				if (!bHasAsFilter) {
					imageButton.setOnClickListener(this);
				} else {
					View search = vHeader.findViewById(R.id.mainlistheadersearchtext);
					if (search != null) search.setVisibility(View.GONE);
				}

				imageButton.setVisibility(View.GONE); // No se va usar Nunca
			}

			imageButton = vHeader.findViewById(R.id.mainlistheadersort);

			if (imageButton != null) {
				if (Utils.checkMask(16777215, 128)) {
					imageButton.setOnClickListener(this);
				} else {
					imageButton.setVisibility(View.GONE);
				}
			}

			// The grid-header row is a MainListCollItem built from the header properties and the
			// full screen size. It is tinted with "grid-header-color" when that property is not
			// empty.
			if (lstHeaderProperties != null && lstHeaderProperties.size() > 0) {
				LinearLayout lyHeader = vHeader.findViewById(R.id.mainlistheaderitems);

				ListItemProperties listViewGridProps = new ListItemProperties(appData.GetCollection(sCollName),lstHeaderProperties,2,true);
				MainListCollItem header = new MainListCollItem(this, appData.GetCollection(sCollName),listViewGridProps, lstHeaderProperties, nScreenWidth, nScreenHeight,100,100);
				lyHeader.addView(header);

				String bgcolor = appData.GetCollection(sCollName).CollPropertyValue("grid-header-color");
				if (!TextUtils.isEmpty(bgcolor)) {
					int nBgcolor = Color.parseColor(bgcolor);
					DrawUtils.drawBackgroundColors(lyHeader,nBgcolor,nBgcolor,nBgcolor);
				}
			}

			// Keeps the header from taking focus away from the list rows.
			vHeader.setFocusable(false);
		}

	}

	/**
	 * Only results of edit screens started with ACTIVITY_EDIT_ITEM are handled. The list reloads
	 * only when the collection property "autorefresh" equals "true" exactly.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == Utils.ACTIVITY_EDIT_ITEM) {
			try {
				IXoneApp appData = xoneApp.getAppData();

				if (appData == null) {
					return;
				}

				if (StringUtils.StringsAreEqual("true", appData.GetCollection(sCollName).CollPropertyValue("autorefresh"))) {
					startProgressThread();
				}
			} catch (Exception e) {
				handleError(e);
			}
		}
    }

    /**
     * Stops the load task so it does not keep filling an adapter whose activity is gone. Errors
     * from that are only printed.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        try {
            stopProgressThread();
        } catch(Exception e) {
            e.printStackTrace();
        }

        vFilterSlider 	= null;
        vHeader			= null;

        if (lstPropData != null)
            lstPropData.clear();
    }

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// Se fija si puede cerrarse por inactividad,
		// en caso de encontrarse en true se setea nuevamente la hora de interacción con el usuario.
		if (xoneApp.get().getHasInactivity())
			xoneApp.get().setLastUserInteractionTime(Calendar.getInstance());
	}

	/**
	 * Once a header or footer is added, ListView wraps the adapter in a HeaderViewListAdapter.
	 * Both cases are therefore handled, and in the wrapped case the inner ListModeAdapter is
	 * notified.
	 */
	public synchronized void notifyAdapterDataChange() {
		RelativeLayout rlMainViewLayout = findViewById(R.id.list_collection_container);
		ListView vList = rlMainViewLayout.findViewById(R.id.main_list);

		if (vList.getAdapter() != null) {
			if (vList.getAdapter() instanceof ListModeAdapter) {
				ListModeAdapter waLisAdapter = (ListModeAdapter) vList.getAdapter();
				waLisAdapter.notifyDataSetChanged();
			} else if (vList.getAdapter() instanceof HeaderViewListAdapter) {
				HeaderViewListAdapter hvlAdapter = (HeaderViewListAdapter) vList.getAdapter();

				ListModeAdapter lmAdapter = (ListModeAdapter) hvlAdapter.getWrappedAdapter();
				lmAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each option row carries its action in "mask": 2 edits, 512 opens the item locked for
	 * viewing, and 4 asks to delete. Each action applies to sLongPressId.
	 */
	private void doLongPressItemSelectedAction(SimpleAdapter waLisAdapter, int which) throws InterruptedException {
		// The option rows come from createLongPressOptionFromMask, so "mask" is always one of 2,
		// 512 or 4. Any other value would fall through the switch and do nothing.
		@SuppressWarnings("unchecked")
		int nMask = (Integer) ((Map<String, Object>) waLisAdapter.getItem(which)).get("mask");

		switch (nMask) {
			case (2): {
				// region Editar el item
				editItem(sLongPressId, false);
				break;

				// endregion
			}
			case (512): {
				editItem(sLongPressId, true);
				break;
			}

			case (4): {
				// region Delete
				removeItem();

				break;

				// endregion
			}
		}

	}

	/**
	 * Each option row is a map with "title", which the SimpleAdapter shows in text1, and "mask",
	 * which is read back when the row is picked.
	 */
	private void createLongPressItem(List<Map<String, Object>> fillMaps, String sTitle, int nType) {
		Map<String, Object> item = new HashMap<String, Object>();

		item.put("title", sTitle);
		item.put("mask", nType);

		fillMaps.add(item);
	}

	/**
	 * Options are added in the order View, Edit, Delete, each only when its bit is set in
	 * nCollMask. With mask 6, for example, the list is Edit and Delete. With none of the bits set,
	 * the list is empty.
	 */
	@NonNull
	private ArrayList<Map<String, Object>> createLongPressOptionFromMask() {
		ArrayList<Map<String, Object>> vMenu = new ArrayList<Map<String, Object>>();

		if ((nCollMask & 0x200) > 0) createLongPressItem(vMenu, getResources().getString(R.string.view), 512);
		if ((nCollMask & 2) > 0) createLongPressItem(vMenu, getResources().getString(R.string.edit), 2);
		if ((nCollMask & 4) > 0) createLongPressItem(vMenu, getResources().getString(R.string.delete), 4);

		return vMenu;
	}


	/**
	 * These are activity-managed dialogs: each id is built here once and then reused, with
	 * onPrepareDialog running before every show. Any creation error is printed and null is
	 * returned.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case (Utils.DATE_DIALOG_ID): {
				try {
					Calendar calendar = Calendar.getInstance();
					return new DatePickerDialog(this, mDateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case (Utils.TIME_DIALOG_ID): {
				try {
					Calendar calendar = Calendar.getInstance();

					// The time picker starts from the time already written in the selected text
					// view, when that text parses with the device time format. Otherwise it starts
					// from the current time.
					View focused = this.getSelectedView();

					if (focused != null) {
						StringBuilder builder = new StringBuilder(((TextView)focused).getText());

						if (builder.length() > 0) {
							Date date = DateFormat.getTimeFormat(this).parse(builder.toString());

							calendar.set(Calendar.HOUR, date.getHours());
							calendar.set(Calendar.MINUTE, date.getMinutes());
						}
					}
					// The last argument selects the 24-hour picker.
					return new TimePickerDialog(this, mTimeSetListener, calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			case (Utils.LONGPRESS_DIALOG_ID): {
				try {
					// Set when the dialog is built. onItemClick checks it to ignore taps while the
					// option dialog is pending.
					bLongClickExecute = true;

					String sTitle = getResources().getString(R.string.selectoption);
					SimpleAdapter waLisAdapter = new SimpleAdapter(
							this,
							createLongPressOptionFromMask(),
							R.layout.simple_list_item_1,
							new String[]{"title"},
							new int[]{android.R.id.text1}
					);

					AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(sTitle)
							.setSingleChoiceItems(waLisAdapter,
									-1,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try {
												bLongClickExecute = false;
												// The adapter is read back from the dialog's list,
												// not from the captured variable, so the option at
												// index "which" matches what was shown.
												SimpleAdapter waLisAdapter = (SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter();

												doLongPressItemSelectedAction(waLisAdapter, which);

												// Dismissed by id so that the managed dialog stays
												// reusable for the next long press.
												dismissDialog(Utils.LONGPRESS_DIALOG_ID);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									bLongClickExecute = false;
								}
							}).create();
					return dialog;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}

			case (Utils.WAIT_DIALOG_ID): {
				try {
					ProgressDialog pd = new ProgressDialog(this);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					return pd;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}

		return null;
	}

	/**
	 * Runs before each show. With no long-pressed id there is nothing to act on, so the option
	 * dialog closes at once.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		try {
			switch (id) {
				case (Utils.LONGPRESS_DIALOG_ID): {
					if (TextUtils.isEmpty(sLongPressId)) dialog.dismiss();

					break;
				}
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Writes the picked date, formatted for the device locale, into the view returned by
	 * getSelectedView. Errors go to the handler as an error message.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try {
				View focused = getSelectedView();

				if (focused != null) {
					Calendar selected = Calendar.getInstance();
					selected.set(year,monthOfYear,dayOfMonth);

					((TextView)focused).setText(Utils.toDeviceLocaleDate(MapCollListCollectionActivity.this,selected));
				}
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
			}
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			try {
				View focused = getSelectedView();

				if (focused != null) {
					// Neither part is zero-padded, so 9 h 5 min is written as "9:5".
					String sTime = hourOfDay + ":" + minute;

					((TextView)focused).setText(sTime);
				}
			} catch (Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
			}
		}
	};

	/**
	 * Both exit markers close this screen with ACTIVITY_RESULT_CODE_NOACTION. Any other message,
	 * and any empty one, is shown in an info dialog.
	 */
	@Override
	public void HandleErrors(int IsError, CharSequence title, CharSequence message) {
		if (!TextUtils.isEmpty(message)) {
			String sMessage = message.toString();

			if ("##EXIT##".equals(sMessage)) {
				setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
				finish();
			} else if ("##EXITAPP##".equals(sMessage)) {
				setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
				finish();
			} else {
				showInfoMessageDialog(IsError, title, message);
			}
		} else showInfoMessageDialog(IsError, title, message);
	}

	@Override
	public void showInfoMessageDialog(int IsError, CharSequence title, CharSequence message) {
		AlertDialog dlg = getInfoMessageDialog(IsError, title, message);

		dlg.show();

		final TextView messageText = dlg.findViewById(android.R.id.message);
		if (messageText != null) messageText.setTypeface(getDefaultTypeface());
	}

	@Override
	@NonNull
	public AlertDialog getInfoMessageDialog(int IsError, CharSequence title, CharSequence message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);

		if (IsError == 0) b.setIcon(android.R.drawable.ic_dialog_info);
		else b.setIcon(android.R.drawable.ic_dialog_alert);

		if (!StringUtils.IsEmptyString(title)) b.setTitle(title);

		b.setMessage(message);
		b.setCancelable(false);

		b.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		return b.create();
	}

	/**
	 * While the drawer is open, the header's direct children are disabled and row clicks are
	 * ignored through bIsFilterSlideShow.
	 */
	@Override
	public void onDrawerOpened() {
		bIsFilterSlideShow = true;
		setEnableToViewInViewGroup(vHeader,false);
	}

	@Override
	public void onDrawerClosed() {
		bIsFilterSlideShow = false;
		setEnableToViewInViewGroup(vHeader,true);
	}

	/**
	 * Builds sFilter from the drawer fields. For each "field" node it finds the view tagged with
	 * the field's name inside the container, skips it when the view is missing or empty, and fills
	 * in the "oper" template, or the default like-template when there is none. The results are
	 * joined as "(a) AND (b)". If no field has a value, sFilter becomes null, which removes the
	 * filter.
	 */
	private void createFilter(ViewParent container) throws Exception {
		IXoneApp appData = xoneApp.getAppData();

		if (appData == null) {
			return;
		}

		IXoneCollection collection = appData.GetCollection(sCollName);

		if (collection == null) {
			return;
		}

		IXmlNode asfilter = collection.getProperties().SelectSingleNode("asfilter");

		if (asfilter == null) {
			return;
		}

		StringBuilder builderFilter = new StringBuilder();

		IXmlNodeList fields = asfilter.SelectNodes("field");
		// fields.count() is evaluated on each pass; the node list is not changed inside the loop.
		for (int i=0; i< fields.count(); i++) {
			IXmlNode prop = fields.get(i);

			String name = prop.getAttrValue("name");
			String fldname = prop.getAttrValue("fldname");

			String query = prop.getAttrValue("oper");
			if (query == null) query = "##FLD## like '%##VAL##%'";

			View focused = Utils.getViewFirstTag((View) container, name);

			if (focused == null)
				continue;

			CharSequence textFilter = Utils.getValueFromView(focused);

			if (StringUtils.IsEmptyString(textFilter))
				continue;

			// The FFVAL, FTVAL and FVAL placeholders are each replaced with the same text
			// formatted for that placeholder name.
			if (query.contains("FFVAL"))
				query = query.replace("##FFVAL##",Utils.getFilterStringFormatValue(this, textFilter, "##FFVAL##"));

			if (query.contains("FTVAL"))
				query = query.replace("##FTVAL##",Utils.getFilterStringFormatValue(this, textFilter, "##FTVAL##"));

			if (query.contains("FVAL"))
				query = query.replace("##FVAL##",Utils.getFilterStringFormatValue(this, textFilter, "##FVAL##"));

			// When ##VAL## is present, ##FLD## is replaced with the field's fldname attribute.
			// Otherwise the fldname replacement below applies. With the default operator, a field
			// "city" with text "Rome" becomes "city like '%…%'", with the value formatted by
			// getFilterStringFormatValue.
			if (query.contains("##VAL##"))
				query = query.replace("##FLD##",fldname).replace("##VAL##",Utils.getFilterStringFormatValue(this, textFilter, "##VAL##"));

			// Also covers templates that name the field without using ##VAL##.
			query = query.replace("##FLD##",fldname);

			if (builderFilter.length() > 0)
				builderFilter.append(" AND ");

			builderFilter.append("(");
			builderFilter.append(query);
			builderFilter.append(")");
		}

		if (builderFilter.length() > 0)
			sFilter = builderFilter.toString();
		else
			sFilter = null;
	}

	/**
	 * With the drawer open, Back closes the drawer instead of leaving the screen. With no app
	 * data, Back does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (xoneApp.getAppData()==null) return;

		if (vFilterSlider != null && vFilterSlider.isOpened()) {
			vFilterSlider.close();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View clickedView) {
		try {
			// New: opens EditViewHyper for a new object of this collection, and onActivityResult
			// may then reload.
			if (clickedView.getId() == R.id.mainlistheadernew) {
				Intent intent = new Intent(this, EditViewHyper.class);
				intent.setAction("android.intent.action.MAIN");
				intent.putExtra("collname", sCollName);
				intent.putExtra("newobject", true);
				startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
			} else if (clickedView.getId() == R.id.mainlistheadersearchbutton) {
				EditText search = vHeader.findViewById(R.id.mainlistheadersearchtext);
				if (search != null) {
					// Search: the typed text becomes the filter as given and replaces any drawer
					// filter.
					if (search.getText() != null) sFilter = search.getText().toString();
					startProgressThread();
				}
			} else if (clickedView.getId() == R.id.mainlistheaderrefresh) {
				// Refresh: clears the search box text and reloads. sFilter itself is not reset
				// here.
				EditText search = vHeader.findViewById(R.id.mainlistheadersearchtext);
				if (search != null) search.setText(null);

				startProgressThread();
			} else if (clickedView.getId() == R.id.mainlistheadersort) {
				// Sort toggles the sort list. When shown, the list is sized to its rows plus the
				// refresh button height, capped at 60% of the display minus the status bar. For
				// example, a 2000 px display with a 50 px status bar gives 1150, rows of 400 with
				// a 100 px button give 500, so the list gets 400 and the header minimum becomes
				// 500.
				SortListView sortViewList = vHeader.findViewById(R.id.sort_list_view);
				if (sortViewList != null) {
					if (sortViewList.getVisibility() == View.GONE) {
						ImageButton ibRefresh = vHeader.findViewById(R.id.mainlistheaderrefresh);

						sortViewList.setVisibility(View.VISIBLE);
						sortViewList.setEnabled(true);
						ibRefresh.measure(0, 0);
						int nHeaderHeight = ibRefresh.getMeasuredHeight();
						int nHeightControl = ((int) (getResources().getDisplayMetrics().heightPixels * 0.6F)) - Utils.getStatusBarHeight(getWindow());

						ViewGroup.LayoutParams lpParams = sortViewList.getLayoutParams();
						int nListViewHeight = CollectionViewUtils.getListViewHeightBasedOnChildren(sortViewList) + nHeaderHeight;

						// The cap is kept when the rows need more room, or when the row height
						// adds nothing beyond the button.
						if (nListViewHeight < nHeightControl && nListViewHeight > nHeaderHeight)
							nHeightControl = nListViewHeight;

						lpParams.height = (nHeightControl - nHeaderHeight);

						sortViewList.setLayoutParams(lpParams);
						vHeader.setMinimumHeight(nHeightControl);
					} else {
						sortViewList.setVisibility(View.GONE);
						vHeader.setMinimumHeight(0);
					}

					sortViewList.requestLayout();
				}
			} else if (clickedView.getId() == R.id.asfilterbutton) {
				createFilter(clickedView.getParent());

				EditText search = vHeader.findViewById(R.id.mainlistheadersearchtext);
				if (search != null) search.setText(null);

				startProgressThread();
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Stops the load before leaving, then opens EditViewHyper for the object with this ID. bLocked
	 * is passed as "locked" to open it for viewing only.
	 */
	private void editItem(String ID, Boolean bLocked) throws InterruptedException {
		stopProgressThread();

		Intent intent = new Intent(this, EditViewHyper.class);
		intent.setAction("android.intent.action.MAIN");
		intent.putExtra("collname", sCollName);
		intent.putExtra("ID", ID);
		intent.putExtra("locked", bLocked);
		startActivityForResult(intent, Utils.ACTIVITY_EDIT_ITEM);
	}

	/**
	 * Asks for confirmation. On accept it deletes sLongPressId from the collection, clears the id
	 * and reloads. Delete errors go to the handler, and the dialog is dismissed either way.
	 */
	private void removeItem() {
		final Activity pThis = this;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialogBuilder.setTitle(getResources().getString(R.string.delete));
		alertDialogBuilder.setMessage(getResources().getString(R.string.deletequestion));
		alertDialogBuilder
				.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						IXoneApp appData = xoneApp.getAppData();
						if (appData != null) {
							if (!TextUtils.isEmpty(sLongPressId)) {
								try {
									appData.GetCollection(sCollName).DeleteItem(sLongPressId);
									sLongPressId = null;

									startProgressThread();
								} catch (Exception e) {
									ErrorsJobs.ErrorMessage(handler, "Error", e, appData);
								}
							}
						}

						dialog.dismiss();
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setOwnerActivity(pThis);

		alertDialog.show();
	}

	/**
	 * The row's tag holds the object ID; rows without a tag, such as the header or footer, are
	 * ignored. Mask bit 2 opens the editor, otherwise bit 0x200 opens a locked view, and with
	 * neither bit set a tap does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long índice) {
		try {
			if (bIsFilterSlideShow || bLongClickExecute) {
				return;
			}

			if (view == null) {
				return;
			}

			String part = (String) view.getTag();
			if (part == null) return;

			if ((nCollMask & 2) > 0) editItem(part, false);  /*Editar*/
			else if ((nCollMask & 0x200) > 0) editItem(part, true); /*Ver*/
		} catch (Exception e) {
			handleError(e);
		}
	}

	/**
	 * Returns false, leaving the press to the list, when the drawer is open or the row has no tag.
	 * Otherwise it stores the id and shows the option dialog. It returns true even if that throws,
	 * so the press is consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			if (bIsFilterSlideShow) return false;

			String part = (String) view.getTag();
			if (part == null) return false;

			sLongPressId = part;
			showDialog(Utils.LONGPRESS_DIALOG_ID);
		} catch (Exception ignored) {
		}

		return true;
	}

	@Override
	public void finishEditViewActivity() {
		;
	}

	/**
	 * Opens EditViewHyper as a new task, passing the object's index in its own collection. When
	 * that collection belongs to an owner object, the object is pushed into the app under a random
	 * key, which is passed as "parentID" so the editor can retrieve it.
	 */
	@Override
	public void editCustomObject(IXoneObject customObject) {
		if (customObject == null) {
			return;
		}

		try {
				Intent intent = new Intent(this, EditViewHyper.class);
				intent.setAction("android.intent.action.MAIN");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("collname", customObject.getOwnerCollection().getName());
				intent.putExtra("saveandquit", true);
				intent.putExtra("index", Integer.valueOf(customObject.getOwnerCollection().ObjectIndex(customObject)));

				if (customObject.getOwnerCollection().getOwnerObject() != null) {
					intent.putExtra("pushobject", true);
					Integer nRandomNumber = xoneApp.get().getRandomNumberGenerator().nextInt();
					intent.putExtra("parentID", nRandomNumber);

					xoneApp.get().pushObject(customObject, nRandomNumber);
				}

				startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();

			ErrorsJobs.ErrorMessage(handler, 0, "Error editando el objeto", e.getMessage());
		}
	}

	@Override
	public String getCellImgBK() { return null; }

	@Override
	public void Refresh(HashSet<String> arrOwnerPropsToRefresh) {
		;
	}

	@Override
	public void Refresh(boolean forceRefresh, HashSet<String> arrOwnerPropsToRefresh) {
		;
	}

	@Override
	public void editCustomObject(IXoneObject customObject, int index) {
		;
	}

	@Override
	public void finishEditViewActivity(int nResultCode) {
		;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void ShowTabById(String collName, String tabName, int indexTabName, String id, int tabID) {
		;
	}

	@Override
	public void doResultMapColl(Intent data) { }

	@Override
	public void refreshCurrentItem() {}

	@Override
	public void refreshItem(int index) {}

	@Override
	public void refreshValueInternal(LinkedHashSet<String> arrPropsToRefresh) {
		;
	}

	@Override
	public void refreshListAdapter() {
		;
	}

	@Override
	public IXoneObject getSelectedObject() { return null; }

	@Override
	public boolean isRefreshing() {
		return false;
	}

	@Override
	public void setIsRefreshing(boolean isRefreshing) {
		;
	}

    @Override
    public void updateFooterState(int status) {
		;
    }

	@Override
    public Handler getHandler() {
        return null;
    }

	@Override
	public void setRefreshChildren(boolean isRefresh) {

	}

	@Override
	public void refreshFooter(int status) {
		;
	}

	@Override
	public void setScrollSeleted(int previous, int next) {
		;
	}

	@Override
	public void showTabContent(boolean userAction, String tabName, int indexTabName, String colName, int tabID) {
		;
	}

	@Override
	public <T extends Activity> T getParentActivity() {
		return null;
	}

	@Override
	public String getPropSelected() {
		return null;
	}

	@Override
	public void setPropSelected(String sPropSelected) {
		;
	}

	@Override
	public synchronized boolean setControlFocus(String value) {
		return true;
	}

	@Override
	public void setSelectedView(View view, boolean parent) {
		;
	}

	@Override
	public String getSelectedProperty() {
		return null;
	}

	@Override
	public void setCurrentDateTimeValue(String dateValue, String timeValue, boolean bListUserAction) {
		;
	}

	@Override
	public void setCurrentViewDataValue(Object[] propValues, boolean bUserAction) {
		;
	}

	@Override
	public void setCurrentViewDataValue(String propName, Object[] propValues, boolean bUserAction) {
		;
	}

	@Override
	public int relayout() {
		return 0;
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
	public int getFixedGroupsHeight() {
		return 0;
	}

	@Override
	public int getFixedGroupsWidth() {
		return 0;
	}

	@Override
	public boolean updateLastFocusedView() {
		return false;
	}

	/**
	 * The load task uses this flag; stopProgressThread only retries cancel while it is true.
	 */
	@Override
	public boolean getIsListViewRefreshing(){
		return bIsListViewRefreshing;
	}

	@Override
	public void setIsListViewRefreshing(boolean isListViewRefreshing){
		bIsListViewRefreshing = isListViewRefreshing;
	}

	@Override
	public <T extends View> T getFooterView() {
		return (T) vFooter;
	}

	@Override
	public int getLastIndexObjectView() {
		return nLastIndexObjectView;
	}

	@Override
	public void setLastIndexObjectView(int index) {
		nLastIndexObjectView = index;
	}

	@Override
	public boolean getRecordsEof(){
		return 	bRecordsEof;
	}

	@Override
	public void setRecordsEof(boolean recordsEof){
		bRecordsEof = recordsEof;
	}


	/**
	 * Starts the replicator with this screen's name and no further arguments.
	 */
	@Override
	public void startReplicator() {
		Utils.startReplicator(getApplicationContext(), "MapCollListCollectionActivity",null,null);
	}

	/**
	 * Null when no filter applies; otherwise the search text or the AND-joined drawer conditions.
	 */
	@Override
	public String getFilter() {
		return sFilter;
	}

	@Override
	public List<PropData> getListPropData() {
		return lstPropData;
	}

	/**
	 * Holds the activity through a weak reference, so a pending message does not keep a closed
	 * activity alive. Messages are dispatched on arg1, and any exception goes to the activity's
	 * handleError.
	 */
	private static class MapCollListCollectionHandler extends WeakReferenceHandler<MapCollListCollectionActivity> {
		public MapCollListCollectionHandler(MapCollListCollectionActivity activity) {
			super(activity);
		}

		@Override
		protected void handleMessage(@NonNull MapCollListCollectionActivity activity, Message msg) {
			try {
				IXoneApp appData = xoneApp.getAppData();

				switch (msg.arg1) {
					case (Utils.REFRESH_LISTVIEW): {
						// Refresca el adapter de la lista
						activity.bIsListViewRefreshing = true;
						activity.notifyAdapterDataChange();
						activity.bIsListViewRefreshing = false;
						break;
					}
					case (Utils.SORT_LISTVIEW): {
						// Cambia el orden de la coleccion y recarga
						if (appData == null) return;

						// The new sort is stored on the collection itself before a full reload is
						// started.
						String sSort = msg.getData().getString("sort");
						appData.GetCollection(activity.sCollName).setSort(sSort);
						activity.startProgressThread();
						break;
					}
					case (Utils.HANDLE_ERRORS): {
						activity.HandleErrors(msg.getData().getInt("code"), msg.getData().getString("title"), msg.getData().getString("message"));
						break;
					}
					// Starts the next page load. Message 702 from getMoreRecords carries no code,
					// title or message, so no dialog is shown for it.
					case (Utils.GET_MORE_RECORDS): {
						// Carga mas registros
						if (appData == null) return;

						// Same sequence as startProgressThread, except that execute gets false,
						// and it runs here on the handler's thread after getMoreRecords has waited
						// for the previous task.
						activity.stopProgressThread();
						activity.progressThread = new LoadCollectionAsyncTask(activity, activity.listAdapter, appData.GetCollection(activity.sCollName), true, activity.nMaxHeight, 30);
						activity.progressThread.execute(false);
						break;
					}
					case (Utils.SHOW_INFO_MESSAGE): {
						// Unlike getInfoMessageDialog, this dialog stays cancellable.
						int nCode = msg.getData().getInt("code");
						String sTitle = msg.getData().getString("title");
						String sMessage = msg.getData().getString("message");

						AlertDialog.Builder b = new AlertDialog.Builder(activity);

						if (nCode == 0) b.setIcon(android.R.drawable.ic_dialog_info);
						else b.setIcon(android.R.drawable.ic_dialog_alert);

						if (!StringUtils.IsEmptyString(sTitle)) b.setTitle(sTitle);

						b.setMessage(sMessage);

						b.setPositiveButton(activity.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						AlertDialog dialog = b.create();
						dialog.setOwnerActivity(activity);
						dialog.show();
						break;
					}
				}
			} catch (Exception e) {
				activity.handleError(e);
			}
		}
	}
}
