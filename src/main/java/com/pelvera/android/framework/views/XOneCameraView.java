/*
 * A LinearLayout control that hosts a live camera preview and exposes it to JavaScript through
 * methods marked @ScriptAllowed. The preview is either a CameraView from the Google cameraview
 * library (camera-api "v1" or "v2") or a view prepared by an IScanditManager loaded by reflection
 * (camera-api "scandit"). createView and Refresh read the width, height, camera-api, code-type and
 * scandit-license properties of sPropName from the data object, build or swap the child camera
 * view, then ask for camera permission and start the preview. Camera events go to one lazily
 * created single-thread executor: preview frames are decoded with ZXing, and pictures, videos and
 * scanned codes are handed to the JavaScript functions registered by setOnCodeScanned, takePicture
 * and record. Each kind of background task keeps its last Future, so a new task of that kind is
 * skipped while the previous one is still running.
 */
package com.pelvera.android.framework.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.com.xone.android.camera.CameraTools;
import com.com.xone.android.camera.ReadableHashMap;
import com.google.android.cameraview.AspectRatio;
import com.google.android.cameraview.CameraView;
import com.google.zxing.BarcodeFormat;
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
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.SetAutoFocusRunnable;
import com.pelvera.android.framework.runnables.SetFlashRunnable;
import com.pelvera.android.framework.runnables.StartCameraRunnable;
import com.pelvera.android.framework.runnables.StopCameraRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventOnCodeScanned;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.BarcodeData;
import com.pelvera.interfaces.IBarcodeScanned;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IScanditManager;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

import static com.pelvera.android.utils.Utils.CheckIncorrectParamCount;
import static com.pelvera.android.utils.Utils.CheckIncorrectParamRange;
import static com.pelvera.android.utils.Utils.CheckNullParameters;
import static com.pelvera.android.utils.Utils.SafeGetParameter;
import static com.pelvera.android.utils.Utils.getFile;
import static com.pelvera.android.utils.Utils.isUiThread;
import static xone.utils.StringUtils.SafeToString;
import static xone.utils.StringUtils.UnsafeParseBoolValue;

/**
 * Plays three roles: a framework view (IXoneView) built and refreshed from layout data, a
 * CameraView.Callback receiving preview frames, pictures and videos from the cameraview library,
 * and an IBarcodeScanned receiving already decoded codes from the scanning manager. Most script
 * methods need vGoogleCamera, so with camera-api "scandit" they throw, return a default or do
 * nothing.
 */
@ScriptAllowed
public class XOneCameraView extends LinearLayout implements IXoneView, CameraView.Callback, IBarcodeScanned {
    private XoneDataLayout dataLayout;
    private IXoneObject dataObject;
    private int nWidth;
    private int nHeight;
    private int nParentWidth;
    private int nParentHeight;
    private String sPropName;
    /**
     * Set to false at the start of createView and to true only as the last step of doCreate. A
     * hidden layout or a thrown exception leaves it false, so the next Refresh runs createView
     * again instead of doRefresh.
     */
    private boolean bIsCreated;
    /**
     * Value of the code-type property. For "v1"/"v2" it chooses the ZXing reader, and for
     * "scandit" it is passed to setCodeTypes.
     */
    private String sCodeType;

    /**
     * Non-null only while camera-api is "v1" or "v2". doRefresh stops it, removes it and sets it
     * to null when the API changes.
     */
    @Nullable
    private CameraView vGoogleCamera;

    /**
     * Built by initGoogleCameraCommon from sCodeType and handed to every frame-mode ScanCallable.
     * All such tasks run on the same single executor thread.
     */
    @Nullable
    private Reader reader;

    /**
     * Created by reflection only for camera-api "scandit". It reports decoded codes back through
     * onBarcodeScanned.
     */
    @Nullable
    private IScanditManager scanditManager;
    @Nullable
    private View vScanditCameraView;

    /**
     * Set by setOnCodeScanned. While it is null, frames and scanned codes are ignored before any
     * task is created.
     */
    private Function jsOnCodeScanned;
    /**
     * Replaced on every record call: it becomes null when no options or no onFinished are given.
     */
    private Function jsOnRecordFinished;
    /**
     * Replaced on every takePicture call. When it is null, onPictureTaken writes no file and runs
     * no callback.
     */
    private Function jsOnTakePictureFinished;

    /**
     * Code texts already accepted by the script. ScanCallable reads and adds to it on the executor
     * thread. Nothing in this class removes entries, so a code accepted once is ignored for the
     * rest of this view's life.
     */
    private final CopyOnWriteArrayList<String> lstCodes = new CopyOnWriteArrayList<>();
    private WindowManager windowManager;
    /**
     * Requested photo size from takePicture options. The value -1 means no size was given, and any
     * value of 0 or less keeps that side unconstrained.
     */
    private int nTakePictureWidth;
    private int nTakePictureHeight;
    /**
     * Target file computed by record. doStartRecording reads it when the recording actually
     * starts, which can be after a microphone permission prompt.
     */
    private File fTargetVideo;
    /**
     * Target file computed by takePicture. OnPictureTakenCallable captures it when it is created
     * and sets it back to null afterwards.
     */
    private File fTargetPhoto;
    /**
     * Last Future of each task kind. A non-null, unfinished Future makes the matching callback
     * drop the new event.
     */
    private Future<Void> lastRecordTask;
    private Future<Void> lastTakePictureTask;
    private Future<Void> lastScanTask;
    /**
     * Created on first use by getExecutor and shared by picture, video and scan tasks.
     */
    private ExecutorService executorInstance;
    /**
     * UI handler taken from the content in createView. It is only used by getUiHandler.
     */
    private Handler handler;
    /**
     * "self" object captured from the global JavaScript scope by takePicture and record.
     * invokeCallback installs it while the picture or video callback runs.
     */
    private IXoneObject selfObject;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nZoomX;
    private int nZoomY;
    /**
     * camera-api value currently built. doRefresh compares it with the new value to decide whether
     * the child view must be swapped.
     */
    private String sCameraApi;
    private String sScanditLicense;

    /**
     * Every constructor ends in init, so windowManager is available before any preview frame is
     * scanned. The camera itself is only built later, by createView.
     */
    public XOneCameraView(@NonNull Context context) {
        super(context);
        init();
    }

    public XOneCameraView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XOneCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(21)
    public XOneCameraView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Stores the geometry and data passed in by the layout engine, reads the property name from
     * the layout's property data, and delegates the rest to doCreate. bIsCreated is reset first,
     * so a failure inside doCreate leaves the view marked as not created.
     */
    @Override
    public void createView(Context context,
                           IXoneAndroidApp app,
                           IEditBaseContent content,
                           IXoneObject oData,
                           XoneDataLayout oInLayout,
                           Boolean Insertmode,
                           Boolean isTablet,
                           Boolean bIsWebAplication,
                           Boolean bFillLast,
                           IXoneCSSBaseObject oCSS,
                           int nParentWidth,
                           int nParentHeight,
                           int nScreenWidth,
                           int nScreenHeight,
                           int nMarginRight,
                           List<FrameBitmapData> listFrameBitmaps,
                           int nZoomX, int nZoomY) throws Exception {
        bIsCreated = false;
        dataObject = oData;
        dataLayout = oInLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        sPropName = oInLayout.getPropData().getPropName();
        handler = content.getUiHandler();
        doCreate();
    }

    /**
     * Called for every later layout pass. Before creation succeeds it falls back to a full
     * createView. After that it only updates the stored geometry and data, then lets doRefresh
     * reconcile the camera with the current properties.
     */
    @Override
    public void Refresh(Context context,
                        IXoneAndroidApp app,
                        IEditBaseContent content,
                        IXoneObject oData,
                        XoneDataLayout oInLayout,
                        Boolean bFillLast,
                        IXoneCSSBaseObject oCSS,
                        int nParentWidth,
                        int nParentHeight,
                        int nScreenWidth,
                        int nScreenHeight,
                        int nMarginRight,
                        List<FrameBitmapData> listFrameBitmaps,
                        int nZoomX,
                        int nZoomY) throws Exception {

        if (!isCreated()) {
            // The insert mode, tablet and web-application flags are not passed to Refresh, so
            // false is given for all three.
            createView(context, app, content, oData, oInLayout, false, false, false, bFillLast, oCSS, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nMarginRight, listFrameBitmaps, nZoomX, nZoomY);
            return;
        }

        dataObject = oData;
        dataLayout = oInLayout;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        doRefresh();
    }

    /**
     * Requests the preview again before anything else, even when the picture data is then dropped.
     * The data is dropped when an earlier picture task is still running or when the last
     * takePicture call gave no onFinished function. In those cases no file is written.
     */
    @Override
    public void onPictureTaken(CameraView ignored, byte[] data, int orientation) {
        try {
            doCameraPermissionCheckAndStartPreview();
            ExecutorService executor = getExecutor();
            if (lastTakePictureTask != null && !lastTakePictureTask.isDone()) {
                return;
            }

            if (jsOnTakePictureFinished == null) {
                return;
            }

            // Hands the JPEG bytes and the size requested by the last takePicture call to the
            // executor, so resizing and file writing happen off the camera callback thread.
            lastTakePictureTask = executor.submit(new OnPictureTakenCallable(this, jsOnTakePictureFinished, data, nTakePictureWidth, nTakePictureHeight));
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Scans only while a code callback is registered, and decodes one frame at a time. For
     * example, if a decode takes 200 ms and frames arrive every 33 ms, about five frames are
     * skipped before the next one is submitted.
     */
    @Override
    public void onFramePreview(CameraView ignored, byte[] data, int width, int height, int orientation) {
        if (jsOnCodeScanned == null) {
            return;
        }

        if (lastScanTask != null && !lastScanTask.isDone()) {
            return;
        }

        // The reader and the frame bytes are captured when the task is created. A later change of
        // reader does not affect a frame that is already queued.
        lastScanTask = getExecutor().submit(new ScanCallable(this, windowManager, dataObject, sPropName, jsOnCodeScanned, lstCodes, reader, data, width, height));
    }

    /**
     * Entry point for codes decoded by the scanning manager. It applies the same single-task rule
     * as onFramePreview, so a batch that arrives while a scan callback is running is discarded.
     */
    @Override
    public void onBarcodeScanned(@NonNull ArrayList<BarcodeData> lstBarcodes) {
        if (jsOnCodeScanned == null) {
            return;
        }

        if (lastScanTask != null && !lastScanTask.isDone()) {
            return;
        }

        lastScanTask = getExecutor().submit(new ScanCallable(this, dataObject, sPropName, jsOnCodeScanned, lstCodes, lstBarcodes));
    }

    @Override
    public void onCameraOpened(CameraView ignored) {
    }

    @Override
    public void onCameraClosed(CameraView ignored) {
    }

    @Override
    public void onMountError(CameraView ignored) {
    }

    @Override
    public void setExternalEnabled(boolean bValue) {
        //вид внешней функцией никогда не отключается
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    /**
     * Requests the preview again first, then runs the record callback unless an earlier video task
     * is still running or record was given no onFinished. The width and height reported by the
     * camera are not used.
     */
    @Override
    public void onVideoRecorded(CameraView ignored, String sVideoPath, int nWidth, int nHeight) {
        try {
            doCameraPermissionCheckAndStartPreview();
            ExecutorService executor = getExecutor();
            if (lastRecordTask != null && !lastRecordTask.isDone()) {
                return;
            }

            if (jsOnRecordFinished == null) {
                return;
            }

            lastRecordTask = executor.submit(new OnVideoRecordedCallable(this, jsOnRecordFinished, sVideoPath));
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Runs the script's record callback with only the file name of the recorded video.
     * File.getName drops the directory part of the path.
     */
    private static class OnVideoRecordedCallable implements Callable<Void> {
        private final XOneCameraView vXOneCameraView;
        private final Function jsOnRecordFinished;
        private final File fVideo;

        /**
         * The parameter named jsOnBtnRecordClick is stored as the record-finished function.
         */
        public OnVideoRecordedCallable(@NonNull XOneCameraView vXOneCameraView, @NonNull Function jsOnBtnRecordClick, @NonNull String sVideoPath) {
            this.vXOneCameraView = vXOneCameraView;
            this.jsOnRecordFinished = jsOnBtnRecordClick;
            this.fVideo = new File(sVideoPath);
        }

        @Override
        public Void call() {
            try {
                vXOneCameraView.invokeCallback(jsOnRecordFinished, fVideo.getName());
            } catch (Exception e) {
                if (vXOneCameraView != null) vXOneCameraView.handleError(e);
                else e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Writes the picture bytes to the photo target, resized when a size was requested, then runs
     * the script's picture callback with the file name.
     */
    private static class OnPictureTakenCallable implements Callable<Void> {
        private final XOneCameraView vXOneCameraView;
        private final Function jsOnTakePictureFinished;
        private final byte[] data;
        private final int nTakePictureWidth;
        private final int nTakePictureHeight;
        private final File fTargetPhoto;

        public OnPictureTakenCallable(@NonNull XOneCameraView vXOneCameraView, @NonNull Function jsOnTakePictureFinished, @NonNull byte[] data, int nTakePictureWidth, int nTakePictureHeight) {
            this.vXOneCameraView = vXOneCameraView;
            this.jsOnTakePictureFinished = jsOnTakePictureFinished;
            this.data = data;
            this.nTakePictureWidth = nTakePictureWidth;
            this.nTakePictureHeight = nTakePictureHeight;
            // The target file is read from the view at construction time, so a takePicture call
            // made while this task is queued cannot redirect this picture.
            this.fTargetPhoto = vXOneCameraView.fTargetPhoto;
        }

        @Override
        public Void call() {
            try {
                // Both sizes positive fit the photo inside that box, one positive fixes that side,
                // and none writes the raw bytes unchanged. The value 90 is passed to every resize call.
                if (nTakePictureWidth > 0 && nTakePictureHeight > 0) {
                    PicturesUtils.resizeImageByWidthAndHeight(data, fTargetPhoto, nTakePictureWidth, nTakePictureHeight, 90);
                } else if (nTakePictureWidth > 0) {
                    PicturesUtils.resizeImageByWidth(data, fTargetPhoto, nTakePictureWidth, 90);
                } else if (nTakePictureHeight > 0) {
                    PicturesUtils.resizeImageByHeight(data, fTargetPhoto, nTakePictureHeight, 90);
                } else {
                    // With no size requested the camera bytes are copied as they are, and the
                    // stream is closed even when the write fails.
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(fTargetPhoto);
                        out.write(data);
                    } finally {
                        Utils.closeSafely(out);
                    }
                }
                // Only the file name is passed to the script, not the full path.
                vXOneCameraView.invokeCallback(jsOnTakePictureFinished, fTargetPhoto.getName());
            } catch (Exception e) {
                if (vXOneCameraView != null) vXOneCameraView.handleError(e);
                else e.printStackTrace();
            } finally {
                // The photo target is cleared after every attempt, whether it succeeded or failed,
                // unless a later takePicture call has already replaced it.
                // A later picture then needs a new takePicture call to set it again.
                if (vXOneCameraView.fTargetPhoto == fTargetPhoto) vXOneCameraView.fTargetPhoto = null;
            }
            return null;
        }
    }

    /**
     * Background task for one scan event. It either decodes a raw preview frame with ZXing (first
     * constructor) or forwards a batch of codes already decoded by the scanning manager (second
     * constructor). In both cases it passes the text and format name to the shared de-duplicating
     * callback.
     */
    private static class ScanCallable implements Callable<Void> {
        private final XOneCameraView vXOneCameraView;
        private final IXoneObject dataObject;
        private final String sPropName;
        private final Function jsOnCodeScanned;
        private final CopyOnWriteArrayList<String> lstCodes;
        @Nullable
        private final Reader reader;
        @Nullable
        private final byte[] data;
        private final int nWidth;
        private final int nHeight;
        @Nullable
        private final WindowManager windowManager;
        @Nullable
        private final ArrayList<BarcodeData> lstScannedCodes;

        /**
         * Frame mode: lstScannedCodes stays null, so call() goes straight to ZXing decoding of the
         * data buffer.
         */
        public ScanCallable(@NonNull XOneCameraView vXOneCameraView, @NonNull WindowManager windowManager, @NonNull IXoneObject dataObject, @NonNull String sPropName, @NonNull Function jsOnCodeScanned, @NonNull CopyOnWriteArrayList<String> lstCodes, @Nullable Reader reader, @Nullable byte[] data, int nWidth, int nHeight) {
            this.vXOneCameraView = vXOneCameraView;
            this.dataObject = dataObject;
            this.sPropName = sPropName;
            this.jsOnCodeScanned = jsOnCodeScanned;
            this.lstCodes = lstCodes;
            this.reader = reader;
            this.data = data;
            this.nWidth = nWidth;
            this.nHeight = nHeight;
            this.windowManager = windowManager;
            lstScannedCodes = null;
        }

        /**
         * Batch mode: reader, frame data and windowManager are null. A null batch becomes an empty
         * list, and an empty list makes call() return without any callback, because the frame-mode
         * guard then stops it.
         */
        public ScanCallable(@NonNull XOneCameraView vXOneCameraView, @NonNull IXoneObject dataObject, @NonNull String sPropName, @NonNull Function jsOnCodeScanned, @NonNull CopyOnWriteArrayList<String> lstCodes, @NonNull ArrayList<BarcodeData> lstScannedCodes) {
            this.vXOneCameraView = vXOneCameraView;
            this.dataObject = dataObject;
            this.sPropName = sPropName;
            this.jsOnCodeScanned = jsOnCodeScanned;
            this.lstCodes = lstCodes;
            this.reader = null;
            this.data = null;
            this.nWidth = 0;
            this.nHeight = 0;
            this.windowManager = null;

            if (lstScannedCodes == null) {
                this.lstScannedCodes = new ArrayList<>();
            } else {
                this.lstScannedCodes = lstScannedCodes;
            }
        }

        @Override
        public Void call() {
            try {

                // Only the first barcode of a batch reaches the script. For a batch of three
                // codes, the second and third are not reported by this task.
                if (lstScannedCodes != null && lstScannedCodes.size() > 0) {
                    BarcodeData barcodeData = lstScannedCodes.get(0);
                    invokeCallback(barcodeData.getData(), barcodeData.getFormat());
                    return null;
                }

                // This guard also ends batch mode when the batch is empty.
                if (windowManager == null || reader == null) return null;
                // The frame is rotated by CameraTools.rotateCameraPreview according to the current
                // display rotation, then wrapped as a luminance source over the whole frame:
                // offset 0,0, full width and height, and no horizontal mirroring.
                int nRotation = windowManager.getDefaultDisplay().getRotation();
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(CameraTools.rotateCameraPreview(nRotation, data, nWidth, nHeight), nWidth, nHeight, 0, 0, nWidth, nHeight, false);
                HybridBinarizer binarizer = new HybridBinarizer(source);
                BinaryBitmap bitmap = new BinaryBitmap(binarizer);
                // decode throws NotFoundException when the frame holds no code. That exception is
                // caught below and silently ends the task.
                Result result = reader.decode(bitmap);
                invokeCallback(result.toString(), getFormat(result));
            } catch (ArrayIndexOutOfBoundsException e) {
                Utils.DebugLog("XoneAndroidFramework", "Error while scanning camera preview frame for barcodes. Device probably has a faulty camera driver");
            } catch (NotFoundException | ChecksumException | FormatException e) {
                // No readable barcode in this frame
            } catch (Exception e) {
                // Other failures go to the activity's error handler through the view.
                if (vXOneCameraView != null) vXOneCameraView.handleError(e);
                else e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs the script callback once per new code text and lets the result decide whether the
         * text is remembered. Empty text and any text already in lstCodes are ignored. A result of
         * true, any value that is neither Boolean nor NativeObject (including null), or an object
         * whose "result" is true or missing adds the text. false, or an object with result false,
         * leaves it out, so the same code fires again on a later frame.
         */
        private void invokeCallback(String codeText, String barcodeFormat) {
            if (TextUtils.isEmpty(codeText)) {
                return;
            }

            if (lstCodes.contains(codeText)) {
                return;
            }

            // The event carries the owning app, the data object, the property name, the code text
            // and the format name.
            EventOnCodeScanned eventOnCodeScanned = new EventOnCodeScanned(dataObject.getOwnerApp(), dataObject, sPropName, codeText, barcodeFormat);
            // Unlike the view's invokeCallback, this runs the function without replacing "self" in
            // its scope.
            Object jsResult = XOneJavascript.run(jsOnCodeScanned, eventOnCodeScanned);
            if (jsResult instanceof Boolean) {
                if (((Boolean) jsResult)) {
                    lstCodes.add(codeText);
                }
            } else if (jsResult instanceof NativeObject) {
                if (RhinoUtils.SafeGetBoolean((NativeObject) jsResult, "result", true)) {
                    lstCodes.add(codeText);
                }
            } else {
                lstCodes.add(codeText);
            }
        }
    }

    private void init() {
        // Stored once so that frame scan tasks can read the display rotation without needing a
        // Context.
        windowManager = (android.view.WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Lazily creates one single-thread executor shared by scan, picture and video tasks. They
     * therefore run strictly one after another: a slow barcode decode delays a queued picture
     * callback.
     */
    @NonNull
    private ExecutorService getExecutor() {
        if (executorInstance != null) return executorInstance;
        executorInstance = Executors.newSingleThreadExecutor();
        return executorInstance;
    }

    /**
     * Sends the error to the hosting activity when the context implements IXoneActivity, and
     * otherwise only prints the stack trace.
     */
    public void handleError(@NonNull Throwable e) {
        if (e == null) return;

        Context context = getContext();
        if (context instanceof IXoneActivity) {
            ((IXoneActivity) context).handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Builds the control the first time. A hidden layout collapses it to GONE and returns before
     * any camera view is added or bIsCreated is set.
     */
    private void doCreate() throws Exception {
        setBackgroundColor(Color.TRANSPARENT);
        if (dataLayout.isHidden()) {
            setVisibility(View.GONE);
            return;
        }

        ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        // Width comes from the "width" property, resolved against the app's base width, the parent
        // width and the screen width. A negative result is taken as "no size" and becomes
        // WRAP_CONTENT below.
        int nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
        this.nWidth = nWidth;

        int nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
        this.nHeight = nHeight;

        // "v2" is the fallback given to SafeToString when camera-api yields nothing. code-type and
        // scandit-license are read before addCameraView because that method consumes them.
        sCameraApi = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "camera-api"), "v2");
        sCodeType = dataObject.FieldPropertyValue(sPropName, "code-type");
        sScanditLicense = dataObject.FieldPropertyValue(sPropName, "scandit-license");
        // The layout params are changed in place without a null check, so the parent must have
        // assigned them before createView runs.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (nWidth >= 0) {
            // A non-negative size is scaled by the horizontal zoom factor through Utils.getZoom.
            // The height below uses the vertical factor in the same way.
            layoutParams.width = Utils.getZoom(nWidth, this.nZoomX);
        } else {
            layoutParams.width = LayoutParams.WRAP_CONTENT;
        }

        if (nHeight >= 0) {
            layoutParams.height = Utils.getZoom(nHeight, this.nZoomY);
        } else {
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(layoutParams);
        // The property name is set as the view tag.
        setTag(sPropName);

        if (TextUtils.isEmpty(sCameraApi))
            throw new IllegalArgumentException("Please specify a camera API");

        // Index -1 appends the camera view after any existing children. Permission is checked only
        // after the child exists, because doStartCameraPreview does nothing without one.
        addCameraView(sCameraApi, -1);
        doCameraPermissionCheckAndStartPreview();

        bIsCreated = true;
    }

    /**
     * Creates the child camera view for the given API and inserts it at nViewIndex, where -1 means
     * append. "v1" and "v2" differ only in the boolean passed to the CameraView constructor.
     * "scandit" needs a non-empty license. Any other value throws UnsupportedOperationException
     * before any child is added.
     */
    private void addCameraView(@NonNull String sCameraApi, int nViewIndex) {
        switch (sCameraApi) {
            case "v1":
                vGoogleCamera = new CameraView(getContext(), true);
                initGoogleCameraCommon(nViewIndex);
                break;

            case "v2":
                vGoogleCamera = new CameraView(getContext(), false);
                initGoogleCameraCommon(nViewIndex);
                break;

            case "scandit":
                if (TextUtils.isEmpty(sScanditLicense))
                    throw new IllegalArgumentException("Scandit license key cannot be empty");

                // The manager class is found by name and built with a (Context, String,
                // IBarcodeScanned) constructor. This view is passed as the IBarcodeScanned
                // receiver, so decoded codes arrive in onBarcodeScanned. A null instance ends in
                // IllegalStateException.
                scanditManager = (IScanditManager) WrapReflection.SafeNewInstance(WrapReflection.SafeGetConstructor("com.pelvera.android.scandit.ScanditManager", Context.class, String.class, IBarcodeScanned.class), getContext(), sScanditLicense, this);
                if (scanditManager == null)
                    throw new IllegalStateException("ScanditManager is not embedded on this compilation");

                scanditManager.setCodeTypes(sCodeType);
                // prepare returns the view the manager renders into, and it fills this layout in
                // both directions.
                vScanditCameraView = scanditManager.prepare();
                LinearLayout.LayoutParams scanditCameraLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(vScanditCameraView, nViewIndex, scanditCameraLayoutParams);
                break;

            default:
                throw new UnsupportedOperationException("Invalid camera API " + sCameraApi);
        }

        // When the API is swapped after setOnCodeScanned has already run, scanning is turned on
        // again for the new Google camera. This is posted to the camera when the call is not on
        // the UI thread.
        if (vGoogleCamera != null && jsOnCodeScanned != null) {
            if (isUiThread()) {
                vGoogleCamera.setScanning(true);
            } else {
                vGoogleCamera.post(new Runnable() {
                    @Override
                    public void run() {
                        vGoogleCamera.setScanning(true);
                    }
                });
            }

        }
    }

    /**
     * Shared setup for "v1" and "v2": choose the ZXing reader from sCodeType, add the camera
     * filling the layout, enable autofocus, and register this view so frames, pictures and videos
     * arrive at its Callback methods.
     */
    private void initGoogleCameraCommon(int nViewIndex) {
        reader = getReaderByCodeType(sCodeType);
        if (vGoogleCamera == null)
            return;
        LinearLayout.LayoutParams cameraLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(vGoogleCamera, nViewIndex, cameraLayoutParams);
        vGoogleCamera.setAutoFocus(true);
        vGoogleCamera.addCallback(this);
    }

    /**
     * Reconciles an existing control with the current properties. Hiding keeps the camera view but
     * stops the preview. code-type and scandit-license are re-read here, but only addCameraView
     * consumes them, so they take effect only when camera-api changes.
     */
    private void doRefresh() throws Exception {
        if (dataLayout.isHidden()) {
            setVisibility(View.GONE);
            doStopCameraPreview();
            return;
        }

        String sCameraApiNew = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "camera-api"), "v2");
        sCodeType = dataObject.FieldPropertyValue(sPropName, "code-type");
        sScanditLicense = dataObject.FieldPropertyValue(sPropName, "scandit-license");

        // An API change removes the old child and inserts the new one at the same index. For
        // example, a "v2" camera at index 0 is stopped and removed, and the "scandit" view is
        // added at index 0. With no old child the index stays -1 and the new view is appended.
        if (!TextUtils.equals(sCameraApi, sCameraApiNew)) {
            int nViewIndex = -1;
            if (vGoogleCamera != null) {
                vGoogleCamera.stop();
                nViewIndex = indexOfChild(vGoogleCamera);
                removeViewAt(nViewIndex);
                vGoogleCamera = null;
            }

            if (scanditManager != null) {
                scanditManager.stop();
                scanditManager = null;
            }

            if (vScanditCameraView != null) {
                nViewIndex = indexOfChild(vScanditCameraView);
                removeViewAt(nViewIndex);
                vScanditCameraView = null;
            }

            addCameraView(sCameraApiNew, nViewIndex);
            // sCameraApi is updated only after addCameraView succeeds. If it throws, the old value
            // remains and the next refresh tries the switch again.
            sCameraApi = sCameraApiNew;
        }

        setVisibility(View.VISIBLE);
        ControlsUtils.applyPaddingToView(this, dataObject, sPropName, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        int nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
        this.nWidth = nWidth;

        int nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
        this.nHeight = nHeight;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (nWidth >= 0) {
            layoutParams.width = Utils.getZoom(nWidth, this.nZoomX);
        } else {
            layoutParams.width = LayoutParams.WRAP_CONTENT;
        }

        if (nHeight >= 0) {
            layoutParams.height = Utils.getZoom(nHeight, this.nZoomY);
        } else {
            layoutParams.height = LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(layoutParams);
        // Re-requests the preview on every visible refresh, which also restarts it after an
        // earlier hide.
        doCameraPermissionCheckAndStartPreview();
    }

    /**
     * Reads "self" from the global JavaScript scope, giving null when it is not an IXoneObject.
     */
    @Nullable
    private IXoneObject getSelfObject() {
        Object selfObj = XOneJavascript.getGlobalScope().get("self");
        if (selfObj instanceof IXoneObject) return (IXoneObject) selfObj;
        return null;
    }

    /**
     * Maps code-type to a ZXing reader using exact, case-sensitive matches. Null, empty or unknown
     * values such as "QRCode" fall back to MultiFormatReader. "interleaved2of5" selects ITFReader,
     * while getFormat reports those results as "itf".
     */
    @NonNull
    private static Reader getReaderByCodeType(String sCodeType) {
        if (TextUtils.isEmpty(sCodeType))
            return new MultiFormatReader();
        boolean bMatch = sCodeType.compareTo("aztec") == 0;
        if (bMatch)
            return new AztecReader();
        bMatch = sCodeType.compareTo("codabar") == 0;
        if (bMatch)
            return new CodaBarReader();
        bMatch = sCodeType.compareTo("code128") == 0;
        if (bMatch)
            return new Code128Reader();
        bMatch = sCodeType.compareTo("code39") == 0;
        if (bMatch)
            return new Code39Reader();
        bMatch = sCodeType.compareTo("code93") == 0;
        if (bMatch)
            return new Code93Reader();
        bMatch = sCodeType.compareTo("datamatrix") == 0;
        if (bMatch)
            return new DataMatrixReader();
        bMatch = sCodeType.compareTo("qrcode") == 0;
        if (bMatch)
            return new QRCodeReader();
        bMatch = sCodeType.compareTo("upca") == 0;
        if (bMatch)
            return new UPCAReader();
        bMatch = sCodeType.compareTo("upce") == 0;
        if (bMatch)
            return new UPCEReader();
        bMatch = sCodeType.compareTo("ean13") == 0;
        if (bMatch)
            return new EAN13Reader();
        bMatch = sCodeType.compareTo("ean8") == 0;
        if (bMatch)
            return new EAN8Reader();
        bMatch = sCodeType.compareTo("pdf417") == 0;
        if (bMatch)
            return new PDF417Reader();
        bMatch = sCodeType.compareTo("interleaved2of5") == 0;
        if (bMatch)
            return new ITFReader();
        return new MultiFormatReader();
    }

    /**
     * Starts the preview at once when camera permission is granted. Otherwise it registers a
     * request task on the hosting activity and asks for permission, and the preview starts only if
     * the grant callback includes CAMERA. A denial does nothing. The context must be an
     * XoneBaseActivity, because getActivity casts it without a check.
     */
    private void doCameraPermissionCheckAndStartPreview() {
        if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.CAMERA)) {
            doStartCameraPreview();
        } else {
            // Camera permission not granted yet, ask for it
            PermissionsRequestTask cameraPermissionRequestTask = new PermissionsRequestTask(false, EditViewHyper.REQUEST_CODE_PERMISSIONS_CAMERA_PREVIEW_PROPERTY,
                    getContext().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.CAMERA) {
                @Override
                public void onPermissionsGranted(@NonNull List<String> permissions) {
                    if (permissions.contains(Manifest.permission.CAMERA))
                        doStartCameraPreview();
                }

                @Override
                public void onPermissionsDenied(@NonNull List<String> permissions) {

                }
            };

            XoneBaseActivity context = getActivity();
            context.addOnPermissionsGrantedListener(cameraPermissionRequestTask);
            PermissionManager.askPermissions(context, cameraPermissionRequestTask);
        }
    }

    /**
     * Same permission flow as the camera preview, but for RECORD_AUDIO, and it reuses the
     * camera-preview request code. The recording starts with microphone audio enabled only after
     * the grant.
     */
    private void doMicrophonePermissionCheckAndStartRecording(int nMaxDuration, int nMaxFileSize, CamcorderProfile camcorderProfile) {
        if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            doStartRecording(nMaxDuration, nMaxFileSize, true, camcorderProfile);
        } else {
            // Microphone permission not granted yet, ask for it
            PermissionsRequestTask microphonePermissionRequestTask = new PermissionsRequestTask(false, EditViewHyper.REQUEST_CODE_PERMISSIONS_CAMERA_PREVIEW_PROPERTY,
                    getContext().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.RECORD_AUDIO) {
                @Override
                public void onPermissionsGranted(@NonNull List<String> permissions) {
                    if (permissions.contains(Manifest.permission.RECORD_AUDIO))
                        doStartRecording(nMaxDuration, nMaxFileSize, true, camcorderProfile);
                }

                @Override
                public void onPermissionsDenied(@NonNull List<String> permissions) {

                }
            };

            XoneBaseActivity context = getActivity();
            context.addOnPermissionsGrantedListener(microphonePermissionRequestTask);
            PermissionManager.askPermissions(context, microphonePermissionRequestTask);
        }
    }

    /**
     * Needs a child camera view of either kind. The StartCameraRunnable is always posted, even
     * from the UI thread, so it runs on a later turn of the message loop.
     */
    private void doStartCameraPreview() {
        if (vGoogleCamera == null && vScanditCameraView == null) return;

        post(new StartCameraRunnable(this));
    }

    private void doStopCameraPreview() {
        if (vGoogleCamera == null && vScanditCameraView == null) return;

        post(new StopCameraRunnable(this));
    }

    /**
     * Changes which camera the Google view uses, directly on the UI thread or by posting to the
     * camera otherwise. Without a Google camera the call is ignored.
     */
    private void doInternalSetCamera(final int cameraMode) {
        if (vGoogleCamera == null) return;

        if (isUiThread()) {
            vGoogleCamera.setFacing(cameraMode);
        } else {
            vGoogleCamera.post(new Runnable() {
                @Override
                public void run() {
                    vGoogleCamera.setFacing(cameraMode);
                }
            });
        }
    }

    /**
     * Unchecked cast of the view's context to whatever activity type the caller expects. A wrong
     * type fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    @NonNull
    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @NonNull
    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getPropName() {
        return sPropName;
    }

    public Handler getUiHandler() {
        return handler;
    }

    @Nullable
    public CameraView getGoogleCamera() {
        return vGoogleCamera;
    }

    @Nullable
    public IScanditManager getScanditManager() {
        return scanditManager;
    }

    /**
     * Turns a ZXing result's format into the lower-case name passed to the script, with "unknown"
     * for any format not listed.
     */
    @NonNull
    private static String getFormat(Result result) {
        BarcodeFormat barcodeFormat = result.getBarcodeFormat();
        switch (barcodeFormat) {
            case AZTEC:
                return "aztec";
            case CODABAR:
                return "codabar";
            case CODE_39:
                return "code39";
            case CODE_93:
                return "code93";
            case CODE_128:
                return "code128";
            case DATA_MATRIX:
                return "datamatrix";
            case EAN_8:
                return "ean8";
            case EAN_13:
                return "ean13";
            case ITF:
                return "itf";
            case MAXICODE:
                return "maxicode";
            case PDF_417:
                return "pdf417";
            case QR_CODE:
                return "qrcode";
            case RSS_14:
                return "rss14";
            case RSS_EXPANDED:
                return "rss_expanded";
            case UPC_A:
                return "upca";
            case UPC_E:
                return "upce";
            case UPC_EAN_EXTENSION:
                return "upc_ean_extension";
            default:
                return "unknown";
        }
    }

    /**
     * Starts recording into fTargetVideo with the given limits and profile, always with
     * Surface.ROTATION_0. On the UI thread an exception reaches the caller. From other threads the
     * call is posted and failures go to handleError.
     */
    private void doStartRecording(final int nMaxDuration, final int nMaxFileSize, final boolean bWithMicAudio, final CamcorderProfile camcorderProfile) {
        if (vGoogleCamera == null) return;

        if (isUiThread()) {
            vGoogleCamera.record(fTargetVideo.getAbsolutePath(), nMaxDuration, nMaxFileSize, bWithMicAudio, camcorderProfile, Surface.ROTATION_0);
        } else {
            this.vGoogleCamera.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vGoogleCamera.record(fTargetVideo.getAbsolutePath(), nMaxDuration, nMaxFileSize, bWithMicAudio, camcorderProfile, Surface.ROTATION_0);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * Runs a script function with "self" in its parent scope temporarily set to selfObject, and
     * the old value is restored in finally even if the script throws. For example, with "self"
     * holding object A and selfObject holding B, the function sees B and the scope holds A again
     * afterwards. A function without a parent scope runs unchanged.
     */
    private void invokeCallback(@NonNull Function callback, @NonNull Object... args) {
        Scriptable scope = callback.getParentScope();
        if (scope == null) {
            XOneJavascript.run(callback, args);
        } else {
            Object oOldSelf = ScriptableObject.getProperty(scope, "self");
            ScriptableObject.putProperty(scope, "self", selfObject);
            try {
                XOneJavascript.run(callback, args);
            } finally {
                ScriptableObject.putProperty(scope, "self", oOldSelf);
            }
        }
    }

    /**
     * Takes exactly one argument, which must be a script Function, and enables frame scanning on
     * the Google camera. With the "scandit" API only the function is stored.
     */
    @ScriptAllowed
    public void setOnCodeScanned(Object... params) {
        CheckNullParameters("SetOnCodeScanned", params);
        CheckIncorrectParamCount("SetOnCodeScanned", params, 1);
        if (!(params[0] instanceof Function)) {
            throw new IllegalArgumentException("SetOnCodeScanned(): Invalid argument of type " + params[0].getClass().getSimpleName());
        }
        jsOnCodeScanned = (Function) params[0];
        if (vGoogleCamera != null) {
            if (isUiThread()) {
                vGoogleCamera.setScanning(true);
            } else {
                vGoogleCamera.post(new Runnable() {
                    @Override
                    public void run() {
                        vGoogleCamera.setScanning(true);
                    }
                });
            }
        }
    }

    /**
     * Options: filename (default "ph_" plus a random UUID and ".jpg"), onFinished, width and
     * height (default -1). For example, {width: 800} gives 800 by -1, which later resizes by width
     * only. The target file and callback fields are replaced before the camera checks, so a call
     * that then throws still replaces them.
     */
    @ScriptAllowed
    public void takePicture(Object... params) {
        CheckIncorrectParamRange("TakePicture", params, 0, 1);
        String sTargetPhotoFileName;
        ReadableHashMap mapOptions;
        NativeObject jsOptions = SafeGetParameter(params, 0, null);
        if (jsOptions != null) {
            sTargetPhotoFileName = RhinoUtils.SafeGetString(jsOptions, "filename", "ph_" + UUID.randomUUID().toString() + ".jpg");
            jsOnTakePictureFinished = RhinoUtils.SafeGetFunction(jsOptions, "onFinished", null);
            nTakePictureWidth = RhinoUtils.SafeGetInt(jsOptions, "width", -1);
            nTakePictureHeight = RhinoUtils.SafeGetInt(jsOptions, "height", -1);
        } else {
            sTargetPhotoFileName = "ph_" + UUID.randomUUID().toString() + ".jpg";
            jsOnTakePictureFinished = null;
            nTakePictureWidth = -1;
            nTakePictureHeight = -1;
        }

        if (TextUtils.isEmpty(sTargetPhotoFileName)) {
            throw new IllegalArgumentException("TakePicture" + "(): Empty photo file name");
        }

        xoneApp app = xoneApp.get();
        fTargetPhoto = getFile(app.getAppName(), app.getExecutionPath(), sTargetPhotoFileName, false, 1);

        // Requires an open Google camera. With the "scandit" API this throws NullPointerException.
        if (vGoogleCamera == null) {
            throw new NullPointerException("TakePicture" + "(): Camera view not found");
        } else if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("TakePicture" + "(): Camera is not open yet");
        }

        // "self" is captured now, while the script's scope is current, for use when the picture
        // callback later runs on the executor.
        selfObject = getSelfObject();
        mapOptions = new ReadableHashMap();
        if (isUiThread()) {
            this.vGoogleCamera.takePicture(mapOptions);
        } else {
            this.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vGoogleCamera.takePicture(mapOptions);
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * Options: file (default "vd_" plus a random UUID), quality (default "720p"), maxDuration and
     * maxFileSize (default -1), withMicAudio (default true) and onFinished. The extension is
     * appended from the container format of the chosen camcorder profile: for example "clip" with
     * MPEG_4 becomes "clip.mp4". A format not listed adds no extension.
     */
    @ScriptAllowed
    public void record(Object... params) {
        CheckIncorrectParamRange("Record", params, 0, 1);
        String sVideoFileName;
        String sVideoQuality = "720p";
        int nMaxDuration = -1;
        int nMaxFileSize = -1;
        boolean bWithMicAudio = true;

        NativeObject jsOptions = SafeGetParameter(params, 0, null);
        if (jsOptions != null) {
            sVideoFileName = RhinoUtils.SafeGetString(jsOptions, "file", "vd_" + UUID.randomUUID().toString());
            sVideoQuality = RhinoUtils.SafeGetString(jsOptions, "quality", "720p");
            nMaxDuration = RhinoUtils.SafeGetInt(jsOptions, "maxDuration", -1);
            nMaxFileSize = RhinoUtils.SafeGetInt(jsOptions, "maxFileSize", -1);
            bWithMicAudio = RhinoUtils.SafeGetBoolean(jsOptions, "withMicAudio", true);
            jsOnRecordFinished = RhinoUtils.SafeGetFunction(jsOptions, "onFinished", null);
        } else {
            sVideoFileName = "vd_" + UUID.randomUUID().toString();
            jsOnRecordFinished = null;
        }

        if (TextUtils.isEmpty(sVideoFileName)) {
            throw new IllegalArgumentException("Record" + "(): Empty video file name");
        } else if (TextUtils.isEmpty(sVideoQuality)) {
            throw new IllegalArgumentException("Record" + "(): Empty video quality");
        } else if (vGoogleCamera == null) {
            throw new NullPointerException("Record" + "(): Camera view not found");
        }

        int nFileExtension;
        // The profile is looked up for the current camera id and quality before the camera-open
        // check, so an unknown quality can fail here first.
        CamcorderProfile camcorderProfile = CameraTools.getCamcorderProfile(vGoogleCamera.getCameraId(), sVideoQuality);
        nFileExtension = camcorderProfile.fileFormat;
        switch (nFileExtension) {
            case MediaRecorder.OutputFormat.MPEG_4:
                sVideoFileName += ".mp4";
                break;
            case MediaRecorder.OutputFormat.THREE_GPP:
                sVideoFileName += ".3gp";
                break;
            case MediaRecorder.OutputFormat.WEBM:
                sVideoFileName += ".webm";
                break;
            case MediaRecorder.OutputFormat.MPEG_2_TS:
                sVideoFileName += ".mp2";
                break;
        }

        xoneApp app = xoneApp.get();
        fTargetVideo = getFile(app.getAppName(), app.getExecutionPath(), sVideoFileName, false, 1);

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("Record" + "(): Camera is not open yet");
        }

        selfObject = getSelfObject();
        // With audio, recording waits for the microphone permission flow. Without audio it starts
        // at once.
        if (bWithMicAudio) doMicrophonePermissionCheckAndStartRecording(nMaxDuration, nMaxFileSize, camcorderProfile);
        else doStartRecording(nMaxDuration, nMaxFileSize, false, camcorderProfile);
    }

    /**
     * Asks the Google camera to stop the current recording, posting to the camera from non-UI
     * threads. Without a Google camera nothing happens.
     */
    @ScriptAllowed
    public void stopRecording() {
        if (vGoogleCamera == null)
            return;

        if (isUiThread()) {
            vGoogleCamera.stopRecording();
        } else {
            vGoogleCamera.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        vGoogleCamera.stopRecording();
                    } catch (Exception e) {
                        handleError(e);
                    }
                }
            });
        }
    }

    /**
     * Kept as an alias of startPreview.
     */
    @Deprecated
    @ScriptAllowed
    public boolean start() {
        return startPreview();
    }

    /**
     * Kept as an alias of stopPreview.
     */
    @Deprecated
    @ScriptAllowed
    public boolean stop() {
        return stopPreview();
    }

    /**
     * Returns false only when there is no camera view of either kind. true means the start was
     * requested: the preview may still wait on a permission prompt.
     */
    @ScriptAllowed
    public boolean startPreview() {
        if (vGoogleCamera == null && vScanditCameraView == null) {
            return false;
        }

        doCameraPermissionCheckAndStartPreview();
        return true;
    }

    /**
     * Returns false when there is no camera view. Otherwise the StopCameraRunnable is posted.
     */
    @ScriptAllowed
    public boolean stopPreview() {
        if (vGoogleCamera == null && vScanditCameraView == null) {
            return false;
        }

        doStopCameraPreview();
        return true;
    }

    /**
     * Accepts only "back" or "front", case-sensitively. Any other value throws. A valid value is
     * silently ignored when there is no Google camera.
     */
    @ScriptAllowed
    public void setCamera(Object... params) {
        CheckNullParameters("SetCamera", params);
        CheckIncorrectParamCount("SetCamera", params, 1);

        String sMode = StringUtils.SafeToString(params[0], "");
        if (TextUtils.isEmpty(sMode)) {
            throw new IllegalArgumentException("SetCamera" + "(): Empty camera mode");
        }
        int nCameraMode;
        switch (sMode) {
            case "back":
                nCameraMode = CameraView.FACING_BACK;
                break;
            case "front":
                nCameraMode = CameraView.FACING_FRONT;
                break;
            default:
                throw new IllegalArgumentException("SetCamera(): Invalid camera " + sMode);
        }

        doInternalSetCamera(nCameraMode);
    }

    /**
     * The parameters are ignored. It throws when there is no Google camera, and for any facing
     * value other than back or front.
     */
    @ScriptAllowed
    public String getCamera(Object... params) {
        if (vGoogleCamera == null) {
            throw new IllegalArgumentException("GetCamera" + "(): Camera not started yet");
        }
        int nMode = vGoogleCamera.getFacing();
        switch (nMode) {
            case CameraView.FACING_BACK:
                return "back";
            case CameraView.FACING_FRONT:
                return "front";
            default:
                throw new IllegalArgumentException("GetCamera(): Invalid camera " + nMode);
        }
    }

    /**
     * Throws unless a Google camera exists and is open.
     */
    @ScriptAllowed
    public boolean isAutoFocus() {
        if (vGoogleCamera == null) {
            throw new NullPointerException("IsAutoFocus" + "(): Camera view not found");
        } else if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("IsAutoFocus" + "(): Camera is not open yet");
        }

        return vGoogleCamera.getAutoFocus();
    }

    /**
     * The argument is parsed before the camera checks, so an unparsable value fails first.
     */
    @ScriptAllowed
    public void setAutoFocus(Object... params) {
        CheckNullParameters("SetAutoFocus", params);
        CheckIncorrectParamCount("SetAutoFocus", params, 1);

        boolean bAutoFocus = UnsafeParseBoolValue(params[0]);
        if (vGoogleCamera == null) {
            throw new NullPointerException("SetAutoFocus" + "(): Camera view not found");
        } else if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("SetAutoFocus" + "(): Camera is not open yet");
        }

        if (isUiThread()) {
            vGoogleCamera.setAutoFocus(bAutoFocus);
        } else {
            this.vGoogleCamera.post(new SetAutoFocusRunnable(this, bAutoFocus));
        }
    }

    /**
     * The mode name is validated even without a camera. A valid mode then does nothing when there
     * is no Google camera, and off the UI thread the change is posted through SetFlashRunnable.
     */
    @ScriptAllowed
    public void setFlashMode(Object... params) {
        CheckNullParameters("SetFlashMode", params);
        CheckIncorrectParamCount("SetFlashMode", params, 1);

        int nFlashMode;

        String sMode = StringUtils.SafeToString(params[0], "");
        if (TextUtils.isEmpty(sMode)) {
            throw new IllegalArgumentException("SetFlashMode" + "(): Empty flash mode argument");
        }
        switch (sMode) {
            case "on":
                nFlashMode = CameraView.FLASH_ON;
                break;
            case "off":
                nFlashMode = CameraView.FLASH_OFF;
                break;
            case "torch":
                nFlashMode = CameraView.FLASH_TORCH;
                break;
            case "auto":
                nFlashMode = CameraView.FLASH_AUTO;
                break;
            case "red_eye":
                nFlashMode = CameraView.FLASH_RED_EYE;
                break;
            default:
                throw new IllegalArgumentException("SetFlashMode(): Unknown flash mode " + sMode);
        }

        if (vGoogleCamera != null) if (isUiThread()) {
            vGoogleCamera.setFlash(nFlashMode);
        } else {
            vGoogleCamera.post(new SetFlashRunnable(this, nFlashMode));
        }
    }

    /**
     * Returns an empty string when there is no Google camera or the flash constant is not one of
     * the five known modes.
     */
    @ScriptAllowed
    public String getFlashMode() {
        if (vGoogleCamera == null)
            return "";

        int nFlash = vGoogleCamera.getFlash();
        switch (nFlash) {
            case CameraView.FLASH_OFF:
                return "off";
            case CameraView.FLASH_ON:
                return "on";
            case CameraView.FLASH_AUTO:
                return "auto";
            case CameraView.FLASH_RED_EYE:
                return "red_eye";
            case CameraView.FLASH_TORCH:
                return "torch";
            default:
                return "";
        }
    }

    /**
     * false without a Google camera, including with the "scandit" API.
     */
    @ScriptAllowed
    public boolean isCameraOpened() {
        if (vGoogleCamera == null) return false;
        return vGoogleCamera.isCameraOpened();
    }

    /**
     * Throws unless a Google camera exists and is open.
     */
    @ScriptAllowed
    public boolean isAdjustingToViewBounds() {
        if (vGoogleCamera == null) {
            throw new NullPointerException("IsAdjustingToViewBounds" + "(): Camera view not found");
        } else if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("IsAdjustingToViewBounds" + "(): Camera is not open yet");
        }
        return vGoogleCamera.getAdjustViewBounds();
    }

    /**
     * Copies each supported ratio's toString into a new JavaScript array in the set's iteration
     * order. A null set gives an empty array.
     */
    @NonNull
    @ScriptAllowed
    public NativeArray getSupportedAspectRatios() {
        if (vGoogleCamera == null) {
            throw new NullPointerException("GetSupportedAspectRatios" + "(): Camera view not found");
        } else if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("GetSupportedAspectRatios" + "(): Camera is not open yet");
        }
        Set<AspectRatio> supportedAspectRatios = vGoogleCamera.getSupportedAspectRatios();
        if (supportedAspectRatios == null) {
            return new NativeArray(0);
        }

        AspectRatio[] aAspectRatios = supportedAspectRatios.toArray(new AspectRatio[0]);
        NativeArray jsArray = new NativeArray(aAspectRatios.length);
        for (int i = 0; i < aAspectRatios.length; i++) {
            ScriptableObject.putProperty(jsArray, i, aAspectRatios[i].toString());
        }
        return jsArray;
    }

    /**
     * Lists the camcorder profile names CameraTools reports for the current camera id, as a
     * JavaScript array. An empty list gives an empty array.
     */
    @NonNull
    @ScriptAllowed
    public NativeArray getSupportedVideoProfiles() {
        if (vGoogleCamera == null) {
            throw new NullPointerException("GetSupportedVideoProfiles" + "(): Camera view not found");
        } else if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("GetSupportedVideoProfiles" + "(): Camera is not open yet");
        }
        ArrayList<String> lstSupportedVideoProfiles = CameraTools.getAvailableCamcorderProfiles(vGoogleCamera.getCameraId());
        if (lstSupportedVideoProfiles.size() <= 0) {
            return new NativeArray(0);
        }

        String[] aSupportedVideoProfiles = lstSupportedVideoProfiles.toArray(new String[0]);
        NativeArray jsArray = new NativeArray(aSupportedVideoProfiles.length);
        for (int i = 0; i < aSupportedVideoProfiles.length; i++) {
            ScriptableObject.putProperty(jsArray, i, aSupportedVideoProfiles[i]);
        }
        return jsArray;
    }

    /**
     * Checks whether CameraTools finds the given profile name for the current camera id. It
     * requires exactly one argument and an open Google camera.
     */
    @ScriptAllowed
    public boolean isVideoProfileSupported(Object... params) {
        CheckIncorrectParamCount("IsVideoProfileSupported", params, 1);
        String sProfile = SafeToString(params[0]);

        if (vGoogleCamera == null) {
            throw new NullPointerException("IsVideoProfileSupported" + "(): Camera view not found");
        } else if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("IsVideoProfileSupported" + "(): Camera is not open yet");
        }
        return CameraTools.hasCamcorderProfile(vGoogleCamera.getCameraId(), sProfile);
    }

    /**
     * 0 is the fallback given to NumberUtils.SafeToFloat. The zoom change is always posted to the
     * camera, even from the UI thread, and failures go to handleError. Without a Google camera the
     * call is ignored.
     */
    @ScriptAllowed
    public void setZoom(Object... params) {
        CheckIncorrectParamCount("SetZoom", params, 1);
        final float nZoom = NumberUtils.SafeToFloat(params[0], 0);
        if (vGoogleCamera == null) return;
        vGoogleCamera.post(new Runnable() {
            @Override
            public void run() {
                try {
                    vGoogleCamera.setZoom(nZoom);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Returns 0 when there is no Google camera.
     */
    @ScriptAllowed
    public float getMaxZoom() {
        if (vGoogleCamera == null) return 0;
        return vGoogleCamera.getMaxZoom();
    }
}
