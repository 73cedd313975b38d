/*
 * Pages horizontally through tabs that are each the width of the display, snapping to the nearest
 * page when a touch ends. Tabs are wrapped in frames and added to one horizontal LinearLayout. On
 * release the current page is computed from the scroll offset. A move to a lower or higher page is
 * reported to the given handler as arg1 302 or 303. moveTo jumps to a page with no animation and
 * sends no message.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;

public class AppWizardHorizontalScrollView
        extends HorizontalScrollView
        implements View.OnTouchListener {
    private final LinearLayout vInternalWrapper;
    private final Handler handler;
    /**
     * Index of the page the view last snapped to or was moved to; onTouch compares against it to
     * decide the direction.
     */
    private int nActiveFeature = 0;

    public AppWizardHorizontalScrollView( Context context, Handler mHandler ) {
        super( context );

        handler = mHandler;

        vInternalWrapper = new LinearLayout( this.getContext() );

        init();
    }

    private void init() {
        setLayoutParams( new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setFadingEdgeLength( 0 );

        setHorizontalScrollBarEnabled( false );
        setVerticalScrollBarEnabled( false );

        vInternalWrapper.setLayoutParams( new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        vInternalWrapper.setOrientation( LinearLayout.HORIZONTAL );
        // 10dp of top padding sits above every page.
        vInternalWrapper.setPadding(
                0,
                ( int ) Utils.toPixels( this.getContext(), 10 ),
                0,
                0 );

        addView( vInternalWrapper );
        setOnTouchListener( this );
    }

    @Override
    public boolean onTouch( View v, MotionEvent event ) {
        if ( event == null ) return false;

        // Snapping happens only when the finger lifts or the gesture is cancelled; during the drag
        // the normal scrolling is left alone.
        if ( event.getAction () == MotionEvent.ACTION_UP || 
             event.getAction () == MotionEvent.ACTION_CANCEL )  {

            int scrollX = getScrollX();
            int featureWidth = getMeasuredWidth();

            // This rounds to the nearest page. With width 1000, scrollX 1600 gives (1600+500)/1000
            // = 2, and scrollX 1400 gives 1.
            int nCurrentFeature = ( scrollX + ( featureWidth / 2 ) ) / featureWidth;

            // 302: moved to the previous page, 303: moved to the next page
            if ( nCurrentFeature < nActiveFeature )
                sendMessageToMove( 302 );
            else if ( nCurrentFeature > nActiveFeature )
                sendMessageToMove( 303 );

            nActiveFeature = nCurrentFeature;

            smoothScrollTo( nActiveFeature * featureWidth, 0 );

            // Returning true consumes the release, so the fling the scroll view would start there
            // does not fight the smooth snap.
            return true;
        }

        // Returning false lets the scroll view's own touch handling drag the content.
        return false;
    }

    /**
     * The handler given to the constructor must be non-null, since every page change posts to it.
     */
    private void sendMessageToMove( int type ) {
        Message message = handler.obtainMessage();
        message.arg1 = type;

        handler.sendMessage( message );
    }

    public void addTabItem( View tab ) {
        FrameLayout tabContainer = new FrameLayout( this.getContext() );

        int tabPadding = ( int ) Utils.toPixels( this.getContext(), 4 );

        // Pages take the display width, while onTouch snaps by the measured width, so the two line
        // up only when this view is as wide as the display.
        tab.setMinimumWidth( this.getContext().getResources().getDisplayMetrics().widthPixels );

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT );
        // The 4dp gap goes only on the top and right of each tab inside its frame.
        layoutParams.setMargins( 0, tabPadding, tabPadding, 0 );

        tabContainer.addView( tab, layoutParams );

        vInternalWrapper.addView( tabContainer,
                new FrameLayout.LayoutParams(
                        this.getContext().getResources().getDisplayMetrics().widthPixels,
                        FrameLayout.LayoutParams.MATCH_PARENT ) );
    }

    /**
     * nWidth is the page width the caller supplies; the jump uses scrollTo with no smooth scroll
     * and no handler message.
     */
    public void moveTo( int nCurrentPage, int nWidth ) {
        nActiveFeature = nCurrentPage;

        scrollTo( nActiveFeature * nWidth, 0 );
    }
}
