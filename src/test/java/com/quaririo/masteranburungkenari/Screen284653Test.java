package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Screen284653Test {
    private static final String P = "com.quaririo.masteranburungkenari.";
    private static final int STREAM_ROW = 3;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio284653> controller;
    private AudioCacheService cache;
    private StandInStreamServer server;

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        if (server != null)
            server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and their results reach the main thread. */
    private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    /** Starts the screen bound to real player and cache services, as the system would bind them. */
    private Audio284653 start() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new LocalBinder<AudioCacheService>(cache));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new LocalBinder<AudioService>(player));
        controller = Robolectric.buildActivity(Audio284653.class).setup();
        idle();
        return controller.get();
    }

    private static AudioItem row(Audio284653 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /** The groups that a long press on the row offers, as the adapter asks the screen for them. */
    private static List<Integer> menuGroups(Audio284653 activity, int position) {
        final List<Integer> groups = new ArrayList<Integer>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] { ContextMenu.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("add") && args.length == 4)
                            groups.add((Integer) args[0]);
                        return method.getReturnType() == ContextMenu.class ? proxy : null;
                    }
                });
        activity.onCreateItemContextMenu(menu, position);
        return groups;
    }

    private static void choose(Audio284653 activity, int group, int position) {
        assertTrue(activity.onContextItemSelected(new MenuBuilder(activity).add(group, position, 0, "")));
        idle();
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
        radio.uri = server.url("stream");

        choose(activity, 6, STREAM_ROW);
        idleUntil(() -> activity.showingTrackInfo);
        String nl = System.getProperty("line.separator");
        assertEquals(radio.title + nl + nl + "Stand-in Artist - Stand-in Tone", activity.trackTitle);
        assertTrue(activity.trackShoutcast.startsWith(activity.getString(R.string.metadata_status_online)));
        assertNull(activity.lastBadHtml);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
    }

    @Test
    public void unreachableStatsAreRememberedAndNotAskedForAgain() throws Exception {
        final Audio284653 activity = start();
        StandInStreamServer gone = new StandInStreamServer(app.getCacheDir());
        gone.start();
        AudioItem radio = row(activity, STREAM_ROW);
        radio.uri = gone.url("stream");
        gone.stop();

        choose(activity, 6, STREAM_ROW);
        idleUntil(() -> activity.showingTrackInfo);
        assertEquals(radio.uri, activity.lastBadHtml);
        assertEquals(radio.title, activity.trackTitle);
        assertEquals("", activity.trackShoutcast);

        // the second request shows the title at once, with no lookup running
        activity.showingTrackInfo = false;
        activity.removeDialog(2);
        choose(activity, 6, STREAM_ROW);
        assertTrue(activity.showingTrackInfo);
        assertNull(activity.infoTask);
    }

    @Test
    public void playerStateChangeStopsAStalePlayingCacheRecord() throws Exception {
        Audio284653 activity = start();
        final String uri = row(activity, STREAM_ROW).uri;
        cache.setStatus(uri, CacheItem.CacheState.PLAYING);

        Intent stopped = new Intent(P + "broadcast.STATE_CHANGED");
        stopped.addCategory(Intent.CATEGORY_DEFAULT);
        stopped.putExtra(P + "extra.STATE", AudioService.PlayerState.Stopped.name());
        LocalBroadcastManager.getInstance(app).sendBroadcast(stopped);
        idleUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.STOPPED);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(uri).state);
    }
}
