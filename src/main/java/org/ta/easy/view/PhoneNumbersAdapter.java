/*
 * Backs a list widget with phone entries built from plain strings, each shown as a number, an icon
 * and a type label. Either setDataChanged overload replaces the whole list and then tells the view
 * to redraw. getView inflates a row or reuses a recycled one, and keeps the row's widgets in a
 * ViewHolder stored in the view tag. Entries are dispatcher numbers unless marked as the driver's.
 */
package org.ta.easy.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;

public class PhoneNumbersAdapter extends BaseAdapter {

    private List<Phones> mPhones;
    private LayoutInflater mInflater;

    public PhoneNumbersAdapter(Context context) {
        mPhones = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Builds a fresh list, so earlier entries are dropped. Every entry here gets the dispatcher
     * type.
     */
    public void setDataChanged(List<String> data) {
        mPhones = new ArrayList<>();
        for (String value : data)
            mPhones.add(new Phones(value));

        notifyDataSetChanged();
    }

    /**
     * A null or empty driverPhone is skipped. Otherwise it goes at position 0, so two data strings
     * plus a driver phone give a count of 3 with the driver row first.
     */
    public void setDataChanged(List<String> data, String driverPhone) {
        mPhones = new ArrayList<>();
        if (driverPhone != null && !driverPhone.isEmpty())
            mPhones.add(new Phones(driverPhone).asDriver());
        for (String value : data)
            mPhones.add(new Phones(value));

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPhones.size();
    }

    @Override
    public Phones getItem(int i) {
        // Returns null only when the list is empty, and getView checks for that null before
        // binding.
        return mPhones.isEmpty() ? null : mPhones.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so the same number can get a different id after a list
        // rebuild.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in the tag, so the findViewById lookups run
        // only once per inflated row.
        if (view == null) {
            view = mInflater.inflate(R.layout.feedback_phone_item2, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        Phones phones = getItem(i);
        if (phones != null)
            holder.onBind(phones);
        return view;
    }

    private static class ViewHolder {

        private AppCompatImageView mPhoneLogo;
        private AppCompatTextView mPhone;
        private AppCompatTextView mPhoneType;

        ViewHolder(View itemView) {
            // Turns on vector drawables from resources before onBind loads the icons with
            // setImageResource.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            mPhoneLogo = (AppCompatImageView) itemView.findViewById(R.id.phone_logo);
            mPhone = (AppCompatTextView) itemView.findViewById(R.id.phone);
            mPhoneType = (AppCompatTextView) itemView.findViewById(R.id.type);
        }

        void onBind(Phones p) {
            mPhone.setText(p.getPhone());
            mPhoneLogo.setImageResource(p.getPhoneLogo());
            // The type label is set as the hint rather than the text, so it shows in the hint
            // style while the text stays empty.
            mPhoneType.setHint(p.getPhoneTypeName());
        }
    }

    /**
     * Entries start as dispatcher; asDriver flips that flag and returns this, so it chains onto
     * the constructor.
     */
    public class Phones {

        private String phone;
        private boolean isDispatcher = true;

        Phones(String phone) {
            this.phone = phone;
        }

        Phones asDriver() {
            this.isDispatcher = false;
            return this;
        }

        public String getPhone() {
            return phone;
        }

        @StringRes
        public int getPhoneTypeName() {
            return isDispatcher ? R.string.phone_dispecer : R.string.phone_driver;
        }

        @DrawableRes
        public int getPhoneLogo() {
            return isDispatcher ? R.drawable.ic_headset : R.drawable.ic_taxi;
        }
    }
}
