package com.pelvera.android.framework.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog;
import com.pelvera.android.framework.dialogs.XoneTimePickerDialog_2_3;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.ui.runtime.UiUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@TargetApi(9)
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder>
{

	protected boolean bBeforeEditOk;
	protected boolean bExitAfterError;
	
	private ViewDispatcher viewDispatcher;
	private int nActivityId; 
	private AlertDialog vErrorDialog;
	public static final IntentFilter INTENT_FILTER = createIntentFilter();
    private final BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver(this);
    private LoadingScreenDialog vLoadingScreen;
    private final AtomicInteger nLoadingDialogShowCounter =  new AtomicInteger(0);
    protected int nOrphanObjectHashCode = -1;
    private boolean bIsActivityVisible;
    private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
    private IXoneObject dataObject;
    private String sPickFilePropName;
    private IXoneObject pickFileDataObject;
    private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<PermissionsRequestTask>();

	  
	/*EditInline dialog related functions on activity*/

	@NonNull
	private AlertDialog createCustomEditInline (@Nullable String sEditInlineTheme) throws Exception
	{
		final String sPropSelected = getPropSelected();
		final IXoneObject dataObject = getDataObject();
		
		String sPropertyTitle = dataObject.PropertyTitle(sPropSelected);
		ArrayList <HashMap<String, Object>> vMapColData = getMapColData ( getDataObject(), sPropSelected);
		
		AlertDialog.Builder vBuilder =  UiUtils.getNewThemedAlertDialogBuilder(this, sEditInlineTheme);
		
		vBuilder.setCancelable(true);

		vBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				// Removing the dialog, not just dismissing it, makes the next showDialog(2002)
				// call onCreateDialog again, so the list is rebuilt for whatever property is
				// selected at that time.
				removeDialog(2002); // Edit inline dialog
			}
		});
		
    	// The layout must contain editinlinetitle, editinlineinput, editinlinekeyboardbt and
    	// editinlinelistview, or the casts and calls below fail.
    	LinearLayout cInflater = (LinearLayout)View.inflate(this, R.layout.editinlinecustom, null);
    	
    	TextView vTitleText = (TextView)cInflater.findViewById(R.id.editinlinetitle);
    	vTitleText.setText(sPropertyTitle);

		final EditText vEditInlineInput = (EditText) cInflater.findViewById(R.id.editinlineinput);
		// The cursor is hidden because the field only filters the list; the keyboard button below
		// opens the soft input on demand.
		vEditInlineInput.setCursorVisible(false);
		ImageButton vKeyboardBtn = (ImageButton) cInflater.findViewById(R.id.editinlinekeyboardbt);
		
    	final ListView vEditInlineListView = (ListView)cInflater.findViewById(R.id.editinlinelistview);
    	
    	vKeyboardBtn.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View view) 
			{
				try 
				{
					getInputMethodManager().showSoftInput(vEditInlineInput, InputMethodManager.SHOW_IMPLICIT);
				}
				catch (Exception ex) 
				{
					handleError(ex);
				}
				
			}
			
		});
    	
    	vBuilder.setView(cInflater);

		vEditInlineListView.setAdapter(new SimpleAdapter(	this, vMapColData, R.layout.simple_list_item_1, new String[] {"title"}, new int[]{android.R.id.text1}));
		vEditInlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
			{
				try 
				{
					setMapValueFromAdapter((SimpleAdapter)adapterView.getAdapter(), dataObject, sPropSelected, position);
					// Dismiss first, then remove, so the cached instance is dropped and the next
					// edit-inline opening reloads the options for the current property.
					dismissDialog(2002);
					removeDialog(2002);
				}
				catch (Exception ex) 
				{
					handleError(ex);
				}				
			} 			
		});    		
		
		vEditInlineInput.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count)
			{
				try 
				{
					String sInput = cs.toString();
					// Empty input leaves the list where it is; clearing the field never moves the
					// selection.
					if (TextUtils.isEmpty(sInput))
						return;
					
					// Matching is a case-insensitive prefix test. The first item whose title (or
					// ID for ListItemProperties) starts with the typed text is selected, and the
					// search stops there.
					sInput = sInput.toLowerCase(Locale.getDefault());
					
		            ListAdapter cAdapter = vEditInlineListView.getAdapter();
		            int nSubMapCount = cAdapter.getCount();
		            Object cObject = null;
		            int i = 0;
		            for (i = 0; i< nSubMapCount; i++)
		            {
		            	Object cSubMap = cAdapter.getItem(i);
		            	if (cSubMap instanceof Map)
		            		cObject = ((Map<?, ?>)cSubMap).get("title");
						else if (cSubMap instanceof ListItemProperties){
							cObject = ((ListItemProperties) cSubMap).getsID();
						}
		            	if (cObject instanceof CharSequence && cObject.toString().toLowerCase().startsWith(sInput))
		            	{
		            		vEditInlineListView.setSelection(i);
		            		return;
		            	}	            	
		            }
					
				}
				catch (Exception ex) 
				{
					handleError(ex);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			@Override
			public void afterTextChanged(Editable arg0) {}
		    
		});      
  
        return vBuilder.create();
	}

	private InputMethodManager getInputMethodManager() 
	{
		return (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/*Dialog related functions on activity*/
	@Override
	protected Dialog onCreateDialog (int id)
	{
		try
		{
			// Every dialog ID is built from the currently selected view and data object. Any
			// exception is sent to handleError, and null is returned.
			View vListItem = getSelectedView();
			IXoneObject dataObject = getDataObject(); 
	
			if (id == 2000) // Date picker
			{
	    		// The date picker needs a selected view for its tag. A null view throws here and
	    		// ends in handleError with no dialog.
	    		String sTagName = (String) vListItem.getTag(); 
	            Calendar c = Calendar.getInstance();
	            
	            int nThemeResId = resolveDatePickerDialogTheme(dataObject, sTagName);
	            
	            // A themed constructor is used only from Honeycomb on; older versions fall back to
	            // the default look.
	            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
	            	return new DatePickerDialog(this, nThemeResId, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	            else
	            	return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	
			}
			else if(id == 2003) // Plain date picker
	        {
	            // Unlike 2000, this picker ignores field properties and always opens on today's
	            // date with the default theme.
	            Calendar c = Calendar.getInstance();
	            return new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	        }
	        else if (id == 2002) // Edit inline
	    	{
	    		SelectedProperty cSelectedProp = getSelectedProperty();
	    		return createEditInlineDialog (cSelectedProp);
	    	}
	    	else if (id == 2001) // Time picker
	        {
	    		String sTagName; 
	    		Calendar c = Calendar.getInstance();
	    		// Defaults apply when no view is selected: one-minute steps, mode 0, and the
	    		// current time.
	    		int nInterval = 1;
	    		int nTimeMode = 0;
	    		if (vListItem!=null)
	    		{
		    		sTagName = (String) vListItem.getTag();
		    		nInterval = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTagName, "time-interval"), 1);
		    		nTimeMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTagName, "time-mode"), 0);
					Calendar vCalendarFromText = null;
	
					StringBuilder sbReadString = new StringBuilder();
	
					sbReadString.append(((TextView)vListItem).getText());
	
					// The picker starts at the time already shown in the field. A negative part
					// from getTimePartFromString means it could not be parsed, and then the
					// current time is kept.
					if (sbReadString.length() > 0) 
					{			
						String sTime = sbReadString.toString();
						int nHour = Utils.getTimePartFromString(sTime, 0);
						int nMinute = Utils.getTimePartFromString(sTime, 1);
	
						if (nHour >= 0 && nMinute >= 0)
						{	
							vCalendarFromText = Calendar.getInstance();
			    			vCalendarFromText.set(Calendar.HOUR_OF_DAY, nHour);
			    			vCalendarFromText.set(Calendar.MINUTE, nMinute);
						}
	
					}
					if (null != vCalendarFromText)
						c = vCalendarFromText;
	    		}
	    		
	        	int nThemeResId = resolveTimePickerDialogTheme(nTimeMode);

	        	// An interval of 1 or less uses the platform picker. Larger values, such as 15,
	        	// use the Xone picker, which receives the interval.
	        	if (nInterval<=1)
	    		{
	    			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		    			return new TimePickerDialog(this, nThemeResId, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
		    		else
		    			return new TimePickerDialog(this, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);		    			
	    		}
	    		else
	    		{
	    			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		    			return new XoneTimePickerDialog(this, nThemeResId, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true, nInterval);
	    			return new XoneTimePickerDialog_2_3(this, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true, nInterval);
	    		}	
	        }
	    	else if (id == 2007) // Progress bar
	    	{
	    		ProgressDialog progressDialog = new ProgressDialog(this);
	    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    		// Title and message start empty; they are set on the dialog after it is created.
	    		progressDialog.setMessage(null);
	    		progressDialog.setTitle(null);
	    		// The spinner cannot be cancelled by the user; it must be closed from code.
	    		progressDialog.setCancelable(false);
	    		return progressDialog;
	    	}    	
			else if (id == 2017) // Info message
			{
	
				// The pending message values are read and then reset, so a later 2017 dialog does
				// not show stale text from this one.
				int nCodeMessage = getCodeMessage();
	    		CharSequence sTitleMessage = getTitleMessage();
	    		CharSequence sTextMessage = getTextMessage();
	    		
	    		setCodeMessage(0);
	    		setTitleMessage(null);
	    		setTextMessage(null);
	
				return getInfoMessageDialog(nCodeMessage, sTitleMessage, sTextMessage);
			}
			else if(id == 2027) // Message box
			{
				return new MessageBoxDialog(this);
			}
		}
		catch (Exception ex)
		{
			handleError(ex);
		}
		// Unknown IDs and failed creation both return null.
		return null;  
	}

    public void showInfoMessageDialog (int nCodeMessage, int nTitleId, CharSequence sTextMessage) 
    {
    	showInfoMessageDialog(nCodeMessage, getString(nTitleId), sTextMessage);
    }

    public void showInfoMessageDialog (int nCodeMessage, CharSequence sTitleMessage, CharSequence sTextMessage) 
    {

    	AlertDialog vAlertDialog = getInfoMessageDialog (nCodeMessage, sTitleMessage, sTextMessage);
    	// The message view exists only after show(), so the typeface is applied afterwards. A
    	// missing view is skipped.
    	vAlertDialog.show();
		
		TextView vTextView = (TextView)vAlertDialog.findViewById(android.R.id.message);
		if (vTextView!=null)
			vTextView.setTypeface(getDefaultTypeface()); 
	}

	@NonNull
	public AlertDialog getInfoMessageDialog (int nCodeMessage, CharSequence sTitleMessage, CharSequence sTextMessage)
	{
		xoneApp vclApp = xoneApp.get();
    	AlertDialog.Builder vAlertDialog = UiUtils.getNewThemedAlertDialogBuilder(this, vclApp.getAppTheme());
    	
		// Any nonzero code shows the alert icon; zero shows the info icon.
		if (nCodeMessage != 0)
			vAlertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		else
			vAlertDialog.setIcon(android.R.drawable.ic_dialog_info);

		
		// The title is set only when it is not empty; the message is always set, even if null.
		if (!StringUtils.IsEmptyString(sTitleMessage))
			vAlertDialog.setTitle(sTitleMessage);
		vAlertDialog.setMessage(sTextMessage);
		vAlertDialog.setCancelable(false);
		
		vAlertDialog.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() 
		{ 
			@Override 
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// Closing the message ends the edit view with 12 when the before-edit step did not
				// succeed or when exit after error is requested.
				if (!bBeforeEditOk || bExitAfterError)
					finishEditViewActivity(12);
			}
		});

		return vAlertDialog.create();
	}

	/**
	 * The date-mode field property chooses the theme. A null data object counts as mode 0.
	 */
	@SuppressLint("InlinedApi")
	public static int resolveDatePickerDialogTheme (@Nullable IXoneObject dataObject, String sTagName) throws Exception
	{
		int nTheme = 0;

		int nDtPickerMode = 0;
		if (dataObject!=null)
			nDtPickerMode = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sTagName,"date-mode"), 0);

		// Up to Marshmallow the result is a small numeric theme code. Modes 2 and 3 pick other
		// codes below Ice Cream Sandwich. Any unknown mode, including 0, gives the default code 3.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			switch (nDtPickerMode)
			{
			case 1: 
				nTheme = 2;
				break;
			case 2:
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 5;
				else
					nTheme = 3;
				break;
			case 3: 
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 4;
				else
					nTheme = 2;
				break;
			default: //Default
				nTheme = 3;
				break;
			}
		}
		else
		{
			// Above Marshmallow, mode 0 returns 0 so the dialog keeps its default theme. Modes 1
			// and 2 map to platform styles, and anything else maps to the dark DeviceDefault alert
			// style.
			switch (nDtPickerMode)
			{
			case 0:
				nTheme = 0;
				break;
			case 1: 
				nTheme = android.R.style.Theme_Holo_Dialog;
				break;
			case 2:
				nTheme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
				break;
			default: //Default
				nTheme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
				break;
			}		
		}
		return nTheme;		
	}

	/**
	 * This uses the same mapping as resolveDatePickerDialogTheme, keyed by time-mode instead of
	 * date-mode.
	 */
	@SuppressLint("InlinedApi")
	public static int resolveTimePickerDialogTheme (int nTimeMode)
	{
		int nTheme;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
		{
			switch (nTimeMode)
			{
			case 1: 
				nTheme = 2;
				break;
			case 2:
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 5;
				else
					nTheme = 3;
				break;
			case 3: 
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					nTheme = 4;
				else
					nTheme = 2;
				break;
			default: //Default
				nTheme = 3;
				break;
			}
		}
		else
		{
			switch (nTimeMode)
			{
			case 0:
				nTheme = 0;
				break;
			case 1: 
				nTheme = android.R.style.Theme_Holo_Dialog;
				break;
			case 2:
				nTheme = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
				break;
			default: //Default
				nTheme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
				break;
			}
		}
		
		return nTheme;
	}
	
	@Override
	public void onClick(View view)
	{
		
		// Clicks are ignored when no app data exists yet.
		IXoneApp vclApp = xoneApp.getAppData();
		if (vclApp==null)
			return;
		
        try 
        {   	
        	XoneGlobalUI vGlobalUI = (XoneGlobalUI)vclApp.getUserInterface();
			// The view tag carries the message box button number as text. An untagged view reports
			// 0. A tag that is not a number throws and goes to handleError.
			if (!TextUtils.isEmpty((String)view.getTag()))
            	vGlobalUI.setMessageBoxButtonClick(Integer.valueOf((String)view.getTag()));
			else
				vGlobalUI.setMessageBoxButtonClick(0);
        }
		catch (Exception e) 
		{
			handleError(e);
		}
	}

	
	@Override
	public ViewDispatcher getDispatcher()
	{
		return viewDispatcher;
	}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receiver is registered locally here and unregistered in onDestroy; both calls must
        // stay paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(baseActivityReceiver, INTENT_FILTER);
        
        // A random number identifies this activity in the app's activity stack, and onDestroy
        // removes it by this ID.
        nActivityId = getApp().getRandomNumberGenerator().nextInt();
        pickFileDataObject = null;
        sPickFilePropName = null;
        
		try
		{
			// While code is being hot-swapped, the screen stays on. Any failure here is ignored so
			// creation is never blocked.
			if (xoneApp.get().isHotswappingCode())
			{
				Window vWindow = getWindow();
				if (vWindow!=null)
					vWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		catch (Exception ignored)
		{
		}
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        
    	// Listeners see onResume and onPause only after the platform call and after the visibility
    	// flag is updated.
    	bIsActivityVisible = true;
    	if (lstActivityLifecycleListeners == null)
    		return;
    	
    	for (IActivityLifecycleListener currentListener :lstActivityLifecycleListeners)
    		currentListener.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
    	bIsActivityVisible = false;
    	if (lstActivityLifecycleListeners == null)
    		return;
    	
    	for (IActivityLifecycleListener currentListener :lstActivityLifecycleListeners)
    		currentListener.onPause();    	
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		if(viewDispatcher != null)
			viewDispatcher.StartCycle();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if(viewDispatcher != null)
			viewDispatcher.StopCycle();
	}
	
	@Override
	@TargetApi(9)
	public void requestNeededPermissions(PermissionsRequestTask permissionsRequestTask) throws Exception
	{
		// Only non-system permissions that are not yet granted are considered.
		ArrayList<PermissionStatus> lstNotGrantedPermissions = PermissionManager.getAllNotGrantedNonSystemPermissions(this, permissionsRequestTask);
		if (lstNotGrantedPermissions.size() > 0)
		{
			ArrayList<String> lstPermanentDeniedPermissions = new ArrayList<>();
			for (PermissionStatus currentDeniedPermission:lstNotGrantedPermissions)
			{
				String sPermissionName = currentDeniedPermission.getPermissionName();
				if (TextUtils.isEmpty(sPermissionName))
					sPermissionName = "";
				Utils.DebugLog("XoneAndroidFramework", "Permission denied: " + sPermissionName);
				// Permissions the user denied permanently cannot be asked for again. The user is
				// sent to app settings instead, and the task is told at once that they were
				// denied.
				if (currentDeniedPermission.userHasDeniedPermissionPermanently())
					lstPermanentDeniedPermissions.add(currentDeniedPermission.getPermissionName());
			}
			
			if(lstPermanentDeniedPermissions.size() > 0)
			{
				StringBuilder vMessage = new StringBuilder(permissionsRequestTask.getRequestMessage());
				Throwable vPermissionsException = new PermissionsException(vMessage);
				handleError(vPermissionsException, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface paramDialogInterface, int paramInt)
					{
						try
						{
							Intent cSettingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						    Uri cAppSettingsUri = Uri.fromParts("package", getPackageName(), null);
						    cSettingsIntent.setData(cAppSettingsUri);
						    startActivity(cSettingsIntent);
							// The activity finishes after opening settings; it does not wait for
							// the user to come back.
							finish();
						}
						catch (Exception vException)
						{
							handleError(vException);
						}
						
					}
				});
				
				permissionsRequestTask.onPermissionsDenied(lstPermanentDeniedPermissions);
			}
			else
			{
				// The task must be registered before asking, because onRequestPermissionsResult
				// finds it by request code.
				addOnPermissionsGrantedListener(permissionsRequestTask);
				PermissionManager.askPermissions(this, permissionsRequestTask);
			}
		}
		else
		{
			// Only this branch checks the task for null. When nothing is missing, every requested
			// permission is reported as granted.
			if (permissionsRequestTask!=null)
				permissionsRequestTask.onPermissionsGranted(Arrays.asList(permissionsRequestTask.getRequestedPermissions()));
		}
		
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Results whose request code matches no pending task are ignored. A found task is removed,
		// so each task gets one result.
		final PermissionsRequestTask currentRequestTask = PermissionManager.findAndRemovePermissionRequestTask(requestCode, lstPermissionsRequestTasks);
		if (currentRequestTask == null)
			return;
		
		ArrayList<String> lstGrantedPermissions = new ArrayList<>();
		ArrayList<String> lstDeniedPermissions = new ArrayList<>();
		// If the request is cancelled the arrays can be empty. Both lists then stay empty and the
		// task is reported as granted with no permissions.
		if (grantResults != null)
		{
			for(int nIndex = 0; nIndex < grantResults.length; nIndex++)
			{
				if (grantResults[nIndex] == PackageManager.PERMISSION_GRANTED)
					lstGrantedPermissions.add(permissions[nIndex]);
				else
					lstDeniedPermissions.add(permissions[nIndex]);
			}
		}
		
		try
		{
			if( lstDeniedPermissions.size() > 0 )
			{
				StringBuilder sbRequestMessage = new StringBuilder(currentRequestTask.getRequestMessage());
				
				// For a mandatory task, closing the error dialog asks again. The denied callback
				// still runs right away, before any retry.
				if (currentRequestTask.isMandatory())
				{
					Throwable vPermissionsException = new PermissionsException(sbRequestMessage);
					
					handleError(vPermissionsException, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface paramDialogInterface, int paramInt)
						{
							try
							{
								requestNeededPermissions(currentRequestTask);
							}
							catch (Exception vException)
							{
								handleError(vException);
							}
							
						}
					});
				}
				
				currentRequestTask.onPermissionsDenied(lstDeniedPermissions);
			}
			else
				currentRequestTask.onPermissionsGranted(lstGrantedPermissions);
		}
		catch (Exception vException)
		{
			handleError(vException);
		}
	}
	
    @Override
    protected void onDestroy()
    {
    	// Listeners are cleared first so none of them are called while the activity is being torn
    	// down.
    	if (lstActivityLifecycleListeners != null)
    		lstActivityLifecycleListeners.clear();
        SafeUnregisterReceiver (baseActivityReceiver);
		
    	if (viewDispatcher!= null)
    		viewDispatcher.CancelThread();
    	
    	xoneApp.get().removeActivityFromStack(getActivityID());
    	// -1 means no orphan edit object is owned; otherwise the app drops the object with this
    	// hash code.
    	if (nOrphanObjectHashCode!=-1)
    		xoneApp.get().dropEditObject(nOrphanObjectHashCode);

    	SafeDismissDialog (vErrorDialog);

    	//Comprobación de Loading screen al salir
        nLoadingDialogShowCounter.set(0);
    	SafeDismissDialog (vLoadingScreen);
    	
        // The superclass call runs last, after all of the activity's own resources are released.
        super.onDestroy();
    }

}
