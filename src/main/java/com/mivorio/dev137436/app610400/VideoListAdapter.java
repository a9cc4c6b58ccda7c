/*
 * Binds cursor rows, through CursorRecyclerAdapter, to list_item rows whose views it reaches via a
 * ListItemViews extractor. Each bind sets the title and date text and starts a Glide thumbnail
 * load. The holder keeps that load's request, so the next bind of the same holder can clear it.
 */
package com.mivorio.dev137436.app610400;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.mivorio.dev137436.app610400.databinding.ListItemBinding;

/**
 * A channel's videos as rows (list_item.xml): thumbnail, title and date. A tap reaches the click
 * listener.
 */
public class VideoListAdapter extends CursorRecyclerAdapter<ItemViewHolder> {

    private final ItemViewExtractor views = new ListItemViews();
    private final ItemClickListener clickListener;

    public VideoListAdapter(final ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final ItemViewHolder holder = new ItemViewHolder(ListItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent));
        // The feed gives no duration and the row has no menu.
        views.getDurationView(holder.binding).setVisibility(View.GONE);
        views.getMenuView(holder.binding).setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener gets the tapped view and its holder, not a position.
                clickListener.onItemClick(v, holder);
            }
        });
        return holder;
    }

    @Override
    protected void onBindViewHolder(final ItemViewHolder holder, final Cursor cursor) {
        ((TextView) views.getTitleView(holder.binding)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) views.getSubtitleView(holder.binding)).setText(formatDate(cursor));
        final ImageView thumbnail = (ImageView) views.getThumbnailView(holder.binding);
        // A reused row stops loading the thumbnail of the video it showed before.
        final Request previous = holder.getRequest();
        if (previous != null) {
            previous.clear();
        }
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks "thumb" or
        // "title". The new request is stored so that the next bind of this holder can clear it.
        holder.setRequest(Glide.with(thumbnail.getContext()).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(thumbnail).getRequest());
    }
}
