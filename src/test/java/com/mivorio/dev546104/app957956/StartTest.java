/*
 * Tests the start screen and the MivorioActivity base class. The launcher test walks the class
 * list in resources. Each row must show that screen's _activity_title string and start that class,
 * and the opened screen must carry the same action-bar title and return to Activity000 on Up. The
 * small Screen subclass logs its hook calls into a list, so another test can check their order.
 * Its static parentClasses array, set before each build, decides whether Up is allowed.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** A screen as the real ones are built: it looks its views up right after super.onCreate. */
    public static class Screen extends MivorioActivity {
        /**
         * Shared by isParentReachable and by parentIsReachableOnlyWhenTheHomeScreenListsTheScreen,
         * which calls it directly on the same screen.
         */
        static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        /**
         * Set by each test before building a Screen, because Robolectric creates the activity
         * itself. It is read on every getParentClassNamesArray call.
         */
        static String[] parentClasses;
        /**
         * Hook calls in the order they happened; the tests assert on the entries by index and on
         * the total count.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * A fresh view id for the content view, so onCreate can look the view up and record the
         * class it finds.
         */
        final int controlsId = android.view.View.generateViewId();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs right after super.onCreate. It finds the LinearLayout only if the base class
            // has already called setContentView() by then; otherwise findViewById gives null and
            // this line throws.
            calls.add("onCreate found " + findViewById(controlsId).getClass().getSimpleName());
            setToolbarTitle(R.string.Activity000_activity_title);
        }

        @Override
        protected void setContentView() {
            // The base class calls this hook to install the content; here it is a bare
            // LinearLayout carrying controlsId.
            LinearLayout controls = new LinearLayout(this);
            controls.setId(controlsId);
            setContentView(controls);
        }

        @Override
        protected void onToolbarSwatchReady(int swatch, int bodyColor) {
            // Records both colors; the order test expects the swatch to equal the primary color.
            calls.add("swatch " + swatch + " " + bodyColor);
        }

        @Override
        public void onDelayedAdLoad() {
            // The base work runs first, then the call is logged. This happens only once the main
            // looper is idled.
            super.onDelayedAdLoad();
            calls.add("delayed ad load");
        }

        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Test"; }
        @Override protected String getActivityTitleForAnalytics() { return "Test"; }
        /**
         * Asks the shared checker with the fixed argument material, so the outcome depends on
         * parentClasses.
         */
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override public String[] getParentClassNamesArray() { return parentClasses; }
        @Override protected boolean isToolbarEnabled() { return true; }
    }

    @Test
    public void launcherListsTheScreensAndOpensEachWithItsTitleAndUpReturnsHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScreenPlaybackTest.bindAudioService();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity000 home = Robolectric.buildActivity(Activity000.class, launch).setup().get();

        ListView list = home.findViewById(R.id.activity_000_list);
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // The list must hold exactly 10 rows. The loop below walks the class array, pairing entry
        // i with row i.
        assertEquals(10, list.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            // Takes the simple class name after the last dot. For example,
            // com.mivorio.dev546104.app957956.Audio518983 gives Audio518983, whose title string is
            // Audio518983_activity_title; a name without a dot is used whole.
            String name = classes[i].substring(classes[i].lastIndexOf('.') + 1);
            String title = context.getString(context.getResources()
                    .getIdentifier(name + "_activity_title", "string", context.getPackageName()));
            assertEquals(title, list.getAdapter().getItem(i));

            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            // Clicking row i must start exactly the class listed at position i.
            assertEquals(classes[i], started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<Activity> screenClass = (Class<Activity>) Class.forName(classes[i]);
            // The screen is built from the intent the list started, so anything the row put in
            // that intent reaches it.
            ActivityController<Activity> controller = Robolectric.buildActivity(screenClass, started).setup();
            // Runs the work the screen posted during setup before its views are checked.
            shadowOf(Looper.getMainLooper()).idle();
            Activity screen = controller.get();
            assertEquals(title, screen.getActionBar().getTitle().toString());
            RecyclerView tracks = screen.findViewById(R.id.recycler);
            // Audio519144's list is filled by expanding its remote playlist (PlaylistManagerTest).
            assertTrue(name, tracks == null || name.equals("Audio519144") || tracks.getAdapter().getItemCount() > 0);

            // Up must be handled, start Activity000 and finish the screen.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
            // Tears the screen down before the next one is opened.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void baseRunsTheScreenHooksInOrderAndUpReturnsHome() {
        // Screen's own name is in the array, so Up is allowed here. With only Audio518983 listed,
        // as in the next test, it is not.
        Screen.parentClasses = new String[] {"com.mivorio.dev546104.app957956.Audio518983", Screen.class.getName()};
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // The first entry shows the content view already existed when onCreate went on after
        // super.onCreate.
        assertEquals("onCreate found LinearLayout", screen.calls.get(0));
        int primary = context().getColor(R.color.primary);
        // The swatch reported during setup is the primary color; the message argument shows the
        // actual entry on failure.
        assertTrue(screen.calls.get(1), screen.calls.get(1).startsWith("swatch " + primary + " "));
        assertFalse(screen.calls.get(1).endsWith(" -1"));
        // The delayed ad load is posted, so it appears only after idling, as the third and last
        // call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("delayed ad load", screen.calls.get(2));
        assertEquals(3, screen.calls.size());

        assertTrue(screen.getActionBar().isShowing());
        assertEquals(context().getString(R.string.app_name), screen.getActionBar().getTitle().toString());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentIsReachableOnlyWhenTheHomeScreenListsTheScreen() {
        Screen.parentClasses = new String[] {"com.mivorio.dev546104.app957956.Audio518983"};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(Screen.parentChecker.isReachable(screen, "material"));
        // With the parent unreachable, Up is not handled and starts nothing.
        assertFalse(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Changing the static array changes the answer for the same screen, so the array is read
        // again on each check rather than kept from creation.
        Screen.parentClasses = new String[] {Screen.class.getName()};
        assertTrue(Screen.parentChecker.isReachable(screen, "material"));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
