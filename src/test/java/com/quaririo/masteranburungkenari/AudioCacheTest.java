/*
 * Runs AudioCacheService and AudioCacheMap under Robolectric against a local StandInStreamServer
 * serving files from the app's cache folder. setUp builds a Host, keeps the listed local
 * broadcasts in a list and starts the server. Each service test drives the service directly, then
 * polls with await until a broadcast or state appears, and checks files, the saved index and the
 * foreground state. The last five tests exercise AudioCacheMap alone: change notification,
 * merging, deletion on unmarking and reading back an interrupted download.
 */
package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = Host.P;

    private Host host;
    private Application app;
    private StandInStreamServer server;
    private File served;
    /**
     * The instance Host creates; the tests call its methods directly instead of binding.
     */
    private AudioCacheService service;
    // local broadcasts seen
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = host.app;
        service = host.cache;
        served = new File(app.getCacheDir(), "served");
        served.mkdirs();
        server = new StandInStreamServer(served);
        server.start();
        // Only the first action is written out in full; the loop from index 1 prefixes the rest,
        // so "DOWNLOADED" becomes P + "AudioCache.broadcast.DOWNLOADED".
        String[] actions = {P + "FileDownloader.broadcast.PROGRESS", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED"};
        for (int i = 1; i < actions.length; i++) {
            actions[i] = P + "AudioCache.broadcast." + actions[i];
        }
        broadcasts = host.record(actions);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
        for (String name : new String[] {"audio_cache.dat", "Audio284651_cache.dat", "a.dat", "b.dat"}) {
            // Registers null under every cache name these tests use, so getCache does not hand one
            // test's map to the next.
            AudioCacheService.registerCache(name, null);
        }
    }

    private File serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i holds i*31 cut to 8 bits, so byte 9 is 279-256 = 23; a dropped or shifted
            // byte makes the cached copy differ.
            data[i] = (byte) (i * 31);
        }
        File file = new File(served, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    private void await(String what, Callable<Boolean> condition) throws Exception {
        try {
            host.await(condition);
        } catch (AssertionError e) {
            // Rethrows the timeout as a failure that lists every broadcast seen so far.
            fail("timed out waiting for " + what + " " + broadcasts);
        }
    }

    /** The latest broadcast of an action. */
    private Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                // No break: a later match replaces an earlier one, and null means none arrived.
                found = intent;
            }
        }
        return found;
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += (P + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private CacheItem.CacheState state(String url) {
        return service.getItem(url).state;
    }

    @Test
    public void downloadAndPlayLandsInCacheDirAndIndexIsSaved() throws Exception {
        File source = serve("song.mp3", 200000);
        String url = server.url("files/song.mp3");
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("test.PLAY"));
        // Flags 0 with request code 1; the download is expected to send it exactly once, when it
        // finishes.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), 0);

        // a screen not yet bound sends a start intent, then binds and picks the shared cache
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", url);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        // Called directly, as the system would on startService; the entry is QUEUED at once,
        // before any cache file is chosen.
        service.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, state(url));
        // The same file name PlaylistAdapter and SetRingtoneService pass to getCache.
        service.setCurrentFile("audio_cache.dat");

        await("download", () -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded && service.isCached(url));
        File cached = new File(service.getCachePath(item.fileName));
        // The file must sit directly in the map's directory and match the served bytes exactly.
        assertEquals(new File(service.cacheMap.getDirectory()), cached.getParentFile());
        assertArrayEquals(java.nio.file.Files.readAllBytes(source.toPath()),
                java.nio.file.Files.readAllBytes(cached.toPath()));
        assertEquals(1, played.size());
        // Once nothing is left to download, the service must have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // the index is written once the download ends
        File index = app.getFileStreamPath("audio_cache.dat");
        await("index saved", index::exists);
        // Reads the saved index from disk instead of asking the service.
        assertTrue(AudioCacheMap.readFrom(index).isCached(url));
    }

    @Test
    public void nextStartLoadsIndexAndMergesOldScreenIndex() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(null);
        // The shared index holds a finished download of a; the old screen index holds b, still
        // queued.
        shared.setPath("http://host/a.mp3", "/x/a.mp3");
        shared.setDownloaded("http://host/a.mp3", true);
        shared.writeTo(app.getFileStreamPath("audio_cache.dat"));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setStatus("http://host/b.mp3", CacheItem.CacheState.QUEUED);
        File oldFile = app.getFileStreamPath("Audio284651_cache.dat");
        old.writeTo(oldFile);

        service.setCurrentFile("audio_cache.dat");
        service.mergeAndDelete("Audio284651_cache.dat");
        // Two LOADED broadcasts, one per index, and the old file gone mark the merge as done.
        await("both loaded", () -> count("AudioCache.broadcast.LOADED") == 2 && !oldFile.exists());

        assertTrue(service.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, state("http://host/b.mp3"));
        // The merge sets notfound_ plus the old file name to true in the AudioCacheService
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio284651_cache.dat", false));

        // the merged index is saved under the shared name
        host.running.get(AudioCacheService.class.getName()).destroy();
        await("saved", () -> AudioCacheMap.readFrom(app.getFileStreamPath("audio_cache.dat")).contains("http://host/b.mp3"));
    }

    @Test
    public void cancelStopsRunningDownloadAtOnce() throws Exception {
        // The test needs this download still running when cancelDownload is called.
        String url = server.url("stream");
        service.setCurrentFile("audio_cache.dat");
        service.downloadItem(url);
        await("first bytes", () -> broadcast("FileDownloader.broadcast.PROGRESS") != null);
        assertEquals(CacheItem.CacheState.DOWNLOADING, state(url));

        long start = System.currentTimeMillis();
        service.cancelDownload(url);
        await("cancelled", () -> state(url) == CacheItem.CacheState.CANCELLED);
        // The cancel must take effect within 1.5 s of the call and leave neither the target file
        // nor its .part file.
        assertTrue(System.currentTimeMillis() - start < 1500);
        String path = service.getCachePath(url);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void removeFromCacheDeletesFileAndMark() throws Exception {
        String url = "http://host/c.mp3";
        File file = new File(app.getCacheDir(), "c.mp3");
        file.createNewFile();
        service.cacheMap.setPath(url, file.getPath());
        service.setDownloaded(url, true);

        assertTrue(service.deleteItem(url));
        await("deleted", () -> broadcast("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheState.READY, state(url));
    }

    @Test
    public void refusedContentTypeIsAnError() throws Exception {
        // The server answers this path as text/html, which the download refuses.
        String url = server.url("7.html");
        service.setCurrentFile("audio_cache.dat");
        service.downloadItem(url);
        await("error", () -> state(url) == CacheItem.CacheState.ERROR);
        // The error text travels in the extra.FILE extra.
        assertEquals("Unacceptable content type text/html", broadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        // Nothing of the refused body is left at the cache path.
        assertFalse(new File(service.getCachePath(url)).exists());
    }

    @Test
    public void alreadyCachedIsNotFetchedAndLeavesForeground() throws Exception {
        String url = "http://host/d.mp3";
        File file = new File(app.getCacheDir(), "d.mp3");
        file.createNewFile();
        service.cacheMap.setPath(url, file.getPath());
        // Marks a file that already exists as downloaded, so no server is needed.
        service.setDownloaded(url, true);

        assertTrue(service.downloadItem(url));
        Host.idle();
        // The answer points at the existing file, the entry stays READY and nothing is left
        // pending.
        assertEquals(file.getPath(), broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, state(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(url));
    }

    @Test
    public void downloadOfAnotherCacheIsRecordedByUpdater() throws Exception {
        String url = server.url("stream");
        service.setCurrentFile("a.dat");
        service.downloadItem(url);
        await("downloading", () -> state(url) == CacheItem.CacheState.DOWNLOADING);
        // Switches the service to another cache while the download started under a.dat runs.
        service.setCurrentFile("b.dat");

        await("downloaded", () -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
        // b.dat, now current, must not show the entry as downloaded, while a.dat on disk records
        // it with a non-empty file.
        assertFalse(service.isDownloaded(url));
        AudioCacheMap a = AudioCacheMap.readFrom(app.getFileStreamPath("a.dat"));
        assertTrue(a.isCached(url));
        assertTrue(new File(a.getPath(url)).length() > 0);
    }

    @Test
    public void statusListenerHearsOnlyChanges() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (file, status) -> heard.add(file + "=" + status);

        // A key never set reads as NONE.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("u"));
        map.setStatus("u", CacheItem.CacheState.PLAYING);
        map.setStatus("u", CacheItem.CacheState.PLAYING);
        map.setProgress("u", 5000);
        map.setProgress("u", 5000);
        map.setProgress("unknown", 0);
        // Four calls on u yield two notifications, both reporting PLAYING; setProgress on an
        // unknown key neither notifies nor creates an entry.
        assertEquals("[u=PLAYING, u=PLAYING]", heard.toString());
        assertFalse(map.contains("unknown"));
        assertEquals(5000, map.getItem("u").progress);
    }

    @Test
    public void mergeKeepsCachedEntryOverUncachedOne() {
        AudioCacheMap mine = new AudioCacheMap(null);
        mine.setPath("kept", "/x/kept.mp3");
        mine.setDownloaded("kept", true);
        mine.setStatus("replaced", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("kept", CacheItem.CacheState.NONE);
        other.setStatus("replaced", CacheItem.CacheState.CANCELLED);
        other.setStatus("added", CacheItem.CacheState.ERROR);

        // NONE from the other map loses to a cached entry. For the uncached "replaced", the other
        // map's CANCELLED wins over QUEUED, and "added" is copied in.
        mine.merge(other);
        assertTrue(mine.isCached("kept"));
        assertEquals(CacheItem.CacheState.CANCELLED, mine.getStatus("replaced"));
        assertEquals(CacheItem.CacheState.ERROR, mine.getStatus("added"));
    }

    @Test
    public void clearingDownloadedMarkWipesFileAndReports() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener passed in is told the key, path and success when a file is deleted for an
        // entry.
        AudioCacheMap map = new AudioCacheMap((key, path, success) -> deleted.add(key + ":" + success));
        File file = new File(app.getCacheDir(), "e.mp3");
        file.createNewFile();
        map.setPath("e", file.getPath());
        map.setDownloaded("e", true);

        // Unmarking the entry deletes its file and reports e with success true.
        map.setDownloaded("e", false);
        assertFalse(file.exists());
        assertEquals("[e:true]", deleted.toString());
    }

    @Test
    public void interruptedDownloadIsReadBackQueued() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("f", CacheItem.CacheState.DOWNLOADING);
        File index = new File(app.getFilesDir(), "f.dat");
        map.writeTo(index);
        // An entry saved mid-download reads back as QUEUED rather than DOWNLOADING.
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.readFrom(index).getStatus("f"));
    }
}
