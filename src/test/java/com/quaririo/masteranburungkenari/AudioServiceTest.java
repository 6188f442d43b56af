/*
 * Drives the Audio284653 screen and the AudioService it binds through Robolectric, and checks that
 * playback, the on-screen controls and the service state agree. Each test builds a fresh Host,
 * which creates and binds the cache and player services. After every user action the helpers idle
 * the main looper and hand each intent the app passed to startService to its service, so the
 * command a click sends has run before the assertions. The media info provider installed in setUp
 * records every source MediaPlayer is asked to open, which lets tests prove whether a stream or a
 * file was played.
 */
package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through screen 284653 (three asset tracks and a live stream) and its bound AudioService.
 * MediaPlayer is Robolectric's ShadowMediaPlayer: every source is given 10 s of media.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package-name prefix shared with Host; the tests build the service's extra keys from it, such
     * as the track index key.
     */
    private static final String P = Host.P;
    /**
     * Duration in milliseconds given to every source. Advancing the clock by it reaches a track's
     * end. The seek bar maximum and the 0:10 total label both derive from it.
     */
    private static final int LENGTH = 10000;
    /**
     * The live stream's row, after the three asset rows; the repeat tests rely on it being the
     * last row.
     */
    private static final int STREAM_ROW = 3;

    /**
     * Every DataSource opened, in order. JUnit makes a new test instance per test, so each test
     * starts with an empty list.
     */
    private final List<DataSource> sources = new ArrayList<DataSource>();
    private Application app;
    private Host host;
    /**
     * Set only by start. Tests that never launch the screen leave it null, and Host.close then
     * tears down just the services.
     */
    private ActivityController<Audio284653> controller;
    private AudioCacheService cache;
    private AudioService player;

    @Before
    public void setUp() {
        // Every source gets the same info, 10000 ms long and ready at once, so opening never
        // depends on what the file holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        });
        host = new Host();
        app = host.app;
        cache = host.cache;
        player = host.player;
        // Handles the work the services posted while being created before any test step runs.
        Host.idle();
    }

    @After
    public void tearDown() {
        host.close(controller);
    }

    /**
     * Advances the shadow main looper clock. That clock moves the shadow player's position and
     * fires the service's delayed callbacks, such as the once-a-second position report.
     */
    private static void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setup runs the screen through its full lifecycle. The first idle lets it bind and queue
     * commands, deliver runs them, and the idle inside deliver lets the replies reach the views.
     */
    private Audio284653 start(Intent launch) throws Exception {
        controller = Robolectric.buildActivity(Audio284653.class, launch).setup();
        Host.idle();
        deliver();
        return controller.get();
    }

    /**
     * Every UI helper ends here, because Robolectric queues the commands the screen sends with
     * startService but never runs them.
     */
    private void deliver() throws Exception {
        host.runStartedServices();
        Host.idle();
    }

    private void click(Audio284653 activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(Audio284653 activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    /**
     * Calls the screen's row handler directly, so the list needs no layout pass.
     */
    private void tap(Audio284653 activity, int row) throws Exception {
        activity.onItemClick(row);
        deliver();
    }

    private static String text(Audio284653 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Expected title of a row, read from the same string array the screen lists.
     */
    private String title(int row) {
        return app.getResources().getStringArray(R.array.Audio284653_track_titles)[row];
    }

    /**
     * Index held by the player service's own playlist, which is what the service actually plays.
     */
    private int index() {
        return player.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsFollow() throws Exception {
        Audio284653 activity = start(null);
        tap(activity, 1);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertEquals(title(1), text(activity, R.id.track_title));
        assertFalse(player.isStreaming());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar's range equals the 10000 ms duration, which the total label shows as minutes and
        // seconds, 0:10.
        assertEquals(LENGTH, bar.getMax());
        assertEquals("0:10", text(activity, R.id.time_total));

        // the service reports the position each second
        playFor(3000);
        int shown = bar.getProgress();
        // The bar is updated only at each report, so after 3000 ms it shows at least 2000 and
        // never more than the player's live position.
        assertTrue(shown >= 2000 && shown <= player.getPosition());
        assertEquals(TimeFormatter.format(shown), text(activity, R.id.time_current));
    }

    @Test
    public void pauseResumeNextPreviousAndStop() throws Exception {
        Audio284653 activity = start(null);
        tap(activity, 0);
        playFor(2000);
        click(activity, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        int paused = player.getPosition();
        playFor(2000);
        // While paused, two seconds of clock time must leave the position untouched.
        assertEquals(paused, player.getPosition());

        click(activity, R.id.play);
        assertTrue(player.isPlaying());
        // Resume continues from the paused point instead of restarting, so the position can only
        // have grown.
        assertTrue(player.getPosition() >= paused);

        click(activity, R.id.next);
        assertEquals(1, index());
        assertEquals(title(1), player.getTitle());
        assertTrue(player.isPlaying());
        click(activity, R.id.prev);
        assertEquals(0, index());
        assertTrue(player.isPlaying());

        // stop is in the options menu
        menu(activity, R.id.stop);
        assertTrue(player.isStopped());
        assertFalse(player.hasTrack());
        // A stopped player with no track reports -1 as its position.
        assertEquals(-1, player.getPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
    }

    @Test
    public void movingTheSeekBarSeeks() throws Exception {
        Audio284653 activity = start(null);
        tap(activity, 0);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the bar's listener with fromUser true, as a drag would; setting the progress from
        // code would report the change as not made by the user.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        Host.idle();
        // One idle is enough for the seek to reach the player. 6000 ms is shown as 0:06.
        assertEquals(6000, player.getPosition());
        assertEquals("0:06", text(activity, R.id.time_current));
        playFor(1000);
        // A second more of play moves the bar past 6000, so the reports resume from the new point.
        assertTrue(bar.getProgress() > 6000);
    }

    @Test
    public void trackEndMovesOnByTheRepeatMode() throws Exception {
        Audio284653 activity = start(null);
        // Repeat off: the stream is the last row, so when its 10 s end the player stops and stays
        // on that row.
        menu(activity, R.id.repeat_mode_off);
        tap(activity, STREAM_ROW);
        playFor(LENGTH);
        assertTrue(player.isStopped());
        assertEquals(STREAM_ROW, index());

        menu(activity, R.id.repeat_mode_single);
        // Repeat single: the ended track starts over, so the index is still 1 and the position is
        // back under a second.
        tap(activity, 1);
        playFor(LENGTH);
        assertEquals(1, index());
        assertTrue(player.isPlaying());
        assertTrue(player.getPosition() < 1000);

        menu(activity, R.id.repeat_mode_all);
        // Repeat all: the end of the last row wraps to row 0, and the screen's title follows.
        tap(activity, STREAM_ROW);
        playFor(LENGTH);
        assertEquals(0, index());
        assertTrue(player.isPlaying());
        assertEquals(title(0), text(activity, R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() throws Exception {
        // The AutoPlayTrack extra makes the screen ask for row 2 itself. start delivers that
        // command after binding, so no tap is needed.
        Intent launch = new Intent(app, Audio284653.class).putExtra("AutoPlayTrack", 2);
        Audio284653 activity = start(launch);
        assertTrue(player.isPlaying());
        assertEquals(2, index());
        assertEquals(title(2), text(activity, R.id.track_title));
    }

    @Test
    public void shareSendsTheTitleAndUriOfTheStream() throws Exception {
        Audio284653 activity = start(null);
        tap(activity, STREAM_ROW);
        assertTrue(player.isStreaming());
        String uri = player.getCurrentItem().uri;
        // Only the stream's URI was opened, which proves it was played directly rather than from a
        // cached file.
        assertEquals(Collections.singletonList(DataSource.toDataSource(uri)), sources);

        menu(activity, R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is the listening_to string filled with the stream's title, then a space
        // and the URI.
        assertEquals(activity.getString(R.string.listening_to, title(STREAM_ROW)) + " " + uri,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackThatCannotBeOpenedShowsAnError() throws Exception {
        Audio284653 activity = start(null);
        // The player's own playlist item is changed before the tap, so the tapped row now names a
        // file that cannot be opened. The title is expected to show the track name followed by a
        // parenthesised message.
        player.getPlaylist().getItem(0).uri = "missing.wav";
        tap(activity, 0);
        assertTrue(player.isStopped());
        assertFalse(player.hasTrack());
        assertTrue(text(activity, R.id.track_title).startsWith(title(0) + " ("));
    }

    @Test
    public void remoteTrackPlaysItsCachedCopyElseStreams() throws Exception {
        String url = "https://example.com/kenari/night.wav";
        List<AudioItem> items = new ArrayList<AudioItem>();
        items.add(new AudioItem(AudioItem.Kind.REMOTE_FILE, url, "Night", ""));
        // The service gets its playlist directly and no screen is involved. The third argument of
        // onStartCommand is the start id.
        player.setPlaylist(new Playlist(items));
        Intent play = new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0);

        player.onStartCommand(play, 0, 1);
        Host.idle();
        // With nothing cached, the remote URL itself is opened, as a stream.
        assertTrue(player.isStreaming());
        assertEquals(DataSource.toDataSource(url), sources.get(0));

        // An empty file is enough, because every source gets the same media info. The cache map
        // entry and the downloaded flag are what point the player to this copy.
        File copy = new File(app.getCacheDir(), "night.wav");
        new FileOutputStream(copy).close();
        cache.cacheMap.setPath(url, copy.getPath());
        cache.setDownloaded(url, true);
        // The same intent with a new start id now opens the local path as the second recorded
        // source, and the player is no longer streaming.
        player.onStartCommand(play, 0, 2);
        Host.idle();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(copy.getPath()), sources.get(1));
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistFirst() throws Exception {
        String file = "Audio284653_playlist.json";
        // A saved playlist with id saved and two asset tracks, stamped with the current time.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"saved\",\"name\":\"key\","
                + "\"folder\":\"audio\",\"tracks\":["
                + "{\"type\":\"file\",\"uri\":\"kenari_chop_song.wav\",\"title\":\"Chop\",\"description\":\"\"},"
                + "{\"type\":\"file\",\"uri\":\"kenari_water_trill.wav\",\"title\":\"Water\",\"description\":\"\"}]}";
        FileOutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(json.getBytes(StandardCharsets.UTF_8));
        out.close();
        // The intent does not carry the playlist. It names the playlist id and the manager prefix,
        // and includes a PendingIntent that starts the manager's load of the file.
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "saved");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio284653_PlaylistManager.getPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio284653_PlaylistManager.createLoadIntent(app, file), 0));

        player.onStartCommand(play, 0, 1);
        // Right after the command the player is expected to have no playlist yet, because the load
        // has not been delivered.
        assertNull(player.getPlaylist());
        // Each await round idles and delivers started services. This runs the manager's load and
        // lets its reply reach the player, until the playlist appears or 10 s pass.
        host.await(() -> player.getPlaylist() != null);
        assertEquals("saved", player.getPlaylist().id);
        // The intent's track index 1 is applied to the loaded list, so its second track, Water,
        // plays.
        assertEquals(1, index());
        assertTrue(player.isPlaying());
        assertEquals("Water", player.getTitle());
    }
}
