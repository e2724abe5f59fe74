package com.mivorio.dev603083.app689680;

/**
 * Cancel flag handed to a running load, save or download.
 */
public class DownloadCallback implements CancelableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
