/*
 * Writes a bookmark's id, title, url, label and note as strings under fixed "bookmark." keys, and
 * rebuilds a bookmark from the same keys; ForBundle keeps them in an Android Bundle. timestamp and
 * faviconId are not saved, so a restored bookmark has an empty timestamp and a null faviconId.
 */
package com.brarilin.gbookmark.store;

import android.os.Bundle;

public abstract class BookmarkSerializer<T> {
    final T mSave;

    BookmarkSerializer(T save) {
        mSave = save;
    }

    abstract protected void save(String key, String value);

    abstract protected String restore(String key);

    public void save(Bookmark bookmark) {
        save("bookmark.id", bookmark.id);
        save("bookmark.title", bookmark.title);
        save("bookmark.url", bookmark.url);
        save("bookmark.label", bookmark.label);
        save("bookmark.note", bookmark.note);
    }

    /**
     * Any exception thrown by a key lookup makes this return null rather than a partly filled
     * bookmark.
     */
    public Bookmark restore() {
        try {
            Bookmark.Builder builder = new Bookmark.Builder().setId(restore("bookmark.id"));
            builder
                    .setTitle(restore("bookmark.title"))
                    .setUrl(restore("bookmark.url"))
                    .setLabel(restore("bookmark.label"))
                    .setNote(restore("bookmark.note"));
            return builder.build();
        } catch (Exception e) {
            return null;
        }
    }

    public static class ForBundle extends BookmarkSerializer<Bundle> {
        public ForBundle(Bundle save) {
            super(save);
        }

        @Override
        public String restore(String key) {
            // Bundle.getString returns null for an absent key, so restoring from an empty bundle
            // gives a bookmark whose saved fields are null, not the builder's "" defaults.
            return mSave.getString(key);
        }

        @Override
        public void save(String key, String value) {
            mSave.putString(key, value);
        }
    }
}
