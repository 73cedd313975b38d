/*
 * Each test builds an app whose PAGINA property is a WEB type, stores either a URL or HTML in a
 * new row, and has XoneViewFactory build and attach the view. It then inspects the inner WebView
 * through Robolectric's shadow. The checks cover what was last loaded as a URL or as data, and
 * what the view's client does when a link is followed. The proxy form supplies a main-thread
 * handler and records which views register themselves in its content list.
 */
package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * A WEB property's view, as XoneViewFactory makes it, loading the property's URL or HTML and
 * deciding where links go. The edit form hosting it is stood in for by a proxy that hands out the
 * UI handler and records the views added to its content list.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneWebViewTest {

	/**
	 * Filled by the proxy's addViewToContentList calls; JUnit builds a new test instance per test
	 * method, so each test starts with it empty.
	 */
	private final List<Object> contentList = new ArrayList<Object>();

	private XOneWebView create(String sAttributes, String sValue) throws Exception {
		XoneApplication app = TestApp.load("<coll name=\"Webs\" sql=\"SELECT * FROM gen_Webs\" idfieldname=\"ID\">"
				+ "<prop name=\"PAGINA\" type=\"WEB\" " + sAttributes + "/></coll>",
				"CREATE TABLE gen_Webs (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), PAGINA TEXT)");
		XoneDataObject obj = app.GetCollection("Webs").CreateObject();
		obj.put("PAGINA", sValue);

		// Returned to the view as the form's UI handler, so anything the view posts runs on the
		// main looper that the test idles.
		final Handler handler = new Handler(Looper.getMainLooper());
		IEditBaseContent parent = (IEditBaseContent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IEditBaseContent.class},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Other calls, including addViewToContentList, answer null.
						if (method.getName().equals("getUiHandler"))
							return handler;
						if (method.getName().equals("addViewToContentList"))
							contentList.add(args[0]);
						return null;
					}
				});

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XOneWebView view = (XOneWebView) XoneViewFactory.getViewInstance(activity, obj, "PAGINA");
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
		view.createView(activity, xoneApp.get(), parent, obj, new XoneDataLayout(new XonePropData("PAGINA", "Pagina", 0, 0), false, false, false),
				false, false, false, false, null, 320, 480, 320, 480, 0, null, 0, 0);
		// A single idle runs whatever the view posted while being created, such as the initial
		// load.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void urlPropertyLoadedAndLinksFollowedInside() throws Exception {
		XOneWebView view = create("", "http://127.0.0.1:8080/index.html");
		WebView web = view.getInnerWebView();
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://127.0.0.1:8080/index.html", shadow.getLastLoadedUrl());
		// The shown URL case expects JavaScript on in the inner view's settings.
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// The view registers itself once, as itself, in the form's content list.
		assertEquals(1, contentList.size());
		assertTrue(contentList.get(0) == view);

		// Returning true means the view took over the link, and the shadow shows that it then
		// loaded the URL in the same WebView.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/next.html"));
		assertEquals("http://127.0.0.1:8080/next.html", shadow.getLastLoadedUrl());

		// The script's Load with HTML
		view.load("<p>Hola</p>");
		assertEquals("<p>Hola</p>", shadow.getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void htmlPropertyAndHandledExtensions() throws Exception {
		// Links are not handled inside here and only .pdf is listed, so the two links below take
		// different paths.
		XOneWebView view = create("handle-links=\"false\" handle-links-ext=\".pdf\"", "<h1>Parte</h1>");
		WebView web = view.getInnerWebView();
		ShadowWebView shadow = shadowOf(web);
		// A non-URL value is loaded as data, in UTF-8.
		assertEquals("<h1>Parte</h1>", shadow.getLastLoadDataWithBaseURL().data);
		assertEquals("UTF-8", shadow.getLastLoadDataWithBaseURL().encoding);

		// A PDF link is for another app (with no edit view open it goes nowhere); others load inside
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/a.pdf"));
		// Still null because the view started from data, never a URL, and the PDF link was not
		// loaded inside.
		assertEquals(null, shadow.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8080/b.html"));
		assertEquals("http://127.0.0.1:8080/b.html", shadow.getLastLoadedUrl());
	}

	@Test
	public void errorImageOfAViewZeroWideWithNoHeight() throws Exception {
		TestApp.screenDefaults();
		// A width of 0 with a height of -1 must leave the view with no minimum height even though
		// an error image is named.
		XOneWebView view = create("image-error=\"error.png\" width=\"0\" height=\"-1\"", "<h1>Parte</h1>");
		assertEquals("<h1>Parte</h1>", shadowOf(view.getInnerWebView()).getLastLoadDataWithBaseURL().data);
		assertEquals(0, view.getMinimumHeight());
	}
}
