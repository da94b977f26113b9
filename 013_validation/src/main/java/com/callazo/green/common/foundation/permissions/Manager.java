package com.callazo.green.common.foundation.permissions;

import com.callazo.green.common.foundation.serialize.DataInputter;
import com.callazo.green.common.foundation.serialize.DataOutputter;
import com.callazo.green.common.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.common.foundation.serialize.SignedZipStreamInputterInteraction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

/**
 * Reads and changes permissions sets and file markers.
 */
public class Manager {
    private Manager() {
    }

    /**
     * Takes up a reloaded licence. Permissions are asked of License each time (nothing is kept
     * here), so there is nothing to take up.
     */
    public static void forceReload(License license) {
    }

    public static void setPermission(PermissionsType type, Permissions permissions, boolean permitted) {
        permissions.set(type, permitted);
    }

    public static boolean isPermitted(PermissionsType type, Marker marker) {
        return marker != null && marker.permissions.isPermitted(type);
    }

    /**
     * Whether the licence holder owns the file of the marker: a file without a marker, saved
     * without permissions or with no author (a new program) is everyone's; any other belongs to its
     * target author alone.
     */
    public static boolean isOwner(Marker marker) {
        if (marker == null || !marker.hasAuthor())
            return true;
        PermissionsId licenceId = License.getPermissionsId();
        return !licenceId.getId().isEmpty() && licenceId.equals(marker.targetAuthorId);
    }

    public static void setTargetAuthorId(Marker marker, PermissionsId id) {
        marker.targetAuthorId = id;
    }

    /** The marker gets a copy of the permissions, so later changes to the set don't reach it. */
    public static void setPermissions(Marker marker, Permissions permissions, ProcessIdentity editorId) {
        marker.permissions = new Permissions(permissions);
        marker.editorId = editorId;
    }

    public static void setSupportedVendors(Marker marker, SupportedVendors supportedVendors) {
        marker.supportedVendors = supportedVendors;
    }

    /**
     * The target vendors of the licence. Without a licence there are none.
     * @throws PermissionsException always, as no licence supports target vendors
     */
    public static SupportedVendors getSupportedVendors() throws PermissionsException {
        if (!License.supportsTargetVendors())
            throw new PermissionsException("The licence supports no target vendors");
        return new SupportedVendors("");
    }

    /**
     * The archive entry that holds a file's marker. Its format is lines of "key=value" (UTF-8):
     * format (MARKER_FORMAT), editor (a ProcessIdentity or empty), target-author, vendors (comma
     * separated) and permit (comma separated PermissionsType names). The signed zip the entry is
     * written to protects it from change.
     */
    public static final String MARKER_ENTRY = "permissions/marker.txt";
    static final String MARKER_FORMAT = "1";

    /** Writes the marker as MARKER_ENTRY. */
    public static void serializeOut(Marker marker, DataOutputter dataOutputter) throws IOException {
        StringBuilder permitted = new StringBuilder();
        for (PermissionsType type : PermissionsType.values()) {
            if (marker.permissions.isPermitted(type))
                permitted.append(permitted.length() > 0 ? "," : "").append(type.name());
        }
        String text = "format=" + MARKER_FORMAT + "\n"
                + "editor=" + (marker.editorId == null ? "" : marker.editorId.name()) + "\n"
                + "target-author=" + (marker.targetAuthorId == null ? "" : oneLine(marker.targetAuthorId.getId())) + "\n"
                + "vendors=" + (marker.supportedVendors == null ? "" : oneLine(marker.supportedVendors.toString())) + "\n"
                + "permit=" + permitted + "\n";
        dataOutputter.writeEntry(MARKER_ENTRY, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String oneLine(String value) {
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Reads the marker of an archive for the process that opens it. An archive without a marker
     * was saved without permissions: it gets an auto-generated marker that restricts nothing.
     * @throws PermissionsException when the marker entry is malformed
     */
    public static Marker getPermissionsMarkerFromDataInputter(DataInputter dataInputter, ProcessIdentity processIdentity,
                                                             Source.SourceType sourceType) throws PermissionsException {
        EntryInputStreamInfo entry = dataInputter.getInputStream(MARKER_ENTRY);
        Marker marker;
        if (entry == null) {
            marker = new Marker();
            marker.autoGenerated = true;
            marker.editorId = processIdentity;
            for (PermissionsType type : PermissionsType.values())
                marker.permissions.set(type, true);
        } else {
            try {
                marker = parseMarker(new String(entry.inputStream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new PermissionsException("Could not read the permissions marker", e);
            }
        }
        marker.sourceType = sourceType;
        return marker;
    }

    static Marker parseMarker(String text) throws PermissionsException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String line : text.split("\n")) {
            if (line.length() == 0)
                continue;
            int equals = line.indexOf('=');
            if (equals <= 0 || values.put(line.substring(0, equals), line.substring(equals + 1)) != null)
                throw new PermissionsException("Malformed permissions marker line: " + line);
        }
        List<String> keys = new ArrayList<String>(values.keySet());
        if (!keys.equals(java.util.Arrays.asList("format", "editor", "target-author", "vendors", "permit"))
                || !MARKER_FORMAT.equals(values.get("format")))
            throw new PermissionsException("Unknown permissions marker format");
        Marker marker = new Marker();
        try {
            String editor = values.get("editor");
            marker.editorId = editor.length() == 0 ? null : ProcessIdentity.valueOf(editor);
            for (String type : values.get("permit").split(",")) {
                if (type.length() > 0)
                    marker.permissions.set(PermissionsType.valueOf(type), true);
            }
        } catch (IllegalArgumentException e) {
            throw new PermissionsException("Unknown value in permissions marker", e);
        }
        marker.targetAuthorId = new PermissionsId(values.get("target-author"));
        marker.supportedVendors = values.get("vendors").length() == 0 ? null : new SupportedVendors(values.get("vendors"));
        return marker;
    }

    /**
     * Reads the marker of a signed program file.
     * @throws PermissionsException when the file is no signed zip, its marker entry is altered or
     *                              the marker is malformed
     */
    public static Marker getPermissionsMarkerFromFile(File file, ProcessIdentity processIdentity) throws PermissionsException {
        final List<String> mismatches = new ArrayList<String>();
        final boolean[] unsigned = {false};
        SignedZipStreamInputterInteraction interaction = new SignedZipStreamInputterInteraction() {
            public void noSignaturesFound() {
                unsigned[0] = true;
            }

            public void signatureMismatch(String entryPath) {
                mismatches.add(entryPath);
            }

            public boolean isValid() {
                return !unsigned[0] && mismatches.isEmpty();
            }
        };
        DataInputter dataInputter;
        try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            dataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
        } catch (IOException e) {
            throw new PermissionsException("Could not read " + file, e);
        }
        if (unsigned[0] || mismatches.contains(MARKER_ENTRY)
                || mismatches.contains(com.callazo.green.common.foundation.serialize.SecureSignedZipStreamDataOutputter.SIGNATURE_ENTRY))
            throw new PermissionsException("The permissions of " + file + " are not signed");
        return getPermissionsMarkerFromDataInputter(dataInputter, processIdentity, Source.SourceType.File);
    }

    /**
     * The device summary as the text a device's index file keeps: "vendors=" the driver vendor
     * channels, then per marker an empty line, "author-name=" its author's name and its lines as
     * serializeOut writes them; the text (UTF-8) is enciphered with the summary key (AES/GCM, a
     * fresh 12-byte nonce before the cipher text) and written as Base64.
     */
    public static String getEncryptedStringFromDeviceSummaryMarker(FromDeviceSummaryMarker summary) throws PermissionsException {
        StringBuilder text = new StringBuilder("vendors=");
        if (summary.getSupportedDriverVendors() != null)
            text.append(oneLine(summary.getSupportedDriverVendors().toString()));
        text.append('\n');
        for (Marker marker : summary.getMarkers()) {
            final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try {
                serializeOut(marker, new DataOutputter() {
                    public void writeEntry(String path, byte[] data) {
                        bytes.write(data, 0, data.length);
                    }

                    public void close() {
                    }
                });
            } catch (IOException e) {
                throw new PermissionsException("Could not write a permissions marker", e);
            }
            text.append('\n').append("author-name=").append(oneLine(marker.getAuthorName())).append('\n')
                    .append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        try {
            byte[] nonce = new byte[12];
            new java.security.SecureRandom().nextBytes(nonce);
            javax.crypto.Cipher cipher = summaryCipher(javax.crypto.Cipher.ENCRYPT_MODE, nonce);
            byte[] sealed = cipher.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, all, 0, nonce.length);
            System.arraycopy(sealed, 0, all, nonce.length, sealed.length);
            return java.util.Base64.getEncoder().encodeToString(all);
        } catch (java.security.GeneralSecurityException e) {
            throw new PermissionsException("Could not encipher the device summary", e);
        }
    }

    /**
     * Reads a device summary written by getEncryptedStringFromDeviceSummaryMarker.
     * @throws PermissionsException when the text was not written so (another key, altered or malformed)
     */
    public static FromDeviceSummaryMarker getFromDeviceSummaryMarkerFromEncryptedString(String encrypted) throws PermissionsException {
        String text;
        try {
            byte[] all = java.util.Base64.getDecoder().decode(encrypted.trim());
            if (all.length < 12 + 16)
                throw new PermissionsException("The device summary is too short");
            javax.crypto.Cipher cipher = summaryCipher(javax.crypto.Cipher.DECRYPT_MODE, java.util.Arrays.copyOf(all, 12));
            text = new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
            throw new PermissionsException("The device summary can't be read", e);
        }
        String[] blocks = text.split("\n\n", -1);
        if (!blocks[0].startsWith("vendors="))
            throw new PermissionsException("Unknown device summary format");
        String vendors = blocks[0].substring("vendors=".length()).trim();
        Marker[] markers = new Marker[blocks.length - 1];
        for (int i = 1; i < blocks.length; i++) {
            String block = blocks[i];
            int end = block.indexOf('\n');
            if (!block.startsWith("author-name=") || end < 0)
                throw new PermissionsException("Malformed device summary marker");
            markers[i - 1] = parseMarker(block.substring(end + 1));
            markers[i - 1].authorName = block.substring("author-name=".length(), end);
        }
        return new FromDeviceSummaryMarker(vendors.length() == 0 ? null : new SupportedVendors(vendors), markers);
    }

    /** The project's own key of device summaries (they are only written and read by this server). */
    private static final byte[] SUMMARY_KEY_SEED = "callazo green device summary marker 1".getBytes(StandardCharsets.UTF_8);

    private static javax.crypto.Cipher summaryCipher(int mode, byte[] nonce) throws java.security.GeneralSecurityException {
        byte[] key = java.util.Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256").digest(SUMMARY_KEY_SEED), 16);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.GCMParameterSpec(128, nonce));
        return cipher;
    }

    /**
     * True when the user's own key (the author id of the licence) owns the file, which lets its
     * author edit it whatever its marker says. Without a licence there is no key.
     */
    public static boolean isPermittedByKey(PermissionsType type, Marker marker) {
        PermissionsId key = License.getPermissionsId();
        return marker != null && key != null && key.getId().length() > 0 && key.equals(marker.targetAuthorId);
    }

    /** The display name of the licence holder, or null without a licence. */
    public static String getLicenseDisplayName() {
        PermissionsId id = License.getPermissionsId();
        return id == null || id.getId().length() == 0 ? null : id.getId();
    }
}
