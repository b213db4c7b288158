/*
 * Writes one History record into the ride summary views of the activity it was made with, finding
 * each view by id in that activity's current layout. setText and loadImage skip views the layout
 * lacks and values that are null, so a missing field leaves the view's earlier text or image in
 * place. Photos are loaded through Glide, each with its own placeholder.
 */
package org.ta.easy.view;

import android.app.Activity;
import android.content.ContextWrapper;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.UIUtil;

/**
 * Fills the ride summary block (R.id.ride_content) of the activity's current layout from one
 * history record: date, time, first and last address, distance, ride and waiting time, price,
 * car, and the car and driver photos.
 */
public class RideInfoInstanceView extends ContextWrapper {

    private Activity mActivity;

    public RideInfoInstanceView(Activity activity) {
        super(activity);
        mActivity = activity;
    }

    public void updateInfo(History history) {
        TaxiService service = TaxiService.getInstance();

        setText(R.id.history_date, history.getDate());
        setText(R.id.history_time, history.getTime());

        List<AddressPush> roads = history.getRoads();
        // The first and last stops are shown; with a single stop both views show the same address.
        if (roads != null && !roads.isEmpty()) {
            if (roads.get(0) != null)
                setText(R.id.history_address_start, roads.get(0).placeConstructor(AddressPush.Place.POINT));
            if (roads.get(roads.size() - 1) != null)
                setText(R.id.history_address_finish,
                        roads.get(roads.size() - 1).placeConstructor(AddressPush.Place.POINT));
        }

        setText(R.id.order_lenght, UIUtil.getFormattedDistanceMeasureHTML(this,
                history.getDistance(), service.getMeasure(this)));
        setText(R.id.ride_value, UIUtil.getFormattedTimeHTML(this, history.getGeneralTime()));
        if (history.getWaitingTime() != null)
            setText(R.id.waiting_value, UIUtil.getFormattedTimeHTML(this, history.getWaitingTime()));
        setText(R.id.ride_price, String.format("%s %s", history.getPrice(), service.getCurrency()));
        // trim removes the space left at either end when the first or last part is empty; an empty
        // plate number, for example, gives "Sedan white" rather than "Sedan white ".
        setText(R.id.ride_car, String.format("%s %s %s", history.getAuto(), history.getColor(),
                history.getGosNumber()).trim());

        loadImage(R.id.photo_car, history.getImgAuto(), R.drawable.title_car_taxi_list);
        loadImage(R.id.photo_driver, history.getImgDriver(), R.drawable.ic_user);
    }

    private void setText(int id, CharSequence text) {
        TextView view = mActivity.findViewById(id);
        if (view != null && text != null)
            view.setText(text);
    }

    private void loadImage(int id, String path, int placeholder) {
        ImageView view = mActivity.findViewById(id);
        // TaxiService turns the path into a full URL; a null or empty path leaves the image as the
        // layout has it, without even the placeholder.
        if (view != null && path != null && !path.isEmpty())
            Glide.with(getApplicationContext())
                    .load(TaxiService.getInstance().getUrlString(path))
                    .apply(new RequestOptions().placeholder(placeholder))
                    .into(view);
    }
}
