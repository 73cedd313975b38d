/*
 * A DrawerLayout whose drawers can span the whole width, because onMeasure measures them with a
 * zero minimum margin instead of the base class's own measuring. When the flags set by
 * setHasLeftDrawer or setHasRightDrawer are on, touches within 15 pixels of that edge are
 * intercepted, so children never receive them. The static helpers classify children by their
 * layout gravity, and onMeasure relies on them to decide how each child is sized.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout whose drawers may take the full width and that intercepts touches near the edges with a drawer
 */
public class FullDrawerLayout extends DrawerLayout
{
    private static final int MIN_DRAWER_MARGIN = 0;

    /**
     * Both default to false, so no edge touches are intercepted until a caller sets them. Nothing
     * here checks that a matching drawer child exists.
     */
    private boolean bHasLeftDrawer  = false;
    private boolean bHasRightDrawer = false;

    /*
     * Distance to the edge within which touches are intercepted
     * */
    private static final float TOUCH_SCROLL_INTERCEPT_MARGIN = 15f;

    public FullDrawerLayout(Context context) {
        super(context);
    }

    public FullDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullDrawerLayout (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (hasLeftDrawer() || hasRightDrawer())
        {
            // The margin is in raw pixels, as getX returns. With a width of 1080, a left flag
            // catches x from 0 to 15 and a right flag catches x from 1065 up.
            if (hasLeftDrawer() && ev.getX() <= TOUCH_SCROLL_INTERCEPT_MARGIN) {
                return true;
            }

            if (hasRightDrawer() && (ev.getX() >= (getWidth() - TOUCH_SCROLL_INTERCEPT_MARGIN))) {
                return true;
            }
        }

        // Touches away from a flagged edge fall back to the normal drawer handling.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A parent measuring with WRAP_CONTENT or UNSPECIFIED on either axis makes this throw.
        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalArgumentException("DrawerLayout must be measured with MeasureSpec.EXACTLY.");
        }

        // The layout always takes the full size it was offered.
        setMeasuredDimension(widthSize, heightSize);

        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            // Gone children are neither measured nor checked for a valid gravity.
            if (child.getVisibility() == GONE) {
                continue;
            }

            final LayoutParams lp = (LayoutParams) child.getLayoutParams();

            // Content is the child with no gravity. With a 1080 width and 16 pixel left and right
            // margins, it is measured at exactly 1048.
            if (isContentView(child)) {
                // Content views get measured at exactly the layout's size.
                final int contentWidthSpec = MeasureSpec.makeMeasureSpec(
                        widthSize - lp.leftMargin - lp.rightMargin, MeasureSpec.EXACTLY);
                final int contentHeightSpec = MeasureSpec.makeMeasureSpec(
                        heightSize - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY);
                child.measure(contentWidthSpec, contentHeightSpec);
            }
            else if (isDrawerView(child))
            {
                final int childGravity = getDrawerViewGravity(child) & Gravity.HORIZONTAL_GRAVITY_MASK;
                if ((0 & childGravity) != 0) {
                    throw new IllegalStateException("Child drawer has absolute gravity "
                            + gravityToString(childGravity)
                            + " but this already has a drawer view along that edge");
                }

                // Drawers are measured with the minimum drawer margin and their own margins.
                final int drawerWidthSpec = getChildMeasureSpec(widthMeasureSpec,
                        MIN_DRAWER_MARGIN + lp.leftMargin + lp.rightMargin,
                        lp.width);
                final int drawerHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                        lp.topMargin + lp.bottomMargin,
                        lp.height);
                // With MIN_DRAWER_MARGIN at 0, a drawer whose width is MATCH_PARENT gets the full
                // layout width minus only its own margins, e.g. all 1080 pixels when it has none.
                child.measure(drawerWidthSpec, drawerHeightSpec);
            }
            else {
                // Any visible child that is neither content nor a drawer stops measuring with this
                // exception.
                throw new IllegalStateException("Child " + child + " at index " + i
                        + " does not have a valid layout_gravity - must be Gravity.LEFT, "
                        + "Gravity.RIGHT or Gravity.NO_GRAVITY");
            }
        }
    }

    public static boolean isContentView(View child) {
        final LayoutParams lp = ((LayoutParams) child.getLayoutParams());
        final int gravity = lp.gravity;
        return gravity == Gravity.NO_GRAVITY;
    }

    /**
     * Check if the given child view is a drawer view.
     *
     * @param child Child view to check
     * @return whether or not this child is a drawer view
     */
    public static boolean isDrawerView(View child) {
        // True when the resolved gravity has any horizontal bit, so a LEFT or RIGHT drawer
        // qualifies and NO_GRAVITY does not.
        return (getDrawerViewGravity(child) & Gravity.FILL_HORIZONTAL) != 0;
    }

    /**
     * @return the absolute gravity of the child drawerView, as computed
     * by the current layout direction.
     */
    public static int getDrawerViewGravity(View drawerView) {
        final LayoutParams lp = ((LayoutParams) drawerView.getLayoutParams());
        final int gravity = lp.gravity;
        // Resolves relative START or END gravity into LEFT or RIGHT using the view's layout
        // direction.
        final int absGravity = GravityCompat.getAbsoluteGravity(gravity,
                GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(drawerView)));
        return absGravity;
    }

    /**
     * LEFT is tested before RIGHT. Any other value is shown as hexadecimal without a prefix.
     */
    public static String gravityToString(int gravity) {
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return "LEFT";
        }

        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return "RIGHT";
        }

        return Integer.toHexString(gravity);
    }

    public void setHasLeftDrawer(boolean bHasLeftDrawer) {
        this.bHasLeftDrawer = bHasLeftDrawer;
    }

    public void setHasRightDrawer(boolean bHasRightDrawer) {
        this.bHasRightDrawer = bHasRightDrawer;
    }

    public boolean hasLeftDrawer() {
        return this.bHasLeftDrawer;
    }

    public boolean hasRightDrawer() {
        return this.bHasRightDrawer;
    }
}
