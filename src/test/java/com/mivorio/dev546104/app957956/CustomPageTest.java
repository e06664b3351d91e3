/*
 * Robolectric tests of the Custompage852820 web-page screen. They cover reaching it from the
 * Activity000 list, how its WebViewClient sends links to other apps, to the app's own screens or
 * leaves them in the WebView, and how refresh, the offline dialog, Back and a lost render process
 * behave. They also check that geolocation prompts are refused. Each test builds a fresh activity
 * through open and reads the WebView's Robolectric shadow to see which URL it last loaded.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CustomPageTest {
    /**
     * The asset URL the screen is expected to load by default; a launch from home and an intent
     * naming "/index.html" must both end up here.
     */
    private static final String PAGE = "file:///android_asset/Custompage852820/index.html";

    private static Custompage852820 open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the WebView has already
        // been given its first URL when a test reads it. Tests that don't care how the screen was
        // launched pass a null intent.
        return Robolectric.buildActivity(Custompage852820.class, intent).setup().get();
    }

    private static WebView webView(Custompage852820 page) {
        return (WebView) page.findViewById(R.id.webView1);
    }

    @Test
    public void openedFromHomeLoadsItsPage() throws Exception {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.activity_000_list);
        // The position is found by class name in activity_000_classes, so the test doesn't depend
        // on where the page sits in the list; a missing name would give -1 and the click would
        // start nothing.
        int position = Arrays.asList(home.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Custompage852820.class.getName());
        list.performItemClick(null, position, position);
        // The intent the home click recorded is replayed to build the page, so the page sees
        // exactly the extras home sent.
        Intent started = shadowOf(home).getNextStartedActivity();

        Custompage852820 page = open(started);
        assertEquals(PAGE, shadowOf(webView(page)).getLastLoadedUrl());
        // open throws if the asset is absent, so this proves PAGE names a packaged file and not
        // only a URL that was requested.
        page.getAssets().open("Custompage852820/index.html").close();
        // A page named in the intent (as a mivorio:// link sends it) is loaded from the same folder.
        Intent named = new Intent(started).putExtra(IntentUtils.EXTRA_NAVIGATION_PAGE, "/index.html");
        assertEquals(PAGE, shadowOf(webView(open(named))).getLastLoadedUrl());
    }

    @Test
    public void linksGoToTheirAppsOrSayWhyNot() {
        Custompage852820 page = open(null);
        WebView webView = webView(page);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String[][] links = {
            // link, action it is handed over with, toast when no app takes it
            {"tel:+15550100", Intent.ACTION_DIAL, page.getString(R.string.dialer_not_available)},
            {"mailto:info@example.com?subject=Hi", Intent.ACTION_VIEW, page.getString(R.string.no_email_clients_configured)},
            {"geo:0,0?q=Main+Street", Intent.ACTION_VIEW, page.getString(R.string.no_app_found_to_open_map_location)},
            {"market://details?id=a.b", Intent.ACTION_VIEW, page.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, page.getString(R.string.no_app_found_to_open_url)},
            {"sms:+15550100", Intent.ACTION_VIEW, page.getString(R.string.no_app_found_to_open_url)},
        };
        // With checkActivities(true), Robolectric resolves no activity for these intents, so each
        // link must still be consumed (true) and must end in the toast from its row.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String[] link : links) {
            // link[0] doubles as the assertion message, so a failure names the link that broke.
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            assertEquals(link[0], link[2], ShadowToast.getTextOfLatestToast());
        }
        client.shouldOverrideUrlLoading(webView, "mivorio://Nowhere");
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, "file:///android_asset/other.html");
        assertEquals("Failed to open file:///android_asset/other.html", ShadowToast.getTextOfLatestToast());

        // With checking off every start succeeds, so the same table now has to produce a started
        // intent carrying the row's action.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        for (String[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link[0]));
            Intent handed = shadowOf(page).getNextStartedActivity();
            assertEquals(link[0], link[1], handed.getAction());
            // Only the scheme-specific part is compared, so the handed URI must keep what follows
            // the scheme, for example "+15550100" for the tel row.
            assertEquals(link[0], Uri.parse(link[0]).getSchemeSpecificPart(), handed.getData().getSchemeSpecificPart());
        }
        // Web links stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/a.html"));
        // A false return together with no started activity shows that the https URL is left for
        // the WebView to load itself.
        assertNull(shadowOf(page).getNextStartedActivity());
        // mivorio:// links open the app's own screens.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Custompage852820/index.html"));
        Intent internal = shadowOf(page).getNextStartedActivity();
        // The host picks the target activity and the path becomes the EXTRA_NAVIGATION_PAGE extra,
        // which the first test shows resolving to PAGE.
        assertEquals(Custompage852820.class.getName(), internal.getComponent().getClassName());
        assertEquals("/index.html", internal.getStringExtra(IntentUtils.EXTRA_NAVIGATION_PAGE));
    }

    @Test
    public void refreshRetryAndBackStayWithThePage() {
        Custompage852820 page = open(null);
        WebView webView = webView(page);
        ShadowWebView view = shadowOf(webView);
        WebViewClient client = view.getWebViewClient();
        String second = "http://localhost/second.html";
        // Only onPageStarted reports the second URL and nothing loads it, so refresh must reload
        // the URL the client last saw start, not PAGE.
        client.onPageStarted(webView, second, null);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(second, view.getLastLoadedUrl());

        // A failing sub-resource is left alone; a failing page is blanked and Retry reloads it.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", "http://localhost/logo.png");
        // The failing URL isn't the current page, so no dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", second);
        // For the current page the WebView is expected to load about:blank; the dialog appears
        // only after the client sees about:blank start.
        assertEquals("about:blank", view.getLastLoadedUrl());
        client.onPageStarted(webView, "about:blank", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the Retry click posted before the reload is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, view.getLastLoadedUrl());

        // Back walks the WebView's history before it leaves the screen.
        view.pushEntryToHistory(PAGE);
        view.pushEntryToHistory(second);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back steps back in the two-entry history and reports the key as handled.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second Back finds no earlier entry, so goBack has been called only once.
        assertEquals(1, view.getGoBackInvocations());
        // Once the render process is gone the WebView is dropped; Back and refresh still work.
        assertTrue(client.onRenderProcessGone(webView, null));
        page.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
    }

    @Test
    public void locationRequestIsDeniedWhileGeolocationIsOff() {
        Custompage852820 page = open(null);
        // Both flags start true, so the assertion passes only if the callback is invoked with
        // false for both allow and retain.
        final boolean[] answer = {true, true};
        shadowOf(webView(page)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://localhost",
                (origin, allow, retain) -> { answer[0] = allow; answer[1] = retain; });
        assertFalse(answer[0] || answer[1]);
        // Refusing the prompt must also not lead to a runtime location permission request.
        assertNull(shadowOf(page).getLastRequestedPermission());
    }
}
