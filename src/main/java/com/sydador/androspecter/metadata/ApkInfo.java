/*
 * Reads an APK's binary AndroidManifest.xml into an immutable record of package name, version code
 * and name, SDK levels, permission requests and declared components with their intent filters.
 * read opens the zip and hands the manifest bytes to parse, which uses AxmlReader with recursive
 * NodeVisitors to build a tree of Node objects and then walks that tree. Attributes are kept as
 * AttributeValue pairs of type code and text, keyed by android:, bare or {namespace} names. The
 * string, integer and bool helpers turn them into typed values and return null when the type or
 * text does not fit.
 */
package com.sydador.androspecter.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.NodeVisitor;
import pxb.android.axml.ValueWrapper;

public record ApkInfo(
        String packageName,
        Long versionCode,
        String versionName,
        Integer minSdkVersion,
        Integer targetSdkVersion,
        List<UsesPermission> usesPermissions,
        List<Component> components,
        Map<String, AttributeValue> manifestAttributes,
        Map<String, AttributeValue> applicationAttributes,
        Map<String, AttributeValue> sdkAttributes
) {
    /**
     * Attributes in this namespace get the android: prefix in their keys, which is the form every
     * lookup below uses.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Type codes compared with the type that attr receives; only TYPE_STRING values count as
     * literal strings.
     */
    private static final int TYPE_INT_DEC = 0x10;
    private static final int TYPE_ATTRIBUTE = 0x02;
    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_STRING = 0x03;

    /**
     * The copies make the record unmodifiable and reject null elements; Map.copyOf also drops the
     * insertion order of the parsed LinkedHashMaps. Null lists or maps throw NullPointerException.
     */
    public ApkInfo {
        Objects.requireNonNull(packageName, "packageName");
        usesPermissions = List.copyOf(usesPermissions);
        components = List.copyOf(components);
        manifestAttributes = Map.copyOf(manifestAttributes);
        applicationAttributes = Map.copyOf(applicationAttributes);
        sdkAttributes = Map.copyOf(sdkAttributes);
    }

    public static ApkInfo read(Path apk) throws IOException {
        Objects.requireNonNull(apk, "apk");
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            ZipEntry entry = zip.getEntry("AndroidManifest.xml");
            // A missing entry, or a directory under that name, gives an IOException rather than an
            // empty record.
            if (entry == null || entry.isDirectory()) {
                throw new IOException("APK contains no AndroidManifest.xml: " + apk);
            }
            try (InputStream stream = zip.getInputStream(entry)) {
                return parse(stream.readAllBytes());
            }
        } catch (RuntimeException ex) {
            throw new IOException("Cannot parse APK manifest: " + apk, ex);
        }
    }

    /**
     * Names come out in first-seen order with duplicates merged, so a permission listed under both
     * uses-permission and uses-permission-sdk-23 appears once. Entries whose name is not a literal
     * string are skipped.
     */
    public Set<String> permissions() {
        Set<String> names = new LinkedHashSet<>();
        for (UsesPermission permission : usesPermissions) {
            if (permission.name() != null) {
                names.add(permission.name());
            }
        }
        return Collections.unmodifiableSet(names);
    }

    public enum ComponentKind {
        ACTIVITY,
        ACTIVITY_ALIAS,
        SERVICE,
        RECEIVER,
        PROVIDER
    }

    /**
     * type is the manifest's raw value type; value is its text form, or null, as built in the
     * visitor's attr.
     */
    public record AttributeValue(int type, String value) {
    }

    /**
     * tag records which of the three permission elements declared it; name and maxSdkVersion are
     * null unless given literally.
     */
    public record UsesPermission(
            String tag,
            String name,
            Integer maxSdkVersion,
            Map<String, AttributeValue> attributes
    ) {
        public UsesPermission {
            Objects.requireNonNull(tag, "tag");
            attributes = Map.copyOf(attributes);
        }
    }

    /**
     * name is the fully qualified class from expand and declaredName is the text as written.
     * targetActivity is set only for activity aliases, and declaredExported is null when
     * android:exported is absent or not a literal boolean.
     */
    public record Component(
            ComponentKind kind,
            String name,
            String declaredName,
            String targetActivity,
            Boolean declaredExported,
            Map<String, AttributeValue> attributes,
            List<IntentFilter> intentFilters
    ) {
        public Component {
            Objects.requireNonNull(kind, "kind");
            attributes = Map.copyOf(attributes);
            intentFilters = List.copyOf(intentFilters);
        }

        /**
         * Like the accessors below, reads the stored attributes on each call and gives null when
         * the attribute is missing or is not a literal of the expected type.
         */
        public Boolean declaredEnabled() {
            return bool(attributes, "android:enabled");
        }

        public String permission() {
            return string(attributes, "android:permission");
        }

        public String process() {
            return string(attributes, "android:process");
        }

        public String authorities() {
            return string(attributes, "android:authorities");
        }

        public String readPermission() {
            return string(attributes, "android:readPermission");
        }

        public String writePermission() {
            return string(attributes, "android:writePermission");
        }

        public Boolean grantUriPermissions() {
            return bool(attributes, "android:grantUriPermissions");
        }
    }

    /**
     * data holds one attribute map per data element, in document order.
     */
    public record IntentFilter(
            List<String> actions,
            List<String> categories,
            List<Map<String, AttributeValue>> data,
            Map<String, AttributeValue> attributes
    ) {
        public IntentFilter {
            actions = List.copyOf(actions);
            categories = List.copyOf(categories);
            // Each inner map is copied on its own, since copying only the list would leave those
            // maps mutable.
            data = data.stream().map(Map::copyOf).toList();
            attributes = Map.copyOf(attributes);
        }
    }

    private static ApkInfo parse(byte[] bytes) throws IOException {
        List<Node> roots = new ArrayList<>();
        // The whole tree is built before any check runs, and each top-level element becomes a
        // root.
        new AxmlReader(bytes).accept(new AxmlVisitor() {
            @Override
            public NodeVisitor child(String namespace, String name) {
                Node root = new Node(name);
                roots.add(root);
                return visitor(root);
            }
        });
        // Zero roots, several roots, or a single root with another tag all fail.
        if (roots.size() != 1 || !"manifest".equals(roots.getFirst().tag)) {
            throw new IOException("Expected one manifest root element");
        }
        Node manifest = roots.getFirst();
        // A package given as a resource reference has a non-string type, so string returns null
        // and parsing stops here.
        String packageName = string(manifest.attributes, "package");
        if (packageName == null || packageName.isBlank()) {
            throw new IOException("Manifest has no literal package name");
        }
        List<Node> applications = children(manifest, "application");
        if (applications.size() > 1) {
            throw new IOException("Manifest has multiple application elements");
        }
        // Without an application element an empty node is used, so components and application
        // attributes come out empty.
        Node application = applications.isEmpty() ? new Node("application") : applications.getFirst();
        List<Node> sdkNodes = children(manifest, "uses-sdk");
        // Only the first uses-sdk element is read; any later ones are ignored.
        Map<String, AttributeValue> sdk = sdkNodes.isEmpty() ? Map.of() : sdkNodes.getFirst().attributes;
        List<UsesPermission> permissions = new ArrayList<>();
        // Only direct children of manifest count, kept in document order.
        for (Node child : manifest.children) {
            if (Set.of("uses-permission", "uses-permission-sdk-23", "uses-permission-sdk-m").contains(child.tag)) {
                permissions.add(new UsesPermission(
                        child.tag,
                        string(child.attributes, "android:name"),
                        integer(child.attributes, "android:maxSdkVersion"),
                        child.attributes
                ));
            }
        }
        List<Component> components = new ArrayList<>();
        // Only direct children of application with a known component tag become components; others
        // such as meta-data are skipped.
        for (Node child : application.children) {
            ComponentKind kind = kind(child.tag);
            if (kind == null) {
                continue;
            }
            String declared = string(child.attributes, "android:name");
            List<IntentFilter> filters = new ArrayList<>();
            for (Node filter : children(child, "intent-filter")) {
                filters.add(intentFilter(filter));
            }
            components.add(new Component(
                    kind,
                    expand(packageName, declared),
                    declared,
                    kind == ComponentKind.ACTIVITY_ALIAS
                            ? expand(packageName, string(child.attributes, "android:targetActivity"))
                            : null,
                    bool(child.attributes, "android:exported"),
                    child.attributes,
                    filters
            ));
        }
        Integer low = integer(manifest.attributes, "android:versionCode");
        Integer high = integer(manifest.attributes, "android:versionCodeMajor");
        // versionCodeMajor supplies the high 32 bits and versionCode the low 32 bits, read
        // unsigned. Major 1 with code 5 gives 4294967301, and code -1 with no major gives
        // 4294967295. The result is null when versionCode is absent or unparsable, or when
        // versionCodeMajor is present but not an integer.
        Long version = low == null || (high == null && manifest.attributes.containsKey("android:versionCodeMajor"))
                ? null
                : (((long) (high == null ? 0 : high)) << 32) | Integer.toUnsignedLong(low);
        return new ApkInfo(
                packageName,
                version,
                string(manifest.attributes, "android:versionName"),
                integer(sdk, "android:minSdkVersion"),
                integer(sdk, "android:targetSdkVersion"),
                permissions,
                components,
                manifest.attributes,
                application.attributes,
                sdk
        );
    }

    /**
     * Keeps action and category names only when they are literal strings; each data element keeps
     * all its attributes, even when it has none.
     */
    private static IntentFilter intentFilter(Node node) {
        List<String> actions = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        List<Map<String, AttributeValue>> data = new ArrayList<>();
        for (Node child : node.children) {
            String name = string(child.attributes, "android:name");
            if ("action".equals(child.tag) && name != null) {
                actions.add(name);
            }
            if ("category".equals(child.tag) && name != null) {
                categories.add(name);
            }
            if ("data".equals(child.tag)) {
                data.add(child.attributes);
            }
        }
        return new IntentFilter(actions, categories, data, node.attributes);
    }

    /**
     * Returns a visitor that fills the given node and hands each child a fresh visitor of its own,
     * so the tree mirrors the nesting of the elements.
     */
    private static NodeVisitor visitor(Node node) {
        return new NodeVisitor() {
            @Override
            public void attr(String namespace, String name, int resourceId, int type, Object value) {
                // An attribute with no name is keyed by its resource id, so id 257 becomes
                // #0x00000101.
                String local = name == null || name.isEmpty() ? String.format("#0x%08x", resourceId) : name;
                // Keys take the form android:local for the android namespace, plain local for no
                // namespace, and {namespace}local otherwise.
                String key = ANDROID.equals(namespace) ? "android:" + local
                        : namespace == null || namespace.isEmpty() ? local : "{" + namespace + "}" + local;
                // Wrapped values give their raw text for string types and their ref for all other
                // types.
                if (value instanceof ValueWrapper wrapper) {
                    value = type == TYPE_STRING ? wrapper.raw : wrapper.ref;
                }
                String scalar = value == null ? null : value.toString();
                // Reference and attribute ids become hex text with an @ or ? prefix, so reference
                // 16 is stored as @0x00000010.
                if ((type == TYPE_REFERENCE || type == TYPE_ATTRIBUTE) && value instanceof Integer r) {
                    scalar = (type == TYPE_ATTRIBUTE ? "?" : "@") + String.format("0x%08x", r);
                }
                // A repeated key overwrites the earlier value.
                node.attributes.put(key, new AttributeValue(type, scalar));
            }

            @Override
            public NodeVisitor child(String namespace, String name) {
                Node child = new Node(name);
                node.children.add(child);
                return visitor(child);
            }
        };
    }

    /**
     * Looks at direct children only, in document order; a child with a null tag never matches.
     */
    private static List<Node> children(Node parent, String tag) {
        return parent.children.stream().filter(child -> tag.equals(child.tag)).toList();
    }

    private static ComponentKind kind(String tag) {
        // The null check comes first because a switch on a null String throws
        // NullPointerException.
        return tag == null ? null : switch (tag) {
            case "activity" -> ComponentKind.ACTIVITY;
            case "activity-alias" -> ComponentKind.ACTIVITY_ALIAS;
            case "service" -> ComponentKind.SERVICE;
            case "receiver" -> ComponentKind.RECEIVER;
            case "provider" -> ComponentKind.PROVIDER;
            default -> null;
        };
    }

    /**
     * With package com.ex, both .Main and Main give com.ex.Main, a.b.Main stays as written, and a
     * null or blank name gives null.
     */
    private static String expand(String packageName, String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        if (name.startsWith(".")) {
            return packageName + name;
        }
        return name.contains(".") ? name : packageName + "." + name;
    }

    /**
     * Only string-typed values count, so references and numbers give null.
     */
    private static String string(Map<String, AttributeValue> attributes, String key) {
        AttributeValue value = attributes.get(key);
        return value != null && value.type() == TYPE_STRING ? value.value() : null;
    }

    private static Integer integer(Map<String, AttributeValue> attributes, String key) {
        AttributeValue value = attributes.get(key);
        if (value == null || (value.type() != TYPE_INT_DEC && value.type() != NodeVisitor.TYPE_INT_HEX
                && value.type() != TYPE_STRING)) {
            return null;
        }
        try {
            // Integer.decode accepts decimal and 0x-prefixed hex text; text it cannot parse, such
            // as 1.5, gives null rather than an error.
            return value.value() == null ? null : Integer.decode(value.value());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Boolean bool(Map<String, AttributeValue> attributes, String key) {
        AttributeValue value = attributes.get(key);
        if (value == null || (value.type() != NodeVisitor.TYPE_INT_BOOLEAN && value.type() != TYPE_STRING)) {
            return null;
        }
        // Only the exact texts true and false map to a Boolean; anything else, including TRUE,
        // gives null.
        return "true".equals(value.value()) ? Boolean.TRUE : "false".equals(value.value()) ? Boolean.FALSE : null;
    }

    /**
     * Mutable tree node used only while parsing; its attributes keep insertion order and its
     * children keep document order.
     */
    private static final class Node {
        private final String tag;
        private final Map<String, AttributeValue> attributes = new LinkedHashMap<>();
        private final List<Node> children = new ArrayList<>();

        private Node(String tag) {
            this.tag = tag;
        }
    }
}
