/*
 * Runs the lifecycle steps every screen shares and asks each subclass, through abstract hooks, for
 * its layout, toolbar, parent screens and colours. onCreate sets the layout and the toolbar,
 * onPostCreate hands over the toolbar colour, and Up either returns to the opener or brings a
 * parent screen forward. Each resume schedules one delayed ad attempt on the main thread and each
 * pause cancels it, so at most one attempt is pending at a time.
 */
package com.mivorio.dev614087.app992430;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout, its toolbar as the action bar, Up navigation
 * to a parent screen of this app, and the delayed second ad attempt.
 */
public abstract class MivorioActivity extends AppCompatActivity {
  /** How long after onResume the screen's onDelayedAdLoad runs. */
  private static final long AD_LOAD_DELAY_MS = 2000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single shared Runnable, so removeCallbacks in onPause finds and drops exactly the post made
   * in onResume.
   */
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /**
   * Decides whether one of the parent screens a screen names can be reached: a class of this app's
   * manifest other than the screen itself.
   */
  public static class ParentHelper {
    public boolean isReachable(MivorioActivity activity, String style) {
      return findParent(activity) != null;
    }

    /**
     * Returns the first listed name that loads as a class, is not the calling screen's own class
     * and is declared in the manifest; getActivityInfo throws NameNotFoundException for an
     * undeclared class. Returns null when no name qualifies, including for an empty array.
     */
    static Class<?> findParent(MivorioActivity activity) {
      for (String name : activity.getParentClassNamesArray()) {
        try {
          Class<?> parent = Class.forName(name);
          if (parent != activity.getClass()) {
            activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
            return parent;
          }
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
          // Not a screen of this app: try the next name.
        }
      }
      return null;
    }
  }

  /** Sets the screen's layout; called by onCreate. */
  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isParentReachable();

  /** @return the fully-qualified class names of the screens Up may return to */
  public abstract String[] getParentClassNamesArray();

  /** A detail screen shows Up and returns to the screen that opened it. */
  protected abstract boolean isDetailActivity();

  /** @return true to colour the status bar with the toolbar swatch */
  protected abstract boolean getHandleCustomWindowColor();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before findViewById, or the toolbar lookup returns null and no action
    // bar is installed.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        // Up is shown when a parent can be reached, or when the screen is a detail screen that can
        // simply finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
      }
    }
  }

  /**
   * Hands the screen the toolbar colour once its own onCreate has finished (its views exist by
   * then). -1 stands for "none" in either argument.
   */
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // With no action bar the colour stays -1, so neither the status bar nor the swatch callback
    // gets a real colour.
    int color = getSupportActionBar() != null ? ThemeUtils.resolveColor(this, R.attr.colorPrimary, -1) : -1;
    // setStatusBarColor exists only from Lollipop on, so older devices keep their default status
    // bar.
    if (getHandleCustomWindowColor() && color != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(color);
    }
    onToolbarSwatchReady(color, -1);
  }

  protected void onToolbarSwatchReady(int color, int textColor) {
  }

  protected void setToolbarTitle(int resId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    } else {
      setTitle(resId);
    }
  }

  /**
   * Completes a menu the screen has already inflated. This app has no items of its own to add, so
   * {@code addDefaultItems} adds nothing.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    }
    // A detail screen skips the parent lookup and only finishes, which reveals the screen beneath
    // it. Otherwise CLEAR_TOP with SINGLE_TOP reuses a parent already in the task, removes the
    // screens above it, and this screen then finishes. When no parent is found, Up just finishes.
    Class<?> parent = isDetailActivity() ? null : ParentHelper.findParent(this);
    if (parent != null) {
      startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
    finish();
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Each resume posts a fresh delay and onPause removes it, so leaving the screen within two
    // seconds skips the attempt.
    handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(delayedAdLoad);
    super.onPause();
  }

  /** A second attempt to load the screen's ads, made a little after it resumes. */
  public void onDelayedAdLoad() {
  }
}
