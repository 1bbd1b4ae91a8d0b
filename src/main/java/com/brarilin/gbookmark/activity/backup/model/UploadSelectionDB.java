/*
 * Keeps parsed bookmark records in a private SQLite database so labels can be chosen before
 * upload. insert writes label, bookmark and labelmap rows. queryLabelSelections lists labels with
 * their keep flags and bookmark counts, and updateLabelSelection writes the flags back.
 * queryUploadSelections returns bookmarks whose label list holds only kept labels. Public methods
 * synchronize on the instance, so they do not interleave.
 */
package com.brarilin.gbookmark.activity.backup.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseBooleanArray;

import com.brarilin.gbookmark.platform.CursorRowList;
import com.brarilin.gbookmark.store.Bookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadSelectionDB {
	private final String mDatabaseName;
	private final File mDatabaseFile;
	final DatabaseHelper mOpenHelper;

	public UploadSelectionDB(Context context, String name) {
		mDatabaseName = name;
		mDatabaseFile = context.getDatabasePath(mDatabaseName);
		mOpenHelper = new DatabaseHelper(context, mDatabaseName);
	}

	/**
	 * The helper is closed first so the open connection is released before the file goes. A later
	 * call through the helper opens a new file and runs onCreate again.
	 */
	public synchronized void deleteFile() {
		mOpenHelper.close();
		mDatabaseFile.delete();
	}

	public synchronized boolean exists() {
		return mDatabaseFile.exists();
	}

	/**
	 * Ids restart at 1 on each call and are incremented before use, so the first label and the
	 * first bookmark both get id 2. The tables must therefore be empty, or insertOrThrow fails on
	 * a duplicate _id. A bookmark belongs to the most recent label before it; one that comes
	 * before any label is mapped to label id 1, which has no row. For label A, bookmark u1,
	 * bookmark u2, label B, bookmark u1, the label rows are 2 and 3, the bookmark rows are 2 and
	 * 3, and the labelmap rows are (2,2), (2,3), (3,2).
	 */
	public synchronized void insert(Iterable<NetScapeBookmark.Record> records) {
		long label_id = 1;
		long bookmark_id = 1;
		ContentValues vs = new ContentValues();
		Map<String, Long> urlmap = new HashMap<String, Long>();
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Any exception, such as a duplicate label name or an unknown type, skips
		// setTransactionSuccessful, so nothing from this call is kept.
		db.beginTransaction();
		try {
			for (NetScapeBookmark.Record r : records) {
				if ("label".equals(r.type)) {
					vs.clear();
					label_id += 1;
					vs.put("_id", label_id);
					vs.put("name", r.name);
					vs.put("timestamp", r.timestamp);
					db.insertOrThrow("label", "", vs);
				} else if ("bookmark".equals(r.type)) {
					// id of the bookmark row this label entry refers to; duplicate urls share one row
					long id;
					// A repeated url reuses the first row, so name, timestamp and note come from
					// the first occurrence.
					if (urlmap.containsKey(r.url)) {
						id = urlmap.get(r.url);
					} else {
						vs.clear();
						bookmark_id += 1;
						id = bookmark_id;
						vs.put("_id", id);
						vs.put("name", r.name);
						vs.put("timestamp", r.timestamp);
						vs.put("url", r.url);
						vs.put("note", r.note);
						db.insertOrThrow("bookmark", null, vs);
						urlmap.put(r.url, id);
					}

					vs.clear();
					vs.put("label_id", label_id);
					vs.put("bookmark_id", id);
					db.insertOrThrow("labelmap", "", vs);
				} else {
					throw new IllegalArgumentException("type" + r.type + " is unknown");
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The cursor columns are _id, name, timestamp, keep and count, with the newest label first;
	 * timestamp is not read. applySelection depends on this list order matching the order the
	 * checkboxes are shown in.
	 */
	public synchronized LabelSelection queryLabelSelections() {
		LabelSelection selections = new LabelSelection();
		Cursor c = mOpenHelper.queryLabelsByName(null);
		try {
			CursorRowList<LabelSelectionRecord> records = new CursorRowList<LabelSelectionRecord>(c) {
				@Override
				protected LabelSelectionRecord createRow(Cursor c) {
					LabelSelectionRecord record = new LabelSelectionRecord();
					record.label_id = c.getLong(0);
					record.labelName = c.getString(1);
					record.isKeeped = c.getLong(3) != 0;
					record.count = c.getLong(4);
					return record;
				}
			};
			// The rows are copied out here, before the finally block closes the cursor.
			selections.addAll(records);
		} finally {
			c.close();
		}
		return selections;
	}

	/**
	 * Columns 0 to 4 are title, url, labels, note and timestamp, as aliased in
	 * queryBookmarkCursor. The rows are copied into an ArrayList before the cursor closes.
	 */
	public synchronized List<Bookmark> queryUploadSelections() {
		Cursor c = mOpenHelper.queryBookmarkCursor();
		try {
			CursorRowList<Bookmark> rows = new CursorRowList<Bookmark>(c) {
				@Override
				protected Bookmark createRow(Cursor c) {
					return new Bookmark.Builder().setTitle(c.getString(0)).setUrl(c.getString(1)).setLabel(c.getString(2)).setNote(c.getString(3)).setTimestamp(c.getString(4)).build();
				}
			};
			return new ArrayList<Bookmark>(rows);
		} finally {
			c.close();
		}
	}

	/**
	 * Writes keep as "1" or "0" for each record's label id in one transaction; the args array is
	 * reused for every row.
	 */
	public synchronized void updateLabelSelection(List<LabelSelectionRecord> selection) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			String[] args = {"", ""};
			for (LabelSelectionRecord r : selection) {
				args[0] = r.isKeeped ? "1" : "0";
				args[1] = String.valueOf(r.label_id);
				db.execSQL("update label set keep=? where _id=?", args);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public static class LabelSelectionRecord {
		public long label_id = 0;
		public String labelName = null;
		/**
		 * Defaults to kept, matching the keep column's default of 1.
		 */
		public boolean isKeeped = true;
		public long count;

		@Override
		public String toString() {
			// Example: a label "Work" with three bookmarks gives "Work (3)".
			return labelName + " (" + count + ")";
		}
	}

	public static class LabelSelection extends ArrayList<LabelSelectionRecord> {
		/**
		 * Position i in this list takes the checked state at index i. An index absent from the
		 * array reads as false, so that label becomes not kept.
		 */
		public void applySelection(SparseBooleanArray checked) {
			int i = 0;
			int size = this.size();
			for (; i < size; ++i) {
				this.get(i).isKeeped = checked.get(i);
			}
		}

		/**
		 * Linear search that returns the first exact name match, or null. A null label throws
		 * NullPointerException.
		 */
		public LabelSelectionRecord findByName(String label) {
			for (LabelSelectionRecord r : this) {
				if (label.equals(r.labelName)) {
					return r;
				}
			}
			return null;
		}
	}

	public static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context, String name) {
			super(context, name, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The unique constraints on bookmark.url and label.name make insertOrThrow fail on
			// duplicates.
			db.execSQL("create table if not exists bookmark (_id integer primary key,name text not null,timestamp text not null,url text unique not null,note text not null)");
			db.execSQL("create table if not exists label (_id integer primary key,name text unique not null,timestamp text not null,keep integer not null default 1)");
			db.execSQL("create table if not exists labelmap (_id integer primary key,label_id integer not null,bookmark_id integer not null)");

			// There are no foreign keys, so these triggers remove the mapping rows when a bookmark
			// or label row is deleted.
			db.execSQL("create trigger delete_bookmark before delete on bookmark for each row begin\n delete from labelmap where labelmap.bookmark_id=old._id;\n end\n");
			db.execSQL("create trigger delete_label before delete on label for each row begin\n delete from labelmap where labelmap.label_id=old._id;\n end\n");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		public Cursor queryBookmarkCursor() {
			// The keep test sits in the join condition, not in a WHERE clause, so a bookmark whose
			// labels are all unkept still appears, with labels '' from ifnull.
			return getReadableDatabase().rawQuery("select " +
					"bookmark.name as title, "
					+ "bookmark.url as url, "
					+ "ifnull(group_concat(label.name, ','),'') as labels, "
					+ "bookmark.note as note, "
					+ "bookmark.timestamp as timestamp "
					+ "from bookmark "
					+ "left join labelmap on labelmap.bookmark_id=bookmark._id "
					+ "left join label on (labelmap.label_id=label._id and (label.keep!=0)) "
					+ "group by bookmark._id", null);
		}

		public Cursor queryLabelsByName(String query) {
			// A null or whitespace-only query lists every label; otherwise only the label with
			// exactly that name is returned. count(bookmark._id) counts only mapped bookmarks, so
			// an empty label shows 0.
			boolean need_query = query != null && !query.matches("\\s*");
			String[] args = null;
			String query_s = "";

			if (need_query) {
				query_s = " where label.name=?";
				args = new String[] { query };
			}

			return getReadableDatabase().rawQuery(
					// @formatter:off
					"select label._id, label.name, label.timestamp, label.keep, count(bookmark._id) "
							+ "from label "
							+ "left join labelmap on labelmap.label_id=label._id "
							+ "left join bookmark on (labelmap.bookmark_id=bookmark._id)"
							+ query_s + " "
							+ "group by label._id "
							+ "order by label._id desc", args);
			// @formatter:on
		}
	}
}
