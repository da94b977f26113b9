/*
 * A counting listener is registered with ViewInfoCache. It must be told once when a view file
 * appears in an empty base directory and is reported through the view file helper. A check with
 * nothing changed, before or after, must not tell it anything.
 */
package com.callazo.green.core.pagebuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The view assignment page hears of views added or removed, and of nothing else. */
class ViewInfoCacheTest {
    @AfterEach
    void clear() {
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void listenersHearOfChangedViewsOnly(@TempDir File base) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, base.getPath());
        AtomicInteger told = new AtomicInteger();
        ViewStructureChangeListener listener = e -> told.incrementAndGet();
        ViewInfoCache.registerViewStructureChangeListener(listener);
        try {
            // With no views yet, a check has nothing to report.
            ViewInfoCache.check();
            assertEquals(0, told.get());
            File view = CJFileType.view.getHelper().createFileFromString("lobby.view");
            Files.createDirectories(view.getParentFile().toPath());
            Files.write(view.toPath(), new byte[]{1});
            // notifyOfFileChange on its own reaches the listener; the later check sees the same
            // set of views and tells no one.
            CJFileType.view.getHelper().notifyOfFileChange();
            assertEquals(1, told.get());
            ViewInfoCache.check();
            assertEquals(1, told.get());
        } finally {
            // Unregistered in finally so ViewInfoCache does not keep this counter for the tests
            // that follow.
            ViewInfoCache.unregisterViewStructureChangeListener(listener);
        }
    }
}
