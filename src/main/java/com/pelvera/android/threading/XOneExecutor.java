/*
 * Hands out process-wide executors, each built on first request and then reused from a static
 * field. Account-manager work runs on one named thread, view dispatching on a bounded pool,
 * delayed actions on a one-thread scheduler and live work on five fixed threads. Each
 * CustomSerialExecutor runs its tasks one at a time on AsyncTask.THREAD_POOL_EXECUTOR, but
 * ordering holds only within one instance, so tasks given to different serial getters may run at
 * the same time.
 */
package com.pelvera.android.threading;

import android.annotation.TargetApi;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class XOneExecutor {
	private static ExecutorService accountManagerExecutor;
	private static ThreadPoolExecutor viewDispatcherExecutorInstance=null;
	
	private XOneExecutor(){}
	
	@NonNull
	public static ExecutorService getAccountManagerExecutor(){
		ExecutorService executorService=accountManagerExecutor;
		if(executorService!=null){
			return executorService;
		}

		// A single worker thread named ScriptAccountManager, so submitted tasks run in submission
		// order and never in parallel.
		accountManagerExecutor=Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(@NonNull Runnable r) {
				Thread t=new Thread(r);
				t.setName("ScriptAccountManager");
				return t;
			}
		});
		
		return accountManagerExecutor;
	}
	
	public static ThreadPoolExecutor getViewDispatcherExecutor() {
		ThreadPoolExecutor threadPool=viewDispatcherExecutorInstance;
	    
		if (threadPool!=null) {
			return threadPool;
	    }
	            
		// ThreadPoolExecutor adds threads beyond the 20 core ones only once this 128-slot queue is
		// full; at most 128 running plus 128 queued tasks are held, the next is refused with
		// RejectedExecutionException, and idle extra threads end after 1 second.
		LinkedBlockingQueue<Runnable> queue=new LinkedBlockingQueue<Runnable>(128);
        viewDispatcherExecutorInstance=new ThreadPoolExecutor(
                INITIAL_THREADS, MAX_THREADS, 1, TimeUnit.SECONDS, queue, new ViewDispatcherThreadFactory());
        return viewDispatcherExecutorInstance;
	}

	private final static int INITIAL_THREADS=20;
	private final static int MAX_THREADS=128;
	
    private static class ViewDispatcherThreadFactory implements ThreadFactory {
        /**
         * Atomic increment gives unique names ViewDispatcherTask#1, #2 and so on, even when
         * threads are created concurrently.
         */
        private final AtomicInteger nCount=new AtomicInteger(1);

        @Override
        public Thread newThread(@NonNull Runnable r) {
            return new Thread(r, "ViewDispatcherTask#" + nCount.getAndIncrement());
        }
    }
    
	private static CustomSerialExecutor innerMessageBoxExecutor=null;
	public static CustomSerialExecutor getInnerMessageBoxExecutor(){
		if(innerMessageBoxExecutor==null){
			innerMessageBoxExecutor=new CustomSerialExecutor();
		}
		
		return innerMessageBoxExecutor;
	}
	
	private static ScheduledExecutorService executeActionAfterDelayExecutor=null;
	public static ScheduledExecutorService getExecuteActionAfterDelayExecutor(){
		if(executeActionAfterDelayExecutor==null){
			// One core thread, so delayed actions run one after another on a thread named
			// ExecuteActionAfterDelayNode.
			executeActionAfterDelayExecutor=Executors.newScheduledThreadPool(1, new ExecuteActionAfterDelayThreadFactory());
		}
		
		return executeActionAfterDelayExecutor;
	}
	private static class ExecuteActionAfterDelayThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(@NonNull Runnable r) {
			return new Thread(r, "ExecuteActionAfterDelayNode");
		}
	}

    private static ExecutorService liveExecutorService=null;
    public static ExecutorService getLiveExecutorService(){
        if(liveExecutorService==null){
            liveExecutorService= Executors.newFixedThreadPool(5);
        }

        return liveExecutorService;
    }

	@TargetApi(9)
	public static class CustomSerialExecutor implements Executor {

		final ArrayDeque<Runnable> tasks=new ArrayDeque<Runnable>();
		Runnable active;

		public synchronized void execute(@NonNull final Runnable r) {
			// Each task is wrapped so its finally block starts the next queued task even when this
			// one throws.
			tasks.offer(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} finally {
						scheduleNext();
					}
				}

			});

			// Only an idle chain is started here; otherwise the running task's finally picks this
			// one up, keeping one task in flight.
			if (active==null) {
				scheduleNext();
			}
		}
		
		@TargetApi(11)
		protected synchronized void scheduleNext() {
			// Moves the next task into active; an empty queue sets active to null so the next
			// execute restarts the chain, and both methods lock the instance so offer and poll
			// never interleave.
			if((active=tasks.poll())!=null) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
			}
		}

	}
	
	private static CustomSerialExecutor backgroundViewLoaderExecutor=null;
	public static CustomSerialExecutor getBackgroundViewLoaderExecutor(){
		if(backgroundViewLoaderExecutor==null){
			backgroundViewLoaderExecutor=new CustomSerialExecutor();
		}

		return backgroundViewLoaderExecutor;
	}

	private static CustomSerialExecutor createTabsExecutor=null;
	public static Executor getCreateTabsExecutor(){
		if(createTabsExecutor ==null){
			createTabsExecutor =new CustomSerialExecutor();
		}

		return createTabsExecutor ;
	}

	private static CustomSerialExecutor pushExecutor=null;

	public static CustomSerialExecutor getPushExecutor(){
		if(pushExecutor == null){
			pushExecutor = new CustomSerialExecutor();
		}

		return pushExecutor;
	}
}
