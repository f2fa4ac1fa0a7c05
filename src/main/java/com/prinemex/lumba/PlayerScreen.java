/*
 * Plays the URI from the starting intent: onCreate has MediaLoader load it, and handleMediaResult
 * starts SoundboardService with the local file path. The Track info button shows dialog 2 at once
 * when the info is loaded. Otherwise it shows progress dialog 3, arms a ten-second timeout and
 * either reads the tags or posts the fallback. The subclass supplies the listener, callback and
 * runnables that move results between these steps; cancelTrackInfoTimeout, formatTrackInfo and
 * updateTrackInfoViews serve those hooks.
 */
package com.prinemex.lumba;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Player screen for an audio URI opened with ACTION_VIEW: loads the media, plays it through
 * SoundboardService and shows its track info (dialog 3 while looking it up, dialog 2 with it).
 * Each of the five screens hands in its own family's listener, callback and runnables and keeps
 * the fields they set.
 */
public abstract class PlayerScreen extends Activity implements View.OnClickListener {
    /**
     * Milliseconds: 10000 gives the tag lookup ten seconds.
     */
    static final long TRACK_INFO_TIMEOUT = 10000;

    /**
     * The delayed timeout and the fallback share this main-thread handler, so removeCallbacks on
     * it can withdraw the timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created once in onCreate, so the exact Runnable instance that was posted can later be
     * removed.
     */
    private Runnable trackInfoTimeout;
    private AudioItem item;
    private MediaResult mediaResult;
    private TextView trackInfoView;
    String trackInfoText = "";

    abstract MediaLoader.Listener newMediaListener(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    abstract Runnable newTrackInfoFallback(AudioItem item);

    abstract Runnable newTrackInfoTimeout();

    abstract boolean isTrackInfoLoaded();

    /** Builds trackInfoText, which dialog 2 and the track info view show, from the track fields. */
    abstract void formatTrackInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // With no URI the screen closes before any view or field is set up.
        if (uri == null) {
            finish();
            return;
        }
        setContentView(R.layout.audio_player);
        trackInfoView = findViewById(R.id.track_info_text);
        findViewById(R.id.track_info_button).setOnClickListener(this);
        // The title is the URI's last path segment and can be null.
        item = new AudioItem(uri.toString(), uri.getLastPathSegment());
        // The timeout must exist before the button can be clicked, because onClick posts it.
        trackInfoTimeout = newTrackInfoTimeout();
        MediaLoader.load(this, item, newMediaListener(item));
    }

    /** Keeps the loaded media and plays it through SoundboardService's URL action. */
    void handleMediaResult(AudioItem audioItem, MediaResult result) {
        // Stored so a later Track info click reads the tags from the local copy.
        mediaResult = result;
        Intent intent = new Intent(this, SoundboardService.class);
        intent.setAction("com.prinemex.lumba.soundboard.action.URL");
        // The service receives the local path, not the URI the screen was opened with.
        intent.putExtra("com.prinemex.lumba.extra.URL", result.path);
        intent.putExtra("com.prinemex.lumba.extra.TITLE", audioItem.title);
        startService(intent);
    }

    /** The Track info button. */
    @Override
    public void onClick(View view) {
        if (isTrackInfoLoaded()) {
            showDialog(2);
            return;
        }
        showDialog(3);
        // The timeout is armed before the request starts, so it also covers a lookup that never
        // answers.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);
        // mediaResult is still null while the load is running or after it failed; in that case the
        // fallback runs instead of a tag read.
        if (mediaResult != null) {
            MediaLoader.loadTrackInfo(mediaResult, newTrackInfoCallback(item));
        } else {
            // Posting instead of calling directly lets the fallback run after onClick returns.
            handler.post(newTrackInfoFallback(item));
        }
    }

    void cancelTrackInfoTimeout() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    void updateTrackInfoViews() {
        // The view stays blank until the info has loaded.
        trackInfoView.setText(isTrackInfoLoaded() ? trackInfoText : "");
    }

    /**
     * Empty and null parts are skipped, so join("A", "", null, "B") returns "A\nB".
     */
    static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(part);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each id only once, so the message set here is filled again in
        // onPrepareDialog.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // An indeterminate spinner, because the lookup reports no progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This refreshes dialog 2's message every time it is shown, because the created dialog is
        // reused after trackInfoText changes.
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }
}
