/*
 * Streams one radio URL at a time through a single MediaPlayer that is reused for every stream,
 * and shows an ongoing notification while a stream plays. listen() first resolves m3u or pls
 * playlists by downloading and parsing them, then resets the player and prepares it
 * asynchronously. onPrepared() marks the player prepared and calls play(), which requests audio
 * focus, starts playback, posts the notification and sends a sticky update broadcast. pause() and
 * stop() can be triggered by clients, by phone-call and audio-focus listeners, or by lifecycle
 * callbacks, and they share state guarded by the service's monitor. On completion, the next
 * remaining playlist entry is fed back into listen(); otherwise the service stops itself once no
 * client is bound and nothing plays.
 */
package com.talredex.Mirivex.Radio.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.talredex.Mirivex.ActivityPicker;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Radio.Model.RadioDetails;
import com.talredex.Mirivex.Radio.Parser.M3uParser;
import com.talredex.Mirivex.Radio.Parser.PlaylistParser;
import com.talredex.Mirivex.Radio.Parser.PlsParser;
import com.talredex.Mirivex.Radio.Utils.StreamProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import timber.log.Timber;

/**
 * MediaPlayer handler service
 */
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
    /**
     * play() sends this as a sticky broadcast, cleanup() sends SERVICE_CLOSE, and onError() sends
     * SERVICE_ERROR.
     */
    public static final String SERVICE_UPDATE = "com.mirivex.TestRadio.PlaybackService.UPDATE";
    public static final String SERVICE_CLOSE = "com.mirivex.TestRadio.PlaybackService.CLOSE";
    public static final String SERVICE_ERROR = "com.mirivex.TestRadio.PlaybackService.ERROR";

    public static final String LOST_AUDIO_FOCUS = "com.mirivex.TestRadio.PlaybackService.ERROR";

    private static final String SERVICE_PREFIX = "com.mirivex.TestRadio.PlaybackService.";
    private static final String TAG = "PlaybackService";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "radio";

    /**
     * Created in onCreate() and released and set to null in onDestroy(); between those points,
     * reset() reuses it for each new URL.
     */
    private MediaPlayer mediaPlayer;
    private NotificationManager notificationManager;
    private boolean isWowzaStream = false;
    /**
     * Holds the last sticky update sent by play(), so the next play() or cleanup() can withdraw it
     * first.
     */
    private Intent broadcastIntent;
    /**
     * Filled by downloadPlaylist(); listen() takes the first entry, and onCompletion() takes one
     * further entry each time a stream ends.
     */
    private List<String> playlistUrls;
    /**
     * Set only in onPrepared and cleared in stop() and when listen() resets the player; play(),
     * pause() and isPlaying() skip the player while it is false.
     */
    private boolean isPrepared;//MediaPlayer is prepared to play
    /**
     * Set by pause() and cleared by play(); isPaused() reports it only while the player is
     * prepared.
     */
    private boolean isPaused;
    /**
     * Counts live bindings; onUnbind() and onCompletion() stop the service only when it is zero
     * and nothing plays.
     */
    private int bindCount;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    /**
     * Marks a pause caused by a call, so that returning to idle resumes only that pause and not
     * one made by the user.
     */
    protected boolean isPausedInCall;

    private RadioDetails details;
    private StreamProxy proxy;


    @Override
    public void onCreate() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From API 26 a notification shows only on a channel that exists.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.radio)).build());
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing or off-hook pauses only a stream that is actually playing; idle then resumes it
        // through play().
        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (isPlaying()) {
                            pause();
                            isPausedInCall = true;
                        }

                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (isPausedInCall) {
                            isPausedInCall = false;
                            play();

                        }
                        break;
                }
            }
        };
        // Stays registered for the service's lifetime; onDestroy() removes it with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    @Override
    public void onDestroy() {
        Timber.d("Service Destoryed");
        super.onDestroy();
        // stop() must run before release(), because it still calls the player and cleanup()
        // removes the notification and sticky broadcast.
        stop();
        synchronized (this) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bindCount++;
        Timber.d("Bound to service " + bindCount);
        // Each bind gets a new binder, but every binder returns this same service instance.
        return new ServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        Timber.d("Unbinding service, " + bindCount);
        // A playing stream keeps the service alive after the last client leaves. Returning false
        // means a later bind arrives through onBind() again, which keeps bindCount in step.
        if (!isPlaying() && bindCount == 0)
            stopSelf();
        return false;
    }



    /**
     * Sets external URL for streaming
     *
     * @param url
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public void listen(String url) throws IllegalArgumentException, IllegalStateException, IOException {
        // Stopping also cancels the notification and broadcasts SERVICE_CLOSE through cleanup().
        if (isPlaying())
            stop();

        if (isPlaylist(url)) {
            downloadPlaylist(url);
            // An empty playlist returns without touching the player, so any previous stream stays
            // stopped.
            if (playlistUrls.size() <= 0)
                return;

            String entry = playlistUrls.remove(0);
            if (entry != null && entry.length() > 0 && entry.contains(".m3u")) {
                String baseUrl = url.substring(0, url.lastIndexOf("/"));
                isWowzaStream = entry.contains("wowzasessionid");
                downloadPlaylist(baseUrl + "/" + entry);
                if (playlistUrls.size() <= 0)
                    return;
                else
                    url = playlistUrls.remove(0);
            } else
                url = entry;
        }
        Timber.d("URL to stream :" + url);
        synchronized (this) {
            // a paused or completed stream is not stopped above: it is no longer prepared either
            isPrepared = false;
            // reset() returns the player to idle from any state, which setDataSource() requires.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(url);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepareAsync() returns at once; onPrepared() or onError() follows later, and play()
            // does nothing before then.
            mediaPlayer.prepareAsync();
            Timber.d("Waiting to prepare");
        }
    }

    /**
     * Losing focus, whether lasting or transient, pauses playback. Every other change is only
     * logged, so regaining focus does not resume.
     */
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    android.util.Log.i(TAG, "AUDIOFOCUS_GAIN");
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    android.util.Log.e(TAG, "AUDIOFOCUS_LOSS");
                    pause();
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    android.util.Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;

                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    android.util.Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    android.util.Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                    break;
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    android.util.Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Start or resume playing
     */
    public synchronized void play() {
        if (!isPrepared) {
            android.util.Log.e(TAG, "@Play not prepared");
            return;
        }
        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Focus is requested on every start, including resumes after a pause, and later changes
        // arrive at mOnAudioFocusChangeListener.
        audioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        mediaPlayer.start();
        isPaused = false;

        // Tapping the notification opens the class returned by ActivityPicker, with the station's
        // title, URL and image as extras. details must already be set by setRadioDetails().
        Intent intent=new Intent(PlaybackService.this, ActivityPicker.getModuleClass(getApplicationContext(), 21, null));
        intent.putExtra("RADIO_TITLE", details.getTitle());
        intent.putExtra("RADIO_URL", details.getUrl());
        intent.putExtra("RADIO_IMAGE", details.getImageName());
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extras always hold the
        // current station. From API 31 the mutability flag is required.
        PendingIntent pIntent=PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The cast requires R.drawable.icon to be a bitmap drawable.
        Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon)).getBitmap();

        Notification notification=new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pIntent)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.icon)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentTitle(getResources().getString(R.string.app_name) +"Radio")
                .setContentText("Playing " +details.getTitle())
                .build();

        // Assigning rather than OR-ing replaces every flag the builder set, so the notification
        // stays ongoing and the user cannot clear it.
        notification.flags= Notification.FLAG_NO_CLEAR|Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(NOTIFICATION_ID, notification);

        // The old sticky update is removed before the new one is sent, so at most one sticky
        // update lingers.
        if (broadcastIntent != null)
            getApplicationContext().removeStickyBroadcast(broadcastIntent);
        broadcastIntent = new Intent(SERVICE_UPDATE);
        getApplicationContext().sendStickyBroadcast(broadcastIntent);


    }

    /**
     * Pause currently playing media
     */
    public synchronized void pause() {
        // Even without a prepared player, the paused flag is set and the notification is removed.
        if (isPrepared){
            mediaPlayer.pause();

        }
        isPaused = true;
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public synchronized void stop() {
        Timber.d("Stop Called");

        // Clearing isPrepared makes play(), pause() and isPlaying() skip the player until the next
        // onPrepared(); cleanup() runs either way.
        if (isPrepared) {
            mediaPlayer.stop();
            isPrepared = false;
        }

        cleanup();
    }

    public synchronized boolean isPlaying() {
        return isPrepared && mediaPlayer.isPlaying();
    }

    public synchronized boolean isPaused() {
        // After stop(), this returns false even though the isPaused flag itself is not cleared.
        return isPrepared && isPaused;
    }

    public synchronized boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Shared by stop() and onCompletion(); it leaves the player and the playlist queue untouched.
     */
    private void cleanup() {
        notificationManager.cancel(NOTIFICATION_ID);
        if (broadcastIntent != null)
            getApplicationContext().removeStickyBroadcast(broadcastIntent);
        getApplicationContext().sendBroadcast(new Intent(SERVICE_CLOSE));
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        Timber.d("Prepared");
        synchronized (this) {
            // A prepare callback that arrives after onDestroy() finds the player null and leaves
            // isPrepared false, so the play() call below only logs.
            if (mediaPlayer != null) {
                isPrepared = true;
            }
        }
        play();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Timber.d("onError " + what + " " + extra);

        synchronized (this) {
            if (!isPrepared)
                Timber.d("MediaPlayer throwing error");
        }
        getApplicationContext().sendBroadcast(new Intent(SERVICE_ERROR));
        // Returning false makes MediaPlayer call onCompletion() afterwards, so an error also
        // advances to the next playlist entry or stops the service.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        Timber.d("Completed");
        synchronized (this) {
            if (!isPrepared) {
                Timber.d("MediaPlayer refused to play");
            }
        }

        cleanup();
        // Each queued entry goes through listen() again, so an entry that is itself a playlist
        // gets resolved as well.
        if (playlistUrls != null && playlistUrls.size() > 0) {
            String url = playlistUrls.remove(0);
            try {
                listen(url);
            } catch (IllegalArgumentException e) {
                Timber.d("", e);
            } catch (IllegalStateException e) {
                Timber.d("", e);
            } catch (IOException e) {
                Timber.d("", e);
            }
        } else if (bindCount == 0 && !isPlaying())
            stopSelf();

    }

    private boolean isPlaylist(String url) {
        return (url.contains("m3u") || url.contains("pls"));
    }

    private void downloadPlaylist(String playlistUrl) throws IOException {
        Timber.d("downloading " + playlistUrl);
        InputStream stream = null;
        URL url = new URL(playlistUrl);
        URLConnection connection = url.openConnection();
        connection.connect();
        stream = connection.getInputStream();
        if (stream == null)
            Timber.d("Unable to create InputStream for url: + url");

        // Every download overwrites the same cache file, which is then handed to the parser.
        File downloadingMediaFile = new File(getCacheDir(), "playlist_data");
        FileOutputStream out = new FileOutputStream(downloadingMediaFile);
        byte buf[] = new byte[16384];
        do {
            int numread = stream.read(buf);
            // read() returns -1 at the end of the stream, which ends the copy.
            if (numread <= 0)
                break;
            out.write(buf, 0, numread);
        } while (true);
        stream.close();
        out.close();

        PlaylistParser parser = null;
        // The parser is chosen by the same substrings as isPlaylist(), with m3u checked first. If
        // neither matches, playlistUrls keeps its previous contents.
        if (playlistUrl.contains("m3u"))
            parser = new M3uParser(downloadingMediaFile);
        else if (playlistUrl.contains("pls"))
            parser = new PlsParser(downloadingMediaFile);
        else
            return;

        playlistUrls = parser.getUrls();
    }

    public class ServiceBinder extends Binder {
        /**
         * Bound clients call the service's methods directly on this instance.
         */
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    public RadioDetails getRadioDetails() {
        return details;
    }

    /**
     * Must be called before a stream finishes preparing, because play() reads the title, URL and
     * image name from it.
     */
    public void setRadioDetails(RadioDetails details) {
        this.details = details;
    }


}
