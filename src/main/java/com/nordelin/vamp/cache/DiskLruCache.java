package com.nordelin.vamp.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store behind DiskCache. The value of key "scope-hash_ext" at index i lies in
 * directory/scope/hash.i.ext, the path that DiskCache.getFilePath gives: the first '-' ends the
 * scope and the last '_' starts the extension. A value is written to a ".tmp" file beside it and
 * renamed on commit, so only committed values are seen. Use orders the entries: get touches their
 * files, and cleanUp deletes the least recently used until the directory is within maxSize.
 */
public final class DiskLruCache {
    private final File directory;
    private final int valueCount;
    private final long maxSize;
    private final Set<String> editing = new HashSet<>();

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * The app version is not stored: values are plain files that any version reads alike.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        return new DiskLruCache(directory, valueCount, maxSize);
    }

    public File getDirectory() {
        return directory;
    }

    private File valueFile(String key, int index) {
        int dash = key.indexOf("-");
        String scope = dash != -1 ? key.substring(0, dash) + File.separator : "";
        int underscore = key.lastIndexOf("_");
        String extension = underscore != -1 ? "." + key.substring(underscore + 1) : "";
        String name = key.substring(dash + 1, underscore != -1 ? underscore : key.length());
        return new File(directory, scope + name + "." + index + extension);
    }

    private File dirtyFile(String key, int index) {
        return new File(valueFile(key, index).getPath() + ".tmp");
    }

    /**
     * Returns null unless every value of the entry has been committed.
     */
    public synchronized Snapshot get(String key) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            if (!valueFile(key, i).isFile()) {
                return null;
            }
        }
        for (int i = 0; i < valueCount; i++) {
            valueFile(key, i).setLastModified(now);
        }
        return new Snapshot();
    }

    /**
     * Returns null while another edit of the same key is open.
     */
    public synchronized Editor edit(String key) {
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    /**
     * Values are written straight to their files, so there is no journal to write out.
     */
    public void flush() {
    }

    /**
     * Deletes the least recently used committed values until the directory is within maxSize.
     */
    public synchronized void cleanUp() throws IOException {
        List<File> files = new ArrayList<>();
        collect(directory, files);
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.size() && size > maxSize; i++) {
            File file = files.get(i);
            long length = file.length();
            if (!file.delete()) {
                throw new IOException("Unable to delete " + file);
            }
            size -= length;
        }
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else if (!child.getName().endsWith(".tmp")) {
                    files.add(child);
                }
            }
        }
    }

    private synchronized void complete(String key, boolean success) throws IOException {
        try {
            for (int i = 0; i < valueCount; i++) {
                File dirty = dirtyFile(key, i);
                if (success) {
                    File clean = valueFile(key, i);
                    clean.delete();
                    if (!dirty.renameTo(clean)) {
                        throw new IOException("Unable to commit " + clean);
                    }
                } else {
                    dirty.delete();
                }
            }
        } finally {
            editing.remove(key);
        }
    }

    public final class Snapshot {
        private Snapshot() {
        }
    }

    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            File dirty = dirtyFile(key, index);
            dirty.getParentFile().mkdirs();
            return new FileOutputStream(dirty);
        }

        public void commit() throws IOException {
            complete(key, true);
        }

        public void abort() throws IOException {
            complete(key, false);
        }
    }
}
