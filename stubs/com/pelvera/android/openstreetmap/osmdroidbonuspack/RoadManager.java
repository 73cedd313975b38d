/*
 * Stand-in for osmbonuspack's RoadManager (org.osmdroid.bonuspack.routing.RoadManager), which is not
 * served; kept in the package the code names.
 */
package com.pelvera.android.openstreetmap.osmdroidbonuspack;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

import java.util.ArrayList;

public abstract class RoadManager {
    /**
     * May throw; osmbonuspack's reports failures through mStatus instead.
     */
    public abstract Road getRoad(ArrayList<GeoPoint> waypoints) throws Exception;

    /**
     * A polyline over the road's points, drawn in the given colour and width.
     */
    public static Polyline buildRoadOverlay(Road road, int nColor, float nWidth) {
        Polyline roadOverlay = new Polyline();
        roadOverlay.getOutlinePaint().setColor(nColor);
        roadOverlay.getOutlinePaint().setStrokeWidth(nWidth);
        if (road != null)
            roadOverlay.setPoints(road.mRouteHigh);
        return roadOverlay;
    }
}
