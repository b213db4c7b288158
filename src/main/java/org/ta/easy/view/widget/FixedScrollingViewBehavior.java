/*
 * Measures a MATCH_PARENT scrolling child of a CoordinatorLayout so that it fills the space below
 * its first laid-out AppBarLayout dependency, plus that app bar's scroll range. Whenever a case
 * doesn't apply it returns false, which leaves measurement to the CoordinatorLayout's default
 * handling.
 */
package org.ta.easy.view.widget;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FixedScrollingViewBehavior() {
    }

    public FixedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(final CoordinatorLayout parent, final View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            final List<View> dependencies = parent.getDependencies(child);
            // Without dependencies there is no app bar to size against.
            if (dependencies.isEmpty()) {
                return false;
            }

            final AppBarLayout appBarLayout = findFirstAppBarLayout(dependencies);
            // Until the app bar has been laid out its measured height can't be relied on, so the
            // default measuring is used.
            if (appBarLayout != null && ViewCompat.isLaidOut(appBarLayout)) {
                if (ViewCompat.getFitsSystemWindows(appBarLayout)) {
                    ViewCompat.setFitsSystemWindows(child, true);
                }

                final int scrollRange = appBarLayout.getTotalScrollRange();
                // Example: a parent of 1000, an app bar of 300, a scroll range of 200 and
                // heightUsed 0 give 1000 - 300 + min(200, 1000) = 900, enough to fill the parent
                // once the bar scrolls 200 px away.
                final int height = parent.getHeight() - appBarLayout.getMeasuredHeight() + Math.min(scrollRange, parent.getHeight() - heightUsed);
                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
                    heightUsed);
                return true;
            }
        }
        return false;
    }

    private static AppBarLayout findFirstAppBarLayout(List<View> views) {
        // Returns the first AppBarLayout in dependency order, or null when there is none.
        for (int i = 0, z = views.size(); i < z; i++) {
            final View view = views.get(i);
            if (view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }
}
