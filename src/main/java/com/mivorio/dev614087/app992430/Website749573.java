/*
 * Hosts one WebView screen that opens either a configured start page or a page from the app's
 * bundled assets, and keeps that view in step with the activity lifecycle. onCreate configures the
 * WebView and installs two inner clients. WebPageClient routes navigation: special schemes go to
 * other apps through intents, ordinary links load in place, and load errors bring up a retry
 * dialog. WebChromeClientImpl grants storage quota and answers geolocation prompts through runtime
 * permissions. The clients share state with the activity through fields: currentUrl and loading
 * drive the refresh item, lastUrl remembers the last handled target, and geoCallback and geoOrigin
 * hold a pending location prompt until onRequestPermissionsResult answers it.
 */
package com.mivorio.dev614087.app992430;

import android.annotation.SuppressLint;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website749573 extends MivorioActivity {

    WebView webView;
    int defaultNameId = -1;

    /**
     * Static, so every instance shares one helper; isParentReachable passes it the current
     * activity and the "material" key.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
    private int unusedIndex = -1;
    /**
     * True between onResume and onPause; showOfflineDialog only builds its dialog while this is
     * set, so a backgrounded screen gets none.
     */
    private boolean resumed;

    /**
     * When true, handleSpecialUrl sends non-local links to an external browser instead of the
     * WebView, and sms or smsto links skip their own branch and take that browser path too.
     */
    private boolean useExternalHandler = false;

    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built mid-load still shows the progress view.
     */
    private boolean loading = false;

    /**
     * Stays null until the options menu is inflated, which is why every use checks it first.
     */
    MenuItem refreshItem;

    /**
     * Gates both the WebView's geolocation setting in onCreate and the prompt handler; when false,
     * every origin that asks is denied.
     */
    private boolean geolocationEnabled = false;
    /**
     * These two hold the WebView's pending location prompt while a rationale dialog or permission
     * request is open; onRequestPermissionsResult answers them and then clears them.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Fine and coarse location are always requested together under request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] LOCATION_PERMISSIONS = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Last URL that started loading other than about:blank; the refresh item and the retry button
     * reload it, and showOfflineDialog only reacts to failures of this URL.
     */
    private String currentUrl;

    /**
     * Controls built-in zoom, zoom support, overview mode and wide viewport together; the
     * on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomEnabled = true;

    @Override
    protected boolean isParentReachable() {
        // The answer comes from the shared static helper, checked for this activity under the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than being listed in
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website749573_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 WebView and the contentAdLayout LinearLayout,
        // because onCreate and onDelayedAdLoad look both up by id.
        setContentView(R.layout.webview_main);
    }

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The name id is looked up only while it still holds the -1 sentinel.
        if (defaultNameId == -1) {
            defaultNameId = TrackNames.getDefaultId(this);
        }

        // Set the title text for the main activity (may be hidden, depending on theme)
        setToolbarTitle(R.string.Website749573_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance(), which fails if no instance was created.
        CookieSyncManager.createInstance(this);

        // Find and reference the WebView
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new WebChromeClientImpl());

        // The prompt handler in WebChromeClientImpl checks the same flag, so both sides agree.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        
        // Use our own client to handle various links.
        webView.setWebViewClient(new WebPageClient());

        // Basic settings.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
    	webView.getSettings().setDatabaseEnabled(true);
    	// The database directory sits in the app's private data area built from the package name,
    	// giving /data/data/<package>/databases/.
    	String databasePath = "/data/data/" + getPackageName() + "/databases/";
    	webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and the third-party cookie setting only exist from API 21, hence the
        // SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Enable plugins in the WebView
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons are hidden while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Handle downloads (URL's requiring files)
        webView.setDownloadListener(new DownloadListener() {
            // A download is handed to whichever app handles the URL with its MIME type; if none
            // does, ActivityNotFoundException triggers a plain browser open of the same URL.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            	// Pass off the URL to a normal app.
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Get the initial page from the Intent, if any.
        String navigationPage = "";
        Intent startIntent = getIntent();
        if (startIntent != null) {
        	// getStringExtra returns null when the extra is absent, so the check below treats both
        	// null and the empty string as no page requested.
        	navigationPage = startIntent.getStringExtra("com.mivorio.dev614087.app992430.NAVIGATION_PAGE");
        }

        // With no page requested, a recreated activity restores its history from the bundle that
        // onSaveInstanceState filled, while a fresh launch loads the URL held in the
        // Website749573_webview_content string resource.
        if (navigationPage == null || navigationPage.equals("")) {
            // Restore state of the web view if present, otherwise load the default URL
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            }
            else {
                webView.loadUrl(getString(R.string.Website749573_webview_content));
            }
        }
        else {
            String url = "file:///android_asset/Website749573" + navigationPage;
            // A path that would climb out of the asset folder loads the default page instead.
            if (staysInAssetFolder(url)) {
                webView.loadUrl(url);
            }
            else {
                webView.loadUrl(getString(R.string.Website749573_webview_content));
            }
        }

        // Load ads into the content ad layout
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Type.CONTENT);
    }

    /**
     * Rejects any URL whose path contains a ".." component. The decoded segments are also split on
     * both slash kinds, because decoding can put separators inside one segment:
     * ".../Website749573/a%2F..%2Fb" decodes to the segment "a/../b", whose middle part is "..",
     * so the result is false. A URL with no path segments passes.
     */
    private static boolean staysInAssetFolder(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            for (String part : segment.replace('\\', '/').split("/")) {
                if (part.equals("..")) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field is null after a renderer crash, and then there is no WebView state to write.
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code-1 results that still have a pending prompt are handled here; every other
        // result goes to the base class.
        if (requestCode == 1 && geoCallback != null && geoOrigin != null) {

            // Location is allowed only when at least one result came back and each one is granted.
            // An empty array, as from a cancelled request, counts as denied, and {GRANTED, DENIED}
            // also gives false.
            boolean allowed = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allowed = false;
                    break;
                }
            }

            // The last argument false means the decision is not retained, so the next prompt from
            // the same origin asks again.
            geoCallback.invoke(geoOrigin, allowed, false); // Update native geolocation permissions.
            // Both are cleared, so a later code-1 result with no prompt pending falls through to
            // the base class.
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Swaps the refresh icon for the progress layout; onPageFinished restores the icon by setting
     * a null action view.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress_action_view);
        }
    }

    // Intercept hardware 'Back' button presses and instead cause the
    // WebView to go back (through its page-change history).
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while a WebView exists and has history to return to; otherwise the
		// default behaviour runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // The item is kept so that page callbacks can animate it; if a load is already running
        // when the menu appears, the progress view starts at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // currentUrl is used instead of reload() because after a failed load the
                    // WebView shows about:blank, which onPageStarted never records. reload() is
                    // used only before any page has started.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                    else {
                        webView.reload();
                    }
                }
                // The item is consumed even when the WebView has been destroyed.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public void onPause() {
		super.onPause();

		// Notify any video that may be playing that the app is now in the background.
		invokeWebViewMethod("onPause");

		// Stop cookie syncing while in the background
		CookieSyncManager.getInstance().stopSync();
        // Clearing this stops showOfflineDialog from building a dialog while the screen is in the
        // background.
        resumed = false;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onResume() {
		super.onResume();

		// Notify any video that may be playing that the app is now in the foreground.
		invokeWebViewMethod("onResume");

		// Restart cookie syncing
		CookieSyncManager.getInstance().startSync();
        resumed = true;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        // Make another attempt to load ads
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Type.CONTENT);
	}
	
	// Safely try to call a named Webview method.
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod finds only a public method that takes no arguments; the catches below
				// swallow lookup, access and invocation failures, so callers never see an
				// exception.
				WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException e) {
    			// Looks as though the method wasn't available.  Nothing to worry about, it is
    			// probably intended for a platform different from the one we're running on.
			} catch (IllegalAccessException e) {
				// Looks as though the method wasn't available.  Nothing to worry about, it is
    			// probably intended for a platform different from the one we're running on.
			} catch (InvocationTargetException e) {
				// An exception occurred during the invocation of the method.  It's likely that the
				// same exception would occur anyway, so we won't worry about it here.
			}        			
		}
	}

    /**
     * Decides for every navigation whether the WebView loads it or another app takes it. It tracks
     * the current and last URLs and drives the refresh progress view, and it replaces a failed
     * main page with a blank one plus a retry dialog.
     */
    final class WebPageClient extends WebViewClient {
        @Override
        public final boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // Returning true tells the system the renderer crash was handled, so the app process
            // is not killed. The crashed WebView cannot be reused, so it is destroyed and the
            // field nulled; the null checks in onSaveInstanceState, onKeyDown, invokeWebViewMethod
            // and the refresh item then skip it.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * Only failures of the URL in currentUrl react here; errors for other URLs, such as
         * sub-resources, are ignored. The blank page is loaded even when the activity is paused or
         * finishing, but the dialog is only built while it is resumed and not finishing.
         */
        private void showOfflineDialog(final WebView view, final String failedUrl) {
            if (currentUrl != null && currentUrl.equals(failedUrl)) {

                // Reset the webview to a blank page. Need to use "about:blank", since setting it
                // to "" will cause Android to reload the previously-known-good page.
                view.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Website749573.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            // Retry reads currentUrl when the button is pressed; the intervening
                            // about:blank does not overwrite it, because onPageStarted skips that
                            // URL.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    final AlertDialog builderDialog = builder.create();
                    builderDialog.show();
                }
            }
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // The older string-based error callback funnels into the same handler as the
            // request-based one.
            showOfflineDialog(view, failingUrl);
        }

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// This overload can report errors for any resource, and showOfflineDialog filters
			// those out by comparing the URL with currentUrl.
			showOfflineDialog(view, request.getUrl().toString());
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String unparsedUrl) {
            // Returning true stops the WebView from attempting a null or empty URL.
            if (unparsedUrl == null || unparsedUrl.equals("")) {
                lastUrl = unparsedUrl;
                return true;
            }
            final Uri uri = Uri.parse(unparsedUrl);
            return handleSpecialUrl(view, uri);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Both overloads end in handleSpecialUrl, so routing rules live in one place.
            return handleSpecialUrl(view, request.getUrl());
        }

        /**
         * Last navigation target seen by the handlers; the about:blank branch of handleSpecialUrl
         * replays it.
         */
        String lastUrl = "";
        /**
         * Starts an activity for the action and URI and reports whether it started. Any exception,
         * for example ActivityNotFoundException when no app matches, is caught and shown as a
         * toast unless the string id is 0. Callers in handleSpecialUrl ignore the result and
         * cancel the WebView load regardless.
         */
        private boolean startActivityForUri(final String action, final Uri uri, final int noAppFoundStringId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (noAppFoundStringId != 0) {
                    Toast.makeText(getApplicationContext(), noAppFoundStringId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        private boolean startActivityForScheme(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                // The intent comes from IntentUtils for the given scheme, and any failure gets one
                // fixed message.
                final Intent intent = IntentUtils.createSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the URL was dealt with outside the WebView or dropped, and false to
         * let the WebView load it. Checks run in a fixed order and the first match wins: app
         * links, tel, sms or smsto, mailto, geo, market, vnd.youtube, external-browser mode, the
         * asset placeholder, the about:blank replay, then ordinary loading.
         */
        private boolean handleSpecialUrl(final WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String unparsedUrl = uri.toString();

            // App-internal link handler
            if (UriUtils.isAppUri(uri)) {
                if (!IntentUtils.openAppUri(Website749573.this, uri)) {
                    // The load is cancelled whether or not the app link opened; only a failure
                    // shows the toast.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Phone dialer
            if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in, so nothing is called
                // until the user confirms.
                startActivityForUri(Intent.ACTION_DIAL, UrlHelper.prepare(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Send SMS
            if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                startActivityForScheme(UrlHelper.prepare(uri, 5432), scheme);
                return true;
            }

            // Send email
            if ("mailto".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UrlHelper.prepare(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            // Map, navigate
            if ("geo".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UrlHelper.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            // Market link
            if ("market".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UrlHelper.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            // YouTube link
            if ("vnd.youtube".equals(scheme)) {
                startActivityForUri(Intent.ACTION_VIEW, UrlHelper.prepare(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // External browser
            if (useExternalHandler) {
                Uri httpUri = null;
                String unparsedHttpUrl = null;
                // In this mode local URIs still load in the WebView, and everything else is
                // converted to a web URI and handed to a browser. A missing browser only shows a
                // toast, and any other exception from conversion or opening drops to the fallback
                // below.
                try {
                    // Let the WebView load local URIs itself
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = unparsedUrl;
                        return false;
                    }

                    httpUri = UrlHelper.toWebUri(uri);
                    unparsedHttpUrl = httpUri.toString();

                    try {
                        IntentUtils.openInBrowser(view.getContext(), unparsedHttpUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = unparsedHttpUrl;

                    return true;
                } catch (Exception e) {
                    // Ignore
                }

                // The fallback names the most specific URL it has: a shortened local URI, the
                // converted web URI if conversion finished, or else the original URI. The load is
                // cancelled in all three cases.
                if (UriUtils.isLocalUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,UriUtils.shortenUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = unparsedUrl;
                } else if (httpUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(httpUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = unparsedHttpUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = unparsedUrl;
                }

                return true;
            }

            // Safe to ignore any asset misses
            if ("file:///android_asset/webkit/".equals(unparsedUrl)) {
                // Returning false lets the WebView handle this asset URL itself.
                return false;
            }

            // A page can navigate to about:blank to have the previously requested URL handled
            // instead. If that URL has one of the special schemes, it is handled again;
            // otherwise it is loaded in the WebView.
            if ("about:blank".equalsIgnoreCase(unparsedUrl)) {
                // Get scheme and check special cases
                final Uri lastUri = Uri.parse(lastUrl);
                if (lastUri != null) {
                    // Get scheme
                    final String lastScheme = lastUri.getScheme();

                    // With lastUrl "tel:123", for example, a page that navigates to about:blank
                    // opens the dialer again through the recursive call.
                    boolean lastSpecialHandled = ("mivorio".equals(lastScheme)
                            || "tel".equals(lastScheme)
                            || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme)
                            || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme)
                            || "smsto".equals(lastScheme));

                    // Intent handler
                    if (lastSpecialHandled) {
                        handleSpecialUrl(view, lastUri);
                        return true;
                    }
                }

                // Normal load
                view.loadUrl(lastUrl);

                return true;
            }

            // Web
            lastUrl = unparsedUrl;

            // Ordinary links are recorded and left for the WebView to load.
            return false;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            loading = false;
            if (refreshItem != null) {
                // A null action view puts the plain refresh icon back after the progress view.
                MenuItemCompat.setActionView(refreshItem, null);
            }

            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Clearing history here means that after the blank error page, canGoBack is false,
                // so Back leaves the activity instead of returning to the failed page.
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // about:blank is excluded so that currentUrl keeps the last real page for refresh and
            // retry.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            loading = true;
            startRefreshAnimation();
        }
    }

    /**
     * Grants every database quota request and turns WebView geolocation prompts into runtime
     * permission checks, parking the prompt in the activity fields until the user answers.
     */
    final class WebChromeClientImpl extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater) {
            // Each request gets twice the page's estimate, whatever currentQuota is; an estimate
            // of 5 MB grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // When both permissions are already held, the prompt is answered at once. Otherwise
            // the callback is parked, and the user either sees a rationale dialog or gets the
            // system request directly.
            if (geolocationEnabled) {
                // Use the native location permissions to allow or deny Geolocation.

                if (ContextCompat.checkSelfPermission(Website749573.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website749573.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Granted without retaining, so the WebView will ask again next time and this
                    // check repeats.
                    callback.invoke(origin, true, false); // Update native geolocation permissions.
                }
                else {
                    // Parked so that the asynchronous answer in onRequestPermissionsResult, or the
                    // dialog buttons, can reach it.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // A rationale is shown if the system advises one for either permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Website749573.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Website749573.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                        String message = getString(R.string.location_permission_request);

                        final DialogInterface.OnClickListener requestPermission = new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    // If they want to, request Location permission.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The system request uses code 1, the code that
                                        // onRequestPermissionsResult matches.
                                        ActivityCompat.requestPermissions(Website749573.this, LOCATION_PERMISSIONS, 1);
                                        break;

                                    // Otherwise deny Geolocation for this origin.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Choosing cancel denies the origin straight away, without
                                        // a system request.
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                            public void onCancel(final DialogInterface dialog) {
                                // Dismissing the dialog without a button, for example with Back,
                                // also denies the origin.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website749573.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, requestPermission)
                                .setNegativeButton(android.R.string.cancel, requestPermission)
                                .setOnCancelListener(cancel)
                                .create()
                                .show();
                    }
                    else {
                        // With no rationale needed the system request goes out directly, and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Website749573.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            }
            else {
                // Deny Geolocation API
                callback.invoke(origin, false, false);
            }
        }
    }
}
