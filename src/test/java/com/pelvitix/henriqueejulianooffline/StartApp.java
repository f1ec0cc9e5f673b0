/*
 * Launches one screen chosen by the screen system property, Audio469706 by default, and prints its
 * view tree through ViewDump. It then draws the decor view into an ARGB_8888 bitmap and saves it
 * as a PNG under target/screens. Native graphics mode makes the drawing produce real pixels.
 */
package com.pelvitix.henriqueejulianooffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen of the app for a person to look at:
 * {@code mvn -B -q test -Dtest=StartApp -Dscreen=Audio469706}. Prints the view tree and writes
 * target/screens/&lt;screen&gt;.png. Surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws IOException {
    String screen = System.getProperty("screen", "Audio469706");
    Class<? extends Activity> type;
    try {
      // Resolves the name inside this test's package and requires an Activity subclass; a missing
      // class fails with a readable AssertionError.
      type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
    } catch (ClassNotFoundException e) {
      throw new AssertionError("screen " + screen + " is not built yet");
    }
    Activity activity = AppHost.launch(type).get();
    View root = activity.getWindow().getDecorView();
    System.out.println(ViewDump.dump(root));
    // Sized from the decor view after launch; createBitmap throws if the width or height is zero.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/screens");
    // An existing folder is fine; the result of mkdirs is not checked.
    dir.mkdirs();
    File png = new File(dir, screen + ".png");
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("wrote " + png.getAbsolutePath());
  }
}
