package com.callazo.green.core.ui;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;

import java.io.File;

/**
 * Runs a report definition to a file, formatted by the file's extension (pdf, mht, xls). The
 * formatting lives in the web layer, which installs its runner here when it starts; the core
 * alone cannot format reports.
 */
public final class UIReportRunner {
    /** Formats a report definition run at a location into a file. */
    public interface Runner {
        void runReport(CoreNode reportRunLocation, CoreNode reportInstanceLocation, File outputFile, String extension)
                throws CJException;
    }

    private static volatile Runner runner;

    private UIReportRunner() {
    }

    /** Installs the runner that formats reports; null removes it. */
    public static void setRunner(Runner newRunner) {
        runner = newRunner;
    }

    /**
     * Runs the report definition at reportInstanceLocation for reportRunLocation into outputFile.
     * @throws CJException when no runner is installed or the run fails
     */
    public static void runReport(CoreNode reportRunLocation, CoreNode reportInstanceLocation, File outputFile, String extension)
            throws CJException {
        Runner current = runner;
        if (current == null)
            throw new CJException("report formatting is not available (the web server is not running)");
        current.runReport(reportRunLocation, reportInstanceLocation, outputFile, extension);
    }
}
