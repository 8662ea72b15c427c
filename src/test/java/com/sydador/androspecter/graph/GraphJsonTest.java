/*
 * Tests that the JSON form of a snapshot round-trips and that reading refuses malformed or
 * unsupported documents with specific messages.
 */
package com.sydador.androspecter.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GraphJsonTest {
    @Test
    void toJsonThenFromJsonGivesTheSameGraph() {
        // One edge carries call-site text and index 2 and the other uses the defaults, so both
        // null and non-null fields are round-tripped.
        CallGraphSnapshot graph = CallGraphSnapshot.of(CallGraphSnapshotTest.ID, List.of("a", "b", "x"),
                List.of(new CallGraphEdge("a", "b", "virtualinvoke r0.<b>()", "VIRTUAL", 2),
                        CallGraphSnapshotTest.edge("b", "a")));
        CallGraphSnapshot read = GraphJson.fromJson(GraphJson.toJson(graph));
        assertEquals(graph.analysisId(), read.analysisId());
        assertEquals(graph.methods(), read.methods());
        assertEquals(graph.edges(), read.edges());
    }

    @Test
    void fromJsonRejectsInvalidDocuments() {
        String id = "\"analysisId\":\"00000000-0000-0000-0000-000000000001\"";
        String valid = "{\"schemaVersion\":1," + id + ",\"methods\":[],\"edges\":[]}";
        // The valid baseline must parse, so each failure below is caused by its single change
        // alone.
        GraphJson.fromJson(valid);
        // The cases are a repeated schemaVersion key, version 2, trailing content after the
        // document, and an id not written in the canonical 8-4-4-4-12 form.
        Map<String, String> invalid = Map.of(
                "{\"schemaVersion\":1,\"schemaVersion\":1," + id + ",\"methods\":[],\"edges\":[]}", "Duplicate field",
                valid.replace("\"schemaVersion\":1", "\"schemaVersion\":2"), "Unsupported graph schema version",
                valid + "{}", "Invalid graph JSON",
                valid.replace("00000000-0000-0000-0000-000000000001", "0-0-0-0-1"), "canonical UUID");
        invalid.forEach((json, message) -> {
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
                    () -> GraphJson.fromJson(json));
            // Each failure is an IllegalArgumentException whose message contains the expected
            // text.
            assertTrue(failure.getMessage().contains(message), failure.getMessage());
        });
    }
}
