package com.android.internal.util;

/**
 * Stand-in for the platform's hidden Predicate, which ACRA 4.9.2 calls and API 35 no longer has.
 */
public interface Predicate<T> {
	boolean apply(T t);
}
