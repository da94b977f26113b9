/*
 * Exercises AuthenticationManager against add-ons that TestFiles writes to disk. It finds the
 * add-ons whose descriptor names a web-operator provider, activates one by writing an activation
 * file that records its name and a content hash, reads that file back, and refuses it once it has
 * been edited. It also covers the start-up in initialize, which falls back to the default
 * provider. Each test starts from reset test files with the default provider set. The enabled
 * add-on list is checked through a separately loaded WebserverSettingsManager.
 */
package com.callazo.green.addonsupport.web.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebserverSettingsManager;
import com.callazo.green.webserver.impl.WebserverFiles;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The provider add-ons with the web server stopped (this JVM never starts it). */
class AuthenticationManagerTest {
    /**
     * The tests install this instance and later compare against it by identity with assertSame.
     */
    private final WebOperatorProvider defaultProvider = new BasicCoreOperatorProvider.WebProvider();

    @BeforeEach
    void setUp() throws IOException {
        // No server instance may exist; the activation and settings paths tested here are those
        // for a stopped server.
        assertEquals(null, TomcatServerSingleton.get());
        // Starting from reset test files and the default provider keeps one test's activation from
        // carrying into the next.
        TestFiles.reset();
        Authentication.setDefault(defaultProvider);
    }

    @Test
    void findsProviderAddOnsAndActivatesOneWithAVerifiedActivationFile() throws IOException {
        File providerFile = TestFiles.archiveAddOn("sso", TestFiles.descriptor("Single sign-on", "com.example.SsoProvider"));
        TestFiles.directoryAddOn("reports", TestFiles.descriptor("Reports", null));
        AuthenticationManager manager = new AuthenticationManager();

        // The reports add-on names no provider class in its descriptor, so only the sso archive is
        // listed.
        List<Extension> providers = manager.findWebOperatorProviders();
        assertEquals(1, providers.size());
        Extension sso = providers.get(0);
        assertEquals("sso", sso.getName());
        // Absolute forms are compared so that a relative path and an absolute path to the same
        // archive still match.
        assertEquals(providerFile.getAbsoluteFile(), sso.getSourceFile().getAbsoluteFile());

        manager.activateProvider(sso);
        assertTrue(Files.isRegularFile(TestFiles.activationFile()));
        // A fresh manager reads the file, so the check shows the info was persisted rather than
        // held in the first manager.
        AuthenticationManager.ActivationInfo info = new AuthenticationManager().readActivationInfo();
        assertEquals("sso", info.providerName);
        assertEquals(manager.computeProviderHash(sso), info.providerHash);
        // An archive add-on gets a non-empty hash, unlike a directory add-on, whose hash is empty.
        assertNotEquals("", info.providerHash);
        assertEquals(sso, manager.getActivatedProvider(info));
        // the add-on's provider class is only loaded from the running add-on: until then the
        // default provider answers
        assertSame(defaultProvider, Authentication.getActiveProvider());

        // activating the system extension (null) goes back to the default provider
        manager.activateProvider(null);
        // The system extension is recorded under the name [default].
        assertEquals("[default]", new AuthenticationManager().readActivationInfo().providerName);
        assertTrue(Authentication.isDefault());
    }

    @Test
    void aNewInstallationsStartupActivatesAndRecordsTheDefaultProvider() throws IOException {
        // With no activation file yet, initialize activates the given provider and writes a file
        // naming it.
        AuthenticationManager.initialize(defaultProvider);
        assertTrue(Authentication.isDefault());
        assertTrue(Files.isRegularFile(TestFiles.activationFile()));
        assertEquals("[default]", new AuthenticationManager().readActivationInfo().providerName);
    }

    @Test
    void refusesAnActivationFileChangedByHand() throws IOException {
        TestFiles.archiveAddOn("sso", TestFiles.descriptor("Single sign-on", "com.example.SsoProvider"));
        TestFiles.archiveAddOn("other", TestFiles.descriptor("Other", "com.example.OtherProvider"));
        AuthenticationManager manager = new AuthenticationManager();
        // The text replacement below changes the file only if the add-on activated here is sso.
        manager.activateProvider(manager.findWebOperatorProviders().get(1));
        String text = new String(Files.readAllBytes(TestFiles.activationFile()), StandardCharsets.UTF_8);
        // Only the recorded name is changed, and that alone makes readActivationInfo reject the
        // whole file.
        Files.write(TestFiles.activationFile(), text.replace("provider.name=sso", "provider.name=other").getBytes(StandardCharsets.UTF_8));

        IOException e = assertThrows(IOException.class, manager::readActivationInfo);
        assertEquals("Contents of file invalid", e.getMessage());

        // the start-up keeps the default provider
        Authentication.setActiveProvider(manager.findWebOperatorProviders().get(0), "");
        AuthenticationManager.initialize(defaultProvider);
        assertSame(defaultProvider, Authentication.getActiveProvider());
        assertTrue(Authentication.isDefault());
    }

    @Test
    void startupDropsAnActivatedProviderThatIsNoLongerInstalled() throws IOException {
        File file = TestFiles.archiveAddOn("sso", TestFiles.descriptor("Single sign-on", "com.example.SsoProvider"));
        AuthenticationManager manager = new AuthenticationManager();
        manager.activateProvider(manager.findWebOperatorProviders().get(0));
        // Deleting the archive leaves the activation file naming an add-on that can no longer be
        // found.
        Files.delete(file.toPath());

        AuthenticationManager.initialize(defaultProvider);
        assertTrue(Authentication.isDefault());
        // After start-up, the recorded activation resolves to no extension.
        assertEquals(null, manager.getActivatedProvider(manager.readActivationInfo()));
    }

    @Test
    void contentHashChangesWithTheAddOnFile() throws IOException {
        File file = TestFiles.archiveAddOn("sso", TestFiles.descriptor("Single sign-on", "com.example.SsoProvider"));
        AuthenticationManager manager = new AuthenticationManager();
        Extension sso = manager.findWebOperatorProviders().get(0);
        String before = manager.computeProviderHash(sso);
        // Appending one byte to the archive changes its hash, so the hash follows the file's
        // content.
        TestFiles.append(file, "x");
        assertNotEquals(before, manager.computeProviderHash(sso));
        // an add-on directory is not fingerprinted
        TestFiles.directoryAddOn("dirsso", TestFiles.descriptor("Directory", "com.example.SsoProvider"));
        // The lookup is by name because the list now holds both add-ons; orElseThrow fails the
        // test if dirsso is missing.
        Extension directory = manager.findWebOperatorProviders().stream().filter(e -> e.getName().equals("dirsso")).findFirst().orElseThrow();
        assertEquals("", manager.computeProviderHash(directory));
    }

    @Test
    void enablesAndDisablesAnAddOnInTheSettingsWhileTheServerIsStopped() throws Exception {
        // an installed server's files (server.xml is written with the settings)
        WebserverFiles.install(CJProductDirectories.getBaseDir());
        TestFiles.directoryAddOn("sso", TestFiles.descriptor("Single sign-on", "com.example.SsoProvider"));
        AuthenticationManager manager = new AuthenticationManager();
        Extension sso = manager.findWebOperatorProviders().get(0);
        // A newly found add-on starts out disabled.
        assertFalse(manager.isEnabled(sso));

        manager.setEnabled(sso, true);
        assertTrue(manager.isEnabled(sso));
        // A separate settings manager loads the saved configuration, so the check reads what was
        // written and not the state of the manager that wrote it.
        WebserverSettingsManager saved = new WebserverSettingsManager();
        saved.loadConfig();
        assertEquals(List.of("sso"), saved.getEnabledAddons());

        // Disabling through a new manager and then reloading the same settings object shows that
        // the change reaches the saved list.
        new AuthenticationManager().setEnabled(sso, false);
        saved.loadConfig();
        assertEquals(List.of(), saved.getEnabledAddons());
        // the system extension counts as enabled and cannot be disabled
        Extension system = ExtensionManager.getSystemExtension();
        manager.setEnabled(system, false);
        assertTrue(manager.isEnabled(system));
    }
}
