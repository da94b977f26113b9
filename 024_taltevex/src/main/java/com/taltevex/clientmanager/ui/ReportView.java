package com.taltevex.clientmanager.ui;

import com.taltevex.clientmanager.model.Report;

import java.awt.Dimension;

/** Base for report views that can save themselves.
 * It is up to each subtype of report to implement {@link #save save()} as required.
 */
public abstract class ReportView implements CMWindow.Savable {
    private Report _report;
    public ReportView(Report report) {
        _report = report;
    }
    public String getTitle() {
        // Fails with a NullPointerException if the report has no client or date.
        return "Report for "+_report.getClient().getName()+": "+_report.getSubgameName()+" ("+_report.getDate().toString()+")";
    }
    public Dimension getInitialSize() {
        return new Dimension(600, 300);
    }
    public Report getReport() {
        return _report;
    }
}
