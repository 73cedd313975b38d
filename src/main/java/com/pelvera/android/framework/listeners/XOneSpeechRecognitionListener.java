package com.pelvera.android.framework.listeners;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;

import xone.runtime.core.XoneDataObject;

/**
 * Callback that can be used to parse speech recognition results
 */
@TargetApi(8)
public class XOneSpeechRecognitionListener implements RecognitionListener {
	/**
	 * Weak reference so a pending recognition does not keep a finished activity alive.
	 */
	@NonNull
	private final WeakReference<IXoneActivity> weakReferenceActivity;
	@Nullable
	private final IXoneObject dataObject;
	@Nullable
	private final IXoneObject selfObject;
	private final String      sTargetProperty;
	@Nullable
	private final String      sLanguage;

	private final Function jsOnRecognize;
	private final Function jsOnError;
	private final Function jsOnReadyForSpeech;
	private final Function jsOnBeginningOfSpeech;
	private final Function jsOnRmsChanged;
	private final Function jsOnBufferReceived;
	private final Function jsOnEndOfSpeech;
	private final Function jsOnPartialResults;
	private final Function jsOnEvent;
	private final String sTag;

	/**
	 * Constructor
	 *
	 * @param activity       actividad que instancia el reconocimiento
	 * @param dataObject     objeto sobre el que se guarda el texto reconocido
	 * @param sTargetProperty propiedad sobre la que se aplica el reconocimiento por defecto; también sirve de tag para localizar el campo de edición
	 */
	public XOneSpeechRecognitionListener(@NonNull final IXoneActivity activity,
										 @NonNull final XoneDataObject dataObject,
										 @NonNull final String sTargetProperty) {
		if (activity == null) {
			throw new NullPointerException("activity == null");
		}

		if (dataObject == null) {
			throw new NullPointerException("dataObject == null");
		}

		// An empty property is rejected as well as null, because it also serves as the view tag
		// used to find the edit field.
		if (TextUtils.isEmpty(sTargetProperty)) {
			throw new NullPointerException("sTargetProperty == null");
		}

		this.weakReferenceActivity = new WeakReference<>(activity);
		this.dataObject = dataObject;
		this.selfObject = null;
		this.sTargetProperty = sTargetProperty;
		this.sTag = sTargetProperty;
		// This mode sets no JavaScript callbacks, so results and errors go to the target property.
		this.sLanguage = "";
		this.jsOnRecognize = null;
		this.jsOnError = null;
		this.jsOnReadyForSpeech = null;
		this.jsOnBeginningOfSpeech = null;
		this.jsOnRmsChanged = null;
		this.jsOnBufferReceived = null;
		this.jsOnEndOfSpeech = null;
		this.jsOnPartialResults = null;
		this.jsOnEvent = null;
	}

	/**
	 * Constructor
	 *
	 * @param activity                  actividad que instancia el reconocimiento
	 * @param selfObject                objeto en el que se resuelve self
	 * @param sLanguage                 (optional) idioma del reconocimiento
	 * @param jsOnRecognize             resultados
	 * @param jsOnError                 manejador de error
	 * @param jsOnReadyForSpeech        (optional) callback del evento
	 * @param jsOnBeginningOfSpeech     (optional) callback del evento
	 * @param jsOnRmsChanged            (optional) callback del evento
	 * @param jsOnBufferReceived        (optional) callback del evento
	 * @param jsOnEndOfSpeech           (optional) callback del evento
	 * @param jsOnPartialResults        (optional) callback del evento
	 * @param jsOnEvent                 (optional) callback del evento
	 */
	public XOneSpeechRecognitionListener(@NonNull final IXoneActivity activity,
										 @Nullable final IXoneObject selfObject,
										 @Nullable final String sLanguage,
										 @NonNull final Function jsOnRecognize,
										 @NonNull final Function jsOnError,
										 @Nullable final Function jsOnReadyForSpeech,
										 @Nullable final Function jsOnBeginningOfSpeech,
										 @Nullable final Function jsOnRmsChanged,
										 @Nullable final Function jsOnBufferReceived,
										 @Nullable final Function jsOnEndOfSpeech,
										 @Nullable final Function jsOnPartialResults,
										 @Nullable final Function jsOnEvent) {
		if (activity == null) {
			throw new NullPointerException("activity == null");
		}

		this.weakReferenceActivity = new WeakReference<>(activity);
		this.dataObject = null;
		this.selfObject = selfObject;
		this.sTargetProperty = null;
		// With no target property, results in this mode reach only jsOnRecognize and are never
		// written to a data object.
		this.sTag = null;
		this.sLanguage = sLanguage;
		this.jsOnRecognize = jsOnRecognize;
		this.jsOnError = jsOnError;
		this.jsOnReadyForSpeech = jsOnReadyForSpeech;
		this.jsOnBeginningOfSpeech = jsOnBeginningOfSpeech;
		this.jsOnRmsChanged = jsOnRmsChanged;
		this.jsOnBufferReceived = jsOnBufferReceived;
		this.jsOnEndOfSpeech = jsOnEndOfSpeech;
		this.jsOnPartialResults = jsOnPartialResults;
		this.jsOnEvent = jsOnEvent;
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
		Utils.DebugLog("XoneAndroidFramework", "onReadyForSpeech()");
		invokeCallback(jsOnReadyForSpeech, new ScriptBundleWrapper(params));
	}

	@Override
	public void onBeginningOfSpeech() {
		Utils.DebugLog("XoneAndroidFramework", "onBeginningOfSpeech()");
		invokeCallback(jsOnBeginningOfSpeech);
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		Utils.DebugLog("XoneAndroidFramework", "onRmsChanged()");
		invokeCallback(jsOnRmsChanged, rmsdB);
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		Utils.DebugLog("XoneAndroidFramework", "onBufferReceived()");
		// Wrapped in an array so the byte array is passed as a single argument instead of being
		// spread as varargs.
		invokeCallback(jsOnBufferReceived, new Object[] {buffer});
	}

	@Override
	public void onEndOfSpeech() {
		Utils.DebugLog("XoneAndroidFramework", "onEndOfSpeech()");
		invokeCallback(jsOnEndOfSpeech);
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
		Utils.DebugLog("XoneAndroidFramework", "onPartialResults()");
		invokeCallback(jsOnPartialResults, new ScriptBundleWrapper(partialResults));
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
		Utils.DebugLog("XoneAndroidFramework", "onEvent()");
		// The event type is written into the caller's bundle so the script sees it beside the
		// other parameters; with a null bundle it is dropped.
		if (params != null) {
			params.putInt("eventType", eventType);
		}
		invokeCallback(jsOnEvent, new ScriptBundleWrapper(params));
	}

	@Override
	public void onError(int error) {
		String strError = "";
		// The codes follow the SpeechRecognizer ERROR_* constants from 1 to 9; any other code
		// gives an empty message.
		switch (error) {
            case 1:
                strError = "Timeout while contacting network";
                break;
            case 2:
                strError = "Unspecified network error";
                break;
            case 3:
                strError = "Error while recording audio";
                break;
            case 4:
                strError = "Unspecified remote server error";
                break;
            case 5:
                strError = "Unspecified client side error";
                break;
            case 6:
                strError = "Timeout while waiting for user's speech";
                break;
            case 7:
                strError = "Error, no matchs found";
                break;
            case 8:
                strError = "Error, speech recognizer is busy";
                break;
            case 9:
                strError = "Error, permissions to record audio not granted";
                break;
            default:
                strError = "";
                break;
        }

		Utils.DebugLog("XoneAndroidFramework", "onError(): " + strError);
		if(jsOnError != null) {
			invokeCallback(jsOnError, strError);
		} else if(dataObject != null) {
			try {
				invokeSetValue("");
			}
			catch(Exception err) {
				handleError(err);
			}
		}
	}

	@Override
	public void onResults(Bundle results) {
		Utils.DebugLog("XoneAndroidFramework", "onResults()");
		ArrayList<String> strResult = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if(strResult != null && !strResult.isEmpty()) {
			// Only the first candidate is used; an empty list delivers nothing.
			String strResultText = strResult.get(0);

			if(jsOnRecognize != null) {
				invokeCallback(jsOnRecognize, strResultText);
			}
			else {
				// Results go to the property when there is no script callback, and that thread
				// drops them if the target property is null.
				invokeSetValue(strResultText);
			}
		}
	}

	private void invokeCallback(@Nullable final Function callback,
								@NonNull final Object... params) {
		if (callback == null) {
			return;
		}

		// Each event runs on its own new thread, so callbacks for events close together may run
		// out of order or overlap.
		new SpeechRecognitionCallbackThread(weakReferenceActivity, selfObject, callback, params).start();
	}

	private void invokeSetValue(@Nullable final String params) {
		new SpeechRecognitionCallbackThread(weakReferenceActivity, dataObject, sTargetProperty, sTag, params).start();
	}

	private void handleError(@NonNull final Exception exception) {
		final IXoneActivity activity = getActivity();
		// The instanceof check only rules out null, because getActivity returns null when the
		// activity is gone or destroyed.
		if (activity instanceof IXoneActivity) {
			activity.handleError(exception);
		} else {
			exception.printStackTrace();
		}
	}

	/**
	 * Hilo que ejecuta un callback de JavaScript o asigna el texto reconocido a la propiedad destino
	 */
	private static class SpeechRecognitionCallbackThread extends Thread {
		private static final String TAG = "SpeechRecognitionCallbackThread";
		private static final Object SELF_SCOPE_LOCK = new Object();

		@NonNull
		private final WeakReference<IXoneActivity> weakReferenceActivity;
		@Nullable
		private final IXoneObject       selfObject;
		@Nullable
		private final Function          callback;
		@Nullable
		private final Object[]          params;
		@Nullable
		private final IXoneObject       dataObject;
		@Nullable
		private final String            sTargetProperty;
		@Nullable
		private final String            sTag;

		/**
		 * Constructor
		 *
		 * @param weakReferenceActivity actividad que instancia el reconocimiento
		 * @param selfObject            objeto en el que se resuelve self, puede ser null
		 * @param callback              función que se ejecuta por cada evento
		 * @param params                (optional) parámetros al invocar el callback
		 */
		public SpeechRecognitionCallbackThread(@NonNull final WeakReference<IXoneActivity> weakReferenceActivity,
											   @Nullable final IXoneObject selfObject,
											   @NonNull final Function callback,
											   @Nullable final Object... params) {
			this.weakReferenceActivity = weakReferenceActivity;
			this.selfObject = selfObject;
			this.callback = callback;
			this.params = params;
			this.dataObject = null;
			this.sTargetProperty = null;
			this.sTag = null;
		}

		/**
		 * Constructor
		 *
		 * @param weakReferenceActivity actividad que instancia el reconocimiento
		 * @param dataObject            objeto sobre el que se guarda el texto reconocido
		 * @param sTargetProperty       propiedad destino del texto reconocido
		 * @param sTag                  tag para localizar el campo de edición
		 * @param params                (optional) texto reconocido como primer elemento
		 */
		public SpeechRecognitionCallbackThread(@NonNull final WeakReference<IXoneActivity> weakReferenceActivity,
											   @Nullable final IXoneObject dataObject,
											   @Nullable final String sTargetProperty,
											   @Nullable final String sTag,
											   @Nullable final Object... params) {
			this.weakReferenceActivity = weakReferenceActivity;
			this.selfObject = null;
			this.callback = null;
			this.params = params;
			this.dataObject = dataObject;
			this.sTargetProperty = sTargetProperty;
			this.sTag = sTag;
		}

		@Override
		public void run() {
			try {
				Thread.currentThread().setName(TAG);

				if(callback != null) {
					ScriptableObject scope = XOneJavascript.getGlobalScope();
					// Without a global scope the callback runs without binding self.
					if (scope == null) {
						XOneJavascript.run(callback, this.params);
						return;
					}

					// Self is swapped on the shared global scope and always restored in finally,
					// so other scripts see their own self afterwards; these callback threads take
					// turns so their swaps do not interleave.
					synchronized (SELF_SCOPE_LOCK) {
						Object prevSelfObject = ScriptableObject.getProperty(scope, "self");
						ScriptableObject.putProperty(scope, "self", selfObject);

						try {
							XOneJavascript.run(callback, this.params);
						} finally {
							ScriptableObject.putProperty(scope, "self", prevSelfObject);
						}
					}
				}
				else if(!TextUtils.isEmpty(sTargetProperty) && this.params != null && this.params.length > 0 && this.params[0] instanceof CharSequence) {
					setPropertyValue(this.params[0].toString());
				}
			} catch (Exception exception) {
				this.handleError(exception);
			}
		}

		private void setPropertyValue(@NonNull final String sResult) throws Exception {
			if(this.dataObject == null) {
				return;
			}

			// The data object is updated before the UI, so the value is stored even when no edit
			// view can be found.
			this.dataObject.put(sTargetProperty, sResult);

			// The edit field is looked up in the last edit view, which may be a different activity
			// from the one that started recognition.
			Activity activity = xoneApp.get().getLastEditView();
			if(activity == null) {
				return;
			}

			// The tag is the target property name, so the field's container must carry that tag;
			// if none does, rootView is null.
			View rootView = activity.findViewById(android.R.id.content).findViewWithTag(sTag);

			final EditText vEditText = (EditText) Utils.getViewFirstID(rootView, R.id.edittext);
			if (vEditText == null) {
				return;
			}

			// The EditText is changed on the UI thread through post, because this code runs on a
			// worker thread.
			vEditText.post(new Runnable(){
				@Override
				public void run() {
					vEditText.setText(sResult);
				}
			});
		}

		/**
		 * @return referencia a la actividad, o null si no existe o ha sido destruida
		 */
		@Nullable
		public IXoneActivity getActivity() {
			final IXoneActivity activity = weakReferenceActivity.get();
			if (activity == null) {
				return null;
			}

			// A destroyed activity counts as absent, so errors are printed instead of shown.
			if (activity.isDestroyedCompat()) {
				return null;
			}

			return activity;
		}

		private void handleError(@NonNull final Exception exception) {
			final IXoneActivity activity = getActivity();
			if (activity instanceof IXoneActivity) {
				activity.handleError(exception);
			} else {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * @return referencia a la actividad, o null si no existe o ha sido destruida
	 */
	@Nullable
	public IXoneActivity getActivity() {
		final IXoneActivity activity = weakReferenceActivity.get();
		if (activity == null) {
			return null;
		}

		if (activity.isDestroyedCompat()) {
			return null;
		}

		return activity;
	}

	@Nullable
	public String getLanguage() {
		return sLanguage;
	}
}
