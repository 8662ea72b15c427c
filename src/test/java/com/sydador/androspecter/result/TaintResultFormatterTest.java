/*
 * Tests the plain-text leak reports: one string per finding, with or without its detailed path. It
 * also checks that an unsuccessful result is refused along with its diagnostics.
 */
package com.sydador.androspecter.result;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TaintResultFormatterTest {
    /**
     * A random id is enough because the reports do not contain it.
     */
    private static final UUID ID = UUID.randomUUID();

    @Test
    void formatReportsEachFindingWithOrWithoutItsPath() {
        TaintEndpoint source = new TaintEndpoint("id = getDeviceId()", "<A: void a()>", "id = getDeviceId()");
        TaintEndpoint sink = new TaintEndpoint("log(id)", "<A: void b()>", "log(id)");
        TaintFinding withPath = new TaintFinding(source, sink,
                List.of(new TaintPathStep("<A: void a()>", "id = getDeviceId()"), new TaintPathStep(null, "log(id)")),
                true);
        // With the flag false and an empty path, the report states that the detailed path is
        // unavailable.
        TaintFinding withoutPath = new TaintFinding(source, sink, List.of(), false);
        List<String> reports = List.copyOf(TaintResultFormatter.format(
                new TaintAnalysisResult(ID, AnalysisStatus.SUCCESS, List.of(withPath, withoutPath), List.of())));
        assertEquals(List.of("""
                Found leak:\s
                  - From id = getDeviceId()
                    - Detailed path:
                       id = getDeviceId() => in method: <A: void a()>
                       log(id) => in method: <unknown>
                  - To log(id)
                """, """
                Found leak:\s
                  - From id = getDeviceId()
                    - Detailed path unavailable.
                  - To log(id)
                """), reports);
    }

    @Test
    void formatRefusesAnUnsuccessfulResultWithItsDiagnostics() {
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> TaintResultFormatter.format(
                new TaintAnalysisResult(ID, AnalysisStatus.TIMED_OUT, List.of(), List.of("slow", "slower"))));
        assertTrue(failure.getMessage().endsWith("TIMED_OUT: slow; slower"), failure.getMessage());
    }
}
