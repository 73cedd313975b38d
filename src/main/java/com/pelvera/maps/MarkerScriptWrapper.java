/*
 * Exposes a Google Maps marker to Rhino scripts as a function object whose properties are this
 * class's ScriptAllowed methods, each forwarded through RuntimeObjectTools to this wrapper.
 * Setters post marker changes to the UI thread and return this, so calls can be chained; getters
 * that read the live marker run on the UI thread and block until it answers. An optional script
 * callback runs with the global "self" property swapped for a given object and restored
 * afterwards. Parceling keeps only the marker options, so an unparceled wrapper has no marker,
 * callback or tag.
 */
package com.pelvera.maps;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.RuntimeObjectTools;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class MarkerScriptWrapper extends BaseFunction
    implements Parcelable
{
  @Nullable
  private final MarkerOptions markerOptions;
  @Nullable
  private final Function      jsCallback;
  /**
   * When non-null, getTag returns this before it looks at the marker's own tag.
   */
  @Nullable
  private final Object        scriptTag;
  /**
   * Non-final so setMarker can replace it; it is null after parcel construction, and then setters
   * do nothing and getId returns "".
   */
  @Nullable
  private Marker              marker;

  public MarkerScriptWrapper(@NonNull final Marker marker,
                             @Nullable final MarkerOptions markerOptions,
                             @Nullable final Object scriptTag)
  {
    this(marker, markerOptions, scriptTag, null);
  }

  public MarkerScriptWrapper(@NonNull final Marker marker,
                             @Nullable final MarkerOptions markerOptions,
                             @Nullable final Object scriptTag, @Nullable final Function jsCallback)
  {
    this.marker = marker;
    this.markerOptions = markerOptions;
    this.jsCallback = jsCallback;
    this.scriptTag = scriptTag;

    // Registers one script-callable property per annotated method on this instance, so scripts can
    // call, e.g., setVisible directly on the wrapper.
    addJavascriptFunctions();
  }

  public void invokeCallback(final IXoneObject self, @NonNull final Object... args)
  {
    internaleInvokeCallback(self, jsCallback, args);
  }

  private void internaleInvokeCallback(final IXoneObject self, @NonNull final Function function,
                                       @NonNull final Object... args)
  {
    final ScriptableObject globalScope = XOneJavascript.getGlobalScope();

    if (globalScope == null)
    {
      XOneJavascript.run(function, args);
    }
    else
    {
      // Saves the previous "self" so the finally block can restore it even if the script throws;
      // otherwise later scripts would keep seeing this callback's object.
      final Object currentSelf = ScriptableObject.getProperty(globalScope, "self");

      ScriptableObject.putProperty(globalScope, "self", self);

      try
      {
        XOneJavascript.run(this, function, args);
      }
      finally
      {
        ScriptableObject.putProperty(globalScope, "self", currentSelf);
      }
    }
  }

  public boolean hasCallback()
  {
    return jsCallback != null;
  }

  /**
   * Collected once for the class by reflection; the same list is used for every instance.
   */
  private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(MarkerScriptWrapper.class, ScriptAllowed.class);

  private void addJavascriptFunctions()
  {
    if (lstScriptAllowedMethods.size() <= 0)
      return;

    for (final Method method : lstScriptAllowedMethods)
    {
      // Each property is a closure over its Method; it ignores the script's thisObj and always
      // calls the method on this wrapper.
      ScriptableObject.putProperty(this, method.getName(), new BaseFunction()
      {
        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
        {
          return RuntimeObjectTools.invokeJsMethod(MarkerScriptWrapper.this, method, args);
        }
      });
    }
  }

  //
  // ScriptAllowed functions
  //

  @ScriptAllowed
  @Nullable
  public Marker getMarker()
  {
    return marker;
  }

  public void setMarker(Marker marker)
  {
    this.marker = marker;
  }

  @ScriptAllowed
  @Nullable
  public MarkerOptions getMarkerOptions()
  {
    return markerOptions;
  }

  @ScriptAllowed
  public boolean isVisible()
  {
    // run() is posted to the UI thread while getResult() polls bFinished on the calling thread, so
    // this throws IllegalStateException if called on the UI thread; a null marker yields false.
    final RunnableWithResult<Boolean> result = new RunnableWithResult<Boolean>()
    {
      @Override
      public void run()
      {
        bFinished = false;
        result = marker != null && marker.isVisible();
        bFinished = true;
      }
    };

    Utils.runOnUiThread(result);

    return result.getResult();
  }

  @ScriptAllowed
  public boolean isDraggable()
  {
    // Reads the flag from the options the marker was built with, not from the live marker.
    return markerOptions == null ? false : markerOptions.isDraggable();
  }

  @ScriptAllowed()
  @Nullable
  public MarkerScriptWrapper setVisible(final Object... args)
  {
    Utils.CheckNullParameters("SetVisible", args);
    Utils.CheckIncorrectParamRange("SetVisible", args, 0, 1);

    // Only a string form equal to "true", ignoring case, gives true; "1", "yes" or a null argument
    // give false.
    final boolean bVisible = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

    Utils.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (marker != null)
        {
          marker.setVisible(bVisible);
        }
      }
    });

    return this;
  }

  @ScriptAllowed()
  @Nullable
  public MarkerScriptWrapper setDraggable(final Object... args)
  {
    Utils.CheckNullParameters("SetDraggable", args);
    Utils.CheckIncorrectParamRange("SetDraggable", args, 0, 1);

    // bVisible here carries the draggable flag, parsed by the same rule as setVisible.
    final boolean bVisible = Boolean.parseBoolean(StringUtils.SafeToString(args[0], null));

    Utils.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (marker != null)
        {
          marker.setDraggable(bVisible);
        }
      }
    });

    return this;
  }

  @ScriptAllowed()
  @Nullable
  public MarkerScriptWrapper remove()
  {
    Utils.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (marker != null)
        {
          // Removal happens later on the UI thread, and the wrapper keeps its reference, so later
          // calls still reach the removed marker.
          marker.remove();
        }
      }
    });

    return this;
  }

  @ScriptAllowed()
  @Nullable
  public MarkerScriptWrapper setPosition(final Object... args)
  {
    Utils.CheckNullParameters("SetPosition", args);
    Utils.CheckIncorrectParamCount("SetPosition", args, 2);

    // 0.0 is passed as the fallback for each coordinate.
    final double latitude = NumberUtils.SafeToDouble(args[0], 0.0);
    final double longitude = NumberUtils.SafeToDouble(args[1], 0.0);

    // LatLng clamps latitude to [-90, 90] and wraps longitude into [-180, 180), so (95, 190)
    // becomes (90, -170).
    final LatLng latLng = new LatLng(latitude, longitude);

    Utils.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (marker != null)
        {
          marker.setPosition(latLng);
        }
      }
    });

    return this;
  }

  @ScriptAllowed()
  public NativeArray getPosition()
      throws Exception
  {
    final GetLocationRunnable runnable = new GetLocationRunnable(marker);

    // Blocks until the UI thread has read the position, because marker methods must be called on
    // the main thread.
    Utils.runOnUiThreadAndWait(runnable);

    final LatLng position = runnable.getResult();
    // Scripts receive a two-element array ordered [latitude, longitude].
    return new NativeArray(new Object[]{position.latitude, position.longitude});
  }

  @ScriptAllowed()
  public double getLatitude()
      throws Exception
  {
    final GetLocationRunnable runnable = new GetLocationRunnable(marker);

    Utils.runOnUiThreadAndWait(runnable);

    return runnable.getResult().latitude;
  }

  @ScriptAllowed()
  public double getLongitude()
      throws Exception
  {
    final GetLocationRunnable runnable = new GetLocationRunnable(marker);

    Utils.runOnUiThreadAndWait(runnable);

    return runnable.getResult().longitude;
  }

  @ScriptAllowed()
  public String getId()
  {
    return marker != null ? marker.getId() : "";
  }

  @ScriptAllowed()
  @Nullable
  public Object getTag()
  {
    // Tag lookup order: the explicit scriptTag, then the script tag of a MarkerOptionsWrapper
    // stored on the marker, then a CharSequence tag as a String; any other tag type yields null.
    if (scriptTag != null)
      return scriptTag;

    if (marker != null)
    {
      if (marker.getTag() instanceof MarkerOptionsWrapper)
      {
        return ((MarkerOptionsWrapper) marker.getTag()).getScriptTag();
      }
      else if (marker.getTag() instanceof CharSequence)
      {
        return marker.getTag().toString();
      }
    }

    return null;
  }

  //
  // runnables
  //

  private static class GetLocationRunnable
      extends RunnableWithException
  {
    @NonNull
    private Marker marker;

    private LatLng position;

    public GetLocationRunnable(@NonNull final Marker marker)
    {
      this.marker = marker;
    }

    @Override
    public void run()
    {
      // Runs on the UI thread via runOnUiThreadAndWait; the result is stored for getResult to
      // return afterwards.
      position = marker.getPosition();
    }

    @Override
    public LatLng getResult()
    {
      return position;
    }
  }

  //
  // Parcelable members
  //

  protected MarkerScriptWrapper(@NonNull final Parcel in)
  {
    // Only the options come back from the parcel; callback and tag are set to null and marker
    // stays null.
    markerOptions = in.readParcelable(MarkerOptions.class.getClassLoader());
    jsCallback = null;
    scriptTag = null;
  }

  /**
   * Must stay in step with the parcel constructor, which reads exactly one Parcelable.
   */
  @Override
  public void writeToParcel(final Parcel dest, final int flags)
  {
    // Writes the marker options, which the parcel constructor reads back as MarkerOptions.
    dest.writeParcelable(markerOptions, 0);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public static final Creator<MarkerScriptWrapper> CREATOR = new Creator<MarkerScriptWrapper>()
  {
    @Override
    @NonNull
    public MarkerScriptWrapper createFromParcel(final Parcel in)
    {
      // Delegates to the parcel constructor, so recreated wrappers lack the marker and callback.
      return new MarkerScriptWrapper(in);
    }

    @Override
    @NonNull
    public MarkerScriptWrapper[] newArray(final int size)
    {
      return new MarkerScriptWrapper[size];
    }
  };
}
