/*
 * Runs one end-to-end analysis from the command line and reports on it. The APK and platforms
 * paths come either from both arguments or from the test helper. The same open analysis then
 * serves the package name, the call-graph snapshot and the taint run. Any other argument count
 * ends the process before an analysis is opened.
 */
package com.sydador.androspecter.example;

import com.sydador.androspecter.TestApk;
import com.sydador.androspecter.analysis.AndroidAnalysis;
import com.sydador.androspecter.files.SourceSinkConfiguration;
import com.sydador.androspecter.graph.CallGraphSnapshot;
import com.sydador.androspecter.graph.GraphDot;
import com.sydador.androspecter.graph.GraphHtml;
import com.sydador.androspecter.graph.GraphJson;
import com.sydador.androspecter.result.TaintAnalysisResult;
import com.sydador.androspecter.result.TaintResultFormatter;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Analyses one APK: with no arguments the sample APK of the tests, or else {@code <apk> <platforms>}.
 * Prints the package and call-graph size, writes the graph as JSON, DOT and HTML under target/, and
 * prints the leaks that the bundled default sources and sinks find.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        // Only zero or two arguments are accepted, so a lone APK path is never paired with the
        // default platforms folder; exit status 2 marks a usage error.
        if (args.length != 0 && args.length != 2) {
            System.err.println("usage: Example [<apk> <android-platforms-folder>]");
            System.exit(2);
        }
        Path apk = args.length == 2 ? Path.of(args[0]) : TestApk.sample();
        Path platforms = args.length == 2 ? Path.of(args[1]) : TestApk.platforms();
        // The try-with-resources closes the analysis after both the graph export and the taint
        // run, so both must stay inside this block.
        try (AndroidAnalysis analysis = AndroidAnalysis.builder(apk, platforms)
                .sourcesAndSinks(SourceSinkConfiguration.bundledDefaults())
                .open()) {
            System.out.println("Package: " + analysis.packageName());
            CallGraphSnapshot graph = analysis.callGraph();
            System.out.println("Call graph: " + graph.methods().size() + " methods, " + graph.edges().size() + " edges");
            // Files.newBufferedWriter does not create parent folders, so target/ must already
            // exist; otherwise a NoSuchFileException ends the run before the taint analysis.
            Path folder = Path.of("target");
            // The three writers are closed before the "Wrote" lines, so those paths are printed
            // only after all three files are written and flushed.
            try (Writer json = Files.newBufferedWriter(folder.resolve("callgraph.json"));
                    Writer dot = Files.newBufferedWriter(folder.resolve("callgraph.dot"));
                    Writer html = Files.newBufferedWriter(folder.resolve("callgraph.html"))) {
                GraphJson.write(graph, json);
                GraphDot.write(graph, dot);
                GraphHtml.write(graph, html);
            }
            for (String name : new String[] {"callgraph.json", "callgraph.dot", "callgraph.html"}) {
                System.out.println("Wrote " + folder.resolve(name).toAbsolutePath());
            }
            TaintAnalysisResult result = analysis.analyzeTaint();
            // The formatter throws IllegalStateException on an unsuccessful result, so failed or
            // timed-out runs must take the else branch and print their status and diagnostics
            // instead.
            if (result.isSuccess()) {
                System.out.println(result.findings().size() + " leak(s)");
                // Each formatted report already ends with a newline, which is why print is used
                // here rather than println.
                TaintResultFormatter.format(result).forEach(System.out::print);
            } else {
                System.out.println("Taint analysis ended with " + result.status());
                result.diagnostics().forEach(System.out::println);
            }
        }
    }
}
