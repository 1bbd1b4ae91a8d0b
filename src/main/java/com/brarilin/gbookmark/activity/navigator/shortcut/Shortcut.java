/*
 * Describes a home-screen shortcut to a URI with a label and an optional favicon file name, and
 * turns it into a platform shortcut. build picks a ShortcutBuilder for the running Android version
 * and gives it the view intent from createAction. It then sets either a favicon composited onto
 * the shortcut background or, failing that, the launcher drawable. install pins or broadcasts the
 * result directly, while setResult hands it back to the calling activity as its result intent.
 */
package com.brarilin.gbookmark.activity.navigator.shortcut;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.brarilin.gbookmark.R;
import com.brarilin.gbookmark.activity.BookmarkBrowserActivity;
import com.brarilin.gbookmark.store.ExternalStorage;
import com.brarilin.gbookmark.store.GBookmarkProvider;

import java.io.File;
import java.util.Locale;

public class Shortcut
{
    public final String uri;
    public final String subject;
    public final String favicon;
    private final ComponentName componentName;

    public Shortcut(String uri, String subject, String favicon)
    {
        this.uri = uri;
        this.subject = subject;
        this.favicon = favicon;
        this.componentName = null;
    }

    public Shortcut(String uri, String subject, String favicon, ComponentName componentName)
    {
        this.uri = uri;
        this.subject = subject;
        this.favicon = favicon;
        this.componentName = componentName;
    }

    public static Shortcut create(String uri, String subject, String favicon)
    {
        return new Shortcut(uri, subject, favicon);
    }

    /**
     * Content-provider URIs open inside this app's BookmarkBrowserActivity. Any other URI gets an
     * ACTION_VIEW intent aimed at componentName. That component is null when the three-argument
     * constructor was used, which leaves the intent implicit so the system resolves the target.
     */
    private static Intent createAction(Context context, String uri, ComponentName componentName)
    {
        if (uri.startsWith(GBookmarkProvider.CONTENT_URI.toString()))
            return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(context, BookmarkBrowserActivity.class);
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setComponent(componentName);
    }

    /**
     * Returns null both for a missing favicon name and for a file that cannot be decoded, so build
     * falls back to the default icon in either case.
     */
    private static Bitmap createShortcutIcon(Context context, String favicon)
    {
        if (favicon == null)
        {
            return null;
        }
        Bitmap original = readFaviconFile(context, favicon);
        if (original == null)
            return null;
        return new ShortcutIconBuilder(context.getResources(), original).build();
    }

    private static Bitmap readFaviconFile(Context context, String faviconUUID)
    {
        // Favicons are read from the favicon folder the downloads and IconCache use, with the
        // favicon string as the file name.
        File dir = new ExternalStorage(context).faviconDir;
        return BitmapFactory.decodeFile(new File(dir, faviconUUID).getAbsolutePath());
    }

    ShortcutBuilder build(Context context)
    {
        String id = String.format(Locale.US, "%d-%s", System.currentTimeMillis(), uri);
        ShortcutBuilder builder = ShortcutBuilder.Factory.create(context, id, this.createAction(context), this.subject);
        Bitmap icon = createShortcutIcon(context, this.favicon);
        // A null icon here means no favicon or an unreadable one, so the app's launcher drawable
        // is used instead.
        if (icon == null)
        {
            return builder.setIcon(R.drawable.ic_launcher_gbookmark);
        }
        else
        {
            return builder.setIcon(icon);
        }
    }

    public Intent createAction(Context context)
    {
        return createAction(context, this.uri, this.componentName);
    }

    public void install(Context context)
    {
        build(context).install();
    }
    public void setResult(Activity activity)
    {
        // build runs again on each call, so a new id and a freshly composited icon are made for
        // this result.
        activity.setResult(Activity.RESULT_OK, build(activity).createShortcutResultIntent());
    }
}
