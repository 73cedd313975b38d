/*
 * Runs a script node of a data object on an AsyncTask worker thread. The constructor captures the
 * arguments. onPreExecute, on the UI thread, extracts the node name and reads that node's refresh
 * attribute. doInBackground executes the node, sends script errors through handleErrors, clears
 * the app's busy flag, and then pauses 500 ms unless bExit or bRefresh rule it out. Exactly one of
 * onPostExecute and onCancelled runs and decrements the shared counter, so each task counts down
 * once.
 */
package com.pelvera.maps;

import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import xone.utils.StringUtils;

public class GpsServiceExecuteNodeAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
	private static final String TAG = "MapsViewExecuteNodeAsyncTask";

	private IXoneAndroidApp app;
	private IXoneApp appData;
	private String sOnlyNodeName;
	private String sNodeName;
	private boolean bIsUiEvent;
	/**
	 * Decides whether doInBackground pauses 500 ms after running. It defaults to true, is reset in
	 * onPreExecute, and is turned off for error -666.
	 */
	private boolean bRefresh = true;
	/**
	 * Set by handleErrors when the error text carries an exit marker; a true value skips the
	 * pause.
	 */
	private boolean bExit;

	private IXoneObject dataObject;
	private Object[] params;
	/**
	 * Shared with the creator of the task; this class only decrements it, once per task.
	 */
	private AtomicInteger nCounter;

	public GpsServiceExecuteNodeAsyncTask(IXoneAndroidApp app, IXoneObject dataObject, String sNodeName, Object[] params, AtomicInteger nCounter) {
		this.dataObject = dataObject;
		this.app = app;
		this.appData = app.appData();
		this.sNodeName = sNodeName;
		this.nCounter = nCounter;
		bExit = false;
		bIsUiEvent = false;

		// Other arguments are passed by reference. A null params array stays null, which later
		// selects the ExecuteNode call that takes only a name.
		if (params != null) {
			ArrayList<Object> argsList = new ArrayList<>();
			
			for (Object currObject : params)
				if (currObject instanceof List) {
					// Lists are passed on as copies in a Vector
					List lstArg = (List) currObject;
					argsList.add(new Vector(lstArg));
				} else
					argsList.add(currObject);

			this.params = argsList.toArray();
		}
		else
			this.params = null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		bRefresh = true;
		// getNodeName can return null when the text cannot be parsed, and the isEmpty checks here
		// and in doInBackground then skip execution.
		sOnlyNodeName = getNodeName(sNodeName);

		if (!TextUtils.isEmpty(sOnlyNodeName)) {
			IXmlNode xmlNode = dataObject.GetNode(getOnlyNodeName(sOnlyNodeName));
			if (xmlNode != null)
				bRefresh = StringUtils.ParseBoolValue(xmlNode.getAttrValue("refresh"), true);
		}
	}

	@Override
	protected Boolean doInBackground(Boolean... args) {

		if (!TextUtils.isEmpty(sOnlyNodeName))
			Thread.currentThread().setName(TAG + "::" + sOnlyNodeName);
		else
			Thread.currentThread().setName(TAG);

		// This return comes before the try, so it neither clears the busy flag nor pauses.
		if (appData == null || dataObject == null)
			return false;

		try {
			// This return is inside the try, so finally still clears the busy flag.
			if (TextUtils.isEmpty(sOnlyNodeName))
				return false;

			if (!bIsUiEvent) {
				// With arguments, the node is looked up by its name without any "(…)" part and run
				// with them. Without arguments, the extracted name is passed as it is.
				if (params != null)
					dataObject.ExecuteNode(dataObject.GetNode(getOnlyNodeName(sOnlyNodeName)), params);
				else
					dataObject.ExecuteNode(sOnlyNodeName);
			} else
				dataObject.ExecuteNode(getUiEvent(sNodeName), params);

			// An error recorded on the owner app without an exception being thrown is also
			// handled, with no exception message to fall back on.
			if (dataObject.getOwnerApp().getError() != null)
				handleErrors(null);
		} catch (final Exception e) {

			if (isAppDataError()) {
				// Error -666 outside of "selecteditem" skips the wait below
				if (appData.getError().getNumber() == -666 && !sNodeName.equals("selecteditem")) {
					bRefresh = false;
				}
			}

			// handleErrors still runs after -666, so the error can also set bExit or show a
			// message.
			handleErrors(e);
		} finally {
			if (appData != null)
				appData.setisbusy(false);
		}

		// The pause comes after the busy flag has been cleared.
		if (!bExit && bRefresh) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// true is returned even when the node failed.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		finishTheTask();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		finishTheTask();
	}

	private void finishTheTask() {
		if (nCounter != null)
			nCounter.decrementAndGet();
	}

	/**
	 * getError may itself throw, and any exception here counts as no error.
	 */
	private boolean isAppDataError() {
		try {
			return appData != null && appData.getError() != null;
		} catch (Exception ignored) {}

		return false;
	}

	/**
	 * Extracts the name from call text that contains "executenode", matching the keyword in any
	 * case. For example, "ExecuteNode(onTrack)" gives "onTrack", since nStart is 11, which is
	 * greater than 10. Text without the keyword or without parentheses, or an empty name such as
	 * "executenode()", returns the input unchanged. A null input throws inside the try and yields
	 * null.
	 */
	private String getNodeName(String sNodeName) {
		String sReturn = sNodeName;

		try {
			String sLower = sNodeName.toLowerCase();
			int nIndexOf = sLower.indexOf("executenode");

			if (nIndexOf >= 0) {
				int nStart = sNodeName.indexOf("(", nIndexOf);
				int nFin = sNodeName.indexOf(")", nStart);

				if (nStart > 10 && nStart < nFin) {
					sReturn = sNodeName.substring(nStart + 1, nFin);
					if (StringUtils.IsEmptyString(sReturn))
						sReturn = sNodeName;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			sReturn = null;
		}

		return sReturn;
	}

	/**
	 * Cuts at the first '(', so "onTrack(1,2)" gives "onTrack". A name that starts with '(' or has
	 * no '(' is returned unchanged, and null comes back as null.
	 */
	private static String getOnlyNodeName(String sNodeName) {
		String sReturn = sNodeName;

		try {
			int nIndexOf = sNodeName.indexOf('(');
			if (nIndexOf > 0) {
				sReturn = sNodeName.substring(0, nIndexOf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sReturn;
	}

	@Nullable
	private IXmlNode getUiEvent(String sEventName) {
		try {
			IXmlNode ui = dataObject.GetNode("ui");
			if (ui == null)
				return null;

			IXmlNode events = ui.SelectSingleNode("events");
			if (events == null)
				return null;

			IXmlNode result = events.SelectSingleNode("event", "name", sEventName);
			if (result == null)
				return null;

			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Markers in the error description decide the outcome. ##EXIT##, ##END## or ##LOGIN_START##
	 * set bExit, and ##EXITAPP## also tells the app to exit. Any other text shows a "GPS Error"
	 * box and clears bExit. Only a non-empty description clears the error. An empty description,
	 * or no error at all, shows the exception message instead when an exception exists.
	 */
	private void handleErrors(Exception e) {

		if (appData == null)
			return;

		String sMsgTitle = "GPS Error";

		if (appData.getError() != null) {
			String sError = appData.getError().getDescription();

			if (!StringUtils.IsEmptyString(sError)) {

				if ((sError.contains("##EXIT##")) || (sError.contains("##END##")))
					bExit = true;
				else if (sError.contains("##EXITAPP##")) {
					bExit = true;
					app.setExitApp(true);
				} else if (sError.contains("##LOGIN_START##"))
					bExit = true;
				else {
					bExit = false;
					// Passes "" where the exception branches pass e.getMessage().
					app.showMessageBox(0, sMsgTitle, "",
							"##DEFAULT##", null,
							1);
				}
				appData.getError().Clear();
			} else if (e != null) {
				app.showMessageBox(0, sMsgTitle, e.getMessage(),
						"##DEFAULT##", null,
						1);
			}
		} else if (e != null) {
			app.showMessageBox(0, sMsgTitle, e.getMessage(),
					"##DEFAULT##", null,
					1);
		}
	}
}
