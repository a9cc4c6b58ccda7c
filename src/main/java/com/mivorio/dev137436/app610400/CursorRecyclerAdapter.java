/*
 * RecyclerView adapter over a Cursor. The framework's position-based bind moves the cursor to the
 * row and hands it to the subclass's cursor-based bind. formatDate turns a row's pubdate column
 * into relative text through DateParser.
 */
package com.mivorio.dev137436.app610400;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import java.util.Date;

/**
 * A row per row of a Cursor, bound with the cursor moved to it. The cursor belongs to its loader,
 * which closes it.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Cursor cursor;

    /**
     * Reads the cursor's current row; the cursor is shared and moves on the next bind, so values
     * must be taken out here.
     */
    protected abstract void onBindViewHolder(VH holder, Cursor cursor);

    /** The row's pubdate relative to now, e.g. "3 min. ago"; "" when missing or unreadable. */
    protected static String formatDate(final Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks a
        // pubdate column.
        final String pubdate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        // A null value skips parsing, since parse calls trim on its text.
        final Date date = pubdate == null ? null : DateParser.parse(pubdate);
        return date == null ? "" : DateParser.formatRelative(date, new Date());
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        cursor.moveToPosition(position);
        onBindViewHolder(holder, cursor);
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(final Cursor cursor) {
        this.cursor = cursor;
        // Without this call the RecyclerView keeps its old row count and rows.
        notifyDataSetChanged();
    }
}
