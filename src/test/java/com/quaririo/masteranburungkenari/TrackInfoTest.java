package com.quaririo.masteranburungkenari;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Track info from a long press on the folder screen: asset tags, remote tags, live stats. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String ASSET = "Canary Long Trill", REMOTE = "Canary Night Song", LIVE = "Canary Live Radio";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Audio284651> controller;
    private StandInStreamServer server;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = new StandInStreamServer(app.getCacheDir());
        server.start();
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        server.stop();
        DataSource.reset();
    }

    /** Starts the folder screen bound to real player and cache services, as the system binds them. */
    private Audio284651 start() throws Exception {
        bind(Robolectric.buildService(AudioCacheService.class).create().get(), "AudioCache.action.START");
        bind(Robolectric.buildService(AudioService.class).create().get(), "audio.action.START");
        controller = Robolectric.buildActivity(Audio284651.class).setup();
        final Audio284651 activity = controller.get();
        await(() -> activity.trackList.getAdapter() != null);
        return activity;
    }

    private <T extends Service> void bind(T service, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.quaririo.masteranburungkenari." + action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), new LocalBinder<T>(service));
    }

    /** Idles the main thread and runs the playlist manager the screen starts, until done. */
    private void await(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null)
                if (intent.getComponent().getClassName().equals(Audio284651_PlaylistManager.class.getName()))
                    Robolectric.buildService(Audio284651_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int position(Audio284651 activity, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) activity.trackList.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (title.equals(adapter.getItem(i).title))
                return i;
        throw new AssertionError(title);
    }

    private static AudioItem row(Audio284651 activity, String title) {
        return ((PlaylistAdapter) activity.trackList.getAdapter()).getItem(position(activity, title));
    }

    /** Long press on the row, then Track info. */
    private static void askInfo(Audio284651 activity, String title) {
        assertTrue(activity.onContextItemSelected(new MenuBuilder(activity).add(6, position(activity, title), 0, "")));
    }

    /** Asks for the row's info and waits for the info dialog. */
    private Dialog trackInfo(final Audio284651 activity, String title) throws Exception {
        askInfo(activity, title);
        await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // every asset descriptor stands for the one tagged file
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning Trill");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenari Farm");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio284651 activity = start();

        Dialog dialog = trackInfo(activity, ASSET);
        assertEquals("Morning Trill", text(dialog, R.id.title_text));
        assertEquals("Kenari Farm", text(dialog, R.id.artist_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(row(activity, ASSET).description, text(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsItsTagsUnderThePlaylistTitle() throws Exception {
        Audio284651 activity = start();
        AudioItem night = row(activity, REMOTE);
        night.uri = server.url("files/night.wav");
        ShadowMediaMetadataRetriever.addMetadata(night.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "tag title");
        ShadowMediaMetadataRetriever.addMetadata(night.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening");

        Dialog dialog = trackInfo(activity, REMOTE);
        assertEquals(night.title, text(dialog, R.id.title_text));
        assertEquals("Evening", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aLookupThatFailsTellsTheUser() throws Exception {
        final Audio284651 activity = start();
        AudioItem night = row(activity, REMOTE);
        night.uri = server.url("files/missing.wav");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(night.uri), new IllegalArgumentException());

        askInfo(activity, REMOTE);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio284651 activity = start();
        // a station that takes the connection and never answers
        try (ServerSocket stalled = new ServerSocket(0)) {
            row(activity, LIVE).uri = "http://localhost:" + stalled.getLocalPort() + "/stream";
            askInfo(activity, LIVE);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            TrackInfoTask lookup = activity.trackInfoTask;

            progress.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(lookup.isCancelled());
            assertNull(activity.trackInfoTask);
            assertFalse(progress.isShowing());
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void rotationReopensTheLiveStatsWithTheSameText() throws Exception {
        server.setOnline(false);
        server.setSongTitle("Dawn Chorus");
        Audio284651 activity = start();
        AudioItem radio = row(activity, LIVE);
        radio.uri = server.url("stream");
        Dialog dialog = trackInfo(activity, LIVE);
        String title = text(dialog, R.id.title_text);
        String stats = text(dialog, R.id.shoutcast_text);
        String nl = System.getProperty("line.separator");
        assertEquals(radio.title + nl + nl + "Dawn Chorus", title);
        assertTrue(stats, stats.startsWith(activity.getString(R.string.metadata_status_offline) + nl
                + activity.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(stats.endsWith(activity.getString(R.string.metadata_bitrate, server.getBitrate())));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(stats, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void statsPageMustHoldSixNumbersAndATitle() {
        ResolvedTrack track = TrackResolver.parse("<html><body>3,1,9,32,5,128,Artist - Song, live</body></html>");
        assertEquals(3, track.currentListeners);
        assertEquals(5, track.uniqueListeners);
        assertEquals(9, track.peakListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Artist - Song, live", track.getDisplayText());
        assertNull(TrackResolver.parse("<html><body>Not found</body></html>"));
        assertNull(TrackResolver.parse("3,1,x,32,5,128,Song"));
    }
}
