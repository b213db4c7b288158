// Stand-in for EasyFlipView (a two-sided card): a FrameLayout whose first child is the front and
// second the back; flipTheView shows the other side. No flip animation.
package com.wajahatkarim3.easyflipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class EasyFlipView extends FrameLayout {

    private boolean mBackShown = false;

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    public void flipTheView(boolean withAnimation) {
        mBackShown = !mBackShown;
        showSide();
    }

    private void showSide() {
        if (getChildCount() < 2) {
            return;
        }
        getChildAt(0).setVisibility(mBackShown ? View.GONE : View.VISIBLE);
        getChildAt(1).setVisibility(mBackShown ? View.VISIBLE : View.GONE);
    }
}
