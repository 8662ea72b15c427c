/*
 * Call-graph algorithms whose names are passed to FlowDroid at initialization.
 */
package com.sydador.androspecter.analysis;

public enum CallGraphAlgorithm {
	CHA,
	RTA,
	VTA,
	SPARK,
}
