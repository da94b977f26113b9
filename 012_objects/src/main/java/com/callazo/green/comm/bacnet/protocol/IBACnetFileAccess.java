package com.callazo.green.comm.bacnet.protocol;

/**
 * A local object that AtomicReadFile and AtomicWriteFile reach by stream access.
 */
public interface IBACnetFileAccess {
    /** Up to count octets from the start position; throws invalid-file-start-position past the end. */
    byte[] readStream(int start, int count) throws BACnetErrorException;

    /** True when a read of count octets from start reaches the end of the file. */
    boolean isEndOfFile(int start, int count);

    /**
     * Writes the octets at the start position (-1 appends) and gives back the position they were
     * written at; throws file-access-denied when the file is read-only.
     */
    int writeStream(int start, byte[] data) throws BACnetErrorException;
}
