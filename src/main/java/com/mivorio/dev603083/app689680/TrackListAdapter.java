/*
 * Binds each position of a Playlist to a row holding a title and a status line. The adapter keeps
 * the playlist and an optional cache callback, which setPlaylist and setCacheStatus swap before
 * redrawing every row; onBindViewHolder rebuilds the status text from them on each bind. Each
 * row's holder forwards taps and long-press menus, by adapter position, to the two listeners given
 * at construction.
 */
package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows a playlist's tracks, one row each: the title, and a line with the date, the player's
 * state on the current track and, where a cache is attached, the track's cache state and saved position.
 * A tap calls {@link OnTrackSelectedListener}, a long press builds the row's context menu through
 * {@link OnTrackMenuListener}.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        /** Fill the menu of the row at position (item ids are positions). */
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Used only to turn a cache state into its label text.
     */
    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    /**
     * May be null, in which case the list is empty and getItem returns null.
     */
    private Playlist playlist;
    /**
     * When null, rows show neither cache state nor saved position.
     */
    private CacheStatusCallback cacheStatus;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist) {
        // Delegates with no cache attached.
        this(context, selectedListener, menuListener, playlist, null);
    }

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist, CacheStatusCallback cacheStatus) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStatus = cacheStatus;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list may differ, so every row is rebound.
        notifyDataSetChanged();
    }

    /** Attaches the cache whose states the rows show; null detaches it. */
    public void setCacheStatus(CacheStatusCallback cacheStatus) {
        this.cacheStatus = cacheStatus;
        notifyDataSetChanged();
    }

    /** The track at position, null when out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_list_item, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // The current track is shown bold and is the only row that can show the player state.
        boolean current = playlist.isCurrentIndex(position);
        // Falls back to the uri when the title is null or empty.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        StringBuilder status = new StringBuilder();
        // A date DateParser cannot read is left out; a readable one is formatted in the default
        // locale.
        Date date = DateParser.parse(item.date);
        if (date != null)
            status.append(DateFormat.getDateInstance().format(date));
        // Stopped is not shown; any other state appears as its enum constant name.
        if (current && playlist.playerState != AudioService.PlayerState.Stopped)
            status.append(status.length() > 0 ? " · " : "").append(playlist.playerState.name());
        // Cache details are shown only for downloadable items while a cache is attached.
        if (cacheStatus != null && item.isDownloadable()) {
            String label = cacheStatus.getStatus(item.uri).getLabel(context);
            // An empty label adds nothing, so no stray " · " separator appears.
            if (label.length() > 0)
                status.append(status.length() > 0 ? " · " : "").append(label);
            // The saved position is formatted as milliseconds, e.g. 125000 shows as "2:05"; zero
            // or less is skipped.
            int progress = cacheStatus.getProgress(item.uri);
            if (progress > 0)
                status.append(status.length() > 0 ? " · " : "").append(TimeFormatter.format(progress));
        }
        holder.status.setText(status);
        // An empty status line is hidden with GONE so it takes no space in the row.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            status = (TextView) view.findViewById(R.id.track_row_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while the row is being removed or a layout is
            // pending; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                selectedListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as for taps, so the menu listener never gets NO_POSITION.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                menuListener.onCreateTrackMenu(menu, position);
        }
    }
}
