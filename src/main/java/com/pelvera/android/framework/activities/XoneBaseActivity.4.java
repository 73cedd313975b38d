package com.pelvera.android.framework.activities;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.ScriptProgressDialog;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.Base64;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {

    private IXoneObject dataObject;
    private XoneDialogFragment vCustomMessageBox;
    private ProgressDialog vProgressDialog;
    protected boolean bIsWaitDialog;
    private int nActivityId;
    private int nCurrentMax = -1;
    private int nCurrentProgress;
    protected int _msgOptions = 0;
    protected String _msgSound = null;
    protected String _msgVibrate = null;
    protected int _msgRepeat = 0;
    protected XoneViewLayoutV2 _XoneViewLayout;

    private IXoneObject pickFileDataObject;
    private String sPickFilePropName;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 517: file picker request
        if (requestCode == 517 && resultCode == RESULT_OK && data != null){
            try {
                updateAttachmentProperty(data);
            }
            catch (Exception e) {
                handleError(e);
            }
        }
    }

    private void updateAttachmentProperty(@Nullable Intent data) throws Exception {
        try {
            if (data == null) {
                Utils.DebugLog("XoneAndroidFramework", "updateAttachmentProperty() called with null intent parameter");
                return;
            }

            if (pickFileDataObject == null) {
                throw new IllegalArgumentException("updateAttachmentProperty(): Empty target");
            }

            Uri oSource = data.getData();
            if (oSource == null) {
                throw new IllegalStateException("updateAttachmentProperty(): Cannot obtain source data");
            }

            String sScheme = oSource.getScheme();
            if (TextUtils.isEmpty(sScheme) || sScheme.compareTo(ContentResolver.SCHEME_CONTENT) != 0){
                updateAttachmentPropertyWithFileUri(oSource);
                return;
            }

            String sDumpFile = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "dump-file");
            // The dump-file property defaults to true, so a content URI is copied to a local file
            // unless the property explicitly disables it.
            boolean bDumpFile = StringUtils.ParseBoolValue(sDumpFile, true);
            if (bDumpFile){
                File oDump = dumpContentUriToFile(oSource);
                // The property receives the absolute path of the dumped copy, not the original
                // content URI.
                UpdateDataObjectValue(pickFileDataObject, sPickFilePropName, new String []{ oDump.getAbsolutePath() }, false);
            } else {
                // Si no tenemos que hacer el dump del content uri, entonces le seteamos el objeto uri directamente...
                pickFileDataObject.SetPropertyValue(sPickFilePropName, oSource);
                refresh(sPickFilePropName);
            }

        } finally {
            // The picker target is cleared on every exit, including exceptions, so a later result
            // for request 517 cannot write into a stale object or property.
            pickFileDataObject = null;
            sPickFilePropName = null;
        }
    }

    private File dumpContentUriToFile(@NonNull Uri oSource) throws IOException {
        InputStream oInputStream = null;
        FileOutputStream oOutputStream = null;

        try {
            ContentResolver oResolver = getContentResolver();
            oInputStream = oResolver.openInputStream(oSource);
            if (oInputStream == null) {
                throw new IOException("Cannot obtain input stream from content resolver");
            }

            String sExt = null;

            String sMimeType = oResolver.getType(oSource);
            if (!TextUtils.isEmpty(sMimeType)) {
                MimeTypeMap oMimeTypes = MimeTypeMap.getSingleton();
                sExt = oMimeTypes.getExtensionFromMimeType(sMimeType);
            }

            // A random UUID keeps repeated picks from overwriting each other. The extension comes
            // from the MIME type when one is known, e.g. image/jpeg gives attach_<uuid>.jpg;
            // otherwise the name has no extension.
            String sTempFileName = TextUtils.isEmpty(sExt) ? "attach_" + UUID.randomUUID().toString() : "attach_" + UUID.randomUUID().toString() + "." + sExt;

            File oDump = new File(xoneApp.get().getFilesPath(sTempFileName));
            oOutputStream = new FileOutputStream(oDump);

            // Copies in chunks of up to 1,000,000 bytes until read returns -1, so files of any
            // size are streamed and never held whole in memory.
            byte [] b = new byte[1000 * 1000];
            int nRead;
            while ((nRead = oInputStream.read(b)) != -1) {
                oOutputStream.write(b, 0, nRead);
            }

            return oDump;

        } finally {
            // Both streams are closed on success and on failure; either may still be null if
            // opening failed.
            Utils.closeSafely(oInputStream, oOutputStream);
        }
    }

    private void updateAttachmentPropertyWithFileUri(@NonNull Uri oSourceFileUri) throws Exception {
        String sSourceAbsoluteFile = oSourceFileUri.getPath();
        if (sSourceAbsoluteFile == null){
            throw new NullPointerException("Cannot update attachment property, path from uri is empty");
        }

        File oSourceFile = new File(sSourceAbsoluteFile);
        // A file URI pointing to a missing file is logged and skipped, and the property is left
        // unchanged.
        if (!oSourceFile.exists()) {
            Utils.DebugLog("XoneAndroidFramework", "updateAttachmentPropertyWithFileUri() called, but file does not exist");
            return;
        }

        String sPropMaxSize = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "file-maxsize");
        // A missing or unparsable file-maxsize yields 0, which means no size limit.
        long lMaxSize = NumberUtils.SafeToLong(sPropMaxSize, 0L);

        boolean bSizeOk = true;

        // The size is only checked for regular files; directories always pass.
        if (lMaxSize > 0 && oSourceFile.isFile()){
            long lFileSize = oSourceFile.length();
            bSizeOk = lFileSize <= lMaxSize;
        }

        if (bSizeOk) {
            String sFinalFileName = oSourceFile.getName();
            // The copy keeps the source file name, so a picked file with the same name as an
            // existing one in the files path replaces it.
            File oDestFile = new File(getApp().getFilesPath(sFinalFileName));

            Utils.copyFile(oSourceFile, oDestFile);

            String sPropEmbed = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "embed");
            boolean bEmbed = StringUtils.ParseBoolValue(sPropEmbed, false);

            // With embed set, the property holds the Base64 content of the copied file; otherwise
            // it holds only the bare file name, not the full path.
            String sFinalValue = bEmbed ? Base64.encodeFromFile(oDestFile.getAbsolutePath()) : sFinalFileName;
            UpdateDataObjecValue(pickFileDataObject, sPickFilePropName, sFinalValue);
        } else {
            String sMsgFail = pickFileDataObject.FieldPropertyValue(sPickFilePropName, "file-msgfail");
            // A custom file-msgfail text replaces the default size error message when it is not
            // empty.
            showInfoMessageDialog(-1, R.string.error, TextUtils.isEmpty(sMsgFail) ? getString(R.string.file_size_error) : sMsgFail);
        }
    }

    @Nullable
    public static IXoneViewContainer findViewContainer(View v) {
        if (v == null)
            return null;

        final ViewParent vp = v.getParent();

        return findViewContainer(vp);
    }

    @Nullable
    public static Object findViewContainerObjectId(View v) {

        IXoneViewContainer xoneViewContainer = findViewContainer(v);

        if (xoneViewContainer == null)
            return null;

        return xoneViewContainer.getObjectId();
    }

    @Nullable
    public static IXoneViewContainer findViewContainer(ViewParent vp) {
        if (vp == null)
            return null;

        if (vp instanceof IXoneViewContainer)
            return (IXoneViewContainer) vp;

        return findViewContainer(vp.getParent());
    }

    @NonNull
    private SelectedProperty getSelectedProperty() throws Exception {

        View selectedView = getSelectedView();
        String sSelectedProperty = getPropSelected();

        if (selectedView instanceof ICollectionListView) {

            ICollectionListView vCollectionListView = (ICollectionListView) selectedView;

            final IXoneObject selectedObject = vCollectionListView.getSelectedObject();
            sSelectedProperty = vCollectionListView.getSelectedProperty();

            return new SelectedProperty(selectedObject, sSelectedProperty);
        }

        return new SelectedProperty(getDataObject(), sSelectedProperty);
    }

    private static class SelectedProperty {

        private final IXoneObject dataObject;
        private final String sPropertyName;

        public SelectedProperty(@NonNull IXoneObject object, @NonNull String propName){
            dataObject = object;
            sPropertyName = propName;
        }

        public IXoneObject getDataObject(){
            return dataObject;
        }

        public String getPropertyName(){
            return sPropertyName;
        }

    }

    @NonNull
    private AlertDialog createEditInlineDialog(@NonNull SelectedProperty selectedProperty) throws Exception {
        final IXoneObject dataObject = selectedProperty.getDataObject();
        final String sPropName = selectedProperty.getPropertyName();

        String themeName = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "theme"), xoneApp.get().getAppTheme());
        String showInlineTitleProperty = dataObject.FieldPropertyValue(sPropName, "showinline-keyboard");
        boolean bShowInlineKeyboard = StringUtils.ParseBoolValue(showInlineTitleProperty, false);

        // With showinline-keyboard set, a custom inline editor is used instead of the
        // single-choice list below.
        if (bShowInlineKeyboard){
            return createCustomEditInline(themeName);
        }

        String sPropTitle = dataObject.PropertyTitle(sPropName);
        final ArrayList<HashMap<String, Object>> oList = getMapColData(dataObject, sPropName);

        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this, themeName);

        builder.setCancelable(true);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                // Dialog 2002 is removed, not just dismissed, so the next show rebuilds it from
                // the current data.
                removeDialog(2002);
            }
        });

        final SimpleAdapter adapter = new SimpleAdapter(
                this,
                oList,
                R.layout.simple_list_item_1,
                new String[] { "title" },
                new int[] { android.R.id.text1 });

        // -1 starts the list with no item checked.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                try{

                    setMapValueFromAdapter(adapter, dataObject, sPropName, which);
                    dialog.dismiss();
                    removeDialog(2002);

                }catch(Exception e){
                    handleError(e);
                }
            }
        });

        builder.setTitle(sPropTitle);

        return builder.create();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        try {
            String sSelectedProperty = getPropSelected();
            View vSelectedView = getSelectedView();
            IXoneObject oDataObject = getDataObject();

            switch (id) {
                case 2000:
                {
                    final DatePickerDialog oDateTime = (DatePickerDialog)dialog;

                    Calendar c = Calendar.getInstance();
                    // The date picker defaults to today; a stored Date, Calendar or date string
                    // overrides it. A string is parsed with the format its own shape suggests, and
                    // a parse failure ends up in handleError.
                    if (sSelectedProperty != null && oDataObject != null) {
                        Object oVal = oDataObject.get(sSelectedProperty);

                        if (oVal != null) {
                            if (oVal instanceof Date) {
                                c.setTime((Date)oVal);
                            } else if (oVal instanceof Calendar){
                                c = (Calendar)oVal;
                            } else if (oVal instanceof String){
                                SimpleDateFormat oFormat = new SimpleDateFormat(Utils.getCorrectFormatFromStringDate((String) oVal));
                                c.setTime(oFormat.parse((String) oVal));
                            }
                        }
                    }

                    // Seteamos la fecha/hora actual.
                    oDateTime.updateDate(
                        c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH),
                        c.get(Calendar.DATE)
                    );

                    break;
                }

                case 2001:

                    String sCurTime;
                    Calendar c = Calendar.getInstance();

                    if (vSelectedView != null) {
                        // The current time is read from the selected view's text, so that view
                        // must be a TextView or the cast throws.
                        sCurTime = new StringBuilder( ((TextView)vSelectedView).getText()).toString();

                        if (sCurTime != null && sCurTime.length() > 0) {
                            int nHour = Utils.getTimePartFromString(sCurTime, 0);
                            int nMinute = Utils.getTimePartFromString(sCurTime, 1);

                            // A negative hour or minute means the text could not be read as a
                            // time, and the current time is kept.
                            if (nHour >= 0 && nMinute >= 0) {
                                c.set(java.util.Calendar.HOUR_OF_DAY, nHour);
                                c.set(java.util.Calendar.MINUTE, nMinute);
                            }
                        }
                    }

                    int nHour = c.get(java.util.Calendar.HOUR_OF_DAY);
                    int nMinute = c.get(java.util.Calendar.MINUTE);

                    ((TimePickerDialog)dialog).updateTime(nHour, nMinute);
                    break;

                case 2017:

                    // Message code 0 shows the info icon; any other code shows the alert icon.
                    if (getCodeMessage() == 0)
                        ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_info);
                    else
                        ((AlertDialog)dialog).setIcon(android.R.drawable.ic_dialog_alert);

                    if (!StringUtils.IsEmptyString(getTitleMessage()))
                        dialog.setTitle(getTitleMessage());

                    ((AlertDialog)dialog).setMessage(getTextMessage());

                    break;

                case 2027:

                    ((MessageBoxDialog)dialog).refresh(_msgOptions, false, _msgSound, _msgVibrate, _msgRepeat, getTitleMessage(), getTextMessage());
                    break;

                case 2023:

                    // Opening dialog 2023 marks a wait dialog as active; it is cleared again when
                    // progress reaches the maximum.
                    bIsWaitDialog = true;

                    // Dialog 2023 must be a ScriptProgressDialog; the progress dialog kept in this
                    // activity is replaced by it.
                    vProgressDialog = (ScriptProgressDialog)dialog;
                    vProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    vProgressDialog.setProgress(nCurrentProgress);
                    vProgressDialog.setMessage("");
                    vProgressDialog.setTitle(null);
                    vProgressDialog.setCancelable(false);

                    break;
            }
        }
        catch (Exception e) {
            handleError(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ProgressDialog> T getProgressDialog() {
        return (T)vProgressDialog;
    }

    @Override
    public void setProgressDialog(ProgressDialog dialog) {
        vProgressDialog = dialog;
    }

    public synchronized void showProgressDialog() {
        if (vProgressDialog == null)
            vProgressDialog = ScriptProgressDialog.getNew(this);

        // Every show resets the bar to 0 of 0; setMaxWaitDialog sets the real maximum afterwards.
        vProgressDialog.setMax(0);
        vProgressDialog.setProgress(0);
        vProgressDialog.show();
    }

    public void setMaxWaitDialog(int nMax) {
        // -1 means no maximum was given, so 100 is used and progress reads as a percentage.
        if (nMax == -1)
            nMax = 100;

        nCurrentMax = nMax;

        showProgressDialog();

        if (vProgressDialog != null)
            vProgressDialog.setMax(nCurrentMax);
    }

    public void updateWaitDialog(String sTitle, String sText, int nProgress) {
        nCurrentProgress = nProgress;

        if (vProgressDialog != null) {
            vProgressDialog.setTitle(sTitle);
            vProgressDialog.setMessage(sText);
            vProgressDialog.setProgress(nCurrentProgress);

            // Without an earlier setMaxWaitDialog the maximum defaults to 100.
            if (nCurrentMax == -1) {
                vProgressDialog.setMax(100);
                nCurrentMax = 100;
            }
            else
                vProgressDialog.setMax(nCurrentMax);

            // The dialog closes on exact equality only: with a maximum of 100, progress 100 closes
            // it but 150 leaves it open. After closing, the next show creates a fresh dialog.
            if (nCurrentProgress == nCurrentMax) {
                bIsWaitDialog = false;
                vProgressDialog.dismiss();
                vProgressDialog = null;
            }
        }
    }

    @Nullable
    public XoneDialogFragment getMessageBox() {
        return vCustomMessageBox;
    }

    @Override
    public void AnimateProp(Context vContext, View vAnimatedView, IXoneObject oDataObject, String propName, boolean isSelected, int vVisibility) {
        // isSelected asks for the view to be hidden; if the view already has the target
        // visibility, nothing is animated.
        int nVisibility = isSelected ? View.GONE : View.VISIBLE;

        if (nVisibility == vVisibility)
            return;

        final String sAnimationIn = SafeFieldPropertyValue(oDataObject, propName,"animation-in", null);
        final String sAnimationOut = SafeFieldPropertyValue(oDataObject, propName,"animation-out", null );

        // Animation delays default to 600 when the property is missing or not a number.
        final int nAnimationInDelay = NumberUtils.SafeToInt(SafeFieldPropertyValue(oDataObject, propName, "animation-in-delay"), 600);
        final int nAnimationOutDelay = NumberUtils.SafeToInt(SafeFieldPropertyValue(oDataObject, propName, "animation-out-delay"), 600);

        AnimateView(vContext, vAnimatedView, sAnimationIn, sAnimationOut, isSelected, vVisibility, nAnimationInDelay, nAnimationOutDelay );
    }

    @Override
    public void AnimateFrame(Context vContext, View vAnimatedView, IXoneObject oDataObject, String frame, boolean isSelected, int vVisibility) {
        int finalVisibility = isSelected ? View.GONE : View.VISIBLE;

        if (finalVisibility == vVisibility)
            return;

        final String sAnimationIn = SafeFramePropertyValue(oDataObject, frame, "animation-in");
        final String sAnimationOut = SafeFramePropertyValue(oDataObject, frame,"animation-out");

        // A frame with neither animation switches visibility at once.
        if (!hasAnimation(sAnimationIn) && !hasAnimation(sAnimationOut)){
            vAnimatedView.setVisibility(finalVisibility);
            return;
        }

        final int nAnimationInDelay = NumberUtils.SafeToInt(SafeFramePropertyValue(oDataObject, frame, "animation-in-delay"), 600);
        final int nAnimationOutDelay = NumberUtils.SafeToInt(SafeFramePropertyValue(oDataObject, frame, "animation-out-delay"), 600);

        AnimateView(vContext, vAnimatedView, sAnimationIn, sAnimationOut, isSelected, vVisibility, nAnimationInDelay, nAnimationOutDelay );
    }

    private boolean hasAnimation(String sAnimation) {
        return !TextUtils.isEmpty(sAnimation);
    }

    @Override
    public void AnimateView(Context vContext, final View vAnimatedView, String sAnimationIn, String sAnimationOut, boolean isSelected, int vVisibility, int nAnimationInDelay, int nAnimationOutDelay) {
        int nVisibility = isSelected ? View.GONE : View.VISIBLE;

        if (nVisibility == vVisibility)
            return;

        // Showing makes the view visible before the in-animation starts; hiding keeps it visible
        // until the out-animation ends and only then sets GONE.
        if (hasAnimation(sAnimationIn) && vVisibility != View.VISIBLE) {
            vAnimatedView.setVisibility(View.VISIBLE);
            String sAni = StringUtils.getString(sAnimationIn, "##LEFT_IN##");
            Animation a = TransitionManager.createAnimation(vContext, sAni, nAnimationInDelay);
            vAnimatedView.startAnimation(a);
        }
        else if (hasAnimation(sAnimationOut) && vVisibility != View.GONE) {
            Animation a = TransitionManager.createAnimation(vContext, StringUtils.getString(sAnimationOut, "##LEFT_OUT##"), nAnimationOutDelay);
            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    vAnimatedView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationStart(Animation animation) { }
            });

            vAnimatedView.startAnimation(a);
        }
        else vAnimatedView.setVisibility(vVisibility);
    }

    /**
     * The group comes from a property placed in the frame; otherwise the lookup recurses into the
     * frame that contains this frame. Any failure and a frame that is found nowhere both yield "".
     */
    public String getGroupFromFrame(IXoneObject vDataObject, String frame) {
        try {
            IXmlNode node = vDataObject.getOwnerCollection().GetNode("prop", "frame", frame);

            if (node != null)
                return vDataObject.FieldPropertyValue(node.getAttrValue("name"), "group");

            node = vDataObject.getOwnerCollection().GetNode("frame", "frame", frame);

            if (node == null)
                return "";

            return getGroupFromFrame(vDataObject, node.getAttrValue("name"));
        }
        catch (Exception ignored) {
            return "";
        }
    }

    public void EnsureVisible(IXoneObject dataObject, String frame, String sType) throws Exception {

        ViewGroup tabContainer = findView(R.id.tabcontent);

        // Frame views are tagged with a ##FRAME## prefix; property views are tagged with the bare
        // property name.
        String sObj = "frame".equals(sType) ? "##FRAME##" + frame : frame;

        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            final View vChild = tabContainer.getChildAt(i);
            final View vObj = vChild.findViewWithTag(sObj);

            if (vObj != null) {
                // Tab content children are tagged ##GROUP## plus the group name, and the tab
                // header carries the bare group name as its tag.
                String sGroup = ((String) vChild.getTag()).replace("##GROUP##", "");
                EditTabHeaderItem tabHeaderItem = findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(sGroup);

                setTabSelected(tabHeaderItem);

                showTabContent(false, null, -1, null, -1, sObj);

                return;
            }
        }

        // When no built tab holds the object yet, its group is looked up from the data definition,
        // and nothing happens if it has no group.
        String sGroup = "frame".equals(sType) ? getGroupFromFrame(dataObject, frame) : dataObject.FieldPropertyValue(sObj, "group");

        if (TextUtils.isEmpty(sGroup))
            return;

        EditTabHeaderItem tabHeaderItem = findView(R.id.tabs_container_horizontal_scroll).findViewWithTag(sGroup);

        if (tabHeaderItem != null) {
            setTabSelected(tabHeaderItem);
            showTabContent(false, null, -1, null, -1, sObj);
        }
    }

    @Override
    public Integer getActivityID() {
        return nActivityId;
    }

    public void setXoneViewLayout(XoneViewLayoutV2 xoneViewLayoutV2){
        _XoneViewLayout = xoneViewLayoutV2;
    }

    public XoneViewLayoutV2 getXoneViewLayout(){
        return _XoneViewLayout;
    }

    private static void removeBitmapBackground(View child) throws Exception {
        Drawable bg = child.getBackground();

        // Only bitmap backgrounds are dropped; other drawables stay in place.
        if (bg != null && bg instanceof BitmapDrawable) {
            child.setBackgroundDrawable(null);
        }

        if (child instanceof IEditBaseContent) {
            ((IEditBaseContent) child).cleanAll(false, true);
        }
    }

    public static void removeChilds(@Nullable ViewGroup vGroup) throws Exception {

        if (vGroup == null)
            return;

        // Children are cleaned depth-first before the group is cleared, so nested groups are
        // emptied first.
        for (int i = 0; i < vGroup.getChildCount(); i++) {
            if (vGroup.getChildAt(i) instanceof ViewGroup) {
                removeChilds((ViewGroup)vGroup.getChildAt(i));

            } else {
                removeBitmapBackground(vGroup.getChildAt(i));
            }
        }

        // AdapterView does not support removeAllViews, so its children are only cleaned, never
        // removed.
        if (!(vGroup instanceof AdapterView)) {
            vGroup.removeAllViews();
        }

        //Elimino el background si existe.
        removeBitmapBackground(vGroup);
    }

    //region GPS methods
    public void startGpsConfigActivity() {

        Intent vIntent = null;

        try {
            // This lookup only tests whether the setting exists; when it is missing,
            // SettingNotFoundException leads to the plain security settings screen.
            Settings.System.getInt(getContentResolver(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");

            vIntent = new Intent("android.settings.SECURITY_SETTINGS_SETUPWIZARD");
        }
        catch (Settings.SettingNotFoundException ignored) {}


        if (vIntent == null)
            vIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        startActivity(vIntent);
    }
    //endregion
}
