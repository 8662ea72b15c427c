package com.sydador.androspecter.inspection;

import com.sydador.androspecter.files.LibrariesManager;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Predicate;

import soot.SootClass;

/** Predicate that identifies library classes. */
@FunctionalInterface
public interface LibraryFilter extends Predicate<SootClass> {
  /** Tests one class for library membership. */
  boolean isLibrary(SootClass clazz);

  /** Delegates filter execution to {@link #isLibrary(SootClass)}. */
  @Override
  default boolean test(SootClass clazz) {
    // and, or and negate call isLibrary directly, so an implementation that overrides only test is
    // bypassed by them.
    return isLibrary(clazz);
  }

  /** Requires both library membership and the other non-null predicate. */
  @Override
  default LibraryFilter and(Predicate<? super SootClass> other) {
    Objects.requireNonNull(other, "other");
    return clazz -> isLibrary(clazz) && other.test(clazz);
  }

  /** Selects library classes or classes matched by the other non-null predicate. */
  @Override
  default LibraryFilter or(Predicate<? super SootClass> other) {
    Objects.requireNonNull(other, "other");
    return clazz -> isLibrary(clazz) || other.test(clazz);
  }

  /** Inverts this filter without mutating it. */
  @Override
  default LibraryFilter negate() {
    return clazz -> !isLibrary(clazz);
  }

  /** Filter that rejects every class. */
  static LibraryFilter none() {
    return clazz -> false;
  }

  /** Exposes a non-null predicate as a library filter. */
  static LibraryFilter from(Predicate<? super SootClass> predicate) {
    Objects.requireNonNull(predicate, "predicate");
    return predicate::test;
  }

  /**
   * Matches classes whose package equals, or is a descendant of, one of the supplied prefixes.
   * Prefixes must not end with a dot. The supplied names are copied immediately.
   */
  static LibraryFilter packages(String... packageNames) {
    // Cloning keeps later changes to the caller's array from altering the filter.
    String[] prefixes = Objects.requireNonNull(packageNames, "packageNames").clone();
    Arrays.stream(prefixes).forEach(prefix -> {
      // A null element raises IllegalArgumentException here, not NullPointerException.
      if (prefix == null || prefix.isBlank() || prefix.endsWith(".")) {
        throw new IllegalArgumentException("Package names must be nonblank and must not end with a dot");
      }
    });
    // Appending the dot lets com.foo match com.foo.bar but not com.foobar. Classes in the unnamed
    // package never match, because blank prefixes are rejected.
    return clazz -> Arrays.stream(prefixes)
        .anyMatch(prefix -> clazz.getPackageName().equals(prefix)
            || clazz.getPackageName().startsWith(prefix + "."));
  }

  /** Delegates to {@link LibrariesManager}. */
  static LibraryFilter knownLibraries() {
    return clazz -> LibrariesManager.v().isLibrary(clazz);
  }
}
