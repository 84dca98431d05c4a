package com.kontakt.sdk.core;

/**
 * Kind of content a content action points to; UNKNOWN when the cloud names none.
 */
public enum ContentCategory {
    IMAGE,
    VIDEO,
    AUDIO,
    TEXT,
    UNKNOWN
}
