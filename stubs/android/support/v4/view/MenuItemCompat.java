// Stand-in for android.support.v4.view.MenuItemCompat (Android support library), with only the two one-letter
// members the screens call; both delegate to the obfuscated helper android.support.v4.view.g.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Removes the progress spinner from the item. */
    public static MenuItem a(MenuItem item) {
        return g.a(item);
    }

    /** Shows a progress spinner as the item's action view. */
    public static MenuItem b(MenuItem item) {
        return g.b(item);
    }
}
