/*
 * Renders one therapy session into a PDF document. It writes a header with the client's name and
 * session date, one line per activity report, and the subjective, objective, assessment and plan
 * sections. Other notes are added only when the session's print flag is set, followed by a
 * signature line. A format other than SUMMARY then adds a new page with each report under its own
 * title, rendered by the report's own exporter in abbreviated or full form.
 */
package com.taltevex.cmapp.export;

import com.taltevex.clientmanager.export.ExportUtils;
import com.taltevex.clientmanager.export.Exporter;
import com.taltevex.clientmanager.export.ReportExporter;
import com.taltevex.clientmanager.model.Report;
import com.taltevex.clientmanager.model.Session;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;

import java.util.Iterator;

public class SessionExporter implements Exporter {
	
	/**
	 * Format codes, compared by value; any int can be passed to the constructor.
	 */
	public static final int SUMMARY = 0;
	public static final int ABBREVIATED_REPORTS = 1;
	public static final int FULL_REPORTS = 2;

	private Session _sess;
	private int _format;
	/**
	 * Suffix appended to the session title by getTitle, chosen once from the format.
	 */
	private String _rpt;
	
	public SessionExporter(Session session, int format)
	{
		_sess = session;
		_format = format;
		if (_format == SUMMARY)
		{
			_rpt = " Summary";
		}
		else if (_format == FULL_REPORTS)
		{
			_rpt = " Full";
		}
		else
		{
			// Any format other than 0 or 2, including negative or out-of-range values, gets the "
			// Abbrev" suffix.
			_rpt = " Abbrev";
		}
	}
	
	public Session getSession() {
		return _sess;
	}

	public String getTitle() {
		return _sess.getTitle() + _rpt;
	}

	public void fillDocument(Document doc) throws DocumentException, BadElementException {
		ExportUtils.writeHeader(doc, _sess.getClient().getName(), _sess.getDate());
		
		doc.add(new Paragraph("Session Activities:", ExportUtils.SUBHEADING_FONT));

		for (Iterator i = _sess.getReports().iterator(); i.hasNext();)
		{
			Report r = (Report) i.next();
			// Each report becomes one indented line: abbreviated game title, subgame name and
			// summary, separated by colons.
			doc.add(ExportUtils.shiftLeftMargin(new Paragraph(r.getGame().getAbbrevTitle() + 
					": " + r.getSubgameName() + 
					": " + r.getSummary(), ExportUtils.NOTES_FONT), 
					18.0));
		}
		
		doc.add(new Paragraph(" ", ExportUtils.HEADING_FONT));

		doc.add(new Paragraph("Subjective Notes:", ExportUtils.SUBHEADING_FONT));
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(_sess.getSubjectiveNotes(), 
				ExportUtils.NOTES_FONT)), 18.0));

		doc.add(new Paragraph(" ", ExportUtils.SUBHEADING_FONT));

		doc.add(new Paragraph("Objective Notes:", ExportUtils.SUBHEADING_FONT));
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(_sess.getObjectiveNotes(), 
				ExportUtils.NOTES_FONT)), 18.0));
		
		doc.add(new Paragraph(" ", ExportUtils.SUBHEADING_FONT));

		doc.add(new Paragraph("Assessment:", ExportUtils.SUBHEADING_FONT));
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(_sess.getAssessmentNotes(), 
				ExportUtils.NOTES_FONT)), 18.0));

		doc.add(new Paragraph(" ", ExportUtils.SUBHEADING_FONT));

		doc.add(new Paragraph("Plan:", ExportUtils.SUBHEADING_FONT));
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(_sess.getPlanNotes(), 
				ExportUtils.NOTES_FONT)), 18.0));
		
		// The free-form notes section is included only when the session's print flag is true.
		if (_sess.getPrintNotes()) {
			doc.add(new Paragraph(" ", ExportUtils.SUBHEADING_FONT));
			
			doc.add(new Paragraph("Other Notes:", ExportUtils.SUBHEADING_FONT));
			doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(_sess.getNotes(), 
					ExportUtils.NOTES_FONT)), 18.0));
			
		}
		ExportUtils.writeSignatureLine(doc);

		// Formats 1 and 2 add report pages. A larger value also adds the page and each report's
		// title and spacer, but matches neither body branch, so no body is written.
		if (_format > SUMMARY)
		{
			doc.newPage();
			for (Iterator i = _sess.getReports().iterator(); i.hasNext();)
			{
				Report r = (Report) i.next();
				// Each report supplies its own exporter, which writes the body into the same
				// document.
				ReportExporter re = r.createExporter();
				
				doc.add(new Paragraph(re.getTitle(), ExportUtils.SUBHEADING_FONT));
				if (_format == ABBREVIATED_REPORTS)
				{
					re.fillWithAbbreviatedBody(doc);
				} else if (_format == FULL_REPORTS)
				{
					re.fillWithFullBody(doc);
				}
				doc.add(new Paragraph(" ", ExportUtils.HEADING_FONT));
			}
		}

	}

}
