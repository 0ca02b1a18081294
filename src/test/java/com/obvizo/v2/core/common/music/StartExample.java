/*
 * Reuses MusicServiceTest's package-private helpers, so it must stay in that package. Nothing is
 * asserted; the output is read by eye.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start example (left out of the test run): starts MusicService with a two-item playlist,
 * as the app does, and prints what the notification shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        MusicService service = MusicServiceTest.start(
                List.of(MusicServiceTest.item("1", 0, null), MusicServiceTest.item("1", 1, null))).get();
        // Read straight from the shadow, since the notification is in place once the start command
        // returns.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("title:  " + notification.extras.getString(Notification.EXTRA_TITLE));
        System.out.println("text:   " + notification.extras.getString(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions)
            System.out.println("action: " + action.title);
        // The tap intent's data is the deep link that the splash screen would parse.
        System.out.println("link:   " + shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }
}
