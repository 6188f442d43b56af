/*
 * Checks the Audio284653 screen's long-press offers for each kind of track, and its track-info
 * lookup for the live stream in row STREAM_ROW, using the shared menuGroups and choose helpers.
 * The info tests point the stream row at a local stream server, either running or deliberately
 * stopped. They then read the activity's fields showingTrackInfo, trackTitle, trackShoutcast,
 * lastBadHtml and infoTask. A last test sends a player state broadcast and checks that the cache
 * service's record follows it.
 */
package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.quaririo.masteranburungkenari.Screen284651Test.menuGroups;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Screen284653Test {
    private static final String P = Host.P;
    /**
     * Row of the live stream in this screen's list; the tests rely on that row order.
     */
    private static final int STREAM_ROW = 3;

    private Host host;
    private Application app;
    private AudioCacheService cache;
    private ActivityController<Audio284653> controller;
    private StandInStreamServer server;

    @Before
    public void setUp() {
        host = new Host();
        app = host.app;
        cache = host.cache;
    }

    @After
    public void tearDown() {
        host.close(controller);
        if (server != null)
            server.stop();
    }

    private Audio284653 start() {
        controller = Robolectric.buildActivity(Audio284653.class).setup();
        // Idling after setup lets the screen's posted work run before a test reads its list.
        Host.idle();
        return controller.get();
    }

    private static AudioItem row(Audio284653 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    private static void choose(Audio284653 activity, int group, int position) {
        Screen284651Test.choose(activity, group, position);
        // Idles after each choice so work the screen posts on the main looper has run before the
        // test looks at the result.
        Host.idle();
    }

    @Test
    public void longPressOffersWhatEachTrackAllows() {
        Audio284653 activity = start();
        // an asset file plays; it is no web file, so nothing to download, stream or remove
        List<Integer> file = menuGroups(activity, 0);
        assertTrue(file.contains(6));
        assertTrue(file.contains(14));
        for (int group : new int[] { 11, 12, 13, 15, 16, 17, 19 })
            assertFalse(file.contains(group));
        // the live stream streams, and a live stream is never downloaded
        List<Integer> stream = menuGroups(activity, STREAM_ROW);
        assertTrue(stream.contains(15));
        assertFalse(stream.contains(11));
        assertFalse(stream.contains(12));
        assertFalse(stream.contains(14));
    }

    @Test
    public void liveStreamInfoShowsTheServersStats() throws Exception {
        final Audio284653 activity = start();
        server = new StandInStreamServer(app.getCacheDir());
        server.start();
        AudioItem radio = row(activity, STREAM_ROW);
        // The stream row now points at the local server, whose stream answers with artist and
        // title metadata.
        radio.uri = server.url("stream");

        choose(activity, 6, STREAM_ROW);
        host.await(() -> activity.showingTrackInfo);
        String nl = System.getProperty("line.separator");
        // The title is the track title, two line separators and then "artist - title", using the
        // platform separator so the check holds on any host.
        assertEquals(radio.title + nl + nl + "Stand-in Artist - Stand-in Tone", activity.trackTitle);
        assertTrue(activity.trackShoutcast.startsWith(activity.getString(R.string.metadata_status_online)));
        assertNull(activity.lastBadHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
    }

    @Test
    public void unreachableStatsAreRememberedAndNotAskedForAgain() throws Exception {
        final Audio284653 activity = start();
        // Starting and then stopping the server yields a URL with nothing listening, so the stats
        // lookup fails.
        StandInStreamServer gone = new StandInStreamServer(app.getCacheDir());
        gone.start();
        AudioItem radio = row(activity, STREAM_ROW);
        radio.uri = gone.url("stream");
        gone.stop();

        choose(activity, 6, STREAM_ROW);
        host.await(() -> activity.showingTrackInfo);
        // The failed URI is kept in lastBadHtml and the dialog still opens, with the bare title
        // and an empty stats text.
        assertEquals(radio.uri, activity.lastBadHtml);
        assertEquals(radio.title, activity.trackTitle);
        assertEquals("", activity.trackShoutcast);

        // the second request shows the title at once, with no lookup running
        activity.showingTrackInfo = false;
        // The flag and the dialog are reset by hand so the second choice has to show the info
        // again.
        activity.removeDialog(2);
        choose(activity, 6, STREAM_ROW);
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.infoTask);
    }

    @Test
    public void playerStateChangeStopsAStalePlayingCacheRecord() throws Exception {
        Audio284653 activity = start();
        final String uri = row(activity, STREAM_ROW).uri;
        // Marks the stream's record PLAYING without the player running, so the record is stale.
        cache.setStatus(uri, CacheItem.CacheState.PLAYING);

        Intent stopped = new Intent(P + "broadcast.STATE_CHANGED");
        // The intent goes through LocalBroadcastManager, with CATEGORY_DEFAULT and the state given
        // as the enum constant's name.
        stopped.addCategory(Intent.CATEGORY_DEFAULT);
        stopped.putExtra(P + "extra.STATE", AudioService.PlayerState.Stopped.name());
        LocalBroadcastManager.getInstance(app).sendBroadcast(stopped);
        host.await(() -> cache.getItem(uri).state == CacheItem.CacheState.STOPPED);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(uri).state);
    }
}
