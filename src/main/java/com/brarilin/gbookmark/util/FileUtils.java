package com.brarilin.gbookmark.util;

import java.io.File;

public class FileUtils {

    /**
     * The entries of the folder; empty, never null, when it is not a folder or cannot be read.
     */
    public static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return (files != null) ? files : new File[0];
    }

    /**
     * The size of a file, or the total size of every file under a folder.
     */
    public static long getFileSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        for (File child : listFiles(file)) {
            total += getFileSize(child);
        }
        return total;
    }
}
