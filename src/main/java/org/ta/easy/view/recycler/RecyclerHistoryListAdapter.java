/*
 * Shows a vertical list of past orders, with the date, time, route and price of each History item
 * and a popup menu on every row. setDataChanged copies the data and redraws. Rows are created with
 * the click listener and the menu listener set at that time, and onBind formats the order's
 * fields. A tap on the row goes to the click listener. A tap on the row's menu button opens a
 * PopupMenu, and the chosen item goes to the menu listener. Both listeners receive the row's
 * adapter position.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;

public class RecyclerHistoryListAdapter extends RecyclerView.Adapter
        <RecyclerHistoryListAdapter.ViewListItemHolder> {
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<History> mItems;
    /**
     * Like mMenuListener, this is copied into each holder when the holder is created, so both
     * listeners should be set before the list first lays out.
     */
    private OnRecyclerViewClickListener mListener;
    private OnRecyclerViewMenuListener mMenuListener;

    public RecyclerHistoryListAdapter(@NonNull Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public void setOnRecyclerViewMenuListener(OnRecyclerViewMenuListener listener) {
        mMenuListener = listener;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * Copies the list so that later changes to the caller's list do not alter the rows; items must
     * not be null.
     */
    public void setDataChanged(List<History> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own copy, or null before any data has been set.
     */
    public List<History> getData (){
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Returns null only when no items are held; otherwise position must be inside the list.
     */
    private History getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @NonNull
    @Override
    public ViewListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false inflates the row unattached, so RecyclerView can add it to the parent
        // itself.
        return new ViewListItemHolder(
                mInflater.inflate(R.layout.item_order_history_list, parent, false), 
                mListener,
                mMenuListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewListItemHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public void onViewRecycled(@NonNull ViewListItemHolder holder) {
        super.onViewRecycled(holder);
    }

    class ViewListItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private OnRecyclerViewClickListener mListener;
        private OnRecyclerViewMenuListener mMenuListener;
        private TextView mDate, mTime, mStart, mFinish, mCost;

        /**
         * Stores the listeners as they are when the holder is built; setting a new one on the
         * adapter later does not change existing holders.
         */
        ViewListItemHolder(View view, 
                           OnRecyclerViewClickListener listener,
                           OnRecyclerViewMenuListener menuListener) {
            super(view);
            mListener = listener;
            mMenuListener = menuListener;
            mDate = view.findViewById(R.id.history_date);
            mTime = view.findViewById(R.id.history_time);
            mStart = view.findViewById(R.id.start);
            mFinish = view.findViewById(R.id.finish);
            mCost = view.findViewById(R.id.cost);
            view.setOnClickListener(this);
            // The same holder listens to both the row and its menu button, and onClick tells them
            // apart by view id.
            view.findViewById(R.id.address_menu).setOnClickListener(this);
        }

        void onBind(History order) {
            // A null order leaves every view unchanged.
            if (order != null) {
                // getDate needs at least three parts separated by '-', with the year first; for
                // parts Y, M and D the label reads "M/D". Fewer parts throw
                // ArrayIndexOutOfBoundsException.
                String month = order.getDate().split("-")[1];
                String day = order.getDate().split("-")[2];
                mDate.setText(String.format("%s/%s", month, day));
                // Only the text before the first '-' of the time is shown; a time without '-' is
                // shown whole.
                mTime.setText(order.getTime().split("-")[0]);
                // With no route points, the start and finish views keep their earlier text.
                if (order.getRoads().size() > 0) {
                    String start;
                     // The first and last points are compared with equals. If they differ, the
                     // start line reads "street house -" and the finish line shows the last point.
                     // If they are equal, which includes a single point, the finish line is hidden
                     // and the start line shows only that point.
                     if (!(order.getRoads(0).equals(order
                             .getRoads(order.getRoads().size() - 1)))) {
                         start = String.format("%s %s -",
                                 order.getRoads(0).getStreet(),
                                 order.getRoads(0).getHouse());
                         String finish = String.format("%s %s",
                                 order.getRoads(order.getRoads().size() - 1).getStreet(),
                                 order.getRoads(order.getRoads().size() - 1).getHouse());
                         mFinish.setVisibility(View.VISIBLE);
                         mFinish.setText(finish);
                     } else {
                         mFinish.setVisibility(View.GONE);
                         start = String.format("%s %s",
                                 order.getRoads(0).getStreet(),
                                 order.getRoads(0).getHouse());
                     }
                    // Only the start line is lower-cased; the finish line keeps its case.
                    mStart.setText(start.toLowerCase());
                }

                // The price is shown large and the currency small, with a space between them.
                // Html.fromHtml turns this markup into styled spans.
                String cost = String.format("<big>%s</big>&nbsp<small>%s</small>",
                        order.getPrice(),
                        TaxiService.getInstance().getCurrency());
                // SPANNABLE keeps the size spans from fromHtml on the text.
                mCost.setText(Html.fromHtml(cost),
                        TextView.BufferType.SPANNABLE);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                // A tap on the menu button opens the popup and does not reach the row click
                // listener.
                case R.id.address_menu:
                    onCreateContextMenu(view);
                    break;
                default:
                    final int position = this.getAdapterPosition();
                    if (mListener != null && (position != RecyclerView.NO_POSITION)) {
                        mListener.onClick(view, position);
                    }
                    break;
            }
        }

        /**
         * A new PopupMenu is built, anchored to the button, each time the button is pressed.
         */
        private void onCreateContextMenu(final View v) {
            PopupMenu menu = new PopupMenu(v.getContext(), v);
            menu.getMenuInflater().inflate(R.menu.menu_history, menu.getMenu());
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The position is read when an item is chosen, not when the menu opens, so it
                    // follows any changes made while the menu was open.
                    final int position = ViewListItemHolder.this.getAdapterPosition();
                    if (mMenuListener!= null && (position != RecyclerView.NO_POSITION))
                        mMenuListener.onMenuItemClick(v,position,item);
                    // Returning false reports the menu click as not consumed by this listener.
                    return false;
                }
            });
            menu.show();
        }
    }
}
