/*
 * Turns stored labels into a folder tree. Each label title is split into tokens, each prefix of
 * those tokens becomes a folder keyed by its joined path, and the folder's depth is the prefix
 * length. Labels that share a prefix add their counts together and keep the latest modified time,
 * and the whole set is passed to FolderDao.replaceFolder in one call. buildFolders returns false
 * only when LabelDao gives null.
 */
package com.brarilin.gbookmark.store;

import android.database.sqlite.SQLiteDatabase;

import com.brarilin.gbookmark.store.database.DatabaseHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * folder情報をDBから読み込みdaoへ渡す
 */
public class FolderBuilder {

    public static Boolean buildFolders(DatabaseHelper helper, String delimiter, boolean concatFolderName) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        FolderBuilder builder = new FolderBuilder();
        HashSet<Label> labels = builder.getLabels(db);
        if (labels != null) {
            builder.build(db, labels.toArray(new Label[labels.size()]), delimiter, concatFolderName);
            return true;
        }
        return false;
    }

    /**
     * ラベルを区切り文字で分割し、階層ごとのフォルダを作ってDBに書き込む
     */
    public void build(SQLiteDatabase db, Label[] labels, String split_reg, boolean concatFolderName) {
        // 生成された folder を格納する場所
        final HashMap<String, LabelFolder> folders = new HashMap<>();
        LabelSplitter splitter = new LabelSplitter.CharactersSplitter(split_reg);
        for (Label label : labels) {
            List<LabelSplitter.TokenRecord> path = splitter.split(label.title);
            final int size = path.size();
            // i is the prefix length, and the path is rebuilt from token 0 for each i. For a
            // two-token label, pass 1 records token 0 at depth 1 and pass 2 records tokens 0 to 1
            // at depth 2.
            for (int i = 1; i <= size; i++) {
                final StringBuilder pathBuilder = new StringBuilder();
                for (int j = 0; j < i; j++) {
                    //先頭トークンが次のトークンのprefixと同じときはパスを作り直す
                    if (j == 1 && path.get(0).token.equals(path.get(1).prefix)) pathBuilder.setLength(0);
                    pathBuilder.append(path.get(j).getLongName());
                    if (j != i - 1) continue; // each folder once per label: in the pass that ends at it
                    final String url = pathBuilder.toString();
                    LabelFolder folder = folders.get(url);
                    if (folder == null) {
                        LabelFolder.Builder b = new LabelFolder.Builder()
                                .setTitle(concatFolderName ? path.get(j).getLongName() : path.get(j).getShortName())
                                .setUrl(pathBuilder.toString())
                                .setModifiedTime(label.modifiedTime)
                                .setCount(label.count)
                                .setDepth(i);
                        folders.put(url, b.build());
                    } else {
                        LabelFolder.Builder b = new LabelFolder.Builder(folder);
                        // Merging keeps the latest time and adds counts together. For example,
                        // "a/b" with count 2 at time 10 and "a/c" with count 3 at time 7 give
                        // folder "a" a count of 5 at time 10.
                        if (folder.modifiedTime < label.modifiedTime) {
                            b.setModifiedTime(label.modifiedTime);
                        }
                        b.setCount(folder.count + label.count);
                        folders.put(url, b.build());
                    }
                }
            }
        }
        FolderDao.replaceFolder(db, folders.values());
    }

    public HashSet<Label> getLabels(SQLiteDatabase db) {
        return LabelDao.allLabels(db);
    }
}
