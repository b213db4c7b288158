/*
 * Lists a route's addresses vertically: the first row gets a begin-point icon, the last an
 * end-point icon, and every row between gets an intermediate icon. setDataChanged copies the given
 * list; onItemDismiss and addItem then edit that copy in place. getData returns the copy itself,
 * so edits made through it change rows without any notification. The click and menu listeners are
 * passed to each holder when it is created.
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
import org.ta.easy.instances.AddressPush;

public class RecyclerAddressListAdapter extends RecyclerView.Adapter<ViewAddressItemHolder> {

    private static final int POINT_BEGIN = R.drawable.ic_point_begin;
    private static final int POINT_END = R.drawable.ic_point_end;

    private OnRecyclerViewClickListener mListener;
    private OnRecyclerViewMenuListener mMenuListener;
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<AddressPush> mItems;

    public RecyclerAddressListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public void setOnRecyclerViewMenuListener(OnRecyclerViewMenuListener listener) {
        mMenuListener = listener;
    }

    /**
     * onItemDismiss, addItem and getData rely on mItems, which stays null until this is called.
     */
    public void setDataChanged(@NonNull List<AddressPush> list) {
        mItems = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    public List<AddressPush> getData() {
        return mItems;
    }

    /**
     * Removes the row only for a valid index, and only while the list holds more than minimum
     * entries, so the route cannot shrink below minimum. Example: with size 3, minimum 2 and
     * position 1, the row is removed and positions from 1 on are rebound. Removing position 2
     * instead leaves 2 equal to the new size, so a full refresh redraws the new last row with the
     * end icon.
     */
    public void onItemDismiss(int position, int minimum) {
        if (position != RecyclerView.NO_POSITION && position < mItems.size()) {
            if (mItems.size() > minimum) {
                mItems.remove(position);
                if (position < mItems.size()) {
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, getItemCount());
                } else if (position == mItems.size()) {
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A full refresh, rather than an insert notice, lets the old last row drop its end icon.
     */
    public void addItem(AddressPush address) {
        mItems.add(address);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private AddressPush getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @NonNull
    @Override
    public ViewAddressItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_address_list, parent, false);
        return new ViewAddressItemHolder(view, mListener, mMenuListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewAddressItemHolder holder, int position) {
        if (holder != null) {
            // The first check wins, so a single-item list shows only the begin icon. With three
            // items, row 0 gets begin, row 1 the intermediate icon and row 2 end.
            int pos = position % getItemCount();
            if (pos == 0) {
                holder.setRecentView(getItem(pos), POINT_BEGIN);
            } else if (pos == getItemCount() - 1){
                holder.setRecentView(getItem(pos), POINT_END);
            } else {
                holder.setRecentView(getItem(pos), R.drawable.ic_point3);
            }
        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewAddressItemHolder holder) {
        super.onViewRecycled(holder);
    }

}
