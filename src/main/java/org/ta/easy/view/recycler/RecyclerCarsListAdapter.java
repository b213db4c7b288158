/*
 * Lists Driver entries vertically with select_car_item rows. setDataChanged copies the given list,
 * and each row is bound through ViewCarsItemHolder.setRecentView with the driver at its position.
 * The click listener is handed to holders at creation, so it has to be set before rows are
 * created. getData returns the adapter's own copy, not the caller's list.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;

public class RecyclerCarsListAdapter extends RecyclerView.Adapter<ViewCarsItemHolder> {

    private OnRecyclerViewClickListener mListener;
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Driver> mItems;

    public RecyclerCarsListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    /**
     * Later changes to the caller's list show only after another call. A null argument makes the
     * ArrayList constructor throw NullPointerException.
     */
    public void setDataChanged(List<Driver> cars) {
        mItems = new ArrayList<>(cars);
        notifyDataSetChanged();
    }

    public List<Driver> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private Driver getItem(int position) {
        // Returns null for an empty list. Otherwise the position must be a valid index.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @NonNull
    @Override
    public ViewCarsItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.select_car_item, parent, false);
        return new ViewCarsItemHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewCarsItemHolder holder, int position) {
        // RecyclerView binds only positions below the item count, so the modulo leaves the
        // position unchanged.
        holder.setRecentView(getItem(position % getItemCount()));
    }

    @Override
    public void onViewRecycled(@NonNull ViewCarsItemHolder holder) {
        super.onViewRecycled(holder);
    }

}
