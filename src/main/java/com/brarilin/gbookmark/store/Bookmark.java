/*
 * Holds one bookmark's text fields and creates them through a nested builder, which starts either
 * from defaults or from a copy of an existing bookmark so that single fields can be changed. After
 * building, id, title, label and note are fixed. The url, timestamp and faviconId fields stay
 * public and can be reassigned. Each setter returns the builder, so calls can be chained before
 * build.
 */
package com.brarilin.gbookmark.store;

public class Bookmark {
    public final String id;
    public final String title;
    public final String label;
    public final String note;
    /**
     * These three fields are not final, so code holding a built bookmark can overwrite them
     * directly without going back through a builder.
     */
    public String url;
    public String timestamp;
    public String faviconId;

    private Bookmark(Builder builder) {
        id = builder.id;
        title = builder.title;
        label = builder.label;
        note = builder.note;
        url = builder.url;
        timestamp = builder.timestamp;
        faviconId = builder.faviconId;
    }

    public static class Builder {
        String id;
        String title;
        String label;
        String note;
        String url;
        String timestamp;
        String faviconId;

        /**
         * Text fields default to "", but id and faviconId default to null, so a bookmark built
         * without setId has a null id.
         */
        public Builder() {
            this.id = null;
            this.title = "";
            this.label = "";
            this.note = "";
            this.url = "";
            this.timestamp = "";
            this.faviconId = null;
        }

        /**
         * Copies every field, so a caller can change one field and build a new instance while the
         * source bookmark keeps its own values.
         */
        public Builder(Bookmark bookmark) {
            this.id = bookmark.id;
            this.title = bookmark.title;
            this.label = bookmark.label;
            this.note = bookmark.note;
            this.url = bookmark.url;
            this.timestamp = bookmark.timestamp;
            this.faviconId = bookmark.faviconId;
        }

        public Bookmark build() {
            // The constructor reads the builder's fields once, so later setter calls on the same
            // builder do not change bookmarks that were already built.
            return new Bookmark(this);
        }

        public Builder setFaviconId(String faviconId) {
            this.faviconId = faviconId;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        public Builder setTimestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
