package com.mivorio.dev603083.app689680;

/**
 * How an episode that is not in the cache is played: streamed from the network, or downloaded
 * first and played when the download ends. The names are the entry values of the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
