package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import xone.runtime.core.XoneValidationException;
import xone.utils.StringUtils;

// Button to handle tabs inside the Tab Header
public class EditTabHeaderItem extends AppCompatButton implements View.OnClickListener
{
    private String sOnLostFocus;
    private String sOnFocus;
    private int nIndex;
    private int nForecolorEnable;
    private int nForecolorDisable;
    private int nBackgroundColorEnable;
    private int nBackgroundColorDisable;
    /**
     * Icon size of 24 dp converted to pixels once, when the class loads, from the application
     * context.
     */
    private final static int DEFAULT_TAB_SIZE = (int) Utils.toPixels(xoneApp.get(), 24f);

    public EditTabHeaderItem(Context context) {
        super(context);
    }

    public EditTabHeaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTabHeaderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Prepares the button to be shown within the Tab Header, using
    //  information from the Configuration file or informed values
    public void Refresh(IXoneObject xoneObject, String sGrpName, String sName, int nIndex, String sOnLostFocus, String sOnFocus)
            throws Exception
    {
        // Allows lowercase in button
        setAllCaps(false);

        // Resets the padding, so the image to be added can fit
        setPadding(0, 0, 0, 0);

        // Centers the text
        setGravity(Gravity.CENTER);

        // Gets all the needed data to configure button
        String sBgColor = xoneObject.NodePropertyValue("group", sName, "tab-bgcolor");

        // An empty tab-bgcolor falls back to the group's general bgcolor; no other color has such
        // a fallback.
        if (TextUtils.isEmpty(sBgColor)) {
            sBgColor = xoneObject.NodePropertyValue("group", sName, "bgcolor");
        }
        String sForecolor = xoneObject.NodePropertyValue("group", sName, "tab-forecolor");
        String sForecolorDisabled = xoneObject.NodePropertyValue("group", sName, "tab-forecolor-disabled");
        String sBgColorDisabled = xoneObject.NodePropertyValue("group", sName, "tab-bgcolor-disabled");

        String sIcon = xoneObject.NodePropertyValue("group", sName, "icon");
        String sIconOrientation = xoneObject.NodePropertyValue("group", sName, "icon-orientation");

        // Node properties are read with the raw name above; only the displayed text uses the
        // null-safe copy.
        sName = sName != null ? sName : "";
        // Ampersands are stripped from the display text, so "&Data" shows as "Data".
        String sText = sName.replace("&", "");

        if (!TextUtils.isEmpty(sName)
                && sName.startsWith("##FLD_")
                && sName.endsWith("##"))
        {
            // A name of the form ##FLD_x## shows the raw value of field x instead; the substring
            // drops the 6-character prefix and the 2-character suffix.
            sText = xoneObject.GetRawStringField(sName.substring(6, sName.length() - 2));
        }

        // Sets the name
        if (!TextUtils.isEmpty(sText)) {
            setText(sText);
        } else {
            // An empty resolved text clears any label left from an earlier Refresh.
            setText(null);
        }

        // Sets the group name to the tag property
        setTag(sGrpName);

        // The tag holds the group name; onClick later passes it to goToGroup.
        IXoneAndroidApp oApp = xoneApp.get();

        // Sets the icon if it is informed
        if (!StringUtils.IsEmptyString(sIcon))
        {
            // The drawable is loaded at the tab size and its bounds set explicitly, since
            // setCompoundDrawables does not size it.
            Drawable dIcon = oApp.loadExternalFixedDrawableFile(getApplicationContext(), Utils.getResourcesPath(oApp.getAppName(), oApp.getExecutionPath(), sIcon), 0, DEFAULT_TAB_SIZE, 0);
            if (dIcon != null){
                //Dimensions of the icon
                dIcon.setBounds( 0, 0, DEFAULT_TAB_SIZE, DEFAULT_TAB_SIZE);
                //The icon is set on the desired side
                if (TextUtils.equals(sIconOrientation, "right")) {
                    setCompoundDrawables(null, null, dIcon, null);
                } else {
                    setCompoundDrawables(dIcon, null, null, null);
                }
            }
        }

        // Stores index, onlostfocus and onfocus
        this.nIndex = nIndex;
        this.sOnLostFocus = sOnLostFocus;
        this.sOnFocus = sOnFocus;

        // Sets the colors. Fore is text color.
        nForecolorEnable = Color.BLACK;
        nForecolorDisable = Color.WHITE;
        nBackgroundColorEnable = Color.WHITE;
        nBackgroundColorDisable = oApp.getCompanyColor();

        // The Enable and Disable colors are only stored here; the getters expose them for whoever
        // styles selected and unselected tabs.
        if (!TextUtils.isEmpty(sForecolor)) nForecolorEnable = StringUtils.SafeToColor(sForecolor);
        if (!TextUtils.isEmpty(sForecolorDisabled)) nForecolorDisable = StringUtils.SafeToColor(sForecolorDisabled);
        if (!TextUtils.isEmpty(sBgColor)) nBackgroundColorEnable = StringUtils.SafeToColor(sBgColor);
        if (!TextUtils.isEmpty(sBgColorDisabled)) nBackgroundColorDisable = StringUtils.SafeToColor(sBgColorDisabled);

        // Sets the OnClickListener
        setOnClickListener(this);

        // Sets the button alpha to 60%
        setAlpha((float) 0.60);
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    public int getIndex() {
        return nIndex;
    }

    public void setIndex(int nIndex) {
        this.nIndex = nIndex;
    }

    public String getOnLostFocus() {
        return  sOnLostFocus;
    }

    public String getOnFocus() {
        return sOnFocus;
    }

    public int getForecolorEnabled() {
        return nForecolorEnable;
    }

    public int getBackgroundColorEnabled() {
        return nBackgroundColorEnable;
    }

    public int getForecolorDisable() {
        return nForecolorDisable;
    }

    public int getBackgroundColorDisable() {
        return nBackgroundColorDisable;
    }

    // Gets the activity containing the button
    @Nullable
    private <T extends XoneBaseActivity> T getBaseActivity() {
        return findBaseActivity(getContext());
    }

    @Nullable
    private <T extends XoneBaseActivity> T findBaseActivity(Context context) {
        if (context == null) {
            return null;
        }

        if (context instanceof XoneBaseActivity) {
            return (T) context;
        }

        if (context instanceof ContextWrapper) {
            return findBaseActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    // Gets the group that comes next from tab press
    private int getNextGroupToShow() {
        XoneBaseActivity baseActivity = getBaseActivity();

        if (baseActivity == null) {
            return -1;
        }

        // Gets the current selected tab and the new selected tab
        EditTabHeaderItem tabOldSelected   = baseActivity.getTabSelected();
        EditTabHeaderItem tabNewSelected   = baseActivity.getTabNewSelected();

        // If one of them is missing, it simply returns the new one to be shown
        if (tabOldSelected == null || tabNewSelected == null)
        {
            if (tabNewSelected != null) {
                return tabNewSelected.getIndex();
            } else {
                return -1;
            }
        }

        // Both are present, so their indexes are compared
        int nIndexOldSelected = tabOldSelected.getIndex();
        int nIndexNewSelected = tabNewSelected.getIndex();

        // If they differ, gives the new index
        if (nIndexOldSelected != nIndexNewSelected) {
            return nIndexNewSelected;
        } else {
            // On equal case, simply returns -1
            return -1;
        }
    }

    @Override
    public void onClick(View v)
    {
        // The result is assigned to EditViewHyper, so an XoneBaseActivity of another class throws
        // ClassCastException here.
        EditViewHyper baseActivity = this.getBaseActivity();

        if (baseActivity == null) {
            return;
        }

        // Before doing anything, makes sure the actual field value has been stored
        try {
            baseActivity.updateLastFocusedViewWithException();
        } catch (XoneValidationException e) {
            ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
            return;
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
        }

        try
        {
            // Updates the values
            baseActivity.setTabNewSelected((EditTabHeaderItem) v);

            // Gets the next group to look
            int nIndex = getNextGroupToShow();

            // Runs the lost focus event on the old tab and then shows the new one
            baseActivity.doLostTabFocus();

            if (nIndex != -1)
            {
                baseActivity.goToGroup((String) baseActivity.getTabNewSelected().getTag(), null);
            }
        } catch (Exception e) {
            baseActivity.handleError(e);
        }
    }
}
