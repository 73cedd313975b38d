/*
 * Fills a map from day to calendar item entries on a background thread, using the records of a
 * data collection, and then tells the UI to redraw. doInBackground first sets collection macros
 * from the given macro strings and then picks one of two loaders. loadItemsInMemory walks the
 * loaded collection by index, while loadItemsWithStartbrowse steps through it with StartBrowse,
 * MoveNext and EndBrowse. Both loaders group records by the date in sPropDateFrom and post
 * coalesced refresh messages to the handler as entries are added. Any exception is returned rather
 * than thrown, so onPostExecute on the UI thread either passes it to the activity or notifies the
 * list adapter.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XOneCalendarDataAsyncTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = "XOneCalendarDataAsyncTask";
    private final WeakReference<Context> weakReferenceContext;
    private Handler handler;
    private BaseAdapter listAdapter;
    private IXoneCollection dataCollection;
    /**
     * Day-keyed result map shared with the caller and refilled in place; if it is null, a new map
     * is created that only this task holds. Calendar keys match only when they are equal in
     * instant and settings, so records group under one day only when their zeroed dates match
     * exactly.
     */
    private HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems;
    private IXoneObject dataObjectParent;
    /**
     * Each entry is either a bare macro name or name(value); a bare name or empty parentheses sets
     * that macro to null.
     */
    private String[] sMacros;
    private ArrayList<PropData> lstPropData;
    private String sPropDateFrom;
    private String sParentPropName; //Pasado asi para que pueda ser devuelto en la evaluaci√≥n de Calendar
    private int nMaxHeight;
    /**
     * When positive, caps how many records are read; zero or less reads every record.
     */
    private int nMaxRecords;

    public XOneCalendarDataAsyncTask(Context context, Handler handler, BaseAdapter listAdapter,
                                     IXoneCollection dataCollection, HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems,
                                     IXoneObject dataObjectParent, String[] sMacros, ArrayList<PropData> lstPropData,
                                     String sPropDateFrom, String sParentPropName, int nMaxHeight, int nMaxRecords) {

        super();
        weakReferenceContext = new WeakReference<>(context);
        this.handler = handler;
        this.listAdapter = listAdapter;
        this.dataCollection = dataCollection;
        this.lstItems = lstItems;
        this.dataObjectParent = dataObjectParent;
        this.sMacros = sMacros;
        this.lstPropData = lstPropData;
        this.sPropDateFrom = sPropDateFrom;
        this.sParentPropName = sParentPropName;
        this.nMaxHeight = nMaxHeight;
        this.nMaxRecords = nMaxRecords;

    }

    @Override
    protected Exception doInBackground(Void... params) {
        // The thread name carries the collection name so this worker can be told apart in thread
        // dumps and logs.
        if (dataCollection == null) {
            Thread.currentThread().setName(XOneCalendarDataAsyncTask.TAG);
        } else {
            Thread.currentThread().setName(XOneCalendarDataAsyncTask.TAG + "::" + this.dataCollection.getName());
        }

        // With no collection there is nothing to load, so the shared map is emptied and
        // onPostExecute still notifies the adapter.
        if (this.dataCollection == null) {
            clearCalendarProperties();
            return null;
        }

        try {
            // The map is emptied before macros and loading, so days from a previous run do not
            // remain.
            if (this.lstItems == null) {
                this.lstItems = new HashMap<>();
            } else {
                this.lstItems.clear();
            }

            // Macros are set before either loader runs, so the collection already has them when it
            // loads or browses.
            EvaluateMacros();

            if (isCancelled()) {
                return null;
            }

            boolean bLoadInMemory;

            // In-memory loading is forced when the parent object has no id yet, unless the
            // collection's check-owner property is exactly "false"; otherwise the loadall property
            // decides, and it defaults to false.
            bLoadInMemory = dataObjectParent != null &&
                    dataObjectParent.GetObjectIdString() == null &&
                    !StringUtils.StringsAreEqual(dataCollection.CollPropertyValue("check-owner"), "false");

            if (!bLoadInMemory) {

                bLoadInMemory = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false);

            }

            //Si hay un padre con un objeto nuevo (todavia no se ha chequeado la integridad) y no esta cargado
            //La carga el objeto en memoria
            if (bLoadInMemory) {
                loadItemsInMemory();
            } else {

                // Unless manual-load is true, the collection is emptied before browsing so none of
                // its earlier contents remain.
                if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
                    this.dataCollection.Clear();
                }

                if (isCancelled()) {
                    return null;
                }

                loadItemsWithStartbrowse();
            }

        } catch (Exception ex) {
            // Returned rather than thrown so that onPostExecute can report it on the UI thread.
            return ex;
        }

        return null;

    }


    @Override
    protected void onPostExecute(@Nullable Exception ex) {

        // Errors reach the activity's handleError only while the context is alive and not
        // destroyed; otherwise the stack trace is printed. In either case the adapter is not
        // notified.
        if (ex != null) {
            Context context = getContext();
            if (context instanceof IXoneActivity) {
                ((IXoneActivity) context).handleError(ex);
            } else {
                ex.printStackTrace();
            }
            return;
        }


        if (this.listAdapter != null) {
            this.listAdapter.notifyDataSetChanged();
        }


    }

    @Nullable
    private Context getContext() {
        // The context is held weakly so a running task does not keep a closed activity alive; null
        // here means it was collected.
        Context context = weakReferenceContext.get();
        if (context == null) {
            return null;
        }

        if (context instanceof IXoneActivity) {
            if (((IXoneActivity) context).isDestroyedCompat()) {
                return null;
            }
        }

        return context;
    }

    private void clearCalendarProperties() {
        if (this.lstItems == null) {
            return;
        }

        if (this.lstItems.size() == 0) {
            return;
        }

        // Each day list is emptied as well as the map, so anyone still holding one of those lists
        // also sees it empty.
        for (ArrayList<ListCalendarItemsProperties> lst : this.lstItems.values()) {
            lst.clear();
        }
        this.lstItems.clear();
    }

    private void EvaluateMacros() throws Exception {
        if (this.sMacros == null) {
            return;
        }

        if (this.sMacros.length <= 0) {
            return;
        }

        // For "ID(5)" the name is "ID" and the value is "5", which passes through the parent's
        // PrepareSqlString before being set; for "ID" or "ID()" the macro is set to null. Any
        // macro with a value therefore needs a non-null dataObjectParent.
        for (String sMacro : this.sMacros) {
            String sMacroName = getMacroName(sMacro);
            String sMacroValue = getMacroValue(sMacro);
            if ((sMacroName == null) || (sMacroValue == null)) {
                if (sMacroName != null) {
                    this.dataCollection.setMacro(sMacroName, null);
                }
                continue;
            }

            this.dataCollection.setMacro(sMacroName, this.dataObjectParent.PrepareSqlString(sMacroValue));

        }

    }

    @Nullable
    private String getMacroName(String sMacroName) {

        if (TextUtils.isEmpty(sMacroName)) {
            return null;
        }

        // Everything before the first "(" is the name; a string with no "(" is taken whole as the
        // name.
        int nParenthesisPos = sMacroName.indexOf("(");

        if (nParenthesisPos < 0) {
            //Es solo el nombre
            return sMacroName;
        }

        if (nParenthesisPos >= sMacroName.length()) {
            return null;
        }

        return sMacroName.substring(0, nParenthesisPos);
    }


    @Nullable
    private String getMacroValue(String sMacroValue) {

        // The value runs from after the first "(" to the last ")", or to the end if there is no
        // ")". "ID(5" gives "5", while "ID()" gives start 3 and end 3, and so null.
        int nParenthesisPos = sMacroValue.indexOf("(");

        if (nParenthesisPos < 0) {
            return null;
        }

        int nParenthesisPosEnd = sMacroValue.lastIndexOf(")");
        if (nParenthesisPosEnd < 0) {
            nParenthesisPosEnd = sMacroValue.length();
        }

        nParenthesisPos++;
        if (nParenthesisPos >= nParenthesisPosEnd) {
            return null;
        }

        return sMacroValue.substring(nParenthesisPos, nParenthesisPosEnd);
    }


    /**
     * Comprueba si el objeto propietario de la coleccion es nuevo (sin id), salvo que check-owner sea false.
     *
     * @return true si el objeto propietario es nuevo, false en cualquier otro caso (si es indeterminado, devuelve false)
     */
    private boolean isNewContentObject() throws Exception {

        boolean ret;

        if (this.dataCollection == null) {
            return false;
        }

        String strCheckOwner = this.dataCollection.CollPropertyValue("check-owner");
        // check-owner defaults to true here, so only a value that parses as false skips the owner
        // check.
        ret = StringUtils.ParseBoolValue(strCheckOwner, true);
        if (!ret) {
            return false;
        }

        if (this.dataCollection.getOwnerObject() == null) {
            return false;
        }

        // A failure while reading the owner id counts as the owner not being new.
        try {
            String ObjectIdString = this.dataCollection.getOwnerObject().GetObjectIdString();
            ret = TextUtils.isEmpty(ObjectIdString);
        } catch (Exception ex) {
            ret = false;
        }

        return ret;
    }

    private void loadItemsInMemory() throws Exception {
        Calendar calDate;

        if (this.lstItems == null) {
            this.lstItems = new HashMap<>();
        }

        // The map built from these attribute names is shared by every item entry created below.
        ArrayList<AttributeData> lstAttrs = new ArrayList<>();
        lstAttrs.add(new AttributeData("datefrom", true, false));
        lstAttrs.add(new AttributeData("dateto", true, false));
        lstAttrs.add(new AttributeData("timeto", true, false));
        lstAttrs.add(new AttributeData("timefrom", true, false));
        lstAttrs.add(new AttributeData("duration", true, false));
        lstAttrs.add(new AttributeData("allday", true, false));
        lstAttrs.add(new AttributeData("calendar-tooltip", true, false));
        lstAttrs.add(new AttributeData("subject", true, false));
        lstAttrs.add(new AttributeData("calendar-place", true, false));
        lstAttrs.add(new AttributeData("calendar-description", true, false));

        HashMap<String, String> mapProperties = XoneRuntimeUtils.getListPropFromObjectAttrValue(this.dataCollection, lstAttrs);

        //Si es member load
        if (!this.dataCollection.getFull()) {

            boolean bContentObject = isNewContentObject();

            if (!bContentObject) {
                //Fisicamente carga todos
                if (StringUtils.ParseBoolValue(this.dataCollection.CollPropertyValue("manual-load"), false)) {
                    //No hago nada con el Load, lo cargo manualmente
                } else {
                    this.dataCollection.LoadAll();
                }
            }
        }

        // getCount is read again on each pass. Records without a date in sPropDateFrom are
        // skipped, but they still use up an index toward the limit.
        for (int i = 0; i < this.dataCollection.getCount(); i++) {

            calDate = ObjUtils.SafeToDateFromInstance(this.dataCollection.get(i).get(this.sPropDateFrom));
            ObjUtils.ZeroCalendarTime(calDate);

            if (isCancelled()) {
                break;
            }

            if (calDate == null) {
                continue;
            }


            // A day's list is created on first use and put back under the same key each time a
            // record is added.
            ArrayList<ListCalendarItemsProperties> lstPerDay = this.lstItems.get(calDate);
            if (lstPerDay == null) {
                lstPerDay = new ArrayList<>();
            }

            lstPerDay.add(new ListCalendarItemsProperties(this.nMaxHeight, this.dataCollection.get(i), this.lstPropData, mapProperties, 2));

            this.lstItems.put(calDate, lstPerDay);

            // A refresh is posted after every record; sendRefreshAdapter drops it when one is
            // already queued.
            sendRefreshAdapter();

            if (isCancelled()) {
                break;
            }

            // The limit is compared against the index, so with nMaxRecords 3 the records at
            // indices 0 to 3 are added, four in all, before the loop stops.
            if (this.nMaxRecords > 0) {
                if (i >= this.nMaxRecords) {
                    break;
                }
            }

        }

        // The collection is emptied after the entries are built, unless manual-load is true.
        if (!StringUtils.ParseBoolValue(this.dataCollection.CollPropertyValue("manual-load"), false)) {
            this.dataCollection.Clear();
        }
    }


    private void loadItemsWithStartbrowse() throws Exception {
        Calendar calDate;

        try {

            if (isCancelled()) {
                return;
            }

            int nRecords = 0;

            if (this.lstItems == null) {
                this.lstItems = new HashMap<>();
            }

            ArrayList<AttributeData> lstAttrs = new ArrayList<>();
            lstAttrs.add(new AttributeData("datefrom", true, false));
            lstAttrs.add(new AttributeData("dateto", true, false));
            lstAttrs.add(new AttributeData("timeto", true, false));
            lstAttrs.add(new AttributeData("timefrom", true, false));
            lstAttrs.add(new AttributeData("duration", true, false));
            lstAttrs.add(new AttributeData("allday", true, false));
            lstAttrs.add(new AttributeData("calendar-tooltip", true, false));
            lstAttrs.add(new AttributeData("subject", true, false));
            lstAttrs.add(new AttributeData("calendar-place", true, false));
            lstAttrs.add(new AttributeData("calendar-description", true, false));

            HashMap<String, String> mapProperties = XoneRuntimeUtils.getListPropFromObjectAttrValue(this.dataCollection, lstAttrs);

            // Browsing moves a cursor; getCurrentItem returns null once it passes the last record,
            // and that ends the loop.
            this.dataCollection.StartBrowse();
            while (this.dataCollection.getCurrentItem() != null) {
                calDate = ObjUtils.SafeToDateFromInstance(this.dataCollection.getCurrentItem().get(this.sPropDateFrom));
                ObjUtils.ZeroCalendarTime(calDate);

                if (calDate != null) {

                    ArrayList<ListCalendarItemsProperties> lstPerDay = this.lstItems.get(calDate);
                    if (lstPerDay == null) {
                        lstPerDay = new ArrayList<>();
                    }

                    lstPerDay.add(new ListCalendarItemsProperties(this.nMaxHeight, this.dataCollection.getCurrentItem(), this.lstPropData, mapProperties, 2));

                    this.lstItems.put(calDate, lstPerDay);

                }

                if (isCancelled()) {
                    break;
                }

                this.dataCollection.MoveNext();

                sendRefreshAdapter();

                if (isCancelled()) {
                    break;
                }

                // The count rises after each record, dated or not. With nMaxRecords 3, the fourth
                // record raises the count to 4, and the loop stops only after that record has been
                // added.
                nRecords++;

                if (this.nMaxRecords > 0) {
                    if (nRecords > this.nMaxRecords) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // EndBrowse runs here on the error path and after the loop on the normal path, so each
            // started browse is ended.
            this.dataCollection.EndBrowse();
            throw ex;
        }

        this.dataCollection.EndBrowse();
    }


    private void sendRefreshAdapter() {
        if (this.handler == null) {
            return;
        }

        // 404: mensaje de refresco del calendario
        if (this.handler.hasMessages(Utils.DATALIST_ADAPTER_NOTIFY_CHANGE)) {
            return;
        }

        Message msg = this.handler.obtainMessage(Utils.DATALIST_ADAPTER_NOTIFY_CHANGE);
        // The parent property name travels in the message's "prop" extra when it is not empty.
        if (!TextUtils.isEmpty(this.sParentPropName)) {
            Bundle bd = new Bundle();
            bd.putString("prop", this.sParentPropName);
            msg.setData(bd);
        }

        this.handler.sendMessage(msg);
    }


}
