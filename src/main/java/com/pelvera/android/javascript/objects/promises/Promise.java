/*
 * Runs promise chains for Rhino scripts on a shared cached thread pool. Every promise in a chain
 * shares one PromiseList, which queues the promises that have not run yet and holds the chain's
 * current value and error flag. Building a promise from a resolver, or calling then or Catch,
 * queues a promise and starts a pool worker if none is draining that list. The worker runs the
 * queued promises in order, feeding each the value and flag the previous one left. get, all and
 * race wait on the future of the list's latest worker, whose result is the value left after the
 * last promise it ran.
 */
package com.pelvera.android.javascript.objects.promises;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Promise extends BaseFunction {

    /**
     * A cached pool gives each worker an idle thread or a new one, so separate chains run in
     * parallel and a slow resolver in one chain does not hold back another.
     */
    private static final ExecutorService executorService =
            Executors.newCachedThreadPool();

    /**
     * Receives the two settle functions bound to the promise being run; the last one it calls
     * before returning sets the value and flag the next queued promise reads, and a thrown
     * exception rejects with that exception.
     */
    public interface Resolver {
        public void execute(
            PromiseFunction<Object, Object> resolve,
            PromiseFunction<Object, Object> reject) throws Exception;
    }

    /**
     * One-argument callback used both for then handlers and for the settle functions built by
     * onResolve and onReject.
     */
    public interface PromiseFunction<R, P> {
        public R execute(P param);
    }

    /**
     * Shared with every promise that then builds on this one; only the resolver constructor
     * creates a fresh list.
     */
    private PromiseList promiseList;
    /**
     * Set only by the resolver constructor; the worker runs it in place of the handlers.
     */
    private Resolver resolve;
    /**
     * The worker picks onReject when the list's error flag is set and onFulfill otherwise; if the
     * chosen handler is null, the value and flag pass on unchanged.
     */
    private PromiseFunction onReject;
    private PromiseFunction onFulfill;
    /**
     * Written by the settle functions; it starts as PENDING.
     */
    private PromiseStatus status = PromiseStatus.PENDING;

    /**
     * Leaves every field at its default, the list included; call() still works on this instance
     * because it builds a new promise from its argument.
     */
    public Promise(IXoneAndroidApp app) {

    }

    /**
     * Wraps a JavaScript executor function; the two BaseFunctions forward the first argument of
     * its resolve and reject calls as the settled value.
     */
    public Promise(final Function js) {
        this(new Resolver() {

            @Override
            public void execute(
                    final PromiseFunction<Object, Object> onFulfill,
                    final PromiseFunction<Object, Object> onReject) {

                XOneJavascript.run(js,
                        new BaseFunction() {
                            @Override
                            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                                try {
                                    // A call without arguments settles with null; an exception
                                    // thrown while settling is printed and the script gets null
                                    // back instead of an error.
                                    return onFulfill.execute(args.length > 0 ? args[0] : null);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return null;
                            }
                        }, new BaseFunction() {
                            @Override
                            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                                try {
                                    return onReject.execute(args.length > 0 ? args[0] : null);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                return null;
                            }
                        }
                );
            }
        });
        // Exposes then as a script property on the promise built from a script function.
        this.addJavascriptFunctions();
    }

    /**
     * Starts a chain: the promise is the first entry of its own new list and subscribe starts a
     * worker at once, so the resolver may already be running when the constructor returns.
     */
    public Promise(Resolver resolver) {
        promiseList = new PromiseList();
        this.resolve = resolver;
        this.promiseList.add(this);
        this.subscribe(this);
    }

    /**
     * Joins an existing chain by queuing this promise at its tail; the caller sets handlers and
     * subscribes. ArrayBlockingQueue.add throws IllegalStateException when 100 promises are
     * already waiting.
     */
    public Promise(PromiseList promiseList) {
        this.promiseList = promiseList;
        this.promiseList.add(this);
    }

    /**
     * A Promise argument comes back as is and nothing new is queued; any other value, null
     * included, starts a new chain whose resolver fulfills with it.
     */
    public static Promise resolve(final Object value) {
        if (value instanceof Promise) {
            return (Promise)value;
        }
        return new Promise(new Promise.Resolver() {
            @Override
            public void execute(Promise.PromiseFunction<Object, Object> resolve, Promise.PromiseFunction<Object, Object> reject) {
                resolve.execute(value);
            }
        });
    }

    /**
     * Same shape as resolve: a Promise argument comes back unchanged, and any other value starts a
     * chain that settles with it through the reject function, setting the error flag.
     */
    public static Promise reject(final Object value) {
        if (value instanceof Promise) {
            return (Promise)value;
        }
        return new Promise(new Promise.Resolver() {
            @Override
            public void execute(Promise.PromiseFunction<Object, Object> resolve, Promise.PromiseFunction<Object, Object> reject) {
                reject.execute(value);
            }
        });
    }

    /**
     * Waits on each promise's list future in collection order, so it returns only after every
     * chain's worker has finished. For chains ending with 1, 2 and 3 the list is [1, 2, 3]; if the
     * second wait throws, it becomes [1, exception, 3].
     */
    public static Promise all(final Collection<Promise> collection) {
        final ArrayList<Object> newCollection = new ArrayList<>(collection.size());
        for (final Promise promise : collection) {
            try {
                newCollection.add(promise.getPromiseList().getFuture().get());
            } catch (InterruptedException | ExecutionException e) {
                newCollection.add(e);
            }
        }
        // The collected list, exceptions included, becomes the fulfilled value of a new chain.
        return Promise.resolve(newCollection);
    }

    public static Promise all(final Promise ...collection) {
        return Promise.all(Arrays.asList(collection));
    }

    public static Promise race(final Promise ...collection) {
        return Promise.race(Arrays.asList(collection));
    }

    /**
     * Checks the futures in collection order on each pass, so when several are done the earliest
     * one in the collection wins; the loop does not sleep between passes.
     */
    public static Promise race(final Collection<Promise> collection) {
        // Polls the promises until the first one settles
        do {
            for (final Promise promise : collection) {
                final Future<?> future =
                        promise.getPromiseList().getFuture();
                if (future.isDone()) {
                    try {
                        // The winner's worker result is fulfilled even when that chain ended with
                        // its error flag set, because the future carries only the value, not the
                        // flag.
                        return Promise.resolve(future.get());
                    } catch (InterruptedException | ExecutionException e) {
                        return Promise.reject(e);
                    }
                } else if (future.isCancelled()) {
                    return Promise.reject(null);
                }
            }
        } while (true);
    }

    /**
     * Calling this object from script with an executor function builds a promise around it;
     * args[0] must be a Function or the cast throws.
     */
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new Promise((Function)args[0]);
    }

    /**
     * Blocks until the list's latest worker finishes. Its result is the value left by the last
     * promise that worker ran, which may be a later then in the same chain rather than this
     * promise.
     */
    public Object get() throws ExecutionException, InterruptedException {
        return this.getPromiseList().getFuture().get();
    }

    public Promise then(final Function js) {
        return this.then(js, null);
    }

    /**
     * Wraps each script function in a handler that runs it with the settled value; a null function
     * leaves that side without a handler, so the value passes through.
     */
    public Promise then(final Function jsOnFulfill, final Function jsOnReject) {
        return this.then((jsOnFulfill != null) ? new PromiseFunction() {
            @Override
            public Object execute(Object param) {
                return XOneJavascript.run(jsOnFulfill, param);
            }
        } : null, (jsOnReject != null) ? new PromiseFunction() {
            @Override
            public Object execute(Object param) {
                return XOneJavascript.run(jsOnReject, param);
            }
        } : null);
    }

    /**
     * The returned promise shares this chain's list and runs after every promise queued before it.
     */
    public Promise then(PromiseFunction onFulfill,
                        PromiseFunction onReject) {
        final Promise promise;
        // The constructor's add and the handler assignments happen under the list's lock, which
        // the worker also takes to poll, so the worker never picks up the promise before its
        // handlers are set.
        synchronized (this.promiseList) {
            promise = new Promise(this.promiseList);

            promise.onFulfill = onFulfill;
            promise.onReject = onReject;
        }

        // Starts a worker only if the list's previous worker has finished; otherwise the running
        // worker picks the new promise up.
        this.subscribe(promise);

        return promise;
    }

    public Promise then(PromiseFunction onFulfill) {
        return this.then(onFulfill, null);
    }

    /**
     * Queues a promise with only a reject handler. On a fulfilled chain it leaves the value and
     * flag alone; on a rejected one it runs onError, whose return value fulfills the chain because
     * onResolve clears the flag.
     */
    public Promise Catch(PromiseFunction onError) {
        return this.then(null, onError);
    }

    protected Resolver getResolve() {
        return this.resolve;
    }

    protected PromiseList getPromiseList() {
        return this.promiseList;
    }

    protected PromiseFunction getOnFulfill() {
        return this.onFulfill;
    }

    protected PromiseFunction getOnReject() {
        return this.onReject;
    }

    protected PromiseStatus getStatus() {
        return this.status;
    }

    protected void setStatus(PromiseStatus status) {
        this.status = status;
    }

    /**
     * Only then is set as a script property: one argument adds a fulfil handler, two add both
     * handlers, and any other count throws IllegalArgumentException.
     */
    private void addJavascriptFunctions() {
        ScriptableObject.putProperty(this, "then", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 1)
                    return Promise.this.then((Function) args[0]);
                else if (args.length == 2)
                    return Promise.this.then((Function) args[0], (Function) args[1]);
                else
                    throw new IllegalArgumentException(
                            "Incorrect parameter count");
            }
        });
    }

    /**
     * Starts a worker only when none is draining the list; the check and the worker's last empty
     * poll hold the list's lock, so a promise queued meanwhile is never missed or run twice.
     */
    public void subscribe(final Promise promise) {
        synchronized (promise.getPromiseList()) {
            if (promise.getPromiseList().isPending() == false) {
                promise.getPromiseList().setPending(true);
                // The future is kept on the list so that get, all and race can wait on it; each
                // new worker replaces the previous future.
                final Future<?> future = this.publish(promise);
                promise.getPromiseList().setFuture(future);
            }
        }
    }

    /**
     * Submits to the pool the loop that drains the given promise's list; the returned future
     * yields the value left by the last promise run.
     */
    public Future<?> publish(final Promise promise) {
        return executorService.submit(new Callable() {

            @Override
            public Object call() {
                final PromiseList promiseList =
                        promise.getPromiseList();
                promiseList.setCurrentThread(Thread.currentThread());
                // If the queue is already empty on the first poll, this stored value is what the
                // worker returns.
                Object value = promiseList.getValue();

                Promise nextPromise;

                // Runs the queued promises in order, each one receiving the previous result
                while (true) {
                    synchronized (promiseList) {
                        if ((nextPromise = promiseList.poll()) == null) {
                            promiseList.setPending(false);
                            break;
                        }
                    }
                    value = promiseList.getValue();
                    // The flag left by the previous promise decides which of this promise's
                    // handlers runs.
                    boolean hasError = promiseList.hasError();

                    final PromiseFunction onFulfill = nextPromise.getOnFulfill();
                    final PromiseFunction onReject = nextPromise.getOnReject();

                    final PromiseFunction promiseFunction = hasError ? onReject : onFulfill;
                    final Resolver resolver = nextPromise.getResolve();

                    try {
                        // A resolver takes priority over handlers. It runs synchronously on the
                        // worker and the loop moves on as soon as it returns, so the next promise
                        // sees only what the resolver had settled by then.
                        if (resolver != null) {
                            resolver.execute(
                                    Promise.this.onResolve(nextPromise),
                                    Promise.this.onReject(nextPromise));
                        } else if (promiseFunction != null) {
                            // The handler's result fulfills the promise, even when it came from
                            // the reject handler. For resolve(2), then(x -> x*3), then(x -> x+1),
                            // the list holds 2, then 6, then 7, and the worker returns 7.
                            final Object promiseFunctionObject = promiseFunction.execute(value);
                            Promise.this.onResolve(nextPromise).execute(promiseFunctionObject);
                        }
                    } catch (Exception e) {
                        // Any exception from a resolver or handler rejects the promise, with the
                        // exception itself as the value.
                        final PromiseFunction rejectFunction = Promise.this.onReject(nextPromise);
                        rejectFunction.execute(e);
                    }

                    // All promises in the loop share this list, so this reads the value just
                    // settled; it becomes the worker's result when the queue runs dry.
                    value = nextPromise.getPromiseList().getValue();
                }
                return value;
            }
        });
    }

    /**
     * Settle functions bound to one promise: they write the value and the error flag to the shared
     * list, where the next queued promise reads them, and they set the status on the promise
     * itself.
     */
    private PromiseFunction<Object, Object> onResolve(final Promise promise) {
        return new PromiseFunction<Object, Object>() {
            @Override
            public Object execute(Object param) {
                promise.setStatus(PromiseStatus.FULFILLED);
                promise.getPromiseList().setValue(param);
                promise.getPromiseList().setError(false);
                return param;
            }
        };
    }

    /**
     * Mirror of onResolve that sets the error flag, so the next queued promise runs its reject
     * handler.
     */
    private PromiseFunction<Object, Object> onReject(final Promise promise) {
        return new PromiseFunction<Object, Object>() {
            @Override
            public Object execute(Object param) {
                promise.setStatus(PromiseStatus.REJECTED);
                promise.getPromiseList().setValue(param);
                promise.getPromiseList().setError(true);
                return param;
            }
        };
    }

    /**
     * A promise's own settle state; toString returns the upper-case text stored with each
     * constant.
     */
    private enum PromiseStatus {
        PENDING ("PENDING"),
        FULFILLED ("FULFILLED"),
        REJECTED ("REJECTED");

        private String sValue;

        PromiseStatus(final String sValue) {
            this.sValue = sValue;
        }

        @Override
        public String toString() {
            return this.sValue;
        }
    }
}
