/*
 * Reads the libraries.txt resource beside this class once, when the class is initialized, and
 * keeps the listed packages in a LibraryFilter to which every isLibrary call defers. A missing
 * resource or a read error is thrown from the static initializer, so the first use of the class
 * fails with ExceptionInInitializerError.
 */
package com.sydador.androspecter.files;

import com.sydador.androspecter.inspection.LibraryFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import soot.SootClass;

/**
 * Recognizes classes of well-known libraries from the package list in libraries.txt beside this
 * class: one package a line, blank lines and # comments allowed.
 */
public final class LibrariesManager {
    private static final LibrariesManager INSTANCE = new LibrariesManager();

    private final LibraryFilter packages;

    private LibrariesManager() {
        try (InputStream stream = LibrariesManager.class.getResourceAsStream("libraries.txt")) {
            if (stream == null) {
                throw new IllegalStateException("Missing library list: libraries.txt");
            }
            // Each line is stripped before the checks, so a whitespace-only line counts as blank
            // and an indented # line as a comment; only whole-line comments are dropped, and text
            // after a package on the same line stays part of it.
            packages = LibraryFilter.packages(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
                    .lines().map(String::strip).filter(line -> !line.isEmpty() && !line.startsWith("#"))
                    .toArray(String[]::new));
        } catch (final IOException failure) {
            throw new UncheckedIOException("Cannot read library list", failure);
        }
    }

    /** The one shared instance. */
    public static LibrariesManager v() {
        return INSTANCE;
    }

    public boolean isLibrary(final SootClass clazz) {
        return packages.isLibrary(clazz);
    }
}
