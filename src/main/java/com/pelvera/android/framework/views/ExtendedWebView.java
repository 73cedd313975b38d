/*
 * A WebView that keeps the last URL or processed HTML it was given in sDataOrUrl and can be locked
 * so it ignores touches and hides its vertical scrollbar. HTML sent through loadData is rewritten
 * in a fixed order: viewport insertion, optional unescaping, then wrapping, so each later step
 * sees the output of the earlier ones.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ExtendedWebView extends WebView
{
    private boolean bLocked = false;

    /**
     * Holds the transformed markup that was actually loaded, not the caller's original data.
     */
    public String sDataOrUrl = null;

    private boolean bIsScaleToFit;
    private boolean bUnescapeCharacters;

    public ExtendedWebView(Context context, boolean bIsScaleToFit, boolean bUnescapeCharacters) {
        super(context);
        this.bIsScaleToFit = bIsScaleToFit;
        this.bUnescapeCharacters = bUnescapeCharacters;
    }

    public void setLocked(boolean bLocked) {
        this.bLocked = bLocked;
        setVerticalScrollBarEnabled(!bLocked);
    }

    @Override
    public void loadUrl(String sUrl) {
        this.sDataOrUrl = sUrl;
        super.loadUrl(this.sDataOrUrl);
    }

    @Override
    public void loadData(String data, String mime, String encoding) {

        this.sDataOrUrl = data;

        // Adds a viewport when scaling to fit and the html has none
        if (bIsScaleToFit && !sDataOrUrl.contains("meta name=\"viewport\"")) {
            // Only acts when a literal "<html>" exists, e.g. "<html><body>x</body></html>" gets a
            // head with the viewport right after the opening tag.
            this.sDataOrUrl = this.sDataOrUrl.replaceFirst("<html>", "<html><head><meta name='viewport' content='initial-scale=1.0, width=device-width'></head>");
        }

        if (bUnescapeCharacters) {
            // Html.fromHtml returns plain text with tags removed and entities decoded, so
            // "&lt;b&gt;hi&lt;/b&gt;" becomes "<b>hi</b>". That text usually lacks a leading
            // "<html>" and is then wrapped below.
            this.sDataOrUrl = Html.fromHtml(sDataOrUrl).toString();
        }

        // Wraps the content in html tags when they are missing
        if (!sDataOrUrl.startsWith("<html>")) {
            wrapInEmptyHtml(bIsScaleToFit);
        }

        // Clears the webview before loading the new content
        super.loadUrl("about:blank");
        super.loadData(this.sDataOrUrl, mime, encoding);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so a locked view neither scrolls nor reacts
        // to taps.
        if (bLocked) return false;
        return super.onTouchEvent(event);
    }

    private void wrapInEmptyHtml(boolean isScaleToFit) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        if (isScaleToFit)
            sb.append("<head><meta name='viewport' content='initial-scale=1.0, width=device-width'></head>");
        sb.append("<body>");
        sb.append(sDataOrUrl);
        sb.append("</body>");
        sb.append("</html>");

        sDataOrUrl = sb.toString();
    }
}
