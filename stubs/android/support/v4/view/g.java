// Stand-in for android.support.v4.view.g, the obfuscated menu-item helper of the support library
// (the MenuItemCompat action-view calls). b(MenuItem) shows an indeterminate progress spinner as the item's
// action view (the refresh item while a reload runs); a(MenuItem) removes it so the item's icon shows again.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g {

    private g() {
    }

    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    public static MenuItem b(MenuItem item) {
        // MenuItem does not expose its menu's context; the spinner is made with the application's context.
        ProgressBar spinner = new ProgressBar(ActivityThread.currentApplication(), null,
                android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        return item.setActionView(spinner);
    }
}
