/*
 * Binds the rows of a feed cursor to views with a title, date, summary and share button, and hands
 * taps back to the two listeners. CursorRecyclerAdapter supplies the cursor. Before calling a
 * listener, each ViewHolder moves that shared cursor to its own adapter position, so the listener
 * reads the tapped row's columns. setToolbarColor rebinds every row so that the titles take on the
 * colour.
 */
package com.mivorio.dev137436.app610400;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A feed's items as rows: title (in the toolbar's colour), date and summary, and a share button.
 * The listeners get the cursor moved to the row.
 */
public class ArticleListAdapter extends CursorRecyclerAdapter<ArticleListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private int toolbarColor;

    public ArticleListAdapter(final ItemClickListener clickListener, final ItemShareListener shareListener) {
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    /**
     * One holder listens to both the whole row and its share button, and tells them apart by the
     * view that was clicked.
     */
    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView title;
        final TextView date;
        final TextView summary;
        final View share;

        ViewHolder(final View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            date = (TextView) view.findViewById(R.id.date);
            summary = (TextView) view.findViewById(R.id.summary);
            share = view.findViewById(R.id.share_button);
            view.setOnClickListener(this);
            share.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            // getAdapterPosition gives NO_POSITION while a row is being removed or the data is
            // changing; such taps are dropped, as are positions the cursor cannot reach.
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && getCursor().moveToPosition(position)) {
                if (v == share) {
                    shareListener.onItemShare(getCursor(), position);
                } else {
                    clickListener.onItemClick(getCursor(), position);
                }
            }
        }
    }

    public void setToolbarColor(final int color) {
        toolbarColor = color;
        // notifyDataSetChanged rebinds every row, which is how titles already shown get the new
        // colour.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false));
    }

    @Override
    protected void onBindViewHolder(final ViewHolder holder, final Cursor cursor) {
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // Zero means no colour was set, and the layout's own text colour stays.
        if (toolbarColor != 0) {
            holder.title.setTextColor(toolbarColor);
        }
        holder.date.setText(formatDate(cursor));
        String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        // An empty or missing summary falls back to the description column.
        if (summary == null || summary.equals("")) {
            summary = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        // Summaries often hold HTML; the row shows its text.
        holder.summary.setText(summary == null ? "" : Html.fromHtml(summary).toString().trim());
    }
}
