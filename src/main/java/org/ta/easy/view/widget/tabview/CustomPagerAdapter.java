package org.ta.easy.view.widget.tabview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager adapter whose page objects are the pages' root views. Each view is added on instantiate
 * and removed on destroy.
 */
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
        // The default keeps existing pages in place when notifyDataSetChanged runs.
        return super.getItemPosition(object);
    }

    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup collection, int position) {
        // The same View instance is reused for a position, so destroyItem must have removed it
        // before it is added again.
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
        // Before update() is called there are no pages.
        return mPages != null ? mPages.length : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(mPages[position].getTabResName());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
