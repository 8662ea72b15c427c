/*
 * Describes the source or sink end of a leak; only the description is required, since the
 * formatter prints it.
 */
package com.sydador.androspecter.result;

import java.util.Objects;

public record TaintEndpoint(
        String description,
        String methodSignature,
        String statement,
        String invokedMethodSignature,
        String accessPath
) {
    public TaintEndpoint {
        Objects.requireNonNull(description, "description");
    }

    /**
     * Shorter form for endpoints with no invoked method or access path; both stay null.
     */
    public TaintEndpoint(String description, String methodSignature, String statement) {
        this(description, methodSignature, statement, null, null);
    }
}
