package org.ta.easy.view;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * Action button of the code screen ("call me"). While it is disabled, during the wait before it
 * may be pressed again, it is shown faded.
 */
public class ProgressActionButton extends FloatingActionButton {

    public ProgressActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
