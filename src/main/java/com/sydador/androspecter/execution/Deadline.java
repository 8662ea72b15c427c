/*
 * Runs an action once after a delay on its own single daemon thread, unless closed first. The
 * scheduled task and close race on the pending flag: whichever flips it first decides, so the
 * action runs at most once and never starts after close has cleared the flag. expired records that
 * the action was started, not that it finished. Each instance owns its executor and shuts it down
 * when the task ends or on close.
 */
package com.sydador.androspecter.execution;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot timeout watchdog. Closing it before expiry atomically prevents the
 * timeout callback from running.
 */
public final class Deadline implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(Deadline.class);

    private final ScheduledExecutorService scheduler;
    private final ScheduledFuture<?> scheduled;
    private final AtomicBoolean pending = new AtomicBoolean(true);
    /**
     * Set before the action runs, so isExpired is true even if the action throws.
     */
    private volatile boolean expired;

    private Deadline(final long delayNanos, final Runnable action) {
        // A daemon thread means an unexpired watchdog does not keep the JVM running.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            final Thread thread = new Thread(task, "androspecter-deadline");
            thread.setDaemon(true);
            return thread;
        });
        this.scheduled = scheduler.schedule(() -> {
            try {
                if (pending.compareAndSet(true, false)) {
                    expired = true;
                    action.run();
                }
            } catch (final RuntimeException e) {
                LOG.warn("Deadline callback failed", e);
            } finally {
                // The executor serves this one task only, so shutting it down here lets its thread
                // end.
                scheduler.shutdown();
            }
        }, delayNanos, TimeUnit.NANOSECONDS);
    }

    /** Starts a timeout watchdog for the supplied duration. */
    public static Deadline after(final Duration delay, final Runnable action) {
        Objects.requireNonNull(delay, "delay");
        Objects.requireNonNull(action, "action");
        // Zero is allowed and schedules the action to run as soon as possible.
        if (delay.isNegative()) {
            throw new IllegalArgumentException("Deadline duration must not be negative");
        }
        final long nanos;
        try {
            // toNanos overflows a long beyond roughly 292 years, which is reported as an illegal
            // argument.
            nanos = delay.toNanos();
        } catch (final ArithmeticException e) {
            throw new IllegalArgumentException("Deadline duration is too large", e);
        }
        return new Deadline(nanos, action);
    }

    /** @return true when the callback was triggered */
    public boolean isExpired() {
        return expired;
    }

    @Override
    public void close() {
        // Cleared before cancelling so a task that has started but not reached its compare-and-set
        // skips the action; cancel(false) does not interrupt an action already running.
        pending.set(false);
        scheduled.cancel(false);
        scheduler.shutdown();
    }
}
