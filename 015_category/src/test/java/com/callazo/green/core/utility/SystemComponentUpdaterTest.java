/*
 * Update files are built as JAR archives with a manifest and one entry under webroot, and handed
 * to a SystemComponentUpdater running as the root operator against a core database in a temporary
 * base directory. An update whose manifest names another product is refused with error 1004 and
 * writes nothing. One with no product is unpacked into the base directory and marked by an
 * .applied file under updates. Applying that same file again then fails with 1002.
 */
package com.callazo.green.core.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.Operator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An uploaded update: applied once into the base directory, refused for another product or a second time. */
class SystemComponentUpdaterTest {
    @AfterEach
    void clear() {
        com.callazo.green.core.database.CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    /**
     * A null product leaves the Product attribute out of the manifest, and the updater applies
     * such an update here.
     */
    private static File update(File dir, String name, String product) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (product != null)
            manifest.getMainAttributes().putValue("Product", product);
        File file = new File(dir, name);
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file), manifest)) {
            // The entry path is relative to the base directory: webroot/patched.txt lands at
            // base/webroot/patched.txt once applied.
            jar.putNextEntry(new JarEntry("webroot/patched.txt"));
            jar.write("patched".getBytes());
        }
        return file;
    }

    @Test
    void appliesAnUpdateOnceForThisProductOnly(@TempDir File base, @TempDir File uploads) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        com.callazo.green.core.database.CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        SystemComponentUpdater updater = new SystemComponentUpdater(Operator.getRootOperator());

        CJException wrongProduct = assertThrows(CJException.class, () -> updater.apply(update(uploads, "other.update", "Another Product")));
        assertEquals(1004, wrongProduct.getErrorNumber());
        assertFalse(new File(base, "webroot/patched.txt").exists());

        File patch = update(uploads, "patch1.update", null);
        updater.apply(patch);
        assertTrue(new File(base, "webroot/patched.txt").isFile());
        // The record is named after the uploaded file with .applied added: patch1.update gives
        // updates/patch1.update.applied.
        assertTrue(new File(base, "updates/patch1.update.applied").isFile());
        assertEquals(1002, assertThrows(CJException.class, () -> updater.apply(patch)).getErrorNumber());
    }
}
