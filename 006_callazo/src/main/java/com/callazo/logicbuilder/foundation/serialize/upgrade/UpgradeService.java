package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.common.foundation.serialize.DataInputter;

/**
 * The service that brings the entries of a source file written in an older file format version
 * up to a newer one before the file is read.
 */
public interface UpgradeService {

    /**
     * Told of what keeps a file from being upgraded.
     */
    interface UpgradeInteration {
        void reportError(String error);
    }

    /**
     * @param dataInputter     the entries of the file as written
     * @param toVersion        the file format version to bring the entries to
     * @param interaction      told of each error
     * @param equipmentFileName the name of the file, for messages
     * @return the entries in the given version, or null when the file cannot be upgraded
     */
    DataInputter upgrade(DataInputter dataInputter, float toVersion, UpgradeInteration interaction, String equipmentFileName);
}
