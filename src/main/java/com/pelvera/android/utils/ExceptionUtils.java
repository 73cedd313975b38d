/*
 * Rethrows any Throwable without declaring checked exceptions, first unwrapping ExecutionException
 * to its cause.
 */
package com.pelvera.android.utils;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutionException;

public class ExceptionUtils {

	private ExceptionUtils(){
		//ocultar el constructor
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUncheckedInternal(Throwable t) throws T {
		throw (T) t;
	}

	private static RuntimeException throwUnchecked(ExecutionException t) {
		Throwable cause = t.getCause();
		if (cause instanceof RuntimeException) {
			throw (RuntimeException) cause;
		}
		if (cause != null) {
			throw throwUnchecked(cause);
		} 
		throw throwUnchecked((Throwable) t);
	}
	
	@NonNull
	public static RuntimeException throwUnchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof ExecutionException) {
			throw throwUnchecked((ExecutionException) t);
		}

		throwUncheckedInternal(t);
		throw new AssertionError("Dead code!");
	}
}
