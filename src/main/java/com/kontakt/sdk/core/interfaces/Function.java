package com.kontakt.sdk.core.interfaces;

public interface Function<F, T> {
    T apply(F input);
}
