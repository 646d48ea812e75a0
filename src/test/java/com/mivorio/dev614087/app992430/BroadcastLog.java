/*
 * Collects local broadcasts so tests can wait for a service's answer. register() subscribes a new
 * instance to the given actions through LocalBroadcastManager, and onReceive appends each intent
 * in arrival order. await() idles the main looper, where delivery happens, until find() sees the
 * action or 10 s pass.
 */
package com.mivorio.dev614087.app992430;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts that a job sends, as the app's receivers get them. */
final class BroadcastLog extends BroadcastReceiver {
  /**
   * Appended only from onReceive, which runs on the main looper that the test thread itself idles.
   */
  final List<Intent> received = new ArrayList<>();

  static BroadcastLog register(Context context, String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    // Intents carrying the default category match as well; intents with no category match either
    // way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastLog log = new BroadcastLog();
    LocalBroadcastManager.getInstance(context).registerReceiver(log, filter);
    return log;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    received.add(intent);
  }

  /** Idles the main looper until a broadcast with the action has arrived, for at most 10 s. */
  Intent await(String action) throws InterruptedException {
    // Between idles the thread sleeps 10 ms, so work on other threads, such as a download, can go
    // on.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = find(action);
      if (intent != null) {
        return intent;
      }
      Thread.sleep(10);
    }
    // The failure lists every action received, to show what came instead.
    throw new AssertionError("no " + action + " among " + actions());
  }

  /**
   * Returns the earliest match, so callers clear received when an older broadcast with the same
   * action could still be there.
   */
  Intent find(String action) {
    for (Intent intent : received) {
      if (action.equals(intent.getAction())) {
        return intent;
      }
    }
    return null;
  }

  List<String> actions() {
    List<String> actions = new ArrayList<>();
    for (Intent intent : received) {
      actions.add(intent.getAction());
    }
    return actions;
  }
}
