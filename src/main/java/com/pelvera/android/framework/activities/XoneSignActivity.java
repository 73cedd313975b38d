/*
 * Collects a handwritten signature on a GestureOverlayView, writes it as a JPEG to a fixed file in
 * the app's files directory, and then finishes. onCreate reads the intent extras first. They set
 * the orientation, stroke colour, fade delay, output size, button images and an optional
 * background image. The gesture callbacks record whether anything was drawn, and they disable the
 * OK button while a stroke is in progress. The OK click calls saveBitmap, which takes a screenshot
 * when a background was loaded and renders the gesture otherwise. A local broadcast with the
 * finish-all action closes the activity through a weakly held receiver.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.R;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import xone.utils.IntentUtils;

public class XoneSignActivity
  extends Activity
  implements GestureOverlayView.OnGestureListener, View.OnClickListener
{
  public static final String PROP_ATTR_IMG_SAVE = "img-save";
  public static final String PROP_ATTR_IMG_DELETE = "img-delete";
  public static final String PROP_ATTR_STROKE_COLOR = "stroke-color";
  public static final String PROP_ATTR_INTERVAL = "interval";

  /**
   * Image files from the Serializable extras "img-save" and "img-delete", used as the OK and clear
   * button backgrounds; null keeps the layout's own background.
   */
  private File fImageSave;
  private File fImageDelete;
  private String sStrokeColor;
  private GestureOverlayView vSignatureOverlayView;
  /**
   * Gesture the overlay reports when a stroke ends; saveBitmap renders this one, and
   * onGestureStarted sets it to null.
   */
  private Gesture gesture;
  /**
   * Milliseconds passed to setFadeOffset; the default is 2 * 60 * 1000 = 120000.
   */
  private long nFadeOffset;
  /**
   * Collects every stroke from each ended gesture; initViews resets it to null.
   */
  private Gesture allGestures;
  /**
   * Output size in pixels from "file-maxheight" and "file-maxwidth"; 0 means saveBitmap takes the
   * size from the gesture's bounding box.
   */
  private int nDesiredHeight;
  private int nDesiredWidth;
  private ImageButton vOkButton;
  private String sScreenOrientation;
  private String sBackground;

  /**
   * One receiver per activity, registered in onCreate and unregistered in onDestroy.
   */
  private final SignActivityReceiver signActivityReceiver = new SignActivityReceiver(this);
  /**
   * saveBitmap's working bitmaps are kept in fields so that its finally block can recycle them and
   * reset each one to null.
   */
  private Bitmap bitmap = null;
  private Bitmap newBitmap = null;
  private Bitmap backgroundBitmap = null;

  /**
   * Set when a stroke starts and cleared by the clear button; decides whether OK saves or only
   * finishes.
   */
  private boolean bIsSomethingDrawn = false;

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    // Must run before setScreenOrientation, which uses the sScreenOrientation value read here.
    getParameters ();

    ControlsUtils.setScreenOrientation(this, sScreenOrientation);

    super.onCreate (savedInstanceState);

    // The filter admits only the finish-all action, and onReceive checks the action again.
    LocalBroadcastManager.getInstance(this).
            registerReceiver(signActivityReceiver, new IntentFilter(
                    "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
    setContentView (R.layout.sign_activity_layout);

    initViews ();
  }

  @Override
  protected void onDestroy() {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
    try {
      // Any IllegalArgumentException from unregistering is swallowed so that super.onDestroy still
      // runs.
      localBroadcastManager.unregisterReceiver(signActivityReceiver);
    } catch (IllegalArgumentException e) {

    }
    super.onDestroy();
  }

  @Override
  public void onGesture (GestureOverlayView overlay, MotionEvent event)
  {

  }

  @Override
  public void onGestureCancelled (GestureOverlayView overlay, MotionEvent event)
  {

  }

  @SuppressWarnings("unchecked")
  @Override
  public void onGestureEnded (GestureOverlayView overlay, MotionEvent event)
  {
    gesture = overlay.getGesture ();
    // The first ended gesture creates allGestures; each ended gesture then appends all of its
    // strokes to it.
    if (allGestures == null)
      allGestures = new Gesture ();
    for (int i = 0; i < gesture.getStrokesCount (); i++) {
      allGestures.addStroke (gesture.getStrokes ().get (i));
    }
    // Re-enables OK, which onGestureStarted disabled for the duration of the stroke.
    vOkButton.setEnabled (true);
  }

  @Override
  public void onGestureStarted (GestureOverlayView overlay, MotionEvent event)
  {
    bIsSomethingDrawn = true;
    vOkButton.setEnabled (false);
    gesture = null; //if we are making a new stroke
  }

  @Override
  public void onClick (View v)
  {
    int id = v.getId ();

    try {
      if (id == R.id.sign_activity_ok_button) {
        // With nothing drawn, OK closes without writing a file, so the output file keeps whatever
        // it held before.
        if (bIsSomethingDrawn) {
          // A FileNotFoundException from saveBitmap reaches the catch below only after
          // saveBitmap's finally block has already called finish.
          saveBitmap ();
        } else {
          finish ();
        }
      } else if (id == R.id.sign_activity_clear_button) {
        if (vSignatureOverlayView != null) {
          // Stops any running clear animation, then wipes the overlay at once and marks the
          // signature as empty.
          vSignatureOverlayView.cancelClearAnimation ();
          vSignatureOverlayView.clear (true);
          bIsSomethingDrawn = false;
        }
        // Also empties the stroke list of the last gesture, which is the object saveBitmap
        // renders.
        if (gesture != null) {
          ArrayList<GestureStroke> arLstStrokes = gesture.getStrokes ();
          if (arLstStrokes != null)
            arLstStrokes.clear ();
        }
      }


    } catch (Exception e) {
      e.printStackTrace ();
    }
  }

  private void getParameters ()
  {
    Intent intent = getIntent ();

    sScreenOrientation = IntentUtils.SafeGetString (intent, "screen-orientation", "");
    nDesiredWidth = IntentUtils.SafeGetInteger(intent, "file-maxwidth", 0);
    nDesiredHeight = IntentUtils.SafeGetInteger (intent, "file-maxheight", 0);
    sStrokeColor = IntentUtils.SafeGetString (intent, PROP_ATTR_STROKE_COLOR, "");

    nFadeOffset = IntentUtils.SafeGetLong (intent, PROP_ATTR_INTERVAL, 2 * 60 * 1000);

    sBackground = IntentUtils.SafeGetString(intent, "imgbk", "");
    // A missing extra leaves null, which initViews takes to mean the button keeps its layout
    // background.
    fImageSave = IntentUtils.SafeGetSerializable(intent, PROP_ATTR_IMG_SAVE, null);
    fImageDelete = IntentUtils.SafeGetSerializable(intent, PROP_ATTR_IMG_DELETE, null);
  }

  private void initViews ()
  {
    vSignatureOverlayView = (GestureOverlayView) findViewById (R.id.sign_activity_gesture_overlay);
    vOkButton = (ImageButton) findViewById (R.id.sign_activity_ok_button);
    if (fImageSave != null)
      vOkButton.setBackground(Drawable.createFromPath(fImageSave.getAbsolutePath()));
    vOkButton.setOnClickListener(this);
    ImageButton vClearButton = (ImageButton) findViewById (R.id.sign_activity_clear_button);
    if (fImageDelete != null)
      vClearButton.setBackground (Drawable.createFromPath (fImageDelete.getAbsolutePath()));
    vClearButton.setOnClickListener (this);

    allGestures = null;

    // An empty colour keeps the overlay default; any other value goes through Color.parseColor,
    // e.g. "#FF0000" gives red.
    if (!TextUtils.isEmpty (sStrokeColor))
    {
      vSignatureOverlayView.setGestureColor (Color.parseColor(sStrokeColor));
      // reinitialize the overlay after changing the gesture color
      WrapReflection.SafeInvoke (vSignatureOverlayView, "init");
    }
    // Multiple-stroke mode lets the separate strokes of a signature belong to one gesture.
    vSignatureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);

    vSignatureOverlayView.setFadeOffset (nFadeOffset);
    vSignatureOverlayView.addOnGestureListener (this);

    // The background loads only when the path names an existing file; loading it sets
    // backgroundBitmap, which later switches saveBitmap to the screenshot path.
    if (!TextUtils.isEmpty (sBackground) && new File (sBackground).exists ())
    {
      backgroundBitmap = BitmapFactory.decodeFile (sBackground);
      vSignatureOverlayView.setBackgroundDrawable (new BitmapDrawable (getResources (), backgroundBitmap));
    }
  }

  @SuppressWarnings("ResultOfMethodCallIgnored")
  private void saveBitmap () throws FileNotFoundException
  {
    // Always the same file, gesture.jpg in the files directory, so each save overwrites the
    // previous one.
    File fSaving = getTempFile ();
    FileOutputStream fos = null;

    try {
      fos = new FileOutputStream(fSaving);

      // The bounding-box sizes are truncated to int, so a 320.7 x 140.2 box gives 320 x 140; that
      // becomes the output size when no maximum was passed.
      int nCurrentWidth = (int) gesture.getBoundingBox().width();
      int nCurrentHeight = (int) gesture.getBoundingBox().height();

      if (nDesiredWidth == 0)
        nDesiredWidth = nCurrentWidth;
      if (nDesiredHeight == 0)
        nDesiredHeight = nCurrentHeight;

      // With a background, Utils.takeScreenshotFromView captures the whole overlay view, image
      // included, at the desired size instead of rendering only the strokes.
      if (backgroundBitmap != null)
      {
        Utils.takeScreenshotFromView(vSignatureOverlayView, Bitmap.CompressFormat.JPEG, nDesiredWidth, nDesiredHeight, fSaving.getAbsolutePath());
      }
      else {
        // Renders the strokes in opaque black with an inset of 8 pixels, then draws them over a
        // white canvas of the same size, because JPEG keeps no transparency.
        bitmap = gesture.toBitmap(nDesiredWidth, nDesiredHeight, 8, Color.parseColor("#FF000000"));
        newBitmap = Bitmap.createBitmap(nDesiredWidth, nDesiredHeight, bitmap.getConfig());

        Canvas canvas = new Canvas (newBitmap);
        canvas.drawColor (0xffffffff);
        canvas.drawBitmap (bitmap, 0, 0, null);

        newBitmap.compress (Bitmap.CompressFormat.JPEG, 100, fos);
      }
    }
    finally {
      // Runs on success and failure alike: the stream is closed, the background is removed, the
      // bitmaps are recycled and the activity finishes in every case.
      Utils.closeSafely(fos);
      vSignatureOverlayView.setBackgroundDrawable (null);
      Utils.recycleBitmapSafely(bitmap, newBitmap, backgroundBitmap);
      bitmap = null;
      newBitmap = null;
      backgroundBitmap = null;
      finish ();
    }
  }

  public boolean isDestroyedCompat() {
    // isDestroyed exists only from API 17 (JELLY_BEAN_MR1); on older devices this always reports
    // not destroyed.
    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return false;
    }
    return isDestroyed();
  }

  @NonNull
  private File getTempFile() {
    return getTempFile(getApplicationContext());
  }

  @NonNull
  public static File getTempFile(@NonNull final Context pContext) {
    final Context appContext = pContext.getApplicationContext();
    return new File(appContext.getFilesDir(), "gesture.jpg");
  }

  /**
   * Static nested class that holds the activity only through a WeakReference, so the registered
   * receiver does not keep the activity alive.
   */
  private static class SignActivityReceiver extends BroadcastReceiver
  {
    private final WeakReference<XoneSignActivity> weakReferenceSignActivity;

    private SignActivityReceiver(@NonNull XoneSignActivity activity) {
      weakReferenceSignActivity = new WeakReference<>(activity);
    }

    /**
     * Returns null when the activity has been collected or is already destroyed, and onReceive
     * then does nothing.
     */
    @Nullable
    private XoneSignActivity getSignActivity() {
      final XoneSignActivity signActivity = weakReferenceSignActivity.get();

      if (signActivity == null) {
        return null;
      }
      if (signActivity.isDestroyedCompat()) {
        return null;
      }

      return signActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      XoneSignActivity signActivity = getSignActivity();

      if (signActivity == null) {
        return;
      }

      String sAction = IntentUtils.SafeGetAction(intent);
      if (TextUtils.isEmpty (sAction))
        return;
      // Only the finish-all action closes the activity; an empty or different action is ignored.
      if (!sAction.equals ("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"))
        return;

      signActivity.finish ();
    }
  }
}
