/*
 * Copies one FlowDroid Android configuration into another or into a fresh instance. copyInto
 * merges the source and then sets several solver, aliasing and propagation values directly. It
 * rebuilds the source and sink category maps with new CategoryDefinition objects, so the two
 * configurations share no category instances. AndroidAnalysis uses it to hand a customizer a copy
 * and to write the accepted copy back.
 */
package com.sydador.androspecter.analysis;

import soot.jimple.infoflow.android.InfoflowAndroidConfiguration;
import soot.jimple.infoflow.android.data.CategoryDefinition;

/** Copies mutable FlowDroid settings without sharing collection objects. */
final class FlowDroidConfigurationCopy {
	private FlowDroidConfigurationCopy() {
	}

	static InfoflowAndroidConfiguration copy(InfoflowAndroidConfiguration source) {
		InfoflowAndroidConfiguration target = new InfoflowAndroidConfiguration();
		FlowDroidConfigurationCopy.copyInto(source, target);
		return target;
	}

	static void copyInto(InfoflowAndroidConfiguration source, InfoflowAndroidConfiguration target) {
		// merge carries over most settings; the lines after it set these individual values
		// straight from the source.
		target.merge(source);
		target.setPathAgnosticResults(source.getPathAgnosticResults());
		target.setMaxAliasingBases(source.getMaxAliasingBases());
		target.setPreciseCollectionTracking(source.getPreciseCollectionStrategy());
		target.setPerformConstantPropagation(source.getPerformConstantPropagation());
		target.getSolverConfiguration().setSleepTime(source.getSolverConfiguration().getSleepTime());
		target.getSolverConfiguration()
				.setFollowReturnsPastSources(source.getSolverConfiguration().isFollowReturnsPastSources());
		InfoflowAndroidConfiguration.SourceSinkConfiguration sourceSettings = source.getSourceSinkConfig();
		InfoflowAndroidConfiguration.SourceSinkConfiguration targetSettings = target.getSourceSinkConfig();
		// The target's maps are cleared before refilling, so categories absent from the source do
		// not survive in the target. The mode values are reused as they are.
		targetSettings.getSourceCategoriesAndModes().clear();
		sourceSettings.getSourceCategoriesAndModes().forEach(
				(category, mode) -> targetSettings.addSourceCategory(FlowDroidConfigurationCopy.copyCategory(category), mode));
		targetSettings.getSinkCategoriesAndModes().clear();
		sourceSettings.getSinkCategoriesAndModes().forEach(
				(category, mode) -> targetSettings.addSinkCategory(FlowDroidConfigurationCopy.copyCategory(category), mode));
	}

	private static CategoryDefinition copyCategory(CategoryDefinition category) {
		// A fresh definition with the same id and description.
		return new CategoryDefinition(category.getCategoryId(), category.getHumanReadableDescription());
	}
}
