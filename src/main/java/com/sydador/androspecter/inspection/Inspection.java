package com.sydador.androspecter.inspection;

import com.sydador.androspecter.analysis.AnalysisContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import soot.Scene;
import soot.SootClass;
import soot.SootMethod;
import soot.Unit;
import soot.jimple.InvokeExpr;
import soot.jimple.Stmt;

/**
 * Immutable traversal of a loaded Soot scene.
 *
 * <p>An inspection combines ordered class and method predicates with ordered class, method,
 * statement, and invocation callbacks. Execution filters classes first, then filters methods inside
 * each selected class. Statement and invocation callbacks are visited only for concrete methods.
 * The {@link AnalysisContext} is checked before and after every predicate and callback.</p>
 */
public final class Inspection {
  private final List<Predicate<SootClass>> classes;
  private final List<Predicate<SootMethod>> methods;
  private final List<Consumer<SootClass>> classVisitors;
  private final List<Consumer<SootMethod>> methodVisitors;
  private final List<BiConsumer<SootMethod, Unit>> statementVisitors;
  private final List<InvocationVisitor> invocationVisitors;

  private Inspection(Builder builder) {
    // The copies keep the inspection independent of later changes to the builder.
    classes = List.copyOf(builder.classes);
    methods = List.copyOf(builder.methods);
    classVisitors = List.copyOf(builder.classVisitors);
    methodVisitors = List.copyOf(builder.methodVisitors);
    statementVisitors = List.copyOf(builder.statementVisitors);
    invocationVisitors = List.copyOf(builder.invocationVisitors);
  }

  /** Creates an empty inspection builder. */
  public static Builder builder() {
    return new Builder();
  }

  /** Executes this traversal against the loaded Soot scene. */
  public void run(AnalysisContext context) {
    Objects.requireNonNull(context, "context").checkValid();
    // With no visitors nothing observable would happen, so predicates are not evaluated at all.
    if (classVisitors.isEmpty()
        && methodVisitors.isEmpty()
        && statementVisitors.isEmpty()
        && invocationVisitors.isEmpty()) {
      return;
    }

    // Iterates over a copy, so classes that callbacks add to the scene do not change this pass and
    // are not visited.
    for (SootClass candidateClass : new ArrayList<>(Scene.v().getClasses())) {
      context.checkValid();
      // Every predicate must accept. Evaluation stops at the first rejection, and an empty list
      // selects every class.
      if (!matches(classes, candidateClass, context)) {
        continue;
      }

      for (Consumer<SootClass> visitor : classVisitors) {
        context.checkValid();
        visitor.accept(candidateClass);
        context.checkValid();
      }
      // Methods are enumerated only when some method-level visitor exists.
      if (methodVisitors.isEmpty()
          && statementVisitors.isEmpty()
          && invocationVisitors.isEmpty()) {
        continue;
      }

      for (SootMethod candidate : new ArrayList<>(candidateClass.getMethods())) {
        context.checkValid();
        if (!matches(methods, candidate, context)) {
          continue;
        }

        for (Consumer<SootMethod> visitor : methodVisitors) {
          context.checkValid();
          visitor.accept(candidate);
          context.checkValid();
        }
        // && binds tighter than ||, so this skips when there are no body visitors or the method is
        // not concrete. Method visitors above still ran for non-concrete methods.
        if (statementVisitors.isEmpty() && invocationVisitors.isEmpty() || !candidate.isConcrete()) {
          continue;
        }

        // retrieveActiveBody may build the body, hence the check after it. The unit list is copied
        // so callbacks that edit the body do not change this iteration.
        List<Unit> units = new ArrayList<>(candidate.retrieveActiveBody().getUnits());
        context.checkValid();
        for (Unit unit : units) {
          context.checkValid();
          for (BiConsumer<SootMethod, Unit> visitor : statementVisitors) {
            context.checkValid();
            visitor.accept(candidate, unit);
            context.checkValid();
          }
          // For each unit, all statement visitors run before any invocation visitor.
          if (unit instanceof Stmt statement && statement.containsInvokeExpr()) {
            for (InvocationVisitor visitor : invocationVisitors) {
              context.checkValid();
              visitor.accept(candidate, statement, statement.getInvokeExpr());
              context.checkValid();
            }
          }
        }
      }
    }
    // This final check also covers runs in which the loops reached no check, such as an empty
    // scene.
    context.checkValid();
  }

  private static <T> boolean matches(
      List<Predicate<T>> predicates, T value, AnalysisContext context) {
    for (Predicate<T> predicate : predicates) {
      context.checkValid();
      boolean selected = predicate.test(value);
      context.checkValid();
      if (!selected) {
        return false;
      }
    }
    return true;
  }

  /** Receives a statement whose unit contains an invocation expression. */
  @FunctionalInterface
  public interface InvocationVisitor {
    /** Accepts one selected method body, invoking statement, and invocation expression. */
    void accept(SootMethod method, Stmt statement, InvokeExpr invocation);
  }

  /** Mutable accumulator for a {@link Inspection}. */
  public static final class Builder {
    private final List<Predicate<SootClass>> classes = new ArrayList<>();
    private final List<Predicate<SootMethod>> methods = new ArrayList<>();
    private final List<Consumer<SootClass>> classVisitors = new ArrayList<>();
    private final List<Consumer<SootMethod>> methodVisitors = new ArrayList<>();
    private final List<BiConsumer<SootMethod, Unit>> statementVisitors = new ArrayList<>();
    private final List<InvocationVisitor> invocationVisitors = new ArrayList<>();

    private Builder() {}

    /** Adds a class predicate. */
    public Builder classes(Predicate<SootClass> predicate) {
      classes.add(Objects.requireNonNull(predicate, "predicate"));
      return this;
    }

    /** Adds a method predicate. */
    public Builder methods(Predicate<SootMethod> predicate) {
      methods.add(Objects.requireNonNull(predicate, "predicate"));
      return this;
    }

    /** Excludes classes recognized by the supplied library filter. */
    public Builder excludeLibraries(LibraryFilter filter) {
      return classes(Objects.requireNonNull(filter, "filter").negate());
    }

    /** Adds a class visitor. */
    public Builder onClass(Consumer<SootClass> visitor) {
      classVisitors.add(Objects.requireNonNull(visitor, "visitor"));
      return this;
    }

    /** Adds a method visitor. */
    public Builder onMethod(Consumer<SootMethod> visitor) {
      methodVisitors.add(Objects.requireNonNull(visitor, "visitor"));
      return this;
    }

    /** Adds a visitor for every unit in a selected concrete method. */
    public Builder onStatement(BiConsumer<SootMethod, Unit> visitor) {
      statementVisitors.add(Objects.requireNonNull(visitor, "visitor"));
      return this;
    }

    /** Adds a visitor for every invocation statement in a selected concrete method. */
    public Builder onInvoke(InvocationVisitor visitor) {
      invocationVisitors.add(Objects.requireNonNull(visitor, "visitor"));
      return this;
    }

    /** Builds an immutable inspection. */
    public Inspection build() {
      return new Inspection(this);
    }
  }
}
