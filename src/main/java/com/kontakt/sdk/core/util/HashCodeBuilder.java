package com.kontakt.sdk.core.util;

/**
 * Combines field hashes in order, as 31 * result + hash; null counts as 0.
 */
public final class HashCodeBuilder {
    private int result = 17;

    private HashCodeBuilder() {
    }

    public static HashCodeBuilder init() {
        return new HashCodeBuilder();
    }

    public HashCodeBuilder append(Object value) {
        result = 31 * result + (value == null ? 0 : value.hashCode());
        return this;
    }

    public int build() {
        return result;
    }
}
