/*
 * Renders one client's profile into a PDF document. It writes a header, then a borderless
 * two-column label/value table of client fields, then one table per insurance entry, then indented
 * text sections and a signature line. The getters on the Client passed to the constructor supply
 * all the content. addInsuranceTables and makeInsuranceTable are static so that
 * ServicesSummaryExporter can reuse the same insurance layout.
 */
package com.taltevex.cmapp.export;

import com.taltevex.clientmanager.export.ExportUtils;
import com.taltevex.clientmanager.export.Exporter;
import com.taltevex.clientmanager.model.Client;
import com.taltevex.clientmanager.model.InsuranceInfo;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Table;

import java.util.Iterator;

public class ClientProfileExporter implements Exporter {

	/**
	 * Client whose fields fill both the title and the body; it is read on each call, not copied.
	 */
	private Client _client;

	public ClientProfileExporter(Client client)
	{
		_client = client;
	}
	
	public String getTitle() {
		return "Client: " + _client.getName();
	}

	public void fillDocument(Document doc) throws DocumentException, BadElementException {
		// Two columns: each label cell is followed by its value cell, so cells must always be
		// added in pairs to keep rows aligned.
		Table fieldTable = new Table(2);
		Cell defCell = new Cell();
		fieldTable.setDefaultLayout(defCell);
		defCell.setBorder(0);
		fieldTable.setBorder(0);
		// Relative widths: the label column gets about a third of the table width and the value
		// column about two thirds.
		fieldTable.setWidths(new float[] { 0.33f, 0.67f });
		
		// The header is written to the document before the table, which is added only after all
		// its rows are filled.
		ExportUtils.writeHeader(doc, "Client Profile: "+_client.getName(), null);
				
		fieldTable.addCell(new Phrase("Birthdate: ", ExportUtils.LABEL_FONT));
		// A missing birthdate becomes an empty value cell rather than skipping the cell, which
		// would shift every later pair.
		fieldTable.addCell(new Phrase(_client.getBirthDate() == null ? "" : _client.getBirthDate().toDateString(), ExportUtils.NOTES_FONT));

		fieldTable.addCell(new Phrase("Referring Physician: ", ExportUtils.LABEL_FONT));
		// getRefPhysicianID must be non-null, since equals is called on it; an empty ID drops the
		// parenthetical, while ID "123" gives "Name (ID No. 123)" followed by the address on a new
		// line.
		if (!_client.getRefPhysicianID().equals("")) {
			fieldTable.addCell(new Phrase(_client.getReferringPhysician() + " (ID No. " + _client.getRefPhysicianID() + ")\n" + _client.getRefPhysicianAddress(), 
					ExportUtils.NOTES_FONT));
		} else {
			fieldTable.addCell(new Phrase(_client.getReferringPhysician() + "\n" + _client.getRefPhysicianAddress(), 
					ExportUtils.NOTES_FONT));
		}

		fieldTable.addCell(new Phrase("Date of Evaluation: ", ExportUtils.LABEL_FONT));
		fieldTable.addCell(new Phrase(_client.getEvalDay() != null ? _client.getEvalDay().toDateString() : "", ExportUtils.NOTES_FONT));

		fieldTable.addCell(new Phrase("First Day of Therapy: ", ExportUtils.LABEL_FONT));
		fieldTable.addCell(new Phrase(_client.getFirstDay() != null ? _client.getFirstDay().toDateString() : "", ExportUtils.NOTES_FONT));
		
		// Two empty cells make a blank spacer row while keeping the label/value pairing intact.
		fieldTable.addCell(new Phrase(""));
		fieldTable.addCell(new Phrase(""));

		fieldTable.addCell(new Phrase("Diagnosis: ", ExportUtils.LABEL_FONT));
		fieldTable.addCell(new Phrase(_client.getDiagnosisString(), ExportUtils.NOTES_FONT));

		fieldTable.addCell(new Phrase("Prognosis: ", ExportUtils.LABEL_FONT));
		fieldTable.addCell(new Phrase(_client.getPrognosis(), ExportUtils.NOTES_FONT));

		fieldTable.addCell(new Phrase(""));
		fieldTable.addCell(new Phrase(""));

		fieldTable.addCell(new Phrase("Schedule: ", ExportUtils.LABEL_FONT));
		fieldTable.addCell(new Phrase(_client.getSchedule(), ExportUtils.NOTES_FONT));

		doc.add(fieldTable);
		
		addInsuranceTables(doc, _client);

		// A one-space paragraph acts as vertical spacing before the subheading.
		doc.add(new Paragraph(" ", ExportUtils.NOTES_FONT)); 
		doc.add(new Paragraph("Current Level of Functioning:", ExportUtils.SUBHEADING_FONT));
		// The body text is justified, then indented 18 units so that it sits under its subheading.
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(_client.getCurFuncLevel(), 
				ExportUtils.NOTES_FONT)), 18.0));
		
		doc.add(new Paragraph(" ", ExportUtils.NOTES_FONT)); 
		doc.add(new Paragraph("Notes:", ExportUtils.SUBHEADING_FONT));
		
		doc.add(ExportUtils.shiftLeftMargin(ExportUtils.justify(new Paragraph(_client.getNotes(), 
				ExportUtils.NOTES_FONT)), 18.0));

		// The signature line comes last, after the notes.
		ExportUtils.writeSignatureLine(doc);
	}
	
	/**
	 * Adds one subheading and table per insurance entry, in list order; an empty list adds
	 * nothing. n is the entry's position: 0 gives "Primary", 1 gives "Secondary", 2 gives
	 * "Additional", and a fourth or later entry gets only the spacer and the table, with no
	 * heading.
	 */
	public static void addInsuranceTables(Document doc, Client client) throws DocumentException, BadElementException {
		Iterator ii = client.getInsuranceList().iterator();
		int n = 0;
		while(ii.hasNext()) {
			InsuranceInfo ins = (InsuranceInfo) ii.next();
			// Spacer before each insurance block, including the first.
			doc.add(new Paragraph(" ", ExportUtils.LABEL_FONT));
			switch(n) {
			case 0: 
				doc.add(new Phrase("Primary Insurance:", ExportUtils.SUBHEADING_FONT));
				break;
			case 1:
				doc.add(new Phrase("Secondary Insurance:", ExportUtils.SUBHEADING_FONT));
				break;
			case 2:
				doc.add(new Paragraph("Additional Insurance:", ExportUtils.SUBHEADING_FONT));
				break;
			}
			doc.add(makeInsuranceTable(ins));
			n++;
		}
	}
	
	/**
	 * Builds a borderless two-column table for one insurance entry, using the same 1:2 width ratio
	 * as the profile table so the columns line up.
	 */
	public static Table makeInsuranceTable(InsuranceInfo ins) throws BadElementException {
		Table t = new Table(2);
		Cell defCell = new Cell();
		defCell.setBorder(0);
		t.setDefaultLayout(defCell);
		t.setBorder(0);
		t.setWidths(new float[] { 0.33f, 0.67f });
		// The prior authorization row appears only when the number is non-empty; the getter must
		// not return null, since equals is called on it.
		if (!ins.getPriorAuthNum().equals("")) {
			t.addCell(new Phrase("Prior Authorization No.:", ExportUtils.LABEL_FONT));
			t.addCell(new Phrase(ins.getPriorAuthNum(), ExportUtils.NOTES_FONT));
		}
		t.addCell(new Phrase("Subscriber's Name:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(ins.getSubscriber(), ExportUtils.NOTES_FONT));
		t.addCell(new Phrase("Subscriber's DOB:", ExportUtils.LABEL_FONT));
		// A null subscriber birthdate prints as an empty cell, so the row still appears.
		t.addCell(new Phrase(ins.getSubscriberBirthdate() != null ? 
				ins.getSubscriberBirthdate().toDateString() : "", 
				ExportUtils.NOTES_FONT));
		t.addCell(new Phrase("Insurance Company:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(ins.getCompany(), ExportUtils.NOTES_FONT));
		t.addCell(new Phrase("ID/Certificate No.:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(ins.getID(), ExportUtils.NOTES_FONT));
		t.addCell(new Phrase("Group No.:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(ins.getGroupCode(), ExportUtils.NOTES_FONT));
		t.addCell(new Phrase("Insurance Phone #:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(ins.getPhone(), ExportUtils.NOTES_FONT));
		t.addCell(new Phrase("Insurance Address:", ExportUtils.LABEL_FONT));
		t.addCell(new Phrase(ins.getAddress(), ExportUtils.NOTES_FONT));
		return t;
	}
	

}
