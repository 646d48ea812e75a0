/*
 * Robolectric tests for the Website749573 screen, a toolbar over a WebView that shows pages from
 * the app's assets. start launches it through its launcher intent and then takes the WebView and
 * the WebViewClient the activity installed. The tests call that client's callbacks directly with
 * hand-made requests and errors, then read the outcome from the shadow WebView, the
 * started-activity queue, toasts and dialogs. They cover the start page, special link schemes,
 * in-app links, the offline dialog, the refresh spinner and back navigation.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Website749573Test {
  /**
   * This is the extra key the screen reads for the page to open, a path under the Website749573
   * asset folder.
   */
  private static final String NAVIGATION_PAGE = "com.mivorio.dev614087.app992430.NAVIGATION_PAGE";
  private static final String INDEX = "file:///android_asset/Website749573/index.html";
  private static final String ABOUT = "file:///android_asset/Website749573/about.html";

  private final Application app = RuntimeEnvironment.getApplication();
  private Website749573 activity;
  private WebView webView;
  private ShadowWebView shadowWebView;
  private WebViewClient client;

  /** Starts the screen as the launcher starts its manifest entry. */
  private void start(String navigationPage) {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    Intent intent = null;
    // Resolving the launcher query also checks that the manifest lists this activity as a launcher
    // entry; if no entry matches, intent stays null.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
      if (info.activityInfo.name.equals(Website749573.class.getName())) {
        intent = new Intent(launcher).setClassName(app, info.activityInfo.name).putExtra(NAVIGATION_PAGE, navigationPage);
      }
    }
    // setup drives create, start, postCreate, resume and visible; idle then runs whatever startup
    // posted to the main looper.
    activity = Robolectric.buildActivity(Website749573.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    webView = (WebView) activity.findViewById(R.id.webView1);
    shadowWebView = shadowOf(webView);
    // No real pages load in these tests; they call this client's callbacks themselves.
    client = shadowWebView.getWebViewClient();
  }

  /** The request the WebView hands its client for a navigation of the main frame. */
  private static WebResourceRequest request(final String url) {
    // This request is shaped like a tapped link in the main frame: a GET with a gesture and no
    // redirect.
    return new WebResourceRequest() {
      public Uri getUrl() {
        return Uri.parse(url);
      }

      public boolean isForMainFrame() {
        return true;
      }

      public boolean isRedirect() {
        return false;
      }

      public boolean hasGesture() {
        return true;
      }

      public String getMethod() {
        return "GET";
      }

      public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    };
  }

  private boolean click(String url) {
    // True means the client handled the URL itself; false means the WebView loads it.
    return client.shouldOverrideUrlLoading(webView, request(url));
  }

  private void assertStarted(String action, String data) {
    // getNextStartedActivity removes the intent it returns, so each check consumes one start, and
    // it gives null once none is left.
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(action, started.getAction());
    assertEquals(data, started.getDataString());
  }

  @Test
  public void opensWithItsTitleAndTheDefaultPageOrAnAssetPageItIsGiven() {
    start(null);
    ActionBar actionBar = activity.getSupportActionBar();
    assertEquals("Website", actionBar.getTitle());
    // When started from the launcher, the toolbar shows no up arrow.
    assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    assertEquals(INDEX, shadowWebView.getLastLoadedUrl());

    start("/about.html");
    assertEquals(ABOUT, shadowWebView.getLastLoadedUrl());
    // A path that steps out with .. falls back to INDEX, even though it would resolve back into
    // the same folder.
    start("/../Website749573/about.html");
    assertEquals(INDEX, shadowWebView.getLastLoadedUrl());
  }

  @Test
  public void specialLinksStartTheirAppOrShowTheirToastWhenNoneHandlesThem() {
    start(null);
    assertTrue(click("tel:+1-555-0100"));
    // The dialer gets the number with dashes removed: tel:+1-555-0100 becomes tel:+15550100.
    assertStarted(Intent.ACTION_DIAL, "tel:+15550100");
    // The body query parameter is decoded into the sms_body extra and dropped from the data URI.
    assertTrue(click("sms:+15550100?body=Hello%20there"));
    Intent sms = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("sms:+15550100", sms.getDataString());
    assertEquals("Hello there", sms.getStringExtra("sms_body"));
    assertTrue(click("mailto:info@example.com"));
    assertStarted(Intent.ACTION_VIEW, "mailto:info@example.com");
    assertTrue(click("geo:0,0?q=Example"));
    assertStarted(Intent.ACTION_VIEW, "geo:0,0?q=Example");
    assertTrue(click("market://details?id=x"));
    assertStarted(Intent.ACTION_VIEW, "market://details?id=x");
    // Asset pages are not intercepted, and nothing is started.
    assertFalse(click(ABOUT));
    assertNull(shadowOf(app).getNextStartedActivity());

    // With checkActivities on, startActivity throws when no activity resolves the intent, so each
    // link below takes its toast path; the forms also differ from the first half (smsto, no plus
    // sign in tel).
    shadowOf(app).checkActivities(true);
    String[][] toasts = {
        {"tel:5550100", "No phone dialer is available"},
        {"smsto:5550100", "No app found to open this link"},
        {"mailto:info@example.com", "No email clients are configured"},
        {"geo:0,0", "No app found to open the map location"},
        {"market://details?id=x", "No app found to open the market link"}};
    for (String[] link : toasts) {
      assertTrue(click(link[0]));
      // The link is the assertion message, so a failure names its row.
      assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
    }
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void appLinksOpenTheirScreenAndAboutBlankReplaysTheLastLink() {
    start(null);
    // A mivorio link whose host is this screen's simple class name opens that screen, with the
    // path as NAVIGATION_PAGE.
    assertTrue(click("mivorio://Website749573/about.html"));
    Intent screen = shadowOf(app).getNextStartedActivity();
    assertEquals(Website749573.class.getName(), screen.getComponent().getClassName());
    assertEquals("/about.html", screen.getStringExtra(NAVIGATION_PAGE));
    // An unknown screen gives a toast with the decoded URL, so x%20y shows as x y.
    assertTrue(click("mivorio://Nothing/x%20y"));
    assertEquals("Failed to open mivorio://Nothing/x y", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedActivity());

    assertTrue(click("geo:1,2"));
    assertStarted(Intent.ACTION_VIEW, "geo:1,2");
    // about:blank replays the last intercepted link, here starting geo:1,2 again; after an asset
    // page was let through, it reloads that page instead.
    assertTrue(click("about:blank"));
    assertStarted(Intent.ACTION_VIEW, "geo:1,2");

    assertFalse(click(ABOUT));
    assertTrue(click("about:blank"));
    assertEquals(ABOUT, shadowWebView.getLastLoadedUrl());
  }

  @Test
  public void aFailedPageGivesWayToTheOfflineDialogWhoseRetryLoadsItAgain() {
    start(null);
    String page = "http://127.0.0.1:9/page.html";
    WebResourceError error = new WebResourceError() {
      public int getErrorCode() {
        return WebViewClient.ERROR_CONNECT;
      }

      public CharSequence getDescription() {
        return "net::ERR_CONNECTION_REFUSED";
      }
    };
    client.onPageStarted(webView, page, null);
    // An error for a subresource such as a stylesheet shows no dialog; only an error for the page
    // seen starting does.
    client.onReceivedError(webView, request("http://127.0.0.1:9/other.css"), error);
    assertEquals(0, ShadowDialog.getShownDialogs().size());
    client.onReceivedError(webView, request(page), error);
    // The failed page is replaced by about:blank, and once that blank page finishes the history is
    // cleared, so the failed page is not left behind.
    assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    client.onPageStarted(webView, "about:blank", null);
    client.onPageFinished(webView, "about:blank");
    assertTrue(shadowWebView.wasClearHistoryCalled());

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // idle runs anything the Retry click posted before checking that the failed page is loaded
    // again.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(page, shadowWebView.getLastLoadedUrl());
  }

  @Test
  public void refreshShowsProgressUntilThePageFinishesAndReloadsTheCurrentPage() {
    start(null);
    MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    client.onPageStarted(webView, ABOUT, null);
    // While a page loads, the refresh item's action view is a ProgressBar, and it is removed when
    // the page finishes.
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    client.onPageFinished(webView, ABOUT);
    assertNull(refresh.getActionView());

    // Selecting refresh is handled (true) and ends with ABOUT, the current page, as the last
    // loaded URL.
    assertTrue(activity.onOptionsItemSelected(refresh));
    assertEquals(ABOUT, shadowWebView.getLastLoadedUrl());
  }

  @Test
  public void backWalksThePageHistoryBeforeLeaving() {
    start(null);
    // With ABOUT current, the first back goes to INDEX and the screen stays; the second finds no
    // earlier entry and finishes.
    shadowWebView.pushEntryToHistory(INDEX);
    shadowWebView.pushEntryToHistory(ABOUT);
    pressBack();
    assertEquals(INDEX, webView.getUrl());
    assertFalse(activity.isFinishing());
    pressBack();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backLeavesOnceTheRendererHasCrashed() {
    start(null);
    shadowWebView.pushEntryToHistory(INDEX);
    shadowWebView.pushEntryToHistory(ABOUT);
    // True tells the WebView the client handled the crash; after that, back finishes the screen
    // although history remains.
    assertTrue(client.onRenderProcessGone(webView, null));
    pressBack();
    assertTrue(activity.isFinishing());
  }

  private void pressBack() {
    // A full down and up pair is sent, because the platform acts on back at key up after tracking
    // the down.
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
