/*
 * Renders a view and every descendant depth-first into text, one line per view with each child
 * indented two spaces more than its parent, so a test can assert on a layout as a plain string.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Screenshot-free look at a view tree: one line per view with id, text, visibility and size. */
final class ViewDump {
  private ViewDump() {}

  static String dump(View root) {
    StringBuilder sb = new StringBuilder();
    dump(root, "", sb);
    return sb.toString();
  }

  private static void dump(View v, String indent, StringBuilder sb) {
    // Drops only the android.widget or android.view package prefix, so android.widget.Button
    // becomes Button, while app classes keep their full name.
    sb.append(indent).append(v.getClass().getName().replaceFirst("^(android\\.widget|android\\.view)\\.", ""));
    if (v.getId() != View.NO_ID) {
      sb.append(" #").append(idName(v));
    }
    if (v instanceof TextView) {
      sb.append(" \"").append(((TextView) v).getText()).append('"');
    }
    if (v.getContentDescription() != null) {
      sb.append(" desc=\"").append(v.getContentDescription()).append('"');
    }
    if (v.getVisibility() != View.VISIBLE) {
      sb.append(v.getVisibility() == View.GONE ? " GONE" : " INVISIBLE");
    }
    // Left and top are relative to the parent, and all four numbers stay 0 until the tree has been
    // laid out.
    sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
        .append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        dump(g.getChildAt(i), indent + "  ", sb);
      }
    }
  }

  private static String idName(View v) {
    try {
      // Gives the package:type/entry form of a resource id.
      return v.getResources().getResourceName(v.getId());
    } catch (Resources.NotFoundException e) {
      // Ids set in code or made by View.generateViewId() have no resource entry, so they print as
      // hex instead.
      return "0x" + Integer.toHexString(v.getId());
    }
  }
}
