/*
 * A vertical LinearLayout that puts a tab strip above a ViewPager, where each page holds a
 * StatefulRecyclerView with an empty-state view. setTabContent builds one ViewPages per title,
 * passes the height cap down to each list, and hands the pages to the adapter and the tab strip.
 * setPageUpdate later gives a page its adapter, layout manager and empty message. setTabContent
 * must run before setPageUpdate or getPageView, because both index mPages. Saved state keeps the
 * page titles and the current page index. On restore, existing pages are reused, or the saved ones
 * are taken if none exist yet.
 */
package org.ta.easy.view.widget.tabview;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import org.ta.easy.R;
import org.ta.easy.view.widget.StatefulRecyclerView;
import org.ta.easy.view.widget.tabview.tabs.CustomTabLayout;

public class RangeView extends LinearLayout {
    private CustomTabLayout mTabs;
    private CustomViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private CustomPagerAdapter mPagerAdapter;
    private LayoutInflater mInflater;
    @StringRes
    private int mTitleBegin;
    @StringRes
    private int mTitleEnd;

    /**
     * Null until setTabContent or a restore fills it.
     */
    private ViewPages mPages[];
    /**
     * Read from the same attribute as StatefulRecyclerView and copied onto each page's list in
     * setTabContent; zero or a negative value means no cap.
     */
    private int mMaxHeight;

    public RangeView(Context context) {
        this(context, null);
    }

    public RangeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs
                    , R.styleable.MaxHeightScrollView, 0, 0);
            try {
                mMaxHeight = ta.getLayoutDimension(R.styleable.MaxHeightScrollView_maxHeight, mMaxHeight);
            } finally {
                ta.recycle();
            }
        }
        init(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.mMaxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    private void init(Context context,
                      @Nullable AttributeSet attrs) {
        mTitleBegin = android.R.string.unknownName;
        mTitleEnd = android.R.string.unknownName;
        mInflater = LayoutInflater.from(getContext());

        // Clears any children so this view holds exactly the tab strip and the pager added below.
        removeAllViews();
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOrientation(VERTICAL);

        // Both children get this view's attribute set, so they read their attributes from the same
        // XML element.
        mTabs = new CustomTabLayout(context, attrs);
        mTabs.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mViewPager = new CustomViewPager(context, attrs);
        mViewPager.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Keeps pages within two positions of the current one attached. With three pages, all of
        // them stay instantiated from any position.
        mViewPager.setOffscreenPageLimit(2);
        mPagerAdapter = new CustomPagerAdapter(getContext());
        mViewPager.setAdapter(mPagerAdapter);

        addView(mTabs);
        addView(mViewPager);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        mTabs.setOnPageChangeListener(pageChangeListener);
    }

    public void setTabContent(@StringRes int... titleId) {
        // The empty icon array makes the icon loop below do nothing.
        setTabContent(titleId, new int[0]);
    }

    public void setTabContent(@StringRes int[] titleId,
                              @DrawableRes int[] iconId) {

        // Each call replaces the previous pages, together with any adapters they held.
        mPages = new ViewPages[titleId.length];
        for (int i = 0; i < mPages.length; i++) {
            mPages[i] = new ViewPages(mInflater, titleId[i]);

            // The cast holds because the page layout's recycler_view is a StatefulRecyclerView,
            // which ViewPages also relies on.
            StatefulRecyclerView recyclerView = (StatefulRecyclerView) getPageView(i);
            recyclerView.setMaxHeight(getMaxHeight());
            // Every page gets the same cap, so this condition is either true on every iteration or
            // on none.
            if(recyclerView.getMaxHeight() <= 0){
                mViewPager.setIgnoreSize();
            }
        }

        // With zero titles the adapter and tabs keep their previous pages while mPages becomes an
        // empty array.
        if (mPages.length > 0) {
            mPagerAdapter.update(mPages);
            mPagerAdapter.notifyDataSetChanged();
            mTabs.setViewPager(mViewPager);
        }
        // Icons are matched to tabs by index, so a shorter icon array leaves the later tabs
        // without icons.
        if (iconId.length > 0) {
            for (int i = 0; i < iconId.length; i++) {
                mTabs.setTabTextDrawable(i, iconId[i]);
            }
        }
    }

    public void setPageUpdate(int pagePosition,
                              RecyclerView.Adapter adapter,
                              RecyclerView.LayoutManager mgr,
                              @StringRes int emptyMsg) {
        // pagePosition must lie within the pages built by setTabContent. On refresh,
        // getItemPosition finds the same root views, so the pages are not recreated.
        mPages[pagePosition].setRecyclerParams(adapter, mgr, emptyMsg);
        mPagerAdapter.notifyDataSetChanged();
    }

    public RecyclerView getPageView(int pagePosition) {
        return mPages[pagePosition].getRecyclerView();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only each page's title id survives parceling (see ViewPages.writeToParcel), plus the
        // current page index.
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.pages = mPages;
        state.pagePosition = mViewPager.getCurrentItem();
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState casted = (SavedState) state;
        super.onRestoreInstanceState(casted.getSuperState());
        // The clone gives this view its own array, separate from the saved state. Saved pages
        // keep only their titles, so pages built before the restore keep their views.
        if (mPages == null) mPages = casted.pages.clone();
        mPagerAdapter.update(mPages);
        // Set after the adapter update, so the saved index exists among the pages.
        mViewPager.setCurrentItem(casted.pagePosition);
    }

    /**
     * Fields are written as pagePosition and then pages; the Parcel constructor must read them in
     * that same order.
     */
    private static class SavedState extends BaseSavedState {
        ViewPages pages[];
        int pagePosition;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(pagePosition);
            out.writeTypedArray(pages, 0);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            pagePosition = in.readInt();
            pages = in.createTypedArray(ViewPages.CREATOR);
        }
    }
}
