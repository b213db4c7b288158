package org.ta.easy.view.widget.tabview.tabs;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The tab strip of RangeView: one tab per page of the pager, titled with the page title. A tap
 * on a tab turns the pager to its page, and the selected tab follows the pager.
 */
public class CustomTabLayout extends TabLayout {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mPageChangeListener;

    /**
     * attrs are RangeView's own XML attributes. They are not applied here, so this view does not
     * take RangeView's id (nor its padding and background) as well.
     */
    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context);
    }

    /**
     * Rebuilds the tabs from the pager's adapter; called again, it replaces the old tabs.
     */
    public void setViewPager(ViewPager pager) {
        if (mViewPager != null && mPageChangeListener != null)
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mViewPager = pager;
        setupWithViewPager(pager);
        if (mPageChangeListener != null)
            mViewPager.addOnPageChangeListener(mPageChangeListener);
    }

    /**
     * The pager's page events are passed on to listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        if (mViewPager != null && mPageChangeListener != null)
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mPageChangeListener = listener;
        if (mViewPager != null && listener != null)
            mViewPager.addOnPageChangeListener(listener);
    }

    public void setTabTextDrawable(int position, @DrawableRes int iconRes) {
        Tab tab = getTabAt(position);
        if (tab != null)
            tab.setIcon(iconRes);
    }
}
