/*
 * Tests that the difference of two snapshots reports added and removed methods, and that it counts
 * changes in how often each edge occurs.
 */
package com.sydador.androspecter.graph;

import static com.sydador.androspecter.graph.CallGraphSnapshotTest.ID;
import static com.sydador.androspecter.graph.CallGraphSnapshotTest.edge;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GraphDifferenceTest {
    @Test
    void betweenReportsMethodsAndEdgeMultiplicityChanges() {
        // This form takes only edges, so its methods come from their endpoints: a, b and c.
        CallGraphSnapshot before = CallGraphSnapshot.of(ID, List.of(edge("a", "b"), edge("a", "b"), edge("a", "c")));
        CallGraphSnapshot after = CallGraphSnapshot.of(ID, List.of("a", "b", "d"),
                List.of(edge("a", "b"), edge("a", "b"), edge("a", "b")));
        GraphDifference difference = GraphDifference.between(before, after);
        assertEquals(Set.of("d"), difference.addedMethods());
        assertEquals(Set.of("c"), difference.removedMethods());
        // Edge a to b rises from two copies to three, so one is added; the identity holds source,
        // target and kind, not the call-site fields.
        assertEquals(Map.of(new GraphDifference.EdgeIdentity("a", "b", "VIRTUAL"), 1), difference.addedEdges());
        // Edge a to c falls from one copy to none, giving one removal.
        assertEquals(Map.of(new GraphDifference.EdgeIdentity("a", "c", "VIRTUAL"), 1), difference.removedEdges());
        // Comparing a snapshot with itself yields an empty difference.
        assertTrue(GraphDifference.between(after, after).isEmpty());
    }
}
