/*
 * Captures and restores a ListView's scroll position as the adapter position of the first visible
 * row plus that row's top offset in pixels. It carries the value through a Parcel so it survives
 * saved instance state. firstVisibleItem reads the position, apply writes it back with
 * setSelectionFromTop, and the parcel code writes and reads the two ints in the same order.
 */
package com.brarilin.gbookmark.platform;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListView;

/**
 * Values of the scroll position of ListView
 */
public class ListViewSelectionFromTop implements Parcelable {


    /**
     * First visible top position
     */
    public final int position;

    /**
     * Vertical offset to the first position
     */
    public final int y;

    public ListViewSelectionFromTop(final int position, final int y) {
        this.position = position;
        this.y = y;
    }

    public static ListViewSelectionFromTop firstVisibleItem(final ListView listView) {
        // With no child views there is no row to measure, so the start of the list, (0, 0), is
        // used.
        if (listView.getChildCount() <= 0)
            return new ListViewSelectionFromTop(0, 0);

        final int position = listView.getFirstVisiblePosition();
        // Child 0 is the first visible row. Its top is negative when the row is partly scrolled
        // off: -30 means 30 px are hidden above the list edge, and setSelectionFromTop restores
        // that.
        final int y = listView.getChildAt(0).getTop();

        return new ListViewSelectionFromTop(position, y);
    }

    public void apply(final ListView listView) {
        listView.setSelectionFromTop(position, y);
    }

    public static ListViewSelectionFromTop fromParcelable(final Parcelable parcelable) {
        // Throws ClassCastException for any other Parcelable; null passes through as null.
        return (ListViewSelectionFromTop)parcelable;
    }

    // ==== Parcelable ====================================================================
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(y);
    }

    /**
     * Reads position, then y, in the same order writeToParcel wrote them.
     */
    public static ListViewSelectionFromTop fromParcel(final Parcel parcel) {
        final int position = parcel.readInt();
        final int y = parcel.readInt();

        return new ListViewSelectionFromTop(position, y);
    }

    /**
     * Android finds the creator through this public static field named CREATOR when unparcelling.
     */
    public static final LocalCreator CREATOR = new LocalCreator();

    public static class LocalCreator implements Parcelable.Creator<ListViewSelectionFromTop> {

        @Override
        public ListViewSelectionFromTop createFromParcel(Parcel source) {
            return ListViewSelectionFromTop.fromParcel(source);
        }

        @Override
        public ListViewSelectionFromTop[] newArray(int size) {
            return new ListViewSelectionFromTop[size];
        }
    }


}
