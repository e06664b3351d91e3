package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen, with a current track, a play order and a repeat mode.
 * <p>
 * A playlist is built by a {@link PlaylistExpander} from a screen's four resource arrays (track
 * files, titles, descriptions and types), and saved to and loaded from a private file by a
 * {@link PlaylistLoader}. Shuffling never moves the tracks: the list shows them, and indexes name
 * them, in the order of the arrays; shuffling changes only the order in which next() and
 * previous() visit them while the shuffle mode is SHUFFLE.
 */
public class Playlist implements Serializable {

    /**
     * Saved playlists are read back through Java serialization; changing this makes every saved
     * file fail to load with an IOException.
     */
    private static final long serialVersionUID = 1L;

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** AUTOMATIC: entries that name a list of tracks are replaced by its tracks while building. */
    public enum ExpandMode {AUTOMATIC}

    public enum AdvanceReason {MANUAL}

    /** The track types word of an entry that names a list of tracks (an m3u list) to expand. */
    static final String TYPE_PLAYLIST = "playlist";

    /** Held while a playlist is built, shuffled or moved; see prepare(). */
    private static final Object LOCK = new Object();

    /**
     * One generator shared by every playlist; shuffle() uses it only under LOCK.
     */
    private static final Random random = new Random();

    /** The playlist's key ("AudioNNNNNN/playlist_k"): copies with the same id are one playlist. */
    public String id;
    /** The name it was built under (the same as the id). */
    public String name;
    public String title;
    public String type;
    /** Asset folder of the asset tracks; null or "" for the assets root. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index of the current track, -1 for none. */
    public int currentIndex = -1;

    // Descriptive data the playlist managers carry over from a playlist to its expanded copy.
    public String description, artworkUrl, author, genre;
    public String mediaType, coverType, thumbnailType, sortOrder;
    public String image, artist, album, url, imageUrl, copyright, artwork, year;
    public String order, fileBase, descriptionBase, titleBase, trackTypeBase;
    public int limit, duration, currentPosition;
    public boolean repeat, shuffle;

    /** Saved by writeObject: AudioItem is Parcelable only (an intent extra takes it without ambiguity). */
    private transient List<AudioItem> items = new ArrayList<AudioItem>();

    /** The play order while shuffled: playOrder[k] is the index of the k-th track to play. */
    private int[] playOrder = new int[0];

    Playlist() {
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Writes the non-transient fields, playOrder among them, before the tracks.
        out.defaultWriteObject();
        out.writeInt(items.size());
        for (AudioItem item : items) {
            // The field order is the file format. readObject takes the fields back by position, so
            // both must change together, and older files then stop loading.
            out.writeObject(new String[] {item.uri, item.title, item.artist, item.album, item.year,
                    item.description, item.type.name()});
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        items = new ArrayList<AudioItem>();
        // A count of zero or less reads no tracks.
        for (int n = in.readInt(); n > 0; n--) {
            String[] fields = (String[]) in.readObject();
            // The type comes back by its enum name; renaming a PlayerType constant makes valueOf
            // throw for files saved earlier.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[5], PlayerType.valueOf(fields[6]));
            item.artist = fields[2];
            item.album = fields[3];
            item.year = fields[4];
            items.add(item);
        }
    }

    /**
     * True when one of the entries names a list of tracks (type "playlist") rather than a track,
     * so the playlist has to be expanded by its manager instead of being built on the spot.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only pairs present in both arrays are checked; a playlist entry with an empty file does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before comparing playlists: waits until no playlist is being built, shuffled or
     * moved on another thread (a manager's worker, the playback service) and makes what that
     * thread did visible here, so the comparisons that follow see whole playlists.
     */
    public static void prepare() {
        // Entering and leaving the monitor orders this thread after any earlier holder, so that
        // holder's writes to playlists are visible here.
        synchronized (LOCK) {
            // nothing else to do: taking the lock is the point
        }
    }

    public int size() {
        return items.size();
    }

    /** The track at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Not checked: an index that names no track makes getCurrentItem() give null.
        currentIndex = index;
    }

    /** The cache key of the track at the index (its uri), or null when there is none. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** Index of the first track that matches the item, -1 if none does. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with this uri, -1 if none has it. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A track with a null uri never matches, and neither does a null argument.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order for the SHUFFLE mode. The current track comes first, so
     * moving on from it visits every other track once before the end is reached.
     */
    public void shuffle() {
        synchronized (LOCK) {
            int[] newOrder = new int[items.size()];
            for (int i = 0; i < newOrder.length; i++) {
                newOrder[i] = i;
            }
            // Fisher-Yates: every order is equally likely.
            for (int i = newOrder.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int t = newOrder[i];
                newOrder[i] = newOrder[j];
                newOrder[j] = t;
            }
            // With 4 tracks, order [2,0,3,1] and current track 3, the swap gives [3,0,2,1]. With
            // no current track, the order stays as drawn.
            for (int k = 0; k < newOrder.length; k++) {
                if (newOrder[k] == currentIndex) {
                    newOrder[k] = newOrder[0];
                    newOrder[0] = currentIndex;
                    break;
                }
            }
            playOrder = newOrder;
        }
    }

    /**
     * Moves to the track after the current one in play order. At the last track, OFF stays
     * there; ONE_TRACK and ALL_TRACKS go round to the first. (Repeating one track when it ends is
     * the player's part: a move asked for is always made.)
     */
    public void next(AdvanceReason reason) {
        synchronized (LOCK) {
            int count = items.size();
            if (count == 0) {
                return;
            }
            // With no current track the position is -1, so the move goes to the first track in
            // play order.
            int position = playPosition(currentIndex);
            if (position + 1 < count) {
                currentIndex = trackAt(position + 1);
            } else if (repeatMode != RepeatMode.OFF) {
                currentIndex = trackAt(0);
            }
        }
    }

    /**
     * Moves to the track before the current one in play order. At the first track, OFF stays
     * there; ONE_TRACK and ALL_TRACKS go round to the last. With no current track it goes to the
     * first.
     */
    public void previous() {
        synchronized (LOCK) {
            int count = items.size();
            if (count == 0) {
                return;
            }
            int position = playPosition(currentIndex);
            if (position < 0) {
                currentIndex = trackAt(0);
            } else if (position > 0) {
                currentIndex = trackAt(position - 1);
            } else if (repeatMode != RepeatMode.OFF) {
                currentIndex = trackAt(count - 1);
            }
        }
    }

    /** Same playlist: the other one has the same id (it may be another copy). */
    public boolean matches(Playlist other) {
        // Two copies without an id match only when they are the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Same instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The other one holds the same tracks and has the same shuffled play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size()
                || other.playOrder.length != playOrder.length) {
            return false;
        }
        for (int k = 0; k < playOrder.length; k++) {
            // Compared in play order, so the same tracks shuffled differently do not match; built
            // playlists start from [0, 1, ..., n-1].
            if (!items.get(playOrder[k]).matches(other.items.get(other.playOrder[k]))) {
                return false;
            }
        }
        return true;
    }

    /** Index of the k-th track in play order. */
    private int trackAt(int k) {
        // playOrder must hold one entry per track in SHUFFLE; build() and shuffle() give it that
        // length.
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder[k] : k;
    }

    /** Position of the track in play order, -1 when the index names no track. */
    private int playPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        // A linear search for the k where playOrder[k] == index.
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a screen's track arrays. Entries of type "asset", "file" or
     * "stream" become one track each; an entry of type "playlist" names an m3u list (a web
     * address, or any other URL) whose tracks take its place: remote files, or live streams
     * where the list gives them the length -1 (#EXTINF:-1,Title).
     */
    public static class PlaylistExpander {

        /** The id of the playlist to build. */
        public String name;
        /** Class name of the screen that owns the playlist. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        /** The current track of the built playlist; the first track when this is no valid index. */
        public int currentIndex = -1;

        // Descriptive data, passed on to the built playlist.
        public String description, artworkUrl, author, genre;
        public String mediaType, coverType, thumbnailType, sortOrder;
        public String image, artist, album, url, imageUrl, copyright, artwork, year;
        public String order, fileBase, descriptionBase, titleBase, trackTypeBase;
        public int limit, duration, currentPosition;
        public boolean repeat, shuffle;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile: a manager reads these flags from another thread while addEntries runs.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        /** The list being read, so that cancel() can break off the transfer. */
        private volatile HttpURLConnection connection;

        /** For a screen: the title is the screen's title. */
        public PlaylistExpander(Context context) {
            // Any other context leaves the title null.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        /** For a playlist manager expanding the playlist with this id. */
        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the entries of the four arrays (track files, titles, descriptions, types). */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addEntries(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry, or the tracks of the list an entry of type "playlist" names
         * (read over the network for a web address). When a list cannot be read, build() gives
         * null. Runs on the calling thread; cancel() stops it from another one.
         */
        public PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions,
                                           String[] types) {
            started = true;
            running = true;
            try {
                // titles, descriptions and types need at least as many entries as files; a cancel
                // stops the loop before the next entry.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        addListEntries(files[i], descriptions[i]);
                    } else {
                        // Locale.US keeps "file" mapping to FILE under any device locale; a type
                        // outside the enum throws IllegalArgumentException.
                        items.add(new AudioItem(files[i], titles[i], descriptions[i],
                                PlayerType.valueOf(types[i].toUpperCase(Locale.US))));
                    }
                }
            } catch (IOException e) {
                // cancel() disconnects the transfer, which shows up here as an IOException; that
                // one is not logged.
                if (!cancelled) {
                    e.printStackTrace();
                }
                // Set even when cancelled; build() gives null either way.
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        /** The playlist, or null when cancelled or when a list could not be read. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // Held so that prepare() and save() never see a half-built playlist.
            synchronized (LOCK) {
                Playlist playlist = new Playlist();
                playlist.id = name;
                playlist.name = name;
                playlist.title = title;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.items.addAll(items);
                playlist.playOrder = new int[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    playlist.playOrder[i] = i;
                }
                // For example, currentIndex 5 with three tracks starts at track 0; with no tracks
                // there is no current one.
                playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
                playlist.description = description;
                playlist.artworkUrl = artworkUrl;
                playlist.author = author;
                playlist.genre = genre;
                playlist.mediaType = mediaType;
                playlist.coverType = coverType;
                playlist.thumbnailType = thumbnailType;
                playlist.sortOrder = sortOrder;
                playlist.image = image;
                playlist.artist = artist;
                playlist.album = album;
                playlist.url = url;
                playlist.imageUrl = imageUrl;
                playlist.copyright = copyright;
                playlist.artwork = artwork;
                playlist.year = year;
                playlist.order = order;
                playlist.fileBase = fileBase;
                playlist.descriptionBase = descriptionBase;
                playlist.titleBase = titleBase;
                playlist.trackTypeBase = trackTypeBase;
                playlist.limit = limit;
                playlist.duration = duration;
                playlist.currentPosition = currentPosition;
                playlist.repeat = repeat;
                playlist.shuffle = shuffle;
                // Shuffled last, once the tracks and current index are set, so the current track
                // leads the play order.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return playlist;
            }
        }

        public void cancel() {
            cancelled = true;
            // Read once: the reading thread may clear the field between the check and
            // disconnect().
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not started yet (and not cancelled). */
        public boolean isPending() {
            // A cancelled expander is not pending, even if it never started.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Reads an m3u list: one uri per line (relative ones are taken relative to the list),
         * each optionally preceded by "#EXTINF:seconds,title"; other '#' lines are skipped.
         */
        private void addListEntries(String listUri, String description) throws IOException {
            URL listUrl = new URL(listUri);
            URLConnection c = listUrl.openConnection();
            if (c instanceof HttpURLConnection) {
                // Stored before the cancel check: a cancel before this line is caught by the
                // check, and one after it can disconnect.
                connection = (HttpURLConnection) c;
            }
            if (cancelled) {
                throw new IOException("cancelled");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            try {
                String trackTitle = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    // "#EXTINF:" is 8 characters, so the length starts at index 8.
                    // "#EXTINF:-1,Radio One" gives length "-1" (live) and title "Radio One".
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
                        live = length.trim().startsWith("-");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackUri = new URL(listUrl, line).toString();
                        if (trackTitle == null || trackTitle.length() == 0) {
                            // Without a title, the last path segment is used, e.g. "a.mp3".
                            trackTitle = trackUri.substring(trackUri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(trackUri, trackTitle, description,
                                live ? PlayerType.STREAM : PlayerType.FILE));
                        // An #EXTINF line applies to the next uri only.
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
                // Cleared so that cancel() no longer reaches a finished transfer.
                connection = null;
            }
        }
    }

    /**
     * Saves a playlist to a private file, with the time of saving, and loads it back. The
     * playlist managers measure the age of a saved playlist by that timestamp.
     */
    public static class PlaylistLoader {

        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /** Set to CANCELLED (from any thread) to stop a load or save that has not finished. */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        /** For loading. */
        public PlaylistLoader() {
        }

        /** For saving the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, a read
         * error IOException; a file that holds no playlist leaves the loader failed.
         */
        public void load(Context context, String file) throws IOException {
            // A loader cancelled before it starts returns silently, with nothing loaded.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(file)));
                try {
                    // The file holds the save time first, then the playlist.
                    long savedAt = in.readLong();
                    Playlist loaded = (Playlist) in.readObject();
                    // Checked after reading, so a load cancelled meanwhile leaves playlist and
                    // timestamp untouched.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    timestamp = savedAt;
                    playlist = loaded;
                    state = State.DONE;
                } finally {
                    in.close();
                }
            } catch (ClassNotFoundException | ClassCastException e) {
                e.printStackTrace();
                state = State.FAILED;
            } catch (IOException e) {
                // A cancel keeps its state; the error is still passed on.
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        /** The playlist read by load(). */
        public Playlist createPlaylist(Context context) {
            // Null until a load succeeds, unless the loader was made for saving a playlist.
            return playlist;
        }

        /** Writes the playlist and the current time to the file (private to the app). */
        public void save(Context context, String file) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            // Taken before writing: the same value goes to the file and to timestamp.
            long now = System.currentTimeMillis();
            try {
                ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                        context.openFileOutput(file, Context.MODE_PRIVATE)));
                try {
                    out.writeLong(now);
                    // Under LOCK so that the playlist cannot be shuffled or moved while it is
                    // written.
                    synchronized (LOCK) {
                        out.writeObject(playlist);
                    }
                } finally {
                    out.close();
                }
                // The timestamp is kept even when a cancel came during the write.
                timestamp = now;
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
            } catch (IOException e) {
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
