package com.kontakt.sdk.android.factory;

/**
 * Decides whether a scanned object is kept.
 */
public interface Filter<T> {
    boolean apply(T object);
}
