package com.callazo.green.core.download;

import com.callazo.green.common.CJException;

/**
 * A download task on a device could not be carried out.
 */
public class DownloadTaskException extends CJException {
    public DownloadTaskException(String message) {
        super(message);
    }

    public DownloadTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
