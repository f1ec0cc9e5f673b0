/*
 * getDefaultTitleId ignores its Context and always yields app_name; getTitle resolves any string
 * id through the given Context.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.Context;

/**
 * The app's name, for share texts and the now-playing line.
 */
final class AppTitles {

  static int getDefaultTitleId(Context context) {
    return R.string.app_name;
  }

  static String getTitle(Context context, int titleId) {
    return context.getString(titleId);
  }
}
