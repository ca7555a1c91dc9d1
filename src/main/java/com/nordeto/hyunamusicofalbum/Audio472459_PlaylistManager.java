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

/**
 * <p>A service that loads, expands and saves playlists.</p>
 * <p>This service uses local broadcasts to report its progress and keeps
 * its current status in shared preferences.</p>
 */
public class Audio472459_PlaylistManager extends IntentService {

	/*
	 * ES: Una acción de intent para iniciar la carga de lista de reproducción.
	 * EN: An intent action to start loading the playlist.
	 */
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";

	/*
	 * ES: Una acción de intent para iniciar la expansión de lista de reproducción.
	 * EN: An intent action to start expanding the playlist.
	 */
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";

	/*
	 * ES: Una acción de intent para iniciar el guardado de lista de reproducción.
	 * EN: An intent action to start saving the playlist.
	 */
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";

	/*
	 * ES: Una acción de intent para cancelar todos los procesos y parar el servicio.
	 * EN: An intent action to cancel all processes and stop the service.
	 */
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	/*
	 * ES: Emisor de los anuncios locales del servicio.
	 * EN: Sends the service's local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** Status of the playlist */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * ES: Almacena el cargador de archivos de datos, usado también para el
	 * guardado y la cancelación.
	 * EN: Stores the data file loader, also used for saving and cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/*
	 * ES: Almacena el expansor de datos, para gestionar la expansión de
	 * lista de reproducción.
	 * EN: Stores the data expander, to manage playlist expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Temporary storage for the loaded or expanded playlist */
	private static volatile Playlist lastPlaylist;

	/** Flag which indicates that all work should be cancelled */
	private volatile boolean cancelled;
	
	public Audio472459_PlaylistManager(){
		super("Audio472459_PlaylistManager");
	}

	/** Creates an intent that loads the given file, whatever its age */
	static Intent createLoadIntent(final Context context, final String filename) {
		// The action string routes the intent to the matching branch of onHandleIntent.
		final Intent result = new Intent(ACTION_LOAD, null,
				context, Audio472459_PlaylistManager.class);		
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist, so the file loads whatever
		// its timestamp.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads the playlist from the given file, provided that it is fresh enough
	 * @param filename The name of the file that holds the playlist
	 * @param maxAgeMillisecs Maximum age for the data file, in milliseconds,
	 * or 0 for no limit
	 * @return The playlist read, if successful, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				// The time is taken before loading, so a slow load does not count toward the
				// file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without setting a status; onHandleIntent then
				// reports the cancellation. A file that holds no playlist is a load error.
				if (loader.isCancelled() || loader.isAborted()) {
					if (loader.isAborted()) setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				final long age = now - loader.timestamp;
				// A negative age means the file's timestamp is in the future; with a limit set,
				// that counts as stale just like an old file.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is told only after the status is FRESH, so readers of the
				// preference already see the new state.
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (final FileNotFoundException e) {
				// A missing file is an expected case and gets its own status without a stack
				// trace.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached from the two catch blocks; every successful or stale path has already
			// returned.
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Reads the status of the playlist from a SharedPreferences repository
	 * @param context The context where the preferences are required
	 * @return The status read, or {@link PlaylistStatus#UNKNOWN} if the
	 * preference repository or the preference value are not available
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context
				.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			// valueOf throws if the stored text is not a constant name, so a renamed enum value
			// breaks reading older preferences.
			result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Retrieves the last playlist stored in memory
	 * @return The playlist that has been associated to this class
	 * with {@link #setLastPlaylist(com.nordeto.hyunamusicofalbum.Playlist)}
	 * or by a successful load or expansion, or null.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expansion counts as loading too, so callers waiting for a load also wait for an
		// expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// Expansion counts as saving, because an expansion may end by saving the result.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Obtains the prefix used in the service intent's 'action' property
	 * @return The prefix, to which other constants are added as suffix
	 */
	public static String getActionPrefix() {
		return "com.nordeto.hyunamusicofalbum.Audio472459.PlaylistManager.";
	}

	/**
	 * Remember the last playlist that was loaded or created
	 * @param playlist The playlist instance to remember
	 */
	static void setLastPlaylist(final Playlist playlist) {
		Audio472459_PlaylistManager.lastPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; only loads are marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Each action reports its result by local broadcast and records its status in shared
		// preferences.
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAXIMUM_CACHE_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns, so a cancelled run reports
				// CANCELLED_LOADING rather than a not-loaded result.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} else if (playlist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist kept from the last load or expansion; with none, it
			// fails at once.
			final Playlist basicPlaylist = lastPlaylist;
			String basicPlaylistId = null;
			Playlist extendedPlaylist = null;
			boolean savePlaylist = false;
			if (basicPlaylist != null) {
				basicPlaylistId = basicPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basicPlaylist.id);
					return;
				} else if (basicPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(basicPlaylist.id,
								basicPlaylist.name);
						if (expander != null) {
							// Each resource ID defaults to 0 when its extra is missing.
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.artist = basicPlaylist.artist;
							expander.year = basicPlaylist.year;
							expander.album = basicPlaylist.album;
							expander.artwork = basicPlaylist.artwork;
							extendedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basicPlaylistId);
				return;
			}
			if (extendedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(extendedPlaylist);
				if (extendedPlaylist != null) {
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the basic one, so a later save or expansion
					// uses it.
					lastPlaylist = extendedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				if (savePlaylist) {
					savePlaylist(extendedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basicPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving writes whatever playlist is held in memory; with none, savePlaylist reports
			// ERROR_SAVING.
			final Playlist playlist = lastPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel is handled here, not in onHandleIntent, because IntentService queues intents and
		// would run it only after the current work ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed on below, so it is also queued and then ignored by
			// onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String filename){
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new loader replaces the field, so onDestroy and cancel act on this save rather
			// than the earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus){
		// The field is set first so broadcastError can read the status right after.
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null ) {
				editor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so another component reading the status afterwards
				// sees this value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so the error broadcast carries the reason.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	// broadcasted by this service
	private static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	// shared preferences
	/** Shared preferences name where this instance saves preferences */
	private static final String SHARED_PREFS_NAME = "com.nordeto.hyunamusicofalbum.Audio472459.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	// extras for the intents of the actions and broadcasts
	/** String extra containing filename of the playlist */
	private static final String EXTRA_FILENAME =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME";

	/** String extra containing status of the playlist loading/expanding/etc. */
	private static final String EXTRA_STATUS =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS";

	/** String extra containing the ID of the loaded or expanded playlist. */
	private static final String EXTRA_PLAYLIST_ID =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID";

	/** Long extra containing the maximum cache age in milliseconds */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Default maximum age of the data file: 1 day */
	private static final long MAXIMUM_CACHE_AGE_MILLISECS = 86400000;

	/** Extra distinguishing whether the playlist should be saved after expanding */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
