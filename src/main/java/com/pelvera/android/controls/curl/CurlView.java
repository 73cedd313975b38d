package com.pelvera.android.controls.curl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Transparent surface that turns one page bitmap over with a page-curl effect, drawn with Canvas.
 * A touch on the right half of the page starts a forward turn (CURL_RIGHT): the page's
 * bottom-right corner follows the finger and the page folds back along the line halfway between
 * that corner's place and the finger. A touch on the left half starts a backward turn (CURL_LEFT),
 * the page coming back over from the left with its fold at the finger. On release the page
 * finishes the turn when the finger is past the middle of the page, and falls back otherwise.
 */
public class CurlView extends SurfaceView implements SurfaceHolder.Callback {

	public static final int CURL_NONE = 0;
	public static final int CURL_LEFT = 1;
	public static final int CURL_RIGHT = 2;

	/**
	 * In milliseconds.
	 */
	private static final long RELEASE_DURATION = 300;

	/**
	 * Gives the bitmap of page pageIndex, drawn at width x height.
	 */
	public interface BitmapProvider {
		Bitmap getBitmap(int width, int height, int pageIndex);

		int getBitmapCount();
	}

	/**
	 * onStartCurl comes before the page bitmap is asked for, with CURL_LEFT or CURL_RIGHT;
	 * onEndCurl comes once the page has settled, true when the turn was finished.
	 */
	public interface CurlActionsObserver {
		void onStartCurl(int direction);

		void onEndCurl(boolean nextSelected);
	}

	private BitmapProvider bitmapProvider;
	private CurlActionsObserver curlActionsObserver;
	private int nCurrentIndex;
	private int nCurlDirection = CURL_NONE;
	private float fMarginLeft, fMarginTop, fMarginRight, fMarginBottom;
	private final RectF pageRect = new RectF();
	private final PointF corner = new PointF();
	private final Matrix reflection = new Matrix();
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled into pageRect.
	 */
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint backPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint shadowPaint = new Paint();
	private Bitmap pageBitmap;
	private ValueAnimator releaseAnimator;
	private boolean bSurfaceReady;

	public CurlView(Context context) {
		super(context);
		initCurlView();
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCurlView();
	}

	private void initCurlView() {
		// The surface callbacks set bSurfaceReady, which drawCurl checks before it locks the
		// canvas.
		getHolder().addCallback(this);
		// Where no page is drawn the views below show through.
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// The back of the paper: the page washed out towards light grey.
		backPaint.setColorFilter(new LightingColorFilter(0x909090, 0x606060));
	}

	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		this.bitmapProvider = bitmapProvider;
	}

	public void setCurlActionsObserver(CurlActionsObserver curlActionsObserver) {
		this.curlActionsObserver = curlActionsObserver;
	}

	/**
	 * The page index handed to the bitmap provider.
	 */
	public void setCurrentIndex(int nIndex) {
		this.nCurrentIndex = nIndex;
	}

	/**
	 * Margins around the page as fractions of the view size, 0 to 1.
	 */
	public void setMargins(float fLeft, float fTop, float fRight, float fBottom) {
		fMarginLeft = fLeft;
		fMarginTop = fTop;
		fMarginRight = fRight;
		fMarginBottom = fBottom;
		// Before the first layout getWidth() is 0, so the rect stays empty until onSizeChanged
		// computes it again.
		updatePageRect();
	}

	private void updatePageRect() {
		pageRect.set(getWidth() * fMarginLeft, getHeight() * fMarginTop,
				getWidth() * (1 - fMarginRight), getHeight() * (1 - fMarginBottom));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePageRect();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A canvas can only be locked between surfaceCreated and surfaceDestroyed.
		bSurfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Redraws at once, so a resized or new surface shows the current state.
		drawCurl();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		bSurfaceReady = false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A page settling after release finishes before another turn starts.
		if (releaseAnimator != null)
			return true;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Returning false on ACTION_DOWN means no more events of this gesture come here.
				// The zero-width check covers a view that has not been laid out yet.
				if (bitmapProvider == null || bitmapProvider.getBitmapCount() <= 0 || pageRect.width() <= 0)
					return false;
				// Left of the page centre starts a backward turn, and right of it a forward turn.
				startCurl(event.getX() < pageRect.centerX() ? CURL_LEFT : CURL_RIGHT);
				moveCorner(event.getX(), event.getY());
				drawCurl();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are ignored while no turn is in progress.
				if (nCurlDirection == CURL_NONE)
					break;
				moveCorner(event.getX(), event.getY());
				drawCurl();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (nCurlDirection != CURL_NONE)
					releaseCurl();
				break;
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private void startCurl(int nDirection) {
		nCurlDirection = nDirection;
		if (curlActionsObserver != null)
			curlActionsObserver.onStartCurl(nDirection);
		// The size is cast to whole pixels, so any fraction of the rect is dropped.
		pageBitmap = bitmapProvider.getBitmap((int) pageRect.width(), (int) pageRect.height(), nCurrentIndex);
	}

	/**
	 * Places the page's bottom-right corner for a finger at (fX, fY). The page turns about its left
	 * edge, so the corner keeps within one page width of the bottom-left corner, and never goes
	 * below the page bottom.
	 */
	private void moveCorner(float fX, float fY) {
		// Going back, the finger holds the fold, which lies halfway between corner and page edge.
		if (nCurlDirection == CURL_LEFT)
			fX = 2 * fX - pageRect.right;
		// For example, with the page from x 0 to 400 and the finger at 100 going back, the corner
		// goes to -200 and the fold lies midway, at 100.
		fY = Math.min(fY, pageRect.bottom);

		float fDx = fX - pageRect.left;
		float fDy = fY - pageRect.bottom;
		float fDistance = (float) Math.hypot(fDx, fDy);
		// The corner is pulled back along its line from the bottom-left corner. With left 0,
		// bottom 600 and width 400, the point (300, 200) lies 500 away and becomes (240, 280).
		if (fDistance > pageRect.width()) {
			fX = pageRect.left + fDx * pageRect.width() / fDistance;
			fY = pageRect.bottom + fDy * pageRect.width() / fDistance;
		}
		corner.set(fX, fY);
	}

	/**
	 * The turn goes on when the finger ends past the middle of the page, and the page falls back
	 * otherwise. Going forward the finger holds the corner, going back the fold. Fully turned lies
	 * the page mirrored to the left of its left edge.
	 */
	private void releaseCurl() {
		// Going forward the corner is tested, going back the fold, (corner.x + right) / 2.
		final boolean bTurned = nCurlDirection == CURL_RIGHT ?
				corner.x < pageRect.centerX() :
				(corner.x + pageRect.right) / 2 > pageRect.centerX();
		final float fFromX = corner.x;
		final float fFromY = corner.y;
		// A forward turn that finishes and a backward turn that falls back both end with the page
		// turned over to the left.
		final boolean bToLeft = nCurlDirection == CURL_RIGHT ? bTurned : !bTurned;
		// Turned over, the corner sits one page width left of the left edge; otherwise it is back
		// at the bottom-right.
		final float fToX = bToLeft ? pageRect.left - pageRect.width() : pageRect.right;
		final float fToY = pageRect.bottom;

		releaseAnimator = ValueAnimator.ofFloat(0, 1);
		releaseAnimator.setDuration(RELEASE_DURATION);
		releaseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fTime = (float) animation.getAnimatedValue();
				// The corner moves in a straight line from the release point to its resting place.
				corner.set(fFromX + (fToX - fFromX) * fTime, fFromY + (fToY - fFromY) * fTime);
				drawCurl();
			}
		});
		releaseAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				endCurl(bTurned);
			}
		});
		releaseAnimator.start();
	}

	private void endCurl(boolean bTurned) {
		// Cleared first, so touches are taken again and the observer sees the turn already over.
		releaseAnimator = null;
		nCurlDirection = CURL_NONE;
		// The provider may recycle the bitmap once told, so it is dropped before.
		pageBitmap = null;
		drawCurl();
		if (curlActionsObserver != null)
			curlActionsObserver.onEndCurl(bTurned);
	}

	private void drawCurl() {
		if (!bSurfaceReady)
			return;
		// lockCanvas can return null, and then this frame is skipped.
		Canvas canvas = getHolder().lockCanvas();
		if (canvas == null)
			return;
		try {
			// Wiped to transparent each frame, so the views behind show wherever no page is drawn.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			if (pageBitmap != null && !pageBitmap.isRecycled())
				drawPage(canvas);
		} finally {
			// Posted in finally, so the surface is never left locked if drawing throws.
			getHolder().unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * The fold is the line halfway between the page's bottom-right corner and where that corner
	 * is now, across the direction (fUx, fUy) from one to the other. On the corner's new side the
	 * page lies flat; the rest is mirrored across the fold and shows the back of the paper, with
	 * a shadow cast along the fold on the page uncovered beneath.
	 */
	private void drawPage(Canvas canvas) {
		float fDx = corner.x - pageRect.right;
		float fDy = corner.y - pageRect.bottom;
		float fLength = (float) Math.hypot(fDx, fDy);
		// Within a pixel of its rest place the page is drawn flat, which also avoids dividing by a
		// near-zero length.
		if (fLength < 1) {
			canvas.drawBitmap(pageBitmap, null, pageRect, bitmapPaint);
			return;
		}
		float fUx = fDx / fLength;
		float fUy = fDy / fLength;
		float fMx = (pageRect.right + corner.x) / 2;
		float fMy = (pageRect.bottom + corner.y) / 2;
		// (fUx, fUy) is a unit vector from the page's corner towards where the corner is now.
		Path flatSide = getHalfPlane(fMx, fMy, fUx, fUy);
		Path flapSide = getHalfPlane(fMx, fMy, -fUx, -fUy);

		canvas.save();
		canvas.clipPath(flatSide);
		canvas.drawBitmap(pageBitmap, null, pageRect, bitmapPaint);
		canvas.restore();

		// The shadow band is at most a tenth of the page width, and narrower early in a turn:
		// width 400 and length 60 give 30.
		float fShadow = Math.min(fLength / 2, pageRect.width() / 10);
		// The gradient runs from the fold towards the uncovered side; CLAMP keeps it transparent
		// beyond the band.
		shadowPaint.setShader(new LinearGradient(fMx, fMy, fMx - fUx * fShadow, fMy - fUy * fShadow,
				0x55000000, Color.TRANSPARENT, Shader.TileMode.CLAMP));
		canvas.save();
		canvas.clipPath(flapSide);
		// The shadow only falls on the page area.
		canvas.clipRect(pageRect);
		canvas.drawPaint(shadowPaint);
		canvas.restore();

		// Mirror across the fold: X' = X - 2((X - M).u)u.
		float fOffset = 2 * (fMx * fUx + fMy * fUy);
		// For example, u = (-1, 0) and a fold at x = 300 give x' = 600 - x, y' = y.
		reflection.setValues(new float[] {
				1 - 2 * fUx * fUx, -2 * fUx * fUy, fOffset * fUx,
				-2 * fUx * fUy, 1 - 2 * fUy * fUy, fOffset * fUy,
				0, 0, 1 });
		canvas.save();
		canvas.concat(reflection);
		// This clip is applied after concat, so it is in page coordinates: it picks the flap's
		// part of the page, and that part is drawn mirrored onto the flat side.
		canvas.clipPath(flapSide);
		canvas.drawBitmap(pageBitmap, null, pageRect, backPaint);
		canvas.restore();
	}

	/**
	 * A polygon far larger than the view covering everything on the (fUx, fUy) side of the line
	 * through (fMx, fMy) across that direction.
	 */
	private Path getHalfPlane(float fMx, float fMy, float fUx, float fUy) {
		// Four times width plus height reaches past every corner of the view from any fold inside
		// it.
		float fBig = 4 * (getWidth() + getHeight());
		// (-fUy, fUx) runs along the fold line.
		float fAlongX = -fUy * fBig;
		float fAlongY = fUx * fBig;
		Path path = new Path();
		path.moveTo(fMx + fAlongX, fMy + fAlongY);
		path.lineTo(fMx - fAlongX, fMy - fAlongY);
		path.lineTo(fMx - fAlongX + fUx * fBig, fMy - fAlongY + fUy * fBig);
		path.lineTo(fMx + fAlongX + fUx * fBig, fMy + fAlongY + fUy * fBig);
		path.close();
		return path;
	}
}
