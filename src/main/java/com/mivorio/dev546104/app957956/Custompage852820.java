/*
 * Shows a single web page in a WebView inside a toolbar activity with a content ad. onCreate loads
 * an asset page named by an intent extra, else restores saved state, else loads a configured URL.
 * Link clicks pass through PageWebViewClient.handleUrlLoading, which hands special schemes and
 * non-web URIs to other apps and lets web URIs load in place. Page callbacks keep currentUrl and
 * loading up to date, and the refresh menu item and the error dialog read them. Geolocation
 * prompts park their callback and origin in fields until the permission result or a dialog button
 * answers them.
 */
package com.mivorio.dev546104.app957956;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage852820 extends MivorioActivity
{
  /**
   * One static checker is shared by every instance. isParentReachable asks it about the "material"
   * value.
   */
  private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
  /**
   * -1 means not yet fetched; onCreate fills it once from AppColors.
   */
  int adStatus = -1;
  WebView webView;
  /**
   * True only between onResume and onPause. handleLoadError checks it so the error dialog is never
   * shown over a paused activity.
   */
  private boolean resumed;
  private int pendingState = -1;
  /**
   * Chooses how handleUrlLoading treats URIs that no scheme check matched. When true, non-web URIs
   * go out through IntentFactory.toExternalUri. When false, sms links are launched and about:blank
   * replays lastUrl.
   */
  private boolean handleIntentSchemes = true;
  /**
   * URL of the last page that started loading, other than about:blank. Refresh, Retry and the
   * error check all use it.
   */
  private String currentUrl;
  MenuItem refreshItem;
  /**
   * Set in onPageStarted and cleared in onPageFinished. onCreateOptionsMenu reads it because the
   * menu can be built after a load has already begun.
   */
  private boolean loading = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Both permissions are requested together with request code 1, the only code
   * onRequestPermissionsResult answers itself.
   */
  private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  /**
   * The pending geolocation answer. It is set when a system request or rationale dialog is needed
   * and cleared once the permission result arrives.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  // Calls a WebView lifecycle method by name, ignoring it when unavailable.
  private void invokeWebViewMethod(String methodName)
  {
    // webView is null after onRenderProcessGone destroys it, so lifecycle calls then do nothing.
    if (this.webView == null)
      return;
    try
    {
      // Looks up a public no-argument method by name. The caught exceptions are swallowed, so a
      // missing method or a throwing call is silent.
      WebView.class.getMethod(methodName, new Class[0]).invoke(this.webView, new Object[0]);
      return;
    }
    catch (NoSuchMethodException e)
    {
      return;
    }
    catch (IllegalAccessException e)
    {
      return;
    }
    catch (InvocationTargetException e)
    {
    }
  }

  protected final void startRefreshAnimation()
  {
    // Replaces the refresh icon with a progress view. onPageFinished sets the action view back to
    // null.
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Custompage852820_activity_title);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Custom Page";
  }

  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  protected boolean isParentReachable()
  {
    return reachabilityChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (this.adStatus == -1)
      this.adStatus = AppColors.getAdStatus(this);
    this.setToolbarTitle(R.string.Custompage852820_activity_title);
    // The CookieSyncManager instance is created here. onPause, onResume and onPageFinished later
    // reach it through getInstance.
    CookieSyncManager.createInstance(this);
    this.webView = ((WebView)findViewById(R.id.webView1));
    this.webView.setWebChromeClient(new PageChromeClient());
    if (this.geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);
    this.webView.setWebViewClient(new PageWebViewClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Database files go under the app's own data directory, built from the package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    // On API 21 and above, mixed content is allowed in compatibility mode and third-party cookies
    // are accepted for this view.
    if (Build.VERSION.SDK_INT >= 21) {
      this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > 7)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    // zoomEnabled drives four settings together. The on-screen zoom buttons stay hidden either
    // way, leaving pinch zoom.
    this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(this.zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
      {
        // A download is offered to another app as a VIEW intent with the server's MIME type. When
        // no activity accepts it, the URL goes to IntentUtils.openUrl.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        try
        {
          Custompage852820.this.startActivity(intent);
          return;
        }
        catch (ActivityNotFoundException e)
        {
          IntentUtils.openUrl(Custompage852820.this.webView.getContext(), url);
        }
      }});
    String resourceName = "";
    Intent startingIntent = getIntent();
    if (startingIntent != null){
      resourceName = startingIntent.getStringExtra("com.mivorio.dev546104.app957956.NAVIGATION_PAGE");}
    if ((resourceName != null) && (!(resourceName.equals(""))))
    {
      this.webView.loadUrl("file:///android_asset/Custompage852820" + resourceName);
    }
    else
    {
      // Saved state wins over the default URL, so a recreated activity keeps its page and history.
      if (savedInstanceState != null)
      {
        this.webView.restoreState(savedInstanceState);
      }else{
        this.webView.loadUrl(this.getString(R.string.Custompage852820_webview_content));}
    }
    // onDelayedAdLoad repeats this call into the same layout.
    AdLoader.loadAd(this, (LinearLayout)super.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    // If a load began before the menu existed, the progress view is started now.
    this.refreshItem = menu.findItem(R.id.refresh);
    if (this.loading)
      this.startRefreshAnimation();
    return super.onCreateOptionsMenu(menu);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)super.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
  }

  public void onDestroy()
  {
    super.onDestroy();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back steps through the WebView's history first. The activity only handles it when there is
    // nothing to go back to.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack()))
    {
      this.webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == R.id.refresh)
    {
      if (this.webView != null)
      {
        // Reloads currentUrl rather than calling reload(). After an error the view shows
        // about:blank, and reload() would repeat the blank page.
        if (this.currentUrl != null)
        {
          this.webView.loadUrl(this.currentUrl);
        }
        else
        {
          this.webView.reload();
        }
      }
      // The refresh item is consumed even when webView is null.
      return true;
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }
  }

  public void onPause()
  {
    super.onPause();
    this.invokeWebViewMethod("onPause");
    // Cookie syncing stops while paused and onResume restarts it.
    CookieSyncManager.getInstance().stopSync();
    this.resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Only request code 1 with a pending callback and origin is answered here. Every other result
    // goes to the superclass.
    if ((requestCode != 1) || (this.geoCallback == null) || (this.geoOrigin == null))
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }
    boolean granted = false;
    // An empty result, as when the request is interrupted, counts as a denial. Otherwise every
    // permission must be granted.
    if (grantResults.length > 0)
    {
      granted = true;
      for (int i = 0; i < grantResults.length; i++)
      {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
          granted = false;}
      }
    }
    // The answer is not retained. The fields are cleared so a later, unrelated result falls
    // through to the superclass.
    this.geoCallback.invoke(this.geoOrigin, granted, false);
    this.geoCallback = null;
    this.geoOrigin = null;
  }

  public void onResume()
  {
    super.onResume();
    this.invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    this.resumed = true;
  }

  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // Writes the WebView's history into the bundle that onCreate restores when no page extra is
    // given.
    if (this.webView != null)
      this.webView.saveState(outState);
  }

  public void onStart()
  {
    super.onStart();
  }

  public void onStop()
  {
    super.onStop();
  }

  protected void setContentView()
  {
    // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
    this.setContentView(R.layout.webview_main);
  }

  /**
   * Handles database quota and geolocation prompts for the page.
   */
  final class PageChromeClient extends WebChromeClient
  {
    /**
     * An estimate of 5 MB gets a quota of 10 MB; the current and total usage are not considered.
     */
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
    {
      // Grant twice the estimated database size, without limit.
      quotaUpdater.updateQuota(estimatedSize*2);
    }
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
    {
      // While geolocationEnabled keeps its initial false, every prompt is denied at once.
      if (!Custompage852820.this.geolocationEnabled)
      {
        callback.invoke(origin, false, false);
        return;
      }
      // Both location permissions already granted: the origin is allowed without asking.
      if ((ContextCompat.checkSelfPermission(Custompage852820.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Custompage852820.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
      {
        callback.invoke(origin, true, false);
        return;
      }
      // Stored before either request path, so the permission result or the dialog below can answer
      // this origin.
      Custompage852820.this.geoCallback = callback;
      Custompage852820.this.geoOrigin = origin;
      // With no rationale needed for either permission, the system request goes out directly.
      // Otherwise the explanatory dialog is shown first.
      if ((!ActivityCompat.shouldShowRequestPermissionRationale(Custompage852820.this, "android.permission.ACCESS_FINE_LOCATION")) && (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage852820.this, "android.permission.ACCESS_COARSE_LOCATION")))
      {
        ActivityCompat.requestPermissions(Custompage852820.this, Custompage852820.locationPermissions, 1);
        return;
      }
      String message = Custompage852820.this.getString(R.string.location_permission_request);
      DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
          // The negative button denies the origin. The positive button goes on to the system
          // permission request.
          case DialogInterface.BUTTON_NEGATIVE: 
            Custompage852820.this.geoCallback.invoke(Custompage852820.this.geoOrigin, false, false);
            return;
          case DialogInterface.BUTTON_POSITIVE: 
            ActivityCompat.requestPermissions(Custompage852820.this, Custompage852820.locationPermissions, 1);
            return;
          default:
            break;
          }
        }
      };
      // Dismissing the dialog with back or a touch outside denies the origin, like the negative
      // button.
      DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          Custompage852820.this.geoCallback.invoke(Custompage852820.this.geoOrigin, false, false);
        }
      };
      new android.support.v7.app.AlertDialog.Builder(Custompage852820.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(onCancel).create().show();
    }
  }

  final class PageWebViewClient extends WebViewClient
  {
    /**
     * The last URI this client handled, handed off or let load. With handleIntentSchemes false it
     * is replayed when about:blank comes through.
     */
    String lastUrl = "";

    private void handleLoadError(WebView webview, String url)
    {
      // Only a failure of the main page, matched against currentUrl, is handled. Failures of other
      // resources with different URLs are ignored. The page is replaced with about:blank, and
      // onPageFinished then clears history.
      if ((Custompage852820.this.currentUrl != null) && (Custompage852820.this.currentUrl.equals(url)))
      {
        webview.loadUrl("about:blank");
        if ((Custompage852820.this.resumed) && (!(Custompage852820.this.isFinishing())))
        {
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage852820.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");
          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
          {
            public final void onClick(DialogInterface dialog, int which)
            {
              // currentUrl still holds the failed page, because onPageStarted skips about:blank.
              if (Custompage852820.this.currentUrl != null)
                webview.loadUrl(Custompage852820.this.currentUrl);
            } 
          });
          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
            } 
          });
          builder.create().show();
        }
      }
    }
    /**
     * Records the URI first, then starts the intent built by IntentUtils.createIntent. Any
     * exception shows a toast and yields false.
     */
    private boolean launchIntentForUri(Uri uri, String scheme)
    {
      this.lastUrl = uri.toString();
      try
      {
        Custompage852820.this.startActivity(IntentUtils.createIntent(uri, scheme));
        return true;
      }
      catch (Exception e)
      {
        Toast.makeText(Custompage852820.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    /**
     * A true result stops the WebView from loading the URI itself, and false lets it load. Checks
     * run in order: internal URIs, tel, sms (only when handleIntentSchemes is false), mailto, geo,
     * market, vnd.youtube, and then the handleIntentSchemes branches.
     */
    private boolean handleUrlLoading(WebView webview, Uri uri)
    {
      String scheme = uri.getScheme();
      String urlString = uri.toString();
      if (UriUtils.isInternalUri(uri))
      {
        if (!IntentUtils.handleInternalUri(Custompage852820.this, uri))
        {
          Toast.makeText(Custompage852820.this.getApplicationContext(), Custompage852820.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(uri) }), Toast.LENGTH_SHORT).show();
        }
        this.lastUrl = uri.toString();
        return true;
      }
      else if ("tel".equals(scheme))
      {
        // A tel link opens the dialer through DIAL, not a direct call.
        this.launchActivityForUri("android.intent.action.DIAL", IntentFactory.applyOptions(UriUtils.getDialUri(uri), 5432), R.string.dialer_not_available);
        return true;
      }
      else if ((!Custompage852820.this.handleIntentSchemes) && (("sms".equals(scheme)) || ("smsto".equals(scheme))))
      {
        this.launchIntentForUri(IntentFactory.applyOptions(uri, 5432), scheme);
        return true;
      }
      else if ("mailto".equals(scheme))
      {
        this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.applyOptions(uri, 5418), R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme))
      {
        this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.applyOptions(uri, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme))
      {
        this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.applyOptions(uri, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme))
      {
        this.launchActivityForUri("android.intent.action.VIEW", IntentFactory.applyOptions(uri, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      else if (!Custompage852820.this.handleIntentSchemes)
      {
        // This asset directory URL is left for the WebView to load.
        if ("file:///android_asset/webkit/".equals(urlString))
        {
          return false;
        }
        else if ("about:blank".equalsIgnoreCase(urlString))
        {
          // If lastUrl used one of these handed-off schemes, it is dispatched again. For example,
          // lastUrl "tel:123" reaches the tel branch and opens the dialer. Otherwise lastUrl is
          // loaded in the WebView.
          boolean custom = false;
          Uri lastUri = Uri.parse(this.lastUrl);
          if (lastUri != null)
          {
            String lastScheme = lastUri.getScheme();
            custom = (("mivorio".equals(lastScheme)) || ("tel".equals(lastScheme)) || ("mailto".equals(lastScheme)) || ("geo".equals(lastScheme)) || ("market".equals(lastScheme)) || ("vnd.youtube".equals(lastScheme)) || ("sms".equals(lastScheme)) || ("smsto".equals(lastScheme)));
          }
          if (custom)
          {
            this.handleUrlLoading(webview, lastUri);
          }
          else
          {
            webview.loadUrl(this.lastUrl);
          }
          return true;
        }
        else
        {
          this.lastUrl = urlString;
          return false;
        }
      }
      else
      {
        // Web URIs load in the WebView. Any other URI is converted by IntentFactory.toExternalUri
        // and opened outside the app.
        Uri url = null;
        try
        {
          if (!UriUtils.isWebUri(uri))
            url = IntentFactory.toExternalUri(uri);
          else
          {
            this.lastUrl = urlString;
            return false;
          }
          try
          {
            IntentUtils.openUrl(webview.getContext(), url.toString());
          }
          catch (ActivityNotFoundException e)
          {
            Toast.makeText(Custompage852820.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = url.toString();
          return true;
        }
        catch (Exception e)
        {
          // Reached when conversion or opening throws something other than
          // ActivityNotFoundException. The toast names the converted URI if there is one, else the
          // original. Either way the load is consumed.
          if (UriUtils.isWebUri(uri))
          {
            Toast.makeText(Custompage852820.this.getApplicationContext(), Custompage852820.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.formatDisplayUrl(UriUtils.getDisplayName(uri)) }), Toast.LENGTH_SHORT).show();
          }
          else if (url != null)
          {
            Toast.makeText(Custompage852820.this.getApplicationContext(), Custompage852820.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(url) }), Toast.LENGTH_SHORT).show();
            this.lastUrl = url.toString();
            return true;
          }
          else
          {
            Toast.makeText(Custompage852820.this.getApplicationContext(), Custompage852820.this.getString(R.string.failed_to_open_url, new Object[] { UriUtils.getDisplayName(uri) }), Toast.LENGTH_SHORT).show();
          }
          this.lastUrl = urlString;
          return true;
        }
      }
    }
    /**
     * Like launchIntentForUri, but with an explicit action. An errorStringId of 0 suppresses the
     * toast.
     */
    private boolean launchActivityForUri(String action, Uri uri, int errorStringId)
    {
      this.lastUrl = uri.toString();
      try
      {
        Custompage852820.this.startActivity(new Intent(action, uri));
        return true;
      }
      catch (Exception e)
      {
        if (errorStringId != 0)
        {
          Toast.makeText(Custompage852820.this.getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    public final void onLoadResource(WebView view, String url)
    {
    }

    public final void onPageFinished(WebView view, String url)
    {
      Custompage852820.this.loading = false;
      if (Custompage852820.this.refreshItem != null)
        android.support.v4.view.MenuItemCompat.setActionView(Custompage852820.this.refreshItem, null);
      // Flushes cookies after each page so they survive a process kill.
      CookieSyncManager.getInstance().sync();
      // After an error page, clearing history stops back navigation from stepping into the blank
      // page or the failed entries before it.
      if (url.equals("about:blank"))
      {   
        view.clearHistory();
      }
    }

    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // about:blank is skipped so currentUrl keeps the failed page for Retry and Refresh.
      if (!url.equals("about:blank"))
        Custompage852820.this.currentUrl = url;
      Custompage852820.this.loading = true;
      Custompage852820.this.startRefreshAnimation();
    }

    /**
     * Older error callback; both error callbacks go through handleLoadError.
     */
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      this.handleLoadError(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public final void onReceivedError(WebView webview, WebResourceRequest request, WebResourceError error) {

      String failingUrl = request.getUrl().toString();
      int errorCode = error.getErrorCode();

      this.handleLoadError(webview, failingUrl);
    }

    /**
     * Once the WebView is destroyed, webView is null. onKeyDown, the refresh handler,
     * invokeWebViewMethod and onSaveInstanceState all check for that.
     */
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
    {
      if (Custompage852820.this.webView != null) {
        Custompage852820.this.webView.destroy();
        Custompage852820.this.webView = null;
        // Return true so the app doesn't crash.
        return true;
      }
      else{
        // Nothing left to release; still report the crash as handled.
        return true;}
    }

    public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
      return super.shouldInterceptRequest(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)

    public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request)
    {
      // API 24 and above pass a parsed Uri, which goes straight to handleUrlLoading.
      return handleUrlLoading(webview, request.getUrl());
    }

    public final boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
      // A null or empty URL is consumed without loading and is recorded as lastUrl.
      if ((url != null) && (!(url.equals(""))))
        return handleUrlLoading(webview, Uri.parse(url));
      this.lastUrl = url;
      return true;
    }
  }
}
