/*
 * The tests run a core database in a temporary base directory and drive ActionSetFileManager on
 * the node /trees/geographic/site. Each test adds pages, edits their action info through
 * changeValue and saves. Most then read the state back through a new manager built on the same
 * node, so what is checked is what was saved, not only the first manager's memory. Setup and
 * teardown bracket every test so no database, session or base directory property carries over into
 * the next.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.CoreDatabaseServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The pages a location's action set gives are kept in the node store and read back from it. */
class ActionSetFileManagerTest {
    private CoreDataSession session;

    /**
     * Sets the base directory before CJProductDirectories is asked for the data directory, so the
     * database lives in this test's temporary folder. The site node is put in the store so
     * getExpectedNode can find it.
     */
    @BeforeEach
    void startCore(@TempDir File base) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        session = CoreDataSession.open();
        CoreDatabaseServer.putNode("/trees/geographic/site", "");
    }

    /**
     * Closes the session before stopping the server, and clears the property so a later test does
     * not find this temporary directory.
     */
    @AfterEach
    void stopCore() {
        session.close();
        CoreDatabaseServer.stop();
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void addedPageIsReadBackAsTheActionsDefaultAndCanBeRemoved() throws Exception {
        // The page has to exist on disk: add refuses a file that is not there, as the
        // CJInvalidFileException at the end shows.
        File page = new File(CJProductDirectories.getWebrootDir(), "_common/lvl5/graphics/site.jsp");
        Files.createDirectories(page.getParentFile().toPath());
        Files.write(page.toPath(), new byte[0]);
        CoreNode site = session.getExpectedNode("/trees/geographic/site");

        ActionSetFileManager manager = new ActionSetFileManager(site);
        ActionSetFileInfo added = manager.add(page);
        // Sets the added page as the action of the graphics item; after save, the rereading
        // manager gives it as the default graphics action for lvl5.
        manager.changeValue("graphics", ActionInfo.ACTION, (ActionInfo) added.getActionInfo().get(0));
        manager.save();

        ActionSetFileManager reread = new ActionSetFileManager(site);
        // Filtering by lvl5 and graphics finds the one page, while the same filter with properties
        // finds none, so the filter keeps to the item.
        List infos = reread.getFilteredActionInfo(null, "lvl5", "graphics", null);
        assertEquals(1, infos.size());
        ActionInfo info = reread.getDefaultActionInfo("graphics", "lvl5");
        assertEquals("_common/lvl5/graphics/site.jsp", info.getBaseUrl());
        // getRelativeUri puts a leading slash on the base URL: _common/lvl5/graphics/site.jsp
        // becomes /_common/lvl5/graphics/site.jsp.
        assertEquals("/_common/lvl5/graphics/site.jsp", info.getRelativeUri(null, "lvl5"));
        assertTrue(reread.getFilteredActionInfo(null, "lvl5", "properties", null).isEmpty());
        assertNotNull(reread.findFileInfo(page));

        // remove returns true for a stored page, and a new manager then finds no files even though
        // save is not called again.
        assertTrue(reread.remove(page));
        assertTrue(new ActionSetFileManager(site).getFiles().isEmpty());
        assertThrows(CJInvalidFileException.class, () -> reread.add(new File(page.getParentFile(), "missing.jsp")));
    }

    /**
     * Makes an empty page under _common/lvl5 of the webroot, creating its folders, so add accepts
     * it.
     */
    private static File page(String name) throws Exception {
        File page = new File(CJProductDirectories.getWebrootDir(), "_common/lvl5/" + name);
        Files.createDirectories(page.getParentFile().toPath());
        Files.write(page.toPath(), new byte[0]);
        return page;
    }

    @Test
    void filesAddedTogetherTakeTheirOwnPlaces() throws Exception {
        ActionSetFileManager manager = new ActionSetFileManager(session.getExpectedNode("/trees/geographic/site"));
        ActionSetFileInfo first = manager.add(page("a.jsp"));
        ActionSetFileInfo second = manager.add(page("b.jsp"));
        // the views page names each file's row by its place
        assertEquals(0, manager.getBackingCoreNode(first).getSort());
        assertEquals(1, manager.getBackingCoreNode(second).getSort());
    }

    @Test
    void aSavedRenameKeepsThePageNodeThatPagesWatch() throws Exception {
        ActionSetFileManager manager = new ActionSetFileManager(session.getExpectedNode("/trees/geographic/site"));
        ActionInfo info = (ActionInfo) manager.add(page("a.jsp")).getActionInfo().get(0);
        // The dbid is noted before the rename so the check after save shows the same node was
        // updated, not replaced by a new one.
        long dbid = manager.getBackingCoreNode(info).getDbid();
        manager.changeValue("Renamed", ActionInfo.DISPLAY_NAME, info);
        manager.save();
        assertEquals(dbid, manager.getBackingCoreNode(info).getDbid());
        assertEquals("Renamed", manager.getBackingCoreNode(info).getDisplayName());
    }

    @Test
    void aSavedServletPageIsRefreshedAsAServlet() throws Exception {
        CoreNode site = session.getExpectedNode("/trees/geographic/site");
        ActionSetFileManager manager = new ActionSetFileManager(site);
        // The servlet path is given through getFileInfo without any file being written, unlike the
        // pages of the other tests.
        manager.add(ActionSetFileInfo.getFileInfo(new File(CJProductDirectories.getWebrootDir(), "_common/servlet/lvl5/summary"), true));
        manager.save();
        // After refreshDisplaysForNode, a new manager reads the entry back as a ServletActionInfo.
        ActionSetFileManager.refreshDisplaysForNode(site);
        assertTrue(new ActionSetFileManager(site).getFiles().get(0).getActionInfo().get(0) instanceof ServletActionInfo);
    }

    @Test
    void aClearedFacetIsGoneWhenReadAgain() throws Exception {
        CoreNode site = session.getExpectedNode("/trees/geographic/site");
        ActionSetFileManager manager = new ActionSetFileManager(site);
        ActionInfo info = (ActionInfo) manager.add(page("a.jsp")).getActionInfo().get(0);
        manager.changeValue("status", ActionInfo.FACET, info);
        manager.save();
        // Setting FACET to null and saving again must remove the stored value instead of leaving
        // the earlier status, so the reread facet is null.
        manager.changeValue(null, ActionInfo.FACET, info);
        manager.save();
        ActionInfo reread = (ActionInfo) new ActionSetFileManager(site).getFiles().get(0).getActionInfo().get(0);
        assertNull(reread.getFacet());
    }
}
