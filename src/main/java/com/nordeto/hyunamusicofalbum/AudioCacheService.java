/*
 * Keeps a per-file map of cached audio downloads and drives worker services that download audio,
 * load and save that map. It turns their local broadcasts back into state changes and broadcasts
 * of its own. Callers reach it through onStartCommand actions or a local binder. download() hands
 * a url to FileDownloader, and FileDownloaderReceiver updates the current AudioCacheMap and a
 * foreground progress notification as each outcome arrives. Switching files with setCurrentFile
 * stores the old map in the static cacheMaps registry before saving it, because startSaver passes
 * AudioCacheSaver only the file name. lastChangeTime and lastSaveTime decide whether a save is
 * due, and loadingFileName, savingFileName and queuedUrls match worker replies to the requests
 * they answer.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheCallback
{

    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and bar of this one builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. Progress is posted under R.id.audio_download_notification, the same id that
     * startForeground uses, so each update replaces the foreground notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Count of downloads holding the foreground notification. Each download that download() starts
     * adds one; each finished, cancelled or failed queued download takes one away, and the count is
     * clamped at 0.
     */
    private int activeDownloads;
    /**
     * Key of the cache file that cacheMap belongs to, or empty until setCurrentFile picks one.
     * download() sends it as AUDIO_CACHE_FILENAME, so each downloader reply says which file was
     * current when that download began.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the next saver reply for the save in flight loads this file and clears it.
     * loadFile also clears it when it starts that same load itself.
     */
    private String pendingFileName = "";
    /**
     * Key of the load in flight, or empty. loadFile refuses a second load of the same key, and the
     * loader's cancel and error replies are acted on only when their file name matches.
     */
    private String loadingFileName;
    /**
     * Key of the save in flight, or empty. startSaver drops a save for this same key, and saver
     * replies naming any other file are ignored.
     */
    private String savingFileName;
    /**
     * Stamped on every status change and after a load; hasChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for savingFileName, so a cancelled or failed save
     * leaves hasChanged true.
     */
    private long lastSaveTime;

    /**
     * Urls handed to or seen running in the downloader whose outcome has not yet arrived. It is
     * set back to null instead of being left empty, which isQueued and every remover check for. A
     * url is added once however often markQueued runs.
     */
    private Set<String> queuedUrls;
    /**
     * Each receiver is registered on the local broadcast manager in onCreate and unregistered and
     * nulled in onDestroy; a non-null field means it is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Static, so it outlives any one service instance. It maps a cache file name to its map and is
     * created on the first putCacheMap. A ConcurrentHashMap takes no null keys or values, which
     * putCacheMap respects by turning a null value into a remove.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener listener;

    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Starts a save of the current map under currentFileName only when a status change came after
     * the last completed save. startSaver then still skips an empty name or a name whose save is
     * already running.
     */
    private void saveIfChanged()
    {
        if (this.hasChanged())
        {
            this.startSaver(currentFileName, cacheMap);
        }
    }

    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again
     * after all have unbound.
     */
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    public AudioCacheService()
    {
    }

    /**
     * Bound callers in the same process get a LocalBinder built on this instance, through which
     * they reach download, setCurrentFile and the getters.
     */
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Kept in broadcastManager because every broadcast method, each receiver and onDestroy go
        // through it; local broadcasts stay inside the app's process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        this.broadcastManager = manager;
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one getNotificationBuilder uses. Low importance with no lights, vibration or badge keeps
        // progress updates quiet, and the channel is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already made a map, so this only replaces a null map or the
        // shared EMPTY map, giving the service a map of its own wired to deleteCallback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Without this listener, changes to the map would neither be broadcast nor stamp
        // lastChangeTime, and hasChanged would stay false.
        cacheMap.statusListener = statusListener;
        // The null check keeps a receiver from being registered twice on the same instance.
        if (downloaderReceiver == null)
        {
            // One filter takes all five downloader outcomes; FileDownloaderReceiver dispatches on
            // the action.
            IntentFilter filter = new IntentFilter("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                manager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.nordeto.hyunamusicofalbum.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.nordeto.hyunamusicofalbum.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.nordeto.hyunamusicofalbum.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                manager.registerReceiver(saverReceiver, saverFilter);
                // Cleared when the receiver is registered, so no stale name makes startSaver drop
                // the first save.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                manager.registerReceiver(loaderReceiver, loaderFilter);
                // Cleared for the same reason, so loadFile's duplicate check starts empty.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            // The updater records downloads that finished for a cache file other than the current
            // one; this receiver settles their queue entries.
            IntentFilter updaterFilter = new IntentFilter("com.nordeto.hyunamusicofalbum.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.nordeto.hyunamusicofalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.nordeto.hyunamusicofalbum.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                manager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregistering and clearing the pending names mirrors onCreate, so a later onCreate on
        // this instance registers each receiver again.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled below, because saveIfChanged reads cacheMap and
        // currentFileName.
        this.saveIfChanged();
        if (cacheMap != null)
        {
            // Detaching the listener and callback stops maps that outlive the service from calling
            // into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // Maps stored there when the current file was switched hold them too.
        if (cacheMaps != null)
            for (AudioCacheMap map : cacheMaps.values())
            {
                map.statusListener = null;
                map.deleteCallback = null;
            }
        // With no map, the getters fall back to defaults: getItem gives CacheItem.empty(), getPath
        // gives "", and isTracked and isCached give false.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Does nothing for a null or empty key. A null value removes the entry; for example,
     * putCacheMap("a", null) drops "a" from the registry.
     */
    public static void putCacheMap(String key, AudioCacheMap value)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null)
            {
                if (value != null)
                    cacheMaps.put(key, value);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a registry not yet created, or for a key with no
     * entry; setCurrent reads null as "no map yet, load one".
     */
    public static AudioCacheMap getCacheMap(String key)
    {
        AudioCacheMap value = null;
        if ((key != null) && (key.length() > 0) && (cacheMaps != null))
            value = cacheMaps.get(key);
        return value;
    }

    /**
     * Used by the loader and saver receivers when the job they are tracking reports it was
     * cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service makes current. Each change stamps lastChangeTime, which
     * makes hasChanged true until the next completed save. It then broadcasts STATUS_CHANGE with
     * the status name and url, and after that forwards to listener.
     */
    private StatusListener statusListener = new StatusListener()
    {
        public final void onStatusChanged(String url, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.nordeto.hyunamusicofalbum.extra.STATUS", status.name());
            intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    };

    /**
     * Given to maps so deletes they run report back: success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        public final void onDeleteResult(String url, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(url, path);
            }
            else
            {
                broadcastError(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * START and SET_ITEM only ensure the service is running. START_NOT_STICKY tells the system not
     * to recreate the service after killing it unless commands are still pending.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.nordeto.hyunamusicofalbum.AudioCache.action.START"))
        {
            // nothing to do for this action
        }
        else if (action.equals("com.nordeto.hyunamusicofalbum.AudioCache.action.SAVE_CACHE"))
        {
            String key = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // receives an empty or null key and does nothing.
            if (((key == null) || (key.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                key = currentFileName;
            // ONLY_IF_CHANGED defaults to false, which saves unconditionally. With true, it saves
            // only when a status change came after the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChanged())
                this.saveFile(key);
        }
        else if (action.equals("com.nordeto.hyunamusicofalbum.AudioCache.action.LOAD_CACHE"))
        {
            String key = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
            if (((key == null) || (key.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0))
                key = currentFileName;
            // loadFile does nothing for an empty key or for the key already loading.
            this.loadFile(key);
        }
        else if (action.equals("com.nordeto.hyunamusicofalbum.AudioCache.action.SET_ITEM"))
        {
            // nothing to do for this action
        }
        else if (action.equals("com.nordeto.hyunamusicofalbum.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY", false);
            // Passed through to the downloader, which echoes it back so the DOWNLOADED branch can
            // fire it when AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY_INTENT");
            this.download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.nordeto.hyunamusicofalbum.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI");
            // The boolean result of deleteCachedFile has no caller here and is dropped; outcomes
            // reach clients as DELETED or ERROR broadcasts.
            this.deleteCachedFile(url);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * With no registered map for key, it registers a fresh empty map under key and starts the
     * loader to fill it. Otherwise it reuses the registered map and rewires its callbacks. When
     * makeCurrentMap is true and that map differs from the current one, the current entries are
     * merged into it first. Either way currentFileName becomes key; the loader's LOADED reply
     * arrives later, so it already sees the new name.
     */
    private void setCurrent(String key, boolean makeCurrentMap)
    {
        AudioCacheMap nextMap = getCacheMap(key);
        if (nextMap == null)
        {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(key, cacheMap);
            this.loadFile(key);
        }
        else
        {
            nextMap.deleteCallback = deleteCallback;
            nextMap.statusListener = statusListener;
            if ((makeCurrentMap) && (cacheMap != null) && (nextMap != cacheMap))
                nextMap.mergeFrom(cacheMap);
            cacheMap = nextMap;
        }
        currentFileName = key;
    }

    private void saveFile(String key)
    {
        // Saves the current map under key even when key is not currentFileName.
        this.startSaver(key, cacheMap);
    }

    private void startSaver(String key, AudioCacheMap map)
    {
        // A save for the key already being saved is dropped, not queued. For example, two
        // saveFile("a") calls before SAVED arrives start one saver.
        if ((key != null) && (key.length() > 0) && (map != null) && (!key.equals(savingFileName)))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map goes into the static registry first because the saver intent carries only
            // the file name.
            AudioCacheService.putCacheMap(key, map);
            saverIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME", key);
            savingFileName = key;
            // ContextCompat starts it as a foreground service from Android O on, which permits the
            // start while the app is in the background.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    final void loadFile(String key)
    {
        if ((key != null) && (key.length() > 0) && (!key.equals(loadingFileName)))
        {
            // A plain load; its LOADED reply is applied only if key is still currentFileName when
            // it arrives.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME", key);
            loadingFileName = key;
            startService(loaderIntent);
            // Starting this load fulfils the pending request, so the saver receiver will not start
            // it a second time.
            if (key.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    private boolean hasChanged()
    {
        // Both times start at 0, so this is false until the first change. For example, a change at
        // 1000 and a save at 900 give true; a later save at 1200 gives false until the next
        // change.
        return ((lastChangeTime > lastSaveTime));
    }

    final boolean isQueued(String url)
    {
        // False when nothing is queued, so callers may skip their own null check on queuedUrls.
        return (queuedUrls != null) && (url != null) && queuedUrls.contains(url);
    }

    private void markQueued(String url)
    {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<>();
        queuedUrls.add(url);
    }

    /**
     * A reply counts as current when its AUDIO_CACHE_FILENAME equals currentFileName. Otherwise it
     * is applied to the current map only if that map already tracks the url, and the current map's
     * updates reach clients through statusListener.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fileName != null) && fileName.equals(currentFileName);
            if ("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.isTracked(url)))
                {
                    String path = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // Adding the url means the later outcome branches settle it through isQueued
                    // even when the reply is not for the current file.
                    markQueued(url);
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.DOWNLOADING");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI", url);
                    notificationIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(notificationIntent);
                }
            }
            if ("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI");
                if ((url != null) && (url.length() > 0))
                {
                    // Sets the downloaded flag before the DOWNLOADED status, so listeners reacting
                    // to the status change already read the item as downloaded.
                    if (isCurrent || cacheMap.isTracked(url))
                    {
                        String path = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH");
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY", false);
                        // If the PendingIntent's owner has cancelled it, CanceledException is
                        // swallowed and playback simply does not start.
                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException exception)
                                {
                                }
                        }
                        // A completion releases one activeDownloads count when the download is for
                        // the current file or its url is still queued.
                        boolean decrementActiveDownloads = false;
                        if (isCurrent)
                        decrementActiveDownloads = true;
                        else if (isQueued(url))
                        decrementActiveDownloads = true;
                        // The url leaves the queue whether or not a count was released, so a
                        // repeat download() call for it is no longer short-circuited by isQueued.
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        // When the last active download ends, a due save starts and
                        // stopForeground(true) removes the progress notification.
                        if (decrementActiveDownloads)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the url was also tracked by the current map and handled
                    // above. putExtras copies the downloader's AUTOPLAY and AUTOPLAY_INTENT extras
                    // into the updater request.
                    if (!isCurrent)
                    {
                        // the download belongs to another cache file, so let the updater record it there
                        String path = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH");
                        if ((fileName != null) && (!fileName.isEmpty()) && (url != null) && (!url.isEmpty()) && (path != null) && (!path.isEmpty()))
                        {
                            Intent updateIntent = new Intent("com.nordeto.hyunamusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.KEY", url);
                            updateIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.isTracked(url)))
                {
                    // Both counts default to 0 when missing. setProgress takes ints, so the longs
                    // are narrowed.
                    long progress = intent.getLongExtra("com.nordeto.hyunamusicofalbum.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.nordeto.hyunamusicofalbum.extra.TOTAL_BYTES", 0);
                    String fileNameOnly = "";
                    String path = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH");
                    // Keeps only the file part of TO_PATH: "/cache/audio/song.mp3" gives
                    // "song.mp3", and a path with no '/' is split on its last '\' instead. A path
                    // with neither separator is shown whole.
                    if (path != null)
                    {
                        fileNameOnly = path;
                        int pos = fileNameOnly.lastIndexOf('/');
                        if (pos < 0)
                            pos = fileNameOnly.lastIndexOf('\\');
                        if (pos >= 0)
                            fileNameOnly = fileNameOnly.substring(pos + 1);
                    }
                    // setOnlyAlertOnce keeps these frequent updates from alerting again; posting
                    // under the foreground id replaces that notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileNameOnly)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI");
                // The CANCELLED status reaches clients through statusListener. A count is released
                // under the same current-or-queued rule as a completion.
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.isTracked(url)))
                {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    if (isCurrent || isQueued(url))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && (isCurrent || cacheMap.isTracked(url)))
                {
                    // An explicit message is rebroadcast as ERROR without a FILE extra. With no
                    // message, broadcastError sends ERROR with an empty FILE.
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.ERROR_MESSAGE", error);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // Settles the queue entry and the activeDownloads count under the same
                    // current-or-queued rule as a completion.
                    if (isCurrent || isQueued(url))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(url);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * One shared builder: download() clears its text when a download starts and progress updates
     * overwrite it, so the notification shows whichever download reported last. It uses the
     * "audio_cache" channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final boolean download(String url)
    {
        // Equivalent to a request with no overwrite, no autoplay and no PendingIntent.
        return download(url, false, false, null);
    }

    /**
     * Returns true when the url is already queued, when a download starts, or when the file is
     * already cached. It returns false when there is no map, the url is empty, or there is no
     * network. Only a download that starts counts in activeDownloads and puts the service in the
     * foreground.
     */
    public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayPendingIntent)
    {
        // Checked before anything else, so a repeat request for a queued url returns true without
        // starting or counting a second download.
        if (isQueued(url))
            return true;
        if ((cacheMap != null) && (url != null) && (url.length() > 0))
        {
            // A download is needed when overwrite is set, when the url is not cached, or when the
            // cached path is gone from disk; a cached entry whose file was removed gets downloaded
            // again.
            if (overwrite || !cacheMap.isCached(url) || (!new File(cacheMap.getPath(url)).exists()))
            {
                // With no connection, nothing changes: no status, no count, no foreground, and the
                // method returns false.
                if (NetworkChecker.isConnected())
                {
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Counted before going foreground; the CANCELLED, ERROR and DOWNLOADED
                    // branches and the updater receiver count back down.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    // mkdirs makes any missing directories; its result is not checked, and a
                    // directory that already exists is fine.
                    File cacheDirectory = new File(cacheMap.getDirectory());
                    cacheDirectory.mkdirs();
                    // A fresh path is stored in the map before TO_PATH reads it back.
                    String path = cacheMap.createPath(url);
                    cacheMap.setPath(url, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI", url);
                    intent.putExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH", cacheMap.getPath(url));
                    intent.putExtra("com.nordeto.hyunamusicofalbum.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY", autoPlay);
                    // Stamps the file that was current when the download started, so a reply
                    // arriving after a file switch is routed to the updater.
                    intent.putExtra("com.nordeto.hyunamusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    intent.putExtra("com.nordeto.hyunamusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayPendingIntent != null)
                        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                    // The existing file has already been judged stale here, so the downloader is
                    // told to overwrite it.
                    intent.putExtra("com.nordeto.hyunamusicofalbum.extra.OVERWRITE", true);
                    ArrayList<String> badMimes = new ArrayList<String>();
                    badMimes.add("text/html");
                    intent.putStringArrayListExtra("com.nordeto.hyunamusicofalbum.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                    startService(intent);
                    // Marked after the downloader starts, so any later call for this url returns
                    // early at isQueued.
                    markQueued(url);
                    return true;
                }
            }
            else
            {
                // Already cached on disk: the status becomes READY and an ALREADY_IN_CACHE
                // broadcast carries the stored path. Nothing is counted and the service does not
                // go foreground.
                cacheMap.setStatus(url, CacheItem.Status.READY);
                Intent notificationIntent = new Intent();
                notificationIntent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notificationIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI", url);
                notificationIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH", cacheMap.getPath(url));
                broadcastManager.sendBroadcast(notificationIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Asks FileDownloader to cancel only when the current map shows the url QUEUED or DOWNLOADING;
     * any other status, or no map, does nothing.
     */
    public final void cancelDownload(String url)
    {
        if ((this.cacheMap != null) && (url != null) && (url.length() > 0))
        {
            CacheItem.Status status = this.cacheMap.getStatus(url);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
            {
                Intent intent = new Intent("com.nordeto.hyunamusicofalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI", url);
                intent.putExtra("com.nordeto.hyunamusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.nordeto.hyunamusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * A generic error with an empty FILE and no message; loader, saver and message-less download
     * errors use it.
     */
    final void broadcastError()
    {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Carries the failing url or file in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastError(String filename, String message)
    {
        Intent notificationIntent = new Intent();
        notificationIntent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.ERROR");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.ERROR_MESSAGE", message);
        notificationIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILE", filename);
        broadcastManager.sendBroadcast(notificationIntent);
    }

    /**
     * Sent after a plain load of the current file or after a successful merge.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the delete task callback and by deleteCallback on success.
     */
    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI", url);
        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for current-file completions and for updater completions.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FROM_URI", url);
        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the url is cached, and a cached url with no path also returns true without
     * doing anything. It returns false when the url is not cached, and when there is no map. A
     * file already gone from disk only resets the entry.
     */
    public final boolean deleteCachedFile(final String url)
    {
        // When the file exists, deletion runs on a DeleteFileTask and true is returned before it
        // finishes. The callback then updates whichever map is current when it runs and broadcasts
        // DELETED or ERROR.
        if ((this.cacheMap != null) && (url != null) && (url.length() > 0))
        {
            if (this.cacheMap.isCached(url))
            {
                final String path = this.cacheMap.getPath(url);
                if ((path != null) && (path.length() > 0))
                {
                    if (new File(path).exists())
                    {
                        new DeleteFileTask(new DeleteFileTask.FileTaskCallback()
                        {
                            public final void onResult(boolean success)
                            {
                                if (success)
                                {
                                    cacheMap.setDownloaded(url, false);
                                    cacheMap.setStatus(url, CacheItem.Status.READY);
                                    broadcastDeleted(url, path);
                                }
                                else
                                    broadcastError(url, getString(R.string.unable_to_delete_file, path));

                            }
                        }).execute(path);
                    }
                    else
                    {
                        // The file is already gone, so the entry is reset without any broadcast.
                        cacheMap.setDownloaded(url, false);
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                    }
                    return true;
                }
                else
                    return true;
            }
        }
        return false;
    }


    /**
     * With no current map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key)
    {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * False with no current map.
     */
    public final boolean isTracked(String key)
    {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        return false;
    }

    /**
     * False with no current map.
     */
    public final boolean isCached(String key)
    {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    /**
     * Returns "" with no current map.
     */
    public final String getPath(String key)
    {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    /**
     * The same key does nothing. The first file chosen while currentFileName is empty switches
     * with merging, which merges only if a map for key is already registered. Otherwise the old
     * map is registered under its name and saved before the switch. For example, with current "a",
     * setCurrentFile("b") registers and saves "a", then reuses a registered "b" or loads one.
     */
    public final void setCurrentFile(String key)
    {
        if (key.length() > 0)
        {
            if (cacheMap != null)
            {
                if (key.equals(currentFileName))
                    return;
                if ((currentFileName == null) || (currentFileName.length() <= 0))
                {
                    setCurrent(key, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            setCurrent(key, false);
        }
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
        // Does nothing with no current map; otherwise the change fires statusListener.
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setDownloaded(String key, boolean isDownloaded)
    {
        // Does nothing with no current map.
        if (cacheMap != null)
            cacheMap.setDownloaded(key, isDownloaded);
    }

    public final void setProgress(String key, int position)
    {
        // Does nothing with no current map.
        if (cacheMap != null)
            cacheMap.setProgress(key, position);
    }

    /**
     * Starts a loader with MERGE_AND_DELETE for another file unless a "notfound_" flag is stored
     * for it or it is the current file. The merge branch of the loader receiver handles the reply.
     * loadingFileName is left alone, so this neither blocks nor is blocked by loadFile. For
     * example, once "old" has been merged, later loadAndMerge("old") calls do nothing.
     */
    public final void loadAndMerge(String key)
    {
        if (key.length() > 0)
        {
            boolean notFound = false;
            if (key.length() > 0)
            {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + key, false);
            }
            if (!notFound)
            {
                if (!key.equals(currentFileName))
                {
                    Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                    loaderIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME", key);
                    loaderIntent.putExtra("com.nordeto.hyunamusicofalbum.extra.MERGE_AND_DELETE", true);
                    startService(loaderIntent);
                }
            }
        }
    }

    /**
     * Writes true under "notfound_" plus the file name, the flag loadAndMerge reads; apply()
     * writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null)
                {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Handles updater replies for downloads recorded in other cache files. SAVED fires autoplay
     * and always broadcasts DOWNLOADED, releasing a count only for a queued url. CANCELLED and
     * ERROR only settle a queued url and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.nordeto.hyunamusicofalbum.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.KEY");
                if ((url != null) && (url.length() > 0))
                {
                    String path = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.nordeto.hyunamusicofalbum.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException exception)
                            {
                            }
                    }
                    if (isQueued(url))
                    {
                        // isQueued returned true, so queuedUrls is non-null here.
                        queuedUrls.remove(url);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(url, path);
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.KEY");
                if ((url != null) && (url.length() > 0) && (isQueued(url)))
                {
                    if (queuedUrls != null)
                    {
                        queuedUrls.remove(url);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.KEY");
                if ((url != null) && (url.length() > 0) && (isQueued(url)))
                {
                    if (queuedUrls != null)
                    {
                        queuedUrls.remove(url);
                        if (queuedUrls.isEmpty())
                            queuedUrls = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }
    /**
     * Handles loader replies. A merge load folds another file into the current one, while a plain
     * load is applied only if its file is still current. Cancel and error replies are matched
     * against loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean result = false;
                        // Merges only into a different file, and only when a map for the loaded
                        // file is registered.
                        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentFileName)))
                        {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null)
                            {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = statusListener;
                                // The current entries are merged into the loaded map, and that map
                                // becomes current under the current file's name. For example, with
                                // current "b", loadAndMerge("a") leaves "b" holding a's entries
                                // plus b's, deletes a's stored file, flags "a" not found and drops
                                // it from the registry.
                                if ((map != cacheMap) && (cacheMap != null))
                                {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new DeleteFileTask(new DeleteFileTask.FileTaskCallback()
                                    {
                                        public final void onResult(boolean success)
                                        {
                                            // the result of deleting the merged cache file is ignored
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0)
                                {
                                    if (cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                }
                                result = true;
                            }
                        }
                        if (result)
                        {
                            // Stamping the change makes hasChanged true, so the next saveIfChanged
                            // writes the merged map under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A reply for a file switched away from in the meantime is ignored.
                        if (fileName.equals(currentFileName))
                        {
                            setCurrent(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
                // Only a cancel for the load in flight is broadcast and clears loadingFileName.
                if ((fileName != null) && (fileName.equals(loadingFileName)))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
                // A missing file during a merge is flagged so loadAndMerge will not ask again. For
                // a plain load, it becomes a generic error when it matches the load in flight.
                if (intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, fileName);
                else
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
                // Errors from merge loads are dropped; plain-load errors are matched against the
                // load in flight.
                if (!intent.getBooleanExtra("com.nordeto.hyunamusicofalbum.extra.MERGE_AND_DELETE", false))
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

    }

    /**
     * Each outcome for the save in flight clears savingFileName and then starts any pending load.
     * Only SAVED stamps lastSaveTime, so cancelled or failed saves leave the changes counted as
     * unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.nordeto.hyunamusicofalbum.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.nordeto.hyunamusicofalbum.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0))
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Sent once the saver confirms the save that savingFileName names.
     */
    void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.nordeto.hyunamusicofalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.nordeto.hyunamusicofalbum.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Instance initializers run in textual order, and deleteCallback is declared above, so it is
     * already set here. setCurrent, the merge branch and onDestroy replace this map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);
    /**
     * Set in onCreate; every broadcast method needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;
}
