/*
 * A single step applied to the analysis state held in an AnalysisContext.
 */
package com.sydador.androspecter.instrumentation;

import com.sydador.androspecter.analysis.AnalysisContext;

@FunctionalInterface
public interface Transformation {
    void apply(AnalysisContext context);
}
