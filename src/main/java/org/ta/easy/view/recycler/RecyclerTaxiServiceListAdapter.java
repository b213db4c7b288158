/*
 * Lists taxi services to choose from and marks with a check the entry that matches the TaxiService
 * passed to the constructor. putServices sorts the given list by its natural order and shows it.
 * onBind fills in the name, the city, a one-letter sign and the check state. A tap on a row goes
 * to the listener with the adapter position, and getItem lets the caller look up the service at
 * that position.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;

public class RecyclerTaxiServiceListAdapter extends RecyclerView.Adapter
        <RecyclerTaxiServiceListAdapter.ViewHolder> {
    /**
     * Starts empty rather than null, so getItemCount is 0 before putServices is called.
     */
    private List<TaxiService> mServices = new ArrayList<>();
    private LayoutInflater mInflater;
    private LinearLayoutManager mLayoutManager;
    /**
     * The currently chosen service. It is compared with every row in onBind and is set only in the
     * constructor.
     */
    private TaxiService mTaxiService;
    private OnRecyclerViewClickListener mListener;

    public RecyclerTaxiServiceListAdapter(@NonNull Context context, TaxiService taxiService){
        mInflater = LayoutInflater.from(context);
        mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        this.mTaxiService = taxiService;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener){
        mListener = listener;
    }

    /**
     * Sorts the caller's list in place, so TaxiService must be Comparable, and keeps that same
     * list rather than a copy. Later changes the caller makes to the list therefore reach the
     * adapter.
     */
    public void putServices(List<TaxiService> list){
        Collections.sort(list);
        mServices = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0.
        return (mServices != null && !mServices.isEmpty()) ? mServices.size() : 0;
    }

    /**
     * Public so that click handlers can map a reported position back to its service.
     */
    public TaxiService getItem(int position) {
        return getItemCount() > 0 ? mServices.get(position) : null;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_taxi_service_list, parent, false);
        // The holder keeps the listener set at this moment, so setOnRecyclerViewClickListener has
        // to be called before rows are created.
        return new ViewHolder(view, mListener);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private OnRecyclerViewClickListener mListener;
        private TextView mTitle, mCity, mSign;
        private ImageView mCheck;

        ViewHolder(View view, OnRecyclerViewClickListener listener) {
            super(view);
            mListener = listener;
            mTitle = view.findViewById(R.id.title_taxi_service);
            mCity = view.findViewById(R.id.city_taxi_service);
            mCheck = view.findViewById(R.id.checkbox);
            mSign = view.findViewById(R.id.main_sign);
            view.setOnClickListener(this);
        }

        void onBind(TaxiService taxiService) {
            if (taxiService != null) {
                mTitle.setText(taxiService.getName());
                // The city is set as the hint, which TextView shows in the hint colour only while
                // the text is empty.
                mCity.setHint(taxiService.getCity());
                // The sign is the first character of the trimmed name, so the name must contain at
                // least one character that is not a space.
                mSign.setText(taxiService.getName().trim().substring(0,1));
                // A row is checked only when both the id and the ip (ignoring case) match the
                // chosen service. Every other row is set to unchecked, so a reused row cannot keep
                // an old check mark.
                if ((taxiService.getId() == mTaxiService.getId()) &&
                        (taxiService.getIp().equalsIgnoreCase(mTaxiService.getIp()))) {
                    mCheck.setImageResource(R.drawable.chk_box_checked);
                } else mCheck.setImageResource(R.drawable.chk_box_unchecked);
            }

        }

        @Override
        public void onClick(View view) {
            // The switch has only a default branch, so every clicked view is handled the same way.
            switch (view.getId()){
                default: int position = getAdapterPosition();
                    // Clicks that arrive while the row has no adapter position are ignored.
                    if (mListener !=null && (position != RecyclerView.NO_POSITION)) {
                        mListener.onClick(view, position);
                    }
                    break;
            }
        }
    }
}
