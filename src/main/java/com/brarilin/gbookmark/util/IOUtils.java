package com.brarilin.gbookmark.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class IOUtils {
    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Reads the whole stream as text and closes it. A null charset means UTF-8.
     */
    public static String toString(InputStream in, String charset) throws IOException {
        return toString(in, charset, 4096);
    }

    public static String toString(InputStream in, String charset, int bufferSize) throws IOException {
        Reader reader = new InputStreamReader(in, (charset != null) ? charset : DEFAULT_CHARSET);
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[bufferSize];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                text.append(buffer, 0, length);
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /**
     * Writes the rest of the stream into the file. The input stream is left open.
     */
    public static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Writes the text as UTF-8 and closes the stream.
     */
    public static void copy(String text, OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, DEFAULT_CHARSET);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignore) {
            // nothing to do when closing fails
        }
    }
}
