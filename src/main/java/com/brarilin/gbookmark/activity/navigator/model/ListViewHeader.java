/*
 * Observable model for the navigator list header: a background-progress flag, the current path,
 * and label and bookmark counts.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import java.util.Observable;

public class ListViewHeader extends
        Observable {

    /**
     * Lets getInstance fetch the shared header from any host object that implements this
     * interface.
     */
    public static interface Factory {
        
        ListViewHeader getListViewHeader();
    }

    /**
     * The host must implement Factory, or the cast throws ClassCastException.
     */
    public static ListViewHeader getInstance(Object host) {
        return ((Factory) host).getListViewHeader();
    }

    private boolean mBackgroundProgress = false;

    private String currentPath = "";

    private int labelNum = 0;

    private int bookmarkNum = 0;

    public boolean getBackgroundProgress() {
        return mBackgroundProgress;
    }

    public int getBookmarkNum() {
        return bookmarkNum;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public int getLabelNum() {
        return labelNum;
    }

    /**
     * setChanged only marks the change. Observers hear of it only when notifyObservers is called.
     */
    public void setBackgroundProgress(boolean state) {
        mBackgroundProgress = state;
        setChanged();
    }

    /**
     * All three values are replaced together, so the path and the counts always come from one
     * update.
     */
    public void setHeaderInfo(String currentPath, int labelNum, int bookmarkNum) {
        this.currentPath = currentPath;
        this.labelNum = labelNum;
        this.bookmarkNum = bookmarkNum;
        setChanged();
    }
}
