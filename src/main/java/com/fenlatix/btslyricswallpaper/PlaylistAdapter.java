/*
 * Rows read the Playlist object passed in or set later, which can be null and then shows no rows.
 * setPlaylist redraws every row. The click and long-press listeners are set once per holder and
 * read the row's position when the event fires, so a recycled row reports the track it shows now.
 * That position can be -1 while the row is being rebound, and the screen's listeners must allow
 * for it.
 */
package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title and description of each track, the current track
 * marked. A row click plays the track; a long press opens the row's context menu, which the screen
 * fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told the position of a tapped row. */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    /** Adds the menu items of the row at a position to its context menu. */
    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds its three views once per inflated row, so binding does no lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = row.findViewById(R.id.row_now_playing);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final ContextMenuPopulator contextMenuPopulator;
    /**
     * Must contain row_title, row_description and row_now_playing; a missing one stays null and
     * the first bind fails.
     */
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist swaps it, and null means zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
                           ContextMenuPopulator contextMenuPopulator, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuPopulator = contextMenuPopulator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new list may differ in length and current track, so every row is rebound rather than
        // some.
        notifyDataSetChanged();
    }

    /** The track at a position; null with no playlist or a bad position. */
    public AudioItem getItem(int position) {
        // A position of -1 or past the end gives null.
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured at creation, because one holder
                // serves many tracks over its life.
                trackSelectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The same late read as for clicks, so the menu fills for the row's present track.
                contextMenuPopulator.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding only runs when getItemCount is above zero, which needs a non-null playlist, so
        // this call has no null check.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText((item != null) ? item.title : null);
        holder.title.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.description.setText((item != null) ? item.description : null);
        // An empty or missing description is GONE, so the title takes the row's space.
        holder.description.setVisibility(
                (item != null && item.description != null && item.description.length() > 0) ? View.VISIBLE : View.GONE);
        // INVISIBLE, not GONE, keeps the marker's space so titles line up whether or not a row is
        // current.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }
}
