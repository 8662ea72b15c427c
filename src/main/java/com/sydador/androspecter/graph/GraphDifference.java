/*
 * Compares two snapshots by their method sets and by counts of edges keyed on source, target and
 * kind, ignoring call site text and index. Methods only in after are added and methods only in
 * before are removed. For each edge identity, the count in after minus the count in before goes to
 * addedEdges if positive or to removedEdges as a positive number if negative; equal counts appear
 * in neither. Every collection is sorted and unmodifiable, and the snapshots' analysis ids are not
 * compared.
 */
package com.sydador.androspecter.graph;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Graph difference as method additions/removals and edge multiplicity deltas. */
public final class GraphDifference {

    /**
     * Orders identities by source, target, then kind, so every map and set keyed on them iterates
     * the same way each run.
     */
    private static final Comparator<EdgeIdentity> EDGE_ORDER = Comparator.comparing(EdgeIdentity::source)
            .thenComparing(EdgeIdentity::target).thenComparing(EdgeIdentity::kind);

    /**
     * With no call site, two calls from A to B of one kind at different sites form one identity
     * with count 2.
     */
    public record EdgeIdentity(String source, String target, String kind) {
        public EdgeIdentity {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(target, "target");
            Objects.requireNonNull(kind, "kind");
        }
    }

    private final Set<String> addedMethods;
    private final Set<String> removedMethods;
    private final Map<EdgeIdentity, Integer> addedEdges;
    private final Map<EdgeIdentity, Integer> removedEdges;

    private GraphDifference(final Set<String> addedMethods, final Set<String> removedMethods,
            final Map<EdgeIdentity, Integer> addedEdges, final Map<EdgeIdentity, Integer> removedEdges) {
        this.addedMethods = Collections.unmodifiableSet(addedMethods);
        this.removedMethods = Collections.unmodifiableSet(removedMethods);
        this.addedEdges = Collections.unmodifiableMap(addedEdges);
        this.removedEdges = Collections.unmodifiableMap(removedEdges);
    }

    public static GraphDifference between(final CallGraphSnapshot before, final CallGraphSnapshot after) {
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(after, "after");
        final Set<String> addedMethods = new TreeSet<>(after.methods());
        addedMethods.removeAll(before.methods());
        final Set<String> removedMethods = new TreeSet<>(before.methods());
        removedMethods.removeAll(after.methods());

        final Map<EdgeIdentity, Integer> beforeCounts = count(before);
        final Map<EdgeIdentity, Integer> afterCounts = count(after);
        final Map<EdgeIdentity, Integer> addedEdges = new TreeMap<>(EDGE_ORDER);
        final Map<EdgeIdentity, Integer> removedEdges = new TreeMap<>(EDGE_ORDER);
        final Set<EdgeIdentity> identities = new TreeSet<>(EDGE_ORDER);
        identities.addAll(beforeCounts.keySet());
        identities.addAll(afterCounts.keySet());
        for (final EdgeIdentity identity : identities) {
            // For example, an identity present twice before and once after gives -1, so
            // removedEdges records 1 for it.
            final int change = afterCounts.getOrDefault(identity, 0) - beforeCounts.getOrDefault(identity, 0);
            if (change > 0) {
                addedEdges.put(identity, change);
            } else if (change < 0) {
                removedEdges.put(identity, -change);
            }
        }
        return new GraphDifference(addedMethods, removedMethods, addedEdges, removedEdges);
    }

    private static Map<EdgeIdentity, Integer> count(final CallGraphSnapshot graph) {
        final Map<EdgeIdentity, Integer> counts = new TreeMap<>(EDGE_ORDER);
        for (final CallGraphEdge edge : graph.edges()) {
            // merge starts each identity at 1 and adds 1 per further edge with the same source,
            // target and kind.
            counts.merge(new EdgeIdentity(edge.source(), edge.target(), edge.kind()), 1, Integer::sum);
        }
        return counts;
    }

    public Set<String> addedMethods() { return addedMethods; }
    public Set<String> removedMethods() { return removedMethods; }
    public Map<EdgeIdentity, Integer> addedEdges() { return addedEdges; }
    public Map<EdgeIdentity, Integer> removedEdges() { return removedEdges; }
    /**
     * True when both snapshots have the same methods and the same count per identity, even if call
     * sites or indices differ.
     */
    public boolean isEmpty() { return addedMethods.isEmpty() && removedMethods.isEmpty() && addedEdges.isEmpty() && removedEdges.isEmpty(); }
}
