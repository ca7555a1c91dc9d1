/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private shared preferences, so the static helpers such as isLoading can answer for
 * other components. The finished playlist is held in a static volatile field that EXPAND and SAVE
 * read back later. CANCEL is handled in onStartCommand on the main thread, so it can flag the
 * loader and expander while onHandleIntent is still busy with an earlier request.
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

public class Audio472455_PlaylistManager extends IntentService {
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
	 * maxAge is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.action.LOAD", null,
				context, Audio472455_PlaylistManager.class);
		intent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; otherwise returns the name last
	 * written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences p =
				cw.getSharedPreferences("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager", MODE_PRIVATE);
		if ((p != null) && (p.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(p.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return "com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * EXPANDING counts as both loading and saving in the two helpers below, so either helper
	 * reports true while an expand runs.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (Audio472455_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = Audio472455_PlaylistManager.readStatus(cw);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = Audio472455_PlaylistManager.readStatus(cw);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Shared across service instances and threads; it is written by LOAD and EXPAND and read by
	 * EXPAND and SAVE.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio472455_PlaylistManager() {
		super("Audio472455_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// Abort a running load unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
				(playlistStore.isRunning() || playlistStore.isPending())) {
			// The expander below is cancelled whatever the status, unlike the loader.
			playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}

		if ((playlistExpander != null) &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
				// Record that loading has started.
				setStatus(PlaylistStatus.LOADING);

				// Actually load the playlist.
				String filename = intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the age limit is one day: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				long maxAge = intent.getLongExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000L);
				Playlist playlist;
				// An empty or missing filename fails at once, before any loader is created.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);

				// This check comes before the null test, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// Tell the world that we succeeded.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(
								Intent.CATEGORY_DEFAULT);
						// Keep the loaded playlist as the current one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent.putExtra(
								"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Loading failed; broadcast the status set while loading.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(
							Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist expandedPlaylist = null;

				final Playlist currentPlaylist =
						Audio472455_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// Each resource ID defaults to 0 when its extra is missing.
					int filesResId =
							intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
							intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
							intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
							intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it.
					boolean save = (!"".equals(filename)) &&
							intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copying these fields keeps the expanded playlist's ordering,
								// repeat, shuffle and position the same as the current one.
								playlistExpander.sortOrder = currentPlaylist.sortOrder;
								playlistExpander.repeatMode = currentPlaylist.repeatMode;
								playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
								playlistExpander.position = currentPlaylist.position;

								playlist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// The cancel flag is checked again after building, because onStartCommand may
					// have cancelled the expander while it ran.
					if ((playlistExpander != null) &&
							(playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						// Tell the world that our playlist has been expanded.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						expandedPlaylist = playlist;
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers that call getCurrentPlaylist see it.
							Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(
									"com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// Saving runs in the current thread.
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else {
						// Post a status message indicating that the expanding operation failed.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				} else {
					// With no current playlist there is nothing to expand, and the error carries
					// no filename or ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
				// Record that saving has started.
				setStatus(PlaylistStatus.SAVING);

				// Actually save the playlist, in the current thread.
				savePlaylist(Audio472455_PlaylistManager.currentPlaylist,
						intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME"));
			} else if ("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent, so a CANCEL takes effect
		// while an earlier intent is still being handled; the queued CANCEL itself later does
		// nothing in onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag stays set for the rest of this service instance.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Cause the service to shut down, if possible.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The loader is stored in the field first so that a cancel arriving during load can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			long timestamp;

			try {
				// The current time is taken before reading, and the age is measured from it
				// against the loader's saved timestamp.
				timestamp = System.currentTimeMillis();

				playlistStore.load(this, filename);
				// A cancelled load returns null without changing the status, and onHandleIntent
				// then reports the cancel.
				if (playlistStore.isCancelled() || playlistStore.isAborted()) {
					// Loading was cancelled or did not succeed.
					if (playlistStore.isAborted())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				long age = timestamp - playlistStore.timestamp;
				// A negative age means the saved timestamp is in the future; it is treated as
				// stale too. For example, with maxAge 86,400,000 and a file saved 90,000,000 ms
				// ago, the status becomes STALE.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					// The playlist's too old.
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// Hand the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fileNotFound) {
				// We tried to load a file that did not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				// Something went wrong while reading the playlist.
				ioException.printStackTrace();
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end up in ERROR_SAVING and
	 * an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Update our status to "saving".
			setStatus(PlaylistStatus.SAVING);

			// We already have the playlist...just allocate the playlist store.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);

				// Set our status to "saved".
				setStatus(PlaylistStatus.SAVED);

				// Broadcast that the playlist was saved.
				Intent intent = new Intent();
				intent.setAction("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException ioException) {
				// Something went wrong while saving the playlist.
				ioException.printStackTrace();
			}
		}

		// Set our status to "error saving".
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast our error status.
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Persist the status so that it can be read through readStatus().
		SharedPreferences preferences;
		preferences = this.getSharedPreferences("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in the same process sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always included; the filename and ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.nordeto.hyunamusicofalbum.Audio472455.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
