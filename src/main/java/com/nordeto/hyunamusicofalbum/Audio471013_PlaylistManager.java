/*
 * An IntentService that loads, expands and saves one playlist, handling queued intents one at a
 * time on its worker thread. Every outcome goes out as a local broadcast. Each status change is
 * also committed to shared preferences, so other components can poll it through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. The static currentPlaylist holds the
 * last loaded or expanded playlist and is the input for EXPAND and SAVE. A LOAD or a
 * setCurrentPlaylist call must therefore come first. CANCEL intents are caught in onStartCommand
 * on the main thread and set flags that the worker checks after each step.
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

public class Audio471013_PlaylistManager extends IntentService
{
  /**
   * This is static, so it outlives any one service instance while the process lives and is shared
   * with callers of getCurrentPlaylist.
   */
  private static volatile Playlist currentPlaylist;
  /**
   * The loader and expander are replaced by each operation and read from the main thread in
   * onStartCommand and onDestroy to cancel work, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND intents handled by the
   * same instance report cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * This is the in-memory copy; static readers see only the copy committed to preferences by
   * setStatus.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio471013_PlaylistManager()
  {
    super("Audio471013_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
    intent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 turns off the staleness check in loadPlaylist, because only positive ages
    // apply; an intent without this extra gets one day instead.
    intent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancel, abort, staleness or an I/O failure. Every case but cancel records a
   * status here; onHandleIntent reports the cancel.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        // A cancelled load returns null without setting a status here, and the caller reports it;
        // a file that holds no playlist is a load error.
        if ((!this.loader.isCancelled()) && (!this.loader.isAborted()))
        {
          // Example: with a one-day maximum age, a playlist stamped 25 hours ago gives an age
          // above the maximum and is rejected as STALE.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores the playlist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancel without an abort leaves the status at LOADING until the caller sets
        // CANCELLED_LOADING.
        if (this.loader.isAborted())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * A missing key yields UNKNOWN; valueOf throws IllegalArgumentException if the stored text is
   * not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return savedStatus;
  }

  public static String getActionPrefix()
  {
    return "com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    // commit writes synchronously, so a getStatus call right after this sees the new value.
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The current status rides along so that receivers can tell which step failed; a null file name
   * or id is left out.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it too.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = getStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled, so an in-progress save is left to run.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty file name fails at once with ERROR_LOADING, and nothing is loaded.
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation outranks success: a playlist that finished loading is dropped and not
        // stored.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is set before the broadcast, so receivers that call getCurrentPlaylist
          // see the new playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        notLoadedIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if ("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;
        boolean saveAfterExpanding = false;
        // Each resource id defaults to 0, which is not a valid resource, so getStringArray throws
        // unless all four ids are supplied.
        int filesResId = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME");
        // A null file name passes this test; savePlaylist later rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes the source's id, title and metadata, and addTracks gets the four
            // arrays in the order files, titles, descriptions, track types.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.author = sourcePlaylist.author;
              this.expander.artwork = sourcePlaylist.artwork;
              this.expander.summary = sourcePlaylist.summary;
              this.expander.extras = sourcePlaylist.extras;
              expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives while tracks are added is caught only after build returns, and the
        // built playlist is discarded.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          // The save runs after the expanded broadcast, so the status then moves on to SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, fileName);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again; a null current playlist or an empty name ends in
        // ERROR_SAVING and an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.hyunamusicofalbum.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread while the worker may be busy, so CANCEL acts at once
    // instead of queuing behind the current job. The intent still reaches super and is queued, but
    // no branch of onHandleIntent matches it.
    if ((intent != null) && ("com.nordeto.hyunamusicofalbum.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
