/*
 * Builds and keeps current the media-style foreground notification for MusicService, and turns
 * taps on its buttons into transport-control calls on the service's media session. The constructor
 * binds a MediaControllerCompat to the service's session token and prepares five broadcast
 * PendingIntents, one per button action. startNotification reads metadata and playback state,
 * builds the notification, registers the controller callback and this receiver, and puts the
 * service in the foreground. After that, mCb rebuilds and reposts the notification under the same
 * id whenever state or metadata change, while onReceive routes button broadcasts back to
 * mTransportControls. mNotificationDisplayed is the shared flag that decides whether registration
 * and unregistration happen.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.clubedocupom.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * The same id is used for the foreground call, notify and cancel, so each rebuild replaces the
     * shown notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 103;
    /**
     * All five button broadcasts share this request code but stay distinct PendingIntents because
     * their Intent actions differ; with FLAG_CANCEL_CURRENT, each new one cancels an earlier one
     * with the same action.
     */
    private static final int REQUEST_CODE = 100;

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    /**
     * Set true once startNotification posts a notification and false in stopNotification;
     * setStarted can also overwrite it.
     */
    private boolean mNotificationDisplayed;
    /**
     * Refreshed from the "__PLAYLIST_ID__" metadata key on every createNotification call.
     */
    private String mPlaylistId;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPlayIntent;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;
    private final PendingIntent mStopIntent;

    private final int mNotificationColor;

    /**
     * Both are refreshed by createNotification; onReceive reads mSectionId for the stop setting,
     * and mIsLiveStream picks stop or pause for the middle button.
     */
    private String mSectionId;
    private boolean mIsLiveStream;

    /**
     * updateSessionToken runs first because startNotification and onReceive go through mController
     * and mTransportControls, which stay unset if the service has no token yet.
     */
    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // setPackage limits each broadcast to receivers in this app's package.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.clubedocupom.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.clubedocupom.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.clubedocupom.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.clubedocupom.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent("com.obvizo.clubedocupom.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any notification this app left posted before this manager posts its own.
        mNotificationManager.cancelAll();
    }

    public void startNotification(String sectionId, String availableId) {
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Read directly from the controller because mCb may not be registered yet, so the fields
        // could be stale or null.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // Null when metadata or playback state is missing; then nothing is registered and the
        // service is not moved to the foreground.
        Notification notification = createNotification();

        // Register callback and receiver unless already showing the same playlist
        if ((!mNotificationDisplayed || !availableId.equals(mPlaylistId)) && notification != null) {
            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.obvizo.clubedocupom.next");
            // Matches addPlayPauseAction: a live stream's middle button sends the stop broadcast,
            // any other stream's sends pause.
            filter.addAction(mIsLiveStream ? "com.obvizo.clubedocupom.stop" : "com.obvizo.clubedocupom.pause");
            filter.addAction("com.obvizo.clubedocupom.play");
            filter.addAction("com.obvizo.clubedocupom.prev");

            // A receiver registered twice gets each broadcast twice, so the earlier one comes off.
            if (mNotificationDisplayed) {
                try {
                    mMusicService.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                    // ignore if the receiver is not registered.
                }
            }
            // Registered only in this branch, so showing the same playlist again keeps the
            // existing registration.
            mMusicService.registerReceiver(this, filter);
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Does nothing unless a notification is marked displayed. The cancel runs before
     * unregisterReceiver, so it still takes effect if unregistering throws.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag, with no registration, so it decides whether a later start unregisters
     * first and whether stopNotification acts.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.obvizo.clubedocupom.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.clubedocupom.play":
                // Restarts from the media id of the last metadata seen, which is set once a
                // notification has been built.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.clubedocupom.stop":
                // Depending on the section setting, sends the custom "ACTION_RESET" action instead
                // of a plain stop.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            case "com.obvizo.clubedocupom.prev":
                mTransportControls.skipToPrevious();
                break;
            case "com.obvizo.clubedocupom.next":
                mTransportControls.skipToNext();
                break;
        }
    }

    /**
     * Rebinds only when the token changed. Both null, or an equal token, leaves everything as is.
     * A new null token unregisters the old callback but leaves mController and mTransportControls
     * on their previous objects.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();

        if (mSessionToken != null || freshToken != null) {
            if (mSessionToken == null || !mSessionToken.equals(freshToken)) {
                if (mController != null)
                    mController.unregisterCallback(mCb);
                mSessionToken = freshToken;

                if (mSessionToken != null) {
                    mController = new MediaControllerCompat(mMusicService, mSessionToken);
                    mTransportControls = mController.getTransportControls();

                    // Re-registers only while a notification is shown, matching what
                    // startNotification and stopNotification do.
                    if (mNotificationDisplayed)
                        mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Opens SplashscreenActivity with the deep link as data; SINGLE_TOP reuses the activity if it
     * is already on top.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Example: media id "12" and "__UNFORMATTED_ID__" "34" give the custom scheme followed by
     * "#!section=12&item=34". This section value is the media id, not mSectionId.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String sectionId = description.getMediaId();
        String albumId = mMetadata.getString("__UNFORMATTED_ID__");

        // If either id is missing, an empty string is returned instead of a partial link.
        if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(albumId)) {
            return "";
        }
        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, albumId);
    }

    /**
     * Besides building, refreshes mSectionId, mPlaylistId and mIsLiveStream, which
     * startNotification, onReceive and addPlayPauseAction then read.
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null)
            return null;

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into "null" rather than passing null to
        // Settings.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");
        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap art;
        String artUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        // A URL that misses the art cache gets the audio-track drawable; no URL at all gets the
        // app icon.
        if (artUrl != null && !artUrl.isEmpty()) {
            art = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art == null)
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
        } else
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);

        // Index of the play/pause action in the compact view
        int numActions = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            // numActions ends as 0 or 1, the index play/pause will take. Example: with previous
            // enabled, the actions are previous, play/pause and next, so index 1 goes to the
            // compact view.
            numActions++;
        }

        addPlayPauseAction(notificationBuilder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        MediaStyle style = new MediaStyle();

        style.setShowActionsInCompactView(numActions);
        // Linking the session token lets the system media controls attach to this session.
        style.setMediaSession(mSessionToken);
        style.setShowCancelButton(true);
        // The cancel button sends a media-button broadcast with a stop key event.
        style.setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(style);

        notificationBuilder.setColor(mNotificationColor);

        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);

        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setContentIntent(createContentIntent(description));

        notificationBuilder.setContentTitle(description.getTitle());

        notificationBuilder.setContentText(description.getSubtitle());

        notificationBuilder.setLargeIcon(art);

        // setNotificationPlaybackState later switches the chronometer off again when not playing.
        if (!mIsLiveStream)
            notificationBuilder.setUsesChronometer(true);

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }


    /**
     * Request code 0 and no flags, so an existing matching PendingIntent is reused rather than
     * replaced.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or no state ends foreground mode but passes false, so the notification stays
            // visible and, no longer ongoing, can be dismissed.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE)
                mMusicService.stopForegroundForMusicService(false);
            else {
                Notification notification = createNotification();
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            // Rebuilding here also updates the section, playlist and live-stream fields from the
            // new metadata.
            Notification notification = createNotification();
            if (notification != null)
                mNotificationManager.notify(NOTIFICATION_ID, notification);
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Rebinds to whatever token the service now returns; a RemoteException is dropped
                // and the old controller stays.
                updateSessionToken();
            } catch (RemoteException ignored) {
            }
        }
    };

    private void addPlayPauseAction(NotificationCompat.Builder builder) {

        String label;
        int icon;
        PendingIntent intent;

        // Only STATE_PLAYING shows pause or stop; buffering, paused and any other state show play.
        // The label is label_pause even when a live stream gets the stop icon.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
            // Example: position 30000 ms sets when to 30 seconds ago, so the chronometer starts at
            // 0:30. A negative position falls through to the else branch.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }
        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
