/*
 * Builds and starts intents for links. Plain addresses go to whatever app views them, sms-style
 * links become a send-to intent with the body split out, and app links start one of this app's own
 * screens by class name. Every helper is static and keeps no state, so they may be called in any
 * order.
 */
package com.mivorio.dev614087.app992430;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links the web screen hands to other apps or to this app's own screens.
 */
final class IntentUtils {
  private IntentUtils() {
  }

  /**
   * Opens the URL in the browser.
   *
   * @throws android.content.ActivityNotFoundException when no app opens it
   */
  static void openInBrowser(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // A context that is not an Activity has no task to start a screen in, so Android requires
    // NEW_TASK there.
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    context.startActivity(intent);
  }

  /**
   * An intent that sends a message to the recipients of an sms/smsto link; a {@code body} parameter
   * becomes the message text.
   */
  static Intent createSchemeIntent(Uri uri, String scheme) {
    // The encoded part keeps its percent escapes, so the recipients go back into the new URI
    // unchanged and only the body is decoded. For smsto:123?body=Hi%20there, recipients becomes
    // 123 and body becomes "Hi there".
    String recipients = uri.getEncodedSchemeSpecificPart();
    String body = null;
    int query = recipients.indexOf('?');
    if (query >= 0) {
      for (String parameter : recipients.substring(query + 1).split("&")) {
        // When body appears more than once, the last one wins; all other parameters are dropped.
        if (parameter.startsWith("body=")) {
          body = Uri.decode(parameter.substring("body=".length()));
        }
      }
      recipients = recipients.substring(0, query);
    }
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + recipients));
    if (body != null) {
      intent.putExtra("sms_body", body);
    }
    return intent;
  }

  /**
   * Opens an app link {@code mivorio://Screen/page}: the screen of this app named by the host, with
   * the path, if any, as the web screen's NAVIGATION_PAGE.
   *
   * @return false when the link names no screen of this app or the screen cannot be started
   */
  static boolean openAppUri(Activity activity, Uri uri) {
    try {
      String screen = uri.getHost();
      if (screen == null || screen.isEmpty()) {
        return false;
      }
      // The host is taken as a simple class name under the package, so host PlayerActivity maps to
      // the package name plus .PlayerActivity.
      ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
      // Throws NameNotFoundException when the manifest declares no such screen.
      activity.getPackageManager().getActivityInfo(component, 0);
      Intent intent = new Intent().setComponent(component);
      // getPath keeps its leading slash, so the extra holds /page rather than page.
      String page = uri.getPath();
      if (page != null && !page.isEmpty()) {
        intent.putExtra("com.mivorio.dev614087.app992430.NAVIGATION_PAGE", page);
      }
      activity.startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
