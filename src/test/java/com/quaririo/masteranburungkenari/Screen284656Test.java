/*
 * Tests the Audio284656 screen's row context menu as a real long press builds it, with the host's
 * player and cache service bound. contextMenu lays out the list and asks the row view itself for
 * its menu, while find and titles match entries by their localized titles. nextStart walks the
 * started-service queue for the next start of one service class. setUp clears that queue after the
 * screen starts, so nextStart only sees starts caused by the test. Row 0 is an asset track and row
 * 3 the remote track at REMOTE_URI.
 */
package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio284656 screen with the player and the cache service bound as the system binds them. */
@RunWith(RobolectricTestRunner.class)
public class Screen284656Test {
    private static final String P = Host.P;
    /**
     * The URI that row 3 holds before any test replaces it; the download test checks this exact
     * value in the downloader's extras and the cache record.
     */
    private static final String REMOTE_URI = "https://example.com/kenari/kenari_master_song.wav";

    private Application app;
    private Host host;
    private AudioCacheService cacheService;
    private Audio284656 activity;

    @Before
    public void setUp() {
        host = new Host();
        app = host.app;
        cacheService = host.cache;
        activity = Robolectric.buildActivity(Audio284656.class).setup().get();
        Host.idle();
        // Starts made while the screen came up are dropped here; otherwise nextStart could return
        // one of them.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The context menu a long press on the row opens, by title. */
    private List<MenuItem> contextMenu(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // room for every row, so each one is laid out
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // createContextMenu on the row view runs the same menu creation a long press triggers,
        // filling this builder.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<MenuItem>();
        for (int i = 0; i < menu.size(); i++)
            items.add(menu.getItem(i));
        return items;
    }

    private static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<String>();
        for (MenuItem item : items)
            titles.add(item.getTitle().toString());
        return titles;
    }

    /**
     * Titles are compared with the localized string, so a missing entry fails with the list of
     * titles actually offered.
     */
    private MenuItem find(List<MenuItem> items, int title) {
        for (MenuItem item : items)
            if (item.getTitle().toString().equals(activity.getString(title)))
                return item;
        throw new AssertionError("no " + activity.getString(title) + " in " + titles(items));
    }

    private Intent nextStart(Class<?> service) {
        Intent intent;
        // Each call consumes intents from the queue, skipping those without a component or for
        // another class; a second call continues after the last match, which the cancel check
        // relies on.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName()))
                return intent;
        throw new AssertionError("no start of " + service.getSimpleName());
    }

    @Test
    public void downloadFromTheRowMenuGoesThroughTheBoundCacheAndCanBeCancelled() {
        List<MenuItem> menu = contextMenu(3);
        List<String> titles = titles(menu);
        assertTrue(titles.contains(activity.getString(R.string.audio_context_menu_download_and_play)));
        assertTrue(titles.contains(activity.getString(R.string.audio_context_menu_stream)));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_cancel_download)));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_remove_from_cache)));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_pause)));

        // the bound cache service queues the download itself and hands it to the downloader
        assertTrue(activity.onContextItemSelected(find(menu, R.string.audio_context_menu_download)));
        Intent download = nextStart(FileDownloader.class);
        assertEquals(REMOTE_URI, download.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.QUEUED, cacheService.getItem(REMOTE_URI).state);
        // Idling lets the row refresh so the next menu and the state mark reflect the queued
        // download.
        Host.idle();

        // while it downloads the row shows so and offers to cancel instead
        menu = contextMenu(3);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        View mark = list.getLayoutManager().findViewByPosition(3).findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, mark.getVisibility());
        titles = titles(menu);
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_download)));
        // Cancelling goes to the same FileDownloader service, told apart by the CANCEL action,
        // with the same FROM_URI extra.
        activity.onContextItemSelected(find(menu, R.string.audio_context_menu_cancel_download));
        Intent cancel = nextStart(FileDownloader.class);
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(REMOTE_URI, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void assetRowOffersPlayOnlyAndTrackInfoOfTheRemoteRowShowsItsTitleAndDescription() throws Exception {
        List<MenuItem> menu = contextMenu(0);
        List<String> titles = titles(menu);
        assertTrue(titles.contains(activity.getString(R.string.audio_context_menu_play)));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_download)));
        assertFalse(titles.contains(activity.getString(R.string.audio_context_menu_stream)));

        // the remote track's tags are read from its URL (none under the host), then the dialog opens
        activity.onContextItemSelected(find(contextMenu(3), R.string.audio_context_menu_track_info));
        // The tag lookup finishes later, so the test waits for showingTrackInfo before taking the
        // latest dialog.
        host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.showingTrackInfo;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        View view = dialog.findViewById(R.id.title_text);
        assertEquals("Canary Master Song", ((TextView) view).getText().toString());
        assertEquals("A champion canary song to download", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // without tags the artist row is hidden
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopyWhenThePlayerHoldsNoPlaylist() throws Exception {
        File served = new File(app.getCacheDir(), "served");
        served.mkdirs();
        Files.write(new File(served, "master.wav").toPath(), StandInStreamServer.makeTone(8000, 1, 880));
        StandInStreamServer server = new StandInStreamServer(served);
        server.start();
        try {
            // Every source reports a 10000 ms duration and no preparation delay, so the player can
            // reach the playing state.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            AudioItem master = ((PlaylistAdapter) activity.trackList.getAdapter()).getItem(3);
            master.uri = server.url("files/master.wav");
            // the player's process was restarted: the play request has to load this screen's playlist
            host.player.setPlaylist(null);
            // Download and play must fetch the file into the cache and, with no playlist in the
            // player, load this screen's list before playing.
            activity.onContextItemSelected(find(contextMenu(3), R.string.audio_context_menu_download_and_play));
            host.await(() -> host.player.isPlaying());
            assertTrue(cacheService.isCached(master.uri));
            assertEquals("Canary Master Song", host.player.getTitle());
            // Not streaming, together with isCached, shows the player plays the cached copy rather
            // than the URL.
            assertFalse(host.player.isStreaming());
        } finally {
            // The server is stopped in finally so a failed assertion does not leave it running for
            // later tests.
            server.stop();
        }
    }
}
