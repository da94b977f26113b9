/*
 * Checks the example host's two jobs against one freshly built library database. The first exports
 * the library to a .sal archive, and opening that archive without a licence is refused. The second
 * builds, saves and reopens a project of two library equipments, and its specification rules
 * render to one HTML fragment. JUnit gives each test a new temporary directory and library and
 * closes the database afterwards, so the tests share no data.
 */
package com.callazo.salamander;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.salamander.foundation.connection.ConnectionFactory;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Project;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The example host's jobs on the library it creates. */
class SalamanderExampleTest {

    @TempDir
    Path dir;

    /**
     * Library created in the temporary directory before each test; close releases it even when the
     * test fails.
     */
    private SALCrossDatabase database;

    @BeforeEach
    void createLibrary() throws Exception {
        database = SalamanderExample.createLibrary(dir);
    }

    @AfterEach
    void close() {
        database.closeDatabase();
    }

    @Test
    void exportedLibraryIsRefusedAtTheLicenceCheck() throws Exception {
        // The export is written into the same temporary directory as the library, so JUnit removes
        // both after the test.
        File sal = SalamanderExample.exportSal(database, dir);

        try (ZipFile zip = new ZipFile(sal)) {
            // the manual is packed as a file in its attachment folder
            ZipEntry manual = zip.stream().filter(e -> e.getName().endsWith("/attachment/base/manual.pdf")).findFirst().orElseThrow();
            // The stored manual's bytes equal the eight ASCII characters of a PDF header exactly,
            // so the attachment went into the archive unchanged.
            assertEquals("%PDF-1.4", new String(zip.getInputStream(manual).readAllBytes(), StandardCharsets.US_ASCII));
        }
        // openSal answers with text instead of throwing; a refusal starts with "refused: " and
        // carries the licence check's message, which assertTrue shows if it fails.
        String opened = SalamanderExample.openSal(sal);
        assertTrue(opened.startsWith("refused: ") && opened.contains("supported licenses"), opened);
    }

    @Test
    void projectOfLibraryEquipmentIsSavedOpenedAndRuled() throws Exception {
        File file = dir.resolve(SalamanderExample.PROJECT_FILE).toFile();
        // The project reaches the library through a direct database connection instead of the
        // exported file, and this path works with no licence installed.
        Project project = SalamanderExample.makeProject(
                ConnectionFactory.createDirectDatabaseConnection(database, SalamanderExample.preferences()), file);

        assertTrue(file.isFile());
        assertEquals(2, project.getEquipmentList().size());
        // Equipment keeps the order makeProject added it in: index 0 is the air handler and index
        // 1 the zone.
        Equipment airHandler = (Equipment) project.getEquipmentList().get(0);
        assertEquals("variable_air_volume_ahu", airHandler.getType());
        assertEquals("drv_ahu_1-00.driver", airHandler.getSelectedDriverName());
        assertEquals("supply_fan", airHandler.getSelectedIces(true).get(0).getReferenceName());
        assertEquals("VAV Zone", ((Equipment) project.getEquipmentList().get(1)).getDisplayName());
        // The expected string fixes both the order of the two paragraphs and the absence of any
        // whitespace between tags.
        assertEquals("<div><section><p>Controls for the project.</p><p>See the air handler specifications.</p></section></div>",
                SalamanderExample.specRules(project));
    }
}
