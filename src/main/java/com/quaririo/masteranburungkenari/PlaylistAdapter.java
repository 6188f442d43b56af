/*
 * Feeds a RecyclerView from a Playlist, one AudioItem per position, inflating the row layout given
 * at construction. Each bind asks the playlist for the current index and the player state. For
 * other cacheable tracks it asks the cache map that AudioCacheService holds under CACHE_FILENAME,
 * so row icons come from shared state on every bind. Taps and long-press menus go to the two
 * listeners with the row's position at that moment.
 */
package com.quaririo.masteranburungkenari;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist track with its title and description. The current track's row is activated
 * and marks whether the player plays or pauses it; a cacheable track marks its download.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The shared cache that the screens select in AudioCacheService. */
    static final String CACHE_FILENAME = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; then the list shows no rows and getItem answers null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new playlist can change any row's text, current mark or
        // cache mark.
        notifyDataSetChanged();
    }

    /** Null for a bad position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a track without a description takes no room for it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);

        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // 0 means no icon. The checks run in order, so the current row's player state wins over
        // any cache state: a paused current track shows the pause icon even when cached, and
        // Preparing shows the play icon like Playing.
        int mark = 0;
        if (current && playlist.playerState == AudioService.PlayerState.Paused) {
            mark = android.R.drawable.ic_media_pause;
        } else if (current && (playlist.playerState == AudioService.PlayerState.Playing
                || playlist.playerState == AudioService.PlayerState.Preparing)) {
            mark = android.R.drawable.ic_media_play;
        } else if (item.isCacheable()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            if (cache != null && cache.isCached(item.uri)) {
                mark = android.R.drawable.stat_sys_download_done;
            } else if (cache != null && cache.contains(item.uri)) {
                CacheItem.CacheState state = cache.getStatus(item.uri);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    mark = android.R.drawable.stat_sys_download;
                }
            }
        }
        if (mark != 0) {
            holder.state.setImageResource(mark);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Clears the icon a recycled holder may still carry from its earlier row; INVISIBLE
            // keeps the icon's space so the texts do not shift.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the row's three views once per inflated row, so later binds only set their
     * contents.
     */
    class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, so a moved row reports its present position; it is
                    // RecyclerView.NO_POSITION (-1) when the row has none.
                    itemClickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
