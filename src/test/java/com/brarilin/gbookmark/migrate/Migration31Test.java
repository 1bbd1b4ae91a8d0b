/*
 * Builds the database of a pre-31 install by hand, runs Migration31 from version 30, and checks
 * the result. The old file must be deleted, every row must reach bookmark_table in the new
 * "bookmarks" database, label counts must be rebuilt in label_table, and the old tables must be
 * gone. createOldDatabase and millis are package-visible so VersionUpTest can reuse the same old
 * database and timestamp conversion.
 */
package com.brarilin.gbookmark.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class Migration31Test {

    /** The database of an install older than 31: text timestamps, comma-separated labels. */
    static void createOldDatabase(Context context) {
        // The file goes into the app's database directory under the name the migration reads;
        // mkdirs is needed because that directory may not exist yet in a fresh test environment.
        File file = context.getDatabasePath("googlebookmark.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table bookmark_entry (title text, id text, url text, label text,"
                + " annotation text, icon_key text, timestamp text)");
        db.execSQL("create table bookmark_label (name text)");
        db.execSQL("insert into bookmark_entry values ('News', 'b1', 'http://news.example.com/', 'news,daily', 'read', 'default', '2009-05-01 08:30:00')");
        db.execSQL("insert into bookmark_entry values ('Tech', 'b2', 'http://tech.example.com/', 'news', '', 'tech.example.com', '2010-02-03 10:00:05')");
        // The rows cover two labels, one label, and no label, plus both a 'default' icon key and a
        // host-name icon key.
        db.execSQL("insert into bookmark_entry values ('Misc', 'b3', 'http://misc.example.com/', '', '', 'default', '2008-12-31 23:59:59')");
        db.close();
    }

    static long millis(String text) {
        // Replacing the space with 'T' gives the ISO local date-time form that LocalDateTime.parse
        // accepts; the time is then read in the system zone. For example, "2009-05-01 08:30:00"
        // becomes 2009-05-01T08:30:00 local time, in epoch milliseconds. The migrated mtime must
        // use the same local-time reading to match.
        return LocalDateTime.parse(text.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void convertsEveryRowOfTheOldDatabase() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        createOldDatabase(context);

        // 30 is the last version the old install ran.
        new Migration31().migrate(context, 30);

        assertFalse(context.getDatabasePath("googlebookmark.db").exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("bookmarks").getPath(), null, 0);
        // Ordering by mtime lists the rows oldest first: Misc (2008), News (2009), Tech (2010).
        try (Cursor c = db.rawQuery("select name, element_id, label, note, favicon, mtime from bookmark_table order by mtime", null)) {
            assertEquals(3, c.getCount());
            // The 'default' icon key becomes an empty favicon while a host key is kept, and labels
            // stay as one comma-separated string.
            String[][] expected = {
                    {"Misc", "b3", "", "", "", "2008-12-31 23:59:59"},
                    {"News", "b1", "news,daily", "read", "", "2009-05-01 08:30:00"},
                    {"Tech", "b2", "news", "", "tech.example.com", "2010-02-03 10:00:05"}};
            for (String[] row : expected) {
                c.moveToNext();
                // The first five columns are compared as text; the sixth is compared as
                // milliseconds through millis.
                for (int i = 0; i < 5; i++) assertEquals(row[i], c.getString(i));
                assertEquals(millis(row[5]), c.getLong(5));
            }
        }
        // 'news' is used by b1 and b2, so its count is 2, and its mtime is the later of the two,
        // Tech's 2010 time.
        try (Cursor c = db.rawQuery("select name, ref_count, mtime from label_table where name = 'news'", null)) {
            c.moveToFirst();
            assertEquals(2, c.getLong(1));
            assertEquals(millis("2010-02-03 10:00:05"), c.getLong(2));
        }
        // A count of 0 in sqlite_master shows that neither old table was carried into the new
        // file.
        try (Cursor c = db.rawQuery("select count(*) from sqlite_master where name in ('bookmark_entry', 'bookmark_label')", null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
        db.close();
    }
}
