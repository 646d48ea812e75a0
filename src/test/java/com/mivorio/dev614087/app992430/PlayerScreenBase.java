/*
 * Gives the player screen tests a screen opened from its launcher entry and bound to an
 * AudioService the test controls, plus helpers that act as a user and then run the service
 * requests those actions queued. bindAndOpen registers the service's binder before start() opens
 * the screen, because the screen binds during setup. click and clickMenuItem call deliver(), so
 * the service sees each request in order, with the main looper idled after each one. close() tears
 * the screen and the service down after every test.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A player screen as the launcher opens it, bound to the playback service as the screen binds it,
 * and what a user does on it. The screens' tests extend it.
 */
abstract class PlayerScreenBase<T extends Activity> {
  static final String PREFIX = "com.mivorio.dev614087.app992430.";

  final Application app = RuntimeEnvironment.getApplication();
  private final Class<T> screen;
  /**
   * Created once per test; requests reach it only through deliver().
   */
  ServiceController<AudioService> service;
  /**
   * Counts delivered requests, so the first gets start id 1 and each later one the next number.
   */
  private int startId;
  ActivityController<T> controller;
  T activity;

  PlayerScreenBase(Class<T> screen) {
    this.screen = screen;
  }

  @Before
  public void bindAndOpen() {
    // The system creates the service the screen binds and hands over its binder.
    Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
    // The bind intent carries the START action, the same action nextRequest skips.
    service = Robolectric.buildService(AudioService.class, bind).create();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service.get().onBind(bind));
    start();
  }

  /** Closes the screen and the service, so their receivers and hooks do not outlive the test. */
  @After
  public void close() {
    // The screen goes through its full lifecycle first, so it is destroyed while the service it
    // bound still exists.
    controller.pause().stop().destroy();
    service.destroy();
  }

  /** Opens the screen as the launcher opens its manifest entry. */
  void start() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    Intent intent = null;
    // Searches the launcher entries of the app's own package for the one naming this screen's
    // class.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
      if (info.activityInfo.name.equals(screen.getName())) {
        intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
      }
    }
    // setup() runs the screen through create, start and resume; the idle then runs what it posted
    // during those steps.
    controller = Robolectric.buildActivity(screen, intent).setup();
    activity = controller.get();
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The next service request the screen made; Robolectric also lists the binds, which are left out. */
  Intent nextRequest() {
    Intent intent = shadowOf(app).getNextStartedService();
    // Drops START-action intents one after another and returns the first other intent, or null
    // once the list is empty.
    while (intent != null && (PREFIX + "audio.action.START").equals(intent.getAction())) {
      intent = shadowOf(app).getNextStartedService();
    }
    return intent;
  }

  /** Runs the requests the screen started the service with, as the system would. */
  void deliver() {
    Intent intent;
    while ((intent = nextRequest()) != null) {
      // Every request the screen makes must target AudioService; a request to any other component
      // fails the test.
      assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
      service.withIntent(intent).startCommand(0, ++startId);
      // Idling after each request lets the service's answers reach the screen before the next
      // request runs.
      idle();
    }
  }

  void click(int id) {
    activity.findViewById(id).performClick();
    deliver();
  }

  void clickMenuItem(int id) {
    shadowOf(activity).clickMenuItem(id);
    deliver();
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  static int drawableOf(View view) {
    // Robolectric records which resource the drawable was inflated from, so tests can compare
    // icons by resource id.
    return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
  }

  View row(int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Scrolls to the row as a user does, and lays out what changed since the last frame.
    list.scrollToPosition(position);
    // Measures at exactly the current size, so only the rows change. Without this layout pass, the
    // holder for a row just scrolled into view would not exist, and itemView would throw.
    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Long-presses a row and picks an item of its menu. */
  void choose(int position, int title) {
    assertTrue(row(position).performLongClick());
    // The row menu is a platform AlertDialog, unlike the support AlertDialog that trackInfo waits
    // for.
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      // Items are matched by their displayed title text, so title is a string resource id.
      if (items.getAdapter().getItem(i).toString().equals(activity.getString(title))) {
        shadowOf(menu).clickOnItem(i);
        idle();
        return;
      }
    }
    fail("no " + activity.getString(title) + " for row " + position);
  }

  /** Waits for the track information dialog, which a lookup on a worker thread opens. */
  View trackInfo() throws InterruptedException {
    // Polls for up to 10 seconds, every 10 ms.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      // Each pass idles the main looper, so a dialog the worker thread posted gets shown.
      idle();
      Dialog dialog = ShadowDialog.getLatestDialog();
      // Only a showing support AlertDialog counts, so a platform row menu left over from choose()
      // is passed by.
      if (dialog instanceof AlertDialog && dialog.isShowing()) {
        return dialog.findViewById(R.id.scrollview);
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no track information");
  }

  static String text(View view, int id) {
    TextView text = view.findViewById(id);
    // Returns null for a view that is not visible, so tests can assert that a field is absent.
    return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
  }
}
