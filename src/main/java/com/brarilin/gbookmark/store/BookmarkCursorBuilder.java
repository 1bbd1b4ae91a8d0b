/*
 * Builds SQLite cursors for bookmark lists, label search and label-folder browsing. Each case is a
 * factory subclass that assembles a WHERE clause as a string and runs a raw query. Every LIKE
 * pattern goes through escapeQuery first, which prefixes _, % and < with the escape character <
 * and doubles single quotes before the text is spliced into the SQL. Folder results are wrapped in
 * FolderCursor, so their fourth column reads back as a provider content URI. NullCursor gives an
 * empty result with the same five column names for when label search is switched off.
 */
package com.brarilin.gbookmark.store;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class BookmarkCursorBuilder {

    /**
     * Rewrites a single column on read: getString at urlIndex returns uriPrefix plus the
     * Uri.encode'd raw value, and other columns pass through unchanged; for example, "a/b" becomes
     * the prefix followed by "a%2Fb".
     */
    public static class FolderCursor extends CursorWrapper {
        private final int urlIndex;
        private final String uriPrefix;

        public FolderCursor(Cursor cursor, int urlIndex, String uriPrefix) {
            super(cursor);
            this.urlIndex = urlIndex;
            this.uriPrefix = uriPrefix;
        }

        @Override
        public String getString(int columnIndex) {
            String value = super.getString(columnIndex);
            // Only getString is overridden, so any other getter on this column returns the raw
            // value without the prefix.
            if(columnIndex==urlIndex)
                value = uriPrefix + Uri.encode(value);
            return value;
        }
    }

    /**
     * An empty in-memory cursor with the same five column names as the folder queries, so callers
     * can read it with the same column indices.
     */
    public static class NullCursor extends MatrixCursor {
        public NullCursor() {
            super(new String[]{"_id", "name", "summary", "url", "favicon"});
        }
    }

    public static class LabelCursorFactoryForSearch extends BookmarkCursorFactory {
        /**
         * Starts as true; setEnable(false) makes createInstance return an empty NullCursor instead
         * of running a query.
         */
        private boolean enableSearch = true;

        @Override
        public StringBuilder buildWhereArgs(StringBuilder sb, String search, int category) {
            search = escapeQuery(search, true);
            // Matches label names that contain the escaped text anywhere and drops the empty label
            // name; for example, the search "a_b" becomes the pattern '%a<_b%'.
            sb.append("name like '%").append(search).append("%' escape '<'")
                    .append(" and name<>''");
            return sb;
        }

        @Override
        public Cursor createInstance(SQLiteDatabase db, String search, int category, String order) {
            if(this.enableSearch == false)
                return new NullCursor();

            // The selected columns are the id, the name, a count text such as "3 items", the name
            // again and the literal 'folder'. The order text is appended as it is, so it must be a
            // valid ORDER BY expression.
            Cursor cursor = db.rawQuery("select _id,name,"
                            + "ref_count || ' items',"
                            + "name,'folder' from label_table where("
                            + buildWhereArgs(new StringBuilder(), search, category).toString() + ") order by " + order
                    , null);
            // Column 3 is the repeated name, so each folder URI is built from the label name.
            return new FolderCursor(cursor, 3, "content://com.brarilin.gbookmark.provider.gbookmarkprovider/fs/");
        }

        public LabelCursorFactoryForSearch setEnable(boolean b) {
            this.enableSearch = b;
            return this;
        }
    }

    public static class LabelCursorFactory extends BookmarkCursorFactory {

        @Override
        public StringBuilder buildWhereArgs(StringBuilder sb, String label, int level) {
            String urlVal;
            String search = "";
            if (label == null) {
                // A null label uses "%", which matches every non-empty url at that depth.
                urlVal = "%";
            } else {
                search = label;
                urlVal = escapeQuery(search, true) + "%";
            }

            sb.append("depth=").append(level).append(" and ")
                    .append("url like '").append(urlVal).append("' escape '<'")
                    .append(" and url<>''");
            // With a prefix, urls that begin with the prefix written twice are excluded: for label
            // "a/", the exclude pattern is 'a/a/%'.
            if (search.length() > 0) {
                String exclude = escapeQuery(search + search, true);
                sb.append(" and url not like '").append(exclude).append("%' escape '<'");
            }
            return sb;
        }

        @Override
        public Cursor createInstance(SQLiteDatabase db, String label, int level, String order) {
            // Produces the same five-column shape as the label search, but reads label_folder and
            // puts url in column 3 for the URI wrapper.
            Cursor cursor = db.rawQuery("select _id,name,"
                            + "ref_count||' items',"
                            + "url,'folder' from label_folder where("
                            + buildWhereArgs(new StringBuilder(), label, level).toString() + ") order by " + order
                    , null);
            return new FolderCursor(cursor, 3, "content://com.brarilin.gbookmark.provider.gbookmarkprovider/fs/");
        }
    }

    /**
     * There is no createInstance override here, so the inherited bookmark_table query runs with
     * this class's OR clause whenever the label is non-null.
     */
    public static class BookmarkCursorFactoryForSearch extends BookmarkCursorFactory {
        /**
         * Each flag adds one column to the OR-joined search, and all four start as true.
         */
        private boolean fromTitle;
        private boolean fromUrl;
        private boolean fromLabel;
        private boolean fromNote;

        public BookmarkCursorFactoryForSearch(
        ) {
            this.fromTitle = true;
            this.fromUrl = true;
            this.fromLabel = true;
            this.fromNote = true;
        }

        @Override
        public StringBuilder buildWhereArgs(StringBuilder sb, String label, int level) {
            String search = escapeQuery(label, true);
            if (fromTitle)
                sb.append("name like '%").append(search).append("%'").append("escape '<' or ");
            if (fromUrl)
                sb.append("url like '%").append(search).append("%' escape '<' or ");
            if (fromLabel)
                sb.append("label like '%").append(search).append("%' escape '<' or ");
            if (fromNote)
                sb.append("note like '%").append(search).append("%' escape '<' or");
            sb.append(" _id = '' ");
            return sb;
        }

        /**
         * Returns the base type, but a later createInstance call still uses this subclass's
         * buildWhereArgs because the method is overridden.
         */
        public BookmarkCursorFactory setFlag(boolean fromTitle, boolean fromUrl, boolean fromLabel, boolean fromNote) {
            this.fromTitle = fromTitle;
            this.fromUrl = fromUrl;
            this.fromLabel = fromLabel;
            this.fromNote = fromNote;
            return this;
        }

    }

    public static class BookmarkCursorFactory {
        public BookmarkCursorFactory() {
        }

        /**
         * カンマ区切りのlabel列のいずれかに一致する条件文字列を組み立てる
         */
        public StringBuilder buildWhereArgs(StringBuilder sb, String label, int depth) {
            // The four patterns cover the label standing alone, first, last or in the middle of a
            // comma-separated list. "work" matches "work", "work,home", "home,work" and
            // "a,work,b", but not "network".
            String labelString = escapeQuery(label, true);
            sb.append("label like '").append(labelString).append("' escape '<' or ")
                    .append("label like '").append(labelString).append(",%' escape '<' or ")
                    .append("label like '%,").append(labelString).append("' escape '<' or ")
                    .append("label like '%,").append(labelString).append(",%' escape '<'");
            return sb;
        }

        /**
         * labelがnullのときはurlが空の行だけを返す
         */
        public Cursor createInstance(SQLiteDatabase db, String label, int depth, String order) {
            // Only the non-null branch applies the order text; the null branch returns rows in
            // whatever order SQLite gives.
            return label == null ?
                    db.rawQuery("select _id,name,label,url,'' from bookmark_table where( url='')", null) :
                    db.rawQuery("select _id,name,label,url,favicon from bookmark_table  where("
                            + buildWhereArgs(new StringBuilder(), label, depth).toString() + ") order by " + order
                            , null);
        }

        public String escapeQuery(String query, boolean quoteLike) {
            // LIKE metacharacters are escaped before quotes are doubled, and doubling quotes adds
            // no metacharacters. For example, "50%_o'k" becomes "50<%<_o''k". A null query throws
            // NullPointerException.
            query = query.replaceAll("([_%<])", "<$1"); //replace _,%,< with <_ , <%, <<
            if (quoteLike)
                query = query.replaceAll("'", "''");
            return query;
        }

    }
}
