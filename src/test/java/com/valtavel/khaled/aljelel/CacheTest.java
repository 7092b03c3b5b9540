/*
 * Robolectric tests of the audio cache. Each test drives the inherited player screen helpers
 * (open, contextMenu, choose, item) against the local StreamServer. It then checks the
 * AudioCacheService found through Host: its map's states, the downloaded file and the download
 * notification. Host.idle runs the service's work to its end. The exception is the held download,
 * where a CountDownLatch keeps the server from sending the rest of the song until the test
 * releases it. The last tests reload a saved map after clearing static state, merge a screen's own
 * cache file, and exercise AudioCacheMap's eviction directly.
 */
package com.valtavel.khaled.aljelel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.valtavel.khaled.aljelel.host.Host;
import com.valtavel.khaled.aljelel.host.StreamServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Jobs 12 to 14: remote tracks are downloaded into the cache, downloads are cancelled and deleted,
 * and the cache's map survives.
 */
public class CacheTest extends PlayerTestBase {
    /**
     * The full length the held download's notification must show as its progress maximum.
     */
    static final int SONG_BYTES = 32044;

    /**
     * Looks the service up through Host on every call rather than keeping it.
     */
    AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * The path where the cache service puts the remote song.
     */
    File download() {
        return new File(cache().getCachedPath(REMOTE));
    }

    /**
     * The download notification, or null while none is posted under that id.
     */
    Notification progress() {
        NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * Download the remote song through the context menu while the server holds it after 20000
     * bytes, until the notification shows the progress so far.
     */
    CountDownLatch startAHeldDownload() throws InterruptedException {
        // The server sends nothing past 20000 bytes until the gate is counted down, so the
        // download cannot finish inside this method.
        CountDownLatch gate = new CountDownLatch(1);
        server.hold("/remote.wav", 20000, gate);
        screen.onContextItemSelected(item(contextMenu(2), 12));
        // Idles the main looper, pausing briefly between idles, until a notification shows
        // non-zero progress or ten seconds pass.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while ((progress() == null || progress().extras.getInt(Notification.EXTRA_PROGRESS) == 0)
                && System.currentTimeMillis() < deadline);
        // However the loop ended, the download must still be running when the caller gets the
        // gate.
        assertEquals(CacheItem.Status.DOWNLOADING, cache().cache.getState(REMOTE));
        return gate;
    }

    @Test
    public void aDownloadEndsWithTheFileInTheCache() throws Exception {
        open();
        // Item 19 of the remote row's menu is absent before the download and present after it,
        // while items 13 and 11 are then gone.
        assertNull(item(contextMenu(2), 19));
        choose(2, 12);
        assertArrayEquals(Host.asset("evening.wav"), Files.readAllBytes(download().toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(REMOTE).state);
        assertTrue(cache().isCached(REMOTE));
        assertNotNull(item(contextMenu(2), 19));
        assertNull(item(contextMenu(2), 13));
        assertNull(item(contextMenu(2), 11));
        // The service has left the foreground once the transfer ended.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // asking again for the file that is there now starts no transfer
        screen.startService(new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, screen,
                AudioCacheService.class).putExtra("com.example.player.extra.FROM_URI", REMOTE));
        Host.idle();
        // No notification means no transfer was started for the file already cached.
        assertNull(progress());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        open();
        choose(2, 11);
        // choose returns with the download done and playback begun. isStreaming is false because
        // the player plays the downloaded file.
        assertTrue(download().exists());
        AudioService player = Host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Remote song", player.getTrackTitle());
        assertFalse(player.isStreaming());
        assertEquals("Remote song", text(R.id.track_title));
    }

    @Test
    public void aDownloadShowsItsProgressAndCanBeCancelled() throws Exception {
        open();
        CountDownLatch gate = startAHeldDownload();
        // While the server holds at 20000 bytes, the progress shown is 16384. The maximum is the
        // song's full length.
        assertEquals(16384, progress().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG_BYTES, progress().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Item 13 is chosen while the transfer waits. The gate opens only afterwards, so the
        // cancel comes before the transfer could complete.
        screen.onContextItemSelected(item(contextMenu(2), 13));
        shadowOf(Looper.getMainLooper()).idle();
        gate.countDown();
        Host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache().cache.getState(REMOTE));
        assertFalse(download().exists());
        // The cancel removes the partial file as well, whose name is the download's path plus
        // .part.
        assertFalse(new File(download() + ".part").exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aMissingFileOrAWebPageIsAnError() throws Exception {
        // Sent straight to the service, without the screen, so only the cache's states are
        // checked.
        Intent request = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        request.putExtra("com.example.player.extra.FROM_URI", REMOTE);
        // A new server that has not been told to serve /remote.wav makes the first request fail.
        server.close();
        server = new StreamServer();
        RuntimeEnvironment.getApplication().startService(request);
        Host.idle();
        assertEquals(CacheItem.Status.ERROR, cache().cache.getState(REMOTE));
        // The second request gets an HTML page served as text/html. It must also end in ERROR and
        // leave no file at the cache path.
        server.serve("/remote.wav", "<html><body>Sign in</body></html>".getBytes(), "text/html");
        RuntimeEnvironment.getApplication().startService(request);
        Host.idle();
        assertEquals(CacheItem.Status.ERROR, cache().cache.getState(REMOTE));
        assertFalse(new File(cache().cache.getFullPath(REMOTE)).exists());
    }

    @Test
    public void deletingADownloadRemovesItsFile() {
        open();
        choose(2, 12);
        File file = download();
        assertTrue(file.exists());
        // deleting a local file needs no network
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        choose(2, 19);
        assertFalse(file.exists());
        assertFalse(cache().isCached(REMOTE));
        // The item stays in the map, back at READY, rather than being removed.
        assertEquals(CacheItem.Status.READY, cache().getItem(REMOTE).state);
    }

    @Test
    public void theSavedCacheLoadsAgainInANewProcess() {
        open();
        choose(2, 12);
        File file = download();
        screen.startService(new Intent("com.example.player.AudioCache.action.SAVE_CACHE", null, screen,
                AudioCacheService.class));
        Host.idle();
        assertTrue(screen.getFileStreamPath("audio_cache.dat").exists());
        // Destroying the screen and shutting Host down, then clearing the static caches field,
        // drops every in-memory map. The next open must load them from the file.
        controller.pause().stop().destroy();
        Host.shutdown();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        open();
        assertTrue(cache().isCached(REMOTE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(REMOTE).state);
        // The same path comes back after the reload.
        assertEquals(file, download());
    }

    @Test
    public void theScreensOwnCacheFileIsMergedAndDeleted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A map of capacity 10 with no listener is filled by hand with one downloaded item and
        // saved under the screen's own file name.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setFilename(REMOTE, "kept.wav");
        own.setCached(REMOTE, true);
        own.setStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        File kept = new File(own.getCacheFolder(), "kept.wav");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), Host.asset("evening.wav"));
        AudioCacheSaver.saveMap(app, "Audio626754_cache.dat", own);
        // Opening the screen merges that file into the service's cache, deletes it and records it
        // as not found.
        open();
        assertTrue(cache().isCached(REMOTE));
        assertEquals(kept.getPath(), cache().getCachedPath(REMOTE));
        assertFalse(app.getFileStreamPath("Audio626754_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(app, "Audio626754_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        open();
        CountDownLatch gate = startAHeldDownload();
        // another screen makes its own cache file the current one meanwhile
        cache().setCurrentFile("other_cache.dat", false);
        // The transfer ends only after the switch, so its result must go to the file it started
        // with, not to the now-current map.
        gate.countDown();
        Host.idle();
        assertFalse(cache().cache.contains(REMOTE));
        // The earlier file is read straight from disk to find the download recorded there.
        AudioCacheMap saved = AudioCacheLoader.loadMap(screen, "audio_cache.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getState(REMOTE));
        assertTrue(saved.isCached(REMOTE));
        assertTrue(new File(saved.getFullPath(REMOTE)).exists());
    }

    @Test
    public void returningToTheScreenUnpinsADownloadWhoseFileIsGone() {
        open();
        choose(2, 12);
        // The file is deleted without telling the cache. Stopping and starting the screen must
        // then clear isCached.
        assertTrue(download().delete());
        controller.pause().stop();
        Host.idle();
        controller.start().resume();
        Host.idle();
        assertFalse(cache().isCached(REMOTE));
    }

    @Test
    public void theMapDropsItsOldestItemAndItsFile() throws Exception {
        final StringBuilder deleted = new StringBuilder();
        // Capacity 2. The listener appends each deleted name and whether its delete succeeded.
        AudioCacheMap map = new AudioCacheMap(2, (fileName, path, success) -> deleted.append(fileName).append(success));
        File folder = new File(map.getCacheFolder());
        folder.mkdirs();
        for (String name : new String[] { "a", "b" }) {
            map.setFilename(name, name + ".wav");
            map.setCached(name, true);
            Files.write(new File(folder, name + ".wav").toPath(), new byte[] { 1 });
        }
        // A third key pushes the map past two entries. It drops a, the oldest, and deletes a.wav,
        // while b keeps its file.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals("atrue", deleted.toString());
        assertFalse(new File(folder, "a.wav").exists());
        assertFalse(map.contains("a"));
        assertTrue(new File(folder, "b.wav").exists());
        assertTrue(map.contains("c"));
    }
}
