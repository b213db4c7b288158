/*
 * Holds one row for a nearby car, showing its photo, model, driver name, call sign and distance
 * with a fixed "m." unit label. setRecentView fills the row from a Driver and loads the car photo
 * through Glide. The row reports taps only when a listener was passed in when it was created.
 */
package org.ta.easy.view.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiService;

public class ViewCarsItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private OnRecyclerViewClickListener mListener;
    private CircleImageView mCarImage;
    private TextView mDriverName, mModel, mNumber, mDistance, mMeasure;

    ViewCarsItemHolder(View itemView,
                       OnRecyclerViewClickListener listener) {
        super(itemView);
        mCarImage = itemView.findViewById(R.id.photo_car);
        mDriverName = itemView.findViewById(R.id.driver);
        mModel = itemView.findViewById(R.id.model);
        mNumber = itemView.findViewById(R.id.call_number);
        mDistance = itemView.findViewById(R.id.distance);
        mMeasure = itemView.findViewById(R.id.measure);
        mListener = listener;
        // Without a listener, the row gets no click handler at all.
        if (mListener != null) {
            itemView.setOnClickListener(this);
        }
    }

    void setRecentView(Driver item){
        if (item == null) return;
        mModel.setText(item.getModelCar());
        // The driver name, call sign, distance and unit are set as hints, which show only while
        // each view has no text; only the model is set as real text.
        mDriverName.setHint(item.getDriverName());
        mNumber.setHint(item.getCallsign());
        // %s writes the distance in its plain text form, so 350 becomes "350".
        mDistance.setHint(String.format("%s", item.getDistance()));
        mMeasure.setHint("m.");
        String imgUrl = item.getImageCar();
        if ((imgUrl != null) && (!imgUrl.equals(""))) {
            // The application context ties the load to the app's lifetime. fitCenter scales the
            // photo to fit inside the view while keeping its proportions, and the placeholder is
            // shown until the photo arrives.
            Glide
                    .with(mCarImage.getContext().getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(imgUrl))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.title_car_taxi_list)
                            .fitCenter())
                    .into(mCarImage);
        } else {
            // Without a photo the row shows the layout's picture, not a reused row's photo.
            Glide.with(mCarImage.getContext().getApplicationContext()).clear(mCarImage);
            mCarImage.setImageResource(R.drawable.title_car_taxi_list);
        }

    }

    @Override
    public void onClick(View v) {
        // Taps that arrive while the row has no adapter position are ignored.
        int position = this.getAdapterPosition();
        if (mListener != null && (position != RecyclerView.NO_POSITION)) {
            mListener.onClick(v, position);
        }
    }
}
