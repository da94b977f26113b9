/*
 * Tests CJPrincipalSerializer, which saves a session's CJPrincipal under a session id in a
 * directory and loads it back. A core operator's principal comes back with its core operator and
 * web operator linked. An add-on's own WebOperator comes back inside an OperatorAdapter. A
 * principal whose core operator is gone after the core restarts on other data loads as null, as
 * does an unknown session id.
 */
package com.callazo.green.addonsupport.web.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.directaccess.OperatorInternal;
import com.callazo.green.tomcat.security.CJPrincipal;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A session's principal saved and read back. */
class CJPrincipalSerializerTest {
    /**
     * A fresh directory for the saved sessions in each test, separate from the core's data
     * directory.
     */
    @TempDir
    File sessions;

    @BeforeEach
    void startCore(@TempDir File dataDir) throws Exception {
        CoreDatabaseServer.start(dataDir);
        Authentication.setDefault(new BasicCoreOperatorProvider.WebProvider());
    }

    @AfterEach
    void stopCore() {
        CoreDatabaseServer.stop();
    }

    @Test
    void savesAndReadsBackACoreOperatorsPrincipal() throws Exception {
        Operator.addOperator("alice", "Alice", "correct horse".toCharArray(), "*");
        WebOperator webOperator = new BasicCoreOperatorProvider().validate("alice", "correct horse".toCharArray(), null);
        CJPrincipalSerializer serializer = new CJPrincipalSerializer(sessions);

        serializer.savePrincipal("A1B2C3", new CJPrincipal(Operator.getOperator("alice"), webOperator));
        // A second serializer on the same directory does the loading, so the data comes from the
        // directory and not from the first serializer's memory.
        CJPrincipal principal = new CJPrincipalSerializer(sessions).loadPrincipal("A1B2C3");

        assertEquals("alice", principal.getName());
        // getName gives the login name, while toString gives the display name.
        assertEquals("Alice", principal.toString());
        assertEquals(Operator.getOperator("alice"), principal.getOperator());
        assertEquals(principal.getOperator(), assertInstanceOf(OperatorInternal.class, principal.getWebOperator()).getCoreOperator());
        assertNull(serializer.loadPrincipal("unknown-session"));
    }

    @Test
    void anAddOnsOperatorComesBackAdapted() {
        AddOnOperator addOnOperator = new AddOnOperator("ext:zoe", "Zoe");
        CJPrincipalSerializer serializer = new CJPrincipalSerializer(sessions);

        // The principal pairs an OperatorAdapter around the add-on operator with the add-on
        // operator itself.
        serializer.savePrincipal("S2", new CJPrincipal(new OperatorAdapter(addOnOperator), addOnOperator));
        CJPrincipal principal = serializer.loadPrincipal("S2");

        assertInstanceOf(OperatorAdapter.class, principal.getOperator());
        assertEquals("ext:zoe", principal.getName());
        // The adapter takes its display name from the wrapped add-on operator.
        assertEquals("Zoe", principal.getOperator().getDisplayName());
    }

    @Test
    void aPrincipalOfAnOperatorNoLongerInTheCoreIsNotRestored(@TempDir File otherData) throws Exception {
        Operator.addOperator("gina", "Gina", "correct horse".toCharArray());
        WebOperator webOperator = WebOperatorFactory.createFromCoreOperator(Operator.getOperator("gina"));
        CJPrincipalSerializer serializer = new CJPrincipalSerializer(sessions);
        serializer.savePrincipal("S3", new CJPrincipal(Operator.getOperator("gina"), webOperator));

        // Starting the core on a fresh, empty directory leaves it without the operator the saved
        // principal refers to.
        CoreDatabaseServer.start(otherData);
        assertNull(serializer.loadPrincipal("S3"));
    }

    /** An operator an add-on's provider makes. */
    static class AddOnOperator implements WebOperator, Serializable {
        /**
         * The fields are set once, and the class is Serializable so that a principal holding it
         * can be saved.
         */
        private final String loginName;
        private final String displayName;

        AddOnOperator(String loginName, String displayName) {
            this.loginName = loginName;
            this.displayName = displayName;
        }

        public String getLoginName() {
            return loginName;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Every instance reports English.
         */
        public Locale getLocale() {
            return Locale.ENGLISH;
        }
    }
}
