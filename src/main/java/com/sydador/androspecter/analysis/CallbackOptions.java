/*
 * Callback settings copied into FlowDroid's callback configuration. The defaults are enabled, the
 * DEFAULT analyzer, 100 callbacks per component and depth -1.
 */
package com.sydador.androspecter.analysis;

import java.util.Objects;

public record CallbackOptions(
		boolean enabled,
		CallbackOptions.Analyzer analyzer,
		int maxCallbacksPerComponent,
		int maxAnalysisDepth) {

	public CallbackOptions {
		Objects.requireNonNull(analyzer, "analyzer");
		// -1 is the only negative depth accepted, and the callback limit must be zero or more.
		if (maxCallbacksPerComponent < 0 || maxAnalysisDepth < -1) {
			throw new IllegalArgumentException("Callback limit must be nonnegative and depth must be at least -1");
		}
	}

	public static CallbackOptions defaults() {
		return new CallbackOptions(true, Analyzer.DEFAULT, 100, -1);
	}

	public enum Analyzer {
		DEFAULT,
		FAST,
	}
}
