package com.kontakt.sdk.core.http;

/**
 * Outcome of one request: the HTTP status and the value read from the answer, if any.
 */
public final class HttpResult<T> {
    private final int statusCode;
    private final T value;

    public HttpResult(int statusCode, T value) {
        this.statusCode = statusCode;
        this.value = value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
