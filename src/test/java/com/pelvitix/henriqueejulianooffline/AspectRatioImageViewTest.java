/*
 * Checks AspectRatioImageView's measuring with a 200x100 drawable under exact measure specs, where
 * the adjust attribute picks which side is derived from the other.
 */
package com.pelvitix.henriqueejulianooffline;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  /**
   * The drawable is twice as wide as tall, so a derived side is half or double the side that is
   * kept.
   */
  private static AspectRatioImageView view(String adjust) {
    Application app = RuntimeEnvironment.getApplication();
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
    AspectRatioImageView view = new AspectRatioImageView(app, attrs);
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  /**
   * Both specs are EXACTLY, yet the assertions expect the view to replace the derived side.
   */
  private static void measure(AspectRatioImageView view, int width, int height) {
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  @Test
  public void sizesItselfFromTheDrawablesAspectRatio() {
    AspectRatioImageView width = view("width");
    measure(width, 300, 300);
    assertEquals(300, width.getMeasuredWidth());
    // adjust=width keeps the width of 300 and sets the height to 300 * 100 / 200 = 150.
    assertEquals(150, width.getMeasuredHeight());

    AspectRatioImageView height = view("height");
    measure(height, 300, 50);
    // adjust=height keeps the height of 50 and sets the width to 50 * 200 / 100 = 100.
    assertEquals(100, height.getMeasuredWidth());
    assertEquals(50, height.getMeasuredHeight());

    AspectRatioImageView both = view("width|height");
    measure(both, 300, 300);
    // With both flags and a square 300 spec the width is kept and the height becomes 150, as with
    // width alone.
    assertEquals(300, both.getMeasuredWidth());
    assertEquals(150, both.getMeasuredHeight());
  }
}
