/*
 * Checks how source and sink signatures enter a configuration: from the bundled defaults, from a
 * text file, and from the builder. It also checks that signatures are normalised and that bad
 * input fails with a message naming its origin.
 */
package com.sydador.androspecter.files;

import static com.sydador.androspecter.TestApk.GET_DEVICE_ID;
import static com.sydador.androspecter.TestApk.LOG_I;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceSinkConfigurationTest {
    @Test
    void bundledDefaultsHoldFlowDroidsSourcesAndSinks() {
        SourceSinkConfiguration defaults = SourceSinkConfiguration.bundledDefaults();
        assertTrue(defaults.sources().contains(GET_DEVICE_ID));
        assertTrue(defaults.sinks().contains(LOG_I));
    }

    @Test
    void fromFileReadsSourcesSinksAndBoth(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("sources.txt");
        // Each line holds a signature, optional text such as a permission, then an arrow and
        // _SOURCE_, _SINK_ or _BOTH_; the permission is not kept in either set.
        Files.writeString(file, """
                <a.Source: java.lang.String read()> android.permission.READ_PHONE_STATE -> _SOURCE_
                <a.Sink: void write(java.lang.String,int)> -> _SINK_
                <a.Both: int both()> -> _BOTH_
                """);
        SourceSinkConfiguration configuration = SourceSinkConfiguration.fromFile(file);
        // The _BOTH_ entry lands in both sets, so each set has two members.
        assertEquals(Set.of("<a.Both: int both()>", "<a.Source: java.lang.String read()>"), configuration.sources());
        assertEquals(Set.of("<a.Both: int both()>", "<a.Sink: void write(java.lang.String,int)>"),
                configuration.sinks());
        UncheckedIOException missing = assertThrows(UncheckedIOException.class,
                () -> SourceSinkConfiguration.fromFile(folder.resolve("none.txt")));
        // A missing file surfaces as UncheckedIOException whose message names the file.
        assertTrue(missing.getMessage().contains("none.txt"), missing.getMessage());
    }

    @Test
    void builderCollapsesSpellingsOfOneSignature() {
        SourceSinkConfiguration configuration = SourceSinkConfiguration.builder()
                .source(LOG_I)
                .source("  < android.util.Log :int  i( java.lang.String , java.lang.String ) > ")
                .build();
        assertEquals(Set.of(LOG_I), configuration.sources());
        // The method objects built from the set carry the canonical signature.
        assertEquals(LOG_I, configuration.toSourceMethods().iterator().next().getSignature());
    }

    @Test
    void malformedSignaturesAreRejectedWithTheirOrigin() {
        // The cases are an empty string, a method without a parameter list, a trailing comma in
        // the parameters, missing angle brackets, and null.
        for (String signature : new String[] {"", "<a.B: void>", "<a.B: void m(int,)>", "a.B: void m()", null}) {
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                    () -> SourceSinkConfiguration.builder().sink(signature).build());
            // Each rejection message mentions "configuration", which tells the reader where the
            // bad signature came from.
            assertTrue(failure.getMessage().contains("configuration"), failure.getMessage());
        }
    }
}
