package org.ta.easy.view.widget.tabview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pager of RangeView. By default it is as tall as its tallest page; after setIgnoreSize it
 * measures like a plain ViewPager and fills the space it is given.
 */
class CustomViewPager extends ViewPager {

    private boolean mIgnoreSize = false;

    /**
     * attrs are RangeView's own XML attributes. They are not applied here, so this view does not
     * take RangeView's id (nor its padding and background) as well.
     */
    CustomViewPager(Context context, AttributeSet attrs) {
        super(context);
    }

    void setIgnoreSize() {
        mIgnoreSize = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mIgnoreSize) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
