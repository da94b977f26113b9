package com.callazo.green.common.foundation.serialize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies entries between inputters and outputters.
 */
public class DataIOUtility {
    /**
     * Writes every entry of the inputter, in its order, to the outputter. The outputter is left
     * open.
     */
    public static void writeOut(DataInputter dataInputter, DataOutputter dataOutputter) throws IOException {
        for (String entryPath : dataInputter.getEntryPaths()) {
            EntryInputStreamInfo entry = dataInputter.getInputStream(entryPath);
            if (entry == null)
                continue;
            try (InputStream inputStream = entry.inputStream) {
                dataOutputter.writeEntry(entryPath, readFully(inputStream));
            }
        }
    }

    static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = inputStream.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
