/*
 * Decides how an XOneWebView handles link navigation and reacts to page events. A configured
 * script node receives every link. Otherwise each link either loads in the view or opens in
 * another app through ACTION_VIEW, depending on the view's handle-links flag and extension list.
 * When the mobile Twitter home page finishes loading, the view rewinds its history. On load
 * errors, if an error image is set, the view is blanked and hidden. HTTP auth is answered once
 * with stored credentials, or else through a reused WebAuthDialog.
 */
package com.pelvera.android.framework.webclients;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.dialogs.WebAuthDialog;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

public class XOneWebClient extends WebViewClient {

    @NonNull
    private final XOneWebView vWebView;

    /**
     * Created on the first auth request that has no stored credentials, then reused for later
     * requests.
     */
    private WebAuthDialog webAuthDialog = null;

    public XOneWebClient(@NonNull final XOneWebView vWebView) {
        this.vWebView = vWebView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String sUrl) {

        if (!TextUtils.isEmpty(vWebView.getLinkHandlerCallbackNode())) {
            doCustomLinkHandlerNode(sUrl);
            return true;
        }

        if (vWebView.getHandleLinks()) {
            doLoadUrl(view, sUrl);
            return true;
        }

        if (vWebView.getHandleLinkExtensions() == null) {
            doOpenUrl(sUrl);
            return true;
        }

        if (isExtensionHandled(sUrl))
            doOpenUrl(sUrl);
        else
            doLoadUrl(view, sUrl);

        return true;
    }

    /**
     * Runs the script node on a new thread with the URL as its only parameter, so the view's
     * context must be a XoneBaseActivity. Any navigation is left to the node, because
     * shouldOverrideUrlLoading has already returned true.
     */
    private void doCustomLinkHandlerNode(final String sUrl) {
        final Object[] parameters = new Object[]{ sUrl };

        final Thread editViewExecuteNode = EditViewExecuteNode.getThread(
                (XoneBaseActivity) vWebView.getContext(),
                vWebView.getDataObject(),
                vWebView.getUiHandler(),
                vWebView.getLinkHandlerCallbackNode(),
                0,
                false,
                parameters,
                null
        );

        editViewExecuteNode.start();
    }

    /**
     * Matching is a case-sensitive suffix test, so "b.PDF" does not match ".pdf". An empty or null
     * list returns false, which sends the link to doLoadUrl.
     */
    private boolean isExtensionHandled(final String sUrl) {

        if (TextUtils.isEmpty(sUrl))
            return false;

        if (vWebView.getHandleLinkExtensions() == null)
            return false;

        if (vWebView.getHandleLinkExtensions().length == 0)
            return false;

        final String[] asExtensions = vWebView.getHandleLinkExtensions();
        for (String sExtension: asExtensions) {
            if (sUrl.endsWith(sExtension))
                return true;
        }

        return false;
    }

    /**
     * The bar is shown before loading starts, and the chrome client's onProgressChanged hides it
     * again once progress reaches 100.
     */
    private void doLoadUrl(final WebView view, final String sUrl) {
        // Si hay un control de progreso
        // se activa su visibilidad
        final ProgressBar vProgressBar = vWebView.getProgressBar();
        if (vProgressBar != null)
            vWebView.post(new Runnable() {
                              @Override
                              public void run() {
                                  vProgressBar.setVisibility(View.VISIBLE);
                              }
                          }
            );

        // Se carga la nueva url
        view.loadUrl(sUrl);
    }

    /**
     * An intent with no matching app makes startActivity throw ActivityNotFoundException, which is
     * logged and ignored here.
     */
    private void doOpenUrl(@NonNull final String sUrl){

        if (sUrl == null) {
            Utils.DebugLog("XoneAndroidFramework", "doOpenUrl(): Empty url argument");
            return;
        }

        // The viewer is started from the last edit view activity, not from the web view's own
        // context.
        final FragmentActivity eActivity = xoneApp.get().getLastEditView();
        if (eActivity == null) {
            Utils.DebugLog("XoneAndroidFramework", "doOpenUrl(): Cannot open url " + sUrl + ", activity is null");
            return;
        }

        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse(sUrl));
        try {
            eActivity.startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) {
            Utils.DebugLog("XoneAndroidFramework", "doOpenUrl(): No activity found to open url " + sUrl);
        }
    }

    @Override
    public void onPageFinished(final WebView view, final String sUrl) {
        super.onPageFinished(view, sUrl);

        // Twitter mobile hack
        final String mobileTwitterUrl = "https://mobile.twitter.com/";
        if ((!TextUtils.isEmpty(sUrl) && (TextUtils.equals(sUrl, mobileTwitterUrl)))){
            final WebBackForwardList pageHistory = view.copyBackForwardList();
            final int nCurrentIndex = pageHistory.getCurrentIndex();
            view.goBackOrForward(nCurrentIndex * -1);
        }
    }

    /**
     * Only when an error image is configured is the view hidden and its content replaced with an
     * empty HTML page. Otherwise only the super behaviour applies.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        try {
            if (!TextUtils.isEmpty(vWebView.getErrorImage())) {
                view.setVisibility(View.GONE);
                view.loadData("", "text/html", "utf-8");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When both user name and password are empty, the dialog is shown: it is created once, then
     * refreshed with the new host, realm and handler. If either is set, the credentials are sent
     * once and then cleared, so the next request goes to the dialog unless new credentials are
     * set.
     */
    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        final String userName = vWebView.getUserName();
        final String password = vWebView.getPassword();

        if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)) {

            if (webAuthDialog == null)
                webAuthDialog = new WebAuthDialog(vWebView.getContext(), host, realm, handler);
            else
                webAuthDialog.refresh(host, realm, handler);

            webAuthDialog.show();
        } else {
            handler.proceed(userName, password);

            // Se borran las credenciales ya usadas
            vWebView.setUserName(null);
            vWebView.setPassword(null);
        }
	}
}
