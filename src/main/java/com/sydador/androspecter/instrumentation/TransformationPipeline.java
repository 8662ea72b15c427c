/*
 * Chains transformations into one that is itself a Transformation. Stages run in the order they
 * were added, against one shared AnalysisContext, and checkValid is called on that context before
 * the first stage and before and after every stage.
 */
package com.sydador.androspecter.instrumentation;

import com.sydador.androspecter.analysis.AnalysisContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TransformationPipeline implements Transformation {

    private final List<Transformation> stages;

    private TransformationPipeline(List<Transformation> stages) {
        // Snapshot, so stages added to the builder after build do not reach this pipeline.
        this.stages = List.copyOf(stages);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void apply(AnalysisContext context) {
        // A null context is rejected up front; with no stages, this one check is all apply does.
        Objects.requireNonNull(context, "context").checkValid();
        for (Transformation stage : stages) {
            context.checkValid();
            stage.apply(context);
            context.checkValid();
        }
    }

    public static final class Builder {
        private final List<Transformation> stages = new ArrayList<>();

        private Builder() {
        }

        public Builder add(Transformation stage) {
            // Null stages are rejected here rather than failing later inside apply.
            stages.add(Objects.requireNonNull(stage, "stage"));
            return this;
        }

        public TransformationPipeline build() {
            return new TransformationPipeline(stages);
        }
    }
}
