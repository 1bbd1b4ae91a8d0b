/*
 * Reads and writes label_table. allLabelNamesByOrder lists the non-empty names in sorted order,
 * allLabels loads every row into Label objects using the name, mtime and ref_count columns, and
 * insertLabels adds rows from a map in one transaction.
 */
package com.brarilin.gbookmark.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brarilin.gbookmark.store.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LabelDao {
  public static List<String> allLabelNamesByOrder(DatabaseHelper dbHelper) {

    final List<String> list = new ArrayList<String>();
    Cursor cursor = dbHelper
      .getReadableDatabase().rawQuery(
        "select name from label_table where name<>'' order by name", null);
    try {
      // An empty result leaves the list empty rather than null.
      if (cursor.getCount() > 0) {
        if (cursor.moveToFirst()) {
          do {
            String t = cursor.getString(0);

            if (t != null && t.length() > 0) {
              list.add(t);
            }
          } while (cursor.moveToNext());
        }
      }

    } finally {
      cursor.close();
    }

    return list;
  }

  /**
   * Returns null, not an empty set, when the table has no rows, so callers must check for null.
   */
  static HashSet<Label> allLabels(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("select * from label_table", null);

    try {
      if (cursor.getCount() > 0) {

        final int name_index = cursor.getColumnIndex("name");
        final int mtime_index = cursor.getColumnIndex("mtime");
        final int count_index = cursor.getColumnIndex("ref_count");

        // Label does not override equals or hashCode, so the set keeps one entry per row even when
        // titles repeat.
        final HashSet<Label> list = new HashSet<Label>();

        if (cursor.moveToFirst()) {
          do {
            final Label item = new Label.Builder()
                .setTitle(cursor.getString(name_index))
                .setModifiedTime(cursor.getLong(mtime_index))
                .setCount((int) cursor.getLong(count_index)).build();

            list.add(item);
          } while (cursor.moveToNext());
        }

        return list;
      }
    } finally {
      cursor.close();
    }

    return null;
  }
  
  /**
   * Only map values are inserted. _id (index 1) is left unbound, so SQLite assigns it, column 3 is
   * always "" and flag is 0.
   * All rows commit together or not at all.
   */
  static void insertLabels(final SQLiteDatabase database, final HashMap<String, Label> map) {
    
    // The statement is compiled before the transaction begins and closed after it ends. The outer
    // finally closes it even if beginTransaction throws. Map keys are ignored, and rows follow
    // HashMap iteration order.
    final SQLiteStatement stmt = database.compileStatement("insert into "
        + "label_table values(?,?,?,?,?,?)");

    try {
      database.beginTransaction();
      try {
        for (final Label label : map.values()) {
          stmt.bindString(2, label.title);
          stmt.bindString(3, "");
          stmt.bindLong(4, label.modifiedTime);
          stmt.bindLong(5, 0);
          stmt.bindLong(6, label.count);
          stmt.execute();
        }
        database.setTransactionSuccessful();
      } finally {
        database.endTransaction();
      }
    } finally {
      stmt.close();
    }
  
  }
}
