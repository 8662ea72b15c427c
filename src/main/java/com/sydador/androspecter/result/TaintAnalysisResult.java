/*
 * Immutable outcome of one analysis run: its id, status, the leaks found and diagnostic messages.
 */
package com.sydador.androspecter.result;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record TaintAnalysisResult(
        UUID analysisId,
        AnalysisStatus status,
        List<TaintFinding> findings,
        List<String> diagnostics
) {
    public TaintAnalysisResult {
        Objects.requireNonNull(analysisId, "analysisId");
        Objects.requireNonNull(status, "status");
        // Copying makes both lists unmodifiable and throws on a null list or element, so later
        // changes by the caller cannot reach the record.
        findings = List.copyOf(findings);
        diagnostics = List.copyOf(diagnostics);
    }

    public boolean isSuccess() {
        return status == AnalysisStatus.SUCCESS;
    }
}
