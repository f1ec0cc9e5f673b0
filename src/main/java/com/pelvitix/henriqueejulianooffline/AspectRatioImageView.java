/*
 * An ImageView that resizes one or both of its dimensions to follow the drawable's intrinsic
 * aspect ratio, and can cap the space it uses at a fraction of a chosen ancestor's size. The
 * constructor reads the layout attributes once into final fields. onMeasure then removes padding
 * from the offered size, applies the ancestor cap, and picks one of three sizing modes from the
 * adjust bits. Each mode ends by handing exact or unchanged measure specs to ImageView's own
 * measuring.
 */
package com.pelvitix.henriqueejulianooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
  /**
   * Bit 1 of the adjust attribute; bit 2 sets adjustHeight. For example, adjust = 3 sets both
   * flags and adjust = 2 sets only adjustHeight.
   */
  private final boolean	adjustWidth;
  private final boolean	adjustHeight;
  private final double	widthRatio;
  private final double	heightRatio;
  private final int		parentId;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    int adjust = styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);

    adjustWidth = ((adjust & 1) == 1);
    adjustHeight = ((adjust & 2) == 2);

    // View.NO_ID means no ancestor cap; the ratios are then ignored.
    parentId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);

    // Both ratios default to 1.0, and when both are 1.0 the ancestor search in onMeasure is
    // skipped.
    widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    styledAttributes.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
    int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
    int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

    // This is the sum of the left and right padding. It is taken off the offered width and added
    // back to every computed width.
    int verticalBorder = getPaddingLeft() + getPaddingRight();
    int horizontalBorder = getPaddingTop() + getPaddingBottom();

    double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - verticalBorder;
    double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - horizontalBorder;

    if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
    {
      View parent = (View)getParent();

      // Walks up the view tree until it finds the view whose id is parentId. If no ancestor has
      // that id, parent ends as null and no cap is applied.
      while ((parent != null) && (parent.getId() != parentId))
        parent = (View)parent.getParent();

      if (parent != null)
      {
        ViewGroup.LayoutParams params = parent.getLayoutParams();

        if (params != null)
        {
          // An explicit positive layout size is used as it is. MATCH_PARENT and WRAP_CONTENT are
          // negative constants, so for them the ancestor's last measured size is used instead.
          double parentDesiredWidth = (params.width > 0) ? params.width : parent.getMeasuredWidth();
          double parentDesiredHeight = (params.height > 0) ? params.height : parent.getMeasuredHeight();

          // the size is capped at the given share of the ancestor's size
          double maxWidth = (parentDesiredWidth * widthRatio) - verticalBorder;
          double maxHeight = (parentDesiredHeight * heightRatio) - horizontalBorder;

          // A cap only applies when it is positive. For example, an ancestor 1000 px wide with
          // widthRatio 0.5 and 20 px of padding gives maxWidth 480, so a desiredWidth of 600
          // becomes 480.
          if ((maxWidth > 0) && (desiredWidth > maxWidth))
            desiredWidth = maxWidth;

          if ((maxHeight > 0) && (desiredHeight > maxHeight))
            desiredHeight = maxHeight;
        }
      }
    }

    final Drawable	drawable = getDrawable();

    if (drawable == null)
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);

      return;
    }

    if (adjustWidth && adjustHeight)
    {
      double actualWidth = drawable.getIntrinsicWidth();
      double actualHeight = drawable.getIntrinsicHeight();

      if ((actualWidth > 0) && (actualHeight > 0))
      {
        // The drawable is scaled by the smaller factor so that it fits both ways. For a 200x100
        // drawable in 480x300, the factors are 2.4 and 3.0, so it is scaled by 2.4 to 480x240,
        // with padding added after rounding.
        double widthRescale = Math.abs(desiredWidth / actualWidth);
        double heightRescale = Math.abs(desiredHeight / actualHeight);
        double rescale = Math.min(widthRescale, heightRescale);

        int finalWidth = (int)((actualWidth * rescale) + 0.5) + verticalBorder;
        int finalHeight = (int)((actualHeight * rescale) + 0.5) + horizontalBorder;

        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else if (adjustWidth)
    {
      double actualWidth = drawable.getIntrinsicWidth();

      if (actualWidth > 0)
      {
        double actualHeight = drawable.getIntrinsicHeight();
        // Only the height is derived, from the width and the drawable's ratio. With a desiredWidth
        // of 480 and a 200x100 drawable, this gives 240 plus the top and bottom padding; the + 0.5
        // rounds to the nearest pixel.
        int finalHeight = (int)((desiredWidth * actualHeight / actualWidth) + 0.5) + horizontalBorder;

        // The incoming width spec is passed on unchanged, so the capped desiredWidth only shapes
        // the computed height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else if (adjustHeight)
    {
      double actualHeight = drawable.getIntrinsicHeight();

      if (actualHeight > 0)
      {
        double actualWidth = drawable.getIntrinsicWidth();
        // This mirrors the adjustWidth branch: the width follows from desiredHeight, and the
        // height spec is passed on unchanged.
        int finalWidth = (int)((desiredHeight * actualWidth / actualHeight) + 0.5) + verticalBorder;

        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
      }
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
