package com.solmetix.laguminang.terbaru;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and its state: the
 * player's state on the current track, else what the audio cache holds of it. A tap calls
 * onItemClick; a long press opens the row's context menu through the OnContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        /** Fills the context menu of the row at position; its items take position as their id. */
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The cache file the screens share. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayout;
    private final String[] playbackStates;
    private final String[] cacheStates;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
        this.playbackStates = context.getResources().getStringArray(R.array.playback_states);
        this.cacheStates = context.getResources().getStringArray(R.array.cache_states);
    }

    /** Shows another playlist (or none). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String state = "";
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            state = playbackStates[playlist.playbackState.ordinal()];
        } else if (cache != null && cache.hasItem(item.uri)) {
            state = cache.isCached(item.uri) ? cacheStates[CacheItem.CacheState.DOWNLOADED.ordinal()]
                    : cacheStates[cache.getStatus(item.uri).ordinal()];
        }
        holder.state.setText(state);
        holder.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
