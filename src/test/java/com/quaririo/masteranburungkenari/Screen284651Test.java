package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Screen284651Test {
    private static final String P = "com.quaririo.masteranburungkenari.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private ActivityController<Audio284651> controller;
    private AudioCacheService cache;
    private StandInStreamServer server;

    @Before
    public void setUp() {
        // the manager is a process-wide singleton: each test starts with a fresh one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        for (ServiceController<? extends Service> c : running.values())
            c.destroy();
        if (server != null)
            server.stop();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Starts the folder screen bound to real player and cache services, and lets it expand its playlist. */
    private Audio284651 start() throws Exception {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new LocalBinder<AudioCacheService>(cache));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), new LocalBinder<AudioService>(player));
        controller = Robolectric.buildActivity(Audio284651.class).setup();
        final Audio284651 activity = controller.get();
        await(() -> activity.trackList.getAdapter() != null);
        return activity;
    }

    /** Runs the services that the code started (one instance per class, as the system does), except the bound ones. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioCacheService.class.getName()) || name.equals(AudioService.class.getName()))
                continue;
            if (name.equals(Audio284651_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio284651_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                continue;
            }
            ServiceController<? extends Service> c = running.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, c);
            }
            c.withIntent(intent).startCommand(0, running.size());
        }
    }

    private void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rowOf(Audio284651 activity, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) activity.trackList.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (title.equals(adapter.getItem(i).title))
                return i;
        throw new AssertionError(title);
    }

    /** The groups that a long press on the row offers. */
    private static List<Integer> menuGroups(Audio284651 activity, int position) {
        final List<Integer> groups = new ArrayList<Integer>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
                    if (method.getName().equals("add") && args.length == 4)
                        groups.add((Integer) args[0]);
                    return method.getReturnType() == ContextMenu.class ? proxy : null;
                });
        activity.onCreateItemContextMenu(menu, position);
        return groups;
    }

    private static void choose(Audio284651 activity, int group, int position) {
        assertTrue(activity.onContextItemSelected(new MenuBuilder(activity).add(group, position, 0, "")));
    }

    /** Whether the row shows a cache or player mark. */
    private static boolean marked(Audio284651 activity, int position) {
        RecyclerView list = activity.trackList;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void downloadFromALongPressLandsInTheCacheAndTheRowShowsIt() throws Exception {
        final Audio284651 activity = start();
        File served = new File(app.getCacheDir(), "served");
        served.mkdirs();
        java.nio.file.Files.write(new File(served, "night.wav").toPath(), StandInStreamServer.makeTone(8000, 1, 660));
        server = new StandInStreamServer(served);
        server.start();
        final int row = rowOf(activity, "Canary Night Song");
        final AudioItem night = ((PlaylistAdapter) activity.trackList.getAdapter()).getItem(row);
        night.uri = server.url("files/night.wav");
        List<Integer> before = menuGroups(activity, row);
        assertTrue(before.contains(11) && before.contains(12));
        assertFalse(before.contains(19));
        assertFalse(marked(activity, row));

        choose(activity, 12, row);
        await(() -> cache.isCached(night.uri));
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
        final String uri = ((PlaylistAdapter) activity.trackList.getAdapter()).getItem(row).uri;
        File file = new File(cache.cacheMap.buildPath(uri));
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        cache.cacheMap.setPath(uri, file.getPath());
        cache.setFlag(uri, true);
        assertTrue(menuGroups(activity, row).contains(19));

        choose(activity, 19, row);
        await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
        assertTrue(menuGroups(activity, row).contains(12));
    }

    @Test
    public void refreshSpinsUntilTheFolderIsExpandedAgain() throws Exception {
        Audio284651 activity = start();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        await(() -> refresh.getActionView() == null);
    }
}
