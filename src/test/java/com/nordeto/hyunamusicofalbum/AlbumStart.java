package com.nordeto.hyunamusicofalbum;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, as the README's start command does, and prints what the album
 * screen shows: the album's name and each track's title.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumStart {

    public static void main(String[] args) {
        // Exit code 0 only when the test passed, so a script can check the run.
        System.exit(JUnitCore.runClasses(AlbumStart.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final Host host = new Host();
        final AudioActivity activity = Robolectric.buildActivity(AudioActivity.class).setup().get();
        // Settle before reading, so the started services and posted work have run and the screen
        // is filled.
        host.settle();
        System.out.println(activity.getTitle());
        final ListView list = activity.findViewById(R.id.track_list);
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + list.getItemAtPosition(i));
        }
    }
}
