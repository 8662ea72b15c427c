/*
 * Builds a small APK without the Android SDK: the smali assembler turns the activity source into
 * classes.dex, AxmlWriter writes a binary AndroidManifest.xml, and both go into a zip file.
 * sample() writes target/sample.apk at most once per JVM and then hands back the same path, while
 * writeSlow writes a larger variant to a given path on every call. The public constants are the
 * package, activity name and Soot-style method signatures that tests compare results against, so
 * they must stay in step with the smali text and the manifest.
 */
package com.sydador.androspecter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

/**
 * Builds the sample APK of the tests and the example, with no Android SDK: one activity whose
 * onCreate reads TelephonyManager.getDeviceId() and hands it through send() to Log.i, whose tag
 * comes from tag(), a private method that returns a constant, so FlowDroid folds that call.
 */
public final class TestApk {
    /**
     * Also written as the manifest's package attribute, and the smali class is this package plus
     * MainActivity.
     */
    public static final String PACKAGE = "com.example.leak";
    public static final String ACTIVITY = PACKAGE + ".MainActivity";
    /**
     * These use Soot's <class: return name(params)> form so they compare equal to getSignature()
     * output.
     */
    public static final String ON_CREATE = "<" + ACTIVITY + ": void onCreate(android.os.Bundle)>";
    public static final String SEND = "<" + ACTIVITY + ": void send(java.lang.String)>";
    public static final String GET_DEVICE_ID = "<android.telephony.TelephonyManager: java.lang.String getDeviceId()>";
    public static final String LOG_I = "<android.util.Log: int i(java.lang.String,java.lang.String)>";

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Register counts are locals plus parameters including this: onCreate has 3 (v0, p0, p1), send
     * 3 (v0, p0, p1), tag 2 (v0, p0). writeSlow edits this text by exact matches, so the .super
     * line and the invoke-direct of send must keep their spelling.
     */
    private static final String SMALI = """
            .class public Lcom/example/leak/MainActivity;
            .super Landroid/app/Activity;

            .method public constructor <init>()V
                .registers 1
                invoke-direct {p0}, Landroid/app/Activity;-><init>()V
                return-void
            .end method

            .method protected onCreate(Landroid/os/Bundle;)V
                .registers 3
                invoke-super {p0, p1}, Landroid/app/Activity;->onCreate(Landroid/os/Bundle;)V
                const-string v0, "phone"
                invoke-virtual {p0, v0}, Lcom/example/leak/MainActivity;->getSystemService(Ljava/lang/String;)Ljava/lang/Object;
                move-result-object v0
                check-cast v0, Landroid/telephony/TelephonyManager;
                invoke-virtual {v0}, Landroid/telephony/TelephonyManager;->getDeviceId()Ljava/lang/String;
                move-result-object v0
                invoke-direct {p0, v0}, Lcom/example/leak/MainActivity;->send(Ljava/lang/String;)V
                return-void
            .end method

            .method private send(Ljava/lang/String;)V
                .registers 3
                invoke-direct {p0}, Lcom/example/leak/MainActivity;->tag()Ljava/lang/String;
                move-result-object v0
                invoke-static {v0, p1}, Landroid/util/Log;->i(Ljava/lang/String;Ljava/lang/String;)I
                return-void
            .end method

            .method private tag()Ljava/lang/String;
                .registers 2
                const-string v0, "leak"
                return-object v0
            .end method
            """;

    /**
     * Guarded by the class lock, since only the synchronized sample() reads or sets it.
     */
    private static Path sample;

    private TestApk() {
    }

    /** The Android platforms folder that the build prepares. */
    public static Path platforms() {
        // The android.platforms system property wins; otherwise the relative path target/platforms
        // resolves against the working directory.
        return Path.of(System.getProperty("android.platforms", "target/platforms"));
    }

    /** Writes the sample APK to target/sample.apk once per JVM and returns its path. */
    public static synchronized Path sample() {
        // Once set, later calls return the same path without rewriting, even if the file was
        // changed or deleted in between.
        if (sample == null) {
            sample = Path.of("target", "sample.apk").toAbsolutePath();
            write(sample, SMALI);
        }
        return sample;
    }

    /**
     * Writes the sample with the device id also stored in 2000 fields before send(): FlowDroid's
     * taint analysis of it runs for many seconds.
     */
    public static void writeSlow(Path apk) {
        StringBuilder fields = new StringBuilder();
        StringBuilder stores = new StringBuilder();
        // 2000 fields and 2000 matching iput-object stores of v0 into this are generated.
        for (int field = 0; field < 2000; field++) {
            fields.append(".field f").append(field).append(":Ljava/lang/String;\n");
            stores.append("iput-object v0, p0, Lcom/example/leak/MainActivity;->f").append(field)
                    .append(":Ljava/lang/String;\n");
        }
        String send = "invoke-direct {p0, v0}, Lcom/example/leak/MainActivity;->send";
        // Fields go right after the .super line and the stores right before the call to send,
        // where v0 still holds the device id; if either search text does not match, replace
        // changes nothing and the APK is not slow.
        write(apk, SMALI.replace(".super Landroid/app/Activity;\n", ".super Landroid/app/Activity;\n" + fields)
                .replace(send, stores + send));
    }

    private static void write(Path apk, String smali) {
        try {
            Path work = Files.createTempDirectory("sample-apk");
            Path source = work.resolve("MainActivity.smali");
            Files.writeString(source, smali);
            SmaliOptions options = new SmaliOptions();
            // API level 16 matches the minSdkVersion written into the manifest.
            options.apiLevel = 16;
            options.outputDexFile = work.resolve("classes.dex").toString();
            // assemble reports errors by returning false rather than throwing, so the result must
            // be checked.
            if (!Smali.assemble(options, source.toString())) {
                throw new IllegalStateException("smali could not assemble the sample activity");
            }
            Files.createDirectories(apk.getParent());
            // The zip holds exactly two entries, the manifest and classes.dex, with no resources
            // or signature.
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk))) {
                entry(zip, "AndroidManifest.xml", manifest());
                entry(zip, "classes.dex", Files.readAllBytes(work.resolve("classes.dex")));
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /**
     * Opens an entry, writes all bytes and closes it before the next entry may start.
     */
    private static void entry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * The manifest declares the package, versionCode 3 and versionName 1.2, SDK level 16 for both
     * min and target, the READ_PHONE_STATE permission and one exported launcher activity; its name
     * .MainActivity starts with a dot, so it resolves against the package to ACTIVITY.
     */
    private static byte[] manifest() throws IOException {
        AxmlWriter writer = new AxmlWriter();
        writer.ns("android", ANDROID, -1);
        NodeVisitor manifest = writer.child(null, "manifest");
        manifest.attr(null, "package", -1, NodeVisitor.TYPE_STRING, PACKAGE);
        manifest.attr(ANDROID, "versionCode", 0x0101021b, NodeVisitor.TYPE_FIRST_INT, 3);
        manifest.attr(ANDROID, "versionName", 0x0101021c, NodeVisitor.TYPE_STRING, "1.2");
        NodeVisitor sdk = manifest.child(null, "uses-sdk");
        sdk.attr(ANDROID, "minSdkVersion", 0x0101020c, NodeVisitor.TYPE_FIRST_INT, 16);
        sdk.attr(ANDROID, "targetSdkVersion", 0x01010270, NodeVisitor.TYPE_FIRST_INT, 16);
        manifest.child(null, "uses-permission")
                .attr(ANDROID, "name", 0x01010003, NodeVisitor.TYPE_STRING, "android.permission.READ_PHONE_STATE");
        NodeVisitor activity = manifest.child(null, "application").child(null, "activity");
        activity.attr(ANDROID, "name", 0x01010003, NodeVisitor.TYPE_STRING, ".MainActivity");
        activity.attr(ANDROID, "exported", 0x01010010, NodeVisitor.TYPE_INT_BOOLEAN, true);
        NodeVisitor filter = activity.child(null, "intent-filter");
        filter.child(null, "action")
                .attr(ANDROID, "name", 0x01010003, NodeVisitor.TYPE_STRING, "android.intent.action.MAIN");
        filter.child(null, "category")
                .attr(ANDROID, "name", 0x01010003, NodeVisitor.TYPE_STRING, "android.intent.category.LAUNCHER");
        // end() finishes the document; toByteArray is called only after it.
        writer.end();
        return writer.toByteArray();
    }
}
