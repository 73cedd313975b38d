/*
 * Creates Android views for data-object properties, either from a fixed mapping of property
 * attributes to view classes or by reflection from a class name, possibly loaded from another
 * installed package. The property overload of getViewInstance reads the type, classid, mask and
 * viewmode attributes. A classid sends it to getViewInstance(ctx, package, class), which uses
 * loadPackageViewPlugin when the package is non-empty and the app's own class path otherwise.
 * Factory classes are stored in a static map keyed "package:class" and reused, with init repeated
 * only while isInitialized is false. Aliases given without a package are resolved by scanning the
 * "xone_views" metadata of installed applications.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.xone.controls.XOneRoundedSlider;
import com.android.xone.controls.XOneSlider;
import com.pelvera.android.framework.views.gridpageview.XoneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.events.EventsManager;
import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewFactory;
import com.pelvera.maps.XoneMapsViewEmbed;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import xone.utils.BundleUtils;
import xone.utils.StringUtils;

public class XoneViewFactory {

	/**
	 * Factory cache keyed "package:class", shared by loadPackageViewPlugin and getNewInstance;
	 * entries are added here but never removed.
	 */
	private static final HashMap<String, IXoneViewFactory> mapLoadedFactories = new HashMap<>();
	/**
	 * Calendar view constructor, looked up on the first "calendarview" request and reused
	 * afterwards.
	 */
	private static Constructor<?> consCalendar;

	@NonNull
	public static <T extends View> T getViewInstance(@NonNull Context ctx, @Nullable String sPackage, @NonNull String classId) throws Exception {
		// Three fixed aliases, matched case-insensitively, are rewritten to a package and class
		// and handled again; e.g. "xonecharts" becomes XOneChartFactoryV3 in
		// com.pelvera.android.xonecharts, and the recursive call takes the non-empty-package
		// branch.
		if (classId.compareToIgnoreCase("XOneCharts") == 0) {
			classId = "com.pelvera.android.chartfactory.XOneChartFactoryV3";
			sPackage = "com.pelvera.android.xonecharts";
			return getViewInstance(ctx, sPackage, classId);
		}

		if (classId.compareToIgnoreCase("MobbSignView") == 0) {
			classId = "com.pelvera.mobbsign.XOneMobbSignViewFactory";
			sPackage = "com.pelvera.mobbsign";
			return getViewInstance(ctx, sPackage, classId);
		}

		if (classId.compareToIgnoreCase("PtvView") == 0) {
			classId = "com.pelvera.android.ptvplugin.PtvViewFactory";
			sPackage = "com.pelvera.android.ptvplugin";
			return getViewInstance(ctx, sPackage, classId);
		}

		// With a package the class comes from that package; without one it is resolved through the
		// current class path below.
		if (!TextUtils.isEmpty(sPackage))
			return loadPackageViewPlugin(ctx, sPackage, classId);

		Class<?> clIxView = WrapReflection.SafeGetClass(classId);
		if (clIxView == null) {
			throw new NullPointerException("Cannot obtain class " + classId);
		}
		// IXoneView implementers are built through a (Context) constructor; any other class needs
		// a no-argument constructor and is cast to View, so a class that is not a View fails with
		// ClassCastException.
		if (IXoneView.class.isAssignableFrom(clIxView)) {
			Constructor<?> consIXoneView = WrapReflection.SafeGetConstructor(clIxView, Context.class);
			View vRet = (View) WrapReflection.SafeNewInstance(consIXoneView, ctx);
			if (vRet == null) {
				throw new NullPointerException("Cannot obtain IXoneView instance of class " + classId);
			}
			return (T) vRet;
		} else {
			Constructor<?> consView = WrapReflection.SafeGetConstructor(clIxView);
			View vRet = (View) WrapReflection.SafeNewInstance(consView);
			if (vRet == null) {
				throw new NullPointerException("Cannot obtain view instance of class " + classId);
			}
			return (T) vRet;
		}
	}

	@NonNull
	public static <T extends View> T loadPackageViewPlugin(Context ctx, String sPackage, String sClass)
			throws Exception {

		String sKey = sPackage + ":" + sClass;
		IXoneViewFactory ixViewFactory = mapLoadedFactories.get(sKey);

		// A cached factory skips the package lookup, the signature check and the class loading.
		if (ixViewFactory != null) {

			if (!ixViewFactory.isInitialized())
				ixViewFactory.init(ctx);

			return ixViewFactory.getNewView(ctx);

		} else {

			try {

				PackageManager pm = ctx.getPackageManager();
				// GET_SIGNATURES fills info.signatures for the check on the next line, which runs
				// before any class from the package is loaded.
				PackageInfo info = pm.getPackageInfo(sPackage, PackageManager.GET_SIGNATURES);
				XOnePluginLoader.doApkSecuritySignatureCheck(info.signatures, xoneApp.get().getTrustedSigningCertificates());

				String APK_PATH = info.applicationInfo.sourceDir;
				// The native library path is the package's data directory plus "/lib". The parent
				// loader is ctx's, so interfaces such as IXoneView resolve to the same class
				// objects and the isAssignableFrom tests below work.
				String DEX_PATH = info.applicationInfo.dataDir + "/lib";

				PathClassLoader pathClassLoader = 
					new PathClassLoader(APK_PATH, DEX_PATH, ctx.getClassLoader());
			
				Class<?> toLoad = pathClassLoader.loadClass(sClass);
				Class<IXoneView> ixViewClass = IXoneView.class;

				// IXoneView plugins are not cached, so every such call builds a new
				// PathClassLoader and loads the class again.
				if (ixViewClass.isAssignableFrom(toLoad)) {

					IXoneView view = toLoad.asSubclass(ixViewClass).getConstructor(Context.class).newInstance(ctx);
					return (T) view;

				} else if (IXoneViewFactory.class.isAssignableFrom(toLoad)) {

					sKey = sPackage + ":" + sClass;

					ixViewFactory = mapLoadedFactories.get(sKey);

					// Here the factory is stored before init runs; if init throws, the
					// uninitialized factory stays cached and a later call retries init through
					// isInitialized.
					if (ixViewFactory == null) {

						ixViewFactory = (IXoneViewFactory) toLoad.getConstructor().newInstance();
						mapLoadedFactories.put(sKey, ixViewFactory);
						ixViewFactory.init(ctx);

						return ixViewFactory.getNewView(ctx);

					} else {

						if (!ixViewFactory.isInitialized())
							ixViewFactory.init(ctx);

						return ixViewFactory.getNewView(ctx);

					}

				} else {

					Utils.DebugLog("XoneAndroidFramework", "Class " + sClass + " in package " + sPackage
							+ " doesn't implement IXoneView interface.");
					// The class needs a public no-argument constructor, and the result is cast to
					// View.
					Constructor<?> cInitView = toLoad.getConstructor();
					View vRet = null;

					if (cInitView != null) {
						vRet = (View) cInitView.newInstance();
					} else {
						throw new NullPointerException("Cannot obtain constructor for class " + sClass);
					}

					return (T) vRet;
				}

			} catch (PackageManager.NameNotFoundException nnfe) {
				// Only a missing package falls back to the main application's class path, and
				// sPackage is still used in the cache key there; any other exception propagates.
				Utils.DebugLog(
						"XoneAndroidFramework",
						"Module " + sPackage
								+ " is not installed. Searching now on main application package.");
				return getNewInstance(ctx, sPackage, sClass);
			}
		}

	}

	@NonNull
	public static <T extends View> T getNewInstance(Context ctx, String sPackage, String sClass) throws Exception {

		// Same three-way split as above, but a factory is initialized before it is cached, so a
		// failing init leaves nothing in the map.
		Class<?> clClass = WrapReflection.SafeGetClass(sClass);

		if (clClass == null)
			throw new NullPointerException("Cannot obtain class " + sClass);

		if (IXoneView.class.isAssignableFrom(clClass)) {
			Constructor<?> consPack = WrapReflection.SafeGetConstructor(clClass, Context.class);
			View vRet = (View) WrapReflection.SafeNewInstance(consPack, ctx);
			if (vRet == null) {
				throw new NullPointerException("Cannot obtain IXoneView instance of class " + sClass);
			}
			return (T) vRet;
		} else if (IXoneViewFactory.class.isAssignableFrom(clClass)) {
			String sKey = sPackage + ":" + sClass;
			IXoneViewFactory ixViewFactory = mapLoadedFactories.get(sKey);
			if (ixViewFactory == null) {
				Constructor<?> consFact = WrapReflection.SafeGetConstructor(clClass);
				ixViewFactory = (IXoneViewFactory) WrapReflection.SafeNewInstance(consFact);
				if (ixViewFactory == null) {
					throw new NullPointerException("Cannot obtain new instance of view factory for class "
							+ sClass);
				}
				ixViewFactory.init(ctx);
				mapLoadedFactories.put(sKey, ixViewFactory);
			}
			return ixViewFactory.getNewView(ctx);
		} else {
			Constructor<?> consView = WrapReflection.SafeGetConstructor(clClass);
			View vRet = (View) WrapReflection.SafeNewInstance(consView);
			if (vRet == null) {
				throw new NullPointerException("Cannot obtain view instance of class " + sClass);
			}
			return (T) vRet;
		}

	}

	/**
	 * Events are registered for the property first; a classid then overrides every type-based
	 * choice, and otherwise the type string and its attributes pick the view.
	 */
	@NonNull
	static public View getViewInstance(Context ctx, IXoneObject dataObject, String sProperty) throws Exception {

		String sType;
		String sLinkedTo;
		String sLinkedField;
		String sViewMode = "";
		String sPackage = null;
		String sClassId;
		boolean bTimeType = false;

		EventsManager.addEvents(xoneApp.get(), dataObject, dataObject.getOwnerCollection(), "prop", sProperty);

		sType = dataObject.FieldPropertyValue(sProperty, "type");
		sLinkedTo = dataObject.FieldPropertyValue(sProperty, "linkedto");
		sLinkedField = dataObject.FieldPropertyValue(sProperty, "linkedfield");

		// A time mask is only recognised on "T" types and only in the exact form "Hh#:#Mm"; the
		// flag is used further down, where it yields XOneDateTime instead of an edit text.
		if (sType.startsWith("T")) {
			sViewMode = dataObject.FieldPropertyValue(sProperty, "mask");
			if (StringUtils.StringsAreEqual("Hh#:#Mm", sViewMode))
				bTimeType = true;
		}

		sClassId = dataObject.FieldPropertyValue(sProperty, "classid");

		if (!StringUtils.IsEmptyString(sClassId)) {

			// Only the first two colon parts are used, so "a:b:c" gives package "a" and class "b".
			if (sClassId.contains(":")) {

				String[] sTemp = sClassId.split(":");
				sPackage = sTemp[0];
				sClassId = sTemp[1];

			} else {

				// When the alias is not found, sPackage stays null and the classid is taken as a
				// class name or one of the fixed aliases.
				PluginInfo xCustomView = findCustomViewByAlias(xoneApp.get(), sClassId);
				if (xCustomView != null) {
					sPackage = xCustomView.getPackageName();
					sClassId = xCustomView.getClassId();
				}
			}

			return getViewInstance(ctx, sPackage, sClassId);
		}

		// An empty type becomes "T", which leads to XOneEditText unless viewmode asks for a
		// slider.
		if (StringUtils.IsEmptyString(sType)) {
			Utils.DebugLog("XoneAndroidFramework", "Warning, property " + sProperty + " of data object "
					+ dataObject.toString() + " does not define a type. Defaulting to type=\"T\"");
			sType = "T";
		}

		// Container types are chosen by viewmode, and an unmatched or empty viewmode gives
		// XOneContentNormalView; both "expanview" and "expandview" are accepted.
		if (sType.equals("Z")) {

			sViewMode = dataObject.FieldPropertyValue(sProperty, "viewmode");

			if (StringUtils.StringsAreEqual("picturemap", sViewMode))
				return new XOnePictureMap(ctx);

			if (StringUtils.StringsAreEqual("calendarview", sViewMode)) {
				// The calendar class is looked up by name. A missing class or constructor throws
				// PluginNotInstalledException before consCalendar is set, so the next request
				// tries again.
				if (consCalendar == null) {
					Class<?> calCalViewClass = WrapReflection.SafeGetClass("com.pelvera.android.calendarcontent.XoneContentCalendar");
					if (calCalViewClass == null)
						throw new PluginNotInstalledException("Calendar content view is not present on this framework build");
					consCalendar = WrapReflection.SafeGetConstructor(calCalViewClass, Context.class);
					if (consCalendar == null)
						throw new PluginNotInstalledException("Cannot get appropiate constructor for calendar content view");
				}
				return (View) consCalendar.newInstance(ctx);
			}
			if (StringUtils.StringsAreEqual("slideview", sViewMode))
				return new XOneContentSlider(ctx);

			if (StringUtils.StringsAreEqual("expanview", sViewMode)
					|| StringUtils.StringsAreEqual("expandview", sViewMode))
				return new XOneContentExpandable(ctx);

			if (StringUtils.StringsAreEqual("gridview", sViewMode)) {

				if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProperty, "paging-enabled"), false))
					return new XoneContentPager(ctx);
				else
					return new XOneGridView(ctx);

			}

			if (StringUtils.StringsAreEqual("mapview", sViewMode)) {

				if (StringUtils.ParseBoolValue(
						dataObject.FieldPropertyValue(sProperty, "mapview-embedded"), false))
					return new XoneMapsViewEmbed(ctx);
				else
					return new XOneMapsViewButton(ctx);

			}

			if (StringUtils.StringsAreEqual("openstreetmap", sViewMode))
				return new XOneOpenStreetMapView(ctx);

			if (StringUtils.StringsAreEqual("recyclerview", sViewMode))
				return new XOneContentRecyclerView(ctx);

			return new XOneContentNormalView(ctx);
		}

		if (sType.equals("IMG")) {

			// readonly defaults to true, so only an explicit false turns an image property into
			// XOneSignView.
			if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProperty, "readonly"), true)) {

				if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProperty, "zoom"), false))
					return new XOneImageViewZoom(ctx);

				return new XOneImageView(ctx);
			}

			return new XOneSignView(ctx);
		}

		// A property with both linkedto and linkedfield set gets a linked view before any of the
		// type checks below, so a linked "T" property never becomes an edit text.
		if (!StringUtils.IsEmptyString(sLinkedTo) && !StringUtils.IsEmptyString(sLinkedField)) {

			if (StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProperty, "showinline"), false)) {
				String sSpinnerMode = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProperty, "viewmode"));

				return (TextUtils.equals(sSpinnerMode, "spinner") ? new XOneSpinner(ctx) : new XOneEditInline(
						ctx));
			} else
				return new XOneMapColl(ctx);
		}

		if (sType.equals("AT"))
			return new XOneAttachment(ctx);

		if (sType.equals("WEB"))
			return new XOneWebView(ctx);

		// Any type beginning with "B" becomes a button.
		if (sType.startsWith("B"))
			return new XOneButton(ctx);

		if (sType.equals("TL"))
			return new XOneLabelOnly(ctx);

		if (sType.equals("VD")) {

			sViewMode = dataObject.FieldPropertyValue(sProperty, "viewmode");
			if (!TextUtils.isEmpty(sViewMode) && sViewMode.compareToIgnoreCase("camerapreview") == 0)
				return new XOneCameraView(ctx);
			else
				return new XOneVideo(ctx);

		}

		// Exact types are tested before the prefix checks below: "NC" before "N", "DR" before "D",
		// and "TL" earlier before "T". Moving a prefix check above them would change the result.
		if (sType.equals("NC"))
			return new XOneCheckBox(ctx);

		if (sType.equals("PH"))
			return new XOnePhotoView(ctx);

		if (sType.equals("DR"))
			return new XOneDrawing(ctx);

		if (sType.startsWith("D") || bTimeType)
			return new XOneDateTime(ctx);

		// Text-like prefixes (T, X, N) become an edit text unless viewmode is "slider" or
		// "rounded-slider", compared case-insensitively.
		if (sType.startsWith("T") || sType.startsWith("X") || sType.startsWith("N")) {
			sViewMode = dataObject.FieldPropertyValue(sProperty, "viewmode");
			if (!TextUtils.isEmpty(sViewMode) && sViewMode.compareToIgnoreCase("slider") == 0)
				return new XOneSlider(ctx);
			else if (!TextUtils.isEmpty(sViewMode) && sViewMode.compareToIgnoreCase("rounded-slider") == 0)
				return new XOneRoundedSlider(ctx);
			else
				return new XOneEditText(ctx);

		}

		// Any other type, e.g. "Q", is rejected.
		throw new UnsupportedOperationException("Property type " + sType + " not implemented");
	}

	/**
	 * Each call rescans all installed applications; the alias match is exact and case-sensitive.
	 * An empty alias throws NullPointerException, and the duplicate-alias SecurityException from
	 * the scan propagates.
	 */
	public static @Nullable PluginInfo findCustomViewByAlias(@NonNull Context xContext,
			@NonNull String sAlias) {

		xContext = xContext.getApplicationContext();

		if (TextUtils.isEmpty(sAlias))
			throw new NullPointerException("findPluginByAlias(): sAlias == null");

		@NonNull
		ArrayList<PluginInfo> arrPlugins = findAllCustomViews(xContext);

		for (PluginInfo xRet : arrPlugins)
			if (xRet.getAlias().compareTo(sAlias) == 0)
				return xRet;

		return null;
	}

	/**
	 * Each application with a "xone_views" metadata string adds one entry per alias:class pair;
	 * e.g. "sign:com.x.SignView,chart:com.x.Chart" adds two entries carrying that application's
	 * package name.
	 */
	private static @NonNull ArrayList<PluginInfo> findAllCustomViews(@NonNull Context xContext) {
		xContext = xContext.getApplicationContext();

		@NonNull
		ArrayList<PluginInfo> xRet = new ArrayList<>();

		PackageManager sPackageManager = xContext.getPackageManager();
		@NonNull
		List<ApplicationInfo> arrAppInfo = sPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo xInfoApp : arrAppInfo) {
			if (xInfoApp == null)
				continue;

			@Nullable
			Bundle xBundleMetadata = xInfoApp.metaData;
			if (xBundleMetadata == null)
				continue;

			// Metadata entry holds a comma separated list of "alias:class" pairs
			String sViews = BundleUtils.SafeGetString(xBundleMetadata, "xone_views", "");
			if (TextUtils.isEmpty(sViews))
				continue;

			String[] arrAliasesClasses = sViews.split(",");

			for (String sSingleAliasClass : arrAliasesClasses) {
				String[] arrAliasClass = sSingleAliasClass.split(":");
				// Pairs that do not split into exactly two parts, such as "a" or "a:b:c", are
				// skipped without notice, and no whitespace is trimmed.
				if (arrAliasClass.length == 2) {
					String sAlias = arrAliasClass[0];
					String sClass = arrAliasClass[1];

					// An alias that is already taken, in the same application or another one,
					// aborts the whole scan.
					for (PluginInfo s : xRet) {
						if (s.getAlias().compareTo(sAlias) == 0) {
							throw new SecurityException(
									"Error, multiple custom views define the same alias " + sAlias);
						}
					}

					xRet.add(new PluginInfo(xInfoApp.packageName, sAlias, sClass));
				}
			}
		}
		return xRet;
	}
}
