package quavonix.anime.radio.ws;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A list of tracks with a cursor, shuffle and repeat modes. Built from a screen's four parallel
 * string arrays by PlaylistBuilder, stored in <Screen>_playlist.json by PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has ended.
     */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    /** Asset folder: asset tracks are assets/<folder>/<uri>. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** Play order of the item indexes while shuffling. */
    public List<Integer> shuffleOrder;

    private int currentIndex = -1;

    Playlist() {
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** The key the audio cache files item i under: its URI. */
    public String getItemKey(int index) {
        return items.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** Describes the same playlist (same id). */
    public boolean isSame(Playlist other) {
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** The very same object (a copy with the same id and tracks is not). */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** Called by the screens before they swap playlists; nothing is locked. */
    public static boolean isLocked() {
        return false;
    }

    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The shuffle order, made afresh when there is none for the current items. */
    private List<Integer> order() {
        if ((shuffleOrder == null) || (shuffleOrder.size() != items.size()))
            shuffle();
        return shuffleOrder;
    }

    private int position() {
        if ((currentIndex == -1) || (shuffleMode != ShuffleMode.SHUFFLE))
            return currentIndex;
        return order().indexOf(currentIndex);
    }

    private int itemAt(int position) {
        return (shuffleMode != ShuffleMode.SHUFFLE) ? position : order().get(position);
    }

    /**
     * Moves to the next track in play order. A finished track (AUTOMATIC) is repeated under
     * ONE_TRACK; past the end the list wraps only under ALL_TRACKS.
     *
     * @return false when there is no next track (the cursor stays).
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty())
            return false;
        if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex))
            return true;
        int position = position();
        if (position + 1 < items.size()) {
            currentIndex = itemAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; before the first it wraps only under ALL_TRACKS.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        int position = position();
        if (position > 0) {
            currentIndex = itemAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = itemAt(items.size() - 1);
            return true;
        }
        if (position == -1) {
            currentIndex = itemAt(0);
            return true;
        }
        return false;
    }

    /**
     * True when some track type is "playlist": the list must be expanded by the playlist manager.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST)
                return true;
        }
        return false;
    }

    /**
     * Builds a playlist from the four parallel arrays. build() fetches each "playlist" entry
     * (.pls or .m3u over HTTP) and puts the tracks it names in its place, so call it off the main
     * thread when there are such entries. cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        public String path;
        public String name;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or a remote playlist could not be read.
         */
        public Playlist build() {
            synchronized (this) {
                if (isCancelled())
                    return null;
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.folder = path;
            playlist.ownerClassName = ownerClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            try {
                for (AudioItem track : tracks) {
                    if (isCancelled())
                        return null;
                    if (track.source == AudioItem.TrackType.PLAYLIST)
                        playlist.items.addAll(fetchTracks(track));
                    else
                        playlist.items.add(track);
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            if (isCancelled())
                return null;
            state = PlaylistLoader.LoaderState.DONE;
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Reads a .pls (FileN= / TitleN=) or .m3u (URL lines, #EXTINF titles) playlist. A named
         * URL whose last path segment has an extension is a remote file, otherwise a live stream.
         */
        private static List<AudioItem> fetchTracks(AudioItem entry) throws IOException {
            URL base = new URL(entry.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<AudioItem> found = new ArrayList<>();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                Map<String, AudioItem> numbered = new HashMap<>();
                String pendingTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        pendingTitle = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                        continue;
                    }
                    if (line.isEmpty() || line.startsWith("#") || line.startsWith("["))
                        continue;
                    int equals = line.indexOf('=');
                    String key = (equals > 0) ? line.substring(0, equals).trim().toLowerCase(Locale.ROOT) : "";
                    if (key.matches("(file|title)\\d+")) {
                        String number = key.replaceAll("\\D", "");
                        AudioItem track = numbered.get(number);
                        if (track == null) {
                            track = new AudioItem(null, entry.title, entry.description, AudioItem.TrackType.STREAM);
                            numbered.put(number, track);
                            found.add(track);
                        }
                        String value = line.substring(equals + 1).trim();
                        if (key.startsWith("file"))
                            track.uri = new URL(base, value).toString();
                        else
                            track.title = value;
                    } else if ((equals < 0) || line.contains("://")) {
                        found.add(new AudioItem(new URL(base, line).toString(),
                                (pendingTitle != null) ? pendingTitle : entry.title, entry.description, AudioItem.TrackType.STREAM));
                        pendingTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (AudioItem track : found) {
                if (track.uri == null)
                    continue;
                String file = new URL(track.uri).getPath();
                file = file.substring(file.lastIndexOf('/') + 1);
                track.source = file.contains(".") ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.STREAM;
                tracks.add(track);
            }
            return tracks;
        }
    }

    /**
     * Reads and writes a playlist file (JSON, in the app's files dir) with the time it was saved.
     * new PlaylistLoader() then readInfo + load reads one; new PlaylistLoader(playlist) then save
     * writes one. A missing file is FileNotFoundException, an unreadable one IOException.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read by readInfo was saved (ms since the epoch). */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this.playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** Reads the file and its save time; does nothing once cancelled. */
        public void readInfo(Context context, String filename) throws IOException {
            if (isCancelled())
                return;
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    bytes.write(buffer, 0, count);
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("corrupt playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist of the file read by readInfo. */
        public Playlist load(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.ownerClassName = json.optString("ownerClassName", null);
                if (json.has("source"))
                    loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                state = LoaderState.DONE;
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("corrupt playlist", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                if (playlist.source != null)
                    out.put("source", playlist.source.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.source.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
