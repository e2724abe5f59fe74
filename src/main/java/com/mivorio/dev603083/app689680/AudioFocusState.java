package com.mivorio.dev603083.app689680;

/**
 * Whether the audio service holds the audio focus.
 */
public enum AudioFocusState {
	FOCUSED,
	NO_FOCUS
}
