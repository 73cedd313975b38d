/*
 * Wraps a ViewAnimator so that switching pages can be shown with a page curl drawn by a CurlView,
 * both inflated from one layout into this FrameLayout. Children added after inflation are
 * redirected into the ViewAnimator. A single snapshot bitmap in _curlBitmap is shared with the
 * curl view through BitmapProvider and recycled before each replacement. CurlActions flips the
 * animator's displayed child when a curl starts and rolls the flip back when it ends. The touch
 * handlers record where a drag started and call startCurlAnimation once the pointer has moved more
 * than 100 pixels.
 */
package com.pelvera.android.controls.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import java.util.concurrent.CopyOnWriteArrayList;

public class CurlViewAnimator extends FrameLayout {

	private ViewAnimator _viewAnimator;
	private CurlView _curlView;
	/**
	 * Only snapshot handed to the curl view. Every path that replaces it recycles the old bitmap
	 * first.
	 */
	private Bitmap _curlBitmap;
	/**
	 * True only while initCurlAnimator inflates, so the layout's own views attach here and not to
	 * _viewAnimator, which is still null at that point.
	 */
	private boolean _isInflating;	
	/**
	 * Set when startCurlAnimation runs and cleared on up or cancel, so one drag triggers at most
	 * one curl.
	 */
	private boolean _animate;
	/**
	 * Index into this container's own children, not into the animator's.
	 */
	private int _currentIndex;
	private CopyOnWriteArrayList<View> _viewList;
	
	public CurlViewAnimator(Context context) {
		super(context);
		initCurlAnimator();
	}

	public CurlViewAnimator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initCurlAnimator();
	}

	public CurlViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCurlAnimator();
	}

	private void initCurlAnimator(){
		
		// Must be set before inflate, or addView would route the inflated views into the not yet
		// assigned _viewAnimator.
		_isInflating = true;
		String infService = Context.LAYOUT_INFLATER_SERVICE;
				
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(infService);		
		
		li.inflate(R.layout.curlviewanimatorlayout, this, true);
		_isInflating = false;
		
		// Makes FrameLayout measure GONE children too, so this view's size does not change when
		// children are hidden or shown.
		super.setMeasureAllChildren(true);
		
		_PointerPos = new PointerPosition();
		_DragStartPos = new PointF();
		_CurrentPos = new PointF();
		_EnableTouchPressure = false;
		
		_animate = false;
		_currentIndex  = 0;
        		
		_curlView = (CurlView) super.findViewById(R.id.curlview);
		// findViewById returns null when the layout lacks the id, so setup of each inner view is
		// guarded.
		if (_curlView!=null){
			_curlView.setBitmapProvider(new BitmapProvider());
	        _curlView.setCurlActionsObserver(new CurlActions());
	        
	        _curlView.setCurrentIndex(0);
	        _curlView.setBackgroundColor(Color.TRANSPARENT);
	        _curlView.setMargins(0, 0, 0, 0);
	        _curlView.setVisibility(View.VISIBLE);
	        // Keeps the curl surface drawn above the animator's content.
	        _curlView.setZOrderOnTop(true);
		}
		
		_viewAnimator = (ViewAnimator) super.findViewById(R.id.animatorview);
		if (_viewAnimator!=null){
			_viewAnimator.setVisibility(View.VISIBLE);
		}	
	}
		
	@Override
	protected void finalize() throws Throwable {
		if (_curlBitmap!=null){
			_curlBitmap.recycle();			
		}
		
		_curlBitmap = null;
		
		if (_viewList!=null){
			_viewList.clear();
		}
		
		_viewList = null;
	};
	 
	
	/**
	 * Visibility doubles as the enabled flag, and getEnabledCurL reads it back.
	 */
	public void setEnabledCurl(boolean enable){
		if (enable){
			this._curlView.setVisibility(View.VISIBLE);
		}else{
			this._curlView.setVisibility(View.GONE);
		}			
	}
	
	public boolean getEnabledCurL(){
		return this._curlView.getVisibility()== View.VISIBLE;		
	}
	
	/**
	 * Each addView overload funnels into the four-argument version with index -1, which appends.
	 * The one without sizes defaults both dimensions to FILL_PARENT.
	 */
	@Override
	public void addView(View child, android.view.ViewGroup.LayoutParams params) {
		addView(child, -1, params);
	}
	
	@Override
	public void addView(View child, int width, int height) {
		addView(child, -1, new ViewAnimator.LayoutParams(width, height));
	}

	@Override
	public void addView(View child) {
		addView(child, -1, new ViewAnimator.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	// Views from the own layout go to this container, all later ones to the animator
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (!_isInflating){
			_viewAnimator.addView(child, index, params);
		}else{
			super.addView(child, index, params);
		}
	}
	
	public void setDisplayedChild(int whichChild) {
		_viewAnimator.setDisplayedChild(whichChild);
	}
	
	public void showNext(){
		_viewAnimator.showNext();
	}
	
	public void showPrevious(){
		_viewAnimator.showPrevious();
	}
	
	public View getCurrentView() {

		return _viewAnimator.getCurrentView();

	}
	
	
	/**
	 * A negative index picks the currently displayed child. An index outside the child count
	 * leaves _curlBitmap null, so the provider then returns null. Example: onStartCurl with
	 * direction 1 while child 0 is shown passes 0-1 = -1, which snapshots the current view.
	 */
	private void setBitmapFromViewAnimator(int viewIndex){
		
		if (_viewAnimator == null){
			return;
		}
		
		if (_curlBitmap !=null){
			_curlBitmap.recycle();
			_curlBitmap = null;
		}
		
		View v = null;
		
		if (viewIndex < 0){
			v = _viewAnimator.getCurrentView();
		}else{
			if (viewIndex >= 0 && viewIndex < _viewAnimator.getChildCount()){
				v = _viewAnimator.getChildAt(viewIndex);
			}
		}
		
		if(v==null){
			_curlBitmap = null;
			return;
		}

		_curlBitmap = getBitmapFromView(v,getMeasuredWidth(),getMeasuredHeight());
		
	}
	
	/**
	 * Turns off this container's cache, builds the child's drawing cache and copies it with
	 * createBitmap so the copy outlives the cache being disabled. If the cache cannot be built,
	 * getDrawingCache can return null, the copy throws, and the catch returns null.
	 */
	private Bitmap getBitmapFromView(View view,int width,int height){
		
		if (view == null){
			return null;
		}
		
		try{

			this.setDrawingCacheEnabled(false);		
			this.destroyDrawingCache();		
			view.setDrawingCacheEnabled(true);
			Bitmap cacheBmp = view.getDrawingCache();
			Bitmap viewBmp = Bitmap.createBitmap(cacheBmp);
			view.setDrawingCacheEnabled(false);
			
			return viewBmp;
		}catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sets _animate first so the touch handlers stop starting new curls during this gesture.
	 */
	private void startCurlAnimation(){

		this._animate = true;
		
		if (_currentIndex >= 0){
			
			final View v = getChildAt(this._currentIndex);	
			
			if (_curlBitmap !=null){
				_curlBitmap.recycle();
				_curlBitmap = null;
			}
				
			_curlBitmap = getBitmapFromView(v,v.getWidth(),v.getHeight());
			
			// Stops advancing at the last child, which then stays visible.
			if (_currentIndex < (getChildCount()-1)){
				v.setVisibility(View.GONE);
				_currentIndex++;
				getChildAt(_currentIndex).setVisibility(View.VISIBLE);
			}
			
			this._curlView.setVisibility(View.VISIBLE);
			this._curlView.setZOrderOnTop(true);
			
		}		
	}
	
	
	private void cleanBitmap(){
		if (_curlBitmap!=null){
			_curlBitmap.recycle();
			_curlBitmap = null;
		}
	}
	
	/**
	 * Remembers the direction given to onStartCurl so onEndCurl can undo or keep the page change.
	 * It starts at 0, which matches no case.
	 */
	private class CurlActions implements CurlView.CurlActionsObserver{


		private int _lastDirection;
		
		@Override
		public void onStartCurl(int direction) {
			
			_lastDirection = direction;
			
			switch (direction){
				case 1:
					
					// Direction 1 snapshots the child before the displayed one and leaves the
					// animator where it is.
					setBitmapFromViewAnimator(_viewAnimator.getDisplayedChild()-1);
					_curlView.setCurrentIndex(1);
					
					break;
					
				case 2:

					// Direction 2 snapshots the current page, then advances so the next page lies
					// beneath the curl.
					setBitmapFromViewAnimator(-1);
					_curlView.setCurrentIndex(1);
					_viewAnimator.showNext();

					break;
			}
		}
		
		@Override
		public void onEndCurl(boolean nextSelected) {
			
			cleanBitmap();
			
			if (_lastDirection < 0){
				return;
			}
			
			switch (_lastDirection){
				case 1:
					
					// Direction 1 moves back only when the curl completed.
					if (nextSelected){
						_viewAnimator.showPrevious();
					}
					
					_curlView.setCurrentIndex(0);
					
					break;
					
				case 2:

					// Direction 2 already advanced at start, so it steps back only when the curl
					// was abandoned.
					if (!nextSelected){
						_viewAnimator.showPrevious();
					}
					
					_curlView.setCurrentIndex(0);
					
					break;									
			}
			
			// Reset so a further onEndCurl without a new start returns early.
			_lastDirection = -1;
			
		}		
	}

	
	
	/**
	 * Last pointer position and pressure. Pressure is read from the event only when
	 * _EnableTouchPressure is set, and initCurlAnimator sets it false.
	 */
	private class PointerPosition
	{
		PointF mPos;
		float mPressure;

		PointerPosition()
		{
			mPos = new PointF();
		}
	}
	
	/**
	 * Ignores the requested size and page index and always reports one bitmap, the current
	 * _curlBitmap, which may be null.
	 */
	private class BitmapProvider implements CurlView.BitmapProvider
	{
		@Override
		public Bitmap getBitmap(int width, int height, int pageIndex)
		{
			return _curlBitmap;
		}

		@Override
		public int getBitmapCount() {
			return 1;
		}
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		
		if(_viewAnimator.getChildCount()>0){

			
			 _viewAnimator.getCurrentView();

		}
	}	
	
	
	/**
	 * Down records the drag start. Move falls through to the distance check. Up or cancel resets
	 * the start to (0,0) and, if a curl began in this gesture, returns true once to consume the
	 * release. getAction() is compared raw, so pointer down and up events with index bits go to
	 * the default case.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

    	float mpy = 0;		 	

    	// Store pointer position
		_PointerPos.mPos.set(event.getX(), mpy + event.getY());
		
		if (_EnableTouchPressure) 
		{
			_PointerPos.mPressure = event.getPressure();
		}
		else
		{
			_PointerPos.mPressure = 0.0f;
		}

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				
				_DragStartPos.set(_PointerPos.mPos);
				
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_DragStartPos.x = 0.0f;
				_DragStartPos.y = 0.0f;
				
				if (this._animate){
					this._animate = false;
					return true;
				}
				
				return super.onInterceptTouchEvent(event);
				
			case MotionEvent.ACTION_MOVE:
				
				break;
			default:				
				return super.onInterceptTouchEvent(event);
		}

		if (!_animate){					
			_CurrentPos.set(_PointerPos.mPos);
				
			float dx = _CurrentPos.x - _DragStartPos.x;
			float dy = _CurrentPos.y - _DragStartPos.y;
			float distance = (float)Math.sqrt(dx * dx + dy * dy);
	        
	        System.out.println("Coord: X:= "+dx+"  Y:= "+dy+" Dist:="+distance);
			
			// Strictly greater than 100: dx 60, dy 80 gives exactly 100 and does not curl, while
			// dx 61, dy 80 gives about 100.6 and does.
			if (distance > 100){
				startCurlAnimation();
				return (true);
			}	
		}
		
		return super.onInterceptTouchEvent(event);
		
    }
	
	
	/**
	 * Same pointer tracking as the intercept path, except that up or cancel always clears _animate
	 * and defers to the superclass.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 	
    	float mpy = 0;		 	

    	// Store pointer position
		_PointerPos.mPos.set(event.getX(), mpy + event.getY());
		
		if (_EnableTouchPressure) 
		{
			_PointerPos.mPressure = event.getPressure();
		}
		else
		{
			_PointerPos.mPressure = 0.0f;
		}

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				
				_DragStartPos.set(_PointerPos.mPos);
				
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_DragStartPos.x = 0.0f;
				_DragStartPos.y = 0.0f;
				this._animate = false;
				
				return super.onTouchEvent(event);
				
			case MotionEvent.ACTION_MOVE:
				
				break;
			default:				
				return super.onTouchEvent(event);
		}
					
		_CurrentPos.set(_PointerPos.mPos);
				
		float dx = _CurrentPos.x - _DragStartPos.x;
		float dy = _CurrentPos.y - _DragStartPos.y;
		float distance = (float)Math.sqrt(dx * dx + dy * dy);
        
        System.out.println("Coord: X:= "+dx+"  Y:= "+dy+" Dist:="+distance);
		
		if (!_animate && distance > 100){
			startCurlAnimation();
			return (true);
		}	
		
		return super.onTouchEvent(event);
		
    }

    /**
     * Pointer state, created in initCurlAnimator and shared by both touch handlers.
     */
    private PointerPosition _PointerPos;
    private PointF _DragStartPos;
    private PointF _CurrentPos;
    private boolean _EnableTouchPressure;
	
	/**
	 * These animation setters and getDisplayedChild delegate straight to the inner ViewAnimator.
	 */
	public void setInAnimation(Animation inAnimation) {
		_viewAnimator.setInAnimation(inAnimation);
	}

	public void setOutAnimation(Animation outAnimation) {
		_viewAnimator.setOutAnimation(outAnimation);
	}

	public int getDisplayedChild() {

		return _viewAnimator.getDisplayedChild();

	}	

}
