package com.callazo.green.report.engine;

import org.xml.sax.ContentHandler;

/**
 * One run of a report: where its rows go (as SAX events), how many rows it may have, and who
 * hears of its progress.
 */
public class Context {
    /** Hears of each record a request has looked at, e.g. to keep a progress display alive. */
    public interface ProgressListener {
        void progress(long recordsSeen);
    }

    private final ContentHandler output;
    private final int maxCount;
    private final ProgressListener listener;
    private long recordsSeen;
    private int rowCount;

    /**
     * @param maxCount the most rows the report may output; 0 or less for no limit
     * @param listener may be null
     */
    public Context(ContentHandler output, int maxCount, ProgressListener listener) {
        this.output = output;
        this.maxCount = maxCount;
        this.listener = listener;
    }

    /** Called by a request for each record it looks at, output or not. */
    public void reportProgress() {
        recordsSeen++;
        if (listener != null)
            listener.progress(recordsSeen);
    }

    ContentHandler getOutput() {
        return output;
    }

    /** How many rows have been output. */
    int getRowCount() {
        return rowCount;
    }

    /** How many records the requests have looked at. */
    long getRecordsSeen() {
        return recordsSeen;
    }

    /** Counts a row that is about to be output. */
    void countRow() throws MaxCountExceededException {
        if (maxCount > 0 && rowCount >= maxCount)
            throw new MaxCountExceededException(maxCount);
        rowCount++;
    }
}
