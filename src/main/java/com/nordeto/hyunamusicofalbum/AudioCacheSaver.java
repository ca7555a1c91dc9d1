/*
 * Writes a cache map held by AudioCacheService to disk as a foreground service. onCreate enters
 * the foreground before any intent is handled; onHandleIntent then looks up the map under
 * FILENAME, serializes it with save to the private file of the same name, and broadcasts SAVED, or
 * ERROR when no map is held or the write fails. AudioCacheUpdater calls both startInForeground and
 * save as well.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Foreground IntentService that writes the cache map stored under FILENAME
 * ({@link AudioCacheService#getCacheMap}) to the app's private file of that name, and reports
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * One low-importance channel serves every service that calls startInForeground.
     */
    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;
    private static final String BROADCAST_PREFIX = "com.nordeto.hyunamusicofalbum.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.hyunamusicofalbum.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Called from onCreate, since the service is started with startForegroundService; a later
     * start while it runs finds it in the foreground already.
     */
    static void startInForeground(Service service, int notificationId) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = service.getString(R.string.audio_manager_notification_channel);
        // Channels exist only from Android O on, and this one is created only when missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        // Each caller passes its own notification id: 1 from this class, 2 from AudioCacheUpdater.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(name)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the whole file, so each save leaves exactly one map for
        // AudioCacheLoader.load to read back.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is held under the name or the write throws.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
