/*
 * Provides a plus/minus stepper that moves a float between mMin and mMax by mIncrease, and shows
 * the value through a replaceable TextFormatter rendered as HTML. A tap makes one step. A long
 * press sets an auto flag and posts RptUpdater, which steps every 100 ms and reposts itself while
 * that flag holds. Lifting or cancelling the touch clears the flag, and so does hitting a bound
 * inside stepValue. Bounds, increment and value come from the setters. Only stepValue updates the
 * buttons' enabled states.
 */
package org.ta.easy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.ta.easy.R;

public class SwitchPriceView extends LinearLayout {

    private TextView mTextValue;

    /**
     * Default to 0, Float.MAX_VALUE and 1 until the setters change them.
     */
    protected float mMin, mMax, mIncrease;
    private float mCurrentValue;

    private TextFormatter textFormatter;
    /**
     * Handler() binds to the looper of the thread that builds the view, so the repeat steps run on
     * that thread.
     */
    private Handler repeatUpdateHandler = new Handler();
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    public SwitchPriceView(Context context) {
        this(context, null);
    }

    public SwitchPriceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.textFormatter = new LocalFormatter();
        this.mMin  = 0.0f;
        this.mMax = Float.MAX_VALUE;
        this.mCurrentValue = 0.0f;
        this.mIncrease = 1.0f;

        // The inflated layout must contain the ids value, plus and minus, which every lookup below
        // relies on.
        inflate(getContext(), R.layout.dialog_propose_price, this);
        mTextValue = (TextView) findViewById(R.id.value);
        findViewById(R.id.plus).setOnClickListener(getButtonsListener());
        findViewById(R.id.minus).setOnClickListener(getButtonsListener());
        findViewById(R.id.plus).setOnLongClickListener(getButtonHoldListener());
        findViewById(R.id.minus).setOnLongClickListener(getButtonHoldListener());
        findViewById(R.id.plus).setOnTouchListener(getButtonTouchListener());
        findViewById(R.id.minus).setOnTouchListener(getButtonTouchListener());
    }

    private OnClickListener getButtonsListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                stepValue(v.getId());
            }
        };
    }

    private OnLongClickListener getButtonHoldListener() {
        return new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the ordinary click can
                // still fire when the finger lifts.
                switch (v.getId()) {
                    case R.id.plus:
                        mAutoIncrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        break;
                    case R.id.minus:
                        mAutoDecrement = true;
                        repeatUpdateHandler.post(new RptUpdater());
                        break;
                    default:
                        break;
                }
                return false;
            }
        };
    }

    private OnTouchListener getButtonTouchListener() {
        return new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false keeps the button's normal press handling. Clearing the flag here
                // stops the RptUpdater chain at its next run.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                    switch (v.getId()) {
                        case R.id.plus:
                            mAutoIncrement = false;
                            break;
                        case R.id.minus:
                            mAutoDecrement = false;
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        };
    }

    public void setMax(float max){
        this.mMax = max;
    }

    public void setMin(float min){
        this.mMin = min;
    }

    /**
     * Neither clamps the value to the range nor refreshes the buttons' enabled states.
     */
    public void setCurrentValue(float current){
        this.mCurrentValue = current;
        mTextValue.setText(Html.fromHtml(formatValue(mCurrentValue)), TextView.BufferType.SPANNABLE);
    }

    public void setIncrease(float increase){
        this.mIncrease = increase;
    }

    public float getCurrentValue(){
        return this.mCurrentValue;
    }

    public void setTextFormatter(TextFormatter textFormatter) {
        this.textFormatter = textFormatter;
    }

    /**
     * The result goes through Html.fromHtml, so a custom formatter may return markup.
     */
    private String formatValue(float value) {
        return textFormatter.format(value);
    }

    private void stepValue(@IdRes int id) {
        // A value outside the range makes the whole step a no-op, text included. For example,
        // setCurrentValue(-5) with mMin 0 leaves both buttons doing nothing.
        if (mCurrentValue >= mMin && mCurrentValue <= mMax) {
            switch (id) {
                case R.id.plus:
                    // Example: current 9, increase 2, max 10. 9+2=11 exceeds 10, so the value
                    // clamps to 10, auto-increment stops and plus is disabled.
                    if (mCurrentValue + mIncrease <= mMax) {
                        mCurrentValue = mCurrentValue + mIncrease;
                    } else if(mCurrentValue + mIncrease > mMax) {
                        mAutoIncrement = false;
                        mCurrentValue = mMax;
                    }
                    break;

                case R.id.minus:
                    if (mCurrentValue - mIncrease >= mMin) {
                        mCurrentValue = mCurrentValue - mIncrease;
                    } else if (mCurrentValue - mIncrease < mMin) {
                        mAutoDecrement = false;
                        mCurrentValue = mMin;
                    }
                    break;
            }

            mTextValue.setText(Html.fromHtml(formatValue(mCurrentValue)), TextView.BufferType.SPANNABLE);
            // The exact float comparison works at the bounds because clamping assigns mMax or mMin
            // directly.
            findViewById(R.id.plus).setEnabled(mCurrentValue != mMax);
            findViewById(R.id.minus).setEnabled(mCurrentValue != mMin);
        }
    }

    public interface TextFormatter {
        String format(float n);
    }

    private class LocalFormatter implements TextFormatter {
        @Override
        public String format(float n) {
            // "%f" gives six decimals in the default locale, e.g. 12.5 becomes "12.500000", or
            // "12,500000" where a comma is the decimal separator.
            return String.format(Locale.getDefault(), "%f", n);
        }
    }

    /**
     * Each run posts a fresh instance 100 ms later, and the chain ends once both flags are false
     * when it runs. If both flags are true, incrementing takes precedence.
     */
    class RptUpdater implements Runnable {
        @Override
        public void run() {
            if( mAutoIncrement ){
                stepValue(R.id.plus);
                repeatUpdateHandler.postDelayed( new RptUpdater(), 100 );
            } else if( mAutoDecrement ){
                stepValue(R.id.minus);
                repeatUpdateHandler.postDelayed( new RptUpdater(), 100 );
            }
        }
    }
}
