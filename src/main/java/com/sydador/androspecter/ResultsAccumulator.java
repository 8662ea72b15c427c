package com.sydador.androspecter;

import soot.jimple.infoflow.handlers.ResultsAvailableHandler;
import soot.jimple.infoflow.results.InfoflowPerformanceData;
import soot.jimple.infoflow.results.InfoflowResults;
import soot.jimple.infoflow.solver.cfg.IInfoflowCFG;

/**
 * Metrics of one analysis: how many taint runs FlowDroid reported, and their merged results with
 * FlowDroid's performance data (source and sink counts, seconds per phase, memory).
 */
public final class ResultsAccumulator implements ResultsAvailableHandler {
	private final InfoflowResults results = new InfoflowResults();
	private int runs;

	public ResultsAccumulator() {
		// An own performance object, so merging adds into it instead of into a run's.
		this.results.setPerformanceData(new InfoflowPerformanceData());
	}

	@Override
	public synchronized void onResultsAvailable(IInfoflowCFG cfg, InfoflowResults runResults) {
		this.runs++;
		this.results.addAll(runResults);
	}

	public synchronized int runs() {
		return this.runs;
	}

	/** The leaks, exceptions and performance data of every run so far, merged. */
	public synchronized InfoflowResults results() {
		return this.results;
	}
}
