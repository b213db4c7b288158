/*
 * Holds one address row with an icon, a header and an address line, plus an optional edit button
 * and popup menu. The constructor wires the edit button only when a click listener is given, and
 * the menu button only when a menu listener is given; without a menu listener it hides the menu's
 * container. setRecentView fills the row from an AddressPush. A menu choice goes to the menu
 * listener together with the row's position.
 */
package org.ta.easy.view.recycler;

import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;

public class ViewAddressItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private ImageView mImage;
    private TextView mHeader;
    private TextView mLabel;
    private OnRecyclerViewClickListener mListener;
    private OnRecyclerViewMenuListener mMenuListener;

    ViewAddressItemHolder(View view,
                          OnRecyclerViewClickListener listener,
                          OnRecyclerViewMenuListener menuListener) {
        super(view);

        mImage = view.findViewById(R.id.imgPoint);
        mHeader = view.findViewById(R.id.header);
        mLabel = view.findViewById(R.id.label);
        mListener = listener;
        mMenuListener = menuListener;
        if (mListener != null) {
            view.findViewById(R.id.edit).setOnClickListener(this);
        }
        if (mMenuListener != null) {
            view.findViewById(R.id.address_menu).setOnClickListener(this);
        } else view.findViewById(R.id.container_menu).setVisibility(View.GONE);
    }

    /**
     * The header starts as the map_point string and is replaced by the POINT text only when that
     * text is not empty; the label always takes the ADDRESS text. A null item changes nothing.
     */
    void setRecentView(AddressPush item, @DrawableRes int imageResource) {
        if (item == null) return;
        mImage.setImageResource(imageResource);
        mHeader.setText(R.string.map_point);
        String point = item.placeConstructor(AddressPush.Place.POINT);
        if (point != null && !point.isEmpty())
            mHeader.setText(point);
        mLabel.setText(item.placeConstructor(AddressPush.Place.ADDRESS));
    }

    @Override
    public void onClick(View view) {
        // Only the edit button and the menu button get this listener, so the default branch
        // handles edit taps.
        switch (view.getId()){
            case R.id.address_menu : onCreateContextMenu(view); break;
            default:
                if (mListener != null) {
                mListener.onClick(view, getAdapterPosition());
                 }
        }

    }

    /**
     * A new PopupMenu, anchored to the pressed button, is built on every press.
     */
    private void onCreateContextMenu(final View v) {
        PopupMenu menu = new PopupMenu(v.getContext(), v);
        menu.getMenuInflater().inflate(R.menu.menu_address, menu.getMenu());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position is read when an item is chosen, and choices made while the row has
                // no position are dropped.
                final int position = ViewAddressItemHolder.this.getAdapterPosition();
                if (mMenuListener!= null && (position != RecyclerView.NO_POSITION))
                    mMenuListener.onMenuItemClick(v,position,item);
                // Returning false reports the menu click as not consumed by this listener.
                return false;
            }
        });
        menu.show();
    }
}
