/*
 * Turns HTML text into a text view's content whose links call an OnLinkClickListener instead of
 * opening their URL. setTextUrlLink parses the HTML, appends it to this builder and swaps each
 * URLSpan for a ClickableSpan. It then sets the builder as the view's text. Each call appends to
 * what earlier calls added.
 */
package org.ta.easy.utils;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

public class SpannableUrl extends SpannableStringBuilder {

    public OnLinkClickListener mListener;

    public interface OnLinkClickListener {
        void onClick(URLSpan span);
    }

    public SpannableUrl(OnLinkClickListener listener) {
        mListener = listener;
    }

    /**
     * The replacement keeps the span's range and flags and passes the original URLSpan to the
     * listener, which can read its URL there.
     */
    private void makeLinkClickable(final URLSpan span) {
        final int start = getSpanStart(span);
        final int end = getSpanEnd(span);
        final int flags = getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The listener is read at click time, so a null listener makes clicks do nothing.
                if (mListener != null)
                    mListener.onClick(span);
            }
        };

        setSpan(clickable, start, end, flags);
        removeSpan(span);
    }

    public void setTextUrlLink(AppCompatTextView view, String text) {
        CharSequence html = Html.fromHtml(text);
        append(html);
        URLSpan[] urls = getSpans(0, html.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(span);
        }
        view.setText(this);
        // Without LinkMovementMethod, taps would not reach the clickable spans.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setTextUrlLink(Activity activity, @IdRes int id, @StringRes int txt) {
        View view = activity.findViewById(id);
        // If the id doesn't resolve to an AppCompatTextView, nothing happens.
        if (view instanceof AppCompatTextView)
            setTextUrlLink((AppCompatTextView) view, activity.getString(txt));
    }

    public void setTextUrlLink(AppCompatTextView view, @StringRes int txt) {
        setTextUrlLink(view, view.getContext().getString(txt));
    }

}
