/*
 * Supplies ViewPager pages for a calendar, each page a month or week grid built by
 * XoneCalendarViewFactory from the shared collection, styles and listeners. The page count is
 * fixed at MAX_MONTH_VIEW, and the middle position shows the period of calendarFrom. Each position
 * maps to a date by offsetting that start by the position minus the middle, in units chosen by the
 * view mode. Pages are tagged with their position so that a view already in the container is
 * reused instead of being built again.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class XoneCalendarAdapter extends PagerAdapter {

    /**
     * Half of this value, 1200, is the position that shows calendarFrom itself.
     */
    public final static int MAX_MONTH_VIEW = 2400; // 200 (a√±os) * 12 (meses) 
    // Se empieza en la mitad, para poder avanzar y retroceder por igual.
    // La idea es que se pueda hacer swipe horizontalmente (izq <==> der) y vaya avanzando en el mes o en la semana.

    private Context context;
    private ArrayList<PropData> lstPropData;
    private Handler handler;
    private IXoneCollection dataCollection;
    /**
     * 0 steps by month, 1 by day and 2 by week; only 2 builds a week grid, and every other value
     * builds a month grid.
     */
    private int nViewMode;   // 2 - Semanal
    private Calendar calendarFrom;
    private int nOrientation;
    private int nParentWidth;
    private int nParentHeight;
    private HashMap<String, String> mapProperties;
    private boolean bIsDayEvents;
    private XoneCSSCalendar cssItem;
    private String sParentPropName;
    private AdapterView.OnItemClickListener onItemClickListener;

    private final IXmlNode xmlOnCellDraw;

    public XoneCalendarAdapter(Context context, Handler handler, XoneCSSCalendar cssItem, String sParentPropName,
                               IXoneCollection dataCollection, ArrayList<PropData> lstPropData, int nViewMode, Calendar calDateFrom,
                               boolean bIsDayEvents, int nOrientation, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                               AdapterView.OnItemClickListener onItemClickListener, HashMap<String, String> mapProperties,
                               @Nullable IXmlNode xXmlOnCellDraw) {

        super();


        this.context = context;
        this.handler = handler;

        this.cssItem = cssItem;
        this.sParentPropName = sParentPropName;
        this.dataCollection = dataCollection;
        this.lstPropData = lstPropData;
        this.nViewMode = nViewMode;
        this.calendarFrom = calDateFrom;
        this.bIsDayEvents = bIsDayEvents;

        this.nOrientation = nOrientation;
        // A parent size that is not positive falls back to the screen size.
        this.nParentWidth = nParentWidth > 0 ? nParentWidth : nScreenWidth;
        this.nParentHeight = nParentHeight > 0 ? nParentHeight : nScreenHeight;
        this.onItemClickListener = onItemClickListener;

        this.mapProperties = mapProperties;

        this.xmlOnCellDraw = xXmlOnCellDraw;
    }

    /**
     * @param view   vista de la pagina
     * @param object objeto devuelto por instantiateItem
     * @return true si la vista es el propio objeto
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as the key, so view and object are compared
        // directly.
        return view.equals(object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {

        //Si el mode es semanal, se agrega una semana

        String sCalendarPopItemTag = "##PAGE##" + position;

        try {
            // A view already in the container with this page's tag is returned without being
            // rebuilt.
            View vMonthView = container.findViewWithTag(sCalendarPopItemTag);
            if (vMonthView == null) {
                // Cloned so calendarFrom is not moved. In month mode, position 1203 gives
                // calendarFrom plus 3 months; in week mode, position 1199 gives one week earlier.
                Calendar calendarObj = (Calendar) this.calendarFrom.clone();
                calendarObj.add(getIntervalType(this.nViewMode), position - (MAX_MONTH_VIEW / 2));

                vMonthView = getCalendarViewFromDate(this.nViewMode, calendarObj);
                vMonthView.setTag(sCalendarPopItemTag);
                container.addView(vMonthView);
            }

            return vMonthView;
        } catch (RuntimeException E) {
            // Runtime exceptions pass through unchanged and checked ones are wrapped, because
            // instantiateItem cannot declare checked exceptions.
            throw E;
        } catch (Exception Ex) {
            throw new RuntimeException(Ex);
        }
    }


    private LinearLayout getCalendarViewFromDate(int nViewMode, Calendar calDate) throws Exception {


        if (nViewMode == 2) {
            return XoneCalendarViewFactory.createCalendarGridWeekView(this.context, this.handler, this.cssItem, this.sParentPropName, this.dataCollection, this.lstPropData, calDate, this.bIsDayEvents,
                    this.nOrientation, this.nParentWidth, this.nParentHeight,
                    this.onItemClickListener, this.mapProperties, this.xmlOnCellDraw);
        } else {
            return XoneCalendarViewFactory.createCalendarGridMonthView(this.context, this.handler, this.cssItem, this.sParentPropName, this.dataCollection, this.lstPropData, calDate, this.bIsDayEvents,
                    this.nOrientation, this.nParentWidth, this.nParentHeight,
                    this.onItemClickListener, this.mapProperties, this.xmlOnCellDraw);
        }
    }

    /**
     * Lets callers step dates by the same unit the pages use.
     */
    public int getCalendarType() {
        return getIntervalType(this.nViewMode);
    }

    private int getIntervalType(int nViewMode) {

        if (nViewMode == 0) {
            return Calendar.MONTH;
        } else if (nViewMode == 1) {
            return Calendar.DAY_OF_YEAR;
        } else if (nViewMode == 2) {
            return Calendar.WEEK_OF_YEAR;
        } else {
            return Calendar.DAY_OF_YEAR;
        }
    }

    @Override
    public int getCount() {
        //Esto es porque no se puede hacer infinito
        return MAX_MONTH_VIEW;
    }


}
