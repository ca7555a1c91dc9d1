/*
 * Plays one local audio file at a time in the foreground. A PLAY intent builds a notification from
 * EXTRA_TITLE and the static playlist's artist and album, enters the foreground, replaces any
 * earlier MediaPlayer with a new one and starts it on EXTRA_PATH. The playlist field is set only
 * through onPlaylistLoaded and onPlaylistExpanded, and the notification reads it, so one of them
 * must have run before a PLAY intent arrives.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Foreground service that plays a track's local file with MediaPlayer on a PLAY intent. The
 * playlist managers hand it the playlist it plays from; its notification names the track and that
 * playlist's artist and album.
 */
public class AudioService extends Service {

    public static final String ACTION_PLAY = "com.nordeto.hyunamusicofalbum.AudioService.action.PLAY";
    public static final String EXTRA_PATH = "com.nordeto.hyunamusicofalbum.AudioService.extra.PATH";
    public static final String EXTRA_TITLE = "com.nordeto.hyunamusicofalbum.AudioService.extra.TITLE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The playlist played from, set by the playlist managers. */
    static volatile Playlist playlist;
    /**
     * Only the latest PLAY's player is kept; it is released on the next PLAY and in onDestroy.
     */
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A notification channel is needed only from Android O on; creating it again with the same
        // id on a later onCreate is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action only returns.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                    .setContentText(playlist.artist + " - " + playlist.album)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setOngoing(true)
                    .build();
            // The same id is reused, so each PLAY replaces the notification rather than adding
            // one.
            startForeground(NOTIFICATION_ID, notification);
            if (player != null) {
                // The earlier player is released first, so two tracks never play together.
                player.release();
            }
            player = new MediaPlayer();
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare blocks until the file is ready, so start follows only once it can play.
                player.prepare();
                player.start();
            } catch (IOException ex) {
                // On failure the new player is left unstarted and the notification stays up.
                ex.printStackTrace();
            }
        }
        // If the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
