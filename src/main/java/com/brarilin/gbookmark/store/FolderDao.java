/*
 * Writes and reads the label_folder table. replaceFolder drops and recreates the table and inserts
 * every given folder inside one transaction. getFolderStack takes a label already split into
 * tokens, looks up the url stored under each token's prefixed name, and turns it into an "fs/"
 * content URI, so it reads rows written by replaceFolder.
 */
package com.brarilin.gbookmark.store;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FolderDao {
  public static List<String> getFolderStack(SQLiteDatabase db,
    List<LabelSplitter.TokenRecord> parts) {
    List<String> folderStack = new ArrayList<String>();
    SQLiteStatement s = db.compileStatement("select url from label_folder where name=?");
    try {
      for (int i = 0; i < parts.size(); i++) {
        // The lookup key is prefix plus token, so parts ("", "a") and ("/", "b") look up "a" and
        // then "/b". A key with no row makes simpleQueryForString throw, which ends the loop and
        // returns no list.
        s.bindString(1, parts.get(i).prefix + parts.get(i).token);
        String current_folder_url = GBookmarkProvider.CONTENT_URI + "fs/" + Uri.encode(s.simpleQueryForString());
        folderStack.add(current_folder_url);
      }
    } finally {
      s.close();
    }
    return folderStack;
  }


  static void replaceFolder(SQLiteDatabase database, Collection<LabelFolder> folders) {

    database.beginTransaction();
    try {


      // The old rows are discarded, so the collection passed in must be the complete new set.
      // Because the drop runs inside the transaction, a failure before setTransactionSuccessful
      // rolls back to the old table.
      database
        .execSQL("drop table if exists label_folder");
      database
        .execSQL("create table label_folder (_id int primary key,"
          + "name text,url text,mtime long,flag long,ref_count long,depth long)");


      SQLiteStatement stmt = database.compileStatement("insert into "
        + "label_folder values(?,?,?,?,?,?,?)");
      try {
        // Index 1 (_id) is never bound, so each row gets NULL there, and flag is always 0.
        for (LabelFolder folder : folders) {
          stmt.bindString(2, folder.title);
          stmt.bindString(3, folder.url);
          stmt.bindLong(4, folder.modifiedTime);
          stmt.bindLong(5, 0);
          stmt.bindLong(6, folder.count);
          stmt.bindLong(7, folder.depth);

          stmt.execute();
        }
      } finally {
        stmt.close();
      }

      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }

  }
}
