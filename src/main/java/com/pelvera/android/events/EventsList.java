/*
 * Keeps fixed, unmodifiable lists of recognized event attribute names grouped by kind. It also
 * keeps one combined list that isEventAttribute searches.
 */
package com.pelvera.android.events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EventsList {
    public static final String JAVASCRIPT_START_TAG = "javascript:";
    public static final String VBSCRIPT_START_TAG = "vbscript:";

    private static final List<String> lstPropertyEvents = toList(
            "onclick",
            "onlongpress",
            "onlongpressitem",
            "onselecteditem",
            "ontextchanged",
            "ontextlengthchanged",
            "onfocuschanged",
            "ontouch",
            "oneditoraction",
            "onconsolemessage",
            "onmapready",
            "onlocationchanged",
            "onlocationready",
            "onmapclicked",
            "onmaplongclicked",
            "onmapmovestarted",
            "onmapmoveended",
            "ondistancemeter",
            "onmarkerdragend",
            "onlineclicked",
            "ondismissitem",
            "onreorderitem");

    private static final List<String> lstFrameEvents = toList(
            "onscroll",
            "onclick");

    private static final List<String> lstGroupEvents = toList(
            "onswipe");

    private static final List<String> lstCollectionEvents = toList(
            "oncreateobject",
            "onbeforeedit",
            "onafteredit");

    /**
     * This must follow the four group lists, since static fields initialize in textual order.
     * Earlier, the getters would return null and addAll would throw. "onclick" appears twice here,
     * which does not affect contains.
     */
    private static final List<String> lstAllEvents = toList(
            getPropertyEvents(),
            getFrameEvents(),
            getGroupEvents(),
            getCollectionEvents());

    public static List<String> getPropertyEvents() {
        return lstPropertyEvents;
    }

    public static List<String> getFrameEvents() {
        return lstFrameEvents;
    }

    public static List<String> getGroupEvents() {
        return lstGroupEvents;
    }

    public static List<String> getCollectionEvents() {
        return lstCollectionEvents;
    }

    public static List<String> getAllEvents() {
        return lstAllEvents;
    }

    /**
     * The match is exact and case-sensitive: "onclick" matches but "onClick" does not.
     */
    public static boolean isEventAttribute(String sEventName) {
        return getAllEvents()
                .contains(sEventName);
    }

    private static List<String> toList(String... lst) {

        // A null or empty argument yields an empty unmodifiable list.
        if ((lst == null) || (lst.length == 0))
            return Collections.unmodifiableList(new ArrayList<>());

        return Collections.unmodifiableList(Arrays.asList(lst));
    }

    /**
     * Concatenates the lists in argument order, keeping duplicates.
     */
    @SafeVarargs
    private static List<String> toList(List<String>... lst) {

        if ((lst == null) || (lst.length == 0))
            return Collections.unmodifiableList(new ArrayList<>());

        List<String> lstReturn = new ArrayList<>();

        for (List<String> lstTmp : lst)
            lstReturn.addAll(lstTmp);

        return Collections.unmodifiableList(lstReturn);
    }
}
