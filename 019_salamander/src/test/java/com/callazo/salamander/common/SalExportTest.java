/*
 * Builds a one-equipment library in an in-memory H2 database running in PostgreSQL mode and
 * exports it with SalFileBuilder. It then reads file_info.xml and menu.xml back out of the archive
 * through SalArchiveDataFormat. The database is closed before the archive is read, so the checks
 * depend only on the written file. A second test checks that LonMappingExporter stops with a
 * RuntimeException when it cannot write to its target path.
 */
package com.callazo.salamander.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.salamander.common.renderer.LogicRendererAPI;
import com.callazo.salamander.common.renderer.ViewRendererAPI;
import com.callazo.salamander.foundation.connection.SalArchiveDataFormat;
import com.callazo.salamander.foundation.datastore.definitions.i18n.SupportedLocaleDef;
import com.callazo.salamander.foundation.datastore.export.ExportSettings;
import com.callazo.salamander.foundation.datastore.export.LonMappingExporter;
import com.callazo.salamander.foundation.datastore.export.renderer.ExportRenderer;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentCategoryMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.EquipmentMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.ResourceMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SupportedLocaleMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.EquipmentCategoryDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.objects.LonMappingDefInstance;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;
import com.callazo.salamander.foundation.types.Sal;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exporting a library database to a .sal file and reading the file back with the library file
 * reader, on an in-memory database in PostgreSQL mode standing in for the PostgreSQL server.
 */
class SalExportTest {

    @TempDir
    Path dir;

    @Test
    void exportedLibraryHoldsItsInfoMenuAndEquipment() throws Exception {
        SALCrossDatabase database = new SALCrossDatabase();
        database.initialize(Sal.OEM_TEST);
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections until it is
        // closed, and NON_KEYWORDS lets VALUE and USER be used as identifiers.
        database.createDatabase(new DatabaseConnectionInfo(
                "jdbc:h2:mem:export;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE,USER", "author", "secret"));
        // The category is added first so the equipment created below can be filed under it.
        EquipmentCategoryDefInstance category = new EquipmentCategoryDefInstance(database);
        category.setReferenceName("air_handlers");
        // Display names are stored as resources, and the category keeps only the new resource's
        // ID.
        category.setResourceID(ResourceMapper.createResourceDef(database, Locale.ENGLISH, "Air Handlers", null).getID());
        category.setPublish(true);
        EquipmentCategoryMapper.add(database, category);
        EquipmentMapper.createEquipment(database, "vav_ahu", Locale.ENGLISH, "VAV Air Handler", "2", "1",
                category, 1, true, true, "ahu.png", false, true, false, false, "");

        SupportedLocaleDef english = SupportedLocaleMapper.findDefault(database);
        // An export renderer with neither a logic nor a view renderer; this library's content
        // needs neither.
        ExportRenderer noRenderers = new ExportRenderer() {
            public LogicRendererAPI getLogicRenderer() {
                return null;
            }

            public ViewRendererAPI getViewRenderer() {
                return null;
            }
        };
        // The same English locale serves as the default and as the single entry in the list of
        // exported locales.
        ExportSettings settings = new ExportSettings(database, noRenderers, "", english, List.of(english), "6.0");

        // execute returns the path of the written archive as text.
        File sal = new File(new SalFileBuilder().execute(dir.toString(), settings));
        database.closeDatabase();

        assertTrue(sal.getName().endsWith(".sal"), sal.getName());
        SalArchiveDataFormat library = new SalArchiveDataFormat();
        library.attachFile(sal);
        // Entries are read from the archive by name; the sal_id attribute must equal the id of
        // OEM_TEST, the type the database was initialized with.
        Element fileInfo = Dom4JUtility.loadXMLDocument(library.getEntryAsStream("file_info.xml", false));
        assertEquals(Sal.OEM_TEST.getId(),
                fileInfo.selectSingleNode("sal_attributes/sal_attribute[@name='sal_id']/@value").getText());
        Element menu = Dom4JUtility.loadXMLDocument(library.getEntryAsStream("menu.xml", false));
        // descendant:: finds the equipment's menu item at any depth, whatever category nesting the
        // menu uses; on failure the whole menu XML is shown.
        assertNotNull(menu.selectSingleNode("descendant::menuitem[@reference_name='vav_ahu']"), menu.asXML());
        library.closeFile();
    }

    @Test
    void aFileThatCannotBeWrittenStopsTheExport() throws Exception {
        // A plain file occupies the export path, so the exporter cannot write the mapping's file
        // there.
        File blocked = dir.resolve("equipment_export").resolve("ahu").toFile();
        assertTrue(blocked.getParentFile().mkdirs() && blocked.createNewFile());
        // The mapping needs no database here; only its file name and one byte of data are set.
        LonMappingDefInstance mapping = new LonMappingDefInstance(null);
        mapping.setFileName("ahu.lon");
        mapping.setData(new byte[] {1});
        assertThrows(RuntimeException.class, () -> new LonMappingExporter().export(mapping, blocked.getPath(), null));
    }
}
