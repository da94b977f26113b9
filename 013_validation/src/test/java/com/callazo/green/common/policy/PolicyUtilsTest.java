/*
 * Checks PolicyUtils encryption with the SYSTEM key across three product bases, switched through
 * the base directory system property. A second base holding a copy of the first base's system.key
 * decrypts the text. A third base that was not given that file, and an altered ciphertext, both
 * decrypt to null.
 */
package com.callazo.green.common.policy;

import com.callazo.green.common.CJProductDirectories;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Peer servers pass the hierarchy password encrypted under a key file they share. */
class PolicyUtilsTest {
    @AfterEach
    void clearBase() {
        // Clears the property after the test so later tests do not resolve directories under a
        // deleted temporary base.
        System.clearProperty(CJProductDirectories.BASE_DIR_PROPERTY);
    }

    @Test
    void peerWithTheSameKeyFileReadsThePasswordAndOneWithAnotherKeyCannot(@TempDir Path server1, @TempDir Path server2,
                                                                          @TempDir Path stranger) throws Exception {
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, server1.toString());
        String sent = PolicyUtils.AESencrypt("hier secret", PolicyUtils.KeyType.SYSTEM);
        assertNotEquals("hier secret", sent);
        // The key file is looked up only after AESencrypt. The test relies on that call having
        // left system.key in server1's properties directory.
        Path key = CJProductDirectories.getPropertiesDir().toPath().resolve("system.key");

        // the peer is given the same key file
        Path peerProps = server2.resolve("resources/properties");
        // The copy goes to resources/properties below the peer's base. The test takes this to be
        // where getPropertiesDir points for that base.
        Files.createDirectories(peerProps);
        Files.copy(key, peerProps.resolve("system.key"));
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, server2.toString());
        assertEquals("hier secret", PolicyUtils.AESdecrypt(sent, PolicyUtils.KeyType.SYSTEM));
        // Here the one-argument decrypt reads the same text as the SYSTEM call.
        assertEquals("hier secret", PolicyUtils.AESdecrypt(sent));

        // a server with a key of its own cannot read it, nor a damaged text
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, stranger.toString());
        assertNull(PolicyUtils.AESdecrypt(sent, PolicyUtils.KeyType.SYSTEM));
        System.setProperty(CJProductDirectories.BASE_DIR_PROPERTY, server2.toString());
        // Replacing the last two characters damages the ciphertext, and decrypt reports this as
        // null rather than throwing.
        assertNull(PolicyUtils.AESdecrypt(sent.substring(0, sent.length() - 2) + "AA"));
    }
}
