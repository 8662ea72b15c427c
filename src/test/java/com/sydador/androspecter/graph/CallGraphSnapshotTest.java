/*
 * Tests query, path and subgraph operations of the call-graph snapshot on a small diamond graph.
 * It also shares the fixed analysis id and the default edge helper with the other graph tests.
 */
package com.sydador.androspecter.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class CallGraphSnapshotTest {
    /**
     * A fixed id keeps expected output such as JSON and HTML stable across runs.
     */
    static final UUID ID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    static CallGraphEdge edge(String source, String target) {
        // The helper gives every edge the same kind, no call-site text and index -1, so edges
        // built twice compare equal.
        return new CallGraphEdge(source, target, null, "VIRTUAL", -1);
    }

    /** a calls b and c, both call d, d calls e; x stands alone. */
    static CallGraphSnapshot diamond() {
        return CallGraphSnapshot.of(ID, List.of("a", "b", "c", "d", "e", "x"),
                List.of(edge("d", "e"), edge("a", "c"), edge("a", "b"), edge("c", "d"), edge("b", "d")));
    }

    @Test
    void queriesFollowTheEdges() {
        CallGraphSnapshot graph = diamond();
        // Callees of a come back as b then c, although the edge list names a to c first.
        assertEquals(List.of("b", "c"), List.copyOf(graph.calleesOf("a")));
        assertEquals(List.of("b", "c"), List.copyOf(graph.callersOf("d")));
        assertEquals(Set.of(), graph.calleesOf("unknown"));
        // Reachability includes the starting method itself, so b reaches b, d and e.
        assertEquals(Set.of("b", "d", "e"), graph.reachableFrom("b"));
        assertEquals(Set.of("a", "b", "c", "d"), graph.reachableTo("d"));
        // An isolated method is reachable only from itself.
        assertEquals(Set.of("x"), graph.reachableFrom("x"));
    }

    @Test
    void shortestPathTiesGoToTheEarlierCallee() {
        CallGraphSnapshot graph = diamond();
        // Two paths of length three exist, through b and through c; the tie is resolved towards b.
        assertEquals(List.of("a", "b", "d", "e"), graph.shortestPath("a", "e"));
        // An empty list means that no path exists, here against the edge direction.
        assertEquals(List.of(), graph.shortestPath("e", "a"));
        assertEquals(List.of("a"), graph.shortestPath("a", "a"));
    }

    @Test
    void subgraphKeepsSelectedMethodsAndTheEdgesBetweenThem() {
        // Removing b also drops both of its edges, a to b and b to d.
        CallGraphSnapshot graph = diamond().subgraph(method -> !method.equals("b"));
        assertEquals(Set.of("a", "c", "d", "e", "x"), graph.methods());
        // The surviving edges come back as a-c, c-d, d-e, not in the order they were given.
        assertEquals(List.of(edge("a", "c"), edge("c", "d"), edge("d", "e")), graph.edges());
        // The two-argument form filters edges separately, so all six methods stay while every edge
        // is dropped.
        CallGraphSnapshot noEdges = diamond().subgraph(method -> true, edge -> false);
        assertEquals(6, noEdges.methods().size());
        assertEquals(List.of(), noEdges.edges());
    }

    @Test
    void ofRejectsAnEdgeWhoseEndpointIsNotAMethod() {
        // An edge naming a method missing from the method list is refused when the snapshot is
        // built.
        assertThrows(IllegalArgumentException.class,
                () -> CallGraphSnapshot.of(ID, List.of("a"), List.of(edge("a", "b"))));
    }
}
