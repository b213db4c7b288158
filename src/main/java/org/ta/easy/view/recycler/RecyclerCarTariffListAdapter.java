/*
 * A single-choice list of tariffs shown as checkable rows. mLastSelectedPosition holds the chosen
 * row, and setDataChanged sets it along with a copy of the tariffs. Each holder checks its row
 * when its position equals that value. A click stores the position, toggles the row, reports the
 * position and new state to the listener, then rebinds every row so only the stored position stays
 * checked.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Tariffs;

public class RecyclerCarTariffListAdapter extends RecyclerView.Adapter<RecyclerCarTariffListAdapter.ViewTestItemHolder> {

    private OnRecyclerViewCheckListener mListener;
    private LayoutInflater mInflater;
    private String mTariffNameDefault;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Tariffs.Tariff> mItems;
    /**
     * Starts at 0, so the first row is checked until setDataChanged gives another position. A
     * value outside the list leaves every row unchecked.
     */
    private int mLastSelectedPosition = 0;

    public RecyclerCarTariffListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        this.mTariffNameDefault = context.getString(R.string.default_tariff);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewCheckListener(OnRecyclerViewCheckListener listener) {
        mListener = listener;
    }

    public void setDataChanged(List<Tariffs.Tariff> tariffs, int position) {
        mLastSelectedPosition = position;
        mItems = new ArrayList<>(tariffs);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewTestItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Rows reuse the layout of the additional-options list, with its CheckedTextView.
        View view = mInflater.inflate(R.layout.item_addtariffs_list, parent, false);
        return new ViewTestItemHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewTestItemHolder holder, int position) {
        if (holder != null) {
            int pos = position % getItemCount();
            Tariffs.Tariff tariff = getItem(pos);
            // A negative id renames the Tariff to the default_tariff string. The copied list
            // shares its element objects with the caller, so the caller's Tariff is renamed too.
            if (tariff != null && tariff.getId() < 0) {
                tariff.setName(mTariffNameDefault);
            }
            holder.bind(pos, tariff);
        }
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private Tariffs.Tariff getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    /**
     * A non-static inner class, so it reads and writes the adapter's mLastSelectedPosition and
     * calls its notifyDataSetChanged.
     */
    public class ViewTestItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnRecyclerViewCheckListener mListener;
        private CheckedTextView mTariff;

        ViewTestItemHolder(final View itemView, OnRecyclerViewCheckListener listener) {
            super(itemView);

            this.mListener = listener;
            mTariff = (CheckedTextView) itemView.findViewById(R.id.additional);
            itemView.setOnClickListener(this);
            // Each holder is made non-recyclable when it is created.
            setIsRecyclable(false);
        }

        void bind(int position, Tariffs.Tariff tariff) {
            if (mTariff != null) {
                mTariff.setText(tariff.getName());
                // The checked state comes only from the stored selection, so every rebind leaves
                // exactly the selected row checked.
                mTariff.setChecked(mLastSelectedPosition == position);
            }
        }

        @Override
        public void onClick(View view) {
            if (mTariff != null) {
                // Example: with selection 0, a click on row 2 stores 2, checks it, reports (2,
                // true), and the refresh unchecks row 0. A click on the already selected row
                // reports false, but the refresh checks it again because the selection is
                // unchanged. A click during a data change stores NO_POSITION, and then no row is
                // checked.
                mLastSelectedPosition = getAdapterPosition();
                mTariff.setChecked(!mTariff.isChecked());
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onCheck(view, position, mTariff.isChecked());
                }
                notifyDataSetChanged();
            }
        }
    }
}
