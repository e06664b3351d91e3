/*
 * Turns a Playlist into RecyclerView rows: getItemCount and onBindViewHolder read the playlist
 * held in the field at each call, so swapping playlists goes through setPlaylist, which redraws
 * every row. A null playlist counts as empty. Each view holder registers itself on its row for
 * taps and context menus and forwards them with the row's adapter position at the time of the
 * event.
 */
package com.mivorio.dev546104.app957956;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one track per row, in the screen's own row layout (a TextView
 * {@code track_row_title} and a TextView {@code track_row_description}). The current track's row
 * is drawn bold on a highlight colour. A tap on a row and a long press (context menu) are passed
 * to the screen with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    private final int currentRowColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        // Read once here, so every row bound later uses this colour.
        this.currentRowColor = context.getResources().getColor(R.color.playlist_current_row);
    }

    /** The AudioItem at the position, or null when there is none. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist keeps RecyclerView from binding any row, which is why
        // onBindViewHolder reads the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        // GONE rather than INVISIBLE, so a row with a null or empty description collapses to the
        // title alone.
        holder.descriptionView.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // Both states are set on every bind because holders are recycled: a row once bound as the
        // current track would otherwise stay bold and highlighted when reused for another track.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.track_row_title);
            descriptionView = (TextView) row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The position is read at tap time, so it follows rows that moved since binding;
                // RecyclerView gives NO_POSITION (-1) when the row has no adapter position.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // Same position rule as onClick; the listener adds its items to this menu for that
                // row.
                contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
