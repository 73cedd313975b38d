/*
 * Runs speech recognition through one shared SpeechRecognizer on the UI thread. recognize posts a
 * runnable that takes the activity from the listener and checks the RECORD_AUDIO permission. If it
 * is missing, the runnable asks the activity to request it and starts listening only once it is
 * granted. Listening lazily creates the recognizer and builds a free-form recognition intent,
 * adding a language only when the listener supplies one. Results go back through the listener,
 * which is installed on the recognizer before each start.
 */
package com.pelvera.android.framework.features;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.listeners.XOneSpeechRecognitionListener;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneActivity;

import java.util.List;

@TargetApi(8)
public class XOneSpeechRecognitionManager
{
    /**
     * Created once by init and reused by every later recognition, so each start replaces the
     * listener set by the previous one.
     */
    private static SpeechRecognizer recognizer;

    private XOneSpeechRecognitionManager()
    {
        // Class cannot be instantiated
    }

    private static void init()
    {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(xoneApp.getContext());
        }
    }

    /**
     * SpeechRecognizer must be driven from the main thread, so the whole flow, including the
     * permission check, is posted there.
     */
    public static void recognize(XOneSpeechRecognitionListener listener)
    {
        Utils.runOnUiThread(new RecognizeRunnable(listener));
    }

    private static class RecognizeRunnable implements Runnable
    {
        private final XOneSpeechRecognitionListener listener;

        public RecognizeRunnable(XOneSpeechRecognitionListener listener)
        {
            this.listener = listener;
        }

        @Override
        public void run()
        {
            final IXoneActivity activity = listener.getActivity();
            // Without an activity there is nothing to check permissions against or report errors
            // to, so the request is dropped silently.
            if (activity == null)
                return ;

            final Context context = (Context)activity;
            if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.RECORD_AUDIO))
            {
                startListening();
            }
            else
            {
                // Listening resumes from the grant callback; a denial leaves recognition unstarted
                // with no callback to the listener.
                final PermissionsRequestTask permissionsRequestTask = new PermissionsRequestTask(true, EditViewHyper.REQUEST_CODE_PERMISSIONS_SPEECH_MANAGER, context.getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.RECORD_AUDIO)
                {
                    @Override
                    public void onPermissionsGranted(@NonNull List<String> responseList)
                    {
                        startListening();
                    }

                    @Override
                    public void onPermissionsDenied(@NonNull List<String> responseList)
                    {
                        // Do nothing
                    }
                };

                try
                {
                    activity.requestNeededPermissions(permissionsRequestTask);
                }
                catch (Exception e)
                {
                    // Failures while requesting permissions are reported through the activity
                    // instead of being thrown from the posted runnable.
                    activity.handleError(e);
                }
            }
        }

        private void startListening()
        {
            // The recognizer is only created here, after permission is confirmed.
            init();

            final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, xoneApp.getContext().getPackageName());

            final String sLanguage = listener.getLanguage();
            // When no language is given, the extra is omitted and the recognizer uses its own
            // default.
            if (!TextUtils.isEmpty(sLanguage))
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, sLanguage);

            // Recognition listener will handle future calls
            recognizer.setRecognitionListener(listener);

            recognizer.startListening(intent);
        }
    }
}
