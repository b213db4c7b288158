// Stand-in for CountryCodePicker (a country calling-code picker): a Spinner over the regions that
// libphonenumber supports, sorted by country name, each with its calling code from libphonenumber.
// It starts on the SIM's country, else the default locale's, and tells the listener when the user
// picks another country.
package com.hbb20;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Extends Spinner and shows a plain drop-down, unlike the library's picker, a RelativeLayout that
 * opens its own searchable country dialog.
 */
public class CountryCodePicker extends Spinner {

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    private final List<String> mRegions = new ArrayList<>();
    private String mRegion;
    private OnCountryChangeListener mListener;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        mRegions.addAll(util.getSupportedRegions());
        Collections.sort(mRegions, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return countryName(a).compareTo(countryName(b));
            }
        });
        List<String> labels = new ArrayList<>();
        for (String region : mRegions) {
            labels.add(countryName(region) + " +" + util.getCountryCodeForRegion(region));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String sim = telephony != null ? telephony.getSimCountryIso() : null;
        int index = sim != null ? mRegions.indexOf(sim.toUpperCase(Locale.ROOT)) : -1;
        if (index < 0) {
            index = Math.max(0, mRegions.indexOf(Locale.getDefault().getCountry()));
        }
        mRegion = mRegions.get(index);
        setSelection(index, false);

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String region = mRegions.get(position);
                if (!region.equals(mRegion)) {
                    mRegion = region;
                    if (mListener != null) {
                        mListener.onCountrySelected();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private static String countryName(String region) {
        return new Locale("", region).getDisplayCountry();
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        mListener = listener;
    }

    /** The selected country's calling code, e.g. "380". */
    public String getSelectedCountryCode() {
        return String.valueOf(PhoneNumberUtil.getInstance().getCountryCodeForRegion(mRegion));
    }

    /** The selected country's calling code with a plus, e.g. "+380". */
    public String getSelectedCountryCodeWithPlus() {
        return "+" + getSelectedCountryCode();
    }
}
