/*
 * Plays a list of sounds in order with optional repetition, plus a default vibration, using one
 * reusable MediaPlayer per manager. Two independent managers exist, one for the global UI and one
 * for message boxes, each created lazily and disposed separately. refresh loads the playlist and
 * counters, playSound starts the first item, and onCompletion advances through the list and
 * repeats passes; an error also leads to onCompletion because onError returns false.
 * playSoundSimple plays one file on its own MediaPlayer and frees it when done.
 */
package com.pelvera.android.framework.features;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;

import java.io.File;
import java.io.IOException;

public class SoundManager implements 	IDisposable,
										MediaPlayer.OnCompletionListener,
										MediaPlayer.OnErrorListener
{
	private MediaPlayer		mediaPlayer			= null;
	private String[] 		sSounds				= null;
	private String			sVibrate			= null;
	/**
	 * Extra passes after the first; a negative value means repeat forever.
	 */
	private int				nRepeat				= 0;
	private boolean			bIsContinuePlaying	= false;
	private int				nCurrentItem		= 0;
	private int				nCurrentRepeat		= 0;
	
	private static SoundManager globalUiInstance	= null;
	private static SoundManager messageBoxInstance 	= null;
	
	private SoundManager() {
		initMediaPlayer();
	}
	
	/**
	 * Does not play; call playSound afterwards. Example: nRepeat 2 is stored as 1, so sounds [a,
	 * b] play a, b, a, b; nRepeat 0 or 1 both give a single pass.
	 */
	public void refresh(String sVibrate, int nRepeat, boolean bIsContinuePlaying, String ...sSounds) {
		this.sSounds				= sSounds;
		this.sVibrate				= sVibrate;
		this.nRepeat				= nRepeat;
		this.bIsContinuePlaying 	= bIsContinuePlaying;
		
		if (this.nRepeat >= 1)
			this.nRepeat--;

		nCurrentItem = 0;
		nCurrentRepeat = 0;
	}

	/**
	 * Any non-empty sVibrate enables a one-second vibration; the hasVibrator check applies only
	 * from API 11, earlier devices rely on the service lookup alone.
	 */
	public void doDefaultVibration() {
		if (TextUtils.isEmpty(sVibrate))
			return;

		Vibrator vibrator;
		vibrator = getVibrator();

		if (vibrator == null)
		{
			Utils.DebugLog("XoneAndroidFramework", "Device does not have a vibrator.");
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
			!vibrator.hasVibrator()) 
		{
			Utils.DebugLog("XoneAndroidFramework", "Device does not have a vibrator.");
			return;
		}

		vibrator.vibrate(1000L);
	}

	/**
	 * Plays the system default notification sound; if the player cannot load it, the same URI is
	 * played once through a Ringtone, which this class does not track.
	 */
	private void playDefaultSound() {
		AudioManager audioManager;
		audioManager = getAudioManager();
		audioManager.setMode(AudioManager.MODE_NORMAL);

		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		try {
			initMediaPlayer();
			mediaPlayer.setDataSource(getContext(), uri);
			mediaPlayer.setLooping(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();

				audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
	            audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);

	            AudioAttributes audioAttributes = audioAttributesBuilder.build();

				mediaPlayer.setAudioAttributes(audioAttributes);
	    	} else {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
	    	}

			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();

			Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
		    r.play();
		}
	}

	/**
	 * The player is reset before each item, so one instance is reused across the whole playlist.
	 */
	private void playSound(String sSound) throws IOException {
		initMediaPlayer();
		mediaPlayer.setDataSource(sSound);
		mediaPlayer.setLooping(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();

			audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            audioAttributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);

            AudioAttributes audioAttributes = audioAttributesBuilder.build();

			mediaPlayer.setAudioAttributes(audioAttributes);
    	} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}

		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	public void playSound() throws IOException {
		playSound(0);
	}

	/**
	 * The marker ##DEFAULT## selects the default notification sound; any other entry goes to
	 * setDataSource as a path or URL. A null list returns silently; an index outside the array
	 * throws.
	 */
	public void playSound(int nSoundIndex) throws IOException {
		if (sSounds == null)
			return;

		if (TextUtils.equals("##DEFAULT##", sSounds[nSoundIndex])) {
			playDefaultSound();
		}
		else {
			playSound(sSounds[nSoundIndex]);
		}
	}
	
	/**
	 * Only stored and reported here; playback in this class does not read it.
	 */
	public void setContinuePlaying(boolean bIsContinuePlaying) {
		this.bIsContinuePlaying = bIsContinuePlaying;
	}
	
	public boolean isContinuePlaying() {
		return bIsContinuePlaying;
	}

	/**
	 * Null when no vibrator service is available, since getService throws for a missing service.
	 */
	@Nullable
	private Vibrator getVibrator()
	{
		try {
			return getService(Context.VIBRATOR_SERVICE);
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}
	
	@NonNull
	private AudioManager getAudioManager()
	{
		return getService(Context.AUDIO_SERVICE);
	}
	
	private Context getContext()
	{
		return xoneApp.get();
	}
	
	/**
	 * Throws UnsupportedOperationException instead of returning null, so callers either catch it,
	 * as getVibrator does, or let it propagate, as from getAudioManager.
	 */
	@SuppressWarnings("unchecked")
	@NonNull
	private <T> T getService(String strService)
	{
		Context appContext;
		appContext = getContext().getApplicationContext();
		
		Object result;
		result = appContext.getSystemService(strService); 
		
		if (result != null)
			return (T) result;

		throw new UnsupportedOperationException("Cannot obtain service " + strService);
	}
	
	/**
	 * Creates the player on first use or after dispose and resets it to idle so setDataSource is
	 * allowed again; listeners are attached afterwards.
	 */
	private void initMediaPlayer() {
		if (mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		
		mediaPlayer.reset();
		
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}
	
	public static boolean hasGlobalUiInstance() {
		return globalUiInstance != null;
	}
	
	public static SoundManager getGlobalUiInstance() {
		if (hasGlobalUiInstance()) {
			return globalUiInstance;
		}
		
		globalUiInstance = new SoundManager();
		return globalUiInstance;
	}
	
	public static void disposeGlobalUiInstance() {
		if (!hasGlobalUiInstance())
			return;
		
		globalUiInstance.dispose();
		globalUiInstance = null;
	}
	
	public static boolean hasMessageBoxInstance() {
		return messageBoxInstance != null;
	}
	
	public static SoundManager getMessageBoxInstance() {
		if (hasMessageBoxInstance()) {
			return messageBoxInstance;
		}
		
		messageBoxInstance = new SoundManager();
		return messageBoxInstance;
	}
	
	public static void disposeMessageBoxInstance() {
		if (!hasMessageBoxInstance())
			return;
		
		messageBoxInstance.dispose();
		messageBoxInstance = null;
	}
	
	/**
	 * Returns silently for null, missing or non-file input. Each call uses a new MediaPlayer
	 * prepared asynchronously, started by the listener when ready and released on completion.
	 */
	public static void playSoundSimple(File fileSound) throws IOException
	{
		if (fileSound == null)
			return;
		
		if (!fileSound.exists())
			return;
		
		if (!fileSound.isFile())
			return;
		
		MediaPlayer mp;
		
		mp = new MediaPlayer();
		
		mp.setDataSource(fileSound.getAbsolutePath());

		PlaySoundSimpleListener listener;
		listener = new PlaySoundSimpleListener();
		
		mp.setOnCompletionListener(listener);
		mp.setOnPreparedListener(listener);
		mp.prepareAsync();
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With a negative count the list keeps cycling; nCurrentRepeat still grows but is never
		// compared.
		if (nRepeat < 0) {
			// Infinite loop
			try {
				nCurrentItem++;
				if (nCurrentItem >= sSounds.length) {
					nCurrentItem = 0;
					nCurrentRepeat++;
				}
				
				playSound(nCurrentItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				nCurrentItem++;
				if (nCurrentItem >= sSounds.length) {
					nCurrentItem = 0;
					nCurrentRepeat++;
				}
				
				// Trace for sounds [a, b] with stored nRepeat 1: after b the index wraps to 0 and
				// nCurrentRepeat becomes 1, so a plays again; after the second b it becomes 2,
				// greater than 1, and playback stops.
				if (nCurrentRepeat > nRepeat)
					return;
				
				playSound(nCurrentItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		StringBuilder sb = new StringBuilder();
		sb.append("MediaPlayer error: ");

		switch (what) {
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED: sb.append("MEDIA_ERROR_SERVER_DIED"); break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN: sb.append("MEDIA_ERROR_UNKNOWN"); break;
			default: sb.append("Unknown. nWhat == ").append(what); break;
		}

		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO: sb.append("MEDIA_ERROR_IO"); break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED: sb.append("MEDIA_ERROR_MALFORMED"); break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT: sb.append("MEDIA_ERROR_TIMED_OUT"); break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: sb.append("MEDIA_ERROR_UNSUPPORTED"); break;
			default: sb.append("Unknown. nExtra == ").append(extra); break;
		}

		Utils.DebugLog("XoneAndroidFramework", "SoundManager onError(): " + sb.toString());
		// Returning false makes MediaPlayer call onCompletion, so a failed item moves on to the
		// next one or the next pass.
		return false;
	}
	
	/**
	 * Stops the player if playing and releases it; the nulled field makes the next play create a
	 * new player. Returns false if any step throws.
	 */
	@Override
	public boolean dispose() {
		try
		{
			if (mediaPlayer != null)
			{
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Stateless; starts the player once prepared and resets and releases it when playback
	 * finishes.
	 */
	private static class PlaySoundSimpleListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
	{
		@Override
		public void onCompletion(MediaPlayer mp) {
			mp.reset();
			mp.release();
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mp.start();
		}
	}
}
