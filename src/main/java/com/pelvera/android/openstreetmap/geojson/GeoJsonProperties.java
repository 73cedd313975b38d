/*
 * Holds one feature's attribute values from its properties object, each falling back to 0 or an
 * empty string, so the string getters never return null.
 */
package com.pelvera.android.openstreetmap.geojson;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

import xone.utils.JsonUtils;

public class GeoJsonProperties
{
    private final int id;
    private final int pos;

    @NonNull
    private final String name;

    @NonNull
    private final String flags;

    @NonNull
    private final String noturns;

    private final double length;
    private final double time;
    private final int source;
    private final int target;
    private final int oneway;
    private final int reverse;
    private final int wrongway;

    public GeoJsonProperties(@Nullable JSONObject jsonObject) {
        // A null object gets the same defaults the lookups below use, so a feature without
        // properties looks like one whose keys are all absent. Each final field must be assigned
        // on every path, hence the full list before the early return.
        if (null == jsonObject) {
            id = 0;
            pos = 0;
            name = "";
            flags = "";
            noturns = "";
            length = 0;
            time = 0;
            source = 0;
            target = 0;
            oneway = 0;
            reverse = 0;
            wrongway = 0;

            return;
        }

        id = JsonUtils.SafeGetInt(jsonObject, "id", 0);
        pos = JsonUtils.SafeGetInt(jsonObject, "pos", 0);
        name = JsonUtils.SafeGetString(jsonObject, "name", "");
        flags = JsonUtils.SafeGetString(jsonObject, "flags", "");
        noturns = JsonUtils.SafeGetString(jsonObject, "noturns", "");

        // GeoJson.toRoad adds this value to the road's total length, so a missing length adds 0.
        length = JsonUtils.SafeGetDouble(jsonObject, "length", 0);
        time = JsonUtils.SafeGetDouble(jsonObject, "time", 0);

        source = JsonUtils.SafeGetInt(jsonObject, "source", 0);
        target = JsonUtils.SafeGetInt(jsonObject, "target", 0);

        // These three values are kept as the integers read; nothing here interprets or limits
        // them.
        oneway = JsonUtils.SafeGetInt(jsonObject, "oneway", 0);
        reverse = JsonUtils.SafeGetInt(jsonObject, "reverse", 0);
        wrongway = JsonUtils.SafeGetInt(jsonObject, "wrongway", 0);
    }

    public int getId() { return id; }

    public int getPos() { return pos; }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getFlags() {
        return flags;
    }

    @NonNull
    public String getNoturns() {
        return noturns;
    }

    public double getLength() {
        return length;
    }

    public double getTime() { return time; }


    public int getSource() {
        return source;
    }

    public int getTarget() { return target; }


    public int getOneway() { return oneway; }

    public int getReverse() { return reverse; }

    public int getWrongway() { return wrongway; }
}
