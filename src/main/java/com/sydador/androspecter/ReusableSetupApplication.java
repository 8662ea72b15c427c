/*
 * Subclass of FlowDroid's SetupApplication that, when asked for its infoflow engine, builds an
 * in-place backwards or forwards engine according to the configured data-flow direction. It passes
 * along the platform directory, the forced-jar setting, the CFG factory and the candidate entry
 * points.
 */
package com.sydador.androspecter;

import java.io.File;
import java.util.Collection;

import soot.SootMethod;
import soot.jimple.infoflow.AbstractInfoflow;
import soot.jimple.infoflow.InfoflowConfiguration;
import soot.jimple.infoflow.android.InfoflowAndroidConfiguration;
import soot.jimple.infoflow.android.SetupApplication;

/**
 * SetupApplication variant that builds the in-place infoflow for the configured data-flow direction
 * and lets it throw exceptions only when taint analysis is disabled.
 */
final class ReusableSetupApplication extends SetupApplication {

	ReusableSetupApplication(InfoflowAndroidConfiguration config) {
		super(config);
	}

	@Override
	protected IInPlaceInfoflow createInfoflowInternal(Collection<SootMethod> potentialEntryPoints) {
		File platformDir = this.config.getAnalysisFileConfig().getAndroidPlatformDir();
		AbstractInfoflow infoflow;
		// Only Backwards selects InPlaceBackwardsInfoflow; every other direction, forwards
		// included, gets InPlaceInfoflow.
		if (this.config.getDataFlowDirection() == InfoflowConfiguration.DataFlowDirection.Backwards) {
			infoflow = new InPlaceBackwardsInfoflow(platformDir, this.forceAndroidJar, this.cfgFactory,
					potentialEntryPoints);
		} else {
			infoflow = new InPlaceInfoflow(platformDir, this.forceAndroidJar, this.cfgFactory, potentialEntryPoints);
		}
		// Exceptions propagate only in runs with taint analysis disabled, such as call-graph-only
		// construction.
		infoflow.setThrowExceptions(!this.config.isTaintAnalysisEnabled());
		return (IInPlaceInfoflow) infoflow;
	}
}
