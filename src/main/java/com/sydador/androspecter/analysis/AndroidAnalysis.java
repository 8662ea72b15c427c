/*
 * Opens one APK with FlowDroid and holds the resulting SetupApplication together with a thread-
 * and generation-bound AnalysisContext. It offers call-graph snapshots, inspections,
 * transformations and taint runs over that APK. Builder validates the inputs, claims the
 * process-wide ACTIVE slot, registers an abort on the cancellation token and initializes FlowDroid
 * with customizeConfiguration applied. Members that touch Soot check the context before and after
 * their work. apply and analyzeTaint discard the cached graph so that callGraph rebuilds it. close
 * releases the token registration, resets Soot if this generation is still current, and frees the
 * ACTIVE slot for the next APK.
 */
package com.sydador.androspecter.analysis;

import com.sydador.androspecter.FlowdroidUtils;
import com.sydador.androspecter.ResultsAccumulator;
import com.sydador.androspecter.execution.CancellationToken;
import com.sydador.androspecter.files.SourceSinkConfiguration;
import com.sydador.androspecter.graph.CallGraphSnapshot;
import com.sydador.androspecter.inspection.Inspection;
import com.sydador.androspecter.instrumentation.Transformation;
import com.sydador.androspecter.result.AnalysisStatus;
import com.sydador.androspecter.result.TaintAnalysisResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import soot.G;
import soot.Scene;
import soot.jimple.infoflow.InfoflowConfiguration;
import soot.jimple.infoflow.android.InfoflowAndroidConfiguration;
import soot.jimple.infoflow.android.SetupApplication;

/**
 * Owns one APK's FlowDroid execution generation and exposes deferred, typed
 * analysis members. Only one process-wide instance may be active;
 * {@link #close()} resets that generation before another APK may be opened.
 */
public final class AndroidAnalysis implements AutoCloseable {
	/**
	 * Holds the id of the open analysis, or null when none is open. openWith claims it with
	 * compareAndSet from null. close and a failed open clear it only while it still holds their
	 * own id, so a stale instance cannot free a newer analysis's slot.
	 */
	private static final AtomicReference<UUID> ACTIVE = new AtomicReference<>();

	private final AnalysisContext context;
	private FlowdroidUtils flowdroid;
	private SetupApplication application;
	private final SourceSinkConfiguration sourcesAndSinks;
	private final CancellationToken cancellation;
	private CancellationToken.Registration registration;
	private final ResultsAccumulator metrics = new ResultsAccumulator();
	private CallGraphSnapshot graph;
	/**
	 * When true, Soot's call graph must be rebuilt with constructCallgraph before the next
	 * snapshot is taken.
	 */
	private boolean graphDirty;
	private boolean closed;

	private AndroidAnalysis(AnalysisContext context, FlowdroidUtils flowdroid, SetupApplication application,
			SourceSinkConfiguration sourcesAndSinks, CancellationToken cancellation,
			CancellationToken.Registration registration, InitializationMode initializationMode) {
		this.context = context;
		this.flowdroid = flowdroid;
		this.application = application;
		this.sourcesAndSinks = sourcesAndSinks;
		this.cancellation = cancellation;
		this.registration = registration;
		// Only CLASSES_ONLY starts dirty, so its first callGraph call builds the graph; EAGER
		// snapshots Soot's existing call graph directly.
		this.graphDirty = initializationMode == InitializationMode.CLASSES_ONLY;
		// FlowDroid also reports while constructCallgraph runs with taint analysis off; only taint
		// runs count.
		application.addResultsAvailableHandler((cfg, results) -> {
			if (application.getConfig().isTaintAnalysisEnabled()) {
				this.metrics.onResultsAvailable(cfg, results);
			}
		});
	}

	public static AndroidAnalysis open(Path apk, Path androidPlatforms) {
		return AndroidAnalysis.builder(apk, androidPlatforms).open();
	}

	public static Builder builder(Path apk, Path androidPlatforms) {
		return new Builder(apk, androidPlatforms);
	}

	public UUID id() {
		return this.context.id();
	}

	public String packageName() {
		this.context.checkValid();
		return this.flowdroid.getPackageName();
	}

	public AnalysisContext context() {
		this.context.checkValid();
		return this.context;
	}

	public ResultsAccumulator metrics() {
		this.context.checkValid();
		return this.metrics;
	}

	public SourceSinkConfiguration sourcesAndSinks() {
		// Unlike the other accessors this skips checkValid, so it still answers after close or
		// from another thread.
		return this.sourcesAndSinks;
	}

	/** Constructs the graph only when requested and reuses it until invalidation. */
	public CallGraphSnapshot callGraph() {
		this.context.checkValid();
		if (this.graphDirty) {
			this.application.constructCallgraph();
			// Validity is checked again before the flag is cleared. A construction that was
			// cancelled or outlived by a Soot reset therefore throws and leaves graphDirty set, so
			// the next call retries.
			this.context.checkValid();
			this.graphDirty = false;
		}
		// The snapshot is cached and returned unchanged until apply or analyzeTaint sets it back
		// to null.
		if (this.graph == null) {
			this.graph = CallGraphSnapshot.capture(this.id(), Scene.v().getCallGraph());
		}
		this.context.checkValid();
		return this.graph;
	}

	public void inspect(Inspection inspection) {
		this.context.checkValid();
		Objects.requireNonNull(inspection, "inspection").run(this.context);
		// A cancellation, close or Soot reset that happened during the inspection surfaces here as
		// an exception.
		this.context.checkValid();
	}

	public void apply(Transformation transformation) {
		this.context.checkValid();
		Objects.requireNonNull(transformation, "transformation");
		// The cache is marked stale before the transformation runs, so even a transformation that
		// throws partway leaves callGraph rebuilding next time.
		this.graph = null;
		this.graphDirty = true;
		transformation.apply(this.context);
		this.context.checkValid();
	}

	public TaintAnalysisResult analyzeTaint() {
		return this.analyzeTaint(this.sourcesAndSinks);
	}

	/** Runs FlowDroid once for the supplied source and sink declarations. */
	public TaintAnalysisResult analyzeTaint(SourceSinkConfiguration sourcesAndSinks) {
		Objects.requireNonNull(sourcesAndSinks, "configuration");
		// Cancellation found up front is reported as a CANCELLED result with no findings. Other
		// failures of checkValid, such as closed, wrong thread or Soot reset, still throw, because
		// only CancellationException is caught.
		try {
			this.context.checkValid();
		} catch (CancellationException exception) {
			return new TaintAnalysisResult(this.id(), AnalysisStatus.CANCELLED, List.of(),
					List.of(exception.toString()));
		}
		// The snapshot is dropped before the run so that the next callGraph call rebuilds the
		// graph instead of returning one taken before the taint run.
		this.graph = null;
		this.graphDirty = true;
		TaintAnalysisResult result = this.flowdroid.runTaintAnalysisResult(sourcesAndSinks.toSourceMethods(),
				sourcesAndSinks.toSinkMethods(), this.id());
		// isValid ignores cancellation, so this only rethrows for a closed context, the wrong
		// thread or a Soot reset. Cancellation is turned into a result just below.
		if (!this.context.isValid()) {
			this.context.checkValid();
		}
		// A run that was cancelled or interrupted keeps whatever findings FlowDroid returned. Its
		// status becomes CANCELLED and an extra diagnostic is appended.
		if (this.cancellation.isCancellationRequested() || Thread.currentThread().isInterrupted()) {
			var diagnostics = new ArrayList<String>(result.diagnostics());
			diagnostics.add("Cancellation was requested by the calling application");
			return new TaintAnalysisResult(this.id(), AnalysisStatus.CANCELLED, result.findings(), diagnostics);
		}
		return result;
	}

	@Override
	public void close() {
		// The owner check runs before the closed flag, so closing from another thread always
		// throws, while a repeated close on the owner returns quietly.
		this.context.checkOwner();
		if (this.closed) {
			return;
		}
		this.closed = true;
		// The nested finally blocks make sure the Soot reset and the ACTIVE release still happen
		// when closing the registration throws.
		try {
			this.registration.close();
		} finally {
			try {
				// Soot is reset only if this analysis's generation is still current, so closing
				// after someone else's reset does not wipe a newer generation.
				if (this.context.ownsCurrentGeneration()) {
					G.reset();
				}
			} finally {
				// References are dropped to free the analysis state. Later member calls fail in
				// checkValid because the context is closed, while id() keeps working.
				this.flowdroid = null;
				this.application = null;
				this.registration = null;
				this.graph = null;
				this.context.close();
				AndroidAnalysis.ACTIVE.compareAndSet(this.context.id(), null);
			}
		}
	}

	/**
	 * Collects options before opening. The defaults are CHA, EAGER initialization, PRECISE paths,
	 * zero timeouts, the default CallbackOptions, no extra classpath, a no-op customizer, empty
	 * sources and sinks, and no cancellation.
	 */
	public static final class Builder {
		private final Path apk;
		private final Path platforms;
		private CallGraphAlgorithm algorithm = CallGraphAlgorithm.CHA;
		private SourceSinkConfiguration sourcesAndSinks = SourceSinkConfiguration.empty();
		private CancellationToken cancellation = CancellationToken.none();
		private Duration callbackTimeout = Duration.ZERO;
		private Duration taintTimeout = Duration.ZERO;
		private Duration pathTimeout = Duration.ZERO;
		private InitializationMode initializationMode = InitializationMode.EAGER;
		private PathReconstructionMode pathReconstruction = PathReconstructionMode.PRECISE;
		private CallbackOptions callbacks = CallbackOptions.defaults();
		private List<Path> additionalClasspath = List.of();
		private Consumer<InfoflowAndroidConfiguration> flowDroidCustomizer = configuration -> {
		};

		private Builder(Path apk, Path platforms) {
			// Paths are stored absolute and normalized so that samePath can compare the
			// customizer's output with them by plain equality.
			this.apk = Objects.requireNonNull(apk, "apk").toAbsolutePath().normalize();
			this.platforms = Objects.requireNonNull(platforms, "platforms").toAbsolutePath().normalize();
		}

		public Builder callGraphAlgorithm(CallGraphAlgorithm algorithm) {
			this.algorithm = Objects.requireNonNull(algorithm, "algorithm");
			return this;
		}

		public Builder initializationMode(InitializationMode initializationMode) {
			this.initializationMode = Objects.requireNonNull(initializationMode, "mode");
			return this;
		}

		public Builder pathReconstruction(PathReconstructionMode pathReconstruction) {
			this.pathReconstruction = Objects.requireNonNull(pathReconstruction, "mode");
			return this;
		}

		public Builder callbacks(CallbackOptions callbacks) {
			this.callbacks = Objects.requireNonNull(callbacks, "options");
			return this;
		}

		/**
		 * Each call replaces the previous list. Duplicates after normalization are kept once, in
		 * first-seen order. An entry containing the path separator is rejected, because once
		 * joined it would split into several entries; with ":" as the separator, a path "a:b"
		 * would become "a" and "b".
		 */
		public Builder additionalClasspath(Path... classpath) {
			Objects.requireNonNull(classpath, "entries");
			var uniqueEntries = new LinkedHashSet<Path>();
			for (Path entry : classpath) {
				Path normalized = Objects.requireNonNull(entry, "classpath entry").toAbsolutePath().normalize();
				if (normalized.toString().indexOf(File.pathSeparatorChar) >= 0) {
					throw new IllegalArgumentException("Classpath entry contains the path separator: " + normalized);
				}
				uniqueEntries.add(normalized);
			}
			this.additionalClasspath = List.copyOf(uniqueEntries);
			return this;
		}

		/** Applies an arbitrary FlowDroid edit against a private copied configuration. */
		public Builder configureFlowDroid(Consumer<InfoflowAndroidConfiguration> customizer) {
			this.flowDroidCustomizer = Objects.requireNonNull(customizer, "customizer");
			return this;
		}

		public Builder sourcesAndSinks(SourceSinkConfiguration sourcesAndSinks) {
			this.sourcesAndSinks = Objects.requireNonNull(sourcesAndSinks, "configuration");
			return this;
		}

		public Builder cancellationToken(CancellationToken cancellation) {
			this.cancellation = Objects.requireNonNull(cancellation, "token");
			return this;
		}

		public Builder callbackTimeout(Duration timeout) {
			this.callbackTimeout = Builder.validDuration(timeout);
			return this;
		}

		public Builder taintTimeout(Duration timeout) {
			this.taintTimeout = Builder.validDuration(timeout);
			return this;
		}

		public Builder pathTimeout(Duration timeout) {
			this.pathTimeout = Builder.validDuration(timeout);
			return this;
		}

		/**
		 * The upper bound keeps seconds() within int range. Exactly Integer.MAX_VALUE seconds
		 * passes, but any extra nanoseconds make compareTo positive and are rejected, so
		 * toIntExact cannot overflow.
		 */
		private static Duration validDuration(Duration timeout) {
			Objects.requireNonNull(timeout, "timeout");
			if (timeout.isNegative()) {
				throw new IllegalArgumentException("Timeout must not be negative");
			}
			if (timeout.compareTo(Duration.ofSeconds(Integer.MAX_VALUE)) > 0) {
				throw new IllegalArgumentException("Timeout exceeds FlowDroid's supported range");
			}
			return timeout;
		}

		private static int seconds(Duration duration) {
			// Any fractional second rounds up, so a nonzero timeout never becomes 0. For example,
			// 1.2 s gives 1 + 1 = 2, 500 ms gives 0 + 1 = 1, and 3 s stays 3.
			return Math.toIntExact(duration.getSeconds() + (duration.getNano() == 0 ? 0 : 1));
		}

		/**
		 * Passed to initializeFlowdroid as a callback. It writes the managed settings into the
		 * configuration, runs the user customizer on a copy, validates that copy and only then
		 * copies it back.
		 */
		private void customizeConfiguration(InfoflowAndroidConfiguration configuration) {
			this.cancellation.throwIfCancellationRequested();
			configuration.getCallbackConfig().setCallbackAnalysisTimeout(Builder.seconds(this.callbackTimeout));
			configuration.setDataFlowTimeout(Builder.seconds(this.taintTimeout));
			configuration.getPathConfiguration().setPathReconstructionTimeout(Builder.seconds(this.pathTimeout));
			configuration.getPathConfiguration()
					.setPathReconstructionMode(switch (this.pathReconstruction) {
						case NONE -> InfoflowConfiguration.PathReconstructionMode.NoPaths;
						case FAST -> InfoflowConfiguration.PathReconstructionMode.Fast;
						case PRECISE -> InfoflowConfiguration.PathReconstructionMode.Precise;
					});
			configuration.getCallbackConfig().setEnableCallbacks(this.callbacks.enabled());
			configuration.getCallbackConfig()
					.setCallbackAnalyzer(this.callbacks.analyzer() == CallbackOptions.Analyzer.DEFAULT
							? InfoflowAndroidConfiguration.CallbackAnalyzer.Default
							: InfoflowAndroidConfiguration.CallbackAnalyzer.Fast);
			configuration.getCallbackConfig().setMaxCallbacksPerComponent(this.callbacks.maxCallbacksPerComponent());
			configuration.getCallbackConfig().setMaxAnalysisCallbackDepth(this.callbacks.maxAnalysisDepth());
			configuration.getAnalysisFileConfig().setAdditionalClasspath(this.additionalClasspath.stream()
					.map(Path::toString)
					.collect(Collectors.joining(File.pathSeparator)));
			// The customizer edits a copy, so a rejected edit leaves the real configuration
			// untouched.
			InfoflowAndroidConfiguration customized = FlowDroidConfigurationCopy.copy(configuration);
			G expectedGeneration = G.v();
			// The three static FlowDroid settings are recorded so that changes can be detected,
			// and the finally block restores them even when the customizer throws.
			boolean previousAccessPathResults = InfoflowConfiguration.getOneResultPerAccessPath();
			String previousBaseDirectory = InfoflowConfiguration.getBaseDirectory();
			boolean previousActivityEntries = InfoflowAndroidConfiguration.getCreateActivityEntryMethods();
			try {
				this.flowDroidCustomizer.accept(customized);
				this.cancellation.throwIfCancellationRequested();
				if (G.v() != expectedGeneration) {
					throw new IllegalStateException("FlowDroid customizer must not reset Soot");
				}
				if (previousAccessPathResults != InfoflowConfiguration.getOneResultPerAccessPath()
						|| !Objects.equals(previousBaseDirectory, InfoflowConfiguration.getBaseDirectory())
						|| previousActivityEntries != InfoflowAndroidConfiguration.getCreateActivityEntryMethods()) {
					throw new IllegalArgumentException("FlowDroid customizer must not change global static settings");
				}
				// samePath returns false for null, so a customizer that clears the target APK or
				// the platform directory is also rejected.
				if (!Builder.samePath(customized.getAnalysisFileConfig().getTargetAPKFile(), this.apk)
						|| !Builder.samePath(customized.getAnalysisFileConfig().getAndroidPlatformDir(), this.platforms)
						|| !Objects.equals(customized.getAnalysisFileConfig().getSourceSinkFile(),
								configuration.getAnalysisFileConfig().getSourceSinkFile())) {
					throw new IllegalArgumentException("FlowDroid customizer must not change managed input files");
				}
				if (customized.getSootIntegrationMode() != configuration.getSootIntegrationMode()
						|| !customized.isTaintAnalysisEnabled()) {
					throw new IllegalArgumentException(
							"FlowDroid customizer must preserve Soot ownership and taint execution");
				}
				// The classpath is validated again because the customizer may have replaced the
				// joined value set above.
				Builder.validateClasspath(customized.getAnalysisFileConfig().getAdditionalClasspath());
				FlowDroidConfigurationCopy.copyInto(customized, configuration);
			} finally {
				InfoflowConfiguration.setOneResultPerAccessPath(previousAccessPathResults);
				InfoflowConfiguration.setBaseDirectory(previousBaseDirectory);
				InfoflowAndroidConfiguration.setCreateActivityEntryMethods(previousActivityEntries);
			}
		}

		private static boolean samePath(File actual, Path expected) {
			return actual != null && actual.toPath().toAbsolutePath().normalize().equals(expected);
		}

		private static void validateClasspath(String classpath) {
			if (classpath == null || classpath.isEmpty()) {
				return;
			}
			// The -1 limit keeps trailing empty strings, so "a:" or "a::b" is reported as having
			// an empty entry instead of the empty part being silently dropped. Pattern.quote makes
			// the separator match literally.
			for (String entry : classpath.split(Pattern.quote(File.pathSeparator), -1)) {
				if (entry.isEmpty()) {
					throw new IllegalArgumentException("Additional classpath must not contain empty entries");
				}
				Path path = Path.of(entry);
				// An entry passes only if it is a regular file or a directory and is readable.
				if ((!Files.isRegularFile(path) && !Files.isDirectory(path)) || !Files.isReadable(path)) {
					throw new IllegalArgumentException("Additional classpath entry is not readable: " + path);
				}
			}
		}

		public AndroidAnalysis open() {
			return this.openWith(new FlowdroidUtils(this.apk.toString()));
		}

		AndroidAnalysis openWith(FlowdroidUtils flowdroid) {
			this.cancellation.throwIfCancellationRequested();
			// Inputs are checked before ACTIVE is claimed, so bad paths fail without touching the
			// slot or Soot.
			if (!Files.isRegularFile(this.apk) || !Files.isReadable(this.apk)) {
				throw new IllegalArgumentException("APK is not readable: " + this.apk);
			}
			if (!Files.isDirectory(this.platforms)) {
				throw new IllegalArgumentException("Android platforms directory is missing: " + this.platforms);
			}
			Builder.validateClasspath(this.additionalClasspath.stream()
					.map(Path::toString)
					.collect(Collectors.joining(File.pathSeparator)));
			UUID analysisId = UUID.randomUUID();
			// Claiming the slot is atomic, so two concurrent opens cannot both succeed; the loser
			// throws without any cleanup.
			if (!AndroidAnalysis.ACTIVE.compareAndSet(null, analysisId)) {
				throw new IllegalStateException(
						"Another AndroidAnalysis is open; close it before opening a new analysis");
			}
			CancellationToken.Registration owned = null;
			boolean initializationStarted = false;
			try {
				// Registering before initialization lets a cancellation that arrives during
				// initializeFlowdroid call abortAnalysis. requireNonNull makes sure the cleanup
				// always has a registration to close.
				owned = Objects.requireNonNull(this.cancellation.onCancellation(flowdroid::abortAnalysis),
						"cancellation registration");
				this.cancellation.throwIfCancellationRequested();
				// The flag is set just before initialization, so only failures from that point on
				// reset Soot. Earlier failures leave whatever generation already existed.
				initializationStarted = true;
				SetupApplication application = flowdroid.initializeFlowdroid(this.platforms.toString(), null,
						this.algorithm.name(), this::customizeConfiguration, this.initializationMode);
				this.cancellation.throwIfCancellationRequested();
				// The context is captured after initialization, so its weak generation is the G
				// instance FlowDroid ended up using.
				return new AndroidAnalysis(AnalysisContext.capture(analysisId, this.cancellation), flowdroid,
						application, this.sourcesAndSinks, this.cancellation, owned, this.initializationMode);
			} catch (RuntimeException | Error exception) {
				if (owned != null) {
					try {
						owned.close();
					} catch (RuntimeException | Error cleanupException) {
						if (cleanupException != exception) {
							exception.addSuppressed(cleanupException);
						}
					}
				}
				try {
					if (initializationStarted) {
						G.reset();
					}
				} catch (RuntimeException | Error cleanupException) {
					if (cleanupException != exception) {
						exception.addSuppressed(cleanupException);
					}
				} finally {
					// The finally block releases the slot even when G.reset itself throws.
					AndroidAnalysis.ACTIVE.compareAndSet(analysisId, null);
				}
				throw exception;
			}
		}
	}
}
