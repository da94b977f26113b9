package com.callazo.green.core.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.test.environment.BaseCoreEnvironment;
import com.callazo.green.common.test.environment.Environment;
import com.callazo.green.common.test.environment.EnvironmentManager;
import com.callazo.green.core.database.CoreDatabaseServer;

import java.io.File;
import java.net.ConnectException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The test runner's unit-test environment starts the core and the web server through CoreApp and stops them. */
class TestEnvironmentTest {
    @Test
    void unitTestEnvironmentStartsAReadOnlyCoreOnItsSystemAndStopsIt() throws Exception {
        int port = Http.freePort();
        System.setProperty("callazo.green.address", "127.0.0.1");
        System.setProperty("callazo.green.port", String.valueOf(port));
        // the system the runner prepared (webroot/testsystem)
        File system = new File(CJProductDirectories.getWebrootDir(), "testsystem");
        system.mkdirs();
        Files.writeString(new File(system, "system.properties").toPath(), "name=testsystem\n");
        Files.writeString(new File(system, "db.properties").toPath(), "name=access\n");
        // a stored point with alarm settings
        CoreApp.initCJProduct();
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        CoreDatabaseServer.putNode("/trees/geographic/ahu1/sat/event_enable", "true");
        CoreDatabaseServer.stop();

        Environment env = EnvironmentManager.getEnvironment("unittest");
        assertFalse(env.autoPrepare());
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        // as the runner servlet does once the web UI is up: the tests run in the web UI's loader
        BaseCoreEnvironment.setWebuiClassLoader(getClass().getClassLoader());
        try {
            env.start();
            assertTrue(env.isStarted());
            assertEquals(200, new Http(port).get("/~index").statusCode());
            assertEquals(system.getAbsoluteFile(), CoreProduct.getSystemDir().getAbsoluteFile());
            assertFalse(CoreApp.isInDesignMode());
            // the environment found the stored event point
            assertEquals(java.util.List.of("/trees/geographic/ahu1/sat"),
                    com.callazo.green.core.event.EventPointCache.getInstance().getEventPoints());
            // a read-only core: the tests' changes are not kept
            CoreDatabaseServer.putNode("/trees/geographic/ahu2", "");
        } finally {
            env.stop();
            Thread.currentThread().setContextClassLoader(context);
        }
        assertFalse(env.isStarted());
        assertThrows(ConnectException.class, () -> new Http(port).get("/~index"));
        assertNull(System.getProperty(CoreProduct.SYSTEM_NAME_PROPERTY));
        CoreDatabaseServer.start(CJProductDirectories.getDataDir());
        try {
            assertNull(CoreDatabaseServer.getNodeValue("/trees/geographic/ahu2"));
            assertEquals("true", CoreDatabaseServer.getNodeValue("/trees/geographic/ahu1/sat/event_enable"));
        } finally {
            CoreDatabaseServer.stop();
        }
    }
}
