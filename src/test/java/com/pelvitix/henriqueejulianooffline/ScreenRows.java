/*
 * Finds rows of a screen's RecyclerView by their items, scrolls them into view and drives their
 * long-press context menu. Waits go through AppHost wherever the screen loads or refreshes later.
 * adapter waits until the list has an adapter, so every lookup built on it can run right after
 * launch. contextMenu is pick followed by a pump. pick alone lets a test hold back queued work
 * between choosing an entry and letting it run.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import java.io.IOException;
import java.util.function.Predicate;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The rows of a screen's list and their context menu, as the screen tests reach them. */
final class ScreenRows {
  private ScreenRows() {}

  /**
   * The list may get its adapter only after the screen's loading work, hence the wait; the cast
   * assumes a PlaylistAdapter.
   */
  static PlaylistAdapter adapter(Activity activity) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    AppHost.pumpUntil(() -> list.getAdapter() != null);
    return (PlaylistAdapter) list.getAdapter();
  }

  /** Position of the first row whose item passes the test. */
  static int position(Activity activity, Predicate<AudioItem> test) {
    PlaylistAdapter adapter = adapter(activity);
    // Walks items in adapter order, so the lowest matching position wins.
    for (int i = 0; i < adapter.getItemCount(); i++) {
      if (test.test(adapter.getItem(i))) {
        return i;
      }
    }
    throw new AssertionError("no such row");
  }

  static AudioItem item(Activity activity, int position) {
    return adapter(activity).getItem(position);
  }

  /** The row's view, scrolled to until it shows (a list refresh may scroll back). */
  static View row(Activity activity, int position) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    // Scrolls again on every pass because a refresh can move the list back; the wait ends once the
    // layout manager has a view for the position.
    AppHost.pumpUntil(() -> {
      list.scrollToPosition(position);
      return list.getLayoutManager().findViewByPosition(position) != null;
    });
    return list.getLayoutManager().findViewByPosition(position);
  }

  /** Where the screen's asset item lies among the APK's assets (Robolectric lists them deep). */
  static String assetPath(Class<?> screen, AudioItem item) throws IOException {
    // Assets sit under a folder named after the screen class and are listed with deeper paths, so
    // the match is on "/" plus the item's uri, and the found path is prefixed with the folder
    // again.
    for (String path : RuntimeEnvironment.getApplication().getAssets().list(screen.getSimpleName())) {
      if (path.endsWith("/" + item.uri)) {
        return screen.getSimpleName() + "/" + path;
      }
    }
    throw new AssertionError("no asset " + item.uri);
  }

  /** Long-presses the row and picks the context-menu entry of the group, then lets the app work. */
  static void contextMenu(Activity activity, int position, int group) {
    pick(activity, row(activity, position), group);
    AppHost.pump();
  }

  /** Long-presses the row and picks the entry of the group; runs nothing queued meanwhile. */
  static void pick(Activity activity, View row, int group) {
    // The long press opens the context menu as an AlertDialog, taken as the latest dialog shown.
    row.performLongClick();
    ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    for (int i = 0; i < entries.getCount(); i++) {
      // Entries are matched by group id, not by title or position, so the first entry of that
      // group is chosen.
      if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
        // A null view is passed to the click; nothing is pumped afterwards, so work the pick
        // queues stays pending for the caller.
        entries.performItemClick(null, i, 0);
        return;
      }
    }
    fail("no menu entry of group " + group);
  }
}
