/*
 * Holds the bookmark being edited and reports form outcomes to observers as Event values. open
 * fetches a stored bookmark by URL through loadItem, or builds a new one whose title falls back to
 * the URL; Impl does the lookup in the app database. cancelForm and submit each mark the
 * observable changed and send one event, which observers cast back with toEvent.
 */
package com.brarilin.gbookmark.activity.edit;

import android.content.Context;

import com.brarilin.gbookmark.App;
import com.brarilin.gbookmark.store.Bookmark;
import com.brarilin.gbookmark.store.BookmarkDao;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Observable;

public abstract class BookmarkEditorModel extends Observable {

    public static class Impl extends BookmarkEditorModel {
        final Context mContext;
        public Impl(Context context) {
            mContext = context;
        }

        @Override
        protected Bookmark loadItem(String url) {
            // A null URL skips the lookup, so open builds a new bookmark.
            if (url == null) return null;
            return App.getInstance(mContext).getDB().transaction(
                    helper -> BookmarkDao.editorModel_findBookmarkByURL(helper, url));
        }
    }

    public enum Event {
        submit_pass,
        error_invalid_form,
        cancel
    }

    private Bookmark mTarget;

    public void cancelForm() {
        setChanged();
        notifyObservers(Event.cancel);
    }

    public Bookmark getItem() {
        return mTarget;
    }

    protected abstract Bookmark loadItem(String url);

    public void open(String defTitle, final String url) {
        final String title = (defTitle == null || defTitle.length() == 0) ? url : defTitle;
        Bookmark b = loadItem(url);
        if (b != null) {
            // The whole label must have no whitespace before its last char, which is not a comma.
            // "news" becomes "news, ", ready for the next entry; "news," and "a, b" stay as they
            // are.
            if (b.label.matches("\\S*[^\\s,]\\s*\\z")) {
                b = new Bookmark.Builder(b).setLabel(b.label + ", ").build();
            }
        } else {
            b = new Bookmark.Builder().setTitle(title).setUrl(url).build();
        }
        setTarget(b);
    }

    public void setTarget(final Bookmark target) {
        mTarget = target;
    }

    public void submit() {
        // An empty URL, or one that does not parse as a URI, is sent back to the form.
        Event event = mTarget.url.isEmpty() ? Event.error_invalid_form : Event.submit_pass;
        try {
            new URI(mTarget.url);
        } catch (URISyntaxException e) {
            event = Event.error_invalid_form;
        }
        setChanged();
        notifyObservers(event);
    }

    /**
     * Throws ClassCastException for an argument that is not an Event.
     */
    public Event toEvent(Object o) {
        return (Event) o;
    }
}
