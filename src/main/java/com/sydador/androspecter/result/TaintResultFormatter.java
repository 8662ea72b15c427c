/*
 * Turns a successful analysis result into readable leak reports, one text block per finding.
 * format checks the status first and rejects failed, timed-out or cancelled runs, then hands each
 * finding to formatFinding.
 */
package com.sydador.androspecter.result;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class TaintResultFormatter {
    private TaintResultFormatter() {
    }

    public static Set<String> format(final TaintAnalysisResult result) {
        Objects.requireNonNull(result, "result");
        // Any status other than SUCCESS throws, so callers must handle failures before formatting;
        // the diagnostics are joined with semicolons into the message.
        if (!result.isSuccess()) {
            throw new IllegalStateException("Taint analysis " + result.analysisId() + " ended with "
                    + result.status() + ": " + String.join("; ", result.diagnostics()));
        }
        // Insertion order keeps the reports in the order of the findings, while findings that give
        // identical text merge into one entry.
        final Set<String> reports = new LinkedHashSet<>();
        for (TaintFinding finding : result.findings()) {
            reports.add(formatFinding(finding));
        }
        return Collections.unmodifiableSet(reports);
    }

    public static String formatFinding(final TaintFinding finding) {
        Objects.requireNonNull(finding, "finding");
        final StringBuilder report = new StringBuilder("Found leak: \n");
        report.append("  - From ").append(finding.source().description()).append('\n');
        if (!finding.pathAvailable()) {
            report.append("    - Detailed path unavailable.\n");
        } else {
            report.append("    - Detailed path:\n");
            for (TaintPathStep step : finding.path()) {
                // Each step prints as its statement, then "=> in method:" and the signature, or
                // <unknown> when the signature is null.
                report.append("       ").append(step.statement()).append(" => in method: ")
                        .append(step.methodSignature() == null ? "<unknown>" : step.methodSignature())
                        .append('\n');
            }
        }
        report.append("  - To ").append(finding.sink().description()).append('\n');
        return report.toString();
    }
}
