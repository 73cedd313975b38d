/*
 * Runs on a worker thread to fill a shared map of calendar entries from a data collection, grouped
 * by their start day with time zeroed. run calls populateList. That method empties the map,
 * applies the macros to the collection, and then loads it. Loading is either by index over the
 * loaded collection or through a StartBrowse cursor, chosen by the collection's loadall property
 * or an owner check on the parent. Each stored entry posts a change message through the Handler,
 * and the end posts a finish message. The map belongs to the caller and is mutated from this
 * thread, and interrupting the thread stops the loop early.
 */
package com.pelvera.android.calendarview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarDataThread extends Thread {
    private static final String TAG = "XoneCalendarDataThread";

	/**
	 * Both constructors set this and _parentPropName to null.
	 */
	private IXoneObject _objParent;
    private IXoneCollection _datacoll;
    private String[] _macros;
    private Handler _handler;
    private String _parentPropName;
    private List<PropData> _properties;
    private Map<Calendar, List<ListCalendarItemsProperties>> _listItems;
    private String _propDateFrom;
    /**
     * Row cap for loading; 0, as set by the shorter constructor, means no cap.
     */
    private int _maxRecords;
    /**
     * Passed into each ListCalendarItemsProperties as it is built.
     */
    private int _maxHeight;


    public XoneCalendarDataThread(Handler handler, int maxHeight, IXoneCollection datacoll, String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, String propDateFrom, int maxRecords) {
        super("XoneCalendarDataThread");
        this._handler = handler;
        this._maxHeight = maxHeight;
        this._objParent = null;
        this._parentPropName = null;
        this._datacoll = datacoll;
        this._macros = macros;
        this._properties = properties;
        this._listItems = listItems;
        this._propDateFrom = propDateFrom;
        this._maxRecords = maxRecords;
    }

    public XoneCalendarDataThread(Handler handler, int maxHeight, IXoneCollection datacoll, String[] macros, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, String propDateFrom) {
        super("XoneCalendarDataThread");
        this._handler = handler;
        this._maxHeight = maxHeight;
        this._objParent = null;
        this._parentPropName = null;
        this._datacoll = datacoll;
        this._macros = macros;
        this._properties = properties;
        this._listItems = listItems;
        this._propDateFrom = propDateFrom;
        this._maxRecords = 0;
    }

    /**
     * Each macro is written as "NAME(value)" and is set on the collection under NAME. The value is
     * passed through the parent's PrepareSqlString when a parent exists. "NAME" or "NAME()" sets
     * the macro to null, and an empty entry is skipped.
     */
    private static void EvaluateMacros(IXoneObject objParent, IXoneCollection coll, String[] _macros) throws Exception {

        if (_macros == null) return;
        if (_macros.length <=0) return;

        String macroName, macroData;

        //Evaluate macros if it's necessary
        for (String sMacro:_macros){
            macroName = getMacroName(sMacro);
            macroData = getMacroValue(sMacro);

            if (macroName != null && macroData != null){
                coll.setMacro(macroName, objParent != null ? objParent.PrepareSqlString(macroData) : macroData);
            }else{
                if (macroName != null) coll.setMacro(macroName.toString(), null);
            }
        }
    }

    /**
     * Takes everything between the first "(" and the last ")": "A(b(c))" gives "b(c)", "A(x" with
     * no ")" gives "x", and "A()" gives null.
     */
    private static String getMacroValue(String sMacro) {

        int openPpos = sMacro.indexOf("(");
        if (openPpos < 0 ) return null;
        int closePos = sMacro.lastIndexOf(")");
        if (closePos < 0) closePos = sMacro.length();
        if (openPpos +1 >= closePos) return null;

        return sMacro.substring(openPpos+1,closePos);
    }

    /**
     * Returns the text before the first "(", or the whole string if there is none.
     */
    private static String getMacroName(String sMacro){
        if (TextUtils.isEmpty(sMacro)) return null;

        int openPpos = sMacro.indexOf("(");

        if (openPpos < 0) return sMacro;
        if (openPpos >= sMacro.length()) return null;

        return sMacro.substring(0,openPpos);
    }

    /**
     * Skips sending if the handler or its looper is missing, or if a message with the same code is
     * already queued. Bursts of per-row notifications therefore collapse into one pending refresh.
     */
    private void sendRefreshAdapter(int message){
        if (_handler == null || _handler.getLooper() == null) return;

        if (_handler.hasMessages(message) == true) return;
        //Send msg to refresh adapter

        Message msg = _handler.obtainMessage(message);

        if (TextUtils.isEmpty(_parentPropName))
        {
            Bundle bundle = new Bundle();
            bundle.putString("prop", _parentPropName);
            msg.setData(bundle);
        }

        _handler.sendMessage(msg);
    }


    /**
     * Walks the collection with a cursor, appending one entry per row to that row's day list. Rows
     * whose date cannot be read are skipped but still advance the cursor.
     */
    private void loadItemsWithStartbrowse(IXoneCollection datacoll, List<PropData> properties, Map<Calendar, List<ListCalendarItemsProperties>> listItems, String propDateFrom) throws Exception {
        try{
            if (isInterrupted() == true) return;
            // A map created here is local to the method and is not seen by the caller.
            if (listItems == null) listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

            // Attribute names whose referenced properties are resolved once and handed to every
            // entry built below.
            ArrayList<AttributeData> listAttr = new ArrayList<AttributeData>();

            listAttr.add(new AttributeData("datefrom", true, false));
            listAttr.add(new AttributeData("dateto", true, false));
            listAttr.add(new AttributeData("timeto", true, false));
            listAttr.add(new AttributeData("timefrom", true, false));
            listAttr.add(new AttributeData("duration", true, false));
            listAttr.add(new AttributeData("allday", true, false));
            listAttr.add(new AttributeData("calendar-tooltip", true, false));
            listAttr.add(new AttributeData("subject", true, false));
            listAttr.add(new AttributeData("calendar-place", true, false));
            listAttr.add(new AttributeData("calendar-description", true, false));

            HashMap<String, String> mapReferencedProperties = XoneRuntimeUtils.getListPropFromObjectAttrValue(datacoll,listAttr);

            datacoll.StartBrowse();
            int pos = 0;

            while(datacoll.getCurrentItem() != null){

                Calendar datePropertyKey;
                datePropertyKey = ObjUtils.SafeToDateFromInstance(datacoll.getCurrentItem().get(propDateFrom));

                //Force date to zero time. Only date
                ObjUtils.ZeroCalendarTime(datePropertyKey);

                if (datePropertyKey != null)
                {
                    ArrayList<ListCalendarItemsProperties> listItem = (ArrayList<ListCalendarItemsProperties>) listItems.get(datePropertyKey);

                    if (listItem == null) listItem = new ArrayList<ListCalendarItemsProperties>();
                    listItem.add(new ListCalendarItemsProperties(_maxHeight,datacoll.getCurrentItem(), properties, mapReferencedProperties, 2));

                    listItems.put(datePropertyKey, listItem);
                }

                if (isInterrupted() == true) break;
                // With _maxRecords 2, pos reaches 3 after the third row and the loop stops there,
                // so three rows are read.
                datacoll.MoveNext();
                sendRefreshAdapter(Utils.DATALIST_ADAPTER_NOTIFY_CHANGE);
                if (isInterrupted() == true) break;
                pos++;
                if (_maxRecords > 0 && pos > _maxRecords){
                    break;
                }
            }

            datacoll.EndBrowse();
        }catch(Exception e){
            datacoll.EndBrowse();
            throw e;
        }
    }

    /**
     * Reads the collection by index instead of through a cursor, and empties it at the end. The
     * cap check only runs for rows with a date; with _maxRecords 2 the loop stops after the entry
     * at index 2.
     */
    private void loadItemsInMemory(IXoneCollection datacoll,
                                          List<PropData> properties,
                                          Map<Calendar, List<ListCalendarItemsProperties>> listItems,
                                          String propDateFrom) throws Exception {

        if (listItems == null) listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();

        ArrayList<AttributeData> listAttr = new ArrayList<AttributeData>();

        listAttr.add(new AttributeData("datefrom", true, false));
        listAttr.add(new AttributeData("dateto", true, false));
        listAttr.add(new AttributeData("timeto", true, false));
        listAttr.add(new AttributeData("timefrom", true, false));
        listAttr.add(new AttributeData("duration", true, false));
        listAttr.add(new AttributeData("allday", true, false));
        listAttr.add(new AttributeData("calendar-tooltip", true, false));
        listAttr.add(new AttributeData("subject", true, false));
        listAttr.add(new AttributeData("calendar-place", true, false));
        listAttr.add(new AttributeData("calendar-description", true, false));

        HashMap<String, String> mapReferencedProperties = XoneRuntimeUtils.getListPropFromObjectAttrValue(datacoll,listAttr);

        for(int i = 0; i < datacoll.getCount(); i++)
        {
            ArrayList<ListCalendarItemsProperties> listItem;

            Calendar datePropertyKey;
            datePropertyKey = ObjUtils.SafeToDateFromInstance(datacoll.get(i).get(propDateFrom));

            //Force date to zero time. Only date
            ObjUtils.ZeroCalendarTime(datePropertyKey);


            // The interrupt check comes after the date is read, so at most one more row is read
            // after an interrupt.
            if (isInterrupted() == true) break;

            if (datePropertyKey != null){

                listItem = (ArrayList<ListCalendarItemsProperties>) listItems.get(datePropertyKey);
                if (listItem == null) listItem = new ArrayList<ListCalendarItemsProperties>();
                listItem.add(new ListCalendarItemsProperties(_maxHeight, datacoll.get(i), properties, mapReferencedProperties, 2));
                listItems.put(datePropertyKey,listItem);

                sendRefreshAdapter(Utils.DATALIST_ADAPTER_NOTIFY_CHANGE);
                if (isInterrupted() == true) break;
                if (_maxRecords > 0 && i >= _maxRecords)
                    break;
            }
        }
        datacoll.Clear();
    }

    /**
     * Empties each day list before the map, so any other holder of those list objects also sees
     * them empty.
     */
    private static void ClearCalendarProperties(Map<Calendar, List<ListCalendarItemsProperties>> listItems) {
        if (listItems == null) return;
        if (listItems.size() == 0) return;

        Collection<List<ListCalendarItemsProperties>> listEntries = listItems.values();

        for(List<ListCalendarItemsProperties> item : listEntries){
            item.clear();
        }
        listItems.clear();
    }

    private void populateList(IXoneObject objParent,
                                     IXoneCollection datacoll,
                                     String[] _macros,
                                     List<PropData> properties,
                                     Map<Calendar, List<ListCalendarItemsProperties>> listItems,
                                     String propDateFrom) throws Exception {

        // A null collection only clears the map; it returns before the try, so no finish message
        // is sent.
        if (datacoll == null){
            ClearCalendarProperties(listItems);
            return;
        }
        boolean check_owner;
        boolean loadall;

        try{
            if (listItems!= null){
                //Clear data from old calendar
                ClearCalendarProperties(listItems);
            }else{
                listItems = new HashMap<Calendar, List<ListCalendarItemsProperties>>();
            }

            EvaluateMacros(objParent, datacoll, _macros);
            if (isInterrupted() == true) return;

            // A parent without an object id counts as new, and then loading is forced in memory
            // unless the collection's check-owner property is "false". With no parent, the choice
            // comes only from "loadall", which defaults to false.
            boolean isNewObject = objParent != null && objParent.GetObjectIdString() == null;
            check_owner = isNewObject && !StringUtils.StringsAreEqual(datacoll.CollPropertyValue("check-owner"),"false");

            loadall = (check_owner ? true : StringUtils.ParseBoolValue(datacoll.CollPropertyValue("loadall"),false));

            //Load collection

            if (loadall){
                loadItemsInMemory(datacoll,properties,listItems,propDateFrom);
            }else{
                // The collection is emptied before browsing so the cursor starts from a fresh
                // load.
                datacoll.Clear();
                loadItemsWithStartbrowse(datacoll,properties,listItems,propDateFrom);
            }
        }finally{
            if (isInterrupted() == false){
                sendRefreshAdapter(Utils.DATALIST_FINISH_POPULATE_DATA);
            }
        }
    }

    @Override
    public void run() {
        try {
            populateList(_objParent, _datacoll, _macros, _properties, _listItems, _propDateFrom);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
