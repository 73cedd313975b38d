/*
 * Shows a splash screen while the app loads in the background, then closes with a result code. The
 * splash is a splash.3gp or splash.mp4 video if one exists, otherwise a splash image, otherwise
 * the bundled default. onCreate registers a local broadcast receiver and starts a
 * NormalLoadAppAsyncTask, stored on the xoneApp singleton, unless that singleton already holds a
 * task marked finished. Other code reports progress through the static sendLoadAppMessage and
 * notifyLoadAppFinished, whose broadcasts move a three-step progress bar or close the activity
 * with RESULT_OK. Errors open a dialog whose dismissal closes with RESULT_CANCELED, and
 * getTargetLoadApp picks the orientation subclass to launch.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.exceptions.LoadDatabaseException;
import com.pelvera.android.framework.exceptions.LoadMappingsException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.gifsupport.GifDrawable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

import xone.utils.IntentUtils;

public class LoadAppActivity extends Activity
    implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        android.view.View.OnClickListener
{
    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back for the
     * progress value and the message text.
     */
    private static final String PGVALUE = "pgvalue";
    private static final String NAME = "loadapp_message";

    /**
     * Assigned by addVideoToLayout whenever the layout has a video view, even if the local file
     * then turns out to be missing; while non-null, progress messages are ignored and a finished
     * load waits for playback to stop.
     */
    private VideoView vVideoViewSplash;
    private RelativeLayout vSplashLayout;
    /**
     * Most recent message box; getNewMessageBoxDialog replaces it and onDestroy dismisses it.
     */
    private MessageBoxDialog vMessageBoxDialog;

    private ProgressBar vProgressBar;
    private TextView vTextViewMessage;
    /**
     * Set by handleError and dismissed in onDestroy so the dialog does not outlive the activity
     * window.
     */
    private AlertDialog vErrorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content, so this call
        // precedes it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loadapp);

        try {
            // Blur behind is applied only below GINGERBREAD_MR1; every release gets a 50% dim
            // behind the window.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

            getWindow().getAttributes().dimAmount=0.5f;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            vSplashLayout = (RelativeLayout) findViewById(R.id.loadappsplash);
            vProgressBar = (ProgressBar) findViewById(R.id.loadappprogress);
            vTextViewMessage = (TextView) findViewById(R.id.loadappmessage);

            // Each updateMessages broadcast advances the bar by one, so three messages fill it;
            // further increments stay clamped at the maximum.
            vProgressBar.setMax(3);

            // A splash video takes priority; the image path runs only when getVideoSplash finds no
            // video file.
            final String sSplash = getVideoSplash();

            if (TextUtils.isEmpty(sSplash))
                loadSplashImage();
            else
                loadSplashVideo(sSplash);

            final xoneApp vApp = xoneApp.get();

            // Registered before the task starts so broadcasts the task sends early are not lost.
            registerMessagesReceiver();

            // A new task starts when none exists or the shared finished flag is false; after a
            // finished load, for example a recreation following rotation, the existing result is
            // reused.
            if (vApp.getLoadAppAsyncTask() == null || vApp.bLoadAppFinished == false) {
                final LoadAppAsyncTask vLoadAppAsyncTask = new NormalLoadAppAsyncTask(this);
                vLoadAppAsyncTask.execute();
                vApp.setLoadAppAsyncTask(vLoadAppAsyncTask);
            }
        }
        catch (Exception ex) {
            // Any setup failure, including the IOException thrown by loadSplashImage for an empty
            // or undecodable file, ends in the error dialog.
            handleError(ex);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // An empty message is not saved, so a restore then leaves the layout's own text in place.
        final CharSequence sMessage = vTextViewMessage.getText();
        if (sMessage != null) {
            final String sFinalMessage = sMessage.toString();
            if (sFinalMessage.length() > 0)
                outState.putString(NAME, sFinalMessage);
        }
        outState.putInt(PGVALUE, vProgressBar.getProgress());
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final String sMessage = savedInstanceState.getString(NAME);
        if (sMessage != null)
            vTextViewMessage.setText(sMessage);
        vProgressBar.setProgress(savedInstanceState.getInt(PGVALUE));

        // The indeterminate indicator is switched on only while the app still holds a load task.
        if (xoneApp.get().getLoadAppAsyncTask() != null)
            setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed and the receiver unregistered so neither stays attached to this
        // destroyed instance.
        SafeDismissDialog(vErrorDialog);
        SafeDismissDialog(vMessageBoxDialog);

        unregisterMessagesReceiver();

        super.onDestroy();
    }

    @Override
    public void onClick(View id) {
        // Skip stops playback and polls once a second until the video reports it is not playing;
        // an interrupt ends the wait early. The activity closes only if loading already finished;
        // otherwise doLoadFinished closes it later because the video is no longer playing.
        if (id.getId() == R.id.loadappskip) {
            if (vVideoViewSplash != null) {
                while (vVideoViewSplash.isPlaying()) {
                    vVideoViewSplash.stopPlayback();
                    try { Thread.sleep(1000L); }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            final xoneApp app = xoneApp.get();
            if (app.bLoadAppFinished)
                quitActivity(RESULT_OK);
        }
    }

    /**
     * Reaching the end of the video sets the shared finished flag, hides the view and closes with
     * RESULT_OK.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        final xoneApp app = xoneApp.get();
        app.bLoadAppFinished = true;

        if (vVideoViewSplash != null)
            vVideoViewSplash.setVisibility(View.GONE);

        quitActivity(RESULT_OK);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {}

    /**
     * Returning false leaves error handling to VideoView's default behaviour.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) { return false; }

    /**
     * The action string must match the one used by the static senders and checked by the receiver.
     */
    private void registerMessagesReceiver() {
        try {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.registerReceiver(receiver, new IntentFilter("LoadAppActivityReceiver"));
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    private void unregisterMessagesReceiver() {
        try {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.unregisterReceiver(receiver);
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Ignores broadcasts with a missing or wrong action, no extras or no command. It dispatches
     * the two commands the static senders produce and only logs any other.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent vIntent) {
            final String sAction = IntentUtils.SafeGetAction(vIntent);
            if (TextUtils.isEmpty(sAction)) {
                Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Empty action received");
                return;
            }

            if (!sAction.equals("LoadAppActivityReceiver")) {
                Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Invalid receiver action: " + sAction);
                return;
            }

            final Bundle vExtras = vIntent.getExtras();
            if (vExtras == null) {
                Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Empty extras received");
                return;
            }

            final String sCommand = vExtras.getString("loadAppCommand", null);
            if (TextUtils.isEmpty(sCommand)) {
                Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Empty command received");
                return;
            }

            switch (sCommand) {
                case "updateMessages":
                    doUpdateMessages(vExtras);
                    break;

                case "finished":
                    doLoadFinished();
                    break;

                default:
                    Utils.DebugLog("XoneAndroidFramework", "LoadAppActivityReceiver(): Unknown command received: " + sCommand);
                    break;
            }
        }
    };

    /**
     * The dialog title depends on the exception type, and the body is its message. When that
     * message is empty, Utils.getThrowableMessage supplies the text; for example, a
     * LoadDatabaseException with a null message gets the erroropeningdatabase title and that
     * fallback body.
     */
    public void handleError(@NonNull Throwable e) {
        if (e == null)
            return;

        final String message;
        @StringRes int msgid;

        if (e instanceof LoadMappingsException) {
            msgid = R.string.errorloadingmappings;
            message = e.getMessage();
        }
        else if (e instanceof LoadAppWizardException) {
            msgid = R.string.errorloadingappwizard;
            message = e.getMessage();
        }
        else if (e instanceof LoadDatabaseException) {
            msgid = R.string.erroropeningdatabase;
            message = e.getMessage();
        }
        else {
            msgid = R.string.error;
            message = e.getMessage();
        }

        final String errorText =
                (!TextUtils.isEmpty(message))
                        ? message
                        : Utils.getThrowableMessage(e);

        final CharSequence fullstackTrace = Utils.getThrowableFullStackTrace(e);

        final AlertDialog.Builder dlg =
                XoneBaseActivity.getErrorDialogBuilder(this,
                    null,
                    errorText,
                    new LoadAppOnPositiveButtonClicked());
        dlg.setTitle(msgid);
        // The neutral button passes the shown text and the full stack trace to the bug-report
        // sender.
        dlg.setNeutralButton(R.string.send_bug_report, new LoadAppOnNeutralButtonClicked(this, errorText, fullstackTrace));
        vErrorDialog = dlg.create();
        vErrorDialog.setOwnerActivity(this);
        // Every dismissal ends the activity through this listener, whichever button caused it.
        vErrorDialog.setOnDismissListener(new LoadAppOnDismissListener(this));
        vErrorDialog.show();

        // The message view exists only after show(), so the font is applied here; a missing view
        // is skipped.
        final TextView vTextView = vErrorDialog.findViewById(android.R.id.message);
        if (vTextView != null)
            vTextView.setTypeface(getDefaultTypeface());
    }

    /**
     * Only dismisses; the dismiss listener does the finishing.
     */
    private static class LoadAppOnPositiveButtonClicked implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    }

    /**
     * Sends the report and then dismisses, so reporting a bug also ends the activity through the
     * dismiss listener.
     */
    private static class LoadAppOnNeutralButtonClicked implements DialogInterface.OnClickListener
    {
        private final SendBugReportListener sendBugReportListener;

        private LoadAppOnNeutralButtonClicked(@NonNull Activity cur, @NonNull CharSequence errorText, @NonNull CharSequence fullstackTrace)
        {
            sendBugReportListener = new SendBugReportListener(cur, errorText, fullstackTrace);
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            sendBugReportListener.onClick(dialogInterface, i);
            dialogInterface.dismiss();
        }
    }

    /**
     * Holds the activity weakly so a pending dialog does not keep it alive, and skips finishing
     * when it has been collected or destroyed.
     */
    private static class LoadAppOnDismissListener implements DialogInterface.OnDismissListener {
        private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;

        private LoadAppOnDismissListener(LoadAppActivity refApp) {
            this.weakReferenceLoadAppActivity = new WeakReference<>(refApp);
        }

        @Nullable
        private LoadAppActivity getActivity() {
            final LoadAppActivity loadAppActivity = weakReferenceLoadAppActivity.get();
            if (loadAppActivity == null)
                return null;

            if (loadAppActivity.isDestroyedCompat())
                return null;

            return loadAppActivity;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            final LoadAppActivity loadAppActivity = getActivity();
            if (loadAppActivity != null)
                loadAppActivity.finishWithError(dialogInterface);
        }
    }

    /**
     * Setting the shared flag means a later onCreate reuses the existing task instead of
     * restarting the load.
     */
    private void finishWithError(DialogInterface dialogInterface) {
        if (dialogInterface != null)
            dialogInterface.dismiss();
        setResult(RESULT_CANCELED);
        finish();
        xoneApp.get().bLoadAppFinished = true;
    }

    /**
     * The video fills the screen, so the background image, progress bar and message are cleared or
     * hidden.
     */
    private void loadSplashVideo(String splashPath) {
        vSplashLayout.setBackgroundDrawable(null);
        vProgressBar.setVisibility(View.INVISIBLE);
        vTextViewMessage.setVisibility(View.INVISIBLE);

        final ViewGroup.LayoutParams vp = vSplashLayout.getLayoutParams();
        vp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        vp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        addVideoToLayout(splashPath);
    }

    /**
     * Scales the splash to the screen width. With no splash file it uses the bundled default
     * drawable. A zero-length file, or a bitmap that cannot be decoded, throws IOException, which
     * onCreate routes to handleError.
     */
    private void loadSplashImage() throws IOException {
        final File splashFile = findSplashImage();
        final int splashWidth = getResources().getDisplayMetrics().widthPixels;

        if (splashFile == null) {
            setSplashDrawable(splashWidth, getResources().getDrawable(R.drawable.default_splash));
            return;
        }

        final long size = splashFile.length();
        // File.length() is 0 for a missing or unreadable file as well as an empty one.
        if (size <= 0)
            throw new IOException("Cannot load splash image " + splashFile.getAbsolutePath() + ", file size is " + size + " bytes");

        // Lower-casing with Locale.US lets names such as SPLASH.GIF match whatever the device's
        // default locale.
        if (splashFile.getAbsolutePath().toLowerCase(Locale.US).endsWith(".gif")) {
            final GifDrawable gifDrawable = new GifDrawable(splashFile);
            gifDrawable.setSize(splashWidth, 0);
            setSplashDrawable(splashWidth, gifDrawable);
            // Passing true for restart starts the GIF animation from its first frame.
            gifDrawable.setVisible(true, true);
        }
        else {
            final Bitmap bmp = PicturesUtils.getPicture(splashFile, splashWidth, 0, false);
            if (bmp == null)
                throw new IOException("Cannot obtain bitmap from file " + splashFile.getAbsolutePath());
            setSplashDrawable(splashWidth, new BitmapDrawable(bmp));
        }
    }

    @Nullable
    private File findSplashImage() {
        final xoneApp app = xoneApp.get();
        final String appname = app.getAppName();
        final String execPath = app.getExecutionPath();

        File splash;
        String path;

        path = Utils.getAbsolutePath(appname, execPath, "./splash.jpg");

        splash = getFile(path);
        if (splash != null)
            return splash;

        path = Utils.getAbsolutePath(appname, execPath, "./splash.png");

        splash = getFile(path);
        if (splash != null)
            return splash;

        path = Utils.getAbsolutePath(appname, execPath, "./splash.gif");

        splash = getFile(path);
        if (splash != null)
            return splash;

        path = Utils.getAbsolutePath(appname, execPath, "./splash.bmp", true);

        splash = getFile(path);
        return splash;
    }

    @Nullable
    private File getFile(@Nullable String path) {
        if (TextUtils.isEmpty(path))
            return null;

        final File splash = new File(path);
        if (splash.exists())
            return splash;

        return null;
    }

    /**
     * Width is the given width. Height is the bitmap's pixel height for a BitmapDrawable,
     * otherwise WRAP_CONTENT; for example, a 1080-wide screen with a 1080×1920 bitmap gives a
     * 1080×1920 layout, while a GifDrawable gets 1080×WRAP_CONTENT.
     */
    private void setSplashDrawable(int width, Drawable drawable) {
        final int height = (drawable instanceof BitmapDrawable)
                ? ((BitmapDrawable) drawable).getBitmap().getHeight()
                : ViewGroup.LayoutParams.WRAP_CONTENT;

        vSplashLayout.setBackgroundDrawable(drawable);

        final ViewGroup.LayoutParams vp = vSplashLayout.getLayoutParams();
        vp.width = width;
        vp.height = height;

        vSplashLayout.setLayoutParams(vp);
    }

    /**
     * Remote resources are played from their Uri and local paths from the file. If the local file
     * is missing, the method returns before playback with vVideoViewSplash already set, so later
     * messages are ignored and doLoadFinished closes the activity at once.
     */
    private void addVideoToLayout(String splashPath) {
        if (TextUtils.isEmpty(splashPath))
            return;

        vVideoViewSplash = (VideoView) findViewById(R.id.loadappvideo);
        if (vVideoViewSplash == null)
            return;

        // A null result sends the path down the local-file branch.
        final Uri uriSplash = FrameworkUtils.checkisOnlineResource(splashPath);

        if (uriSplash == null) {
            final File fSplash = new File(splashPath);
            if (!fSplash.exists())
                return;
            vVideoViewSplash.setVideoPath(splashPath);
        }
        else
            vVideoViewSplash.setVideoURI(uriSplash);

        // A null controller shows no playback controls over the splash.
        vVideoViewSplash.setMediaController(null);
        vVideoViewSplash.setOnPreparedListener(this);
        vVideoViewSplash.setOnCompletionListener(this);
        vVideoViewSplash.setOnErrorListener(this);

        // The skip button is made visible only when a video is about to play.
        final Button vButtonSkipSplash = (Button) findViewById(R.id.loadappskip);

        if (vButtonSkipSplash != null) {
            vButtonSkipSplash.setVisibility(View.VISIBLE);
            vButtonSkipSplash.setOnClickListener(this);
        }

        vVideoViewSplash.requestFocus();
        vVideoViewSplash.setVisibility(View.VISIBLE);
        vVideoViewSplash.start();
    }

    @Nullable
    private String getVideoSplash() {
        final xoneApp app = xoneApp.get();
        final File af3gp = new File(app.getExecutionPath(), "splash.3gp");

        if (af3gp.exists() && af3gp.isFile()) {
            return af3gp.getAbsolutePath();
        }

        final File afMp4 = new File(app.getExecutionPath(), "splash.mp4");

        if (afMp4.exists() && afMp4.isFile()) {
            return afMp4.getAbsolutePath();
        }

        File orgFileSplash = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/xone/app_" + app.getAppName(), "splash.3gp");

        if (!orgFileSplash.exists())
            orgFileSplash = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/xone/app_" + app.getAppName(), "splash.mp4");

        if (!orgFileSplash.exists())
            return null;

        return orgFileSplash.getAbsolutePath();
    }

    /**
     * Records the result code for the caller and closes the activity.
     */
    public void quitActivity(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @NonNull
    public static Intent getTargetLoadApp() {
        final xoneApp vApp = xoneApp.get();
        final String sOrientation = vApp.getScreenOrientation();
        final Intent vTarget = new Intent(Intent.ACTION_MAIN);
        Class<?> vClass = null;

        if (TextUtils.isEmpty(sOrientation))
            vClass = LoadAppActivity.class;
        else
            if (sOrientation.compareTo("portrait") == 0)
                vClass = LoadAppActivityPortrait.class;
            else
                if (sOrientation.compareTo("landscape") == 0)
                    vClass = LoadAppActivityLandscape.class;
                else
                    vClass = LoadAppActivity.class;
        vTarget.setClass(vApp, vClass);
        return vTarget;
    }

    /**
     * These view helpers apply at once on the UI thread and otherwise post to it, so the
     * background load can call them.
     */
    public void hideProgressViews() {
        if (Utils.isUiThread()) {
            vProgressBar.setVisibility(View.GONE);
            vTextViewMessage.setVisibility(View.GONE);
        }
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vProgressBar.setVisibility(View.GONE);
                    vTextViewMessage.setVisibility(View.GONE);
                }
            });
    }

    public void showProgressViews() {
        if (Utils.isUiThread()) {
            vProgressBar.setVisibility(View.VISIBLE);
            vTextViewMessage.setVisibility(View.VISIBLE);
        }
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vProgressBar.setVisibility(View.VISIBLE);
                    vTextViewMessage.setVisibility(View.VISIBLE);
                }
            });
    }

    public void hideSplash() {
        if (Utils.isUiThread())
            vSplashLayout.setVisibility(View.GONE);
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() { vSplashLayout.setVisibility(View.GONE); }
            });
    }

    public void showSplash() {
        if (Utils.isUiThread())
            vSplashLayout.setVisibility(View.VISIBLE);
        else
            runOnUiThread(new Runnable() {
                @Override
                public void run() { vSplashLayout.setVisibility(View.VISIBLE); }

            });
    }

    /**
     * Off the UI thread the request is posted as a ShowMessageBoxRunnable that copies its
     * arguments.
     */
    public void showMessageBox(int nOptions, String sTitle, String sMessage, String sSound, String sVibrate, int nRepeat) {
        if (Utils.isUiThread()) {
            final MessageBoxDialog vMsgBoxDlg = getNewMessageBoxDialog();
            vMsgBoxDlg.refresh(nOptions, false, sSound, sVibrate, nRepeat, sTitle, sMessage);
            vMsgBoxDlg.show();
        }
        else
            runOnUiThread(new ShowMessageBoxRunnable(this, nOptions, sTitle, sMessage, sSound, sVibrate, nRepeat));
    }

    /**
     * Copies the message-box arguments and holds the activity weakly; run skips showing when the
     * activity has been collected or destroyed.
     */
    private static class ShowMessageBoxRunnable implements Runnable {
        private final int nOptions;
        private final CharSequence sTitle;
        private final CharSequence sMessage;
        private final String sSound;
        private final String sVibrate;
        private final int nRepeat;

        private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;

        private ShowMessageBoxRunnable(@NonNull LoadAppActivity activity, int nOptions, String sTitle, String sMessage, String sSound, String sVibrate, int nRepeat) {
            this.weakReferenceLoadAppActivity = new WeakReference<>(activity);
            this.nOptions = nOptions;
            this.sTitle = sTitle;
            this.sMessage = sMessage;
            this.sSound = sSound;
            this.sVibrate = sVibrate;
            this.nRepeat = nRepeat;
        }

        @Nullable
        private LoadAppActivity getActivity() {
            final LoadAppActivity loadAppActivity = weakReferenceLoadAppActivity.get();
            if (loadAppActivity == null)
                return null;

            if (loadAppActivity.isDestroyedCompat())
                return null;

            return loadAppActivity;
        }

        @Override
        public void run() {
            final LoadAppActivity loadAppActivity = getActivity();
            if (loadAppActivity == null)
                return;

            final MessageBoxDialog vMsgBoxDlg = loadAppActivity.getNewMessageBoxDialog();
            vMsgBoxDlg.refresh(nOptions, false, sSound, sVibrate, nRepeat, sTitle, sMessage);
            vMsgBoxDlg.show();
        }
    }

    /**
     * Dismisses the previous box before creating a new one, so no more than one tracked message
     * box is open.
     */
    private MessageBoxDialog getNewMessageBoxDialog() {
        SafeDismissDialog(vMessageBoxDialog);
        vMessageBoxDialog = new MessageBoxDialog(this);
        return vMessageBoxDialog;
    }

    /**
     * Null and non-showing dialogs are ignored, and exceptions from dismiss are printed rather
     * than thrown.
     */
    private static void SafeDismissDialog(@Nullable Dialog cur) {
        if (cur == null)
            return;

        try
        {
            if (cur.isShowing())
                cur.dismiss();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Below JELLY_BEAN_MR1 this always reports false, so the weak-reference checks then rely only
     * on garbage collection.
     */
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return isDestroyed();
        return false;
    }

    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    /**
     * A positive textResourceId takes precedence over textValue. Empty text neither advances the
     * bar nor changes the message, and nothing happens while a video splash is set.
     */
    private void doUpdateMessages(@NonNull Bundle vExtras) {
        if (vVideoViewSplash != null)
            return;

        final int textResId = vExtras.getInt("textResourceId", 0);
        final CharSequence text = (textResId > 0)
            ? getApplicationContext().getResources().getText(textResId)
            : vExtras.getCharSequence("textValue");

        if (TextUtils.isEmpty(text)) {
            Utils.DebugLog("XoneAndroidFramework", "LoadAppActivity.doUpdateMessages(): Empty text received");
            return;
        }

        if (vProgressBar != null)
            vProgressBar.incrementProgressBy(1);

        if (vTextViewMessage != null)
            vTextViewMessage.setText(text);
    }

    /**
     * Without a video the activity closes at once; with a video still playing, closing waits for
     * onCompletion or the skip button.
     */
    private void doLoadFinished() {
        if (vVideoViewSplash == null) {
            quitActivity(RESULT_OK);
            return;
        }

        if (!vVideoViewSplash.isPlaying())
            quitActivity(RESULT_OK);
    }

    /**
     * Callable from any thread; it broadcasts through the application context, so nothing happens
     * if no receiver is registered.
     */
    public static void notifyLoadAppFinished() {
        final Intent loadAppIntent = new Intent("LoadAppActivityReceiver");
        loadAppIntent.putExtra("loadAppCommand", "finished");
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(xoneApp.getContext());
        broadcastManager.sendBroadcast(loadAppIntent);
    }

    /**
     * Sends only a resource id; the receiver resolves it to text and advances the progress bar by
     * one.
     */
    public static void sendLoadAppMessage(@StringRes int textResId) {
        final Intent loadAppIntent = new Intent("LoadAppActivityReceiver");
        loadAppIntent.putExtra("loadAppCommand", "updateMessages");
        loadAppIntent.putExtra("textResourceId", textResId);
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(xoneApp.getContext());
        broadcastManager.sendBroadcast(loadAppIntent);
    }
}
