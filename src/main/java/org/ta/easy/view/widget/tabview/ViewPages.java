/*
 * Holds one tab page: an inflated page layout whose StatefulRecyclerView is wired to the layout's
 * empty view, plus title and icon resource ids. RangeView creates these, and CustomPagerAdapter
 * attaches their root views to the pager. Parceling keeps only the title id, so an instance
 * rebuilt from a Parcel has no views and no icon. setRecyclerParams sets the layout manager before
 * the adapter, which lets the list apply any pending scroll state when the adapter arrives.
 */
package org.ta.easy.view.widget.tabview;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import org.ta.easy.R;
import org.ta.easy.view.widget.StatefulRecyclerView;

class ViewPages implements Parcelable {
    private View mRootView;
    private StatefulRecyclerView mRecyclerView;
    @StringRes
    private int mStringRes;
    @DrawableRes
    private int mDrawableRes;

    ViewPages(LayoutInflater inflater, int titleRes) {
        // Inflated with no parent; the view is added to the pager later by
        // CustomPagerAdapter.instantiateItem.
        mRootView = inflater.inflate(R.layout.page_recycler_view, null);
        mRecyclerView = (StatefulRecyclerView) mRootView.findViewById(R.id.recycler_view);
        // Registered before any adapter exists, so checkIfEmpty does nothing until
        // setRecyclerParams attaches one.
        mRecyclerView.setEmptyView(mRootView.findViewById(R.id.empty_view));
        mStringRes = titleRes;
    }

    View getRootView() {
        return mRootView;
    }

    RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setRecyclerParams(RecyclerView.Adapter adapter, RecyclerView.LayoutManager mgr, @StringRes int emptyTextRes) {
        // Must come before setAdapter, because StatefulRecyclerView.restorePosition calls into the
        // layout manager.
        mRecyclerView.setLayoutManager(mgr);
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.setEmptyMessage(R.id.message,emptyTextRes);
    }

    void setTabResName(int titleRes) {
        mStringRes = titleRes;
    }

    int getTabResName() {
        return mStringRes;
    }

    @DrawableRes
    int getTabResDrawable() {
        return mDrawableRes;
    }

    void setTabResDrawable(@DrawableRes int iconId) {
        mDrawableRes = iconId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the title id is written; the views and the icon id are not parceled.
        dest.writeInt(mStringRes);
    }

    public static final Creator<ViewPages> CREATOR = new Creator<ViewPages>() {
        public ViewPages createFromParcel(Parcel in) {
            return new ViewPages(in);
        }

        public ViewPages[] newArray(int size) {
            return new ViewPages[size];
        }
    };

    private ViewPages(Parcel in) {
        // Reads back the single int that writeToParcel wrote.
        mStringRes = in.readInt();
    }
}
