package com.pelvera.android.framework.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * With auto sizing on, this picks the largest whole-pixel text size between the minimum and
 * maximum that fits inside the padded bounds. With it off, the view behaves as a plain text view,
 * except that setTextSize(float) does nothing.
 */
@SuppressWarnings({"WeakerAccess", "unused", "ConstantConditions"})
public class AutoResizeTextView extends AppCompatTextView {
    private final RectF _availableSpaceRect = new RectF();
    private final SparseIntArray _textCachedSizes = new SparseIntArray();
    private final SizeTester _sizeTester;
    private float _spacingMult = 1.0f;
    private float _spacingAdd = 0.0f;
    private float _minTextSize;
    private float _maxTextSize;
    private boolean _enableSizeCache = true;
    private boolean _initiallized = false;
    private TextPaint paint;
    private boolean _autoSize = false;
    private int _maxLines;
    private int _widthLimit;

    private static final int NO_LINE_LIMIT = -1;

    private interface SizeTester {
        /**
         * @param suggestedSize Size of text to be tested
         * @param availableSpace available space in which text must fit
         * @return an integer < 0 if after applying {@code suggestedSize} to
         * text, it takes less space than {@code availableSpace}, > 0
         * otherwise
         */
        int onTestSize( int suggestedSize, RectF availableSpace );
    }

    public AutoResizeTextView( Context context ) {
        this( context, null, 0 );
    }

    public AutoResizeTextView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public AutoResizeTextView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );

        // The lower bound is 6sp converted to pixels. The upper bound starts at the size the view
        // was constructed with.
        _minTextSize = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, 6, getResources().getDisplayMetrics() );
        _maxTextSize = getTextSize();

        // _maxLines has no initializer. Adding one would reset any value the overridden setters
        // store while the super constructor runs.
        if ( _maxLines == 0 )
            _maxLines = NO_LINE_LIMIT; // default to unlimited, if nothing was specified in XML

        _autoSize = false;

        // Measures the current text at a candidate size using the separate paint, so the view's
        // own paint is untouched.
        _sizeTester = new SizeTester() {
            final RectF textRect = new RectF();

            @TargetApi ( 16 )
            @SuppressWarnings ( "deprecation" )
            @Override
            public int onTestSize( int suggestedSize, RectF availableSpace ) {
                // paint is created only by setTypeface while auto sizing is on. setTypeface must
                // therefore run after setAutoSize(true), before any size test.
                paint.setTextSize( suggestedSize );

                String text = getText().toString();
                // Reads the overridden getMaxLines, that is, _maxLines.
                boolean singlelineMode = getMaxLines() == 1;

                if ( singlelineMode ) {
                    textRect.bottom = paint.getFontSpacing();
                    textRect.right = paint.measureText( text );
                } else {
                    // Wraps at _widthLimit, which adjustTextSize sets before each search.
                    StaticLayout layout = new StaticLayout( text, paint, _widthLimit, Layout.Alignment.ALIGN_NORMAL, _spacingMult, _spacingAdd, true );

                    // Return early if we have more lines
                    if ( getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > getMaxLines() ) {
                        return 1;
                    }

                    textRect.bottom = layout.getHeight();

                    int maxWidth = -1;
                    // The widest line gives the text's width.
                    for ( int i = 0; i < layout.getLineCount(); i++ ) {
                        if ( maxWidth < layout.getLineWidth( i ) ) {
                            maxWidth = ( int ) layout.getLineWidth( i );
                        }
                    }

                    textRect.right = maxWidth;
                }

                textRect.offsetTo( 0, 0 );

                if ( availableSpace.contains( textRect ) ) {
                    // May be too small, don't worry we will find the best match
                    return -1;
                }

                // else, too big
                return 1;
            }
        };

        _initiallized = true;
    }

    public void setAutoSize( boolean enablde ) {
        this._autoSize = enablde;
    }

    @Override
    public void setTypeface( Typeface tf ) {
        if ( _autoSize ) {
            if ( paint == null ) {
                paint = new TextPaint( getPaint() );
            }

            paint.setTypeface( tf );
        }

        super.setTypeface( tf );
    }

    /**
     * Set maximum text size when auto text resizing is enabled; ignored otherwise.
     */
    @Override
    public void setTextSize( float size ) {
        // Here size is taken as pixels, while setTextSize(int, float) converts from the given
        // unit.
        if ( !_autoSize ) return;

        _maxTextSize = size;

        // Cached sizes were found under the old maximum.
        _textCachedSizes.clear();

        adjustTextSize();
    }

    @Override
    public void setMaxLines( int maxlines ) {
        super.setMaxLines( maxlines );
        _maxLines = maxlines;

        if ( !_autoSize ) return;

        reAdjust();
    }

    @Override
    public int getMaxLines() {
        return _maxLines;
    }

    @Override
    public void setSingleLine() {
        super.setSingleLine();
        _maxLines = 1;

        if ( !_autoSize ) return;

        reAdjust();
    }

    @Override
    public void setSingleLine( boolean singleLine ) {
        super.setSingleLine( singleLine );

        if ( singleLine )
            _maxLines = 1;
        else
            _maxLines = NO_LINE_LIMIT;

        if ( !_autoSize ) return;

        reAdjust();
    }

    @Override
    public void setLines( int lines ) {
        super.setLines( lines );
        _maxLines = lines;

        if ( !_autoSize ) return;

        reAdjust();
    }

    /**
     * With auto text resizing enabled, the given size becomes the maximum text size
     */
    @Override
    public void setTextSize( int unit, float size ) {
        if ( !_autoSize ) {
            super.setTextSize( unit, size );
            return;
        }

        Context c = getContext();
        Resources r = Resources.getSystem();

        if ( c != null ) {
            r = c.getResources();
        }

        _maxTextSize = TypedValue.applyDimension( unit, size, r.getDisplayMetrics() );

        _textCachedSizes.clear();

        adjustTextSize();
    }

    /**
     * Set the line spacing multiplier and add value
     */
    @Override
    public void setLineSpacing( float add, float mult ) {
        // Stored so that the tester's StaticLayout wraps lines with the same spacing as the view.
        super.setLineSpacing( add, mult );
        _spacingMult = mult;
        _spacingAdd = add;
    }

    /**
     * Set the lower text size limit and readjust when auto sizing is enabled
     */
    public void setMinTextSize( float minTextSize ) {
        _minTextSize = minTextSize;

        if ( !_autoSize ) return;

        reAdjust();
    }

    private void reAdjust() {
        adjustTextSize();
    }

    /**
     * Resize the text size with default width and height
     */
    private void adjustTextSize() {
        // Calls made during the super constructor arrive before _sizeTester is assigned.
        if ( !_initiallized )
            return;

        int startSize = ( int ) _minTextSize;
        int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();

        _widthLimit = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Before measurement, or when padding uses all the width, the text size is left unchanged.
        if ( _widthLimit <= 0 ) return;

        _availableSpaceRect.right = _widthLimit;
        _availableSpaceRect.bottom = heightLimit;
        super.setTextSize( TypedValue.COMPLEX_UNIT_PX, efficientTextSizeSearch(
                startSize,
                ( int ) _maxTextSize,
                _sizeTester,
                _availableSpaceRect ) );
    }

    public void setEnableSizeCache( boolean enable ) {
        _enableSizeCache = enable;
        _textCachedSizes.clear();
        adjustTextSize();
    }

    /**
     * Look up a cached size for the current text length; otherwise binary search it and cache the result.
     * 
     * @param start        - start of binary search
     * @param end        - end of binary search
     * @param sizeTester - sizeTester implementation to judge whether the text fits in the views width
     * @param availableSpace - the sizes of the views width and height
     * @return max font size that wont extend past the height or width of the view
     */
    private int efficientTextSizeSearch( int start, int end, SizeTester sizeTester, RectF availableSpace ) {
        if ( !_enableSizeCache ) {
            return binarySearch( start, end, sizeTester, availableSpace );
        }

        String text = getText().toString();
        // The cache is keyed by text length only, so any two texts of equal length share one size.
        int key = text == null ? 0 : text.length();
        int size = _textCachedSizes.get( key );

        // SparseIntArray returns 0 for a missing key, so 0 means "not cached".
        if ( size != 0 ) {
            return size;
        }

        size = binarySearch( start, end, sizeTester, availableSpace );

        _textCachedSizes.put( key, size );

        return size;
    }

    /**
     * @return The largest size guaranteed to fit within the view of the following range start 到 end
     */
    private int binarySearch( int start, int end, SizeTester sizeTester, RectF availableSpace ) {
        // The search covers start to end - 1, so end itself is never tested. With start 16 and end
        // 48, the first mid is (16 + 47) >>> 1 = 31.
        int lastBest = start;
        int lo = start;
        int hi = end - 1;
        int mid;

        while ( lo <= hi ) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            mid = ( lo + hi ) >>> 1;

            int midValCmp = sizeTester.onTestSize( mid, availableSpace );
            if ( midValCmp < 0 ) {
                lastBest = lo;
                lo = mid + 1;
            } else if ( midValCmp > 0 ) {
                hi = mid - 1;
                lastBest = hi;
            } else return mid;
        }

        return lastBest;

    }

    @Override
    protected void onTextChanged( final CharSequence text, final int start, final int before, final int after ) {
        super.onTextChanged( text, start, before, after );

        if ( !_autoSize ) return;

        // With the cache on, a new text of the same length reuses the earlier size without
        // measuring.
        reAdjust();
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged( w, h, oldw, oldh );

        if ( !_autoSize ) return;

        // Cached sizes were found for the old bounds.
        _textCachedSizes.clear();

        if ( w != oldw || h != oldh )
            reAdjust();
    }
}
