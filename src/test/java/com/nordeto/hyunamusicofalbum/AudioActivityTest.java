package com.nordeto.hyunamusicofalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The album screen as the app joins it: the host's part (services, binder, HTTP server, media
 * info and tags) is done by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioActivityTest {

    /**
     * Not real audio. The test only compares these bytes after a download.
     */
    private static final byte[] TRACK = "RIFF-track-bytes".getBytes();

    private HttpServer server;
    private Host host;
    private AudioActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The playlist and cache map live in statics that outlast a test. Clearing both makes
        // every test begin as a first start.
        AudioPlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCacheMap(AudioActivity.CACHE_FILENAME, null);
        // Port 0 lets the system pick a free port. serveTrack reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only .wav paths get a body. Anything else gets a 404 with no body, which the
            // download-failure test relies on.
            final boolean found = exchange.getRequestURI().getPath().endsWith(".wav");
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            if (found) {
                exchange.getResponseBody().write(TRACK);
            }
            exchange.close();
        });
        server.start();
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start() throws Exception {
        host = new Host();
        // The Host is built first, so the activity's bind to AudioCacheService finds a binder.
        activity = Robolectric.buildActivity(AudioActivity.class).setup().get();
        host.settle();
        list = activity.findViewById(R.id.track_list);
    }

    /** Points track 0 at the test's server, under the given file name. */
    private AudioItem serveTrack(String name) {
        final AudioItem item = AudioPlaylistManager.getCurrentPlaylist().tracks.get(0);
        // Changes the live playlist item in place, so a tap fetches from this server.
        item.path = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        return item;
    }

    /** Records the item as cached at a file that exists. */
    private String cache(AudioItem item) throws Exception {
        final File file = File.createTempFile("track", ".wav");
        Files.write(file.toPath(), TRACK);
        // Marks the url downloaded at the temp file directly, without running the downloader.
        host.cacheService().cacheMap.setPath(item.path, file.getPath());
        host.cacheService().cacheMap.setDownloaded(item.path, true);
        return file.getPath();
    }

    /** Waits for the tags to be read off the main thread and handed back to it. */
    private static void await(BooleanSupplier done) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 seconds. On timeout it returns quietly and the
        // assertions that follow report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Idling delivers the result the background read posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void firstStartExpandsAndSavesTheAlbumAndTheNextStartLoadsIt() throws Exception {
        final String[] titles = activity.getResources().getStringArray(R.array.album_titles);
        assertEquals(activity.getString(R.string.album_name), activity.getTitle().toString());
        assertEquals(titles.length, list.getCount());
        assertEquals(titles[1], list.getItemAtPosition(1));
        assertTrue(activity.getFileStreamPath(AudioActivity.PLAYLIST_FILENAME).exists());

        // Dropping the in-memory playlist makes the second start read the file saved by the first.
        AudioPlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, AudioPlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(titles.length, list.getCount());
        assertEquals(activity.getString(R.string.album_artist), AudioPlaylistManager.getCurrentPlaylist().artist);
    }

    @Test
    public void tapDownloadsAndPlaysTheTrack() throws Exception {
        final List<DataSource> played = new ArrayList<>();
        // Records every source the player opens. The media info gives a 1000 ms track with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        final AudioItem item = serveTrack("one.wav");
        shadowOf(list).performItemClick(0);
        host.settle();
        assertTrue(host.cacheService().isCached(item.path));
        final String path = host.cacheService().getPath(item.path);
        assertEquals(new String(TRACK), new String(Files.readAllBytes(new File(path).toPath())));
        final AudioService service = (AudioService) host.service(AudioService.class);
        assertTrue(service.player.isPlaying());
        // Exactly one source, the cached file's path, so playback used the local copy rather than
        // the url.
        assertEquals(Collections.singletonList(DataSource.toDataSource(path)), played);
        assertEquals(item.title, shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void tapWhoseDownloadFailsShowsTheErrorMessage() throws Exception {
        // The server sends a 404 for anything not ending in .wav.
        serveTrack("missing.mp3");
        shadowOf(list).performItemClick(0);
        host.settle();
        assertNotNull(activity.lookupMessage);
        assertEquals(activity.lookupMessage, ShadowToast.getTextOfLatestToast());
        // Host only creates services that were started, so null means playback never began.
        assertTrue(host.service(AudioService.class) == null);
    }

    @Test
    public void longPressOnACachedTrackShowsItsTags() throws Exception {
        final AudioItem item = serveTrack("one.wav");
        final String file = cache(item);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Tagged Genre");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Waits until the progress dialog has been replaced by the tag dialog.
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        final CharSequence text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage();
        assertTrue(text.toString().contains("Tagged Artist"));
        assertTrue(text.toString().contains("Tagged Genre"));
        assertTrue(text.toString().contains(item.title));
    }

    @Test
    public void longPressOnAnUncachedTrackShowsItsTitleAndPathOnly() throws Exception {
        final AudioItem item = serveTrack("one.wav");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // No wait is needed: an uncached track's dialog appears at once.
        final String text = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(text.contains(item.title));
        assertTrue(text.contains(item.path));
    }

    @Test
    public void longPressWhoseTagsCannotBeReadShowsAToast() throws Exception {
        final String file = cache(serveTrack("one.wav"));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException("bad file"));
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Dialog 3 is up while the tags are read, and it is gone once the failure toast shows.
        assertNotNull(shadowOf(activity).getDialogById(3));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    private static AspectRatioImageView imageView(String drivenBy, String widthRatio) {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.drivenBy, drivenBy)
                        .addAttribute(R.attr.widthRatio, widthRatio)
                        .addAttribute(R.attr.sourceViewId, "@id/album_root")
                        .build());
        // The artwork placeholder is 320 x 240.
        view.setImageResource(R.drawable.album_artwork);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST on both sides lets the view take any size up to these bounds.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        // The drawable is 320 x 240. Width 640 gives height 640 * 240 / 320 = 480, and height 300
        // gives width 300 * 320 / 240 = 400.
        assertEquals(480, measure(imageView("width", "1.0"), 640, 1000)[1]);
        assertEquals(400, measure(imageView("height", "1.0"), 1000, 300)[0]);
        // In 640 x 300 the height binds first: 300 high gives 400 wide.
        final int[] both = measure(imageView("width|height", "1.0"), 640, 300);
        assertEquals(400, both[0]);
        assertEquals(300, both[1]);
        // The ancestor with sourceViewId caps the width at half of its 640.
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.album_root);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(640, 1000));
        final AspectRatioImageView capped = imageView("width|height", "0.5");
        ancestor.addView(capped);
        final int[] size = measure(capped, 640, 1000);
        // The ancestor caps the width at 640 * 0.5 = 320, and the height follows as 240.
        assertEquals(320, size[0]);
        assertEquals(240, size[1]);
        // In a window with no ancestor of that id, the search stops at the window's root.
        final AspectRatioImageView loose = imageView("width|height", "0.5");
        Robolectric.setupActivity(Activity.class).setContentView(loose);
        // With no capping ancestor the result matches the uncapped case, 400.
        assertEquals(400, measure(loose, 640, 300)[0]);
    }
}
