package com.pelvitix.henriqueejulianooffline;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad service, which is not rebuilt: the screens' banner slot gets a plain
 * placeholder (a grey "Ad" strip) instead of an ad.
 */
final class AdManager {
  private static WeakReference<LinearLayout> bannerLayout;

  /** Shows the placeholder banner in the layout. */
  static void loadAd(Activity activity, LinearLayout layout) {
    if (layout == null) {
      return;
    }
    bannerLayout = new WeakReference<LinearLayout>(layout);
    layout.removeAllViews();
    TextView banner = new TextView(activity);
    banner.setText("Ad");
    banner.setGravity(Gravity.CENTER);
    banner.setBackgroundColor(Color.LTGRAY);
    layout.addView(banner, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  /** Re-creates the last banner shown. */
  static void refresh() {
    LinearLayout layout = bannerLayout != null ? bannerLayout.get() : null;
    if (layout != null && layout.getContext() instanceof Activity) {
      loadAd((Activity) layout.getContext(), layout);
    }
  }
}
