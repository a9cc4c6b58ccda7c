/*
 * Binds each episode of a Playlist to a list_item row and passes taps and context menus to the two
 * listeners by adapter position. The subtitle comes from getStatusText, which puts the playlist's
 * playback state on the current track before the cache's download status. setPlaylist and setCache
 * swap either source and rebind every row.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivorio.dev137436.app610400.databinding.ListItemBinding;

/**
 * The rows of Podcast22065 (list_item.xml): each episode's title and, below it, what plays (the
 * playlist's state on its current track) or else the episode's download status. A tap opens the
 * episode; a long press or the row's menu button opens its context menu.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int itemIndex);
    }

    public interface OnContextMenuCreateListener {
        void onCreateItemContextMenu(ContextMenu menu, int itemIndex);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    /**
     * When this is null, getItemCount reports no rows.
     */
    Playlist playlist;
    private AudioCacheStore cache;

    public PodcastListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuCreateListener contextMenuListener,
            Playlist playlist, AudioCacheStore cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null while the cache service is not bound: the rows then show no download status.
     */
    public void setCache(AudioCacheStore cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(ListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent));
        final View row = holder.itemView;
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the row is bound, so it
                // stays right after items move. It is RecyclerView.NO_POSITION (-1) while the row
                // is being removed, and the listener gets that value unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        ((ListItemBinding) holder.binding).menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button goes through the row's own context-menu listener above, so both
                // routes build the menu for the same position.
                row.showContextMenu();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // Only called for positions below getItemCount, which is nonzero only while playlist is
        // set.
        final AudioItem item = playlist.get(position);
        final ListItemBinding binding = (ListItemBinding) holder.binding;
        binding.title.setText(item.title);
        binding.subtitle.setText(getStatusText(item, position));
    }

    private String getStatusText(AudioItem item, int position) {
        final AudioService.PlaybackState state = playlist.state;
        // Only the current track shows playback. Once its state is Stopped, it falls back to its
        // download status like any other row.
        if (playlist.isCurrentIndex(position) && state != AudioService.PlaybackState.Stopped) {
            if (state == AudioService.PlaybackState.Preparing) {
                return context.getString(R.string.buffering);
            }
            // Any state other than Playing, for example Paused, reads as PAUSED. The current track
            // while Preparing shows the buffering text from the line above instead.
            return (state == AudioService.PlaybackState.Playing ? CacheItem.CacheEntryStatus.PLAYING : CacheItem.CacheEntryStatus.PAUSED).getDisplayText(context);
        }
        if (cache == null) {
            return "";
        }
        // Queued, running, cancelled or failed downloads show their own status; every other status
        // is reduced to downloaded or not.
        final CacheItem.CacheEntryStatus status = cache.getStatus(item.file);
        switch (status) {
            case QUEUED:
            case DOWNLOADING:
            case CANCELLED:
            case ERROR:
                return status.getDisplayText(context);
            default:
                // Playback marks of the cache are left to the playlist's state above.
                return (cache.isCached(item.file) ? CacheItem.CacheEntryStatus.DOWNLOADED : CacheItem.CacheEntryStatus.NONE).getDisplayText(context);
        }
    }
}
