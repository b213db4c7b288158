package org.ta.easy.view.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * One-line text that scrolls by itself (marquee) when it is longer than the view, without
 * needing focus.
 */
public class AutoScrollableTextView extends AppCompatTextView {

    public AutoScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        // A selected view runs its marquee whether or not it has focus.
        setSelected(true);
    }
}
