/*
 * Turns a content URI into the cursor the navigator list shows, and records counts for that list
 * in the config. The Args constructor matches the URI once to get a code. _loadQuery switches on
 * that code. A plain bookmark list gives one cursor. A folder or suggest view merges three
 * cursors: special rows, labels, then bookmarks. loadQuery copies the search flag and the counts
 * into BookmarkViewConfig, so those fields follow the last query.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.store.BookmarkCursorBuilder;
import com.brarilin.gbookmark.store.GBookmarkProvider;

public class BookmarkViewUtils {

    /**
     * Carries the counts and the search flag out of _loadQuery so that loadQuery can copy them
     * into the config.
     */
    static class QueryResult {
        
        Cursor mainCursor = null;
        
        int labelNum;
        
        int bookmarkNum;
        
        boolean search = false;
    }

    private static QueryResult _loadQuery(Args args) {
        QueryResult result = new QueryResult();
        Cursor[] cursors = new Cursor[3];
        
        switch (args.code) {
        case GBookmarkProvider.BOOKMARK_ALL:
        {
            result.mainCursor = args.db.rawQuery("select _id,name,label,url,favicon from bookmark_table order by "
                    + args.config.orderBy, null);
            
            // A flat bookmark list has no folder rows, so all of its rows count as bookmarks.
            result.labelNum = 0;
            result.bookmarkNum = result.mainCursor.getCount();
            
            break;
        }
        case GBookmarkProvider.BOOKMARK_UNLABEL:
        {
            result.mainCursor = new BookmarkCursorBuilder.BookmarkCursorFactory().createInstance(args.db, "", 0, args.config.orderBy);
            
            result.labelNum = 0;
            result.bookmarkNum = result.mainCursor.getCount();
            
            break;
        }
        case GBookmarkProvider.SUGGEST:
        {
            SearchOption searchOption = args.config.searchOption;
            
            // Strips the route prefix, so a path of "/suggest/abc" passes "abc" to both search
            // factories.
            String path = args.uri.getPath().replaceFirst("^/suggest/", "");
            
            BookmarkCursorBuilder.BookmarkCursorFactory lcf =
            new BookmarkCursorBuilder.LabelCursorFactoryForSearch().setEnable(searchOption.searchLabel);
            
            BookmarkCursorBuilder.BookmarkCursorFactory bcf =
            new BookmarkCursorBuilder.BookmarkCursorFactoryForSearch().setFlag(
                    searchOption.fromTitle,
                    searchOption.fromUrl,
                    searchOption.fromLabel,
                    searchOption.fromNote);

            // SpecialCursor adds rows only at depth 0, so at deeper levels this cursor is empty
            // and the label count covers only real labels.
            cursors[0] = new SpecialCursor(args.depth, "All Bookmarks", args.config.unlabledName, args.app.getAppState());
            cursors[1] = lcf.createInstance(args.db, path, args.depth + 1, args.config.orderBy);
            cursors[2] = bcf.createInstance(args.db, path, args.depth + 1, args.config.orderBy);
            
            result.search = true;
            // Special rows are counted as labels, e.g. depth 0 with both names set gives 2 plus
            // the label rows.
            result.labelNum = cursors[0].getCount() + cursors[1].getCount();
            result.bookmarkNum = cursors[2].getCount();
            // Keeps the order special, labels, bookmarks, so the first labelNum rows are folders
            // and the remaining bookmarkNum rows are bookmarks.
            result.mainCursor = new MergeCursor(cursors);
            
            break;
        }
        default:
            BookmarkCursorBuilder.LabelCursorFactory lcf = new BookmarkCursorBuilder.LabelCursorFactory();
            BookmarkCursorBuilder.BookmarkCursorFactory bcf = new BookmarkCursorBuilder.BookmarkCursorFactory();

            // A null path is passed to the factories for FS_INDEX and for any unrecognized code.
            String path = null;
            
            if (args.code == GBookmarkProvider.FS_SPECIFIC) {
                // A path of "/fs/work" becomes "work".
                path = args.uri.getPath().replaceFirst("^/fs/", "");
            } else if (args.code != GBookmarkProvider.FS_INDEX) {
                // An unrecognized URI is only logged and then listed like the index.
                ErrorReporter.debug_log(BookmarkViewUtils.class,
                        "unrecognized url: " + args.uri.toString());
            }
            cursors[0] = new SpecialCursor(args.depth, "All Bookmarks", args.config.unlabledName, args.app.getAppState());
            cursors[1] = lcf.createInstance(args.db, path, args.depth + 1, args.config.orderBy);
            cursors[2] = bcf.createInstance(args.db, path, args.depth + 1, args.config.orderBy);
            
            result.labelNum = cursors[0].getCount() + cursors[1].getCount();
            result.bookmarkNum = cursors[2].getCount();
            result.mainCursor = new MergeCursor(cursors);
            
            break;
        }
        
        return result;
    }

    /**
     * Must run for the config's searchEnable and count fields to describe the returned cursor.
     */
    public static Cursor loadQuery(Args args) {
        QueryResult result = _loadQuery(args);
        args.config.searchEnable = result.search;
        args.config.currentLabelNum = result.labelNum;
        args.config.currentBookmarkNum = result.bookmarkNum;
        return result.mainCursor;
    }

    public static class Args {
        
        final App app;
        
        final SQLiteDatabase db;
    
        final Uri uri;
    
        final int code;
        
        final int depth;
    
        final BookmarkViewConfig config;
    
        public Args(App app, SQLiteDatabase db, Uri uri, int depth,
                BookmarkViewConfig config) {
            this.app    = app;
            this.db     = db;
            this.uri    = uri;
            // The match is done once here, and _loadQuery switches on it.
            this.code   = GBookmarkProvider.uriMatcher.match(uri);
            this.depth  = depth;
            this.config = config;
        }
    }
}
