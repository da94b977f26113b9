package com.callazo.green.core.field;

import com.callazo.green.core.data.CoreHWDevice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The index file of a device (file object 94): what the server last put into the device, as
 * "key = value" lines (see SourceFileHelper for the keys it writes).
 */
public class IndexSourceFile extends SourceFile {
    /** The instance of the index file object. */
    public static final int FILE_INSTANCE = 94;
    /** The key of the summary of the permissions markers of the device's programs. */
    public static final String SUMMARY_MARKER = "summary-marker";

    IndexSourceFile(CoreHWDevice device) {
        super(device);
    }

    @Override
    protected int getFileInstance() {
        return FILE_INSTANCE;
    }

    /** Every entry of the contents last uploaded. */
    public Properties getDebugProperties() {
        Properties properties = new Properties();
        try {
            properties.load(new ByteArrayInputStream(contents));
        } catch (IOException | IllegalArgumentException e) {
            // a malformed line ends the entries read
        }
        return properties;
    }

    /** The summary marker of the contents last uploaded; null when the device has none. */
    public String getSummaryMarker() {
        return getDebugProperties().getProperty(SUMMARY_MARKER);
    }
}
