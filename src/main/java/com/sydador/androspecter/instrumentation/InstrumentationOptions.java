/*
 * Holds three filters, over Soot classes, Soot methods and libraries, built through a nested
 * builder that starts from defaults and rejects null in every setter. Each getter returns the
 * filter fixed when build was called.
 */
package com.sydador.androspecter.instrumentation;

import com.sydador.androspecter.inspection.LibraryFilter;

import java.util.Objects;
import java.util.function.Predicate;

import soot.SootClass;
import soot.SootMethod;

public final class InstrumentationOptions {

    private final Predicate<SootClass> classes;
    private final Predicate<SootMethod> methods;
    private final LibraryFilter libraries;

    /**
     * Reads the builder's current fields, so a builder used again after build can produce further
     * options without changing this one.
     */
    private InstrumentationOptions(Builder builder) {
        this.classes = builder.classes;
        this.methods = builder.methods;
        this.libraries = builder.libraries;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Predicate<SootClass> classFilter() {
        return classes;
    }

    public Predicate<SootMethod> methodFilter() {
        return methods;
    }

    public LibraryFilter libraryFilter() {
        return libraries;
    }

    public static final class Builder {
        /**
         * Defaults: only classes Soot marks as application classes, every method, and
         * LibraryFilter.none() for libraries.
         */
        private Predicate<SootClass> classes = SootClass::isApplicationClass;
        private Predicate<SootMethod> methods = method -> true;
        private LibraryFilter libraries = LibraryFilter.none();

        private Builder() {
        }

        /**
         * Each setter replaces the previous value and returns the same builder for chaining.
         */
        public Builder classes(Predicate<SootClass> predicate) {
            classes = Objects.requireNonNull(predicate, "predicate");
            return this;
        }

        public Builder methods(Predicate<SootMethod> predicate) {
            methods = Objects.requireNonNull(predicate, "predicate");
            return this;
        }

        public Builder libraryFilter(LibraryFilter filter) {
            libraries = Objects.requireNonNull(filter, "filter");
            return this;
        }

        /**
         * May be called repeatedly; each call takes the filters as they stand at that moment.
         */
        public InstrumentationOptions build() {
            return new InstrumentationOptions(this);
        }
    }
}
