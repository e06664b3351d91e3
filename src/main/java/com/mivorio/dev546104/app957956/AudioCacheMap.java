package com.mivorio.dev546104.app957956;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a CacheItem per track uri, at most capacity of them. When a new key takes the
 * map past its capacity, the least recently used items without the keep flag (persistent) are
 * purged; their local copies are deleted off the main thread and deleteListener is told. Every
 * change of an item's state is reported to statusListener. Safe to use from several threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean success);
    }

    /** Placeholder for "no cache"; AudioCacheService replaces it with a real one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile because they may be replaced from any thread; each use reads them once into a
     * local.
     */
    public volatile DeleteCallback deleteListener;
    public volatile AudioCacheController.StatusListener statusListener;

    private final int capacity;
    // Access order: the least recently used item comes first and is purged first.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other cache's items into this one; where both hold a key, the other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other cache is copied under its own lock before this one is taken, so two caches
        // merging into each other never hold both locks.
        Map<String, CacheItem> copies = other.copyItems();
        List<Map.Entry<String, CacheItem>> purged;
        synchronized (this) {
            items.putAll(copies);
            // No key is spared; merged items count as the most recently used, in the other cache's
            // order.
            purged = purge(null);
        }
        // Copies are deleted outside the lock, so callbacks can call back into the cache.
        deletePurged(purged);
    }

    /** Whether the cache holds an item for the key, whatever its state. */
    public synchronized boolean isDownloaded(String key) {
        // containsKey does not count as use in access order. True for any state, even NONE.
        return items.containsKey(key);
    }

    /** Whether the key has a local copy: its keep flag is set or its download finished. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An item with the keep flag counts as cached even before its download finishes.
        return item != null && (item.persistent || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        // Progress -1 leaves the item's progress unchanged.
        setProgressStatus(key, -1, status);
    }

    public void setFlag(String key, boolean flag) {
        List<Map.Entry<String, CacheItem>> purged;
        synchronized (this) {
            // obtain adds an item for an unknown key. purge spares this key, so the map can stay
            // over capacity by one.
            obtain(key).persistent = flag;
            purged = purge(key);
        }
        deletePurged(purged);
    }

    public void setProgress(String key, int progress) {
        List<Map.Entry<String, CacheItem>> purged;
        synchronized (this) {
            obtain(key).progress = progress;
            purged = purge(key);
        }
        deletePurged(purged);
    }

    /** Sets progress (unless it is negative) and state; a new state goes to statusListener. */
    public void setProgressStatus(String key, int progress, CacheItem.CacheState status) {
        List<Map.Entry<String, CacheItem>> purged;
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (progress >= 0) {
                item.progress = progress;
            }
            // Only a change of state is reported; progress and flag changes are not.
            changed = item.state != status;
            item.state = status;
            purged = purge(key);
        }
        deletePurged(purged);
        // Read once, so a listener cleared by another thread cannot turn null between the check
        // and the call.
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** The item for the key, or CacheItem.empty() when the cache holds none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get CacheItem.empty() without being added, so callers need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The full path of a local copy. key is a uri the cache holds (giving its item's copy, or ""
     * when it has none) or else the fileName of an item, as the screens pass it.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // A key the cache does not hold is taken as a file name, e.g. "song.mp3" gives
        // "<directory>/song.mp3".
        String name = item != null ? item.fileName : key;
        // With no name, the result is "" and never the directory itself.
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Records the key's local copy; it lives in the cache directory, so only its name is kept. */
    public void setItemPath(String key, String path) {
        List<Map.Entry<String, CacheItem>> purged;
        synchronized (this) {
            // Only the last segment is kept, e.g. "/x/y/song.mp3" gives "song.mp3". A null path
            // clears it to "".
            obtain(key).fileName = path != null ? new File(path).getName() : "";
            purged = purge(key);
        }
        deletePurged(purged);
    }

    /** The uri to play the key from: its local copy's file uri when cached, else the key itself. */
    public synchronized String getItemUri(String key) {
        // isCached and getItemPath take the same lock again, which Java allows.
        if (isCached(key)) {
            String path = getItemPath(key);
            // A cached item with no file name yet is played from its key.
            if (path.length() > 0) {
                return Uri.fromFile(new File(path)).toString();
            }
        }
        return key;
    }

    /** The app's own folder on external storage (no permission needed), where copies are kept. */
    public String getDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio");
        return dir.getPath();
    }

    /**
     * A path in the cache directory for the key's copy: the file name the uri suggests, prefixed
     * with the uri's hash so that equal names from different uris do not clash.
     */
    public String makePath(String key) {
        // e.g. hash "1a2b3c" plus "song.mp3" gives "1a2b3c_song.mp3".
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Writes the items, least recently used first: their count, then for each its key, state
     * name, progress, keep flag and file name.
     */
    public void writeTo(OutputStream stream) throws IOException {
        // A snapshot taken under the lock, so the stream is written without holding it.
        Map<String, CacheItem> copies = copyItems();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(copies.size());
        for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // States are stored by name; renaming a constant makes older files fail to read with
            // an IOException.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.persistent);
            // writeUTF needs a non-null fileName, and each string must encode to at most 65535
            // bytes.
            out.writeUTF(item.fileName);
        }
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }

    /** Reads items written by writeTo into this cache. */
    public void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Everything is read before the lock is taken, so a failed read leaves the cache
        // unchanged. The file's order is kept.
        Map<String, CacheItem> read = new LinkedHashMap<String, CacheItem>();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            item.persistent = in.readBoolean();
            item.fileName = in.readUTF();
            read.put(key, item);
        }
        synchronized (this) {
            // Read items replace held items with the same key and count as the most recently used.
            items.putAll(read);
        }
    }

    /** Reads the app's private file of that name into this cache. */
    void readFile(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            readFrom(in);
        } finally {
            in.close();
        }
    }

    /** Writes this cache to the app's private file of that name. */
    void writeFile(Context context, String filename) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            writeTo(out);
        } finally {
            out.close();
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Items are copied so callers can use them outside the lock; order is kept.
            copies.put(entry.getKey(), entry.getValue().copy());
        }
        return copies;
    }

    /**
     * The caller must hold the lock. get marks an existing key as the most recently used.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Removes the oldest items without the keep flag, other than key, down to capacity. */
    private List<Map.Entry<String, CacheItem>> purge(String key) {
        List<Map.Entry<String, CacheItem>> purged = new ArrayList<Map.Entry<String, CacheItem>>();
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once within capacity, or when the remaining items are all kept or equal key. e.g.
        // capacity 2 with three kept items purges nothing.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().persistent && !entry.getKey().equals(key)) {
                // The key and value are copied into a SimpleEntry before it.remove() detaches the
                // entry.
                purged.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry));
                it.remove();
            }
        }
        return purged;
    }

    /** Deletes the local copies of purged items and tells deleteListener of each. */
    private void deletePurged(List<Map.Entry<String, CacheItem>> purged) {
        for (Map.Entry<String, CacheItem> entry : purged) {
            final String key = entry.getKey();
            String name = entry.getValue().fileName;
            // Items with no file name, or whose file is already gone, are dropped without telling
            // deleteListener.
            if (name.length() > 0 && new File(getDirectory(), name).exists()) {
                final String path = new File(getDirectory(), name).getPath();
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDelete(boolean success) {
                        // Read when the delete ends, so the listener set at that time is told.
                        DeleteCallback listener = deleteListener;
                        if (listener != null) {
                            listener.onDelete(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }
}
