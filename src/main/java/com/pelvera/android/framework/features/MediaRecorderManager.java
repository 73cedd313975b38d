/*
 * Wraps one shared MediaRecorder for audio capture and, when recording stops, hands the output
 * file path to a script node and optionally to a data property. Callers configure it in
 * MediaRecorder's required order: reset (microphone source and listeners), setOutputFormat,
 * setAudioEncoder, setOutputFile, optionally setMaxDuration, then start. Stopping resets the
 * recorder to its idle state, so reset and the setters must run again before the next start.
 * Reaching the maximum duration stops the recording through the same path as an explicit stop.
 */
package com.pelvera.android.framework.features;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.IOException;

public class MediaRecorderManager implements 
									MediaRecorder.OnInfoListener,
									MediaRecorder.OnErrorListener 
{
	private MediaRecorder	mediaRecorder		= null;
	/**
	 * Node run by ExecuteNodeAsyncTask after a stop; cleared after each stop that finds an edit
	 * view.
	 */
	private String 			sCallbackNode 		= null;
	private String 			sDestinationProperty = null;
	private String			sOutputFile			= null;
	/**
	 * Set by start and cleared by stopAudioRecord; it reflects only calls made through this class.
	 */
	private boolean			bIsRecording		= false;

	private static MediaRecorderManager	instance = null;
	
	private MediaRecorderManager() {}
	
	public static boolean isInstantiated() {
		return instance != null;
	}
	
	public static MediaRecorderManager getInstance() {
		if (instance == null) 
		{
			MediaRecorderManager manager = new MediaRecorderManager();
			
			manager.setMediaRecorder(new MediaRecorder());
			instance = manager;
		}
		return instance;
	}
	
	private void setMediaRecorder(MediaRecorder mr) {
		mediaRecorder = mr;
	}
	
	/**
	 * Without a last edit view the recorder is stopped with errors swallowed and no callback runs.
	 * Otherwise a stop error propagates before the flag is cleared.
	 */
	@SuppressLint("NewApi")
	public void stopAudioRecord() {
		XoneBaseActivity activity 	= (XoneBaseActivity) xoneApp.get().getLastEditView();
		
		if (activity == null) {
			try {
				stopMediaRecorder();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			bIsRecording = false;
			
			return;
		}
		
		boolean bOk = stopMediaRecorder();
		
		if (!bOk)
			return;
		
		// The task is built before the callback node is cleared, so it keeps the node name; the
		// output path is its only argument.
		ExecuteNodeAsyncTask task = new ExecuteNodeAsyncTask(activity, 
															activity.getDataObject(), 
															activity.getHandler(), 
															getCallbackNode(), 
															new Object[] {sOutputFile});
		
		if (!TextUtils.isEmpty(sDestinationProperty)) {
			activity.UpdateDataObjectValueV3(activity.getDataObject(), sDestinationProperty, new Object[] {sOutputFile}, false, false);
		}
		
		setCallbackNode(null);
		setDestinationProperty(null);

		// From API 11 on, the serial executor is named explicitly so node tasks run one at a time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		else
			task.execute();
		
		bIsRecording = false;
	}
	
	private boolean stopMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.reset();
			return true;
		}
		return false;
	}
	
	/**
	 * Sets the microphone as source, which must come before setOutputFormat, and attaches this
	 * object as info and error listener again.
	 */
	public void reset() {
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOnInfoListener(this);
		mediaRecorder.setOnErrorListener(this);
	}
	
	public void setOutputFormat(int nOutputFmt) {
		mediaRecorder.setOutputFormat(nOutputFmt);
	}
	
	public void setAudioEncoder(int nAudioEncoder) {
		mediaRecorder.setAudioEncoder(nAudioEncoder);
	}
	
	public void setOutputFile(String sFullFilePath) {
		sOutputFile = sFullFilePath;
		
		mediaRecorder.setOutputFile(sFullFilePath);
	}
	
	public void setMaxDuration(int nMaxDurationMs) {
		mediaRecorder.setMaxDuration(nMaxDurationMs);
	}
	
	public void setCallbackNode(String sNode) {
		sCallbackNode = sNode;
	}
	
	public void setDestinationProperty(String sProperty) {
		sDestinationProperty = sProperty;
	}
	
	private String getCallbackNode() {
		return sCallbackNode;
	}
	
	public void start() throws IOException {
		mediaRecorder.prepare();
		mediaRecorder.start();
		
		bIsRecording = true;
	}
	
	public boolean isRecording() {
		return bIsRecording;
	}
	
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		switch (what) {
			case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
				stopAudioRecord();
				
				break;
			default:
				break;
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("An error has happened. nWhat: ").append(what).append(" nExtra: ").append(extra);
		
		Utils.DebugLog("XoneAndroidFramework", "MediaRecorderManager onError(): " + sb.toString());
	}
}
