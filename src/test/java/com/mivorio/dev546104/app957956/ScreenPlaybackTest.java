/*
 * Drives the Audio519137 screen against a real AudioService created by Robolectric, checking
 * titles, times and which buttons are shown. bindAudioService hands the service's binder to any
 * bindService call for it. run passes each startService intent the screen queued to the service's
 * onStartCommand and then advances the main looper clock. The test plays, pauses, skips and stops,
 * then checks that the repeat and shuffle choices are still ticked after the screen is destroyed
 * and reopened.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback of the asset tracks of Audio519137 through its list, controls and menu, on the bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> service;
    private ActivityController<Audio519137> controller;
    private Audio519137 screen;

    private void open() {
        controller = Robolectric.buildActivity(Audio519137.class).setup();
        screen = controller.get();
        // Idling runs what setup posted to the main looper before the test reads any views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A created AudioService that the screens get when they bind it (Robolectric binds to nothing by itself). */
    static ServiceController<AudioService> bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate; the binder from onBind(null) is registered for the
        // AudioService component, so the screen's bind connects to this instance.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), controller.get().onBind(null));
        return controller;
    }

    /** Delivers what the screen sent to the service, then lets time pass. */
    private void run(long millis) {
        Intent intent;
        // The loop drains every queued start intent in order, passing flags 0 and start id 1 with
        // each.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        // idleFor advances the fake clock, so delayed updates such as time refreshes and blinking
        // get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run(0);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listAndControlsDriveTheServiceAndModesSurviveReopening() {
        // Every source is reported as 5000 ms long with no preparation delay, so the total time
        // shows 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        service = bindAudioService();
        open();

        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        rows.getChildAt(0).performClick();
        // 2100 ms of playback shows as 0:02, since the display counts whole seconds.
        run(2100);
        assertTrue(service.get().isPlaying());
        assertEquals("Low Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));

        click(R.id.pause);
        assertTrue(service.get().isPaused());
        assertTrue(shown(R.id.play));
        // The paused time blinks.
        boolean timeShown = shown(R.id.time_current);
        run(500);
        // After 500 ms the current-time view's visibility is expected to have flipped.
        assertTrue(timeShown != shown(R.id.time_current));

        click(R.id.next);
        assertTrue(service.get().isPlaying());
        assertEquals("High Tone", text(R.id.track_title));
        assertEquals(1, service.get().getPlaylist().getCurrentIndex());

        click(R.id.stop);
        assertTrue(service.get().isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));

        click(R.id.indicator_repeat);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Full teardown and a new activity mean the ticked modes must come from state that
        // outlives the destroyed screen.
        controller.pause().stop().destroy();
        open();
        Menu menu = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called directly so the ticks reflect the current modes before
        // they are read.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }
}
