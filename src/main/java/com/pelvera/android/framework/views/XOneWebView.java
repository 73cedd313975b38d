/*
 * Shows a data object's field in an embedded web view, loading it either as a URL or as inline
 * HTML, with a progress bar added underneath. createView or Refresh copy the host's layout inputs
 * into fields. doCreate or doRefresh then read the field's properties (size, link handling,
 * credentials, encoding, zoom, error image) from the data object. doCreate builds the child views
 * and posts this object to the web view, so run applies the web settings, clients and listeners
 * and makes the first load when that post executes. Every later load goes through reload and
 * loadInternal, and lockReload can suspend reload.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.webclients.XOneWebChromeClient;
import com.pelvera.android.framework.webclients.XOneWebClient;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.util.List;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XOneWebView extends FrameLayout implements IXoneView,
        View.OnTouchListener, View.OnKeyListener, IDisposable, Runnable {
    /**
     * Becomes true when the UI is locked, when external enabling is off, or when the property is
     * disabled; it is passed to the web view's setLocked.
     */
    private boolean bDisableEdit;

    /**
     * sValue holds the field's raw string, which reload treats as either a URL or an HTML
     * document.
     */
    private String sPropName, sValue;
    /**
     * UI handler taken from the parent control and handed out by getUiHandler.
     */
    private Handler handler;

    private IEditBaseContent vParent;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;

    private int nParentWidth, nParentHeight, nScreenWidth, nScreenHeight;

    private WebViewClient webClient;
    private ExtendedWebView vExtendedWebView;
    private XOneWebChromeClient webChromeClient;

    /**
     * Set by setExternalEnabled; while false, both doCreate and doRefresh force bDisableEdit to
     * true.
     */
    private boolean bExternalEnabled = true;

    /**
     * nZoom comes from the "zoom" property with 1 as the fallback, and run passes it to
     * setInitialScale.
     */
    private int nZoomX, nZoomY, nZoom;

    private boolean bHandleLinks = true;
    /**
     * Null when the handle-links-ext property is absent; the web client reads it through
     * getHandleLinkExtensions.
     */
    private String[] sHandleLinksExtensions = null;
    private boolean bEnableBackKey = false;
    private String sLinkHandlerCallbackNode;
    private ProgressBar vProgressBar;
    /**
     * bIsCreated is set only at the end of a full doCreate, and Refresh uses it to choose between
     * creating and refreshing.
     */
    private boolean bIsCreated, bReloadLocked, bZoomControls = true;
    private String sWebViewPassword, sWebViewUsername;
    /**
     * Used only for HTML loads; it defaults to UTF-8 when the encoding property is missing.
     */
    private String sEncoding;
    private String sErrorImage;

    public XOneWebView(@NonNull Context context) {
        super(context);
    }

    public XOneWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public XOneWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public XOneWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent handlingView, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bDisabled, Boolean bShowLabel, Boolean bShowBorder, Boolean bUILocked, IXoneCSSBaseObject cssObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCSSControlLayer, List<FrameBitmapData> validSkinList, int nZoomX, int nZoomY) throws Exception {

        // Reset first, so if doCreate throws or returns early the flag stays false and the next
        // Refresh runs creation again.
        bIsCreated = false;

        this.vParent = handlingView;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;
        this.bDisableEdit = bUILocked;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        // Must be set before doCreate, because every property read below is keyed on this field
        // name.
        sPropName = dataLayout.getPropData().getPropName();
        handler = handlingView.getUiHandler();
        doCreate();
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent handlingView, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bReadOnly, IXoneCSSBaseObject cssObject, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nCSSControlLayer, List<FrameBitmapData> validSkinList, int nZoomX, int nZoomY) throws Exception {
        // A Refresh before creation becomes a full create, with bReadOnly passed in the UI-locked
        // position.
        if (!isCreated())
            createView(context, app, handlingView, dataObject, dataLayout, false, false, false, bReadOnly, cssObject, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nCSSControlLayer, validSkinList, nZoomX, nZoomY);
        else {
            // Only these inputs are updated here; link handling, encoding, zoom and the back key
            // setting are read once, in doCreate.
            this.vParent = handlingView;
            this.dataObject = dataObject;
            this.dataLayout = dataLayout;
            this.bDisableEdit = bReadOnly;
            this.nParentWidth = nParentWidth;
            this.nParentHeight = nParentHeight;
            this.nScreenWidth = nScreenWidth;
            this.nScreenHeight = nScreenHeight;
            this.nZoomX = nZoomX;
            this.nZoomY = nZoomY;
            doRefresh();
        }
    }

    private void doCreate() throws Exception {
        this.setBackgroundColor(Color.TRANSPARENT);
        // A hidden layout returns before bIsCreated is set, so the control is built in full once a
        // later Refresh finds it visible.
        if (dataLayout.isHidden()) {
            setVisibility(GONE);
            return;
        }

        // The checks chain as an OR: once any one of them sets bDisableEdit, later checks are
        // skipped and it stays true.
        if (!bDisableEdit)
            bDisableEdit = !this.bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

        ControlsUtils.applyPaddingToView(this, dataObject, sPropName,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        // The size string is resolved against the base, parent and screen sizes; a negative result
        // falls back to WRAP_CONTENT below.
        int nWidth = Utils.getDimensionFromString(
                getContext(),
                dataObject.FieldPropertyValue(sPropName, "width"),
                getApp().getBaseWidth(),
                nParentWidth,
                nScreenWidth);

        int nHeight = Utils.getDimensionFromString(
                getContext(),
                dataObject.FieldPropertyValue(sPropName, "height"),
                getApp().getBaseHeight(),
                nParentHeight,
                nScreenHeight);

        sValue = dataObject.GetRawStringField(sPropName);
        bHandleLinks = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "handle-links"), true);
        // Semicolon-separated list, so "pdf;doc" becomes two entries.
        sHandleLinksExtensions = SafeToStringArray(dataObject.FieldPropertyValue(sPropName, "handle-links-ext"));
        sLinkHandlerCallbackNode = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "link-handler-callback-node"));
        // Boolean.parseBoolean accepts only "true", ignoring case, so a missing property leaves
        // the back key disabled.
        bEnableBackKey = Boolean.parseBoolean(dataObject.FieldPropertyValue(sPropName, "enable-back-key"));
        boolean bUnescapeCharacters = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "unescape-characters"), false);
        bZoomControls = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "zoom-controls"), true);
        sWebViewUsername = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-username"));
        sWebViewPassword = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-password"));
        sEncoding = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "encoding"), "UTF-8");
        boolean bScaleToFit = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "scales-to-fit"), false);

        nZoom = NumberUtils.SafeToInt(SafeFieldPropertyValue("zoom"), 1);
        sErrorImage = dataObject.FieldPropertyValue(sPropName, "image-error");
        // When an error image is configured, it is loaded by a background task on the shared
        // loader executor, or with plain execute before Honeycomb.
        if (!TextUtils.isEmpty(sErrorImage)){
            BackgroundViewLoadTask backgroundViewLoadTask = new BackgroundViewLoadTask(dataObject,this,sPropName, "image-error",false,false,false,false, "cache/media");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                backgroundViewLoadTask.executeOnExecutor(XOneExecutor.getBackgroundViewLoaderExecutor());
            else
                backgroundViewLoadTask.execute();
        }

        // The view must already have layout params from its parent; the width and height fields
        // are written into them directly.
        ViewGroup.LayoutParams lp = getLayoutParams();

        if (nWidth >= 0)
            lp.width = Utils.getZoom(nWidth, nZoomX);
        else
            lp.width = LayoutParams.WRAP_CONTENT;

        if (nHeight >= 0)
            lp.height = Utils.getZoom(nHeight, nZoomY);
        else
            lp.height = LayoutParams.WRAP_CONTENT;

        setLayoutParams(lp);
        setTag(sPropName);

        // Added before the web view, so the FrameLayout draws the web view over it.
        vProgressBar = new ProgressBar(getContext());
        FrameLayout.LayoutParams progParams;
        int nMargin = (int) Utils.toPixels(getContext(), 4);
        progParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, nMargin);
        progParams.gravity = Gravity.START | Gravity.TOP;
        progParams.setMargins(nMargin, 0, nMargin, 0);
        addView(vProgressBar);

        FrameLayout.LayoutParams params;

        // The locked state and the key listener are set now; the settings and clients are applied
        // later, in run.
        vExtendedWebView = new ExtendedWebView(getContext(), bScaleToFit, bUnescapeCharacters);
        vExtendedWebView.setLocked(bDisableEdit);
        vExtendedWebView.setOnKeyListener(this);

        params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.FILL;
        params.setMargins(0, 0, 0, 0);

        webClient = new XOneWebClient(this);
        webChromeClient = new XOneWebChromeClient(this);
        addView(vExtendedWebView);

        // Web settings and the initial load are applied once the web view is attached
        vExtendedWebView.post(this);

        // This becomes true before the posted run executes, so a Refresh arriving in between takes
        // the doRefresh path.
        bIsCreated = true;
    }

    private void doRefresh() throws Exception {

        // Hiding on refresh also replaces the page with a blank one; about:blank is a valid URL,
        // so loadInternal uses loadUrl.
        if (dataLayout.isHidden()) {
            setVisibility(GONE);
            loadInternal("about:blank");
            return;
        }else
            setVisibility(VISIBLE);

        if (!bDisableEdit)
            bDisableEdit = !this.bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sPropName);

        // Reapplied because bExternalEnabled or the property state may have changed since the last
        // pass.
        vExtendedWebView.setLocked(bDisableEdit);

        ControlsUtils.applyPaddingToView(this, dataObject, sPropName,
                nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        sErrorImage = dataObject.FieldPropertyValue(sPropName, "image-error");


        int nWidth = Utils.getDimensionFromString(
                getContext(),
                dataObject.FieldPropertyValue(sPropName, "width"),
                getApp().getBaseWidth(),
                nParentWidth,
                nScreenWidth);

        int nHeight = Utils.getDimensionFromString(
                getContext(),
                dataObject.FieldPropertyValue(sPropName, "height"),
                getApp().getBaseHeight(),
                nParentHeight,
                nScreenHeight);

        sValue = dataObject.GetRawStringField(sPropName);
        sWebViewUsername = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-username"));
        sWebViewPassword = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "webview-password"));

        ViewGroup.LayoutParams lp = getLayoutParams();
        if (nWidth >= 0)
            lp.width = Utils.getZoom(nWidth, nZoomX);
        else
            lp.width = LayoutParams.WRAP_CONTENT;

        if (nHeight >= 0)
            lp.height = Utils.getZoom(nHeight, nZoomY);
        else
            lp.height = LayoutParams.WRAP_CONTENT;

        setLayoutParams(lp);
        // Respects bReloadLocked, so a locked view keeps its current page while its size and
        // credentials update.
        reload();
    }

    /**
     * Asks every ancestor not to intercept, so a scrolling container does not take gestures meant
     * for the page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view == vExtendedWebView) {
            getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
        int nAction = motionEvent.getAction();
        switch (nAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                // For other views, a down or up event pulls focus without consuming the event.
                if (!view.hasFocus())
                    view.requestFocus();
                break;
        }
        return false;
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    public String getLinkHandlerCallbackNode() {
        return sLinkHandlerCallbackNode;
    }

    public boolean getHandleLinks() {
        return bHandleLinks;
    }

    public String[] getHandleLinkExtensions() {
        return sHandleLinksExtensions;
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getUserName() {
        return sWebViewUsername;
    }

    public String getPassword() {
        return sWebViewPassword;
    }

    public void setUserName(String sUserName) {
        sWebViewUsername = sUserName;
    }

    public void setPassword(String sPassword) {
        sWebViewPassword = sPassword;
    }

    public String getErrorImage() {
        return sErrorImage;
    }

    /**
     * Loads a blank page before detaching, so the old content is dropped when the view leaves the
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (vExtendedWebView != null)
            vExtendedWebView.loadUrl("about:blank");

        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispose() {
        sHandleLinksExtensions = null;
        sLinkHandlerCallbackNode = null;
        sWebViewUsername = null;
        sWebViewPassword = null;
        dataObject = null;
        sPropName = null;
        sValue = null;

        return true;
    }


    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean bExternalEnable) {
        this.bExternalEnabled = bExternalEnable;
        if (vExtendedWebView != null)
            vExtendedWebView.setLocked(!this.bExternalEnabled);
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    @Nullable
    private static String[] SafeToStringArray(@Nullable String sValue) {
        if (sValue == null)
            return null;

        String[] sArray = sValue.split(";");
        if (sArray.length == 0)
            return null;
        else
            return sArray;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        if (!bEnableBackKey) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The cast holds because this listener is attached only to the inner ExtendedWebView.
            WebView webView = (WebView) v;

            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * The parameter shadows the field: this.sPropName names the control's field, and the argument
     * names the attribute to read. Any exception becomes null.
     */
    public String SafeFieldPropertyValue(String sPropName) {
        try {
            return dataObject.FieldPropertyValue(this.sPropName, sPropName);
        } catch (Exception e) {
            return null;
        }
    }

    public String getPropName() {
        return sPropName;
    }

    public ExtendedWebView getInnerWebView() {
        return vExtendedWebView;
    }

    public ProgressBar getProgressBar() {
        return vProgressBar;
    }

    public Handler getUiHandler() {
        return handler;
    }

    /**
     * Sends the error to the hosting activity when the context implements IXoneActivity, and
     * otherwise prints the stack trace.
     */
    private void handleError(@NonNull final Throwable error) {
        if (error == null) return;
        Context ctx = getContext();
        if (ctx instanceof IXoneActivity)
            ((IXoneActivity) ctx).handleError(error);
        else
            error.printStackTrace();
    }

    /**
     * Runs on the UI thread through the post in doCreate, after the web view has been added to
     * this layout.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void run() {
        try {
            WebSettings settings = vExtendedWebView.getSettings();
            settings.setBuiltInZoomControls(bZoomControls);
            settings.setJavaScriptEnabled(true);
            settings.setGeolocationEnabled(true);
            // The app's files directory holds the geolocation database that the WebView needs for
            // geolocation.
            settings.setGeolocationDatabasePath(getContext().getFilesDir().getPath());
            settings.setJavaScriptCanOpenWindowsAutomatically(true);

            settings.setUseWideViewPort(true);
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            settings.setLoadWithOverviewMode(true);

            // setMediaPlaybackRequiresUserGesture exists from API 17 on, so older versions skip
            // it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                settings.setMediaPlaybackRequiresUserGesture(false);

            vExtendedWebView.setInitialScale(nZoom);
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            // The clients are attached before reload, so the first load already goes through them.
            vExtendedWebView.setWebViewClient(webClient);
            vExtendedWebView.setWebChromeClient(webChromeClient);
            vExtendedWebView.setEnabled(true);
            vExtendedWebView.setFocusableInTouchMode(true);
            vExtendedWebView.setHorizontalScrollBarEnabled(true);
            vExtendedWebView.setVerticalScrollBarEnabled(true);
            vExtendedWebView.setOnTouchListener(XOneWebView.this);

            setVisibility(VISIBLE);
            reload();

            // Registration with the parent happens only after a successful first load; an earlier
            // exception skips it.
            vParent.addViewToContentList(XOneWebView.this);

            setClickable(true);
            // Unlike loadInternal, a non-empty value is always passed to loadUrl here, and an
            // empty one loads an empty HTML page.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(sValue)) {
                        Uri myUri = Uri.parse(sValue);
                        vExtendedWebView.loadUrl(myUri.toString());
                    } else {
                        String sHtml = "";

                        vExtendedWebView.loadData(sHtml, "text/html", "utf-8");
                    }
                    vExtendedWebView.setVisibility(VISIBLE);
                }
            });

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * A valid URL string goes to loadUrl; anything else, such as "<b>Hi</b>", is loaded as HTML
     * with no base URL, using sEncoding.
     */
    private void loadInternal(String sValue) {
        if (URLUtil.isValidUrl(sValue))
            vExtendedWebView.loadUrl(sValue);
        else
            vExtendedWebView.loadDataWithBaseURL(null, sValue, "text/html", sEncoding, null);
    }

    /**
     * While this is set, reload does nothing, but load still works.
     */
    @ScriptAllowed
    public void lockReload() {
        bReloadLocked = true;
    }

    @ScriptAllowed
    public void unlockReload() {
        bReloadLocked = false;
    }

    /**
     * The single argument is loaded without changing sValue, so a later reload returns to the
     * field's own value.
     */
    @ScriptAllowed
    public void load(Object... params) {
        Utils.CheckNullParameters("Load", params);
        Utils.CheckIncorrectParamCount("Load", params, 1);
        loadInternal(StringUtils.SafeToString(params[0], null));
    }

    @ScriptAllowed
    public void reload() {
        if (bReloadLocked) return;

        loadInternal(sValue);
    }

    /**
     * Once the history is cleared, the back key has no page to return to.
     */
    @ScriptAllowed
    public void clearBackAndForwardHistory() {
        vExtendedWebView.clearHistory();
    }

    /**
     * Passing true clears the WebView's disk cache files as well as its memory cache.
     */
    @ScriptAllowed
    public void clearCache() {
        vExtendedWebView.clearCache(true);
    }
}
