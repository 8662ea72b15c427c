/*
 * Renders a snapshot as a Graphviz digraph: one node statement per method, then one edge statement
 * per edge with its kind as label, its call site index and, when there is one, the call site text
 * as a tooltip. Output follows the snapshot's own sorted method and edge order, so one snapshot
 * always gives the same text. Every string is checked for NUL before anything is written, so a bad
 * value fails with no partial output.
 */
package com.sydador.androspecter.graph;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Objects;

/** Deterministic Graphviz DOT writer with explicit identifier quoting. */
public final class GraphDot {

    private GraphDot() {
    }

    public static String toDot(final CallGraphSnapshot graph) {
        final StringWriter writer = new StringWriter();
        try {
            // A StringWriter does not throw IOException, so this catch only satisfies the checked
            // signature.
            write(graph, writer);
        } catch (final IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return writer.toString();
    }

    public static void write(final CallGraphSnapshot graph, final Writer destination) throws IOException {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(destination, "destination");
        // Edge endpoints are always in the method set, so checking methods also covers every
        // edge's source and target.
        for (final String method : graph.methods()) {
            rejectNul(method);
        }
        for (final CallGraphEdge edge : graph.edges()) {
            rejectNul(edge.kind());
            if (edge.callSite() != null) {
                rejectNul(edge.callSite());
            }
        }
        destination.write("digraph CallGraph {\n");
        for (final String method : graph.methods()) {
            destination.write("  " + quote(method) + ";\n");
        }
        for (final CallGraphEdge edge : graph.edges()) {
            destination.write("  " + quote(edge.source()) + " -> " + quote(edge.target())
                    + " [label=" + quote(edge.kind()) + ", callSiteIndex=" + quote(Integer.toString(edge.callSiteIndex())));
            if (edge.callSite() != null) {
                destination.write(", tooltip=" + quote(edge.callSite()));
            }
            destination.write("];\n");
        }
        destination.write("}\n");
    }

    private static String quote(final String value) {
        // Backslashes are escaped first so the ones added by later replacements are not doubled;
        // a"b becomes "a\"b" and a line break becomes the two characters \n.
        return "\"" + value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n") + "\"";
    }

    private static void rejectNul(final String value) {
        if (value.indexOf(0) >= 0) {
            throw new IllegalArgumentException("DOT identifiers and attributes must not contain NUL characters");
        }
    }
}
