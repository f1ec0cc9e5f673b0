/*
 * Reads colours and resource ids out of Android themes for tinting icons. getThemeAttributes
 * builds a new theme copied from the context's theme with a style laid over it. That theme goes to
 * getContrastColor, whose result can go on to getSecondaryColor for a dimmed variant. resolveColor
 * and resolveResourceId read the context's own theme directly. Each TypedArray is recycled as soon
 * as its single value is read.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups for the screens' icon colours.
 */
final class ThemeUtils {

  /** The resource id a theme attribute of the context holds; 0 if unset. */
  static int resolveResourceId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // The third argument true follows references, so an attribute pointing at another resource
    // resolves to that final resource.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /** The context's theme with the given theme (an overlay such as the toolbar's) applied on top. */
  static Resources.Theme getThemeAttributes(Context context, int themeRes) {
    Resources.Theme theme = context.getResources().newTheme();
    // setTo copies the base theme first, so applyStyle with force true replaces only the values
    // the overlay style defines.
    theme.setTo(context.getTheme());
    theme.applyStyle(themeRes, true);
    return theme;
  }

  /** The primary text colour of the theme: it contrasts with the theme's background. */
  static int getContrastColor(Resources.Theme theme) {
    TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    int color = a.getColor(0, Color.BLACK);
    a.recycle();
    return color;
  }

  /** The primary colour dimmed by the theme's disabled alpha, for idle buttons. */
  static int getSecondaryColor(Resources.Theme theme, int primary) {
    TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
    float alpha = a.getFloat(0, 0.5f);
    a.recycle();
    // Only alpha is scaled: an opaque primary (alpha 255) with disabledAlpha 0.5 gives
    // round(127.5) = 128, with red, green and blue unchanged.
    return Color.argb(Math.round(Color.alpha(primary) * alpha),
        Color.red(primary), Color.green(primary), Color.blue(primary));
  }

  /** The colour a theme attribute of the context holds (such as colorPrimary); 0 if unset. */
  static int resolveColor(Context context, int attr) {
    TypedArray a = context.obtainStyledAttributes(new int[] { attr });
    int color = a.getColor(0, 0);
    a.recycle();
    return color;
  }
}
