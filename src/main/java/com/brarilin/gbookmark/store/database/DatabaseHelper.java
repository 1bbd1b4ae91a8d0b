/*
 * Defines the SQLite schema for the bookmark store at version 1 and creates its three tables when
 * the database is first created. The bookmark and label columns are kept as name/type pairs. The
 * CREATE TABLE bodies and column-name arrays are derived from those pairs, and so are the bookmark
 * insert statement's placeholders. A column added to a pair array therefore appears everywhere
 * those are used.
 */
package com.brarilin.gbookmark.store.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "bookmarks";

    public DatabaseHelper(Context context) {
        this(context, DB_NAME);
    }

    public DatabaseHelper(Context context, String db_name) {
        // Uses no cursor factory and schema version 1. The framework compares this number with the
        // stored version to decide whether onCreate or onUpgrade runs.
        super(context, db_name, null, 1);
    }

    /**
     * Takes the first element of each pair in schema order, so TYPE_BOOKMARK gives
     * {"_id","name","element_id",...}.
     */
    private static String[] _build_columns_array(String[][] type)
    {
        String[] column = new String[type.length];
        for (int j = 0; j < type.length; j++) {
            column[j] = type[j][0];
        }
        return column;
    }

    private static String _build_sql_create_table(String table_name,
                                                  String[][] schema) {
        StringBuilder ret_builder = new StringBuilder(table_name);
        ret_builder.append(" (");
        for (String[] item : schema) {
            ret_builder.append(item[0]);
            ret_builder.append(" ");
            ret_builder.append(item[1]);
            ret_builder.append(",");
        }
        // The loop leaves a trailing comma, and replacing the last character with ')' closes the
        // list. For example, ("t", {{"a","text"},{"b","long"}}) yields "t (a text,b long)".
        int n = ret_builder.length();
        ret_builder.replace(n-1, n, ")");
        return ret_builder.toString();
    }

    public static SQLiteStatement getBookmarkInsertStatement(SQLiteDatabase db) {
        // Emits one '?' per bookmark column, nine in all, so values must be bound by position in
        // TYPE_BOOKMARK order: index 1 is _id, 2 is name, 3 is element_id, and so on.
        StringBuilder builder = new StringBuilder("insert into ").append("bookmark_table").append(" values(?");
        for (int j = 1; j < TYPE_BOOKMARK.length; j++) {
            builder.append(",?");
        }
        builder.append(")");
        return db.compileStatement(builder.toString());
    }


    /**
     * Static initializers run top to bottom, so both pair arrays must stay above the constants
     * built from them. Otherwise those builders would receive null.
     */
    private static final String[][] TYPE_BOOKMARK = {
            {"_id"       , "integer primary key"},
            {"name"      , "text"},
            {"element_id", "text"},
            {"url"       , "text"},
            {"label"     , "text"},
            {"note"      , "text"},
            {"favicon"   , "text"},
            {"mtime"     , "long"},
            {"flag"      , "long"}};

    private static final String[][] TYPE_LABEL = {
            {"_id"       , "integer primary key"},
            {"name"      , "text "},
            {"url"       , "text"},
            {"mtime"     , "long"},
            {"flag"      , "long"},
            {"ref_count" , "long"}};

    public static final String CREATE_BOOKMARKS =
            _build_sql_create_table("bookmark_table", TYPE_BOOKMARK);

    public static final String CREATE_LABELS =
            _build_sql_create_table("label_table", TYPE_LABEL);

    public static final String[] COLUMNS_BOOKMARK =
            _build_columns_array(TYPE_BOOKMARK);

    public static final String[] COLUMNS_LABEL =
            _build_columns_array(TYPE_LABEL);

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // CREATE_BOOKMARKS and CREATE_LABELS hold only the table name and column list, so the
            // create prefix is added here.
            db.execSQL("create table if not exists " + CREATE_BOOKMARKS);
            db.execSQL("create table if not exists " + CREATE_LABELS);
            // label_folder is spelled out inline rather than built from a pair array, so it has no
            // column array or insert helper.
            db.execSQL("create table if not exists label_folder " +
                "(_id int primary key," +
                "name text," +
                "url text," +
                "mtime long," +
                "flag long," +
                "ref_count long," +
                "depth long)");
            // All three tables are created in one transaction. If any statement throws,
            // endTransaction rolls back all of them.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
