/*
 * Shows Message items in a vertical list, each as a title and a body, and the caller takes the
 * list's layout manager from getLayoutManager. setDataChanged copies the list and redraws it.
 * onBindViewHolder picks the item for the position, and the holder writes its two texts. Rows have
 * no click handling.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Message;

public class RecyclerMessagesListAdapter extends RecyclerView.Adapter
        <RecyclerMessagesListAdapter.ViewItemHolder> {
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Message> mItems;

    public RecyclerMessagesListAdapter(@NonNull Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        // With reverse layout, position 0 is drawn at the bottom and later items stack above it,
        // so a short list is pinned to the bottom. stackFromEnd on top of it would flip that back
        // to the top.
        mLinearLayoutManager.setStackFromEnd(false);
        mLinearLayoutManager.setReverseLayout(true);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * Copies the list so that the caller's later edits do not affect the rows; items must not be
     * null.
     */
    public void setDataChanged(List<Message> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_message, parent, false);
        return new ViewItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewItemHolder holder, int position) {
        // For any position below the item count, position % getItemCount() is the position itself,
        // so with 5 items position 3 binds item 3.
        holder.bind(getItem(position % getItemCount()));
    }

    @Override
    public int getItemCount() {
        return mItems != null? mItems.size() : 0;
    }

    /**
     * Returns null only when the list is empty or unset.
     */
    private Message getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    class ViewItemHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView mTitle;
        private AppCompatTextView mMessage;

        ViewItemHolder(View itemView) {
            super(itemView);
            mTitle = itemView.findViewById(R.id.title);
            mMessage = itemView.findViewById(R.id.message);
            // While this flag is set, RecyclerView does not reuse the holder for another position,
            // so each row keeps its own views.
            setIsRecyclable(false);
        }

        void bind(Message message) {
            // A null message leaves both texts unchanged.
            if (message != null) {
                mTitle.setText(message.getTitle());
                mMessage.setText(message.getMessage());
            }
        }
    }
}
