package com.sydador.androspecter.analysis;

import com.sydador.androspecter.execution.CancellationToken;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.UUID;

import soot.G;

/**
 * Generation-bound handle for an active FlowDroid analysis.
 *
 * <p>
 * Contexts are confined to the instance constructor thread. The handle records
 * a weak identity for Soot's current {@link G} generation; resetting Soot
 * invalidates it without retaining a large analysis generation.
 */
public final class AnalysisContext implements AutoCloseable {
	private final UUID id;
	/**
	 * Weak, so an open context never keeps an old generation alive. Once that generation is
	 * collected, get() returns null and the identity check fails.
	 */
	private final WeakReference<G> generation;
	private final Thread owner;
	private final CancellationToken cancellation;
	/**
	 * Volatile because isValid may read it from any thread.
	 */
	private volatile boolean closed;

	private AnalysisContext(UUID id, CancellationToken cancellation) {
		this.id = Objects.requireNonNull(id, "id");
		this.cancellation = Objects.requireNonNull(cancellation, "cancellation");
		this.generation = new WeakReference<>(G.v());
		this.owner = Thread.currentThread();
	}

	public static AnalysisContext capture() {
		return AnalysisContext.capture(CancellationToken.none());
	}

	public static AnalysisContext capture(CancellationToken cancellation) {
		return AnalysisContext.capture(UUID.randomUUID(), cancellation);
	}

	static AnalysisContext capture(UUID id, CancellationToken cancellation) {
		return new AnalysisContext(id, cancellation);
	}

	public UUID id() {
		return this.id;
	}

	/**
	 * Checks that the context is used on its owning thread, is still open,
	 * belongs to Soot's current generation and has not been cancelled.
	 */
	public void checkValid() {
		// The owner check comes first, so a foreign thread gets the thread error even when the
		// context is closed or stale.
		this.checkOwner();
		if (this.closed) {
			throw new IllegalStateException("Analysis context is closed: " + this.id);
		}
		if (!this.ownsCurrentGeneration()) {
			throw new IllegalStateException("Soot was reset after analysis " + this.id + " was created");
		}
		this.cancellation.throwIfCancellationRequested();
	}

	/**
	 * Non-throwing variant; unlike checkValid, it ignores cancellation.
	 */
	public boolean isValid() {
		return !this.closed && this.owner == Thread.currentThread() && this.ownsCurrentGeneration();
	}

	boolean ownsCurrentGeneration() {
		return this.generation.get() == G.v();
	}

	void checkOwner() {
		if (this.owner != Thread.currentThread()) {
			throw new IllegalStateException("Analysis " + this.id + " must be used on its creating thread");
		}
	}

	@Override
	public void close() {
		this.checkOwner();
		this.closed = true;
	}
}
