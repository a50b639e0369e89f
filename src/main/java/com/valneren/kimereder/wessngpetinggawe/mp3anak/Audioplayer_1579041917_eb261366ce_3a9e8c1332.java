/*
 * Shows the current playlist as a grid of titles and, when one is tapped, shows that item's track
 * information in a dialog. onCreate registers for the playlist manager's PLAYLIST_LOADED broadcast
 * and then starts loading PLAYLIST_FILENAME; each broadcast refills items from getCurrentPlaylist.
 * A tap shows progress dialog 3, posts a time-out on the main-thread handler and starts a
 * TrackInfoLoader. The static helpers at the end let other classes of this package compose the
 * text of dialog 2 from the info fields, cancel the time-out and rebuild that dialog.
 */
package com.valneren.kimereder.wessngpetinggawe.mp3anak;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's items in a grid; choosing one shows its track info.
 */
public class Audioplayer_1579041917_eb261366ce_3a9e8c1332 extends Activity {

    /** The app's playlist file, in its files folder. */
    static final String PLAYLIST_FILENAME = "playlist";
    private static final long TRACK_INFO_TIMEOUT_MILLISECS = 5000;

    /**
     * These fields are package-private so other classes of this package can set them;
     * composeInfoText reads the fields from title to path.
     */
    String infoError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNotes;
    String infoPath;
    /**
     * showTrackInfo clears this at the start of each request.
     */
    boolean infoReady;
    /** The text of dialog 2, composed from the info fields. */
    private String infoText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest time-out is kept here, and cancelInfoTimeout removes only that one.
     */
    private Runnable infoTimeout;
    /**
     * The adapter reads this list. The receiver changes it on the main thread and then tells the
     * adapter to redraw.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Playlist playlist = Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.getCurrentPlaylist();
            // The list is cleared first, so a null playlist empties the grid instead of keeping
            // the old items.
            items.clear();
            if (playlist != null) {
                items.addAll(playlist.items);
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
                final TextView cell = new TextView(parent.getContext());
                cell.setPadding(24, 24, 24, 24);
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                final AudioItem item = items.get(position);
                ((TextView) holder.itemView).setText(item.title);
                // The listener is set again on each bind, because a recycled cell must open the
                // item it now shows, not the one it showed before.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        showTrackInfo(item);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        grid.setAdapter(adapter);
        setContentView(grid);

        // The receiver is registered before the load starts, so a PLAYLIST_LOADED sent soon
        // afterwards is not missed.
        final IntentFilter filter = new IntentFilter(
                Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1579041917_eb261366ce_3a9e8c1332_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // This drops the pending time-out and any posted presenter, so none of them runs after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Dialog 3 while the item's info loads; the time-out reports failure unless the info comes
     * first.
     */
    private void showTrackInfo(final AudioItem item) {
        infoReady = false;
        showDialog(3);
        infoTimeout = new TrackInfoTimeout(this);
        // The time-out runs on the main thread 5000 ms later unless cancelInfoTimeout removes it
        // first.
        handler.postDelayed(infoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
        new TrackInfoLoader(new TrackInfoCallback(this, item)).execute(item.path);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The Activity builds each dialog id once and reuses it, so dialog 2 keeps the text it was
        // built with until removeInfoDialog drops it.
        if (id == 3) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Hands the loaded info on: its details to the details step, or the title and path alone where
     * the file has none.
     */
    static void onTrackInfoLoaded(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 activity, final AudioItem item,
            final TrackInfo info) {
        // Details go straight to the presenter on the calling thread; when there are none, the
        // title-and-path presenter is posted to the main-thread handler.
        if (info.details != null) {
            new TrackDetailsPresenter(activity, item).onDetails(info.details);
        } else {
            activity.handler.post(new TrackTitleAndPathPresenter(activity, item));
        }
    }

    /**
     * Composes the text of dialog 2: a labelled line for each info field that is set.
     */
    static void composeInfoText(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 activity) {
        // Labels are read by index, so the array must hold at least six entries in the order
        // title, artist, album, genre, notes, path.
        final String[] labels = activity.getResources().getStringArray(R.array.track_info_labels);
        final String[] values = {activity.infoTitle, activity.infoArtist, activity.infoAlbum,
                activity.infoGenre, activity.infoNotes, activity.infoPath};
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != null && values[i].length() > 0) {
                // A newline goes only between lines. For example, title "Intro", artist null and
                // path "/a.mp3" give labels[0] + ": Intro\n" + labels[5] + ": /a.mp3".
                text.append(text.length() > 0 ? "\n" : "").append(labels[i]).append(": ").append(values[i]);
            }
        }
        activity.infoText = text.toString();
    }

    /**
     * Cancels the pending time-out of the track info.
     */
    static void cancelInfoTimeout(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 activity) {
        activity.handler.removeCallbacks(activity.infoTimeout);
    }

    /**
     * Drops the old dialog 2, so that showDialog(2) builds it with the new text.
     */
    static void removeInfoDialog(final Audioplayer_1579041917_eb261366ce_3a9e8c1332 activity) {
        activity.removeDialog(2);
    }
}
