package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current track, a shuffle order and a repeat mode.
 * <p/>
 * Built by {@link Builder} from the four *_track_* string arrays (expanding RSS feed entries in
 * {@link Builder#addTracks}), kept as JSON by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the track before it has ended. */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public enum LoadMode {
        AUTOMATIC,
        MANUAL
    }

    private static final String PACKAGE = Playlist.class.getName().substring(0, Playlist.class.getName().lastIndexOf('.'));
    private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /** Base address of relative remote entries (the media_server_url setting), read by Builder(Context). */
    private static volatile String serverUrl;

    /** "Screen/name": the screen part names the assets folder and the activity class prefix. */
    public String id;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    /** sub-folder of the assets that holds the asset tracks */
    public String audioFolder;
    /** the activity that shows this playlist */
    public String activityClassName;
    /** every activity class of the playlist's screen starts with this */
    public String activityClassPrefix;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** the player's state, mirrored for the track list */
    public volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** the item indices in shuffled play order */
    public List<Integer> shuffleOrder;
    private int currentIndex = -1;

    /** True when an entry of the arrays is a feed, which the playlist manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Marks the start of bringing a new playlist in line with the service's one. Playlists share no
     * state, so there is nothing to hold or reset.
     */
    public static void beginSync() {
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    /** The same playlist (same id), whichever instance or version of it. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** This very instance. */
    public boolean isSameAs(Playlist other) {
        return other == this;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** The item at index, null when out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (items.get(i).isSameTrack(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < size(); i++) {
            if (uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** Moves to the track before the current one in play order; wraps only when repeating all tracks. */
    public void previous() {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        int position = positionOf(currentIndex);
        if (position > 0)
            position--;
        else if (repeatMode == RepeatMode.ALL_TRACKS)
            position = n - 1;
        else
            position = 0;
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the next track in play order. An automatic advance stays on the track when repeating
     * one track, and after the last track wraps only when repeating all tracks (else there is no
     * current track: the playlist has ended); a manual advance always moves on, wrapping at the end.
     */
    public void advance(AdvanceType type) {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        int position = positionOf(currentIndex);
        if (position + 1 < n)
            position++;
        else if (type == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
            position = 0;
        else {
            currentIndex = -1;
            return;
        }
        currentIndex = indexAt(position);
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        if (shuffleOrder == null || shuffleOrder.size() != size())
            shuffle();
        return true;
    }

    /** position in play order of an item index, -1 for none */
    private int positionOf(int index) {
        if (!isValidIndex(index))
            return -1;
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private void deriveFromId() {
        int slash = id != null ? id.indexOf('/') : -1;
        String screen = id == null ? "" : slash > 0 ? id.substring(0, slash) : id;
        audioFolder = screen;
        activityClassPrefix = PACKAGE + "." + screen;
    }

    /** An entry of the files arrays relative to the media server setting, as a full address. */
    private static String resolve(String entry) {
        String base = serverUrl;
        return entry.contains("://") || base == null ? entry : resolveAgainst(base, entry);
    }

    private static String resolveAgainst(String base, String link) {
        try {
            return new URL(new URL(base), link).toString();
        } catch (MalformedURLException e) {
            return link;
        }
    }

    private static String at(String[] array, int index) {
        return array != null && index < array.length ? array[index] : "";
    }

    /** "h:mm:ss", "m:ss" or plain seconds, as in itunes:duration; 0 if unreadable. */
    static int parseDuration(String text) {
        int seconds = 0;
        try {
            for (String part : text.trim().split(":"))
                seconds = seconds * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    /**
     * Builds a playlist from the parallel files, titles, descriptions and track-types arrays.
     */
    public static class Builder {
        public String id;
        public String title;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String activityClassName;
        /** set by the screens; nothing reads it back */
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean building;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private volatile boolean failed;
        private volatile HttpURLConnection connection;

        public Builder(Context context) {
            serverUrl = context.getString(R.string.media_server_url);
        }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds every entry of the arrays as it is, feeds unexpanded; no network. */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            addEntries(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes), false);
            return this;
        }

        /** Adds the entries, replacing each feed entry by the feed's episodes (fetched: call off the main thread). */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            addEntries(files, titles, descriptions, types, true);
            return this;
        }

        /** The playlist; null when cancelled or a feed could not be read. */
        public Playlist build() {
            try {
                if (cancelled || failed)
                    return null;
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.category = category;
                playlist.activityClassName = activityClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.items = new ArrayList<>(items);
                playlist.deriveFromId();
                if (shuffleMode == ShuffleMode.SHUFFLE)
                    playlist.shuffle();
                return playlist;
            } finally {
                building = false;
            }
        }

        /** Stops a running expansion; safe from any thread. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Fetching a feed. */
        public boolean isExpanding() {
            return expanding;
        }

        /** Tracks added and the playlist not built yet. */
        public boolean isBuilding() {
            return building;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            building = true;
            for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(at(types, i));
                if (expand && type == AudioItem.TrackType.FEED) {
                    expanding = true;
                    try {
                        expandFeed(resolve(files[i]), at(titles, i), at(descriptions, i));
                    } catch (IOException | XmlPullParserException e) {
                        if (!cancelled) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } finally {
                        expanding = false;
                    }
                } else {
                    AudioItem item = new AudioItem();
                    item.type = type;
                    item.title = at(titles, i);
                    item.description = at(descriptions, i);
                    item.uri = type == AudioItem.TrackType.ASSET ? files[i] : resolve(files[i]);
                    items.add(item);
                }
            }
        }

        /**
         * Reads an RSS 2.0 feed: the channel's title, description, image, author and category fill
         * the builder's (the arrays' title and description stand in when the feed has none); each
         * item with an enclosure becomes a remote track.
         */
        private void expandFeed(String url, String entryTitle, String entryDescription)
                throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            List<AudioItem> episodes = new ArrayList<>();
            String channelTitle = null, channelDescription = null, channelImage = null;
            String channelAuthor = null, channelCategory = null;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                InputStream in = c.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                AudioItem item = null;
                boolean inImage = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                        event = parser.next()) {
                    String name = parser.getName();
                    boolean itunes = ITUNES_NS.equals(parser.getNamespace());
                    if (event == XmlPullParser.END_TAG) {
                        if (!itunes && "item".equals(name) && item != null) {
                            if (!TextUtils.isEmpty(item.uri))
                                episodes.add(item);
                            item = null;
                        } else if (!itunes && "image".equals(name)) {
                            inImage = false;
                        }
                        continue;
                    }
                    if (event != XmlPullParser.START_TAG)
                        continue;
                    if (itunes) {
                        if ("duration".equals(name) && item != null)
                            item.duration = parseDuration(parser.nextText());
                        else if ("author".equals(name)) {
                            if (item != null)
                                item.author = parser.nextText().trim();
                            else
                                channelAuthor = parser.nextText().trim();
                        } else if ("subtitle".equals(name) && item != null)
                            item.subtitle = parser.nextText().trim();
                        else if ("image".equals(name) && item == null && channelImage == null)
                            channelImage = parser.getAttributeValue(null, "href");
                        else if ("category".equals(name) && item == null && channelCategory == null)
                            channelCategory = parser.getAttributeValue(null, "text");
                    } else if ("item".equals(name)) {
                        item = new AudioItem();
                        item.type = AudioItem.TrackType.REMOTE;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("url".equals(name) && inImage && item == null) {
                        channelImage = parser.nextText().trim();
                    } else if ("enclosure".equals(name) && item != null) {
                        String enclosure = parser.getAttributeValue(null, "url");
                        item.uri = enclosure != null ? resolveAgainst(url, enclosure.trim()) : "";
                    } else if ("title".equals(name) && !inImage) {
                        if (item != null)
                            item.title = parser.nextText().trim();
                        else
                            channelTitle = parser.nextText().trim();
                    } else if ("description".equals(name) && !inImage) {
                        if (item != null)
                            item.description = parser.nextText().trim();
                        else
                            channelDescription = parser.nextText().trim();
                    } else if ("pubDate".equals(name) && item != null) {
                        item.date = parser.nextText().trim();
                    } else if ("category".equals(name) && item == null && channelCategory == null) {
                        channelCategory = parser.nextText().trim();
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
            if (cancelled)
                return;
            channelTitle = TextUtils.isEmpty(channelTitle) ? entryTitle : channelTitle;
            channelDescription = TextUtils.isEmpty(channelDescription) ? entryDescription : channelDescription;
            for (AudioItem episode : episodes) {
                if (TextUtils.isEmpty(episode.author) && channelAuthor != null)
                    episode.author = channelAuthor;
                episode.artist = episode.author;
                episode.album = channelTitle;
            }
            items.addAll(episodes);
            if (!TextUtils.isEmpty(channelTitle))
                title = channelTitle;
            if (!TextUtils.isEmpty(channelDescription))
                description = channelDescription;
            if (!TextUtils.isEmpty(channelImage))
                imageUrl = resolveAgainst(url, channelImage);
            if (!TextUtils.isEmpty(channelAuthor))
                author = channelAuthor;
            if (!TextUtils.isEmpty(channelCategory))
                category = channelCategory;
        }
    }

    /**
     * Saves a playlist as JSON in an app-private file, with the time it was saved, and loads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState {
            IDLE,
            LOADING,
            PARSING,
            SAVING,
            FAILED,
            CANCELLED
        }

        /** may be set to CANCELLED from another thread */
        public volatile LoadState loadState = LoadState.IDLE;
        /** when the loaded or saved copy was saved, in ms since the epoch */
        public long lastModified;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isParsing() {
            return loadState == LoadState.PARSING;
        }

        public boolean isSaving() {
            return loadState == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        /**
         * Reads the file and its save time into {@link #lastModified}.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is no playlist
         */
        public void load(Context context, String filename) throws IOException {
            loadState = LoadState.LOADING;
            try {
                StringBuilder text = new StringBuilder();
                InputStream in = context.openFileInput(filename);
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[8192];
                    for (int n; (n = reader.read(buffer)) != -1 && !isCancelled(); )
                        text.append(buffer, 0, n);
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return;
                json = new JSONObject(text.toString());
                lastModified = json.getLong("saved");
                loadState = LoadState.IDLE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist read by {@link #load}; null if none was read or loading was cancelled. */
        public Playlist parse(Context context) throws IOException {
            if (json == null || isCancelled())
                return null;
            loadState = LoadState.PARSING;
            try {
                Playlist p = new Playlist();
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.activityClassName = json.optString("activityClassName", null);
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = o.optString("title");
                    item.uri = o.optString("uri");
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    item.date = o.optString("date");
                    item.description = o.optString("description");
                    item.author = o.optString("author");
                    item.subtitle = o.optString("subtitle");
                    item.duration = o.optInt("duration");
                    item.type = AudioItem.TrackType.valueOf(o.getString("type"));
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++)
                        p.shuffleOrder.add(order.getInt(i));
                }
                p.currentIndex = json.optInt("currentIndex", -1);
                p.deriveFromId();
                if (isCancelled())
                    return null;
                loadState = LoadState.IDLE;
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                loadState = LoadState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            loadState = LoadState.SAVING;
            long now = System.currentTimeMillis();
            try {
                JSONObject o = new JSONObject();
                o.put("saved", now);
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("author", playlist.author);
                o.put("category", playlist.category);
                o.put("activityClassName", playlist.activityClassName);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    JSONObject it = new JSONObject();
                    it.put("title", item.title);
                    it.put("uri", item.uri);
                    it.put("artist", item.artist);
                    it.put("album", item.album);
                    it.put("year", item.year);
                    it.put("date", item.date);
                    it.put("description", item.description);
                    it.put("author", item.author);
                    it.put("subtitle", item.subtitle);
                    it.put("duration", item.duration);
                    it.put("type", item.type.name());
                    array.put(it);
                }
                o.put("items", array);
                if (playlist.shuffleOrder != null)
                    o.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                lastModified = now;
                loadState = LoadState.IDLE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
                throw new IOException("Can't write playlist " + filename, e);
            } catch (IOException e) {
                loadState = LoadState.FAILED;
                throw e;
            }
        }
    }
}
