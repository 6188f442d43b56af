/*
 * Tests the playlist layer: screens listing their tracks, the per-screen playlist managers that
 * expand, save and load a JSON playlist file, the Playlist rules for advance, previous and
 * shuffle, and the row adapter. Screen tests launch an activity and settle, repeating delivery of
 * started services until none is queued, so a manager's reply and anything it starts have run
 * before the rows are read. Manager tests call onHandleIntent on a freshly built manager instead.
 * They read the last local broadcast recorded through Host.record, whose action and STATUS extra
 * give the outcome.
 */
package com.quaririo.masteranburungkenari;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String P = Host.P;
    /**
     * All managers share these extra keys, while each manager has its own prefix for actions.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Playlist file of the Audio284651 folder screen, in the app's private files directory.
     */
    private static final String FILE51 = "Audio284651_playlist.json";
    /**
     * One hour in milliseconds. Ages are given in hours so tests can sit on either side of one
     * day, for example 23 and 25.
     */
    private static final long HOUR = 3600000L;

    /**
     * Set by listen; this live list fills as broadcasts arrive.
     */
    private List<Intent> received;
    private Application app;
    private Host host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        host = new Host();
        app = host.app;
    }

    @After
    public void tearDown() {
        host.close(controller);
    }

    private Activity start(Class<? extends Activity> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        Host.idle();
        return controller.get();
    }

    /** Runs the services the screens start, and what their replies start, until none is left. */
    private void settle() throws Exception {
        // await has already idled and delivered. This extra idle before the check lets a reply
        // start its next service, so settle ends only after a round that queues nothing.
        host.await(() -> {
            Host.idle();
            return shadowOf(app).peekNextStartedService() == null;
        });
    }

    /**
     * Measures and lays out the list by hand so its children are bound before they are read. The
     * 4000 px height leaves room for every row, since only attached children are read.
     */
    private static List<String> rowTitles(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        return titles;
    }

    private void writePlaylist(String file, long savedMillis, String title) throws Exception {
        // A one-track playlist in the managers' file format. The timestamp is in milliseconds, so
        // the caller controls its age, and the id is the Audio284651 class name.
        String json = "{\"timestamp\":" + savedMillis + ",\"id\":\"" + Audio284651.class.getName()
                + "\",\"name\":\"Audio284651/playlist_771152_633959_284651\",\"folder\":\"audio\",\"tracks\":["
                + "{\"type\":\"file\",\"uri\":\"kenari_call.wav\",\"title\":\"" + title + "\",\"description\":\"\"}]}";
        FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private void listen(String managerPrefix) {
        // Every reply a manager can broadcast, so lastReceived sees success and failure alike.
        String[] actions = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" };
        for (int i = 0; i < actions.length; i++)
            actions[i] = managerPrefix + "broadcast." + actions[i];
        received = host.record(actions);
    }

    private Intent lastReceived() {
        // Idles first so local broadcasts still queued are delivered before the last one is taken.
        Host.idle();
        return received.get(received.size() - 1);
    }

    private static Intent managerIntent(String managerPrefix, String action, Class<?> manager, String filename) {
        // Explicit intent to the manager class. The filename is optional, because CANCEL and the
        // SAVE error case carry none.
        Intent intent = new Intent(managerPrefix + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * For example, playlist(3) holds t0.wav to t2.wav titled T0 to T2, in that order.
     */
    private static Playlist playlist(int count) {
        String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander("id", "key").expand(files, titles, descriptions, types).build();
    }

    @Test
    public void screenListsItsTracks() {
        Activity activity = start(Audio284656.class);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio284656_track_titles)), rowTitles(activity));
    }

    @Test
    public void folderScreenWithoutSavedPlaylistExpandsSavesAndShowsTheFolderFiles() throws Exception {
        Activity activity = start(Audio284651.class);
        // With no saved file, settle runs the whole chain: the folder is expanded, the result
        // saved and the rows shown.
        settle();
        assertEquals(Arrays.asList("Canary Long Trill", "Lesson 1 Warble", "Lesson 2 Trill", "Lesson 3 Rolling",
                "Canary Night Song", "Canary Live Radio"), rowTitles(activity));
        assertTrue(app.getFileStreamPath(FILE51).exists());
        // The SAVED status is kept where readStatus finds it after the manager has finished.
        assertEquals(PlaylistStatus.SAVED, Audio284651_PlaylistManager.readStatus(app));
    }

    @Test
    public void folderScreenShowsASavedPlaylistUnderADayOld() throws Exception {
        // Twenty-three hours is inside one day, so the saved single-track list is shown instead of
        // the folder's six tracks.
        writePlaylist(FILE51, System.currentTimeMillis() - 23 * HOUR, "Saved Canary");
        Activity activity = start(Audio284651.class);
        settle();
        assertEquals(Arrays.asList("Saved Canary"), rowTitles(activity));
    }

    @Test
    public void rotationKeepsTheListTheManagerGave() throws Exception {
        Activity activity = start(Audio284651.class);
        settle();
        List<String> rows = rowTitles(activity);
        assertEquals(6, rows.size());
        // setUp does not set the media info here, so play could not open a source without this
        // line.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // play with no track chosen starts the first one
        activity.findViewById(R.id.play).performClick();
        settle();
        assertTrue(host.player.isPlaying());
        // recreate rebuilds the activity as rotation would. The new screen must show the same rows
        // without expanding again.
        controller.recreate();
        settle();
        assertEquals(rows, rowTitles(controller.get()));
        // the reloaded playlist handed to the player keeps the playing track as its current one
        assertEquals(0, host.player.getPlaylist().getCurrentIndex());
    }

    /**
     * Runs both create and prepare on a fresh menu, so the check marks come from the stored modes.
     */
    private Menu menu() {
        Activity activity = controller.get();
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void shuffleAndRepeatModesSurviveARestart() {
        start(Audio284656.class);
        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        // The first screen is fully destroyed, so the second can get the modes only from what was
        // stored.
        controller.pause().stop().destroy();
        start(Audio284656.class);
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void staleOrFutureSavedPlaylistIsNotLoadedUnlessMaxAgeIsZero() throws Exception {
        String prefix = Audio284651_PlaylistManager.getIntentPrefix();
        listen(prefix);
        Audio284651_PlaylistManager manager = Robolectric.buildService(Audio284651_PlaylistManager.class).create().get();
        // Twenty-five hours old is past one day, and an hour in the future is refused as well.
        // Both answer PLAYLIST_NOT_LOADED with status STALE.
        for (long age : new long[] { 25 * HOUR, -HOUR }) {
            writePlaylist(FILE51, System.currentTimeMillis() - age, "Old");
            manager.onHandleIntent(managerIntent(prefix, "LOAD", Audio284651_PlaylistManager.class, FILE51));
            Intent reply = lastReceived();
            assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
            assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));
        }
        // The file left is the one dated an hour ahead. The intent from createLoadIntent still
        // loads it, so Old becomes the current playlist's first title.
        manager.onHandleIntent(Audio284651_PlaylistManager.createLoadIntent(app, FILE51));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", lastReceived().getAction());
        assertEquals("Old", Audio284651_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void missingPlaylistFileIsReportedNotFound() {
        String prefix = P + "Audio284653.PlaylistManager.";
        listen(prefix);
        // No file of this name is written, so the load must answer NOT_FOUND.
        Intent load = managerIntent(prefix, "LOAD", Audio284653_PlaylistManager.class, "none.json");
        Robolectric.buildService(Audio284653_PlaylistManager.class).create().get().onHandleIntent(load);
        Intent reply = lastReceived();
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsALoadThatFollows() throws Exception {
        String prefix = Audio284656_PlaylistManager.getActionPrefix();
        listen(prefix);
        writePlaylist("Audio284656_playlist.json", System.currentTimeMillis(), "Fresh");
        Audio284656_PlaylistManager manager = Robolectric.buildService(Audio284656_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, and the LOAD that follows is handled directly. Even
        // though the file is fresh, the load must end in ERROR with CANCELLED_LOADING.
        manager.onStartCommand(managerIntent(prefix, "CANCEL", Audio284656_PlaylistManager.class, null), 0, 1);
        manager.onHandleIntent(managerIntent(prefix, "LOAD", Audio284656_PlaylistManager.class, "Audio284656_playlist.json"));
        Intent reply = lastReceived();
        assertEquals(prefix + "broadcast.ERROR", reply.getAction());
        assertEquals("CANCELLED_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutFilenameIsAnError() {
        String prefix = Audio284656_PlaylistManager.getActionPrefix();
        listen(prefix);
        // A current playlist exists, so the failure can come only from the missing FILENAME extra.
        Audio284656_PlaylistManager.setCurrentPlaylist(playlist(2));
        Robolectric.buildService(Audio284656_PlaylistManager.class).create().get()
                .onHandleIntent(managerIntent(prefix, "SAVE", Audio284656_PlaylistManager.class, null));
        Intent reply = lastReceived();
        assertEquals(prefix + "broadcast.ERROR", reply.getAction());
        assertEquals("ERROR_SAVING", reply.getStringExtra(EXTRA + "STATUS"));
        // The failure is also kept as the manager's stored status.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio284656_PlaylistManager.getStatus(app));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        p.setCurrentIndex(2);
        // OFF: the end of the list stops automatic play, but a manual next wraps round
        assertNull(p.advance(Playlist.TrackAdvance.AUTOMATIC));
        // A null advance leaves the current index unchanged.
        assertEquals(2, p.getCurrentIndex());
        assertEquals("T0", p.advance(Playlist.TrackAdvance.MANUAL).title);
        // previous from T0 wraps back to the last track.
        assertEquals("T2", p.previous().title);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The current track is T2 again, so ALL_TRACKS wraps automatic play to T0.
        assertEquals("T0", p.advance(Playlist.TrackAdvance.AUTOMATIC).title);
        // ONE_TRACK repeats when the track ends; the user still moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // From T0, an automatic advance returns T0 itself.
        assertEquals("T0", p.advance(Playlist.TrackAdvance.AUTOMATIC).title);
        assertEquals("T1", p.advance(Playlist.TrackAdvance.MANUAL).title);
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentAndPreviousRetracesIt() {
        Playlist p = playlist(6);
        // The index is set before shuffle is called, so the shuffled order starts from track 3.
        // Five advances must then reach the other five tracks.
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        int[] order = new int[6];
        order[0] = 3;
        Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        for (int i = 1; i < 6; i++) {
            p.advance(Playlist.TrackAdvance.AUTOMATIC);
            order[i] = p.getCurrentIndex();
            played.add(order[i]);
        }
        assertEquals(6, played.size());
        // With all six played and repeat off, one more automatic advance returns null.
        assertNull(p.advance(Playlist.TrackAdvance.AUTOMATIC));
        // The null advance left the current index on order[5]. Each previous steps back one, so it
        // returns order[4] first and ends at 3, which is order[0].
        for (int i = 4; i >= 0; i--)
            assertEquals(order[i], p.indexOf(p.previous()));
        // the list keeps its order, so list positions stay playlist indexes
        assertEquals("T0", p.getItem(0).title);
    }

    @Test
    public void rowsMarkTheCurrentTrackStateAndReportTaps() {
        // The current index and state are set after the adapter is attached but before layout,
        // which is when the rows are bound and read them.
        Playlist p = playlist(3);
        // A one-element array lets the anonymous listener record the tapped position.
        final int[] tapped = { -1 };
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.setAdapter(new PlaylistAdapter(app, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                tapped[0] = position;
            }
        }, null, p, R.layout.audio_list_row_audio284653));
        p.setCurrentIndex(1);
        p.playerState = AudioService.PlayerState.Paused;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // The current, paused row shows its state icon and is activated. The other rows keep the
        // icon INVISIBLE, still taking space, and are not activated.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertTrue(list.getChildAt(1).isActivated());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        assertFalse(list.getChildAt(0).isActivated());
        // A click on a row reports that row's position, 2, to the listener.
        list.getChildAt(2).performClick();
        assertEquals(2, tapped[0]);
    }
}
