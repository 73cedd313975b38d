/*
 * Runs a barcode scan with the back camera and returns the decoded text and an optional photo file
 * to the activity that started it. Extras read in onCreate and onNewIntent pick the ZXing reader
 * and the flags that govern saving and confirmation. The camera opens in onWindowFocusChanged:
 * initCameraPreview sets previewSize and the reader before registering this class as the preview
 * callback. onPreviewFrame then decodes frames until one yields a Result, and at that point it
 * takes a still picture. onPictureTaken saves it to fNewPhoto and either shows it with Redo/OK
 * buttons or finishes at once through acceptPicture; losing window focus releases the camera.
 */
package com.pelvera.android.barcodeplugin;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.SourceData;
import com.pelvera.android.plugin.barcode.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

// ============================================================================

public class ScanActivity extends Activity
        implements
        Camera.PreviewCallback, Camera.ShutterCallback, Camera.PictureCallback, OnClickListener, Camera.AutoFocusCallback {

    // ========================================================================

    private static final boolean DEBUG = false;

    /**
     * Set by initCameraPreview and cleared by releaseCamera; null whenever no camera is held.
     * Every camera call in the class reads it through getCamera().
     */
    private Camera mainCamera = null;
    /**
     * Dimensions of the preview frames, chosen in setBestPreviewSize. onPreviewFrame reads them to
     * interpret the raw buffer, so they must be set before the preview callback is registered.
     */
    private Size previewSize = null;

    private SurfaceView vCameraPreview;
    private FrameLayout vScanRectangleView;
    private ImageView vPhoto;
    /**
     * Created lazily by getTempFile in the cache directory; in the shown code it is only ever
     * deleted.
     */
    private File fTempScanFile = null;
    /**
     * Destination for the captured photo, taken from the INTENT_EXTRA_PHOTO extra, and may be
     * null. When null, nothing is written and no preview image is shown, and null is what goes
     * back in the result intent.
     */
    private File fNewPhoto = null;
    /**
     * Chooses the decoder in getReaderByCodeType; getIntentExtras sets it to an empty string when
     * the extra is absent, and an empty value selects MultiFormatReader.
     */
    private String sCodeType = "";
    public static final String INTENT_EXTRA_CODE_TYPE = "sCodeType";
    /**
     * Text of the Result that triggered the picture, filled in onPreviewFrame and returned under
     * INTENT_EXTRA_CODE_DATA by acceptPicture.
     */
    private String sCodeData = "";
    public static final String INTENT_EXTRA_CODE_DATA = "sCodeData";
    public static final String INTENT_EXTRA_PHOTO = "mPhoto";
    private LinearLayout vButtonContainer;
    private Button btYes;
    private Button btRedo;
    /**
     * Both flags come from the extras and default to true: bConfirmPicture shows the Redo/OK
     * screen, and bSaveFile lets onPictureTaken write fNewPhoto.
     */
    private boolean bConfirmPicture;
    private boolean bSaveFile;
    /**
     * Captured from getRequestedOrientation in initCameraPreview; onPictureTaken rotates the JPEG
     * by -90 degrees only when this equals SCREEN_ORIENTATION_PORTRAIT.
     */
    private int nActivityOrientation;
    /**
     * Rebuilt on every initCameraPreview, so a code type delivered through onNewIntent takes
     * effect at the next preview start.
     */
    private Reader reader = null;

    /**
     * Set to CAMERA_FACING_BACK in initCameraPreview and read by setCameraDisplayOrientation when
     * it looks up CameraInfo.
     */
    private int nCameraId;
    /**
     * 100dp converted to pixels in onCreate, e.g. 200 px at density 2.0. It is used both as the
     * overlay padding on screen and as the crop inset on preview frames, where it counts frame
     * pixels.
     */
    private static int nPreviewCroppedImageMargin;

    /**
     * Read from the "useScanRectangle" extra; it controls both whether the overlay view is added
     * and whether frames are cropped before decoding.
     */
    private boolean bUseScanRectangle;

    // ========================================================================

    @Override
    @SuppressLint("SetTextI18n")
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView installs content, otherwise
        // Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Extras must be read first: bUseScanRectangle decides below whether the overlay is added,
        // and fNewPhoto must be known before deleting it. This throws NullPointerException when
        // the launching intent has no extras.
        getIntentExtras();
        // Removes the cache temp file and any existing file at the fNewPhoto path, so a file there
        // can only come from onPictureTaken in this session.
        deleteTempAndNewFile();

        nPreviewCroppedImageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, getResources().getDisplayMetrics());

        // The widgets are built in code with the application context and stacked over the layout's
        // content rather than inflated.
        vButtonContainer = new LinearLayout(getApplicationContext());
        btYes = new Button(getApplicationContext());
        btRedo = new Button(getApplicationContext());
        vPhoto = new ImageView(getApplicationContext());
        vCameraPreview = new SurfaceView(getApplicationContext());

        vPhoto.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vCameraPreview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // On old platform versions the camera can only draw previews into a push-buffer surface;
        // newer versions ignore this setting.
        vCameraPreview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        btRedo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btRedo.setText("Rehacer");
        btRedo.setOnClickListener(this);

        btYes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        btYes.setText("OK");
        btYes.setOnClickListener(this);


        // Initial state shows only the live preview; the photo and both buttons appear after a
        // picture is taken.
        hideOKButton();
        hideRedoButton();
        hidePhotoImageView();

        // vScanRectangleView is still null here, so only the preview view is toggled.
        showCameraPreview();

        vButtonContainer.addView(btRedo);
        vButtonContainer.addView(btYes);

        // android.R.id.content is a FrameLayout, so insertion order sets z-order: preview at the
        // bottom, then overlay, photo, and buttons on top. The camera is not opened here but when
        // the window gains focus.
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        viewGroup.addView(vCameraPreview);

        if (bUseScanRectangle) {
            vScanRectangleView = getScanRectangleView();
            viewGroup.addView(vScanRectangleView);
        }

        viewGroup.addView(vPhoto);
        viewGroup.addView(vButtonContainer);
        // Tapping the preview requests an autofocus pass, which only has an effect in the focus
        // modes that need explicit autoFocus calls.
        vCameraPreview.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // The activity finishes without calling setResult, so the caller receives RESULT_CANCELED,
        // and the photo file is deleted first.
        deleteTempAndNewFile();
        finish();
    }

    @Override
    public void onClick(final View view) {

        // autoFocus reports back to onAutoFocus, which only logs and shows a toast; it does not
        // trigger a capture.
        if (view == vCameraPreview) {
            final Camera oCamera = getCamera();
            DebugLog("Invoking camera.autoFocus()...");
            oCamera.autoFocus(this);

            return;
        }

        // Discards the saved photo and restarts scanning. initCameraPreview releases the current
        // camera, resets the views and registers a fresh preview callback.
        if (view == btRedo) {
            deleteTempAndNewFile();
            initCameraPreview();

            return;
        }

        // Returns RESULT_OK with the decoded text and the photo file.
        if (view == btYes) {
            acceptPicture();

            return;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] mPreviewData, final Camera camera) {

        try {

            // Crops the frame to the scan rectangle when it is enabled, so codes outside that
            // region are ignored.
            final PlanarYUVLuminanceSource oSource = createLuminanceSourceFromNv21(mPreviewData, getPreviewWidth(), getPreviewHeight());

            final HybridBinarizer oBitmapBinarizer = new HybridBinarizer(oSource);
            final BinaryBitmap oBinaryBitmap = new BinaryBitmap(oBitmapBinarizer);

            Result oResult = null;

            try {
                oResult = reader.decode(oBinaryBitmap);
            } catch (final NotFoundException e) {
                e.printStackTrace();
            } catch (final ChecksumException e) {
                e.printStackTrace();
            } catch (final FormatException e) {
                e.printStackTrace();
            }

            // On the first hit the preview callback is cleared so no further frames are decoded.
            // The still capture then uses this class as both shutter and JPEG callback, with no
            // raw callback.
            if (oResult != null) {
                getCamera().setPreviewCallback(null);
                getCamera().takePicture(this, null, this);

                // Result.toString() yields the decoded text; it is stored here for acceptPicture.
                sCodeData = oResult.toString();

                showToast("Código encontrado: " + sCodeData);
            }

        } catch (final Exception e) {
            // Any other failure becomes a toast. The callback stays registered, so decoding
            // continues with later frames.
            handleError(e);
        }
    }

    /**
     * Both accessors depend on setBestPreviewSize having run in initCameraPreview.
     */
    private int getPreviewWidth() {
        return this.previewSize.width;
    }

    private int getPreviewHeight() {
        return this.previewSize.height;
    }

    @Override
    public void onAutoFocus(boolean bSuccess, Camera camera) {
        DebugLog("Focusing image, bSuccess == " + bSuccess);

        showToast("Enfocando imagen...");
    }

    @Override
    public void onShutter() {
        // The shutter has closed.
    }

    @Override
    public void onPictureTaken(final byte[] mByteArray, final Camera camera) {
        try {

            getCamera().stopPreview();
            Bitmap mBitmap = null;
            FileOutputStream mFileOutputStream = null;

            if (bSaveFile && fNewPhoto != null) {
                if (this.nActivityOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    try {
                        mFileOutputStream = new FileOutputStream(fNewPhoto);
                        mFileOutputStream.write(mByteArray);

                    } finally {
                        closeSafely(mFileOutputStream);
                        recycleBitmapSafely(mBitmap);
                    }
                } else {
                    // Solo para orientación portrait:
                    try {
                        mBitmap = rotateImageByteArray(mByteArray, -90F);
                        mFileOutputStream = new FileOutputStream(fNewPhoto);
                        mBitmap.compress(CompressFormat.JPEG, 100, mFileOutputStream);

                    } finally {
                        closeSafely(mFileOutputStream);
                        recycleBitmapSafely(mBitmap);
                    }
                }
            }

            // With confirmation, the saved file is shown full-screen with Redo and OK in place of
            // the preview. Without it, the result is returned immediately.
            if (bConfirmPicture) {
                if (fNewPhoto != null) {
                    // Reads the photo back from disk, so it depends on the write above having
                    // produced a decodable file.
                    showPreviewImage();
                }
                hideCameraPreview();
                showPhotoImageView();
                showRedoButton();
                showYesButton();

            } else {
                acceptPicture();
            }

        } catch (final Exception e) {
            handleError(e);
        }
    }

    @Override
    protected void onNewIntent(Intent mIntent) {
        setIntent(mIntent);

        getIntentExtras();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            initCameraPreview();

        } else {
            hideCameraPreview();
            releaseCamera();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideCameraPreview();

        fTempScanFile = null;
        fNewPhoto = null;
        sCodeType = null;
        sCodeData = null;

        vCameraPreview = null;
        vPhoto = null;
        btRedo = null;
        btYes = null;
        vButtonContainer = null;
    }

    /**
     * Builds the overlay as a transparent full-screen container whose padding insets an inner view
     * carrying the scan_rectangle drawable. For example, on a 1080x1920 screen with a 300 px
     * margin the rectangle is 480x1320. Unlike the other widgets, it uses the activity as its
     * context.
     */
    private FrameLayout getScanRectangleView() {
        final FrameLayout oContainerView = new FrameLayout(this);
        final FrameLayout oRectangleView = new FrameLayout(this);
        final FrameLayout.LayoutParams oLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final FrameLayout.LayoutParams oFrameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final Drawable oRectangleDrawable = getResources().getDrawable(R.drawable.scan_rectangle);

        oContainerView.setBackgroundColor(Color.TRANSPARENT);

        oRectangleView.setBackgroundDrawable(oRectangleDrawable);

        oContainerView.setLayoutParams(oLayoutParams);
        oRectangleView.setLayoutParams(oFrameLayoutParams);

        oContainerView.addView(oRectangleView);
        oContainerView.setPadding(nPreviewCroppedImageMargin, nPreviewCroppedImageMargin, nPreviewCroppedImageMargin, nPreviewCroppedImageMargin);

        return oContainerView;
    }

    // ========================================================================

    @TargetApi(Build.VERSION_CODES.FROYO)
    private @Nullable PlanarYUVLuminanceSource createLuminanceSourceFromNv21(
            final byte[] nv21Data, final int nWidth, final int nHeight
    ) throws FileNotFoundException {

        // Returns null for a missing buffer or a non-positive dimension instead of building a
        // source.
        if (nv21Data == null) {
            DebugLog("createLuminanceSourceFromNv21(): Empty data parameter!");
            return null;
        }

        if (nWidth <= 0) {
            DebugLog("createLuminanceSourceFromNv21(): nWidth <= 0!");
            return null;
        }

        if (nHeight <= 0) {
            DebugLog("createLuminanceSourceFromNv21(): nHeight <= 0!");
            return null;
        }

        // Rotation 0 keeps the frame in sensor orientation, regardless of the display orientation
        // set on the camera.
        final SourceData oSourceData = new SourceData(nv21Data, nWidth, nHeight, ImageFormat.NV21, 0);
        final Rect oCropRect;

        if (bUseScanRectangle) {
            // For a 1920x1080 frame with a 200 px margin the crop is Rect(200, 200, 1720, 880), a
            // 1520x680 region.
            oCropRect = new Rect(
                    nPreviewCroppedImageMargin, nPreviewCroppedImageMargin,
                    nWidth - nPreviewCroppedImageMargin, nHeight - nPreviewCroppedImageMargin
            );

        } else { // Use the full image
            oCropRect = new Rect(0, 0, nWidth, nHeight);
        }

        oSourceData.setCropRect(oCropRect);

        return oSourceData.createSource();
    }

    /**
     * Renders the SourceData (with its crop) to a bitmap and writes it as PNG. When getBitmap
     * returns null, no file is opened or written.
     */
    private static void saveSourceData(final SourceData oSourceData, final File fOutputFile) throws FileNotFoundException {

        Bitmap mBitmap = null;
        FileOutputStream mFileOutputStream = null;

        try {
            mBitmap = oSourceData.getBitmap();

            if (mBitmap != null) {
                mFileOutputStream = new FileOutputStream(fOutputFile);
                mBitmap.compress(CompressFormat.PNG, 100, mFileOutputStream); // 100 = highest quality
            }

        } finally {
            // Recycling before closing is fine because compress has already finished writing to
            // the stream by this point.
            recycleBitmapSafely(mBitmap);
            closeSafely(mFileOutputStream);
        }
    }

    // ========================================================================

    private void setCamera(final Camera camera) {
        mainCamera = camera;
    }

    private Camera getCamera() {
        return mainCamera;
    }

    private void deleteTempAndNewFile() {
        boolean bSuccess;

        // getTempFile also creates the cache directory if it is missing. A false result means
        // nothing was deleted, which is only logged.
        bSuccess = getTempFile().delete();

        if (!bSuccess) {
            DebugLog("No previous temp file, ignoring delete()");
        }

        if (fNewPhoto != null) {
            bSuccess = fNewPhoto.delete();

            if (!bSuccess) {
                DebugLog("No new photo file, ignoring delete()");
            }
        }
    }

    private void handleError(Exception e) {
        e.printStackTrace();

        showToast(getThrowableMessage(e));
    }

    /**
     * Produces text such as "IllegalStateException(): message", or just the simple class name when
     * the message is null or empty.
     */
    private static String getThrowableMessage(final Throwable mThrowable) {
        final String sClassName = mThrowable.getClass().getSimpleName();
        final String sThrowableMessage = mThrowable.getMessage();

        if (!TextUtils.isEmpty(sThrowableMessage)) {
            return sClassName + "(): " + sThrowableMessage;
        } else {
            return sClassName;
        }
    }

    private void getIntentExtras() {
        // The boolean keys below are plain string literals, unlike the public INTENT_EXTRA_
        // constants; all three default to true when absent.
        final Bundle oBundleExtras = getIntent().getExtras();

        if (oBundleExtras == null) {
            throw new NullPointerException("extras == null");
        }

        sCodeType = oBundleExtras.getString(INTENT_EXTRA_CODE_TYPE);

        if (sCodeType == null) {
            sCodeType = "";
        }

        // The cast throws ClassCastException if the extra holds a Serializable other than File.
        fNewPhoto = (File) oBundleExtras.getSerializable(INTENT_EXTRA_PHOTO);
        bConfirmPicture = oBundleExtras.getBoolean("confirmPicture", true);
        bUseScanRectangle = oBundleExtras.getBoolean("useScanRectangle", true);
        bSaveFile = oBundleExtras.getBoolean("saveFile", true);
    }

    private void showPhotoImageView() {
        vPhoto.setVisibility(View.VISIBLE);
    }

    private void hidePhotoImageView() {
        vPhoto.setVisibility(View.GONE);
    }

    private void showCameraPreview() {
        vCameraPreview.setVisibility(View.VISIBLE);

        if (vScanRectangleView != null) {
            vScanRectangleView.setVisibility(View.VISIBLE);
        }
    }

    private void hideCameraPreview() {
        vCameraPreview.setVisibility(View.GONE);

        if (vScanRectangleView != null) {
            vScanRectangleView.setVisibility(View.GONE);
        }
    }

    private void showYesButton() {
        btYes.setVisibility(View.VISIBLE);
    }

    private void hideOKButton() {
        btYes.setVisibility(View.GONE);
    }

    private void showRedoButton() {
        btRedo.setVisibility(View.VISIBLE);
    }

    private void hideRedoButton() {
        btRedo.setVisibility(View.GONE);
    }

    // ========================================================================

    private void showToast(final CharSequence sMessage) {

        // Toast must be shown from the main thread. Calls from other threads are posted through
        // runOnUiThread with a ShowToastRunnable.
        if (isUiThread()) {
            Toast.makeText(getApplicationContext(), sMessage, Toast.LENGTH_LONG).show();

        } else {
            runOnUiThread(new ShowToastRunnable(getApplicationContext(), sMessage));
        }
    }

    private boolean isUiThread() {
        // True only when the calling thread has a Looper and it is the main one.
        return Looper.myLooper() != null && Looper.getMainLooper() != null && Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Must run on a thread with a Looper, since the camera delivers its callbacks through the
     * opening thread's looper. Steps are ordered: any held camera is released first, because a
     * second open of the same camera fails. All parameters are set before setParameters.
     * previewSize and reader are ready before the preview callback is registered.
     */
    private void initCameraPreview() {
        releaseCamera();

        // Resource id 0 clears the image shown after a previous capture.
        vPhoto.setImageResource(0); // Pongamos algo en blanco...!
        hideOKButton();
        hideRedoButton();
        hidePhotoImageView();
        showCameraPreview();

        nCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;

        // Camera.open(int) exists from API 9; earlier versions only offer the no-argument form,
        // which opens the first back camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setCamera(Camera.open(nCameraId));

        } else {
            setCamera(Camera.open());
        }

        // enableShutterSound exists from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getCamera().enableShutterSound(false);
        }

        final Camera.Parameters mainParams = getCamera().getParameters();
        int nScreenOrientation = 0;

        setJpegPictureFormatIfAvailable(mainParams);
        setContinuousPictureModeIfAvailable(mainParams);
        setBestPreviewSize(mainParams);

        this.nActivityOrientation = getRequestedOrientation();

        // Only exact SCREEN_ORIENTATION_PORTRAIT yields 90 degrees. Every other requested
        // orientation, including unspecified and sensor portrait, yields 0, and the value feeds
        // both JPEG rotation and display orientation.
        if (this.nActivityOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            nScreenOrientation = 90;
        }

        mainParams.setRotation(nScreenOrientation);
        getCamera().setParameters(mainParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            getCamera().setDisplayOrientation(nScreenOrientation);
        }

        final SurfaceHolder mHolder = vCameraPreview.getHolder();

        // An IOException here is only printed, and the preview callback is still registered below.
        try {
            getCamera().setPreviewDisplay(mHolder);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The reader is rebuilt from sCodeType every time, picking up extras changed by
        // onNewIntent.
        this.reader = getReaderByCodeType(sCodeType);

        getCamera().setPreviewCallback(this);
        getCamera().startPreview();
    }

    /*
     * Converts a rotation (left or right) of a nv21-encoded image byte array
     * @param nv21Data array of pixels, two planes, YUV 4:2:0
     * @param width image width, must be even number
     * @param height image height, must be even number
     * @param rotation supported values are 0, 90, 180, 270
     * @return array of bytes, size is the same, orientation is changed
     */
    public static byte[] rotateNv21(final byte[] nv21Data, final int nWidth, final int nHeight, final int nRotation) {

        if (nRotation == 0) {
            return nv21Data;
        }

        if (nRotation % 90 != 0 || nRotation < 0 || nRotation > 270) {
            throw new IllegalArgumentException("0 <= rotation < 360, rotation % 90 == 0");
        }

        // Output has the same length as the input: the Y plane of width*height bytes followed by
        // interleaved chroma pairs at half resolution.
        final byte[] yuv = new byte[nv21Data.length];
        final int frameSize = nWidth * nHeight;
        // Each rotation is decomposed into an axis swap and flips. 90 gives swap and xflip; 180
        // gives xflip and yflip; 270 gives swap and yflip, since 270 % 270 == 0. For 90 on a 4x2
        // frame, pixel (i=1, j=0) lands at x = 2-0-1 = 1, y = 1 in a 2-wide output, i.e. index 3.
        final boolean swap = (nRotation % 180 != 0);
        final boolean xflip = (nRotation % 270 != 0);
        final boolean yflip = (nRotation >= 180);

        for (int j = 0; j < nHeight; j++) {
            for (int i = 0; i < nWidth; i++) {
                final int yIn = j * nWidth + i;
                // Every 2x2 block of pixels shares one chroma pair at frameSize + (j/2)*width +
                // even column. The pair is copied as a unit, so its byte order is preserved, and
                // it is written once per pixel of the block.
                final int uIn = frameSize + (j >> 1) * nWidth + (i & ~1);
                final int vIn = uIn + 1;
                final int wOut = swap ? nHeight : nWidth;
                final int hOut = swap ? nWidth : nHeight;
                final int iSwapped = swap ? j : i;
                final int jSwapped = swap ? i : j;
                final int oFlipped = xflip ? wOut - iSwapped - 1 : iSwapped;
                final int jFlipped = yflip ? hOut - jSwapped - 1 : jSwapped;
                final int yOut = jFlipped * wOut + oFlipped;
                final int uOut = frameSize + (jFlipped >> 1) * wOut + (oFlipped & ~1);
                final int vOut = uOut + 1;

                yuv[yOut] = (byte) (0xff & nv21Data[yIn]);
                yuv[uOut] = (byte) (0xff & nv21Data[uIn]);
                yuv[vOut] = (byte) (0xff & nv21Data[vIn]);
            }
        }

        return yuv;
    }

    /*
     * Rotates the given image file and writes it back in place,
     * in the format given by its file extension
     * @param fImageFile The image file to rotate
     * @param angleDegrees The angle to rotate
     */
    public static void rotateImage(File fImageFile, float angleDegrees) throws FileNotFoundException {
        final Bitmap mInputBitmap = BitmapFactory.decodeFile(fImageFile.getAbsolutePath());
        final Bitmap mOutputBitmap = rotateBitmap(mInputBitmap, angleDegrees);
        final OutputStream outputStream = new FileOutputStream(fImageFile);

        try {
            mOutputBitmap.compress(getCompressFormat(fImageFile), 100, outputStream);

        } finally {
            try {
                outputStream.close();

            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the compress format based on the image's file name.
     *
     * @param imageFile The image file.
     * @return The compress format.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static CompressFormat getCompressFormat(final File imageFile) {
        // Matching is on the trimmed, lower-cased full path, so "/x/PHOTO.JPEG" selects JPEG.
        final String name = imageFile.getAbsolutePath().trim().toLowerCase(Locale.US);

        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return CompressFormat.JPEG;
        }

        if (name.endsWith(".png")) {
            return CompressFormat.PNG;
        }

        if (name.endsWith(".webp")) {
            return CompressFormat.WEBP;
        }

        // Unknown extensions fall back to PNG
        return CompressFormat.PNG;
    }

    /**
     * Rotate an image.
     *
     * @param imageData    The image raw bytes.
     * @param angleDegrees The rotation angle, in degrees.
     * @return The rotated image.
     */
    public static Bitmap rotateImageByteArray(byte[] imageData, float angleDegrees) {
        final Bitmap mInputBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        final Bitmap mOutputBitmap = rotateBitmap(mInputBitmap, angleDegrees);

        return (mOutputBitmap);
    }

    /**
     * Rotate bitmap based on an input angle.
     *
     * @param bitmap       The bitmap to rotate.
     * @param angleDegrees The rotation angle, in degrees.
     */
    public static Bitmap rotateBitmap(final Bitmap bitmap, final float angleDegrees) {
        final Matrix mMatrix = new Matrix();
        mMatrix.postRotate(angleDegrees);

        return (Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, true));
    }

    /**
     * Set the display orientation for the current {@link Camera}.
     *
     * @return The display rotation, in degrees.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public int setCameraDisplayOrientation() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        int result;

        Camera.getCameraInfo(nCameraId, info);

        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;

            case Surface.ROTATION_90:
                degrees = 90;
                break;

            case Surface.ROTATION_180:
                degrees = 180;
                break;

            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360; // compensate the mirror

        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }

        getCamera().setDisplayOrientation(result);

        return (degrees);
    }

    private void acceptPicture() {
        // fNewPhoto may be null, and it is still put into the result intent.
        final Intent oIntent = new Intent();

        oIntent.putExtra(INTENT_EXTRA_CODE_DATA, sCodeData);
        oIntent.putExtra(INTENT_EXTRA_PHOTO, fNewPhoto);

        setResult(Activity.RESULT_OK, oIntent);
        finish();
    }

    /**
     * Before layout the measured height can be 0, in which case 480 is used. Width -1 makes
     * getPicture derive it from the height, so a 3000x4000 photo at height 1600 scales by 0.4 to
     * 1200x1600.
     */
    private void showPreviewImage() {

        try {
            int nDefaultImageHeight = vPhoto.getMeasuredHeight();

            if (nDefaultImageHeight <= 0) {
                nDefaultImageHeight = 480;
            }

            final Bitmap mBitmap = getPicture(fNewPhoto, -1, nDefaultImageHeight);

            vPhoto.setImageBitmap(mBitmap);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    private static Reader getReaderByCodeType(final String codeType) {

        if (TextUtils.isEmpty(codeType)) {
            return new MultiFormatReader();
        }

        if (codeType.compareTo("aztec") == 0) {
            return (new AztecReader());
        }

        if (codeType.compareTo("codabar") == 0) {
            return (new CodaBarReader());
        }

        if (codeType.compareTo("code128") == 0) {
            return (new Code128Reader());
        }

        if (codeType.compareTo("code39") == 0) {
            return (new Code39Reader());
        }

        if (codeType.compareTo("code93") == 0) {
            return (new Code93Reader());
        }

        if (codeType.compareTo("datamatrix") == 0) {
            return (new DataMatrixReader());
        }

        if (codeType.compareTo("qrcode") == 0) {
            return (new QRCodeReader());
        }

        if (codeType.compareTo("upca") == 0) {
            return (new UPCAReader());
        }

        if (codeType.compareTo("upce") == 0) {
            return (new UPCEReader());
        }

        if (codeType.compareTo("ean13") == 0) {
            return (new EAN13Reader());
        }

        if (codeType.compareTo("ean8") == 0) {
            return (new EAN8Reader());
        }

        if (codeType.compareTo("pdf417") == 0) {
            return (new PDF417Reader());
        }

        if (codeType.compareTo("interleaved2of5") == 0) {
            return (new ITFReader());
        }

        return new MultiFormatReader();
    }

    /**
     * When this function returns, the camera will be null.
     */
    private void releaseCamera() {

        final Camera camera = getCamera();

        if (camera != null) {

            try {
                camera.setPreviewDisplay(null);

            } catch (IOException e) {
                e.printStackTrace();
            }

            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();

            setCamera(null);
        }
    }

    // ========================================================================

    private File getTempFile() {

        if (fTempScanFile == null) {
            fTempScanFile = new File(getCacheDir(), "scancode.jpg");
        }

        final File parentDir = fTempScanFile.getParentFile();

        if (!parentDir.exists()) {

            if (!parentDir.mkdirs()) {
                throw new RuntimeException("Cannot make parent directory " + parentDir);
            }
        }

        return fTempScanFile;
    }

    /**
     * A null argument is ignored, and exceptions from recycle are only printed.
     */
    public static synchronized void recycleBitmapSafely(Bitmap mBitmap) {

        if (mBitmap == null) {
            return;
        }

        try {
            mBitmap.recycle();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null argument is ignored, and close failures are only printed, so cleanup in finally
     * blocks does not mask the original exception.
     */
    public static synchronized void closeSafely(final Closeable closeable) {

        if (closeable == null) {
            return;
        }

        try {
            closeable.close();

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void setJpegPictureFormatIfAvailable(final Camera.Parameters mainParams) {

        // Skipped on API 8 and below; otherwise JPEG is chosen only if the camera lists it,
        // leaving the default format in place if not.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            return;
        }

        for (final Integer mPictureFormat : mainParams.getSupportedPictureFormats()) {

            if (mPictureFormat == ImageFormat.JPEG) {
                mainParams.setPictureFormat(ImageFormat.JPEG);
                break;
            }
        }
    }

    private void setContinuousPictureModeIfAvailable(final Camera.Parameters mainParams) {

        // Skipped on API 14 and below. AUTO is chosen whenever supported, and CONTINUOUS_PICTURE
        // only when AUTO is missing; if neither is listed the focus mode stays unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }

        final List<String> aFocusModes = mainParams.getSupportedFocusModes();
        printFocusModes(aFocusModes);

        final boolean bContinuousPictureMode = aFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        final boolean bAutoFocusMode = aFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);

        if (bAutoFocusMode) {
            mainParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

        } else if (bContinuousPictureMode) {
            mainParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
    }

    private void setBestPreviewSize(final Camera.Parameters mainParams) {

        // The camera's default size is kept when the supported list is null or empty.
        previewSize = mainParams.getPreviewSize();

        if (previewSize != null) {
            DebugLog("Default preview size width: " + previewSize.width + " height: " + previewSize.height);
        }

        final List<Size> oAvailablePreviewSizes = mainParams.getSupportedPreviewSizes();
        printPreviewSizes(oAvailablePreviewSizes);

        if (oAvailablePreviewSizes != null && oAvailablePreviewSizes.size() > 0) {
            // Usaremos el más grande que exista, para asegurarnos de maximizar la obtención de códigos legibles
            Size oSelectedPreviewSize = oAvailablePreviewSizes.get(0);

            // Selects the widest size and ignores height; ties keep the earlier entry. From
            // 1280x720, 1920x1080 and 1920x1088 in that order, 1920x1080 is picked.
            for (Size oPreviewSize : oAvailablePreviewSizes) {

                if (oPreviewSize.width > oSelectedPreviewSize.width) {
                    oSelectedPreviewSize = oPreviewSize;
                }
            }

            previewSize = oSelectedPreviewSize;
            mainParams.setPreviewSize(previewSize.width, previewSize.height);
        }
    }

    /**
     * Only logs; a null entry is printed as an empty name.
     */
    private static void printFocusModes(final List<?> mFocusModesList) {
        DebugLog("Listing available focus modes...");

        if (mFocusModesList != null && mFocusModesList.size() != 0) {

            for (final Object mFocusMode : mFocusModesList) {
                DebugLog("Focus mode " + (mFocusMode != null ? mFocusMode.toString() : "") + " available");
            }

        } else {
            DebugLog("No focus modes found!");
        }
    }

    private static void printPreviewSizes(final List<Size> mPreviewSizes) {
        DebugLog("Listing available preview sizes...");

        if (mPreviewSizes != null && mPreviewSizes.size() > 0) {

            for (final Size mPreviewSize : mPreviewSizes) {

                // A null entry ends the listing early.
                if (mPreviewSize == null) {
                    break;
                }

                DebugLog("Preview size width: " + mPreviewSize.width + " height: " + mPreviewSize.height);
            }

        } else {
            DebugLog("No preview sizes found!");
        }
    }

    // ========================================================================

    /*
     * Returns a scaled image
     *
     * @param fSourceFile File object of source image to be scaled
     * @param nWidth Width of returned bitmap. Leave <=0 to derive it from the height, keeping the aspect ratio
     * @param nHeight Height of returned bitmap. Leave <=0 to derive it from the width, keeping the aspect ratio
     * @return New scaled bitmap, or null if the file cannot be decoded
     *
     * If both width and height are greater than zero, the image is scaled to exactly that size.
     */
    public static Bitmap getPicture(final File fSourceFile, final int nWidth, final int nHeight) throws IOException {

        if (nWidth > 0 && nHeight > 0) { // Obtenemos la imagen sin más...
            Bitmap mBitmap = BitmapFactory.decodeFile(fSourceFile.getAbsolutePath());

            if (mBitmap == null) {
                return null;
            }

            final Bitmap mResizedBitmap = Bitmap.createScaledBitmap(mBitmap, nWidth, nHeight, true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

                // The decoded original is recycled only when the scaled result differs from it, so
                // a bitmap returned unchanged is not recycled under the caller.
                if (!mResizedBitmap.sameAs(mBitmap)) {
                    recycleBitmapSafely(mBitmap);
                }

            } else {

                if (!mResizedBitmap.equals(mBitmap)) {
                    recycleBitmapSafely(mBitmap);
                }
            }

            return mResizedBitmap;
        }

        // If we get here, we will need to analyze the original
        // image's resolution to determine the width/height
        BitmapFactory.Options mBitmapFactoryOptions = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
        mBitmapFactoryOptions.inJustDecodeBounds = true;
        FileInputStream mFileInputStream = new FileInputStream(fSourceFile);

        try {
            BitmapFactory.decodeStream(mFileInputStream, null, mBitmapFactoryOptions);

        } finally {
            closeSafely(mFileInputStream);
        }

        int nFinalWidth = nWidth; // ... to use for the resized image
        int nFinalHeight = nHeight; // ... to use for the resized image
        float nRatioWidth = 1F;
        float nRatioHeight = 1F;

        // This will be the case when only the
        // height was given
        if (nWidth == 0 && nHeight > 0 || nHeight > nWidth) {
            nRatioHeight = (float) nHeight / mBitmapFactoryOptions.outHeight;
            nFinalWidth = (int) (mBitmapFactoryOptions.outWidth * nRatioHeight);

        } else if (nWidth > 0 && nHeight == 0 || nWidth >= nHeight) {
            nRatioWidth = (float) nWidth / mBitmapFactoryOptions.outWidth;
            nFinalHeight = (int) (mBitmapFactoryOptions.outHeight * nRatioWidth);
        }

        // Safety checks. If any dimension is zero,
        // use the original image size
        if (nFinalWidth <= 0) {
            // The fallbacks resolve non-positive requests. For (0, 0), the width branch yields
            // ratio 0 and height 0. Width then becomes outWidth * 1 and height becomes outHeight,
            // i.e. the original size.
            nFinalWidth = (int) (mBitmapFactoryOptions.outWidth * nRatioHeight);
        }

        if (nFinalHeight <= 0) {
            nFinalHeight = (int) (mBitmapFactoryOptions.outHeight * nRatioWidth);
        }

        if (nFinalWidth <= 0) {
            nFinalWidth = mBitmapFactoryOptions.outWidth;
        }

        if (nFinalHeight <= 0) {
            nFinalHeight = mBitmapFactoryOptions.outHeight;
        }

        Bitmap mBitmap = BitmapFactory.decodeFile(fSourceFile.getAbsolutePath());

        if (mBitmap == null) {
            return null;
        }

        final Bitmap mResizedBitmap = Bitmap.createScaledBitmap(mBitmap, nFinalWidth, nFinalHeight, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {

            if (!mResizedBitmap.sameAs(mBitmap)) {
                recycleBitmapSafely(mBitmap);
            }

        } else {

            if (!mResizedBitmap.equals(mBitmap)) {
                recycleBitmapSafely(mBitmap);
            }
        }

        return mResizedBitmap;
    }

    private static void DebugLog(CharSequence sMessage) {
        CodeUtils.DebugLog(sMessage);
    }

    // ========================================================================

    private static class ShowToastRunnable implements Runnable {
        private final Context context;
        private final CharSequence sMessage;

        public ShowToastRunnable(final Context context, @NonNull final CharSequence sMessage) {
            this.context = context.getApplicationContext();
            this.sMessage = sMessage;
        }

        @Override
        public void run() {
            Toast.makeText(context, sMessage, Toast.LENGTH_LONG).show();
        }
    }

    // ========================================================================

}

// ============================================================================
