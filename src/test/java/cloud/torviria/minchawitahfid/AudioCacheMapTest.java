/*
 * Unit tests of AudioCacheMap. map() wires both listeners into the told list, so a test can assert
 * which deletions and status changes a call produced and in what order. The first test builds two
 * maps whose entries overlap in different ways and checks what merge keeps. The second checks how
 * createFilename derives names from URIs and avoids names already in the map or on disk.
 */
package cloud.torviria.minchawitahfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.torviria.minchawitahfid.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheMap's merge and file-name rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Each delete listener call adds "deleted KEY RESULT" and each status listener call adds "KEY
     * STATUS", in call order.
     */
    private final List<String> told = new ArrayList<>();

    private AudioCacheMap map() {
        AudioCacheMap map = new AudioCacheMap(8, (key, path, result) -> told.add("deleted " + key + " " + result));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        return map;
    }

    /**
     * Gives the key a file name and marks it downloaded, so the entry counts as a local copy.
     */
    private static void cached(final AudioCacheMap map, final String key, final String file) {
        map.setFilename(key, file);
        map.setDownloaded(key, true);
    }

    @Test
    public void mergeTakesTheOtherMapsFilesStatusesAndPositions() throws Exception {
        AudioCacheMap map = map();
        new File(map.getDirectory()).mkdirs();
        File old = new File(map.getFilePath("a.wav"));
        assertTrue(old.createNewFile());
        cached(map, "a", "a.wav");
        map.setProgress("a", 100, CacheStatus.DOWNLOADED);
        cached(map, "d", "d.wav");
        map.setProgress("b", 300);
        AudioCacheMap other = new AudioCacheMap(8, null);
        cached(other, "a", "a-1.wav");
        other.setStatus("a", CacheStatus.READY);
        other.setFilename("d", "d-1.wav");
        other.setProgress("b", 0);
        other.setProgress("c", 50, CacheStatus.PAUSED);
        told.clear();

        // Both maps hold "a" with different files, so the old a.wav is deleted first and the other
        // map's name and READY status are taken while the local progress of 100 stays. In the
        // other map "d" has only a file name and is not downloaded, so d.wav stays. Progress 0
        // does not replace 300.
        map.merge(other);

        assertEquals("deleted a true", told.get(0));
        // The status calls for "a" and "c" may come in either order, so they are compared as a set
        // after the deletion entry.
        assertEquals(Set.of("a READY", "c PAUSED"), new HashSet<>(told.subList(1, told.size())));
        assertFalse(old.exists());
        assertEquals("a-1.wav", map.getItem("a").fileName);
        assertEquals(100, map.getProgress("a"));
        assertEquals("d.wav", map.getItem("d").fileName);
        assertTrue(map.hasLocalCopy("d"));
        assertEquals(300, map.getProgress("b"));
        assertEquals(CacheStatus.PAUSED, map.getStatus("c"));
    }

    @Test
    public void fileNamesComeFromTheUriAndAreUnique() throws Exception {
        AudioCacheMap map = map();
        // The name is the last path segment with the query dropped and %20 decoded, and the
        // resulting space becomes an underscore.
        assertEquals("ep_one.mp3", map.createFilename("http://host/feed/ep%20one.mp3?id=1"));
        map.setFilename("http://host/ep.mp3", "ep.mp3");
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getFilePath("ep-1.mp3")).createNewFile());

        // A known key gets its stored name back. Another URI ending in ep.mp3 skips ep.mp3 (held
        // in the map) and ep-1.mp3 (present on disk), so it gets ep-2.mp3. An empty last segment
        // falls back to "audio".
        assertEquals("ep.mp3", map.createFilename("http://host/ep.mp3"));
        assertEquals("ep-2.mp3", map.createFilename("http://other/ep.mp3"));
        assertEquals("audio", map.createFilename("http://host/"));
        // getFilePath accepts a key as well as a file name and resolves both to the same path.
        assertEquals(map.getFilePath("ep.mp3"), map.getFilePath("http://host/ep.mp3"));
    }
}
