/*
 * Builds the list of folder names for a URI's header stack. The URI is matched once in the
 * constructor, and createListViewStack switches on that code.
 */
package com.brarilin.gbookmark.activity.navigator.model;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.net.Uri;

import com.brarilin.gbookmark.ErrorReporter;
import com.brarilin.gbookmark.store.FolderDao;
import com.brarilin.gbookmark.store.GBookmarkProvider;
import com.brarilin.gbookmark.store.LabelSplitter;

import java.util.ArrayList;
import java.util.List;

public class UriHeaderController {

    private final LabelSplitter spliter;

    private final int code;

    private final Uri uri;

    public UriHeaderController(Uri uri, LabelSplitter spliter) {
        this.code   = GBookmarkProvider.uriMatcher.match(uri);
        this.uri    = uri;
        this.spliter = spliter;
    }
    
    /**
     * 
     * @param database
     * @return null if uri or database is null or the uri has no stack to build,
     *         otherwise the built list view stack.
     */
    public List<String> createListViewStack(SQLiteDatabase database) {

        // Stays null for a null uri or database, and for the index route.
        List<String> list = null;
        
        if (uri != null && database != null) {
            
            list = new ArrayList<String>(); 
        
            switch (code) {
            case GBookmarkProvider.FS_INDEX:
            {
                list = null;
                break;
            }
            case GBookmarkProvider.FS_SPECIFIC:
            {
                // Segment 1 is the label path, e.g. a path of "/fs/a" gives segments [fs, a] and
                // so "a".
                String labelPath = uri.getPathSegments().get(1);
                List<LabelSplitter.TokenRecord> tokenList = spliter.split(labelPath);
                
                try {
                    
                    // addAll runs only after getFolderStack returns. If it throws
                    // SQLiteDoneException, the exception is reported and an empty list is
                    // returned.
                    list.addAll(FolderDao.getFolderStack(database, tokenList));

                } catch (SQLiteDoneException e) {
                    ErrorReporter.handleException(this, false, e);
                }
                break;
            }
            default:
            {
                // Any other route gives a one-item stack holding the whole URI string.
                list.add(uri.toString());
                break;
            }
            }
        }
        
        return list;
    }
}
