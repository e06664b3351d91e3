// Stand-in for android.support.v4.app.FragmentActivity (Android support library, not served by any registry
// here): the screens' base activity needs only its custom non-configuration-instance hook, which, as in the
// real class, is asked for when the activity is destroyed for a configuration change.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The real class also wraps fragment state with this object.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Lets a subclass retain one object across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
