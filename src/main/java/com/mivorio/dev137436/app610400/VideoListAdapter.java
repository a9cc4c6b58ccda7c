package com.mivorio.dev137436.app610400;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * A channel's videos as rows: thumbnail, title and date.
 */
public class VideoListAdapter extends CursorRecyclerAdapter<VideoListAdapter.ViewHolder> {

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView title;
        final TextView date;

        ViewHolder(final View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_list_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(final ViewHolder holder, final Cursor cursor) {
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.date.setText(formatDate(cursor));
        Glide.with(holder.thumbnail.getContext()).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into(holder.thumbnail);
    }
}
