/*
 * Wraps an inflated switch-and-icon row in a vertical LinearLayout and tints the icon to follow
 * the switch state. The constructors inflate the row once. The inner change listener then
 * recolours the icon and passes the state on, as ON or OFF, to whatever OnCheckedListener is
 * registered at that moment. setSwitcherState goes down the same path, because a setChecked call
 * that changes the state fires the same change listener.
 */
package org.ta.easy.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.ta.easy.R;

public class CustomSwitch extends LinearLayout {

    private SwitchCompat mSwitcher;
    private ImageView mLogo;
    private OnCheckedListener mListener;

    public CustomSwitch(Context context) {
        this(context, null);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Global AppCompat switch that lets vector drawables be loaded from resources on older
        // platform versions, so the layout's icon can be a vector.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        layoutInflate(context, attrs);
    }

    public interface OnCheckedListener {
        void onChecked(CompoundButton buttonView, State state);
    }

    public enum State {
        ON,
        OFF
    }

    @SuppressLint("InflateParams")
    private void layoutInflate(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated without a parent and attached below through addView; the switch and the
            // image are looked up on this detached root.
            LinearLayout switchLayout = (LinearLayout) inflater.inflate(R.layout.custom_switch, null, false);

            this.mSwitcher = (SwitchCompat) switchLayout.findViewById(R.id.custom_switch);
            this.mLogo = (ImageView) switchLayout.findViewById(R.id.custom_image);

            // The starting tint is the same grey the listener applies when isChecked is false.
            mLogo.setColorFilter(ContextCompat.getColor(getContext(), R.color.greyDark), android.graphics.PorterDuff.Mode.SRC_IN);
            mSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    mLogo.setColorFilter(ContextCompat.getColor(getContext(), isChecked ? R.color.highlightEventLight : R.color.greyDark), android.graphics.PorterDuff.Mode.SRC_IN);
                    // The listener may be unset; in that case only the icon colour changes.
                    if (mListener != null) {
                        mListener.onChecked(buttonView, isChecked ? State.ON : State.OFF);
                    }
                }
            });


            setOrientation(LinearLayout.VERTICAL);
            setFocusable(false);
            addView(switchLayout);
        }
    }

    public void setSwitcherState(State state) {
        // Only ON checks the switch; OFF and null both uncheck it, and a real change recolours the
        // icon and notifies the listener.
        this.mSwitcher.setChecked(State.ON == state);
    }

    public void setSwitcherStateListener(OnCheckedListener listener) {
        this.mListener = listener;
    }

}
