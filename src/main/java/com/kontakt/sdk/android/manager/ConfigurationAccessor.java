package com.kontakt.sdk.android.manager;

/**
 * Holds a configuration of type T that its owner hands over with init.
 */
public interface ConfigurationAccessor<T> {

    /**
     * Returns what init was last given.
     */
    T getConfiguration();

    /**
     * The owner calls this before handing the holder any work.
     */
    void init(T configuration);
}
