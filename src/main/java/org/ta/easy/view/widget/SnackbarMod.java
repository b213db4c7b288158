/*
 * A builder around the support Snackbar. Its setters store text, colours, fonts, icons, duration
 * and gravity in fields and return this for chaining. build creates the Snackbar from those fields
 * and styles its inner views. build must run before show, show(delay) and dismiss do anything,
 * since they are no-ops while no Snackbar exists, and calling build again replaces the stored
 * Snackbar. It wraps the activity or view context so string resources resolve through it.
 */
package org.ta.easy.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.Dimension;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.ta.easy.R;

public class SnackbarMod extends ContextWrapper {

    private String mTitleText;
    private String mActionText;
    private View.OnClickListener mOnActionClickListener;
    private IconPosition mIconPositionTitle = IconPosition.LEFT;
    private IconPosition mIconPositionAction = IconPosition.RIGHT;
    private boolean mDismissOnClick = false;

    private int mTitleTextColor = Color.WHITE;
    private int mActionTextColor = Color.YELLOW;

    private Typeface mTfTitle = Typeface.DEFAULT;
    private Typeface mTfAction = Typeface.DEFAULT;

    private Drawable mTitleIconDrawable = null;
    private Drawable mActionIconDrawable = null;

    private int mIconTitlePadding = 0;
    private int mIconActionPadding = 0;


    private Snackbar snackbar;

    private View mView;
    private int mBackgroundColor;
    private int mDuration;
    private int mGravity;

    public SnackbarMod(Activity activity) {
        super(activity);
        // Anchors on the first child of the activity's content frame; the defaults are the theme's
        // colorAccent background, a short duration and bottom gravity.
        this.mView = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        mBackgroundColor = getAttribute(activity, R.attr.colorAccent);
        mDuration=Duration.SHORT.getId();
        mGravity=Gravity.BOTTOM.getId();
    }

    public SnackbarMod(View view) {
        super(view.getContext());
        this.mView = view;
        // The same defaults as the activity constructor, resolved from the view's context.
        this.mBackgroundColor = getAttribute(view.getContext(), R.attr.colorAccent);
        mDuration=Duration.SHORT.getId();
        mGravity=Gravity.BOTTOM.getId();
    }

    public SnackbarMod setMessage(@Nullable String message, int color) {
        mTitleText = message;
        mTitleTextColor = color;
        return this;
    }

    public SnackbarMod setMessage(@Nullable String message) {
        return setMessage(message, Color.WHITE);
    }

    public SnackbarMod setMessage(@StringRes int messageId) {
        return setMessage(this.getString(messageId), Color.WHITE);
    }


    public SnackbarMod setDismissible() {
        mDismissOnClick = true;
        return this;
    }


    public SnackbarMod setAction(@Nullable String action, int actionColor, View.OnClickListener actionListener) {
        mOnActionClickListener = actionListener;
        mActionText = action;
        mActionTextColor = actionColor;
        return this;
    }

    /**
     * Storing only an action text adds no button: build adds the action only when a click listener
     * is set, so the overloads that pass a null listener leave the action hidden.
     */
    public SnackbarMod setAction(@Nullable String action) {
        return setAction(action, Color.WHITE, null);
    }

    public SnackbarMod setAction(@StringRes int actionId) {
        return setAction(this.mView.getContext().getString(actionId), Color.WHITE, null);
    }

    public SnackbarMod setAction(@Nullable String action, View.OnClickListener actionListener) {
        return setAction(action, Color.WHITE, actionListener);
    }

    public SnackbarMod setAction(@StringRes int actionId, View.OnClickListener actionListener) {
        return setAction(this.mView.getContext().getString(actionId), Color.WHITE, actionListener);
    }

    public SnackbarMod setAction(View.OnClickListener actionListener) {
        // The action text is the platform's cancel label.
        return setAction(this.mView.getContext().getString(android.R.string.cancel), Color.WHITE, actionListener);
    }


    /*
    optional settings
     */

    public SnackbarMod setBackground(@ColorInt int color) {
        mBackgroundColor = color;
        return this;
    }


    public SnackbarMod setDuration(Duration duration) {
        mDuration=duration.getId();
        return this;
    }


    /**
     * Takes a raw Snackbar length, which goes straight to Snackbar.make without being checked
     * against the Duration ids.
     */
    public SnackbarMod setDuration(int duration) {
        mDuration=duration;
        return this;
    }


    public SnackbarMod setGravity(Gravity gravity) {
        mGravity=gravity.getId();
        return this;
    }


    public SnackbarMod setTitleFont(Typeface font) {
        mTfTitle=font;
        return this;
    }


    public SnackbarMod setActionFont(Typeface font) {
        mTfAction=font;
        return this;
    }


    /**
     * The padding is passed to setCompoundDrawablePadding as pixels.
     */
    public SnackbarMod setTitleIcon(Drawable icon, IconPosition position, @Dimension int padding) {
        mTitleIconDrawable  = icon;
        mIconPositionTitle = position;
        mIconTitlePadding = padding;
        return this;
    }


    public SnackbarMod setActionIcon(Drawable icon, IconPosition position, @Dimension int padding) {
        mActionIconDrawable = icon;
        mIconPositionAction = position;
        mIconActionPadding = padding;
        return this;
    }

    /*
        build snackbar
     */
    public SnackbarMod build() {

        if (mView == null) {
            // Only the activity constructor can leave mView null, when the content frame has no
            // child.
            throw new SnackbarModException("view mast be set");
        }

        // Snackbar.make finds a suitable parent starting from mView and applies the stored
        // duration; the title may be null.
        snackbar = Snackbar.make(mView, this.mTitleText, mDuration);


        if (mOnActionClickListener != null) {
            snackbar.setAction(this.mActionText, mOnActionClickListener);
        }

        // TOP gravity is written into the snackbar view's own layout params, treated as
        // CoordinatorLayout params when it is hosted in a CoordinatorLayout and as FrameLayout
        // params otherwise.
        if(mGravity == Gravity.TOP.getId()){
            ViewGroup.LayoutParams layoutParamsOld = snackbar.getView().getLayoutParams();
            if (layoutParamsOld instanceof CoordinatorLayout.LayoutParams) {
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) layoutParamsOld;
                layoutParams.gravity = android.view.Gravity.TOP;
            } else {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layoutParamsOld;
                layoutParams.gravity = android.view.Gravity.TOP;
            }
            snackbar.getView().setLayoutParams(layoutParamsOld);
        }


        View snackbarView = snackbar.getView();

        if (mDismissOnClick) {
            // Tapping anywhere on the snackbar body dismisses the stored snackbar.
            snackbarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
        }

        // These are the design library's own text and action views; the action view is styled even
        // when no action was added, so its settings only show up once an action exists.
        TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        TextView action = (TextView) snackbarView.findViewById(R.id.snackbar_action);

        tv.setTextColor(mTitleTextColor);
        action.setTextColor(mActionTextColor);

        snackbarView.setBackgroundColor(mBackgroundColor);

        tv.setTypeface(mTfTitle);
        action.setTypeface(mTfAction);

        // Title icons centre vertically beside the text, while the action text is fully centred; a
        // null drawable clears that slot.
        setIcon(tv,mTitleIconDrawable,mIconPositionTitle, android.view.Gravity.CENTER_VERTICAL,mIconTitlePadding);
        setIcon(action,mActionIconDrawable,mIconPositionAction, android.view.Gravity.CENTER,mIconActionPadding);


        return this;
    }

    private void setIcon(TextView text, Drawable drawable, IconPosition position, int gravity, @Dimension int padding){
        // Each position fills one compound slot and nulls the other three, so a text view keeps
        // only one icon.
        text.setGravity(gravity);
        text.setCompoundDrawablePadding(padding);
        switch (position) {
            case LEFT:
                text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                break;
            case RIGHT:
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                break;
            case TOP:
                text.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                break;
            case BOTTOM:
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, drawable);
                break;
        }
    }


    public void show() {
        if (snackbar != null) {
            snackbar.show();
        }
    }

    public void show(long delay) {
        // The snackbar is checked when the delayed task runs, so a build that completes before the
        // delay ends is still shown.
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (snackbar != null) {
                    snackbar.show();
                }
            }
        }, delay);
    }


    public boolean isShowing() {
        // False before build and whenever the built snackbar isn't currently shown.
        return snackbar != null && snackbar.isShown();
    }


    public void dismiss() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    private static int getAttribute(Context context, @AttrRes int attribute) {
        // Resolves the theme attribute, following references, and returns its raw data word; for a
        // colour attribute such as colorAccent that word is the ARGB int.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attribute, typedValue, true);
        return typedValue.data;
    }

    public enum Gravity {
        /**
         * The ids are android.view.Gravity constants; build only compares against TOP, and BOTTOM
         * leaves the snackbar where Snackbar.make places it.
         */
        TOP(android.view.Gravity.TOP),
        BOTTOM(android.view.Gravity.BOTTOM);


        private int id;

        Gravity(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }

    public enum Duration {
        /**
         * The ids are the Snackbar LENGTH_ constants, passed unchanged to Snackbar.make.
         */
        SHORT(Snackbar.LENGTH_SHORT),
        LONG(Snackbar.LENGTH_LONG),
        INDEFINITE(Snackbar.LENGTH_INDEFINITE);


        private int id;

        Duration(int id) {
            this.id = id;
        }

        public int getId() {
            return this.id;
        }
    }


    /**
     * Package-private, so callers outside this package can't name a position for the icon setters.
     */
    enum IconPosition {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /**
     * Unchecked, and an inner non-static class, so each instance holds a reference to the
     * SnackbarMod that created it.
     */
    public class SnackbarModException extends RuntimeException {
        SnackbarModException(String detailMessage) {
            super(detailMessage);
        }
    }

}
