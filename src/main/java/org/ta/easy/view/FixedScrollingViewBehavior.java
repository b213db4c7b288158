/*
 * Measures a match_parent scrolling child below the first laid-out AppBarLayout among its
 * dependencies. The child gets the height left under the bar plus the bar's scroll range, so it
 * still fills the parent once the bar scrolls away. Every other case returns false, which leaves
 * measuring to CoordinatorLayout.
 */
package org.ta.easy.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Scrolling view behavior that measures a match_parent child below the first AppBarLayout dependency.
 */
public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
  public FixedScrollingViewBehavior() {
  }

  public FixedScrollingViewBehavior(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override public boolean onMeasureChild(final CoordinatorLayout parent, final View child, final int parentWidthMeasureSpec, final int widthUsed, final int parentHeightMeasureSpec, final int heightUsed) {
    // Returning false for other heights lets CoordinatorLayout measure those children its usual
    // way.
    if (child.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)
      return false;

    final List<View> dependencies = parent.getDependencies(child);

    if (dependencies.isEmpty())
      return false;

    final AppBarLayout appBarLayout = findFirstAppBarLayout(dependencies);

    // The bar must be laid out already, because its measured height and scroll range are read
    // below.
    if (appBarLayout != null && ViewCompat.isLaidOut(appBarLayout)) {
      if (ViewCompat.getFitsSystemWindows(appBarLayout))
        ViewCompat.setFitsSystemWindows(child, true);

      // Example: parent 1000, bar height 200, scroll range 150, heightUsed 0. That gives 800
      // available plus min(150, 1000) = 150, an EXACTLY spec of 950.
      final int availableHeight = parent.getHeight() - appBarLayout.getMeasuredHeight();

      final int totalScrollRange = appBarLayout.getTotalScrollRange();
      //the allocated height is from the bottom of the AppBarLayout to the parent's bottom

      final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(availableHeight + Math.min(totalScrollRange, parent.getHeight() - heightUsed), View.MeasureSpec.EXACTLY);

      //apply the correct height measure spec to the scrolling view
      parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed);
      return true;
    }

    return false;
  }

  /**
   * Returns the first AppBarLayout in list order, or null when the list holds none.
   */
  private static AppBarLayout findFirstAppBarLayout(final List<View> views) {
    final int size = views.size();

    for (int i = 0; i < size; ++i) {
      final View view = views.get(i);
      if (view instanceof AppBarLayout)
        return (AppBarLayout) view;
    }

    return null;
  }
}
