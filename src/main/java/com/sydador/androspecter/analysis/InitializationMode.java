/*
 * EAGER is the builder default; CLASSES_ONLY defers call-graph construction to callGraph.
 */
package com.sydador.androspecter.analysis;

public enum InitializationMode {
	EAGER,
	CLASSES_ONLY,
}
