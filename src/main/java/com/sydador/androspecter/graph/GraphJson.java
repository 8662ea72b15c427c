/*
 * Converts call graph snapshots to and from a schema-version-1 JSON object with schemaVersion,
 * analysisId, methods and edges, where each edge is a named-field object. Reading is a strict
 * streaming parse: each known field may appear once per object, all are required, unknown fields
 * are walked and discarded, the version must equal SCHEMA_VERSION, and nothing may follow the root
 * object. Syntax and token errors become IllegalArgumentException carrying the reader's JSON path.
 */
package com.sydador.androspecter.graph;

import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Reader and writer for the graph JSON schema. */
public final class GraphJson {
  /** Schema version emitted and accepted by this implementation. */
  public static final int SCHEMA_VERSION = 1;

  private GraphJson() {}

  /** Renders a snapshot to pretty-printed JSON. */
  public static String toJson(CallGraphSnapshot graph) {
    StringWriter writer = new StringWriter();
    try {
      write(graph, writer);
    } catch (IOException impossible) {
      throw new UncheckedIOException(impossible);
    }
    return writer.toString();
  }

  /** Streams a snapshot to pretty-printed JSON. */
  public static void write(CallGraphSnapshot graph, Writer destination) throws IOException {
    Objects.requireNonNull(graph, "graph");
    Objects.requireNonNull(destination, "destination");

    JsonWriter json = new JsonWriter(destination);
    json.setStrictness(Strictness.STRICT);
    json.setIndent("  ");
    // Without this, a null callSite would be dropped together with its name, and read would then
    // reject the edge as missing a required field.
    json.setSerializeNulls(true);
    json.beginObject();
    json.name("schemaVersion").value(SCHEMA_VERSION);
    json.name("analysisId").value(graph.analysisId().toString());
    json.name("methods").beginArray();
    for (String method : graph.methods()) {
      json.value(method);
    }
    json.endArray();
    json.name("edges").beginArray();
    for (CallGraphEdge edge : graph.edges()) {
      json.beginObject();
      json.name("source").value(edge.source());
      json.name("target").value(edge.target());
      json.name("kind").value(edge.kind());
      json.name("callSite").value(edge.callSite());
      json.name("callSiteIndex").value(edge.callSiteIndex());
      json.endObject();
    }
    json.endArray();
    json.endObject();
  }

  /** Parses a strict, unduplicated schema-version-one graph document. */
  public static CallGraphSnapshot fromJson(String json) {
    Objects.requireNonNull(json, "json");
    try {
      return read(new StringReader(json));
    } catch (IOException impossible) {
      throw new UncheckedIOException(impossible);
    }
  }

  /** Parses a strict, unduplicated schema-version-one graph document. */
  public static CallGraphSnapshot read(Reader source) throws IOException {
    Objects.requireNonNull(source, "source");
    JsonReader json = new JsonReader(source);
    // Strict mode rejects lenient JSON extensions such as comments or unquoted names instead of
    // accepting them.
    json.setStrictness(Strictness.STRICT);

    try {
      expect(json, JsonToken.BEGIN_OBJECT, "graph object");
      json.beginObject();
      Set<String> fields = new HashSet<>();
      Integer version = null;
      UUID analysisId = null;
      List<String> methods = null;
      List<CallGraphEdge> edges = null;
      while (json.hasNext()) {
        String name = json.nextName();
        switch (name) {
          case "schemaVersion" -> {
            unique(fields, name, json);
            version = integer(json, name);
          }
          case "analysisId" -> {
            unique(fields, name, json);
            String value = string(json, name);
            analysisId = UUID.fromString(value);
            // UUID.fromString also accepts shortened forms such as 1-2-3-4-5, which prints back as
            // 00000001-0002-0003-0004-000000000005; comparing the printed form rejects these,
            // while ignoring case still allows upper-case hex.
            if (!analysisId.toString().equalsIgnoreCase(value)) {
              throw invalid(json, "analysisId must be a canonical UUID");
            }
          }
          case "methods" -> {
            unique(fields, name, json);
            methods = methods(json);
          }
          case "edges" -> {
            unique(fields, name, json);
            edges = edges(json);
          }
          // Unknown names are not added to fields, so repeats of them are allowed, but their
          // values are still read token by token.
          default -> skipValidatedValue(json);
        }
      }
      json.endObject();
      if (!fields.containsAll(Set.of("schemaVersion", "analysisId", "methods", "edges"))) {
        throw invalid(json, "Missing required graph field");
      }
      // Unboxing version is safe here because the check above has already required that
      // schemaVersion was read.
      if (version != SCHEMA_VERSION) {
        throw invalid(json, "Unsupported graph schema version: " + version);
      }
      if (json.peek() != JsonToken.END_DOCUMENT) {
        throw invalid(json, "Trailing content after graph document");
      }
      return CallGraphSnapshot.of(analysisId, methods, edges);
    } catch (MalformedJsonException | EOFException | IllegalStateException | NumberFormatException failure) {
      throw new IllegalArgumentException(
          "Invalid graph JSON at " + json.getPath() + ": " + failure.getMessage(), failure);
    }
  }

  private static List<String> methods(JsonReader json) throws IOException {
    expect(json, JsonToken.BEGIN_ARRAY, "methods array");
    json.beginArray();
    List<String> methods = new ArrayList<>();
    while (json.hasNext()) {
      methods.add(string(json, "method"));
    }
    json.endArray();
    return methods;
  }

  private static List<CallGraphEdge> edges(JsonReader json) throws IOException {
    expect(json, JsonToken.BEGIN_ARRAY, "edges array");
    json.beginArray();
    List<CallGraphEdge> edges = new ArrayList<>();
    while (json.hasNext()) {
      expect(json, JsonToken.BEGIN_OBJECT, "edge object");
      json.beginObject();
      Set<String> fields = new HashSet<>();
      String source = null;
      String target = null;
      String kind = null;
      String callSite = null;
      // The -1 never survives, because the required-field check rejects an edge that lacks
      // callSiteIndex.
      int callSiteIndex = -1;
      while (json.hasNext()) {
        String name = json.nextName();
        switch (name) {
          case "source" -> {
            unique(fields, name, json);
            source = string(json, name);
          }
          case "target" -> {
            unique(fields, name, json);
            target = string(json, name);
          }
          case "kind" -> {
            unique(fields, name, json);
            kind = string(json, name);
          }
          case "callSite" -> {
            unique(fields, name, json);
            // Only callSite accepts null, and an explicit null still counts as present for the
            // required-field check.
            if (json.peek() == JsonToken.NULL) {
              json.nextNull();
            } else {
              callSite = string(json, name);
            }
          }
          case "callSiteIndex" -> {
            unique(fields, name, json);
            callSiteIndex = integer(json, name);
          }
          default -> skipValidatedValue(json);
        }
      }
      json.endObject();
      if (!fields.containsAll(Set.of("source", "target", "kind", "callSite", "callSiteIndex"))) {
        throw invalid(json, "Missing required edge field");
      }
      // The constructor takes callSite before kind, unlike the field order in the JSON.
      edges.add(new CallGraphEdge(source, target, callSite, kind, callSiteIndex));
    }
    json.endArray();
    return edges;
  }

  /**
   * Consumes exactly one value: a scalar leaves depth at 0 and ends after one step, while for
   * {"a":[1]} depth goes 1, 2, back to 1 and then 0 at the closing brace.
   */
  private static void skipValidatedValue(JsonReader json) throws IOException {
    int depth = 0;
    do {
      switch (json.peek()) {
        case BEGIN_OBJECT -> { json.beginObject(); depth++; }
        case BEGIN_ARRAY -> { json.beginArray(); depth++; }
        case END_OBJECT -> { json.endObject(); depth--; }
        case END_ARRAY -> { json.endArray(); depth--; }
        case NAME -> json.nextName();
        // A number is taken as text, so extension numbers of any size or precision are accepted.
        case STRING, NUMBER -> json.nextString();
        case BOOLEAN -> json.nextBoolean();
        case NULL -> json.nextNull();
        default -> throw invalid(json, "Expected an extension value");
      }
    } while (depth > 0);
  }

  private static String string(JsonReader json, String field) throws IOException {
    expect(json, JsonToken.STRING, field + " string");
    return json.nextString();
  }

  private static int integer(JsonReader json, String field) throws IOException {
    expect(json, JsonToken.NUMBER, field + " integer");
    try {
      // intValueExact accepts any exact integer text, such as 1.0 or 1e0, but throws for 1.5 or
      // 2147483648.
      return new BigDecimal(json.nextString()).intValueExact();
    } catch (ArithmeticException failure) {
      throw invalid(json, field + " must be an exact 32-bit integer");
    }
  }

  private static void expect(JsonReader json, JsonToken expected, String description)
      throws IOException {
    if (json.peek() != expected) {
      throw invalid(json, "Expected " + description);
    }
  }

  private static void unique(Set<String> fields, String name, JsonReader json) {
    if (!fields.add(name)) {
      throw invalid(json, "Duplicate field: " + name);
    }
  }

  /**
   * Returns rather than throws so callers can write throw invalid(...) and the compiler sees that
   * branch end.
   */
  private static IllegalArgumentException invalid(JsonReader json, String message) {
    return new IllegalArgumentException(message + " at " + json.getPath());
  }
}
