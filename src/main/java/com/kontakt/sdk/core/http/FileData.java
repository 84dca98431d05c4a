package com.kontakt.sdk.core.http;

/**
 * Downloaded content of a content action.
 */
public final class FileData {
    private final byte[] data;

    public FileData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
