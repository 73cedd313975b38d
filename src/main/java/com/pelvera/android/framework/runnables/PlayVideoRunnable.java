/*
 * Builds and shows a video player inside a container view for one property of a data object. The
 * path comes from the constructor, or from the property's "path" value if the given path is empty.
 * When the path's authority contains youtube or ooyala, the video loads in a WebView, which is
 * reused by id or created and then recorded in the shared player list. Any other path plays in a
 * VideoView. Its media controller is moved over the video, and touches show the controller and
 * hide it again after three seconds. run calls createVideo and prints any exception.
 */
package com.pelvera.android.framework.runnables;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.BackgroundViewLoadTask;
import com.pelvera.android.framework.views.XOneExtendedVideoView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Besides being the Runnable, the instance is also the touch listener of the VideoView it sets up.
 */
public class PlayVideoRunnable implements Runnable, View.OnTouchListener {
    private final XoneBaseActivity baseActivity;
    private final IXoneObject dataObject;
    /**
     * The constructor replaces a null list with an empty one, so the later contains and add calls
     * always have a list.
     */
    private final CopyOnWriteArrayList<WebView> vWebViewVideoPlayers;
    private final View vContainer;
    private final String sProp;
    private final boolean bDisableEdit;
    private final boolean bIsAutoplay;
    /**
     * createVideo overwrites this field when it is empty. The reassignment inside playWebVideo
     * only changes that method's parameter of the same name.
     */
    private String sVideoPath;

    private VideoView vVideo;
    private WebView mWebVideoView;
    /**
     * The timer is created by a touch that shows the controls. A touch that hides them cancels it
     * and sets it back to null.
     */
    private Timer timer;

    public PlayVideoRunnable(IXoneActivity baseActivity, IXoneObject dataObject, CopyOnWriteArrayList<WebView> vWebViewVideoPlayers, ViewGroup vContainer, String sProp, boolean bDisableEdit, boolean bIsAutoplay, String sVideoPath) {
        this.baseActivity = (XoneBaseActivity) baseActivity;
        this.dataObject = dataObject;
        this.vWebViewVideoPlayers = (vWebViewVideoPlayers == null) ? new CopyOnWriteArrayList<>() : vWebViewVideoPlayers;
        this.vContainer = vContainer;
        this.sProp = sProp;
        this.bDisableEdit = bDisableEdit;
        this.bIsAutoplay = bIsAutoplay;
        this.sVideoPath = sVideoPath;
    }

    /**
     * nMode 0 embeds the path in a Flash player page, and 1 builds an embed page from the URL's
     * embedCode query value. Any other value loads the URL itself with an autoplay query
     * parameter. Only that last case uses nAutoplay.
     */
    private void playWebVideo(WebView mWebVideoView, String sVideoPath, final int nMode, int nAutoplay) {
        if (mWebVideoView == null)
            return;
        WebSettings mWebSettings = mWebVideoView.getSettings();
        if (mWebSettings == null)
            return;
        mWebSettings.setBuiltInZoomControls(true);
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setPluginState(WebSettings.PluginState.ON);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        mWebSettings.setLoadWithOverviewMode(true);
        mWebVideoView.setInitialScale(2);
        mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);

        if (nMode == 0)
            mWebVideoView.loadData("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body style=\"margin:0; pading:0; background-color: black;\"><embed style=\"width:100%; height:100%\" src=\"./FLVPlayer.swf?fullscreen=true&video=" + sVideoPath
                    + "\" autoplay=\"true\" quality=\"high\" bgcolor=\"#000000\" name=\"VideoPlayer\" align=\"middle\" allowScriptAccess=\"*\" allowFullScreen=\"true\" type=\"application/x-shockwave-flash\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\"></embed></body></html>", "text/html", "utf-8");
        else if (nMode == 1)
        {
            // The flashvars value is left open here. The embed code is appended after the query is
            // parsed below.
            final StringBuilder sb = new StringBuilder("<!DOCTYPE html>")
                    .append("<html>")
                    .append("<head>")
                    .append("<meta charset=\"utf-8\">")
                    .append("</head>")
                    .append("<body style=\"margin:0; pading:0; background-color: black;\">")
                    .append("<embed style=\"width:100%; height:100%\" ")
                    .append("src=\"").append(sVideoPath).append("\" ")
                    .append("bgcolor='#000000' name='ooyalaPlayer_2wsyk_h3edkka8' align='middle' play='true' loop='false' allowscriptaccess='always' allowfullscreen='true' type='application/x-shockwave-flash' ")
                    .append("flashvars='&embedCode=");

            try
            {
                final URI videoUri = new URI(sVideoPath);
                final String[] sQueryArray = videoUri.getQuery().split("&");

                for (final String sQueryItem : sQueryArray)
                {
                    final String[] sQueryItemArray = sQueryItem.split("=");
                    // The key is compared in lower case. An item with no "=" splits into one part
                    // and is skipped.
                    if (sQueryItemArray[0].toLowerCase().equals("embedcode") && sQueryItemArray.length > 1)
                    {
                        sVideoPath = sQueryItemArray[1];
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            sb.append(sVideoPath).append("&videoPcode=YOUR_OOYALA_PCODE' >")
                    .append("</embed>")
                    .append("</body>")
                    .append("</html>");

            mWebVideoView.loadData(sb.toString(), "text/html", "utf-8");
        }
        else
            if (sVideoPath.indexOf("?") > 0)
                mWebVideoView.loadUrl(sVideoPath + "&autoplay=" + nAutoplay);
            else
                mWebVideoView.loadUrl(sVideoPath + "?autoplay=" + nAutoplay);

        // The client is set after loading starts. It keeps every navigation inside this WebView by
        // loading the URL itself and returning true.
        mWebVideoView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
                view.loadUrl(sUrl);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    if (!TextUtils.isEmpty(dataObject.FieldPropertyValue(sProp, "image-error"))) {
                        final BackgroundViewLoadTask mTask = new BackgroundViewLoadTask(dataObject, vContainer, sProp, "image-error", false, false, false, false, "cache/media");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            mTask.executeOnExecutor(XOneExecutor.getBackgroundViewLoaderExecutor());
                        else
                            mTask.execute();
                        view.setVisibility(View.GONE);
                        view.loadData("", "text/html", "utf-8");
                    }
                } catch (Exception e) {
                    Utils.DebugLog("XoneUI.log", e.getMessage());
                }
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    public void createVideo() throws Exception
    {
        // Each guard returns quietly. The selected property is recorded and the selected view
        // cleared before the empty-property check, so an empty sProp still changes the selection.
        if (baseActivity == null)
            return;
        if (!baseActivity.updateLastFocusedView())
            return;
        if (vContainer == null)
            return;
        baseActivity.setPropSelected(sProp);
        baseActivity.setSelectedView(null);

        if (TextUtils.isEmpty(sProp))
            return;

        if (StringUtils.IsEmptyString(sVideoPath)) {
            final IXoneAndroidApp mApp = xoneApp.get();
            sVideoPath = FrameworkUtils.getAbsolutePath(mApp.getAppName(), mApp.getExecutionPath(), dataObject, sProp, dataObject.FieldPropertyValue(sProp, "path"));
        }
        final String sAuthority = FrameworkUtils.getAuthority(sVideoPath);
        if (!TextUtils.isEmpty(sAuthority) && (sAuthority.contains("youtube") || sAuthority.contains("ooyala"))) {
            // The player is found by id inside the container. A new one is inserted at index 0,
            // filling the container, and given that id so the next call reuses it.
            mWebVideoView = (WebView) vContainer.findViewById(R.id.webviewplayer);
            if (mWebVideoView == null) {
                mWebVideoView = new WebView(baseActivity);
                ((ViewGroup) vContainer).addView(mWebVideoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                mWebVideoView.setId(R.id.webviewplayer);
            }

            // Returning bDisableEdit consumes every touch while editing is disabled, so the page
            // cannot be used.
            mWebVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return bDisableEdit;
                }
            });

            mWebVideoView.setTag(sProp);
            // The list check keeps a reused WebView from being added twice.
            if (!vWebViewVideoPlayers.contains(mWebVideoView))
                vWebViewVideoPlayers.add(mWebVideoView);

            // The "autoplay-mode" property becomes nAutoplay, and defaults to 0.
            playWebVideo(mWebVideoView, sVideoPath, (sAuthority.contains("youtube") ? 0 : (sAuthority.contains("ooyala") ? 1 : 2)), NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "autoplay-mode"), 0));
            mWebVideoView.requestFocus();
            mWebVideoView.setVisibility(View.VISIBLE);
            mWebVideoView.setEnabled(!bDisableEdit);
            vContainer.setClickable(true);
            // A click on the container clears its background. It reloads the web video only when
            // bIsAutoplay is set, and then makes the player visible.
            vContainer.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    vContainer.setBackgroundDrawable(null);
                    try {
                        if (bIsAutoplay)
                            playWebVideo(mWebVideoView, sVideoPath, (sAuthority.contains("youtube") ? 0 : (sAuthority.contains("ooyala") ? 1 : 2)), NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "autoplay-mode"), 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mWebVideoView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            final View videoPlayer = vContainer.findViewById(R.id.videoplayer);
            // An existing view with this id is reused only if it is a VideoView. Otherwise a new
            // extended video view is added at index 0.
            if (videoPlayer instanceof VideoView)
                vVideo = (VideoView) videoPlayer;
            else {
                vVideo = new XOneExtendedVideoView(baseActivity);
                ((ViewGroup) vContainer).addView(vVideo, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                vVideo.setId(R.id.videoplayer);
            }
            final MediaController md = new MediaController(vVideo.getContext());
            // A non-null online URI is played through setVideoURI. Otherwise a non-empty path is
            // played as a local path. With neither, the player is hidden.
            final Uri checkResource = FrameworkUtils.checkisOnlineResource(sVideoPath);
            boolean bHasSource = checkResource != null;
            if (bHasSource)
                vVideo.setVideoURI(checkResource);
            else {
                bHasSource = !TextUtils.isEmpty(sVideoPath);
                if (bHasSource)
                    vVideo.setVideoPath(sVideoPath);
            }

            if (bHasSource) {
                vVideo.setMediaController(md);
                md.setAnchorView(vVideo);
                vVideo.setOnTouchListener(this);
                vVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // Playback is positioned at 100 ms once the media is prepared.
                        vVideo.seekTo(100);

                        // Move the media controller over the video, anchored at the bottom
                        final FrameLayout parent = (FrameLayout) md.getParent();
                        // The controller's frame is moved only when it sits in a LinearLayout. It
                        // is re-added to the bottom of the video's FrameLayout at the video's
                        // current width, or simply detached if that parent is not a FrameLayout.
                        // Either way it starts hidden.
                        if (parent.getParent() instanceof LinearLayout) {
                            ((LinearLayout) parent.getParent()).removeView(parent);
                            if (vVideo.getParent() instanceof FrameLayout) {
                                final FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                mLayoutParams.gravity = Gravity.BOTTOM;
                                mLayoutParams.width = vVideo.getWidth();
                                ((FrameLayout) vVideo.getParent()).addView(parent, mLayoutParams);
                            }
                            parent.setVisibility(View.GONE);
                        }
                    }
                });
                vVideo.requestFocus();
                vVideo.setVisibility(View.VISIBLE);
                // Playback starts by itself only when editing is enabled and autoplay was
                // requested.
                if (!bDisableEdit && bIsAutoplay)
                    vVideo.start();
            } else
                vVideo.setVisibility(View.GONE);
        }
    }

    @Override
    public void run() {
        try {
            createVideo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        if (vVideo != null && v == vVideo &&  vVideo.getParent() instanceof FrameLayout) {
            final int iCount = ((FrameLayout) vVideo.getParent()).getChildCount();
            if (iCount > 1) {
                if (((FrameLayout) vVideo.getParent()).getChildAt(iCount - 1).getVisibility() == View.GONE) {
                    // The visibility changes go through runOnUiThread because the delayed call
                    // arrives on the timer's own thread.
                    baseActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((FrameLayout) vVideo.getParent()).getChildAt(iCount - 1).setVisibility(View.VISIBLE);
                        }
                    });
                    if (timer == null)
                        timer = new Timer();
                    final Timer autoVideoHide = timer;
                    // Hide the controls again after a while
                    autoVideoHide.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTouch(vVideo, null);
                        }
                    }, 3000);
                } else {
                    // Cancelling the timer drops every pending hide task, and a later show creates
                    // a new timer.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    baseActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ((FrameLayout) vVideo.getParent()).getChildAt(iCount - 1).setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
        return false;
    }
}
