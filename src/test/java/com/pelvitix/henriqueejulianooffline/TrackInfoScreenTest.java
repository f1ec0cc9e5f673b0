/*
 * Opens the track-info dialog from a row's context menu on every built screen and checks what it
 * shows. An asset or remote file shows its metadata tags, a live stream shows the server status
 * and song, and a stream whose server is down shows its title alone. Tags are registered with
 * ShadowMediaMetadataRetriever under the data source the app will hand the retriever, so assets
 * are keyed by their start offset through a descriptor transform. Two tests hold AsyncTask work in
 * a list through overrideExecutor to act while the reading is pending: a screen turn with saved
 * dialog state, and cancelling the progress dialog.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Track info from a row's context menu: file tags, stream server status, a dead server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest {
  /**
   * Context-menu group id of the track-info entry.
   */
  private static final int TRACK_INFO = 6;

  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Screens.parameters();
  }

  private final Class<? extends Activity> screen;
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Lines in the dialog are joined with the platform line separator, so the expected strings use
   * it too.
   */
  private final String nl = System.getProperty("line.separator");
  private ActivityController<? extends Activity> screenController;
  private Activity activity;

  public TrackInfoScreenTest(String name, Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void launch() {
    screenController = AppHost.launch(screen);
    activity = screenController.get();
  }

  private Dialog trackInfo(int position) {
    // Picks the entry and runs queued work, so the latest dialog is the finished info dialog,
    // which must be showing.
    ScreenRows.contextMenu(activity, position, TRACK_INFO);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return dialog;
  }

  private static String shown(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // Hidden fields read as empty strings, so a test can expect "" for a part that was left out.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  private static void tags(DataSource source) {
    // These four fixed values are what assertTags expects.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
  }

  private void assertTags(int position) {
    assertTags(trackInfo(position), position);
  }

  private void assertTags(Dialog dialog, int position) {
    assertEquals("Tag title", shown(dialog, R.id.title_text));
    assertEquals("Tag artist", shown(dialog, R.id.artist_text));
    assertEquals("Tag album", shown(dialog, R.id.album_text));
    assertEquals("1999", shown(dialog, R.id.year_text));
    // The description comes from the playlist item, not from the tags.
    assertEquals(ScreenRows.item(activity, position).description, shown(dialog, R.id.description_text));
  }

  /** Tags the screen's asset track and gives its position. */
  private int taggedAsset() throws IOException {
    int position = ScreenRows.position(activity, AudioItem::isAsset);
    // Opened as a descriptor only to learn where the asset starts inside the packaged assets.
    AssetFileDescriptor file = app.getAssets().openFd(ScreenRows.assetPath(screen, ScreenRows.item(activity, position)));
    // Every descriptor becomes "asset@" plus its offset, so the source the app builds from the
    // same asset matches the tagged one.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    tags(DataSource.toDataSource("asset@" + file.getStartOffset()));
    file.close();
    return position;
  }

  @Test
  public void assetTrackShowsItsTags() throws IOException {
    assertTags(taggedAsset());
  }

  @Test
  public void turningTheScreenWhileAnAssetTrackIsReadStillShowsItsTags() throws IOException {
    int position = taggedAsset();
    View row = ScreenRows.row(activity, position);
    // the reading is still running when the screen turns
    List<Runnable> held = new ArrayList<>();
    // From here AsyncTask work is collected in held instead of being run.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    ScreenRows.pick(activity, row, TRACK_INFO);
    // Work queued by the old screen's pick is dropped, so only the new screen's reading ever
    // completes.
    held.clear();
    Bundle state = new Bundle();
    // State is saved before destroy, in the order a configuration change uses.
    screenController.pause().stop().saveInstanceState(state).destroy();
    // saved as a device saves it: Robolectric's showDialog keeps the progress dialog to itself
    Bundle dialogs = new Bundle();
    // The saved dialog id and bundle go under the keys Activity uses for managed dialogs, which
    // makes the new screen restore that dialog.
    dialogs.putIntArray("android:savedDialogIds", new int[] {3});
    dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
    state.putBundle("android:savedDialogs", dialogs);
    // the new screen restores the progress dialog before its list is back
    activity = Robolectric.buildActivity(screen, AppHost.launcherIntent(screen)).setup(state).get();
    // Runs the work the new screen queued, and the latest dialog must then carry the tags.
    held.forEach(Runnable::run);
    AppHost.pump();
    assertTags(ShadowDialog.getLatestDialog(), position);
  }

  @Test
  public void remoteFileShowsItsTags() {
    // A cacheable item's uri string is itself the data source the tags are keyed on.
    int position = ScreenRows.position(activity, AudioItem::isCacheable);
    tags(DataSource.toDataSource(ScreenRows.item(activity, position).uri));
    assertTags(position);
  }

  @Test
  public void liveStreamShowsTheServerStatusAndSong() {
    int position = ScreenRows.position(activity, item -> item.type.isLiveStream());
    Dialog dialog = trackInfo(position);
    // The title field shows the item title, a blank line, then the song the stub server reports.
    assertEquals(ScreenRows.item(activity, position).title + nl + nl + "Radio Song", shown(dialog, R.id.title_text));
    String status = shown(dialog, R.id.shoutcast_text);
    // The status starts with the online text and a line break, names the stub's listener limit and
    // ends with its bitrate, each built from the same format strings.
    assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online) + nl));
    assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, StubMediaServer.MAX_LISTENERS)));
    assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, StubMediaServer.BITRATE)));
  }

  @Test
  public void deadServerShowsTheTitleAloneAndIsNotAskedAgain() throws IOException {
    int position = ScreenRows.position(activity, item -> item.type.isLiveStream());
    String title = ScreenRows.item(activity, position).title;
    // Stops the stub and makes sure nothing still answers on its port, so the dialog really meets
    // a dead server.
    StubMediaServer.stop();
    try (Socket taken = new Socket("localhost", StubMediaServer.PORT)) {
      fail("another process serves port " + StubMediaServer.PORT + ", so the server cannot go down");
    } catch (ConnectException expected) {
      // down
    }
    Dialog dialog = trackInfo(position);
    assertEquals(title, shown(dialog, R.id.title_text));
    assertEquals("", shown(dialog, R.id.shoutcast_text));
    // Cancelled so the next pick opens a fresh dialog.
    dialog.cancel();

    // The server is back, yet the second dialog still shows only the title, so the app did not ask
    // the server again.
    StubMediaServer.start();
    dialog = trackInfo(position);
    assertEquals(title, shown(dialog, R.id.title_text));
    assertEquals("", shown(dialog, R.id.shoutcast_text));
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheFetch() {
    // The row is found before the executor is overridden, so list loading is not held.
    View row = ScreenRows.row(activity, ScreenRows.position(activity, item -> item.type.isLiveStream()));
    // the fetch is held until the person has cancelled
    List<Runnable> held = new ArrayList<>();
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    ScreenRows.pick(activity, row, TRACK_INFO);
    Dialog progress = ShadowDialog.getLatestDialog();
    // Cancelled while the fetch is still held and has not started.
    progress.cancel();
    AppHost.pump();
    // The held fetch runs only after the cancel; afterwards the progress dialog must stay closed,
    // and it must still be the latest dialog, so no info dialog appeared.
    held.forEach(Runnable::run);
    AppHost.pump();
    assertFalse(progress.isShowing());
    assertSame(progress, ShadowDialog.getLatestDialog());
  }
}
