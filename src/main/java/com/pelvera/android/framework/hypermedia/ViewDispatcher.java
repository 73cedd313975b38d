/*
 * Runs a background thread that walks a queue of view-creation actions and posts each eligible one
 * to the given Handler, where the view is actually built. Callers queue work with AddAction and
 * choose the qualifying groups with setCurrentGroup and addFixedGroup; an action is created only
 * when its group is the current one or a fixed one. A counter of pending creations decides whether
 * the thread polls or sleeps until AddAction wakes it. StopCycle, StartCycle and CancelThread
 * pause, resume and end the loop through shared flags.
 */
package com.pelvera.android.framework.hypermedia;

import android.os.Handler;

import com.pelvera.absclass.DispatcherStruc;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewDispatcher extends Thread implements IXoneViewDispatcher {
    private static final String TAG = "ViewDispatcher";
    private final Handler handler;
	/**
	 * Copy-on-write, so each loop iterates a snapshot and entries can be removed from the
	 * handler's thread while the worker is iterating.
	 */
	private final CopyOnWriteArrayList<DispatcherStruc> actions;
	/**
	 * Counts queued actions not yet created: raised by every AddAction and lowered only when a
	 * posted creation succeeds; zero lets the worker enter its long sleep.
	 */
	private final AtomicInteger nCount = new AtomicInteger(0);
	private boolean bCancelThread;
	/**
	 * True while the worker is in, or about to enter, an indefinite sleep; AddAction reads it to
	 * know it must wake the thread.
	 */
	private boolean bIsLongWait;
	private boolean bStopCycle;
	private String sCurrentGroup;
	private final ArrayList<String> vFixedGroup;

	public ViewDispatcher(Handler handler) {
		super("ViewDispatcher");
        this.handler = handler;
    	actions = new CopyOnWriteArrayList<DispatcherStruc>();
    	bCancelThread = false;
    	bIsLongWait = false;
    	sCurrentGroup = "";
    	vFixedGroup = new ArrayList<String>();
    }

	@Override
	public synchronized void setCurrentParentHashCode(int hash)
	{
		return;
	}

	@Override
	public synchronized void setCurrentGroup(String group)
	{
		sCurrentGroup = group;
	}

	@Override
	public synchronized void addFixedGroup(String group)
	{
		if(!vFixedGroup.contains(group))
			vFixedGroup.add(group);
	}

	@Override
	public synchronized void RemoveGroupItems(String group)
	{
		Iterator<DispatcherStruc> it = actions.iterator();
		bIsLongWait = false;
		DispatcherStruc action;
		while(it.hasNext()){
			try{
				action = it.next();
				// Removing while iterating is allowed because the iterator walks a snapshot of the
				// list.
				if(action.Group.equals(group))
					actions.remove(action);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
    public synchronized void AddAction(final DispatcherStruc action) {
    		actions.add(action);
    		nCount.incrementAndGet();
    		try {
    			// AddAction and the idle check in run both lock this object, so a new action
    			// either arrives before the worker decides to sleep or sees bIsLongWait set and
    			// wakes it.
    			if(bIsLongWait){
    				StartCycle();
    			}

    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    }

	public void CancelThread(){
	    	bCancelThread = true;
    }

	public void StopCycle(){
		bStopCycle = true;
    }

	public void StartCycle(){
		bStopCycle = false;
		// The interrupt breaks the worker out of whichever sleep it is in; an interrupt that lands
		// just before a sleep makes that sleep throw at once.
		interrupt();
    }

	@Override
    public void run() {
    	super.run();
    	int cont = 0;

        while(!bCancelThread) {
        	try {
        		Iterator<DispatcherStruc> it = actions.iterator();
        		bIsLongWait = false;

                while(it.hasNext() && !bStopCycle) {
                	try {
                		final DispatcherStruc action = it.next();
                		// Edit frame pages use the no-argument createView and are not removed
                		// here, so they are posted again on every pass.
                		if ((action.TargetView instanceof EditFramePage))
                		{
	                		handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        ((EditFramePage) action.TargetView).createView();
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });
                		}
                		else if (
                				(action.Group.equals(sCurrentGroup) || vFixedGroup.contains(action.Group))
                				&& (action.TargetView instanceof IXoneView)
                				&& (!((IXoneView)action.TargetView).isCreated())
								&& !action.isProcessing
								)
                        {
                            // Set before posting so later passes skip this action while its
                            // creation is pending.
                            action.isProcessing = true;
	                		handler.post(new Runnable() {
								@Override
								public void run() {
									boolean bCreated = false;
									try{
										((IXoneView)action.TargetView).createView(action.context, action.app, action.parent, action.objItem, action.layout,
												action.bStart, action.bEnd, action.bLast, action.bDisableEdit, null, action.parentWidth,
												action.parentHeight, action.screenWidth, action.screenHeight, action.factor, action.bitmaps, action.ZoomX, action.ZoomY);
										// Only a successful creation removes the action and lowers
										// the count; on failure the finally block clears
										// isProcessing, making it eligible again, and records
										// finishWithError.
										actions.remove(action); //Se quita de la cola
										bCreated = true;
										nCount.decrementAndGet();
									}
									catch (Exception e){
										e.printStackTrace();
									} finally {
										if (!bCreated) {
                                            action.isProcessing = false;
                                            action.finishWithError = true;
                                        }
									}
								}
                    		});
                		}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					try {
							// A 50 ms pause between items; an interrupt here is only printed and
							// the pass goes on.
							sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				if(bCancelThread){
    					actions.clear();
                        break;
                    }
                }
                
                try {
					if(bStopCycle){
						bIsLongWait = true;
						// Paused: sleeps until StartCycle interrupts it.
						sleep(Integer.MAX_VALUE);
					}
					else if(nCount.get() == 0){
						// With nothing pending the worker polls every 100 ms up to 60 times, about
						// 6 seconds, before sleeping until woken; cont is reset only after that
						// long wait.
						if(cont < 60){
		    				++cont;
		    				bIsLongWait = false;
		    				sleep(100);
		    			} else {
            				synchronized (this) {
            					bIsLongWait = nCount.get() == 0;
            				}
            				try {
            					if (bIsLongWait)
            						sleep(Integer.MAX_VALUE); //Me espero hasta que otro añada una acción
            				} finally {
            					cont = 0;
            				}
            				bIsLongWait = false;
		    			}
					}
					else {
						// Work is still pending, so the next pass starts after 100 ms.
						sleep(100);
					}
				} catch (InterruptedException e) {
				}
				bIsLongWait = false;
                // A cancel seen here drops every queued action before the loop condition ends the
                // thread.
                if(bCancelThread){
                    actions.clear();
                }
                
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    }
}
