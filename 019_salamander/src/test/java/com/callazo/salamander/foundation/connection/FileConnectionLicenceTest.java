/*
 * Tests how FileConnection opens a .sal library. Each library is built as a compressed archive in
 * a temporary directory, always with a menu.xml and, unless the caller passes null, a
 * file_info.xml. With no licence installed even a well-formed file fails, so each earlier check is
 * reached by breaking one thing before the licence step. The broken cases are a missing
 * file_info.xml, a file name without its date and a file that does not exist. The default-locale
 * test shows that file_info.xml is already read into the connection info when the licence refusal
 * comes.
 */
package com.callazo.salamander.foundation.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.salamander.common.sal.EquipmentBuilderSalConnection;
import com.callazo.salamander.common.sal.SalPreferencesImpl;
import com.callazo.salamander.foundation.project.test.TestLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a library file (.sal). No product licence is installed, so a well-formed library is
 * refused at the licence check; the checks before it are exercised on broken files.
 */
class FileConnectionLicenceTest {

    @TempDir
    Path dir;

    /**
     * Well-formed file info with one English locale, one supported licence and two attributes; the
     * tests build variants with String.replace on exact substrings, so changing the quoting or
     * spacing here would break them.
     */
    private static final String FILE_INFO = "<file_info>"
            + "<version value='20240101'/><timestamp value='1000'/>"
            + "<sal_file_name value='oem-test-20240101.sal'/><appended_text value=''/>"
            + "<supported_locales><locale value='en'/></supported_locales>"
            + "<supported_licenses><license value='oem-test'/></supported_licenses>"
            + "<sal_attributes><sal_attribute name='sal_id' value='AB3461'/>"
            + "<sal_attribute name='vendor_name' value='ALC'/></sal_attributes>"
            + "</file_info>";

    /**
     * Writes the archive under name in the temporary directory, leaving out file_info.xml when
     * fileInfo is null; archive.close() runs before the stream itself closes.
     */
    private File library(String name, String fileInfo) throws Exception {
        File file = dir.resolve(name).toFile();
        try (OutputStream out = new FileOutputStream(file)) {
            CompressedArchiveDataOutputter archive = new CompressedArchiveDataOutputter(out);
            if (fileInfo != null)
                archive.writeEntry("file_info.xml", fileInfo.getBytes(StandardCharsets.UTF_8));
            archive.writeEntry("menu.xml", "<menu/>".getBytes(StandardCharsets.UTF_8));
            archive.close();
        }
        return file;
    }

    private static SalPreferences preferences() {
        // A new TestLicense on each call; it holds no licence, which is why a well-formed library
        // is still refused.
        return new SalPreferencesImpl(new TestLicense(), new InternationalizationLord());
    }

    @Test
    void wellFormedLibraryIsRefusedWithoutLicence() throws Exception {
        // This name matches the sal_file_name recorded in FILE_INFO.
        FileConnection connection = new FileConnection(library("oem-test-20240101.sal", FILE_INFO));

        SalConnectionException e = assertThrows(SalConnectionException.class,
                () -> connection.initializeConnection(preferences()));

        assertTrue(e.getMessage().contains("supported licenses"), e.getMessage());
        // The connection type can be read even though initialization failed.
        assertEquals(SalConnection.Type.FILE, connection.getConnectionType());
    }

    @Test
    void localeMarkedDefaultIsTheLibrarysDefault() throws Exception {
        // French is marked is_default and listed after English, so the default comes from the
        // flag, not from list order.
        String fileInfo = FILE_INFO.replace("<locale value='en'/>", "<locale value='en'/><locale value='fr' is_default='true'/>");
        FileConnection connection = new FileConnection(library("oem-test-20240101.sal", fileInfo));
        assertThrows(SalConnectionException.class, () -> connection.initializeConnection(preferences()));
        // Read after the refusal: the locales were parsed into the connection info before the
        // licence check threw.
        assertEquals(Locale.FRENCH, connection.getConnectionInfo().getDefaultLocale());
    }

    @Test
    void libraryWithoutFileInfoIsNoLibrary() throws Exception {
        FileConnection connection = new FileConnection(library("oem-test-20240101.sal", null));
        SalConnectionException e = assertThrows(SalConnectionException.class,
                () -> connection.initializeConnection(preferences()));
        // Without file_info.xml the archive is rejected as no library at all, before any licence
        // check.
        assertTrue(e.getMessage().contains("not valid Sal file"), e.getMessage());
    }

    @Test
    void libraryNeedsItsDatedName() throws Exception {
        // Same content under a name without the date, so the name check rejects it and the message
        // names the bad file name.
        File renamed = library("oem-test.zip", FILE_INFO);
        FileConnection connection = new FileConnection(renamed);
        SalConnectionException e = assertThrows(SalConnectionException.class,
                () -> connection.initializeConnection(preferences()));
        assertTrue(e.getMessage().contains("Invalid sal file name"), e.getMessage());

        // A file that does not exist already fails in the constructor, before initializeConnection
        // is ever called.
        assertThrows(SalConnectionException.class, () -> new FileConnection(dir.resolve("missing.sal").toFile()));
    }

    @Test
    void equipmentBuilderFindsNoLicensedLibraries() {
        // EquipmentBuilderLicense throws like TestLicense when asked for its libraries.
        SalConnectionException e = assertThrows(SalConnectionException.class,
                () -> new EquipmentBuilderSalConnection.EquipmentBuilderLicense().getSupportedLibraries());
        assertTrue(e.getMessage().contains("supported licenses"));
    }
}
