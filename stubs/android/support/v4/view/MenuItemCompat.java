// Stand-in for android.support.v4.view.MenuItemCompat (Android support library, not served by any registry here),
// with only the member the screens call: the action view of a menu item (the refresh item's progress spinner while
// a reload runs, none again once it is done).
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
