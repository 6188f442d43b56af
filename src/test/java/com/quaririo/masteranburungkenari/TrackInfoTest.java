/*
 * Robolectric tests open a track's info from a long press on Audio284651 and check the info dialog
 * for a tagged asset, a remote file and a live station. They also cover a failed lookup,
 * cancelling and rotation. Tags come from ShadowMediaMetadataRetriever and are registered before
 * the row is asked for. Live stats come from a StandInStreamServer started on the app's cache
 * folder for each test. start keeps the activity's controller so that tests can recreate the
 * activity and tearDown can close it.
 */
package com.quaririo.masteranburungkenari;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;

import static com.quaririo.masteranburungkenari.Screen284651Test.choose;
import static com.quaririo.masteranburungkenari.Screen284651Test.item;
import static com.quaririo.masteranburungkenari.Screen284651Test.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Track info from a long press on the folder screen: asset tags, remote tags, live stats. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * These are row titles on the folder screen; rowOf and item are called with them to reach the
     * matching row and item.
     */
    private static final String ASSET = "Canary Long Trill", REMOTE = "Canary Night Song", LIVE = "Canary Live Radio";
    private Host host;
    private ActivityController<Audio284651> controller;
    private StandInStreamServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new StandInStreamServer(host.app.getCacheDir());
        server.start();
    }

    @After
    public void tearDown() {
        host.close(controller);
        server.stop();
        // DataSource.reset clears the descriptor transform set in assetTrackShowsItsTags, so it
        // cannot map descriptors in later tests.
        DataSource.reset();
    }

    private Audio284651 start() throws Exception {
        controller = Screen284651Test.start(host);
        return controller.get();
    }

    /** Long press on the row, then Track info. */
    private static void askInfo(Audio284651 activity, String title) {
        choose(activity, 6, rowOf(activity, title));
    }

    /** Asks for the row's info and waits for the info dialog. */
    private Dialog trackInfo(final Audio284651 activity, String title) throws Exception {
        askInfo(activity, title);
        // The latest dialog is read only once showingTrackInfo is true, which is when the info
        // dialog is expected to be up.
        host.await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A GONE or INVISIBLE field reads as null, so assertNull below means the dialog hides that
        // row.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // every asset descriptor stands for the one tagged file
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The transform turns every descriptor into the key "asset", so these tags answer any
        // asset lookup, whatever its offset.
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
        assertEquals(item(activity, ASSET).description, text(dialog, R.id.description_text));
    }

    @Test
    public void remoteTrackShowsItsTagsUnderThePlaylistTitle() throws Exception {
        Audio284651 activity = start();
        AudioItem night = item(activity, REMOTE);
        // The item now points at the local server, and its tags are registered under that exact
        // uri string.
        night.uri = server.url("files/night.wav");
        ShadowMediaMetadataRetriever.addMetadata(night.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "tag title");
        ShadowMediaMetadataRetriever.addMetadata(night.uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Evening");

        Dialog dialog = trackInfo(activity, REMOTE);
        // The title row shows the playlist's own title, not the tag's "tag title". The album comes
        // from the tag, and the untagged artist row is hidden.
        assertEquals(night.title, text(dialog, R.id.title_text));
        assertEquals("Evening", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aLookupThatFailsTellsTheUser() throws Exception {
        final Audio284651 activity = start();
        AudioItem night = item(activity, REMOTE);
        night.uri = server.url("files/missing.wav");
        // The shadow retriever throws for this source, so the lookup must end in a toast and must
        // never set showingTrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(night.uri), new IllegalArgumentException());

        askInfo(activity, REMOTE);
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio284651 activity = start();
        // a station that takes the connection and never answers
        try (ServerSocket stalled = new ServerSocket(0)) {
            // The port accepts connections into its backlog, but nothing reads or answers them, so
            // the lookup stays pending behind the progress dialog.
            item(activity, LIVE).uri = "http://localhost:" + stalled.getLocalPort() + "/stream";
            askInfo(activity, LIVE);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            TrackInfoTask lookup = activity.trackInfoTask;

            progress.cancel();
            Host.idle();
            assertTrue(lookup.isCancelled());
            assertNull(activity.trackInfoTask);
            assertFalse(progress.isShowing());
        }
        // The pause and idle after the socket closes let any late result of the cancelled lookup
        // arrive; even so, no info may be shown.
        Thread.sleep(100);
        Host.idle();
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void rotationReopensTheLiveStatsWithTheSameText() throws Exception {
        // While offline, the stream answers 404 and counts no listener. The stats therefore read
        // status 0, 0 current and 0 peak listeners, and a bitrate of 8000 * 16 / 1000 = 128.
        server.setOnline(false);
        server.setSongTitle("Dawn Chorus");
        Audio284651 activity = start();
        AudioItem radio = item(activity, LIVE);
        radio.uri = server.url("stream");
        Dialog dialog = trackInfo(activity, LIVE);
        String title = text(dialog, R.id.title_text);
        String stats = text(dialog, R.id.shoutcast_text);
        String nl = System.getProperty("line.separator");
        // The title row joins the item's title and the song title with a blank line between them,
        // using the platform line separator.
        assertEquals(radio.title + nl + nl + "Dawn Chorus", title);
        assertTrue(stats, stats.startsWith(activity.getString(R.string.metadata_status_offline) + nl
                + activity.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(stats.endsWith(activity.getString(R.string.metadata_bitrate, server.getBitrate())));

        controller.recreate();
        Host.idle();
        // Android reopens a managed dialog after a rotation; Robolectric's showDialog keeps none to reopen.
        activity = controller.get();
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(stats, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetLookupPendingAtARotationWhileThePlaylistReloadsShowsTheItem() throws Exception {
        Audio284651 activity = start();
        AudioItem asset = item(activity, ASSET);
        askInfo(activity, ASSET);
        // Recreating while the asset lookup is still pending means the restored activity must
        // finish the lookup as its playlist loads again.
        controller.recreate();
        // Android reopens the progress dialog before the manager has loaded the playlist again
        final Audio284651 restored = controller.get();
        // Dialog 3 is reopened by hand, as Android would reopen the progress dialog. The lookup
        // must then end in dialog 2, showing the asset's title and description.
        restored.showDialog(3);
        host.await(() -> restored.showingTrackInfo);
        Dialog dialog = shadowOf(restored).getDialogById(2);
        assertEquals(asset.title, text(dialog, R.id.title_text));
        assertEquals(asset.description, text(dialog, R.id.description_text));
    }

    @Test
    public void statsPageMustHoldSixNumbersAndATitle() {
        // The fields are current 3, status 1, peak 9, max 32, unique 5 and bitrate 128, then the
        // title. Only the first six commas split fields, so the title keeps its own comma.
        ResolvedTrack track = TrackResolver.parse("<html><body>3,1,9,32,5,128,Artist - Song, live</body></html>");
        assertEquals(3, track.currentListeners);
        assertEquals(5, track.uniqueListeners);
        assertEquals(9, track.peakListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Artist - Song, live", track.getDisplayText());
        // A page without the number list gives null. So does a line that has no html body and
        // whose third field is not a number.
        assertNull(TrackResolver.parse("<html><body>Not found</body></html>"));
        assertNull(TrackResolver.parse("3,1,x,32,5,128,Song"));
    }
}
