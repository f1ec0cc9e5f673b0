/*
 * Base activity for the audio screens, built around hooks that subclasses override. onCreate calls
 * super, then the subclass's setContentView(). It shows Up on the support action bar only when a
 * bar exists, isToolbarEnabled() is true and isParentReachable() agrees. onPostCreate reports "no
 * swatch" to onToolbarSwatchReady, so subclasses color their controls from the theme.
 * ActivityHelper gives subclasses a ready answer for isParentReachable by trying to load the class
 * names they list.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen through setContentView(), sets up the theme's
 * action bar (title, Up when a parent screen is reachable) and offers the ad and analytics hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /** Finds out whether a parent screen can be reached. */
  public static class ActivityHelper {
    /**
     * True when a screen named in the activity's getParentClassNamesArray() is a class of the app.
     */
    public boolean isParentReachable(Activity activity, String theme) {
      // Only AndromoActivity subclasses can list parent names, so any other activity has no
      // reachable parent.
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
      if (names != null) {
        for (String name : names) {
          try {
            // With initialize set to false this only checks that the class can be loaded, without
            // running its static initializers. The first name that loads ends the search.
            Class.forName(name, false, activity.getClassLoader());
            return true;
          } catch (ClassNotFoundException e) {
            // not part of the app
          }
        }
      }
      // A null or empty array, or one where no name loads, gives false.
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null && isToolbarEnabled()) {
      // The base isParentReachable() returns false, so Up stays hidden unless a subclass overrides
      // it.
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
  protected abstract void setContentView();

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    // onPostCreate runs after onStart and onRestoreInstanceState, so the swatch hook sees the
    // views and any restored state.
    super.onPostCreate(savedInstanceState);
    // No image to take palette colours from: the screens use their theme's colours.
    onToolbarSwatchReady(-1, -1);
  }

  void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Base part of the options menu, called last by the screens; its result is theirs. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
    // Returns show as given. Audio469713 passes true, so its menu is displayed.
    return show;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up closes this screen instead of starting a parent, so the screen below it on the back stack
    // shows again.
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /** Palette colours of the toolbar are known (-1 = none). */
  protected void onToolbarSwatchReady(int color, int accentColor) {
  }

  /** Deferred banner load. */
  public void onDelayedAdLoad() {
  }

  protected String getActivityTitleForAnalytics() {
    // String.valueOf turns a null title into the text "null".
    return String.valueOf(getTitle());
  }

  protected String getActivityTypeForAnalytics() {
    // Uses the runtime class's simple name, so each subclass reports its own name unless it
    // overrides this.
    return getClass().getSimpleName();
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  public String[] getParentClassNamesArray() {
    return new String[0];
  }
}
