/*
 * Handles edits made directly inside the rows of a list: focus changes on text boxes, clicks on
 * the small buttons beside fields, and check box toggles. Each handler first finds the row's data
 * object by walking up from the touched view to the nearest IXoneView for its row id (getRowId),
 * then looking that id up in the named collection of the parent object (getXoneRowObject). Writes,
 * selection state (selected property, selected view, scroll offsets), dialogs and started
 * activities all go through the owning XoneBaseActivity. Click actions that can run scripts first
 * flush the last focused view through UpdateFieldAsyncTask and only act in its success callback.
 */
package com.pelvera.android.framework.hypermedia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.asynctasks.UpdateFieldAsyncTask;
import com.pelvera.android.framework.features.SoundManager;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.views.XOneButton;
import com.pelvera.android.framework.views.XOneContentSlider;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnClick;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.CXoneNameValuePair;
import xone.utils.StringUtils;

public class EditInRowEvents
{
    /**
     * Owning activity. It receives every data write, keeps the current selection, registers
     * permission listeners, shows dialogs and starts the lookup activity.
     */
    public XoneBaseActivity baseActivity;
    /**
     * Used only for error reporting when committing a text box on focus loss; the other error
     * paths use baseActivity.getHandler() instead.
     */
    public Handler handler;

    /**
     * Resolves a row's object inside a child collection of data. A missing collection throws
     * NullPointerException. A String id goes to the String overload of get; any other id is cast
     * to Integer, so a Long or other type throws ClassCastException. The looked-up object is
     * returned without a null check.
     */
    public static IXoneObject getXoneRowObject (@NonNull IXoneObject data,
                                                @NonNull String collectionName,
                                                @NonNull Object rowId)
                   throws Exception
    {
        IXoneCollection collection = data.Contents(collectionName);

        if (collection==null)
            throw new NullPointerException("Cannot get data collection");

        IXoneObject object;

        // Ids produced by getRowId arrive here either as a trimmed String or as the raw object
        // held by the container, so both lookup overloads are needed.
        if (rowId instanceof String)
            object = collection.get ((String)rowId);
        else
            object = collection.get ((Integer)rowId);

        return object;
    }


    public EditInRowEvents(@NonNull XoneBaseActivity baseActivity,
                           @NonNull Handler handler)
    {    this.baseActivity = baseActivity;
         this.handler = handler;
    }

    /**
     * ACTION_CALL places the call directly rather than opening a dialer, which needs the
     * CALL_PHONE permission; callers reach this only through checkPermissionAndMakePhoneCall. An
     * empty number does nothing.
     */
    @SuppressLint("MissingPermission")
    private void makePhoneCall(@NonNull CharSequence sNumber)
    {   if (TextUtils.isEmpty(sNumber))
            return;

        // For a number "12345" the intent data becomes the URI "tel:12345"; the text is
        // concatenated unchanged, so spaces or other characters go straight to Uri.parse.
        String sFullPhone = "tel:" + sNumber;

        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(sFullPhone));
        // NEW_TASK lets the call screen start as its own task.
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseActivity.startActivity(callIntent);
    }

    /**
     * Calls at once when CALL_PHONE is already granted. Otherwise it builds a
     * PermissionsRequestTask carrying the phone request code and a message, and the call runs only
     * from onPermissionsGranted with the captured number. A denial does nothing, so the user gets
     * no call and no further message from here.
     */
    private void checkPermissionAndMakePhoneCall(@NonNull CharSequence sNumber)
    {
        if (TextUtils.isEmpty(sNumber))
            return;

        boolean isGranted = PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CALL_PHONE);

        if (isGranted)
        {
            makePhoneCall(sNumber);
        }
        else
        {
            PermissionsRequestTask grantedTask =
                new PermissionsRequestTask(false,
                                           EditViewHyper.REQUEST_CODE_PERMISSIONS_PHONE_ATTRIBUTE,
                                           baseActivity.getString(R.string.you_must_enable_permissions_to_use_this_app),
                                           Manifest.permission.CALL_PHONE)
            {   @Override
                public void onPermissionsGranted(@NonNull List<String> permissionsApplied)
                {   makePhoneCall(sNumber);
                }

                @Override
                public void onPermissionsDenied(@NonNull List<String> permissionsDenied)
                {
                }
            };

            // The task is registered with the activity before the request is made, so the activity
            // can pass the permission result back to it.
            baseActivity.addOnPermissionsGrantedListener(grantedTask);
            PermissionManager.askPermissions(baseActivity, grantedTask);
        }
    }

    /**
     * Builds the filter for the lookup list from the text typed in the linked field. With a
     * template, the marker ##VAL## is replaced either by the escaped text or by nothing. Without a
     * template, a LIKE clause on sField is built, or null is returned. Any exception is printed
     * and yields null, so the caller then sends no filter.
     */
    @Nullable
    private String applyFilterValues (IXoneObject dataObj,
                                      String sFilter,
                                      String sProp,
                                      CharSequence textVal,
                                      String sField)
    {   try
        {   String sNewFilter = null;

            if (!TextUtils.isEmpty(sFilter))
            {
                // The typed text counts as a search term only when it is non-empty and differs
                // from the value stored in sProp. Text still equal to the stored value leaves the
                // marker empty. For example, the template CODE='##VAL##' then becomes CODE=''.
                if (!TextUtils.equals(dataObj.GetRawStringField(sProp), textVal) && !TextUtils.isEmpty(textVal))
                    sNewFilter = sFilter.replace("##VAL##", escapeSqlLiteral(textVal));
                else
                    sNewFilter = sFilter.replace("##VAL##", "");
            }
            else if (!TextUtils.equals(dataObj.GetRawStringField(sProp), textVal) && !TextUtils.isEmpty(textVal))
            {
                // For sField NAME and typed text O'Neil this gives NAME like '%O''Neil%', matching
                // the text anywhere in the field.
                sNewFilter = sField + " like '%" + escapeSqlLiteral(textVal) + "%'";
            }

            return sNewFilter;
        }
        catch(Exception e)
        {   e.printStackTrace();
        }

        return null;
    }

    // Doubles single quotes so the typed text stays inside the SQL string literal
    private static String escapeSqlLiteral(@NonNull CharSequence textVal)
    {
        return textVal.toString().replace("'", "''");
    }

    /**
     * Clears the focus of whichever view currently holds it in the given view's hierarchy.
     */
    public static void loseFocus(@NonNull View anyView)
    {
        View rootView = anyView.getRootView();
        if (rootView == null)
            return;

        // findFocus searches from the window's root, so the view that gets cleared need not be
        // anyView or one of its descendants.
        View currentFocus = rootView.findFocus();

        if (currentFocus == null)
            return;

        currentFocus.clearFocus();
    }

    /**
     * Handles focus changes for two kinds of text box. A plain property box (edittext) records the
     * selection on focus and commits its text to the row object on focus loss. A linked lookup box
     * (editmapcolltext) only records the selection and switches its focus formatting. The whole
     * call is skipped while the activity is refreshing. A missing row id or collection throws to
     * the caller.
     */
    public void onFocusChange(Context context,
                              IXoneObject dataObject,
                              ICollectionListView vParentContent,
                              IXoneListAdapter listAdapter,
                              String sCollName,
                              View ViewToUpdate,
                              int nScrollX,
                              int nScrollY, boolean hasFocus)
                throws Exception
    {
        if (baseActivity.isRefreshing())
            return;

        // The row is resolved before the view id is checked, so both branches share dataObjectRow,
        // and the lookup runs even for ids that match neither branch.
        Object  objID = getRowId(ViewToUpdate);
        IXoneObject dataObjectRow = getXoneRowObject(dataObject,
                                                     sCollName,
                                                     objID);

        if (ViewToUpdate.getId()== R.id.edittext)
        {
            // The property name comes from the container's tag. See getXoneViewPropName for how a
            // TextInputEditText differs from other text boxes.
            String sProp = getXoneViewPropName(ViewToUpdate);
            XoneCSSTextBox dataCSS = new XoneCSSTextBox(dataObjectRow,
                                                        sProp,
                                                        1);
            if (hasFocus)
            {
                // Boolean.parseBoolean is true only for "true" in any letter case; a null or other
                // value leaves the text as it is.
                boolean bClearTextField = Boolean.parseBoolean(dataObjectRow.FieldPropertyValue(sProp, "clear-on-edit"));
                if (bClearTextField)
                {
                    EditText editText = (EditText) ViewToUpdate;
                    // While the text is emptied, the focus listener is detached and then
                    // reattached as vParentContent. This cast requires vParentContent to implement
                    // View.OnFocusChangeListener, otherwise it throws ClassCastException.
                    editText.setOnFocusChangeListener(null);
                    editText.setText("");
                    editText.setOnFocusChangeListener((View.OnFocusChangeListener)vParentContent);
                }

                // On gaining focus the field becomes the activity's selected property, with no
                // selected view, and the list's scroll offsets are stored with it.
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView (null);
                baseActivity.setScrollSeleted(nScrollX,
                                              nScrollY );
                
                XoneCSS.applyFormatFocusToTextBox(context, (EditText) ViewToUpdate, dataCSS, true);
            }
            else
            {
                EditText text = (EditText) ViewToUpdate;
                // On losing focus the box's whole text is read and written as a single-element
                // String array. The false argument is passed to UpdateDataObjectValue unchanged.
                String sValue = text.getText().toString();

                XoneCSS.applyFormatFocusToTextBox(context, (EditText) ViewToUpdate, dataCSS, false);

                try
                {
                    baseActivity.UpdateDataObjectValue(dataObjectRow,
                                                       sProp,
                                                       new String[]{sValue},
                                                       false);

                    // After the object is written, the adapter's cached value for this row and
                    // property is set to the same text, so the cached row matches the object.
                    listAdapter.updateListItemCachedItemValue(objID, sProp, sValue);
                }
                catch (Exception e)
                {   ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
                }
            }
        }
        else if (ViewToUpdate.getId()== R.id.editmapcolltext)
        {
            // Unlike the plain box, the property name here is the text view's own tag, not its
            // container's.
            String sProp = (String) ViewToUpdate.getTag();
            XoneCSSTextBox dataCSS = null;

            try
            {  dataCSS = new XoneCSSTextBox(dataObjectRow,
                                            sProp,
                                            1);
            }
            catch (Exception e)
            {  e.printStackTrace();
            }

            if (hasFocus)
            {
                // The selection is recorded the same way as for the plain box, but there is no
                // clear-on-edit handling here.
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView (null);
                baseActivity.setScrollSeleted(nScrollX,
                                              nScrollY  );
                
                EditText editText = (EditText) ViewToUpdate;
                XoneCSS.applyFormatFocusToTextBox(context, editText, dataCSS, true);
            }
            else
            {   EditText editText = (EditText) ViewToUpdate;
                XoneCSS.applyFormatFocusToTextBox(context, editText, dataCSS, false);
            }
        }
    }

    /**
     * Dispatches a click by the clicked view's id. The row object is resolved first, so a view
     * with no IXoneView ancestor throws before any branch runs. Any XOneButton whose id matches no
     * branch is handled like the view button, and other unmatched views do nothing.
     */
    public void onClick(IXoneObject dataObject,
                        ICollectionListView vParentContent,
                        String sCollName,
                        View ViewParent,
                        int nScrollX,
                        int nScrollY)
               throws Exception
    {
        Object objID = getRowId(ViewParent);
        IXoneObject dataObjectRow = getXoneRowObject(dataObject,
                                                     sCollName,
                                                     objID);
        
        if (ViewParent.getId()== R.id.editslidebutton)
        {
            ((XOneContentSlider) ViewParent.getParent().getParent()).changeView();
        }
        else if (ViewParent.getId()== R.id.editundo)
        {
            // Undo for a plain text box. It restores the value saved before editing (getOldItem)
            // or, when there is none, the current raw value. It then puts the cursor at the end,
            // writes the value back and returns focus to the box. A missing box or empty tag does
            // nothing.
            View edittext = Utils.getViewFirstID(ViewParent, R.id.edittext);

            if (edittext==null)
                return;

            String sProp = (String) edittext.getTag();

            if (StringUtils.IsEmptyString(sProp))
                return;

            String sOldValue = null;

            // For example, if a field held "abc" and was edited to "abx", getOldItem gives "abc".
            // The box shows "abc" with the cursor at position 3, and the row gets "abc" again.
            if (dataObjectRow.getOldItem(sProp)!=null)
                sOldValue = String.valueOf(dataObjectRow.getOldItem(sProp));
            else
                sOldValue = dataObjectRow.GetRawStringField(sProp);

            if (sOldValue!=null)
            {
                EditText editText = (EditText) edittext;
                editText.setText(sOldValue);
                editText.setSelection(sOldValue.length());
            }
            else
            {
                EditText editText = (EditText) edittext;
                editText.setText(null);
            }

            // The restored value is also written to the row, so the object matches the box without
            // waiting for a focus change.
            baseActivity.UpdateDataObjecValue(dataObjectRow,
                                                        sProp,
                                                        sOldValue);

            edittext.requestFocus();
        }
        else if (ViewParent.getId()== R.id.editdelete)
        {
            // Delete only empties the text box. The row object is updated later, when the box
            // loses focus and onFocusChange commits the empty text, until then the undo button can
            // still restore the old value.
            View edittext = Utils.getViewFirstID(ViewParent, R.id.edittext);

            if (edittext==null)
                return;

            String sProp = (String) edittext.getTag();

            if (StringUtils.IsEmptyString(sProp))
                return;

            EditText editText = (EditText) edittext;
            editText.setText(null);

            // Emptying the box reveals the undo button with its icon and makes it clickable.
            ImageButton btnUndo = (ImageButton) Utils.getViewFirstID(ViewParent, R.id.editundo);
            if (btnUndo!=null)
            {
                btnUndo.setBackgroundResource(R.drawable.undo_icon);
                btnUndo.setVisibility(View.VISIBLE);
                btnUndo.setClickable(true);
            }

            // The delete button hides itself once the box is empty.
            ViewParent.setVisibility(View.GONE);

            edittext.requestFocus();
            
            // The keyboard is requested right after focus, so the user can type a new value at
            // once.
            InputMethodManager imm = Utils.getInputMethodManager(xoneApp.get());
            imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);

        }
        else if (ViewParent.getId()== R.id.edittimebutton)
        {
            // The time and date buttons share one helper, which gets the id of their text view and
            // the dialog to open.
            editDateTimeButtonClick(ViewParent, vParentContent, nScrollX, nScrollY, R.id.edittimetext,Utils.TIME_DIALOG_ID);
        }
        else if (ViewParent.getId()== R.id.editdatebutton)
        {
            editDateTimeButtonClick(ViewParent, vParentContent, nScrollX, nScrollY, R.id.editdatetext,Utils.DATE_DIALOG_ID);
        }
        else if (ViewParent.getId()== R.id.editviewbutton)
        {
            editViewButtonClick(ViewParent, dataObjectRow, nScrollX, nScrollY);
        }
        else if (ViewParent.getId()== R.id.editphotoshut)
        {
            // For the photo and signature buttons, updateLastFocusedView must return true before
            // anything happens. The property name then comes from the tag of the button's
            // grandparent.
            if (baseActivity.updateLastFocusedView())
            {
                View vParent = (View) ViewParent.getParent().getParent();
                String sProp = (String) vParent.getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(null);
            }
        }
        else if (ViewParent.getId()== R.id.editphotoclear)
        {
            if (baseActivity.updateLastFocusedView())
            {
                View vParent = (View) ViewParent.getParent().getParent();
                String sProp = (String) vParent.getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(null);

                if (!TextUtils.isEmpty(sProp))
                {
                    // Clearing a photo writes a single null value, and the activity is then
                    // refreshed so the row is redrawn without the image.
                    baseActivity.UpdateDataObjectValue(dataObjectRow,
                                                       sProp,
                                                       new Object[]{null});

                    baseActivity.Refresh (true, null);
                }
            }
        }
        else if (ViewParent.getId()== R.id.editphotoatt)
        {
            if (baseActivity.updateLastFocusedView())
            {
                // For the attachment button the property name is the clicked view's own tag, not
                // an ancestor's.
                String sProp = (String) ViewParent.getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(null);

                boolean bIsFormSoftKeys = TextUtils.isEmpty(sProp);
            }
        }
        else if (ViewParent.getId()== R.id.signbuttonshut)
        {
            if (baseActivity.updateLastFocusedView())
            {
                View vParent = (View) ViewParent.getParent().getParent();
                String sProp = (String) vParent.getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(null);
            }
        }
        else if (ViewParent.getId()== R.id.signbuttonclear)
        {
            // Clearing a signature writes null like clearing a photo, but no Refresh follows here.
            if (baseActivity.updateLastFocusedView())
            {
                View vParent = (View) ViewParent.getParent().getParent();
                String sProp = (String) vParent.getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(null);

                if (!TextUtils.isEmpty(sProp))
                {
                    baseActivity.UpdateDataObjectValue(dataObjectRow,
                                                       sProp,
                                                       new Object[]{null});
                }
            }
        }
        else if (ViewParent.getId()== R.id.editvideoimg)
        {

        }
        else if (ViewParent.getId()== R.id.editattviewbutton)
        {
            // For attachment views, the text view is located relative to the clicked view, and the
            // property name is the tag of the clicked view's direct parent. That text view becomes
            // the selected view.
            if (baseActivity.updateLastFocusedView())
            {
                View vEditText = Utils.getViewFirstID(ViewParent, R.id.editatttext);
                if (vEditText == null)
                    return;

                String sProp = (String) ((View) ViewParent.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(vEditText);

                boolean bIsFormSoftKeys = TextUtils.isEmpty(sProp);

            }
        }
        else if (ViewParent.getId()== R.id.editattcancel)
        {
            if (baseActivity.updateLastFocusedView())
            {
                View vEditText = Utils.getViewFirstID(ViewParent, R.id.editatttext);
                if (vEditText == null)
                    return;

                String sProp = (String) ((View) ViewParent.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(vEditText);

                if (!TextUtils.isEmpty(sProp))
                {
                    // Cancelling an attachment writes null to the row, empties the shown name, and
                    // hides the cancel button found relative to the text view. A missing button is
                    // skipped.
                    baseActivity.UpdateDataObjectValue(dataObjectRow,
                                                       sProp,
                                                       new Object[]{null});
                    ((TextView) vEditText).setText(null);

                    ImageView viewAttCancel = (ImageView) Utils.getViewFirstID(vEditText, R.id.editattcancel);

                    if (viewAttCancel!=null)
                        viewAttCancel.setVisibility(View.GONE);
                }
            }
        }
        else if (ViewParent.getId()== R.id.editatttext)
        {
            if (baseActivity.updateLastFocusedView())
            {
                View vEditText = Utils.getViewFirstID(ViewParent, R.id.editatttext);
                if (vEditText == null)
                    return;

                String sProp = (String) ((View) ViewParent.getParent()).getTag();
                baseActivity.setPropSelected(sProp);
                baseActivity.setSelectedView(vEditText);

                boolean bIsFormSoftKeys = TextUtils.isEmpty(sProp);
            }
        }
        else if (ViewParent.getId()== R.id.editcombobutton)
        {
            // The combo button flushes the focused field and opens the inline edit dialog (see
            // editComboButtonClick).
            editComboButtonClick(ViewParent, vParentContent,nScrollX,nScrollY);
        }
        else if (ViewParent.getId()== R.id.editmapcolldelete)
        {
            // Deleting a linked value changes the key field named by "linkedto", not the displayed
            // field. The write happens only when linkedfield, linkedto and the key field's mapcol
            // and mapfld properties are all non-empty, and only after updateLastFocusedView
            // returns true.
            if (baseActivity.updateLastFocusedView()==false)
                return;

            EditText editText = (EditText) Utils.getViewFirstID(ViewParent, R.id.editmapcolltext);
            if (editText==null)
                return;

            ViewGroup pSelParent = (ViewGroup) ViewParent.getParent();
            String sProp = (String) pSelParent.getTag();

            baseActivity.setPropSelected(sProp);
            baseActivity.setSelectedView(editText);
            baseActivity.setScrollSeleted(nScrollX,
                                          nScrollY);

            String sValueField = dataObjectRow.FieldPropertyValue(sProp, "linkedfield");
            String sKeyField = dataObjectRow.FieldPropertyValue(sProp, "linkedto");

            if (!StringUtils.IsEmptyString(sValueField) &&
                    !StringUtils.IsEmptyString(sKeyField))
            {
                String sCollOrg = dataObjectRow.FieldPropertyValue(sKeyField, "mapcol");
                String sKeyOrg = dataObjectRow.FieldPropertyValue(sKeyField, "mapfld");

                if (!StringUtils.IsEmptyString(sCollOrg) &&
                        !StringUtils.IsEmptyString(sKeyOrg))
                {
                    // A missing type is treated as "T", which does not start with "N", so the key
                    // gets an empty string. Any type starting with "N" gets the number 0 instead.
                    String sType = dataObjectRow.FieldPropertyValue(sKeyField, "type");
                    if (TextUtils.isEmpty(sType))
                        sType = "T";

                    if (sType.startsWith("N"))
                    {
                        baseActivity.UpdateDataObjectValue(dataObjectRow,
                                                            sKeyField,
                                                            new Object[]{0},
                                                            true);
                    }
                    else
                    {
                        baseActivity.UpdateDataObjectValue(dataObjectRow,
                                                            sKeyField,
                                                            new String[]{""},
                                                            true);
                    }
                }
            }
        }
        else if (ViewParent.getId()== R.id.editmapcollundo)
        {
            // Undo for a linked value. It writes back the key field's old item or, if there is
            // none, its current value, which leaves the key unchanged. The same four linked-field
            // properties must be non-empty.
            if (baseActivity.updateLastFocusedView()==false)
                return;

            View editText = Utils.getViewFirstID(ViewParent, R.id.editmapcolltext);
            if (editText==null)
                return;

            ViewGroup pSelParent = (ViewGroup) ViewParent.getParent();
            String sProp = (String) pSelParent.getTag();

            baseActivity.setPropSelected(sProp);
            baseActivity.setSelectedView(editText);
            baseActivity.setScrollSeleted(nScrollX,
                                          nScrollY);

            String sValueField = dataObjectRow.FieldPropertyValue(sProp, "linkedfield");
            String sKeyField = dataObjectRow.FieldPropertyValue(sProp, "linkedto");

            if (!StringUtils.IsEmptyString(sValueField) &&
                    !StringUtils.IsEmptyString(sKeyField))
            {
                String sCollOrg = dataObjectRow.FieldPropertyValue(sKeyField, "mapcol");
                String sKeyOrg = dataObjectRow.FieldPropertyValue(sKeyField, "mapfld");

                if (!StringUtils.IsEmptyString(sCollOrg) &&
                        !StringUtils.IsEmptyString(sKeyOrg))
                {
                    Object pValue = null;

                    if (dataObjectRow.getOldItem(sKeyField)!=null)
                        pValue = dataObjectRow.getOldItem(sKeyField);
                    else
                        pValue = dataObjectRow.get(sKeyField);

                    baseActivity.UpdateDataObjectValue(dataObjectRow,
                                                        sKeyField,
                                                        new Object[]{pValue},
                                                        true);
                }
            }
        }
        else if (ViewParent.getId()== R.id.editmapcollbutton)
        {
            // Opens MainListCollectionActivity on the lookup collection ("mapcol"), passing the
            // mask, filters and key field ("mapfld"). The pick comes back to baseActivity under
            // request code Utils.ACTIVITY_MAPCOLL. Missing app data or a missing collection throws
            // NullPointerException to the caller.
            if (baseActivity.updateLastFocusedView()==false)
                return;

            TextView editText = (TextView) Utils.getViewFirstID(ViewParent, R.id.editmapcolltext);
            if (editText==null)
                return;

            ViewGroup pSelParent = (ViewGroup) ViewParent.getParent();
            String sProp = (String) pSelParent.getTag();

            baseActivity.setPropSelected(sProp);
            baseActivity.setSelectedView(editText);
            baseActivity.setScrollSeleted(nScrollX,
                                          nScrollY);

            String sValueField = dataObjectRow.FieldPropertyValue(sProp, "linkedfield");
            String sKeyField = dataObjectRow.FieldPropertyValue(sProp, "linkedto");

            if (!StringUtils.IsEmptyString(sValueField) &&
                    !StringUtils.IsEmptyString(sKeyField))
            {
                String sCollOrg = dataObjectRow.FieldPropertyValue(sKeyField, "mapcol");
                String sKeyOrg = dataObjectRow.FieldPropertyValue(sKeyField, "mapfld");
                String sFilter = dataObjectRow.FieldPropertyValue(sKeyField, "filter", false);

                if (!StringUtils.IsEmptyString(sCollOrg) &&
                    !StringUtils.IsEmptyString(sKeyOrg))
                {
                    IXoneApp xoneAppTemp = xoneApp.getAppData ();
                    if (xoneAppTemp==null)
                        throw new NullPointerException("Error, appData is null");

                    IXoneCollection xoneCollection = xoneAppTemp.GetCollection(sCollOrg);

                    if (xoneCollection==null)
                        throw new NullPointerException("Collection " + sCollOrg + " doesn't exist");

                    String sLinkFilter = dataObjectRow.FieldPropertyValue(sKeyField, "linkfilter", false);

                    // The template filter goes through PrepareSqlString before ##VAL## is
                    // substituted, and the finished filter goes through it again below. The link
                    // filter gets only that second pass.
                    if (!StringUtils.IsEmptyString(sFilter))
                    {
                        sFilter = dataObjectRow.PrepareSqlString(sFilter);
                    }

                    // "nomenmask" is preferred and "mask" is the fallback. The value is parsed
                    // with Integer.valueOf, so a non-numeric mask throws NumberFormatException
                    // before the activity starts.
                    String sAttMask = xoneCollection.CollPropertyValue("nomenmask");

                    if (TextUtils.isEmpty(sAttMask))
                        sAttMask = xoneCollection.CollPropertyValue("mask");
                    
                    Intent mapFieldIntent = new Intent(baseActivity, MainListCollectionActivity.class);
                    mapFieldIntent.setAction(Intent.ACTION_MAIN);
                    mapFieldIntent.putExtra("collname",
                                            sCollOrg);

                    mapFieldIntent.putExtra("isMapCollListExtended", true);

                    if (!TextUtils.isEmpty(sAttMask))
                    {
                        Integer IntNomenMask = Integer.valueOf(sAttMask);
                        mapFieldIntent.putExtra("mask", IntNomenMask);
                    }

                    // The text currently shown in the linked box becomes the search term. For
                    // example, typing "ann" over a stored "Anna" with no template and linkedfield
                    // NAME gives the filter NAME like '%ann%'.
                    CharSequence textVal = Utils.getValueFromView(editText);

                    String newFilter = applyFilterValues(dataObjectRow,
                                                         sFilter,
                                                         sProp,
                                                         textVal,
                                                         sValueField);
                    
                    String newLinkFilter = applyFilterValues(dataObjectRow,
                                                             sLinkFilter,
                                                             sProp,
                                                             textVal,
                                                             sValueField);
                    
                    // Null or empty filters are left out of the intent, so the list opens
                    // unfiltered on that filter.
                    if (!TextUtils.isEmpty(newFilter))
                    {
                        newFilter = dataObjectRow.PrepareSqlString(newFilter);
                        mapFieldIntent.putExtra("filter", newFilter);
                    }
                    
                    if (!TextUtils.isEmpty(newLinkFilter))
                    {
                        newLinkFilter = dataObjectRow.PrepareSqlString(newLinkFilter);
                        mapFieldIntent.putExtra("linkfilter",  newLinkFilter);
                    }

                    mapFieldIntent.putExtra("mapfld", sKeyOrg);
                    baseActivity.startActivityForResult(mapFieldIntent, Utils.ACTIVITY_MAPCOLL);
                }
            }
        }
        else if (ViewParent.getId() == R.id.editextrabt)
        {   if (baseActivity.updateLastFocusedView()==false)
                return;

            View editText = null;
            CharSequence valueNumber = null;

            if (ViewParent.getId() == R.id.editextrabt)
                editText= Utils.getViewFirstID(ViewParent, R.id.edittext);
            else if (ViewParent.getId() == R.id.editmapcoltel)
                editText= Utils.getViewFirstID(ViewParent, R.id.editmapcolltext);
            else if (ViewParent.getId() == R.id.editcombotel)
                editText= Utils.getViewFirstID(ViewParent, R.id.editcombotext);


            valueNumber = Utils.getValueFromView(editText);

            if (!TextUtils.isEmpty(valueNumber))
                checkPermissionAndMakePhoneCall(valueNumber);
        }
        else if (ViewParent.getId() == R.id.editmapcoltel)
        {   if (baseActivity.updateLastFocusedView()==false)
            return;

            View editText = null;
            CharSequence valueNumber = null;

            if (ViewParent.getId() == R.id.editextrabt)
                editText= Utils.getViewFirstID(ViewParent, R.id.edittext);
            else if (ViewParent.getId() == R.id.editmapcoltel)
                editText= Utils.getViewFirstID(ViewParent, R.id.editmapcolltext);
            else if (ViewParent.getId() == R.id.editcombotel)
                editText= Utils.getViewFirstID(ViewParent, R.id.editcombotext);


            valueNumber = Utils.getValueFromView(editText);

            if (!TextUtils.isEmpty(valueNumber))
                checkPermissionAndMakePhoneCall(valueNumber);
        }
        else if (ViewParent.getId() == R.id.editcombotel)
        {   if (baseActivity.updateLastFocusedView()==false)
            return;

            View editText = null;
            CharSequence valueNumber = null;

            if (ViewParent.getId() == R.id.editextrabt)
                editText= Utils.getViewFirstID(ViewParent, R.id.edittext);
            else if (ViewParent.getId() == R.id.editmapcoltel)
                editText= Utils.getViewFirstID(ViewParent, R.id.editmapcolltext);
            else if (ViewParent.getId() == R.id.editcombotel)
                editText= Utils.getViewFirstID(ViewParent, R.id.editcombotext);


            valueNumber = Utils.getValueFromView(editText);

            if (!TextUtils.isEmpty(valueNumber))
                checkPermissionAndMakePhoneCall(valueNumber);
        }
        else if (ViewParent instanceof XOneButton)
            editViewButtonClick (ViewParent, dataObjectRow, nScrollX, nScrollY);
    }    

    /**
     * Runs a button's action. Focus is cleared and the button is disabled. UpdateFieldAsyncTask
     * then flushes the last focused view, and on success the button's "onclick" script runs if one
     * exists. Otherwise a "method" of the form executenode(name) runs. Script and node tasks
     * receive the button and are started without re-enabling it here. Paths that start no task
     * re-enable it, as does onError.
     */
    private void editViewButtonClick(View ViewParent, IXoneObject dataObjectRow, int nScrollX, int nScrollY)
    {    final XOneButton button = (XOneButton) ViewParent;
         final String sProp = (String) button.getTag();
         final IXoneObject dataObject = dataObjectRow;

         // Clearing focus first lets the focused text box handle its focus loss before the click's
         // update runs.
         loseFocus(button);
         button.setClickable(false);

         UpdateFieldAsyncTask.Callback callback =
            new UpdateFieldAsyncTask.Callback()
            {
                @Override
                public void update () throws Exception
                {
                    // A failure to store the last focused value throws here, which sends the
                    // callback to onError instead of running the action.
                    baseActivity.updateLastFocusedViewWithException();
                }

                @Override
                public void onSuccessfulUpdate() throws Exception
                {
                    // A button without a property tag has no action, so it is simply re-enabled.
                    if (StringUtils.IsEmptyString(sProp))
                    {
                        button.setClickable(true);
                        return;
                    }

                    if (dataObject==null)
                    {
                        Utils.DebugLog("XoneAndroidFramework", "EditInRowEvents onClick(): Empty data object");
                        return;
                    }
                    
                    // The soft input setting for the property is applied to the view that was
                    // selected before, and only then is the button recorded as the new selection.
                    if (baseActivity.getSelectedView()!=null)
                        EditContentPager.applySoftInputAttribute(baseActivity.getSelectedView(),
                                                                 dataObject,
                                                                 sProp);

                    baseActivity.setPropSelected(sProp);
                    baseActivity.setSelectedView(button);
                    baseActivity.setScrollSeleted(nScrollX,nScrollY);

                    SoundManager.playSoundSimple(button.getSound());

                    // An onclick script takes precedence over the "method" property. The event
                    // object is passed to the script under the name "e".
                    EventHolderList list = dataObject.getEventCallback("onclick", sProp);

                    if (list!=null)
                    {   List<CXoneNameValuePair> listEvent = new ArrayList<>();

                        EventOnClick event = new EventOnClick(dataObject.getOwnerApp(), dataObject, sProp);
                        listEvent.add(new CXoneNameValuePair("e", event));

                        EventCallbackAsyncTask asyncTask = new EventCallbackAsyncTask(baseActivity,
                                                                                      dataObject,
                                                                                      baseActivity.getHandler(),
                                                                                      list,
                                                                                      listEvent.toArray(),
                                                                                      button,
                                                                                      null);
                        // The serial executor runs queued tasks one after another, so actions from
                        // successive clicks run in click order.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                        else
                            asyncTask.execute();

                        return;
                    }

                    String sMethod = dataObject.FieldPropertyValue(sProp, "method");

                    if (StringUtils.IsEmptyString(sMethod))
                    {
                        button.setClickable(true);
                        return;
                    }

                    // Example: "ExecuteNode(save) " is trimmed, and its prefix matches without
                    // regard to case. The "(" is at index 11, which passes the > 10 test, and the
                    // last ")" is at 16, so the node name is "save" with its case kept.
                    // "executenode()" yields an empty name, and the button is simply re-enabled.
                    sMethod = sMethod.trim();
                    if (sMethod.toLowerCase(Locale.US).startsWith("executenode"))
                    {
                        // The activity's result code is marked dirty as soon as the method names
                        // executenode, even if no node name can be parsed after that.
                        baseActivity.setResultCode(Utils.ACTIVITY_RESULT_CODE_DIRTY);

                        int nIndexStart = sMethod.indexOf("(");
                        int nIndexEnd = sMethod.lastIndexOf(")");

                        if (nIndexStart>10 && nIndexStart < nIndexEnd)
                        {
                            String sNodeName = sMethod.substring(nIndexStart+1,
                                                                 nIndexEnd);

                            if (!StringUtils.IsEmptyString(sNodeName))
                            {
                                ExecuteNodeAsyncTask asyncTask = new ExecuteNodeAsyncTask(baseActivity,
                                                                                          dataObject,
                                                                                          baseActivity.getHandler(),
                                                                                          sNodeName,
                                                                                          button);

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                    asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                                else
                                    asyncTask.execute();
                                return;
                            }
                        }
                    }
                    button.setClickable(true);
                }

                @Override
                public void onError(Exception e)
                {    button.setClickable(true);
                     // The button is re-enabled before the error is shown, so the user can retry.
                     ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e,xoneApp.getAppData());
                }
            };

        new UpdateFieldAsyncTask(callback).run();
    }

    /**
     * Flushes the last focused view, then selects the combo's text view in the list content,
     * stores the scroll offsets and shows the inline edit dialog. If the text view isn't found,
     * nothing is shown. Failures are reported, not thrown.
     */
    private void editComboButtonClick(final View view,
                                      final ICollectionListView vParentContent,
                                      final int nScrollX,
                                      final int nScrollY)
    {
        UpdateFieldAsyncTask.Callback callback =
                new UpdateFieldAsyncTask.Callback()
                {
                    @Override
                    public void update () throws Exception
                    {
                        baseActivity.updateLastFocusedViewWithException();
                    }

                    @Override
                    public void onSuccessfulUpdate()
                    {
                        View edittext = Utils.getViewFirstID(view, R.id.editcombotext);

                        if (edittext == null)
                            return;

                        vParentContent.setSelectedView(edittext, false);
                        baseActivity.setScrollSeleted(nScrollX, nScrollY);

                        baseActivity.showDialog(Utils.EDITINLINE_DIALOG_ID);
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
                    }
                };

        new UpdateFieldAsyncTask(callback).run();
    }

    /**
     * Same flow as the combo helper, with the text view id and dialog id supplied by the caller
     * for either the date or the time control.
     */
    private void editDateTimeButtonClick(final View view,
                                         final ICollectionListView vParentContent,
                                         final int nScrollX,
                                         final int nScrollY,
                                         final int nId,
                                         final int nDialog
                                         )
    {
        UpdateFieldAsyncTask.Callback callback =
                new UpdateFieldAsyncTask.Callback()
                {
                    @Override
                    public void update () throws Exception
                    {
                        baseActivity.updateLastFocusedViewWithException();
                    }

                    @Override
                    public void onSuccessfulUpdate()
                    {
                        View edittext = Utils.getViewFirstID(view, nId);

                        if (edittext == null)
                            return;

                        vParentContent.setSelectedView(edittext, false);
                        baseActivity.setScrollSeleted(nScrollX, nScrollY);

                        // The dialog is shown only after the selected view and scroll are set,
                        // since it edits whatever the list content currently has selected.
                        baseActivity.showDialog(nDialog);
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.getAppData());
                    }
                };

        new UpdateFieldAsyncTask(callback).run();
    }

    /**
     * Ignored while the activity refreshes. Otherwise the toggled button becomes the list
     * content's selected view. The boolean is written only when the activity's selected view, read
     * after that, is an ICollectionListView, which then stores it as its current view's value.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, ICollectionListView vParentContent)
    {
        if (baseActivity.isRefreshing())
            return;

        vParentContent.setSelectedView(buttonView, false);

        if (baseActivity.getSelectedView() instanceof ICollectionListView)
        {
            ICollectionListView CList = (ICollectionListView) baseActivity.getSelectedView();
            CList.setCurrentViewDataValue(new Object[]{isChecked}, true);
        }
    }

    // Walks up the hierarchy to the nearest IXoneView and returns the row id it holds
    @NonNull
    public static Object getRowId(View vCurrent)
    {   Object objID;

        // The search recurses up through parents until it reaches an IXoneView. Reaching a view
        // whose parent is not a View throws NullPointerException. CharSequence ids are trimmed, so
        // " 7 " becomes "7", and a blank id throws. Ids of other types are returned as they are.
        if (vCurrent instanceof IXoneView)
        {   objID = XoneBaseActivity.findViewContainerObjectId(vCurrent);
        }
        else
        {
            if (vCurrent.getParent() instanceof View)
                return getRowId((View) vCurrent.getParent());
            else
                throw new NullPointerException("Object ID in content not found");
        }

        if (objID==null)
            throw new NullPointerException("Object ID in content not found");

        if (objID instanceof CharSequence)
        {
            String sObjID = objID.toString().trim();

            if (TextUtils.isEmpty(sObjID))
                throw new NullPointerException("EditInRowEvents getRowId(): Cannot find row id");

            return sObjID;
        }

        return objID;
    }

    /**
     * A TextInputEditText walks up to the nearest IXoneView for its tag, while other text boxes
     * use their direct parent's tag. A tag that isn't a String throws ClassCastException.
     */
    private String getXoneViewPropName(@NonNull View vCurrent)
    {   String sViewPropName;

        if (vCurrent instanceof TextInputEditText)
        {
            View vContainer = getXoneView(vCurrent);

            sViewPropName = (String)vContainer.getTag();
        }
        else
        {
            sViewPropName = (String)((View)vCurrent.getParent()).getTag();
        }

        return sViewPropName;
    }

    @NonNull
    private View getXoneView(@Nullable View vCurrent)
    {   View vContainer = getXoneViewInternal(vCurrent);

        // Callers need a container, so none found is reported as NullPointerException instead of a
        // null result.
        if (vContainer==null)
            throw new NullPointerException("Cannot obtain view container");

        return vContainer;
    }

    @Nullable
    private View getXoneViewInternal(@Nullable View vCurrent)
    {   if (vCurrent==null)
            return null;

        // The view itself counts when it is an IXoneView. Otherwise the search continues through
        // its parents and returns null at the top of the hierarchy.
        if (vCurrent instanceof IXoneView)
            return vCurrent;


        ViewParent parent = vCurrent.getParent();
        if (parent instanceof View)
            return getXoneViewInternal((View)parent);

        return null;
    }
}
