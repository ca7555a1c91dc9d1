/*
 * Drives the reference AudioPlaylistManager and five variant managers by building each
 * IntentService with Robolectric and calling onHandleIntent directly, so the work runs on the test
 * thread. Broadcasts go through LocalBroadcastManager and reach a receiver that records them only
 * after the main looper is idled, which actions() and lastStatus() do. The current playlists and
 * AudioService's playlist are static, so setUp resets all of them before each test. writeFile
 * builds playlist files in the loader's layout, a long timestamp followed by the object. The last
 * test checks that AudioService plays a track in the foreground.
 */
package com.nordeto.hyunamusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Runs the playlist managers' actions as the app does and checks their broadcasts and files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix of the reference manager, AudioPlaylistManager; each variant's prefix is held
     * in its Variant entry.
     */
    private static final String PKG = "com.nordeto.hyunamusicofalbum.";
    private static final String REF = PKG + "Audio472452.PlaylistManager.";
    /**
     * Every manager, variants included, reads and writes its extras under this single prefix.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    private static final String FILE = "playlist.dat";

    /** A variant manager and the fields (new=old) its EXPAND copies from the old playlist. */
    private record Variant(String prefix, Consumer<Intent> handle, Consumer<Playlist> set, Supplier<Playlist> get, String copied) {}

    /**
     * Each handle lambda builds a fresh service, handles one intent and destroys it. In copied,
     * names are separated by spaces; "new=old" means the expanded playlist's field new must equal
     * the old playlist's field old, and a bare name means the same field on both.
     */
    private static final List<Variant> VARIANTS = Arrays.asList(
            new Variant(PKG + "Audio471013.PlaylistManager.", i -> run(Audio471013_PlaylistManager.class, i, s -> s.onHandleIntent(i)),
                    Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::getCurrentPlaylist,
                    "id name=title author artwork summary extras"),
            new Variant(PKG + "Audio472455.PlaylistManager.", i -> run(Audio472455_PlaylistManager.class, i, s -> s.onHandleIntent(i)),
                    Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getCurrentPlaylist,
                    "id name sortOrder repeatMode shuffleMode position"),
            new Variant(PKG + "Audio472457.PlaylistManager.", i -> run(Audio472457_PlaylistManager.class, i, s -> s.onHandleIntent(i)),
                    Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::getCurrentPlaylist,
                    "id name description album artist artwork"),
            new Variant(PKG + "Audio472459.PlaylistManager.", i -> run(Audio472459_PlaylistManager.class, i, s -> s.onHandleIntent(i)),
                    Audio472459_PlaylistManager::setLastPlaylist, Audio472459_PlaylistManager::getLastPlaylist,
                    "id name artist year album artwork"),
            new Variant(PKG + "Audio472461.PlaylistManager.", i -> run(Audio472461_PlaylistManager.class, i, s -> s.onHandleIntent(i)),
                    Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::getCurrentPlaylist,
                    "id name=source basePlaylistName=name title mooDictGroupId mooDictUrl"));

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recorded in the order they arrive; tests that run several actions clear it first so that
     * index and size checks only see their own broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static and would otherwise carry over from the previous test.
        AudioPlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        List<String> prefixes = new ArrayList<>(Arrays.asList(REF));
        for (Variant variant : VARIANTS) {
            // Resets each variant's static playlist, as was done above for the reference manager.
            variant.set().accept(null);
            prefixes.add(variant.prefix());
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : prefixes) {
            // Five actions for each of the six prefixes, so the single receiver hears every
            // manager.
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + action);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters the receiver so it does not stay attached to the broadcast manager after the
        // test ends.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static <T extends IntentService> void run(Class<T> cls, Intent intent, Consumer<T> handle) {
        // create() runs onCreate before the instance is handed to handle, which calls
        // onHandleIntent synchronously instead of going through IntentService's worker thread.
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        handle.accept(controller.get());
        // Destroys the service after the intent has been handled.
        controller.destroy();
    }

    private void handle(Intent intent) {
        run(AudioPlaylistManager.class, intent, s -> s.onHandleIntent(intent));
    }

    /** A reference manager that has handled a CANCEL. */
    private AudioPlaylistManager cancelled() {
        // The CANCEL goes through startCommand, the ordinary start path, and not through
        // onHandleIntent; the tests then call onHandleIntent on this same instance and expect the
        // cancel to apply to that work.
        return Robolectric.buildService(AudioPlaylistManager.class, new Intent(REF + "action.CANCEL")).create().startCommand(0, 1).get();
    }

    private static Intent intent(String prefix, String action, String filename) {
        // A null filename is allowed; the variant test expands with one.
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String prefix, String filename, boolean save) {
        // The resource arrays yield two tracks; the second is track2.wav, titled "Track 2", with
        // type "audio".
        return intent(prefix, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.album_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.album_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.album_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.album_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    /**
     * artist and album are later checked in the notification text as "The Lanterns - Music".
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("album", "Album");
        playlist.artist = "The Lanterns";
        playlist.album = "Music";
        playlist.artwork = "artwork.png";
        playlist.description = "The album";
        return playlist;
    }

    /** Delivers the broadcasts sent so far and returns their actions, without the prefix. */
    private List<String> actions(String prefix) {
        // LocalBroadcastManager delivers on the main looper, so without idling the list could
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // For example, REF + "broadcast.PLAYLIST_LOADED" becomes "PLAYLIST_LOADED".
            actions.add(broadcast.getAction().replace(prefix + "broadcast.", ""));
        }
        return actions;
    }

    private String lastStatus() {
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException when no broadcast has arrived.
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private void writeFile(byte[] bytes) throws IOException {
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /** Writes the playlist file as the loader reads it: a save time, then the object. */
    private void writeFile(long timestamp, Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The timestamp is written first because the loader reads it before the object.
            out.writeLong(timestamp);
            out.writeObject(object);
        }
        writeFile(bytes.toByteArray());
    }

    /**
     * Writes no timestamp; the bytes are used only to compare two playlists field for field.
     */
    private static byte[] serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }

    @Test
    public void loadReadsSavedPlaylist() throws IOException {
        // Saving through the loader produces a file in the exact format LOAD expects.
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        handle(intent(REF, "LOAD", FILE));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(REF));
        assertEquals("album", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, AudioPlaylistManager.readStatus(app));
        assertEquals("The Lanterns", AudioPlaylistManager.getCurrentPlaylist().artist);
        // The manager must hand AudioService the same object, not a copy.
        assertSame(AudioPlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadOfMissingFileIsNotFound() {
        handle(intent(REF, "LOAD", FILE));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(REF));
        assertEquals("NOT_FOUND", lastStatus());
    }

    @Test
    public void loadOfOldFileIsStale() throws IOException {
        // Saved two days ago with a maximum age of one day (86400000 ms), so the file is past its
        // limit.
        writeFile(System.currentTimeMillis() - 2 * 86400000L, playlist());
        handle(intent(REF, "LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(REF));
        assertEquals("STALE", lastStatus());
        // A stale file must not become the current playlist.
        assertNull(AudioPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfUnreadableFileIsError() throws IOException {
        // Raw text is not an object stream, so reading fails outright.
        writeFile("not a playlist".getBytes("UTF-8"));
        handle(intent(REF, "LOAD", FILE));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(REF));
        assertEquals("ERROR_LOADING", lastStatus());
        // A file that reads but holds no playlist is an error too, in every manager.
        writeFile(System.currentTimeMillis(), "not a playlist");
        broadcasts.clear();
        handle(intent(REF, "LOAD", FILE));
        assertEquals(PlaylistStatus.ERROR_LOADING, AudioPlaylistManager.readStatus(app));
        for (Variant variant : VARIANTS) {
            variant.handle().accept(intent(variant.prefix(), "LOAD", FILE));
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent broadcast : broadcasts) {
            assertEquals(broadcast.getAction(), "ERROR_LOADING", broadcast.getStringExtra(EXTRA + "STATUS"));
        }
        // Six broadcasts: one from the reference LOAD after the clear, plus one from each of the
        // five variants.
        assertEquals(6, broadcasts.size());
    }

    @Test
    public void loadWithEmptyFilenameIsError() {
        // An empty filename yields ERROR rather than PLAYLIST_NOT_LOADED, yet it still carries the
        // ERROR_LOADING status.
        handle(intent(REF, "LOAD", ""));
        assertEquals(Arrays.asList("ERROR"), actions(REF));
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void expandAddsTracksAndSaves() throws IOException {
        Playlist old = playlist();
        AudioPlaylistManager.setCurrentPlaylist(old);
        // With SAVE_AFTER_EXPANDING set, a single intent produces both broadcasts, in this order.
        handle(expand(REF, FILE, true));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(REF));
        assertEquals(PlaylistStatus.SAVED, AudioPlaylistManager.readStatus(app));
        Playlist expanded = AudioPlaylistManager.getCurrentPlaylist();
        assertEquals("The Lanterns", expanded.artist);
        assertEquals(2, expanded.tracks.size());
        AudioItem track = expanded.tracks.get(1);
        assertEquals(Arrays.asList("http://localhost:8080/track2.wav", "Track 2", "The second track", "audio"),
                Arrays.asList(track.path, track.title, track.description, track.trackType));
        assertSame(expanded, AudioService.playlist);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        // The file written after expanding already holds both tracks.
        assertEquals(2, loader.getPlaylist(app).tracks.size());
    }

    @Test
    public void expandWithoutPlaylistIsError() {
        // With no current playlist there is nothing to expand.
        handle(expand(REF, FILE, true));
        assertEquals(Arrays.asList("ERROR"), actions(REF));
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void saveWritesCurrentPlaylist() throws IOException {
        AudioPlaylistManager.setCurrentPlaylist(playlist());
        // Captured before the save, so the stored timestamp must be at or after it.
        long before = System.currentTimeMillis();
        handle(intent(REF, "SAVE", FILE));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions(REF));
        assertEquals(PlaylistStatus.SAVED, AudioPlaylistManager.readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(loader.timestamp >= before);
        assertEquals("Music", loader.getPlaylist(app).album);
    }

    @Test
    public void saveWithoutPlaylistIsError() {
        handle(intent(REF, "SAVE", FILE));
        assertEquals(Arrays.asList("ERROR"), actions(REF));
        assertEquals("ERROR_SAVING", lastStatus());
    }

    @Test
    public void cancelBeforeLoadStopsIt() throws IOException {
        new Playlist.PlaylistLoader(playlist()).save(app, FILE);
        // The LOAD reaches a manager that has already been cancelled.
        cancelled().onHandleIntent(intent(REF, "LOAD", FILE));
        assertEquals(Arrays.asList("ERROR"), actions(REF));
        assertEquals("CANCELLED_LOADING", lastStatus());
        // A cancelled load leaves no playlist behind.
        assertNull(AudioPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelBeforeExpandStopsIt() {
        Playlist old = playlist();
        AudioPlaylistManager.setCurrentPlaylist(old);
        cancelled().onHandleIntent(expand(REF, FILE, true));
        assertEquals(Arrays.asList("ERROR"), actions(REF));
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        // A cancelled expand keeps the old instance as the current playlist.
        assertSame(old, AudioPlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void variantsExpandSaveAndLoadEveryField() throws Exception {
        Playlist old = new Playlist("id", "name");
        // Each public String field takes its own name and each int field its name's length, so a
        // field copied from the wrong source shows a different value; for example, a field named
        // position holds 8.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(old, field.getName());
            } else if (field.getType() == int.class) {
                field.setInt(old, field.getName().length());
            }
        }
        for (Variant variant : VARIANTS) {
            broadcasts.clear();
            variant.set().accept(old);
            // The filename is null and SAVE_AFTER_EXPANDING is false, so this step only expands.
            variant.handle().accept(expand(variant.prefix(), null, false));
            assertSame(variant.prefix(), variant.get().get(), AudioService.playlist);
            variant.handle().accept(intent(variant.prefix(), "SAVE", FILE));
            Playlist expanded = variant.get().get();
            // Clearing the playlist before the load means that whatever LOAD produces must come
            // from the file.
            variant.set().accept(null);
            variant.handle().accept(intent(variant.prefix(), "LOAD", FILE));
            // broadcasts was cleared at the start of this iteration, so only this variant's three
            // actions are expected.
            assertEquals(variant.prefix(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), actions(variant.prefix()));
            for (String copy : variant.copied().split(" ")) {
                // For "name=title", the string "name=title=name=title" splits into name, title,
                // ..., so expanded.name is checked against old.title; for "id", "id=id" gives id
                // on both sides.
                String[] names = (copy + "=" + copy).split("=");
                assertEquals(variant.prefix() + copy, Playlist.class.getField(names[1]).get(old), Playlist.class.getField(names[0]).get(expanded));
            }
            assertEquals(2, expanded.tracks.size());
            // Equal serialized bytes show that the loaded playlist matches the saved one in every
            // serialized field.
            assertArrayEquals(variant.prefix(), serialize(expanded), serialize(variant.get().get()));
        }
    }

    @Test
    public void playPlaysFileInForeground() {
        // Provides the artist and album that appear in the notification text.
        AudioService.onPlaylistLoaded(playlist());
        String path = new File(app.getFilesDir(), "track1.wav").getPath();
        // Registers the path with ShadowMediaPlayer: a 1000 ms duration and no preparation delay,
        // so preparing the player succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PATH, path).putExtra(AudioService.EXTRA_TITLE, "Track 1");
        // startCommand delivers ACTION_PLAY through onStartCommand.
        AudioService service = Robolectric.buildService(AudioService.class, intent).create().startCommand(0, 1).get();
        assertTrue(service.player.isPlaying());
        // The notification is only present if the service called startForeground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is the playlist's artist and album joined by " - ".
        assertEquals("The Lanterns - Music", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
