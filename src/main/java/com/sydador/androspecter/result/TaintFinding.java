/*
 * One leak from a source to a sink, with the steps between them when a path was computed.
 */
package com.sydador.androspecter.result;

import java.util.List;
import java.util.Objects;

public record TaintFinding(
        TaintEndpoint source,
        TaintEndpoint sink,
        List<TaintPathStep> path,
        boolean pathAvailable
) {
    public TaintFinding {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(sink, "sink");
        path = List.copyOf(path);
        // A finding marked as having no path must carry no steps, though an available path may
        // still be empty.
        if (!pathAvailable && !path.isEmpty()) {
            throw new IllegalArgumentException("An unavailable path cannot contain steps");
        }
    }
}
