/*
 * Shows address suggestions in a vertical list, laying out each AddressPush as an icon, a title
 * line and a second line chosen by its data type. setDataChanged copies the given list, and
 * getData returns that copy. The nested holder picks one of three layouts per row. It forwards row
 * clicks, with the adapter position, to the click listener captured when the holder was created.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;

public class RecyclerAutocompleteAdapter extends RecyclerView.Adapter<RecyclerAutocompleteAdapter.ViewListItemHolder> {

    private OnRecyclerViewClickListener mListener;
    private LayoutInflater mInflater;
    private Drawable[] mDrawables;
    private LinearLayoutManager mLinearLayoutManager;
    private List<AddressPush> mItems;

    public RecyclerAutocompleteAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    /**
     * Holders take the listener at creation, so it must be set before rows are laid out.
     */
    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setDataChanged(@NonNull List<AddressPush> addresses) {
        mItems = new ArrayList<>(addresses);
        notifyDataSetChanged();
    }

    public List<AddressPush> getData() {
        return mItems;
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
    public ViewListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_autocomplete_list2, parent, false);
        return new ViewListItemHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewListItemHolder holder, int position) {
        // getItem returns null only for an empty list, and RecyclerView binds only existing
        // positions.
        holder.onBind(getItem(position));
    }

    @Override
    public void onViewRecycled(@NonNull ViewListItemHolder holder) {
        super.onViewRecycled(holder);
    }

    class ViewListItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mPoint;
        private TextView mAddress;
        private ImageView mLogo;
        private OnRecyclerViewClickListener mListener;
        /**
         * POINT marks named places and ROAD marks street addresses; autoComplete chooses between
         * them.
         */
        private int POINT = R.drawable.ic_map_marker_grey600_48dp;
        private int ROAD = R.drawable.ic_map_marker_distance_grey600_48dp;

        ViewListItemHolder(View itemView, OnRecyclerViewClickListener listener) {
            super(itemView);

            this.mListener = listener;
            mPoint = (TextView) itemView.findViewById(R.id.point);
            mAddress = (TextView) itemView.findViewById(R.id.address);
            mLogo = (ImageView) itemView.findViewById(R.id.logo);
            itemView.setOnClickListener(this);
        }

        void onBind(AddressPush address) {
            // Type 1 is a nearby place and type 2 an autocomplete result. Any other value uses the
            // googlePlaces layout. A recycled row may have its second line hidden.
            mAddress.setVisibility(View.VISIBLE);
            switch (address.getDataType()) {
                case 1:
                    nearestPlaces(address);
                    break;
                case 2:
                    autoComplete(address);
                    break;
                default: googlePlaces(address);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.point: break;
            }
            // getAdapterPosition gives NO_POSITION while the row is being removed or the data
            // refreshed, and such clicks are dropped. Only itemView has this listener, so the view
            // passed on is the whole row.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(view, position);
            }
        }

        private void autoComplete(AddressPush address) {
            // A non-empty point name makes the row a named place: the title is the point and the
            // second line is city then street. That line is hidden only when the city is non-null
            // and empty.
            if (address.getPoint() != null && !address.getPoint().isEmpty()) {
                mLogo.setImageResource(POINT);
                mPoint.setText(address.getPoint());
                if (address.getCity() != null && address.getCity().isEmpty()) {
                    mAddress.setVisibility(View.GONE);
                } else {
                    mAddress.setHint(String.format("%s %s", address.getCity(), address.getStreet()));
                }
            } else {
                mLogo.setImageResource(ROAD);
                // A street address gets "street house" as its title when a house is present
                // (street "Main" and house "5" give "Main 5"). Otherwise it uses the single-string
                // form.
                if (address.getHouse() != null && !address.getHouse().isEmpty()) {
                    mPoint.setText(String.format("%s %s", address.getStreet(), address.getHouse()));
                } else {
                    mPoint.setText(address.getOneStr());
                }
                // The second line is always written as a hint, never as text, here and in the
                // other two layouts.
                if (address.getCity() != null && !address.getCity().isEmpty()) {
                    mAddress.setHint(String.format("%s %s", address.getCity(), address.getStreet()));
                } else {
                    mAddress.setHint(address.getStreet());
                }
            }
        }

        private void nearestPlaces(AddressPush address) {
            mLogo.setImageResource(POINT);
            mPoint.setText(address.getPoint());
            // The second line is hidden only for a non-null, empty street.
            if (address.getStreet() != null && address.getStreet().isEmpty()) {
                mAddress.setVisibility(View.GONE);
            } else {
                mAddress.setHint(address.getStreet());
            }
        }

        private void googlePlaces(AddressPush address) {
            mLogo.setImageResource(POINT);
            // Differs from nearestPlaces only in taking the title from getOneStr instead of
            // getPoint.
            mPoint.setText(address.getOneStr());
            if (address.getStreet() != null && address.getStreet().isEmpty()) {
                mAddress.setVisibility(View.GONE);
            } else {
                mAddress.setHint(address.getStreet());
            }
        }

    }
}
