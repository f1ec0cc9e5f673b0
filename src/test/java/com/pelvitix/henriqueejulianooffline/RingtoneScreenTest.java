/*
 * Runs, for every built screen, the path from a row's context menu to a system sound setting.
 * choose drives the flow in a fixed order: pick the sound group, confirm the dialog, take the
 * write-settings request, come back allowed, then answer the storage permission request.
 * assertSetThroughTheMenu then reads the chosen Settings.System key back. It compares the bytes
 * behind the stored MediaStore Uri with the screen's asset and checks the entry's title and type
 * flag. Two tests check that refused storage or a live-stream row leaves the setting unset.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreenTest {
  /**
   * Each Object[] from Screens.parameters is {simple name, class}; the name fills {0} in the test
   * name and both values go to the constructor.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Screens.parameters();
  }

  private final Class<? extends Activity> screen;
  private final Application app = RuntimeEnvironment.getApplication();
  private final ContentResolver resolver = app.getContentResolver();
  /**
   * Kept so writeSettings can switch the WRITE_SETTINGS app-op mode through its shadow before and
   * after the settings screen is visited.
   */
  private final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
  private Activity activity;

  public RingtoneScreenTest(String name, Class<? extends Activity> screen) {
    this.screen = screen;
  }

  @Before
  public void launch() {
    // Set before launch, so the screen sees mounted external storage from its start.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    activity = AppHost.launch(screen).get();
  }

  /**
   * Sets the op for this process's own uid and package, the pair the app's own checks run under.
   */
  private void writeSettings(int mode) {
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  /** Picks the sound entry, lets the user allow setting changes, then answers the storage request. */
  private void choose(int position, int group, boolean grantStorage) {
    // Starting in MODE_ERRORED means setting changes are not yet allowed, so the flow must pass
    // through the settings screen; the action assertion below depends on it.
    writeSettings(AppOpsManager.MODE_ERRORED);
    ScreenRows.contextMenu(activity, position, group);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the app handle the dialog click before the started activity is inspected.
    AppHost.pump();
    // The settings screen is started for a result; the test takes that request instead of running
    // any settings UI.
    ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
    // Switched to allowed before the result comes back, as if the user had turned the toggle on,
    // so the app's check after the result passes.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
    AppHost.pump();

    // Storage is asked for only after settings access; the first requested permission must be
    // WRITE_EXTERNAL_STORAGE.
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
    if (grantStorage) {
      // Granting in the shadow as well keeps later permission checks in line with the result
      // delivered below.
      shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    // The result is delivered directly with the request's own code, one result for the one
    // requested permission, so the app matches it to its request.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {grantStorage ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    AppHost.pump();
  }

  /**
   * Reads the stream to its end in 4096-byte chunks and closes it; an empty stream gives an empty
   * array.
   */
  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    in.close();
    return out.toByteArray();
  }

  /** The setting points at a MediaStore entry for a copy of the asset, with its title and flag. */
  private void assertSetThroughTheMenu(int group, String setting, String flag) throws IOException {
    // Takes the first row whose item is an asset; position throws an AssertionError if a screen
    // has none.
    int position = ScreenRows.position(activity, AudioItem::isAsset);
    AudioItem item = ScreenRows.item(activity, position);
    // true grants storage, so the whole flow runs through to the write.
    choose(position, group, true);

    // The setting holds a Uri string; null means the app never wrote it.
    String value = Settings.System.getString(resolver, setting);
    assertNotNull(setting + " not set", value);
    Uri sound = Uri.parse(value);
    // The content behind the stored Uri must equal the asset file byte for byte, so the entry
    // resolves to a full copy of the asset.
    assertArrayEquals(read(app.getAssets().open(ScreenRows.assetPath(screen, item))), read(resolver.openInputStream(sound)));
    // Column 0 of the result is the title and column 1 the flag passed in, so one row answers both
    // checks.
    try (Cursor entry = resolver.query(sound, new String[] {MediaStore.MediaColumns.TITLE, flag}, null, null, null)) {
      entry.moveToFirst();
      assertEquals(item.title, entry.getString(0));
      // The flag column must read 1, marking the entry for this kind of sound.
      assertEquals(1, entry.getInt(1));
    }
  }

  /**
   * Group 1 of the context menu is the ringtone entry; groups 2 and 3 below are notification and
   * alarm.
   */
  @Test
  public void ringtone() throws IOException {
    assertSetThroughTheMenu(1, Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE);
  }

  @Test
  public void notificationSound() throws IOException {
    assertSetThroughTheMenu(2, Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION);
  }

  @Test
  public void alarmSound() throws IOException {
    assertSetThroughTheMenu(3, Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM);
  }

  @Test
  public void refusedStoragePermissionSetsNothing() {
    // Settings access is still granted inside choose; only storage is refused, and the ringtone
    // setting must stay absent.
    choose(ScreenRows.position(activity, AudioItem::isAsset), 1, false);
    assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
  }

  @Test
  public void liveStreamIsRefused() {
    // Storage is granted up front, so the refusal can come only from the row being a live stream.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Group 2 is the notification-sound entry; no dialog or permission flow is driven, because the
    // app answers with a toast.
    ScreenRows.contextMenu(activity, ScreenRows.position(activity, item -> item.type.isLiveStream()), 2);
    // The expected text is built from the same format string and notification-sound label, so a
    // wording change in resources does not break the test.
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    assertNull(Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
  }
}
