/*
 * Wraps a RunnableWithException as a Runnable, catching its exceptions and exposing a finished
 * flag to poll from another thread.
 */
package com.pelvera.android.threading;

public class StateRunnable implements Runnable {

	private RunnableWithException runnable;
	private volatile boolean bFinished;
	private Exception lastException;
	
	public StateRunnable(RunnableWithException runnable) {
		if(runnable==null){
			throw new NullPointerException("runnable == null");
		}
		
		this.runnable=runnable;
		bFinished = false;
	}

	@Override
	public void run() {
		bFinished = false;

		try{
			runnable.run();
		}catch(Exception ex){
			// Only Exception is caught, so an Error leaves bFinished false; this write comes
			// before the volatile write below, so readers seeing isFinished true also see it.
			lastException=ex;
		}
		
		bFinished=true;
	}

	public boolean isFinished(){
		return bFinished;
	}
	
	public Exception getException(){
		return lastException;
	}
}
