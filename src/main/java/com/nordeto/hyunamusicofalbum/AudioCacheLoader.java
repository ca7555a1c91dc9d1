/*
 * Runs one intent at a time off the main thread: load deserializes the map in FILENAME, the map is
 * stored in AudioCacheService under that name, and the outcome is broadcast. The outcome's name is
 * appended to BROADCAST_PREFIX, and the reply carries FILENAME and MERGE_AND_DELETE back to the
 * receiver.
 */
package com.nordeto.hyunamusicofalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * IntentService that reads a cache map from the app's private file FILENAME, stores it with
 * {@link AudioCacheService#putCacheMap}, and reports LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.nordeto.hyunamusicofalbum.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.nordeto.hyunamusicofalbum.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.nordeto.hyunamusicofalbum.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the map written by {@link AudioCacheSaver#save}; a missing file throws
     * FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        // The stream closes on every path; a file holding another type fails the cast with
        // ClassCastException, which onHandleIntent turns into ERROR.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is stored only when the whole read succeeds; on any failure putCacheMap is
            // not called.
            AudioCacheService.putCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException ex) {
            // A missing file is its own outcome, kept apart from ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed from the request, false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
