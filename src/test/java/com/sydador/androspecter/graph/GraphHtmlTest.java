/*
 * Tests that the single-file HTML viewer embeds its bundled resources in order with the graph
 * data. It also checks that a method name containing a closing script tag cannot end a script
 * block early.
 */
package com.sydador.androspecter.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphHtmlTest {
    @Test
    void toHtmlHoldsTheViewerAndDataThatNoMethodNameEndsEarly() throws Exception {
        CallGraphSnapshot graph = CallGraphSnapshot.of(CallGraphSnapshotTest.ID,
                List.of(CallGraphSnapshotTest.edge("a</script>", "b")));
        String html = GraphHtml.toHtml(graph);
        int position = 0;
        // Each resource is searched for from where the previous one was found, so the assertion
        // fails if any is missing or out of order.
        for (String resource : List.of("viewer-start.html", "viewer.css", "viewer-body.html", "viewer.js")) {
            try (InputStream stream = GraphHtml.class.getResourceAsStream(resource)) {
                int found = html.indexOf(new String(stream.readAllBytes(), StandardCharsets.UTF_8), position);
                assertTrue(found >= position, resource);
                position = found;
            }
        }
        assertTrue(html.contains("\"viewerVersion\":1,\"analysisId\":\"" + CallGraphSnapshotTest.ID + "\""));
        // The edge is encoded as an array that refers to the methods by index: 0 and 1 for
        // a</script> and b, then a null call site and index -1.
        assertTrue(html.contains("\"edges\":[[0,1,0,null,-1]]"));
        // Only the two script ends that GraphHtml writes itself.
        assertEquals(2, html.split("</script>", -1).length - 1);
    }
}
