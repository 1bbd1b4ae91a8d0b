package com.brarilin.gbookmark.platform;

import android.database.Cursor;

import java.util.AbstractList;

/**
 * CursorRowList is a list view of a cursor
 *
 * @param <T> type of initiated rows
 */
public abstract class CursorRowList<T> extends AbstractList<T> {

    /**
     * Shared by all get() calls: each call moves it, so createRow must read what it needs before
     * the next get. The list never closes it.
     */
    private final Cursor mCursor;

    public CursorRowList(final Cursor cursor) {
        mCursor = cursor;
        mCursor.moveToFirst();
    }

    /**
     * Creates instance of T from {@link Cursor}
     *
     * @param cursor cursor moved to the requested row
     * @return the row instance
     */
    protected abstract T createRow(final Cursor cursor);

    @Override
    public T get(int position) {
        mCursor.moveToPosition(position);
        return createRow(mCursor);
    }

    @Override
    public int size() {
        return mCursor.getCount();
    }

}
