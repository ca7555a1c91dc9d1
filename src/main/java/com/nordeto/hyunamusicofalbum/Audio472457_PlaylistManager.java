/*
 * An IntentService that handles load, expand, save and cancel requests for a playlist, one intent
 * at a time on a worker thread, and reports each outcome as a local broadcast. Every step records
 * a PlaylistStatus through setStatus, which keeps it in a field and in SharedPreferences, so the
 * static query methods can read it from other components without a service instance. The current
 * playlist lives in a static field: a successful load sets it, expand reads it and replaces it
 * with the built result, and save writes it to a file. Cancel requests are caught in
 * onStartCommand on the main thread, so they reach the loader or expander that is already running
 * instead of waiting in the queue.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests.
 */
public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also acted on in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager; every one starts with the prefix
     * returned by getActionPrefix, as do the request actions.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; each new instance starts at UNKNOWN, and readStatus keeps the last
     * persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives, every later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so that cancel handling and onDestroy, both on the main thread, can reach the
     * worker that is in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives this service, which IntentService stops once its queue is
     * empty; the next request runs in a new instance that sees the same value.
     */
    private static volatile Playlist currentPlaylist;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform action LOAD for the
     * given file, without an age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component targets this service, and a max age of 0 makes loadPlaylist
        // accept a file of any age (millis <= 0).
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finishes without being cancelled or aborted and its
     * timestamp is within millis; otherwise it returns null with the status set to STALE,
     * ERROR_LOADING or NOT_FOUND. A plain cancel leaves the status at LOADING, and the caller
     * detects it through the cancel flags.
     */
    private Playlist loadPlaylist(final String filename, long millis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Taken before the load, so a slow read does not add to the measured age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isAborted()) {
                    final long diff = now - loader.timestamp;
                    // With millis = 86,400,000 (one day) and a timestamp two hours old, diff =
                    // 7,200,000 and the file is fresh; a timestamp in the future gives a negative
                    // diff and counts as stale.
                    if (millis <= 0 || diff >= 0 && diff <= millis) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isAborted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service can query it; valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; success ends in SAVED plus a
     * PLAYLIST_SAVED broadcast, and every failed precondition or IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value before any broadcast that
     * follows this call.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.nordeto.hyunamusicofalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // An active save is left to finish, and the loader is cancelled only in other states; a
        // running or pending expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Set first so that isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing; createLoadIntent passes 0, which
                // means no limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist came back; the expander check also covers an expander left by an
                    // earlier expand on this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so a failed or stale load keeps the
                            // previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status names why nothing loaded: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                // Builds a new playlist from the current playlist's metadata plus tracks taken
                // from four string-array resources named in the intent.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through the expand.
                final Playlist thisPlaylist = currentPlaylist;
                if (thisPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = null;
                if (thisPlaylist != null) {
                    playlistId = thisPlaylist.id;
                }

                // Callers must supply all four ids: 0 is never a valid resource id, so
                // getStringArray would throw Resources.NotFoundException.
                final int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save, but a null filename passes this test and then
                // makes savePlaylist report ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) ? intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the build entirely.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, thisPlaylist.id);
                    return;

                } else if (thisPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(thisPlaylist.id,
                                thisPlaylist.name);
                        if (expander != null) {
                            final String[] allFileArray = resources.getStringArray(fileArrayResId);
                            final String[] allTitleArray = resources
                                    .getStringArray(titleArrayResId);
                            final String[] allDescArray = resources.getStringArray(descArrayResId);
                            final String[] allTrackTypeArray = resources
                                    .getStringArray(trackTypeArrayResId);
                            // Only id and name go through the constructor; the other metadata is
                            // copied field by field.
                            expander.description = thisPlaylist.description;
                            expander.album = thisPlaylist.album;
                            expander.artist = thisPlaylist.artist;
                            expander.artwork = thisPlaylist.artwork;
                            playlist = expander.addTracks(allFileArray, allTitleArray, allDescArray,
                                    allTrackTypeArray).build();
                        }
                    }
                }

                // As with load, a cancel during the build overrides a playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it becomes current and before
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled; if none is set,
                // the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel stops work in progress
        // at once; the intent still goes to super and is later ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping triggers onDestroy, which repeats the cancellation of the loader and
            // expander when they are still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
