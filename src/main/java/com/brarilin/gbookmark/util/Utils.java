package com.brarilin.gbookmark.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String stream2string(InputStream in) {
        try {
            return IOUtils.toString(in, null);
        } catch (IOException e) {
            throw new RuntimeException("failed to read stream", e);
        }
    }

    /**
     * Copies the file's bytes to the target, replacing it.
     */
    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            IOUtils.copy(in, to);
        } finally {
            in.close();
        }
    }
}
