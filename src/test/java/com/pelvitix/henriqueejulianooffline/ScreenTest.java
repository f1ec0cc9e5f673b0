/*
 * Launches each built screen from its launcher intent and checks the playlist jobs end to end. The
 * checks cover list contents, playback from rows and buttons, the context menu, the seek bar,
 * saved shuffle and repeat modes, refresh, share, auto-play from an intent extra, the saved
 * playlist file and a service busy with another list. launch stores the controller and activity
 * and waits for the list adapter, so every row helper works right after it. Playback state is read
 * from the running AudioService. stopScreen tears the screen down after each test, and screens
 * whose playlist is not expandable skip the refresh and saved-file parts.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of a playlist screen, started through its launcher intent, run over every built screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  /**
   * Used to build resource lookups, the preferences file name and intent actions and extras.
   */
  private static final String PKG = "com.pelvitix.henriqueejulianooffline";

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Screens.parameters();
  }

  private final Class<? extends Activity> screen;
  private final Context app = RuntimeEnvironment.getApplication();
  private ActivityController<? extends Activity> controller;
  private Activity activity;

  public ScreenTest(String name, Class<? extends Activity> screen) {
    this.screen = screen;
  }

  private Activity launch() throws Exception {
    return launch(AppHost.launcherIntent(screen));
  }

  private Activity launch(Intent intent) throws Exception {
    // The controller is kept so tests and stopScreen can drive the lifecycle later.
    controller = AppHost.launch(screen, intent);
    activity = controller.get();
    // Waits until the list has its adapter, so tests can read rows straight after launching.
    ScreenRows.adapter(activity);
    return activity;
  }

  /** Receivers stay registered with the process-wide LocalBroadcastManager until the screen stops. */
  @After
  public void stopScreen() {
    // Skipped when no screen was launched or a test already destroyed it, as the preferences and
    // saved-file tests do before relaunching.
    if (controller != null && !activity.isDestroyed()) {
      controller.pause().stop().destroy();
    }
    // Pumps after teardown so work queued by the destroy finishes inside this test.
    AppHost.pump();
  }

  private String[] array(String suffix) {
    return app.getResources().getStringArray(arrayId(suffix));
  }

  /**
   * Arrays are named after the screen's simple name plus a suffix such as _track_files;
   * getIdentifier returns 0 when the screen has no such array.
   */
  private int arrayId(String suffix) {
    return app.getResources().getIdentifier(screen.getSimpleName() + suffix, "array", PKG);
  }

  private boolean expandable() {
    // Uses the same type and file arrays the screen's playlist comes from; the list, refresh and
    // saved-file tests branch on the answer.
    return Playlist.isExpandable(app, arrayId("_track_types"), arrayId("_track_files"));
  }

  private RecyclerView list() {
    return activity.findViewById(R.id.recycler);
  }

  private View row(int position) {
    return ScreenRows.row(activity, position);
  }

  private String rowTitle(int position) {
    return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    AppHost.pump();
  }

  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    AppHost.pump();
  }

  private MenuItem menuItem(int id) {
    // Read from the toolbar's menu; findItem gives null for an item the screen does not add, which
    // the refresh test checks.
    return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().findItem(id);
  }

  private AudioService service() {
    return AppHost.service(AudioService.class);
  }

  private boolean shows(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private SharedPreferences modes() {
    // Shuffle and repeat modes are kept in this private preferences file under PLAYLIST_MODE and
    // REPEAT_MODE.
    return app.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE);
  }

  @Test
  public void listShowsTheTracksAndThePodcastEpisodes() throws Exception {
    launch();
    String[] files = array("_track_files");
    int rows = list().getAdapter().getItemCount();
    // An expandable playlist adds rows beyond the track files, so only a lower bound holds;
    // otherwise there is exactly one row per file.
    if (expandable()) {
      assertTrue(rows + " rows", rows > files.length);
    } else {
      assertEquals(files.length, rows);
    }
    assertEquals(array("_track_titles")[0], rowTitle(0));
    // Nothing is playing yet, so the title field shows the no-track text.
    assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
  }

  @Test
  public void tappingARowPlaysIt() throws Exception {
    launch();
    String title = rowTitle(1);
    row(1).performClick();
    AppHost.pump();
    // Playback state is read from the service, not from the screen's buttons.
    assertTrue(service().isPlaying());
    assertEquals(title, service().getCurrentItem().title);
    assertEquals(service().getNowPlayingText(), text(R.id.track_title));
    // Total time is shown as m:ss, so 0:10 is ten seconds.
    assertEquals("0:10", text(R.id.time_total));
    assertTrue(shows(R.id.pause));
    assertFalse(shows(R.id.play));
    // Only the playing row is marked activated.
    assertTrue(row(1).isActivated());
    assertFalse(row(0).isActivated());
  }

  @Test
  public void longPressOffersTheRowActionsAndPlayPlaysTheRow() throws Exception {
    launch();
    List<String> asset = contextMenu(0);
    // Every row's menu ends with Share and Play; entries before them are not checked.
    assertEquals(Arrays.asList("Share", "Play"), asset.subList(asset.size() - 2, asset.size()));
    // Row 2's menu must end with nine playback and download entries, the remote-track set.
    List<String> remote = contextMenu(2);
    assertEquals(Arrays.asList("Share", "Play", "Pause", "Stop", "Restart", "Download and play",
        "Download", "Cancel download", "Delete download"),
        remote.subList(remote.size() - 9, remote.size()));
    // The dialog from the last long press is still the latest, so Play is clicked by its index in
    // that row's title list.
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    items.performItemClick(null, remote.indexOf("Play"), 0);
    AppHost.pump();
    assertTrue(service().isPlaying());
    assertEquals(rowTitle(2), service().getCurrentItem().title);
  }

  private List<String> contextMenu(int position) {
    // performLongClick returns true only when a listener handled the press.
    assertTrue(row(position).performLongClick());
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<String> titles = new ArrayList<>();
    // Titles come from the dialog's list adapter items through toString, in display order.
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      titles.add(items.getAdapter().getItem(i).toString());
    }
    return titles;
  }

  @Test
  public void playPauseNextAndPrevious() throws Exception {
    launch();
    click(R.id.play);
    assertTrue(service().isPlaying());
    assertEquals(rowTitle(0), service().getCurrentItem().title);
    // Moves playback on 2000 ms, so the resume check can see that the position was kept.
    AppHost.advance(2000);
    click(R.id.pause);
    assertTrue(service().isPaused());
    assertTrue(shows(R.id.play));
    click(R.id.play);
    assertEquals(rowTitle(0), service().getCurrentItem().title);
    // Resuming keeps the position reached before the pause.
    assertTrue(service().getCurrentPosition() >= 2000);
    click(R.id.pause);
    row(1).performClick();
    AppHost.pump();
    assertTrue(service().isPlaying());
    assertEquals(rowTitle(1), service().getCurrentItem().title);
    // Tapping another row starts it from the beginning, under 1000 ms in.
    assertTrue(service().getCurrentPosition() < 1000);
    // next and prev each move one row, from row 1 to row 2 and back.
    click(R.id.next);
    assertEquals(rowTitle(2), service().getCurrentItem().title);
    click(R.id.prev);
    assertEquals(rowTitle(1), service().getCurrentItem().title);
  }

  @Test
  public void seekBarFollowsPlaybackAndSeeks() throws Exception {
    launch();
    row(0).performClick();
    AppHost.pump();
    AppHost.advance(3000);
    SeekBar seekBar = activity.findViewById(R.id.seekbar);
    // The bar's maximum is the track length in milliseconds, so progress maps straight to
    // position.
    assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
    // After 3000 ms of advance, progress must be at least 2000, leaving room for the update
    // interval.
    assertTrue(seekBar.getProgress() >= 2000);
    // Calls the listener with fromUser true, as a drag would; 6000 ms then shows as 0:06.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
    AppHost.pump();
    assertEquals(6000, service().getCurrentPosition());
    assertEquals("0:06", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
    launch();
    // One tap on each indicator turns shuffle to SHUFFLE and repeat to ONE_TRACK.
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
    // The options menu sets the modes directly and overrides the indicator taps.
    menu(R.id.repeat_mode_all);
    menu(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
    assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

    // The screen is destroyed and launched again, so the checked menu items must come from the
    // saved preferences.
    controller.pause().stop().destroy();
    launch();
    // The menu is rebuilt, so its checked state is read afresh.
    activity.invalidateOptionsMenu();
    AppHost.pump();
    assertTrue(menuItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());
  }

  @Test
  public void refreshExpandsTheListAgainWithTheAnimation() throws Exception {
    launch();
    if (!expandable()) {
      // A screen that cannot expand has no refresh item at all.
      assertNull(menuItem(R.id.refresh));
      return;
    }
    int rows = list().getAdapter().getItemCount();
    // Checked right after the click and before any pump: the refresh item carries an action view
    // while the work is pending.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
    assertNotNull(menuItem(R.id.refresh).getActionView());
    AppHost.pump();
    // Once queued work has run, the action view is gone and the list has the same row count as
    // before.
    assertNull(menuItem(R.id.refresh).getActionView());
    assertEquals(rows, list().getAdapter().getItemCount());
  }

  @Test
  public void shareSendsTheNowPlayingTextAndGoToCurrentTrackAnswers() throws Exception {
    launch();
    row(0).performClick();
    AppHost.pump();
    menu(R.id.share);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    // Only the start of the shared text is fixed, the listening-to string built from the service's
    // now-playing text; more may follow.
    assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(
        app.getString(R.string.listening_to, service().getNowPlayingText())));

    menu(R.id.goto_current_track);
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void launchIntentAutoPlaysTheTrackItNames() throws Exception {
    // AutoPlayTrack is a row index; 1 starts the second row as soon as the screen is up.
    launch(AppHost.launcherIntent(screen).putExtra("AutoPlayTrack", 1));
    assertTrue(service().isPlaying());
    assertEquals(rowTitle(1), service().getCurrentItem().title);
  }

  @Test
  public void listReloadsFromTheSavedFileWithinADay() throws Exception {
    launch();
    // The saved file is checked only after the screen is destroyed and its queued work has run.
    controller.pause().stop().destroy();
    AppHost.pump();
    // Named after the screen class plus _playlist.json in the app's files folder.
    File saved = app.getFileStreamPath(screen.getSimpleName() + "_playlist.json");
    if (!expandable()) {
      assertFalse(saved.exists());
      return;
    }
    String title = array("_track_titles")[0];
    String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
    assertTrue(json.contains(title));
    // Rewrites the first title in the saved JSON, so the next launch can show "Saved copy" only by
    // loading this file instead of the resources.
    Files.write(saved.toPath(), json.replace(title, "Saved copy").getBytes(StandardCharsets.UTF_8));

    launch();
    // No time has passed since the save, so the new screen must take its list from the file.
    assertEquals("Saved copy", rowTitle(0));
  }

  @Test
  public void controlsStayIdleWhileTheServicePlaysAnotherList() throws Exception {
    // The service is started and playing before any screen exists.
    AppHost.start();
    app.startService(new Intent(PKG + ".audio.action.START", null, app, AudioService.class));
    AppHost.pump();
    Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
    // Same tracks and owner class as the screen's own list, but a different name, so it counts as
    // another list.
    b.name = "Other/playlist_9";
    b.ownerClassName = screen.getName();
    Playlist other = b.fromResources(app, arrayId("_track_files"), arrayId("_track_titles"),
        arrayId("_track_descriptions"), arrayId("_track_types")).build();
    service().setPlaylist(other);
    // Plays index 2 of the other list through the play action with a TRACK_INDEX extra.
    app.startService(new Intent(service().getPlayAction(), null, app, AudioService.class)
        .putExtra(PKG + ".extra.TRACK_INDEX", 2));
    AppHost.pump();
    assertTrue(service().isPlaying());

    launch();
    // Launching the screen must leave the service playing the other list.
    assertTrue(service().isPlaying());
    // The controls stay idle: play shown, pause hidden, the no-track title and a disabled seek
    // bar.
    assertTrue(shows(R.id.play));
    assertFalse(shows(R.id.pause));
    assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
    AppHost.advance(2000);
    // Even after 2000 ms more of playback the current time stays at 0:00, so the screen does not
    // follow the other list's progress.
    assertEquals("0:00", text(R.id.time_current));
  }
}
