package com.sydador.androspecter.execution;

import java.util.Objects;
import java.util.concurrent.CancellationException;

/**
 * Lightweight cancellation handle passed by task owners into long-running work.
 */
public interface CancellationToken {

    /** @return whether cancellation has been requested */
    boolean isCancellationRequested();

    /**
     * Registers a callback for cancellation. The callback is invoked immediately
     * when the token is already cancelled. Closing the returned registration
     * removes the callback.
     */
    Registration onCancellation(Runnable action);

    /** Throws if cancellation was requested or the current thread is interrupted. */
    default void throwIfCancellationRequested() {
        // An interrupted thread also counts as cancelled. isInterrupted() leaves the interrupt
        // flag set.
        if (isCancellationRequested() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Operation cancelled");
        }
    }

    /** A token that is never cancelled. */
    static CancellationToken none() {
        // Shared singleton. It holds no state, so registrations are never retained.
        return NeverCancelled.INSTANCE;
    }

    @FunctionalInterface
    interface Registration extends AutoCloseable {
        /**
         * Overriding close() without a throws clause lets try-with-resources use a Registration
         * without catching Exception.
         */
        @Override
        void close();
    }

    final class NeverCancelled {
        private static final CancellationToken INSTANCE = new CancellationToken() {
            @Override
            public boolean isCancellationRequested() {
                return false;
            }

            @Override
            public Registration onCancellation(final Runnable action) {
                // Null is still rejected, matching real tokens. The action is never stored or run.
                Objects.requireNonNull(action, "action");
                return () -> {
                    // There is no signal that can arrive.
                };
            }
        };

        private NeverCancelled() {
        }
    }
}
