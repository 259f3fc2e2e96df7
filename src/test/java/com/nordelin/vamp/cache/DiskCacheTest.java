/*
 * Checks the disk cache from two sides: the static DiskCache front end, opened on the Robolectric
 * application, and a DiskLruCache opened straight on a JUnit temporary folder. The first test ties
 * a URL and a scope to a file path made of the scope directory and the SHA-1 hex of the URL, and
 * reads the stored bytes back from that path. The other two show that a key's value stays
 * invisible until its edit is committed, that a key can have only one open editor, and that
 * cleanUp drops the least recently used entries until the cache fits its size.
 */
package com.nordelin.vamp.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordelin.vamp.support.util.Sha1Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {
    /**
     * Gives each test a fresh directory, removed afterwards, so every DiskLruCache opened on it
     * starts empty.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entriesLieWhereGetFilePathSays() throws Exception {
        assertTrue(DiskCache.open(RuntimeEnvironment.getApplication()));
        String url = "http://cdn.ads.example/media/ad.mp4";
        // Checked before the put so that the later contains proves the put created the entry.
        assertFalse(DiskCache.contains(url, "scope"));
        assertTrue(DiskCache.putStream(url, "scope", new ByteArrayInputStream(new byte[] {4, 5, 6})));

        assertTrue(DiskCache.contains(url, "scope"));
        // The scope is part of the key, so the same URL under another scope is a separate entry.
        assertFalse(DiskCache.contains(url, "other"));
        File file = new File(DiskCache.getFilePath(url, "scope"));
        // Expected layout: the scope directory, then the SHA-1 hex of the URL, ".0" for value
        // index 0, then the URL's own extension, so ad.mp4 gives "<hash>.0.mp4" inside "scope".
        assertEquals("scope" + File.separator + Sha1Util.sha1Hex(url) + ".0.mp4",
                file.getParentFile().getName() + File.separator + file.getName());
        assertArrayEquals(new byte[] {4, 5, 6}, Files.readAllBytes(file.toPath()));
        // Extensions longer than four characters are left out of the key and so of the name.
        assertTrue(DiskCache.getFilePath("http://a.example/page.html5", "scope").endsWith(Sha1Util.sha1Hex("http://a.example/page.html5") + ".0"));
    }

    @Test
    public void onlyCommittedValuesAreSeenAndOneEditAtATime() throws Exception {
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 1000);
        DiskLruCache.Editor editor = cache.edit("s-abc_mp4");
        // While an editor is open for a key, a second edit of that key returns null.
        assertNull(cache.edit("s-abc_mp4"));
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(1);
        }
        // Data that was written but not committed cannot be read.
        assertNull(cache.get("s-abc_mp4"));
        // Aborting discards the write, so the key still has no value afterwards.
        editor.abort();
        assertNull(cache.get("s-abc_mp4"));

        editor = cache.edit("s-abc_mp4");
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(1);
        }
        editor.commit();
        assertNotNull(cache.get("s-abc_mp4"));
        // Key "s-abc_mp4" maps to s/abc.0.mp4: the part before the dash becomes the directory and
        // the underscore becomes the extension dot, with ".0" for the value index put in front of
        // it.
        assertTrue(new File(folder.getRoot(), "s/abc.0.mp4").isFile());
    }

    @Test
    public void cleanUpDropsTheLeastRecentlyUsedUntilWithinSize() throws Exception {
        // With a limit of 250, three 100-byte entries come to 300, so cleanUp has to remove
        // exactly one to get back within size.
        DiskLruCache cache = DiskLruCache.open(folder.getRoot(), 1, 1, 250);
        for (String key : new String[] {"s-old_mp4", "s-used_mp4", "s-new_mp4"}) {
            DiskLruCache.Editor editor = cache.edit(key);
            try (OutputStream out = editor.newOutputStream(0)) {
                out.write(new byte[100]);
            }
            editor.commit();
        }
        // Timestamps make old the oldest and new the newest before any entry is read.
        new File(folder.getRoot(), "s/old.0.mp4").setLastModified(1000);
        new File(folder.getRoot(), "s/used.0.mp4").setLastModified(2000);
        new File(folder.getRoot(), "s/new.0.mp4").setLastModified(3000);
        // Reading "used" marks it as recently used, which leaves "old" as the entry that is
        // neither read nor newest, so it is the one evicted.
        cache.get("s-used_mp4");

        cache.cleanUp();
        assertNull(cache.get("s-old_mp4"));
        assertNotNull(cache.get("s-used_mp4"));
        assertNotNull(cache.get("s-new_mp4"));
    }
}
