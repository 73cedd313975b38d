package com.pelvera.android.framework.runnables;

import android.view.animation.Animation;

import com.pelvera.android.framework.views.EditTabHeaderItem;

/**
 * Starts the given animation on a tab header item when run; both are held by strong references
 * until then.
 */
public class StartTabAnimationRunnable implements Runnable {
    private final EditTabHeaderItem tb;
    private final Animation animation;

    public StartTabAnimationRunnable(EditTabHeaderItem tb, Animation animation){
        this.tb = tb;
        this.animation = animation;
    }

    @Override
    public void run() {
        tb.startAnimation(animation);
    }
}
