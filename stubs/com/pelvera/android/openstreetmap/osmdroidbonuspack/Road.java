/*
 * Stand-in for osmbonuspack's Road (org.osmdroid.bonuspack.routing.Road), which is not served; kept
 * in the package the code names. A route: its points, length (km), bounding box and status.
 */
package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

public class Road {
    public static final int STATUS_OK = 0;

    /**
     * New roads read OK; osmbonuspack's start STATUS_INVALID.
     */
    public int mStatus = STATUS_OK;
    public double mLength;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
    public BoundingBox mBoundingBox;
}
