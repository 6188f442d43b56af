/*
 * Drives the folder screen's long-press entries for setting a track as ringtone, notification or
 * alarm sound, and for sharing it, under Robolectric. Each test picks an entry through the shared
 * helpers of Screen284651Test and lets the started services run through host.await. It then checks
 * the recorded RINGTONE_SET or ERROR broadcasts, the content resolver's insert rows and the
 * default sound URI that RingtoneManager reports. setUp starts the local stream server before the
 * screen and records broadcasts only once the screen is up, so only results from a test's own
 * choices are counted.
 */
package com.quaririo.masteranburungkenari;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.quaririo.masteranburungkenari.Screen284651Test.item;
import static com.quaririo.masteranburungkenari.Screen284651Test.rowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Set as ringtone, notification or alarm sound, and Share, from a long press on the folder screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String P = Host.P;
    /**
     * Menu group ids passed to choose; the first three are consecutive, so
     * eachTypeBecomesTheMatchingDefaultSound can address them as RINGTONE + i, with i = 0, 1, 2
     * lining up with its arrays of flags, directories and types.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;
    private List<Intent> broadcasts;
    private Host host;
    private Application app;
    private ActivityController<Audio284651> controller;
    private Audio284651 activity;
    private StandInStreamServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = host.app;
        server = new StandInStreamServer(app.getCacheDir());
        server.start();
        controller = Screen284651Test.start(host);
        activity = controller.get();
        // Recording starts after the screen has expanded its playlist, so index 0 of broadcasts is
        // the first result caused by the test itself.
        broadcasts = host.record(P + "SetRingtoneService.RINGTONE_SET", P + "SetRingtoneService.ERROR");
        // Storage permission and a mounted state are granted up front; the tests that check
        // refusals revoke or change them themselves.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.close(controller);
        server.stop();
        // Resets the static registration under "audio_cache.dat" to null; static state outlives
        // this test instance and would otherwise reach the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the services the screen started; returns how many ringtone results they reported. */
    private int runStartedServices() throws Exception {
        // Counts only broadcasts that arrive during this call: with two earlier results, a list
        // growing from 2 to 3 entries yields 1.
        int before = broadcasts.size();
        host.await(() -> true);
        return broadcasts.size() - before;
    }

    /** Long press on the row, then the group's entry. */
    private void choose(int group, String title) {
        Screen284651Test.choose(activity, group, rowOf(activity, title));
    }

    /**
     * Sets the WRITE_SETTINGS app op for this package and process uid; MODE_ERRORED makes the
     * screen ask for the system settings page, while MODE_ALLOWED lets it go on to the storage
     * check.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** After a RINGTONE_SET broadcast, the bytes of the default sound of the type. */
    private byte[] soundBytes(int type) throws Exception {
        // Checks the last broadcast, not the first, because a test can set sounds several times;
        // the content behind the type's actual default URI is then read through the content
        // resolver.
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
        try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type))) {
            return bytes(in);
        }
    }

    /**
     * Reads one byte at a time until read returns -1, and leaves closing the stream to the caller.
     */
    private static byte[] bytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; )
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void eachTypeBecomesTheMatchingDefaultSound() throws Exception {
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // The expected bytes are the asset itself, so each default sound must be a byte-for-byte
        // copy.
        byte[] asset = bytes(app.getAssets().open("audio/kenari_long_trill.wav"));
        for (int i = 0; i < 3; i++) {
            // For example i = 1 picks group NOTIFICATION (2), expects one RINGTONE_SET, reads the
            // TYPE_NOTIFICATION default and wants RELATIVE_PATH DIRECTORY_NOTIFICATIONS plus "/"
            // with only IS_NOTIFICATION true.
            choose(RINGTONE + i, "Canary Long Trill");
            assertEquals(1, runStartedServices());
            assertArrayEquals(asset, soundBytes(types[i]));
            // The newest insert statement is the media row this iteration added; rows from earlier
            // iterations stay in the list.
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(dirs[i] + "/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            for (int j = 0; j < 3; j++)
                assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
        }
    }

    @Test
    public void remoteTrackIsCopiedFromItsCachedCopyElseFromItsUrl() throws Exception {
        byte[] tone = StandInStreamServer.makeTone(8000, 1, 660);
        Files.write(new File(app.getCacheDir(), "night.wav").toPath(), tone);
        AudioItem night = item(activity, "Canary Night Song");
        // With no cache record for this URI, the first alarm's bytes can only come over HTTP from
        // the server.
        night.uri = server.url("files/night.wav");
        choose(ALARM, night.title);
        runStartedServices();
        assertArrayEquals(tone, soundBytes(RingtoneManager.TYPE_ALARM));

        File cached = new File(app.getCacheDir(), "cached.wav");
        // Three bytes that differ from the served tone, so matching them proves the cached copy
        // was used and the URL was not fetched again.
        Files.write(cached.toPath(), new byte[] { 7, 7, 7 });
        host.cache.cacheMap.setPath(night.uri, cached.getPath());
        host.cache.setDownloaded(night.uri, true);
        choose(ALARM, night.title);
        runStartedServices();
        assertArrayEquals(new byte[] { 7, 7, 7 }, soundBytes(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackThatCannotBeFetchedReportsTheErrorAndSetsNothing() throws Exception {
        // gone.wav is never written, so the server answers with the 404 that the error message is
        // checked for.
        item(activity, "Canary Night Song").uri = server.url("files/gone.wav");
        choose(NOTIFICATION, "Canary Night Song");
        runStartedServices();
        Intent error = broadcasts.get(0);
        assertEquals(P + "SetRingtoneService.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "SetRingtoneService.ERROR_MESSAGE").contains("HTTP 404"));
        // No default notification sound was set in this test, so the URI staying null shows the
        // failed fetch left it untouched.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusingWriteSettingsOrStorageSetsNothing() throws Exception {
        // First half: the app op is refused, the screen shows a dialog, its positive button starts
        // ACTION_MANAGE_WRITE_SETTINGS for a result, and a cancelled result must start no service.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(RINGTONE, "Canary Long Trill");
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(0, runStartedServices());

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Second half: write settings allowed but the storage permission denied, so the screen
        // requests it; answering PERMISSION_DENIED, with ALARM as the request code, must again
        // start nothing.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(ALARM, "Canary Long Trill");
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        activity.onRequestPermissionsResult(ALARM, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(0, runStartedServices());
        // Neither half produced a RINGTONE_SET or ERROR broadcast.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        choose(NOTIFICATION, "Canary Live Radio");
        // The refusal message is formatted with the name of the chosen sound type.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, runStartedServices());
    }

    @Test
    public void withoutExternalStorageNothingIsSet() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(ALARM, "Canary Long Trill");
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, runStartedServices());
    }

    @Test
    public void withoutTelephonyOnlyTheRingtoneIsRefused() throws Exception {
        // PHONE_TYPE_NONE refuses only the ringtone; the notification choice right after still
        // yields one result.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(RINGTONE, "Canary Long Trill");
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertEquals(0, runStartedServices());
        choose(NOTIFICATION, "Canary Long Trill");
        assertEquals(1, runStartedServices());
    }

    @Test
    public void shareSendsTheTracksText() {
        AudioItem item = item(activity, "Canary Long Trill");
        choose(SHARE, item.title);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // Only the presence of the title in EXTRA_TEXT is checked, not the whole text.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(item.title));
    }
}
