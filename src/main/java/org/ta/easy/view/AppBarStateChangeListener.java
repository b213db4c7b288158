/*
 * Turns an AppBarLayout offset into a scroll percentage. It reports expand and collapse with
 * hysteresis: expanded at 40% or less, collapsed at 80% or more. isHideToolbarView alternates, so
 * each of the two events must follow the other. onState receives the visible percentage whenever
 * the scroll percentage changes.
 */
package org.ta.easy.view;

import android.support.design.widget.AppBarLayout;

/**
 * Class work with gotten scroll height
 */
public abstract class AppBarStateChangeListener implements AppBarLayout.OnOffsetChangedListener {

  private int mMaxScroll;
  private final int PERCENTAGE_COLLAPSE = 80;
  private final int PERCENTAGE_EXPANDED = 40;
  private boolean isHideToolbarView = false;
  private State mCurrentState = State.IDLE;
  /**
   * It starts at 101, outside what a scroll within the range yields, so the first callback reports
   * onState.
   */
  private int mStatePercentage = 101;

  @Override public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
    // The range is cached on the first callback that has one, and later changes to it are
    // ignored. A bar that cannot scroll yet has no percentage to report.
    if (mMaxScroll == 0) mMaxScroll = appBarLayout.getTotalScrollRange();
    if (mMaxScroll == 0) return;

    // Example: offset -150 with a range of 300 gives 150 * 100 / 300 = 50, so onState receives 100
    // - 50 = 50.
    int currentScrollPercentage = Math.abs(offset) * 100 / mMaxScroll;

    // The listener starts IDLE with the flag false. A first callback at 40% or less fires
    // onStateExpanded, while a first callback at, say, 90% fires nothing until the bar returns to
    // 40% or less.
    if (currentScrollPercentage <= PERCENTAGE_EXPANDED && !isHideToolbarView) {
      if (!mCurrentState.isExpanded()) {
        onStateExpanded(appBarLayout);
      }
      isHideToolbarView = !isHideToolbarView;
      mCurrentState = State.EXPANDED;
    } else if (currentScrollPercentage >= PERCENTAGE_COLLAPSE && isHideToolbarView) {
      if (!mCurrentState.isCollapsed()) {
        onStateCollapsed(appBarLayout);
      }
      isHideToolbarView = !isHideToolbarView;
      mCurrentState = State.COLLAPSED;
    }

    if (mStatePercentage != currentScrollPercentage)
      onState(appBarLayout, 100 - currentScrollPercentage);

    mStatePercentage = currentScrollPercentage;
  }

  public abstract void onStateExpanded(AppBarLayout appBarLayout);

  public abstract void onStateCollapsed(AppBarLayout appBarLayout);

  public abstract void onState(AppBarLayout appBarLayout, int percentage);

  private enum State {
    EXPANDED,
    COLLAPSED,
    IDLE;

    public boolean isExpanded() {return this == EXPANDED;}

    public boolean isCollapsed() {return this == COLLAPSED;}
  }
}
