// Stand-in for SimpleRatingBar (a star rating view): a row of 5 star views; a click on a star sets
// the rating to that star's number (1 to 5). It starts at 0, no star chosen.
package com.aurelhubert.simpleratingbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SimpleRatingBar extends LinearLayout {

    private static final int STARS = 5;

    private int mRating = 0;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < STARS; i++) {
            final int rating = i + 1;
            TextView star = new TextView(context);
            star.setTextSize(36);
            star.setPadding(8, 0, 8, 0);
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRating = rating;
                    showRating();
                }
            });
            addView(star);
        }
        showRating();
    }

    public int getRating() {
        return mRating;
    }

    private void showRating() {
        for (int i = 0; i < STARS; i++) {
            TextView star = (TextView) getChildAt(i);
            boolean filled = i < mRating;
            star.setText(filled ? "\u2605" : "\u2606");
            star.setTextColor(filled ? Color.rgb(0xF5, 0xA6, 0x23) : Color.GRAY);
        }
    }
}
