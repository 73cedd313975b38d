/*
 * An edit text that shows a clear icon in the right compound drawable slot while it has focus and
 * holds text; tapping the icon empties the field. It registers itself as its own touch and focus
 * listener through the superclass. Listeners that callers set are stored and called after its own
 * handling. A TextWatcherAdapter feeds text changes back so the icon follows the content.
 */
package com.pelvera.android.framework.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.pelvera.android.framework.adapters.TextWatcherAdapter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

public class ClearableEditText
        extends TextInputEditText
        implements View.OnTouchListener,
        View.OnFocusChangeListener,
        TextWatcherAdapter.TextWatcherListener {
    /**
     * Computed once when the class loads, using the application context, and added to the icon's
     * bounds.
     */
    private static final float EIGHT_DIP = Utils.toPixels( xoneApp.get(), 8 );
    private Drawable clearDrawable;
    private View.OnTouchListener onTouchListener;
    private View.OnFocusChangeListener onFocusChangeListener;

    public ClearableEditText( @NonNull Context context ) {
        super(context);
        init();
    }

    public ClearableEditText( @NonNull Context context, @NonNull AttributeSet attrs ) {
        super(context, attrs);
        init();
    }

    public ClearableEditText( @NonNull Context context, @NonNull AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The listener is only stored, not registered, so the internal listener set in init stays in
     * place and passes events on.
     */
    @Override
    public void setOnTouchListener( @Nullable View.OnTouchListener l ) {
        this.onTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener( @Nullable View.OnFocusChangeListener l ) {
        this.onFocusChangeListener = l;
    }

    @Override
    public boolean onTouch( View view, MotionEvent event ) {
        // The right slot is non-null only while the icon is shown, so taps fall through to the
        // caller's listener when it is hidden.
        if ( getCompoundDrawables()[2] != null ) {
            if ( clearDrawable == null ) return false;

            // The hit area is the icon's intrinsic width inside the right padding. With width 500,
            // right padding 20 and icon width 48, any x above 432 counts.
            boolean touchLocation = event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth();

            if ( touchLocation ) {
                // Every event in the icon area is consumed, but the text is cleared only on
                // ACTION_UP; the caller's listener never sees those events.
                if ( event.getAction() == MotionEvent.ACTION_UP )
                    setText( "" );

                return true;
            }
        }

        if ( onTouchListener != null )
            return onTouchListener.onTouch( view, event );
        else
            return false;
    }

    @Override
    public void onFocusChange( View view, boolean hasFocus ) {
        // On losing focus the icon is always hidden, even if the field still has text.
        if ( hasFocus )
            setClearIconVisible( !TextUtils.isEmpty( getText() ) );
        else
            setClearIconVisible( false );

        if ( onFocusChangeListener != null )
            onFocusChangeListener.onFocusChange( view, hasFocus );
    }

    @Override
    public void onTextChanged( TextView view, String text ) {
        // Changes made while the field is unfocused, such as setting text from code, do not show
        // the icon.
        if ( isFocused() )
            setClearIconVisible( !TextUtils.isEmpty( text ) );
    }

    @SuppressLint ( "ClickableViewAccessibility" )
    private void init() {
        // A right drawable set in XML becomes the clear icon; otherwise the system
        // presence_offline drawable is used.
        clearDrawable = getCompoundDrawables()[ 2 ];

        if ( clearDrawable == null )
            clearDrawable = getResources().getDrawable( android.R.drawable.presence_offline );

        Rect rect = new Rect();
        // The bounds are the intrinsic size plus 8dp in each direction, so the icon is drawn
        // larger than the touch test in onTouch assumes.
        rect.set( 0, 0,
                ( int ) ( clearDrawable.getIntrinsicWidth() + EIGHT_DIP ),
                ( int ) ( clearDrawable.getIntrinsicHeight() + EIGHT_DIP ) );

        clearDrawable.setBounds( rect );

        setClearIconVisible( false );
        // super is used because the overrides here would only store the listener instead of
        // installing it.
        super.setOnTouchListener( this );
        super.setOnFocusChangeListener( this );
        addTextChangedListener( new TextWatcherAdapter( this, this ) );
    }

    protected void setClearIconVisible( boolean visibility ) {
        Drawable x = visibility ? clearDrawable : null;

        // Only the right slot is changed; the left, top and bottom drawables are passed back as
        // they were.
        setCompoundDrawables(
                getCompoundDrawables()[ 0 ],
                getCompoundDrawables()[ 1 ],
                x,
                getCompoundDrawables()[ 3 ] );
    }
}
