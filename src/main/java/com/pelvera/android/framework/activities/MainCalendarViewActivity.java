package com.pelvera.android.framework.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.pelvera.android.calendarview.XoneCalendarView;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.interfaces.IXoneCommonUI;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Activity showing one collection as a month, week or day calendar (collection viewmode or
 * entry-point-mode "calendar"). It hosts a XoneCalendarView built in onFinished, once the usable
 * screen size is known, and refreshes it when an edit view opened from it returns.
 */
public class MainCalendarViewActivity extends XoneBaseActivity
implements IXoneCommonUI, XoneBaseActivity.UpdateUsableScreenSizeCallback {
    private final Handler handler = new MainCalendarViewHandler(this);
    private FrameLayout vCalendarContainer;
    private XoneCalendarView vCalendarView;
    private String sCollectionName;
    private String sPostOnchange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logActivityEvent("onCreate");
        vCalendarContainer = new FrameLayout(this);
        setContentView(vCalendarContainer);

        // The calendar is built in onFinished, once the usable screen size is known. Until then
        // the container is empty and vCalendarView is null, which Refresh and the handler both
        // check for.
        updateUsableScreenSizeAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        logActivityEvent("onResume");
        // Set again on every resume, so that returning from the edit view makes this the current
        // activity once more.
        xoneApp.get().setCurrentActivity(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The interaction time is recorded only while inactivity tracking is on.
        if (xoneApp.get().getHasInactivity()) {
            xoneApp.get().setLastUserInteractionTime(Calendar.getInstance());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logActivityEvent("onActivityResult");

        // Vuelta de la vista de edición: the events may have changed.
        if (requestCode == Utils.ACTIVITY_EDIT_ITEM) {
            // The calendar is rebuilt for every result code from the edit view, cancel included.
            // The replicator starts only when the edit view reports dirty data.
            Refresh();
            if (resultCode == Utils.ACTIVITY_RESULT_CODE_DIRTY) {
                startReplicator();
            }
        }
    }

    @Override
    public void onFinished() {
        try {
            doOnCreate();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Finishes the activity when the collection named by the "collname" extra cannot be found.
     */
    private void doOnCreate() throws Exception {
        sCollectionName = getIntent().getStringExtra("collname");

        IXoneApp app = getAppData();
        // The exception reaches handleError through onFinished, and the activity stays open with
        // an empty container.
        if (app == null)
            throw new NullPointerException("Cannot obtain appData");

        dataCollection = app.GetCollection(sCollectionName);
        if (dataCollection == null) {
            this.finish();
            return;
        }

        // The calendar is sized from getMaxScreenWidth and getMaxScreenHeight. These are read
        // here, after the size update has called back, not in onCreate.
        vCalendarView = new XoneCalendarView(this, this, handler, null, null,
                getViewMode(dataCollection.CollPropertyValue(Utils.PROP_ATTR_CALENDAR_VIEWMODE)),
                Calendar.getInstance(), dataCollection, getMaxScreenWidth(), getMaxScreenHeight());

        // If onFinished runs again, the old calendar is replaced instead of a second one being
        // stacked on top of it.
        vCalendarContainer.removeAllViews();
        vCalendarContainer.addView(vCalendarView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * "day", "week" and "event" (case-insensitive) select those views; anything else is the month.
     */
    private static int getViewMode(String sViewMode) {
        // A null or empty viewmode gives the month view.
        if (TextUtils.isEmpty(sViewMode))
            return XoneCalendarView.CALENDAR_MONTH_VIEW;

        // Locale.US makes the lowercasing independent of the device language.
        switch (sViewMode.toLowerCase(Locale.US)) {
            case "day":
                return XoneCalendarView.CALENDAR_DAY_VIEW;
            case "week":
                return XoneCalendarView.CALENDAR_WEEK_VIEW;
            case "event":
                return XoneCalendarView.CALENDAR_DAYSEVENTS_VIEW;
            default:
                return XoneCalendarView.CALENDAR_MONTH_VIEW;
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Opens the object returned by a collection action or an ondateselected script, with request
     * code 503 so the calendar is refreshed afterwards.
     */
    @Override
    public void editCustomObject(IXoneObject xCustomObject) {
        if (xCustomObject == null) {
            return;
        }

        try {
            IXoneCollection ownerCollection = xCustomObject.getOwnerCollection();
            Intent i = getTargetEditView(ownerCollection);
            i.setAction(Intent.ACTION_MAIN);
            i.putExtra("collname", ownerCollection.getName());
            i.putExtra("saveandquit", true);
            // The position of the object in its owner collection.
            i.putExtra("index", ownerCollection.ObjectIndex(xCustomObject));

            // An object of a child collection (one with an owner object) is also pushed onto the
            // app under a random id. The edit view gets that id as parentID, along with pushobject
            // set to true.
            if (ownerCollection.getOwnerObject() != null) {
                i.putExtra("pushobject", true);
                Integer nParentAppObjectID = xoneApp.get().getRandomNumberGenerator().nextInt();
                i.putExtra("parentID", nParentAppObjectID);
                xoneApp.get().pushObject(xCustomObject, nParentAppObjectID);
            }

            // With this request code, onActivityResult refreshes the calendar when the edit view
            // returns.
            startActivityForResult(i, Utils.ACTIVITY_EDIT_ITEM);
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Editing by parent and column does nothing in the calendar.
     */
    @Override
    public void editCustomObject(IXoneObject xParent, int nColumn) {
    }

    /**
     * Rebuilds the calendar, which reloads its events.
     */
    @Override
    public void Refresh() {
        if (vCalendarView == null) {
            return;
        }

        try {
            vCalendarView.refresh();
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void Refresh(HashSet<String> nodes) {
        // The node set and the force flag are ignored. Any refresh rebuilds the whole calendar.
        Refresh();
    }

    @Override
    public void Refresh(boolean force, HashSet<String> nodes) {
        Refresh();
    }

    @Override
    public String getPostOnchange() {
        return sPostOnchange;
    }

    @Override
    public void setPostOnchange(String onchange) {
        sPostOnchange = onchange;
    }

    @Override
    public void setViewSelected(View view) {
        setSelectedView(view);
    }

    @Override
    public boolean updateLastFoscusView() {
        return updateLastFocusedView();
    }

    /**
     * The calendar has no map.
     */
    @Override
    public void createMapView(IXoneObject dataObject, String sMemo) {
    }

    @Override
    public void UpdateDataObjecValue(IXoneObject dataObject, String name, Object[] value) {
        UpdateDataObjectValue(dataObject, name, value);
    }

    @Override
    public void UpdateDataObjecValue(IXoneObject dataObject, String name, String value) {
        UpdateDataObjectValue(dataObject, name, new Object[]{value});
    }

    @Override
    public void UpdateDataObjecValue(IXoneObject dataObject, String name, String value, Boolean binding) {
        // The binding flag is ignored, here and in the Object[] overload.
        UpdateDataObjectValue(dataObject, name, new Object[]{value});
    }

    @Override
    public void UpdateDataObjecValue(IXoneObject dataObject, String name, Object[] value, Boolean binding) {
        UpdateDataObjectValue(dataObject, name, value);
    }

    @Override
    public void UpdateDataObjecValue(IXoneObject dataObject, String name, File value) {
        // A file is stored as its absolute path.
        UpdateDataObjectValue(dataObject, name, new Object[]{value.getAbsolutePath()});
    }

    @Override
    public void HandleErrors(int errtype, CharSequence title, CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            String sMsg = message.toString();
            // Both markers only close this activity, with the NOACTION result, instead of showing
            // a dialog. Any other message, or an empty one, is shown in the info dialog.
            if ("##EXIT##".equals(sMsg) || "##EXITAPP##".equals(sMsg)) {
                this.setResult(Utils.ACTIVITY_RESULT_CODE_NOACTION);
                this.finish();
                return;
            }
        }
        this.showInfoMessageDialog(errtype, title, message);
    }

    @Override
    public void startReplicator() {
        Utils.startReplicator(getApplicationContext(), "MainCalendarViewActivity", null, null);
    }

    @Override
    public boolean isRefreshing() {
        // The refresh flags are never kept, so this always reports that no refresh is running.
        return false;
    }

    @Override
    public void setIsRefreshing(boolean isRefresh) {
    }

    @Override
    public void setRefreshChildren(boolean refreshChildren) {
    }

    @Override
    public boolean setControlFocus(String propname) {
        // Reports success without moving focus, because the calendar has no property controls.
        return true;
    }

    @Override
    public void setScrollSeleted(int dx, int dy) {
    }

    @Override
    public void refreshValueInternal(LinkedHashSet<String> propNames) {
    }

    @Override
    public void ShowTabById(String tabName, String tabCaption, int refresh, String caption, int source) {
    }

    @Override
    public void showTabContent(boolean toshow, String tabName, int refresh, String caption, int source) {
    }

    @Override
    public int relayout() {
        return 0;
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
     * XoneCalendarDataThread posts 404 while events load and 405 once they are loaded; 405 also
     * refills the day events list. Every other message goes to the base handler.
     */
    private static class MainCalendarViewHandler extends XoneBaseActivityHandler {
        MainCalendarViewHandler(MainCalendarViewActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(@NonNull XoneBaseActivity activity, Message msg) {
            // Messages that arrive before onFinished has built the calendar are dropped. Only 405
            // passes true to notifyDataSetChanged.
            if (msg.what == 404 || msg.what == 405) {
                XoneCalendarView calendarView = ((MainCalendarViewActivity) activity).vCalendarView;
                if (calendarView != null) {
                    calendarView.notifyDataSetChanged(msg.what == 405);
                }
                return;
            }

            super.handleMessage(activity, msg);
        }
    }
}
