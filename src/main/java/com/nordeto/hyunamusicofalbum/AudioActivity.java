/*
 * Shows the album's tracks and drives the services behind them. onCreate registers for the
 * playlist manager's broadcasts, asks it to load PLAYLIST_FILENAME, and starts and binds the audio
 * cache service. A NOT_LOADED reply leads to expandAlbum, and any other reply fills the list
 * through showTracks. A tap sends the track's url through an ItemRequest with the bound cache
 * service, and handleItemResult starts AudioService with a result's local path. A long press reads
 * a cached file's tags on a worker thread behind progress dialog 3; info dialog 2 shows infoText,
 * which composeInfoText must build from the info fields first.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The album screen and the app's launcher: the album's artwork and its tracks. A tap plays a
 * track, downloading it into the audio cache first; a long press shows the track's tags.
 */
public class AudioActivity extends Activity {

    /**
     * Loaded at start, and also the file expandAlbum asks the manager to save to, so a first run
     * writes what later runs load.
     */
    static final String PLAYLIST_FILENAME = "album.playlist";
    /**
     * Handed to the cache service as its current file once the binding comes up.
     */
    static final String CACHE_FILENAME = "album.cache";
    private static final String PLAYLIST_ACTION_EXPAND = "com.nordeto.hyunamusicofalbum.Audio472452.PlaylistManager.action.EXPAND";
    /**
     * Each extra of the expand request is this prefix plus a name such as FILES_RES_ID.
     */
    private static final String PLAYLIST_EXTRA_PREFIX = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.";

    /**
     * Shown as a toast by handleItemResult when a lookup gives no path; playTrack clears it before
     * each request.
     */
    String lookupMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoYear;
    String infoPath;
    /**
     * Only while this is set does onCreateDialog build dialog 2; otherwise showDialog(2) falls
     * through to the base class.
     */
    boolean infoDialogRequested;
    private String infoText;
    /**
     * Read and written only on the main thread (the long press, the progress dialog's cancel and
     * the posted result), so a result that arrives after a cancel is dropped.
     */
    private boolean waitingForTrackInfo;

    /**
     * Kept in the same order as trackTitles, so a list position indexes both.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> trackTitles;
    /**
     * Null until the cache connection comes up, and again after it drops; showTrackInfo checks for
     * this.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means no saved playlist yet, so the album is seeded and expanded; LOADED
            // and EXPANDED both show the manager's current playlist.
            if (AudioPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandAlbum();
            } else {
                showTracks(AudioPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder comes from binding AudioCacheService in onCreate, so it is that service's
            // LocalBinder.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio);
        setTitle(R.string.album_name);
        trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = findViewById(R.id.track_list);
        list.setAdapter(trackTitles);
        list.setOnItemClickListener((parent, view, position, id) -> playTrack(tracks.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            showTrackInfo(tracks.get(position));
            return true;
        });

        // All three playlist outcomes reach one receiver, registered before the load starts so
        // that a quick reply is not missed.
        final IntentFilter filter = new IntentFilter(AudioPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(AudioPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

        // Started as well as bound, so the cache service keeps running after the unbind in
        // onDestroy.
        startService(new Intent("com.nordeto.hyunamusicofalbum.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * First run: seeds the album's base playlist and has it expanded with the album's tracks and
     * saved, so the next start loads it.
     */
    private void expandAlbum() {
        final Playlist playlist = new Playlist(getString(R.string.playlist_id), getString(R.string.album_name));
        playlist.artist = getString(R.string.album_artist);
        playlist.album = getString(R.string.album_name);
        playlist.description = getString(R.string.album_description);
        // The artwork is stored as the drawable's entry name, not its numeric id.
        playlist.artwork = getResources().getResourceEntryName(R.drawable.album_artwork);
        AudioPlaylistManager.setCurrentPlaylist(playlist);
        final Intent intent = new Intent(PLAYLIST_ACTION_EXPAND, null, this, AudioPlaylistManager.class);
        // The manager gets the resource ids of four string arrays, not their contents.
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.album_files);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.album_titles);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.album_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.album_track_types);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Both lists are cleared first, so a null playlist leaves the screen empty.
        tracks.clear();
        trackTitles.clear();
        if (playlist != null) {
            for (AudioItem item : playlist.tracks) {
                tracks.add(item);
                trackTitles.add(item.title);
            }
        }
    }

    private void playTrack(AudioItem item) {
        // Cleared so that a message left from an earlier track is not shown for this one.
        lookupMessage = null;
        new ItemRequest(this, cacheService, item.path, new AudioActivityItemCallback(this, item)).start();
    }

    /**
     * Shows the progress dialog while a cached track's tags are read off the main thread; an
     * uncached track gets the dialog with its title and path only.
     */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        // Set after the dialog is shown; cancelling the dialog clears it again through
        // stopWaitingForTrackInfo.
        waitingForTrackInfo = true;
        if (cacheService == null || !cacheService.isCached(item.path)) {
            new AudioActivityItemDialogRunnable(this, item).run();
            return;
        }
        // The path and listener are taken on the main thread, so the worker never reads
        // cacheService.
        final String file = cacheService.getPath(item.path);
        final TrackInfoListener listener = new AudioActivityTrackInfoListener(this, item);
        new Thread(() -> {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file);
                final TrackInfo info = new TrackInfo();
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Composer and duration go into one formatted string; the retriever gives the
                // duration in milliseconds.
                info.details = getString(R.string.track_details,
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                runOnUiThread(() -> {
                    // Checked on the main thread, where a cancel clears the flag, so a cancelled
                    // read never reaches the listener.
                    if (waitingForTrackInfo) {
                        listener.onTrackInfo(info);
                    }
                });
            } catch (RuntimeException ex) {
                // A file the retriever cannot open or read ends here, and the error runnable is
                // posted to the main thread.
                runOnUiThread(new AudioActivityTrackInfoErrorRunnable(this));
            } finally {
                try {
                    // Runs after success and failure alike.
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /** Plays the item's local file, or shows why there is none. */
    static void handleItemResult(AudioActivity activity, AudioItem item, ItemResult result) {
        // Playback needs a non-empty path; a null result or an empty path falls to the toast, and
        // with no lookupMessage nothing is shown.
        if (result != null && result.path != null && result.path.length() > 0) {
            // AudioService gets the local file path to play and the title for its notification.
            final Intent intent = new Intent(AudioService.ACTION_PLAY, null, activity, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PATH, result.path);
            intent.putExtra(AudioService.EXTRA_TITLE, item.title);
            activity.startService(intent);
        } else if (activity.lookupMessage != null) {
            Toast.makeText(activity, activity.lookupMessage, Toast.LENGTH_LONG).show();
        }
    }

    /** Stops waiting for track info. */
    static void stopWaitingForTrackInfo(AudioActivity activity) {
        activity.waitingForTrackInfo = false;
    }

    /** Composes the info dialog's text from the info fields. */
    static void composeInfoText(AudioActivity activity) {
        // Uses the six info fields as they stand, so they must be set first, and this must run
        // before showDialog(2).
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoGenre, activity.infoYear, activity.infoPath);
    }

    /** Removes the old info dialog, so that showDialog(2) builds it anew. */
    static void removeInfoDialog(AudioActivity activity) {
        // A managed dialog is built once and then reused, so without removing it the old text
        // would stay.
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2 && infoDialogRequested) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setCancelable(true);
            // Cancelling clears the waiting flag, so the worker's late result is dropped.
            dialog.setOnCancelListener(d -> stopWaitingForTrackInfo(this));
            return dialog;
        }
        // Any other id, and id 2 while infoDialogRequested is false, goes to the base class.
        return super.onCreateDialog(id);
    }
}
