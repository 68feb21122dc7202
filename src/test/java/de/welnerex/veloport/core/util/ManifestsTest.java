/*
 * Checks CsvInputStreamReader on quoted fields and empty lines. It also checks
 * Manifests.getManifestInfo on a manifest whose header lines start with # and carry key=value
 * pairs.
 */
package de.welnerex.veloport.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pelbeza.core.csv.CsvInputStreamReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestsTest {

    @TempDir
    Path tmp;

    @Test
    void csvReaderKeepsCommasInQuotedFieldsAndReturnsEmptyLinesEmpty() throws Exception {
        // Traced: a ends at the first comma. The quote opens b and keeps the next comma, each
        // doubled quote turns into one quote around c, and the lone quote ends quoting. The next
        // comma then closes the field, leaving d.
        byte[] csv = "a,\"b,\"\"c\"\"\",d\n\nx".getBytes(StandardCharsets.UTF_8);
        try (CsvInputStreamReader reader = new CsvInputStreamReader(new ByteArrayInputStream(csv), StandardCharsets.UTF_8)) {
            assertEquals(List.of("a", "b,\"c\"", "d"), reader.readLine());
            assertEquals(List.of(), reader.readLine());
            // The last line has no line break but is still read. After it nextLine is null, so
            // ready is false.
            assertEquals(List.of("x"), reader.readLine());
            assertFalse(reader.ready());
        }
    }

    @Test
    void getManifestInfoReadsTheHeaderAndNeedsAJreVersion() throws Exception {
        Path manifest = tmp.resolve("velo.port.starter.manifest");
        Files.writeString(manifest, "#jre=25\n#vp-name=velo.port Test\n#src-url=https://example.org/vp\n"
                + "vp-starter.jar,00,2026-12-01T10:00:00Z\n");
        ManifestInfo info = Manifests.getManifestInfo(manifest);
        assertEquals("25", info.jreVersion);
        assertEquals("velo.port Test", info.vpName);
        assertEquals("https://example.org/vp", info.srcURL.toString());
        // No header here names a folder, so vpDir is expected to stay null.
        assertNull(info.vpDir);

        Files.writeString(manifest, "#vp-name=velo.port Test\n");
        // Without a #jre header the manifest must be rejected.
        assertThrows(ManifestException.class, () -> Manifests.getManifestInfo(manifest));
    }
}
