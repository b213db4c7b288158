/*
 * Shows a vertical list of drivers, one row per Driver, with name, car, colour, plate number,
 * rating, a driver photo, a car photo and a status icon. The caller fills it through
 * setDataChanged, which copies the list and redraws, and attaches it to a RecyclerView using the
 * layout manager from getLayoutManager. onCreateViewHolder inflates a row and gives it the click
 * listener set at that moment, and onBindViewHolder fills the row through the holder's onBind. A
 * tap on a row is passed to that listener with the row's adapter position.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiService;

public class RecyclerDriversListAdapter extends RecyclerView.Adapter
        <RecyclerDriversListAdapter.ViewListItemHolder> {
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Driver> mItems;
    /**
     * Each holder gets its own copy of this reference when it is created, so a listener set after
     * rows exist does not reach those rows.
     */
    private OnRecyclerViewClickListener mListener;
    /**
     * Two tint colours, read once from resources: index 0 tints the lock icon of blocked drivers
     * and index 1 tints the star of all others.
     */
    private int[] mColors;

    /**
     * The list stays null until setDataChanged is called, so getItemCount reports 0 until then.
     */
    public RecyclerDriversListAdapter(@NonNull Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mColors = new int[]{ContextCompat.getColor(context, R.color.md_red_500),
                ContextCompat.getColor(context, R.color.md_orange_A400)};
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * Copies the list, so later edits to the caller's list are not shown until this method is
     * called again; items must not be null, because the ArrayList copy constructor throws on null.
     */
    public void setDataChanged(List<Driver> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own copy, or null before the first setDataChanged.
     */
    public List<Driver> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Returns null only when the list is empty or unset; otherwise position must lie inside the
     * list.
     */
    private Driver getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @NonNull
    @Override
    public ViewListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false inflates the row without attaching it, because RecyclerView adds the row
        // to the parent itself.
        return new ViewListItemHolder(mInflater.inflate(R.layout.item_driver, parent, false), mListener);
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
        private CircleImageView mImageDriver;
        private CircleImageView mImageCar;
        private ImageView mStatus;
        private TextView mDriver, mCar, mColor, mNumber, mRate, mOrderDate;

        /**
         * The views are looked up once for each holder and kept, so onBind makes no findViewById
         * calls.
         */
        ViewListItemHolder(View view, OnRecyclerViewClickListener listener) {
            super(view);
            mListener = listener;
            mImageDriver = view.findViewById(R.id.img_driver);
            mImageCar = view.findViewById(R.id.img_car);
            mStatus = view.findViewById(R.id.status);
            mDriver = view.findViewById(R.id.driver);
            mCar = view.findViewById(R.id.car);
            mColor = view.findViewById(R.id.color);
            mNumber = view.findViewById(R.id.number);
            mRate = view.findViewById(R.id.rate);
            view.setOnClickListener(this);
        }

        void onBind(Driver driver) {
            // On null the method returns at once, and the views keep whatever they showed before.
            if (driver == null) {
                return;
            }
            mDriver.setText(driver.getDriverName());
            mCar.setText(driver.getModelCar());
            mColor.setText(driver.getColor());
            mNumber.setText(driver.getNumber());
            // "%.3s" keeps at most the first three characters of the rate's text, so a rate of
            // 4.666 is shown as "4.6".
            mRate.setText(String.format("%.3s", driver.getRate()));

            String imageDriver = driver.getImageDriver();
            // A null or empty image name skips the load, and the view is cleared as a new row.
            if ((imageDriver != null) && (!imageDriver.equals(""))) {
                // The load is tied to the application context, not to the screen, and the
                // placeholder is shown until the image arrives; TaxiService builds the full URL
                // from the image name.
                Glide
                        .with(mImageDriver.getContext().getApplicationContext())
                        .load(TaxiService.getInstance().getUrlString(imageDriver))
                        .apply(new RequestOptions()
                            .placeholder(R.drawable.title_car_taxi_list))
                        .into(mImageDriver);
            } else {
                // Clearing cancels any load still pending from this view's earlier binding, so a
                // late image cannot land in this row.
                Glide.with(mImageDriver.getContext().getApplicationContext()).clear(mImageDriver);
                mImageDriver.setImageDrawable(null);
            }
            String imageCar = driver.getImageCar();
            if ((imageCar != null) && (!imageCar.equals(""))) {
                // The context is taken from mImageDriver, but getApplicationContext returns the
                // same application context as it would for mImageCar.
                Glide
                        .with(mImageDriver.getContext().getApplicationContext())
                        .load(TaxiService.getInstance().getUrlString(imageCar))
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.title_car_taxi_list))
                        .into(mImageCar);
            } else {
                Glide.with(mImageDriver.getContext().getApplicationContext()).clear(mImageCar);
                mImageCar.setImageDrawable(null);
            }
            // Both branches set the icon and its tint, so a reused row never keeps the previous
            // driver's status.
            if (driver.isBlocked()) {
                mStatus.setImageResource(R.drawable.ic_lock_alert);
                // SRC_IN keeps the icon's shape and paints all of it in the tint colour.
                mStatus.setColorFilter(mColors[0], PorterDuff.Mode.SRC_IN);
            } else {
                mStatus.setImageResource(R.drawable.ic_star);
                mStatus.setColorFilter(mColors[1], PorterDuff.Mode.SRC_IN);
            }
        }

        @Override
        public void onClick(View view) {
            final int position = this.getAdapterPosition();
            // NO_POSITION means the row was removed, or the data changed and layout has not run
            // yet; the click is ignored in that case.
            if (mListener != null && (position != RecyclerView.NO_POSITION)) {
                mListener.onClick(view, position);
            }
        }
    }
}
