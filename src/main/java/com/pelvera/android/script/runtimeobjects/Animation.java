/*
 * Exposes a chainable animation object to scripts, both as JavaScript properties and through the
 * name-based Invoke dispatcher. A script first picks a target view with setTarget, which stores
 * the view and its ViewPropertyAnimator. The position, rotation, alpha, scale and z setters then
 * queue matching ViewPropertyAnimator calls on the UI thread. Width, height, background colour and
 * circular reveal each build a separate Animator, kept in the animator field, and read the stored
 * duration, repeat settings and interpolation name at the moment they are built, so those settings
 * must come first. Position and size values are scaled against the app's base size and the last
 * edit view's screen size before use.
 */
package com.pelvera.android.script.runtimeobjects;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class Animation extends BaseFunction implements IRuntimeObject {
    /**
     * Built once per class by reflection. Each method carrying ScriptAllowed becomes a JavaScript
     * property in addJavascriptFunctions, so adding or removing the annotation changes what
     * scripts can call by name.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(Animation.class, ScriptAllowed.class);
    /**
     * Built once for all instances and keyed by the lowercased method name, so GetTypeInfo lookups
     * ignore case. A method added to Invoke also needs an entry here to be described to the script
     * runtime.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Interpolator name that has passed doInterpolatorCheck. getInterpolator reads it each time an
     * Animator is built. While it is null or empty, those Animators use a LinearInterpolator.
     */
    private String sInterpolation;
    /**
     * Duration in milliseconds from setDuration. The Animator-based calls apply it only when it is
     * greater than 0; otherwise they keep the Animator's own default duration.
     */
    private long nDuration;
    /**
     * Repeat count passed to the width, height and background-colour animators only. The circular
     * reveal never reads it, and it stays 0 until setRepeatCount runs.
     */
    private int nRepeatCount;
    /**
     * Repeat mode passed to the same three animators as the repeat count. It stays 0 until
     * setRepeatMode runs.
     */
    private int nRepeatMode;
    /**
     * Holds the most recent Animator built by doSetWidth, doSetHeight, doSetBackgroundColor or
     * doCircularReveal. It is written inside posted runnables, and doStop and the setDuration
     * runnable act only on whichever one is stored here.
     */
    private Animator animator;
    /**
     * Target view set by setTarget. It is only replaced, never cleared, so it stays the same
     * across later calls until setTarget runs again.
     */
    private View view;
    /**
     * Obtained from view.animate() together with view. doTargetViewSetCheck requires both fields
     * to be non-null before any setter may touch them.
     */
    private ViewPropertyAnimator viewPropertyAnimator;
    /**
     * Application context taken in the constructor. getApp casts it to IXoneAndroidApp, so the
     * application object must implement that interface.
     */
    private final Context context;
    private final IXoneApp appData;

    /**
     * Rhino calls this when a script calls the object as a function. It returns a fresh Animation
     * that shares the context and app data, so each script-created animation has its own target
     * and settings.
     */
    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new Animation(context, appData);
    }

    public Animation(@NonNull Context context, @Nullable IXoneApp appData) {
        super();

        // Only the application context is kept. getResources and getApp depend on it later, and
        // the cast in getApp needs the Application itself to implement IXoneAndroidApp.
        this.context = context.getApplicationContext();
        this.appData = appData;

        // Done per instance because each registered function captures this instance through
        // Animation.this.
        addJavascriptFunctions();
    }

    /**
     * Builds the parameter descriptions the script runtime reads through GetTypeInfo. Each block
     * creates one holder, adds its parameters in call order, and stores it under the lowercased
     * name so lookups ignore case.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        final Hashtable<String, IRuntimeTypeInfo> mapTypeInfo = new Hashtable<>();
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetTarget", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("target", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetX", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("xpos", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetY", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("ypos", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetZ", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("zpos", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetAlpha", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("alpha", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRotation", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("rotation", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRelativeRotation", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("rotation", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRelativeX", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("relativeX", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRelativeY", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("relativeY", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRelativeZ", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("relativeZ", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetScaleX", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("scaleX", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetScaleY", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("scaleY", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRelativeScaleX", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("relativeScaleX", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRelativeScaleY", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("relativeScaleY", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("GetDuration", RuntimeTypeInfoType.RTTI_FUNCTION);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetDuration", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("duration", RuntimeParameterType.RTTI_PARAM_LONG, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("Cancel", RuntimeTypeInfoType.RTTI_FUNCTION);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetStartCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("callback", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetEndCallback", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("callback", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetWidth", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("width", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetHeight", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("height", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetBackgroundColor", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("bgcolor", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetInterpolation", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("interpolation", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            // Takes three parameters in this order: the reveal centre x, the centre y, and a flag
            // choosing reveal (true) or hide (false).
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetCircularReveal", RuntimeTypeInfoType.RTTI_FUNCTION);
            ti.AddParam("dx", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            ti.AddParam("dy", RuntimeParameterType.RTTI_PARAM_FLOAT, false);
            ti.AddParam("reveal", RuntimeParameterType.RTTI_PARAM_BOOLEAN, false);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("Start", RuntimeTypeInfoType.RTTI_FUNCTION);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("Stop", RuntimeTypeInfoType.RTTI_FUNCTION);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRepeatCount", RuntimeTypeInfoType.RTTI_FUNCTION);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        {
            XoneVBSTypeInfoHolder ti = new XoneVBSTypeInfoHolder("SetRepeatMode", RuntimeTypeInfoType.RTTI_FUNCTION);
            mapTypeInfo.put(ti.getName().toLowerCase(Locale.US), ti);
        }
        return mapTypeInfo;
    }

    /**
     * Registers one Rhino function per ScriptAllowed method. Each function forwards its raw
     * arguments to RuntimeObjectTools.invokeJsMethod together with this instance and the Method.
     * The property name is the Java method name as written, so JavaScript sees setX and
     * setBgcolor, while Invoke matches names in any letter case.
     */
    private void addJavascriptFunctions() {
        // With an empty annotated list, no properties are added and the object can only be driven
        // through Invoke.
        if (lstScriptAllowedMethods.size() <= 0) {
            return;
        }

        for (final Method m : lstScriptAllowedMethods) {
            BaseFunction function = new BaseFunction() {
                @Override
                public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    return RuntimeObjectTools.invokeJsMethod(Animation.this, m, args);
                }
            };

            // putProperty defines the function on this object, so a script calls it as
            // animation.setX(...) and gets the returned Animation back for chaining.
            ScriptableObject.putProperty(this, m.getName(), function);
        }
    }

    /**
     * Dispatches by lowercased name through a chain of equality tests, so "SetX", "setx" and
     * "SETX" all reach setX; dispId is ignored. The alias setbgcolor goes to setBackgroundColor,
     * and any unmatched name throws UnsupportedOperationException naming both getName() and the
     * requested function.
     */
    @Override
    @NonNull
    public Object Invoke(String function, int dispId, Object[] args) throws Exception {
        final String sFunc = function.toLowerCase(Locale.US);

        if (sFunc.equals("settarget")) {
            return setTarget(args);
        }

        if (sFunc.equals("setx")) {
            return setX(args);
        }

        if (sFunc.equals("sety")) {
            return setY(args);
        }

        if (sFunc.equals("setz")) {
            return setZ(args);
        }

        if (sFunc.equals("setalpha")) {
            return setAlpha(args);
        }

        if (sFunc.equals("setrotation")) {
            return setRotation(args);
        }

        if (sFunc.equals("setrelativerotation")) {
            return setRelativeRotation(args);
        }

        if (sFunc.equals("setrelativex")) {
            return setRelativeX(args);
        }

        if (sFunc.equals("setrelativey")) {
            return setRelativeY(args);
        }

        if (sFunc.equals("setrelativez")) {
            return setRelativeZ(args);
        }

        if (sFunc.equals("setscalex")) {
            return setScaleX(args);
        }

        if (sFunc.equals("setscaley")) {
            return setScaleY(args);
        }

        if (sFunc.equals("setrelativescalex")) {
            return setRelativeScaleX(args);
        }

        if (sFunc.equals("setrelativescaley")) {
            return setRelativeScaleY(args);
        }

        if (sFunc.equals("getduration")) {
            // Returns the primitive long from getDuration, which is boxed into the Object result.
            return getDuration();
        }

        if (sFunc.equals("setduration")) {
            return setDuration(args);
        }

        if (sFunc.equals("cancel")) {
            return cancel();
        }

        if (sFunc.equals("setstartcallback")) {
            return setStartCallback(args);
        }

        if (sFunc.equals("setendcallback")) {
            return setEndCallback(args);
        }

        if (sFunc.equals("setwidth")) {
            return setWidth(args);
        }

        if (sFunc.equals("setheight")) {
            return setHeight(args);
        }

        // Two names lead to the same method, so scripts using either spelling behave the same.
        if (sFunc.equals("setbackgroundcolor") || sFunc.equals("setbgcolor")) {
            return setBackgroundColor(args);
        }

        if (sFunc.equals("setinterpolation")) {
            return setInterpolation(args);
        }

        if (sFunc.equals("setcircularreveal")) {
            return setCircularReveal(args);
        }

        if (sFunc.equals("start")) {
            return start(args);
        }

        if (sFunc.equals("stop")) {
            return stop(args);
        }

        if (sFunc.equals("setrepeatcount")) {
            return setRepeatCount(args);
        }

        if (sFunc.equals("setrepeatmode")) {
            return setRepeatMode(args);
        }

        // Reached only after every known name has failed to match.
        throw new UnsupportedOperationException(getName() + ": Function/method/property " + function + " not implemented.");
    }

    /**
     * Looks up the lowercased name in the static table and returns null for any name that has no
     * entry.
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String function) {
        String sFunc = function.toLowerCase(Locale.US);

        if (lstTypeInfoList.containsKey(sFunc)) {
            return lstTypeInfoList.get(sFunc);
        }

        return null;
    }

    /**
     * This object supplies no property manager, scope or default method; each of these three
     * overrides returns null.
     */
    @Override
    public Object GetPropertyManager(String function, Object[] args) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Accepts either a View object or a non-empty control name, which is resolved in the last edit
     * view through findControlInLastEditView. The stored view and its ViewPropertyAnimator replace
     * any earlier target. The animator field is not touched, so an Animator built for the previous
     * target can still be stopped.
     */
    @ScriptAllowed
    @NonNull
    public Animation setTarget(Object...args) throws Exception {
        Utils.CheckNullParameters("SetTarget", args);
        Utils.CheckIncorrectParamCount("SetTarget", args, 1);
        // With no level given, the check uses HONEYCOMB_MR1, the minimum level for the whole
        // class.
        doApiLevelCheck("SetTarget");

        final Object arg = args[0];

        if (arg instanceof View) {
            this.view = (View) arg;
        } else if (arg instanceof CharSequence) {
            String sControlName = arg.toString();

            if (TextUtils.isEmpty(sControlName)) {
                throw new IllegalArgumentException("SetTarget" + "(): Empty property name attribute");
            }

            // A name that matches no control gives null here, which the next check turns into an
            // IllegalArgumentException that quotes the name.
            this.view = findControlInLastEditView(sControlName);

            if (this.view == null) {
                throw new IllegalArgumentException("SetTarget(): Cannot find control " + sControlName + " in the last visible window");
            }
        } else {
            if (arg == null) {
                throw new IllegalArgumentException("SetTarget" + "(): Empty control parameter");
            } else {
                throw new IllegalArgumentException("SetTarget" + "(): Parameter must be an instance of a control or a string containing the name of a property in the current collection");
            }
        }

        // Called on the caller's thread, unlike the property setters, which post their work. The
        // returned ViewPropertyAnimator belongs to this view, so every later setter works on it.
        this.viewPropertyAnimator = view.animate();
        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setX(Object...args) {
        // Every setter follows the same order: null check, exact argument count, API level, then
        // the target check. A call made before setTarget therefore fails with
        // IllegalStateException after its arguments are validated.
        Utils.CheckNullParameters("SetX", args);
        Utils.CheckIncorrectParamCount("SetX", args, 1);
        doApiLevelCheck("SetX");
        doTargetViewSetCheck("SetX");

        // The argument is converted to an int before scaling, so a fractional value is truncated;
        // 10.9 becomes "10", which is then scaled through getDimensionFromString.
        final int nScaled = getScaledWidth(args[0]);

        // The animator call is queued for the UI thread and setX returns this at once, so chained
        // calls come back before the change is applied.
        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPropertyAnimator.x(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setY(Object...args) {
        Utils.CheckNullParameters("SetY", args);
        Utils.CheckIncorrectParamCount("SetY", args, 1);
        doApiLevelCheck("SetY");
        doTargetViewSetCheck("SetY");

        // Uses the height-based scaling (base height and maximum screen height), unlike setX,
        // which uses width-based scaling.
        final int nScaled = getScaledHeight(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPropertyAnimator.y(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    public Animation setZ(Object...args) {
        Utils.CheckNullParameters("SetZ", args);
        Utils.CheckIncorrectParamCount("SetZ", args, 1);
        // Needs LOLLIPOP because ViewPropertyAnimator.z and zBy exist only from that level;
        // elsewhere this throws UnsupportedOperationException.
        doApiLevelCheck("SetZ", Build.VERSION_CODES.LOLLIPOP);
        doTargetViewSetCheck("SetZ");

        // Z is passed as a raw float with no screen scaling, unlike x and y.
        final float nScaleZ = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPropertyAnimator.z(nScaleZ);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setAlpha(Object...args) {
        Utils.CheckNullParameters("SetAlpha", args);
        Utils.CheckIncorrectParamCount("SetAlpha", args, 1);
        doApiLevelCheck("SetAlpha");
        doTargetViewSetCheck("SetAlpha");

        // Alpha is passed straight to the animator with no clamping in this method.
        final float nAlpha = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPropertyAnimator.alpha(nAlpha);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRotation(Object...args) {
        Utils.CheckNullParameters("SetRotation", args);
        Utils.CheckIncorrectParamCount("SetRotation", args, 1);
        doApiLevelCheck("SetRotation");
        doTargetViewSetCheck("SetRotation");

        final float nRotation = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // rotation sets an absolute angle in degrees; the relative variant below adds to
                // the current angle instead.
                viewPropertyAnimator.rotation(nRotation);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRelativeRotation(Object...args) {
        Utils.CheckNullParameters("SetRelativeRotation", args);
        Utils.CheckIncorrectParamCount("SetRelativeRotation", args, 1);
        doApiLevelCheck("SetRelativeRotation");
        doTargetViewSetCheck("SetRelativeRotation");

        final float nRotation = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // rotationBy adds to the current angle: a view at 30 degrees given 45 animates to
                // 75.
                viewPropertyAnimator.rotationBy(nRotation);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRelativeX(Object...args) {
        Utils.CheckNullParameters("SetRelativeX", args);
        Utils.CheckIncorrectParamCount("SetRelativeX", args, 1);
        doApiLevelCheck("SetRelativeX");
        doTargetViewSetCheck("SetRelativeX");

        // The offset is scaled the same way as the absolute x position, so relative and absolute
        // moves use the same units.
        final int nScaled = getScaledWidth(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // xBy adds the scaled offset to the current x position rather than replacing it.
                viewPropertyAnimator.xBy(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRelativeY(Object...args) {
        Utils.CheckNullParameters("SetRelativeY", args);
        Utils.CheckIncorrectParamCount("SetRelativeY", args, 1);
        doApiLevelCheck("SetRelativeY");
        doTargetViewSetCheck("SetRelativeY");

        final int nScaled = getScaledHeight(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // yBy adds the scaled offset to the current y position.
                viewPropertyAnimator.yBy(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    public Animation setRelativeZ(Object...args) {
        Utils.CheckNullParameters("SetRelativeZ", args);
        Utils.CheckIncorrectParamCount("SetRelativeZ", args, 1);
        doApiLevelCheck("SetRelativeZ", Build.VERSION_CODES.LOLLIPOP);
        doTargetViewSetCheck("SetRelativeZ");

        final float nRelativeZ = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // zBy adds the unscaled offset to the current z value.
                viewPropertyAnimator.zBy(nRelativeZ);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setScaleX(Object...args) {
        Utils.CheckNullParameters("SetScaleX", args);
        Utils.CheckIncorrectParamCount("SetScaleX", args, 1);
        doApiLevelCheck("SetScaleX");
        doTargetViewSetCheck("SetScaleX");

        // Scale factors are plain multipliers where 1 means the original size, so they are never
        // screen-scaled.
        final float nScaled = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scale value is applied as a plain float factor, with no screen scaling.
                viewPropertyAnimator.scaleX(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setScaleY(Object...args) {
        Utils.CheckNullParameters("SetScaleY", args);
        Utils.CheckIncorrectParamCount("SetScaleY", args, 1);
        doApiLevelCheck("SetScaleY");
        doTargetViewSetCheck("SetScaleY");

        final float nScaled = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPropertyAnimator.scaleY(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRelativeScaleX(Object...args) {
        Utils.CheckNullParameters("SetRelativeScaleX", args);
        Utils.CheckIncorrectParamCount("SetRelativeScaleX", args, 1);
        doApiLevelCheck("SetRelativeScaleX");
        doTargetViewSetCheck("SetRelativeScaleX");

        final float nScaled = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // scaleXBy adds to the current factor: a view at scale 1.0 given 0.5 animates to
                // 1.5.
                viewPropertyAnimator.scaleXBy(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRelativeScaleY(Object...args) {
        Utils.CheckNullParameters("SetRelativeScaleY", args);
        Utils.CheckIncorrectParamCount("SetRelativeScaleY", args, 1);
        doApiLevelCheck("SetRelativeScaleY");
        doTargetViewSetCheck("SetRelativeScaleY");

        final float nScaled = NumberUtils.SafeToFloat(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // scaleYBy adds to the current vertical factor in the same way.
                viewPropertyAnimator.scaleYBy(nScaled);
            }
        });

        return this;
    }

    /**
     * Reads the duration directly from the ViewPropertyAnimator on the calling thread. setDuration
     * applies its value inside a posted runnable, so the value read here may not yet include it.
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public long getDuration() {
        doApiLevelCheck("GetDuration", Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        doTargetViewSetCheck("GetDuration");

        return viewPropertyAnimator.getDuration();
    }

    @ScriptAllowed
    @NonNull
    public Animation setDuration(Object...args) {
        Utils.CheckNullParameters("SetDuration", args);
        Utils.CheckIncorrectParamCount("SetDuration", args, 1);
        doApiLevelCheck("SetDuration");
        doTargetViewSetCheck("SetDuration");

        // Stored on the calling thread so that Animator-based calls made afterwards pick it up,
        // even though the ViewPropertyAnimator itself is updated later on the UI thread.
        this.nDuration = NumberUtils.SafeToLong(args[0]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPropertyAnimator.setDuration(nDuration);

                //In case the call is after start. Note an Animator instance exists in this case
                if (animator == null) {
                    return;
                }

                // isStarted exists only from ICE_CREAM_SANDWICH, so older levels test isRunning
                // instead. In both branches, an Animator that has already begun keeps its old
                // duration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (!animator.isStarted()) {
                        animator.setDuration(nDuration);
                    }
                } else {
                    if (!animator.isRunning()) {
                        animator.setDuration(nDuration);
                    }
                }
            }
        });

        return this;
    }

    /**
     * Cancels only the ViewPropertyAnimator. An Animator held in the animator field keeps running;
     * doStop is the path that also ends or cancels that one.
     */
    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @NonNull
    public Animation cancel() {
        doApiLevelCheck("Cancel", Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        doTargetViewSetCheck("Cancel");

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPropertyAnimator.cancel();
            }
        });

        return this;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @NonNull
    public Animation setStartCallback(Object...args) {
        Utils.CheckNullParameters("SetStartCallback", args);
        Utils.CheckIncorrectParamCount("SetStartCallback", args, 1);
        doApiLevelCheck("SetStartCallback", Build.VERSION_CODES.JELLY_BEAN);
        doTargetViewSetCheck("SetStartCallback");

        // The cast throws ClassCastException when the argument is not a script function.
        final Function jsCallback = (Function) args[0];

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // withStartAction needs JELLY_BEAN and sets an action for the next
                // ViewPropertyAnimator animation. A later call to setStartCallback replaces it,
                // and the action does not apply to Animators built by the width, height, colour or
                // reveal calls.
                viewPropertyAnimator.withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XOneJavascript.run(jsCallback);
                        } catch (Exception e) {
                            // A failing script callback is reported through the last edit view's
                            // handleError. When there is no such view, the stack trace is printed
                            // and the animation carries on.
                            final IXoneActivity oXoneActivity = (IXoneActivity) getApp().getLastEditView();

                            if (oXoneActivity != null) {
                                oXoneActivity.handleError(e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        return this;
    }

    @ScriptAllowed
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @NonNull
    public Animation setEndCallback(Object...args) {
        Utils.CheckNullParameters("SetEndCallback", args);
        Utils.CheckIncorrectParamCount("SetEndCallback", args, 1);
        doApiLevelCheck("SetEndCallback", Build.VERSION_CODES.JELLY_BEAN);
        doTargetViewSetCheck("SetEndCallback");

        final Function jsCallback = (Function) args[0];

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // withEndAction runs the callback when the next ViewPropertyAnimator animation
                // ends normally; a later call replaces it. Animators held in the animator field
                // never trigger it.
                viewPropertyAnimator.withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            XOneJavascript.run(jsCallback);
                        } catch (Exception e) {
                            final IXoneActivity oXoneActivity = (IXoneActivity) getApp().getLastEditView();

                            if (oXoneActivity != null) {
                                oXoneActivity.handleError(e);
                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setWidth(Object...args) {
        Utils.CheckNullParameters("SetWidth", args);
        Utils.CheckIncorrectParamCount("SetWidth", args, 1);

        // The value stays a string so unit suffixes survive to getDimensionFromString, for example
        // "50%", "20dp" or "120p". A null argument becomes null here and hits the empty check
        // below.
        final String sValue = StringUtils.SafeToString(args[0], null);

        if (TextUtils.isEmpty(sValue)) {
            throw new IllegalArgumentException("SetWidth" + "(): Empty width value");
        }

        // These checks run after the empty-value test, so an empty width is reported even when no
        // target is set.
        doApiLevelCheck("SetWidth");
        doTargetViewSetCheck("SetWidth");

        // The pixel width is computed on the calling thread, so a malformed value throws
        // NumberFormatException here, before anything is queued.
        final float nScaled = getWidth(sValue);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call builds a new ValueAnimator and replaces the stored one; an earlier
                // width animation is not stopped first.
                doSetWidth(nScaled);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setHeight(Object...args) {
        Utils.CheckNullParameters("SetHeight", args);
        Utils.CheckIncorrectParamCount("SetHeight", args, 1);

        final String sValue = StringUtils.SafeToString(args[0], null);

        if (TextUtils.isEmpty(sValue)) {
            throw new IllegalArgumentException("SetHeight" + "(): Empty height value");
        }

        doApiLevelCheck("SetHeight");
        doTargetViewSetCheck("SetHeight");

        // Resolved with the height-based base size and maximum screen height.
        final float nScaled = getHeight(sValue);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSetHeight(nScaled);
            }
        });

        return this;
    }

    /**
     * bgcolor is deprecated. Use setBackgroundColor instead
     */
    @ScriptAllowed
    @Deprecated
    @NonNull
    public Animation setBgcolor(Object...args) {
        // Passes the same argument array on, so it needs the same two colour strings.
        return setBackgroundColor(args);
    }

    @ScriptAllowed
    @NonNull
    public Animation setBackgroundColor(Object...args) {
        Utils.CheckNullParameters("setBackgroundColor", args);
        // Needs exactly two arguments: the starting colour and the final colour.
        Utils.CheckIncorrectParamCount("setBackgroundColor", args, 2);
        doApiLevelCheck("setBackgroundColor");
        doTargetViewSetCheck("setBackgroundColor");

        final String sFromColor = StringUtils.SafeToString(args[0], null);
        final String sToColor = StringUtils.SafeToString(args[1], null);

        if (TextUtils.isEmpty(sFromColor)) {
            throw new IllegalArgumentException("setBackgroundColor" + "(): Empty source color");
        }

        if (TextUtils.isEmpty(sToColor)) {
            throw new IllegalArgumentException("setBackgroundColor" + "(): Empty target color");
        }

        // Color.parseColor accepts strings such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot read. Both colours are parsed before
        // posting, so a bad colour fails in the script call itself.
        final int nFromColor = Color.parseColor(sFromColor);
        final int nToColor = Color.parseColor(sToColor);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doSetBackgroundColor(nFromColor, nToColor);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setInterpolation(Object...args) {
        Utils.CheckNullParameters("SetInterpolation", args);
        Utils.CheckIncorrectParamCount("SetInterpolation", args, 1);

        // Names must match one of the listed interpolator class names exactly, with the same
        // letter case. The stored name affects only Animators built later; nothing here sets an
        // interpolator on the ViewPropertyAnimator.
        this.sInterpolation = StringUtils.SafeToString(args[0], null);

        doInterpolatorCheck(this.sInterpolation);

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setCircularReveal(Object...args) {
        Utils.CheckNullParameters("SetCircularReveal", args);
        Utils.CheckIncorrectParamCount("SetCircularReveal", args, 3);
        // Circular reveal needs LOLLIPOP because ViewAnimationUtils.createCircularReveal is only
        // available from that level.
        doApiLevelCheck("SetCircularReveal", Build.VERSION_CODES.LOLLIPOP);
        doTargetViewSetCheck("SetCircularReveal");

        // The centre point is scaled like x and y positions and is measured in the view's own
        // coordinates, since createCircularReveal takes it relative to the view.
        final int nX = getScaledWidth(args[0]);
        final int nY = getScaledHeight(args[1]);
        // The flag is parsed from the third argument; true grows the circle to reveal the view,
        // and false shrinks it to hide the view.
        final boolean bReveal = StringUtils.UnsafeParseBoolValue(args[2]);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                doCircularReveal(nX, nY, bReveal);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation start(Object...args) {
        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation stop(Object...args) {
        // Needs exactly one argument, a flag saying whether the running Animator should jump to
        // its end; text that cannot be parsed counts as true.
        Utils.CheckIncorrectParamCount("Stop", args, 1);
        final boolean bCompleteAnimationBeforeCancel = StringUtils.ParseBoolValue(StringUtils.SafeToString(args[0]), true);

        postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, where the animators were created and started.
                doStop(bCompleteAnimationBeforeCancel);
            }
        });

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRepeatCount(Object...args) {
        Utils.CheckIncorrectParamCount("SetRepeatCount", args, 1);

        // Stored for the width, height and colour Animators built after this call; 1 is the
        // fallback passed to SafeToInt.
        this.nRepeatCount = NumberUtils.SafeToInt(args[0], 1);

        return this;
    }

    @ScriptAllowed
    @NonNull
    public Animation setRepeatMode(Object...args) {
        Utils.CheckIncorrectParamCount("SetRepeatMode", args, 1);

        //Expected to be ValueAnimator.RESTART or ValueAnimator.REVERSE
        this.nRepeatMode = NumberUtils.SafeToInt(args[0], 1);

        return this;
    }

    /**
     * Builds and starts a circular clip animation on the target view. The radius is the distance
     * from the centre to the farthest corner, so the circle covers the whole view. For a 200x100
     * view centred at (50, 30), the radius is hypot(max(50, 150), max(30, 70)) = hypot(150, 70),
     * about 165.5.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void doCircularReveal(int centerX, int centerY, final boolean bReveal) {
        float radius = (float) Math.hypot(Math.max(centerX, view.getWidth() - centerX), Math.max(centerY, view.getHeight() - centerY));

        if (bReveal) {
            // Reveal grows from radius 0 to the full radius, and hide shrinks from the full radius
            // to 0.
            animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, 0f, radius);
        } else {
            animator = ViewAnimationUtils.createCircularReveal(view, centerX, centerY, radius, 0f);
        }

        // Without a positive stored duration, the reveal keeps the Animator's own default length.
        if (this.nDuration > 0) {
            animator.setDuration(this.nDuration);
        }

        // Repeat count and mode are not applied here, so a reveal always runs once.
        animator.setInterpolator(getInterpolator());
        // The view is made VISIBLE when a reveal starts so the growing circle can be seen, and set
        // GONE when a hide finishes. Animator.cancel also delivers onAnimationEnd, so a hide
        // stopped through doStop still leaves the view GONE.
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (bReveal) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!bReveal) {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Starts at once; this method is only reached from the runnable posted by
        // setCircularReveal.
        animator.start();
    }

    /**
     * Stops both kinds of animation. The ViewPropertyAnimator is cancelled on ICE_CREAM_SANDWICH
     * and later. The stored Animator is then either ended, which jumps to its final value, or
     * cancelled, which freezes it where it is. For a width animation from 100 to 300 stopped
     * halfway, end leaves 300 and cancel leaves about 200.
     */
    private void doStop(boolean bComplete) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (viewPropertyAnimator != null) {
                viewPropertyAnimator.cancel();
            }
        }

        if (animator != null) {
            if (bComplete) {
                animator.end();
            } else {
                animator.cancel();
            }
        }
    }

    /**
     * This replaces the field animator, so a later Stop or SetDuration only affects the most
     * recently created Animator. The stored duration is applied here when it is greater than 0.
     */
    private void doSetWidth(float width) {
        if (view == null) {
            return;
        }

        // Animates from the view's current measured width, which is 0 if the view has not been
        // laid out, to the requested pixel width.
        animator = ValueAnimator.ofFloat(view.getWidth(), width);

        if (animator != null) {
            if (this.nDuration > 0) {
                animator.setDuration(this.nDuration);
            }

            ((ValueAnimator) animator).addUpdateListener(new UpdateWidthListener(view));
            ((ValueAnimator) animator).setRepeatCount(this.nRepeatCount);
            ((ValueAnimator) animator).setRepeatMode(this.nRepeatMode);
            ((ValueAnimator) animator).setInterpolator(getInterpolator());
            animator.start();
        }
    }

    /**
     * Height counterpart of doSetWidth. It replaces the animator field, applies a positive stored
     * duration, the repeat settings and the interpolator, and then starts from the current
     * measured height.
     */
    private void doSetHeight(float height) {
        if (view == null) {
            return;
        }

        animator = ValueAnimator.ofFloat(view.getHeight(), height);

        if (animator != null) {
            if (this.nDuration > 0) {
                animator.setDuration(this.nDuration);
            }

            ((ValueAnimator) animator).addUpdateListener(new UpdateHeightListener(view));
            ((ValueAnimator) animator).setRepeatCount(this.nRepeatCount);
            ((ValueAnimator) animator).setRepeatMode(this.nRepeatMode);
            ((ValueAnimator) animator).setInterpolator(getInterpolator());
            animator.start();
        }
    }

    /**
     * Animates the view's background colour between two ARGB ints. ObjectAnimator drives the
     * "backgroundColor" property through View.setBackgroundColor, and the new Animator replaces
     * the one stored in the animator field. This method is public and does no thread handling
     * itself; setBackgroundColor calls it from a posted runnable.
     */
    public void doSetBackgroundColor(int nFromColor, int nToColor) {
        if (view == null) {
            return;
        }

        animator = ObjectAnimator.ofInt(view, "backgroundColor", nFromColor, nToColor);

        if (animator == null) {
            return;
        }

        if (this.nDuration > 0) {
            animator.setDuration(this.nDuration);
        }

        ((ObjectAnimator) animator).setEvaluator(new ArgbEvaluator());
        ((ValueAnimator) animator).setRepeatCount(this.nRepeatCount);
        ((ValueAnimator) animator).setRepeatMode(this.nRepeatMode);
        animator.setInterpolator(getInterpolator());
        animator.start();
    }

    /**
     * Maps the stored name to a new interpolator instance each time it is called, so every
     * Animator gets its own. The match is exact and case-sensitive; an empty or unlisted name
     * falls back to linear.
     */
    @NonNull
    private TimeInterpolator getInterpolator() {
        if (TextUtils.isEmpty(this.sInterpolation)) {
            //Default to LinearInterpolator
            return new LinearInterpolator();
        }

        switch (this.sInterpolation) {
            case "AccelerateDecelerateInterpolator":
                return new AccelerateDecelerateInterpolator();
            case "AccelerateInterpolator":
                return new AccelerateInterpolator();
            case "AnticipateInterpolator":
                return new AnticipateInterpolator();
            case "AnticipateOvershootInterpolator":
                return new AnticipateOvershootInterpolator();
            case "BounceInterpolator":
                return new BounceInterpolator();
            case "CycleInterpolator":
                //Default to 2
                return new CycleInterpolator(2f);
            case "DecelerateInterpolator":
                return new DecelerateInterpolator();
            case "FastOutLinearInInterpolator":
                return new FastOutLinearInInterpolator();
            case "FastOutSlowInInterpolator":
                return new FastOutSlowInInterpolator();
            case "LinearInterpolator":
                return new LinearInterpolator();
            case "LinearOutSlowInInterpolator":
                return new LinearOutSlowInInterpolator();
            case "OvershootInterpolator":
                return new OvershootInterpolator();
            default:
                //Default to LinearInterpolator
                return new LinearInterpolator();
        }
    }

    /**
     * Validates an interpolation name against the same list that getInterpolator handles; the two
     * switches must be kept in step. An empty name or any other value throws
     * IllegalArgumentException.
     */
    private static void doInterpolatorCheck(@Nullable String sName) {
        if (TextUtils.isEmpty(sName)) {
            throw new IllegalArgumentException("Invalid interpolator argument");
        }

        switch (sName) {
            case "AccelerateDecelerateInterpolator":
            case "AccelerateInterpolator":
            case "AnticipateInterpolator":
            case "AnticipateOvershootInterpolator":
            case "BounceInterpolator":
            case "CycleInterpolator":
            case "DecelerateInterpolator":
            case "FastOutLinearInInterpolator":
            case "FastOutSlowInInterpolator":
            case "LinearInterpolator":
            case "LinearOutSlowInInterpolator":
            case "OvershootInterpolator":
                break;
            default:
                throw new IllegalArgumentException("Invalid interpolator value " + sName);
        }
    }

    /**
     * Ignores a null runnable and otherwise hands the work to Utils.runOnUiThread, because view
     * and animator calls have to run on the UI thread.
     */
    private void postOnUiThread(Runnable r) {
        if (r == null) {
            return;
        }

        Utils.runOnUiThread(r);
    }

    /**
     * The default minimum is HONEYCOMB_MR1 (API 12), the level declared for the whole class.
     */
    private void doApiLevelCheck(String sFunctionName) {
        doApiLevelCheck(sFunctionName, Build.VERSION_CODES.HONEYCOMB_MR1);
    }

    /**
     * Throws UnsupportedOperationException naming the script function and the level it needs when
     * the device runs an older API level.
     */
    private void doApiLevelCheck(String sFunctionName, int minApiLevel) {
        if (Build.VERSION.SDK_INT < minApiLevel) {
            throw new UnsupportedOperationException(sFunctionName + "(): This animation is only available on API level equal or greater than " + minApiLevel);
        }
    }

    /**
     * Both the view and its ViewPropertyAnimator must be set, which only setTarget does.
     */
    private void doTargetViewSetCheck(String sFunctionName) {
        if (view == null || viewPropertyAnimator == null) {
            throw new IllegalStateException(sFunctionName + "(): Target view not set");
        }
    }

    /**
     * Resolves a control name through the last edit view, which must also be an IRuntimeObject and
     * must not be destroyed; otherwise null is returned. The lookup is the view's own "GetControl"
     * method. A non-View result makes the cast throw, and a null result lets setTarget report the
     * missing control.
     */
    @Nullable
    private View findControlInLastEditView(String sControlName) throws Exception {
        if (TextUtils.isEmpty(sControlName)) {
            return null;
        }

        IXoneActivity oXoneActivity = (IXoneActivity) getApp().getLastEditView();

        if (!(oXoneActivity instanceof IRuntimeObject)) {
            return null;
        }

        if (oXoneActivity.isDestroyedCompat()) {
            return null;
        }

        return (View) ((IRuntimeObject) oXoneActivity).Invoke("GetControl", 0, new Object[]{sControlName});
    }

    /**
     * Turns a script number into pixels for horizontal values. The int is turned back into a plain
     * string with no unit, so it reaches the last branch of getDimensionFromString. The app's base
     * width and the last edit view's maximum screen width serve as both the fallback and the
     * primary maximum.
     */
    private int getScaledWidth(Object arg) {
        final IXoneAndroidApp data = getApp();
        final IXoneActivity activity = ((IXoneActivity) data.getLastEditView());

        return getDimensionFromString(String.valueOf(NumberUtils.SafeToInt(arg)),
                data.getBaseWidth(),
                activity.getMaxScreenWidth(),
                activity.getMaxScreenWidth()
        );
    }

    /**
     * Vertical counterpart of getScaledWidth, using the base height and the maximum screen height.
     */
    private int getScaledHeight(Object arg) {
        final IXoneAndroidApp data = getApp();
        final IXoneActivity activity = ((IXoneActivity) data.getLastEditView());

        return getDimensionFromString(String.valueOf(NumberUtils.SafeToInt(arg)),
                data.getBaseHeight(),
                activity.getMaxScreenHeight(),
                activity.getMaxScreenHeight()
        );
    }

    /**
     * Unlike getScaledWidth, this keeps the caller's string, so "dp", "p" and "%" suffixes are
     * honoured.
     */
    private int getWidth(String sWidth) {
        final IXoneAndroidApp data = getApp();
        final IXoneActivity activity = ((IXoneActivity) data.getLastEditView());

        return getDimensionFromString(sWidth,
                data.getBaseWidth(),
                activity.getMaxScreenWidth(),
                activity.getMaxScreenWidth()
        );
    }

    /**
     * Height counterpart of getWidth, using the vertical base size and screen maximum.
     */
    private int getHeight(String sHeight) {
        final IXoneAndroidApp data = getApp();
        final IXoneActivity activity = ((IXoneActivity) data.getLastEditView());

        return getDimensionFromString(sHeight,
                data.getBaseHeight(),
                activity.getMaxScreenHeight(),
                activity.getMaxScreenHeight()
        );
    }

    /**
     * Parses a dimension string with an optional unit into pixels. Only the part before the unit
     * is read, and it must be an integer, so "1.5dp" throws NumberFormatException. An empty string
     * gives 0, and a percentage with a negative maximum gives WRAP_CONTENT.
     */
    private int getDimensionFromString(String sDimension, int nBaseSize, int nFallbackMax, int nPrimaryMax) {
        int nValue;
        int nValueIndex;

        if (TextUtils.isEmpty(sDimension)) {
            return 0;
        }

        final String sText = sDimension.trim();

        // "dp" is tested before "p" because "dp" also contains "p". Here the value is made
        // relative to the base size and then turned from dp into pixels with the app resources.
        if (((nValueIndex = sText.indexOf("dp")) >= 0)) {
            nValue = Integer.valueOf(sText.substring(0, nValueIndex));
            return (int) Utils.toPixels(getResources(), Utils.getRelativeDimension(nValue, nBaseSize, nPrimaryMax));
        }

        // The "p" suffix gives a value relative to the base size with no dp conversion.
        if (((nValueIndex = sText.indexOf("p")) >= 0)) {
            nValue = Integer.valueOf(sText.substring(0, nValueIndex));
            return Utils.getRelativeDimension(nValue, nBaseSize, nPrimaryMax);
        }

        if (((nValueIndex = sText.indexOf("%")) >= 0)) {
            // A percentage of the maximum: with both maxima at 1080, "50%" gives 1080 * 50 / 100 =
            // 540. The fallback maximum is used unless it is negative; all callers here pass the
            // same value for both.
            if (nPrimaryMax >= 0) {
                if (nFallbackMax < 0) {
                    return (int) (nPrimaryMax * ((float) Integer.valueOf(sText.substring(0, nValueIndex)) / 100));
                } else {
                    return (int) (nFallbackMax * ((float) Integer.valueOf(sText.substring(0, nValueIndex)) / 100));
                }
            } else {
                return ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        // A bare number has no unit. With a positive base size it is scaled relative to that size;
        // with no base size it is made relative and then converted from dp to pixels.
        nValue = Integer.valueOf(sText);

        if (nBaseSize > 0) {
            return Utils.getRelativeDimension(nValue, nBaseSize, nPrimaryMax);
        } else {
            return (int) Utils.toPixels(getResources(), Utils.getRelativeDimension(nValue, nBaseSize, nPrimaryMax));
        }
    }

    /**
     * Update listener for height animations. It holds the view only weakly, so a running animator
     * does not keep a discarded view alive, and it skips updates once the view is collected or its
     * activity is destroyed.
     */
    private static class UpdateHeightListener implements ValueAnimator.AnimatorUpdateListener {
        private final WeakReference<View> weakReferenceView;

        private UpdateHeightListener(@NonNull View view) {
            this.weakReferenceView = new WeakReference<>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View view = getView();

            if (view == null) {
                return;
            }

            // The cast matches the ValueAnimator.ofFloat values that doSetHeight builds.
            float value = (float) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = view.getLayoutParams();

            // The value is rounded to whole pixels, so 150.6 becomes 151. setLayoutParams then
            // requests a new layout on every frame.
            params.height = Math.round(value);
            view.setLayoutParams(params);
        }

        /**
         * Returns null when the view has been collected or its context is an IXoneActivity that
         * reports it is destroyed; other contexts are not checked.
         */
        @Nullable
        private View getView() {
            View view = this.weakReferenceView.get();

            if (view == null) {
                return null;
            }

            Context context = view.getContext();

            if (context instanceof IXoneActivity) {
                if (((IXoneActivity) context).isDestroyedCompat()) {
                    return null;
                }
            }

            return view;
        }
    }

    /**
     * Width counterpart of UpdateHeightListener. It writes the rounded animated value into the
     * width of the layout params and has the same weak-reference and destroyed-activity checks.
     */
    private static class UpdateWidthListener implements ValueAnimator.AnimatorUpdateListener {
        private final WeakReference<View> weakReferenceView;

        private UpdateWidthListener(@NonNull View view) {
            this.weakReferenceView = new WeakReference<>(view);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            View view = getView();

            if (view == null) {
                return;
            }

            // Matches the float values that doSetWidth passes to ValueAnimator.ofFloat.
            float value = (float) animation.getAnimatedValue();
            ViewGroup.LayoutParams params = view.getLayoutParams();

            params.width = Math.round(value);
            view.setLayoutParams(params);
        }

        @Nullable
        private View getView() {
            View view = this.weakReferenceView.get();

            if (view == null) {
                return null;
            }

            Context context = view.getContext();

            if (context instanceof IXoneActivity) {
                if (((IXoneActivity) context).isDestroyedCompat()) {
                    return null;
                }
            }

            return view;
        }
    }

    /**
     * The name used in Invoke's error message for unknown functions.
     */
    @Override
    public String getName() {
        return "Animation";
    }

    private Context getContext() {
        return this.context;
    }

    private Resources getResources() {
        return getContext().getResources();
    }

    /**
     * Casts the stored application context, so any failure shows up here as a ClassCastException
     * the first time a scaled value or control lookup is needed.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext();
    }
}
