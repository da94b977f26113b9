/*
 * Checks that rows created in a list whose definition points at a row template copy the template's
 * children and get names of their own. The first takes the template's name, source, and the next
 * becomes source1.
 */
package com.callazo.green.core.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A row added to a list table (an alarm source list) is a copy of the list's row template, under a name of its own. */
class CoreNodeNewRowTest {
    @AfterEach
    void stopCore() {
        // Stops the server even if the test fails midway; the session itself is closed only on the
        // success path.
        CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void newRowsCopyTheTemplate(@TempDir File base) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        // The template row source, with its child target, sits under /defs/rows. The list's
        // ~definition value is that path.
        CoreDatabaseServer.putNode("/defs/rows/source/target", "");
        CoreDatabaseServer.putNode("/trees/config/sources/~definition", "/defs/rows");
        CoreDataSession session = CoreDataSession.open(1);
        CoreNode list = session.getExpectedNode("/trees/config/sources");
        // createNewChild without a name takes the template's reference name, numbered once that
        // name is in use.
        CoreNode first = list.createNewChild();
        CoreNode second = list.createNewChild();
        assertEquals("source", first.getReferenceName());
        assertEquals("source1", second.getReferenceName());
        assertTrue(second.hasChild("target"));
        session.close();
    }
}
