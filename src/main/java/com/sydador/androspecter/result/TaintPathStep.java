/*
 * One statement on a leak path; its method may be null and then prints as unknown.
 */
package com.sydador.androspecter.result;

import java.util.Objects;

public record TaintPathStep(String methodSignature, String statement) {
    public TaintPathStep {
        Objects.requireNonNull(statement, "statement");
    }
}
