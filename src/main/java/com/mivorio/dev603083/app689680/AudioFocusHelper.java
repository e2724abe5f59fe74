/*
 * Wraps AudioManager for AudioService. The AudioFocusRequest overloads serve API 26 and above, and
 * the stream-type overloads serve older versions, registering this helper as the listener. Each
 * returns true only on AUDIOFOCUS_REQUEST_GRANTED. Focus changes are passed on to AudioService.
 */
package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons the audio focus for the audio service and passes focus changes to it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;
	private final AudioService service;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Abandoning needs the same request object, which is why AudioService builds it once and keeps
	 * it.
	 */
	boolean requestAudioFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestAudioFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonAudioFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * Unregisters this listener, the one the stream-type request registered.
	 */
	boolean abandonAudioFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onAudioFocusChange(focusChange);
	}
}
