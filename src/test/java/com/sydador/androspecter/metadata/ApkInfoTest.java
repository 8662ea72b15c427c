/*
 * Tests reading metadata from an APK's manifest, and that an archive without a manifest is
 * refused.
 */
package com.sydador.androspecter.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sydador.androspecter.TestApk;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApkInfoTest {
    @Test
    void readParsesTheManifest() throws IOException {
        // These expected values are those of the test sample APK's manifest.
        ApkInfo info = ApkInfo.read(TestApk.sample());
        assertEquals(TestApk.PACKAGE, info.packageName());
        // The version code is read as a long.
        assertEquals(3L, info.versionCode());
        assertEquals("1.2", info.versionName());
        assertEquals(16, info.minSdkVersion());
        assertEquals(16, info.targetSdkVersion());
        assertEquals(Set.of("android.permission.READ_PHONE_STATE"), info.permissions());
        // The first component of the sample is its launcher activity.
        ApkInfo.Component activity = info.components().getFirst();
        assertEquals(ApkInfo.ComponentKind.ACTIVITY, activity.kind());
        assertEquals(TestApk.ACTIVITY, activity.name());
        // The sample declares the activity exported explicitly, which declaredExported reports.
        assertEquals(true, activity.declaredExported());
        // Actions and categories of the first intent filter are kept as separate lists.
        assertEquals(List.of("android.intent.action.MAIN"), activity.intentFilters().getFirst().actions());
        assertEquals(List.of("android.intent.category.LAUNCHER"), activity.intentFilters().getFirst().categories());
    }

    @Test
    void readRefusesAnApkWithoutManifest(@TempDir Path folder) throws IOException {
        Path apk = folder.resolve("empty.apk");
        // The archive holds a single empty classes.dex and no AndroidManifest.xml; the zip stream
        // is closed before the file stream it wraps.
        try (OutputStream file = Files.newOutputStream(apk); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.closeEntry();
        }
        // Without a manifest, reading fails with an IOException.
        assertThrows(IOException.class, () -> ApkInfo.read(apk));
    }
}
