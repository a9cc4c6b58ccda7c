/*
 * Pager adapter over a Cursor. getCount follows the cursor's rows, and getItem moves the cursor to
 * a row before createFragment reads it. changeCursor swaps the cursor and makes the pager rebuild.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * A page per row of a Cursor, each made by createFragment with the cursor on its row. The cursor
 * belongs to its loader, which closes it.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {

    private Cursor cursor;

    public CursorPagerAdapter(final Context context, final FragmentManager fm) {
        super(fm);
    }

    /**
     * Must copy what it needs from the row at once, because the shared cursor moves on the next
     * getItem.
     */
    public abstract Fragment createFragment(Cursor cursor);

    @Override
    public Fragment getItem(final int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getCount() {
        // With no cursor there are zero pages, so the pager can be set up before the loader
        // delivers.
        return cursor == null ? 0 : cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    public void changeCursor(final Cursor cursor) {
        this.cursor = cursor;
        // Makes the pager recount and rebuild its pages; passing null empties it.
        notifyDataSetChanged();
    }
}
