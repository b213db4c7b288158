/*
 * Holds one row for an optional tariff extra, shown as a checkable text. It is created with a
 * check listener, and bind gives it the extra, its current check state and the currency. Tapping
 * the row flips the check mark and reports the new state together with the row's position.
 */
package org.ta.easy.view.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;

import org.ta.easy.R;
import org.ta.easy.instances.Tariffs;

public class ViewAdditionalItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private CheckedTextView mTariff;
    private OnRecyclerViewCheckListener mListener;

    ViewAdditionalItemHolder(View itemView, OnRecyclerViewCheckListener listener) {
        super(itemView);

        mListener = listener;
        mTariff = itemView.findViewById(R.id.additional);
        itemView.setOnClickListener(this);
        // While this flag is set, the holder is not reused for another position, so each row keeps
        // its own check state.
        setIsRecyclable(false);
    }

    /**
     * A positive value is shown as "name (value currency)", so a value of 20 with currency "X"
     * reads "Name (20 X)". A zero or negative value shows only the name. If mTariff was not found,
     * nothing is written.
     */
    void bind(Tariffs.Additional additional, boolean isCheck, String currency) {
        if (mTariff != null) {
            if (additional.getValue() > 0)
                mTariff.setText(String.format("%s (%s %s)",
                        additional.getName(), additional.getValue(), currency));
            else if (additional.getValue() <= 0)
                mTariff.setText(String.format("%s", additional.getName()));
            mTariff.setChecked(isCheck);
        }
    }

    @Override
    public void onClick(View view) {
        if (mTariff != null) {
            // The view is toggled first and its new state is then passed on, so the listener
            // receives the value now on screen; the toggle happens even when the position is
            // NO_POSITION.
            mTariff.setChecked(!mTariff.isChecked());
            int position = getAdapterPosition();
            if (mListener != null && (position != RecyclerView.NO_POSITION)) {
                mListener.onCheck(view, position, mTariff.isChecked());
            }
        }
    }
}
