/*
 * Copies a call graph into plain strings and records so it can be queried after the analysis that
 * built it is gone. Every factory gathers signatures and edges and ends in the private
 * constructor, which sorts the edges and derives four lookup maps: callers and callees as
 * signature sets, incoming and outgoing as edge lists. capture turns Soot's graph into
 * CallGraphEdge values and then uses the edge-only factory. Queries read only these maps and the
 * method set; reachability and shortest path are breadth-first searches, and subgraph filters and
 * rebuilds through the checked factory.
 */
package com.sydador.androspecter.graph;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import soot.SootMethod;
import soot.Unit;
import soot.jimple.toolkits.callgraph.CallGraph;
import soot.jimple.toolkits.callgraph.Edge;

/**
 * Immutable, scene-independent call graph. Nodes are Soot method signatures and
 * edges carry the caller unit where available. Edges and adjacency are sorted
 * so serialized output and traversals are deterministic.
 */
public final class CallGraphSnapshot {

    private final UUID analysisId;
    private final Set<String> methods;
    private final List<CallGraphEdge> edges;
    /**
     * Maps a target to the distinct methods calling it; a method with no incoming edge has no key,
     * so lookups fall back to an empty set.
     */
    private final Map<String, Set<String>> callers;
    private final Map<String, Set<String>> callees;
    /**
     * Keeps every edge, so parallel calls between one pair at different call sites or of different
     * kinds all appear here, unlike in callers.
     */
    private final Map<String, List<CallGraphEdge>> incoming;
    private final Map<String, List<CallGraphEdge>> outgoing;

    private CallGraphSnapshot(final UUID analysisId, final Set<String> nodes, final List<CallGraphEdge> captured) {
        this.analysisId = Objects.requireNonNull(analysisId, "analysisId");
        // captured is always a fresh list made by a factory, so sorting in place leaves the
        // caller's collection alone; for example two edges A to B at indices 3 and 1 end up with
        // index 1 first, and a null call site sorts before any text.
        captured.sort(Comparator
                .comparing(CallGraphEdge::source)
                .thenComparing(CallGraphEdge::target)
                .thenComparingInt(CallGraphEdge::callSiteIndex)
                .thenComparing(CallGraphEdge::callSite, Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparing(CallGraphEdge::kind));
        this.edges = List.copyOf(captured);

        final Map<String, Set<String>> callers = new LinkedHashMap<>();
        final Map<String, Set<String>> callees = new LinkedHashMap<>();
        final Map<String, List<CallGraphEdge>> incoming = new LinkedHashMap<>();
        final Map<String, List<CallGraphEdge>> outgoing = new LinkedHashMap<>();
        // Because edges are ordered by source then target, callers of a target receive sources in
        // ascending order and callees of a source receive targets in ascending order, so the sets
        // come out sorted without a TreeSet.
        for (final CallGraphEdge edge : edges) {
            callers.computeIfAbsent(edge.target(), ignored -> new LinkedHashSet<>()).add(edge.source());
            callees.computeIfAbsent(edge.source(), ignored -> new LinkedHashSet<>()).add(edge.target());
            incoming.computeIfAbsent(edge.target(), ignored -> new ArrayList<>()).add(edge);
            outgoing.computeIfAbsent(edge.source(), ignored -> new ArrayList<>()).add(edge);
        }
        // Each factory passes a TreeSet, so methods iterate in ascending signature order.
        this.methods = Collections.unmodifiableSet(new LinkedHashSet<>(nodes));
        // Swapping in unmodifiable values leaves nothing reachable from the snapshot that can be
        // changed.
        callers.replaceAll((ignored, values) -> Collections.unmodifiableSet(values));
        callees.replaceAll((ignored, values) -> Collections.unmodifiableSet(values));
        incoming.replaceAll((ignored, values) -> List.copyOf(values));
        outgoing.replaceAll((ignored, values) -> List.copyOf(values));
        this.callers = Collections.unmodifiableMap(callers);
        this.callees = Collections.unmodifiableMap(callees);
        this.incoming = Collections.unmodifiableMap(incoming);
        this.outgoing = Collections.unmodifiableMap(outgoing);
    }

    public static CallGraphSnapshot of(final UUID analysisId, final Collection<CallGraphEdge> edges) {
        Objects.requireNonNull(edges, "edges");
        // Nodes here are only edge endpoints, so a method with no edges cannot appear; the checked
        // factory is needed for that.
        final List<CallGraphEdge> captured = new ArrayList<>(edges);
        final Set<String> nodes = new TreeSet<>();
        for (final CallGraphEdge edge : captured) {
            Objects.requireNonNull(edge, "edge");
            nodes.add(edge.source());
            nodes.add(edge.target());
        }
        return new CallGraphSnapshot(analysisId, nodes, captured);
    }

    /** Builds an exact graph, including disconnected nodes. */
    public static CallGraphSnapshot of(final UUID analysisId, final Collection<String> methods,
            final Collection<CallGraphEdge> edges) {
        Objects.requireNonNull(methods, "methods");
        Objects.requireNonNull(edges, "edges");
        final Set<String> nodes = new TreeSet<>();
        for (final String method : methods) {
            nodes.add(Objects.requireNonNull(method, "method"));
        }
        final List<CallGraphEdge> captured = new ArrayList<>(edges);
        for (final CallGraphEdge edge : captured) {
            Objects.requireNonNull(edge, "edge");
            // Every endpoint must be listed; for example methods {A} with an edge A to B throws,
            // while duplicate methods simply merge.
            if (!nodes.contains(edge.source()) || !nodes.contains(edge.target())) {
                throw new IllegalArgumentException("Edge endpoints must be present in methods: " + edge);
            }
        }
        return new CallGraphSnapshot(analysisId, nodes, captured);
    }

    /**
     * Captures Soot's current {@link CallGraph}. Call while the extracting Soot
     * scene is loaded; the result is immutable and independent thereafter.
     */
    public static CallGraphSnapshot capture(final UUID analysisId, final CallGraph graph) {
        Objects.requireNonNull(analysisId, "analysisId");
        Objects.requireNonNull(graph, "graph");
        final List<CallGraphEdge> edges = new ArrayList<>();
        // Per source method, each unit's position in its active body, computed once so many edges
        // from one method do not rescan it; identity maps match units and methods by reference.
        final Map<SootMethod, Map<Unit, Integer>> positions = new IdentityHashMap<>();
        final Map<SootMethod, String> signatures = new IdentityHashMap<>();
        final Map<Unit, String> callSiteTexts = new IdentityHashMap<>();
        for (final Edge edge : graph) {
            // Soot can leave an edge it has removed in the graph; such an edge is no part of it.
            if (edge.isInvalid()) {
                continue;
            }
            final SootMethod source = Objects.requireNonNull(edge.src(), "Call graph edge has no source method");
            final SootMethod target = Objects.requireNonNull(edge.tgt(), "Call graph edge has no target method");
            final Unit callSite = edge.srcUnit();
            // Stays -1 when the edge has no call site, or when the unit is not found in the
            // source's active body.
            int index = -1;
            if (callSite != null) {
                final Map<Unit, Integer> methodPositions = positions.computeIfAbsent(source, method -> {
                    final Map<Unit, Integer> result = new IdentityHashMap<>();
                    // A method without an active body gets an empty map, so each of its call sites
                    // gets index -1.
                    if (method.hasActiveBody()) {
                        int ordinal = 0;
                        // Positions count from 0 in body order, so the third unit gets 2.
                        for (final Unit unit : method.getActiveBody().getUnits()) {
                            result.put(unit, ordinal++);
                        }
                    }
                    return result;
                });
                index = methodPositions.getOrDefault(callSite, -1);
            }
            // Signatures and call site texts are cached per object, so getSignature and toString
            // run once each; the kind is stored by its enum constant name.
            edges.add(new CallGraphEdge(
                    signatures.computeIfAbsent(source, SootMethod::getSignature),
                    signatures.computeIfAbsent(target, SootMethod::getSignature),
                    callSite == null ? null : callSiteTexts.computeIfAbsent(callSite, Unit::toString),
                    edge.kind().name(), index));
        }
        // The edge-only factory keeps as nodes only methods that appear on a valid edge.
        return of(analysisId, edges);
    }

    public UUID analysisId() { return analysisId; }
    public Set<String> methods() { return methods; }
    public List<CallGraphEdge> edges() { return edges; }

    /** Direct callers of a method, sorted and unmodifiable. */
    public Set<String> callersOf(final String method) {
        // An unknown or edgeless method gives an empty set rather than null.
        return callers.getOrDefault(Objects.requireNonNull(method, "method"), Set.of());
    }

    /** Direct methods reached by a method, sorted and unmodifiable. */
    public Set<String> calleesOf(final String method) {
        return callees.getOrDefault(Objects.requireNonNull(method, "method"), Set.of());
    }

    public List<CallGraphEdge> incomingEdges(final String method) {
        return incoming.getOrDefault(Objects.requireNonNull(method, "method"), List.of());
    }

    public List<CallGraphEdge> outgoingEdges(final String method) {
        return outgoing.getOrDefault(Objects.requireNonNull(method, "method"), List.of());
    }

    public boolean containsMethod(final String method) {
        return methods.contains(Objects.requireNonNull(method, "method"));
    }

    public boolean containsEdge(final String source, final String target) {
        // True if at least one edge of any kind links the two; false for an unknown source.
        return calleesOf(source).contains(Objects.requireNonNull(target, "target"));
    }

    /** Transitive methods reachable from {@code source}, including the source. */
    public Set<String> reachableFrom(final String source) {
        return reachable(source, callees);
    }

    /** Transitive methods from which {@code target} can be reached, including the target. */
    public Set<String> reachableTo(final String target) {
        return reachable(target, callers);
    }

    /**
     * Breadth-first search over the given adjacency; the start is always in the result, even with
     * no edges, but an unknown start yields an empty set; for a cycle A to B to A, the visited set
     * stops the loop and gives {A, B}.
     */
    private Set<String> reachable(final String start, final Map<String, Set<String>> adjacency) {
        Objects.requireNonNull(start, "method");
        if (!methods.contains(start)) {
            return Set.of();
        }
        final Set<String> visited = new TreeSet<>();
        final ArrayDeque<String> pending = new ArrayDeque<>();
        visited.add(start);
        pending.add(start);
        while (!pending.isEmpty()) {
            for (final String next : adjacency.getOrDefault(pending.remove(), Set.of())) {
                if (visited.add(next)) {
                    pending.add(next);
                }
            }
        }
        return Collections.unmodifiableSet(visited);
    }

    public boolean canReach(final String source, final String target) {
        // For any known method x, canReach(x, x) is true, since the path is just [x].
        return !shortestPath(source, target).isEmpty();
    }

    /** Shortest call path, including both endpoints, or an empty list. */
    public List<String> shortestPath(final String source, final String target) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(target, "target");
        if (!methods.contains(source) || !methods.contains(target)) {
            return List.of();
        }
        // Maps each discovered method to the one it was found from; the source maps to null, which
        // ends the walk back.
        final Map<String, String> previous = new HashMap<>();
        final ArrayDeque<String> pending = new ArrayDeque<>();
        previous.put(source, null);
        pending.add(source);
        // Breadth-first order gives a path with the fewest edges, and ties go to the callee
        // visited first in ascending order; with A to B to D and A to C to D, D is first found via
        // B, giving [A, B, D].
        while (!pending.isEmpty()) {
            final String current = pending.remove();
            if (current.equals(target)) {
                final List<String> path = new ArrayList<>();
                for (String step = target; step != null; step = previous.get(step)) {
                    path.add(step);
                }
                Collections.reverse(path);
                return List.copyOf(path);
            }
            for (final String next : callees.getOrDefault(current, Set.of())) {
                if (!previous.containsKey(next)) {
                    previous.put(next, current);
                    pending.add(next);
                }
            }
        }
        return List.of();
    }

    public CallGraphSnapshot subgraph(final Predicate<String> methods) {
        return subgraph(methods, edge -> true);
    }

    /**
     * An edge is kept only if both ends are selected and it passes the edge predicate; selected
     * methods with no kept edges stay as nodes, and the analysis id carries over.
     */
    public CallGraphSnapshot subgraph(final Predicate<String> methods, final Predicate<CallGraphEdge> edges) {
        Objects.requireNonNull(methods, "methods");
        Objects.requireNonNull(edges, "edges");
        final Set<String> selected = new TreeSet<>();
        for (final String method : this.methods) {
            if (methods.test(method)) {
                selected.add(method);
            }
        }
        final List<CallGraphEdge> retained = new ArrayList<>();
        for (final CallGraphEdge edge : this.edges) {
            if (selected.contains(edge.source()) && selected.contains(edge.target()) && edges.test(edge)) {
                retained.add(edge);
            }
        }
        // The checked factory always accepts these, since every retained edge has both ends
        // selected.
        return of(analysisId, selected, retained);
    }
}
