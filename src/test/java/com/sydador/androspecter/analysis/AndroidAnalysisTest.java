/*
 * Tests AndroidAnalysis end to end on the sample APK: call graphs from both initialization modes,
 * taint runs with and without paths, reruns on one analysis, cancelled, failed, timed-out and
 * interrupted runs, input and customizer checks, inspection, and transformation pipelines. Only
 * one analysis may be open at a time, as openRejectsBadInputsAndASecondAnalysis shows, so every
 * test opens its analysis in try-with-resources and closes it before the next open. Most tests
 * start from builder(), which adds the single source and sink that make up the sample's leak.
 */
package com.sydador.androspecter.analysis;

import static com.sydador.androspecter.TestApk.GET_DEVICE_ID;
import static com.sydador.androspecter.TestApk.LOG_I;
import static com.sydador.androspecter.TestApk.ON_CREATE;
import static com.sydador.androspecter.TestApk.SEND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sydador.androspecter.TestApk;
import com.sydador.androspecter.execution.CancellationSource;
import com.sydador.androspecter.execution.Deadline;
import com.sydador.androspecter.files.SourceSinkConfiguration;
import com.sydador.androspecter.graph.CallGraphSnapshot;
import com.sydador.androspecter.inspection.Inspection;
import com.sydador.androspecter.instrumentation.TransformationPipeline;
import com.sydador.androspecter.result.AnalysisStatus;
import com.sydador.androspecter.result.TaintAnalysisResult;
import com.sydador.androspecter.result.TaintFinding;
import com.sydador.androspecter.result.TaintPathStep;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soot.Body;
import soot.Scene;
import soot.jimple.Stmt;
import soot.jimple.infoflow.InfoflowConfiguration;
import soot.jimple.infoflow.results.InfoflowPerformanceData;

class AndroidAnalysisTest {
    /**
     * getDeviceId as the only source and Log.i as the only sink, so the sample holds exactly one
     * leak.
     */
    private static final SourceSinkConfiguration LEAK = SourceSinkConfiguration.builder()
            .source(GET_DEVICE_ID).sink(LOG_I).build();

    private static AndroidAnalysis.Builder builder() {
        return AndroidAnalysis.builder(TestApk.sample(), TestApk.platforms()).sourcesAndSinks(LEAK);
    }

    @Test
    void eagerAndClassesOnlyOpenTheSameCallGraph() {
        List<?> eagerEdges;
        // The default mode from open(apk, platforms) is the eager side that the CLASSES_ONLY
        // analysis is compared against.
        AndroidAnalysis eager = AndroidAnalysis.open(TestApk.sample(), TestApk.platforms());
        // Naming an existing variable as the resource keeps eager in scope after closing, for the
        // check that callGraph then throws.
        try (eager) {
            assertEquals(TestApk.PACKAGE, eager.packageName());
            CallGraphSnapshot graph = eager.callGraph();
            assertTrue(graph.calleesOf(ON_CREATE).containsAll(List.of(GET_DEVICE_ID, SEND)));
            assertTrue(graph.containsEdge(SEND, LOG_I));
            // The edges are copied out while open, since callGraph throws once the analysis is
            // closed.
            eagerEdges = graph.edges();
        }
        assertThrows(IllegalStateException.class, eager::callGraph);
        try (AndroidAnalysis lazy = builder().initializationMode(InitializationMode.CLASSES_ONLY).open()) {
            // List equality also demands the same edge order, not only the same edges.
            assertEquals(eagerEdges, lazy.callGraph().edges());
        }
    }

    @Test
    void analyzeTaintFindsTheLeakWithItsPath() {
        try (AndroidAnalysis analysis = builder().open()) {
            TaintAnalysisResult result = analysis.analyzeTaint();
            assertEquals(AnalysisStatus.SUCCESS, result.status(), result.diagnostics()::toString);
            // getFirst throws on an empty list, so a missing finding fails here before the size
            // check.
            TaintFinding finding = result.findings().getFirst();
            assertEquals(1, result.findings().size());
            assertEquals(GET_DEVICE_ID, finding.source().invokedMethodSignature());
            assertEquals(ON_CREATE, finding.source().methodSignature());
            assertEquals(LOG_I, finding.sink().invokedMethodSignature());
            assertEquals(SEND, finding.sink().methodSignature());
            assertTrue(finding.pathAvailable());
            // Three path steps: two statements in onCreate, then one in send where Log.i is
            // called.
            assertEquals(List.of(ON_CREATE, ON_CREATE, SEND),
                    finding.path().stream().map(TaintPathStep::methodSignature).toList());
        }
        // With path reconstruction off the finding still exists but reports no path and an empty
        // step list.
        try (AndroidAnalysis analysis = builder().pathReconstruction(PathReconstructionMode.NONE).open()) {
            TaintFinding finding = analysis.analyzeTaint().findings().getFirst();
            assertFalse(finding.pathAvailable());
            assertTrue(finding.path().isEmpty());
        }
    }

    /** Also runs a configuration read from a file, and checks the metrics of both taint runs. */
    @Test
    void callGraphAndAnalyzeTaintRunAgainAfterAnalyzeTaint(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("leak.txt");
        // The same two methods as LEAK, written in FlowDroid's text format.
        Files.writeString(file, GET_DEVICE_ID + " -> _SOURCE_\n" + LOG_I + " -> _SINK_\n");
        try (AndroidAnalysis analysis = builder().open()) {
            assertEquals(1, analysis.analyzeTaint().findings().size());
            assertTrue(analysis.callGraph().containsEdge(ON_CREATE, SEND));
            TaintAnalysisResult again = analysis.analyzeTaint(SourceSinkConfiguration.fromFile(file));
            assertEquals(AnalysisStatus.SUCCESS, again.status(), again.diagnostics()::toString);
            assertEquals(1, again.findings().size());
            // The call graph built in between is no taint run.
            assertEquals(2, analysis.metrics().runs());
            // Both runs report the same leak, so the merged results count it once.
            assertEquals(1, analysis.metrics().results().size());
            InfoflowPerformanceData performance = analysis.metrics().results().getPerformanceData();
            assertTrue(performance.getSourceCount() > 0 && performance.getSinkCount() > 0);
        }
    }

    @Test
    void cancelledTokenGivesCancelledResult() {
        CancellationSource cancellation = new CancellationSource();
        try (AndroidAnalysis analysis = builder().cancellationToken(cancellation.token()).open()) {
            // Cancelled after open and before the run, so analyzeTaint starts with a token that is
            // already cancelled.
            cancellation.cancel();
            assertEquals(AnalysisStatus.CANCELLED, analysis.analyzeTaint().status());
        }
    }

    @Test
    void flowDroidFailingGivesFailedResult(@TempDir Path folder) throws Exception {
        // A copy is opened and then deleted, so opening succeeds but the taint run fails, and the
        // diagnostic is expected to name the file.
        Path apk = Files.copy(TestApk.sample(), folder.resolve("gone.apk"));
        try (AndroidAnalysis analysis = AndroidAnalysis.builder(apk, TestApk.platforms()).sourcesAndSinks(LEAK).open()) {
            Files.delete(apk);
            TaintAnalysisResult result = analysis.analyzeTaint();
            assertEquals(AnalysisStatus.FAILED, result.status());
            assertTrue(result.diagnostics().getFirst().contains("gone.apk"), result.diagnostics()::toString);
        }
    }

    /** FlowDroid stops these runs itself; the analysis and the thread must stay usable after them. */
    @Test
    void stoppedTaintRunsGiveTimedOutAndCancelledResults(@TempDir Path folder) {
        Path apk = folder.resolve("slow.apk");
        TestApk.writeSlow(apk);
        AndroidAnalysis.Builder slow = AndroidAnalysis.builder(apk, TestApk.platforms()).sourcesAndSinks(LEAK);
        // A 1 second taint timeout on the slow APK ends in TIMED_OUT, and the call graph must
        // still work afterwards.
        try (AndroidAnalysis analysis = slow.taintTimeout(Duration.ofSeconds(1)).open()) {
            TaintAnalysisResult result = analysis.analyzeTaint();
            assertEquals(AnalysisStatus.TIMED_OUT, result.status(), result.diagnostics()::toString);
            assertTrue(analysis.callGraph().containsEdge(ON_CREATE, SEND));
        }
        CancellationSource cancellation = new CancellationSource();
        // The 1.5 second deadline cancels before the 5 second timeout can fire, so the status must
        // be CANCELLED, not TIMED_OUT; the deadline is closed with the analysis.
        try (AndroidAnalysis analysis = slow.cancellationToken(cancellation.token()).taintTimeout(Duration.ofSeconds(5))
                .open(); Deadline deadline = Deadline.after(Duration.ofMillis(1500), cancellation::cancel)) {
            assertEquals(AnalysisStatus.CANCELLED, analysis.analyzeTaint().status());
        }
        // A fresh open on this thread checks that the stopped runs left the thread and the
        // single-analysis slot fit for use.
        try (AndroidAnalysis next = builder().open()) {
            assertEquals(TestApk.PACKAGE, next.packageName());
        }
    }

    @Test
    void openRejectsBadInputsAndASecondAnalysis(@TempDir Path folder) {
        // A missing APK and a missing platforms folder are both rejected as arguments.
        assertThrows(IllegalArgumentException.class,
                () -> AndroidAnalysis.open(folder.resolve("missing.apk"), TestApk.platforms()));
        assertThrows(IllegalArgumentException.class,
                () -> AndroidAnalysis.open(TestApk.sample(), folder.resolve("platforms")));
        try (AndroidAnalysis first = builder().open()) {
            // A second open while one is open throws, and the first analysis stays usable.
            assertThrows(IllegalStateException.class, () -> builder().open());
            assertEquals(TestApk.PACKAGE, first.packageName());
        }
    }

    @Test
    void customizerMustKeepManagedFilesAndSootOwnership(@TempDir Path folder) {
        // Changing the target APK, or setting UseExistingInstance, inside the customizer is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> builder().configureFlowDroid(configuration ->
                configuration.getAnalysisFileConfig().setTargetAPKFile(new File(folder.toFile(), "other.apk"))).open());
        assertThrows(IllegalArgumentException.class, () -> builder().configureFlowDroid(configuration ->
                configuration.setSootIntegrationMode(InfoflowConfiguration.SootIntegrationMode.UseExistingInstance))
                .open());
        // A rejected customizer leaves the slot free.
        try (AndroidAnalysis analysis = builder().configureFlowDroid(configuration ->
                configuration.setDataFlowTimeout(60)).open()) {
            // A customizer that only sets the data flow timeout is accepted.
            assertEquals(TestApk.PACKAGE, analysis.packageName());
        }
    }

    @Test
    void inspectVisitsSelectedClassesMethodsAndInvocations() {
        List<String> visits = new ArrayList<>();
        try (AndroidAnalysis analysis = builder().open()) {
            // The class filter keeps only the activity and the method filter drops constructors,
            // so the visit list should hold no <init>.
            analysis.inspect(Inspection.builder()
                    .classes(clazz -> clazz.getName().equals(TestApk.ACTIVITY))
                    .methods(method -> !method.isConstructor())
                    .onClass(clazz -> visits.add(clazz.getName()))
                    .onMethod(method -> visits.add(method.getSignature()))
                    .onInvoke((method, statement, invocation) -> visits.add(invocation.getMethod().getSignature()))
                    .build());
        }
        // The class visit comes before any method or invocation visit.
        assertEquals(TestApk.ACTIVITY, visits.getFirst());
        // ON_CREATE and SEND come from onMethod, while GET_DEVICE_ID, LOG_I and SEND again come
        // from onInvoke.
        assertTrue(visits.containsAll(List.of(ON_CREATE, GET_DEVICE_ID, SEND, LOG_I)));
        assertFalse(visits.stream().anyMatch(visit -> visit.contains("<init>")));
    }

    @Test
    void applyRunsStagesInOrderAndTheNextCallGraphShowsTheChange() {
        List<String> stages = new ArrayList<>();
        try (AndroidAnalysis analysis = builder().open()) {
            assertTrue(analysis.callGraph().containsEdge(ON_CREATE, SEND));
            // Stages are added in the order they must run.
            analysis.apply(TransformationPipeline.builder()
                    .add(context -> stages.add("first"))
                    .add(context -> {
                        stages.add("second");
                        // Removes the call to send from onCreate's active body, so the call graph
                        // built afterwards loses that edge.
                        Body body = Scene.v().getMethod(ON_CREATE).retrieveActiveBody();
                        body.getUnits().removeIf(unit -> ((Stmt) unit).containsInvokeExpr()
                                && ((Stmt) unit).getInvokeExpr().getMethod().getSignature().equals(SEND));
                    })
                    .build());
            assertFalse(analysis.callGraph().containsEdge(ON_CREATE, SEND));
        }
        // Checked after close: both stages ran, first before second.
        assertEquals(List.of("first", "second"), stages);
    }
}
