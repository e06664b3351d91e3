/*
 * Tests SetRingtoneService, which copies a bundled audio asset into shared storage, records it in
 * the media store and makes it the default ringtone or notification sound, then broadcasts
 * RINGTONE_SET or ERROR. A fake provider on the media authority keeps the last inserted
 * ContentValues in a static field and answers each insert with row id 7. A local receiver collects
 * every broadcast into a list. Most tests go through setAsset, which runs onHandleIntent directly
 * and idles the main looper to deliver the broadcast. The last test reaches the service from a
 * screen's context menu, after the write-settings permission request.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The media store: takes every insert and serves it as audio. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Last ContentValues passed to insert, or null when nothing has been inserted since setUp.
         * It is static so the tests can read what the provider instance that Robolectric created
         * received.
         */
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The static field outlives each test, so it must be cleared here, or an earlier test's
        // insert would break the assertNull checks.
        MediaProvider.inserted = null;
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Storage counts as mounted by default; withoutSharedStorageNothingIsSet overrides this
        // after setUp.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Listens for both outcomes the service reports, success and error, through the
        // application's LocalBroadcastManager.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Deliveries are posted to the main looper, so received stays empty until the test
                // idles it.
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Runs SetRingtoneService for one asset from the audio folder with the given RingtoneManager
     * type and returns its single broadcast. onHandleIntent is called directly on the test thread
     * after create(), so the work is done when the call returns. Idling the main looper then
     * delivers the broadcast, and any count other than one fails the test.
     */
    private Intent setAsset(String uri, int type) {
        AudioItem item = new AudioItem(uri, "Tone A", null, PlayerType.ASSET);
        // The cast makes the call use the Parcelable overload of putExtra for the AudioItem.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, (android.os.Parcelable) item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void assetBecomesTheDefaultRingtone() {
        // With TYPE_RINGTONE the copy goes to the public Ringtones folder and the media row is
        // flagged as a ringtone and not an alarm. The default ringtone then points at row 7 from
        // MediaProvider.insert.
        Intent result = setAsset("tone_a.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_a.wav");
        assertEquals(8044, copy.length());
        assertEquals(copy.getAbsolutePath(), MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Uses assertEquals with Boolean.FALSE rather than assertFalse because getAsBoolean gives
        // null for a missing key; the flag must be present and false.
        assertEquals(Boolean.FALSE, MediaProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // String.valueOf turns a null URI into the text null, so an unset default fails as a
        // mismatch instead of a NullPointerException.
        assertEquals("content://media/external/audio/media/7",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void withoutSharedStorageNothingIsSet() {
        // Set after setUp's mounted state and before the service runs, so the service handles the
        // intent without shared storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Intent result = setAsset("tone_a.wav", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(SetRingtoneService.ERROR, result.getAction());
        // The message names the kind of sound through the notification_sound string, matching the
        // TYPE_NOTIFICATION request.
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                result.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // No media row is written when storage is missing.
        assertNull(MediaProvider.inserted);
    }

    @Test
    public void missingAssetGivesAnError() {
        Intent result = setAsset("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals(SetRingtoneService.ERROR, result.getAction());
        assertTrue(result.getStringExtra(SetRingtoneService.ERROR_MESSAGE).startsWith("The alarm sound could not be set"));
        assertNull(MediaProvider.inserted);
        // A failed copy leaves the default alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op mode through the AppOpsManager shadow, standing for
     * the user granting or refusing the system-settings permission.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void screenAsksForWriteSettingsThenMakesTheAssetTrackTheNotificationSound() {
        ScreenPlaybackTest.bindAudioService();
        // Storage permission is granted and write-settings is refused, so write-settings is the
        // only missing permission and the flow must ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Activity screen = Robolectric.buildActivity(Audio519137.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears services started while the screen was set up, so getNextStartedService below sees
        // only what the menu choice starts.
        shadowOf(app).clearStartedServices();

        // Long press on the first track (asset audio/tone_a.wav), then its context menu item.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = app.getString(R.string.audio_context_menu_notification_sound);
        // The menu item is found by its label, not its position. Every matching item is clicked;
        // if none matches, nothing happens and the later assertions fail.
        for (int i = 0; i < menu.getCount(); i++) {
            if (label.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is started before write-settings is granted. Instead, the latest dialog's
        // positive button leads to the system write-settings screen.
        assertNull(shadowOf(app).getNextStartedService());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());

        // The mode is switched to allowed before the result arrives, so the screen sees the
        // permission when it handles the result and starts the service.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Passing back the same intent lets the shadow match it to the request the screen made.
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric only records a started service and does not run it, so the service is
        // created and handled by hand with the intent the screen built.
        Robolectric.buildService(SetRingtoneService.class, start).create().get().onHandleIntent(start);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SetRingtoneService.RINGTONE_SET, received.get(0).getAction());
        // For a notification sound the copy goes to the public Notifications folder instead of
        // Ringtones.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        assertEquals(copy.getAbsolutePath(), MediaProvider.inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("content://media/external/audio/media/7",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION)));
    }
}
