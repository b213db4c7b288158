/*
 * A RecyclerView that can cap its measured height and can swap visibility with a companion empty
 * view based on the adapter's item count. It also holds back restored layout-manager scroll state
 * until an adapter is attached. On restore, onRestoreInstanceState keeps the layout-manager state
 * from the Bundle, and the next setAdapter applies it once through restorePosition. The data
 * observer then re-checks emptiness whenever items change, are inserted or are removed. A layout
 * manager must be set before setAdapter whenever saved scroll state is pending.
 */
package org.ta.easy.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ta.easy.R;

public final class StatefulRecyclerView extends RecyclerView {

    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back, so the
     * two must stay identical.
     */
    private static final String SAVED_SUPER_STATE = "super-state";
    private static final String SAVED_LAYOUT_MANAGER = "layout-manager-state";

    /**
     * Optional; while it is null, checkIfEmpty leaves the visibility of both views alone.
     */
    private View emptyView;
    /**
     * Held from restore until the next setAdapter, then cleared, so later adapter swaps don't
     * reapply an old scroll position.
     */
    private Parcelable mLayoutManagerSavedState;
    /**
     * Height cap in pixels; zero or any negative value turns the cap off.
     */
    private int mMaxHeight;

    public StatefulRecyclerView(Context context) {
        this(context, null);
    }

    public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatefulRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs
                    , R.styleable.MaxHeightScrollView, 0, 0);
            try {
                // The value stays 0 (no cap) when the attribute is absent. The match_parent and
                // wrap_content constants are negative, so they also mean no cap.
                mMaxHeight = ta.getLayoutDimension(R.styleable.MaxHeightScrollView_maxHeight, mMaxHeight);
            } finally {
                ta.recycle();
            }
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.mMaxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // A positive cap replaces the parent's height spec with AT_MOST cap. For example, a cap of
        // 300 with a parent spec of EXACTLY 800 measures the list at no more than 300 px.
        super.onMeasure(widthSpec, mMaxHeight > 0 ?
                MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST) : heightSpec);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Wraps the parent's state in a Bundle so the layout-manager state can travel beside it
        // under its own key.
        Bundle bundle = new Bundle();
        bundle.putParcelable(SAVED_SUPER_STATE, super.onSaveInstanceState());
        // With no layout manager only the super state is stored, and restore then reads null for
        // the layout-manager key.
        if (getLayoutManager() != null) {
            bundle.putParcelable(SAVED_LAYOUT_MANAGER, getLayoutManager().onSaveInstanceState());
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        Parcelable superState;
        // A state that isn't a Bundle did not come from onSaveInstanceState above, so it goes to
        // super unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Only stored here, because the adapter may not be set yet; setAdapter applies it
            // later.
            mLayoutManagerSavedState = bundle.getParcelable(SAVED_LAYOUT_MANAGER);
            superState = bundle.getParcelable(SAVED_SUPER_STATE);
        } else {
            superState = state;
        }
        super.onRestoreInstanceState(superState);
    }

    private void restorePosition() {
        if (mLayoutManagerSavedState != null) {
            // Dereferences the layout manager, so one must already be set;
            // ViewPages.setRecyclerParams sets it before the adapter.
            getLayoutManager().onRestoreInstanceState(mLayoutManagerSavedState);
            mLayoutManagerSavedState = null;
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter oldAdapter = getAdapter();
        // Detaching the observer from the old adapter stops that adapter's changes from toggling
        // this view's visibility after it is replaced.
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        // Pending scroll state is applied only once an adapter is attached, and visibility is then
        // recomputed from the new adapter's count.
        restorePosition();
        checkIfEmpty();
    }

    /**
     * Only change, insert and remove events are handled, since moves and per-item updates never
     * change the item count.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    private void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            // With a count of 0 the empty view becomes VISIBLE and the list GONE; with a count of
            // 3 it is the reverse. GONE means the hidden view takes no layout space.
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Rechecks immediately, so an empty view set after the adapter still reflects the current
        // count.
        checkIfEmpty();
    }

    public void setEmptyMessage(@IdRes int id, @StringRes int hintTextRes) {
        // Only an empty view that is a LinearLayout is searched; the text is set as a hint, which
        // shows only while the TextView has no text of its own.
        if (emptyView != null && emptyView instanceof LinearLayout) {
            TextView message = ((TextView) emptyView.findViewById(id));
            message.setHint(hintTextRes);
        }
    }

}
