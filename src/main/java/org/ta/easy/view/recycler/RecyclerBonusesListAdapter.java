/*
 * Shows bonus history in a vertical list, one row per Bonus with a sign, an amount and a date. The
 * adapter resolves its green and red colors once in the constructor. The inner holder reads them
 * to color "+" for accruals and "−" for everything else. getData returns the adapter's own copy of
 * the list, and rows have no click handling.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Bonus;

public class RecyclerBonusesListAdapter extends RecyclerView.Adapter<RecyclerBonusesListAdapter.ViewListItemHolder> {

    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Bonus> mItems;
    private int mGreen;
    private int mRed;

    public RecyclerBonusesListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The colors are resolved once here, so each bind needs no resource lookup.
        mGreen = context.getResources().getColor(R.color.md_green_500);
        mRed = context.getResources().getColor(R.color.md_red_500);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * The list is copied, so later changes to the caller's list show only after another call.
     */
    public void setDataChanged(@NonNull List<Bonus> bonuses) {
        mItems = new ArrayList<>(bonuses);
        notifyDataSetChanged();
    }

    public List<Bonus> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private Bonus getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @NonNull
    @Override
    public ViewListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_bonus_history, parent, false);
        return new ViewListItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewListItemHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public void onViewRecycled(@NonNull ViewListItemHolder holder) {
        super.onViewRecycled(holder);
    }

    /**
     * A non-static inner class, so onBind can read the adapter's mGreen and mRed.
     */
    class ViewListItemHolder extends RecyclerView.ViewHolder {

        private TextView mType;
        private TextView mCount;
        private TextView mDate;


        ViewListItemHolder(View itemView) {
            super(itemView);
            mType = (TextView) itemView.findViewById(R.id.operation_type);
            mCount = (TextView) itemView.findViewById(R.id.count);
            mDate = (TextView) itemView.findViewById(R.id.date_time);
        }

        void onBind(Bonus bonus) {
            // Any bonus that is not an accrual gets the minus sign and red.
            mType.setText(bonus.isAccrual() ? "+" : "−");
            mType.setTextColor(bonus.isAccrual() ? mGreen : mRed);
            mCount.setText(bonus.getCount());
            // The date is set as a hint, not as text.
            mDate.setHint(bonus.getDateTime());
        }

    }
}
