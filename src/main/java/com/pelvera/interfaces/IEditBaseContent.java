/*
 * Contract for content that builds and refreshes views for a data object and reacts to their
 * events. Because it extends the click, long-click, focus, checked-change and touch listener
 * interfaces, one implementer can be set directly as each of those listeners on its views. It also
 * exposes web views, with video players kept in a CopyOnWriteArrayList, and teardown through
 * cleanAll and cleanWebViews, whose overloads add boolean flags.
 */
package com.pelvera.interfaces;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.pelvera.layout.XoneDataLayout;
import com.pelvera.properties.PropData;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IEditBaseContent extends
        View.OnClickListener,
        View.OnLongClickListener,
        View.OnFocusChangeListener,
        CompoundButton.OnCheckedChangeListener,
        View.OnTouchListener {
	   
	IXoneActivity getXoneActivity();
    Handler getUiHandler();

	void cleanAll(final boolean bForceDestroy, final boolean bPartial) throws Exception;
	void cleanAll() throws Exception;

	void addViewToContentList(final View view);
	
	void animateProperty(Context context, View view, IXoneObject form, String animName , boolean bHide,int nCurrentVisibility);
	void animateFrame(Context context, View view, IXoneObject form, String animName , boolean bHide,int nCurrentVisibility);
	void goToOriginalUrl();
	void createView(Handler uiHandler, String viewType, XoneDataLayout dataLayout, IXoneObject form, int index, int minRowWidth, int rowHeight, boolean bAddView, int xOffset, int yOffset) throws Exception;

	/**
	 * One overload works from a layout with an enabled flag, the other from a PropData list with
	 * an explicit object; both take a set of property names and x and y offsets.
	 */
	void refreshContentView(Context context, XoneDataLayout dataLayout, int minRowWidth, int rowHeight, boolean enabled, HashSet<String> hsProperty, int xOffset, int yOffset) throws Exception;
	void refreshContentView(Context context, List<PropData> lstProp, IXoneObject xoneObject, int minRowWidth, int rowHeight, HashSet<String> hsProperty, int xOffset, int yOffset) throws Exception;

	WebView getWebView();
	CopyOnWriteArrayList<WebView> getWebViewVideoPlayers();
	int getScreenWidth();
	int getScreenHeight();
	void showFrameInFullScreen(Context context, View fullscreen, String src) throws Exception;

    void cleanWebViews(final boolean bClearVideoPlayers)  throws Exception;
	void cleanWebViews(final boolean bClearVideoPlayers, final boolean bClearAllDataForAllWebViews) throws Exception;
}
