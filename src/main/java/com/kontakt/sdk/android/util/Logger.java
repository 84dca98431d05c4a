package com.kontakt.sdk.android.util;

import android.util.Log;

/**
 * Logs the SDK's messages under one tag; the parts of a message are joined in order.
 */
public final class Logger {
    private static final String TAG = "KontaktSDK";

    private Logger() {
    }

    public static void d(String message, String... parts) {
        Log.d(TAG, join(message, parts));
    }

    public static void e(String message, String... parts) {
        Log.e(TAG, join(message, parts));
    }

    private static String join(String message, String[] parts) {
        StringBuilder builder = new StringBuilder(message);
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
