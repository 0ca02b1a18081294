/*
 * Keeps a media session whose metadata and playback state follow a playlist handed in by a start
 * intent. onCreate must run first: it makes the notification channel, activates the session and
 * builds the notification manager that play and onDestroy use. play and every session callback go
 * through setState, which works out the allowed actions from the current index and publishes a new
 * state. The playing position is not tracked by a timer; getPosition extrapolates it from the last
 * published state's timestamp.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.clubedocupom.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The started service that owns the media session. The app starts it with a playlist (extra
 * "playlist", an ArrayList of MediaMetadataCompat, and extra "index"); it plays no audio, and the
 * session's state is what the notification shows.
 */
public class MusicService extends Service {

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;

    /**
     * Each start intent replaces the whole list, and play indexes into it directly, so the index
     * extra must lie within the list.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mIndex;
    /**
     * The last published state, null until the first play. onPlay, onPause and onStop read it
     * through getPosition, so they assume a playlist has been started.
     */
    private PlaybackStateCompat mState;

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel that the notification's builder names
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("media_channel", NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(R.string.channel_name)).build());

        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(mCallback);
        mSession.setActive(true);
        // A RemoteException from the manager's constructor is rethrown unchecked, so onCreate
        // fails instead of leaving the manager null.
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the playlist extra, leaves the current playlist and state
        // untouched.
        if (intent != null && intent.hasExtra("playlist")) {
            mPlaylist = intent.getParcelableArrayListExtra("playlist");
            play(intent.getIntExtra("index", 0));
        }
        // Once killed, the service is not recreated with a null intent, so the app must start it
        // again with a playlist.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the notification, which carries this session's token, before the session is
        // released.
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    /**
     * Starts the item at the index from its beginning.
     */
    private void play(int index) {
        mIndex = index;
        // The item's custom keys carry the section and playlist ids that the notification manager
        // is given.
        MediaMetadataCompat item = mPlaylist.get(index);
        mSession.setMetadata(item);
        // Position 0 restarts the item. mIndex is set first because setState derives the skip
        // actions from it.
        setState(PlaybackStateCompat.STATE_PLAYING, 0);
        mNotificationManager.startNotification(item.getString("__SECTION_ID__"), item.getString("__PLAYLIST_ID__"));
    }

    private void setState(int state, long position) {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_STOP;
        // With three items, index 0 offers only next, index 1 offers both and index 2 offers only
        // previous; a single item offers neither.
        if (mIndex > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mIndex < mPlaylist.size() - 1)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        mState = new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f).build();
        mSession.setPlaybackState(mState);
    }

    /**
     * The current item's elapsed play time.
     */
    private long getPosition() {
        long position = mState.getPosition();
        if (mState.getState() == PlaybackStateCompat.STATE_PLAYING)
            position += SystemClock.elapsedRealtime() - mState.getLastPositionUpdateTime();
        return position;
    }

    private final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // Resumes from the extrapolated position, so pause followed by play continues where it
            // left off.
            setState(PlaybackStateCompat.STATE_PLAYING, getPosition());
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The media id and extras are ignored; this only resumes the current item.
            onPlay();
        }

        @Override
        public void onPause() {
            setState(PlaybackStateCompat.STATE_PAUSED, getPosition());
        }

        @Override
        public void onSkipToNext() {
            // At either end of the list the skip does nothing and no new state is published.
            if (mIndex < mPlaylist.size() - 1)
                play(mIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            if (mIndex > 0)
                play(mIndex - 1);
        }

        @Override
        public void onStop() {
            // Publishes the stopped state before the notification is removed and the service ends,
            // while the session is still active.
            setState(PlaybackStateCompat.STATE_STOPPED, getPosition());
            mNotificationManager.stopNotification();
            stopSelf();
        }

        // Any action other than the reset is ignored. Unlike onStop, the reset keeps the
        // notification shown and the service running.
        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Live sections that keep no buffer: the next play starts the stream afresh.
            if ("ACTION_RESET".equals(action))
                setState(PlaybackStateCompat.STATE_STOPPED, 0);
        }
    };
}
