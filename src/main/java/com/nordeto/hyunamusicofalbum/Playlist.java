package com.nordeto.hyunamusicofalbum;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, metadata and tracks. {@link PlaylistLoader} saves it to and loads it
 * from the app's private file; {@link PlaylistExpander} builds a new one from track arrays.
 */
public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public String description;
    public String artist;
    public String album;
    public String artwork;
    public String title;
    public String author;
    public String summary;
    public String extras;
    public String year;
    public String source;
    public String mooDictGroupId;
    public String mooDictUrl;
    public String basePlaylistName;
    public int sortOrder;
    public int repeatMode;
    public int shuffleMode;
    public int position;
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist and its save time from a private file, or writes them to one. The file
     * holds the save time (a long) followed by the playlist, in object stream form.
     */
    public static class PlaylistLoader {

        public enum CancelMode { NONE, CANCEL }

        /** Set from another thread to stop a load. */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** The save time read from the file. */
        public long timestamp;
        private Playlist playlist;
        private volatile boolean pending = true;
        private volatile boolean running;
        private boolean cancelled;
        private boolean aborted;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it cannot be
         * read; a file that holds no playlist makes isAborted() true.
         */
        public void load(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                if (cancelMode == CancelMode.CANCEL) {
                    cancelled = true;
                    return;
                }
                try (InputStream file = context.openFileInput(filename); ObjectInputStream in = new ObjectInputStream(file)) {
                    timestamp = in.readLong();
                    if (cancelMode == CancelMode.CANCEL) {
                        cancelled = true;
                        return;
                    }
                    Object object = in.readObject();
                    if (object instanceof Playlist) {
                        playlist = (Playlist) object;
                    } else {
                        aborted = true;
                    }
                } catch (ClassNotFoundException ex) {
                    throw new IOException(ex);
                }
            } finally {
                running = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            pending = false;
            running = true;
            try {
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE); ObjectOutputStream out = new ObjectOutputStream(file)) {
                    out.writeLong(System.currentTimeMillis());
                    out.writeObject(playlist);
                }
            } finally {
                running = false;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isAborted() {
            return aborted;
        }
    }

    /**
     * Builds a new playlist with the given id, name and metadata from arrays of track files,
     * titles, descriptions and types.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String name;
        public String description;
        public String artist;
        public String album;
        public String artwork;
        public String author;
        public String summary;
        public String extras;
        public String year;
        public String basePlaylistName;
        public String basePlaylistTitle;
        public String basePlaylistMooDictGroupId;
        public String basePlaylistMooDictUrl;
        public int sortOrder;
        public int repeatMode;
        public int shuffleMode;
        public int position;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file until cancel() is called. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.summary = summary;
            playlist.extras = extras;
            playlist.year = year;
            playlist.basePlaylistName = basePlaylistName;
            playlist.title = basePlaylistTitle;
            playlist.mooDictGroupId = basePlaylistMooDictGroupId;
            playlist.mooDictUrl = basePlaylistMooDictUrl;
            playlist.sortOrder = sortOrder;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.position = position;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return pending;
        }
    }
}
