package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import xone.runtime.core.TestApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * A VD property with viewmode="camerapreview", as XoneViewFactory makes it, asking for the Scandit
 * camera. The edit form is stood in for by a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class XOneCameraViewTest {

	@Test
	public void emptyScanditLicenseRefused() throws Exception {
		// The scandit-license attribute is present but empty.
		XoneApplication app = TestApp.load("<coll name=\"Scan\" sql=\"SELECT * FROM gen_Scan\" idfieldname=\"ID\">"
				+ "<prop name=\"CAM\" type=\"VD\" viewmode=\"camerapreview\" camera-api=\"scandit\" scandit-license=\"\"/></coll>",
				"CREATE TABLE gen_Scan (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID VARCHAR(255), CAM TEXT)");
		XoneDataObject obj = app.GetCollection("Scan").CreateObject();
		IEditBaseContent parent = (IEditBaseContent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IEditBaseContent.class},
				new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						return null;
					}
				});
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View view = XoneViewFactory.getViewInstance(activity, obj, "CAM");
		assertTrue(view instanceof XOneCameraView);
		XOneCameraView camera = (XOneCameraView) view;
		camera.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
		// The child count is kept, so the test can show that a refused creation adds no children.
		int nChildren = camera.getChildCount();
		try {
			((IXoneView) view).createView(activity, xoneApp.get(), parent, obj, new XoneDataLayout(new XonePropData("CAM", "Cam", 0, 0), false, false, false),
					false, false, false, false, null, 320, 480, 320, 480, 1, null, 0, 0);
			fail("An empty Scandit license was accepted");
		} catch (IllegalArgumentException e) {
			// The message must match exactly.
			assertEquals("Scandit license key cannot be empty", e.getMessage());
		}
		assertEquals(nChildren, camera.getChildCount());
		// After the refusal the view must not count as created.
		assertFalse(camera.isCreated());
	}
}
