/*
 * Keeps a one-way cancelled flag and a set of callbacks, and hands out a token whose queries read
 * the flag and whose registrations go through register. cancel flips the flag and takes a snapshot
 * of the callbacks under one lock, then runs them after leaving it. Registering after cancellation
 * runs the action at once on the registering thread. Each Callback runs its action at most once,
 * whether it is fired by cancel, fired at registration or closed first. Closing the source is the
 * same as calling cancel.
 */
package com.sydador.androspecter.execution;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns cancellation and distributes a thread-safe cancellation signal to code
 * that must observe it.
 */
public final class CancellationSource implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(CancellationSource.class);

    /**
     * Guards the callbacks set and the false-to-true change of cancelled; cancelled is volatile,
     * so token reads need no lock.
     */
    private final Object lock = new Object();
    /**
     * Kept in registration order, so callbacks fire in the order they were added; Callback does
     * not override equals, so registering the same Runnable twice gives two entries.
     */
    private final Set<Callback> callbacks = new LinkedHashSet<>();
    private volatile boolean cancelled;

    private final CancellationToken token = new CancellationToken() {
        @Override
        public boolean isCancellationRequested() {
            return cancelled;
        }

        @Override
        public Registration onCancellation(final Runnable action) {
            return register(action);
        }
    };

    /**
     * Returns the observable token.
     *
     * @return cancellation token
     */
    public CancellationToken token() {
        return token;
    }

    /**
     * Requests cancellation and invokes registered callbacks once.
     *
     * @return {@code true} if this call initiated cancellation
     */
    public boolean cancel() {
        final List<Callback> pending;
        // Checking and setting the flag under the lock makes cancel idempotent: only the first
        // caller gets true, and later callers return false without firing anything.
        synchronized (lock) {
            if (cancelled) {
                return false;
            }
            cancelled = true;
            // Copying then clearing lets callbacks run outside the lock, so slow user code does
            // not block other threads that register or close.
            pending = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        // fire catches RuntimeException, so one failing callback does not stop the rest; an Error
        // still propagates and skips the remaining callbacks.
        pending.forEach(Callback::fire);
        return true;
    }

    private CancellationToken.Registration register(final Runnable action) {
        final Callback callback = new Callback(Objects.requireNonNull(action, "action"));
        // Using the same lock as cancel means a registration is either in the set before cancel's
        // snapshot or sees the flag already true, so no callback is lost.
        synchronized (lock) {
            if (!cancelled) {
                callbacks.add(callback);
                return callback;
            }
        }
        // Runs before returning, outside the lock; closing the returned registration afterwards
        // has no further effect.
        callback.fire();
        return callback;
    }

    @Override
    public void close() {
        cancel();
    }

    private final class Callback implements CancellationToken.Registration {
        /**
         * Shared by fire and close; whichever flips it from true first decides whether the action
         * runs.
         */
        private final AtomicBoolean pending = new AtomicBoolean(true);
        private final Runnable action;

        private Callback(final Runnable action) {
            this.action = action;
        }

        private void fire() {
            // The compare-and-set lets only one of several concurrent fire calls run the action,
            // and none after close.
            if (pending.compareAndSet(true, false)) {
                try {
                    action.run();
                } catch (final RuntimeException e) {
                    LOG.warn("Cancellation callback failed", e);
                }
            }
        }

        @Override
        public void close() {
            // Clearing the flag first stops a fire from cancel's snapshot that has not yet reached
            // its compare-and-set; removing the entry just frees it from the set.
            pending.set(false);
            synchronized (lock) {
                callbacks.remove(this);
            }
        }
    }
}
