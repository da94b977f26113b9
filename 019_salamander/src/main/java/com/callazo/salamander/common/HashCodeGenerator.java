/*
 * Walks every CCN properties record of the database, hashes its data and saves the record only
 * when the stored hash differs, so records already up to date are not written again.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.foundation.datastore.definitions.CcnPropertiesDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.CCNPropertiesMapper;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Brings the hash codes of the CCN properties of a library up to date before an export: each is
 * the SHA-256 of the properties' data (hexadecimal); properties without data get none.
 */
public class HashCodeGenerator {

    public void run(SALCrossDatabase database) {
        for (CcnPropertiesDef properties : CCNPropertiesMapper.findAll(database)) {
            String hashCode = hash(properties.getData());
            // Null-safe comparison: a record with no data and no stored hash also counts as
            // current.
            if (hashCode == null ? properties.getHashCode() == null : hashCode.equals(properties.getHashCode()))
                continue;
            properties.setHashCode(hashCode);
            try {
                CCNPropertiesMapper.save(database, properties);
            } catch (Exception e) {
                // A failed save is printed and the loop goes on with the next record.
                e.printStackTrace();
            }
        }
    }

    static String hash(String data) {
        if (data == null || data.length() == 0)
            return null;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
