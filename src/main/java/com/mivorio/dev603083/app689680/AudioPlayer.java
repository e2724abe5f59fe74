package com.mivorio.dev603083.app689680;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One track's android.media.MediaPlayer, with what the track allows (a live stream can't seek).
 */
public class AudioPlayer {
	public enum Capability {
		SEEK_TO
	}

	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean seekable;

	AudioPlayer(AudioService service, boolean seekable) {
		this.seekable = seekable;
		mediaPlayer.setOnPreparedListener(service);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	public boolean supports(Capability capability) {
		return capability == Capability.SEEK_TO && seekable;
	}

	/** Prepares an asset file, in the background. */
	void prepare(AssetFileDescriptor afd) throws IOException {
		try {
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
		mediaPlayer.prepareAsync();
	}

	/** Prepares a file path or a stream URL, in the background. */
	void prepare(String path) throws IOException {
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepareAsync();
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	public void seekTo(int ms) {
		mediaPlayer.seekTo(ms);
	}

	int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	int getDuration() {
		return mediaPlayer.getDuration();
	}

	void release() {
		mediaPlayer.release();
	}
}
