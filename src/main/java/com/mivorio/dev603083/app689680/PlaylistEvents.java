package com.mivorio.dev603083.app689680;

/**
 * Marker interfaces for screens that show a playlist.
 */
public class PlaylistEvents {
    public interface OnPlaylistChangedListener {
    }

    public interface OnPlaylistSavedListener {
    }
}
