/*
 * Shows the stations of the radio feed in a ListView and drives a PlaybackService, which is both
 * started and bound. The station field holds the station on screen. It comes from the notification
 * extras, from a list tap, or, once the service connects with none chosen, from the station the
 * service is already playing or has paused. The status text is refreshed from the service's state
 * when it connects, after pause and play, and on each update or close broadcast; error broadcasts
 * and failed starts show the error text instead. listen hands the station to the service and runs
 * the blocking playback.listen on a pool thread.
 */
package com.talredex.Mirivex.Radio.Activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talredex.Mirivex.Common.Activity.BaseFrameActivity;
import com.talredex.Mirivex.FeedDownloader.DownloadOrRetreiveTask;
import com.talredex.Mirivex.FeedDownloader.OnGsonRetreivedListener;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.Radio.Model.RadioDetails;
import com.talredex.Mirivex.Radio.Service.PlaybackService;
import com.talredex.Mirivex.Utils.Utils;

import java.io.IOException;

/**
 * The radio screen (module 21): the stations of the radio feed, the one chosen played by
 * PlaybackService, with play, pause and stop. The service is started as well as bound, so a
 * station plays on after the screen closes; its notification reopens this screen with the station
 * in the extras RADIO_TITLE, RADIO_URL and RADIO_IMAGE.
 */
public class RadioPlayer extends BaseFrameActivity implements OnGsonRetreivedListener {

    /**
     * Null until onServiceConnected and again after a disconnect. Each control checks it, so taps
     * before binding do nothing.
     */
    private PlaybackService service;
    private RadioDetails station;
    /**
     * Null until the feed arrives. List positions index straight into it because the adapter's
     * titles are built from this same array.
     */
    private RadioDetails[] stations;
    private ImageView image;
    private TextView titleText;
    private TextView statusText;
    private ListView stationList;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.ServiceBinder) binder).getService();
            // The service's station is adopted only when the screen has none, so a station passed
            // in the notification extras is not overwritten.
            if (station == null && (service.isPlaying() || service.isPaused()))
                show(service.getRadioDetails());
            showState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update and close broadcasts both just re-read the service state; only an error
            // replaces it with the error text.
            if (PlaybackService.SERVICE_ERROR.equals(intent.getAction()))
                statusText.setText(R.string.radio_error);
            else
                showState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentPane(R.layout.radio_player_main);
        String title = getIntent().getStringExtra("Title");
        setActivityTitle(title != null ? title : getString(R.string.radio));
        image = (ImageView) findViewById(R.id.radio_image);
        titleText = (TextView) findViewById(R.id.radio_title);
        statusText = (TextView) findViewById(R.id.radio_status);
        stationList = (ListView) findViewById(R.id.radio_stations);
        // A station from the notification extras is only shown here; playback stays as the service
        // already has it.
        if (getIntent().hasExtra("RADIO_URL"))
            show(new RadioDetails(getIntent().getStringExtra("RADIO_TITLE"), getIntent().getStringExtra("RADIO_URL"),
                    getIntent().getStringExtra("RADIO_IMAGE")));

        findViewById(R.id.radio_play).setOnClickListener(v -> play());
        findViewById(R.id.radio_pause).setOnClickListener(v -> {
            if (service != null) {
                service.pause();
                showState();
            }
        });
        findViewById(R.id.radio_stop).setOnClickListener(v -> {
            if (service != null)
                service.stop();
        });
        stationList.setOnItemClickListener((parent, view, position, id) -> {
            show(stations[position]);
            listen();
        });

        Intent playback = new Intent(this, PlaybackService.class);
        // Starting the service before binding keeps it alive after unbindService in onDestroy, so
        // the station plays on.
        startService(playback);
        bindService(playback, connection, BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter(PlaybackService.SERVICE_UPDATE);
        filter.addAction(PlaybackService.SERVICE_CLOSE);
        filter.addAction(PlaybackService.SERVICE_ERROR);
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Stays visible until onGsonReceived hides it.
        progressBar.setVisibility(View.VISIBLE);
        new DownloadOrRetreiveTask(this, "radio_stations", null, "radio_stations", Utils.buildFeedUrl(this, R.string.radioFeed),
                null, RadioDetails[].class, true, this).execute();
    }

    @Override
    protected void onDestroy() {
        // Undoes the register and bind made in onCreate. The service, started separately, keeps
        // running.
        unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onGsonReceived(Object model, int status) {
        progressBar.setVisibility(View.GONE);
        stations = (RadioDetails[]) model;
        if (status != 200 || stations == null || stations.length == 0) {
            // Dialog 0 means the download worked but had no stations, and dialog 1 means it
            // failed; for example, status 500 gives 1, and status 200 with [] gives 0.
            showDialog(status == 200 ? 0 : 1);
            return;
        }
        String[] titles = new String[stations.length];
        for (int i = 0; i < stations.length; i++)
            titles[i] = stations[i].getTitle();
        stationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void show(RadioDetails details) {
        station = details;
        titleText.setText(details.getTitle());
        Drawable drawable = Utils.getCustomDrawable(this, details.getImageName());
        // Falls back to the app icon when the image name does not resolve to a drawable.
        image.setImageDrawable(drawable != null ? drawable : ContextCompat.getDrawable(this, R.drawable.icon));
    }

    /** Resumes the paused station, or starts the chosen one when it isn't already playing. */
    private void play() {
        if (service == null || station == null)
            return;
        // Stations are compared by URL, so the screen's station counts as current when its URL
        // equals the one the service holds.
        boolean current = service.getRadioDetails() != null && station.getUrl().equals(service.getRadioDetails().getUrl());
        // Current and paused resumes; current and playing does nothing; a different station, or
        // the current one stopped, starts afresh through listen.
        if (current && service.isPaused()) {
            service.play();
            showState();
        } else if (!current || !service.isPlaying()) {
            listen();
        }
    }

    /** Hands the station to the service; the playlist download and the player setup run off the main thread. */
    private void listen() {
        if (service == null)
            return;
        // Copies the service and URL into locals, so the worker thread uses the values from the
        // moment of the tap even if the fields change later.
        final PlaybackService playback = service;
        final String url = station.getUrl();
        // The service gets the station before the stream starts, so getRadioDetails already
        // reports it while connecting.
        playback.setRadioDetails(station);
        statusText.setText(R.string.radio_connecting);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                playback.listen(url);
            } catch (IOException | RuntimeException e) {
                // Failures happen on the worker thread, so the status view is updated only through
                // the UI thread.
                runOnUiThread(() -> statusText.setText(R.string.radio_error));
            }
        });
    }

    private void showState() {
        // Playing takes precedence over paused; with neither, the status shows stopped.
        if (service != null)
            statusText.setText(service.isPlaying() ? R.string.radio_playing
                    : service.isPaused() ? R.string.radio_paused : R.string.radio_stopped);
    }
}
