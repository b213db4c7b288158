/*
 * Feeds a ViewPager the prebuilt root views of a ViewPages array, using each view itself as the
 * page key. update swaps the array and triggers a refresh, during which getItemPosition keeps
 * views that are still present. Until update is called the count is zero, so the pager never
 * indexes the null array.
 */
package org.ta.easy.view.widget.tabview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class CustomPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ViewPages[] mPages;

    CustomPagerAdapter(Context context) {
        mContext = context;
    }

    public void update(ViewPages... pages) {
        mPages = pages;
        notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // A page view that the current pages still hold stays in place; any other is replaced.
        for (int i = 0; i < getCount(); i++) {
            if (mPages[i].getRootView() == object) return i;
        }
        return POSITION_NONE;
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        // ViewPages creates each view once, so this method only attaches the existing view and
        // destroyItem only detaches it.
        View view = mPages[position].getRootView();
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPages != null ? mPages.length : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The tab title is resolved from the page's string resource each time the pager asks for
        // it.
        return mContext.getString(mPages[position].getTabResName());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
