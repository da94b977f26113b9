/*
 * Renders a services summary for one client over a date range. It writes a header, a client
 * information table and the shared insurance tables, then a six-column charges table listing only
 * the sessions marked for inclusion, with a total row. After that come the functioning level, the
 * notes and a signature line. When the summary's session setting is zero or more, each included
 * session then follows on its own page, rendered by SessionExporter in that format. The
 * ServicesSummary supplies the client, the session model, the notes and that setting, and the CPT
 * descriptions come from the application preferences.
 */
package com.taltevex.cmapp.export;

import com.taltevex.clientmanager.ClientManager;
import com.taltevex.clientmanager.export.ExportUtils;
import com.taltevex.clientmanager.export.Exporter;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.Preferences;
import com.taltevex.clientmanager.model.QuickFillList;
import com.taltevex.clientmanager.model.Session;
import com.taltevex.cmapp.ui.ServicesSummary;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;

public class ServicesSummaryExporter implements Exporter {
	
	private ServicesSummary _ss;

	public ServicesSummaryExporter(ServicesSummary ss)
	{
		_ss = ss;
	}
	
	public String getTitle() {
		// Three lines: a fixed heading, the summary's title, and the start and end dates joined by
		// "to".
		return "Services Summary\n" + _ss.getTitle() + "\n" +
				_ss.getStartDate() + " to " + _ss.getEndDate();
	}

	public void fillDocument(Document doc) throws DocumentException, BadElementException {
		Table t;
		Cell c;
		Cell defCell;
		Client client = _ss.getClient();
		Preferences prefs = ClientManager.getPrefs();
		ServicesSummary.SessionModel model = _ss.getModel();
		// A negative value means no per-session pages; 0, 1 or 2 is passed on as a SessionExporter
		// format.
		int sessFormat = _ss.getIncludeSessions();
		
		t = new Table(2);
		defCell = new Cell();
		double totalCost = 0.0;
		// Currency formatting follows the default locale, used for both the unit charge and the
		// line charges.
		NumberFormat costf = NumberFormat.getCurrencyInstance();
		// One decimal place for units, so 2 prints as "2.0" and 1.25 rounds to one digit.
		NumberFormat unitf = new DecimalFormat("0.0");
		// Preference list used to map each session's CPT code to an item whose name serves as the
		// description.
		QuickFillList cptList = prefs.getQuickFillCPT();
		
		// Header info: Provider and client
		ExportUtils.writeHeader(doc, getTitle(), null);

		defCell.setBorder(0);
		t.setDefaultLayout(defCell);
		// This table keeps the default border but uses the same 1:2 label/value width ratio as the
		// profile tables.
		t.setWidths(new float[] { 0.33f, 0.67f });

		t.addCell(new Phrase("Client's Name:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(client.getName(), ExportUtils.NOTES_FONT));

		t.addCell(new Phrase("Birthdate:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(client.getBirthDate() != null ? client.getBirthDate().toDateString() : "", ExportUtils.NOTES_FONT));
		
		t.addCell(new Phrase("Date of Evaluation:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(client.getEvalDay() != null ? client.getEvalDay().toDateString() : "", ExportUtils.NOTES_FONT));
		
		t.addCell(new Phrase("Diagnosis:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(client.getDiagnosisString(), ExportUtils.NOTES_FONT));

		t.addCell(new Phrase("Prognosis:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(client.getPrognosis(), ExportUtils.NOTES_FONT));
		
		t.addCell(new Phrase("Referring Physician:", ExportUtils.LABEL_FONT));
		if (!client.getRefPhysicianID().equals("")) {
			t.addCell(new Phrase(client.getReferringPhysician() + " (ID No. " + client.getRefPhysicianID() + ")\n" + client.getRefPhysicianAddress(), 
					ExportUtils.NOTES_FONT));
		} else {
			t.addCell(new Phrase(client.getReferringPhysician() + "\n" + client.getRefPhysicianAddress(), 
					ExportUtils.NOTES_FONT));
		}

		doc.add(t);
		
		ClientProfileExporter.addInsuranceTables(doc, client);
		
		doc.add(new Paragraph(" ", ExportUtils.LABEL_FONT));
		t = new Table(6);
		// Relative column widths (the description column is widest), with the table stretched
		// across the full available width.
		t.setWidths(new float[] { 1.0f, 0.6f, 3.2f, 0.6f, 0.9f, 0.9f });
		t.setWidth(100.0f);
		t.addCell(new Phrase("Date", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase("CPT", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase("Description", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase("Units", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase("Unit Chrg", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase("Charge", ExportUtils.LABEL_FONT));
		// Marks the first row as the table's header row.
		t.endHeaders();

		for (Iterator si = model.entries().iterator(); si.hasNext();) {
			ServicesSummary.SessionModel.Entry ent =
				(ServicesSummary.SessionModel.Entry) si.next();
			Session sess = ent.session;
			QuickFillList.Item cpt = cptList.findItemWithValue(sess.getCPTCode());
			// Line charge is the unit charge times the units, e.g. 2.5 units at 40.00 gives
			// 100.00. It is computed before the include check but only counted for included
			// entries.
			double subtotal = sess.getCharge() * sess.getNumUnits();

			// Excluded entries add no row and nothing to the total.
			if (!ent.include) {
				continue;
			}
			if (cpt == null) {
				// When the code is not in the CPT list, a blank item is used, so both the code and
				// description cells print empty instead of failing.
				cpt = new QuickFillList.Item("","");
			}
			
			t.addCell(new Phrase(sess.getDate().toDateString(), ExportUtils.NOTES_FONT));
			t.addCell(new Phrase(cpt.getValue(), ExportUtils.NOTES_FONT));
			t.addCell(new Phrase(cpt.getName(), ExportUtils.NOTES_FONT));
			c = new Cell(new Phrase(unitf.format(sess.getNumUnits()), ExportUtils.NOTES_FONT));
			c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
			t.addCell(c);
			c = new Cell(new Phrase(costf.format(sess.getCharge()), ExportUtils.NOTES_FONT));
			c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
			t.addCell(c);
			c = new Cell(new Phrase(costf.format(subtotal), ExportUtils.NOTES_FONT));
			c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
			t.addCell(c);
			totalCost += subtotal;
		}

		c = new Cell(new Phrase("Total: ", ExportUtils.LABEL_FONT));
		// Spanning five columns puts the total amount directly under the Charge column.
		c.setColspan(5);
		c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
		t.addCell(c);
		c = new Cell(new Phrase(costf.format(totalCost), ExportUtils.LABEL_FONT));
		c.setHorizontalAlignment(Cell.ALIGN_RIGHT);
		t.addCell(c);
		
		doc.add(t);
		
		doc.add(new Paragraph(" ", ExportUtils.NOTES_FONT));
		doc.add(new Paragraph("Current Level of Functioning:", ExportUtils.SUBHEADING_FONT));
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(client.getCurFuncLevel(), 
				ExportUtils.NOTES_FONT)), 18.0));
		// An empty paragraph placed between the functioning level and the Notes heading.
		doc.add(new Paragraph("", ExportUtils.LABEL_FONT));
		doc.add(new Paragraph("Notes:", ExportUtils.SUBHEADING_FONT));
		// Notes come from the summary itself, not from the client record.
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(
				new Paragraph(_ss.getNotes(), ExportUtils.NOTES_FONT)), 18.0));
		
		ExportUtils.writeSignatureLine(doc);
		
		// Session pages follow the signature; the model is iterated a second time with the same
		// include filter, so the pages match the table rows.
		if (sessFormat >=0) {
			for (Iterator si = model.entries().iterator(); si.hasNext();) {
				ServicesSummary.SessionModel.Entry e = (ServicesSummary.SessionModel.Entry) si.next();
				
				if (!e.include) {
					continue;
				}
				
				SessionExporter sexp = new SessionExporter(e.session, sessFormat);
				
				// Each session starts on a fresh page before its content is written into the same
				// document.
				doc.newPage();
				sexp.fillDocument(doc);
			}
		}
	}

}
