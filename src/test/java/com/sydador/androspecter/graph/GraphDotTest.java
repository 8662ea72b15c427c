/*
 * Tests the Graphviz DOT text of a snapshot: layout, attribute mapping and escaping.
 */
package com.sydador.androspecter.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class GraphDotTest {
    @Test
    void toDotDeclaresMethodsThenEdges() {
        CallGraphSnapshot graph = CallGraphSnapshot.of(CallGraphSnapshotTest.ID, List.of("a", "b", "x"),
                List.of(new CallGraphEdge("a", "b", "call b", "STATIC", 0)));
        // Every method is declared first in list order, including the isolated x; then each edge
        // is written with its kind as label, its call-site index and its call-site text as
        // tooltip.
        assertEquals("""
                digraph CallGraph {
                  "a";
                  "b";
                  "x";
                  "a" -> "b" [label="STATIC", callSiteIndex="0", tooltip="call b"];
                }
                """, GraphDot.toDot(graph));
    }

    @Test
    void toDotQuotesQuotesAndNewlinesAndRefusesNul() {
        CallGraphSnapshot quoted = CallGraphSnapshot.of(CallGraphSnapshotTest.ID, List.of("say \"hi\"\nback\\"), List.of());
        // Double quotes, newlines and backslashes in a name are backslash-escaped inside the
        // quoted identifier.
        assertEquals("digraph CallGraph {\n  \"say \\\"hi\\\"\\nback\\\\\";\n}\n", GraphDot.toDot(quoted));
        CallGraphSnapshot nul = CallGraphSnapshot.of(CallGraphSnapshotTest.ID, List.of("a\0"), List.of());
        // A NUL character cannot be written, so the conversion is refused.
        assertThrows(IllegalArgumentException.class, () -> GraphDot.toDot(nul));
    }
}
