package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by audio uri, at most the given number; the least recently used entry is dropped
 * (and its file deleted) beyond that. Loads and saves itself as a cache index file in the app
 * files folder.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public CacheStatusCallback.CacheStatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                File file = new File(path);
                if (path.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    // the entry of the key, made when missing; null for an empty key
    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheState state) {
        CacheStatusCallback.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    /**
     * Keeps the play position without telling the status listener (it changes every second while
     * playing); it is saved with the next status change.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.progress = progress;
            item.state = state;
        }
        notifyChanged(key, state);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.state = state;
        }
        notifyChanged(key, state);
    }

    public void setPersistent(String key, boolean persistent) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null || item.persistent == persistent) {
                return;
            }
            item.persistent = persistent;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    public void setPath(String key, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item == null) {
                return;
            }
            item.filePath = path;
            state = item.state;
        }
        notifyChanged(key, state);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key's download is kept in a file.
     */
    public synchronized boolean hasLocalFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent && item.filePath.length() > 0;
    }

    public String getDirectory() {
        File directory = CacheSettings.getDirectory();
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * The file of the key's download: the entry's file, or else a new file in the cache
     * directory, which the entry keeps from then on. A key that is already an absolute path
     * (a cached file) is its own file. "" without a cache directory.
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        if (item != null && item.filePath.length() > 0) {
            return item.filePath;
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        String directory = getDirectory();
        if (directory.length() == 0) {
            return "";
        }
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        String path = new File(directory, name).getAbsolutePath();
        if (item != null) {
            item.filePath = path;
        }
        return path;
    }

    /**
     * The file that a download of the key writes before it is complete.
     */
    public String generateTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.tempPath = path;
        }
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    /**
     * Copies the other map's entries into this one; they replace entries of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Reads the cache index file fileName from the app files folder into this map.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String fileName, CancelableTask task) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        DataInputStream in = new DataInputStream(new BufferedInputStream(file.openRead()));
        try {
            int count = in.readInt();
            for (int i = 0; i < count && (task == null || !task.isCancelled()); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.filePath = in.readUTF();
                item.persistent = in.readBoolean();
                // a download that was running when the file was saved is queued again
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes this map to the cache index file fileName in the app files folder; the old file
     * stays when the task is cancelled or writing fails.
     */
    public void save(Context context, String fileName, CancelableTask task) throws IOException {
        Map<String, CacheItem> entries;
        synchronized (this) {
            entries = new LinkedHashMap<>(items);
        }
        AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream out = file.startWrite();
        try {
            DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
            data.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (task != null && task.isCancelled()) {
                    file.failWrite(out);
                    return;
                }
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                data.writeUTF(item.state.name());
                data.writeInt(item.progress);
                data.writeUTF(item.filePath);
                data.writeBoolean(item.persistent);
            }
            data.flush();
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }
}
