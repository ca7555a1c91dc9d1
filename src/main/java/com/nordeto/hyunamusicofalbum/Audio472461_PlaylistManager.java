/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status name kept in shared preferences.
 * onHandleIntent picks the work by the action suffix after actionPrefix: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources and may then call
 * savePlaylist, and SAVE writes currentPlaylist. The static currentPlaylist is shared with other
 * code through the static accessors, and it is replaced after a successful load or expand. CANCEL
 * is acted on in onStartCommand, on the main thread, so it can stop work that onHandleIntent is
 * still doing.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {

    /**
     * Set in onCreate; every broadcast goes through it, so no intent can be handled before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static and volatile so the worker thread's writes are seen by readers on other threads and
     * by later service instances.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Ends with a dot: actions are built as prefix plus "action.LOAD" and so on, and the
     * preferences file name is the prefix with that last dot cut off.
     */
    private static String actionPrefix = "com.nordeto.hyunamusicofalbum.Audio472461.PlaylistManager.";

    /**
     * Mirrors the last setStatus call; broadcastError and the PLAYLIST_NOT_LOADED broadcast send
     * its name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent; nothing in this
     * class resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * A max age of 0 fails the max_age_millis > 0 test in loadPlaylist, so a file loaded through
     * this intent is accepted at any age; the 24-hour default in onHandleIntent applies only when
     * the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.nordeto.hyunamusicofalbum.Audio472461.PlaylistManager.action.LOAD",
                null, context, Audio472461_PlaylistManager.class);
        i.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Returns null on cancel, abort, stale file, missing file or I/O error, leaving the reason in
     * status; a plain cancel leaves status at LOADING for onHandleIntent to handle.
     */
    private Playlist loadPlaylist(String filename, long max_age_millis) {
        Playlist result = null;

		long millis = -1;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
		    try {
		        // Clock read just before loading; for example, with a max age of 86,400,000 and a
		        // timestamp 90,000,000 ms earlier, the age exceeds the limit and the result is
		        // STALE.
		        millis = System.currentTimeMillis();
                loader.load(this, filename);
			    // Only an abort counts as an error; a cancel is reported later as
			    // CANCELLED_LOADING by onHandleIntent.
			    if (loader.isCancelled() || loader.isAborted()) {
				    result = null;
				    if (loader.isAborted())
				        setStatus(PlaylistStatus.ERROR_LOADING);
			    } else {
                    // After this subtraction millis holds the file's age: the time at load minus
                    // loader.timestamp. A negative age means a modification time in the future,
                    // and it counts as too old only when a positive max age is set.
                    millis -= loader.timestamp;
                    if (max_age_millis > 0 && (millis < 0 || millis > max_age_millis)) {
                        // playlist file is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // playlist file is still fresh
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
			    }
		    } catch (FileNotFoundException e) {
			    // FileNotFoundException extends IOException, so it must be caught first to be
			    // reported as NOT_FOUND rather than ERROR_LOADING.
			    setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
                e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, so any component can query it without a service
     * instance; UNKNOWN if never written. valueOf throws IllegalArgumentException for a stored
     * name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(actionPrefix.substring(0,actionPrefix.length()-1),Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end
        // in a save.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return PlaylistStatus.EXPANDING == status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    static public String getActionPrefix() { return actionPrefix; }

    /**
     * Rejects a null playlist or a null or empty file name with ERROR_SAVING; the error broadcast
     * omits the file name when it is null.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (null == p || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field, but onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (null != loader) {
			try {
				loader.save(this,filename);
				// report that the playlist has been saved...
				setStatus(PlaylistStatus.SAVED);
				// PLAYLIST_SAVED carries the file name so receivers can tell which save finished.
				Intent broadcast = new Intent();
				broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
				return;
			}
		}
	}

    /**
     * commit writes synchronously, so readStatus in other components sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(actionPrefix.substring(0,actionPrefix.length()-1),Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefSettings = prefs.edit();
            if (null != prefSettings) {
                prefSettings.putString("STATUS", newStatus.name());
                prefSettings.commit();
            }
        }
    }
    /**
     * The ERROR broadcast always carries the status name; the file name and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename,String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(actionPrefix+"broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; a running or pending load is marked for cancel,
        // and a running or pending expander is cancelled.
        if (PlaylistStatus.SAVING != status && null != loader) {
            if (loader.isRunning() || loader.isPending()) { loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL; }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix+"action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME");
                // Default of 24 × 3600 × 1000 = 86,400,000 ms, used only when the intent has no
                // max-age extra.
                final long max_age_millis = intent.getLongExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 /*hours*/ * 3600 /*seconds*/ * 1000 /*millisec*/));
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max_age_millis);
                // Checked after loadPlaylist returns, so a CANCEL that arrived during loading
                // turns the result into CANCELLED_LOADING even when a playlist was read.
                if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                if (null != playlist) {
                    // report that the playlist has been loaded...
                    if (null != playlist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before its id is put in the broadcast, so
                        // receivers can fetch it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason the load failed (NOT_FOUND, STALE or ERROR_LOADING).
                    broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            } else if ((actionPrefix+"action.EXPAND").equals(action)) {
                // Expands currentPlaylist; with no current playlist it ends at once with
                // ERROR_EXPANDING and no file name or id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist new_playlist = null;
                String playlist_id = null;
				int files_res_id = 0;
				int titles_res_id = 0;
				int descriptions_res_id = 0;
				int track_types_res_id = 0;
				boolean save_after_expanding = false;
				String save_as_filename = null;
                playlist = currentPlaylist;
                if (null != playlist) {
                    Resources resources = null;
                    playlist_id = playlist.id;
                    files_res_id = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILES_RES_ID",0);
                    titles_res_id = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TITLES_RES_ID",0);
                    descriptions_res_id = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    track_types_res_id = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					save_as_filename = intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so a save may be requested and then
					// rejected by savePlaylist with ERROR_SAVING.
					if (!"".equals(save_as_filename))
						save_after_expanding = intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    if (cancelled) {
                        // cancelled before expanding; report the base playlist's id
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.id);
                        return;
                    } else if (null != playlist && null != (resources = getResources())) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.source);
                        if (null != expander) {
                            // An id of 0, the default when an extra is missing, names no resource,
                            // so getStringArray throws Resources.NotFoundException.
                            String files[] = resources.getStringArray(files_res_id);
                            String titles[] = resources.getStringArray(titles_res_id);
                            String descriptions[] = resources.getStringArray(descriptions_res_id);
                            String track_type_str[] = resources.getStringArray(track_types_res_id);
							// Copies the base playlist's name, title, mooDictGroupId and
							// mooDictUrl so the built playlist keeps them.
							expander.basePlaylistName = playlist.name;
							expander.basePlaylistTitle = playlist.title;
							expander.basePlaylistMooDictGroupId = playlist.mooDictGroupId;
							expander.basePlaylistMooDictUrl = playlist.mooDictUrl;
                            new_playlist = expander.addTracks(files, titles, descriptions, track_type_str).build();
                        }
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                // Cancellation is checked first, so a cancelled expansion is never published even
                // if build returned a playlist.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlist_id);
					return;
                } else if (null != new_playlist) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // and PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(new_playlist);
                    if (null != new_playlist) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(actionPrefix+"broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = new_playlist;
                        broadcast.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
					// The save runs after the expand broadcast and writes the new playlist, not
					// the base one.
					if (save_after_expanding) {
						savePlaylist(new_playlist,save_as_filename);
					}
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlist_id);
                }
                return;
            } else if ((actionPrefix+"action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again; a null currentPlaylist or missing file name ends
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME"));
            } else if ((actionPrefix+"action.CANCEL").equals(action)) {
                // nothing to do; the flag is set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the CANCEL intent arrives, while an earlier intent
        // may still be running in onHandleIntent; stopSelf then leads to onDestroy, which cancels
        // whatever is still pending.
        if (intent != null && (actionPrefix+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (null != loader)
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (null != expander)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
