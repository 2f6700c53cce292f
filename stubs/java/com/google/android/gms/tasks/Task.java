/*
 * Stand-in for Google Play services' Task, which Firebase's stand-ins hand back (the real library
 * comes with the Google services that can't be had here). A task here is already finished, with
 * its result, when it is returned, so a listener is called at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {

	private final T result;

	private Task(T result) {
		this.result = result;
	}

	public static <T> Task<T> forResult(T result) {
		return new Task<T>(result);
	}

	/** The work behind a task here is done on this device and has no way to fail. */
	public boolean isSuccessful() {
		return true;
	}

	public T getResult() {
		return result;
	}

	/** Null: the task succeeded. */
	public Exception getException() {
		return null;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}
}
