package com.mivorio.dev603083.app689680;

final class AudioService$3 implements Runnable {
    final AudioService service;
    final String key;

    AudioService$3(AudioService service, String s) {
        this.service = service;
        this.key = s;
    }

    @Override
    public final void run() {
        service.processKey(key);
    }
}
