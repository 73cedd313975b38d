/*
 * Shows one attachment field of a data object as underlined text, optionally preceded by an
 * embedded label and followed by an attach button and a cancel button. createView stores the
 * caller's layout and sizing context in fields and runs init. init builds or reuses the child
 * views, found by their ids, then resolves the disabled state, style, padding and frame size, and
 * afterwards the view counts as created. Refresh overwrites the same fields and either falls
 * through to createView on first use or re-reads the value, label, visibility, disabled state and
 * button visibility. refreshValue only swaps the text, posting to the UI thread when called from
 * another thread.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.StringUtils;

public class XOneAttachment extends LinearLayout implements IXoneView, IViewAssignable
{
    /**
     * Set only after init returns without throwing, so a failed createView leaves it false and the
     * next Refresh tries a full creation again.
     */
    private boolean bIsCreated;
    private IXoneCSSBaseObject cssItem;
    private XoneDataLayout dataLayout;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nFactor;
    private int nZoomX;
    private int nZoomY;
    private String sProp;
    private List<FrameBitmapData> lstBitmaps;
    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    private ImageButton vAttachButton;
    private ImageButton vCancelButton;
    private TextView vAttachText;
    private XOneLabelOnly vLabel;
    /**
     * Defaults to true; when false, init and refreshDisableEdit force editing off. A change takes
     * effect only on the next createView or Refresh.
     */
    private boolean bExternalEnabled = true;
    /**
     * Effective disabled flag: it starts as the caller's value and can only be widened to true by
     * the external-enabled and property checks.
     */
    private boolean bDisableEdit;

    public XOneAttachment(Context context)
    {
        super(context);
    }

    public XOneAttachment(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    public XOneAttachment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public XOneAttachment(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Reuses the text view found by id, so a second init does not add a duplicate child. The view
     * is only created, sized and enabled on first use; the text, gravity, style and click listener
     * are reapplied on every call.
     */
    private void initAttachTextView(IXoneObject dataObject, IXoneCSSBaseObject cssItem, boolean bDisableEdit, int nHeight) throws Exception
    {

        // sProp must already hold the property name, which init sets before calling this.
        String sText = dataObject.GetRawStringField(sProp);

        vAttachText = (TextView) findViewById(R.id.editatttext);


        if (vAttachText == null)
        {
            vAttachText = new TextView(getContext());
            vAttachText.setPadding(0, 0, 0, 0);
            vAttachText.setId(R.id.editatttext);
            // A frame height of zero or more makes the text fill the container's height, and a
            // negative value makes it wrap its content.
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    nHeight >= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            // Weight 1 gives the text any space left over by the label and buttons.
            params.weight = 1;
            vAttachText.setEnabled(!bDisableEdit);
            vAttachText.setFocusableInTouchMode(true);
            addView(vAttachText, params);
        }

        // A null or empty value shows an empty string with no span, which init later uses to hide
        // the cancel button.
        if (TextUtils.isEmpty(sText)) vAttachText.setText("");
        else
        {
            SpannableString txt = new SpannableString(sText);
            // The underline covers the whole value, from index 0 to its length.
            txt.setSpan(new UnderlineSpan(), 0, txt.length(), 0);
            vAttachText.setText(txt);
        }
        vAttachText.setGravity(Gravity.LEFT);

        // Formatting is applied only when the style is a text-box style; any other style type
        // leaves the text view's look as it is.
        if (cssItem instanceof XoneCSSTextBox)
            XoneCSS.applyFormatToTextBoxV3(getContext(), this, vAttachText, (XoneCSSTextBox) cssItem, !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
        // Clicks on the text go to the parent content, which also receives the button clicks
        // through createCustomButton.
        vAttachText.setOnClickListener(vParent);
        vAttachText.setFocusableInTouchMode(true);
    }

    /**
     * Resolves font scaling in three steps: false for a null object, the app-wide setting when the
     * object has no collection, and otherwise the collection's "scale-fontsize" property, falling
     * back to the app-wide setting.
     */
    private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception
    {
        if(dataObject == null)
            return false;

        IXoneAndroidApp androidApp = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection collection = dataObject.getOwnerCollection();
        if(collection == null)
            return androidApp.isScaleFontsize();
        return StringUtils.ParseBoolValue(collection.CollPropertyValue("scale-fontsize"), androidApp.isScaleFontsize());
    }

    /**
     * A null css keeps the previously stored style, and init may then build one. disableEdit is
     * unboxed when stored, so it must not be null.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp appContext, IEditBaseContent pParent, IXoneObject dbobject,
                           XoneDataLayout oDataLayout, Boolean bChkZoomToFit, Boolean bUseAnchor, Boolean skipPadding,
                           Boolean disableEdit, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight,
                           int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX,
                           int nZoomY) throws Exception
    {
        this.vParent = pParent;
        this.dataObject = dbobject;
        this.dataLayout = oDataLayout;
        this.bDisableEdit = disableEdit;
        if (css != null) this.cssItem = css;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        init();

        bIsCreated = true;
    }

    /**
     * The order matters: the property name comes first because every lookup is keyed by it. The
     * disabled flag is settled before the label, text and buttons receive it, and the text is
     * filled before the cancel button's visibility is checked against it.
     */
    private void init() throws Exception
    {
        final xoneApp app = xoneApp.get();

        sProp = dataLayout.getPropData().getPropName();

        // The container carries the property name as its tag; the new label's tag is cleared below
        // so it does not carry it too.
        setTag(sProp);

        // A missing label width falls back to 10, so a label is shown unless the property is zero
        // or negative.
        int labelWidth = Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);
        boolean bHidden = ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp);

        // Disabled-state chain: the caller's flag wins; if the caller allows editing, the external
        // flag is checked, then the property's own disabled rule. For example, caller false and
        // external false gives true, and the property check is skipped.
        if (!bDisableEdit) bDisableEdit = !bExternalEnabled;
        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        // List items skip style handling and keep whatever style was passed in, possibly null.
        // While code hot-swapping is on, the style is rebuilt on every init so edits show up.
        if (!(dataObject instanceof IListItem))
        {
            if (xoneApp.get().isHotswappingCode())
                cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            else
            {
                if (cssItem instanceof XoneCSSTextBox)
                    XoneCSS.fillEvaluatedProps(dataObject, (XoneCSSTextBox) cssItem, sProp);
                else if (cssItem == null)
                    cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            }
        }

        vLabel = (XOneLabelOnly) findViewById(R.id.editattlabel);

        // Three cases: there is no label yet and the width is positive, so one is created; a label
        // exists and the width is positive, so it is shown and refreshed; or the width is zero or
        // less, so any existing label is hidden.
        if (labelWidth > 0 && vLabel == null)
        {
            vLabel = new XOneLabelOnly(getContext());
            vLabel.setEmbedded(true);
            vLabel.setId(R.id.editattlabel);

            final LinearLayout.LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            addView(vLabel, params);

            vLabel.createView(getContext(), app, vParent, dataObject, dataLayout, false, false, false, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
            vLabel.setTag(null);
        }
        else if (labelWidth > 0) {
            vLabel.setVisibility(View.VISIBLE);
            vLabel.Refresh(getContext(), app, vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        }
        else if (vLabel != null) {
            vLabel.setVisibility(View.GONE);
        }

        // A missing width or height falls back to the string "-2" before being converted against
        // the base, parent and screen sizes.
        int nFrameWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"), app.getBaseWidth(), nParentWidth, nScreenWidth);
        int nFrameHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"), app.getBaseHeight(), nParentHeight, nScreenHeight);

        initAttachTextView(dataObject, cssItem, bDisableEdit, nFrameHeight);

        vAttachButton = ControlsUtils.createCustomButton(this, getContext(), dataObject, vParent, sProp,
                R.id.editattviewbutton,
                R.drawable.attachment,
                "img-att-width", "img-att-height",
                "img-att", bDisableEdit,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

        vCancelButton = ControlsUtils.createCustomButton(this, getContext(), dataObject, vParent, sProp,
                R.id.editattcancel,
                R.drawable.cancel,
                "img-width", "img-height",
                "img-delete", bDisableEdit,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);

        // With no value there is nothing to remove, so the cancel button starts hidden.
        if (vAttachText.getText() == null || TextUtils.isEmpty(vAttachText.getText().toString()))
            vCancelButton.setVisibility(View.GONE);

        if (cssItem instanceof XoneCSSTextBox) applyPaddingAttributes((XoneCSSTextBox) cssItem);

        // A hidden control is only marked GONE, and its layout params are left unchanged.
        if (bHidden) {
            this.setVisibility(View.GONE);
        }
        else
        {
            this.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams params = getLayoutParams();
            // Both dimensions pass through the zoom factors before being stored, whether the
            // params are new or reused.
            if (params == null)
                params = new LayoutParams(Utils.getZoom(nFrameWidth, nZoomX), Utils.getZoom(nFrameHeight, nZoomY));
            else
            {
                params.width = Utils.getZoom(nFrameWidth, nZoomX);
                params.height = Utils.getZoom(nFrameHeight, nZoomY);
            }
            setLayoutParams(params);
        }
    }

    /**
     * Calls setInsidePadding only when at least one side has a value; with all four empty the text
     * keeps its current padding, which is zero on a newly created view.
     */
    private void applyPaddingAttributes(@NonNull XoneCSSTextBox cssItem)
    {
        if (!TextUtils.isEmpty(cssItem.lPadding)
                || !TextUtils.isEmpty(cssItem.tPadding)
                || !TextUtils.isEmpty(cssItem.rPadding)
                || !TextUtils.isEmpty(cssItem.bPadding)
                )
            ControlsUtils.setInsidePadding(xoneApp.get(), getContext(), vAttachText,
                    cssItem.lPadding, cssItem.tPadding, cssItem.rPadding, cssItem.bPadding,
                    nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
    }

    /**
     * Unlike createView, a null css here does replace the stored style. On the first call the work
     * is handed to createView, with false for the three layout flags and the view's own context.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp appContext, IEditBaseContent pParent, IXoneObject dbobject,
                        XoneDataLayout oDataLayout, Boolean disableEdit, IXoneCSSBaseObject css, int nParentWidth,
                        int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
                        int nZoomX, int nZoomY) throws Exception
    {
        this.vParent = pParent;
        this.dataObject = dbobject;
        this.dataLayout = oDataLayout;
        this.bDisableEdit = disableEdit;
        this.cssItem = css;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        if (!isCreated())
        {
            createView(getContext(), appContext, pParent, dbobject, oDataLayout, false, false, false, disableEdit, css, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
            return;
        }

        doRefreshInternal();
    }

    /**
     * The value is set as plain text, without the underline span that initAttachTextView adds. The
     * size is refreshed only when the text view exists.
     */
    private void doRefreshInternal() throws Exception
    {
        if (vAttachText != null) {
            String sValue = dataObject.GetRawStringField(sProp);
            vAttachText.setText(sValue);
            refreshSize(dataObject, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);
        }
        if (vLabel != null)
            vLabel.Refresh(getContext(), xoneApp.get(), vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

        if (ControlsUtils.isPropertyHidden(dataObject, dataLayout, sProp))
            this.setVisibility(View.GONE);
        else
            this.setVisibility(View.VISIBLE);

        // This runs before refreshButtons because the buttons' visibility reads the widened flag.
        refreshDisableEdit(bDisableEdit);
        refreshButtons();
    }

    /**
     * Applies the same three-step chain as init: caller flag, then external flag, then the
     * property's disabled rule.
     */
    private void refreshDisableEdit(boolean disableEdit) throws Exception
    {
        this.bDisableEdit = disableEdit;
        if (!this.bDisableEdit) this.bDisableEdit = !bExternalEnabled;
        if (!this.bDisableEdit) this.bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
    }

    /**
     * The attach button is shown only while editing is allowed. The cancel button is shown only
     * while editing is allowed and the text is non-empty.
     */
    private void refreshButtons()
    {
        if (vAttachButton != null)
        {
            if (bDisableEdit) vAttachButton.setVisibility(View.GONE);
            else vAttachButton.setVisibility(View.VISIBLE);
        }

        if (vCancelButton != null)
        {
            if (bDisableEdit) vCancelButton.setVisibility(View.GONE);
            else if (vAttachText.getText() == null || TextUtils.isEmpty(vAttachText.getText().toString()))
                vCancelButton.setVisibility(View.GONE);
            else vCancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes the frame size the same way as the end of init, but also applies it while the
     * control is hidden.
     */
    private void refreshSize(IXoneObject dbobject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nZoomX, int nZoomY) throws Exception
    {
        int nFrameWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dbobject.FieldPropertyValue(sProp, "width"), "-2"), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);
        int nFrameHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dbobject.FieldPropertyValue(sProp, "height"), "-2"), xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null)
            params = new LayoutParams(Utils.getZoom(nFrameWidth, nZoomX), Utils.getZoom(nFrameHeight, nZoomY));
        else
        {
            params.width = Utils.getZoom(nFrameWidth, nZoomX);
            params.height = Utils.getZoom(nFrameHeight, nZoomY);
        }
        setLayoutParams(params);

    }

    @Override
    public boolean isCreated()
    {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean enabled)
    {
        bExternalEnabled = enabled;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem()
    {
        return null;
    }

    /**
     * Reads the property named by the argument rather than sProp, and changes only the text.
     * setText may only run on the UI thread, so calls from other threads are posted to this view's
     * queue.
     */
    @Override
    public void refreshValue(IXoneObject dbobject, String sPropName) throws Exception
    {
        if (vAttachText != null)
        {
            String sValue = dbobject.GetRawStringField(sPropName);
            if (Utils.isUiThread())
                vAttachText.setText(sValue);
            else post(new SetTextRunnable(vAttachText, sValue));
        }
    }

    /**
     * Holds the target view and text so that a value read on another thread can be applied later
     * on the UI thread.
     */
    private static class SetTextRunnable implements Runnable {

        private final TextView vText;
        private final CharSequence sText;

        public SetTextRunnable(TextView vText, CharSequence sText) {
            super();

            this.vText = vText;
            this.sText = sText;
        }

        @Override
        public void run() {
            vText.setText(sText);
        }
    }
}
