package com.sydador.androspecter;

import com.sydador.androspecter.analysis.InitializationMode;
import com.sydador.androspecter.metadata.ApkInfo;
import com.sydador.androspecter.result.AnalysisStatus;
import com.sydador.androspecter.result.TaintAnalysisResult;
import com.sydador.androspecter.result.TaintEndpoint;
import com.sydador.androspecter.result.TaintFinding;
import com.sydador.androspecter.result.TaintPathStep;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import soot.SootMethod;
import soot.jimple.Stmt;
import soot.jimple.infoflow.InfoflowConfiguration;
import soot.jimple.infoflow.android.InfoflowAndroidConfiguration;
import soot.jimple.infoflow.android.SetupApplication;
import soot.jimple.infoflow.android.data.AndroidMethod;
import soot.jimple.infoflow.results.AbstractResultSourceSinkInfo;
import soot.jimple.infoflow.results.DataFlowResult;
import soot.jimple.infoflow.results.InfoflowResults;
import soot.jimple.infoflow.solver.cfg.IInfoflowCFG;

/**
 * Drives FlowDroid for one APK: sets up Soot, builds the call graph and turns FlowDroid's taint
 * results into the project's result types.
 */
public final class FlowdroidUtils {
	private final String apkPath;
	/** Volatile because abortAnalysis may run on any thread. */
	private volatile SetupApplication application;
	/** The control-flow graph of the latest FlowDroid run, which maps statements to their methods. */
	private IInfoflowCFG cfg;
	/** Set by abortAnalysis, which may run on any thread. */
	private volatile boolean aborted;

	public FlowdroidUtils(String apkPath) {
		this.apkPath = apkPath;
	}

	public SetupApplication initializeFlowdroid(String androidPlatforms, String sourceSinkFile,
			String callGraphAlgorithm, Consumer<InfoflowAndroidConfiguration> customizer, InitializationMode mode) {
		InfoflowAndroidConfiguration config = new InfoflowAndroidConfiguration();
		// The managed files are set before the customizer, which checks that they stay unchanged.
		config.getAnalysisFileConfig().setTargetAPKFile(new File(this.apkPath));
		config.getAnalysisFileConfig().setAndroidPlatformDir(new File(androidPlatforms));
		if (sourceSinkFile != null) {
			config.getAnalysisFileConfig().setSourceSinkFile(new File(sourceSinkFile));
		}
		config.setCallgraphAlgorithm(InfoflowConfiguration.CallgraphAlgorithm.valueOf(callGraphAlgorithm));
		config.setMergeDexFiles(true);
		customizer.accept(config);
		SetupApplication created = new ReusableSetupApplication(config);
		created.addResultsAvailableHandler((runCfg, results) -> this.cfg = runCfg);
		this.application = created;
		if (mode == InitializationMode.EAGER) {
			created.constructCallgraph();
		} else {
			FlowdroidUtils.loadClasses(created);
		}
		// Soot now belongs to this analysis; later runs must not reset it.
		config.setSootIntegrationMode(InfoflowConfiguration.SootIntegrationMode.UseExistingInstance);
		return created;
	}

	/**
	 * Runs only the Soot set-up that constructCallgraph starts with, so that a later call graph has
	 * the same options and edges as an eager one. SetupApplication offers it under no public name.
	 */
	private static void loadClasses(SetupApplication application) {
		try {
			Method initializeSoot = SetupApplication.class.getDeclaredMethod("initializeSoot");
			initializeSoot.setAccessible(true);
			initializeSoot.invoke(application);
		} catch (InvocationTargetException failure) {
			if (failure.getCause() instanceof RuntimeException runtime) {
				throw runtime;
			}
			throw new IllegalStateException("Soot initialization failed", failure.getCause());
		} catch (ReflectiveOperationException failure) {
			throw new IllegalStateException("This FlowDroid version cannot load classes only", failure);
		}
	}

	public String getPackageName() {
		try {
			return ApkInfo.read(Path.of(this.apkPath)).packageName();
		} catch (IOException failure) {
			throw new UncheckedIOException(failure);
		}
	}

	public TaintAnalysisResult runTaintAnalysisResult(Set<AndroidMethod> sources, Set<AndroidMethod> sinks,
			UUID analysisId) {
		InfoflowResults results;
		try {
			results = this.application.runInfoflow(sources, sinks);
		} catch (IOException | RuntimeException failure) {
			return new TaintAnalysisResult(analysisId, AnalysisStatus.FAILED, List.of(), List.of(failure.toString()));
		}
		if (results == null) {
			return new TaintAnalysisResult(analysisId, AnalysisStatus.FAILED, List.of(),
					List.of("FlowDroid found no entry points in the APK"));
		}
		List<TaintFinding> findings = new ArrayList<>();
		for (DataFlowResult flow : results.getResultSet()) {
			Stmt[] path = flow.getSource().getPath();
			List<TaintPathStep> steps = new ArrayList<>();
			if (path != null) {
				for (Stmt statement : path) {
					steps.add(new TaintPathStep(this.methodOf(statement), statement.toString()));
				}
			}
			findings.add(new TaintFinding(this.endpoint(flow.getSource()), this.endpoint(flow.getSink()), steps,
					path != null));
		}
		List<String> diagnostics = new ArrayList<>();
		int state = results.getTerminationState();
		if ((state & InfoflowResults.TERMINATION_DATA_FLOW_TIMEOUT) != 0) {
			diagnostics.add("Data flow analysis timed out");
		}
		if ((state & InfoflowResults.TERMINATION_PATH_RECONSTRUCTION_TIMEOUT) != 0) {
			diagnostics.add("Path reconstruction timed out");
		}
		int timeouts = diagnostics.size();
		if ((state & InfoflowResults.TERMINATION_DATA_FLOW_OOM) != 0) {
			diagnostics.add("Data flow analysis ran out of memory");
		}
		if ((state & InfoflowResults.TERMINATION_PATH_RECONSTRUCTION_OOM) != 0) {
			diagnostics.add("Path reconstruction ran out of memory");
		}
		if (results.getExceptions() != null) {
			diagnostics.addAll(results.getExceptions());
		}
		// FlowDroid's timeout watchers also record each timeout as this exception.
		timeouts += Collections.frequency(diagnostics, "Timeout reached");
		// Stopping its solvers for a timeout, lack of memory or an abort, FlowDroid also interrupts the
		// threads that wait on them, this one among them; that interrupt is no cancellation. A timeout
		// that fires before the solver starts leaves the state at success.
		if (state != InfoflowResults.TERMINATION_SUCCESS || timeouts > 0 || this.aborted) {
			Thread.interrupted();
		}
		// A failure outweighs a timeout.
		AnalysisStatus status = diagnostics.size() > timeouts ? AnalysisStatus.FAILED
				: timeouts > 0 ? AnalysisStatus.TIMED_OUT : AnalysisStatus.SUCCESS;
		return new TaintAnalysisResult(analysisId, status, findings, diagnostics);
	}

	private TaintEndpoint endpoint(AbstractResultSourceSinkInfo info) {
		Stmt statement = info.getStmt();
		String text = statement.toString();
		return new TaintEndpoint(text, this.methodOf(statement), text,
				statement.containsInvokeExpr() ? statement.getInvokeExpr().getMethod().getSignature() : null,
				info.getAccessPath() == null ? null : info.getAccessPath().toString());
	}

	private String methodOf(Stmt statement) {
		SootMethod method = this.cfg == null ? null : this.cfg.getMethodOf(statement);
		return method == null ? null : method.getSignature();
	}

	/** Asks FlowDroid to stop; does nothing before FlowDroid is set up. */
	public void abortAnalysis() {
		SetupApplication current = this.application;
		if (current != null) {
			this.aborted = true;
			current.abortAnalysis();
		}
	}
}
