package com.mivorio.dev546104.app957956;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.List;

/**
 * Base of every screen. onCreate puts up the screen's layout (the setContentView() hook), so a
 * screen can look its views up right after super.onCreate; the action bar is shown when the
 * screen wants a toolbar, with an Up arrow back to the home screen when that parent is reachable.
 * Once the screen's own onCreate has run, the theme's toolbar colours are handed to
 * onToolbarSwatchReady, and once the screen is up, onDelayedAdLoad is called.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Decides whether a screen's parent, the home screen, can be reached by Up: the home screen is
     * the launcher activity the app's manifest declares, and it is the screen's parent when it
     * lists the screen, i.e. the screen's class is one of getParentClassNamesArray().
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * @param key the navigation style asked for; every screen asks for "material", Up in the
         *            action bar, the only style the app has
         */
        public boolean isReachable(Activity activity, String key) {
            // Only these screens name their parent's list, so any other activity gets no Up.
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            ComponentName parent = findParent(activity);
            // The launcher screen itself, or an app with no launcher, gets no Up arrow.
            if (parent == null || parent.getClassName().equals(activity.getClass().getName())) {
                return false;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            return names != null && Arrays.asList(names).contains(activity.getClass().getName());
        }

        /** The home screen: the app's launcher activity, or null when the manifest names none. */
        static ComponentName findParent(Context context) {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(home, 0);
            if (found == null || found.isEmpty()) {
                return null;
            }
            // With several launcher activities, the first one the package manager lists is taken.
            return new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        }
    }

    /** Puts up the screen's layout (called from onCreate). */
    protected abstract void setContentView();

    /** A detail screen's Up goes back to the screen that opened it instead of the home screen. */
    protected abstract boolean isDetailActivity();

    /** True: the status bar takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isParentReachable();

    /** The class names the parent (home screen) lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Right after super.onCreate, so a screen's own onCreate finds its views already in place.
        setContentView();
        // Null when the theme has no action bar; the toolbar settings are then skipped.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has inflated its views by now (the controls the hook colours).
        TypedValue value = new TypedValue();
        // -1 marks a colour the theme does not define; the status bar is then left as it is.
        int swatch = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                ? ThemeUtils.resolveColor(this, R.attr.colorPrimary) : -1;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        int bodyColor = toolbarTheme != 0
                ? ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        if (getHandleCustomWindowColor() && swatch != -1) {
            getWindow().setStatusBarColor(swatch);
        }
        onToolbarSwatchReady(swatch, bodyColor);
        // Posted, so the ad load runs later on the main thread and not inside onPostCreate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The screen may have been closed before the post ran.
                if (!isFinishing() && !isDestroyed()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * The theme's toolbar colours: swatch is the toolbar (colorPrimary), bodyColor the text and
     * icons on it (the toolbar theme's primary text colour); -1 where the theme has none.
     */
    protected void onToolbarSwatchReady(int swatch, int bodyColor) {
    }

    /** Called once the screen is up; screens load their content ad here. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /** Screens call this after filling the menu; it stays shown unless hideMenu is true. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a reachable parent, the home item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // A detail screen only finishes, returning to whatever opened it.
            if (!isDetailActivity()) {
                Intent up = new Intent().setComponent(ParentChecker.findParent(this))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
            }
            // Finished in both cases, so Up never leaves this screen on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
