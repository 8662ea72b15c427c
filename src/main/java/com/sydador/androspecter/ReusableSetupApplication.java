package com.sydador.androspecter;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import soot.Body;
import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.ValueBox;
import soot.jimple.infoflow.AbstractInfoflow;
import soot.jimple.infoflow.FlowDroidLocalSplitter;
import soot.jimple.infoflow.InfoflowConfiguration;
import soot.jimple.infoflow.android.InfoflowAndroidConfiguration;
import soot.jimple.infoflow.android.SetupApplication;
import soot.jimple.internal.JimpleLocal;

/**
 * SetupApplication variant whose infoflow puts the original local of every split local back into
 * its body before the bodies are unsplit.
 */
final class ReusableSetupApplication extends SetupApplication {

	ReusableSetupApplication(InfoflowAndroidConfiguration config) {
		super(config);
	}

	@Override
	protected IInPlaceInfoflow createInfoflowInternal(Collection<SootMethod> potentialEntryPoints) {
		File platformDir = this.config.getAnalysisFileConfig().getAndroidPlatformDir();
		AbstractInfoflow infoflow;
		if (this.config.getDataFlowDirection() == InfoflowConfiguration.DataFlowDirection.Backwards) {
			infoflow = new InPlaceBackwardsInfoflow(this, platformDir, this.forceAndroidJar, this.cfgFactory,
					potentialEntryPoints) {

				@Override
				protected void unsplitAllBodies() {
					// This must run before super.unsplitAllBodies(), so that each original local
					// referenced by a SplittedLocal is already in its body's locals when
					// unsplitting happens.
					restoreSplitOriginalLocals();
					super.unsplitAllBodies();
				}
			};
		} else {
			infoflow = new InPlaceInfoflow(this, platformDir, this.forceAndroidJar, this.cfgFactory,
					potentialEntryPoints) {

				@Override
				protected void unsplitAllBodies() {
					restoreSplitOriginalLocals();
					super.unsplitAllBodies();
				}
			};
		}
		// Exceptions are thrown only when taint analysis is disabled.
		infoflow.setThrowExceptions(!this.config.isTaintAnalysisEnabled());
		return (IInPlaceInfoflow) infoflow;
	}

	/**
	 * Scans every active body in the Scene. The contains check adds each original local at most
	 * once per body.
	 */
	static void restoreSplitOriginalLocals() {
		for (SootClass clazz : Scene.v().getClasses()) {
			for (SootMethod method : clazz.getMethods()) {
				if (!method.hasActiveBody()) {
					continue;
				}
				Body body = method.getActiveBody();
				Iterator<ValueBox> valueBoxes = body.getUseAndDefBoxesIterator();
				while (valueBoxes.hasNext()) {
					Object value = valueBoxes.next().getValue();
					if (value instanceof FlowDroidLocalSplitter.SplittedLocal splitLocal) {
						JimpleLocal original = splitLocal.getOriginalLocal();
						if (!body.getLocals().contains(original)) {
							body.getLocals().add(original);
						}
					}
				}
			}
		}
	}
}
