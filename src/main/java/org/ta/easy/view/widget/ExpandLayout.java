/*
 * A vertical container that holds a RangeView inflated from the tariff dialog layout and shows or
 * hides it by sliding its height. Construction inflates the child, reads the optional styled
 * attributes for the background colour and the animation switch, registers a pre-draw listener and
 * starts GONE. setLayoutExpand re-adds the child, makes the view visible and animates its height
 * from 0 to the measured height. setLayoutCollapse animates the height back to 0, then hides the
 * view and removes its children, which is why the next expand must re-add the child first. With
 * animation disabled, both directions only toggle visibility.
 */
package org.ta.easy.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import org.ta.easy.R;
import org.ta.easy.view.widget.tabview.RangeView;

public class ExpandLayout extends LinearLayout implements ViewTreeObserver.OnPreDrawListener
{
    /**
     * The single content view; each constructor sets it to null first, and layoutInflate replaces
     * it when the inflater service exists.
     */
    private RangeView mChild;
    /**
     * When true, expand and collapse skip the height animation and only switch visibility.
     */
    private boolean mAnimationStop = false;
    /**
     * The platform's short animation time, used by the collapse animator.
     */
    private int mShortAnimationDuration;
    private int attrButtonLayoutRes = android.R.layout.simple_list_item_1;

    @Override
    public boolean onPreDraw() {
        setVisibility(View.GONE);
        this.getViewTreeObserver().removeOnPreDrawListener(this);
        return false;
    }

    public ExpandLayout(Context context) {
        super(context);
        this.mChild = null;
        layoutInflate(context, null);
    }

    public ExpandLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.mChild = null;
        layoutInflate(context, attrs);
    }


    public ExpandLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mChild = null;
        layoutInflate(context, attrs);
    }


    @SuppressLint("InflateParams")
    private void layoutInflate(Context context, AttributeSet attrs)
    {
        // Fallback background, used when no attributes are given or the colour attribute is
        // absent.
        int backgroundColor =context.getResources().getColor(R.color.defBackgroundColor);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            mChild = (RangeView) inflater.inflate(R.layout.dialog_tariffs, null, false);

            boolean animDisabled = false;
            if (attrs != null) {
                // Attributes come only from the layout XML, with no default style; the TypedArray
                // is recycled in finally even if a read throws.
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExpandLayoutBlaBla, 0, 0);
                try {
                    backgroundColor = typedArray.getColor(R.styleable.ExpandLayoutBlaBla_elBackgroundColor, backgroundColor);
                    animDisabled = typedArray.getBoolean(R.styleable.ExpandLayoutBlaBla_elDisableAnimation, false);
                    attrButtonLayoutRes = typedArray.getResourceId(R.styleable.ExpandLayoutBlaBla_elButtonLayout, attrButtonLayoutRes);
                } finally {
                    typedArray.recycle();
                }
            }

            //  set Animation Duration
            mShortAnimationDuration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);

            if (animDisabled) {
                setAnimationDisable();
            }

            setOrientation(LinearLayout.VERTICAL);

            setLayoutBackgroundColor(backgroundColor);

            setFocusable(false);

            // stay hidden until expanded; the pre-draw listener hides the layout before its first frame
            getViewTreeObserver().addOnPreDrawListener(this);
            setVisibility(View.GONE);

            // The child is added while the view is GONE; an animated collapse later removes it, so
            // expanding relies on notifyMenuChanged to put it back.
            addView(mChild);

        }
    }

    public RangeView getChild() {
        return mChild;
    }


    public void setLayoutBackgroundColor(int color){
        this.setBackgroundColor(color);
    }

    public void setAnimationDisable(){
        mAnimationStop = true;
    }

    private void notifyMenuChanged(){
        // Clearing first keeps exactly one copy of mChild whether or not a collapse removed it,
        // since adding a view that already has a parent throws.
        super.removeAllViews();
        super.addView(mChild);
    }

    public void setLayoutExpand(){
        // Ignored while already VISIBLE, so repeated calls don't restart the slide.
        if (getVisibility() != View.VISIBLE) {
            notifyMenuChanged();
            AnimateLayoutExpand();
        }
    }

    public void setLayoutCollapse(){
        if (getVisibility() == View.VISIBLE) {
            AnimateLayoutCollapse();
        }
    }

    public void setLayoutCollapseImmediate(){
        // Hides without animating and, unlike the animated collapse, keeps the child attached.
        if (getVisibility() == View.VISIBLE) {
            this.setVisibility(View.GONE);
        }
    }

    private void AnimateLayoutExpand() {
        // Visibility is set before measuring; without animation this one step is the whole expand.
        setVisibility(View.VISIBLE);
        if (!mAnimationStop) {
            // UNSPECIFIED specs let the layout report its full natural height, say 480 px, which
            // becomes the animator's range 0 to 480.
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measure(widthSpec, heightSpec);

            // No duration is set here, so the expand uses ValueAnimator's default length, and
            // afterwards the layout params keep that fixed pixel height.
            ValueAnimator animator = slideAnimator(0, this.getMeasuredHeight());
            animator.start();
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    private void AnimateLayoutCollapse() {
        if (mAnimationStop) {
            setVisibility(View.GONE);
            return;
        }

        // Starts from the current on-screen height, so a view already at 480 px shrinks 480 to 0
        // over the short animation time.
        ValueAnimator animator = slideAnimator(this.getHeight(), 0);
        animator.setDuration(mShortAnimationDuration);
        final ViewGroup tempView = this;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hiding and removing the children only once the slide ends keeps the content
                // visible while it shrinks.
                tempView.setVisibility(View.GONE);
                tempView.removeAllViews();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }

    private ValueAnimator slideAnimator(int start, int end) {
        // Each frame writes the interpolated integer into layoutParams.height and reapplies the
        // params, which requests a new layout; the view must already have layout params, meaning
        // it sits in a parent.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        final ViewGroup tempView = this;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = tempView.getLayoutParams();
                layoutParams.height = value;
                tempView.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }


}
