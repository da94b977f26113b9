package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJException;

/** A backup or restore of a device could not be done. */
public class BackupRestoreException extends CJException {
    public BackupRestoreException(String message) {
        super(message);
    }

    public BackupRestoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
