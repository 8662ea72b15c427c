/*
 * Tests that the built-in library filter recognises classes of listed third-party packages and
 * their sub-packages but not app classes.
 */
package com.sydador.androspecter.inspection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import soot.SootClass;

class LibraryFilterTest {
    @Test
    void knownLibrariesMatchListedPackagesAndTheirSubPackages() {
        LibraryFilter libraries = LibraryFilter.knownLibraries();
        assertTrue(libraries.isLibrary(new SootClass("okhttp3.OkHttpClient")));
        assertTrue(libraries.isLibrary(new SootClass("androidx.core.app.ActivityCompat")));
        assertFalse(libraries.isLibrary(new SootClass("com.example.leak.MainActivity")));
        // A package that only begins with the same letters, here kotlinx2, must not be treated as
        // a library.
        assertFalse(libraries.isLibrary(new SootClass("kotlinx2.X")));
    }
}
