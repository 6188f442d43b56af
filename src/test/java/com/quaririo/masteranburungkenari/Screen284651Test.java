/*
 * Exercises the folder screen Audio284651 against the host's cache service and player. It also
 * provides static helpers that RingtoneTest and Screen284653Test reuse: start waits for the
 * playlist adapter, rowOf and item find a row by title, menuGroups lists the group ids a long
 * press would offer, and choose feeds a picked entry back to onContextItemSelected. The tests
 * follow a long press through cache state, where downloading or removing a cached copy changes
 * both the offered groups and the row's state mark. Tests that start their own server must store
 * it in the field so tearDown can stop it.
 */
package com.quaririo.masteranburungkenari;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The folder screen on the host's services; its helpers serve the other tests of screens too. */
@RunWith(RobolectricTestRunner.class)
public class Screen284651Test {
    private Host host;
    private AudioCacheService cache;
    private ActivityController<Audio284651> controller;
    private StandInStreamServer server;

    @Before
    public void setUp() {
        host = new Host();
        cache = host.cache;
    }

    @After
    public void tearDown() {
        host.close(controller);
        if (server != null)
            server.stop();
        // Resets the static registration under "audio_cache.dat" to null so no test leaves it set
        // for the next.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private Audio284651 start() throws Exception {
        controller = start(host);
        return controller.get();
    }

    /** Starts the folder screen and lets it expand its playlist. */
    static ActivityController<Audio284651> start(Host host) throws Exception {
        // setup() alone is not enough: the adapter appears only once the playlist is expanded, so
        // the helper waits for it through host.await.
        ActivityController<Audio284651> controller = Robolectric.buildActivity(Audio284651.class).setup();
        host.await(() -> controller.get().trackList.getAdapter() != null);
        return controller;
    }

    static int rowOf(Audio284651 activity, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) activity.trackList.getAdapter();
        // Linear search by title; the first matching row wins, and a missing title fails with an
        // AssertionError naming it.
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (title.equals(adapter.getItem(i).title))
                return i;
        throw new AssertionError(title);
    }

    static AudioItem item(Audio284651 activity, String title) {
        return ((PlaylistAdapter) activity.trackList.getAdapter()).getItem(rowOf(activity, title));
    }

    /** The groups that a long press on the row offers, as the adapter asks the screen for them. */
    static List<Integer> menuGroups(PlaylistAdapter.ContextMenuListener screen, int position) {
        // A dynamic proxy stands in for a ContextMenu and records the first argument of every
        // four-argument add call, which is the group id.
        final List<Integer> groups = new ArrayList<Integer>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4)
                        groups.add((Integer) args[0]);
                    // Methods returning ContextMenu get the proxy back so chained header calls
                    // keep working; everything else, including add, gets null.
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        screen.onCreateItemContextMenu(menu, position);
        return groups;
    }

    /** Picks the group's entry from the row's long-press menu. */
    static void choose(Activity activity, int group, int position) {
        // A throwaway MenuBuilder carries the group id and, as the item id, the row position; the
        // assertion requires the screen to report the entry as handled.
        assertTrue(activity.onContextItemSelected(new MenuBuilder(activity).add(group, position, 0, "")));
    }

    /** Whether the row shows a cache or player mark. */
    private static boolean marked(Audio284651 activity, int position) {
        RecyclerView list = activity.trackList;
        // The list is laid out at a fixed 480 by 4000 size first, because
        // findViewHolderForAdapterPosition only finds rows that have been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadFromALongPressLandsInTheCacheAndTheRowShowsIt() throws Exception {
        final Audio284651 activity = start();
        File served = new File(host.app.getCacheDir(), "served");
        served.mkdirs();
        java.nio.file.Files.write(new File(served, "night.wav").toPath(), StandInStreamServer.makeTone(8000, 1, 660));
        server = new StandInStreamServer(served);
        server.start();
        final int row = rowOf(activity, "Canary Night Song");
        final AudioItem night = item(activity, "Canary Night Song");
        night.uri = server.url("files/night.wav");
        List<Integer> before = menuGroups(activity, row);
        assertTrue(before.contains(11) && before.contains(12));
        assertFalse(before.contains(19));
        assertFalse(marked(activity, row));

        // Choosing group 12 starts the fetch in the background; the test waits until the cache
        // reports the URI as cached before checking the file and the row mark.
        choose(activity, 12, row);
        host.await(() -> cache.isCached(night.uri));
        assertTrue(new File(cache.getCachePath(night.uri)).exists());
        assertTrue(marked(activity, row));
        List<Integer> after = menuGroups(activity, row);
        assertTrue(after.contains(19));
        assertFalse(after.contains(11) || after.contains(12));
        // a live stream is never offered for download
        List<Integer> live = menuGroups(activity, rowOf(activity, "Canary Live Radio"));
        assertFalse(live.contains(11) || live.contains(12) || live.contains(19));
    }

    @Test
    public void removeFromCacheDeletesTheFileAndOffersDownloadAgain() throws Exception {
        final Audio284651 activity = start();
        final int row = rowOf(activity, "Canary Night Song");
        final String uri = item(activity, "Canary Night Song").uri;
        // The cached state is built by hand: a file at the path the cache map builds for the URI,
        // that path recorded, and the downloaded flag set.
        File file = new File(cache.cacheMap.buildPath(uri));
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        cache.cacheMap.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        assertTrue(menuGroups(activity, row).contains(19));

        choose(activity, 19, row);
        // Removal runs asynchronously, so the test waits until the URI is no longer cached before
        // checking that the file was deleted.
        host.await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
        assertTrue(menuGroups(activity, row).contains(12));
    }

    @Test
    public void refreshSpinsUntilTheFolderIsExpandedAgain() throws Exception {
        Audio284651 activity = start();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // No action view means no spinner; selecting refresh installs one, and expanding the
        // folder again clears it.
        assertNull(refresh.getActionView());

        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.await(() -> refresh.getActionView() == null);
    }

    @Test
    public void clearPlayPositionRewindsThePlayingTrackAndForgetsItsStoredPosition() throws Exception {
        // Every media source reports a 10000 ms duration and no preparation delay, so playback can
        // advance under the paused main looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Audio284651 activity = start();
        final int trill = rowOf(activity, "Canary Long Trill");
        final String uri = item(activity, "Canary Long Trill").uri;
        activity.onItemClick(trill);
        host.await(() -> cache.getItem(uri).state == CacheItem.CacheState.PLAYING);
        // 3000 ms of looper time moves the trill to about 3000 ms before the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // another track stores where this one was left; coming back starts it afresh
        activity.onItemClick(rowOf(activity, "Canary Night Song"));
        host.await(() -> cache.getItem(uri).progress >= 3000);
        activity.onItemClick(trill);
        // Waiting for isCurrentIndex(trill) keeps the 2000 ms advance from landing on the night
        // song.
        host.await(() -> host.player.isPlaying() && host.player.getPlaylist().isCurrentIndex(trill));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // After 2000 more ms the position is at least 2000; choosing group 18 must then bring both
        // the live position and the stored progress to 0.
        assertTrue(host.player.getPosition() >= 2000);
        assertTrue(menuGroups(activity, trill).contains(18));

        choose(activity, 18, trill);
        Host.idle();
        assertEquals(0, host.player.getPosition());
        assertEquals(0, cache.getItem(uri).progress);
    }
}
