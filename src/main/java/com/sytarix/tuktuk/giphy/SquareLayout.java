/*
 * A FrameLayout that is always measured as a square, with its height following the width the
 * parent allows.
 */
package com.sytarix.tuktuk.giphy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Trivial square layout implementation
 */

public class SquareLayout extends FrameLayout {

  public SquareLayout(Context context) {
    super(context);
  }

  public SquareLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * The four-argument FrameLayout constructor exists on the platform only from Lollipop onward,
   * hence the target annotation.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Passing the width spec for both dimensions gives the height the width's mode and size, so an
    // exact 300 px width yields 300 x 300 and the parent's height spec is ignored.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

}
