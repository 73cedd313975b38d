/*
 * A LinearLayout that plays an in animation when it is attached or shown, and an out animation
 * before it is hidden. init must run first: it stores the animation names and durations and builds
 * both Animation objects through TransitionManager. Until then, or when a name is empty, the
 * matching direction changes visibility at once. Hides go through the overridden setVisibility. It
 * starts the out animation, and when that ends it calls itself again with the offset visibility,
 * so the real hide lands only then. bFirstTime makes a hide that comes before any in animation
 * instant.
 */
package com.pelvera.android.layouts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.pelvera.android.transitions.TransitionManager;

public class AnimatedLinearLayout extends LinearLayout {
    private static final int nDefaultDuration = 250;
    /**
     * Set by init and cleared by startAnimationIn; while true, startAnimationOut hides the view
     * without animating.
     */
    private boolean bFirstTime;
    private int nInDuration, nOutDuration;
    private Animation animationIn, animationOut;
    private String sInAnimation, sOutAnimation;

    public AnimatedLinearLayout(Context context) {
        super(context);
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(@NonNull final String sInAnimation, final int nInDuration, @NonNull final String sOutAnimation, final int nOutDuration) {
        this.sInAnimation = sInAnimation;
        this.sOutAnimation = sOutAnimation;
        // Only zero falls back to the 250 ms default; a negative duration is stored as given.
        this.nInDuration = (nInDuration == 0 ? nDefaultDuration : nInDuration);
        this.nOutDuration = (nOutDuration == 0 ? nDefaultDuration : nOutDuration);
        this.bFirstTime = true;

        // Animations are built only here, so later changes to the name fields have no effect until
        // init runs again.
        setAnimations();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs on every attach, so re-adding the view replays the in animation; it also clears
        // bFirstTime.
        startAnimationIn();
    }

    private void setAnimations() {
        if (!TextUtils.isEmpty(sInAnimation)) {
            // For an empty or null name the field keeps its previous value, null if never set,
            // which sends setVisibility down its no-animation paths.
            animationIn = TransitionManager.createAnimation(getContext(), sInAnimation, nInDuration);
            animationIn.setDuration(nInDuration);
        }

        if (!TextUtils.isEmpty(sOutAnimation)) {
            animationOut = TransitionManager.createAnimation(getContext(), sOutAnimation, nOutDuration);
            animationOut.setDuration(nOutDuration);
        }
    }

    public void startAnimationIn() {
        if (animationIn != null) {
            startAnimation(animationIn);
        }
        // Cleared even when no in animation exists, so any later hide goes through the animated
        // path.
        bFirstTime = false;
    }

    public void startAnimationOut() {
        if (bFirstTime) {
            bFirstTime = false;
            // The view becomes GONE even when INVISIBLE was requested, and no animation starts.
            super.setVisibility(View.GONE);
            return;
        }

        if (animationOut != null) {
            startAnimation(animationOut);
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        // Repeated calls with the current visibility are ignored, so an animation is never
        // restarted by them. A show while the out animation still plays drops the hide that
        // animation ends with, and plays the in animation instead.
        if (getVisibility() == visibility) {
            // During the out animation the view is still VISIBLE at the framework level, so a show
            // arrives here. getAnimation identifies the running out animation. Removing the
            // listener first keeps clearAnimation's end callback from applying the pending hide.
            if (visibility == View.VISIBLE && animationOut != null && getAnimation() == animationOut) {
                animationOut.setAnimationListener(null);
                clearAnimation();
                startAnimationIn();
            }
            return;
        }

        if (animationIn == null && visibility == View.VISIBLE) {
            super.setVisibility(visibility);
            return;
        }

        if (animationOut == null && (visibility == View.INVISIBLE || visibility == View.GONE)) {
            super.setVisibility(visibility);
            return;
        }

        if (visibility == View.VISIBLE) {
            super.setVisibility(visibility);
            startAnimationIn();
            return;
        } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
            startAnimationOut();
            // The listener is attached after startAnimationOut and replaces any earlier one on the
            // shared animationOut, so only the latest hide request is applied at its end.
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Offset by 666 to mark the call as the end of the out animation
                    setVisibility(visibility + 666);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return;
        }

        // Worked example: a hide with GONE (8) ends with setVisibility(674). That differs from the
        // current visibility and from all three real values, so it reaches this point, and 674 -
        // 666 gives 8, which is applied. INVISIBLE (4) goes through 670 the same way.
        int prevVisibility = visibility - 666;
        if (prevVisibility == View.GONE || prevVisibility == View.INVISIBLE) {
            super.setVisibility(prevVisibility);
        }
    }
}
