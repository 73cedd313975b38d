/*
 * Wraps Android's TextToSpeech engine in a lazily created singleton. getInstance builds the engine
 * with the application context and registers the manager as its init listener. It then blocks the
 * caller in one-second sleeps until onInit records a status or five tries pass, and finally sets
 * the locale. speak queues text behind any pending utterances. disposeInstance stops and shuts
 * down the engine and clears the singleton, so a later getInstance starts fresh.
 */
package com.pelvera.android.framework.features;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.HashMap;
import java.util.Locale;

public class TextToSpeechManager implements TextToSpeech.OnInitListener
{
    private TextToSpeech tts = null;
    private static TextToSpeechManager instance;
    /**
     * Sentinel meaning onInit has not run yet; the wait loop in getInstance polls for any other
     * value.
     */
    private int nTextToSpeechEngineStatus = -666; //Engine not initialized yet

    private TextToSpeechManager(){}

    /**
     * sLanguage only takes effect when the singleton is created; later calls return the existing
     * instance unchanged, whatever language they pass.
     */
    public static TextToSpeechManager getInstance(String sLanguage) throws InterruptedException
    {
        if (instance == null)
        {
            instance = new TextToSpeechManager();
            final TextToSpeech tts = new TextToSpeech(xoneApp.get(), instance);
            instance.setTextToSpeech(tts);

            //Esperamos a que se inicialice el sintetizador de voz
            final int MAX_INIT_TRIES = 5;
            int nTries = 0;
            // Ends as soon as onInit stores a status, or after five sleeps of 1000 ms, so the
            // caller blocks for at most about five seconds.
            while (instance.nTextToSpeechEngineStatus == -666 && nTries < MAX_INIT_TRIES)
            {
                final int WAITING_TIME = 1000;
                Thread.sleep(WAITING_TIME);
                nTries++;
            }

            // Runs even if the loop timed out with the engine still uninitialized, or if onInit
            // reported ERROR.
            tts.setLanguage(new Locale(sLanguage));
        }

        return instance;
    }

    @Override
    public void onInit(int nStatus)
    {
        // Any status, including ERROR, ends the wait loop in getInstance, because only the
        // sentinel keeps it waiting.
        this.nTextToSpeechEngineStatus = nStatus;
        if (nTextToSpeechEngineStatus == TextToSpeech.ERROR)
        {
            Utils.DebugLog("XoneAndroidFramework", "Error initializing speech synthesis engine");
        }
    }

    private void setTextToSpeech(TextToSpeech tts)
    {
        this.tts = tts;
    }

    public int speak(CharSequence text)
    {
        HashMap<String,String> myHashAlarm = new HashMap<>();

        // The network-synthesis key exists from API 15 on, so older devices get an empty parameter
        // map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            myHashAlarm.put (TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS,"true");
        }

        // QUEUE_ADD appends to utterances already playing instead of interrupting them.
        return speak(text, TextToSpeech.QUEUE_ADD, myHashAlarm);
    }

    private int speak(CharSequence text, int queueMode, HashMap<String, String> params)
    {
        return tts.speak(text.toString(), queueMode, params);
    }

    /**
     * Releases the engine and clears the singleton, so the next getInstance creates a new one.
     */
    public void disposeInstance()
    {
        if (tts != null)
        {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (instance == this)
        {
            instance = null;
        }
    }
}
