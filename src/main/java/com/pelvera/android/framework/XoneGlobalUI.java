package com.pelvera.android.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.framework.features.SoundManager;
import com.pelvera.android.framework.notifications.XOneNotificationButton;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * The scripts' ui object, installed as the application's user interface. Each service is handed to
 * the visible activity, the main entry or the framework managers. Message boxes block the script
 * thread until a button reports its number through setMessageBoxButtonClick.
 */
@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject
{
    /**
     * Also returned by getName, so it prefixes the "not implemented" error from Invoke.
     */
    private static final String TAG = "UserInterface";
    /**
     * A sentinel rather than a file name: playSoundAndVibrate leaves it as it is instead of
     * resolving it under the files path.
     */
    private static final String DEFAULT_SOUND = "##DEFAULT##";
    /**
     * Message box type 10 is the input dialog; button 1 is OK.
     */
    private static final int INPUT_DIALOG = 10;
    private static final int BUTTON_OK = 1;

    /**
     * Built once per class; keys are lower-cased so GetTypeInfo can look names up
     * case-insensitively.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

    /**
     * Volatile because the UI thread writes the button while the script thread polls it. -1 means
     * the box has not been answered.
     */
    private volatile int m_nMessageBoxResponseButton = -1;
    /**
     * Read only after OK; doInputString clears it before each dialog.
     */
    private volatile String m_sMessageBoxText = null;

    public XoneGlobalUI()
    {
    }

    @Override
    public Object Invoke(String name, int flags, Object[] args) throws Exception
    {
        // Script names are matched case-insensitively; any other name throws below.
        String sName = name.toLowerCase(Locale.US);

        if (sName.equals("msgbox") || sName.equals("msgboxex"))
            return msgBox(args);
        if (sName.equals("msgboxwithsound"))
            return msgBoxWithSound(args);
        if (sName.equals("getinputstring"))
            return getInputString(args);
        if (sName.equals("showcollection"))
            return showCollection(args);
        if (sName.equals("playsoundandvibrate"))
            return playSoundAndVibrate(args);
        if (sName.equals("stopplaysoundandvibrate")) {
            stopPlaySoundAndVibrate();
            // The call has no result, so the script gets null.
            return null;
        }
        if (sName.equals("startgps"))
            return startGps(args);
        if (sName.equals("stopgps"))
            return stopGps();
        if (sName.equals("signdataobject"))
            return signDataObject(args);
        if (sName.equals("openfile"))
            return openFile(args);
        if (sName.equals("openurl"))
            return openUrl(args);
        if (sName.equals("ensurevisible"))
            return ensureVisible(args);
        if (sName.equals("startscanner"))
            return startScanner(args);
        if (sName.equals("showtoast"))
            return showToast(args);
        if (sName.equals("shownotification"))
            return showNotification(args);
        if (sName.equals("setmaxwaitdialog"))
            return setMaxWaitDialog(args);
        if (sName.equals("updatewaitdialog"))
            return updateWaitDialog(args);
        if (sName.equals("getview"))
            return getView(args);

        throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name)
    {
        String sName = name.toLowerCase(Locale.US);
        // Null for any name without an entry, including public members that have no type info
        // here.
        if (lstTypeInfoList.containsKey(sName))
            return lstTypeInfoList.get(sName);

        return null;
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args)
    {
        return null;
    }

    @Override
    public IRuntimeScope getScope()
    {
        return null;
    }

    @Override
    public String getDefaultMethod()
    {
        return "";
    }

    @Override
    public String getName()
    {
        return TAG;
    }

    // ***************** MESSAGE BOX STATE *******************

    public int getMessageBoxResponseButton()
    {
        return m_nMessageBoxResponseButton;
    }

    public void setMessageBoxResponseButton(int nButton)
    {
        m_nMessageBoxResponseButton = nButton;
    }

    /**
     * A button of a message box was pressed: its sound stops and the waiting script gets the
     * button number.
     */
    public void setMessageBoxButtonClick(int nButton)
    {
        // The sound stops before the button is set, so the resumed script never runs while the
        // box's sound still plays.
        SoundManager.disposeMessageBoxInstance();
        setMessageBoxResponseButton(nButton);
    }

    public void setMessageBoxText(@Nullable CharSequence sText)
    {
        m_sMessageBoxText = sText == null ? null : sText.toString();
    }

    // ***************** SCRIPT METHODS *******************

    /**
     * The visible edit view shows the box itself (and also takes a data object or a message
     * template). Without one the box goes through xoneApp to the loader or the main entry.
     */
    @ScriptAllowed
    public int msgBox(Object... args) throws Exception
    {
        final XoneBaseActivity baseActivity = getBaseActivity();
        // The visible edit view takes the call whole; the checks below apply only when none is
        // visible.
        if (baseActivity != null)
            return baseActivity.msgBox(args);

        Utils.CheckNullParameters("MessageBox", args);
        Utils.CheckIncorrectParamCount("MessageBox", args, 3);
        // doMessageBox waits for a button that only the UI can press, so it must not run on that
        // thread.
        Utils.CheckIfUserInterfaceThread("MessageBox");

        String sText = StringUtils.SafeToString(args[0]);
        String sTitle = StringUtils.SafeToString(args[1]);
        int nOptions = NumberUtils.SafeToInt(args[2]);
        // Plain boxes use the default sound, no vibration and no repeat.
        return doMessageBox(nOptions, sTitle, sText, DEFAULT_SOUND, null, 0);
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object... args) throws Exception
    {
        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity != null)
            return baseActivity.msgBoxWithSound(args);

        Utils.CheckNullParameters("MessageBoxWithSound", args);
        Utils.CheckIncorrectParamCount("MessageBoxWithSound", args, 6);
        Utils.CheckIfUserInterfaceThread("MessageBoxWithSound");

        String sText = StringUtils.SafeToString(args[0]);
        String sTitle = StringUtils.SafeToString(args[1]);
        int nOptions = NumberUtils.SafeToInt(args[2]);
        String sSound = StringUtils.SafeToString(args[3]);
        String sVibrate = StringUtils.SafeToString(args[4]);
        int nRepeat = NumberUtils.SafeToInt(args[5]);
        return doMessageBox(nOptions, sTitle, sText, sSound, sVibrate, nRepeat);
    }

    /**
     * Returns the text typed in the input dialog, or an empty string when it was cancelled.
     */
    @ScriptAllowed
    public String getInputString(Object... args) throws Exception
    {
        Utils.CheckNullParameters("GetInputString", args);
        Utils.CheckIncorrectParamRange("GetInputString", args, 1, 3);
        Utils.CheckIfUserInterfaceThread("GetInputString");

        String sText = StringUtils.SafeToString(args[0]);
        // The title is optional ("" when absent). A third argument passes the range check but is
        // never read.
        String sTitle = StringUtils.SafeToString(args, 1, "");
        String sResult = doInputString(sTitle, sText);
        // A cancel becomes "" here, while prompt returns null for it.
        return sResult == null ? "" : sResult;
    }

    /**
     * The JavaScript confirm(): an OK and Cancel box, true when OK was pressed.
     */
    @ScriptAllowed
    public boolean confirm(Object... args) throws Exception
    {
        Utils.CheckNullParameters("Confirm", args);

        // Options 1 is the OK and Cancel box; only the OK button gives true. Arguments after the
        // first are ignored.
        return msgBox(args[0], "", 1) == BUTTON_OK;
    }

    /**
     * The JavaScript prompt(): the typed text, or null when it was cancelled.
     */
    @ScriptAllowed
    public String prompt(Object... args) throws Exception
    {
        Utils.CheckNullParameters("Prompt", args);
        Utils.CheckIfUserInterfaceThread("Prompt");

        // No count check: only the first argument is read, as the message text.
        return doInputString("", StringUtils.SafeToString(args[0]));
    }

    /**
     * Mode 0 opens the collection's list; any other mode opens an edit view for a new object. The
     * main entry opens it (handler message 300).
     */
    @ScriptAllowed
    public int showCollection(Object... args)
    {
        Utils.CheckNullParameters("ShowCollection", args);
        Utils.CheckIncorrectParamRange("ShowCollection", args, 1, 2);

        // Fails before anything is built when there is no main entry to open the list.
        final Handler mainEntryHandler = xoneApp.get().getMainEntryHandler();
        if (mainEntryHandler == null)
            throw new IllegalStateException("ShowCollection(): No main entry");

        Bundle data = new Bundle();
        data.putString("collname", StringUtils.SafeToString(args[0]));
        // Mode defaults to 0, the list.
        data.putInt("mode", Utils.SafeGetInteger(args, 1, 0));
        // The list's own default mask when none is given: everything allowed
        data.putInt("mask", 0xFF);
        sendMessage(mainEntryHandler, Utils.ITEM_CLICK, data);
        return 0;
    }

    /**
     * Sound is a file of the app (or ##DEFAULT## for the notification sound); any non-empty
     * Vibrate vibrates once. Repeat is the number of plays, negative loops until
     * StopPlaySoundAndVibrate.
     */
    @ScriptAllowed
    public int playSoundAndVibrate(Object... args) throws IOException
    {
        Utils.CheckNullParameters("PlaySoundAndVibrate", args);
        Utils.CheckIncorrectParamCount("PlaySoundAndVibrate", args, 3);

        String sSound = StringUtils.SafeToString(args[0]);
        String sVibrate = StringUtils.SafeToString(args[1]);
        int nRepeat = NumberUtils.SafeToInt(args[2]);

        // An empty sound stays empty, and no sound plays below.
        if (!TextUtils.isEmpty(sSound) && !TextUtils.equals(DEFAULT_SOUND, sSound))
            sSound = getFilesPath(sSound);

        final SoundManager soundManager = SoundManager.getGlobalUiInstance();
        // Refresh comes first so playSound and the vibration use these settings.
        soundManager.refresh(sVibrate, nRepeat, true, sSound);
        if (!TextUtils.isEmpty(sSound))
            soundManager.playSound();
        // Called even without a sound; the vibrate value set by refresh decides what it does.
        soundManager.doDefaultVibration();
        return 0;
    }

    @ScriptAllowed
    public void stopPlaySoundAndVibrate()
    {
        SoundManager.disposeGlobalUiInstance();
    }

    /**
     * Optional arguments: callback node, milliseconds between updates and flag (-1 for their
     * defaults). From JavaScript a single object with nodeName, timeBetweenUpdates and flag.
     */
    @ScriptAllowed
    public int startGps(Object... args)
    {
        final xoneApp app = xoneApp.get();

        // Exactly one JavaScript object selects the object form; it is checked first because it
        // never goes through the count check.
        if (args != null && args.length == 1 && args[0] instanceof NativeObject) {
            app.startGps((NativeObject) args[0]);
            return 0;
        }

        Utils.CheckIncorrectParamRange("StartGPS", args, 0, 3);
        // Missing arguments default to "" and -1.
        app.startGps(StringUtils.SafeToString(args, 0, ""), Utils.SafeGetInteger(args, 1, -1), Utils.SafeGetInteger(args, 2, -1));
        return 0;
    }

    @ScriptAllowed
    public boolean stopGps()
    {
        return xoneApp.get().stopGps();
    }

    /**
     * Opens the signature pad over the visible edit view; the result goes to its selected
     * property, or to the property given.
     */
    @ScriptAllowed
    public int signDataObject(Object... args)
    {
        Utils.CheckIncorrectParamRange("SignDataObject", args, 0, 1);

        // Throws when no edit view is visible, before any property is changed.
        final IXoneActivity lastEditView = getLastEditView("SignDataObject");
        // Set before the pad opens, so the result returned under ACTIVITY_SIGN goes to this
        // property.
        if (args != null && args.length > 0)
            lastEditView.setPropSelected(StringUtils.SafeToString(args[0]));

        // The edit view must also be an Activity; otherwise the cast throws.
        final Activity activity = (Activity) lastEditView;
        Intent intent = new Intent(activity, XoneSignActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        activity.startActivityForResult(intent, Utils.ACTIVITY_SIGN);
        return 0;
    }

    /**
     * Opens a file of the app with the viewer the system chooses for its type.
     */
    @ScriptAllowed
    public int openFile(Object... args) throws IOException
    {
        Utils.CheckNullParameters("OpenFile", args);
        Utils.CheckIncorrectParamCount("OpenFile", args, 1);

        // The name is resolved under the app's files folder.
        final File file = new File(getFilesPath(StringUtils.SafeToString(args[0])));
        // The type is null for an unknown extension, and then the system has only the URI to
        // choose a viewer by.
        String sType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Utils.getFileExtension(file.getName()));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Utils.getFileUri(xoneApp.getContext(), file), sType);
        // The viewer app needs read access to the URI it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        return 0;
    }

    @ScriptAllowed
    public int openUrl(Object... args)
    {
        Utils.CheckNullParameters("OpenUrl", args);
        Utils.CheckIncorrectParamCount("OpenUrl", args, 1);

        // The system chooses the app by the URI's scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.SafeToString(args[0])));
        startActivity(intent);
        return 0;
    }

    /**
     * Scrolls the visible edit view to a property or group (handler message 1009).
     */
    @ScriptAllowed
    public int ensureVisible(Object... args)
    {
        Utils.CheckNullParameters("EnsureVisible", args);
        Utils.CheckIncorrectParamCount("EnsureVisible", args, 2);

        Bundle data = new Bundle();
        data.putString("name", StringUtils.SafeToString(args[0]));
        data.putString("type", StringUtils.SafeToString(args[1]));
        // getLastEditView throws before anything is sent when no edit view is visible.
        sendMessage(getLastEditView("EnsureVisible").getHandler(), Utils.ENSURE_VISIBLE_PROP, data);
        return 0;
    }

    @ScriptAllowed
    public boolean startScanner(Object... args) throws Exception
    {
        Utils.CheckNullParameters("StartScanner", args);
        Utils.CheckIncorrectParamRange("StartScanner", args, 1, 2);

        // A missing barcode type is passed on as null, not as "".
        return xoneApp.get().startScanner(StringUtils.SafeToString(args[0]), StringUtils.SafeToString(args, 1, null));
    }

    @ScriptAllowed
    public int showToast(Object... args)
    {
        Utils.CheckNullParameters("ShowToast", args);
        Utils.CheckIncorrectParamCount("ShowToast", args, 1);

        Utils.showToast(xoneApp.getContext(), StringUtils.SafeToString(args[0]));
        return 0;
    }

    /**
     * From VBScript: Id, Title, Text and optionally the data object and the node run on click.
     * From JavaScript a single object: id, title, text, ticker, dataObject, node, sound, vibrate
     * and buttons (each with id, title, dataObject, node, directReply, directReplyLabel).
     */
    @ScriptAllowed
    public int showNotification(Object... args)
    {
        Utils.CheckNullParameters("ShowNotification", args);

        final xoneApp app = xoneApp.get();
        final XOneNotificationManager notificationManager = XOneNotificationManager.getInstance();

        // The object form has exactly one JavaScript object; everything else is taken as
        // positional arguments.
        if (args.length == 1 && args[0] instanceof NativeObject) {
            final NativeObject params = (NativeObject) args[0];
            final IXoneObject dataObject = RhinoUtils.SafeGetDataObject(params, "dataObject");
            // No "buttons" array means a notification without action buttons.
            final NativeArray buttons = RhinoUtils.SafeGetNativeArray(params, "buttons", null);
            XOneNotificationButton[] notificationButtons = null;

            if (buttons != null) {
                notificationButtons = new XOneNotificationButton[buttons.size()];
                for (int i = 0; i < notificationButtons.length; i++) {
                    // Each element must be an object; any other element makes the cast throw.
                    NativeObject button = (NativeObject) buttons.get(i);
                    notificationButtons[i] = new XOneNotificationButton(
                            RhinoUtils.SafeGetInt(button, "id"),
                            RhinoUtils.SafeGetString(button, "title"),
                            RhinoUtils.SafeGetDataObject(button, "dataObject", dataObject),
                            RhinoUtils.SafeGetString(button, "node"),
                            RhinoUtils.SafeGetBoolean(button, "directReply", false),
                            RhinoUtils.SafeGetString(button, "directReplyLabel", null),
                            null);
                }
            }

            notificationManager.doShowNotification(app,
                    RhinoUtils.SafeGetString(params, "title"),
                    RhinoUtils.SafeGetString(params, "text"),
                    RhinoUtils.SafeGetString(params, "ticker", null),
                    dataObject,
                    RhinoUtils.SafeGetString(params, "node", null),
                    RhinoUtils.SafeGetInt(params, "id"),
                    RhinoUtils.SafeGetFile((IXoneAndroidApp) app, params, "sound"),
                    RhinoUtils.SafeGetString(params, "vibrate", null),
                    null,
                    notificationButtons);
            return 0;
        }

        // Positional form: Id, Title, Text, then optional DataObject and NodeName. The id is
        // args[0] but goes in after the node.
        Utils.CheckIncorrectParamRange("ShowNotification", args, 3, 5);

        // A fourth argument that is not a data object is dropped (null) instead of failing.
        final Object dataObject = Utils.SafeGetParameter(args, 3, null);
        notificationManager.doShowNotification(app,
                StringUtils.SafeToString(args[1]),
                StringUtils.SafeToString(args[2]),
                null,
                dataObject instanceof IXoneObject ? (IXoneObject) dataObject : null,
                StringUtils.SafeToString(args, 4, null),
                NumberUtils.SafeToInt(args[0]),
                null,
                null,
                null,
                null);
        return 0;
    }

    /**
     * Shows the progress dialog of the visible edit view with this maximum (-1 for 100).
     */
    @ScriptAllowed
    public int setMaxWaitDialog(Object... args)
    {
        Utils.CheckNullParameters("SetMaxWaitDialog", args);
        Utils.CheckIncorrectParamCount("SetMaxWaitDialog", args, 1);

        Bundle data = new Bundle();
        data.putInt("max", NumberUtils.SafeToInt(args[0]));
        sendMessage(getLastEditView("SetMaxWaitDialog").getHandler(), Utils.SET_MAX_WAIT_DIALOG, data);
        return 0;
    }

    /**
     * Title, Text and Value of the progress dialog; it closes when Value reaches the maximum.
     */
    @ScriptAllowed
    public int updateWaitDialog(Object... args)
    {
        Utils.CheckNullParameters("UpdateWaitDialog", args);
        Utils.CheckIncorrectParamCount("UpdateWaitDialog", args, 3);

        Bundle data = new Bundle();
        data.putString("title", StringUtils.SafeToString(args[0]));
        data.putString("message", StringUtils.SafeToString(args[1]));
        data.putInt("value", NumberUtils.SafeToInt(args[2]));
        sendMessage(getLastEditView("UpdateWaitDialog").getHandler(), Utils.UPDATE_WAIT_DIALOG, data);
        return 0;
    }

    /**
     * The open window (activity) that shows the data object, a node's self, or null when none is
     * open. Scripts then call its own members: Refresh, GetControl, InjectJavascript...
     */
    @ScriptAllowed
    @Nullable
    public IXoneActivity getView(Object... args)
    {
        Utils.CheckNullParameters("GetView", args);
        Utils.CheckIncorrectParamCount("GetView", args, 1);

        // A non-data-object argument makes the cast throw. Null is returned when no window shows
        // the object.
        return xoneApp.get().getActivityFromObject((IXoneObject) args[0]);
    }

    // ***************** STATIC HELPERS *******************

    /**
     * Trims a name given by a script and drops the quotes around it: " 'name' " gives name.
     */
    public static String cleanScriptStringValue(String sValue)
    {
        if (sValue == null)
            return null;

        String sResult = sValue.trim();
        // The length check keeps a lone quote (length 1) from matching both ends. " 'a' " gives a,
        // "'a\"" stays as it is, and "'" stays "'".
        if (sResult.length() > 1
                && ((sResult.startsWith("\"") && sResult.endsWith("\"")) || (sResult.startsWith("'") && sResult.endsWith("'"))))
            sResult = sResult.substring(1, sResult.length() - 1).trim();

        return sResult;
    }

    /**
     * Starts the camera to take a photo. The size limits, the quality and the script callbacks
     * stay on the activity, which stores the photo in its selected property when the result
     * (request code 508) comes back.
     */
    public static void startPhotoIntent(@NonNull XoneBaseActivity baseActivity, int nMaxSize, int nMaxWidth, int nMaxHeight, int nQuality,
                                        @Nullable Function jsOnSuccess, @Nullable Function jsOnCancelled, @Nullable IXoneObject selfObject) throws IOException
    {
        // A random UUID in the name keeps each photo from overwriting an earlier one. The path is
        // on external storage under xone/tmpfolder.
        File photo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/tmpfolder/ph_" + UUID.randomUUID().toString() + ".jpg");
        File parent = photo.getParentFile();
        // Failing here happens before any state is set on the activity.
        if (!parent.exists() && !parent.mkdirs())
            throw new IOException("Cannot create parent folder " + parent.getAbsolutePath());

        // Everything the result needs is stored on the activity before launching, because the
        // photo comes back to it later as request code 508.
        baseActivity.setPhotoPath(photo);
        baseActivity.setCameraFileMaxSize(nMaxSize);
        baseActivity.setCameraFileMaxWidth(nMaxWidth);
        baseActivity.setCameraFileMaxHeight(nMaxHeight);
        baseActivity.setCameraFileCompressQuality(nQuality);
        baseActivity.setCameraOnSuccess(jsOnSuccess);
        baseActivity.setCameraOnCancelled(jsOnCancelled);
        baseActivity.setCameraSelfObject(selfObject);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.getFileUri(baseActivity, photo));
        // The camera writes into the EXTRA_OUTPUT URI, so it gets write access as well as read
        // access.
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        baseActivity.startActivityForResult(takePictureIntent, Utils.ACTIVITY_PHOTO_CAMERA);
    }

    // ***************** INTERNALS *******************

    /**
     * Shows the box and waits, checking every 100 ms, for a button number of 0 or more. Called on
     * the UI thread this would never return, so the callers refuse that thread first.
     */
    private synchronized int doMessageBox(int nOptions, String sTitle, String sText, String sSound, String sVibrate, int nRepeat) throws InterruptedException
    {
        // Reset before showing so an answer left from an earlier box is not taken as this box's
        // answer.
        setMessageBoxResponseButton(-1);
        xoneApp.get().showMessageBox(nOptions, sTitle, sText, sSound, sVibrate, nRepeat);
        return waitMessageBoxResponse();
    }

    @Nullable
    private synchronized String doInputString(String sTitle, String sText) throws InterruptedException
    {
        // Cleared along with the button, so text typed in an earlier dialog is never returned.
        m_sMessageBoxText = null;
        setMessageBoxResponseButton(-1);
        xoneApp.get().showMessageBox(INPUT_DIALOG, sTitle, sText, DEFAULT_SOUND, null, 0);

        // Any button other than OK counts as cancel.
        if (waitMessageBoxResponse() != BUTTON_OK)
            return null;

        return m_sMessageBoxText;
    }

    private int waitMessageBoxResponse() throws InterruptedException
    {
        int nResult = getMessageBoxResponseButton();
        // No timeout: only a button number of 0 or more, or an interrupt, ends the wait.
        while (nResult < 0) {
            Thread.sleep(100);
            nResult = getMessageBoxResponseButton();
        }

        return nResult;
    }

    @Nullable
    private static XoneBaseActivity getBaseActivity()
    {
        final IXoneActivity lastEditView = xoneApp.get().getLastEditView();
        // Only a XoneBaseActivity counts as a view that shows boxes itself; other edit views fall
        // back to xoneApp.
        if (lastEditView instanceof XoneBaseActivity)
            return (XoneBaseActivity) lastEditView;

        return null;
    }

    @NonNull
    private static IXoneActivity getLastEditView(@NonNull String sMethodName)
    {
        final IXoneActivity lastEditView = xoneApp.get().getLastEditView();
        if (lastEditView == null)
            throw new IllegalStateException(sMethodName + "(): No edit view is visible");

        return lastEditView;
    }

    private static void sendMessage(@NonNull Handler handler, int nWhat, @NonNull Bundle data)
    {
        // Taken from the handler's message pool, so the message is never sent to another handler.
        final Message msg = handler.obtainMessage(nWhat);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * From the visible activity when there is one, otherwise as a new task of the application.
     */
    private static void startActivity(@NonNull Intent intent)
    {
        final xoneApp app = xoneApp.get();
        final Activity currentActivity = app.getCurrentActivity();

        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        } else {
            // Starting an activity from the application context, outside an activity, requires a
            // new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }
    }

    private static String getFilesPath(String sPath)
    {
        final xoneApp app = xoneApp.get();
        // Relative paths resolve under the running app's files folder.
        return Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sPath, false, Utils.FILES_PATH);
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        // Keys are lower-cased names. Optional parameters (true) are exactly those the methods
        // read with defaults.
        Hashtable<String, IRuntimeTypeInfo> lstResult = new Hashtable<String, IRuntimeTypeInfo>();
        XoneVBSTypeInfoHolder oInfo;

        oInfo = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("CollName", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
        // GetInputString lists Options, but the method never reads a third argument.
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Caption", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Options", RuntimeParameterType.RTTI_PARAM_LONG, false);
        oInfo.AddParam("Sound", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Vibrate", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Repeat", RuntimeParameterType.RTTI_PARAM_LONG, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("Sound", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Vibrate", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Repeat", RuntimeParameterType.RTTI_PARAM_LONG, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("CallBack", RuntimeParameterType.RTTI_PARAM_STRING, true);
        oInfo.AddParam("Interval", RuntimeParameterType.RTTI_PARAM_LONG, true);
        oInfo.AddParam("Flag", RuntimeParameterType.RTTI_PARAM_LONG, true);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("openfile", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("openurl", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("path", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("ensurevisible", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("target", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("targettype", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("startscanner", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("scanertype", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("barcodetype", RuntimeParameterType.RTTI_PARAM_STRING, true);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("ShowToast", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("MessageText", RuntimeParameterType.RTTI_PARAM_STRING, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("ShowNotification", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("Id", RuntimeParameterType.RTTI_PARAM_LONG, false);
        oInfo.AddParam("Title", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Text", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("DataObject", RuntimeParameterType.RTTI_PARAM_OBJECT, true);
        oInfo.AddParam("NodeName", RuntimeParameterType.RTTI_PARAM_STRING, true);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("SetMaxWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("Max", RuntimeParameterType.RTTI_PARAM_LONG, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("UpdateWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("Title", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Text", RuntimeParameterType.RTTI_PARAM_STRING, false);
        oInfo.AddParam("Value", RuntimeParameterType.RTTI_PARAM_LONG, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        oInfo = new XoneVBSTypeInfoHolder("GetView", RuntimeTypeInfoType.RTTI_FUNCTION);
        oInfo.AddParam("DataObject", RuntimeParameterType.RTTI_PARAM_OBJECT, false);
        lstResult.put(oInfo.getName().toLowerCase(Locale.US), oInfo);

        return lstResult;
    }
}
