package com.sydador.androspecter.graph;

/**
 * One call-graph edge between two method signatures. callSite is the calling statement's text, or
 * null when unknown; callSiteIndex is its position in the caller's body, or -1 when unknown.
 */
public record CallGraphEdge(String source, String target, String callSite, String kind, int callSiteIndex) {
}
