package com.pelvera.android.blelibrary.core.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

/**
 * Sink for log output; callers pass an android.util.Log priority with either literal text or a
 * string resource id plus format arguments.
 */
public interface ILogger {
    /**
     * Logs a message with the given priority.
     *
     * @param priority the message priority. A constant from {@link android.util.Log}.
     * @param message  the message to log.
     */
    public void log(int priority, @NonNull String message);

    /**
     * Logs a message from a string resource with the given priority.
     *
     * @param priority the message priority. A constant from {@link android.util.Log}.
     * @param message  the message to log.
     * @param args     message arguments, if exists.
     */
    public void log(int priority, @StringRes int message, @Nullable Object... args);
}
