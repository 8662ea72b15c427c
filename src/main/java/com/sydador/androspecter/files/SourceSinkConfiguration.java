/*
 * Holds two sets of method signatures, sources and sinks, each parsed with
 * SourcesSinksManager.parseSignature and stored in the form its getSignature returns, in a sorted
 * unmodifiable set. Every way of making one, the builder, the empty pair, the bundled defaults or
 * a loaded file, goes through the compact constructor, so every instance holds normalized strings.
 * toSourceMethods and toSinkMethods parse the stored strings again to give AndroidMethod objects.
 */
package com.sydador.androspecter.files;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import soot.jimple.infoflow.android.data.AndroidMethod;
import soot.jimple.infoflow.data.AbstractMethodAndClass;

/**
 * Immutable source and sink configuration for one analysis. Signatures are
 * validated and canonicalized on construction.
 */
public record SourceSinkConfiguration(Set<String> sources, Set<String> sinks) {

    /**
     * Reassigning the parameters before the fields are set stores normalized copies, so later
     * changes to the sets passed in do not show; a null set fails with a NullPointerException.
     */
    public SourceSinkConfiguration {
        sources = normalized(sources);
        sinks = normalized(sinks);
    }

    private static Set<String> normalized(final Set<String> signatures) {
        // A TreeSet sorts by string and merges entries whose normalized forms are equal, so two
        // spellings of one signature become a single entry.
        final TreeSet<String> normalized = new TreeSet<>();
        for (final String signature : Objects.requireNonNull(signatures, "signatures")) {
            normalized.add(SourcesSinksManager.parseSignature(signature, "configuration").getSignature());
        }
        return Collections.unmodifiableSet(normalized);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Explicitly empty configuration; it does not fall back to bundled defaults. */
    public static SourceSinkConfiguration empty() {
        return new SourceSinkConfiguration(Set.of(), Set.of());
    }

    public static SourceSinkConfiguration bundledDefaults() {
        return fromManager(new SourcesSinksManager());
    }

    public static SourceSinkConfiguration fromFile(final Path path) {
        // The file's entries are read into a fresh manager and then converted exactly as the
        // bundled defaults are.
        final SourcesSinksManager manager = new SourcesSinksManager(false);
        manager.loadSourcesSinksFromFile(Objects.requireNonNull(path, "path").toFile());
        return fromManager(manager);
    }

    private static SourceSinkConfiguration fromManager(final SourcesSinksManager manager) {
        // Collected into unordered sets; order does not matter because the constructor sorts them.
        return new SourceSinkConfiguration(
                manager.getSources().stream().map(AbstractMethodAndClass::getSignature).collect(Collectors.toSet()),
                manager.getSinks().stream().map(AbstractMethodAndClass::getSignature).collect(Collectors.toSet()));
    }

    public Set<AndroidMethod> toSourceMethods() {
        return toMethods(sources);
    }

    public Set<AndroidMethod> toSinkMethods() {
        return toMethods(sinks);
    }

    private static Set<AndroidMethod> toMethods(final Set<String> signatures) {
        // A LinkedHashSet keeps the sorted order of the stored strings; each call parses anew and
        // returns a new mutable set.
        return signatures.stream()
                .map(signature -> SourcesSinksManager.parseSignature(signature, "configuration"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Collects raw strings with no checks; validation and normalization happen only in build, and
     * include adds another configuration's already normalized entries.
     */
    public static final class Builder {
        private final Set<String> sources = new LinkedHashSet<>();
        private final Set<String> sinks = new LinkedHashSet<>();

        public Builder source(final String signature) {
            sources.add(signature);
            return this;
        }

        public Builder sink(final String signature) {
            sinks.add(signature);
            return this;
        }

        public Builder include(final SourceSinkConfiguration configuration) {
            sources.addAll(configuration.sources());
            sinks.addAll(configuration.sinks());
            return this;
        }

        public SourceSinkConfiguration build() {
            // The builder's live sets are passed, but the constructor copies them, so later
            // builder calls do not change a configuration already built.
            return new SourceSinkConfiguration(sources, sinks);
        }
    }
}
