/*
 * Gathers source and sink methods into two insertion-ordered sets: the default constructor starts
 * from FlowDroid's bundled list, and each loadSourcesSinksFromFile call adds more through
 * PermissionMethodParser. Only method definitions whose method is an AndroidMethod are kept, and
 * each set holds one of any equal entries. parseSignature is a separate static parser that turns
 * one signature string into an AndroidMethod without touching these sets.
 */
package com.sydador.androspecter.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import soot.jimple.infoflow.android.data.AndroidMethod;
import soot.jimple.infoflow.android.data.parsers.PermissionMethodParser;
import soot.jimple.infoflow.sourcesSinks.definitions.ISourceSinkDefinition;
import soot.jimple.infoflow.sourcesSinks.definitions.MethodSourceSinkDefinition;

/**
 * Source and sink methods read from FlowDroid's text format
 * ({@code <signature> [permissions] -> _SOURCE_ | _SINK_ | _BOTH_}).
 */
public final class SourcesSinksManager {
    /** The defaults that FlowDroid ships inside its Android jar. */
    private static final String BUNDLED = "/SourcesAndSinks.txt";
    /**
     * Excludes whitespace, colon, angle brackets, parentheses and comma, so a name never swallows
     * a separator; dots, $ and [] stay allowed, as in java.lang.String[].
     */
    private static final String NAME = "[^\\s:<>(),]+";
    /**
     * Groups are 1 declaring class, 2 return type, 3 method name, 4 the raw parameter text; <init>
     * and <clinit> are listed apart because NAME rejects angle brackets. Example: "< a.B : void
     * run ( int , java.lang.String ) >" gives a.B, void, run and " int , java.lang.String ".
     */
    private static final Pattern SIGNATURE = Pattern.compile("\\s*<\\s*(" + NAME + ")\\s*:\\s*(" + NAME
            + ")\\s+(<init>|<clinit>|" + NAME + ")\\s*\\(([^<>()]*)\\)\\s*>\\s*");
    private static final Pattern PARAMETER = Pattern.compile("\\s*(" + NAME + ")\\s*");

    private final Set<AndroidMethod> sources = new LinkedHashSet<>();
    private final Set<AndroidMethod> sinks = new LinkedHashSet<>();

    /** Starts with FlowDroid's bundled default sources and sinks. */
    public SourcesSinksManager() {
        this(true);
    }

    /**
     * With false both sets start empty and only loaded files fill them.
     */
    public SourcesSinksManager(final boolean loadDefaults) {
        if (!loadDefaults) {
            return;
        }
        // The leading slash makes the name absolute on the classpath, looked up through the class
        // loader of FlowDroid's parser class.
        try (InputStream stream = PermissionMethodParser.class.getResourceAsStream(BUNDLED)) {
            if (stream == null) {
                throw new IllegalStateException("FlowDroid's " + BUNDLED + " is not on the classpath");
            }
            add(PermissionMethodParser.fromStream(stream));
        } catch (final IOException failure) {
            throw new UncheckedIOException("Cannot read FlowDroid's " + BUNDLED, failure);
        }
    }

    public void loadSourcesSinksFromFile(final File file) {
        try {
            add(PermissionMethodParser.fromFile(file));
        } catch (final IOException failure) {
            throw new UncheckedIOException("Cannot read sources and sinks from " + file, failure);
        }
    }

    private void add(final PermissionMethodParser parser) {
        addMethods(parser.getSources(), sources);
        addMethods(parser.getSinks(), sinks);
    }

    /** Field definitions are left out; only methods are kept. */
    private static void addMethods(final Set<ISourceSinkDefinition> definitions, final Set<AndroidMethod> target) {
        for (final ISourceSinkDefinition definition : definitions) {
            if (definition instanceof MethodSourceSinkDefinition method
                    && method.getMethod() instanceof AndroidMethod androidMethod) {
                target.add(androidMethod);
            }
        }
    }

    /**
     * An unmodifiable view, so later loads show through it but callers cannot add or remove.
     */
    public Set<AndroidMethod> getSources() {
        return Collections.unmodifiableSet(sources);
    }

    public Set<AndroidMethod> getSinks() {
        return Collections.unmodifiableSet(sinks);
    }

    /**
     * Parses {@code <declaring.Class: returnType name(paramType,...)>}; blanks around the text and
     * its separators are allowed, so every spelling of one method has the same getSignature().
     */
    public static AndroidMethod parseSignature(final String signature, final String origin) {
        final Matcher matcher = signature == null ? null : SIGNATURE.matcher(signature);
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Malformed method signature in " + origin + ": " + signature);
        }
        final List<String> parameters = new ArrayList<>();
        // A blank group 4, as in "()", means no parameters; splitting it would give one empty
        // piece that PARAMETER rejects.
        if (!matcher.group(4).isBlank()) {
            // The limit -1 keeps trailing empty pieces, so "int," fails on the empty last piece
            // instead of being read as just int.
            for (final String parameter : matcher.group(4).split(",", -1)) {
                final Matcher type = PARAMETER.matcher(parameter);
                if (!type.matches()) {
                    throw new IllegalArgumentException("Malformed method signature in " + origin + ": " + signature);
                }
                parameters.add(type.group(1));
            }
        }
        // AndroidMethod takes name, parameters, return type and declaring class in that order,
        // unlike the text's order.
        return new AndroidMethod(matcher.group(3), parameters, matcher.group(2), matcher.group(1));
    }
}
