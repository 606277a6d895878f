/*
 * Binds a Playlist's tracks to recycled rows, and sends taps and long presses back to the
 * listeners given at construction. Each bind picks the row's state text in order: the playlist's
 * playback state when the row is the current index and not Stopped, else the status in the shared
 * audio cache map, else nothing. The constructor reads the label arrays once, and they are indexed
 * by enum ordinal. setPlaylist swaps the data and redraws every row. The static menu helper needs
 * no adapter instance.
 */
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
    /**
     * Indexed by PlaybackState ordinal, so the array must list labels in that enum's order and
     * have at least as many entries.
     */
    private final String[] playbackStates;
    /**
     * Indexed by CacheState ordinal, with the same order and length rule as playbackStates.
     */
    private final String[] cacheStates;
    /**
     * May be null, and getItemCount then reports 0, so no row is bound while it is null.
     */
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
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    /**
     * Adds to a row's context menu the entries the screens handle in groups 11 to 19, where their
     * conditions hold: downloads for a remote file not yet cached, cancel while it downloads,
     * delete once cached, play, and pause, stop and replay for the track being played.
     */
    static void addCacheAndPlayerEntries(ContextMenu menu, int position, Playlist playlist, AudioCacheService cache,
                                         AudioService player) {
        AudioItem item = playlist.getItem(position);
        // When the cache service or the item is missing, an empty CacheItem stands in so that the
        // state and keep checks below always have an object to read.
        CacheItem cacheItem = cache != null && item != null ? cache.getItem(item.uri) : CacheItem.empty();
        // QUEUED counts as downloading, so the cancel entry appears and the download entries
        // disappear as soon as a request is queued.
        boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
        if (item != null && item.isCacheable() && !item.trackType.isLive() && !cacheItem.keep && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_play_from_here);
        // All three conditions must hold: while row 2 plays, a long press on row 3 gets no pause,
        // stop or replay entries, and neither does a press on row 2 once the player is stopped.
        if (player != null && playlist.isSameAs(player.getPlaylist()) && playlist.isCurrentIndex(position) && !player.isStopped()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        }
        if (cacheItem.keep) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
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
        // Assumes playlist is non-null; this holds because a null playlist yields a count of 0.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String state = "";
        // Looked up by file name on every bind, so a row shows the cache as it is when bound; a
        // null map skips the cache branch.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // Playback state wins over cache state for the current row; a stopped current row falls
        // through to the cache status.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            state = playbackStates[playlist.playbackState.ordinal()];
        } else if (cache != null && cache.hasItem(item.uri)) {
            // A fully cached track shows the DOWNLOADED label whatever getStatus reports.
            state = cache.isCached(item.uri) ? cacheStates[CacheItem.CacheState.DOWNLOADED.ordinal()]
                    : cacheStates[cache.getStatus(item.uri).ordinal()];
        }
        holder.state.setText(state);
        // An empty state is hidden with GONE so it takes no room in the row.
        holder.state.setVisibility(state.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Non-static so it can reach the adapter's listeners.
     */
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
            // getAdapterPosition returns NO_POSITION (-1) while the row is being removed or a
            // layout is pending; the value is passed on unchecked.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
