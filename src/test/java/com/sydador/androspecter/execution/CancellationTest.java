/*
 * Tests the cancellation helpers: a source whose token runs registered callbacks once, and a
 * deadline that runs an action after a delay unless it is closed first.
 */
package com.sydador.androspecter.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CancellationTest {
    @Test
    void cancellationRunsEachOpenCallbackOnce() {
        CancellationSource source = new CancellationSource();
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger closedRuns = new AtomicInteger();
        source.token().onCancellation(runs::incrementAndGet);
        // Closing the registration before cancelling removes its callback, so closedRuns must stay
        // at 0.
        source.token().onCancellation(closedRuns::incrementAndGet).close();
        assertTrue(source.cancel());
        // Only the first cancel reports a change; a repeated cancel returns false and runs no
        // callback again.
        assertFalse(source.cancel());
        assertEquals(1, runs.get());
        assertEquals(0, closedRuns.get());
        // After cancellation the token's check throws the standard CancellationException.
        assertThrows(CancellationException.class, source.token()::throwIfCancellationRequested);
        // A registration after cancellation runs at once.
        source.token().onCancellation(runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @Test
    void deadlineFiresAfterItsDelayUnlessClosedBefore() throws Exception {
        CountDownLatch fired = new CountDownLatch(1);
        Deadline deadline = Deadline.after(Duration.ofMillis(10), fired::countDown);
        // The 5-second wait is an upper bound for slow machines, not the expected delay of 10 ms.
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        assertTrue(deadline.isExpired());

        AtomicInteger runs = new AtomicInteger();
        Deadline closed = Deadline.after(Duration.ofMillis(200), runs::incrementAndGet);
        // The deadline is closed well before its 200 ms delay ends.
        closed.close();
        // Sleeping twice the delay gives a deadline that was not cancelled time to fire, so a zero
        // count shows that close stopped it.
        Thread.sleep(400);
        assertEquals(0, runs.get());
        assertFalse(closed.isExpired());
        // A negative delay is refused when the deadline is created.
        assertThrows(IllegalArgumentException.class, () -> Deadline.after(Duration.ofMillis(-1), () -> { }));
    }
}
