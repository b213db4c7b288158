/*
 * Shows a vertical list of Tariffs.Additional entries, each with a checked flag, taken from an
 * insertion-ordered map. setDataChanged keeps the caller's map for looking up flags and copies its
 * keys into an array that fixes row order and count. Holders are created with the check listener
 * and bound with the item, its flag and the currency name. The adapter also builds its own
 * vertical LinearLayoutManager for the caller to attach.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

import org.ta.easy.R;
import org.ta.easy.instances.Tariffs;

public class RecyclerAdditionalListAdapter extends RecyclerView.Adapter<ViewAdditionalItemHolder> {

    private OnRecyclerViewCheckListener mListener;
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private String mCurrencyName;
    /**
     * LinkedHashMap iterates in insertion order, so the map's order becomes row order. The list
     * stays empty until setDataChanged fills mArray.
     */
    private LinkedHashMap<Tariffs.Additional, Boolean> mItems = new LinkedHashMap<>();
    private Tariffs.Additional[] mArray;

    public RecyclerAdditionalListAdapter(Context context) {
        // The not_found string is the fallback currency name, and setCurrencyName ignores null or
        // empty names so the fallback stays.
        this.mCurrencyName = context.getString(R.string.not_found);
        this.mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setCurrencyName(String name) {
        if (name == null || name.isEmpty()) return;
        mCurrencyName = name;
    }

    /**
     * The listener reaches holders only when onCreateViewHolder builds them, so it must be set
     * before rows are created. Holders that already exist keep the old listener.
     */
    public void setOnRecyclerViewCheckListener(OnRecyclerViewCheckListener listener) {
        mListener = listener;
    }

    public void setDataChanged(LinkedHashMap<Tariffs.Additional, Boolean> items) {
        mItems = items;
        // The key array is fixed at this call. The map itself is kept by reference, not copied, so
        // flag values changed later in it are read at the next bind, but added or removed keys
        // show only after another setDataChanged.
        mArray = items.keySet().toArray(new Tariffs.Additional[items.size()]);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewAdditionalItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_addtariffs_list, parent, false);
        return new ViewAdditionalItemHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewAdditionalItemHolder holder, int position) {
        if (holder != null) {
            // RecyclerView binds only positions below getItemCount, so the modulo leaves the
            // position unchanged. For example, 3 % 5 = 3.
            int pos = position % getItemCount();
            holder.bind(getItem(pos), mItems.get(getItem(pos)), mCurrencyName);
            // Each bound holder is marked non-recyclable, so a row's view is not handed to another
            // position.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public int getItemCount() {
        return mArray != null ? mArray.length : 0;
    }

    private Tariffs.Additional getItem(int position) {
        // Returns null for an empty list. Otherwise the position must lie within the array.
        return getItemCount() > 0 ? mArray[position] : null;
    }

}
