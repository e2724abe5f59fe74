/*
 * Wraps one call as a Runnable: running it passes the stored playlist id to the service's
 * startPendingPlay.
 */
package com.mivorio.dev603083.app689680;

final class PlaylistLoadedTask implements Runnable {
    final AudioService service;
    final String playlistId;

    PlaylistLoadedTask(AudioService service, String playlistId) {
        this.service = service;
        this.playlistId = playlistId;
    }

    @Override
    public final void run() {
        service.startPendingPlay(playlistId);
    }
}
