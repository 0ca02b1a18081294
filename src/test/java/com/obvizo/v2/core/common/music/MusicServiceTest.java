/*
 * Robolectric tests of the music service, together with its notification manager and the splash
 * screen that a notification tap opens. The helpers reach private members by field name: the
 * manager's controller, the session callback and the session token. Shadows record the foreground
 * notifications, registered receivers and controller callbacks. Every test starts the service
 * through start, which seeds the controller's metadata because no media session service exists.
 * Section ids pick entries of the settings resource, which is how tests switch the notification's
 * behaviour.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import com.obvizo.clubedocupom.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaController;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private MusicService mService;
    private MusicNotificationManager mManager;
    private MediaSessionCompat.Callback mCallback;

    /**
     * Builds one playlist item. The media id and section id are the given section, the playlist id
     * is "p" plus it, and the unformatted id is "item" plus the index, which the tap link later
     * carries.
     */
    static MediaMetadataCompat item(String sectionId, int i, String thumbnail) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + i)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + i)
                .putString("__SECTION_ID__", sectionId).putString("__PLAYLIST_ID__", "p" + sectionId)
                .putString("__UNFORMATTED_ID__", "item" + i).putString("__LARGE_THUMBNAIL__", thumbnail).build();
    }

    /**
     * Starts the service with the playlist. Robolectric has no media session service, so the
     * first item's metadata is handed to the manager's controller here.
     */
    static ServiceController<MusicService> start(List<MediaMetadataCompat> playlist) {
        // create runs only onCreate, so the manager and its controller exist before metadata is
        // seeded and the command is sent.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class,
                new Intent().putParcelableArrayListExtra("playlist", new ArrayList<>(playlist))).create();
        shadowController(service.get()).setMetadata((MediaMetadata) playlist.get(0).getMediaMetadata());
        // Delivers the intent with flags 0 and start id 1. The intent has no index extra, so play
        // starts at index 0.
        return service.startCommand(0, 1);
    }

    private static MediaControllerCompat controller(MusicService service) {
        // Reads the manager's private controller by field name, so renaming either field breaks
        // every test that uses it.
        return getField(getField(service, "mNotificationManager"), "mController");
    }

    private static ShadowMediaController shadowController(MusicService service) {
        // The compat controller wraps a platform MediaController, and its shadow lets the tests
        // set metadata and fire callbacks.
        return shadowOf((MediaController) controller(service).getMediaController());
    }

    private ServiceController<MusicService> start(String sectionId, String thumbnail) {
        // Two items of one section, so playing index 0 offers Next but not Previous.
        ServiceController<MusicService> service = start(List.of(item(sectionId, 0, thumbnail), item(sectionId, 1, thumbnail)));
        mService = service.get();
        mManager = getField(mService, "mNotificationManager");
        mCallback = getField(mService, "mCallback");
        return service;
    }

    private Notification shown() {
        // Runs posted main-thread work first, so the notification reflects callbacks fired just
        // before.
        ShadowLooper.idleMainLooper();
        // Looks up the notification posted with id 103, and gives null when none is shown.
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private PlaybackStateCompat state() {
        return controller(mService).getPlaybackState();
    }

    private static String labels(Notification notification) {
        StringBuilder labels = new StringBuilder();
        // Joins the action titles with spaces; for example, Pause and Next give "Pause Next".
        for (Notification.Action action : notification.actions)
            labels.append(action.title).append(' ');
        return labels.toString().trim();
    }

    private boolean nothingRegistered() {
        // True only when no controller callback and no broadcast receiver is left registered.
        return shadowController(mService).getCallbacks().isEmpty()
                && shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty();
    }

    @Test
    public void startShowsPlaybackNotification() {
        start("1", null);
        // Read without idling the looper, so the notification must already be in place when
        // startCommand returns.
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("media_channel", notification.getChannelId());
        assertEquals("Title 0", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist 0", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause Next", labels(notification));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        // The app icon (48 px), not the track icon (24 px)
        assertEquals(48, notification.getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void sectionWithDisabledPlayerGetsNoNotification() {
        // Section 4's settings disable the notification player, so nothing is shown and nothing is
        // registered.
        start("4", null);
        assertNull(shown());
        assertTrue(nothingRegistered());
    }

    @Test
    public void notificationKeepsInStep() {
        start("1", null);
        // Pausing swaps Pause for Play and clears the ongoing flag; playing again restores both.
        mCallback.onPause();
        assertEquals("Play Next", labels(shown()));
        assertEquals(0, shown().flags & Notification.FLAG_ONGOING_EVENT);
        mCallback.onPlay();
        assertEquals("Pause Next", labels(shown()));
        assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The stopped state from a reset still shows Pause, but the service leaves the foreground
        // while the notification stays.
        mCallback.onCustomAction("ACTION_RESET", null);
        assertEquals("Pause Next", labels(shown()));
        assertTrue(shadowOf(mService).isForegroundStopped());

        // Metadata changes reach the manager through the controller callback and retitle the
        // notification.
        shadowController(mService).executeOnMetadataChanged((MediaMetadata) item("1", 1, null).getMediaMetadata());
        assertEquals("Title 1", shown().extras.getString(Notification.EXTRA_TITLE));

        // A new session is swapped in before the old one reports destruction, and the manager then
        // picks up the service's current token.
        MediaSessionCompat session = new MediaSessionCompat(mService, "next");
        setField(mService, "mSession", session);
        shadowController(mService).executeOnSessionDestroyed();
        ShadowLooper.idleMainLooper();
        assertSame(session.getSessionToken(), getField(mManager, "mSessionToken"));
    }

    /**
     * Presses the buttons and returns the transport controls that reach the manager's controller.
     */
    private List<String> press(String... buttons) throws Exception {
        // The platform controller's binder is replaced by a proxy that records each method name
        // and returns null, so transport controls are captured instead of reaching a session.
        List<String> calls = new ArrayList<>();
        setField(controller(mService).getMediaController(), "mSessionBinder", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Class.forName("android.media.session.ISessionController")},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        for (String button : buttons)
            mService.sendBroadcast(new Intent("com.obvizo.clubedocupom." + button).setPackage(mService.getPackageName()));
        // The receivers run on the main looper, so idling delivers every broadcast before the
        // recorded calls are returned.
        ShadowLooper.idleMainLooper();
        return calls;
    }

    @Test
    public void buttonsBecomeTransportControls() throws Exception {
        start("1", null);
        // For section 1, play maps to playFromMediaId, prev still sends previous at index 0, and
        // stop sends nothing.
        assertEquals(List.of("pause", "playFromMediaId", "previous", "next"), press("pause", "play", "prev", "next", "stop"));
        // Shown again for another playlist: each button still reaches the controller once
        shadowController(mService).setMetadata((MediaMetadata) item("3", 1, null).getMediaMetadata());
        // Skipping to index 1 shows the notification again with the new metadata before the button
        // is pressed.
        mCallback.onSkipToNext();
        assertEquals(List.of("previous"), press("prev"));

        // The first service is destroyed by hand before a second instance is started for section
        // 3.
        mService.onDestroy();
        start("3", null);
        // Section 3's notification leads with a stop icon and shows no chronometer; there pause
        // sends nothing and stop sends stop.
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(List.of("stop"), press("pause", "stop"));
        mService.onDestroy();

        // SettingsTest shows section 2 is live and drops its buffer when stopped. Its stop button
        // sends a custom action instead of stop.
        start("2", null);
        assertEquals(List.of("sendCustomAction"), press("stop"));
    }

    @Test
    public void sessionCallbackRules() {
        start("2", null);
        // Previous at index 0 is ignored, so the notification still shows the first title.
        mCallback.onSkipToPrevious();
        assertEquals("Title 0", shadowOf(mService).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Idling the main looper for 5 s also advances the clock, so pausing records the 5000 ms
        // played.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        mCallback.onPause();
        assertEquals(5000, state().getPosition());

        // Skipping to the last item restarts it at 0 and offers Previous but not Next.
        mCallback.onSkipToNext();
        PlaybackStateCompat state = state();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(0, state.getPosition());
        assertEquals(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, state.getActions()
                & (PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
        // A skip past the end changes nothing, so the published state is identical.
        mCallback.onSkipToNext();
        assertEquals(state.toString(), state().toString());

        // A reset stops playback but keeps the notification; only onStop removes it and stops the
        // service.
        mCallback.onCustomAction("ACTION_RESET", null);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state().getState());
        assertNotNull(shown());
        mCallback.onStop();
        assertNull(shown());
        assertTrue(shadowOf(mService).isStoppedBySelf());
    }

    private static ActivityController<SplashscreenActivity> openApp(MediaMetadataCompat item) {
        // Starts a one-item playlist and takes the intent saved in the notification's tap
        // PendingIntent, which must target the splash screen.
        Notification notification = shadowOf(start(List.of(item)).get()).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), tap.getComponent().getClassName());
        // setup runs create, start and resume with the tap intent, so onCreate shows its link.
        return Robolectric.buildActivity(SplashscreenActivity.class, tap).setup();
    }

    private static String shownLink(ActivityController<SplashscreenActivity> splash) {
        return ((TextView) splash.get().findViewById(R.id.link)).getText().toString();
    }

    @Test
    public void tapOpensAppAtItem() {
        ActivityController<SplashscreenActivity> splash = openApp(item("1", 7, null));
        // The link puts the section and unformatted id after "#!", in the form the splash screen
        // parses back.
        assertEquals("clubedocupom://#!section=1&item=item7", splash.get().getIntent().getDataString());
        assertEquals("Section 1, item item7", shownLink(splash));
        // newIntent goes through onNewIntent, and the second link replaces the shown one.
        splash.newIntent(new Intent().setData(Uri.parse("clubedocupom://#!section=2&item=8")));
        assertEquals("Section 2, item 8", shownLink(splash));
    }

    @Test
    public void linkIsEmptyWithoutBothIds() {
        ActivityController<SplashscreenActivity> splash = openApp(
                new MediaMetadataCompat.Builder(item("1", 7, null)).putString("__UNFORMATTED_ID__", null).build());
        assertEquals("", splash.get().getIntent().getDataString());
        assertEquals("", shownLink(splash));
    }

    @Test
    public void destroyRemovesNotification() {
        // destroy runs onDestroy, which must remove the notification and leave nothing registered.
        start("1", null).destroy();
        assertNull(shown());
        assertTrue(nothingRegistered());

        // A second stop after destroy, with the started flag forced on, must not throw.
        mManager.setStarted(true);
        mManager.stopNotification();
    }

    @Test
    public void albumArtShowsOnceLoaded() throws Exception {
        // A file URI to the app icon lets URL.openStream load the art without a network.
        String url = new File("src/main/res/drawable/icon.png").toURI().toString();
        start("1", url);
        // The track icon (24 px) while the art loads
        assertEquals(24, shown().getLargeIcon().getBitmap().getWidth());
        // Polls up to 100 times at 50 ms apart, about 5 s, for the background download to reach
        // the cache.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(url) == null; i++)
            Thread.sleep(50);
        // Pausing rebuilds the notification, which now takes the cached 48 px art.
        mCallback.onPause();
        assertEquals(48, shown().getLargeIcon().getBitmap().getWidth());
    }
}
