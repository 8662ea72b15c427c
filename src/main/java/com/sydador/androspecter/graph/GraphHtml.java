/*
 * Produces one self-contained HTML page by copying four classpath resources in a fixed order and
 * placing the graph, as compact JSON, between the body markup and the viewer script. toHtml
 * collects write's output into a string and turns an I/O failure into an unchecked exception. In
 * the payload each method string and edge kind appears once, and edges refer to them by array
 * index.
 */
package com.sydador.androspecter.graph;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Renderer for a self-contained HTML graph viewer. */
public final class GraphHtml {
  /**
   * The leading slash makes getResourceAsStream resolve names from the classpath root rather than
   * relative to this class's package.
   */
  private static final String RESOURCE_ROOT = "/com/sydador/androspecter/graph/";

  private GraphHtml() {}

  /** Renders a complete HTML document for the supplied graph snapshot. */
  public static String toHtml(CallGraphSnapshot graph) {
    StringWriter destination = new StringWriter();
    try {
      write(graph, destination);
    } catch (IOException failure) {
      throw new UncheckedIOException("Cannot create graph viewer", failure);
    }
    return destination.toString();
  }

  /** Streams a complete HTML document and its JSON data payload to {@code destination}. */
  public static void write(CallGraphSnapshot graph, Writer destination) throws IOException {
    Objects.requireNonNull(graph, "graph");
    Objects.requireNonNull(destination, "destination");

    copyResource("viewer-start.html", destination);
    copyResource("viewer.css", destination);
    copyResource("viewer-body.html", destination);
    writeData(graph, destination);
    // Closes the script element that holds the data and opens a separate one for viewer.js.
    destination.write("\n</script>\n<script>\n");
    copyResource("viewer.js", destination);
    destination.write("\n</script>\n</body>\n</html>\n");
  }

  private static void copyResource(String name, Writer destination) throws IOException {
    InputStream stream = GraphHtml.class.getResourceAsStream(RESOURCE_ROOT + name);
    if (stream == null) {
      throw new IllegalStateException("Missing graph viewer resource: " + name);
    }
    try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      // Try-with-resources closes only the resource stream; destination stays open for the rest of
      // the page.
      reader.transferTo(destination);
    }
  }

  private static void writeData(CallGraphSnapshot graph, Writer destination) throws IOException {
    JsonWriter json = new JsonWriter(destination);
    json.setStrictness(Strictness.STRICT);
    // HTML-safe mode escapes characters such as < and > inside strings, so a method name cannot
    // write a closing script tag into the page.
    json.setHtmlSafe(true);
    json.setSerializeNulls(true);

    Map<String, Integer> methodIds = new HashMap<>();
    Map<String, Integer> kinds = new LinkedHashMap<>();
    for (CallGraphEdge edge : graph.edges()) {
      // Kinds are numbered by first appearance, with kinds.size() read before insertion: kinds
      // virtual, static, virtual map to 0, 1, 0, and LinkedHashMap keeps the kinds array in that
      // order.
      kinds.computeIfAbsent(edge.kind(), ignored -> kinds.size());
    }

    json.beginObject();
    json.name("viewerVersion").value(1L);
    json.name("analysisId").value(graph.analysisId().toString());
    json.name("methods").beginArray();
    for (String method : graph.methods()) {
      // A method's id is its index in the methods array; a repeated name keeps its last index, and
      // an edge endpoint missing from methods is written as null.
      methodIds.put(method, methodIds.size());
      json.value(method);
    }
    json.endArray();
    json.name("kinds").beginArray();
    for (String kind : kinds.keySet()) {
      json.value(kind);
    }
    json.endArray();
    json.name("edges").beginArray();
    for (CallGraphEdge edge : graph.edges()) {
      json.beginArray();
      json.value(methodIds.get(edge.source()));
      json.value(methodIds.get(edge.target()));
      json.value(kinds.get(edge.kind()));
      json.value(edge.callSite());
      json.value(edge.callSiteIndex());
      json.endArray();
    }
    json.endArray();
    json.endObject();
  }
}
