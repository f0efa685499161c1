/*
 * Tracing hooks whose bodies are empty, so every call has no effect.
 */
package app.twofactor;

/**
 * No-op tracing hooks.
 */
public final class Diagnostics {

    public static void traceWith(String tag, String detail) {}

    public static void trace(String message) {}

}
