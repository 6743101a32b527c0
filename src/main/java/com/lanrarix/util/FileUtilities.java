package com.lanrarix.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

/**
 * File and stream helpers.
 */
public class FileUtilities {

    public static File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile(prefix, suffix);
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    /**
     * Deletes quietly; null is ignored.
     */
    public static void delete(File f) {
        if (f != null) {
            f.delete();
        }
    }

    /**
     * Deletes the folder and all it holds; a folder that is not there is ignored.
     */
    public static void deleteTree(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    /**
     * True when the stream is a zip holding word/document.xml. The stream is read and closed.
     */
    public static boolean isDocxFormat(InputStream is) throws IOException {
        if (is == null) {
            return false;
        }
        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                if ("word/document.xml".equals(entry.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Writes the base64 encoding of the source into the target file.
     */
    public static void toBase64(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = Base64.getEncoder().wrap(new FileOutputStream(target))) {
            streamOut(in, out, new byte[8192]);
        }
    }

    /**
     * Copies the source file into the target file, after what is there when append is true.
     */
    public static void streamOut(File source, File target, boolean append) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target, append)) {
            streamOut(in, out, new byte[8192]);
        }
    }

    /**
     * Copies the stream to the end, using the given buffer. Neither stream is closed.
     */
    public static void streamOut(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Writes the reader's text into the file, reading bufferSize characters at a time.
     */
    public static void storeToFile(Reader reader, File file, int bufferSize) throws IOException {
        char[] buffer = new char[Math.max(bufferSize, 1)];
        try (Reader in = new BufferedReader(reader); Writer out = new FileWriter(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * A file that is deleted when it is garbage collected.
     */
    public static class FileCleanupOnFinalize extends File {

        private static final long serialVersionUID = 1L;

        public FileCleanupOnFinalize(File file) {
            super(file.getPath());
        }

        @Override
        @SuppressWarnings("deprecation")
        protected void finalize() throws Throwable {
            delete();
            super.finalize();
        }
    }
}
