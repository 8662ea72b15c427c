/*
 * Mapped to FlowDroid's NoPaths, Fast and Precise modes; PRECISE is the default.
 */
package com.sydador.androspecter.analysis;

public enum PathReconstructionMode {
	NONE,
	FAST,
	PRECISE,
}
