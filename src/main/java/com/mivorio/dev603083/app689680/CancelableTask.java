package com.mivorio.dev603083.app689680;

/**
 * Work that another thread can ask to stop.
 */
public interface CancelableTask {

    void cancel();

    boolean isCancelled();
}
