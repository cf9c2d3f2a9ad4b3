/*
 * Holds a playlist's tracks and a cursor into them, plus the order and repeat rules that
 * previous() and next() apply when moving the cursor. PlaylistBuilder assembles a playlist from
 * parallel resource arrays, replaces FEED entries with episodes read from the network, and can be
 * cancelled from another thread. PlaylistLoader writes a playlist to a private JSON file and reads
 * it back, reaching into the items list directly. The cursor starts at -1 for an empty list and at
 * 0 otherwise.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of tracks with a current-track cursor, the settings that drive playback through
 * it and, for a podcast, the channel's metadata.
 */
public class Playlist {
    public enum Order { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { MANUAL }

    /** What moves the cursor on: the user, or the end of a track. */
    public enum Trigger { MANUAL, COMPLETION }

    /** Type string of a content-array entry that is a podcast feed to expand. */
    static final String FEED = "FEED";

    /**
     * Namespace uri of iTunes podcast elements. parseFeed prefixes an element's name with itunes:
     * only when its namespace matches this exactly.
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * Shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /** Tells playlists apart; the same id means the same playlist, maybe another copy. */
    public String id;
    public String title;
    /** Asset folder that ASSET track uris are relative to. */
    public String folder = "audio";
    /** Channel metadata of a podcast feed. */
    public String website;
    public String author;
    public String artUrl;
    public String summary;
    /** Class name of the episode screen that shows this playlist's tracks. */
    public String ownerClassName;
    /** The id's part before '/', contained in the owner's class names. */
    public String ownerId;
    public Type type = Type.MANUAL;
    public Order order = Order.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Playback state of the player through this playlist; never null. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * Never replaced after construction; the loader's save() reads it directly.
     */
    private final List<AudioItem> items;
    /**
     * Not range-checked when set, so getCurrentItem returns null for any index outside the list,
     * including -1.
     */
    private int currentIndex;

    /**
     * An id without a slash is its own owner id, and for 'news/2' the owner id is 'news'. A null
     * id leaves ownerId null.
     */
    private Playlist(final String id, final List<AudioItem> items) {
        this.id = id;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
        if (id != null) {
            int slash = id.indexOf('/');
            ownerId = slash < 0 ? id : id.substring(0, slash);
        }
    }

    /** True when an entry of the content arrays is a feed, so the playlist comes from expanding. */
    public static boolean isExpandable(final Context context, final int typesId, final int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId);
        String[] files = res.getStringArray(filesId);
        // Stops at the shorter array, so unpaired entries are ignored. A FEED entry with an empty
        // file name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (FEED.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is handed to the player; there is no shared state to check. */
    public static void verifyState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null outside the list. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, or null outside the list. */
    public String getUri(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Index of the current track: the first at the start, -1 in an empty list. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(final int index) {
        return index == currentIndex;
    }

    /** Index of the first track that is the same by value, or -1. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with this uri, or -1. */
    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the track before, wrapping to the last when repeating all tracks. */
    public int previous() {
        // With repeat off or ONE_TRACK, previous at the first track stays there. At -1, after the
        // list ended, it stays at -1 unless repeating all, in which case it jumps to the last
        // track.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
        return currentIndex;
    }

    /**
     * Moves to the next track by order and repeat mode. At a track's end ONE_TRACK stays put and
     * the last track ends the list (-1) unless repeating all; the user's next wraps to the first.
     */
    public int next(final Trigger trigger) {
        // An empty list keeps its index of -1. ONE_TRACK holds only on completion, so the user's
        // next still moves.
        if (items.isEmpty() || (repeatMode == RepeatMode.ONE_TRACK && trigger == Trigger.COMPLETION)) {
            return currentIndex;
        }
        if (order == Order.SHUFFLE) {
            // Shuffle ignores the repeat mode and never ends the list, and it may land on the
            // current track again.
            currentIndex = RANDOM.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            // From -1, after the list ended, this resumes at 0.
            currentIndex++;
        } else {
            // Example with three tracks at index 2: a completion with repeat off gives -1 and ends
            // the list, while ALL_TRACKS or a manual next gives 0.
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS || trigger == Trigger.MANUAL) ? 0 : -1;
        }
        return currentIndex;
    }

    /** The same-id test: another copy of this playlist, maybe with other tracks. */
    public boolean hasSameId(final Playlist other) {
        // Two playlists with null ids count as the same, and a null other never does.
        return other != null && Objects.equals(id, other.id);
    }

    /** Stricter than the same-id test: the same id and the same tracks in the same order. */
    public boolean isEquivalent(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist) || !hasSameId((Playlist) other)) {
            return false;
        }
        // Tracks are compared position by position only after the ids match and the sizes agree.
        // Order, repeat mode and the cursor are not compared.
        List<AudioItem> others = ((Playlist) other).items;
        if (others.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(others.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a playlist from the content arrays. An entry of type FEED is replaced by the feed's
     * episodes, downloaded and parsed in build(), which a cancel() from another thread stops.
     */
    public static class PlaylistBuilder {
        /**
         * Lifecycle of build(): PENDING until it is called, RUNNING during it, and DONE once it
         * returns a playlist or null, or throws.
         */
        private enum Progress { PENDING, RUNNING, DONE }

        public String id;
        public String title;
        public String website;
        public String author;
        public String artUrl;
        public String summary;
        /** Class name of the episode screen, the playlist's owner. */
        public String detailActivity;
        public Type type = Type.MANUAL;
        public Order order = Order.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Each entry is {file, title, description, type}, kept in the order added.
         */
        private final List<String[]> entries = new ArrayList<>();
        /**
         * Volatile because build() runs on one thread while the state queries and cancel() are
         * called from others.
         */
        private volatile Progress progress = Progress.PENDING;
        private volatile boolean cancelled;
        /**
         * The feed connection in progress, published so cancel() can disconnect it; it is null
         * between feeds.
         */
        private volatile HttpURLConnection connection;

        /**
         * Keeps nothing from the context, so id and title stay null unless the public fields are
         * set.
         */
        public PlaylistBuilder(final Context context) {
        }

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the four parallel string-array resources. */
        public PlaylistBuilder addTracks(final Context context, final int filesId, final int titlesId,
                                         final int descriptionsId, final int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /** Adds entries from four parallel arrays of equal length. */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] types) {
            // The other arrays are indexed by the length of files. A shorter titles, descriptions
            // or types array throws ArrayIndexOutOfBoundsException, and extra entries in a longer
            // one are ignored.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
            return this;
        }

        /** The playlist, or null when a feed could not be read or the build was cancelled. */
        public Playlist build() {
            // Marked RUNNING before any work, so a poller can tell a started build from one not
            // yet called.
            progress = Progress.RUNNING;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] entry : entries) {
                    // A feed's episodes go where the FEED entry sits, so fixed tracks before and
                    // after it keep their places. Any other type must be the name of an
                    // AudioItem.Type constant, because valueOf throws for anything else.
                    if (FEED.equals(entry[3])) {
                        readFeed(entry[0], items);
                    } else {
                        items.add(new AudioItem(AudioItem.Type.valueOf(entry[3]), entry[0], entry[1], entry[2]));
                    }
                }
                // Checked after the loop because readFeed returns quietly on cancel and leaves
                // items partial. A cancel after this point still yields a playlist.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, items);
                playlist.title = title;
                playlist.website = website;
                playlist.author = author;
                playlist.artUrl = artUrl;
                playlist.summary = summary;
                // The builder's detailActivity becomes the owner class name; the constructor
                // already derived ownerId from the id.
                playlist.ownerClassName = detailActivity;
                playlist.type = type;
                playlist.order = order;
                playlist.repeatMode = repeatMode;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on every exit, including cancel and exceptions, so isDone() turns true
                // whenever build() returns or throws.
                progress = Progress.DONE;
            }
        }

        /** Stops a build in progress, also one blocked on the network. */
        public void cancel() {
            // Set before disconnecting, so that when readFeed sees the failure the disconnect
            // causes, it knows to swallow it.
            cancelled = true;
            // Read once into a local, because readFeed may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }

        public boolean isDone() {
            return progress == Progress.DONE;
        }

        private void readFeed(final String url, final List<AudioItem> items)
                throws IOException, XmlPullParserException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Allows 15 seconds for connecting and 15 seconds between reads, so a silent
                // server ends the build with an IOException instead of hanging it.
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.connect();
                // Published once connected, so a cancel either sees it to disconnect or is seen here.
                connection = c;
                // A cancel that came during connect() found no connection to close, so it is
                // caught here.
                if (cancelled) {
                    return;
                }
                // Only exactly 200 is accepted; any other status, 204 or 206 included, fails the
                // build.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + c.getResponseCode());
                }
                try (InputStream in = c.getInputStream()) {
                    parseFeed(in, items);
                }
            } catch (RuntimeException e) {
                // A disconnect from cancel() while the request is under way can fail it unchecked.
                if (!cancelled) {
                    throw e;
                }
            } finally {
                // Cleared before disconnecting, so a cancel that arrives now does not act on a
                // connection this method is finished with.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * Reads an RSS 2.0 feed: each item with an enclosure becomes a track, and the channel's
         * title, link, itunes:author, itunes:image and itunes:summary go to this builder.
         */
        void parseFeed(final InputStream in, final List<AudioItem> items)
                throws IOException, XmlPullParserException {
            // A null encoding lets the parser take it from the XML declaration.
            XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            AudioItem item = null;
            // One pass through the feed. item is non-null only between an item's start and end
            // tags, which decides whether a tag fills an episode or the channel.
            for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
                if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
                    continue;
                }
                String ns = p.getNamespace();
                // A name in any other namespace becomes empty and matches no case, so, for
                // example, a media:title cannot overwrite the title.
                String name = ns.isEmpty() ? p.getName() : ITUNES.equals(ns) ? "itunes:" + p.getName() : "";
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        // Items without an enclosure url are dropped, since they have nothing to
                        // play.
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                } else if ("item".equals(name)) {
                    item = new AudioItem(AudioItem.Type.REMOTE_FILE, null, null, null);
                    // The album is the title as known so far: the channel title only if it came
                    // before this item, and otherwise the builder's own title.
                    item.album = title;
                } else if (item != null && p.getDepth() == 4) {
                    switch (name) {
                        case "title": item.title = p.nextText(); break;
                        case "description": item.description = p.nextText(); break;
                        case "pubDate": item.date = p.nextText(); break;
                        case "itunes:author": item.artist = p.nextText(); break;
                        // Takes only the url attribute, and when an item has several enclosures
                        // the last one wins.
                        case "enclosure": item.uri = p.getAttributeValue(null, "url"); break;
                        case "itunes:duration":
                            try {
                                // Reads seconds, m:s or h:m:s; '1:02:03' gives (1*60+2)*60+3 =
                                // 3723. The limit of 4 keeps any fourth field apart, so four
                                // fields give 0, and a part that is not a number, such as '4:5',
                                // also gives 0.
                                String[] parts = p.nextText().trim().split(":", 4);
                                int seconds = 0;
                                for (String part : parts) {
                                    seconds = seconds * 60 + Integer.parseInt(part);
                                }
                                item.duration = parts.length <= 3 ? seconds : 0;
                            } catch (NumberFormatException e) {
                                item.duration = 0;
                            }
                            break;
                        default: break;
                    }
                } else if (item == null && p.getDepth() == 3) {
                    switch (name) {
                        // This overwrites the builder's title, so the built playlist and later
                        // episodes' albums take the channel title.
                        case "title": title = p.nextText(); break;
                        case "link": website = p.nextText(); break;
                        case "itunes:author": author = p.nextText(); break;
                        case "itunes:summary": summary = p.nextText(); break;
                        // itunes:image carries its url in the href attribute, not in text.
                        case "itunes:image": artUrl = p.getAttributeValue(null, "href"); break;
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files, with the time
     * it was saved. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        /**
         * IDLE after an open or save succeeds, and FAILED after one throws. Once CANCELLED is set
         * from outside, setState never changes it.
         */
        public enum State { IDLE, LOADING, SAVING, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the opened file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Used only by save(); load() builds a new playlist from the file instead.
         */
        private Playlist playlist;
        /**
         * Parsed root of the last opened file. load() reads from it, so open must succeed first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing, IOException when unreadable. */
        public void open(final Context context, final String filename) throws IOException {
            setState(State.LOADING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads the whole file into memory, since JSONObject needs the complete text.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails the open as a JSONException, which is rethrown
                // below as an IOException.
                timestamp = json.getLong("timestamp");
                setState(State.IDLE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        /** The playlist of the opened file. */
        public Playlist load(final Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Putting a null value removes the key, so save() leaves null fields out.
                    // optString with a null fallback brings them back as null, and a missing
                    // duration reads as 0.
                    AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                            track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.date = track.optString("date", null);
                    item.duration = track.optInt("duration");
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.optString("id", null), items);
                loaded.title = json.optString("title", null);
                // A missing folder loads as null, not the 'audio' a new playlist starts with.
                loaded.folder = json.optString("folder", null);
                loaded.website = json.optString("website", null);
                loaded.author = json.optString("author", null);
                loaded.artUrl = json.optString("artUrl", null);
                loaded.summary = json.optString("summary", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                // type, order and repeatMode are required. An unknown name makes valueOf throw
                // IllegalArgumentException, which is reported below as an IOException.
                loaded.type = Type.valueOf(json.getString("type"));
                loaded.order = Order.valueOf(json.getString("order"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // The cursor is restored as saved, without checking it against the loaded list.
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        /** Writes the playlist given to the constructor to the file, stamped with the time now. */
        public void save(final Context context, final String filename) throws IOException {
            setState(State.SAVING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist)
                            .put("date", item.date).put("duration", item.duration));
                }
                // timestamp is the time of saving, which open() later reads back into the
                // timestamp field.
                JSONObject root = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
                        .put("website", playlist.website).put("author", playlist.author)
                        .put("artUrl", playlist.artUrl).put("summary", playlist.summary)
                        .put("ownerClassName", playlist.ownerClassName).put("type", playlist.type.name())
                        .put("order", playlist.order.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // Written as UTF-8, the charset open() decodes with.
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                setState(State.IDLE);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(State.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True while open or save has not returned. */
        public boolean isRunning() {
            return isLoading() || isSaving();
        }

        /** True after open or save threw. */
        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /** Keeps a cancel made from another thread. */
        private void setState(final State next) {
            // Once CANCELLED, later transitions are dropped, so a loader cancelled during open or
            // save still reports cancelled afterwards.
            if (state != State.CANCELLED) {
                state = next;
            }
        }
    }
}
