package com.nordeto.hyunamusicofalbum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks the audio cache for one item's file, downloading it when it is not cached, and reports the
 * outcome to its callback: the local path on success; otherwise an error (-1 download error, -2
 * not started, -3 cancelled) followed by a result without a path.
 */
final class ItemRequest {

    interface Callback {
        void onResult(ItemResult result);

        void onError(String message, int code);
    }

    private static final String BROADCAST_PREFIX = "com.nordeto.hyunamusicofalbum.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.nordeto.hyunamusicofalbum.extra.";

    private final Context context;
    private final AudioCacheCallback cache;
    private final String url;
    private final Callback callback;
    private final LocalBroadcastManager broadcastManager;
    /** Set when the cache reports ERROR for this url; the ERROR broadcast after it has the message. */
    private boolean failed;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((BROADCAST_PREFIX + "DOWNLOADED").equals(action) || (BROADCAST_PREFIX + "ALREADY_IN_CACHE").equals(action)) {
                if (url.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
                    finish(null, 0, intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
                }
            } else if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
                if (url.equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))) {
                    final String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                    if (CacheItem.Status.CANCELLED.name().equals(status)) {
                        finish(context.getString(R.string.download_cancelled), -3, null);
                    } else if (CacheItem.Status.ERROR.name().equals(status)) {
                        failed = true;
                    }
                }
            } else if ((BROADCAST_PREFIX + "ERROR").equals(action) && failed) {
                finish(intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE"), -1, null);
            }
        }
    };

    ItemRequest(Context context, AudioCacheCallback cache, String url, Callback callback) {
        this.context = context;
        this.cache = cache;
        this.url = url;
        this.callback = callback;
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    void start() {
        final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        if (cache == null || !cache.download(url)) {
            finish(context.getString(R.string.download_not_started), -2, null);
        }
    }

    private void finish(String message, int code, String path) {
        broadcastManager.unregisterReceiver(receiver);
        if (path == null) {
            callback.onError(message, code);
        }
        callback.onResult(new ItemResult(url, path));
    }
}
